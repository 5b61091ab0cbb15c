/*
 * Buttons are added left to right. Each one gets its index when it is added, plus a click listener
 * that calls select with that index, and the bar grows its width and height to fit. show repaints
 * all entries: real Buttons through their checked state, plain images by tint. barListener gets
 * the old and new index only on a change, and a listener set after the buttons were added still
 * receives later clicks.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of buttons of which one is selected (the first at the start; -1: none). select and clicks
 * tell the listener only when the selection changes; selecting the same index again does nothing.
 */
public class ButtonBar extends SchnopsnActor {
    private static final float GAP = 10;
    private static final Color UNSELECTED = new Color(0.55f, 0.55f, 0.55f, 1f);
    private final List<Actor> buttons = new ArrayList<>();
    private ButtonBarListener barListener;
    /**
     * Starts at 0, so the first entry added shows as selected; select(-1) leaves none checked or
     * tinted white.
     */
    private int selected = 0;

    public ButtonBar(GameDelegate gameDelegate) {
        super(gameDelegate);
    }

    public void setBarListener(ButtonBarListener barListener) {
        this.barListener = barListener;
    }

    public void addButton(String up, String down) {
        addButton(up, down, GAP);
    }

    /**
     * pad is the space before this button.
     */
    public void addButton(String up, String down, int pad) {
        addButton(up, down, (float) pad);
    }

    private void addButton(String up, String down, float pad) {
        Button button = getAssetManager().getButton(up, down, down);
        // Switched off so that setChecked in show fires no change event; a selection changes only
        // through select.
        button.setProgrammaticChangeEvents(false);
        add(button, pad);
    }

    public void addButton(String text, String up, String down) {
        SchnopsnTextButton button = getAssetManager().getSmallTextButton(text, up, down);
        // The checked drawable is set to the pressed one, so the selected text button looks
        // pressed.
        button.getStyle().checked = button.getStyle().down;
        add(button, GAP);
    }

    /**
     * One image per button; the selected one is shown in full colour, the others greyed.
     */
    public void addImageButtons(List<String> images) {
        for (String name : images) {
            add(getAssetManager().getImage(name), GAP);
        }
    }

    private void add(final Actor button, float pad) {
        final int index = buttons.size();
        // The first entry goes at x 0 with no pad, and later ones go after the current width plus
        // the pad. Example: a first button 100 wide and GAP 10 put the second at x 110.
        float x = buttons.isEmpty() ? 0 : getWidth() + pad;
        button.setPosition(x, 0);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                select(index);
            }
        });
        buttons.add(button);
        addActor(button);
        // The height keeps the tallest entry, and show runs so the new entry gets its selected or
        // unselected look at once.
        setSize(x + button.getWidth(), Math.max(getHeight(), button.getHeight()));
        show();
    }

    public void select(int index) {
        int old = selected;
        selected = index;
        show();
        // Selecting the same index again still repaints but sends no callback.
        if (old != index && barListener != null) {
            barListener.selectionChanged(this, old, index);
        }
    }

    private void show() {
        for (int i = 0; i < buttons.size(); i++) {
            Actor button = buttons.get(i);
            if (button instanceof Button) {
                ((Button) button).setChecked(i == selected);
            } else {
                button.setColor(i == selected ? Color.WHITE : UNSELECTED);
            }
        }
    }

    public int getSelectedIndex() {
        return selected;
    }
}
