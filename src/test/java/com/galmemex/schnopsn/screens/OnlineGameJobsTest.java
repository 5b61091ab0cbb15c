package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.actors.coregame.CardActor;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.actors.coregame.DropActor;
import com.galmemex.schnopsn.actors.coregame.GameScreenActor;
import com.galmemex.schnopsn.actors.coregame.HandActor;
import com.galmemex.schnopsn.actors.coregame.StackActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.ChallengeBox;
import com.galmemex.schnopsn.actors.ui.Chat;
import com.galmemex.schnopsn.actors.ui.EmojiMessenger;
import com.galmemex.schnopsn.actors.ui.EmojiShopBox;
import com.galmemex.schnopsn.actors.ui.EndGameBox;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.server.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Online games through the game screen and its real actors on the headless backend, against the
 * game-server stand-in on a loopback port (the screen comes from the server's new deck after a
 * challenge): a bummerl to its end, a reconnect, and a game against another player's client with
 * its requests, chat and give-up.
 */
public class OnlineGameJobsTest {
    private static GameServer server;
    private GameDelegate gameDelegate;

    @BeforeClass
    public static void startServer() throws Exception {
        HeadlessGdx.start();
        Globals.AI_ITERATIONS = 30;
        server = GameServer.start(0);
        System.setProperty("schnopsn.server", server.base());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        run(MessageManager.getInstance()::doDispose);
        server.stop();
        System.clearProperty("schnopsn.server");
    }

    /** A fresh start of the app, logged on as a new player (the stand-in makes the account). */
    @Before
    public void logOn() throws Exception {
        restart("online-" + UUID.randomUUID());
    }

