/*
 * Builds a square badge for one achievement. The side comes from SIZES, indexed by the size
 * constant, and the type's picture fills it. A positive level adds a number label on top of the
 * picture, while level 0 dims the whole actor instead. The second constructor only unpacks an
 * achievement object into its type and level.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.utility.Globals;

/**
 * One achievement as a badge: the picture of its type (png/ui/achievement/&lt;type&gt;) with the
 * level on it. Level 0 (not reached yet) is shown dimmed and without a number.
 */
public class Achievement extends SchnopsnActor {
    public static final int TINY = 0;
    public static final int SMALL = 1;
    public static final int BIG = 2;
    /**
     * Side lengths in the same order as TINY, SMALL and BIG; a size outside 0..2 throws from this
     * array lookup.
     */
    static final float[] SIZES = {50, 90, 240};

    public Achievement(GameDelegate gameDelegate, int size, String type, int level) {
        super(gameDelegate);
        float side = SIZES[size];
        setSize(side, side);
        Image picture = getAssetManager().getImage("png/ui/achievement/" + type);
        picture.setSize(side, side);
        addActor(picture);
        if (level > 0) {
            SchnopsnLabel number = getAssetManager().getAlignLabel("" + level, Align.center, size == TINY ? Globals.F_VERY_SMALL_SHADOW : size == SMALL ? Globals.F_MEDIUM : Globals.F_BIG);
            // The label is half the side high and sits at the actor's origin, so the number is
            // centred in the lower half of the badge.
            number.setSize(side, side * 0.5f);
            addActor(number);
        } else {
            // This alpha is on the group's colour, which scene2d multiplies into each child when
            // drawing, so picture and frame fade together.
            getColor().a = 0.35f;
        }
    }

    public Achievement(GameDelegate gameDelegate, int size, XMPPArchievement archievement) {
        this(gameDelegate, size, archievement.getType(), archievement.getLevel());
    }
}
