/*
 * Gives the game's scene2d groups shared behaviour: disposing a whole actor tree, re-parenting an
 * actor without moving it on screen, layout helpers, a spinning loading image and a dimmed
 * backdrop that can cancel on click. It also fires a timer hook from an accumulated frame delta
 * and can draw the stage's font cache before or after the children. Subclasses plug in through
 * disposeActor, onCancel and onUpdateTime, which do nothing here.
 */
package com.galmemex.schnopsn.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SchnopsnScrollPane;
import com.galmemex.schnopsn.actors.ui.SchnopsnStage;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import static com.galmemex.schnopsn.utility.Globals.C_VERY_DARK;
import static com.galmemex.schnopsn.utility.Globals.C_WHITE;
import static com.galmemex.schnopsn.utility.Globals.ELEMENT_HEIGHT;
import static com.galmemex.schnopsn.utility.Globals.EXIT_PAD_X;
import static com.galmemex.schnopsn.utility.Globals.WORLD_WIDTH;

public class SchnopsnActor extends Group {

    /**
     * Seconds that updateTime must accumulate before onUpdateTime fires; subclasses may change it.
     */
    protected float updateTime = 0.5f;
    private float time;

    protected GameDelegate gameDelegate;
    protected Image loading;

    protected Image blackBg;


    protected boolean isLoadingEnabled = false;
    private boolean isTextfieldMoved;
    /**
     * Each flag is set only by its enable method and is checked in draw, which then requires the
     * stage to be a SchnopsnStage.
     */
    private boolean isDrawFontCache = false;
    private boolean isDrawFontCacheAfter = false;

    public SchnopsnActor(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
        // With transform off, the group draws its children without pushing its own transform
        // matrix, so this group's rotation and scale do not reach its children.
        this.setTransform(false);
    }

    /**
     * Null-tolerant wrapper that logs only when something was actually disposed and returns the
     * same count.
     */
    public static int dispose(Group actor, String prefix) {
        if (actor != null) {
            int count = recursivelyDispose(actor);
            if (count > 0) {
                SchnopsnLog.mem("Disposed for " + prefix + " objects:" + count);
            }
            return count;
        }
        return 0;
    }

    /**
     * Walks the tree depth-first, adding disposeActor's result for every SchnopsnActor found; the
     * base disposeActor returns 0, so the count only grows where it is overridden.
     */
    public static int recursivelyDispose(Group actor) {
        int count = 0;
        if (actor == null) {
            return 0;
        }
        if (actor instanceof SchnopsnActor) {
            int localCount = 0;

            SchnopsnLog.mem("Dispose SA " + actor.getClass().getName());
            localCount = ((SchnopsnActor) actor).disposeActor();

            count += localCount;
        }
        if (actor.hasChildren()) {
            for (Actor a : actor.getChildren()) {
                // Plain Actor leaves have no children and no disposeActor, so only Group children
                // are descended into.
                if (a instanceof Group) {
                    SchnopsnLog.mem("Dispose REF " + a.getClass().getName());
                    count += recursivelyDispose((Group) a);
                }
            }
        }
        return count;
    }

    public int disposeActor() {
        return 0;
    }

    public SchnopsnAssetManager getAssetManager() {
        return gameDelegate.getAssetManager();
    }

    /**
     * Moves an actor under this group while keeping its stage position; addActor detaches it from
     * any previous parent.
     */
    public void addActorWithPos(Actor ac) {

        // Rotation is zeroed while measuring so the stage point of the local origin is taken
        // without the actor's own rotation, then restored so it keeps its angle.
        float rotationOrg = ac.getRotation();
        ac.setRotation(0);
        Vector2 position0 = ac.localToStageCoordinates(new Vector2(0, 0));
        ac.setRotation(rotationOrg);

        Vector2 position = stageToLocalCoordinates(position0);
        ac.setPosition(position.x, position.y);

        addActor(ac);
    }

    public float getWidthH() {
        return this.getWidth() / 2f;
    }

    public float getHeightH() {
        return this.getHeight() / 2f;
    }

