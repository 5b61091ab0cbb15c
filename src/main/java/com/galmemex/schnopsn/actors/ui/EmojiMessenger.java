/*
 * A full-screen layer that holds the emoji bar and the flying emojis, letting touches reach only
 * its children. fadeInEmojiBar rebuilds the bar from the stored emoji stock, and every send lowers
 * that stock by one and refreshes the counts. While the emitter is on, the actor listens for the
 * running game's emojis; while off, clicks and incoming emojis do nothing. Sent emojis rise from
 * the bottom, received ones fall from the top, and each removes itself after two seconds.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.coregame.EmojiListener;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.LinkedList;

/**
 * Emojis in an online game: a bar with the player's emojis and how many are left. A click sends
 * one to the opponent (or, with none left, opens the shop); emojis fly over the table for both
 * players. The emitter on/off follows the chat setting.
 */
public class EmojiMessenger extends SchnopsnActor implements EmojiListener {

    private final SchnopsnActor bar;
    /**
     * Parallel lists: counts.get(i) shows the stock of emojis.get(i), and buildBar fills both in
     * the same order.
     */
    private final LinkedList<SchnopsnLabel> counts = new LinkedList<>();
    private final LinkedList<String> emojis = new LinkedList<>();
    /**
     * Gates both sending and showing received emojis.
     */
    private boolean emitter;

    public EmojiMessenger(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        // The layer covers the whole screen, so only its children take touches and the table
        // beneath stays playable.
        setTouchable(Touchable.childrenOnly);
        bar = new SchnopsnActor(gameDelegate);
        addActor(bar);
        // Registers for the running game's emojis, if there is one when the actor is built.
        setEmitter(true);
    }

    /**
     * Rebuilds the bar from scratch on each call, so emojis added to or removed from the stored
     * stock show up on the next opening.
     */
    private void buildBar() {
        bar.clearChildren();
        counts.clear();
        emojis.clear();
        for (EmojiInventory inventory : SchnopsnSettingsData.getInstance().getEmojis()) {
            final String emoji = inventory.getEmoji();
            SchnopsnActor button = new SchnopsnActor(gameDelegate);
            // Buttons are 120 wide with 130 between starts: the third one (index 2) starts at 20 +
            // 260 = 280.
            button.setBounds(20 + emojis.size() * 130, 20, 120, 120);
            Image image = getAssetManager().getImage("png/ui/emoji/" + emoji);
            image.setSize(100, 100);
            image.setPosition(10, 10);
            button.addActor(image);
            SchnopsnLabel count = getAssetManager().getAlignLabel("", Align.bottomRight, Globals.F_SMALL);
            count.setBounds(0, 0, 120, 40);
            button.addActor(count);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    clickedEmoji(emoji);
                }
            });
            bar.addActor(button);
            emojis.add(emoji);
            counts.add(count);
        }
        // 20 of margin on each side: three emojis give 40 + 390 = 430.
        bar.setSize(40 + emojis.size() * 130, 160);
        // The background is added at index 0, under the buttons, and only now that the bar's size
        // is known.
        bar.addActorAt(0, getAssetManager().getBoxRect(bar.getWidth(), bar.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
        // Centred horizontally with its top 180 below the top edge.
        bar.setPosition(getWidthH(), getHeight() - 180, Align.top);
    }

    private void clickedEmoji(String emoji) {
        // A stock of zero or less opens the shop instead of sending.
        int count = SchnopsnSettingsData.getInstance().getEmojiCount(emoji);
        if (count <= 0) {
            fadeInEmojiShop(emoji);
            return;
        }
        // With the emitter off, a click on an emoji in stock does nothing at all.
        if (emitter) {
            RealtimeManager.getInstance().sendEmoji(emoji);
            // The stored stock drops by one before the counts are redrawn, so the bar shows the
            // new number.
            SchnopsnSettingsData.getInstance().saveEmoji(emoji, count - 1);
            updateAllCount();
            fly(emoji, true);
        }
    }

    /** With none left of this emoji: the game opens the emoji shop. */
    public void fadeInEmojiShop(String emojiID) {
    }

    public void fadeInEmojiBar() {
        buildBar();
        updateAllCount();
        bar.setVisible(true);
    }

    public void fadeOutEmojiBar() {
        bar.setVisible(false);
    }

    public void updateAllCount() {
        for (int i = 0; i < emojis.size(); i++) {
            counts.get(i).setText(String.valueOf(SchnopsnSettingsData.getInstance().getEmojiCount(emojis.get(i))));
        }
    }

    /** On: emojis of this game are sent and received; off: neither. */
    public void setEmitter(boolean on) {
        // Turning it on with no running game unregisters the listener just as turning it off does.
        emitter = on;
        Long game = MessageReceiver.getInstance().getRunningBummerl();
        if (on && game != null) {
            RealtimeManager.getInstance().addEmojiListener(game, this);
        } else {
            RealtimeManager.getInstance().removeEmojiListener();
        }
    }

    @Override
    public void receiveEmoji(String emojiName) {
        // Received emojis are dropped while the emitter is off.
        if (emitter) fly(emojiName, false);
    }

    private void fly(String emoji, boolean mine) {
        Image image = getAssetManager().getImage("png/ui/emoji/" + emoji);
        image.setSize(180, 180);
        image.setTouchable(Touchable.disabled);
        // Both kinds start at 30 % of the width; the player's 250 above the bottom, the opponent's
        // 250 below the top.
        image.setPosition(getWidth() * 0.3f, mine ? 250 : getHeight() - 250, Align.center);
        addActor(image);
        // Moves 350 toward the middle in 1.5 s, fades for 0.5 s and then removes itself, so flying
        // images never pile up.
        image.addAction(Actions.sequence(Actions.moveBy(0, mine ? 350 : -350, 1.5f, Interpolation.sineOut),
                Actions.fadeOut(0.5f), Actions.removeActor()));
    }
}
