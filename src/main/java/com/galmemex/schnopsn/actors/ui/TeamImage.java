/*
 * Shows a team's avatar, with an optional name label, and swaps in a downloaded profile picture
 * when one exists. update() records the team, bumps taskKey and tries the shared image cache. On a
 * miss it shows the neutral avatar and flags the image for deferred loading, which act() starts
 * once the actor is on screen and its whole parent chain is visible. The load task fetches the
 * bytes over HTTP and stores them in the cache. It then posts setupImage to the render thread,
 * which applies them only if taskKey still matches, so responses for an earlier team are dropped.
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
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.ImageData;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

public class TeamImage extends SchnopsnActor {
    /**
     * Codes passed to TeamImageListener.clicked so the listener can tell whether the avatar or the
     * name label was tapped.
     */
    public static final int CLICK_IMAGE = 1;
    public static final int CLICK_LABEL = 2;

    private final Image image;
    private final SchnopsnActor imageActor;
    private final TeamImageListener teamImageListener;
    private Team team;
    /**
     * Set by the gesture listener while a pointer is pressed on the image and cleared on release.
     */
    private boolean isDown;
    /**
     * True when the team has a profile URL that was not in the cache; act() clears it and starts
     * the download.
     */
    private boolean isWaitingForLoading;
    /**
     * Seconds accumulated since act() last ran its visibility check.
     */
    private float time;
    /**
     * Starts at 0, so update() never applies a team whose id is 0.
     */
    private long teamid;
    /**
     * Maximum number of name characters shown in the label; 0 or less disables truncation.
     */
    private int nameLimit;
    private SchnopsnLabel label;
    /**
     * Owned by this actor together with texturePixmap; both are disposed when setupImage replaces
     * them.
     */
    private Texture texture;
    private Pixmap texturePixmap;
    private final float maxZoom = 2.0f;
    /**
     * Generation counter bumped on every team change; load tasks capture it, and their result is
     * applied only if it is unchanged.
     */
    private int taskKey = 0;

    public TeamImage(GameDelegate game, float width, float height, TeamImageListener teamImageListener) {
        super(game);
        teamid = 0;
        nameLimit = 24;

        // Neutral placeholder shown until a profile image is decoded.
        image = getAssetManager().getImage("png/ui/avatar_neutral");
        image.setSize(width, height);

        imageActor = new SchnopsnActor(game);
        imageActor.addActor(image);

        this.teamImageListener = teamImageListener;

        image.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedTeam(CLICK_IMAGE);
            }
        });

        image.addListener(new ActorGestureListener() {
            @Override
            public void touchDown (InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                isDown = true;
            }

            @Override
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);

                isDown = false;
            }
        });

        setSize(image.getWidth(), image.getHeight());
        image.setOrigin(Align.topLeft);

        addActor(imageActor);
        imageActor.enableFontCacheDraw();
    }


    public void update(Team team) {
        if(team == null) {
            SchnopsnLog.e("team in update (TeamImage) is null!!");
            return;
        }

        // Only a change of id resets state, so calling update again with the same id keeps the old
        // image and label even if the URL or name changed.
        if(teamid != team.getId()) {
            this.team = team;
            teamid = team.getId();
            // Invalidates any download still running for the previous team.
            taskKey++;

            // skipLoading is true, so only the cache is consulted here; the network request waits
            // for act().
            if(!updateImageUrl(team.getProfileURL(), false, true)) {
                image.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/avatar_neutral"));
                // image gets loaded later in act() once this actor is visible on screen
                if(team.getProfileURL() != null && !team.getProfileURL().isEmpty()) {
                    isWaitingForLoading = true;
                }
            }

            if (label != null) {
                // With nameLimit 24, a 30-character name shows only its first 24 characters.
                if (nameLimit > 0 && team.getTeamName().length() > nameLimit) {
                    label.setText(team.getTeamName().substring(0, nameLimit));
                } else {
                    label.setText(team.getTeamName());
                }
            }
        }
    }

    /**
     * Returns true whenever cached bytes exist for the URL, even if setupImage then fails to
     * decode them.
     */
    public boolean imageFromCache(String profileURL) {
        ImageData imageData = gameDelegate.getImageCache().get(profileURL);
        if(imageData != null) {
            byte[] bytes = imageData.getBytes();

            setupImage(bytes);

            return true;
        }
        return false;
    }

    public SchnopsnLabel getLabel() {
        return label;
    }

    /**
     * A URL starting with "/" is prefixed with getMpServer(), so "/a.png" becomes that server
     * address plus "/a.png". Returns true only on a cache hit; a submitted download returns false
     * because its image arrives later.
     */
    public boolean updateImageUrl(String profileURL, boolean forceReload, boolean skipLoading) {
        if(profileURL != null && !profileURL.isEmpty()) {
            if(profileURL.startsWith("/")) {
                profileURL = MessageManager.getInstance().getMpServer() + profileURL;
            }

            if (!imageFromCache(profileURL)) {
                if(!skipLoading)
                    gameDelegate.getImageLoader().submit(getLoadTask(profileURL, taskKey, forceReload));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the network callback thread. The bytes are cached even when the task is stale, so a
     * later update for that team hits the cache. Texture creation is posted to the render thread
     * because it needs the GL context.
     */
    public void imageDataGotten(final byte[] bytes, String profileURL, final int tasktokill) {
        gameDelegate.getImageCache().put(new ImageData(bytes), profileURL);

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (tasktokill == taskKey) {
                    setupImage(bytes);
                }
            }
        });
    }

    /**
     * The old texture and pixmap are disposed only after the new pixmap decodes, so undecodable
     * bytes leave the current image in place.
     */
    public void setupImage(final byte[] bytes) {
        if(bytes == null) {
            return;
        }

        try {
            Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);

            if (texture != null) {
                texture.dispose();
            }
            if (texturePixmap != null) {
                texturePixmap.dispose();
            }

            // The pixmap is kept alive with the texture because the managed texture data was built
            // with disposePixmap set to false and reloads from it after a context loss.
            texturePixmap = pixmap;
            texture = new Texture(new PixmapTextureData(pixmap, pixmap.getFormat(), false, false, true));

            // The region spans the whole texture.
            image.setDrawable(new TextureRegionDrawable(new TextureRegion(texture, texture.getWidth(), texture.getHeight())));
        } catch(Exception e) {
            SchnopsnLog.v("Exception at setupImage " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * call() only issues the request. Gdx.net sends it asynchronously, so the task returns at once
     * and the result arrives through the listener, with a 2000 ms timeout.
     */
    public AsyncTask<Void> getLoadTask(final String url, final int tempTaskKey, final boolean forceReload) {
        return new AsyncTask<Void>() {
            public Void call () {
                try {
                    Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
                    httpGet.setUrl(url);

                    httpGet.setTimeOut(2000);

                    Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
                        @Override
                        public void handleHttpResponse(Net.HttpResponse httpResponse) {
                            // Any status other than 200 is ignored and the placeholder stays.
                            if(httpResponse.getStatus() != null && httpResponse.getStatus().getStatusCode() == 200) {
                                byte[] bytes = httpResponse.getResult();

                                imageDataGotten(bytes, url, tempTaskKey);
                            }
                        }

                        // isWaitingForLoading was already cleared before the request, so act()
                        // does not retry a failed download.
                        @Override
                        public void failed(Throwable t) {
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
     * Each label variant replaces the current label and attaches its click listener. The label is
     * not added as a child here, which is why hide, show and labelBelow handle it separately.
     */
    public void initNameLabelLarge(Color color) {
        label = gameDelegate.getAssetManager().getBigLabel(color);
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelMedium(Color color) {
        label = gameDelegate.getAssetManager().getSmallLabel(color);
        label.setAlignment(Align.left);
        addLabelListener();
    }

    public void initNameLabelSmall() {
        label = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        label.setAlignment(Align.left);
        addLabelListener();
    }

    private void addLabelListener() {
        label.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedTeam(CLICK_LABEL);
            }
        });
    }

    /**
     * Ignored when there is no listener or update has not yet set a team; the press sound plays
     * only after the listener was notified.
     */
    private void clickedTeam(int click) {
        if(teamImageListener != null && team != null) {
            SchnopsnLog.v("clicked Team " + team.getId());
            teamImageListener.clicked(team, click);
            getAssetManager().playSound("sounds/button_press.mp3", 1f, false);
        }
    }

    // check whether whole parent hierarchy is visible
    public boolean isAllVisible() {
        // Walks up the parents. It returns false at the first invisible one and true on reaching a
        // visible root, even if that root is not on a stage.
        Actor clientBackground = this;

        while(clientBackground.isVisible()) {
            if (clientBackground.hasParent()) {
                clientBackground = clientBackground.getParent();
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Seconds elapsed since a millisecond timestamp; a start 1500 ms ago gives 1.5.
     */
    private float getDelay(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000f;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        time += delta;

        // Throttles the visibility check to once per inherited updateTime interval rather than
        // every frame.
        if (updateTime > time) {
            return;
        }
        time = 0;

        Vector2 pos = localToStageCoordinates(new Vector2(getWidthH(), getHeightH()));
        // The download starts only when the converted point lies within the world width
        // horizontally and between -PAD_Y and WORLD_EXTENDED_HEIGHT - PAD_Y vertically.
        if (isWaitingForLoading && isAllVisible() && pos.x > 0 && pos.x < Globals.WORLD_WIDTH && pos.y > -Globals.PAD_Y && pos.y < Globals.WORLD_EXTENDED_HEIGHT - Globals.PAD_Y) {
            // Cleared before the request, so each team change triggers at most one download from
            // here.
            isWaitingForLoading = false;

            if(team.getProfileURL() != null && !team.getProfileURL().isEmpty())
                updateImageUrl(team.getProfileURL(), false, false);
        }
    }

    /**
     * The label is toggled explicitly because it is not a child of this actor.
     */
    public void hide() {
        setVisible(false);
        if(label != null) {
            label.setVisible(false);
        }
    }

    public void show() {
        setVisible(true);
        if(label != null) {
            label.setVisible(true);
        }
    }

    /**
     * Sizes the label to its unwrapped preferred width and this actor's height, then centres it
     * horizontally on this actor and 22 units below its bottom edge. It uses this actor's parent
     * coordinates.
     */
    public void labelBelow() {
        if(getLabel() != null) {
            getLabel().setWrap(false);
            getLabel().computePrefSize();

            getLabel().setSize(getLabel().getPrefSize().x, getHeight());

            getLabel().setPosition(getX() + getWidth()/2, getY() - 22, Align.center);
        }
    }

    public int getNameLimit() {
        return nameLimit;
    }

    /**
     * A new limit only affects the label at the next team change, since update skips unchanged
     * ids.
     */
    public void setNameLimit(int nameLimit) {
        this.nameLimit = nameLimit;
    }
}