    /**
     * Returns actor0's centre in stage coordinates if it lies strictly inside actor1's box,
     * otherwise null; the box starts at actor1's stage origin and uses its unscaled width and
     * height. Example: actor1 at stage (100,100) sized 50x50 and actor0 centre (120,130) gives a
     * hit.
     */
    public Vector2 getHitPos(SchnopsnActor actor0, SchnopsnActor actor1, boolean debug) {
        Vector2 hitPosition = actor0.localToStageCoordinates(new Vector2(actor0.getWidthH(), actor0.getHeightH()));
        Vector2 projectedPosition0 = actor1.localToStageCoordinates(new Vector2());
        Vector2 projectedPosition1 = actor0.localToStageCoordinates(new Vector2());
        // Strict comparisons mean a centre exactly on an edge is not a hit.
        boolean isHit = hitPosition.x > projectedPosition0.x &&
                hitPosition.x < projectedPosition0.x + actor1.getWidth() &&
                hitPosition.y > projectedPosition0.y &&
                hitPosition.y < projectedPosition0.y + actor1.getHeight();
        if (debug)
            SchnopsnLog.v("getHitPos HIT: " + isHit
                    + " Position:" + hitPosition.x + "x" + hitPosition.y
                    + " actor0: rectangle("+projectedPosition1.x + "|" + projectedPosition1.y + " " + actor0.getWidth() + " " + actor0.getHeight()+")"
                    + " actor1: rectangle("+projectedPosition0.x + "|" + projectedPosition0.y + " " + actor1.getWidth() + " " + actor1.getHeight()+")"
                    + " actor0pos: " + actor0.getX() + "x" + actor0.getY()
                    + " actor0Scale" + actor0.getScaleX() + "x" + actor0.getScaleY()
                    + " actor1Scale" + actor1.getScaleX() + "x" + actor1.getScaleY()
                    + " originX0: " + actor0.getOriginX() + " originY0:" + actor0.getOriginY()
                    + " rotation: " + actor0.getRotation()
                    + " world: rectangle(0|0 " + this.getWidth() + " " + this.getHeight()+")");
        return isHit ? hitPosition : null;
    }

    public void alignToRight(Actor toAlign, Actor toAlignTo, float xoffset) {
        // Sets toAlign's right-middle point xoffset left of toAlignTo's x, vertically centred on
        // toAlignTo.
        toAlign.setPosition(toAlignTo.getX() - xoffset, toAlignTo.getY() + (toAlignTo.getHeight() / 2f), Align.right);
    }

    public void alignToLeft(Actor toAlign, Actor toAlignTo, float xOffset) {
        toAlignTo.setPosition(toAlign.getX() + toAlign.getWidth() + xOffset, toAlign.getY() + (toAlign.getHeight() / 2f), Align.left);
    }

    public void alignToTop(Actor toAlign, Actor toAlignTo, float yOffset) {
        // Moves toAlignTo, not toAlign: its top-centre goes yOffset below toAlign's bottom,
        // horizontally centred on toAlign.
        toAlignTo.setPosition(toAlign.getX() + (toAlign.getWidth() / 2f), toAlign.getY() - yOffset, Align.top);
    }

    public void alignToBottom(Actor toAlign, Actor toAlignTo, float yOffset) {
        // Puts toAlign's bottom-centre yOffset above toAlignTo's top edge, horizontally centred on
        // it.
        toAlign.setPosition(toAlignTo.getX() + (toAlignTo.getWidth() / 2f), toAlignTo.getY() + toAlignTo.getHeight() + yOffset, Align.bottom);
    }

    public void addLoading(float x, float y, int align) {
        addLoading(x, y, align, -1);
    }

    /**
     * A size of -1 keeps the asset's own size; any other value makes the image square.
     */
    public void addLoading(float x, float y, int align, float size) {
        loading = getAssetManager().getImage("png/ui/loading");
        loading.setColor(C_VERY_DARK);
        if(size != -1){
            loading.setSize(size, size);
        }
        // The origin is set after resizing so the spin turns about the image centre.
        loading.setOrigin(loading.getWidth() / 2f, loading.getHeight() / 2f);
        addLoadingAnimation();
        loading.setPosition(x, y, align);
        isLoadingEnabled = true;
        addActor(loading);
    }

    public void addLoadingAnimation() {
        loading.clearActions();
        // Negative 360 degrees per second makes a continuous clockwise spin; clearing first stops
        // a second call from stacking rotations.
        loading.addAction(forever(Actions.rotateBy(-360f, 1f)));
    }

    public void setLoadingColorWhite() {
        if(loading!=null) {
            loading.setColor(C_WHITE);
        }
    }


    public void fadeOutLoading() {
        if(loading!=null) {
            loading.setVisible(false);
        }
    }

    public void fadeInLoading() {
        if(loading!=null) {
            loading.setVisible(true);
        }
    }

    public void fadeOut() {
        setVisible(false);
    }

    public void fadeIn() {
        setVisible(true);
    }

    public boolean isTextfieldMoved() {
        return isTextfieldMoved;
    }

    public void setTextfieldMoved(boolean textfieldMoved) {
        isTextfieldMoved = textfieldMoved;
    }

    public int recursivelyDisposeSelf(String prefix) {
        int count = recursivelyDispose(this);
        if (count > 0) {
            SchnopsnLog.mem("Recursively Disposed for " + prefix + " objects:" + count);
        }
        return count;
    }

