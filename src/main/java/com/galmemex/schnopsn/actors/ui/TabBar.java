package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tabs; one is active (shown pressed). A click on another tab makes it active and calls
 * its listener; activating from code does not call it.
 */
public class TabBar extends SchnopsnActor {
    private static final float GAP = 10;
    private final List<Button> buttons = new ArrayList<>();
    private final List<TabBarListener> listeners = new ArrayList<>();
    private int active = -1;

    public TabBar(GameDelegate gameDelegate) {
        super(gameDelegate);
    }

    public Button addButton(String up, String down, TabBarListener listener) {
        final Button button = getAssetManager().getButton(up, down, down);
        final int index = buttons.size();
        button.setProgrammaticChangeEvents(false);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (index != active) {
                    activateIndex(index);
                    listeners.get(index).onTab();
                } else {
                    button.setChecked(true);
                }
            }
        });
        buttons.add(button);
        listeners.add(listener);
        addActor(button);
        arrangeButtons();
        return button;
    }

    /**
     * Lines the visible tabs up from the left, without gaps for hidden ones.
     */
    public void arrangeButtons() {
        float x = 0, height = 0;
        for (Button button : buttons) {
            if (button.isVisible()) {
                button.setPosition(x, 0);
                x += button.getWidth() + GAP;
                height = Math.max(height, button.getHeight());
            }
        }
        setSize(Math.max(0, x - GAP), height);
    }

    public void activateIndex(int index) {
        active = index;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == index);
        }
    }

    /**
     * Activates the first tab; with a count of 0 or more only that many tabs stay visible
     * (resetButtons shows all again).
     */
    public void activateFirst(int visibleCount) {
        if (visibleCount >= 0) {
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setVisible(i < visibleCount);
            }
        }
        activateIndex(0);
    }

    public void resetButtons() {
        for (Button button : buttons) {
            button.setVisible(true);
        }
    }
}
