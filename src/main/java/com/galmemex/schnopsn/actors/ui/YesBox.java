/*
 * A box with a text block, an optional image and a yes button. The button is made and placed by
 * the overridable hooks createYesButton and placeButtons, which run from the constructor. queue
 * shows a message at once while the box is hidden; otherwise it inserts the message by priority.
 * fadeOut clears the current message and shows the next queued one. onYes reads the answer
 * listener before fading out, because fadeOut changes current.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Message box with one button. Messages are queued: each shows title, text and an optional
 * image, and the button (or back, triggerYes) answers its listener's yes and shows the next one.
 * A message with a higher priority goes before queued ones with a lower priority.
 */
public class YesBox extends Box {

    /**
     * Default box size, also used by WaitBox.
     */
    public static final int WIDTH = 1100;
    public static final int HEIGHT = 620;

    protected Actor yesButton;
    protected final BoxText boxText;
    private final Image image;
    private final LinkedList<Message> queue = new LinkedList<>();
    /**
     * The message on screen. It is null when the box is hidden or when text was set directly with
     * setBoxText, and then infoBoxListener answers.
     */
    private Message current;
    private InfoBoxListener infoBoxListener;
    /**
     * When true, yes closes the box; VoucherBox turns it off to stay open while it waits.
     */
    private boolean autoFadeOut = true;
    private int autoFadeOutDelay;

    public YesBox(GameDelegate gameDelegate) {
        this(gameDelegate, WIDTH, HEIGHT);
    }

    public YesBox(GameDelegate gameDelegate, int width, int height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);
        // The text is 120 narrower than the box, which leaves a 60-unit margin on each side.
        boxText = new BoxText(gameDelegate, width - 120);
        boxText.setPosition(getWidthH(), getHeight() - 50, Align.top);
        addActor(boxText);

        image = new Image();
        image.setVisible(false);
        addActor(image);

