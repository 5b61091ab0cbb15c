/*
 * Runs the social flows from the home screen of one client that logs on once for the whole class.
 * Other players are `Peer` clients created inside each test, which speak to the server over HTTP.
 * They are used both to set up data, such as messages and friend requests, and to check what
 * reached the server, such as details, inbox and friend list. Tests open boxes through the menu's
 * fields, click them and poll with `waitFor`. Players and messages created by one test stay on the
 * server for the rest. Boxes are closed before and after each test, and teardown disposes the
 * MessageManager and deletes the client's stored files before stopping the server.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;
import com.galmemex.schnopsn.utility.facebook.IFacebookActionReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.server.Fixture;

import static com.galmemex.schnopsn.HeadlessGdx.*;
import static com.galmemex.schnopsn.JobClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The social jobs (profile, friends, chat, message center, highscores, achievements) from the home
 * screen of a logged-on client, through the real boxes and MessageManager, against the server
 * stand-in. The other players are second clients speaking the protocol over HTTP.
 */
public class SocialJobsTest {
    /**
     * The client's own user id. It is the target of peer messages and part of the server log lines
     * that are checked.
     */
    private static long me;

    @BeforeClass
    public static void logOn() throws Exception {
        JobClient.logOn(settings -> {
            settings.setPlayername("Anna");
            settings.setLocalref("SCHNOPNEW_social" + System.nanoTime());
            settings.setGender("FEMALE");
            settings.setBirthday("1990-05-01");
        }, () -> { });
        me = MessageReceiver.getInstance().getMyUser().getId();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Disposal and file deletion run on the GL thread and remove the profile image and the
        // local data folder written during the tests.
        run(() -> {
            MessageManager.getInstance().doDispose();
            SchnopsnSettingsData.deleteImage();
            Gdx.files.local("data").delete();
        });
        stopServer();
    }

    @Before
    @After
    public void closeAll() throws Exception {
        closeBoxes();
    }

    @Test
    public void profileShowsTabsTakesARatingAReportAndANewName() throws Exception {
        Peer bert = new Peer("Bert");
        // The wait below expects this server data to give the profile two rating rows and a
        // visible report button.
        Fixture.bummerlPlayed(server, bert.id, me);
        ProfileInfo profile = onGdx(() -> menu().profileInfo);
        // Opens Bert's profile through the same listener a tap on a profile image uses. `user`
        // supplies only his id.
        run(() -> menu().profileImageListener.clicked(user(bert), ProfileImage.CLICK_IMAGE));
        waitFor(() -> ((Table) field(profile, "ratingTable")).getChildren().size == 2 && ((Button) field(profile, "report")).isVisible());

        // the credit-history tab looks pressed only while it is chosen
        Button history = onGdx(() -> (Button) profile.tabBar.getChildren().get(4));
        assertSame(gameDelegate.getAssetManager().getRegion("png/ui/tab_stats_credits_up"), ((TextureRegionDrawable) history.getStyle().up).getRegion());

        // Tab 1 shows the rating. Child 3 of the Rating gives 4, as the server record confirms.
        click(profile.tabBar.getChildren().get(1));
        Rating rating = field(profile, "userRating");
        click(rating.getChildren().get(3));
        waitFor(() -> bert.details(bert.id).getJSONArray("ratings").length() == 1);
        JSONObject given = bert.details(bert.id).getJSONArray("ratings").getJSONObject(0);
        assertEquals(4, given.getInt("rating"));
        assertEquals(me, given.getJSONObject("ratedBy").getLong("id"));

        // Reports with the name reason. The server log line must start with the client's id and
        // name both that reason and Bert's id.
        click(field(profile, "report"));
        ReportPlayerBox report = field(profile, "reportPlayer");
        assertTrue(report.isVisible());
        click(field(report, "name"));
        click(report.yesButton);
        waitFor(() -> Fixture.log(server).stream().anyMatch(l -> l.startsWith("report " + me + ":") && l.contains("\"name\":true") && l.contains("\"user\":" + bert.id)));
        assertEquals("ReportPlayerBox.sent", onGdx(() -> menu().yesBox.getTag()));
        run(() -> menu().yesBox.fadeOut());

        run(() -> menu().profileImageListener.clicked(MessageReceiver.getInstance().getMyUser(), ProfileImage.CLICK_IMAGE));
        ProfileImage own = field(profile, "profileImage");
        click(field(own, "imageActor"));
        ProfileImageChooserBox chooser = field(profile, "profileImageChooserBox");
        assertTrue(chooser.isVisible());
        // Picking the chooser button with that region changes the picture, and the server's
        // profile_url must then start with /img/.
        click(button(chooser, "png/ui/button_41_up"));
        waitFor(() -> bert.details(me).getJSONObject("userInfo").optString("profile_url", "").startsWith("/img/"));

        click(own.getLabel());
        SchnopsnTextfield edit = field(own, "editText");
        // A keyboard height of 300 stands for an open on-screen keyboard while editing. The "\r"
        // submits the new name, after which the height is set back to 0.
        run(() -> {
            edit.setText("");
            gameDelegate.setKeyboardHeight(300);
        });
        act();
        type("Annette\r");
        gameDelegate.setKeyboardHeight(0);
        waitFor(() -> "Annette".equals(MessageReceiver.getInstance().getMyUser().getName()));
        assertEquals("Annette", SchnopsnSettingsData.getInstance().getPlayername());
    }

