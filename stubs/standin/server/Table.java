// Stand-in for the game server: one bummerl between two seats, dealt, refereed and scored with the project's GameLogic; a seat without a client is played by the project's mcts.AI.
package standin.server;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static standin.server.GameServer.o;

final class Table {
    final GameServer srv;
    final long id, tournament;
    final GameServer.User[] seat;
    /** ai: the seat is played by the AI (the stand-in's own player, or a takeover); gone: its client gave up; done: its client closed the round's result. */
    final boolean[] ai = new boolean[2], gone = new boolean[2], done = new boolean[2];
    final boolean doubleOk;
    final GameLogic g = new GameLogic();
    final int[] points = new int[2], pausesLeft = {2, 2}, closeScore = new int[2];
    final List<List<String>> won = List.of(new ArrayList<>(), new ArrayList<>()), melds = List.of(new ArrayList<>(), new ArrayList<>());
    final List<JSONObject> rows = new ArrayList<>();
    final StringBuilder hist = new StringBuilder();
    long stake;
    Card onTable;
    /** closer: the seat that closed the talon; quitter: the seat whose client gave up first, which loses the bummerl. */
    int closer = -1, quitter = -1, deck;
    /** between: a round is scored and the next is dealt once each client has closed its result, as the client waits for it then. */
    boolean over, paused, doubleAsked, between;

    Table(GameServer srv, long id, GameServer.User a, GameServer.User b, long stake, long tournament) {
        this.srv = srv;
        this.id = id;
        this.stake = stake;
        this.tournament = tournament;
        seat = new GameServer.User[]{a, b};
        for (int s = 0; s < 2; s++) {
            ai[s] = seat[s].bot;
            seat[s].table = seat[s].bot ? null : this;
        }
        doubleOk = stake > 0 && a.doubleStake && b.doubleStake;
        g.setRandomTurnPlayer();
        newRound();
    }

    static int key(int s) {
        return s == 0 ? GameLogic.ME : GameLogic.YOU;
    }

    int turn() {
        return g.getTurnPlayerKey() == GameLogic.ME ? 0 : 1;
    }

    int score(int s) {
        return s == 0 ? g.getMyScore() : g.getYourScore();
    }

    LinkedList<Card> hand(int s) {
        return g.getHand(key(s));
    }

    int seatOf(GameServer.User u) {
        return seat[0] == u ? 0 : 1;
    }

    void to(int s, JSONObject m) {
        if (!gone[s]) {
            srv.send(seat[s], m);
        }
    }

    void hist(String entry) {
        hist.append(entry).append('#');
    }

    static List<String> strings(List<Card> cards) {
        List<String> l = new ArrayList<>();
        for (Card c : cards) {
            l.add(c.getCardString());
        }
        return l;
    }

    void newRound() {
        g.resetGame();
        onTable = null;
        closer = -1;
        deck++;
        won.forEach(List::clear);
        melds.forEach(List::clear);
        hist("T_" + g.getTrump() + "?" + String.join("", strings(hand(0))) + "?" + String.join("", strings(hand(1))) + "?");
        for (int s = 0; s < 2; s++) {
            to(s, settings(s, o("type", "NewDeck", "hand", strings(hand(s)), "trumpCard", g.getTrump().getCardString(),
                    "startPlayer", turn() == s, "bumPlayer", points[s], "bumOpp", points[1 - s])));
        }
    }

    /** The game settings NewDeck and Bummerlstate share, seen from seat s. */
    JSONObject settings(int s, JSONObject m) {
        GameServer.User me = seat[s], other = seat[1 - s];
        return m.put("opponent", srv.userJson(other, me)).put("tournament", tournament).put("creditStake", stake)
                .put("bum", id).put("ed", doubleOk && !doubleAsked).put("emo", me.emoji && other.emoji)
                .put("myBc", srv.badges(me, other)).put("otherBc", srv.badges(other, me));
    }

