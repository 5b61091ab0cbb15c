/*
 * Connects a networked Schnopsn game between the UI and the server messaging singletons. Moves
 * from the UI arrive through the anonymous gameMangerDelegate. It pushes the current hand and
 * scores with updateInfoForServer, then sends the move through MessageManager. Server actions are
 * read every frame by waitActor.act, which polls about every 0.2 seconds and handles side actions
 * (chat, pause, stake, friend, AI and end-of-game events) on the spot. It passes at most one
 * gameplay action per frame to dealerDelegate. The readyForAction flag, cleared by most dispatched
 * actions and set again by the UI's actionDone call, keeps gameplay actions from overlapping.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.communication.GameAction;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

/**
 * The GameManager for all server game instances.
 */
public class GameManagerServer extends GameManager {

    /**
     * Taken from the payload's startPlayer flag in initNewRound and passed on to
     * dealerDelegate.initRound.
     */
    private boolean isMyTurn;
    /**
     * Parsed from the payload's hand array in initNewRound; it is the hand the round starts with.
     */
    private Hand myInitHand;
    /**
     * Holds the fresh new-game payload found during the queue scan, so the forced new-deck step at
     * the end of the same act call can start the round with it.
     */
    private JSONObject newGamePayload;
    private Card trumpInit;
    /**
     * Starts false, so no gameplay action is popped from the server queue until the UI has called
     * actionDone at least once.
     */
    private boolean readyForAction = false; // mark if the app is ready to process a new action on the action queue

    /**
     * Side actions handled during the scan are collected here and removed from the server queue
     * after the loop, because removing from the LinkedList inside its own for-each would throw
     * ConcurrentModificationException.
     */
    private final LinkedList<GameAction> removeQueue = new LinkedList<>(); // equeue posible "done" actions
    /**
     * While true, the dispatch step is skipped and fastPoll is told the game is paused; it is set
     * by incoming pause actions and cleared by endPause or a pause-end action.
     */
    private boolean isPause = false;

    /**
     * Set to false in the constructor and afterwards only written to the log in actionDone.
     */
    private boolean isOffline = true;
    /**
     * Stays false until a state-sync (190) or new-game (10) action is seen, so side actions queued
     * before that are left in the queue.
     */
    private boolean isInit = false;

