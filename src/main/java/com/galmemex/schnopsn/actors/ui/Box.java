package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Modal panel of the given size over a dimmed backdrop that takes every touch behind it. It
 * starts hidden: fadeIn shows it on top of its siblings, fadeOut hides it. The edge border
 * (Globals.BOX_ROUND, BOX_CORNER, BOX_WOOD) picks the panel image.
 */
public class Box extends SchnopsnActor {

    protected MenuScreenDelegate menuScreenDelegate;
    protected TabBar tabBar;
    protected Image box;
    private boolean easeIn = true;

    public Box(GameDelegate gameDelegate, float width, float height, int edgeBorder) {
        super(gameDelegate);
        setSize(width, height);
        addBlackBackground();
        box = getAssetManager().getImage(edgeBorder == Globals.BOX_WOOD ? "png/ui/box_wood"
                : edgeBorder == Globals.BOX_CORNER ? "png/ui/box_corner" : "png/ui/box_round");
        box.setSize(width, height);
        addActor(box);
        setVisible(false);
    }

    public void setEaseIn(boolean easeIn) {
        this.easeIn = easeIn;
    }

    /**
     * Puts the tab bar on the panel's top edge.
     */
    public void addTabBar() {
        tabBar.arrangeButtons();
        tabBar.setPosition(box.getX() + 30, box.getY() + box.getHeight(), Align.bottomLeft);
        addActor(tabBar);
    }

    @Override
    public void fadeIn() {
        toFront();
        clearActions();
        getColor().a = 1;
        if (easeIn) {
            getColor().a = 0;
            addAction(Actions.fadeIn(0.2f));
        }
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        clearActions();
        getColor().a = 1;
        super.fadeOut();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        updateTime(delta);
    }
}