    /** Applies a move of seat s (PLAY_CARD, BONUS, SWITCH or CLOSE); false when it is not s's move or not allowed. */
    boolean move(int s, int kind, String cardString) {
        if (over || between || g.getWinTeamKey() != GameLogic.NONE || turn() != s) {
            return false;
        }
        int o = 1 - s;
        if (kind == GameLogic.CLOSE) {
            if (!g.isCloseAllowed()) {
                return false;
            }
            g.playMove(new Transition(null, kind, 0));
            closer = s;
            closeScore[0] = score(0);
            closeScore[1] = score(1);
            hist("C" + s);
            to(o, o("type", "CloseDeck"));
        } else if (kind == GameLogic.SWITCH) {
            Card jack = find(s, new Card(4, g.getTrump().getSuit()));
            if (jack == null || !g.isSwitchCard(jack)) {
                return false;
            }
            hist("S" + s + "?" + jack);
            g.playMove(new Transition(jack, kind, 0));
            to(o, o("type", "SwitchCard"));
        } else {
            Card c = cardString == null ? null : find(s, new Card(cardString));
            if (c == null || !g.isCardAllowed(c, key(s))) {
                return false;
            }
            boolean bonus = kind == GameLogic.BONUS && g.isBonusCard(c, key(s));
            boolean trumpSuit = c.getSuit() == g.getTrump().getSuit();
            Card lead = onTable;
            int before = score(0);
            String cs = c.getCardString();
            hist((bonus ? "B" : "P") + s + "?" + cs + (bonus ? "?" + c.getBonusCard() : ""));
            if (bonus) {
                melds.get(s).add(cs);
            }
            g.playMove(new Transition(c, bonus ? GameLogic.BONUS : GameLogic.PLAY_CARD, 0));
            to(o, o("type", "PlayCard", "cardPlayed", cs, "twentyAnnounced", bonus && !trumpSuit, "fourtyAnnounced", bonus && trumpSuit));
            if (lead == null) {
                onTable = g.getWinTeamKey() == GameLogic.NONE ? new Card(cs) : null;
            } else {
                int w = score(0) > before ? 0 : 1;
                won.get(w).add(lead.getCardString());
                won.get(w).add(cs);
                onTable = null;
                if (g.getMyStackCard() != null) {
                    String d0 = hand(0).getLast().getCardString(), d1 = hand(1).getLast().getCardString();
                    hist("D?" + d0 + "?" + d1);
                    to(0, o("type", "DealCard", "cardToDeal", d0));
                    to(1, o("type", "DealCard", "cardToDeal", d1));
                }
            }
        }
        if (g.getWinTeamKey() != GameLogic.NONE) {
            endRound(g.getWinTeamKey() == GameLogic.ME ? 0 : 1, -1);
        }
        return true;
    }

    Card find(int s, Card wanted) {
        for (Card c : hand(s)) {
            if (c.isEqualValue(wanted)) {
                return c;
            }
        }
        return null;
    }

    /** Scores the round for winner w (folder: the seat that folded, or -1) as GameScreenActor does, then deals again or ends the bummerl. */
    void endRound(int w, int folder) {
        int l = 1 - w;
        int pts = GameLogic.getWinningPoints(score(l), closer == w ? closeScore[l] : -1, closer == l ? closeScore[w] : -1);
        points[w] += pts;
        rows.add(o("winner", w + 1, "stack0", score(0), "stack1", score(1), "points0", points[0], "points1", points[1],
                "closed", closer + 1, "fold", folder + 1));
        boolean end = points[w] >= 7;
        if (folder >= 0) {
            hist("F" + folder);
            for (int s = 0; s < 2; s++) {
                to(s, o("type", end ? "EndOfBummerl" : "EndOfGame", "playedBummerl", id, "fold", true, "foldhand", strings(hand(folder)), "won", s != folder));
            }
        }
        if (end) {
            finish(w, folder < 0);
        } else {
            between = true;
            done[0] = done[1] = false;
        }
    }

    void finish(int w, boolean sendEnd) {
        over = true;
        srv.booked(this, quitter >= 0 ? 1 - quitter : w);
        for (int s = 0; s < 2; s++) {
            if (sendEnd) {
                to(s, o("type", "EndOfBummerl", "playedBummerl", id));
            }
            if (seat[s].table == this) {
                seat[s].table = null;
            }
        }
    }