    /**
     * isReconnect is captured by the delegate's isRestore, so the UI can tell a restored round
     * from a fresh one.
     */
    public GameManagerServer(boolean isReconnect) {
        if (isReconnect) {
            SchnopsnLog.i("send reconnect");
            // The local queue is emptied before the state request, so actions received before the
            // reconnect are not replayed on top of the synced state.
            MessageReceiver.getInstance().clearGameActionQueue(); // we dont need the old stuff now.
            MessageManager.getInstance().sendBummerlState("RECONNECT_SERVER");
        }

        // Cleared whether or not this is a reconnect.
        isOffline = false;


        // this defines the downstream-data (from UI to server)
        gameMangerDelegate = new GameMangerDelegate() {

            // Here getManagerGameState, initGame, initRound, syncWithGameState and getMyStackCard
            // do no work, because round setup comes from server actions read in waitActor.act.
            @Override
            public JSONObject getManagerGameState() {
                return null;
            }

            @Override
            public void initGame() {

            }

            @Override
            public void initRound() {

            }

            @Override
            public void syncWithGameState(JSONObject gameState) {

            }

            @Override
            public void getMyStackCard() {
            }

            // A null card sends nothing but still pushes hand and scores; the add flag is true
            // when a partner card (cardType) comes with the card. With endBonus set, dispatch
            // stops until the UI calls actionDone again.
            @Override
            public void getYourPlayCard(Card card, Card cardType, boolean endBonus) {
                SchnopsnLog.i("send my card " + card + " - " + cardType + ", version " + SchnopsnSettingsData.getInstance().getVersionNumber() + ", my_name = " + MessageReceiver.getInstance().getMyUser().getName());
                // Like the other outgoing methods, the server copy of hand and scores is refreshed
                // before the move is sent.
                updateInfoForServer();

                if (endBonus) {
                    readyForAction = false;
                    SchnopsnLog.i("is bonus end");
                }

                if (card != null) {
                    boolean add = cardType != null;
                    MessageManager.getInstance().sendCard(card.getCardString(), add);
                }

            }

            // playedCard must not be null, since getCardString is called on it; the card goes out
            // with the add flag false.
            @Override
            public void sendMyPlayCard(Card playedCard) {
                updateInfoForServer();

                MessageManager.getInstance().sendCard(playedCard.getCardString(), false);
            }


            @Override
            public void sendDouble(int percentage) {
                updateInfoForServer();

                MessageManager.getInstance().sendDoubleStakeRequest(percentage);
            }

            @Override
            public void sendCloseStack() {
                updateInfoForServer();

                MessageManager.getInstance().sendZudrehen();
            }

            @Override
            public void sendSwitch(Card card) {
                updateInfoForServer();

                MessageManager.getInstance().sendTausch();
            }

            // The hand is stored in MessageManager before the show message is sent.
            @Override
            public void showCards(Hand hand) {
                updateInfoForServer();

                MessageManager.getInstance().setMyHand(hand.getHandJson());
                MessageManager.getInstance().sendShowHand();
            }

            // As with showCards, the hand to fold is stored before the fold message goes out.
            @Override
            public void foldCards(Hand hand) {
                SchnopsnLog.i("I fold cards");

                updateInfoForServer();

                MessageManager.getInstance().setMyHand(hand.getHandJson());
                MessageManager.getInstance().sendFold();

            }

            @Override
            public void startPause() {
                updateInfoForServer();

                // isPause is not set here; it turns true only when a pause-start (90) or
                // pause-success (110) action comes back from the server.
                MessageManager.getInstance().sendPause(true, false);

            }

            @Override
            public void endPause() {
                SchnopsnLog.i("send end pause");
                updateInfoForServer();

                MessageManager.getInstance().sendPause(false, false);
                // Cleared at once, so the next frame can dispatch again without waiting for a
                // server reply.
                isPause = false;
            }
            // With cancelLastHistory the last queued action is trimmed first; setting
            // readyForAction then lets the next frame pop one gameplay action.
            @Override
            public void actionDone(String action, boolean cancelLastHistory) {
                SchnopsnLog.i("ACTION DONE " + action + ", is offline = " + isOffline);

                if (cancelLastHistory) {
                    // remove last created History-Action
                    MessageReceiver.getInstance().trimGameActionQueue();
                }

                updateInfoForServer();

                readyForAction = true;

            }

            @Override
            public void sendEndGame() {
                updateInfoForServer();

                // Clears the stored hand that updateInfoForServer set just before.
                MessageManager.getInstance().setMyHand(null);
            }

            @Override
            public Hand getRestCards() {
                return null;
            }

            @Override
            public boolean isRestore() {
                return isReconnect;
            }

            @Override
            public void notReadyForAction(String why) {
                // The check makes the log line appear only when the flag actually changes from
                // true to false.
                if (readyForAction) {
                    readyForAction = false;
                    SchnopsnLog.v("NOT READY FOR ACTION BECAUSE OF " + why);
                }
            }

        };


        // this defines the upload-data (from server to UI)
        waitActor = new Actor() {

            // time since the last fast poll
            float t = 0;

            @Override
            public void act(float delta) {
                t += delta;
                // Delta is added up in seconds, so at about 60 frames per second (delta about
                // 0.0167) the poll fires roughly every 12 or 13 frames.
                if (t > 0.2) {
                    t = 0;
                    MessageManager.getInstance().fastPoll(isPause);

                }
                // The queue is only read inside the loop; changes to it are made after the loop
                // ends.
                LinkedList<GameAction> serverActionQueue = MessageReceiver.getInstance().getGameActionQueue();


                // SPECIAL dialoges which are always called
                boolean bummState = false;
                boolean forceNewDeck = false;
                // The whole queue is scanned each frame, so side actions are handled even while
                // gameplay dispatch is held back by readyForAction or a pause.
                for (GameAction gameAction : serverActionQueue) {
                    int actionType = gameAction.getActionType();
                    JSONObject payload = gameAction.getPayload();

                    if (isInit) {
                        // Marks this action as handled here, so it is removed from the queue and
                        // never reaches the dispatch step.
                        boolean addToRemoveQueue = false;

                        if (actionType == 160) {
                            logQueuedClientAction("chat on");
                            dealerDelegate.enableChat(true);
                            addToRemoveQueue = true;
                        }

                        if (actionType == 150) {
                            logQueuedClientAction("chat off");
                            dealerDelegate.enableChat(false);
                            addToRemoveQueue = true;
                        }


                        if (actionType == 120) {
                            logQueuedClientAction("double stake");
                            // An action string other than the three checked is ignored, but the
                            // action is still removed.
                            String message = payload.getString("action");

                            if (message.equals("opponentdeclined")) {
                                dealerDelegate.doubleStakeDeclined();
                            } else if (message.equals("opponentaccepted")) {
                                dealerDelegate.doubleStakeAccepted(payload.getInt("newStake"));
                            } else {
                                if (message.equals("opponentrequested")) {
                                    dealerDelegate.doubleStakeRequest();
                                }
                            }
                            addToRemoveQueue = true;
                        }

                        // retrieve chat
                        if (actionType == 80 && !payload.getBoolean("sc")) {
                            // Type 80 with sc false is treated as chat here; with sc true it stays
                            // queued and is dispatched below as a shown hand.
                            logQueuedClientAction("Chat");
                            dealerDelegate.chat(payload.getString("message"));
                            addToRemoveQueue = true;
                        }



                        if (actionType == 140) {
                            logQueuedClientAction("friend request received " + payload.toString());
                            String type = payload.getString("type");
                            if (type.equals("unfriend")) {
                                // An unfriend message removes the current opponent user from the
                                // friends list.
                                MessageReceiver.getInstance().removeFromFriendsList(MessageReceiver.getInstance().getYourUser());

                            } else if (type.equals("Addfriend")) {
                                // For Addfriend, the opponent is marked with setFriend(1) and
                                // added to the list only on confirm.
                                if (payload.getString("action").equals("confirm")) {
                                    dealerDelegate.acceptedFriend();
                                    MessageReceiver.getInstance().getYourUser().setFriend(1);
                                    MessageReceiver.getInstance().addToFriendsList(MessageReceiver.getInstance().getYourUser());
                                } else if (payload.getString("action").equals("decline")) {
                                    dealerDelegate.declinedFriend();
                                } else if (payload.getString("action").equals("ask")) {
                                    dealerDelegate.friendRequest();
                                }
                            }
                            addToRemoveQueue = true;
                        }

                        // retrieve PAUSE
                        if (actionType == 90) {
                            logQueuedClientAction("PAUSE");
                            String message = payload.getString("action");
                            // Any action string other than start or end leaves isPause as it is,
                            // but the action is still removed.
                            if (message.equals("start")) {
                                dealerDelegate.startPause();
                                isPause = true;
                            } else if (message.equals("end")) {
                                dealerDelegate.endPause();
                                isPause = false;
                            }
                            addToRemoveQueue = true;
                        }

                        // retrieve PAUSE_SUCCESS
                        if (actionType == 110) {
                            logQueuedClientAction("PAUSE_SUCCESS");
                            // If pauseRemain is missing, 99 is passed on as the time left.
                            long remain = payload.optLong("pauseRemain", 99);
                            SchnopsnLog.v("Pause left: " + remain);
                            dealerDelegate.succeededStartPause(remain);
                            isPause = true;
                            addToRemoveQueue = true;
                        }


                        // retrieve AI take over
                        if (actionType == 130) {
                            logQueuedClientAction("ai take over");
                            dealerDelegate.aiTakeOver(payload.getBoolean("abortOption"), payload.getBoolean("giveUp"));
                            addToRemoveQueue = true;
                        }

                        // retrieve Bummerl result
                        if (actionType == 60) {
                            logQueuedClientAction("Bummerl");

                            // Type 60 refreshes hand and scores before the result request, then
                            // also falls into the end handling below.
                            updateInfoForServer();

                            MessageManager.getInstance().sendBummerlResultRequest(payload.getLong("playedBummerl"));
                            addToRemoveQueue = true;
                        }


                        if (actionType == 40 || actionType == 60) {
                            logQueuedClientAction("Won | Bummerl");

                            dealerDelegate.setServerEnd();


                            // A fold hand is shown only when both fold is true and foldhand is
                            // present; won picks the side, foldYourHand for a win and foldMyHand
                            // otherwise.
                            if (payload.has("fold") && payload.getBoolean("fold")) {
                                if (payload.has("foldhand")) {
                                    readyForAction = false;

                                    if (payload.getBoolean("won")) {
                                        dealerDelegate.foldYourHand(Hand.parseHand(payload.getJSONArray("foldhand")));
                                    } else {
                                        dealerDelegate.foldMyHand(Hand.parseHand(payload.getJSONArray("foldhand")));
                                    }
                                }
                            }
                            addToRemoveQueue = true;

                        }


                        // remove the event from the ActionQueue only if it was handled here
                        if (addToRemoveQueue) {
                            removeQueue.add(gameAction);
                        }
                    }

                    // retrieve BUMMERL-State
                    if (actionType == 190) {
                        // Type 190 is handled even before isInit is set, because it is what sets
                        // it.
                        logQueuedClientAction("Sync bummerl state");
                        if (payload.has("deckSequence")) {
                            MessageManager.getInstance().setDeckSequence(payload.getInt("deckSequence"));
                        } else {
                            // without a deck sequence start with the first deck
                            MessageManager.getInstance().setDeckSequence(1);
                        }

                        isInit = true;
                        dealerDelegate.syncGame(payload);
                        bummState = true;
                        // Stops the scan, so actions after this one wait for the next frame, and
                        // the queue is trimmed below through bummState.
                        break;
                    }

                    // retrieve NEW GAME
                    if (actionType == 10) {
                        // isInit is set by any new-game action, but only one where both bummerl
                        // counts are 0 forces a new deck this frame. For example, bumPlayer 1 and
                        // bumOpp 0 stays queued for normal dispatch.
                        isInit = true;
                        int pb = payload.getInt("bumPlayer");
                        int ob = payload.getInt("bumOpp");

                        if (pb == 0 && ob == 0) {
                            newGamePayload = payload;
                            logQueuedClientAction("new game 1");
                            forceNewDeck = true;
                            break;
                        }
                    }
                }



                if (bummState) {
                    // Trimming after the loop avoids changing the queue during the scan.
                    MessageReceiver.getInstance().trimGameActionQueueAndBState();
                }

                for (GameAction gameAction : removeQueue) {
                    MessageReceiver.getInstance().getGameActionQueue().remove(gameAction);
                }

                // If nothing is playing currently do something with the next game action.
                if (!forceNewDeck && !isPause && readyForAction && !MessageReceiver.getInstance().getGameActionQueue().isEmpty()) {

                    // Reached only when no new deck is forced, no pause is active, the UI is ready
                    // and the queue is not empty; pop takes the head of the queue.
                    GameAction gameAction = MessageReceiver.getInstance().getGameActionQueue().pop();
                    int actionType = gameAction.getActionType();
                    JSONObject payload = gameAction.getPayload();

                    logQueuedClientAction(",payload = " + payload + ", action = " + actionType);

                    // retrieve NEW GAME
                    if (actionType == 10) {
                        // The new round is set up with isRestore false, and then the bummerl
                        // points from the payload are shown.
                        readyForAction = false;
                        logQueuedClientAction("new deck");
                        initNewRound(payload, false);

                        dealerDelegate.setPoints(payload.getInt("bumPlayer"), payload.getInt("bumOpp"));

                    }

                    // retrieve CARD
                    if (actionType == 20) {
                        readyForAction = false;
                        logQueuedClientAction("card played " + payload.get("cardPlayed").toString());
                        Card cardPlayed = new Card(payload.get("cardPlayed").toString());
                        boolean fogA = payload.getBoolean("fourtyAnnounced");
                        boolean twenA = payload.getBoolean("twentyAnnounced");
                        Card type = null;

                        // A rank 2 card played with an announcement gets a rank 3 partner card of
                        // the same suit, and a rank 3 card gets a rank 2. Any other rank passes
                        // null.
                        if (fogA || twenA) {
                            if (cardPlayed.getRank() == 2) {
                                type = new Card(3, cardPlayed.getSuit());
                            } else {
                                type = null;
                            }

                            if (cardPlayed.getRank() == 3) {
                                type = new Card(2, cardPlayed.getSuit());
                            }
                        }
                        dealerDelegate.playCard(cardPlayed, type);
                    }


                    // retrieve the dealt stack card
                    if (actionType == 50) {
                        readyForAction = false;
                        logQueuedClientAction("card dealt");
                        // Only the dealt card is passed on; the second argument is null.
                        dealerDelegate.giveStackCards(new Card(payload.get("cardToDeal").toString()), null);
                    }


                    // retrieve TAUSCH
                    if (actionType == 30) {
                        readyForAction = false;
                        logQueuedClientAction("switch card");
                        dealerDelegate.switchCard();
                    }

                    // retrieve CloseStack
                    if (actionType == 100) {
                        readyForAction = false;
                        logQueuedClientAction("closed stack");
                        dealerDelegate.closeStack();
                    }

                    // retrieve ENDGAME
                    if (actionType == 180) {
                        readyForAction = false;
                        dealerDelegate.endGame();
                    }

                    // retrieve SHOWHAND
                    if (actionType == 80) {
                        logQueuedClientAction("chat");
                        // With sc false nothing happens here and readyForAction stays true, so the
                        // next action can be popped next frame.
                        if (payload.getBoolean("sc")) {
                            readyForAction = false;
                            dealerDelegate.showCards(Hand.parseHand(payload.getJSONArray("hand")));
                        }
                    }


                }


                // This runs after the dispatch step, which is skipped in a frame that forces a
                // new deck, so the queue is trimmed before any action is popped.
                if (forceNewDeck) {
                    // As with a dispatched new deck, the next action waits until the deal is done.
                    readyForAction = false;

                    // "new game 1" is interpreted as a completely new game
                    MessageReceiver.getInstance().trimGameActionAndNewDeck();

                    // Calls the delegate defined above, whose initGame does nothing; the round
                    // then starts with isRestore true.
                    gameMangerDelegate.initGame();
                    logQueuedClientAction("force new deck");
                    initNewRound(newGamePayload, true);
                }
            }

        };

    }


