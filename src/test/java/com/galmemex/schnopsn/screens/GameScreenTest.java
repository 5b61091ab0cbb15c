/*
 * Runs the GameScreen with its real actors and managers on the headless backend, driving it by
 * rendering frames and sending touches through the stage, always on the Gdx thread via onGdx. A
 * trick counts as landed once the saved game state in SchnopsnSettingsData shows two more won
 * cards, which is also what the resume tests reload from. The tests cover a training game, its
 * resume, the close marker on the score sheet after a resume, and a replay of a finished bummerl.
 */
package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.actors.coregame.CardActor;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.actors.coregame.DropActor;
import com.galmemex.schnopsn.actors.coregame.GameScreenActor;
import com.galmemex.schnopsn.actors.coregame.GameScreenReplayActor;
import com.galmemex.schnopsn.actors.coregame.HandActor;
import com.galmemex.schnopsn.actors.coregame.StackActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.ButtonBar;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static com.galmemex.schnopsn.HeadlessGdx.all;
import static com.galmemex.schnopsn.HeadlessGdx.field;
import static com.galmemex.schnopsn.HeadlessGdx.label;
import static com.galmemex.schnopsn.HeadlessGdx.onGdx;
import static com.galmemex.schnopsn.HeadlessGdx.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The game screen with its real actors and managers on the headless backend: a training game
 * against the computer, its resume, and a replay.
 */
public class GameScreenTest {

    private GameDelegate gameDelegate;

    @Before
    public void setUp() throws Exception {
        // Every test starts with no saved game, so a new GameScreen deals a new training game;
        // game messages are switched off.
        Globals.AI_ITERATIONS = 30;
        // The delegate whose setScreen shows each screen built in these tests.
        gameDelegate = HeadlessGdx.gameWithAssets(new DesktopGameListener());
        SchnopsnSettingsData.getInstance().setGameState(null);
        SchnopsnSettingsData.getInstance().setShowGameMessages(false);
    }