    @Test
    public void friendsAreFoundAddedRemovedAndIgnored() throws Exception {
        // Both names start with "Sus", so the search must find two rows.
        Peer susi = new Peer("Susi"), susanne = new Peer("Susanne");
        FriendCenter center = onGdx(() -> find(menu(), FriendCenter.class));
        run(() -> {
            center.fadeIn();
            center.fbox.fadeIn();
            center.fbox.schnopsnTextfield.setText("Sus");
        });
        click(button(center.fbox, "png/ui/button_search_up"));
        waitFor(() -> center.fbox.table.getChildren().size == 2 && label(center.fbox.table, "Susanne") != null);

        // the first row (Susanne) is asked for friendship and leaves the list
        click(button((Group) center.fbox.table.getChildren().get(0), "png/ui/friend_up"));
        yes("SearchFriends.button");
        assertEquals(1, (int) onGdx(() -> center.fbox.table.getChildren().size));
        assertNotNull(label(center.fbox.table, "Susi"));

        // Susanne accepts only after the request is in her inbox. Reopening the center then shows
        // her among the friends.
        waitFor(() -> susanne.inbox(me).length() == 1);
        susanne.send(new JSONObject().put("type", "friendrequest").put("action", "accept").put("friend", me));
        run(() -> {
            center.fbox.fadeOut();
            center.fadeIn();
        });
        Table friends = field(center, "friendsTable");
        waitFor(() -> label(friends, "Susanne") != null);

        click(button(friends, "png/ui/unfriend_up"));
        yes("FriendCenter.unfriend");
        // Unfriending is checked at the server through her empty friend list.
        waitFor(() -> susanne.friends().length() == 0);

        run(() -> {
            center.fadeOut();
            menu().profileImageListener.clicked(user(susi), ProfileImage.CLICK_IMAGE);
        });
        ProfileInfo profile = menu().profileInfo;
        // Ignoring Susi goes through her profile, and she must then appear in the ignore table.
        // Susanne must be gone from the friends table.
        waitFor(() -> ((Button) field(profile, "ignore")).isVisible());
        click(field(profile, "ignore"));
        yes("ProfileInfo.ignore");
        run(() -> {
            profile.fadeOut();
            center.fadeIn();
        });
        Table ignored = field(center, "ignoreTable");
        waitFor(() -> label(ignored, "Susi") != null);
        assertNull(label(friends, "Susanne"));
    }

