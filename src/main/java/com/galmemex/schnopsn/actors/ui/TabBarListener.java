package com.galmemex.schnopsn.actors.ui;

public interface TabBarListener {
    /** The user chose this tab. */
    void onTab();
}
