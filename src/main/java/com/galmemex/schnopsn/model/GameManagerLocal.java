package com.galmemex.schnopsn.model;

import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.AI;
import com.galmemex.schnopsn.mcts.AICallback;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * The GameManager for training games against the computer. GameLogic keeps the round (ME is the
 * player, YOU the computer) and mcts.AI chooses the computer's moves. start(true) deals the first
 * round; when built with isRestore it hands the saved game (SchnopsnSettingsData.getGameState) to
 * dealerDelegate.syncGame instead.
 */
public class GameManagerLocal extends GameManager {

    private final GameLogic gameLogic;
    private boolean isRestore;
    private boolean disposed;

    public GameManagerLocal(boolean isRestore) {
        this.isRestore = isRestore;
        gameLogic = new GameLogic();
        gameLogic.setRandomTurnPlayer();

        gameMangerDelegate = new GameMangerDelegate() {

            @Override
            public JSONObject getManagerGameState() {
                return gameLogic.getGameState();
            }

            @Override
            public void initGame() {
                start(true);
            }

            @Override
            public void initRound() {
                start(false);
            }

            @Override
            public void syncWithGameState(JSONObject gameState) {
                gameLogic.syncGameState(gameState);
                GameManagerLocal.this.isRestore = false;
            }

            @Override
            public void getMyStackCard() {
                dealerDelegate.giveStackCards(new Card(gameLogic.getMyStackCard()), null);
            }

            @Override
            public void startPause() {
                // no pause against the computer
            }

            @Override
            public void endPause() {
                // no pause against the computer
            }

            /**
             * Books the bummerl in the history of this difficulty: the winner scores 2 (Schneider)
             * when the loser has no point, else 1.
             */
            @Override
            public void sendEndGame() {
                int myPoints = dealerDelegate.getMyBummerlScore();
                int yourPoints = dealerDelegate.getYourBummerlScore();
                SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
                settings.updateScore(myPoints >= 7 ? (yourPoints == 0 ? 2 : 1) : 0, yourPoints >= 7 ? (myPoints == 0 ? 2 : 1) : 0);
                if (myPoints >= 7 && MessageManager.getInstance().isLoggedOn()) {
                    MessageManager.getInstance().sendOfflineWon(settings.getAiDifficulty(), myPoints, yourPoints);
                }
                dealerDelegate.endGame();
            }

            /**
             * The player's lead (null when the computer is to lead); then the computer moves
             * unless the round is over.
             */
            @Override
            public void getYourPlayCard(Card card, Card reservedCard, boolean isEnd) {
                if (card != null) {
                    gameLogic.playMove(new Transition(card, reservedCard != null ? GameLogic.BONUS : GameLogic.PLAY_CARD, 0));
                }
                if (!isEnd && gameLogic.getWinTeamKey() == GameLogic.NONE && gameLogic.getTurnPlayerKey() == GameLogic.YOU) {
                    playComputer();
                }
            }

            @Override
            public void sendMyPlayCard(Card card) {
                gameLogic.playMove(new Transition(card, GameLogic.PLAY_CARD, 0));
            }

            @Override
            public void sendCloseStack() {
                gameLogic.playMove(new Transition(null, GameLogic.CLOSE, 0));
            }

            @Override
            public void sendSwitch(Card card) {
                gameLogic.playMove(new Transition(card, GameLogic.SWITCH, 0));
            }

            @Override
            public void sendDouble(int stake) {
                // no stake against the computer
            }

            @Override
            public void showCards(Hand hand) {
                // the computer does not look at shown cards
            }

            @Override
            public void foldCards(Hand hand) {
                dealerDelegate.foldMyHand(gameLogic.getYourHand());
            }

            @Override
            public void actionDone(String message, boolean emptyActionQueueAndBummerl) {
                // no action queue: the UI asks for the computer's move when it is ready
            }

            @Override
            public Hand getRestCards() {
                return gameLogic.getYourHand();
            }

            @Override
            public boolean isRestore() {
                return GameManagerLocal.this.isRestore;
            }

            @Override
            public void notReadyForAction(String why) {
                // no action queue
            }
        };
    }

    private void playComputer() {
        AI ai = AI.getInstance();
        ai.rest(gameLogic);
        ai.run(new AICallback() {
            @Override
            public void getBestTransition(Transition transition) {
                if (disposed) {
                    return;
                }
                if (transition == null) {
                    transition = gameLogic.getBestHeuristicTransition(GameLogic.YOU);
                }
                playTransition(transition);
            }
        });
    }

    private void playTransition(Transition transition) {
        SchnopsnLog.i("computer plays " + transition);
        gameLogic.playMove(transition);
        if (transition.getMoveKey() == GameLogic.SWITCH) {
            dealerDelegate.switchCard();
        } else if (transition.getMoveKey() == GameLogic.CLOSE) {
            dealerDelegate.closeStack();
        } else {
            Card card = transition.getCard();
            Card meldCard = null;
            if (transition.getMoveKey() == GameLogic.BONUS) {
                meldCard = new Card(gameLogic.getSecondBonusCard(card, GameLogic.YOU));
            }
            dealerDelegate.playCard(new Card(card), meldCard);
        }
    }

    @Override
    public void start(boolean isNewGame) {
        JSONObject gameState = isRestore ? SchnopsnSettingsData.getInstance().getGameState() : null;
        isRestore = false;
        if (gameState != null) {
            dealerDelegate.syncGame(gameState);
            return;
        }
        gameLogic.resetGame();
        dealerDelegate.initRound(gameLogic.getMyHand(), gameLogic.getTrump(),
                gameLogic.getTurnPlayerKey() == GameLogic.ME, null, isNewGame, gameLogic.getYourHand());
    }

    /**
     * Stops a running search first, since AI.dispose waits for it to end.
     */
    @Override
    public void dispose() {
        super.dispose();
        disposed = true;
        AI.getInstance().stop();
        AI.getInstance().dispose();
    }
}
