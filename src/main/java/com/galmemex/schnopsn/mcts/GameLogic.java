/*
 * Simulates a two-player trick game on a 20-card deck. resetGame deals, getAllPossibleMoves lists
 * the Transitions open to a player, and playMove applies one: the first card of a trick is stored,
 * the second resolves it, and updateTurn then scores, refills hands from the stack and decides the
 * winner. playRandomPlayOut runs moves on a deep copy, chosen by a randomized heuristic, until
 * someone wins, and keeps only the final scores and winner. getRoundScore and getAiScore then rate
 * the position from a real result or that stored playout. Within a suit a lower rank beats a
 * higher one. getGameState and syncGameState save and restore the state as JSON.
 */
package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Holds one mutable game state. playMove and its helpers change hands, stack, trump and scores in
 * place, so searches must work on a copy.
 */
public class GameLogic{

    /**
     * Player keys. NONE also marks no winner, no closer and no starter yet.
     */
    public static int NONE = 0;
    public static int ME = 1;
    public static int YOU = 2;
    /**
     * Move keys carried by a Transition and dispatched in playMove. CLOSE_ME_REPLAY is handled the
     * same as CLOSE.
     */
    public static int PLAY_CARD = 0;
    public static int BONUS = 1;
    public static int SWITCH = 2;
    public static int CLOSE = 3;
    public static int CLOSE_ME_REPLAY = 4;

    private int turnPlayerKey;
    /**
     * Who led the previous deal. resetGame gives the lead to the other player.
     */
    private int starterKey = NONE;

    private LinkedList<Card> myHand;
    private LinkedList<Card> yourHand;
    /**
     * Undealt cards, not including trump. updateTurn draws from it in random order.
     */
    private LinkedList<Card> stack = new LinkedList<>();
    /**
     * Face-up card whose suit is trump. It is handed out as the very last draw, and
     * switchTrumpCard may change its rank.
     */
    private Card trump;
    /**
     * Cards drawn by each side in the last updateTurn, cleared when the next trick ends.
     */
    private Card myStackCard;
    private Card yourStackCard;
    private boolean isClosed;
    /**
     * Set once the last stack card and trump have been drawn. Together with isClosed it turns on
     * the follow rules of isColorDuty.
     */
    private boolean isStackEmpty;
    private int closeTeamKey;
    private int winTeamKey;
    private LinkedList<Card> myPlayedCards = new LinkedList<>();
    private LinkedList<Card> yourPlayedCards = new LinkedList<>();
    private LinkedList<Card> playedCards = new LinkedList<>();
    /**
     * Card led in the open trick, or null while the turn player is leading. Most legality and
     * priority checks branch on it.
     */
    private Card playCard;
    private int myScore;
    private int yourScore;
    /**
     * Both scores as they stood at closing. They are -1 after resetGame until someone closes.
     */
    private int myClosePoints;
    private int yourClosePoints;
    /**
     * Result of the last playRandomPlayOut, read by getRoundScore while winTeamKey is still NONE.
     */
    private int myScoreRandomGame;
    private int yourScoreRandomGame;
    private int winnerRandomGame;

    /**
     * Even odds for either player, from Math.random.
     */
    public void setRandomTurnPlayer(){
        if(Math.random() > .5){
            turnPlayerKey = ME;
        } else {
            turnPlayerKey = YOU;
        }
    }

    public void setTurnPlayer(int turnPlayerKey_tmp){
        turnPlayerKey = turnPlayerKey_tmp;
    }

    /**
     * Finds the partner of a bonus pair: for a rank 2 card, the rank 3 card of the same suit in
     * the given hand, and the reverse. Logs and returns null if no partner is held, which also
     * happens for any other rank.
     */
    public Card getSecondBonusCard(Card card, int playerKey){
        for(Card card2 : getHand(playerKey)){
            if(card2.getSuit() == card.getSuit()){
                if(card.getRank() == 2){
                    if(card2.getRank() == 3){
                        return card2;
                    }
                } else if(card.getRank() == 3){
                    if(card2.getRank() == 2){
                        return card2;
                    }
                }
            }
        }
        SchnopsnLog.iStrange("CANT FIND BONUS CARD");
        return null;
    }