        // Overrides of these hooks run inside this constructor, before a subclass's own field
        // initialisers and constructor body.
        yesButton = createYesButton();
        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onYes();
            }
        });
        addActor(yesButton);
        placeButtons();
    }

    protected Actor createYesButton() {
        return getAssetManager().getBigTextButton(TranslationManager.translate("btnOK"), "png/ui/button_21_up", "png/ui/button_21_down");
    }

    protected void placeButtons() {
        yesButton.setPosition(getWidthH(), 40, Align.bottom);
    }

    public Actor getYesButton() {
        return yesButton;
    }

    public BoxText getBoxText() {
        return boxText;
    }

    public void setBoxText(String title, String text) {
        boxText.setText(title, text);
    }

    /**
     * Answers the texts shown with setBoxText and fadeIn (a queued message brings its own).
     */
    public void setInfoBoxListener(InfoBoxListener listener) {
        infoBoxListener = listener;
    }

    protected InfoBoxListener getAnswerListener() {
        return current != null ? current.listener : infoBoxListener;
    }

    public void setAutoFadeOut(boolean autoFadeOut) {
        this.autoFadeOut = autoFadeOut;
    }

    /**
     * Each message answers itself with yes after this many seconds (0: never).
     */
    public void setAutoFadeOutDelay(int seconds) {
        autoFadeOutDelay = seconds;
    }

    public void addBoxTextQueueAndFadeIn(String title, String text, InfoBoxListener listener, String tag) {
        addBoxTextQueueAndFadeIn(title, text, null, listener, 0, tag);
    }

    public void addBoxTextQueueAndFadeIn(String title, String text, InfoBoxListener listener, int priority, String tag) {
        addBoxTextQueueAndFadeIn(title, text, null, listener, priority, tag);
    }

    public void addBoxTextQueueAndFadeIn(String title, String text, String image, InfoBoxListener listener, int priority, String tag) {
        queue(new Message(title, text, image, listener, priority, false, tag));
    }

    /**
     * marginBottom keeps the lower part of the box free (the text and image move up).
     */
    public void addBoxTextQueueAndFadeIn(String title, String text, String image, InfoBoxListener listener, boolean marginBottom, String tag) {
        queue(new Message(title, text, image, listener, 0, marginBottom, tag));
    }

    private void queue(Message message) {
        // A hidden box shows the message at once, whatever its priority. Otherwise the message
        // goes after every queued one of equal or higher priority, so equal priorities keep
        // arrival order. Example: with queued priorities [5, 0, 0], a new 0 goes to index 3 and a
        // new 3 to index 1.
        if (!isVisible()) {
            show(message);
            return;
        }
        int i = 0;
        while (i < queue.size() && queue.get(i).priority >= message.priority) {
            i++;
        }
        queue.add(i, message);
    }

    private void show(Message message) {
        current = message;
        boxText.setText(message.title, message.text);
        // With marginBottom the content starts 20 below the top instead of 50.
        float top = getHeight() - (message.marginBottom ? 20 : 50);
        if (message.image != null) {
            image.setDrawable(getAssetManager().getDrawable(message.image));
            image.setSize(image.getPrefWidth(), image.getPrefHeight());
            image.setPosition(getWidthH(), top, Align.top);
            image.setVisible(true);
            // The text starts 10 units below the image.
            top -= image.getHeight() + 10;
        } else {
            image.setVisible(false);
        }
        boxText.setPosition(getWidthH(), top, Align.top);
        fadeIn();
        if (autoFadeOutDelay > 0) {
            addAction(Actions.sequence(Actions.delay(autoFadeOutDelay), Actions.run(() -> {
                // The identity check stops a timer left over from an earlier message from
                // answering a later one that is now on screen.
                if (current == message) triggerYes();
            })));
        }
    }

    public Object getTag() {
        return current == null ? null : current.tag;
    }

    public void clearMessageQueue() {
        queue.clear();
    }

    /**
     * Drops the queued messages except those answered by one of the given listeners.
     */
    public void clearMessageQueueWhitlist(List<InfoBoxListener> keep) {
        // A message without a listener stays only if keep contains null.
        queue.removeIf(m -> !keep.contains(m.listener));
    }

    /**
     * Hides the message shown; a queued one comes next.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();
        // current is cleared before the next show, so getTag and getAnswerListener no longer
        // report the closed message.
        current = null;
        if (!queue.isEmpty()) {
            // Because queue keeps the list sorted by priority, the head is the highest-priority
            // waiting message.
            show(queue.removeFirst());
        }
    }

    public void onYes() {
        // The listener is taken first because fadeOut clears current and may show the next
        // message, whose listener would otherwise receive this answer.
        InfoBoxListener listener = getAnswerListener();
        if (autoFadeOut) fadeOut();
        if (listener != null) listener.yes();
    }

    public void triggerYes() {
        onYes();
    }

    /**
     * A spinner over the button: the box waits for something (its button cancels the wait).
     */
    public void addLoading() {
        // The spinner sits 30 above the top of the yes button.
        addLoading(getWidthH(), yesButton.getY() + yesButton.getHeight() + 30, Align.bottom);
        if (yesButton instanceof SchnopsnTextButton) {
            ((SchnopsnTextButton) yesButton).setText(TranslationManager.translate("btnCancel"));
        }
    }

    /**
     * Adds the own user id to the text shown (for support requests).
     */
    public void addUserID() {
        // This appends to the text already shown, so a second call adds the id again.
        boxText.setText(boxText.getTitle(), boxText.getText() + "\nID: " + SchnopsnSettingsData.getInstance().getServerUserID());
    }

    private static class Message {
        final String title, text, image, tag;
        final InfoBoxListener listener;
        final int priority;
        final boolean marginBottom;

        Message(String title, String text, String image, InfoBoxListener listener, int priority, boolean marginBottom, String tag) {
            this.title = title;
            this.text = text;
            this.image = image;
            this.listener = listener;
            this.priority = priority;
            this.marginBottom = marginBottom;
            this.tag = tag;
        }
    }

    /**
     * Title over a wrapped text, centred, as one actor.
     */
    public static class BoxText extends SchnopsnActor {
        private final SchnopsnLabel title;
        private final SchnopsnLabel text;

        public BoxText(GameDelegate gameDelegate, float width) {
            super(gameDelegate);
            title = getAssetManager().getBigLabel(Globals.C_BLACK);
            title.setAlignment(Align.center);
            title.setWrap(true);
            text = getAssetManager().getMediumLabel(Globals.C_DARK);
            text.setAlignment(Align.top);
            text.setWrap(true);
            title.setWidth(width);
            text.setWidth(width);
            addActor(title);
            addActor(text);
            setWidth(width);
        }

        /**
         * The top edge stays where it is.
         */
        public void setText(String titleText, String bodyText) {
            // The top edge is read before the height changes, so setY can keep it in place.
            // Example: y 100 and height 200 give a top of 300; a new height of 250 moves y to 50.
            float top = getY() + getHeight();
            title.setText(titleText);
            text.setText(bodyText);
            title.setHeight(title.getPrefHeight());
            text.setHeight(text.getPrefHeight());
            // Without a title there is no gap above the text.
            float gap = titleText == null || titleText.isEmpty() ? 0 : 30;
            setHeight(title.getHeight() + gap + text.getHeight());
            setY(top - getHeight());
            // The title sits at the top of this actor and the text at its bottom.
            title.setPosition(0, getHeight() - title.getHeight());
            text.setPosition(0, 0);
        }

        public String getTitle() {
            return title.getText().toString();
        }

        public String getText() {
            return text.getText().toString();
        }
    }
}
