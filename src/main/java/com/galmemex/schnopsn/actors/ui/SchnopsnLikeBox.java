/*
 * Shows a popup inviting the player to like the game's Facebook page, with a framed image, a
 * title, a text and a like button. Tapping the button or the frame opens the page in the browser.
 * Message action 490 shows the box, but only when an interstitial is far away. Each time the box
 * fades in, a redeem message tagged "facebooklike" goes to the server.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

public class SchnopsnLikeBox extends SchnopsnActor {

    public SchnopsnLikeBox(final GameDelegate gameDelegate) {
        super(gameDelegate);
        final Image boxImage = getAssetManager().getImage("png/ui/offer/like_frame");
        // The box takes the frame image's size, so the y offsets below (711, 160, 50) are measured
        // from the frame's bottom.
        this.setSize(boxImage.getWidth(), boxImage.getHeight());

        this.addBlackBackground();
        this.addActor(boxImage);

        SchnopsnLabel daylyTextLabel = getAssetManager().getMediumLabel(Globals.C_YELLOW);
        daylyTextLabel.setText(TranslationManager.translate("fbLikeTitle"));
        // Width leaves a 70-unit margin inside the frame.
        daylyTextLabel.setSize(this.getWidth()-70,110);
        // Align.bottom anchors the label's bottom-center at this point.
        daylyTextLabel.setPosition(this.getWidthH(), 711, Align.bottom);

        SchnopsnLabel daylyText = getAssetManager().getMediumLabel(Globals.C_YELLOW);
        daylyText.setText(TranslationManager.translate("fbLikeText"));
        daylyText.setSize(this.getWidth()-70,150);
        daylyText.setPosition(this.getWidthH(), 160, Align.bottom);

        this.addActor(daylyTextLabel);
        this.addActor(daylyText);


        Button playButton = gameDelegate.getAssetManager().getButton("png/ui/fb_like_up", "png/ui/fb_like_down");
        ClickListener playButtonListener = new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("FACEBOOK_LIKE_BUTTON");
                Gdx.net.openURI("https://www.facebook.com/schnopsn");
            }
        };
        playButton.addListener(playButtonListener);
        // The same listener on the frame means a tap anywhere on it also opens the page.
        boxImage.addListener(playButtonListener);

        playButton.setPosition(this.getWidthH(), 50, Align.bottom);
        this.addActor(playButton);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public int[] getReactions() {
                return new int[]{490};
            }

            @Override
            public void actionReceived(int actionId) {

                if (actionId == 490) {
                    // When an interstitial is near, the request is only logged and the box is not
                    // shown later.
                    if (InterstitialManager.getInstance().isAdFarAway()) {
                        SchnopsnLog.logScreen("FACEBOOK_LIKE_BOX_SHOW");
                        SchnopsnLikeBox.this.fadeIn();
                    }else {
                        SchnopsnLog.logScreen("FACEBOOK_LIKE_BOX_NOSHOW_AD");
                        SchnopsnLog.v("Not Showing Facebook like - Interstitial is showing");
                    }
                }

            }

            @Override
            public String getReceiverName() {
                return "SchnopsnFacebookLikeBox";
            }
        });

        // The box starts hidden and appears only through fadeIn.
        this.addCancel();
        this.enableFontCacheDraw();
        this.setVisible(false);
    }

    @Override
    public void fadeIn() {
        SchnopsnLog.i("fade in SchnopsnFacebookLikeBox");
        // Sent on every fadeIn with level 0, before the box becomes visible.
        MessageManager.getInstance().sendRedeemLevel(0L,"facebooklike");
        super.fadeIn();
        toFront();
    }

}
