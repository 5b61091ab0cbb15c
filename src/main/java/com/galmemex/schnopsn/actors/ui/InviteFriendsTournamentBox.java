/*
 * Extends InviteFriendBox with a check button for each friend from MessageReceiver, and sends the
 * checked friends as one tournament invite. The selected id list is shared by every row's check
 * listener and is emptied each time the rows are rebuilt. It is read by clickedSend, which the
 * base send button calls before closing. setTournamentId should be called before sending, because
 * its value goes with the invite. The action receiver registered in the constructor rebuilds the
 * rows on action 50 only while the box is visible.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;

/**
 * Lists the friends with a check mark each; send invites the checked ones to the tournament set
 * before. The list is built on every opening and again when the friends list arrives (action 50).
 */
public class InviteFriendsTournamentBox extends InviteFriendBox {
    /**
     * Holds the ids of the friends checked so far. A check adds an id and an uncheck removes it,
     * so each id appears at most once.
     */
    private final ArrayList<Long> selected = new ArrayList<>();
    /**
     * Stays 0 until setTournamentId is called.
     */
    private long tournamentId;

    public InviteFriendsTournamentBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, menuScreenDelegate);
        title.setText(TranslationManager.translate("btnInviteFriend"));
        info.setText(TranslationManager.translate("txtInviteTournament"));
        schnopsnTextfield.setMessageText(TranslationManager.translate("searchFriendPrompt"));
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{50};
            }

            @Override
            public void actionReceived(int action) {
                // A hidden box ignores the update; its rows are rebuilt on the next fadeIn
                // instead.
                if (isVisible()) {
                    fillList();
                }
            }

            @Override
            public String getReceiverName() {
                return "InviteFriendsTournamentBox";
            }
        });
    }

    public void setTournamentId(long tournamentId) {
        this.tournamentId = tournamentId;
    }

    @Override
    public void fadeIn() {
        // The base fadeIn resets the scroll to the top before the rows are rebuilt.
        super.fadeIn();
        fillList();
    }

    private void fillList() {
        // The rebuild creates new, unchecked buttons, so earlier picks are dropped to keep
        // selected in step with what is shown.
        selected.clear();
        table.clear();
        table.clearSearch();
        for (final XMPPUser friend : MessageReceiver.getInstance().getFriendsXMPPUsers()) {
            SchnopsnActor row = new SchnopsnActor(gameDelegate);
            // Each row is as wide as the scroll pane and 20 taller than a bar, leaving room around
            // the image.
            row.setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);
            ProfileImage image = new ProfileImage(gameDelegate, null, (int) Globals.BAR_HEIGHT, "InviteFriendsTournamentBox");
            image.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
            image.update(friend);
            image.setPosition(10, row.getHeightH(), Align.left);
            // The third drawable is the checked state, so a checked row keeps showing the down
            // image.
            final Button check = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
            check.setPosition(row.getWidth() - 10, row.getHeightH(), Align.right);
            check.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (check.isChecked()) {
                        selected.add(friend.getId());
                    } else {
                        selected.remove(friend.getId());
                    }
                }
            });
            row.addActor(image);
            row.addActor(check);
            // Ties the friend's name label to the row, so typing in the field can filter rows by
            // name.
            table.addLabelAndGroup(image.getLabel(), row);
            table.add(row).row();
        }
    }

    @Override
    public void clickedSend() {
        // Nothing is sent when no friend is checked. A copy of the list goes out, so later clears
        // do not change what was sent.
        if (!selected.isEmpty()) {
            MessageManager.getInstance().sendTournamentInvite(tournamentId, new ArrayList<>(selected));
        }
    }
}
