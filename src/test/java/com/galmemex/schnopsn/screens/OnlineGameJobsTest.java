/*
 * Plays online games end to end on the headless backend, acting only through the stage as a user
 * would: pressing buttons, dragging cards and sending keys. Each test starts from a fresh logon
 * through restart, challenges an opponent through MessageManager and waits in dealt until the game
 * screen is ready. It then checks what the screen shows, and what the other player's Peer has
 * received over the loopback server. The until helper is the only pacing: it renders the current
 * screen and re-checks a condition, so replies from the server arrive between checks. The
 * gameDelegate and stage imported from JobClient are static and shared by every helper and test.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.JobClient.Peer;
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
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.galmemex.schnopsn.HeadlessGdx.onGdx;
import static com.galmemex.schnopsn.HeadlessGdx.press;
import static com.galmemex.schnopsn.HeadlessGdx.run;
import static com.galmemex.schnopsn.HeadlessGdx.visible;
import static com.galmemex.schnopsn.JobClient.gameDelegate;
import static com.galmemex.schnopsn.JobClient.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Online games through the game screen and its real actors on the headless backend, against the
 * game-server stand-in on a loopback port (the screen comes from the server's new deck after a
 * challenge): a bummerl to its end, a reconnect, and a game against another player's client with
 * its requests, chat and give-up.
 */