    /**
     * Deals a fresh game from a newly shuffled deck and clears scores, table and close state.
     */
    public void resetGame(){
        LinkedList<Card> cardLinkedList = new LinkedList<>();

        // Four suits by five ranks, giving 20 distinct cards.
        for(int i = 0; i < 4; i++){
            for(int j = 0; j < 5; j++){
                cardLinkedList.add(new Card(j, i));
            }
        }
        Collections.shuffle(cardLinkedList);

        // The lead alternates between deals. On the first deal starterKey is NONE, so
        // turnPlayerKey is flipped instead; on a new object it is 0, which is not ME, so ME leads.
        if(starterKey == ME){
            turnPlayerKey = YOU;
        } else if(starterKey == YOU){
            turnPlayerKey = ME;
        } else {
            if(turnPlayerKey == ME){
                turnPlayerKey = YOU;
            } else {
                turnPlayerKey = ME;
            }
        }
        starterKey = turnPlayerKey;
        // Five cards each. Indices 10 to 18 form the nine-card stack and index 19 becomes trump,
        // so trump is not in the stack.
        myHand = new LinkedList<Card>(cardLinkedList.subList(0, 5));
        yourHand = new LinkedList<Card>(cardLinkedList.subList(5, 10));
        stack = new LinkedList<>(cardLinkedList.subList(10, cardLinkedList.size() - 1));
        playedCards = new LinkedList<>();
        trump = cardLinkedList.getLast();

        isClosed = false;
        isStackEmpty = false;
        myScore = 0;
        yourScore = 0;
        winTeamKey = NONE;
        closeTeamKey = NONE;
        playCard = null;
        // -1 marks that nobody has closed. getWinningPoints tests for this value.
        myClosePoints = -1;
        yourClosePoints = -1;
    }

    /**
     * Copies every card, so a playout can change hands, stack and trump without touching this
     * state. starterKey and the last playout results are not carried over, so the copy holds NONE
     * and zeros for them.
     */
    public GameLogic copyGameLogic(){
        GameLogic newGame = new GameLogic();
        newGame.setTurnPlayerKey(turnPlayerKey);
        newGame.setMyHand(copyCards(myHand));
        newGame.setYourHand(copyCards(yourHand));
        newGame.setStack(copyCards(stack));
        newGame.setTrump(new Card(trump));
        newGame.setMyScore(myScore);
        newGame.setYourScore(yourScore);
        newGame.setClosed(isClosed);
        newGame.setCloseTeamKey(closeTeamKey);
        newGame.setStackEmpty(isStackEmpty);
        newGame.setWinTeamKey(winTeamKey);
        newGame.setPlayedCards(copyCards(playedCards));
        newGame.myClosePoints = myClosePoints;
        newGame.yourClosePoints = yourClosePoints;
        // With no open trick, playCard stays null in the copy.
        if(playCard != null){
            newGame.setPlayCard(new Card(playCard));
        }
        return newGame;
    }

    public LinkedList<Card> copyCards(LinkedList<Card> cards){
        LinkedList<Card> newCards = new LinkedList<>();
        for(Card card : cards){
            newCards.add(new Card(card));
        }
        return newCards;
    }

    /**
     * Plays the top-priority move for whoever is to move. The 10% boost in getPriorityPlayCard and
     * the shuffle in getBestHeuristicTransition make it vary between calls. With no move, null is
     * passed and playMove does nothing.
     */
    public void playRandomMove(){
        Transition transition = getBestHeuristicTransition(turnPlayerKey);
        playMove(transition);
    }

    /**
     * Swaps ranks in place instead of swapping Card objects. The hand's trump-suit rank 4 card
     * takes trump's rank, and trump becomes rank 4; with trump at rank 1, the hand card becomes
     * rank 1. Does nothing if the hand lacks that card.
     */
    public void switchTrumpCard(int playerKey){
        LinkedList<Card> hand = getHand(playerKey);
        for(Card card : hand){
            if(card.getSuit() == trump.getSuit()){
                if(card.getRank() == 4){
                    card.setRank(trump.getRank());
                    trump.setRank(4);
                    return;
                }
            }
        }
    }

    /**
     * Any key other than ME, NONE included, yields YOU's hand.
     */
    public LinkedList<Card> getHand(int playerKey){
        if(playerKey == ME){
            return myHand;
        }
        return yourHand;
    }

