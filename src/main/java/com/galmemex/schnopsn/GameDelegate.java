package com.galmemex.schnopsn;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The program's libGDX Game. A platform launcher creates it with its GameListener; at start it
 * sets up settings, assets, ads and Facebook (translations load when first used) and shows the
 * home screen. It also holds what all screens share: the image cache and loader, the keyboard
 * height and a push notification waiting for the menu.
 */
public class GameDelegate extends Game {

    private final GameListener gameListener;
    private SchnopsnAssetManager assetManager;
    private final ImageCache imageCache = new ImageCache();
    private final AsyncExecutor imageLoader = new AsyncExecutor(2, "ImageLoader");
    private float keyboardHeight;
    private PushNotification pushNotification;

    public GameDelegate(GameListener gameListener) {
        this.gameListener = gameListener;
    }

    @Override
    public void create() {
        Globals.WIDTH = Gdx.graphics.getWidth();
        Globals.HEIGHT = Gdx.graphics.getHeight();
        Globals.WORLD_EXTENDED_HEIGHT = Globals.WORLD_WIDTH * Globals.HEIGHT / Globals.WIDTH;

        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        settings.initFingerprintAndLocalRef(gameListener);

        settings.setCrashedDuringAssetLoad(true);
        settings.savePreferences();
        assetManager = new SchnopsnAssetManager();
        settings.setCrashedDuringAssetLoad(false);
        settings.savePreferences();

        InterstitialManager.getInstance().initInterstialManager(gameListener);
        FacebookManager.getInstance().initFacebook(this);
        setScreen(new HomeScreen(this));
    }

    public SchnopsnAssetManager getAssetManager() {
        return assetManager;
    }

    public GameListener getGameListener() {
        return gameListener;
    }

    public FacebookDelegate getFacebookDelegate() {
        return gameListener.getFacebookDelegate();
    }

    private MenuScreenActor getMenuScreenActor() {
        return getScreen() instanceof SystemScreen ? ((SystemScreen) getScreen()).getMenuScreenActor() : null;
    }

    /**
     * The delegate of the menu on screen now (null while no menu screen is shown).
     */
    public MenuScreenDelegate getMenuScreenDelegate() {
        MenuScreenActor actor = getMenuScreenActor();
        return actor == null ? null : actor.getMenuScreenDelegate();
    }

    /**
     * Keeps a tapped push notification until the menu has logged on (checkForNotifications).
     */
    public void setPushNotification(PushNotification pushNotification) {
        this.pushNotification = pushNotification;
        checkForNotifications();
    }

    public void checkForNotifications() {
        MenuScreenActor actor = getMenuScreenActor();
        if (pushNotification != null && actor != null && MessageReceiver.getInstance().isAfterLogonDone()) {
            actor.processNotificationID(pushNotification);
            pushNotification = null;
        }
    }

    /**
     * Help and support pages are on the game's web site.
     */
    public void showHelp() {
        Gdx.net.openURI("https://cardgame.example/help");
    }

    /**
     * Shares the own invite link through the platform (the invited friend brings credits).
     */
    public void inviteBranch() {
        JSONObject data = new JSONObject();
        data.put("userid", SchnopsnSettingsData.getInstance().getServerUserID());
        gameListener.inviteSingular("INVITE", data);
    }

    /**
     * Shares the invite link with the own invite id.
     */
    public void inviteFirebase() {
        JSONObject data = new JSONObject();
        data.put("userid", SchnopsnSettingsData.getInstance().getServerUserID());
        data.put("inviteid", SchnopsnSettingsData.getInstance().getFirebaseInviteID());
        gameListener.inviteSingular("FIREBASE", data);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public AsyncExecutor getImageLoader() {
        return imageLoader;
    }

    /**
     * The on-screen keyboard's height in pixels (0: none), set by the platform. A desktop's own
     * keyboard counts as open (1 pixel, nothing moves up) while a text field has the focus.
     */
    public float getKeyboardHeight() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            return getScreen() instanceof SystemScreen
                    && ((SystemScreen) getScreen()).getStage().getKeyboardFocus() instanceof TextField ? 1 : 0;
        }
        return keyboardHeight;
    }

    public void setKeyboardHeight(float keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    /**
     * closed: the text field already lost its focus, so the keyboard is known to be gone.
     */
    public void hideKeyboard(boolean closed) {
        Gdx.input.setOnscreenKeyboardVisible(false);
        if (closed) {
            keyboardHeight = 0;
        }
    }

    /**
     * The text fields use libGDX's own input on every platform; there is no native text-input
     * bridge to hand them.
     */
    public Object getAndroidTextInputInterface() {
        return null;
    }

    public Object getIOSTextFieldInterface() {
        return null;
    }

    @Override
    public void dispose() {
        super.dispose();
        imageLoader.dispose();
        assetManager.dispose();
    }

    /**
     * Downloaded profile and team images by URL. Callers may lock it for a put.
     */
    public static class ImageCache {
        private final Map<String, ImageData> images = new HashMap<>();

        public synchronized ImageData get(String url) {
            return images.get(url);
        }

        public synchronized void put(ImageData data, String url) {
            images.put(url, data);
        }
    }
}
