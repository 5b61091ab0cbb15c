/*
 * Puts a SettingsScreenActor on the stage that SystemScreen builds and keeps a reference to that
 * actor, so callers can reach the settings actor after the screen is shown.
 */
package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.SettingsScreenActor;

/**
 * The game and online settings.
 */
public class SettingsScreen extends SystemScreen {
    private final SettingsScreenActor settingsScreenActor;

    public SettingsScreen(GameDelegate gameDelegate) {
        super(gameDelegate);
        settingsScreenActor = new SettingsScreenActor(gameDelegate);
        setMenuScreenActor(settingsScreenActor);
    }

    public SettingsScreenActor getSettingsScreenActor() {
        return settingsScreenActor;
    }
}
