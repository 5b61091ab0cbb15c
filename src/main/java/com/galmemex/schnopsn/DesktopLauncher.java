package com.galmemex.schnopsn;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the game in a desktop window (LWJGL3, default GL20) with the desktop GameListener.
 */
public class DesktopLauncher {
    public static final String TITLE = "Schnopsn";

    public static void main(String[] args) {
        DesktopGameListener listener = new DesktopGameListener();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(TITLE);
        config.setWindowedMode(1280, 720);
        config.setForegroundFPS(60);
        config.setWindowListener(listener);
        new Lwjgl3Application(new GameDelegate(listener), config);
        // the window is closed (exit on the home screen): end the threads of the server connection too
        System.exit(0);
    }
}
