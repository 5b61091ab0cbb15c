/*
 * A single callback that reports whether a quick logon succeeded.
 */
package com.galmemex.schnopsn.communication;

public interface IQuickLogonCallback {
    void quickLogonResult(boolean success);
}
