/*
 * Shows the player's conversation list inside an Info panel and keeps it current through the
 * MessageReceiver singleton, which holds the conversations; this class only reads them. Opening
 * the panel shows the loading indicator, draws whatever list is already held and asks the server
 * for the inbox. When action 30 arrives, the receiver registered in the constructor redraws the
 * rows if the panel is visible. Each conversation with a partner becomes one clickable row actor
 * that opens the chat.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.List;

/**
 * The inbox: one row per conversation, newest first, with the partner, the unread count, the last
 * message and its time. A row opens the conversation in the chat. The list is asked for on every
 * opening and rebuilt whenever a conversation list arrives (action 30).
 */
public class MessageCenterNew extends Info {
    /**
     * The same table is reused for every rebuild; setUpTable disposes and clears it and then fills
     * it again.
     */
    private final Table table = new Table();

    public MessageCenterNew(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        initMiddleHeaderLabel(TranslationManager.translate("messageCenterTitle"));
        // The receiver stays registered while the panel is hidden, so actionReceived checks
        // isVisible and skips the rebuild when the inbox is not on screen.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{30};
            }

            @Override
            public void actionReceived(int action) {
                if (isVisible()) {
                    setUpTable();
                }
            }

            @Override
            public String getReceiverName() {
                return "MessageCenterNew";
            }
        });
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // setUpTable runs before the request so a list held from an earlier opening shows at once.
        // If no list is held yet, the loading indicator stays up until action 30 calls setUpTable
        // again.
        fadeInLoading();
        setUpTable();
        MessageManager.getInstance().sendRequestInbox();
    }

    /**
     * Rebuilds the rows from the conversations held; before the first list arrives it shows nothing.
     */
    public void setUpTable() {
        dispose(table, "MessageCenterNew.table");
        table.clear();
        List<UserConversation> conversations = MessageReceiver.getInstance().getConversations();
        // A null list means no inbox reply has arrived yet; returning here skips fadeOutLoading,
        // so the loading indicator stays visible.
        if (conversations == null) {
            return;
        }
        fadeOutLoading();
        for (UserConversation conversation : conversations) {
            // Conversations without a partner get no row, since a row's click needs a user to open
            // the chat with.
            if (conversation.getUser() != null) {
                table.add(getElement(conversation)).row();
            }
        }
        layoutTable(table);
        // Checked after layout: if the list was empty or every conversation was skipped, the
        // empty-state title and text fill the table instead.
        if (table.getChildren().size == 0) {
            emptyText(table, TranslationManager.translate("messageCenterEmptyTitle"), TranslationManager.translate("messageCenterEmptyText"));
        }
        updateTable(table);
    }

    private SchnopsnActor getElement(final UserConversation conversation) {
        SchnopsnActor element = new SchnopsnActor(gameDelegate);
        // The row width is the panel width less padElement, and the columns take fixed shares of
        // it. For a 1000-wide row, the name gets 250, the last message 450, and the time whatever
        // is left right of the message, minus a 20 gap.
        element.setSize(getWidth() - padElement, Globals.ELEMENT_HEIGHT);
        float width = element.getWidth();

        ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, Globals.BAR_HEIGHT, "MessageCenterNew.getElement");
        image.initNameLabelSmall();
        image.update(conversation);
        image.initNotification("" + conversation.getnUnread());
        image.setPosition(20, element.getHeight() / 2, Align.left);

        SchnopsnLabel name = image.getLabel();
        name.setSize(width * 0.25f, Globals.BAR_HEIGHT);
        name.setPosition(image.getRight() + 20, element.getHeight() / 2, Align.left);

        SchnopsnLabel text = getAssetManager().getAlignLabel(conversation.getLastMsgText(), Align.left, Globals.F_SMALL_SHADOW);
        text.setEllipsis(true);
        text.setSize(width * 0.45f, Globals.BAR_HEIGHT);
        text.setPosition(name.getRight() + 20, element.getHeight() / 2, Align.left);

        // A missing timestamp gives an empty time label instead of a formatted date.
        SchnopsnLabel time = getAssetManager().getAlignLabel(conversation.getLastMsgTimestampNum() == null ? ""
                : Globals.getTimeString(conversation.getLastMsgTimestampNum(), Globals.DATE_LONG), Align.right, Globals.F_VERY_SMALL_SHADOW);
        time.setSize(width - text.getRight() - 20, Globals.BAR_HEIGHT);
        time.setPosition(width - 20, element.getHeight() / 2, Align.right);

        // A bar as wide as the row and 2 high, added first so the picture and labels draw over it.
        element.addActor(getAssetManager().getBoxRect(width, 2, Globals.C_TRANSPARENT_MEDIUM));
        element.addActor(image);
        element.addActor(name);
        element.addActor(text);
        element.addActor(time);
        element.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The listener captures this row's conversation, so a click opens the chat with
                // the partner the row was built for.
                menuScreenDelegate.switchToChat(conversation.getUser());
            }
        });
        return element;
    }
}
