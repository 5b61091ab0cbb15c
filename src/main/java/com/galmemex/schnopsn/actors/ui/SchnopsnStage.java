package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Stage of the screens. Actors that draw text over other drawing ask it to draw the text queued
 * in the batch so far first (drawFontCache).
 */
public class SchnopsnStage extends Stage {

    public SchnopsnStage(Viewport viewport) {
        super(viewport);
    }

    public void drawFontCache() {
        getBatch().flush();
    }
}
