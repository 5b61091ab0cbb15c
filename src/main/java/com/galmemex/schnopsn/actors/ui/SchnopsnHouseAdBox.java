/*
 * Shows a full-screen house ad: an image fetched from the messaging server with optional text
 * labels over it. Message action 630 picks the last received house ad and starts loading its
 * image, but only when an interstitial is far away. Action 640 opens the current ad's URL. When
 * the image arrives, onLoaded fades the box in, reports "show", lays out the ad texts and sets an
 * expiry deadline. A click on the image reports "click". The close button, or a passed deadline
 * (which reports "expire"), fades the box out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.HouseAdText;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class SchnopsnHouseAdBox extends SchnopsnActor {

    private final URLImage urlImage;

    protected Button exit;

    /**
     * Null until the first action 630 arrives; onLoaded and showAdTexts dereference it without a
     * check.
     */
    HouseAd ad;

    /**
     * Absolute wall-clock deadline in milliseconds; -1 means the ad never expires, and act only
     * drives time updates while this is positive.
     */
    private long expireTime = -1;

    /**
     * Image rectangle in box coordinates, computed once in the constructor and reused by
     * showAdTexts to place labels.
     */
    float left, bottom, imgwi, imghe;

    public SchnopsnHouseAdBox(final GameDelegate gameDelegate) {
        super(gameDelegate);
        this.setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        this.addBlackBackground();

        urlImage = new URLImage(){
            @Override
            public void onLoaded() {
                SchnopsnHouseAdBox.this.fadeIn();
                MessageManager.getInstance().sendHouseAd(ad,"show");
                SchnopsnLog.v("Url image house ad onLoaded");
                SchnopsnHouseAdBox.this.urlImage.addAction(Actions.fadeIn(0.1f));
                showAdTexts();
                // Expire time is in seconds, so a value of 30 gives a deadline 30000 ms after the
                // image finished loading.
                if (ad.getExpireTime() != null && ad.getExpireTime() > 0)
                    expireTime = System.currentTimeMillis() + ad.getExpireTime() * 1000;
                else
                    expireTime = -1;
            }
        };

        urlImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.i("House Ad Clicked!!");
                SchnopsnLog.logScreen("HOUSE_AD_CLICK");
                MessageManager.getInstance().sendHouseAd(ad,"click");
            }
        });

        // The image fills 108% of the box height at an 800:612 aspect; if that is too wide, the
        // height shrinks until the width fits. For example, height 1000 gives 1080 x 1411.8, and
        // with width 1200 it becomes 918 x 1200.
        float newHeight = this.getHeight()*108/100;
        float newWidth = newHeight * 800 / 612; //original size
        if (newWidth > this.getWidth()) {
            newHeight = newHeight * this.getWidth() / newWidth;
            newWidth = newHeight * 800 / 612;
        }

        SchnopsnLog.v("URL IMAGE SIZE is "+newWidth+" x "+newHeight);

        // One uniform scale based on the 612-high source, so the width follows the same ratio.
        urlImage.setScale(newHeight/612);//single side

        bottom = (this.getHeight()-newHeight)/2;
        left = (this.getWidth()-newWidth)/2;
        imgwi=newWidth;
        imghe=newHeight;

        urlImage.setPosition((this.getWidth()-newWidth)/2, (this.getHeight()-newHeight)/2);

        exit = gameDelegate.getAssetManager().getButton("png/ui/close_up", "png/ui/close_down");
        exit.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });

        addActor(urlImage);
        exit.setSize(newHeight/20,newHeight/20);
        // Close button is one twentieth of the image height, with its top-right corner at 96%
        // across and 94% up the image rectangle.
        exit.setPosition((this.getWidth()-newWidth)/2+newWidth*192/200, (this.getHeight()-newHeight)/2+newHeight*188/200,Align.topRight);

        addActor(exit);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public int[] getReactions() {
                // 630 loads and shows an ad; 640 opens the current ad's link.
                return new int[]{630, 640};
            }

            @Override
            public void actionReceived(int actionId) {

                if (actionId == 630) {
                    // When an interstitial is near, nothing is loaded and the request is only
                    // logged, not retried.
                    if (InterstitialManager.getInstance().isAdFarAway()) {
                        SchnopsnLog.logScreen("HOUSE_AD_SHOW");
                        ad = MessageReceiver.getInstance().getLastHouseAd();
                        String url = MessageManager.getInstance().getMpServer() + "/app/img/ads/" + ad.getCreative() + ".png";
                        SchnopsnLog.v("Now show house ad  "+url);
                        urlImage.load(url);
                    }else {
                        SchnopsnLog.logScreen("HOUSE_AD_NOSHOW_AD");
                    }
                }

                if (actionId == 640) {
                    // Action 640 may arrive before any ad was loaded, so a missing ad is only
                    // logged.
                    if (ad!=null){
                        SchnopsnLog.v("House Ad URL Received: "+ad.getUrl());
                        Gdx.net.openURI(ad.getUrl());
                    }else
                        SchnopsnLog.v("No house Ad found");
                }

            }

            @Override
            public String getReceiverName() {
                return "HouseAd";
            }
        });

        // The box starts hidden and appears only through fadeIn from onLoaded.
        this.addCancel();
        this.enableFontCacheDraw();
        this.setVisible(false);
    }

    public void showAdTexts(){
        // Removes every label child left from an earlier ad so repeated loads do not stack texts.
        for (Actor old : getChildren().toArray()) if (old instanceof SchnopsnLabel) old.remove();
        for (HouseAdText adtext: ad.getText()) {
            SchnopsnLabel text = null;

            // Sizes 1, 2 and 3 map to small, medium and big labels; any other size leaves text
            // null and the entry is skipped.
            if (adtext.getTextsize()==1)
                text  = getAssetManager().getSmallLabel(new Color((int)adtext.getTextcolor()));

            if (adtext.getTextsize()==2)
                text  = getAssetManager().getMediumLabel(new Color((int)adtext.getTextcolor()));

            if (adtext.getTextsize()==3)
                text  = getAssetManager().getBigLabel(new Color((int)adtext.getTextcolor()));


            if (text!=null) {

                // Fractions are thousandths of the image, with y counted down from its top. For
                // example, x 500 and y 100 on a 1200 x 918 image give 600 + left and 826.2 +
                // bottom.
                text.setPosition(imgwi*adtext.getTextfractionx()/1000 + left, imghe - imghe*adtext.getTextfractiony()/1000 + bottom);
                text.setText(adtext.getText());
                SchnopsnLog.v("Adding label "+adtext.getText());
                addActor(text);
            }
        }
    }

    @Override
    public void fadeIn() {
        SchnopsnLog.i("fade in SchnopsnHouseAd");
        super.fadeIn();
        toFront();
    }

    @Override
    public  void act(float delta){
        super.act(delta);

        // Time updates run only while visible, with an ad that has a positive expire time and a
        // set deadline.
        if (ad!= null && ad.getExpireTime()!=null && ad.getExpireTime()> 0 && expireTime>0 && isVisible())
            updateTime(delta);
    }

    @Override
    public  void onUpdateTime() {

        // Once the deadline has passed, the server is told "expire" before the box fades out.
        if (expireTime - System.currentTimeMillis() < 0){
            SchnopsnLog.v("Houser Ad Expired!");
            MessageManager.getInstance().sendHouseAd(ad,"expire");
            fadeOut();
        }
    }
}
