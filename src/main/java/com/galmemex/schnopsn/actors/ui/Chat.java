/*
 * Shows a conversation with one user as a scrolling column of speech bubbles, with a text field
 * below for sending. fadeIn(user) calls init, which clears the table and the set of rendered
 * message ids. It then either builds bubbles from the cached conversation through
 * setupConversation, or asks the server for the conversation and shows a loading animation until
 * action 40 arrives and triggers setupConversation again. addChatBubble chooses an optional
 * interaction widget for each message and appends a table row. The header actors sit in fixActors,
 * which updateFixActor pins to a fixed stage position whenever the panel moves.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;
import java.util.UUID;

public class Chat extends Info {

  /**
   * Made visible only when the final message of a setup carries the token of the last direct
   * message sent from here; otherwise each new bubble hides it again.
   */
  private SchnopsnLabel delivered;
  private ProfileImage profileImage;
  private SchnopsnTextfield schnopsnTextfield;
  private Table table;
  private Button deleteButton;
  private InfoBoxListener yesNoListener;
  private Button disableButton;
  private InfoBoxListener changeBummerChat;
  /**
   * Holds the header, delete and disable buttons and the top background, so they can be
   * repositioned together, independent of the panel's own position.
   */
  protected SchnopsnActor fixActors;
  /**
   * Stage-space point that updateFixActor converts into local coordinates on every position
   * change.
   */
  private Vector2 fixActorPosition;
  private Image bgTop;
  /**
   * A fresh random UUID is created for each non-empty send; addChatBubble compares incoming
   * message tokens with it to recognise the server's copy of that message.
   */
  private String token;
  /**
   * Set by enableTextField and disableTextField, and inverted by the confirmation listener; when
   * false, the keyboard is not popped up on fadeIn.
   */
  private boolean isEnabledBummerChat = true;
  /**
   * Timestamp in milliseconds of the previous bubble; it decides whether the next bubble gets a
   * date row.
   */
  private long lastTime;
  /**
   * Copied from the user in init; it switches addChatBubble to the system-message interactions.
   */
  private boolean isSystem = false;

  /**
   * Ids of messages already drawn since the last init; setupConversation skips any id in here, so
   * a repeated setup only appends new messages.
   */
  private LinkedList<Long> messageIds;

  private XMPPUser user;
  /**
   * Selects between in-game chat and direct messages, both for sending and for which cached
   * conversation getConversation returns; setGameChat should run before fadeIn, since init reads
   * it.
   */
  private boolean isGameChat = false;

  public Chat(final GameDelegate delegate, ProfileImageListener profileImageListener,
      final MenuScreenDelegate menuScreenDelegate) {
    super(delegate, profileImageListener, menuScreenDelegate);
    useCloseImageForExitButtonStyle();

    messageIds = new LinkedList<Long>();

    // --------------------------------------- header
    profileImage = new ProfileImage(delegate, profileImageListener, 120f, "Chat");
    profileImage.addNameLabel(8, 50, Globals.F_BIG, Globals.C_WHITE);
    initHeaderTopActor(profileImage);
    delivered = getAssetManager().getSmallLabelWhite();
    delivered.setAlignment(Align.right);
    delivered.setSize(700, 50);
    delivered.setText(TranslationManager.translate("txtUserMessageSentSuccessTitle"));

    // --------------------------------------------text field
    SchnopsnTextFieldListener fl = new SchnopsnTextFieldListener() {
      @Override
      public void done(boolean success) {

      }

      @Override
      public void clicked() {

      }

      @Override
      public void typed() {

      }

      // Empty input is ignored. In game chat, the text goes to the running game with the own user
      // id. Otherwise it goes as a direct message tagged with the new token.
      @Override
      public void enter() {
        if (!schnopsnTextfield.isEmptyText()) {
          token = UUID.randomUUID().toString();
          if (isGameChat) {
            SchnopsnLog.logScreen("GAMECHAT");
            MessageManager.getInstance().sendChat(schnopsnTextfield.getText(),
                MessageReceiver.getInstance().getYourUser().getId(),
                MessageReceiver.getInstance().getRunningBummerl());
          } else {
            SchnopsnLog.i("send message!");
            SchnopsnLog.logScreen("MESSAGECHAT");
            MessageManager.getInstance().sendMessageToUser(user.getId(),
                schnopsnTextfield.getText(), token);
          }
          // Echoes the sent text at once as a local bubble. forUser is the partner's id, so
          // addChatBubble draws it on the right as the user's own message; it has no id and is not
          // recorded in messageIds.
          UserConversationMessage m = new UserConversationMessage();
          m.setText(schnopsnTextfield.getText());
          m.setForUser(user.getId());
          m.setTimestamp(System.currentTimeMillis());
          m.setToken("");
          addChatBubble(m, false);
          updateTable(true);
          // Cleared only after the bubble is built, because the text is read up to three times
          // above.
          schnopsnTextfield.setText("");
        }
      }
    };

    schnopsnTextfield = new SchnopsnTextfield(delegate, TranslationManager.translate("textTextfieldChat"), Globals.F_MEDIUM,
        Globals.C_TRANSPARENT_LIGHT);
    schnopsnTextfield.setSize(getWidth(), 100);
    schnopsnTextfield.setSchnopsnTextFieldListener(fl);

    schnopsnTextfield.setPad(0);
    schnopsnTextfield.setEnterClosePossible(false);

    // List
    table = new Table();
    table.padTop(240);
    scrollPane.setWidget(table);

    // The scroll pane fills the space between the top of the text field and the bottom of the
    // colored header strip; this needs the text field's height, so the field must exist first.
    scrollPane.setSize(getWidth(), colorSpriteTop.getY() - schnopsnTextfield.getHeight());
    scrollPane.setY(schnopsnTextfield.getHeight());

    schnopsnTextfield.setMoveActor(this);

    addActor(schnopsnTextfield);

    MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

      @Override
      public String getReceiverName() {
        return "Chat";
      }

      @Override
      public int[] getReactions() {
        // inbox refresh, conversation received, conversation deleted, tournament join error
        return new int[] {70, 40, 110, 370};
      }

      @Override
      public void actionReceived(int action) {
        // Actions are ignored while the panel is hidden, so a closed chat never reacts to inbox
        // traffic.
        if (Chat.this.isVisible()) {
          if (action == 70) {
            // Refreshes only if the refresh concerns the user currently shown.
            if (MessageReceiver.getInstance().getInboxUserToRefresh() == user.getId()) {
              MessageManager.getInstance().sendRequestInboxFor(user.getId());
            }
          }
          if (action == 40) {
            // Passing true lets the last message of this setup match the send token and show the
            // delivered label.
            if (MessageReceiver.getInstance().getLastConversationGotten() == user.getId()) {
              fadeOutLoading();

              setupConversation(true);
            }
          }

          if (action == 110) {
            // Drops the local copy and updates the message center. After 0.2 seconds it closes the
            // wait box opened by the delete confirmation, and then this panel.
            MessageReceiver.getInstance().deleteConversation(user.getId());
            menuScreenDelegate.updateMessageCenter();
            addAction(Actions.sequence(Actions.delay(0.2f), new RunAction() {
              @Override
              public void run() {
                menuScreenDelegate.getWaitBox().fadeOut();
                fadeOut();
              }
            }));
          }
          if (action == 370) {
            tournamentJoinError();
          }
        }
      }
    });

    // ----------------------------- fix header

    deleteButton = delegate.getAssetManager().getButton("png/ui/bin_up", "png/ui/bin_down");
    alignToRight(deleteButton, exit, Globals.EXIT_PAD_X);
    deleteButton.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // yesNoListener is assigned later in the constructor, but it is only read on click, when
        // it is already set.
        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
            TranslationManager.translate("textTitleDeleteChat"),
            TranslationManager.translate("textBodyDeleteChat", user.getName()),
            yesNoListener, "Chat.delete");
      }
    });

    yesNoListener = new InfoBoxListener() {
      @Override
      public void yes() {
        // Only sends the request and shows a wait box; the chat is removed and closed once action
        // 110 comes back.
        MessageManager.getInstance().sendConversationDelete(user.getId());
        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
            TranslationManager.translate("textBodyWaitDeleteChat"));
      }

      @Override
      public void no() {

      }
    };

    // --------------------------------------------disable button
    disableButton = getAssetManager().getButton("png/ui/disable_chat_up",
        "png/ui/disable_chat_down", "png/ui/disable_chat_down");
    // Occupies the delete button's spot; addDisableButton swaps which of the two is visible.
    disableButton.setPosition(deleteButton.getX(), deleteButton.getY());
    disableButton.setVisible(false);
    disableButton.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // A scene2d Button toggles its checked state before click listeners run, so checked here
        // means the user is asking to turn the chat off.
        if (disableButton.isChecked()) {

          menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
              TranslationManager.translate("alertDeactivateChatTitle"),
              TranslationManager.translate("alertDeactivateChatText"), changeBummerChat,
              "Chat.deactivate");
        } else {

          menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
              TranslationManager.translate("alertActivateChatTitle"),
              TranslationManager.translate("alertActivateChatText"), changeBummerChat,
              "Chat.activate");
        }
      }
    });

    changeBummerChat = new InfoBoxListener() {
      @Override
      public void yes() {
        // The false argument leaves the layout alone and only changes touchability and hint text.
        // Both helpers set isEnabledBummerChat and the checked state again, matching the flip made
        // here.
        isEnabledBummerChat = !isEnabledBummerChat;
        if (isEnabledBummerChat) {
          enableTextField(false);
          enableChat();
        } else {
          disableTextField(false);
          disableChat();
        }

        MessageManager.getInstance().sendChatEnableDuringBummerl(isEnabledBummerChat);
      }

      @Override
      public void no() {
        super.no();
        // Cancelling undoes the toggle the click already applied, so the button keeps showing the
        // real chat state.
        setChecked(!disableButton.isChecked());
      }
    };

    // ------------------------------------- loading animation
    fadeOutLoading();

    MessageReceiver.getInstance().clearGameChat();
    // ----------------------------- fix header
    fixActors = new SchnopsnActor(delegate);
    // childrenOnly lets touches on empty parts of this full-size container reach the scroll pane
    // and the text field underneath.
    fixActors.setTouchable(Touchable.childrenOnly);
    fixActors.setSize(getWidth(), getHeight());

    fixActorPosition = new Vector2(0, -Globals.PAD_Y);

    fixActors.addActor(colorSpriteTop);
    fixActors.addActor(exit);
    fixActors.addActor(deleteButton);

    fixActors.addActor(profileImage);
    fixActors.addActor(deleteButton);
    fixActors.addActor(disableButton);

    bgTop = getBgSmall();
    bgTop.setY(colorSpriteTop.getY());
    fixActors.addActor(bgTop);
    // Keeps the wood background behind every other header actor.
    bgTop.toBack();

    bg.setPosition(0, 0);

    addActor(fixActors);
  }

  @Override
  protected void positionChanged() {
    super.positionChanged();
    // Re-pins the header each time the panel moves, so it stays in place on screen while the rest
    // of the panel shifts.
    updateFixActor();
  }

  /**
   * Converts the fixed stage point into local coordinates and shrinks the scroll pane by the same
   * offset. If the panel sits at y = 300, fixActors gets a local y of about -300 - PAD_Y, and the
   * pane height drops by that amount, so its top stays under the header.
   */
  private void updateFixActor() {
    Vector2 p = stageToLocalCoordinates(new Vector2(fixActorPosition));
    fixActors.setPosition(p.x, p.y);
    scrollPane.setHeight(
        colorSpriteTop.getY() - scrollPane.getY() + fixActors.getY());
    scrollPane.layout();

    // Clearing first stops scroll actions from piling up when the position changes on many frames;
    // the short delay lets the new height apply before the view jumps to the bottom.
    scrollPane.clearActions();
    scrollPane.addAction(Actions.sequence(Actions.delay(0.01f), new RunAction() {
      @Override
      public void run() {
        scrollPane.setScrollPercentY(1.0f);
      }
    }));
  }

  @Override
  public void act(float delta) {
    super.act(delta);
  }

  /**
   * Used where the chat can be switched off rather than deleted: the disable toggle replaces the
   * delete button.
   */
  public void addDisableButton() {
    deleteButton.setVisible(false);
    disableButton.setVisible(true);
  }

  /**
   * Halves the main background's opacity and puts a wood strip as tall as the text field behind
   * everything, at the bottom edge.
   */
  public void initBackgroundGame() {
    bg.getColor().a = 0.5f;
    Image bgSmall = getBgSmall();
    bgSmall.setHeight(schnopsnTextfield.getHeight());
    bgSmall.setPosition(0, 0);
    Image textField =
        getAssetManager().getBoxRect(getWidth(), bgTop.getY() - bgSmall.getY() + bgSmall.getHeight(),
            Globals.C_TRANSPARENT_MEDIUM);
    textField.setPosition(0, 100);
    addActor(bgSmall);
    bgSmall.toBack();
    bg.toBack();
  }

  /**
   * Returns the small wood texture scaled to double its natural size in both directions.
   */
  private Image getBgSmall() {
    Image bgSmall = getAssetManager().getImage("png/home/woodSmall");

    bgSmall.setSize(bgSmall.getWidth() * 2, bgSmall.getHeight() * 2);
    return bgSmall;
  }

  /**
   * With no user, the panel just closes. The first pass asks for the own user's details once if
   * any message points to a tournament result. The second pass draws only messages whose ids are
   * unseen. If more than three are new, updateTable runs without animation. For example, ten new
   * messages hide the table for 0.2 seconds and then jump straight to the bottom.
   */
  private void setupConversation(boolean primary) {
    SchnopsnLog.v("Setup Conversation for user " + user);
    if (user == null) {
      SchnopsnLog.iStrange("user null");
      fadeOut();
      return;
    }
    UserConversation userInbox =
        MessageReceiver.getInstance().getConversation(user.getId(), isGameChat);
    if (userInbox != null && userInbox.getMessages() != null) {
      int count = 0;

      boolean hasTournament = false;
      for (UserConversationMessage message : userInbox.getMessages()) {
        if (message.getTournamentResultID() != null && message.getTournamentResultID() > 0) {
          hasTournament = true;
        }
      }
      if (hasTournament) {
        SchnopsnLog.v("Requesting My User Details in order to have tournament");
        MessageManager.getInstance()
            .sendUserDetailsRequest(MessageReceiver.getInstance().getMyUser().getId(), true);
      }

      for (int i = 0; i < userInbox.getMessages().size(); i++) {

        SchnopsnLog.i("setup this mofo " + userInbox.getMessages().get(i).getText());
        UserConversationMessage message = userInbox.getMessages().get(i);
        if (!messageIds.contains(message.getId())) {
          count++;
          messageIds.add(message.getId());

          // last is true only for the final message in the list, and only on a primary setup
          // triggered by a received conversation.
          addChatBubble(message, i == userInbox.getMessages().size() - 1 && primary);
        }
      }
      updateTable(count <= 3 ? true : false);
    }
  }

  /**
   * Scrolls to the bottom after 0.2 seconds, once the new rows are laid out. Without animation,
   * the table stays hidden until then, and updateVisualScroll skips the smooth scroll.
   */
  public void updateTable(final boolean animate) {
    scrollPane.setWidget(table);
    if (!animate) table.setVisible(false);
    addAction(Actions.sequence(Actions.delay(0.2f), new RunAction() {
      @Override
      public void run() {
        if (!animate) table.setVisible(true);
        scrollPane.setScrollPercentY(1.0f);
        scrollPane.setScrollPercentY(1.0f);
        if (!animate) scrollPane.updateVisualScroll();
      }
    }));
  }

  public void addChatBubble(final UserConversationMessage conversationMessage, boolean last) {
    SchnopsnLog.i("debug chat bubble");
    // A message not addressed to the own user was sent by them, so it goes on the right side in a
    // light color.
    final boolean right = conversationMessage.getForUser() != MessageReceiver.getInstance().getMyUser().getId();

    ChatInteraction interaction = null;
    // Only incoming messages with a nonzero friend-request field get accept and decline buttons.
    // Accepting marks the partner as a friend and lays the text field back in.
    if (!right && conversationMessage.getFriendrequest() != null
        && conversationMessage.getFriendrequest() != 0) {
      interaction = new ChatInteraction(gameDelegate, ChatInteraction.FRIEND_REQUEST,
          conversationMessage.getFriendrequestStatus(),
          conversationMessage.getId()) {
        @Override
        public void onInteraction(int state) {
          if (state == ChatInteraction.YES) {
            conversationMessage.setFriendrequestStatus((long) ChatInteraction.MESSAGE_ACCEPTED);
            Chat.this.user.setFriend(1);
            Chat.this.enableTextField(true);
          } else if (state == ChatInteraction.NO) {
            conversationMessage.setFriendrequestStatus((long) ChatInteraction.MESSAGE_DECLINED);
          }
        }
      };
      interaction.setUser(user);
      interaction.setFriendRequest(conversationMessage);
    }

    // For system senders, later checks replace earlier choices: a tournament request replaces the
    // friend request, and a coupon replaces both. A tournament result is used only when nothing
    // was chosen before it.
    if (isSystem) {
      int status = ChatInteraction.MESSAGE_OPEN;
      if (conversationMessage.getTournamentID() != null
                  && conversationMessage.getTournamentID() != 0) {
        interaction = new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_REQUEST,
            status,
            conversationMessage.getId()) {
          @Override
          public void onInteraction(int state) {
            super.onInteraction(state);
            if (state == ChatInteraction.YES) {
              gameDelegate.setScreen(new TournamentScreen(gameDelegate));
            }
          }
        };
      }

      if (!right && conversationMessage.getCoupon() != null
          && conversationMessage.getCoupon().length() > 1) {
        interaction = new ChatInteraction(gameDelegate, ChatInteraction.COUPON_REQUEST,
            ChatInteraction.MESSAGE_OPEN,
            conversationMessage.getId());

      }


      if (interaction == null && !right && conversationMessage.getTournamentResultID() != null
          && conversationMessage.getTournamentResultID() > 0) {
        interaction = new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_RESULT,
            ChatInteraction.MESSAGE_OPEN,
            conversationMessage.getId()) {
          @Override
          public void onInteraction(int state) {
            super.onInteraction(state);
            SchnopsnLog.v("Tournament Result interaction");
            if (state == ChatInteraction.YES) {
              XMPPTournament tournament = MessageReceiver.getInstance()
                  .getTournamentById(conversationMessage.getTournamentResultID());
              if (tournament != null && tournament.getRankFrom() != null) {
                SchnopsnLog.v("Showing Tournament Result!");
                Chat.this.menuScreenDelegate.getTournamentInfo()
                    .fadeInOlderTournament(tournament, tournament.getRankFrom());
              }
            }
          }
        };
      }

    }

    else {
      // For normal users, a tournament id turns any friend-request interaction into a tournament
      // invite.
      if (conversationMessage.getTournamentID() != null
          && conversationMessage.getTournamentID() != 0) {
        interaction =
            new ChatInteraction(gameDelegate, ChatInteraction.TOURNAMENT_INVITE,
                ChatInteraction.MESSAGE_OPEN,
                conversationMessage.getId()) {
              @Override
              public void onInteraction(int state) {
                super.onInteraction(state);
                if (state == ChatInteraction.YES) {
                  SchnopsnLog.v("TOURNAMENT_INVITE YES");
                }
                if (state == ChatInteraction.NO) {
                  SchnopsnLog.v("TOURNAMENT_INVITE NO");
                }
              }
            };
      }
    }


    // Two line breaks leave room at the bottom of the bubble for the interaction buttons. The flag
    // stops the text from growing again when the same message object is drawn after another init.
    if (interaction != null && !conversationMessage.isTextExtendedForBubble()) {
      conversationMessage.setText(conversationMessage.getText() + "\n \n");
      conversationMessage.setTextExtendedForBubble(true);
    }
    // A match means this is the server's copy of a message that enter already drew locally, so
    // only the delivered label is shown and no second bubble is added.
    if (token == null || conversationMessage.getToken() == null
        || !token.equals(conversationMessage.getToken()) || !last) {
      delivered.setVisible(false);
    } else {
      delivered.setVisible(true);
      return;
    }
    SchnopsnLabel label;
    if (right) {
      label = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
    } else {
      label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
    }
    // An unwrapped copy measures the text's natural one-line width. The bubble takes that width
    // plus 10, capped at 1200: a preferred width of 300 gives 310, while 1500 gives 1200.
    SchnopsnLabel tmp = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
    tmp.setWrap(false);
    tmp.setText(conversationMessage.getText());
    label.setText(conversationMessage.getText());
    float width = (tmp.getPrefWidth() < 1200) ? tmp.getPrefWidth() + 10 : 1200;

    // A date row goes in when more than ten minutes (600000 ms) separate this message from the
    // previous bubble; for example, 12:00:00 followed by 12:10:01 gets a row.
    if (conversationMessage.getTimestamp() > this.lastTime + 1000L * 60 * 10) {
      SchnopsnLabel dateLabel = getAssetManager().getSmallLabelWhite();
      dateLabel.setText(
          Globals.getTimeString(conversationMessage.getTimestamp(), Globals.DATE_LONG));
      table.add(dateLabel).width(1080).padLeft(60)
          .height(70).row();
    }
    lastTime = conversationMessage.getTimestamp();
    label.pack();
    label.layout();
    SchnopsnContainer chatBox = new SchnopsnContainer(label);
    chatBox.width(width);
    chatBox.pad(40);
    chatBox.layout();
    if (interaction != null) {
      // Anchors the interaction at the bubble's lower right, 20 units past the box width and 30
      // up.
      interaction.setPosition(20 + width, 30, Align.bottomRight);
      chatBox.addActor(interaction);
    }
    if (right) {
      // The left padding pushes the box right until 60 units remain on the right edge. With a
      // width of 310, padLeft is the panel width minus 370. The negative top and bottom padding
      // pull consecutive bubbles closer together.
      this.table.add(chatBox).width(width).padRight(60).padLeft(getWidth() - 60 - width)
              .padTop(-10).padBottom(-10).row();
      label.setAlignment(Align.right);
    } else {
      this.table.add(chatBox).width(width).padRight(getWidth() - 60 - width).padLeft(60)
              .padTop(-10).padBottom(-10).row();
      label.setAlignment(Align.left);
    }
    // The table is laid out first, so chatBox has its final size before the background is sized
    // from it.
    table.layout();
    String name = "png/ui/chatbox_left";
    if (right) {
      name = "png/ui/chatbox_right";
    }
    // The nine-patch is 130 units wider than the box and centered on it, so it reaches 65 units
    // past each side. toBack then keeps the label and interaction drawn on top.
    Image bubble = this.getAssetManager().getNinePatchImage(name, chatBox.getWidth() + 130, chatBox.getHeight(),
        50, 50, 50, 50);
    bubble.setPosition(chatBox.getWidth() / 2, chatBox.getHeight() / 2, Align.center);
    chatBox.addActor(bubble);
    bubble.toBack();


  }

  /**
   * Keyboard popup happens only for an enabled game chat. If nothing is cached, both the whole
   * inbox and this user's conversation are requested. If only the messages are missing, just this
   * user's conversation is requested. Both cases show loading until action 40 arrives.
   */
  public void fadeIn(XMPPUser user) {
    super.fadeIn();

    if (isGameChat && isEnabledBummerChat) schnopsnTextfield.popupKeyboard();
    SchnopsnLog.v("fade in chat user = " + user.getId());
    init(user);

    UserConversation userInbox =
        MessageReceiver.getInstance().getConversation(this.user.getId(), isGameChat);


    if (userInbox == null) {
      MessageManager.getInstance().sendRequestInbox();
      MessageManager.getInstance().sendRequestInboxFor(this.user.getId());
      fadeInLoading();
    } else if (userInbox.getMessages() == null) {
      MessageManager.getInstance().sendRequestInboxFor(this.user.getId());
      fadeInLoading();
    } else {
      setupConversation(false);
    }
  }

  /**
   * Keeps the current user and messageIds, so only messages that arrived since the last setup are
   * appended.
   */
  @Override
  public void fadeIn() {
    super.fadeIn();
    SchnopsnLog.i("fade in chat");
    if (isEnabledBummerChat) schnopsnTextfield.popupKeyboard();
    setupConversation(false);
  }

  /**
   * Clearing messageIds along with the table makes the next setup draw every message again. Typing
   * is allowed only for friends or in game chat. The delete button comes back unless the disable
   * toggle is in use.
   */
  public void init(XMPPUser user) {
    SchnopsnLog.i("init chat user =  " + this.user);
    table.clear();
    toFront();
    this.user = user;
    profileImage.update(user);
    if (this.user.getFriend() == 1 || isGameChat) {
      enableTextField(true);
    } else {
      disableTextField(true);
    }
    isSystem = user.isSystem();
    if (!disableButton.isVisible()) deleteButton.setVisible(true);

    messageIds.clear();
  }

  /**
   * With layout set, the field is hidden and the scroll pane stretches to the bottom. Without it,
   * the field stays visible but is untouchable, and its hint depends on whether the disable button
   * is shown. In both cases the toggle is marked checked.
   */
  public void disableTextField(boolean layout) {
    isEnabledBummerChat = false;
    if (layout) {
      schnopsnTextfield.setVisible(false);
      scrollPane.setSize(getWidth(), colorSpriteTop.getY());
      scrollPane.setY(0);
      scrollPane.setScrollPercentY(1.0f);
    } else {
      schnopsnTextfield.setTouchable(Touchable.disabled);
      if (disableButton.isVisible()) {
        schnopsnTextfield.setMessageText(TranslationManager.translate("textChatDisabledMe"));
      } else {
        schnopsnTextfield.setMessageText(TranslationManager.translate("textChatDisabledYou"));
      }
    }
    setChecked(true);
  }

  /**
   * The counterpart of disableTextField: it always shows the field, restores the scroll pane above
   * it when layout is set, and otherwise restores touch and the default hint.
   */
  public void enableTextField(boolean layout) {
    isEnabledBummerChat = true;
    schnopsnTextfield.setVisible(true);
    if (layout) {
      scrollPane.setSize(getWidth(), colorSpriteTop.getY() - schnopsnTextfield.getHeight());
      scrollPane.setY(schnopsnTextfield.getHeight());
      scrollPane.setScrollPercentY(1.0f);
      table.layout();
    } else {
      schnopsnTextfield.setTouchable(Touchable.enabled);
      schnopsnTextfield.setMessageText(TranslationManager.translate("textTextfieldChat"));
    }
    setChecked(false);
  }



  /**
   * Checked on the disable button means the chat is off; the two text-field helpers keep it in
   * step.
   */
  private void setChecked(boolean enableButton) {
    disableButton.setChecked(enableButton);
  }

  /**
   * Passing true shows the button.
   */
  public void setDisableButtonVisible(boolean hide) {
    disableButton.setVisible(hide);
  }

  /**
   * Also sets the text field's close-keyboard flag to false.
   */
  public void setGameChat(boolean isGameChat) {
    schnopsnTextfield.setCloseKeyboard(false);
    this.isGameChat = isGameChat;
  }

  @Override
  public void fadeOut() {
    // Only direct-message chats log the close and give the interstitial manager a chance to show
    // an idle ad.
    super.fadeOut();
    if (!isGameChat) {
      SchnopsnLog.logScreen("CLOSE_CHAT");
      InterstitialManager.getInstance().showIdleAd("CLOSE_CHAT");
    }
  }

  /**
   * Called by the confirmation listener after the text field is made untouchable; it does nothing
   * here.
   */
  public void disableChat() {

  }

  /**
   * Called by the confirmation listener after the text field is made usable again; it does nothing
   * here.
   */
  public void enableChat() {

  }

  /**
   * Called for action 370 while the panel is visible; it does nothing here.
   */
  public void tournamentJoinError() {

  }

}