    public LinkedList<Transition> getAllPossibleMoves(){
        return getAllPossibleMoves(turnPlayerKey);
    }

    /**
     * SWITCH and BONUS get priority 100, above any plain card play (at most 33) unless a card drew
     * the random 1000. CLOSE at 0 is never the top choice while the hand holds a card, since
     * leading allows every card. SWITCH and BONUS carry the card that triggers them.
     */
    public LinkedList<Transition> getAllPossibleMoves(int playerKey){
        LinkedList<Transition> possibleMoves = new LinkedList<>();
        LinkedList<Card> hand = getHand(playerKey);

        if(isCloseAllowed()){
            possibleMoves.add(new Transition(null, CLOSE, 0));
        }

        for(Card card : hand){
            if(isCardAllowed(card, playerKey)){
                possibleMoves.add(new Transition(card, PLAY_CARD, getPriorityPlayCard(card, playerKey)));
                if(isSwitchCard(card)){
                    possibleMoves.add(new Transition(card, SWITCH, 100));
                }
                if(isBonusCard(card, playerKey)){
                    possibleMoves.add(new Transition(card, BONUS, 100));
                }
            }
        }

        return possibleMoves;
    }

    /**
     * The shuffle breaks ties at random, because the strict comparison keeps the first of several
     * equal priorities. Returns null when no move exists.
     */
    public Transition getBestHeuristicTransition(int playerKey){
        Transition highestTransition = null;
        if(AI.IS_DEBUG_LOG){
            SchnopsnLog.i("isClosed = " + isClosed + ", isStack empty " + isStackEmpty);
        }
        LinkedList<Transition> possibleMoves = getAllPossibleMoves(playerKey);
        Collections.shuffle(possibleMoves);
        for(Transition transition : possibleMoves){
            if(AI.IS_DEBUG_LOG){
                SchnopsnLog.i("heuristic = " + transition);
            }
            if(highestTransition == null || transition.getPriority() > highestTransition.getPriority()){
                highestTransition = transition;
            }
        }

        return highestTransition;
    }

    /**
     * Higher means more attractive. With 10% odds any card, for either player, gets 1000 and wins
     * outright. Bonus cards get 0, so the BONUS move at 100 is taken instead of a plain play.
     * Otherwise a lead favors weaker, higher-rank, non-trump cards. A reply favors beating the
     * lead in suit (rank + 30), then trumping a non-trump lead of rank 0 or 1 (rank + 20).
     * Example: against a non-trump rank 1 lead, a same-suit rank 0 scores 30, a trump rank 3
     * scores 23 and an off-suit non-trump rank 4 scores 14.
     */
    public int getPriorityPlayCard(Card card, int playerKey){
        if(playerKey == YOU){
            if(Math.random() < .1f){
                return 1000;
            }
        } else {
            if(Math.random() < .1f){
                return 1000;
            }
        }

        if(isBonusCard(card, playerKey)){
            return 0;
        }

        int trumpPenalty = 0;
        if(card.getSuit() == trump.getSuit()){
            trumpPenalty = -2;
        }

        if(playCard == null){
            // Under follow rules a rank 0 lead scores 15, above any other lead's score, which is
            // at most 4 + 10.
            if(isColorDuty()){
                if(card.getRank() == 0){
                    return 5 + 10;
                }
            }
            return card.getRank() + 10 + trumpPenalty;
        } else {
            if(playCard.getSuit() != trump.getSuit()){
                if(playCard.getRank() <= 1){
                    if(card.getSuit() == trump.getSuit()){
                        return card.getRank() + 20;
                    }
                }

                if(playCard.getSuit() == card.getSuit()){
                    if(card.getRank() < playCard.getRank()){
                        return card.getRank() + 30;
                    }
                }
            } else {
                // Against a trump lead of rank 1 only the trump rank 0 can win, so that card alone
                // gets 20.
                if(playCard.getRank() == 1){
                    if(card.getSuit() == trump.getSuit()){
                        if(card.getRank() == 0){
                            return 20;
                        }
                    }
                }
            }

            return card.getRank() + 10 + trumpPenalty;
        }
    }

