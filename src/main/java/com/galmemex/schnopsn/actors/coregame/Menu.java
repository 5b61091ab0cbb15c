/*
 * Sliding in-game menu: the constructor adds a board image, then six image buttons with translated
 * labels, each wired to its own empty click hook. addButton stacks the buttons upward by a running
 * index. fadeIn and fadeOutIfIsIn slide the whole actor left and right by dX and track in isIn
 * whether it is shown. initPos shifts it right by its own width to give the starting offset that
 * fadeIn moves back from.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class Menu extends SchnopsnActor {

    /**
     * Set by fadeIn and cleared by fadeOutIfIsIn, so the menu does not slide out when it is
     * already out.
     */
    private boolean isIn;
    /**
     * Number of buttons added so far; addButton uses it as the row and increments it after each
     * button.
     */
    private int index = 0;
    /**
     * Distance of both slides, left in fadeIn and right in fadeOutIfIsIn, so one in and one out
     * cancel each other.
     */
    private float dX = 900;

    public Menu(final GameDelegate gd) {
        super(gd);
        Image board = gd.getAssetManager().getImage("png/ui/menu");
        setSize(board.getWidth(), board.getHeight());
        addActor(board);

        // Buttons are stacked in call order, so this one is at row 0, the lowest, and the exit
        // button added last is the highest.
        addButton("disable_chat_up", "disable_chat_down", TranslationManager.translate("ingamemenuViewTextDisableChat"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedChat();
                    }
                });

        addButton("pause_up", "pause_down", TranslationManager.translate("btTextPause"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedPause();
                    }
                });

        addButton("ignore_up", "ignore_down", TranslationManager.translate("ingamemenuViewTextIgnoreOpponent"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedIgnore();
                    }
                });

        addButton("friend_up", "friend_down", TranslationManager.translate("ingamemenuViewTextAddOpponent"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedFriend();
                    }
                });

        addButton("info_up", "info_down", TranslationManager.translate("ingamemenuViewTextInfoOpponent"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedInfo();
                    }
                });

        addButton("exit_up", "exit_down", TranslationManager.translate("ingamemenuViewTextExit"))
                .addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        clickedExit();
                    }
                });
    }

    /**
     * Builds the button from the two png/ui images and a left-aligned dark label, places it in the
     * next row and returns it so the caller can attach a listener.
     */
    public Button addButton(String imageUpPath, String imageDownPath, String buttonText) {

        Button button = gameDelegate.getAssetManager().getButton("png/ui/" + imageUpPath, "png/ui/" + imageDownPath);
        SchnopsnLabel label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        label.setAlignment(Align.left);
        label.setText(buttonText);

        // Rows start at y 160 and are spaced by button height plus 10. With a 60-high button, row
        // 0 is at 160, row 1 at 60+160+10 = 230 and row 2 at 300.
        button.setPosition(250, index * button.getHeight() + 160 + index * 10);
        alignToLeft(button, label, 30);

        // Incremented only after placement, so the first button gets row 0.
        index++;

        addActor(button);
        addActor(label);

        return button;
    }

    /**
     * Offsets by the board width, while the slides use dX, so after fadeIn the x is the start plus
     * width minus 900.
     */
    public void initPos() {
        moveBy(getWidth(), 0);
    }

    @Override
    public void fadeIn() {
        // Marked as shown before the 0.4 s move is queued. There is no isIn check here, so each
        // call slides the menu another dX to the left.
        isIn = true;
        addAction(
                Actions.sequence(
                        Actions.moveBy(-dX, 0, 0.4f, Interpolation.fade)));
    }

    /**
     * Slides right only while shown and clears isIn either way, so repeated calls move the menu at
     * most once.
     */
    public void fadeOutIfIsIn() {
        if (isIn)
            addAction(Actions.moveBy(dX, 0, 0.4f, Interpolation.fade));
        isIn = false;
    }

    /**
     * Empty click hooks; a click does nothing unless a subclass overrides the matching method.
     */
    public void clickedChat() {
    }

    public void clickedPause() {
    }

    public void clickedIgnore() {
    }

    public void clickedFriend() {
    }

    public void clickedInfo() {
    }

    public void clickedExit() {
    }
}
