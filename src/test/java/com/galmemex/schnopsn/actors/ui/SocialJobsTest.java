package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;
import com.galmemex.schnopsn.utility.facebook.IFacebookActionReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.server.Fixture;
import standin.server.GameServer;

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
    private static GameServer server;
    private static GameDelegate gameDelegate;
    private static long me;
    private static Thread renderThread;

    @BeforeClass
    public static void logOn() throws Exception {
        HeadlessGdx.start();
        server = GameServer.start(0);
        System.setProperty("schnopsn.server", server.base());
        gdx(() -> {
            MessageManager.getInstance().doDispose();
            MessageManager.clearInstance();
            MessageReceiver.clearInstance();
            Gdx.app.getPreferences("SchnopsnPreferences").clear();
            Gdx.app.getPreferences("SchnopsnPreferences").flush();
            Field settings = SchnopsnSettingsData.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
            HomeScreenActor.isQuickLogon = false;
            return null;
        });
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        settings.setPlayername("Anna");
        settings.setLocalref("SCHNOPNEW_social" + System.nanoTime());
        settings.setGender("FEMALE");
        settings.setBirthday("1990-05-01");
        settings.consentGiven();
        gameDelegate = new GameDelegate(new DesktopGameListener());
        gdx(() -> {
            gameDelegate.create();
            return null;
        });
        waitFor(() -> menu().profileInfo != null && MessageReceiver.getInstance().getMyUser() != null);
        me = MessageReceiver.getInstance().getMyUser().getId();
    }

    @AfterClass
    public static void stop() throws Exception {
        gdx(() -> {
            MessageManager.getInstance().doDispose();
            SchnopsnSettingsData.deleteImage();
            Gdx.files.local("data").delete();
            return null;
        });
        server.stop();
        System.clearProperty("schnopsn.server");
    }

    @Before
    @After
    public void closeBoxes() throws Exception {
        gdx(() -> {
            for (int round = 0; round < 5; round++) {
                for (Actor a : menu().getChildren().toArray(Actor.class)) {
                    if (a.isVisible() && (a instanceof Box || a instanceof Info || a instanceof WaitBox)) {
                        ((com.galmemex.schnopsn.actors.SchnopsnActor) a).fadeOut();
                    }
                }
            }
            return null;
        });
    }

    @Test
    public void profileShowsTabsTakesARatingAReportAndANewName() throws Exception {
        Peer bert = new Peer("Bert");
        Fixture.bummerlPlayed(server, bert.id, me);
        ProfileInfo profile = gdx(() -> menu().profileInfo);
        gdx(() -> {
            menu().profileImageListener.clicked(user(bert), ProfileImage.CLICK_IMAGE);
            return null;
        });
        waitFor(() -> ((Table) field(profile, "ratingTable")).getChildren().size == 2 && ((Button) field(profile, "report")).isVisible());

        // the credit-history tab looks pressed only while it is chosen
        Button history = gdx(() -> (Button) profile.tabBar.getChildren().get(4));
        assertSame(gameDelegate.getAssetManager().getRegion("png/ui/tab_stats_credits_up"), ((TextureRegionDrawable) history.getStyle().up).getRegion());

        click(profile.tabBar.getChildren().get(1));
        Rating rating = field(profile, "userRating");
        click(rating.getChildren().get(3));
        waitFor(() -> bert.details(bert.id).getJSONArray("ratings").length() == 1);
        JSONObject given = bert.details(bert.id).getJSONArray("ratings").getJSONObject(0);
        assertEquals(4, given.getInt("rating"));
        assertEquals(me, given.getJSONObject("ratedBy").getLong("id"));

        click(field(profile, "report"));
        ReportPlayerBox report = field(profile, "reportPlayer");
        assertTrue(report.isVisible());
        click(field(report, "name"));
        click(report.yesButton);
        waitFor(() -> Fixture.log(server).stream().anyMatch(l -> l.startsWith("report " + me + ":") && l.contains("\"name\":true") && l.contains("\"user\":" + bert.id)));
        assertEquals("ReportPlayerBox.sent", gdx(() -> menu().yesBox.getTag()));
        gdx(() -> {
            menu().yesBox.fadeOut();
            return null;
        });

        gdx(() -> {
            menu().profileImageListener.clicked(MessageReceiver.getInstance().getMyUser(), ProfileImage.CLICK_IMAGE);
            return null;
        });
        ProfileImage own = field(profile, "profileImage");
        click(field(own, "imageActor"));
        ProfileImageChooserBox chooser = field(profile, "profileImageChooserBox");
        assertTrue(chooser.isVisible());
        click(button(chooser, "png/ui/button_41_up"));
        waitFor(() -> bert.details(me).getJSONObject("userInfo").optString("profile_url", "").startsWith("/img/"));

        click(own.getLabel());
        SchnopsnTextfield edit = field(own, "editText");
        gdx(() -> {
            edit.setText("");
            gameDelegate.setKeyboardHeight(300);
            return null;
        });
        act();
        type("Annette\r");
        gameDelegate.setKeyboardHeight(0);
        waitFor(() -> "Annette".equals(MessageReceiver.getInstance().getMyUser().getName()));
        assertEquals("Annette", SchnopsnSettingsData.getInstance().getPlayername());
    }

    @Test
    public void friendsAreFoundAddedRemovedAndIgnored() throws Exception {
        Peer susi = new Peer("Susi"), susanne = new Peer("Susanne");
        FriendCenter center = gdx(() -> find(menu(), FriendCenter.class));
        gdx(() -> {
            center.fadeIn();
            center.fbox.fadeIn();
            center.fbox.schnopsnTextfield.setText("Sus");
            return null;
        });
        click(button(center.fbox, "png/ui/button_search_up"));
        waitFor(() -> center.fbox.table.getChildren().size == 2 && label(center.fbox.table, "Susanne") != null);

        // the first row (Susanne) is asked for friendship and leaves the list
        click(button((Group) center.fbox.table.getChildren().get(0), "png/ui/friend_up"));
        yes("SearchFriends.button");
        assertEquals(1, (int) gdx(() -> center.fbox.table.getChildren().size));
        assertNotNull(label(center.fbox.table, "Susi"));

        waitFor(() -> susanne.inbox(me).length() == 1);
        susanne.send(new JSONObject().put("type", "friendrequest").put("action", "accept").put("friend", me));
        gdx(() -> {
            center.fbox.fadeOut();
            center.fadeIn();
            return null;
        });
        Table friends = field(center, "friendsTable");
        waitFor(() -> label(friends, "Susanne") != null);

        click(button(friends, "png/ui/unfriend_up"));
        yes("FriendCenter.unfriend");
        waitFor(() -> susanne.friends().length() == 0);

        gdx(() -> {
            center.fadeOut();
            menu().profileImageListener.clicked(user(susi), ProfileImage.CLICK_IMAGE);
            return null;
        });
        ProfileInfo profile = menu().profileInfo;
        waitFor(() -> ((Button) field(profile, "ignore")).isVisible());
        click(field(profile, "ignore"));
        yes("ProfileInfo.ignore");
        gdx(() -> {
            profile.fadeOut();
            center.fadeIn();
            return null;
        });
        Table ignored = field(center, "ignoreTable");
        waitFor(() -> label(ignored, "Susi") != null);
        assertNull(label(friends, "Susanne"));
    }

    @Test
    public void chatSendsRefusesAnEmptyMessageAndDeletesTheConversation() throws Exception {
        Peer chris = new Peer("Chris");
        MessageManager.getInstance().sendFriendInvitationRequest(chris.id);
        waitFor(() -> chris.inbox(me).length() == 1);
        chris.send(new JSONObject().put("type", "friendrequest").put("action", "accept").put("friend", me));
        chris.send(new JSONObject().put("type", "usermessage").put("to", me).put("text", "Servus"));
        XMPPUser partner = user(chris);
        partner.setFriend(1);
        gdx(() -> {
            menu().getMenuScreenDelegate().switchToChat(partner);
            return null;
        });
        Chat chat = menu().chat;
        Table bubbles = field(chat, "table");
        waitFor(() -> label(bubbles, "Servus") != null);

        SchnopsnTextfield field = field(chat, "schnopsnTextfield");
        click(field);
        type("Hallo\r");
        waitFor(() -> chris.inbox(me).length() == 4);
        assertEquals("Hallo", chris.inbox(me).getJSONObject(0).getString("text"));
        assertNotNull(label(bubbles, "Hallo"));

        int rows = gdx(() -> bubbles.getChildren().size);
        click(field);
        type("\r");
        act();
        assertEquals(4, chris.inbox(me).length());
        assertEquals(rows, (int) gdx(() -> bubbles.getChildren().size));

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
        gdx(() -> {
            center.fadeIn();
            return null;
        });
        Table rows = field(center, "table");
        waitFor(() -> label(rows, "Mia") != null);
        assertTrue(label(rows, "Hast du Zeit?") != null);

        click(label(rows, "Mia").getParent());
        Chat chat = menu().chat;
        waitFor(() -> chat.isVisible() && label((Group) field(chat, "table"), "Hast du Zeit?") != null);
        assertEquals(mia.id, ((XMPPUser) field(chat, "user")).getId());
    }

    @Test
    public void highscoreTabsFillWithTheirHeaderAndMoreLoadsMore() throws Exception {
        for (int i = 0; i < 205; i++) {
            new Peer("Spieler" + i);
        }
        HighscoreInfo hiscore = gdx(() -> find(menu(), HighscoreInfo.class));
        gdx(() -> {
            menu().getMenuScreenDelegate().fadeInHiscore(null);
            return null;
        });
        Table world = field(hiscore, "worldTable");
        Table levels = field(hiscore, "levelsTable");
        waitFor(() -> world.getChildren().size > 200 && levels.getChildren().size > 200);
        // the column header leads every table
        assertNotNull(label((Group) world.getChildren().get(0), "#"));
        assertNotNull(label((Group) levels.getChildren().get(0), "#"));

        int shown = gdx(() -> world.getChildren().size);
        clickFound(() -> {
            gameDelegate.getScreen().render(0);
            hiscore.scrollPane.setScrollPercentY(1);
            hiscore.scrollPane.updateVisualScroll();
            gameDelegate.getScreen().render(0);
            return button((Group) world.getChildren().peek(), "png/ui/button_41_up");
        });
        waitFor(() -> world.getChildren().size > shown);
        assertTrue(MessageReceiver.getInstance().getRankingLists().get(XMPPRanking.WORLD).size() > 205);
        assertNotNull(label((Group) world.getChildren().get(0), "#"));
    }

    @Test
    public void aNewAchievementAndOneInTheProfileShowInTheAchievementsBox() throws Exception {
        Peer loser = new Peer("Leo");
        Fixture.bummerlPlayed(server, me, loser.id);
        MessageManager.getInstance().confirmLogon();
        AchievementsBox box = gdx(() -> find(menu(), AchievementsBox.class));
        waitFor(box::isVisible);
        assertEquals(TranslationManager.translate("achievementNewTitle"), box.getBoxText().getTitle());
        assertTrue(box.getBoxText().getText().contains("1"));
        click(box.yesButton);
        assertFalse(box.isVisible());

        gdx(() -> {
            menu().profileImageListener.clicked(MessageReceiver.getInstance().getMyUser(), ProfileImage.CLICK_IMAGE);
            return null;
        });
        AchievementSet set = field(menu().profileInfo, "achievementSet");
        waitFor(() -> field(menu().profileInfo, "isSetup"));
        assertEquals(1, set.getChildren().size);
        click(set.getChildren().get(0));
        assertTrue(box.isVisible());
        assertEquals(MessageReceiver.getInstance().getMyUser().getName(), box.getBoxText().getTitle());
    }

    @Test
    public void facebookListsShowEachFriendOnceAfterReopening() throws Exception {
        FacebookUser friend = new FacebookUser();
        friend.parseOtherJSON("{\"id\":\"fb1\",\"name\":\"Gitti\"}");
        List<FacebookUser> friends = new ArrayList<>();
        friends.add(friend);
        InviteFBBox invite = gdx(() -> new InviteFBBox(gameDelegate, menu().getMenuScreenDelegate()));
        InviteFBFriendsBox find = gdx(() -> new InviteFBFriendsBox(gameDelegate, menu().getMenuScreenDelegate()));
        for (int opening = 0; opening < 2; opening++) {
            // what the platform's Facebook answers hand over
            FacebookManager.getInstance().setInvitableFriends(new ArrayList<>(friends));
            FacebookManager.getInstance().setFilteredSchnopsnFriends(new ArrayList<>(friends));
            gdx(() -> {
                invite.fadeIn();
                find.fadeIn();
                FacebookManager.getInstance().notifyMessage(IFacebookActionReceiver.INVITABLE_GOTTEN);
                FacebookManager.getInstance().notifyMessage(IFacebookActionReceiver.FILTERED_FRIENDS_GOTTEN);
                return null;
            });
            act();
        }
        assertEquals(1, (int) gdx(() -> invite.table.getChildren().size));
        assertEquals(1, (int) gdx(() -> find.table.getChildren().size));
        assertEquals(1, ((List<?>) field(find, "selectedUsers")).size());
    }

    // ---------------------------------------------------------------- helpers

    /** The second clients: log on over HTTP like the app and send protocol messages. */
    private static final class Peer {
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        final String rid;
        final long id;

        Peer(String name) throws Exception {
            String uuid = "peer-" + name + System.nanoTime();
            JSONObject logon = new JSONObject(post("/QuickLogon", "method=xmpp&name=" + name + "&uuid=" + uuid + "&version=1&fingerprint=" + uuid));
            rid = logon.getJSONArray("xmpp_resourceIdentifier").getString(0);
            id = reply(send(new JSONObject().put("type", "ConfirmLogon").put("uuid", uuid).put("name", name)), "ConfirmLogon").getJSONObject("myUser").getLong("id");
        }

        static String post(String path, String body) throws Exception {
            return HTTP.send(HttpRequest.newBuilder(URI.create(server.base() + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }

        JSONArray send(JSONObject message) throws Exception {
            return new JSONObject(post("/httpMessage", message.put("resource", rid).toString())).getJSONArray("messages");
        }

        static JSONObject reply(JSONArray messages, String type) {
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                if (type.equals(m.optString("type")) || type.equals(m.optString("responseTo"))) {
                    return m;
                }
            }
            throw new AssertionError("no " + type + " in " + messages);
        }

        JSONObject details(long user) throws Exception {
            return reply(send(new JSONObject().put("type", "userdetails").put("userid", user)), "userdetails");
        }

        JSONArray inbox(long partner) throws Exception {
            return reply(send(new JSONObject().put("type", "inbox").put("forUser", partner)), "conversationmessages").getJSONArray("messages");
        }

        JSONArray friends() throws Exception {
            return reply(send(new JSONObject().put("type", "listfriends")), "FriendList").getJSONArray("friendlist");
        }
    }

    private static XMPPUser user(Peer peer) {
        return new XMPPUser(new JSONObject().put("id", peer.id).put("name", "?").put("elo", 1000));
    }

    private static MenuScreenActor menu() {
        return ((SystemScreen) gameDelegate.getScreen()).getMenuScreenActor();
    }

    private static <T> T gdx(Callable<T> step) throws Exception {
        if (Thread.currentThread() == renderThread) {
            return step.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            renderThread = Thread.currentThread();
            try {
                result.complete(step.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Lets the screen run for a moment (actions, text fields, layout). */
    private static void act() throws Exception {
        for (int i = 0; i < 5; i++) {
            gdx(() -> {
                gameDelegate.getScreen().render(0.1f);
                return null;
            });
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (gdx(condition)) {
                return;
            }
            act();
            Thread.sleep(50);
        }
        assertTrue("condition not reached", gdx(condition));
    }

    /** Clicks the actor; messages the menu put up meanwhile (daily credits...) are closed first. */
    private static void click(Actor actor) throws Exception {
        clickFound(() -> actor);
    }

    /** Clicks the actor found at the moment of the click (lists may be rebuilt by a late reply). */
    private static void clickFound(Callable<Actor> find) throws Exception {
        gdx(() -> {
            Actor actor = find.call();
            Stage stage = ((SystemScreen) gameDelegate.getScreen()).getStage();
            Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            for (int i = 0; i < 10 && (stage.hit(centre.x, centre.y, true) == null || !actor.isAscendantOf(stage.hit(centre.x, centre.y, true))); i++) {
                menu().yesBox.fadeOut();
                menu().yesNoBox.fadeOut();
                menu().waitBox.fadeOut();
            }
            HeadlessGdx.click(stage, actor);
            return null;
        });
    }

    /** Answers yes to the question with the tag, once the messages queued before it are closed. */
    private static void yes(String tag) throws Exception {
        YesNoBox box = menu().yesNoBox;
        waitFor(() -> {
            while (box.isVisible() && !tag.equals(box.getTag())) {
                box.fadeOut();
            }
            return box.isVisible();
        });
        click(box.yesButton);
    }

    private static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            gdx(() -> ((SystemScreen) gameDelegate.getScreen()).getStage().keyTyped(c));
        }
        act();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T extends Actor> T find(Group group, Class<T> type) {
        for (Actor a : group.getChildren()) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    private static Label label(Group group, String text) throws Exception {
        return gdx(() -> {
            for (Actor a : all(group, new ArrayList<>())) {
                if (a instanceof Label && ((Label) a).getText().toString().contains(text)) {
                    return (Label) a;
                }
            }
            return null;
        });
    }

    private static Button button(Group group, String up) throws Exception {
        return gdx(() -> {
            for (Actor a : all(group, new ArrayList<>())) {
                if (a instanceof Button && a.isVisible() && ((Button) a).getStyle().up instanceof TextureRegionDrawable
                        && ((TextureRegionDrawable) ((Button) a).getStyle().up).getRegion() == gameDelegate.getAssetManager().getRegion(up)) {
                    return (Button) a;
                }
            }
            return null;
        });
    }

    private static List<Actor> all(Group group, List<Actor> into) {
        for (Actor a : group.getChildren()) {
            into.add(a);
            if (a instanceof Group) {
                all((Group) a, into);
            }
        }
        return into;
    }
}
