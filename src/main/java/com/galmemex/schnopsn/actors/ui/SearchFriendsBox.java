/*
 * Provides a box where the user types a name and searches for people to send friend requests to,
 * built on InviteFriendBox's text field, scroll pane and searchable table. The search button hides
 * the keyboard, shows a spinner and registers a message receiver for action 220 before sending an
 * offline user search. When 220 arrives, the receiver collects the user infos for the offline
 * users, replaces the spinner with rows sorted by name and removes itself. Each row's friend
 * button asks for confirmation, sends an invitation and rebuilds the list without that user.
 * updateTable pads short lists so they fill the pane.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SearchFriendsBox extends InviteFriendBox {
    Long tournamentId;


    SchnopsnActor offlineSearch;
    List<XMPPUser> foundUsers;

    ProfileImageListener profileImageListener;
    private LinkedList<FriendsScrollElement> friendsScrollElements;

    public SearchFriendsBox(GameDelegate delegate, MenuScreenDelegate menuScreenDelegate, ProfileImageListener profileImageListener) {
        super(delegate, menuScreenDelegate, 1800, Globals.WORLD_EXTENDED_HEIGHT);

        // These size and position changes are overridden further down by setSize and setPosition,
        // which fix the final layout.
        scrollPane.setWidth(getWidth() * 9 / 10);
        scrollPane.setHeight(scrollPane.getHeight() + 160);
        scrollPane.setX(getWidth() / 20);
        scrollPane.setY(scrollPane.getY() + 65);

        schnopsnTextfield.setInitText(TranslationManager.translate("searchFriendPrompt"));

        this.profileImageListener = profileImageListener;
        info.setVisible(false);


        title.setText(TranslationManager.translate("searchFriendsText"));
        // The field is moved up 95 first because the scroll pane height below is derived from its
        // new y.
        schnopsnTextfield.setY(schnopsnTextfield.getY() + 95);
        schnopsnTextfield.setSize(getWidth() * 0.75f, 120);
        schnopsnTextfield.setVisible(true);

        // The list is 1600 wide and ends 230 below the text field; it is anchored by its bottom
        // centre at y 210.
        scrollPane.setSize(1600, schnopsnTextfield.getY() - 200 - 30);
        scrollPane.setPosition(getWidthH(), 210, Align.bottom);

        Button button = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down");
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("Caling Scearch");
                gameDelegate.hideKeyboard(true);
                showSpinner();
                // A new receiver is added on each click and removes itself after handling 220, so
                // pending searches can overlap.
                MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                    @Override
                    public String getReceiverName() {
                        return "FriendSearch";
                    }


                    @Override
                    public int[] getReactions() {
                        int reactions[] = {220};
                        return reactions;
                    }

                    @Override
                    public void actionReceived(int action) {
                        switch (action) {
                            case 220:
                                // foundUsers is replaced on every reply, and removeLine later
                                // edits this same list.
                                foundUsers = new ArrayList<>();
                                for (Long uId : MessageReceiver.getInstance().getOfflineUsers()) {
                                    XMPPUser u = MessageReceiver.getInstance().getUserInfo(uId);
                                    SchnopsnLog.v(u.getName());
                                    foundUsers.add(u);
                                }

                                hideSpinner();
                                updateData(foundUsers);
                                MessageReceiver.getInstance().removeActionReceiver(this);
                                break;
                        }
                    }
                });
                // The receiver is registered before the request goes out, so it is in place when
                // the reply comes.
                MessageManager.getInstance().sendOfflineUserSearch(schnopsnTextfield.getText(), "friends");
            }
        });

        alignToLeft(schnopsnTextfield, button, Globals.EXIT_PAD_X);
        addActor(button);

        friendsScrollElements = new LinkedList<>();
    }

    public void hideSpinner() {
        // Clears the whole table, not only the spinner rows.
        table.clear();
    }

    /**
     * Replaces the table contents with a 400-high pad and a 400-high loading row, then scrolls so
     * the loading row shows.
     */
    public void showSpinner() {
        table.clear();

        SchnopsnActor pad = new SchnopsnActor(gameDelegate);
        pad.setSize(getWidth(), 400);

        offlineSearch = new SchnopsnActor(gameDelegate);
        offlineSearch.setSize(getWidth(), 400);

        SchnopsnLabel searchText = getAssetManager().getMediumLabel(Globals.C_DARK);
        searchText.setSize(getWidth() - 200, 100);
        searchText.setText("    " + TranslationManager.translate("serchFriendsSearching"));

        offlineSearch.addActor(searchText);

        offlineSearch.addLoading(offlineSearch.getWidthH(), offlineSearch.getHeightH(), Align.center);
        offlineSearch.fadeInLoading();

        table.add(pad).row();
        table.add(offlineSearch).row();

        scrollPane.setScrollPercentY(1);
    }

    /**
     * Disposes and forgets the old rows, empties the table and its search index, and sorts a copy
     * so the caller's list keeps its order. Example: "bob", "Alice" become Alice, bob, because the
     * comparison ignores case.
     */
    public void updateData(List<XMPPUser> data) {
        for (FriendsScrollElement element : friendsScrollElements) {
            recursivelyDispose(element);
        }
        friendsScrollElements.clear();
        table.clear();
        table.clearSearch();
        List<XMPPUser> friends = new ArrayList<>();
        friends.addAll(data);

        Collections.sort(friends, new Comparator<XMPPUser>() {
            @Override
            public int compare(XMPPUser xmppUser, XMPPUser t1) {
                return xmppUser.getName().compareToIgnoreCase(t1.getName());
            }
        });

        for (XMPPUser f : friends) {
            addUser(f);
        }

        updateTable();
    }


    @Override
    public void fadeIn() {
        super.fadeIn();
        // Forgets the row actors without disposing them, then re-pads whatever is still in the
        // table.
        friendsScrollElements.clear();
        updateTable();
        SchnopsnLog.logScreen("SEARCH_FRIENDS_BOX");
    }

    @Override
    public int disposeActor() {
        int items = 0;
        if(friendsScrollElements != null) {
            for (FriendsScrollElement element : friendsScrollElements) {
                items += element.disposeActor();
            }
        }
        return items;
    }

    private void addUser(XMPPUser user) {
        FriendsScrollElement e = new FriendsScrollElement(gameDelegate);

        e.updateUser(user);
        // Registers the row's name label with the table so that searchText can filter rows by
        // name.
        table.addLabelAndGroup(e.getProfileImage().getLabel(), e);
        table.add(e).row();

        friendsScrollElements.add(e);
    }


    /**
     * Sums the heights of the table's rows. Example: a pane 1000 high with 600 of rows gets 400
     * bottom padding and no vertical scrolling, while 1200 of rows gets no padding and can scroll.
     * Horizontal scrolling is disabled in both cases.
     */
    protected void updateTable() {
        float height = 0;
        for (Actor child : table.getChildren()) {
            height += child.getHeight();
        }
        float diff = Math.max(0, scrollPane.getHeight() - height);
        if (diff > 0) {
            scrollPane.setScrollingDisabled(true, true);
        } else {
            scrollPane.setScrollingDisabled(true, false);
        }

        table.padBottom(diff);
        scrollPane.setScrollY(0);
    }

    /**
     * Only one entry is removed: the last one in foundUsers whose id equals u's. The list is
     * rebuilt even when nothing matched.
     */
    private void removeLine(XMPPUser u) {
        XMPPUser remove = null;
        for (XMPPUser user : foundUsers) {
            if (u.getId() == user.getId()) {
                remove = user;
            }
        }
        if (remove != null) foundUsers.remove(remove);
        updateData(foundUsers);
    }

    public Long getTournamentId() {
        return tournamentId;
    }

    public void setTournamentId(Long tournamentId) {
        this.tournamentId = tournamentId;
    }


    /**
     * One result row, as wide as the scroll pane and BAR_HEIGHT + 20 high: profile image with name
     * on the left, a friend button on the right edge, and the gender, flag and os badges chained
     * off that button.
     */
    private class FriendsScrollElement extends SchnopsnActor {
        XMPPUser user;
        Button button;
        ProfileImage profileImage;
        Badge gender, flag, os;

        public FriendsScrollElement(GameDelegate delegate) {
            super(delegate);
            setSize(scrollPane.getWidth(), Globals.BAR_HEIGHT + 20);

            profileImage = new ProfileImage(delegate, profileImageListener, (int) (Globals.BAR_HEIGHT), "InviteFriendsTournament.FriendsScrollElement");
            profileImage.addNameLabel(Align.left, 10, Globals.F_SMALL, Globals.C_DARK);
            profileImage.setPosition(10, getHeight() / 2, Align.left);

            gender = new Badge(delegate, 1);
            gender.scaleSize(0.8f);
            flag = new Badge(delegate, 2);
            flag.scaleSize(0.8f);
            os = new Badge(delegate, 0);
            os.scaleSize(0.8f);

            button = delegate.getAssetManager().getButton("png/ui/friend_up", "png/ui/friend_down");
            button.setPosition(getWidth() - 10, getHeight() / 2, Align.right);

            // Each badge is placed relative to the previous item, with gaps of 30, then 20 and 20.
            alignToRight(gender, button, 30);
            alignToRight(flag, gender, 20);
            alignToRight(os, flag, 20);

            Image line = getAssetManager().getBoxRect(getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

            addActor(profileImage);
            addActor(os);
            addActor(flag);
            addActor(gender);
            addActor(button);
            addActor(line);

            // Confirming sends the invitation, then removeLine rebuilds the table, which disposes
            // this row as well.
            InfoBoxListener listener = new InfoBoxListener() {
                @Override
                public void yes() {
                    MessageManager.getInstance().sendFriendInvitationRequest(user.getId());
                    removeLine(user);
                    button.setVisible(false);
                }
            };

            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFriend"), TranslationManager.translate("friendPormt", user.getName()), listener, "SearchFriends.button");
                }
            });
        }

        public void updateUser(XMPPUser u) {
            // user must be set before the button is clicked, because the prompt and the invitation
            // both read it.
            user = u;
            profileImage.update(u);
            gender.update(u);
            flag.update(u);
            os.update(u);
        }

        public ProfileImage getProfileImage() {
            return profileImage;
        }

        public XMPPUser getUser() {
            return user;
        }

        public boolean isChecked() {
            return button.isChecked();
        }
    }
}