    /** Lets the AI move for every seat it plays, until a client is to move or the bummerl is over. */
    void play() {
        for (int guard = 0; guard < 2000 && !over && ai[turn()]; guard++) {
            int s = turn();
            GameLogic view = s == 1 ? g : mirror();
            Transition t = srv.think(view);
            if (!apply(s, t) && !apply(s, view.getBestHeuristicTransition(view.getTurnPlayerKey()))) {
                return;
            }
        }
    }

    private boolean apply(int s, Transition t) {
        return t != null && move(s, t.getMoveKey() == GameLogic.CLOSE_ME_REPLAY ? GameLogic.CLOSE : t.getMoveKey(),
                t.getCard() == null ? null : t.getCard().getCardString());
    }

    /** The game seen from seat 0 as YOU, because the AI always plays YOU. */
    GameLogic mirror() {
        GameLogic m = new GameLogic();
        m.setMyHand(g.copyCards(hand(1)));
        m.setYourHand(g.copyCards(hand(0)));
        m.setStack(g.copyCards(g.getStack()));
        m.setTrump(new Card(g.getTrump()));
        m.setMyScore(score(1));
        m.setYourScore(score(0));
        m.setTurnPlayerKey(key(1 - turn()));
        m.setClosed(closer >= 0);
        m.setCloseTeamKey(closer < 0 ? GameLogic.NONE : key(1 - closer));
        m.setStackEmpty(g.getStack().isEmpty());
        if (onTable != null) {
            m.setPlayCard(new Card(onTable));
        }
        return m;
    }

    /** The client's own request in a running bummerl. */
    void request(GameServer.User u, String type, JSONObject j) {
        int s = seatOf(u), o = 1 - s;
        switch (type) {
            case "playCard":
            case "CloseDeck":
            case "switchCard":
                int kind = type.equals("CloseDeck") ? GameLogic.CLOSE : type.equals("switchCard") ? GameLogic.SWITCH
                        : j.optBoolean("bonusClaimed") ? GameLogic.BONUS : GameLogic.PLAY_CARD;
                boolean wasAi = ai[s];
                ai[s] = gone[s];
                if (!move(s, kind, j.optString("cardPlayed", null))) {
                    ai[s] = wasAi;
                    srv.log("rejected move of " + u.name + ": " + j);
                }
                if (kind == GameLogic.CLOSE || kind == GameLogic.SWITCH) {
                    to(s, o("type", "Success", "responseTo", kind == GameLogic.CLOSE ? "CloseDeck" : "SwitchCard"));
                }
                break;
            case "fold":
                if (!over && !between && g.getWinTeamKey() == GameLogic.NONE) {
                    endRound(o, s);
                }
                break;
            case "showHand":
                to(o, o("type", "Chat", "message", "", "sc", true, "hand", strings(hand(s))));
                break;
            case "Bummerlstate":
                ai[s] = gone[s];
                to(s, state(s, false));
                break;
            case "Chat":
                to(o, o("type", "Chat", "message", j.optString("message"), "sc", false));
                break;
            case "Chatmode":
                to(o, o("type", "chatmode", "mode", j.optString("mode", "on")));
                break;
            case "Pause":
                if (j.optString("action").equals("start")) {
                    paused = pausesLeft[s] > 0;
                    pausesLeft[s] = Math.max(pausesLeft[s] - 1, 0);
                    to(s, o("type", "Success", "responseTo", "Pause", "pauseRemain", pausesLeft[s]));
                } else {
                    paused = false;
                }
                to(o, o("type", "Pause", "action", j.optString("action")));
                break;
            case "doublestake":
                doubleStake(s, j.optString("action"));
                break;
            case "Addfriend":
                String action = j.optString("action");
                if (action.equals("ask") && seat[o].bot) {
                    srv.befriend(u, seat[o]);
                    to(s, o("type", "Addfriend", "action", "confirm"));
                } else {
                    if (action.equals("confirm")) {
                        srv.befriend(u, seat[o]);
                    }
                    to(o, o("type", "Addfriend", "action", action));
                }
                break;
            case "giveUp":
                hist("G" + s);
                gone[s] = ai[s] = true;
                quitter = quitter < 0 ? s : quitter;
                u.table = null;
                if (seat[o].bot || gone[o]) {
                    finish(o, true);
                } else {
                    to(o, o("type", "AITakeover", "abortOption", true, "giveUp", true));
                }
                break;
            default:
        }
        play();
    }