    private void logQueuedClientAction(String message) {
        SchnopsnLog.i("QUEUED CLIENT ACTION " + message);
    }


    /**
     * Does nothing; play starts from server actions handled in waitActor.act.
     */
    @Override
    public void start(boolean isOffline) {
    }


    /**
     * payload must contain trumpCard, hand and startPlayer, and dealerDelegate must already be
     * set, since the parsed values are handed straight to its initRound.
     */
    public void initNewRound(JSONObject payload, boolean isRestore) {
        SchnopsnLog.i("initNewRound " + payload);
        // parse trump card and hand cards
        trumpInit = new Card(payload.get("trumpCard").toString());
        myInitHand = new Hand();
        myInitHand = Hand.parseHand(payload.getJSONArray("hand"));
        isMyTurn = payload.getBoolean("startPlayer");

        dealerDelegate.initRound(myInitHand, trumpInit, isMyTurn, payload, isRestore, null);
    }


    /**
     * Copies the hand and both players' round and bummerl scores from dealerDelegate into
     * MessageManager; getMyHand must return a hand, since getHandJson is called on it.
     */
    private void updateInfoForServer() {
        MessageManager.getInstance().setMyHand(dealerDelegate.getMyHand().getHandJson());
        MessageManager.getInstance().setMyBummerlScore(dealerDelegate.getMyBummerlScore());
        MessageManager.getInstance().setMyScore(dealerDelegate.getMyScore());
        MessageManager.getInstance().setOpponentBummerlScore(dealerDelegate.getYourBummerlScore());
        MessageManager.getInstance().setOpponentScore(dealerDelegate.getYourScore());
    }

}
