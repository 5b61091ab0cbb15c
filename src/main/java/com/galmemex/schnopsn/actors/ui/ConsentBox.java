package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Asks for the consent the server requests (action 440): its title and text, and a link to the
 * full terms above the yes and no buttons.
 */
public class ConsentBox extends YesNoBox {
    private final SchnopsnLabel link;
    private String url;

    public ConsentBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1400, 900);
        link = getAssetManager().getMediumLabel(Globals.C_BROWN);
        link.setAlignment(Align.center);
        link.setSize(getWidth() - 120, 80);
        link.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + 30, Align.bottom);
        link.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (url != null) Gdx.net.openURI(url);
            }
        });
        addActor(link);
    }

    public void setLinkText(String text) {
        link.setText(text);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
