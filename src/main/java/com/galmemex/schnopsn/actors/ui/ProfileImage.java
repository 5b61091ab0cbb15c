/*
 * Shows a user's avatar image with an optional name label, notification badge, press-to-zoom
 * effect and inline name editing. Callers pick an avatar source through the update methods: a
 * cached or downloaded picture, a gender or neutral default, a system, computer or tournament
 * badge. Downloads start from updateImageUrl or, for users given to update(XMPPUser), from act
 * once the actor is on screen. An HTTP task fetches the bytes, and imageDataGotten moves the
 * result to the render thread. The shared taskKey counter lets a later avatar change discard
 * results of an earlier download. The current texture and its pixmap are owned here and released
 * together.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Actor combining the avatar Image (wrapped in imageActor), an optional label, edit button, text
 * field and badge, and reporting clicks to a ProfileImageListener.
 */
public class ProfileImage extends SchnopsnActor {

    /**
     * Click kinds passed to the listener and to onClick: image, name label, or edit button.
     */
    public final static int CLICK_IMAGE = 1;
    public final static int CLICK_LABEL = 2;
    public static final int CLICK_EDIT = 3;

    private final String tag;
    /**
     * Seconds between the visibility checks in act that may start a deferred download.
     */
    private final float updateTime = 0.5f;
    private final ProfileImageListener profileImageListener;
    /**
     * Texture shown by the image after setupImage; it and texturePixmap are created and disposed
     * as a pair.
     */
    private Texture texture;
    private Pixmap texturePixmap;
    private Image image;
    private SchnopsnLabel label;
    private Button btEdit;
    private SchnopsnTextfield editText;
    private SchnopsnActor imageActor;
    /**
     * Seconds accumulated since the last visibility check; reset to 0 once it reaches updateTime.
     */
    private float time;
    /**
     * Generation counter bumped by every avatar change; a download keeps the value it started with
     * and its result is only shown if the value is still current.
     */
    private int taskKey;
    private XMPPUser user;
    /**
     * Set by update(XMPPUser) so act starts the URL download once, the first time the actor is
     * visible inside the world area.
     */
    private boolean isWaitingForLoading;
    private NotificationBadge notificationBadge;
    /**
     * True while the text field replaces the label; clicks are ignored in this state.
     */
    boolean bEditing = false;
    /**
     * Tracks whether the image is pressed, driving the zoom in act.
     */
    private boolean isDown = false;
    private boolean enableZoom = false;
    private float maxZoom = 1.3f;
    private long asyncStart, httpStart;
    /**
     * Maximum characters of a user name shown by update(XMPPUser); only values above 0 take
     * effect, so -1 means no truncation.
     */
    private int nameLimit = -1;
    private boolean editEnabled = false;


    /**
     * Sizes both the actor and the image explicitly after init, overriding the size init took from
     * the image.
     */
    public ProfileImage(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, float width,
                        float height, boolean defaultImage, String tag) {
        super(gameDelegate);
        this.tag = tag;
        this.profileImageListener = profileImageListener;
        init(defaultImage);
        setSize(width, height);
        image.setSize(width, height);
    }

    /**
     * Keeps the size of the default neutral avatar asset, since init sizes the actor from the
     * image.
     */
    public ProfileImage(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, String tag) {
        super(gameDelegate);
        this.tag = tag;
        this.profileImageListener = profileImageListener;
        init(true);
    }

    public ProfileImage(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, float size,
                        String tag) {
        // Square variant: a size of 64 gives a 64 by 64 avatar with the default image.
        this(gameDelegate, profileImageListener, size, size, true, tag);
    }