    @Test
    public void chatSendsRefusesAnEmptyMessageAndDeletesTheConversation() throws Exception {
        Peer chris = new Peer("Chris");
        // Friendship is set up first. The message only arrives after Chris has accepted.
        MessageManager.getInstance().sendFriendInvitationRequest(chris.id);
        waitFor(() -> chris.inbox(me).length() == 1);
        chris.send(new JSONObject().put("type", "friendrequest").put("action", "accept").put("friend", me));
        chris.send(new JSONObject().put("type", "usermessage").put("to", me).put("text", "Servus"));
        XMPPUser partner = user(chris);
        // `user` builds the partner without the friend flag, so it is set here before the chat
        // opens.
        partner.setFriend(1);
        run(() -> menu().getMenuScreenDelegate().switchToChat(partner));
        Chat chat = menu().chat;
        Table bubbles = field(chat, "table");
        waitFor(() -> label(bubbles, "Servus") != null);

        SchnopsnTextfield field = field(chat, "schnopsnTextfield");
        click(field);
        type("Hallo\r");
        // Four inbox entries after "Hallo", with entry 0 holding the text just sent.
        waitFor(() -> chris.inbox(me).length() == 4);
        assertEquals("Hallo", chris.inbox(me).getJSONObject(0).getString("text"));
        assertNotNull(label(bubbles, "Hallo"));

        // Submitting an empty text must neither reach the server, so the count stays 4, nor add a
        // bubble.
        int rows = onGdx(() -> bubbles.getChildren().size);
        click(field);
        type("\r");
        act();
        assertEquals(4, chris.inbox(me).length());
        assertEquals(rows, (int) onGdx(() -> bubbles.getChildren().size));

        click(field(chat, "deleteButton"));
        yes("Chat.delete");
        waitFor(() -> !chat.isVisible());
        assertNull(MessageReceiver.getInstance().getConversation(chris.id, false));
        // the server has dropped it from the own inbox too
        Object before = MessageReceiver.getInstance().getConversations();
        MessageManager.getInstance().sendRequestInbox();
        waitFor(() -> MessageReceiver.getInstance().getConversations() != before);
        assertNull(MessageReceiver.getInstance().getConversation(chris.id, false));
    }

    @Test
    public void messageCenterListsConversationsAndOpensOne() throws Exception {
        Peer mia = new Peer("Mia");
        mia.send(new JSONObject().put("type", "usermessage").put("to", me).put("text", "Hast du Zeit?"));
        MessageCenterNew center = menu().messageCenterNew;
        run(() -> center.fadeIn());
        Table rows = field(center, "table");
        waitFor(() -> label(rows, "Mia") != null);
        assertTrue(label(rows, "Hast du Zeit?") != null);

        // Clicking the row that holds Mia's name opens her conversation in the chat.
        click(label(rows, "Mia").getParent());
        Chat chat = menu().chat;
        waitFor(() -> chat.isVisible() && label((Group) field(chat, "table"), "Hast du Zeit?") != null);
        assertEquals(mia.id, ((XMPPUser) field(chat, "user")).getId());
    }

    @Test
    public void highscoreTabsFillWithTheirHeaderAndMoreLoadsMore() throws Exception {
        // 205 more players push the world list past the 200 rows the wait expects.
        for (int i = 0; i < 205; i++) {
            new Peer("Spieler" + i);
        }
        HighscoreInfo hiscore = onGdx(() -> find(menu(), HighscoreInfo.class));
        run(() -> menu().getMenuScreenDelegate().fadeInHiscore(null));
        Table world = field(hiscore, "worldTable");
        Table levels = field(hiscore, "levelsTable");
        waitFor(() -> world.getChildren().size > 200 && levels.getChildren().size > 200);
        // the column header leads every table
        assertNotNull(label((Group) world.getChildren().get(0), "#"));
        assertNotNull(label((Group) levels.getChildren().get(0), "#"));

        int shown = onGdx(() -> world.getChildren().size);
        // Retries until the button is found: it renders, scrolls to the bottom and renders again,
        // so the last row is laid out and its button can be clicked.
        clickFound(() -> {
            gameDelegate.getScreen().render(0);
            hiscore.scrollPane.setScrollPercentY(1);
            hiscore.scrollPane.updateVisualScroll();
            gameDelegate.getScreen().render(0);
            return button((Group) world.getChildren().peek(), "png/ui/button_41_up");
        });
        waitFor(() -> world.getChildren().size > shown);
        // After "more", the client's world ranking holds more than the 205 added players, and the
        // header still leads.
        assertTrue(MessageReceiver.getInstance().getRankingLists().get(XMPPRanking.WORLD).size() > 205);
        assertNotNull(label((Group) world.getChildren().get(0), "#"));

        // the title over the middle of the top bar leaves the tabs under it to the finger
        click(hiscore.tabBar.getChildren().get(5));
        assertSame(levels, hiscore.scrollPane.getActor());
    }

