/*
 * Shows the user's friend list and ignore list on two tabs, each row holding controls for that
 * user. Reactions 50 and 20 rebuild both tables from MessageReceiver and then notify every
 * registered IUserUpdateReceiver. fadeIn clears the tables, requests the friend list, and builds
 * at once if a friend list is already held. Each row registers its VIP badge, and on friend rows
 * its credit button, in userUpdateRecievers; clearTable empties that list along with the tables.
 * Unfriending and unblocking ask for confirmation, send the request and show a wait box, which the
 * next rebuild closes.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.List;

public class FriendCenter extends Info {
    private SchnopsnLabel title;

    private Table friendsTable;

    SearchFriendsBox fbox;
    private Table ignoreTable;

    private CreditButtonListener creditButtonListener;
    /**
     * Set after the first build, so later builds clear the tables before re-adding rows instead of
     * appending duplicates. fadeIn resets it after clearing the tables itself.
     */
    private boolean wasOnceSetup = false;
    /**
     * True while the wait box shown after an unfriend or unblock request is open. The next
     * initTables closes that box and resets the flag.
     */
    private boolean waitForDelete = false;

    /**
     * The badges and credit buttons of the rows currently built, which updateUsers refreshes. The
     * list is cleared together with the tables, so receivers of dropped rows are not updated.
     */
    List<IUserUpdateReceiver> userUpdateRecievers = new ArrayList<>();

    public FriendCenter(GameDelegate baseGame, CreditButtonListener creditButtonListener, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(baseGame, profileImageListener, menuScreenDelegate);
        this.creditButtonListener = creditButtonListener;

        title = initMiddleHeaderLabel("");
        ignoreTable = new Table();
        friendsTable = new Table();

        // The tabs only choose which of the two prebuilt tables is shown, and with which title.
        // Neither tab rebuilds rows.
        tabBar.addButton("png/ui/tab_friends_up", "png/ui/tab_friends_down", new TabBarListener() {
            @Override
            public void onTab() { updateFriendTable(); }
        });

        tabBar.addButton("png/ui/tab_ignore_up", "png/ui/tab_ignore_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateIgnoreTable();
            }
        });

        final Button searchFriendButton = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down");
        searchFriendButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fbox.fadeIn();
            }
        });

        searchFriendButton.setPosition(getWidthH() - Globals.EXIT_PAD_X / 2, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        alignToRight(searchFriendButton, exit, Globals.EXIT_PAD_X);
        addActor(searchFriendButton);

        // This override only logs. Closing the search box does not refresh the friend list here.
        fbox = new SearchFriendsBox(baseGame, menuScreenDelegate, profileImageListener) {
            @Override
            public void exitDone() {
                SchnopsnLog.v("Search Friends done");
            }
        };

        fbox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(fbox);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // Reactions 50 and 20 are handled the same way.
                return new int[]{50,
                                20};
            }

            @Override
            public void actionReceived(int reaction) {
                if (reaction == 50) {
                    // initTables runs first, so that updateUsers reaches the receivers of the
                    // freshly built rows rather than old ones.
                    initTables();
                    updateUsers();
                }
                if (reaction == 20) {
                    initTables();
                    updateUsers();
                }
            }

            @Override
            public String getReceiverName() {
                return "FriendCenter";
            }
        });

        arrangeButtons();
    }

    private void updateUsers() {
        SchnopsnLog.v("FC: Updating " + userUpdateRecievers.size() + " Users");
        for (IUserUpdateReceiver u : userUpdateRecievers)
            u.userUpdated();
    }

    private void initTables() {
        SchnopsnLog.v("FC: initTables");
        if (waitForDelete) {
            waitForDelete = false;
            menuScreenDelegate.getWaitBox().fadeOut();
        }

        // Right after fadeIn the tables were already cleared and wasOnceSetup reset, so the first
        // build skips this second clear.
        if (wasOnceSetup)
            clearTable();

        wasOnceSetup = true;
        List<XMPPUser> friendsXmppUsers = MessageReceiver.getInstance().getFriendsXMPPUsers();
        for (XMPPUser u : friendsXmppUsers) {
            friendsTable.add(getElement(u, true)).row();
        }

        List<XMPPUser> ignoreList = MessageReceiver.getInstance().getIgnoreXMPPUsers();
        for (XMPPUser u : ignoreList) {
            ignoreTable.add(getElement(u, false)).row();
        }

        // Layout happens before the empty-list text is added, and the empty text is only added for
        // a list with no users.
        layoutTable(friendsTable);
        layoutTable(ignoreTable);


        if (friendsXmppUsers.size() == 0) {
            emptyText(friendsTable, TranslationManager.translate("friendCenterEmtpyTitle"), TranslationManager.translate("friendCenterEmtpyExplanation"));
        }
        if (ignoreList.size() == 0) {
            emptyText(ignoreTable, TranslationManager.translate("ignoreListEmptyTitle"), TranslationManager.translate("ignoreListEmptyExplanation"));
        }

        fadeOutLoading();
    }

    public void updateTableAndTitle(Table newTable, String header) {
        title.setText(header);
        updateTable(newTable);
    }

    /**
     * Builds one row for a user. Friend rows get a credit button, a chat button, an unfriend
     * button and a badge column 0.1 of the width wide. Ignore rows get an unblock button with a
     * 180 left pad and a badge column 0.24 wide, with no chat or unfriend button.
     */
    public SchnopsnActor getElement(final XMPPUser user, final boolean friendTable) {
        SchnopsnActor element = new SchnopsnActor(gameDelegate);
        element.setSize(getWidth() - padElement, Globals.ELEMENT_HEIGHT + 20);
        Table elementTable = new Table();
        elementTable.setSize(element.getWidth(), Globals.BAR_HEIGHT);
        float width = elementTable.getWidth();

        // The image size is 5% of the row width, truncated to an int. A row 1810 wide gives (int)
        // 90.5 = 90.
        ProfileImage userImage = new ProfileImage(gameDelegate, profileImageListener, (int) (width * 0.05f), "FriendCenter.getElement");
        userImage.initNameLabelSmall();
        userImage.update(user);
        elementTable.add(userImage);
        elementTable.add(userImage.getLabel()).size(width * 0.26f, Globals.BAR_HEIGHT).padLeft(width * 0.01f);
        elementTable.add(getAssetManager().getAlignLabel(user.getElo() + "", Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.08f, Globals.BAR_HEIGHT);
        AchievementSet as = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        as.update(user);
        elementTable.add(as).size(width * 0.19f, Globals.BAR_HEIGHT).padLeft(width * 0.01f);
        Table badgeTable = new Table();
        // Both badges go into the row, but only the one built with 3 is added to
        // userUpdateRecievers. The one built with 2 is not refreshed by updateUsers.
        Badge vipBadge = new Badge(gameDelegate, 3, user);
        badgeTable.add(new Badge(gameDelegate, 2, user)).pad(20);;
        badgeTable.add(vipBadge).pad(20);;
        userUpdateRecievers.add(vipBadge);

        Group bt;
        Button request;
        if (friendTable) {
            bt = new CreditButton(gameDelegate, creditButtonListener);

            // The credit button is registered for later updates and also filled with this user
            // straight away.
            userUpdateRecievers.add((CreditButton) bt);
            ((CreditButton) bt).update(user);

            request = getAssetManager().getButton("png/ui/chat_up", "png/ui/chat_down");

            request.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.switchToChat(user);
                }
            });

            elementTable.add(badgeTable).size(width * 0.1f);
        } else {
            // Leaving request null keeps the chat button out of ignore rows, as checked further
            // down.
            request = null;
            bt = getAssetManager().getButton("png/ui/bt_undoblock_up", "png/ui/bt_undoblock_down");
            bt.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtUnIgnore"), TranslationManager.translate("unignoreOpponentText", user.getName()), new InfoBoxListener() {
                        @Override
                        public void yes() {
                            // After the remove request is sent, the wait box stays up until a 50
                            // or 20 reaction leads to initTables, which closes it because
                            // waitForDelete is true.
                            MessageManager.getInstance().sendRemoveIgnore(user.getId());
                            menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyRemoveUser"));
                            waitForDelete = true;
                        }
                    }, "FriendCenter.unignore");
                }
            });

            elementTable.add(badgeTable).size(width * 0.24f);
        }

        // bt is a CreditButton exactly on friend rows, so this check picks the padding that goes
        // with each row type.
        if (bt instanceof CreditButton) elementTable.add(bt).padRight(20);
        else elementTable.add(bt).padLeft(180);

        if (request != null){
            elementTable.add(request).padRight(10);
        }

        if (friendTable)
        {
            Button unFriend = getAssetManager().getButton("png/ui/unfriend_up", "png/ui/unfriend_down");
            elementTable.add(unFriend).padLeft(10);

            unFriend.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("ingamemenuViewTextUnfriend"), TranslationManager.translate("unfriendText", user.getName()), new InfoBoxListener() {
                        @Override
                        public void yes() {
                            // The same pattern as unblocking: send the request, show the wait box,
                            // and let the next rebuild close it.
                            MessageManager.getInstance().sendFriendRemoveRequest(user.getId());
                            menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyRemoveUser"));
                            waitForDelete = true;
                        }
                    }, "FriendCenter.unfriend");
                }
            });
        }

        element.addActor(elementTable);
        elementTable.setPosition(0, element.getHeight() / 2, Align.left);
        element.addActor(getAssetManager().getBoxRect(element.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));
        return element;
    }

    public void updateFriendTable() {
        updateTableAndTitle(friendsTable, TranslationManager.translate("txtFriendsList"));
    }

    public void updateIgnoreTable() {
        updateTableAndTitle(ignoreTable, TranslationManager.translate("txtHeadlineIgnoreList"));
    }


    @Override
    public void fadeIn() {
        super.fadeIn();
        // The public fadeIn always calls this overload with true, which also activates the first
        // tab.
        fadeIn(true);
    }

    private void fadeIn(boolean activateTab) {
        // The old rows and receivers are dropped, and both flags are reset, so a wait state from
        // an earlier visit does not carry over.
        clearTable();
        wasOnceSetup = false;
        waitForDelete = false;
        fadeInLoading();
        MessageManager.getInstance().sendFriendsListRequest(SchnopsnSettingsData.getInstance().getServerUserID(), 0L);
        // With a friend list already held, the rows are built at once from that data. Otherwise
        // both tables stay empty, with the loading indicator shown, until reaction 50 or 20 runs
        // initTables.
        if (MessageReceiver.getInstance().getFriendlist() != null) {
            initTables();
        }
        // The friends table is shown before any data may have arrived, so it can appear empty at
        // first.
        updateFriendTable();
        if(activateTab)
            tabBar.activateFirst(-1);
    }

    /**
     * Each table is passed to dispose before being cleared. The receiver list is emptied in the
     * same step, so no receiver from a dropped row stays registered.
     */
    private void clearTable() {
        dispose(ignoreTable, "FriendCenter.ignoreTable");
        dispose(friendsTable, "FriendCenter.friendsTable");
        userUpdateRecievers.clear();
        ignoreTable.clear();
        friendsTable.clear();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Closing clears both tables and the receiver list, so the view holds no rows while
        // hidden.
        clearTable();
    }
}