    private void doubleStake(int s, String action) {
        int o = 1 - s;
        if (action.equals("request") && doubleOk && !doubleAsked) {
            doubleAsked = true;
            if (ai[o]) {
                boolean accept = points[o] >= points[s];
                stake = accept ? stake * 2 : stake;
                to(s, o("type", "doublestake", "action", accept ? "opponentaccepted" : "opponentdeclined", "newStake", stake));
            } else {
                to(o, o("type", "doublestake", "action", "opponentrequested", "newStake", stake * 2));
            }
        } else if (action.equals("accept") || action.equals("decline")) {
            stake = action.equals("accept") ? stake * 2 : stake;
            to(o, o("type", "doublestake", "action", action.equals("accept") ? "opponentaccepted" : "opponentdeclined", "newStake", stake));
        }
    }

    /** A client to move that has stopped polling for the takeover time while the other client waits is replaced by the AI (asking for the state again or its next accepted move takes the seat back); it is woken up to fetch the state. */
    void tick(GameServer.User u, JSONObject j) {
        int m = seatOf(u);
        // the client sends the booked bummerl score only after its round result box is closed
        done[m] |= j.optInt("myBummerlScore", -1) == points[m] && j.optInt("opponentBummerlScore", -1) == points[1 - m];
        if (between && ready(0) && ready(1)) {
            between = false;
            newRound();
            play();
        }
        int s = turn();
        if (!over && !paused && !between && !ai[s] && !ai[1 - s] && silent(s)) {
            ai[s] = true;
            to(1 - s, o("type", "AITakeover", "abortOption", true, "giveUp", false));
            to(s, o("type", "log", "wakeup", true));
            play();
        }
    }

    /** A seat the next round need not wait for: played by the AI, its client closed the result, or its client stopped polling. */
    boolean ready(int s) {
        return ai[s] || done[s] || silent(s);
    }

    /** Whether the client of seat s has not polled for the takeover time. */
    boolean silent(int s) {
        return System.currentTimeMillis() - seat[s].lastSeen > GameServer.TAKEOVER;
    }

    /** Seconds until the AI takes over for the opponent of u, or -1 when u is to move or the opponent is the AI. */
    long aiRemain(GameServer.User u) {
        int o = 1 - seatOf(u);
        return over || paused || between || turn() != o || ai[o] ? -1 : Math.max(0, GameServer.TAKEOVER - (System.currentTimeMillis() - seat[o].lastSeen)) / 1000;
    }

    /** The whole bummerl as seat s sees it, for a reconnect or a resync. */
    JSONObject state(int s, boolean atConfirm) {
        int o = 1 - s;
        JSONObject m = settings(s, o("type", "Bummerlstate", "atConfirm", atConfirm, "cardsOnStack", g.getStack().size(),
                "trumpColor", g.getTrump().getSuit() + 1, "endGame", closer >= 0 || g.getStack().isEmpty(), "turnPlayer", turn() == s,
                "myHand", strings(hand(s)), "cardsOnOpponentHand", hand(o).size(),
                "myZudrehPoints", closer == o ? closeScore[s] : -1, "opponentZudrehPoints", closer == s ? closeScore[o] : -1,
                "sideIndex", s, "score", rows, "myWonCards", won.get(s), "opponentWonCards", won.get(o),
                "myGameScore", score(s), "opponentGameScore", score(o), "myBonusCards", melds.get(s), "opponentBonusCards", melds.get(o),
                "myBummmerlScore", points[s], "otherBummerlScore", points[o], "isBonusEnd", false,
                "autoContinued", ai[o] && !seat[o].bot, "deckSequence", deck, "stake", stake, "bummerl", id,
                "other", srv.userJson(seat[o], seat[s])));
        if (!g.getStack().isEmpty()) {
            m.put("trumpCard", g.getTrump().getCardString());
        }
        if (onTable != null) {
            m.put("playedCard", onTable.getCardString());
        }
        return m;
    }
}