public class OnlineGameJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The headless backend comes up before the server and the game code, so Gdx.app and
        // Gdx.files exist for everything after it.
        HeadlessGdx.start();
        Globals.AI_ITERATIONS = 30;
        JobClient.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The client's message manager is disposed on the libGDX thread before the server goes
        // down.
        run(MessageManager.getInstance()::doDispose);
        JobClient.stopServer();
    }

    /** A new installation, logged on as a new player (the stand-in makes the account). */
    @Before
    public void logOn() throws Exception {
        // A random UUID per test makes a new installation and a new player, so no game or setting
        // carries over from an earlier test.
        restart("online-" + UUID.randomUUID());
    }

    /** The app starts anew (the one before it closed), keeping only the installation's key, and logs on. */
    private static void restart(String localref) throws Exception {
        // All of the teardown and setup runs on the libGDX thread through run, in this order:
        // screen, message singletons, preferences, settings, then the new delegate.
        run(() -> {
            // The old screen is taken down first, while its message manager still exists; the
            // managers are then disposed and their singletons cleared so create builds new ones.
            if (gameDelegate != null) gameDelegate.setScreen(null);
            MessageManager.getInstance().doDispose();
            MessageManager.clearInstance();
            MessageReceiver.clearInstance();
            // The preferences are cleared and flushed, so only what the lines below write and save
            // reaches the new GameDelegate.
            Gdx.app.getPreferences("SchnopsnPreferences").clear();
            Gdx.app.getPreferences("SchnopsnPreferences").flush();
            JobClient.forgetSettings();
            SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
            settings.setLocalref(localref);
            settings.setPlayername("Onli");
            settings.consentGiven();
            settings.setShowGameMessages(false);
            settings.savePreferences();
            gameDelegate = new GameDelegate(new DesktopGameListener());
            gameDelegate.create();
        });
        // Logon counts as done only when the receiver knows this user and its after-logon step has
        // finished.
        until(() -> MessageReceiver.getInstance().getMyUser() != null && MessageReceiver.getInstance().isAfterLogonDone());
    }

    /** Renders the screen shown (three frames a step) until done holds; the server's replies come in meanwhile. */
    private static void until(Callable<Boolean> done) throws Exception {
        // There are at most 1000 attempts of three frames at 0.05 s each, which is 150 s of game
        // time, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // The frames and the check run together on the libGDX thread, so the condition always
            // sees the state between two frames and never in the middle of one.
            if (onGdx(() -> {
                for (int frame = 0; frame < 3; frame++) gameDelegate.getScreen().render(0.05f);
                return done.call();
            })) return;
        }
        // The failure message names the screen that was shown, which tells where the flow stopped.
        fail("not reached on " + gameDelegate.getScreen().getClass().getSimpleName());
    }

    private static SystemScreen screen() {
        return (SystemScreen) gameDelegate.getScreen();
    }

    private static DealerDelegate dealer() {
        // The cast holds only once a GameScreen is shown, which is why dealt checks the screen
        // type before it calls dealer.
        return ((GameScreenActor) screen().getMenuScreenActor()).getDealerDelegate();
    }

    private static <T> List<T> all(Class<T> type) {
        return HeadlessGdx.all(stage().getRoot(), type);
    }

    private static <T extends Actor> T shown(Class<T> type) {
        // Returns the first visible actor of the type, or null when none is visible.
        return all(type).stream().filter(HeadlessGdx::visible).findFirst().orElse(null);
    }

    private static Button button(String up) throws Exception {
        return JobClient.button(stage().getRoot(), up);
    }

    private static void back() throws Exception {
        run(() -> stage().keyDown(Input.Keys.BACK));
    }

    /** The shown message or question box with this title (a translation key and its values), or null. */
    private static YesBox says(String key, Object... values) {
        // The title is compared with the translated text, so the values passed must be the same
        // ones the game used to fill the key.
        return all(YesBox.class).stream().filter(box -> visible(box) && box.getBoxText().getTitle().equals(TranslationManager.translate(key, values)))
                .findFirst().orElse(null);
    }

    private static boolean shows(String text) {
        return all(Label.class).stream().anyMatch(l -> visible(l) && l.getText().toString().equals(text));
    }

    private static XMPPUser computer() throws Exception {
        // A one-element array lets the lambda store the result, because a local variable captured
        // by a lambda cannot be assigned.
        XMPPUser[] computer = new XMPPUser[1];
        until(() -> {
            // The online list is scanned again on every step because users arrive over time; when
            // several users match, the last one found wins.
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
        // The challenge is sent on the libGDX thread like every other client call.
        run(() -> MessageManager.getInstance().sendMatchChallenge(opponent, false, stake));
    }

    /** The server's new deck has brought the game screen, dealt and ready. */
    private static void dealt() throws Exception {
        // The check is true only when the game screen is shown, five cards are in the player's
        // hand and the wait box is hidden.
        until(() -> screen() instanceof GameScreen && dealer() != null && dealer().getMyHand().getCards().size() == 5
                && !visible(screen().getMenuScreenActor().getMenuScreenDelegate().getWaitBox()));
    }

    private static HandActor myHand() {
        List<HandActor> hands = all(HandActor.class);
        // The player's hand is the lower of the two HandActors, because libGDX stage y grows
        // upward; this relies on at least two hands being on the stage.
        return hands.get(0).getY() < hands.get(1).getY() ? hands.get(0) : hands.get(1);
    }

    /** Drags a playable card (the trump jack only when no other is) onto the table, as a finger does, when it is the player's turn. */
    private static void playCard() throws Exception {
        run(() -> {
            HandActor hand = myHand();
            int trump = all(StackActor.class).get(0).getTrumpSuit();
            CardActor card = null;
            // The loop keeps the first touchable card unless that card is the trump jack (rank 4
            // of the trump suit). In that case the next touchable card replaces it. For example,
            // with the touchable cards trump jack, KS, AS the result is KS, and with the trump
            // jack alone it is the trump jack.
            for (CardActor c : all(CardActor.class)) {
                if (c.isDescendantOf(hand) && c.getTouchable() == Touchable.enabled && c.getCard() != null
                        && (card == null || card.getCard().getRank() == 4 && card.getCard().getSuit() == trump)) card = c;
            }
            // When the hand is not touchable (not the player's turn), nothing is touched, so
            // callers may call this on every step.
            if (hand.getTouchable() != Touchable.enabled || card == null) return;
            Stage stage = stage();
            DropActor drop = all(DropActor.class).get(0);
            // Stage.touchDown and the calls after it take screen coordinates, so the card's centre
            // goes from local to stage to screen coordinates.
            Vector2 from = stage.stageToScreenCoordinates(card.localToStageCoordinates(new Vector2(CardActor.W / 2, CardActor.H / 2)));
            Vector2 to = stage.stageToScreenCoordinates(drop.localToStageCoordinates(new Vector2(drop.getWidthH(), drop.getHeightH())));
            // Down, drag and up on pointer 0 form one drag gesture, as a finger makes it.
            stage.touchDown((int) from.x, (int) from.y, 0, Input.Buttons.LEFT);
            stage.touchDragged((int) to.x, (int) to.y, 0);
            stage.touchUp((int) to.x, (int) to.y, 0, Input.Buttons.LEFT);
        });
    }

    /** Plays cards until the round's score box shows. */
    private static BillingBox playRound() throws Exception {
        // Each pass plays at most one card and then renders one step, because until with a
        // condition that is always true renders three frames and returns. After 300 passes it
        // stops, and the result is null if no score box has shown.
        for (int i = 0; i < 300 && shown(BillingBox.class) == null; i++) {
            playCard();
            until(() -> true);
        }
        return shown(BillingBox.class);
    }

    private static TreeSet<String> myCards() {
        TreeSet<String> cards = new TreeSet<>();
        dealer().getMyHand().getCards().forEach(c -> cards.add(c.getCardString()));
        return cards;
    }

    private static int playedCards() {
        // The count goes up by two for each trick taken, one card from each side, and that is what
        // playTrick waits for.
        return dealer().getMyPlayedCards().size() + dealer().getYourPlayedCards().size();
    }

    /** Plays until one more trick has been taken and it is the player's turn again, or the round has ended. */
    private static void playTrick() throws Exception {
        // The first loop plays until a card lands on the table. The wait after it needs the trick
        // complete (played + 2) and the hand enabled again. For example, from 0, the player's card
        // makes 1, the opponent's makes 2, and then the player moves again.
        int played = playedCards();
        for (int i = 0; i < 100 && playedCards() == played && shown(BillingBox.class) == null; i++) {
            playCard();
            until(() -> true);
        }
        until(() -> playedCards() == played + 2 && myHand().getTouchable() == Touchable.enabled || shown(BillingBox.class) != null);
    }

    @Test
    public void aBummerlAgainstTheStandInsPlayerIsPlayedAndFoldedToItsEndWithTheDoubledStakeBooked() throws Exception {
        // The stake is 20 credits, so doubling it makes 40, the amount booked at the end.
        challenge(computer(), 20);
        dealt();
        assertTrue(shows("Computer"));
        assertEquals(5, dealer().getMyHand().getCards().size());

        press(button("png/ui/double_up"));
        press(says("txtDoubleStakeTitle").getYesButton());
        // After the player confirms, the server's answer shows another box under the same title,
        // and the double button is gone, so the stake can be doubled only once.
        until(() -> says("txtDoubleStakeTitle") != null && button("png/ui/double_up") == null);
        assertTrue(shows("40"));
        // This press closes the answer box that reports the doubled stake.
        press(says("txtDoubleStakeTitle").getYesButton());

        BillingBox billing = playRound();
        // The bummerl scores are read before the score box is closed, so the next deal can be
        // checked for carrying them over unchanged.
        int my = dealer().getMyBummerlScore(), your = dealer().getYourBummerlScore();
        assertTrue(my + your > 0);
        press(billing.getYesButton());
        until(() -> shown(BillingBox.class) == null && dealer().getMyHand().getCards().size() == 5 && !visible(screen().getMenuScreenActor().getMenuScreenDelegate().getWaitBox()));
        assertEquals(my, dealer().getMyBummerlScore());
        assertEquals(your, dealer().getYourBummerlScore());

        // Folding every round gives the opponent points until the end-game box shows, for at most
        // five rounds.
        for (int round = 0; round < 5 && shown(EndGameBox.class) == null; round++) {
            press(button("png/ui/fold_up"));
            press(says("txtFoldHandTitle").getYesButton());
            until(() -> shown(BillingBox.class) != null);
            press(shown(BillingBox.class).getYesButton());
            until(() -> shown(EndGameBox.class) != null || dealer().getMyHand().getCards().size() == 5 && !visible(screen().getMenuScreenActor().getMenuScreenDelegate().getWaitBox()));
        }
        assertTrue(dealer().getYourBummerlScore() >= 7);
        // Losing the bummerl at the doubled stake costs 2 × 20 = 40 credits, which must match the
        // booked result and the end of the box text.
        assertEquals(-40, MessageReceiver.getInstance().getLastBummerlResult().getCreditChange());
        assertTrue(shown(EndGameBox.class).getBoxText().getText().endsWith(" -40"));
    }

    @Test
    public void aGameLeftByClosingTheAppIsTakenUpAgainAfterTheNextStart() throws Exception {
        // The same local reference is kept for restart, so the server sees the same installation
        // coming back.
        String localref = SchnopsnSettingsData.getInstance().getLocalref();
        challenge(computer(), 0);
        dealt();
        // One trick is played so that the restored game has cards on the table and scores to
        // compare.
        playTrick();
        TreeSet<String> hand = myCards();
        int my = dealer().getMyScore(), your = dealer().getYourScore();

        restart(localref);
        // a known player is confirmed more than once at logon, each time with the running game's state (the client runs
        // the start's reply once): the player answers when no confirmation is outstanding
        until(() -> shown(ChallengeBox.class) != null && !(HeadlessGdx.field(MessageManager.getInstance(), "retryQueue") + "" + HeadlessGdx.field(MessageManager.getInstance(), "pendingQueue")).contains("ConfirmLogon"));
        // Five more steps of three frames each let the last logon replies settle before the
        // challenge box is answered.
        for (int i = 0; i < 5; i++) until(() -> true);
        press(shown(ChallengeBox.class).getYesButton());
        // Two played cards means the trick from before the restart has been restored.
        until(() -> screen() instanceof GameScreen && dealer() != null && playedCards() == 2);
        // Fifteen more steps let the restored hand and scores reach the dealer before they are
        // compared.
        for (int i = 0; i < 15; i++) until(() -> true);
        assertEquals(hand, myCards());
        assertEquals(my, dealer().getMyScore());
        assertEquals(your, dealer().getYourScore());

        playTrick();
        // After the restore the game can go on: one more trick is taken, or the round ends.
        assertTrue(playedCards() == 4 || shown(BillingBox.class) != null);
    }

    @Test
    public void againstAnotherPlayerChatFriendshipStakePauseAndCardsGoBothWaysAndTheComputerTakesOverWhenHeGivesUp() throws Exception {
        Peer bert = challengeAccepted(20);
        long me = MessageReceiver.getInstance().getMyUser().getId();
        assertTrue(shows("Bert") && button("png/ui/double_up") != null && button("png/ui/bt_emojis_up") != null);

        // Bert's chat carries the player's id in "to", so it reaches this client.
        bert.send(new JSONObject().put("type", "Chat").put("message", "Servus").put("to", me));
        until(() -> shows("Servus"));
        press(button("png/ui/chat_up"));
        // The text field inside the shown Chat gets keyboard focus so the typed keys go into it;
        // the "\r" sends the line.
        run(() -> stage().setKeyboardFocus(all(TextField.class).stream().filter(f -> f.isDescendantOf(shown(Chat.class))).findFirst().get()));
        JobClient.type("Hallo\r");
        until(() -> got(bert, "Chat") != null);
        assertEquals("Hallo", got(bert, "Chat").getString("message"));
        // The back key closes the chat before the next request comes.
        back();

        bert.send(new JSONObject().put("type", "Addfriend").put("action", "ask"));
        until(() -> says("addfriendRequestTitle") != null);
        press(says("addfriendRequestTitle").getYesButton());
        until(() -> got(bert, "Addfriend") != null);
        assertEquals("confirm", got(bert, "Addfriend").getString("action"));

        bert.send(new JSONObject().put("type", "doublestake").put("action", "request"));
        until(() -> says("txtDoubleStakeTitle") != null);
        // Back on the question box counts as declining. Bert receives "opponentdeclined", the
        // stake stays 20 and the double button is gone.
        back();
        until(() -> got(bert, "doublestake") != null);
        assertEquals("opponentdeclined", got(bert, "doublestake").getString("action"));
        assertTrue(shows("20"));
        assertNull(button("png/ui/double_up"));

        // Bert's pause start and end open and close the pause box. The player's own pause then
        // reaches Bert, and closing the box sends him "end".
        bert.send(new JSONObject().put("type", "Pause").put("action", "start"));
        until(() -> says("btTextPause") != null);
        bert.send(new JSONObject().put("type", "Pause").put("action", "end"));
        until(() -> says("btTextPause") == null);
        press(button("png/ui/pause_up"));
        until(() -> says("btTextPause") != null && got(bert, "Pause") != null);
        press(says("btTextPause").getYesButton());
        until(() -> "end".equals(got(bert, "Pause").getString("action")));

        bert.send(new JSONObject().put("type", "showHand"));
        until(() -> says("txtOppShowsCards") != null);
        // The opponent's shown cards are dismissed first. The player's own show then reaches Bert
        // as a Chat with the "sc" flag and the hand, and at least four of those cards must be in
        // the player's hand.
        press(says("txtOppShowsCards").getYesButton());
        press(button("png/ui/show_up"));
        press(says("txtShowHandTitle").getYesButton());
        until(() -> got(bert, "Chat", "sc") != null);
        TreeSet<String> shown = cards(got(bert, "Chat", "sc").getJSONArray("hand"));
        assertTrue(shown.size() >= 4 && myCards().containsAll(shown));

        press(button("png/ui/bt_emojis_up"));
        EmojiMessenger emojis = shown(EmojiMessenger.class);
        // Presses the first visible child of the emoji messenger that has listeners, which must
        // bring up the emoji shop.
        press(all(Actor.class).stream().filter(a -> a.isDescendantOf(emojis) && a != emojis && visible(a) && a.getListeners().size > 0).findFirst().get());
        assertTrue(shown(EmojiShopBox.class) != null);
        back();

        bert.send(new JSONObject().put("type", "giveUp"));
        // Once Bert gives up, his seat is labelled "Bert (AI)" and the game goes on, so one more
        // trick can be played after the notice is closed.
        until(() -> says("giveUpPart", "Bert") != null);
        assertTrue(shows("Bert (AI)"));
        press(says("giveUpPart", "Bert").getYesButton());
        int played = playedCards();
        playTrick();
        assertTrue(playedCards() == played + 2 || shown(BillingBox.class) != null);
    }

    @Test
    public void aPlayerWhoseSeatTheComputerTookMovesHimselfWhenHeIsBack() throws Exception {
        Peer bert = challengeAccepted(0);
        // The player keeps playing until Bert's own game state says it is his turn.
        for (int i = 0; i < 100 && !state(bert).getBoolean("turnPlayer"); i++) {
            playCard();
            until(() -> true);
        }
        // his client stops (logs off) on his turn: the computer plays for him
        bert.send(new JSONObject().put("type", "LogOff"));
        until(() -> says("connectionLostPart", "Bert") != null);
        press(says("connectionLostPart", "Bert").getYesButton());

        // A new Peer with Bert's uuid comes back as the same player.
        Peer back = new Peer("Bert", bert.uuid);
        // The player keeps playing until it is Bert's turn again, now with his client back.
        for (int i = 0; i < 100 && !state(back).getBoolean("turnPlayer"); i++) {
            playCard();
            until(() -> true);
        }
        JSONObject before = state(back);
        // Ten steps pass while it is his turn. If his hand and his turn are unchanged afterwards,
        // nobody has played for him.
        for (int i = 0; i < 10; i++) until(() -> true);
        JSONObject after = state(back);
        assertTrue(after.getBoolean("turnPlayer"));
        assertEquals(before.getJSONArray("myHand").toString(), after.getJSONArray("myHand").toString());
        // the first card that the rules allow him (he may have to follow suit)
        boolean moved = false;
        // The cards are tried in order until one leaves his hand, because the rules may refuse a
        // card that does not follow suit.
        for (int i = 0; i < after.getJSONArray("myHand").length() && !moved; i++) {
            String card = after.getJSONArray("myHand").getString(i);
            back.send(new JSONObject().put("type", "playCard").put("cardPlayed", card));
            moved = !state(back).getJSONArray("myHand").toString().contains(card);
        }
        assertTrue(moved);
    }

    /** Challenges a new player Bert for this stake; he accepts and the game is dealt. */
    private Peer challengeAccepted(int stake) throws Exception {
        Peer bert = new Peer("Bert");
        // The challenge goes to an XMPPUser built from Bert's id, with an elo of 1000 and his
        // name.
        challenge(new XMPPUser(new JSONObject().put("id", bert.id).put("elo", 1000).put("name", "Bert")), stake);
        // Bert answers only after the challenge has reached him; his "OK" names the player's id as
        // his opponent.
        until(() -> got(bert, "Match") != null);
        bert.send(new JSONObject().put("type", "Match").put("mode", "OK").put("opponent", MessageReceiver.getInstance().getMyUser().getId()));
        dealt();
        return bert;
    }

    /** The running game as this player's client gets it when it asks for it (a reconnect does so). */
    private static JSONObject state(Peer peer) throws Exception {
        // The newest message is searched first; the reply must contain a Bummerlstate, or the
        // index runs past its start.
        JSONArray messages = peer.send(new JSONObject().put("type", "Bummerlstate"));
        for (int i = messages.length() - 1; ; i--) {
            if (messages.getJSONObject(i).optString("type").equals("Bummerlstate")) return messages.getJSONObject(i);
        }
    }

    private static TreeSet<String> cards(JSONArray array) {
        TreeSet<String> cards = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) cards.add(array.getString(i));
        return cards;
    }

    /** The last message of this type the other player has received (with this flag set), or null; his messages stay unacknowledged. */
    private static JSONObject got(Peer peer, String type, String... flag) throws Exception {
        // The messages are polled and searched newest first. Only the first flag is checked, and
        // optBoolean gives false when that flag is absent.
        JSONArray messages = peer.send(new JSONObject().put("type", "Poll"));
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.getJSONObject(i);
            if (m.optString("type").equals(type) && (flag.length == 0 || m.optBoolean(flag[0]))) return m;
        }
        return null;
    }
}