    /**
     * Closing is possible only before a card is led, once per game, and while cards remain to
     * draw.
     */
    public boolean isCloseAllowed(){
        if(isClosed || playCard != null || isStackEmpty){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any card is allowed when leading or before follow rules apply. Under them the reply must be
     * a same-suit card that beats the lead if the hand has one, else any same-suit card, else a
     * trump, else anything.
     */
    public boolean isCardAllowed(Card card, int playerKey){
        if(playCard == null){
            return true;
        }

        if(!isColorDuty()){
            return true;
        } else {
            //returnes if duty matches card to play
            LinkedList<Card> aceCards = new LinkedList<>();
            LinkedList<Card> colorCards = new LinkedList<>();
            LinkedList<Card> trumpCards = new LinkedList<>();
            for(Card card2 : getHand(playerKey)){
                if(card2.getSuit() == trump.getSuit()){
                    trumpCards.add(card2);
                }
                if(card2.getSuit() == playCard.getSuit()){
                    // Same-suit cards of lower rank, that is, those that would win the trick.
                    if(card2.getRank() < playCard.getRank()){
                        aceCards.add(card2);
                    }
                    colorCards.add(card2);
                }
            }
            if(colorCards.size() == 0){
                if(trumpCards.size() == 0){
                    return true;
                } else {
                    //check if your have trump
                    if(card.getSuit() == trump.getSuit()){
                        return true;
                    }
                }
            } else {
                if(aceCards.size() != 0){
                    return aceCards.contains(card);
                } else {
                    return colorCards.contains(card);
                }
            }
        }

        // Reached only when the hand lacks the led suit and holds a trump, but this card is not
        // one.
        return false;
    }

    /**
     * Only the leader can announce. True when the card is rank 2 or 3 and the same hand holds the
     * other of those ranks in that suit.
     */
    public boolean isBonusCard(Card card, int playerKey){
        if(playCard != null){
            return false;
        } else if(card.getRank() == 2 || card.getRank() == 3){
            LinkedList<Card> hand = getHand(playerKey);
            for(Card card2 : hand){
                if(card2.getSuit() == card.getSuit()){
                    if(card2.getRank() == 3){
                        if(card.getRank() == 2){
                            return true;
                        }
                    } else if(card2.getRank() == 2){
                        if(card.getRank() == 3){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Allowed only for the trump-suit rank 4 card, while drawing continues and when leading. Once
     * trump itself is rank 4 after a switch, no further switch is offered.
     */
    public boolean isSwitchCard(Card card){
        if(isClosed || isStackEmpty){
            return false;
        } else if(playCard != null){
            return false;
        } else if(trump.getRank() == 4){
            return false;
        } else {
            return card.getSuit() == trump.getSuit() && card.getRank() == 4;
        }
    }

    /**
     * Runs on a copy, so this state stays as it is and only the three result fields are written.
     * The loop ends when checkEndGame or updateTurn sets a winner.
     */
    public void playRandomPlayOut(){
        GameLogic playLogic = copyGameLogic();
        while(playLogic.getWinTeamKey() == NONE){
            playLogic.playRandomMove();
        }

        myScoreRandomGame = playLogic.getMyScore();
        yourScoreRandomGame = playLogic.getYourScore();
        winnerRandomGame = playLogic.getWinTeamKey();

        if(AI.IS_DEBUG_LOG){
            SchnopsnLog.i("myScoreRandomGame " + myScoreRandomGame);
            SchnopsnLog.i("yourScoreRandomGame" + yourScoreRandomGame);
            SchnopsnLog.i("winnerRandomGame = " + winnerRandomGame);
        }
    }

    /**
     * Applies the move for turnPlayerKey. CLOSE and SWITCH leave the turn with the same player,
     * who still leads. PLAY_CARD and BONUS remove the card from the hand. The first card of a
     * trick is only stored and passes the turn; the second resolves the trick.
     */
    public void playMove(Transition transition){
        int playerKey = turnPlayerKey;
        if(transition != null){
            Card card = transition.getCard();
            int moveKey = transition.getMoveKey();

            if(moveKey == CLOSE || moveKey == CLOSE_ME_REPLAY){
                isClosed = true;
                closeTeamKey = playerKey;
                // Snapshot of both scores at closing, used later by getRoundScore for the points.
                myClosePoints = getMyScore();
                yourClosePoints = getYourScore();
            } else if(moveKey == SWITCH){
                switchTrumpCard(playerKey);
            } else {
                if(moveKey == PLAY_CARD || moveKey == BONUS){
                    removeCardFromHand(card, playerKey);
                }

                if(moveKey == BONUS){
                    addBonus(card.getSuit());
                }

                // A bonus can reach 66 and end the game before the card is placed on the table.
                if(winTeamKey != NONE){
                    return;
                }

                if(playCard == null){
                    playCard = card;
                    turnPlayerKey = getOtherTeam(turnPlayerKey);
                } else {
                    // playerKey is the replier here. The replier takes the trick by beating the
                    // lead in its suit or by trumping a non-trump lead; otherwise the leader takes
                    // it. Example: trump suit 2, lead suit 0 rank 1, reply suit 2 rank 3. canWin
                    // is false, but the reply trumps, so the replier wins.
                    boolean canWin = false;
                    if(playCard.getSuit() == card.getSuit()){
                        if(card.getRank() < playCard.getRank()){
                            canWin = true;
                        }
                    }

                    if(!(canWin) && (playCard.getSuit() == trump.getSuit() || card.getSuit() != trump.getSuit())){
                        playerKey = getOtherTeam(playerKey);
                    }

                    // The card points of both cards go to the trick winner alone.
                    int addScore = card.getScore() + playCard.getScore();
                    if(playerKey == ME){
                        myScore += addScore;
                    } else {
                        yourScore += addScore;
                    }

                    if(myHand.size() != yourHand.size()){
                        SchnopsnLog.i("PROBLEM " + myHand.size() + " - " + yourHand.size());
                    }

                    // playedCards gets the reply first, then the lead.
                    playedCards.add(new Card(card));
                    playedCards.add(new Card(playCard));
                    updateTurn(playerKey);
                }
            }
        }
    }

    /**
     * Rates a result for the given player in the range 0 to 6. At most one of the two round scores
     * is nonzero, so winning 2 gives 2 - 0 + 3 = 5 and losing 3 gives 0 - 3 + 3 = 0.
     */
    public int getAiScore(int playerKey){
        int otherKey = getOtherTeam(playerKey);
        int myScore = getRoundScore(playerKey);
        int yourScore = getRoundScore(otherKey);
        int differenceScore = myScore - yourScore + 3;
        if(differenceScore < 0){
            return 0;
        } else {
            return differenceScore;
        }
    }

    /**
     * The winner's points depend on the loser's score: 0 gives 3, under 33 gives 2, otherwise 1,
     * and the loser gets 0. A closed game uses the scores taken at closing, and a failed close
     * gives its opponent 3, or 2 if he had points then. An unfinished game uses the last
     * playRandomPlayOut.
     */
    public int getRoundScore(int playerKey){
        // score is the opponent's tally. It comes from the closing snapshot if closed, else from
        // the last playout while no winner is set, else from the live score.
        int score;
        if(playerKey == ME){
            //the winner's points depend on the opponent's score
            if(isClosed){
                score = yourClosePoints;
            } else if(winTeamKey == NONE){
                score = yourScoreRandomGame;
            } else {
                score = yourScore;
            }
        } else {
            if(isClosed){
                score = myClosePoints;
            } else if(winTeamKey == NONE){
                score = myScoreRandomGame;
            } else {
                score = myScore;
            }
        }

        // Without a real winner the last playout decides. Before any playRandomPlayOut,
        // winnerRandomGame is 0, which is NONE, so both players get 0.
        int mWinTeamKey;
        if(winTeamKey == NONE){
            mWinTeamKey = winnerRandomGame;
        } else {
            mWinTeamKey = winTeamKey;
        }
        if(mWinTeamKey == playerKey){
            // Example: YOU closed and ME wins; ME had 0 points at closing, so ME gets 3, while
            // with 24 points then ME gets 2.
            if(isClosed && closeTeamKey != playerKey){
                return (playerKey == ME ? myClosePoints : yourClosePoints) == 0 ? 3 : 2;
            }
            if(score == 0){
                return 3;
            } else if(score < 33){
                return 2;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Ends a trick won by winKey. It clears the table and checks for 66. If nobody has won, it
     * either decides the game on empty hands or refills both hands and gives winKey the lead.
     */
    public void updateTurn(int winKey){
        myStackCard = null;
        yourStackCard = null;
        playCard = null;
        checkEndGame();
        if(winTeamKey == NONE){
            // Only myHand is tested. The last trick wins the game unless someone closed, in which
            // case the side that did not close wins.
            if(myHand.size() == 0){
                if(isClosed){
                    if(closeTeamKey == ME){
                        winTeamKey = YOU;
                    } else {
                        winTeamKey = ME;
                    }
                } else {
                    if(winKey == ME){
                        winTeamKey = ME;
                    } else {
                        winTeamKey = YOU;
                    }
                }
            } else {
                if(!isClosed && stack.size() != 0){
                    // The stack is reshuffled before every draw, so draws ignore its stored order.
                    Collections.shuffle(stack);
                    Card myNewCard = stack.poll();

                    Card yourNewCard;
                    // The nine-card stack runs out on the fifth draw: the winner takes its last
                    // card and the loser gets trump, and isStackEmpty turns on the follow rules.
                    if(stack.size() == 0){
                        isStackEmpty = true;
                        yourNewCard = trump;
                    } else {
                        yourNewCard = stack.poll();
                    }

                    // The trick winner takes the first card drawn.
                    if(winKey == ME){
                        myStackCard = myNewCard;
                        yourStackCard = yourNewCard;
                        myHand.add(myNewCard);
                        yourHand.add(yourNewCard);
                    } else {
                        myStackCard = yourNewCard;
                        yourStackCard = myNewCard;
                        myHand.add(yourNewCard);
                        yourHand.add(myNewCard);
                    }
                }
                turnPlayerKey = winKey;
            }
        }
    }

    /**
     * An announcement is worth 20, or 40 in the trump suit. It is credited to the turn player, who
     * is the announcer because only a leader can hold a bonus card.
     */
    public void addBonus(int suit){
        int points = 20;
        if(suit == trump.getSuit()){
            points = 40;
        }
        if(turnPlayerKey == ME){
            myScore += points;
        } else {
            yourScore += points;
        }
        checkEndGame();
    }

    /**
     * YOU is checked last, so if both reach 66 at once YOU wins. A winner already set is never
     * cleared here.
     */
    public void checkEndGame(){
        if(myScore >= 66){
            winTeamKey = ME;
        }
        if(yourScore >= 66){
            winTeamKey = YOU;
        }
    }

    /**
     * Matches by suit and rank rather than by object, so a copy of a hand card works. With
     * duplicates the last match is removed. Logs and leaves the hand as it is if nothing matches
     * or card is null.
     */
    public void removeCardFromHand(Card card, int playerKey){
        LinkedList<Card> hand = getHand(playerKey);
        int index = -1;
        for(int i = 0; i < hand.size(); i++){
            if(hand.get(i) != null && card != null){
                if(hand.get(i).getSuit() == card.getSuit()){
                    if(hand.get(i).getRank() == card.getRank()){
                        index = i;
                    }
                }
            }
        }
        if(index == -1){
            SchnopsnLog.i("PROBLEM CARD NOT FOUND");
        } else {
            hand.remove(index);
        }
    }

    /**
     * NONE maps to ME.
     */
    public int getOtherTeam(int playerKey){
        if(playerKey == ME){
            return YOU;
        }
        return ME;
    }

    /**
     * Static form of the follow rules in isCardAllowed, for a Hand. It tries each tier in turn and
     * returns the first that is not empty, ending with the whole hand.
     */
    public static LinkedList<Card> getAllowedCards(Hand hand,
                                                   int playSuit,
                                                   int playRank,
                                                   int trumpSuit){
        LinkedList<Card> cards;

        //getting playSuit cards that beat the played card
        cards = getAllowedCardsDepth(hand, playSuit, playRank, trumpSuit, 3);
        if(!cards.isEmpty()){
            return cards;
        }

        //getting playSuit
        cards = getAllowedCardsDepth(hand, playSuit, playRank, trumpSuit, 2);
        if(!cards.isEmpty()){
            return cards;
        }

        //getting trump
        cards = getAllowedCardsDepth(hand, playSuit, playRank, trumpSuit, 1);
        if(!cards.isEmpty()){
            return cards;
        }

        //getting everything
        cards = getAllowedCardsDepth(hand, playSuit, playRank, trumpSuit, 0);
        return cards;
    }

    /**
     * depthIndex picks the filter: 0 all cards, 1 the trump suit, 2 the led suit, 3 led-suit cards
     * ranked below playRank. Any other value gives an empty list.
     */
    public static LinkedList<Card> getAllowedCardsDepth(Hand hand,
                                                        int playSuit,
                                                        int playRank,
                                                        int trumpSuit,
                                                        int depthIndex){
        LinkedList<Card> cards = new LinkedList<>();
        for(Card card : hand.getCards()){
            if(depthIndex == 0){
                cards.add(card);
            } else if(depthIndex == 1){
                //return cards with trump color
                if(card.getSuit() == trumpSuit){
                    cards.add(card);
                }
            } else if(depthIndex == 2){
                if(card.getSuit() == playSuit){
                    cards.add(card);
                }
            } else if(depthIndex == 3){
                if(card.getSuit() == playSuit){
                    if(card.getRank() < playRank){
                        cards.add(card);
                    }
                }
            }
        }
        return cards;
    }

    /**
     * Prints YOU's hand on top, then the led card, trump and closed flag, then ME's hand and both
     * scores.
     */
    public void printGameState(){
        SchnopsnLog.i("------------------------------------");
        SchnopsnLog.i(getHand(YOU).toString());
        SchnopsnLog.i("");
        SchnopsnLog.i("   " + playCard + "        " + trump + "  " + isClosed);
        SchnopsnLog.i("");
        SchnopsnLog.i(getHand(ME).toString());
        SchnopsnLog.i("myScore = " + myScore + ", yourScore " + yourScore);
        SchnopsnLog.i("------------------------------------");
    }

    /**
     * Value equality on rank and suit, used when card objects differ, as after copyCards or
     * syncGameState.
     */
    public static boolean isEqual(Card wantedCard, Card myCard){
        return wantedCard.getRank() == myCard.getRank() && wantedCard.getSuit() == myCard.getSuit();
    }

    public int getTurnPlayerKey(){
        return turnPlayerKey;
    }

    public int getWinTeamKey(){
        return winTeamKey;
    }

    /**
     * Returns the instance held in myHand, not wantedCard, so later changes or removals act on the
     * hand's own object. If nothing matches, it logs the whole state and returns null.
     */
    public Card findMyCard(Card wantedCard){
        for(Card myCard : myHand){
            if(isEqual(wantedCard, myCard)){
                return myCard;
            }
        }
        SchnopsnLog.i("can not find card " + wantedCard);
        printGameState();
        SchnopsnLog.iStrange("card not found " + wantedCard);
        return null;
    }

    public Hand getMyHand(){
        Hand hand = new Hand();
        hand.setCards(getHand(ME));
        return hand;
    }

    public Hand getYourHand(){
        Hand hand = new Hand();
        hand.setCards(getHand(YOU));
        return hand;
    }

    /**
     * Returns the live list, so changes to it change this game.
     */
    public LinkedList<Card> getMyCardList(){
        return myHand;
    }

    public Card getTrump(){
        return trump;
    }

    /**
     * Keeps the given list as is. copyGameLogic passes freshly copied lists.
     */
    public void setMyHand(LinkedList<Card> hand){
        myHand = hand;
    }

    public void setYourHand(LinkedList<Card> hand){
        yourHand = hand;
    }

    public LinkedList<Card> getStack(){
        return stack;
    }

    public void setStack(LinkedList<Card> stack){
        this.stack = stack;
    }

    public void setPlayCard(Card playCard){
        this.playCard = playCard;
    }

    public void setTrump(Card trump){
        this.trump = trump;
    }

    public void setTurnPlayerKey(int turnPlayerKey){
        this.turnPlayerKey = turnPlayerKey;
    }

    public void setWinTeamKey(int winTeamKey){
        this.winTeamKey = winTeamKey;
    }

    public void setClosed(boolean isClosed){
        this.isClosed = isClosed;
    }

    public int getMyScore(){
        return myScore;
    }

    public void setMyScore(int myScore){
        this.myScore = myScore;
    }

    public int getYourScore(){
        return yourScore;
    }

    public void setYourScore(int yourScore){
        this.yourScore = yourScore;
    }

    public Card getMyStackCard(){
        return myStackCard;
    }

    public void setCloseTeamKey(int closeTeamKey){
        this.closeTeamKey = closeTeamKey;
    }

    /**
     * Follow rules start once the game is closed or nothing is left to draw.
     */
    public boolean isColorDuty(){
        return isClosed || isStackEmpty;
    }

    public void setStackEmpty(boolean stackEmpty){
        isStackEmpty = stackEmpty;
    }

    public void setPlayedCards(LinkedList<Card> playedCards){
        this.playedCards = playedCards;
    }

    /**
     * Stack, played cards and the led card are written in their toString form. playCard is left
     * out when no trick is open, and the playout results are not saved.
     */
    public JSONObject getGameState(){
        JSONObject gameState = new JSONObject();

        gameState.put("turnPlayerKey", turnPlayerKey);
        gameState.put("myHand", getMyHand().getHandJson());
        gameState.put("yourHand", getYourHand().getHandJson());
        JSONArray stack_json = new JSONArray();
        for(Card card : stack){
            stack_json.put(card.toString());
        }
        gameState.put("stack", stack_json);
        gameState.put("turnPlayerKey", turnPlayerKey);
        gameState.put("trump", trump);
        gameState.put("myScore", myScore);
        gameState.put("yourScore", yourScore);
        gameState.put("isClosed", isClosed);
        gameState.put("closeTeamKey", closeTeamKey);
        gameState.put("isStackEmpty", isStackEmpty);
        gameState.put("winTeamKey", winTeamKey);
        JSONArray playedCards_json = new JSONArray();
        for(Card card : playedCards){
            playedCards_json.put(card.toString());
        }
        gameState.put("playedCards", playedCards_json);
        if(playCard != null){
            gameState.put("playCard", playCard.toString());
        }
        gameState.put("starterKey", starterKey);
        gameState.put("myClosePoints", myClosePoints);
        gameState.put("yourClosePoints", yourClosePoints);

        return gameState;
    }

    /**
     * Restores the fields written by getGameState.
     */
    public void syncGameState(JSONObject gameState){
        turnPlayerKey = gameState.getInt("turnPlayerKey");
        // Hands are rebuilt through Hand from the arrays written by getHandJson.
        myHand = new Hand(gameState.getJSONArray("myHand")).getCards();
        yourHand = new Hand(gameState.getJSONArray("yourHand")).getCards();

        JSONArray stack_json = gameState.getJSONArray("stack");
        stack = new LinkedList<>();
        for(int i = 0; i < stack_json.length(); i++){
            stack.add(new Card(stack_json.getString(i)));
        }

        trump = new Card(gameState.getString("trump"));
        myScore = gameState.getInt("myScore");
        yourScore = gameState.getInt("yourScore");
        isClosed = gameState.getBoolean("isClosed");
        closeTeamKey = gameState.getInt("closeTeamKey");
        isStackEmpty = gameState.getBoolean("isStackEmpty");
        winTeamKey = gameState.getInt("winTeamKey");
        JSONArray playedCards_json = gameState.getJSONArray("playedCards");
        playedCards = new LinkedList<>();
        for(int i = 0; i < playedCards_json.length(); i++){
            playedCards.add(new Card(playedCards_json.getString(i)));
        }
        // A missing playCard key means no trick is open.
        if(gameState.has("playCard")){
            playCard = new Card(gameState.getString("playCard"));
        } else {
            playCard = null;
        }
        starterKey = gameState.getInt("starterKey");
        myClosePoints = gameState.getInt("myClosePoints");
        yourClosePoints = gameState.getInt("yourClosePoints");
    }

    /**
     * Points for a winner, where -1 in either close argument means there is no close snapshot. A
     * set yourClosePoints gives 3 if it is 0, else 2. Otherwise myClosePoints, or myScore if that
     * is also -1, gives 3 for 0, 2 below 33, else 1. Example: (50, -1, -1) gives 1, and (10, -1,
     * 40) gives 2.
     */
    public static int getWinningPoints(int myScore, int myClosePoints, int yourClosePoints){
        if(yourClosePoints != -1){
            if(yourClosePoints == 0){
                return 3;
            } else {
                return 2;
            }
        } else if(myClosePoints != -1){
            if(myClosePoints == 0){
                return 3;
            } else if(myClosePoints < 33){
                return 2;
            } else {
                return 1;
            }
        } else {
            if(myScore == 0){
                return 3;
            } else if(myScore < 33){
                return 2;
            } else {
                return 1;
            }
        }
    }
}
