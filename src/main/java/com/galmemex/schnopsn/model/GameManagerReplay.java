/*
 * Drives a GameLogic model and the dealer view from a recorded list of entries instead of from
 * live players. The constructor splits the record into a queue. start consumes the leading "T_"
 * entry to set trump and both hands, and checkDeal consumes "D" entries for stack draws. Each
 * "TIME" notification from the view makes performAction handle the head entry and forward it to
 * the logic, to dealerDelegate or to both. Handlers peek at index 0 and remove it when done, so
 * entries must stay in play order; give-up and answer entries look further ahead to tell the view
 * what follows.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class replays a recorded game from its '#'-separated action string
 */
public class GameManagerReplay extends GameManager {

    /**
     * Local player's seat in the record; it is compared with the digit at offset 1 of each entry,
     * where a match means the entry belongs to ME and any other seat to YOU.
     */
    private final long meIndex;
    /**
     * These values are passed as the last argument of dealerDelegate.giveUpReplay to say what
     * follows a give-up or an answer: another give-up, a continuing move, or nothing further.
     */
    public static int NEXT_MOVE_GIVEUP = 1;
    public static int NEXT_MOVE_COMPUTER = 2;
    public static int NEXT_MOVE_NONE = 3;
    /**
     * Pending recorded entries in play order; handlers treat index 0 as the current entry and
     * remove it once handled.
     */
    List<String> actions = new ArrayList<>();
    private final Actor actor;
    private final GameLogic gameLogic;

    public GameManagerReplay(String actionString, long myIndex) {
        super();
        SchnopsnLog.v("Replay Game Manager myindex " + myIndex);
        meIndex = myIndex;
        gameLogic = new GameLogic();
        // The random start is overwritten by start, which sets the turn player from the first
        // recorded move.
        gameLogic.setRandomTurnPlayer();
        // Splitting on '#' yields empty strings for leading or doubled separators; these are
        // dropped so every queued entry has at least one character.
        for (String action : actionString.split("#")) {
            if (action != null && action.length() > 0) {
                actions.add(action);
                SchnopsnLog.v(action);
            }
        }

        // Callbacks from the view; most forward to playCard, start or gameLogic, and several do
        // nothing during a replay.
        gameMangerDelegate = new GameMangerDelegate() {


            @Override
            public void getYourPlayCard(Card yourCard, Card bonusCard, boolean isBonus) {
                SchnopsnLog.i("getYourPlayCard");
                SchnopsnLog.i("play your card " + yourCard + ", " + bonusCard + ", isBonus " + isBonus);

                // playCard turns a non-null bonus card into a BONUS move instead of PLAY_CARD.
                playCard(yourCard, bonusCard);

                if (isBonus) {
                    return;
                }

                SchnopsnLog.i("TURN = " + gameLogic.getTurnPlayerKey());
            }

            @Override
            public void sendMyPlayCard(Card myCard) {
                SchnopsnLog.i("sendMyPlayCard");
                playCard(myCard, null);
            }

            @Override
            public void getMyStackCard() {
                // Advances only when the head entry is a "D" deal entry; otherwise the queue is
                // left unchanged.
                checkDeal();
            }

            @Override
            public void initRound() {
                start(false);
            }

            @Override
            public void notReadyForAction(String who) {
            }


            @Override
            public void startPause() {
                // nothing here
            }

            @Override
            public void endPause() {
                // nothing here
            }

            @Override
            public void actionDone(String action, boolean me) {

                // Only the "TIME" action advances the replay by handing the head entry to
                // performAction; once the queue is empty, further notifications do nothing.
                if(action.equals("TIME")){
                    if (actions.size()>0){
                        String nextAction = actions.get(0);
                        SchnopsnLog.v("OK ... getting next action which is "+ nextAction);
                        performAction(nextAction);
                    }
                }

            }

            @Override
            public void sendCloseStack() {
                SchnopsnLog.i("sendCloseStack");
                // A close sent from the view goes only into the game logic; unlike playTransition,
                // no dealer call follows.
                gameLogic.playMove(new Transition(null, GameLogic.CLOSE, 0));
            }

            @Override
            public void sendSwitch(Card switchCard) {
                SchnopsnLog.i("sendSwitch");
                // The given card is replaced by the matching card the logic finds with findMyCard
                // before the switch is played.
                gameLogic.playMove(new Transition(new Card(gameLogic.findMyCard(switchCard)), GameLogic.SWITCH, 0));
            }

            @Override
            public void showCards(Hand playerHand) {
                // nothing to do here
            }

            @Override
            public void foldCards(Hand playerHand) {
                // Folds using the opponent's hand held by the logic, whatever hand is passed in.
                dealerDelegate.foldMyHand(gameLogic.getYourHand());
            }

            @Override
            public void sendEndGame() {
                dealerDelegate.endGame();
            }

            @Override
            public void sendDouble(int value) {
                // nothing to do here
            }

            @Override
            public void initGame() {
                // initGame and initRound both call start and differ only in the new-game flag
                // passed on to initRound.
                start(true);
            }

            @Override
            public Hand getRestCards() {
                return gameLogic.getYourHand();
            }

            @Override
            public JSONObject getManagerGameState()
            {
                return gameLogic.getGameState();
            }

            @Override
            public void syncWithGameState(JSONObject stateMessage)
            {
                gameLogic.syncGameState(stateMessage);
            }

            @Override
            public boolean isRestore() {
                return false;
            }
        };

        // Debug actor: on roughly one frame in twenty it logs the scores kept by both the logic
        // and the dealer, plus the logic's stack card; it changes no state.
        actor = new Actor() {
            @Override
            public void act(float delta) {
                if (Math.random() < .05) {
                    SchnopsnLog.i("score " + gameLogic.getMyScore() + ", " + dealerDelegate.getMyScore());
                    SchnopsnLog.i("score " + gameLogic.getYourScore() + ", " + dealerDelegate.getYourScore());
                    SchnopsnLog.i("myCard " + gameLogic.getMyStackCard());
                }
            }
        };
    }