    @Test
    public void aNewAchievementAndOneInTheProfileShowInTheAchievementsBox() throws Exception {
        Peer loser = new Peer("Leo");
        Fixture.bummerlPlayed(server, me, loser.id);
        // The confirmation after this server data must bring up the new-achievement box, whose
        // text names a count of 1 and shows sharing.
        MessageManager.getInstance().confirmLogon();
        AchievementsBox box = onGdx(() -> find(menu(), AchievementsBox.class));
        waitFor(box::isVisible);
        assertEquals(TranslationManager.translate("achievementNewTitle"), box.getBoxText().getTitle());
        assertTrue(box.getBoxText().getText().contains("1"));
        Actor share = field(box, "share");
        assertTrue(share.isVisible());
        click(box.yesButton);
        assertFalse(box.isVisible());

        // In the own profile the same achievement is one entry. Clicking it reopens the box titled
        // with the own name, without the share button.
        run(() -> menu().profileImageListener.clicked(MessageReceiver.getInstance().getMyUser(), ProfileImage.CLICK_IMAGE));
        AchievementSet set = field(menu().profileInfo, "achievementSet");
        waitFor(() -> field(menu().profileInfo, "isSetup"));
        assertEquals(1, set.getChildren().size);
        click(set.getChildren().get(0));
        assertTrue(box.isVisible());
        assertEquals(MessageReceiver.getInstance().getMyUser().getName(), box.getBoxText().getTitle());
        assertFalse(share.isVisible());
    }

    @Test
    public void facebookListsShowEachFriendOnceAfterReopening() throws Exception {
        FacebookUser friend = new FacebookUser();
        friend.parseOtherJSON("{\"id\":\"fb1\",\"name\":\"Gitti\"}");
        List<FacebookUser> friends = new ArrayList<>();
        friends.add(friend);
        InviteFBBox invite = onGdx(() -> new InviteFBBox(gameDelegate, menu().getMenuScreenDelegate()));
        InviteFBFriendsBox find = onGdx(() -> new InviteFBFriendsBox(gameDelegate, menu().getMenuScreenDelegate()));
        // Two rounds of handing over the same social-network friend lists. Each round passes fresh
        // copies and notifies both boxes, and after the second round each table must still hold
        // the friend once.
        for (int opening = 0; opening < 2; opening++) {
            // what the platform's Facebook answers hand over
            FacebookManager.getInstance().setInvitableFriends(new ArrayList<>(friends));
            FacebookManager.getInstance().setFilteredSchnopsnFriends(new ArrayList<>(friends));
            run(() -> {
                invite.fadeIn();
                find.fadeIn();
                FacebookManager.getInstance().notifyMessage(IFacebookActionReceiver.INVITABLE_GOTTEN);
                FacebookManager.getInstance().notifyMessage(IFacebookActionReceiver.FILTERED_FRIENDS_GOTTEN);
            });
            act();
        }
        assertEquals(1, (int) onGdx(() -> invite.table.getChildren().size));
        assertEquals(1, (int) onGdx(() -> find.table.getChildren().size));
        assertEquals(1, ((List<?>) field(find, "selectedUsers")).size());
    }

    // ---------------------------------------------------------------- helpers

    private static XMPPUser user(Peer peer) {
        // Only the id matters. The name "?" and the rating 1000 fill the fields the constructor
        // reads.
        return new XMPPUser(new JSONObject().put("id", peer.id).put("name", "?").put("elo", 1000));
    }

    /** Answers yes to the question with the tag, once the messages queued before it are closed. */
    private static void yes(String tag) throws Exception {
        YesNoBox box = menu().yesNoBox;
        // Inside the wait, it fades out each visible question with another tag until the wanted
        // one shows. The condition holds once that box is visible, and only then is yes clicked.
        waitFor(() -> {
            while (box.isVisible() && !tag.equals(box.getTag())) {
                box.fadeOut();
            }
            return box.isVisible();
        });
        click(box.yesButton);
    }
}