    public void addBlackBackground() {
        blackBg = getAssetManager().getImage("png/ui/white");
        blackBg.setColor(0, 0, 0, .5f);
        // WORLD_WIDTH is used for both sides, giving a square half-transparent black cover centred
        // on this actor.
        blackBg.setSize(WORLD_WIDTH, WORLD_WIDTH);
        alignToCenter(blackBg);
        addActor(blackBg);
    }

    /**
     * Needs addBlackBackground to have run first, since it adds listeners to blackBg; a click
     * hides this actor, then calls onCancel.
     */
    public void addCancel() {
        blackBg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                SchnopsnActor.this.onCancel();
            }
        });
        blackBg.addListener(getAssetManager().getButtonSoundClickListener());
    }

    public void onCancel() {

    }

    /**
     * Fires onUpdateTime once time exceeds updateTime, then resets to 0 and discards the
     * overshoot. Example with 0.5: deltas 0.2, 0.2, 0.2 reach 0.6 and fire on the third call, and
     * the extra 0.1 is lost.
     */
    public void updateTime(float delta) {
        time = time + delta;
        if (time > updateTime) {
            time = 0;
            onUpdateTime();
        }
    }

    public void onUpdateTime() {

    }

    public void alignToCenter(Actor actor) {
        actor.setPosition(getWidthH(), getHeightH(), Align.center);
    }

    @Override
    public void draw(Batch viewBatch, float parentAlpha) {
        // Drawing the cache here puts it under the children; the after flag puts it on top; with
        // both set it is drawn twice.
        if (isDrawFontCache) {
            ((SchnopsnStage) getStage()).drawFontCache();
        }
        super.draw(viewBatch, parentAlpha);
        if (isDrawFontCacheAfter) {
            ((SchnopsnStage) getStage()).drawFontCache();
        }
    }

    public void enableFontCacheDraw() {
        isDrawFontCache = true;
    }

    public void enableFontCacheDrawAfter() {
        isDrawFontCacheAfter = true;
    }

    public Image getLoading() {
        return loading;
    }

    public void emptyText(Table table, String headline, String text) {
        emptyText(table, headline, text, false);
    }

    /**
     * Builds a placeholder cell with a headline and a body label and adds it to the table. The
     * cell is this actor's width minus EXIT_PAD_X on both sides; each label is 3/4 of that wide
     * and starts at 1/8, so it is centred.
     */
    public void emptyText(Table table, String headline, String text, boolean small) {
        com.galmemex.schnopsn.actors.SchnopsnActor actor = new com.galmemex.schnopsn.actors.SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - EXIT_PAD_X * 2, ELEMENT_HEIGHT + 20);

        SchnopsnLabel labelBig = small ? getAssetManager().getMediumLabel(Globals.C_VERY_DARK) : getAssetManager().getBigLabel(Globals.C_VERY_DARK);
        labelBig.setText(headline);
        actor.addActor(labelBig);
        // The small headline sits at half the table's height; the normal one at minus an eighth of
        // it, below the cell's origin.
        if (small) {
            labelBig.setPosition(actor.getWidth() / 8, table.getHeight() / 2f);
        } else {
            labelBig.setPosition(actor.getWidth() / 8, -table.getHeight() / 8);
        }
        labelBig.setWidth(actor.getWidth() * 3f / 4f);

        SchnopsnLabel labelMedium = small ? getAssetManager().getSmallLabel(Globals.C_VERY_DARK) : getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        labelMedium.setText(text);
        labelMedium.setWidth(actor.getWidth() * 3f / 4f);

        actor.addActor(labelMedium);
        // The body label hangs under the headline with a gap of one fifth of this actor's height.
        alignToTop(labelBig, labelMedium, getHeight() / 5f);
        table.add(actor);
    }

    /**
     * Pads the table's bottom so it is at least as tall as the scroll pane. Example: pane 800 and
     * children totalling 300 give a bottom pad of 500; content taller than the pane gets pad 0.
     */
    public static void layoutTable(Table table, boolean withTablePreferredHeight, SchnopsnScrollPane scrollPane) {
        float tableHeight;
        if (!withTablePreferredHeight) {
            tableHeight = 0f;
            for (Actor childActor : table.getChildren()) {
                tableHeight += childActor.getHeight();
            }
        } else {
            // The current bottom pad is taken off the preferred height so padding from an earlier
            // call is not counted as content.
            tableHeight = table.getPrefHeight() - table.getPadBottom();
        }
        float emptyHeight = Math.max(0f, scrollPane.getHeight() - tableHeight);
        table.setHeight(tableHeight);
        table.padBottom(emptyHeight);
    }
}