    /**
     * Reads the seat digit at offset 1 of an entry, so an entry starting "P1" gives 1; a null or
     * one-character entry, or a non-digit such as the '_' of "T_", gives -1.
     */
    public static long getSide(String action){
        try {
            return Long.parseLong(action.substring(1, 2));
        }
        catch (Exception e){
            return -1;
        }
    }

    /**
     * Returns the first play, bonus, close or switch entry, passing over entries of any other
     * kind; null if there is none, which getSide maps to -1.
     */
    private String getNextGameAction(){
        for (String action: actions) {
            if (action.startsWith("P") || action.startsWith("B") || action.startsWith("C") || action.startsWith("S")){
                return action;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose second character parses as the given seat; entries shorter
     * than two characters and non-digit seats are passed over, and null means no match.
     */
    private String getNextActionForPlayer(long player){
        try{
            for (String action: actions) {
                if (action.length() > 1) {
                    long side = -1;
                    try {
                        side = Long.parseLong(action.substring(1, 2));
                    } catch (Exception ignored) {
                    }
                    if (side == player){
                        return action;
                    }
                }

            }
        }
        catch (Exception e){
            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
        }
        return null;
    }

    /**
     * Deal entries hold two card codes at offsets 2-3 and 5-6, seat 0's card first; they are
     * reordered so the local player's card is passed first to giveStackCards.
     */
    private void checkDeal(){
        final String action = actions.get(0);
        if (action.startsWith("D")){
            final Card myStackCard = Card.cardfromShortcode(action.substring(2, 4));
            final Card yourStackCard = Card.cardfromShortcode(action.substring(5, 7));
            if (meIndex == 0){
                dealerDelegate.giveStackCards(myStackCard, yourStackCard);
            }
            else {
                dealerDelegate.giveStackCards(yourStackCard, myStackCard);
            }
            actions.remove(0);
        }
    }

    /**
     * Each branch removes index 0 rather than the given string, so the argument must be
     * actions.get(0). Entries hold a letter, a seat digit, and card codes from offset 3. Because
     * the branches test the first letter of one string, at most one of them runs.
     */
    private void performAction(String action){
        long side = -1;
        boolean sideOK = false;
        if (action.startsWith("P") || action.startsWith("B")){
            side = Long.parseLong(action.substring(1, 2));
            final Card myCard = Card.cardfromShortcode(action.substring(3, 5));
            SchnopsnLog.v("Playing "+myCard.getCardString()+ " Turn player is "+ gameLogic.getTurnPlayerKey());
            final Card yourCard;
            if (action.startsWith("B")) {
                yourCard = Card.cardfromShortcode(action.substring(6, 8));
            }
            else{
                yourCard = null;
            }
            // The card is tagged with the logic's current turn player, not with the recorded seat.
            myCard.setSide(gameLogic.getTurnPlayerKey());
            // Only on the opponent's turn is the card pushed into the game logic here; on the
            // local turn it goes only to the dealer.
            if (gameLogic.getTurnPlayerKey() == GameLogic.YOU) {
                playCard(myCard, yourCard);
            }
            dealerDelegate.playCard(myCard, yourCard);
            actions.remove(0);

        }

        if (action.startsWith("S")) {
            side = Long.parseLong(action.substring(1, 2));
            final Card yourCard = Card.cardfromShortcode(action.substring(3, 5));
            SchnopsnLog.v("Switching "+yourCard.getCardString()+ " Turn player is "+ gameLogic.getTurnPlayerKey());
            // The switch goes through playTransition, so the logic is updated first and then
            // dealerDelegate.switchCard is called.
            playTransition(new Transition(yourCard, GameLogic.SWITCH, 1));
            actions.remove(0);
        }

        if (action.startsWith("C")) {
            side = Long.parseLong(action.substring(1, 2));
            SchnopsnLog.v("Closing Hand  Turn player is "+ gameLogic.getTurnPlayerKey() + " Game Player is "+ side);
            // A close on the local player's turn uses CLOSE_ME_REPLAY, which playTransition routes
            // to closeStackMeReplay instead of closeStack.
            int move = GameLogic.CLOSE;
            if (gameLogic.getTurnPlayerKey() == GameLogic.ME){
                move = GameLogic.CLOSE_ME_REPLAY;
            }
            playTransition(new Transition(null, move, 1));
            actions.remove(0);
        }

        if (action.startsWith("F")) {
            side = Long.parseLong(action.substring(1, 2));
            SchnopsnLog.v("Folding Hand  Turn player is "+ gameLogic.getTurnPlayerKey()+ " Game Player is "+ side);
            // Fold entries only update the view, with a null hand in both calls; the logic is not
            // changed.
            if (side == meIndex) {
                dealerDelegate.foldMyHand(null);
            }
            else {
                dealerDelegate.foldYourHand(null);
            }
            actions.remove(0);
        }

        if (action.startsWith("G")) {
            side = Long.parseLong(action.substring(1, 2));
            // Seat of the other player: seat 1 gives 0 and seat 0 gives 1.
            long opponentSide = (side + 1) % 2;
            if (side == meIndex) {
                SchnopsnLog.v("I GIVE UP");
            }
            else {
                SchnopsnLog.v("OTHER GIVE UP");
            }
            actions.remove(0);
            int nexMove = NEXT_MOVE_NONE;
            // An answer entry directly after the give-up is dropped unread, so the look-ahead
            // below reaches the opponent's next entry.
            if (actions.size() > 0 && actions.get(0).startsWith("A")){
                // seems like the confirmation or confirm has been given. Trying to remove it
                actions.remove(0);
            }
            String nextAction = getNextActionForPlayer(opponentSide);
            SchnopsnLog.v("Next Action for continuing user is "+ nextAction);
            // A further give-up by the opponent clears the whole queue and sends NEXT_MOVE_GIVEUP;
            // any other entry sends NEXT_MOVE_COMPUTER; no entry leaves NEXT_MOVE_NONE.
            if (nextAction != null) {
                // 1 is give up, 2 is nop or confirm
                if (nextAction.startsWith("G")) {
                    nexMove = NEXT_MOVE_GIVEUP;
                    actions.clear();
                }
                else{
                    nexMove = NEXT_MOVE_COMPUTER;
                }
            }
            dealerDelegate.giveUpReplay(false, true, nexMove);
        }
        if (action.startsWith("A")){
            side = Long.parseLong(action.substring(1, 2));
            // The character at offset 3 is 'Y' for a confirmed answer; anything else counts as
            // declined.
            boolean confirm = action.substring(3, 4).equals("Y");
            actions.remove(0);
            // The look-ahead uses the answering seat itself: its next give-up yields
            // NEXT_MOVE_GIVEUP, any other entry NEXT_MOVE_COMPUTER, and none NEXT_MOVE_NONE.
            String nextAction = getNextActionForPlayer(side);
            SchnopsnLog.v("NA is "+ nextAction);
            int nexMove = NEXT_MOVE_COMPUTER;
            if (nextAction !=  null){
                // 1 is give up, 2 is nop or confirm
                if (nextAction.startsWith("G")) {
                    nexMove = NEXT_MOVE_GIVEUP;
                }
            }
            if (nextAction ==  null) {
                nexMove = NEXT_MOVE_NONE;
            }
            dealerDelegate.giveUpReplay(true, confirm, nexMove);
        }

        boolean isMyTurn = false;
        if (gameLogic.getTurnPlayerKey() == GameLogic.ME) {
            isMyTurn = true;
        }

        // Checks whether the recorded seat agrees with the logic's turn player; the result is only
        // logged and does not change the replay.
        if (side >= 0) {
            if(isMyTurn && side == meIndex || !isMyTurn && side != meIndex )
            {
                sideOK = true;
            }
        }


        SchnopsnLog.v("SideOK: " + sideOK + " Player:" + side + " myIndex:" + meIndex + " Me:" + isMyTurn);

    }

    /**
     * Applies a move to the game logic first, then mirrors it in the dealer view according to its
     * move key.
     */
    private void playTransition(Transition transition) {
        SchnopsnLog.i("playTransition " + transition);
        gameLogic.playMove(transition);
        Card card = new Card(transition.getCard());
        if (transition.getMoveKey() == GameLogic.PLAY_CARD) {
            dealerDelegate.playCard(card, null);
        }
        else if (transition.getMoveKey() == GameLogic.BONUS) {
            // For a bonus, the partner card is looked up in YOU's hand in the logic, after the
            // move has already been played.
            dealerDelegate.playCard(card, new Card(gameLogic.getSecondBonusCard(card, GameLogic.YOU)));
        }
        else if(transition.getMoveKey() == GameLogic.SWITCH) {
            dealerDelegate.switchCard();
        }
        else if (transition.getMoveKey() == GameLogic.CLOSE) {
            dealerDelegate.closeStack();
        }
        else if (transition.getMoveKey() == GameLogic.CLOSE_ME_REPLAY) {
            dealerDelegate.closeStackMeReplay();
        }
    }


    /**
     * Plays a card in the game logic, as a bonus move if a second card is given
     * @param myCard  The card played
     * @param yourCard The second bonus card, or null
     */
    public void playCard(Card myCard, Card yourCard) {
        // A null card is ignored and nothing reaches the logic.
        if (myCard != null) {
            SchnopsnLog.i("playCard " + myCard + ", " + yourCard);
            int moveKey = GameLogic.PLAY_CARD;
            // A second card marks the move as a bonus; only the first card goes into the
            // transition.
            if (yourCard != null) {
                moveKey = GameLogic.BONUS;
            }
            Transition transition = new Transition(myCard, moveKey, 0);
            gameLogic.playMove(transition);
        }
    }


    /**
     * Sets up a new round from the recorded trump and hands
     */
    @Override
    public void start(boolean isNewGame) {
        SchnopsnLog.i("start new round");

        // The logic is reset even when no entry remains, so initRound then receives the reset
        // state.
        gameLogic.resetGame();
        if (actions.size() > 0) {
            String startAction = actions.get(0);
            // Start entry layout: "T_", trump code at offsets 2-3, one separator, then two blocks
            // of five two-character codes split by one character, so the first block spans offsets
            // 5-14 and the second 16-25.
            if (startAction.startsWith("T_")) {
                final Card trumpCard = Card.cardfromShortcode(startAction.substring(2, 4));
                gameLogic.setTrump(trumpCard);
                // c chooses the owner of the first block: it goes to ME when meIndex is 0 and to
                // YOU otherwise, and c flips after each block, so with meIndex 1 the first block
                // becomes YOU's hand and the second ME's.
                int c= (meIndex == 0 ? 0 : 1);
                int a = 5;
                for (int i = 0 ; i < 2; i++){
                    final LinkedList<Card> hand = new LinkedList<>();
                    for (int j = 0 ; j < 5 ; j++) {
                        final Card card = Card.cardfromShortcode(startAction.substring(a, a+2));
                        hand.add(card);
                        SchnopsnLog.v("H:"+card.getCardString());
                        a += 2;
                    }
                    if (c == 0) {
                        gameLogic.setMyHand(hand);
                    }
                    else{
                        gameLogic.setYourHand(hand);
                    }
                    // Skips the single separator character between the two hand blocks.
                    a++;
                    c = (c+1) % 2;
                }
                actions.remove(0);

            }
            else {
                SchnopsnLog.v("PROBLEM - NOT STARTING WITH T - "+startAction);
            }
            // The leading player is the seat of the first play, bonus, close or switch entry; if
            // there is none, -1 matches neither seat 0 nor 1 and YOU leads.
            long whoStarts = getSide(getNextGameAction());
            SchnopsnLog.v("Start Player is "+whoStarts);
            if (whoStarts == meIndex) {
                gameLogic.setTurnPlayer(GameLogic.ME);
            } else {
                gameLogic.setTurnPlayer(GameLogic.YOU);
            }
        }


        // The view gets ME's hand, trump, whether ME leads, and YOU's hand; the fourth argument is
        // null here.
        dealerDelegate.initRound(
            gameLogic.getMyHand(),
            gameLogic.getTrump(),
            (gameLogic.getTurnPlayerKey() == GameLogic.ME),
            null,
            isNewGame,
            gameLogic.getYourHand());
    }

    @Override
    public void dispose() {
        super.dispose();
        SchnopsnLog.i("dispose GameManagerLocal");
    }

    public Actor getActor() {
        return actor;
    }

}