    /**
     * Renders frames of 0.05 seconds, at most 900 of them, checking the condition after each frame
     * on the Gdx thread, and fails if it never holds.
     */
    private static void until(GameScreen screen, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 900; i++) {
            if (onGdx(() -> {
                screen.render(0.05f);
                return done.getAsBoolean();
            })) return;
        }
        fail("the game did not get there");
    }

    private static HandActor myHand(GameScreen screen) {
        List<HandActor> hands = all(screen.getStage().getRoot(), HandActor.class);
        // Of the two hands, the one lower on the stage is taken as the player's hand.
        return hands.get(0).getY() < hands.get(1).getY() ? hands.get(0) : hands.get(1);
    }

    private static DealerDelegate dealer(GameScreen screen) {
        // The dealer belongs to the screen's GameScreenActor, which the cast assumes.
        return ((GameScreenActor) screen.getMenuScreenActor()).getDealerDelegate();
    }

    /**
     * Builds the screen on the Gdx thread and shows it there.
     */
    private GameScreen show(Callable<GameScreen> screen) throws Exception {
        return onGdx(() -> {
            GameScreen gameScreen = screen.call();
            gameDelegate.setScreen(gameScreen);
            return gameScreen;
        });
    }

    /**
     * A sorted set, so hands compare by content and not by order.
     */
    private static TreeSet<String> cards(JSONArray array) {
        TreeSet<String> cards = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) cards.add(array.getString(i));
        return cards;
    }

    /** Cards on both trick piles of the saved training game. */
    private static int savedWonCards() {
        JSONObject state = SchnopsnSettingsData.getInstance().getGameState();
        // Both trick piles together, which grow by two with each finished trick.
        return state.getJSONArray("myWonCards").length() + state.getJSONArray("opponentWonCards").length();
    }

    /** Waits for the player's turn and drags a card the rules allow (the trump jack only when it is the sole one) onto the table; the trick lands and is saved. */
    private static void playTrick(GameScreen screen) throws Exception {
        HandActor hand = myHand(screen);
        int won = savedWonCards();
        // Waits until the hand accepts touches, which marks the player's turn.
        until(screen, () -> hand.getTouchable() == Touchable.enabled);
        onGdx(() -> {
            Stage stage = screen.getStage();
            int trump = all(stage.getRoot(), StackActor.class).get(0).getTrumpSuit();
            CardActor card = null;
            for (CardActor c : all(hand, CardActor.class)) {
                // Keeps the last enabled card that is not the rank-4 trump; the first enabled card
                // is taken in any case, so the rank-4 trump is played only when it is the sole
                // enabled card.
                if (c.getTouchable() == Touchable.enabled && (card == null || !(c.getCard().getRank() == 4 && c.getCard().getSuit() == trump))) card = c;
            }
            DropActor drop = all(stage.getRoot(), DropActor.class).get(0);
            // Card centre and drop zone centre are converted from local to screen coordinates,
            // since the stage's touch methods take screen coordinates.
            Vector2 from = stage.stageToScreenCoordinates(card.localToStageCoordinates(new Vector2(CardActor.W / 2, CardActor.H / 2)));
            Vector2 to = stage.stageToScreenCoordinates(drop.localToStageCoordinates(new Vector2(drop.getWidthH(), drop.getHeightH())));
            stage.touchDown((int) from.x, (int) from.y, 0, Input.Buttons.LEFT);
            stage.touchDragged((int) to.x, (int) to.y, 0);
            stage.touchUp((int) to.x, (int) to.y, 0, Input.Buttons.LEFT);
            return null;
        });
        // The trick is done only once the saved state shows both cards on a trick pile.
        until(screen, () -> savedWonCards() == won + 2);
    }

    @Test
    public void trainingGameIsDealtAndACardIsPlayed() throws Exception {
        GameScreen screen = show(() -> new GameScreen(gameDelegate, true, false));
        until(screen, () -> SchnopsnSettingsData.getInstance().getGameState() != null);
        // A deal gives five cards, and no trick is saved yet.
        assertEquals(5, dealer(screen).getMyHand().getCards().size());
        assertEquals(0, savedWonCards());

        playTrick(screen);
        DealerDelegate dealer = dealer(screen);
        // One trick puts two cards among the played cards.
        assertEquals(2, dealer.getMyPlayedCards().size() + dealer.getYourPlayedCards().size());
    }

    @Test
    public void leftTrainingGameIsResumed() throws Exception {
        GameScreen first = show(() -> new GameScreen(gameDelegate, true, false));
        until(first, () -> SchnopsnSettingsData.getInstance().getGameState() != null);
        playTrick(first);
        JSONObject saved = SchnopsnSettingsData.getInstance().getGameState();

        GameScreen resumed = show(() -> new GameScreen(gameDelegate, true, true));
        DealerDelegate dealer = dealer(resumed);
        // The resumed screen must show the saved hand and scores, and the trick already played.
        assertEquals(cards(saved.getJSONArray("myHand")), cards(dealer.getMyHand().getHandJson()));
        assertEquals(saved.getInt("myStackScore"), dealer.getMyScore());
        assertEquals(saved.getInt("yourStackScore"), dealer.getYourScore());
        assertEquals(2, dealer.getMyPlayedCards().size() + dealer.getYourPlayedCards().size());

        playTrick(resumed);
        assertEquals(4, dealer.getMyPlayedCards().size() + dealer.getYourPlayedCards().size());
    }

    /** A close question answered no is forgotten, one answered yes is kept, also in the resumed game's score sheet. */
    @Test
    public void closeCountsOnlyWhenMadeAndAfterResume() throws Exception {
        // Runs once declining the close question and once accepting it.
        for (boolean close : new boolean[]{false, true}) {
            GameScreen screen;
            // Deals new games until the actor's wasMyTrick field reads true, and only then presses
            // the stack.
            do {
                SchnopsnSettingsData.getInstance().setGameState(null);
                GameScreen game = screen = show(() -> new GameScreen(gameDelegate, true, false));
                until(game, () -> SchnopsnSettingsData.getInstance().getGameState() != null);
            } while (!(Boolean) field(screen.getMenuScreenActor(), "wasMyTrick"));
            YesNoBox box = screen.getMenuScreenActor().getMenuScreenDelegate().getYesNoBox();
            press(all(screen.getStage().getRoot(), StackActor.class).get(0));
            // The no button is read from a private field.
            press(close ? box.getYesButton() : field(box, "noButton"));
            playTrick(screen);

            GameScreen resumed = show(() -> new GameScreen(gameDelegate, true, true));
            until(resumed, () -> myHand(resumed).getTouchable() == Touchable.enabled);
            // Folding in the resumed game and confirming ends the round, so the score sheet gets a
            // line for it.
            press(field(resumed.getMenuScreenActor(), "foldCardButton"));
            press(resumed.getMenuScreenActor().getMenuScreenDelegate().getYesNoBox().getYesButton());
            BillingBox billing = field(resumed.getMenuScreenActor(), "billingBox");
            until(resumed, () -> billing.getLastYourScore() > 0);
            // A " *" label on the score sheet marks the close, and it must appear only after a
            // yes.
            assertEquals("score sheet marks my close after answering " + (close ? "yes" : "no"), close, label(billing, " *") != null);
        }
    }

    @Test
    public void finishedBummerlIsReplayed() throws Exception {
        JSONObject json = new JSONObject();
        // The finished bummerl: the opponent's record, the viewer's index and the move history.
        json.put("opponent", new JSONObject("{\"id\":2,\"elo\":1000,\"name\":\"Anna\"}"));
        json.put("myIndex", 0);
        json.put("gameHist", "T_TC?AHKHQHADJC?JHTHKDQDJD#S0?JC#B0?KH?QH#P1?JH#D?AS?TS#C0#P0?AH#P1?TH#F1");
        XMPPFinishedBummerl bummerl = new XMPPFinishedBummerl(json);
        XMPPUser me = new XMPPUser(new JSONObject("{\"id\":1,\"elo\":1000,\"name\":\"Ben\"}"));

        GameScreen screen = show(() -> new GameScreen(gameDelegate, bummerl, me, 1));
        onGdx(() -> {
            // Selects button 3 on the first button bar and then renders until my bummerl score
            // reaches 3.
            all(screen.getStage().getRoot(), ButtonBar.class).get(0).select(3);
            return null;
        });
        DealerDelegate dealer = ((GameScreenReplayActor) screen.getMenuScreenActor()).getDealerDelegate();
        until(screen, () -> dealer.getMyBummerlScore() == 3);
        // Checks the round score, the hand and the trump card at the point where the replay
        // stopped.
        assertEquals(4 + 2 + 20 + 11 + 10, dealer.getMyScore());
        assertEquals(new TreeSet<>(List.of("QH", "AD", "TC", "AS")), cards(dealer.getMyHand().getHandJson()));
        assertEquals(0, dealer.getYourBummerlScore());
        assertEquals("JC", all(screen.getStage().getRoot(), StackActor.class).get(0).getTrump().getCard().getCardString());
    }
}
