package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPUser;

/**
 * Answer buttons in a chat bubble. A friend request gets yes and no (sent to the server as accept
 * or decline), a coupon a yes that redeems the message, tournament messages a yes (and no for an
 * invite) that the chat handles in onInteraction. Once answered (or when the message was answered
 * before) the buttons give way to a tick, or to nothing after a no.
 */
public class ChatInteraction extends SchnopsnActor {
    public static final int FRIEND_REQUEST = 0;
    public static final int TOURNAMENT_REQUEST = 1;
    public static final int COUPON_REQUEST = 2;
    public static final int TOURNAMENT_RESULT = 3;
    public static final int TOURNAMENT_INVITE = 4;

    public static final int MESSAGE_OPEN = 0;
    public static final int MESSAGE_ACCEPTED = 1;
    public static final int MESSAGE_DECLINED = 2;

    public static final int YES = 1;
    public static final int NO = 2;

    private final int type;
    private final Long messageId;
    private final Button yes;
    private final Button no;
    private final Image done;
    private XMPPUser user;
    private UserConversationMessage friendRequest;

    public ChatInteraction(GameDelegate gameDelegate, int type, long status, Long messageId) {
        super(gameDelegate);
        this.type = type;
        this.messageId = messageId;
        yes = getAssetManager().getButton("png/ui/button_yes_square_up", "png/ui/button_yes_square_down");
        no = getAssetManager().getButton("png/ui/button_no_square_up", "png/ui/button_no_square_down");
        done = getAssetManager().getImage("png/ui/check_down");
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                answer(YES);
            }
        });
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                answer(NO);
            }
        });
        no.setPosition(0, 0);
        yes.setPosition(type == FRIEND_REQUEST || type == TOURNAMENT_INVITE ? no.getWidth() + 20 : 0, 0);
        done.setPosition(0, 0);
        setSize(yes.getX() + yes.getWidth(), yes.getHeight());
        addActor(yes);
        addActor(no);
        addActor(done);
        show((int) status);
    }

    private void show(int status) {
        boolean open = status == MESSAGE_OPEN;
        yes.setVisible(open);
        no.setVisible(open && (type == FRIEND_REQUEST || type == TOURNAMENT_INVITE));
        done.setVisible(status == MESSAGE_ACCEPTED);
    }

    private void answer(int state) {
        if (type == FRIEND_REQUEST && user != null && friendRequest != null) {
            MessageManager.getInstance().sendFriendInvitationResponse(user.getId(), friendRequest.getFriendrequest(), state == YES);
        } else if (type == COUPON_REQUEST && messageId != null) {
            MessageManager.getInstance().sendRedeemMessage(messageId, true);
        }
        show(state == YES ? MESSAGE_ACCEPTED : MESSAGE_DECLINED);
        onInteraction(state);
    }

    public void setUser(XMPPUser user) {
        this.user = user;
    }

    public void setFriendRequest(UserConversationMessage friendRequest) {
        this.friendRequest = friendRequest;
    }

    /**
     * The user answered (YES or NO); the server part is done already.
     */
    public void onInteraction(int state) {
    }
}
