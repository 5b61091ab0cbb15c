/*
 * Builds a fixed-width strip sized for all four types. update rebuilds its children from a user's
 * achievement list. It keeps the highest level per type and adds one badge per type in TYPES
 * order: a clickable badge if the type was reached, otherwise a dimmed level-0 placeholder when
 * addAll is set. It then lays them out from the right edge. setAddAll only takes effect at the
 * next update, and a click hands the achievement and the user to the menu screen delegate.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's achievements in a row, right-aligned: per type the highest level reached. With addAll
 * (the default) the types not reached yet are shown too, dimmed, so rows of a list line up. A
 * click on a reached one opens it in the achievements box.
 */
public class AchievementSet extends SchnopsnActor {
    private static final String[] TYPES = {XMPPArchievement.ELO, XMPPArchievement.CREDIT, XMPPArchievement.TOURNAMENT, XMPPArchievement.WON};
    private static final float GAP = 10;

    private final int size;
    private final MenuScreenDelegate menuScreenDelegate;
    private boolean addAll = true;

    public AchievementSet(int size, GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.size = size;
        this.menuScreenDelegate = menuScreenDelegate;
        float side = Achievement.SIZES[size];
        // Width for all types minus the trailing gap: with SMALL (side 90) it is 4 * (90 + 10) -
        // 10 = 390.
        setSize(TYPES.length * (side + GAP) - GAP, side);
    }

    public void setAddAll(boolean addAll) {
        this.addAll = addAll;
    }

    public void update(final XMPPUser user) {
        clearChildren();
        Map<String, XMPPArchievement> best = new HashMap<>();
        for (XMPPArchievement a : user.getArchievements()) {
            // Null entries are skipped; with equal levels the first one seen stays, because the
            // comparison is strict.
            if (a != null && (!best.containsKey(a.getType()) || best.get(a.getType()).getLevel() < a.getLevel())) {
                best.put(a.getType(), a);
            }
        }
        for (String type : TYPES) {
            // Final so the click listener can capture it; achievements whose type is not in TYPES
            // are never shown.
            final XMPPArchievement a = best.get(type);
            if (a != null) {
                Achievement badge = new Achievement(gameDelegate, size, a);
                badge.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.fadeInAchievement(a, user);
                    }
                });
                addActor(badge);
            } else if (addAll) {
                addActor(new Achievement(gameDelegate, size, type, 0));
            }
        }
        // Called by hand because the strip's own size did not change, so adding children alone
        // would not trigger the layout.
        sizeChanged();
    }

    @Override
    protected void sizeChanged() {
        // Walks the children from last to first, so the last type sits at the right edge. Example:
        // width 390, side 90 puts the last badge at x 300 and the one before at 200. With addAll
        // off and fewer badges, the empty space ends up on the left.
        float x = getWidth();
        for (int i = getChildren().size - 1; i >= 0; i--) {
            Actor badge = getChildren().get(i);
            x -= badge.getWidth();
            badge.setPosition(x, (getHeight() - badge.getHeight()) / 2);
            x -= GAP;
        }
    }
}
