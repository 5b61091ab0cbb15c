/*
 * Writes into a GameServer's memory what a finished bummerl leaves behind (counts, history,
 * achievements) and copies out its report log. Both methods hold the server's monitor, so they do
 * not interleave with other code that synchronizes on the server.
 */
package standin.server;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: puts into the stand-in's memory what a played bummerl leaves there (history,
 * counts, achievements) without playing it, and reads its report log.
 */
public final class Fixture {
    private Fixture() {
    }

    public static void bummerlPlayed(GameServer server, long winnerId, long loserId) {
        synchronized (server) {
            GameServer.User[] seat = {server.users.get(winnerId), server.users.get(loserId)};
            for (int s = 0; s < 2; s++) {
                GameServer.User u = seat[s], v = seat[1 - s];
                u.played++;
                u.won += s == 0 ? 1 : 0;
                // Each seat gets its own entry at the front of its history, with its own id from
                // nextId, a 7:0 score seen from its side, and no credit or Elo change.
                u.finished.add(0, GameServer.o("id", server.nextId++, "opponent", server.userJson(v, u), "opponentId", v.id, "timestamp", GameServer.now(),
                        "myPoints", s == 0 ? "7" : "0", "oppPoints", s == 0 ? "0" : "7", "creditChange", 0, "eloMine", u.elo, "eloChangeMine", 0,
                        "gameHist", "", "myIndex", s, "tournamentId", 0, "won", s == 0));
                server.com.achievements(u);
            }
        }
    }

    public static List<String> log(GameServer server) {
        synchronized (server) {
            // The caller gets a copy, so entries logged later do not change the list it holds.
            return new ArrayList<>(server.logs);
        }
    }
}
