/*
 * A medal image with a centred rank label over it. resize keeps the actor, the image and the label
 * the same size, and the constructor starts at the medal image's own size.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * A medal with a rank on it (the world rank in the profile).
 */
public class Award extends SchnopsnActor {
    private final Image medal;
    private final SchnopsnLabel rank;

    public Award(GameDelegate gameDelegate) {
        super(gameDelegate);
        medal = getAssetManager().getImage("png/ui/award");
        rank = getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL, Globals.C_VERY_DARK);
        addActor(medal);
        addActor(rank);
        // The int casts drop any fractional part of the image size.
        resize((int) medal.getWidth(), (int) medal.getHeight());
    }

    public void resize(int width, int height) {
        setSize(width, height);
        medal.setSize(width, height);
        rank.setSize(width, height);
    }

    public void setRank(int rank) {
        // Rank 3 shows as "3.".
        this.rank.setText(rank + ".");
    }
}