    private void restart(String localref) throws Exception {
        run(() -> {
            if (gameDelegate != null) gameDelegate.setScreen(null);
            MessageManager.getInstance().doDispose();
            MessageManager.clearInstance();
            MessageReceiver.clearInstance();
            Gdx.app.getPreferences("SchnopsnPreferences").clear();
            Gdx.app.getPreferences("SchnopsnPreferences").flush();
            try {
                Field instance = SchnopsnSettingsData.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
            settings.setLocalref(localref);
            settings.setPlayername("Onli");
            settings.consentGiven();
            settings.setShowGameMessages(false);
            settings.savePreferences();
            gameDelegate = new GameDelegate(new DesktopGameListener());
            gameDelegate.create();
        });
        until(() -> MessageReceiver.getInstance().getMyUser() != null && MessageReceiver.getInstance().isAfterLogonDone());
    }

    private static <T> T onGdx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Gdx.app.postRunnable(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    private static void run(Runnable runnable) throws Exception {
        onGdx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Renders the screen shown until done holds; the server's replies come in meanwhile. */
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (onGdx(() -> {
                for (int frame = 0; frame < 3; frame++) gameDelegate.getScreen().render(0.05f);
                return done.getAsBoolean();
            })) return;
        }
        fail("not reached on " + gameDelegate.getScreen().getClass().getSimpleName());
    }

    private SystemScreen screen() {
        return (SystemScreen) gameDelegate.getScreen();
    }

    private DealerDelegate dealer() {
        return ((GameScreenActor) screen().getMenuScreenActor()).getDealerDelegate();
    }

    private static boolean visible(Actor actor) {
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) return false;
        }
        return true;
    }

    /** The actors of this type on the screen (shown or not), in tree order. */
    private <T extends Actor> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        List<Actor> open = new ArrayList<>(List.of(screen().getStage().getRoot()));
        while (!open.isEmpty()) {
            Actor actor = open.remove(0);
            if (type.isInstance(actor)) found.add(type.cast(actor));
            if (actor instanceof Group) open.addAll(List.of(((Group) actor).getChildren().toArray()));
        }
        return found;
    }

    private <T extends Actor> T shown(Class<T> type) {
        return all(type).stream().filter(OnlineGameJobsTest::visible).findFirst().orElse(null);
    }

    /** The image button with this up image (a shown one first). */
    private Button button(String up) {
        return all(Button.class).stream().filter(b -> b.getStyle().up instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().up).getRegion() == gameDelegate.getAssetManager().getRegion(up))
                .min(Comparator.comparing(b -> !visible(b))).get();
    }

    /** A tap: the actor's click listeners, as the stage hands a touch to them. */
    private static void press(Actor actor) throws Exception {
        run(() -> {
            for (EventListener listener : actor.getListeners()) {
                if (listener instanceof ClickListener) ((ClickListener) listener).clicked(new InputEvent(), 1, 1);
            }
        });
    }

    private void back() throws Exception {
        run(() -> screen().getStage().keyDown(Input.Keys.BACK));
    }

    private MenuScreenDelegate boxes() {
        return screen().getMenuScreenActor().getMenuScreenDelegate();
    }

    /** The shown message or question box with this title (a translation key and its values), or null. */
    private YesBox says(String key, Object... values) {
        for (YesBox box : all(YesBox.class)) {
            if (visible(box) && box.getBoxText().getTitle().equals(TranslationManager.translate(key, values))) return box;
        }
        return null;
    }

    private boolean shows(String text) {
        return all(Label.class).stream().anyMatch(l -> visible(l) && l.getText().toString().equals(text));
    }

    private XMPPUser computer() throws Exception {
        XMPPUser[] computer = new XMPPUser[1];
        until(() -> {
            for (Long id : MessageReceiver.getInstance().getOnlineUsers()) {
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(id);
                if (user != null && user.getName().equals("Computer")) computer[0] = user;
            }
            return computer[0] != null;
        });
        return computer[0];
    }

    /** Challenges this player (the stand-in's own player takes it at once). */
    private static void challenge(XMPPUser opponent, long stake) throws Exception {
        run(() -> MessageManager.getInstance().sendMatchChallenge(opponent, false, stake));
    }

    /** The server's new deck has brought the game screen, dealt and ready. */
    private void dealt() throws Exception {
        until(() -> screen() instanceof GameScreen && dealer() != null && dealer().getMyHand().getCards().size() == 5
                && !visible(boxes().getWaitBox()));
    }

    private HandActor myHand() {
        List<HandActor> hands = all(HandActor.class);
        return hands.get(0).getY() < hands.get(1).getY() ? hands.get(0) : hands.get(1);
    }

    /** Drags a playable card (the trump jack only when no other is) onto the table, as a finger does; false when it is not the player's turn. */
    private boolean playCard() throws Exception {
        return onGdx(() -> {
            HandActor hand = myHand();
            if (hand.getTouchable() != Touchable.enabled) return false;
            Stage stage = screen().getStage();
            int trump = all(StackActor.class).get(0).getTrumpSuit();
            CardActor card = null;
            for (CardActor c : all(CardActor.class)) {
                if (c.isDescendantOf(hand) && c.getTouchable() == Touchable.enabled && c.getCard() != null
                        && (card == null || card.getCard().getRank() == 4 && card.getCard().getSuit() == trump)) card = c;
            }
            if (card == null) return false;
            DropActor drop = all(DropActor.class).get(0);
            Vector2 from = stage.stageToScreenCoordinates(card.localToStageCoordinates(new Vector2(CardActor.W / 2, CardActor.H / 2)));
            Vector2 to = stage.stageToScreenCoordinates(drop.localToStageCoordinates(new Vector2(drop.getWidthH(), drop.getHeightH())));
            stage.touchDown((int) from.x, (int) from.y, 0, Input.Buttons.LEFT);
            stage.touchDragged((int) to.x, (int) to.y, 0);
            stage.touchUp((int) to.x, (int) to.y, 0, Input.Buttons.LEFT);
            return true;
        });
    }

    /** Plays cards until the round's score box shows. */
    private BillingBox playRound() throws Exception {
        for (int i = 0; i < 300 && shown(BillingBox.class) == null; i++) {
            playCard();
            until(() -> true);
        }
        return shown(BillingBox.class);
    }

    private TreeSet<String> myCards() {
        TreeSet<String> cards = new TreeSet<>();
        dealer().getMyHand().getCards().forEach(c -> cards.add(c.getCardString()));
        return cards;
    }

    private int playedCards() {
        return dealer().getMyPlayedCards().size() + dealer().getYourPlayedCards().size();
    }

    /** Plays until one more trick has been taken and it is the player's turn again, or the round has ended. */
    private void playTrick() throws Exception {
        int played = playedCards();
        for (int i = 0; i < 100 && playedCards() == played && shown(BillingBox.class) == null; i++) {
            playCard();
            until(() -> true);
        }
        until(() -> playedCards() == played + 2 && myHand().getTouchable() == Touchable.enabled || shown(BillingBox.class) != null);
    }

    @Test
    public void aBummerlAgainstTheStandInsPlayerIsPlayedAndFoldedToItsEndWithTheDoubledStakeBooked() throws Exception {
        challenge(computer(), 20);
        dealt();
        assertTrue(shows("Computer"));
        assertEquals(5, dealer().getMyHand().getCards().size());

        press(button("png/ui/double_up"));
        press(says("txtDoubleStakeTitle").getYesButton());
        until(() -> says("txtDoubleStakeTitle") != null && !visible(button("png/ui/double_up")));
        assertTrue(shows("40"));
        press(says("txtDoubleStakeTitle").getYesButton());

        BillingBox billing = playRound();
        int my = dealer().getMyBummerlScore(), your = dealer().getYourBummerlScore();
        assertTrue(my + your > 0);
        press(billing.getYesButton());
        until(() -> shown(BillingBox.class) == null && dealer().getMyHand().getCards().size() == 5 && !visible(boxes().getWaitBox()));
        assertEquals(my, dealer().getMyBummerlScore());
        assertEquals(your, dealer().getYourBummerlScore());

        for (int round = 0; round < 5 && shown(EndGameBox.class) == null; round++) {
            press(button("png/ui/fold_up"));
            press(says("txtFoldHandTitle").getYesButton());
            until(() -> shown(BillingBox.class) != null);
            press(shown(BillingBox.class).getYesButton());
            until(() -> shown(EndGameBox.class) != null || dealer().getMyHand().getCards().size() == 5 && !visible(boxes().getWaitBox()));
        }
        assertTrue(dealer().getYourBummerlScore() >= 7);
        assertEquals(-40, MessageReceiver.getInstance().getLastBummerlResult().getCreditChange());
        assertTrue(shown(EndGameBox.class).getBoxText().getText().endsWith(" -40"));
    }

    @Test
    public void aGameLeftByClosingTheAppIsTakenUpAgainAfterTheNextStart() throws Exception {
        String localref = SchnopsnSettingsData.getInstance().getLocalref();
        challenge(computer(), 0);
        dealt();
        playTrick();
        TreeSet<String> hand = myCards();
        int my = dealer().getMyScore(), your = dealer().getYourScore();

        restart(localref);
        // a known player is confirmed twice at logon, each time with the running game's state: the player answers after both
        until(() -> shown(ChallengeBox.class) != null && MessageReceiver.getInstance().getConfirmLogonCount() >= 2);
        for (int i = 0; i < 5; i++) until(() -> true);
        press(shown(ChallengeBox.class).getYesButton());
        until(() -> screen() instanceof GameScreen && dealer() != null && playedCards() == 2);
        for (int i = 0; i < 15; i++) until(() -> true);
        assertEquals(hand, myCards());
        assertEquals(my, dealer().getMyScore());
        assertEquals(your, dealer().getYourScore());

        playTrick();
        assertTrue(playedCards() == 4 || shown(BillingBox.class) != null);
    }

    @Test
    public void againstAnotherPlayerChatFriendshipStakePauseAndCardsGoBothWaysAndTheComputerTakesOverWhenHeGivesUp() throws Exception {
        Peer bert = new Peer("Bert");
        long me = MessageReceiver.getInstance().getMyUser().getId();
        challenge(new XMPPUser(new JSONObject().put("id", bert.id).put("elo", 1000).put("name", "Bert")), 20);
        until(() -> bert.got("Match") != null);
        bert.send(new JSONObject().put("type", "Match").put("mode", "OK").put("opponent", me));
        dealt();
        assertTrue(shows("Bert") && visible(button("png/ui/double_up")) && visible(button("png/ui/bt_emojis_up")));

        bert.send(new JSONObject().put("type", "Chat").put("message", "Servus").put("to", me));
        until(() -> shows("Servus"));
        press(button("png/ui/chat_up"));
        run(() -> {
            Stage stage = screen().getStage();
            stage.setKeyboardFocus(all(TextField.class).stream().filter(f -> f.isDescendantOf(shown(Chat.class))).findFirst().get());
            "Hallo\r".chars().forEach(c -> stage.keyTyped((char) c));
        });
        until(() -> bert.got("Chat") != null);
        assertEquals("Hallo", bert.got("Chat").getString("message"));
        back();

        bert.send(new JSONObject().put("type", "Addfriend").put("action", "ask"));
        until(() -> says("addfriendRequestTitle") != null);
        press(says("addfriendRequestTitle").getYesButton());
        until(() -> bert.got("Addfriend") != null);
        assertEquals("confirm", bert.got("Addfriend").getString("action"));

        bert.send(new JSONObject().put("type", "doublestake").put("action", "request"));
        until(() -> says("txtDoubleStakeTitle") != null);
        back();
        until(() -> bert.got("doublestake") != null);
        assertEquals("opponentdeclined", bert.got("doublestake").getString("action"));
        assertTrue(shows("20") && !visible(button("png/ui/double_up")));

        bert.send(new JSONObject().put("type", "Pause").put("action", "start"));
        until(() -> says("btTextPause") != null);
        bert.send(new JSONObject().put("type", "Pause").put("action", "end"));
        until(() -> says("btTextPause") == null);
        press(button("png/ui/pause_up"));
        until(() -> says("btTextPause") != null && bert.got("Pause") != null);
        press(says("btTextPause").getYesButton());
        until(() -> "end".equals(bert.got("Pause").getString("action")));

        bert.send(new JSONObject().put("type", "showHand"));
        until(() -> says("txtOppShowsCards") != null);
        press(says("txtOppShowsCards").getYesButton());
        press(button("png/ui/show_up"));
        press(says("txtShowHandTitle").getYesButton());
        until(() -> bert.got("Chat", "sc") != null);
        TreeSet<String> shown = cards(bert.got("Chat", "sc").getJSONArray("hand"));
        assertTrue(shown.size() >= 4 && myCards().containsAll(shown));

        press(button("png/ui/bt_emojis_up"));
        EmojiMessenger emojis = shown(EmojiMessenger.class);
        press(all(Actor.class).stream().filter(a -> a.isDescendantOf(emojis) && a != emojis && visible(a) && a.getListeners().size > 0).findFirst().get());
        assertTrue(shown(EmojiShopBox.class) != null);
        back();

        bert.send(new JSONObject().put("type", "giveUp"));
        until(() -> says("giveUpPart", "Bert") != null);
        assertTrue(shows("Bert (AI)"));
        press(says("giveUpPart", "Bert").getYesButton());
        int played = playedCards();
        playTrick();
        assertTrue(playedCards() == played + 2 || shown(BillingBox.class) != null);
    }

    private static TreeSet<String> cards(JSONArray array) {
        TreeSet<String> cards = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) cards.add(array.getString(i));
        return cards;
    }

    /** Another player's client, speaking to the stand-in directly; its messages stay unacknowledged, so each reply holds them all. */
    private static final class Peer {
        final String rid;
        final long id;

        Peer(String name) {
            String uuid = "peer-" + UUID.randomUUID();
            rid = new JSONObject(SchnopsnUtils.httpRequest(server.base() + "/QuickLogon", Map.of("uuid", uuid)))
                    .getJSONArray("xmpp_resourceIdentifier").getString(0);
            id = send(new JSONObject().put("type", "ConfirmLogon").put("uuid", uuid).put("name", name)).getJSONObject(0).getJSONObject("myUser").getLong("id");
        }

        JSONArray send(JSONObject message) {
            return new JSONObject(HttpMessageManager.doSendHttpMessage(server.base() + "/httpMessage", message.put("resource", rid).toString()))
                    .getJSONArray("messages");
        }

        /** The last message of this type received (with this flag set), or null. */
        JSONObject got(String type, String... flag) {
            JSONArray messages = send(new JSONObject().put("type", "Poll"));
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optString("type").equals(type) && (flag.length == 0 || m.optBoolean(flag[0]))) return m;
            }
            return null;
        }
    }
}
