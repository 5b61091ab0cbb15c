package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.communication.data.Team;

public interface TeamImageListener {
    /** The team's image was clicked. */
    void clicked(Team team, int clickType);
}