    /**
     * With defaultImage false the Image starts without a drawable until an update method sets one.
     */
    private void init(boolean defaultImage) {
        if (defaultImage) {
            image = getAssetManager().getImage("png/ui/avatar_neutral");
        } else {
            image = new Image();
        }
        image.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedUser(CLICK_IMAGE);

                if (notificationBadge != null) {
                    notificationBadge.setText("");
                }
            }
        });
        image.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                isDown = true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                isDown = false;
            }


        });
        // Actor size follows the image here; constructors with explicit sizes change it
        // afterwards.
        setSize(image.getWidth(), image.getHeight());
        taskKey = 0;

        // The image sits inside its own child actor so enableZoom can bring it to the front and
        // scale it without moving the label.
        imageActor = new SchnopsnActor(gameDelegate);
        imageActor.addActor(image);

        addActor(imageActor);
    }

    /**
     * Unknown size strings fall back to the small white label.
     */
    public void addNameLabel(int align, float offset, String size, Color color) {
        if (size.equals(Globals.F_SMALL)) {
            label = gameDelegate.getAssetManager().getSmallLabel(color);
        } else if (size.equals(Globals.F_MEDIUM)) {
            label = gameDelegate.getAssetManager().getMediumLabel(color);
        } else if (size.equals(Globals.F_BIG)) {
            label = gameDelegate.getAssetManager().getBigLabel(color);
        } else {
            label = gameDelegate.getAssetManager().getSmallLabelWhite();
        }
        // The label gets a fixed 800 by 100 box placed right of the image at offset; the ellipsis
        // shortens text that does not fit. An align value other than top, left or bottom leaves
        // the label position unchanged.
        label.setSize(800.0f, 100.0f);
        if (align == Align.top) {
            label.setPosition(getWidth() + offset, getHeight(), Align.topLeft);
            label.setAlignment(Align.topLeft);
        } else if (align == Align.left) {
            label.setPosition(getWidth() + offset, getHeightH(), Align.left);
            label.setAlignment(Align.left);
        } else if (align == Align.bottom) {
            label.setPosition(getWidth() + offset, 0, Align.bottomLeft);
            label.setAlignment(Align.bottomLeft);
        }
        label.setEllipsis(true);
        // The actor widens by the label box, so a 100 wide avatar becomes 900 wide plus nothing
        // for offset.
        setWidth(getWidth() + label.getWidth());

        addLabelListener();

        // Edit button and text field are only built for the "ProfileInfo" tag;
        // repositionEditButton and the edit branch of clickedUser need them.
        if (tag.equals("ProfileInfo")) {
            btEdit = getAssetManager().getButton("png/ui/edit", "png/ui/edit");
            btEdit.setVisible(false);
            btEdit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    clickedUser(CLICK_EDIT);
                }
            });
            // The text field covers exactly the label's box so editing appears in place.
            editText = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM,
                    Globals.C_TRANSPARENT_LIGHT);
            editText.setPosition(label.getX(), label.getY());
            editText.setSize(label.getWidth(), label.getHeight());
            editText.setVisible(false);

            addActor(editText);
            addActor(btEdit);

            editText.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {

                @Override
                public void enter() {
                    getStage().setKeyboardFocus(editText);
                }

                @Override
                public void done(boolean success) {
                    SchnopsnLog.v("Name entered!");

                    String newName = editText.getText();

                    // A name is accepted only if it has at least two characters and differs from
                    // the shown text; it is then stored in settings and the logon is confirmed
                    // again. Whether or not it was accepted, the label comes back and edit mode
                    // ends.
                    if (newName.length() > 1 && !StringUtils.equals(label.getText(), newName)) {

                        SchnopsnLog.v("Name changed!");

                        label.setText(newName);

                        SchnopsnSettingsData.getInstance().setPlayername(newName);
                        SchnopsnLog.logScreen("INLINE_NAME_CHANGE");

                        MessageManager.getInstance().confirmLogon();
                    }

                    label.setVisible(true);
                    bEditing = false;
                    editText.setVisible(false);
                    repositionEditButton();
                }

                @Override
                public void clicked() {

                }

                @Override
                public void typed() {

                }
            });
        }

        addActor(label);

    }

    /**
     * Requires btEdit, which exists only after addNameLabel with the "ProfileInfo" tag. The button
     * goes 25 units past the preferred text width, so it trails the actual name rather than the
     * 800 wide label box.
     */
    public void repositionEditButton() {
        label.computePrefSize();

        SchnopsnLog.v("Prefsize x is " + label.getPrefSize().x);

        btEdit.setPosition(label.getX() + label.getPrefSize().x + 25, label.getY() + label.getPrefSize().y / 2,
                Align.bottomLeft);
        // While editing the button stays hidden; done shows it again through this method.
        if (!bEditing) {
            btEdit.setVisible(true);
        }
    }

    /**
     * These initializers, unlike addNameLabel, neither position the label nor add it as a child.
     */
    public void initNameLabelSmall() {
        label = gameDelegate.getAssetManager().getSmallLabelWhite();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelVerySmall() {
        label = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        label.setAlignment(Align.left);

        addLabelListener();
    }

    public void initNameLabelSmall(Color textColor) {
        label = gameDelegate.getAssetManager().getSmallLabel(textColor);
        label.setAlignment(Align.left);

        addLabelListener();
    }

    public void initNameLabelBig() {
        label = gameDelegate.getAssetManager().getBigLabelWhite();
        label.setAlignment(Align.left);

        addLabelListener();
    }

    /**
     * Text equal to its upper-case form and longer than 9 characters counts as all caps/digits and
     * gets a limit of 17; any other text is cut only when longer than 20. For
     * "ABCDEFGHIJKLMNOPQRSTU" (21 chars) the result is the first 17 plus "...".
     */
    public void cutLongLabel() {
        int maxlength;

        String text = String.valueOf(label.getText());

        boolean wholeDigitalString = (text.equals(text.toUpperCase())) && (text.length() > 9);

        if (wholeDigitalString) maxlength = 17;
        else maxlength = 20;

        boolean stringTooLong = text.length() > 20 || wholeDigitalString;

        if (stringTooLong) {
            label.setText(text.substring(0, Math.min(text.length(), maxlength)) + "...");
        }

    }

    /**
     * The badge is centred near the image's top-left corner, half its size in from the edge with a
     * 5 unit nudge.
     */
    public void initNotification(String notificationString) {
        notificationBadge = new NotificationBadge(gameDelegate);
        notificationBadge.setText(notificationString);
        notificationBadge.setPosition(notificationBadge.getWidth() / 2.0f - 5.0f,
                image.getHeight() - notificationBadge.getHeight() / 2.0f + 5.0f, Align.center);

        addActor(notificationBadge);
    }


    private void addLabelListener() {
        label.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                clickedUser(CLICK_LABEL);
            }
        });
    }

    /**
     * Shows the local player's own avatar. A missing profile URL is filled from the stored social
     * login image URLs, the second check winning when both exist. Stored image bytes are only used
     * when a URL is known; otherwise gender or neutral defaults apply.
     */
    public void updateMe() {
        user = MessageReceiver.getInstance().getMyUser();
        String name;

        if (user != null) {

            // Facebook / google image as default profile image
            if (user.getProfile_url() == null) {

                if (SchnopsnSettingsData.getInstance().getFacebookImageURL() != null) {
                    user.setProfile_url(SchnopsnSettingsData.getInstance().getFacebookImageURL());
                    SchnopsnLog.v("Changed image from NULL to facebook Image");
                }

                if (SchnopsnSettingsData.getInstance().getGoogleImageURL() != null) {
                    user.setProfile_url(SchnopsnSettingsData.getInstance().getGoogleImageURL());
                    SchnopsnLog.v("Changed image from NULL to google Image");
                }

            }

            SchnopsnLog.v("MY IMAGE: " + user.getProfile_url() + " Cached " +
                          SchnopsnSettingsData.getInstance().getMyImageCached());

            byte[] imagedata = SchnopsnSettingsData.getMyImage();

            // setupImage is given the saved bytes that were already checked for null.
            if ((user.getProfile_url() != null) && (imagedata != null)) {
                setupImage(SchnopsnSettingsData.getMyImage());
                SchnopsnLog.v("Setting My Image");
            } else if (user.getGender() != null) {
                updateGenderDefault(user.getGender());
            } else {
                updateNeutral();
            }

            // Checks, if the url changed. Then save the new image!

            boolean url_has_changed = user.getProfile_url() != null
                                      && !StringUtils.equalsIgnoreCase(SchnopsnSettingsData.getInstance()
                                                                                           .getMyImageCached(),
                                              user.getProfile_url());

            // Only a URL that differs case-insensitively from the one cached in settings triggers
            // a download; myImage true makes imageDataGotten save the bytes and record this URL,
            // so the next call skips the download.
            if (url_has_changed) {
                SchnopsnLog.i("save profile image from server to local");
                updateImageUrl(user.getProfile_url(), true);
            }
            name = user.getName();

        } else {
            updateNeutral();
            name = SchnopsnSettingsData.getInstance().getPlayername();
        }

        // The name comes from the user, or from the stored player name when no user exists yet.
        if (label != null) {
            label.setText(name);
            // The edit button is shown beside the name only when editing is enabled.
            if (btEdit != null) {
                if (editEnabled) {
                    repositionEditButton();
                } else {
                    btEdit.setVisible(false);
                }
            }
        }
    }

    public void updateGenderDefault(String gender) {
        // Matches exact upper-case strings; any other value, including "female", gives the neutral
        // avatar.
        if (gender.equals("FEMALE")) {
            updateGenderFemale();
        } else if (gender.equals("MALE")) {
            updateGenderMale();
        } else {
            updateNeutral();
        }
    }

    /**
     * A system conversation ends with the system avatar even if a user was shown first.
     */
    public void update(UserConversation userConversation) {
        XMPPUser user = userConversation.getUser();
        if (user != null) {
            update(user);
        }

        if (userConversation.isbSystem()) updateSystem();
    }

    /**
     * Does not download immediately: a cached image is shown at once, otherwise a default avatar
     * is shown and act starts the download later when the actor becomes visible.
     */
    public void update(XMPPUser user) {
        if (user == null) {
            SchnopsnLog.e("user in update (ProfileImage) is null!!");
            return;
        }

        isWaitingForLoading = true; //set the visibility stuff to waiting
        this.user = user;

        boolean image_loaded = false;

        if (user.getProfile_url() != null) {
            image_loaded = imageFromCache(user.getProfile_url());
        }

        if (!image_loaded) {
            if (user.isSystem()) {
                updateSystem();
            } else if (user.getGender() != null) {
                updateGenderDefault(user.getGender());
            } else {
                updateNeutral();
            }
        }

        if (this.label != null) {
            // With nameLimit 8, "Alexandrina" becomes "Alexandr" with no ellipsis.
            if (nameLimit > 0 && user.getName().length() > nameLimit) {
                label.setText(user.getName().substring(0, nameLimit));
            } else {
                label.setText(user.getName());
            }

        }

        // Other users' images never show the edit button.
        if (btEdit != null) {
            btEdit.setVisible(false);
        }
    }

    /**
     * origin is an Align value so the image scales around that point; the image actor is moved in
     * front of its siblings so the enlarged avatar overlaps them.
     */
    public void enableZoom(int origin, float maxZoom) {
        enableZoom = true;
        image.setOrigin(origin);
        imageActor.enableFontCacheDraw();
        imageActor.toFront();
        this.maxZoom = maxZoom;
    }

    public void disableZoom() {
        enableZoom = false;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // Scale changes by 3 per second, so zooming from 1.0 to 1.3 takes about 0.1 s, and shrinks
        // back to 1.0 when released.
        if (enableZoom) {
            if (isDown) {
                float setScale = Math.min(image.getScaleX() + 3.0f * delta, maxZoom);
                image.setScale(setScale, setScale);
            } else {
                float setScale = Math.max(image.getScaleX() - 3.0f * delta, 1.0f);
                image.setScale(setScale, setScale);
            }

        }

        // Without a user there is nothing to load, so the throttled visibility check is skipped.
        if (user == null) {
            return;
        }

        time += delta;

        if (updateTime > time) {
            return;
        }

        time = 0;

        // The actor's centre in stage coordinates decides whether it is on screen.
        Vector2 out = new Vector2(getWidthH(), getHeightH());
        out = localToStageCoordinates(out);

        // load the image only once it is visible on screen
        if (isWaitingForLoading && isAllVisible() && out.x > 0 && out.x < Globals.WORLD_WIDTH &&
            out.y > -Globals.PAD_Y && out.y < Globals.WORLD_EXTENDED_HEIGHT - Globals.PAD_Y) {

            isWaitingForLoading = false;

            if (user.getProfile_url() != null) {
                updateImageUrl(user.getProfile_url(), false);
            }
        }
    }

    /**
     * Walks up the parent chain; true only if every ancestor up to the root is visible, false at
     * the first hidden one.
     */
    public boolean isAllVisible() {
        for (Actor a = this; a.isVisible(); a = a.getParent()) {
            if (!a.hasParent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depends only on the stored own image in settings, not on what this instance shows.
     */
    public boolean isDefaultGenderImage() {
        return !SchnopsnSettingsData.isMyImageAvailable();
    }

    /**
     * Modes 1 to 4 map to week, day, private and month badges; other modes keep the previous
     * drawable. A tournament icon URL then replaces the badge once loaded.
     */
    public void updateTournament(XMPPTournament tournament) {
        update();

        if (tournament.getMode() == 2) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));

        } else if (tournament.getMode() == 1) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/week"));

        } else if (tournament.getMode() == 4) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/month"));

        } else if (tournament.getMode() == 3) {
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/private"));
        }

        if (tournament.getIcon() != null) {
            updateImageUrl(tournament.getIcon(), false);
        }
    }

    /**
     * Computer opponents show the configured AI image and name without any download.
     */
    public void updateComputer() {
        update();

        image.setDrawable(gameDelegate.getAssetManager().getDrawable(
                SchnopsnSettingsData.getInstance().getAiImagePath()));

        if (label != null) {
            label.setText(SchnopsnSettingsData.getInstance().getAIName());
        }
    }

    public void updateGenderMale() {
        update();

        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_male"));
    }

    public void updateGenderFemale() {
        update();

        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_female"));
    }

    public void updateNeutral() {
        update();

        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_neutral"));
    }

    private void updateSystem() {
        update();

        image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_schnopsn"));
    }

    /**
     * Drops the current texture and bumps taskKey (twice, counting disposeActor), which makes any
     * download in flight stale; every avatar change passes through here.
     */
    private void update() {

        disposeActor();
        taskKey++;
    }

    /**
     * On a cache hit the image is built synchronously and any pending download is made stale.
     */
    public boolean imageFromCache(String imageUrl) {

        ImageData bytes = gameDelegate.getImageCache().get(imageUrl);
        if (bytes != null) {
            update();
            setupImage(bytes.getBytes());
            return true;
        }

        return false;
    }

    public void updateImageUrl(String imageUrl, final boolean myImage) {

        if (imageUrl == null || imageUrl.isEmpty()) {
            return;
        }

        // Relative paths are resolved against the multiplayer server address.
        if (imageUrl.startsWith("/")) {
            //we hand over a relative path, let's fix this here
            imageUrl = MessageManager.getInstance().getMpServer() + imageUrl;
        }

        boolean imageLoaded = imageFromCache(imageUrl);

        if (!imageLoaded) {

            asyncStart = System.currentTimeMillis();

            update();

            // The key captured after update() identifies this request; any later avatar change
            // makes its result stale.
            final int tempTaskKey = taskKey;

            // Request using libgdx implementation

            gameDelegate.getImageLoader().submit(getLoadTask(imageUrl, tempTaskKey, myImage));

        }

    }

    /**
     * Called from the HTTP callback thread. The work is posted to the application thread, as
     * libGDX requires for creating textures.
     */
    public void imageDataGotten(byte[] bytes, String url, int tempTaskKey, boolean myImage) {
        final byte[] bytesf = bytes;
        final String urlf = url;
        final int tempTaskKeyf = tempTaskKey;
        final boolean myImageF = myImage;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {

                try {

                    // Bytes are cached under the URL even when the result is stale, so later
                    // requests for that URL hit the cache.
                    synchronized (gameDelegate.getImageCache()) {
                        ImageData ie = new ImageData(bytesf);
                        gameDelegate.getImageCache().put(ie, urlf);
                    }

                    // A newer avatar change happened since this request started, so the result is
                    // not shown.
                    if (tempTaskKeyf != taskKey) {
                        return;
                    }

                    setupImage(bytesf);

                    // Only the own-profile download stores the bytes and the URL in settings.
                    if (myImageF) {
                        SchnopsnSettingsData.saveImage(bytesf, false);
                        SchnopsnSettingsData.getInstance().setMyImageCached(urlf);
                    }
                } catch (Exception e) {
                    SchnopsnLog.v("Exception at Runnable of main thread!");
                }

            }
        });
    }

    /**
     * The task runs on the image loader's executor and only sends the request; the response
     * arrives on a separate callback, so call returns null immediately.
     */
    public AsyncTask<Void> getLoadTask(final String url, final int tempTaskKey, final boolean saveToSettings) {

        return new AsyncTask<Void>() {

            @Override
            public Void call() {

                httpStart = System.currentTimeMillis();

                try {

                    Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                    httpRequest.setUrl(url);
                    // A 2000 ms timeout for the image request.
                    httpRequest.setTimeOut(2000);

                    Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {

                        @Override
                        public void handleHttpResponse(Net.HttpResponse httpResponse) {

                            try {

                                if (httpResponse.getStatus() != null) {
                                    // Only status 200 results are used; other statuses log the
                                    // body and the elapsed times since asyncStart and httpStart.
                                    if (httpResponse.getStatus().getStatusCode() == HttpStatus.SC_OK) {

                                        final byte[] bytes = httpResponse.getResult();
                                        imageDataGotten(bytes, url, tempTaskKey, saveToSettings);

                                    } else {

                                        final String value = httpResponse.getResultAsString();
                                        final int status = httpResponse.getStatus().getStatusCode();

                                        SchnopsnLog.v("IMGLOAD STATUS of  " + url + " is " + status + "msg:" + value +
                                                      " async time = " + getDelay(asyncStart) + ", http time " +
                                                      getDelay(httpStart));

                                    }
                                } else {
                                    SchnopsnLog.v("IMGLOAD NO STATUS FOR " + url);
                                }
                            } catch (Exception e) {
                                SchnopsnLog.iStrange(
                                        "IMGLOAD Exception at image load " + SchnopsnUtils.stackTraceToString(e));
                            }
                        }

                        @Override
                        public void failed(Throwable throwable) {
                        }

                        @Override
                        public void cancelled() {
                            SchnopsnLog.e("IMGLOAD CANCEL image load of " + url + " cancelled");
                        }

                    });

                } catch (Exception e) {
                    SchnopsnLog.v("Exception at getLoadTask.call " + SchnopsnUtils.stackTraceToString(e));
                }

                return null;
            }
        };

    }


    /**
     * Null bytes leave the current image. Decoding failures are caught and logged, so undecodable
     * data also leaves the current image.
     */
    public void setupImage(byte[] bytes) {

        if (bytes == null) return;

        try {

            Pixmap p = new Pixmap(bytes, 0, bytes.length);

            if (texture != null) {
                texture.dispose();
                texturePixmap.dispose();
                SchnopsnLog.registerMemObject(tag, false);
            }

            // The pixmap is kept with the managed texture, which reloads from it after a context
            // loss, and is released with it.
            texturePixmap = p;
            texture = new Texture(new PixmapTextureData(p, p.getFormat(), false, false, true));
            SchnopsnLog.registerMemObject(tag, true);

            // The region spans the whole texture.
            image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(),
                    texture.getHeight())));
        } catch (Exception e) {
            SchnopsnLog.e("error setup Profile image", e);
        }

    }

    /**
     * Returns 1 when a texture was released and 0 otherwise; the taskKey bump makes pending
     * downloads stale in both cases.
     */
    @Override
    public int disposeActor() {
        taskKey++;

        if (texture != null) {
            SchnopsnLog.mem("dispose Profile image " + tag);

            texture.dispose();
            texturePixmap.dispose();
            SchnopsnLog.registerMemObject(tag, false);
            texture = null;
            return 1;
        }

        return 0;
    }

    public SchnopsnLabel getLabel() {
        return label;
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * With edit enabled and the edit widgets present, a label or edit click opens the text field
     * instead of notifying the listener or onClick. The click sound still plays for non-system
     * users whenever a listener is set, and the listener only receives clicks for such users.
     */
    private void clickedUser(final int clickType) {

        if (bEditing) {
            return;
        }

        boolean bRunAction = true;

        if (editEnabled && btEdit != null && (clickType == CLICK_EDIT || clickType == CLICK_LABEL)) {

            btEdit.setVisible(false);
            label.setVisible(false);
            bRunAction = false;
            editText.setVisible(true);
            bEditing = true;

            editText.setText(label.getText().toString());

            editText.popupKeyboard();
        }

        if (profileImageListener != null) {
            if (user != null && !user.isSystem()) {
                if (bRunAction) {
                    profileImageListener.clicked(user, clickType);
                }
                getAssetManager().playSound("sounds/button_press.mp3", 1.0f, false);
            }
        }

        if (bRunAction) {
            onClick(clickType);
        }

    }

    /**
     * Hook for subclasses, called for each click that does not start editing, regardless of the
     * user.
     */
    public void onClick(int clickType) {

    }

    /**
     * Copies pixels strictly inside a circle of radius min(w, h)/2 - 1 around the centre and makes
     * the rest transparent. For 100 by 100 the radius is 49, so corner pixel (0,0), about 70.7
     * from centre, becomes clear. The input pixmap is disposed; the caller owns the result.
     */
    public Pixmap roundPixmap(Pixmap pixmap) {

        Pixmap output = new Pixmap(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);

        for (int x = 0; x < pixmap.getWidth(); x++) {
            for (int y = 0; y < pixmap.getHeight(); y++) {
                float xc = pixmap.getWidth() / 2.0f;
                float yc = pixmap.getHeight() / 2.0f;
                Vector2 currentPixel = new Vector2(x, y);
                currentPixel = currentPixel.sub(xc, yc);

                float radius = Math.min(xc, yc) - 1;

                if (radius - currentPixel.len() > 0.0f) {
                    output.drawPixel(x, y, pixmap.getPixel(x, y));
                } else {
                    output.drawPixel(x, y, 0);
                }
            }
        }

        pixmap.dispose();

        return output;
    }

    /**
     * Stretches the whole input onto a 512 by 512 pixmap without keeping aspect ratio, then
     * disposes the input.
     */
    public Pixmap scalePixmap(Pixmap pixmap) {
        Pixmap output;
        int clip = 512;
        output = new Pixmap(clip, clip, Pixmap.Format.RGBA8888);
        output.drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(), 0, 0, output.getWidth(),
                output.getHeight());

        pixmap.dispose();

        return output;
    }

    /**
     * Milliseconds since start converted to seconds: 1500 ms gives 1.5.
     */
    private float getDelay(long longStart) {
        return ((float) (System.currentTimeMillis() - longStart)) / 1000.0f;
    }

    public int getNameLimit() {
        return nameLimit;
    }

    public void setNameLimit(int nameLimit) {
        this.nameLimit = nameLimit;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }
}
