// Stand-in for the game server: tournaments, teams, seasons and leagues, hiscores, achievements and the shop, kept in memory.
package standin.server;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import standin.server.GameServer.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import static standin.server.GameServer.now;
import static standin.server.GameServer.o;

/**
 * Keeps tournaments, teams, leagues, the season, hiscores, achievements and the emoji shop in
 * memory and answers their requests. handle dispatches each client message type to the tournament,
 * coupon, shop, team and season code; hiscore answers the hiscore server's queries; result books
 * each finished bummerl. Ids for tournaments, leagues, teams, the season and chat lines all come
 * from the shared srv.nextId counter. A league is a tournament with a back-link: its teams'
 * members' games are booked both into that tournament's player rows and into each team's games
 * list, and team score and rank are summed from that list.
 */
final class Community {
    /**
     * DAY is one day in milliseconds (24 × 60 × 60 × 1000); SEASON_COST is taken from a team's
     * balance, not from a user's credits, when the team joins a season.
     */
    static final long DAY = 86400000L, SEASON_COST = 100, DATA_BONUS = 50;
    /**
     * The position sets the price in price: entry i costs 20 + 10·i credits, so 20 for the first
     * and 60 for the fifth.
     */
    static final String[] EMOJIS = {"1f600", "1f602", "1f44d", "1f621", "1f622"};
    /**
     * One row per entry of KINDS with three ascending thresholds; level counts how many a user has
     * reached, e.g. a top Elo of 1250 passes 1100 and 1200 and gives level 2.
     */
    static final int[][] LEVELS = {{1, 10, 50}, {1100, 1200, 1400}, {1000, 2500, 5000}, {1, 10, 50}};
    /**
     * Achievement keys are these names joined to the level by an 'x', e.g. "ELOx2"; achievementsOf
     * splits on the first 'x', which works because none of the names contains one.
     */
    static final String[] KINDS = {"WON", "ELO", "CREDIT", "TOURNAMENT"};

    final GameServer srv;
    /**
     * Keyed by id in insertion order, so listings and rankings come out in creation order.
     */
    final Map<Long, Tournament> tournaments = new LinkedHashMap<>();
    final Map<Long, Team> teams = new LinkedHashMap<>();
    /**
     * joinSeason always puts a team into the last league of this list.
     */
    final List<League> leagues = new ArrayList<>();
    /**
     * Upper-case voucher code to credits granted; coupon lets each user redeem a code once.
     */
    final Map<String, Long> vouchers = new LinkedHashMap<>();
    /**
     * seasonStart is fixed at construction; season reports the end as 30 days later, and nothing
     * here closes the season.
     */
    final long seasonId, seasonStart = now();

    /** A tournament; players maps a user to {played, won, score, scoreplus, scoreminus, schneider}. */
    static final class Tournament {
        /**
         * end is an absolute time in milliseconds; creator stays 0 for the server's own
         * tournaments, which keeps tournamentJson from adding a creator.
         */
        long id, cost, end, creator, created = now();
        /**
         * Modes as set here: 2 daily, 1 weekly, 4 monthly, 3 user-created, 6 league tournament.
         */
        int mode, maxParticipants, maxMatches;
        String name, description, code;
        boolean allowFriends;
        /**
         * Non-null only for league tournaments, which listtournament hides and mayPlay checks
         * against the team's league.
         */
        League league;
        final Map<Long, long[]> players = new LinkedHashMap<>();
        /**
         * One entry per player per bummerl, with the player's id under "user", so each finished
         * bummerl adds two entries.
         */
        final List<JSONObject> games = new ArrayList<>();
    }

    static final class Team {
        /**
         * balance is team credits, raised by addfunds and lowered by the season entry.
         */
        long id, created = now(), balance;
        String name, code, profileUrl, info = "";
        /**
         * searching decides whether teamlist shows the team.
         */
        boolean allowInvite = true, searching = true;
        /**
         * Set by joinSeason; null while the team plays in no season.
         */
        League league;
        /** member status: 0 owner, 1 admin, 2 member, 4 applicant */
        final Map<Long, Integer> members = new LinkedHashMap<>();
        /**
         * The message each applicant sent; leave removes it, accepting or rejecting does not.
         */
        final Map<Long, String> applications = new LinkedHashMap<>();
        /**
         * Only reported by teamJson as each member's "freeze" flag.
         */
        final Set<Long> frozen = new LinkedHashSet<>();
        /**
         * games and credithistory are kept newest first (insertion at index 0); chat and history
         * oldest first.
         */
        final List<JSONObject> chat = new ArrayList<>(), history = new ArrayList<>(), credithistory = new ArrayList<>(), games = new ArrayList<>();
    }

    static final class League {
        long id;
        int level;
        String name;
        /**
         * The tournament into which the bummerls of this league's teams are booked.
         */
        Tournament tournament;
        final List<Team> teams = new ArrayList<>();
    }

    Community(GameServer srv) {
        this.srv = srv;
        // The order sets the ids: the three default tournaments first, then the season, then each
        // league followed by its tournament.
        tournament("Daily tournament", "Up to 10 bummerls today; free entry.", 2, 0, 10, DAY);
        tournament("Weekly tournament", "Up to 20 bummerls this week.", 1, 50, 20, 7 * DAY);
        tournament("Monthly tournament", "Up to 50 bummerls this month.", 4, 100, 50, 30 * DAY);
        seasonId = srv.nextId++;
        for (int level = 1; level <= 2; level++) {
            League l = new League();
            l.id = srv.nextId++;
            l.level = level;
            l.name = "League " + level;
            // League tournaments have mode 6, no entry cost, up to 100 bummerls and last 30 days.
            l.tournament = tournament(l.name, "Team league", 6, 0, 100, 30 * DAY);
            // The back-link is what listtournament, mayPlay and result use to tell a league
            // tournament from an open one.
            l.tournament.league = l;
            leagues.add(l);
        }
        // The only voucher: it grants 100 credits.
        vouchers.put("WELCOME", 100L);
    }

    /**
     * Creates and registers a tournament with room for 1000 players, ending duration milliseconds
     * from now, and a join code from srv.key(6); callers change mode-specific fields afterwards.
     */
    Tournament tournament(String name, String description, int mode, long cost, int maxMatches, long duration) {
        Tournament t = new Tournament();
        t.id = srv.nextId++;
        t.name = name;
        t.description = description;
        t.mode = mode;
        t.cost = cost;
        t.maxMatches = maxMatches;
        t.maxParticipants = 1000;
        t.end = now() + duration;
        t.code = srv.key(6);
        tournaments.put(t.id, t);
        return t;
    }

    /**
     * Handles one client request by its type; unknown types are only logged.
     */
    void handle(User u, String type, JSONObject j) {
        switch (type) {
            case "listtournament":
                List<JSONObject> l = new ArrayList<>();
                for (Tournament t : tournaments.values()) {
                    // Shows open, unfinished tournaments; a user-created (mode 3) one only to its
                    // creator and its players.
                    if (t.league == null && t.end > now() && (t.mode != 3 || t.players.containsKey(u.id) || t.creator == u.id)) {
                        l.add(tournamentJson(t, u));
                    }
                }
                srv.send(u, o("type", "TournamentList", "tournList", l));
                break;
            case "jointournament":
                join(u, tournaments.get(j.optLong("tid")), "jointournament");
                break;
            case "createtournament":
                // At least one bummerl per user (default 10) and at least one day's run: a missing
                // endtimestamp (0) or one two hours ahead both give DAY.
                Tournament t = tournament(j.optString("name"), j.optString("description"), 3, 0, (int) Math.max(1, j.optLong("matchperuser", 10)),
                        Math.max(DAY, j.optLong("endtimestamp") - now()));
                // At least two participants, 100 when not given.
                t.maxParticipants = (int) Math.max(2, j.optLong("participants", 100));
                t.creator = u.id;
                t.allowFriends = j.optBoolean("allowFriends");
                // The creator is entered at once without paying, since these tournaments cost
                // nothing.
                t.players.put(u.id, new long[6]);
                srv.send(u, o("type", "Success", "responseTo", "createtournament", "code", t.code, "tournamentid", t.id));
                break;
            case "invitetournament":
                Tournament it = tournaments.get(j.optLong("tournament"));
                JSONArray ids = j.optJSONArray("users");
                // Stops at once when the tournament or the user list is missing; each invitation
                // also carries the tournament id.
                for (int i = 0; it != null && ids != null && i < ids.length(); i++) {
                    GameServer.Msg m = srv.inbox(u.id, ids.getLong(i), u.name + " invites you to the tournament " + it.name + " (code " + it.code + ").", null);
                    m.tournamentID = it.id;
                }
                break;
            case "Coupon":
                coupon(u, j.optString("coupon").trim(), j.optBoolean("tournament"));
                break;
            case "Purchase":
                String product = j.optString("product");
                if (product.startsWith("admobreward")) {
                    String amount = product.substring("admobreward".length());
                    // Digits after the prefix set the reward, e.g. "admobreward25" gives 25
                    // credits; otherwise it is random from 5 to 20, as nextInt(16) yields 0 to 15.
                    long reward = amount.matches("\\d+") ? Long.parseLong(amount) : 5 + srv.random.nextInt(16);
                    srv.credit(u, reward, "Video reward");
                    srv.send(u, srv.creditChange(u, reward, "VIDEO"));
                } else {
                    // Store purchases cannot be verified here: the billing stand-in never pays.
                    srv.send(u, o("type", "IAPResult", "transaction", j.optString("transaction"), "productid", j.optString("product"), "status", -1));
                }
                break;
            case "emojiPurchase":
                String emoji = j.optString("emoji");
                long price = price(emoji);
                // An unknown emoji has price -1 and is refused like too few credits.
                if (price < 0 || u.credits < price) {
                    srv.send(u, o("type", "Error", "responseTo", type, "code", 402, "message", "NOCREDITS"));
                } else {
                    // One purchase adds a packet of 10, matching the packetSize emojiJson reports.
                    u.emojis.merge(emoji, 10, Integer::sum);
                    srv.credit(u, -price, "Emoji " + emoji);
                    srv.send(u, srv.creditChange(u, -price, "EMOJI").put("emoji", emojiJson(u, emoji)));
                }
                break;
            case "redeemlevel":
                // Only records the level type as seen; no credits are paid.
                u.seen.add(j.optString("leveltype"));
                break;
            case "housead":
                if (j.optString("action").equals("click")) {
                    // Only a click is answered, with the page of that creative under the server's
                    // base address.
                    srv.send(u, o("type", "housead", "url", srv.base() + "/app/ads/" + j.optString("creative") + ".html"));
                }
                break;
            case "disconnect":
                // Facebook clears "facebookUserId"; any other platform p clears the setting p +
                // "uid", e.g. "google" gives "googleuid".
                u.settings.put(j.optString("platform").equals("facebook") ? "facebookUserId" : j.optString("platform") + "uid", null);
                break;
            case "invite":
            case "firebaseInvite":
            case "facebookinvite":
                srv.log(type + " from " + u.id + ": " + j);
                break;
            case "rateapp":
                // Records the rating as a seen marker, e.g. a result of 5 gives "rated5".
                u.seen.add("rated" + j.optLong("result"));
                break;
            case "team":
                team(u, j.optString("action"), j);
                break;
            case "teamlist":
                List<JSONObject> searching = new ArrayList<>();
                for (Team tm : teams.values()) {
                    if (tm.searching) {
                        searching.add(teamJson(tm, u));
                    }
                }
                srv.send(u, o("type", "teamlist", "action", "searching", "teams", searching));
                break;
            case "season":
                season(u, j);
                break;
            case "seasongames":
                // An unknown team id gets no reply.
                Team st = teams.get(j.optLong("team"));
                if (st != null) {
                    srv.send(u, o("type", "seasongames", "team", st.id, "games", st.games, "ranks", memberResults(st)));
                }
                break;
            default:
                srv.log("unhandled " + type + " from " + u.id);
        }
    }

    // ---------------------------------------------------------------- tournaments

    JSONObject tournamentJson(Tournament t, User u) {
        // p is null while u has not joined; then the rank is empty and played bummerls 0.
        long[] p = t.players.get(u.id);
        // "round" repeats the id; the rank is shown with a trailing dot, e.g. "3.".
        JSONObject j = o("id", t.id, "name", t.name, "description", t.description, "mode", t.mode, "round", t.id, "cost", t.cost,
                "joined", p != null, "playedBummerl", p == null ? 0 : p[0], "rank", p == null ? "" : rank(t, u.id) + ".", "end", t.end);
        // Only user-created tournaments have a creator, and only one still among srv.users is
        // shown.
        if (t.creator != 0 && srv.users.containsKey(t.creator)) {
            j.put("creator", srv.userJson(srv.users.get(t.creator), u));
        }
        return j;
    }

    /**
     * Checks in order: unknown tournament (404), full (409), too few credits (402); fullness and
     * credits are checked only for users not yet in it, so joining again always succeeds.
     */
    private void join(User u, Tournament t, String responseTo) {
        if (t == null) {
            srv.send(u, o("type", "Error", "responseTo", responseTo, "code", 404, "message", "NOTFOUNDTOURNAMENT"));
        } else if (!t.players.containsKey(u.id) && t.players.size() >= t.maxParticipants) {
            srv.send(u, o("type", "Error", "responseTo", responseTo, "code", 409, "message", "TOURNFULL"));
        } else if (!t.players.containsKey(u.id) && u.credits < t.cost) {
            srv.send(u, o("type", "Error", "responseTo", responseTo, "code", 402, "message", "NOCREDITS"));
        } else {
            // Worked out before putIfAbsent, since after it containsKey would always be true; a
            // rejoin costs 0 but still gets a credit-change reply.
            long cost = t.players.containsKey(u.id) ? 0 : t.cost;
            t.players.putIfAbsent(u.id, new long[6]);
            if (cost > 0) {
                srv.credit(u, -cost, "Tournament " + t.name);
            }
            srv.send(u, srv.creditChange(u, -cost, "TOURNAMENT").put("tournament", t.id));
        }
    }

    private void coupon(User u, String code, boolean tournament) {
        if (tournament) {
            // Tournament codes match only user-created tournaments, ignoring case; the first match
            // is joined.
            for (Tournament t : tournaments.values()) {
                if (t.mode == 3 && t.code.equalsIgnoreCase(code)) {
                    join(u, t, "Coupon");
                    return;
                }
            }
        } else if (vouchers.containsKey(code.toUpperCase()) && u.seen.add("voucher:" + code.toUpperCase())) {
            long credits = vouchers.get(code.toUpperCase());
            srv.credit(u, credits, "Voucher " + code.toUpperCase());
            srv.send(u, srv.creditChange(u, credits, "COUPON"));
            return;
        }
        // Reached when nothing matched or the voucher was already used.
        srv.send(u, o("type", "Error", "responseTo", "Coupon", "code", 404, "message", tournament ? "NOTFOUNDTOURNAMENT" : "INVALIDCOUPON"));
    }

    /** Null when u may play in tournament tid now, "" when all games are played, else the reason to show. */
    String mayPlay(User u, long tid, boolean team) {
        Tournament t = tournaments.get(tid);
        // An unknown id is treated like a finished tournament.
        if (t == null || t.end < now()) {
            return "This tournament is over.";
        }
        if (team) {
            Team tm = u.team == null ? null : teams.get(u.team);
            // The user must be a full member (status 2 or lower; a missing entry counts as
            // applicant 4) of a team whose league is this tournament's league.
            return tm == null || tm.league != t.league || tm.members.getOrDefault(u.id, 4) > 2 ? "Your team does not play in this league." : null;
        }
        long[] p = t.players.get(u.id);
        // "" once the played count p[0] has reached maxMatches, e.g. 10 of 10 in the daily
        // tournament.
        return p == null ? "Join the tournament first." : p[0] >= t.maxMatches ? "" : null;
    }

    boolean sameTeam(User a, User b) {
        // False whenever a has no team, even if b has none either.
        return a.team != null && a.team.equals(b.team);
    }

    int rank(Tournament t, long user) {
        // 1-based; a user without a row gets 0, since indexOf gives -1.
        return ranked(t).indexOf(user) + 1;
    }

    List<Long> ranked(Tournament t) {
        List<Long> ids = new ArrayList<>(t.players.keySet());
        // Highest score first, then the larger point difference: with equal scores, plus 20 /
        // minus 10 (key -10) ranks above plus 15 / minus 12 (key -3); List.sort is stable, so full
        // ties keep join order.
        ids.sort(Comparator.comparingLong((Long id) -> -t.players.get(id)[2]).thenComparingLong(id -> t.players.get(id)[4] - t.players.get(id)[3]));
        return ids;
    }

    /** One result line (XMPPResult) of a player in a tournament. */
    JSONObject resultJson(Tournament t, long user) {
        // A user without a row gets all zeros and rank "0."; score and point fields go out as
        // strings, bummerl counts as numbers.
        long[] p = t.players.getOrDefault(user, new long[6]);
        User u = srv.users.get(user);
        return o("userSchnopsn", user, "userInfo", u == null ? null : plainUser(u), "rank", rank(t, user) + ".", "score", "" + p[2],
                "bummerlsPlayed", p[0], "bummerlsWon", p[1], "wonschneider", "" + p[5], "scoreplus", "" + p[3], "scoreminus", "" + p[4]);
    }

    /** A user object whose keys are XMPPUser's own field names, for the replies the client reads with Gson. */
    JSONObject plainUser(User u) {
        return o("id", u.id, "name", u.name, "elo", u.elo, "human", true, "country", u.country, "gender", u.gender, "credits", u.credits,
                "chatEnabled", u.chat, "challengeEnabled", u.challenge, "profile_url", u.profileUrl);
    }

    /** The general "rank" queries of the tournament screen. */
    JSONObject rank(JSONObject j, User u) {
        Tournament t = tournaments.get(j.optLong("tournament"));
        String type = j.optString("rankingtype");
        JSONObject r = o("type", "rank", "rankingtype", type);
        // An unknown tournament or user gets only the type and ranking type back.
        if (t == null || u == null) {
            return r;
        }
        switch (type) {
            case "tournamentdetail":
                List<JSONObject> prizes = new ArrayList<>();
                // Prizes for ranks 1 to 3 from prize, sent as strings.
                for (int i = 1; i <= 3; i++) {
                    prizes.add(o("rank", "" + i, "score", "", "credits", "" + prize(t, i)));
                }
                // Invitations only in user-created tournaments, by their creator or when friends
                // may invite; the join code is revealed only for those.
                return r.put("mode", t.mode).put("tournamentid", t.id).put("allowInvites", t.mode == 3 && (t.creator == u.id || t.allowFriends))
                        .put("ranks", prizes).put("smalltext", t.description).put("imageWidth", 0).put("imageHeight", 0)
                        .put("fromString", new SimpleDateFormat("dd.MM.yyyy").format(t.created)).put("maxParticipants", t.maxParticipants)
                        .put("maxMatches", "" + t.maxMatches).put("code", t.mode == 3 ? t.code : "");
            case "tournamentgames":
                List<JSONObject> games = new ArrayList<>();
                for (JSONObject g : t.games) {
                    // Only the bummerls the viewer played.
                    if (g.optLong("user") == u.id) {
                        games.add(g.getJSONObject("bummerl"));
                    }
                }
                return r.put("mode", t.mode).put("tournament", t.id).put("bummerls", games);
            default:
                List<JSONObject> result = new ArrayList<>(), friends = new ArrayList<>();
                List<Long> ids = ranked(t);
                // Clamped to the ranking: start at least 0, end at most its size, 0 to 100 by
                // default; a start past the end gives an empty page.
                int start = (int) Math.max(0, j.optLong("start", 0)), end = (int) Math.min(ids.size(), j.optLong("end", 100));
                for (int i = start; i < end; i++) {
                    result.add(resultJson(t, ids.get(i)));
                }
                // Friends come out in rank order.
                for (long id : ids) {
                    if (u.friends.contains(id)) {
                        friends.add(resultJson(t, id));
                    }
                }
                return r.put("id", t.id).put("myRank", resultJson(t, u.id)).put("result", result).put("friends", friends);
        }
    }

    static long prize(Tournament t, int rank) {
        // The larger of a share of the entry pot and a floor: ranks 1 to 3 get 3/6, 2/6 and 1/6 of
        // cost × players, at least 30, 20 and 10; e.g. cost 50 with 12 players gives 300 to rank 1
        // and 100 to rank 3, a free tournament 30/20/10.
        return Math.max(t.cost * t.players.size() * (4 - rank) / 6, (4 - rank) * 10L);
    }

    /** Books a finished bummerl into its tournament or league. */
    void result(Table table, int winner) {
        // Tables outside any tournament are not booked.
        Tournament t = tournaments.get(table.tournament);
        if (t == null) {
            return;
        }
        // Both seats are booked: a win gives 3 points, and a win with the opponent on 0 points
        // counts as schneider.
        for (int s = 0; s < 2; s++) {
            User u = table.seat[s];
            boolean win = s == winner;
            int mine = table.points[s], other = table.points[1 - s];
            // Players without a row get one here, so league members enter their league tournament
            // by playing.
            long[] p = t.players.computeIfAbsent(u.id, id -> new long[6]);
            p[0]++;
            p[1] += win ? 1 : 0;
            p[2] += win ? 3 : 0;
            p[3] += mine;
            p[4] += other;
            p[5] += win && other == 0 ? 1 : 0;
            t.games.add(o("user", u.id, "bummerl", o("opponentInfo", plainUser(table.seat[1 - s]), "timestamp", now(), "mypoints", "" + mine,
                    "otherpoints", "" + other, "end", win ? "won" : "lost", "tscore", "" + (win ? 3 : 0))));
            Team team = u.team == null ? null : teams.get(u.team);
            // League games also go to the front of the player's team list, which feeds teamScore,
            // teamRank and gamesPlayed; otherTeam is 0 for an opponent without a team.
            if (t.league != null && team != null) {
                User v = table.seat[1 - s];
                team.games.add(0, o("myUser", u.id, "otherUser", v.id, "otherTeam", v.team == null ? 0 : v.team, "timestamp", now(),
                        "myScore", mine, "otherScore", other, "myTournamentScore", win ? 3 : 0));
            }
        }
    }

    JSONObject tournamentStats(User u) {
        JSONObject j = new JSONObject();
        List<JSONObject> hist = new ArrayList<>();
        for (Tournament t : tournaments.values()) {
            long[] p = t.players.get(u.id);
            // Daily, weekly and monthly tournaments also fill flat statistics keyed by that
            // prefix; other modes only appear in rankhist.
            String prefix = t.mode == 2 ? "daily" : t.mode == 1 ? "weekly" : t.mode == 4 ? "monthly" : null;
            // Tournaments the user never joined are left out.
            if (p == null) {
                continue;
            }
            hist.add(o("tournamentID", t.id, "name", t.name, "mode", t.mode, "rank", "" + rank(t, u.id), "participants", "" + t.players.size(),
                    "score", p[2], "bummerlsWon", "" + p[1], "bummerlsPlayed", "" + p[0]));
            if (prefix != null) {
                int r = rank(t, u.id);
                JSONObject tops = new JSONObject();
                // One flag per top threshold, e.g. rank 7 sets 200, 100, 50 and 10 to 1 and 5 and
                // 1 to 0.
                for (long top : new long[]{200, 100, 50, 10, 5, 1}) {
                    tops.put("" + top, r <= top ? 1 : 0);
                }
                // Tournaments run in creation order, so a later one of the same mode overwrites an
                // earlier one's keys.
                j.put(prefix + "Participated", 1).put(prefix + "FullGames", p[0] >= t.maxMatches ? 1 : 0).put(prefix + "Stats", tops);
            }
        }
        return j.put("rankhist", hist);
    }

    // ---------------------------------------------------------------- teams, seasons, leagues

    JSONObject teamJson(Team t, User viewer) {
        long elo = 0, n = 0;
        List<JSONObject> members = new ArrayList<>(), applications = new ArrayList<>();
        // Members missing from srv.users are skipped; applicants (status 4) are listed apart and
        // kept out of nMembers and the Elo average.
        for (Map.Entry<Long, Integer> e : t.members.entrySet()) {
            User m = srv.users.get(e.getKey());
            if (m == null) {
                continue;
            }
            JSONObject mj = o("user", m.id, "status", e.getValue(), "gamesPlayed", gamesPlayed(t, m.id), "message", t.applications.getOrDefault(m.id, ""),
                    "freeze", t.frozen.contains(m.id), "userInfo", srv.userJson(m, viewer));
            if (e.getValue() == 4) {
                applications.add(mj);
            } else {
                members.add(mj);
                elo += m.elo;
                n++;
            }
        }
        // -1 for a null viewer or a non-member; only owner (0) and admin (1) get editAllowed.
        int status = viewer == null ? -1 : t.members.getOrDefault(viewer.id, -1);
        // averageELO is integer division, e.g. 1500 and 1201 give 1350; totalWorldRank and rank
        // carry the same value.
        return o("id", t.id, "name", t.name, "code", t.code, "profileURL", t.profileUrl, "myStatus", status, "balance", t.balance,
                "averageELO", n == 0 ? 0 : elo / n, "totalWorldRank", teamRank(t), "teamScore", teamScore(t), "rank", teamRank(t), "lastSeasonRank", 0,
                "creationTimestamp", t.created, "editAllowed", status == 0 || status == 1 ? 1 : 0, "playedSeasons", t.league == null ? 0 : 1,
                "nMembers", n, "allowInviteFriends", t.allowInvite, "searchingForMembers", t.searching,
                "teamInfo", t.info, "members", members, "applications", applications, "chat", t.chat,
                "history", t.history, "credithistory", t.credithistory);
    }

    int gamesPlayed(Team t, long user) {
        int n = 0;
        for (JSONObject g : t.games) {
            // Counts the member's entries in the team's games, which only league bummerls add.
            n += g.optLong("myUser") == user ? 1 : 0;
        }
        return n;
    }

    long teamScore(Team t) {
        long score = 0;
        for (JSONObject g : t.games) {
            // Each league win adds 3, each loss 0.
            score += g.optLong("myTournamentScore");
        }
        return score;
    }

    int teamRank(Team t) {
        // One more than the number of teams with a strictly higher score, so ties share a rank:
        // scores 9, 6, 6 give ranks 1, 2, 2.
        int rank = 1;
        for (Team o : teams.values()) {
            rank += teamScore(o) > teamScore(t) ? 1 : 0;
        }
        return rank;
    }

    private void team(User u, String action, JSONObject j) {
        // t starts as u's own team and status is -1 without one; the reply at the end describes
        // whatever t holds then.
        Team t = u.team == null ? null : teams.get(u.team);
        int status = t == null ? -1 : t.members.getOrDefault(u.id, -1);
        boolean admin = status == 0 || status == 1;
        User m = srv.users.get(j.optLong("user"));
        String error = null;
        switch (action) {
            case "createTeam":
                String name = j.optString("name").trim();
                // Only a full member (status 2 or lower) is refused; an applicant may found a
                // team, and leave first withdraws the application.
                if (t != null && status <= 2) {
                    error = "alreadyinteam";
                } else if (name.length() < 3 || teams.values().stream().anyMatch(x -> x.name.equalsIgnoreCase(name))) {
                    error = "invalidname";
                } else {
                    leave(u, t);
                    t = new Team();
                    t.id = srv.nextId++;
                    t.name = name;
                    t.code = srv.key(6);
                    t.members.put(u.id, 0);
                    teams.put(t.id, t);
                    u.team = t.id;
                    history(t, u.id, "founded the team");
                }
                break;
            case "applyTeam":
                Team target = null;
                for (Team x : teams.values()) {
                    // Codes are compared ignoring case; with several matches the last one wins.
                    if (x.code.equalsIgnoreCase(j.optString("code").trim())) {
                        target = x;
                    }
                }
                if (target == null) {
                    error = "notfound";
                } else if (t != null && status <= 2) {
                    error = "alreadyinteam";
                } else if (target.members.size() >= 20) {
                    error = "teamfull";
                } else {
                    leave(u, t);
                    t = target;
                    // The applicant (status 4) is already linked to the team, and only the owner
                    // and admins are told.
                    t.members.put(u.id, 4);
                    t.applications.put(u.id, j.optString("message"));
                    u.team = t.id;
                    notifyTeam(t, u, true);
                }
                break;
            case "confirmApplication":
                // Only the owner or an admin, and only for a user still applying.
                if (!admin || m == null || t.members.getOrDefault(m.id, -1) != 4) {
                    error = "notallowed";
                } else if (j.optString("status").equals("accept")) {
                    t.members.put(m.id, 2);
                    history(t, m.id, "joined the team");
                    // Every full member but u is told of the new member.
                    notifyTeam(t, u, false);
                } else {
                    t.members.remove(m.id);
                    m.team = null;
                    srv.send(m, o("type", "checkInbox", "teamBox", true));
                }
                break;
            case "removemember":
            case "teamFreeze":
            case "changeadmin":
                // Refused for self, for non-members and for the owner (status 0).
                if (!admin || m == null || m == u || !t.members.containsKey(m.id) || t.members.get(m.id) == 0) {
                    error = "notallowed";
                } else if (action.equals("removemember")) {
                    t.members.remove(m.id);
                    m.team = null;
                    history(t, m.id, "was removed");
                    srv.send(m, o("type", "checkInbox", "teamBox", true));
                } else if (action.equals("teamFreeze")) {
                    if (j.optBoolean("freeze")) {
                        t.frozen.add(m.id);
                    } else {
                        t.frozen.remove(m.id);
                    }
                } else {
                    // adminStatus true makes m an admin (1), false a plain member (2).
                    t.members.put(m.id, j.optBoolean("adminStatus") ? 1 : 2);
                    history(t, m.id, j.optBoolean("adminStatus") ? "is now an admin" : "is no longer an admin");
                }
                break;
            case "leaveTeam":
                if (t == null) {
                    error = "noteam";
                } else {
                    // Written before leave, which may delete the team; the early return replies
                    // without team state.
                    history(t, u.id, "left the team");
                    leave(u, t);
                    srv.send(u, o("type", "team", "action", action));
                    return;
                }
                break;
            case "chat":
            case "elevate":
                // Chat and elevation need full membership.
                if (t == null || status > 2) {
                    error = "noteam";
                } else if (action.equals("chat")) {
                    // The line id comes from the shared id counter, which elevate later matches
                    // against chatid.
                    JSONObject line = o("id", srv.nextId++, "team", t.id, "user", u.id, "message", j.optString("message"), "timestamp", now(), "elevateStatus", 0);
                    t.chat.add(line);
                    for (long id : t.members.keySet()) {
                        if (id != u.id && t.members.get(id) <= 2) {
                            // Each full member but the sender gets a copy with the type added, so
                            // the stored line keeps no type.
                            srv.send(srv.users.get(id), new JSONObject(line.toString()).put("type", "teamMessage"));
                        }
                    }
                } else {
                    for (JSONObject line : t.chat) {
                        // Only admins change a line's elevateStatus; for others the request does
                        // nothing.
                        if (line.optLong("id") == j.optLong("chatid") && admin) {
                            line.put("elevateStatus", j.optInt("status"));
                        }
                    }
                }
                break;
            case "addfunds":
                long amount = j.optLong("amount");
                // The amount must be positive and at most u's credits; it moves from u to the team
                // balance.
                if (t == null || status > 2 || amount <= 0 || amount > u.credits) {
                    error = "funds";
                } else {
                    srv.credit(u, -amount, "Team " + t.name);
                    t.balance += amount;
                    t.credithistory.add(0, o("timestamp", now(), "username", u.name, "comment", j.optString("comment"), "amount", amount, "balance", t.balance));
                    srv.send(u, srv.creditChange(u, -amount, "TEAM"));
                }
                break;
            case "teamsettings":
                // Applied only by owners or admins and only when the request carries teamInfo;
                // missing flags keep their values, and nothing reports a refusal.
                if (t != null && admin && j.has("teamInfo")) {
                    t.allowInvite = j.optBoolean("allowInviteFriends", t.allowInvite);
                    t.searching = j.optBoolean("searchingForMembers", t.searching);
                    t.info = j.optString("teamInfo", t.info);
                }
                break;
            case "changeTeam":
                String newName = j.optString("name").trim();
                // Refused for anyone but the owner or an admin and for names under 3 characters.
                if (!admin || newName.length() < 3) {
                    error = "invalidname";
                } else {
                    t.name = newName;
                }
                break;
            case "checkTeamStatus":
                Team other = teams.get(j.optLong("team"));
                // Replies with another team's state when the id is known, else with u's own.
                if (other != null) {
                    t = other;
                }
                break;
            case "teamHistory":
            default:
        }
        // On error the action becomes "error" and errorCode names the reason.
        JSONObject r = o("type", "team", "action", error != null ? "error" : action, "errorCode", error);
        // Team state is added only for a team still registered.
        if (t != null && teams.containsKey(t.id)) {
            r.put("team", teamJson(t, u));
        }
        srv.send(u, r);
    }

    /** A deleted account leaves its team. */
    void forget(User u) {
        // Does nothing for a user without a team.
        leave(u, u.team == null ? null : teams.get(u.team));
    }

    private void leave(User u, Team t) {
        if (t == null) {
            return;
        }
        // Also withdraws a pending application, since applicants are stored as members with status
        // 4.
        t.members.remove(u.id);
        t.applications.remove(u.id);
        u.team = null;
        // With no full member left the team is dissolved: it leaves the registry and its league,
        // and remaining applicants are unlinked.
        if (t.members.values().stream().noneMatch(s -> s <= 2)) {
            teams.remove(t.id);
            if (t.league != null) {
                t.league.teams.remove(t);
            }
            t.members.keySet().forEach(id -> srv.users.get(id).team = null);
        } else if (!t.members.containsValue(0)) {
            // If the owner left, the first full member still in the map becomes owner, whether
            // admin or not; a later put on an existing key keeps its place, so this is the
            // earliest joined.
            t.members.entrySet().stream().filter(e -> e.getValue() <= 2).findFirst().ifPresent(e -> e.setValue(0));
        }
    }

    private void history(Team t, long user, String info) {
        t.history.add(o("timestamp", now(), "user", user, "info", info));
    }

    /** Tells the admins (or all members) that the team changed. */
    private void notifyTeam(Team t, User except, boolean adminsOnly) {
        for (Map.Entry<Long, Integer> e : t.members.entrySet()) {
            // Owner and admins (1 or lower) when adminsOnly, else every full member (2 or lower);
            // applicants are never told, nor except.
            if (e.getKey() != except.id && e.getValue() <= (adminsOnly ? 1 : 2)) {
                srv.send(srv.users.get(e.getKey()), o("type", "checkInbox", "teamBox", true));
            }
        }
    }

    void teamImage(long teamId, String url) {
        // Unknown team ids are ignored.
        if (teams.containsKey(teamId)) {
            teams.get(teamId).profileUrl = url;
        }
    }

    private void season(User u, JSONObject j) {
        Team t = u.team == null ? null : teams.get(u.team);
        String action = j.optString("action");
        if (action.equals("joinSeason")) {
            Team jt = teams.get(j.optLong("team"));
            // Only the team's owner or an admin (status 1 or lower), only once, and only while the
            // balance covers SEASON_COST.
            String error = jt == null || jt.members.getOrDefault(u.id, -1) > 1 ? "notallowed" : jt.league != null ? "alreadyjoined"
                    : jt.balance < SEASON_COST ? "funds" : null;
            if (error != null) {
                srv.send(u, o("type", "season", "action", "error", "errorCode", error));
                return;
            }
            jt.balance -= SEASON_COST;
            jt.credithistory.add(0, o("timestamp", now(), "username", u.name, "comment", "Season entry", "amount", -SEASON_COST, "balance", jt.balance));
            // Every team enters the last league, which the constructor builds as level 2.
            League l = leagues.get(leagues.size() - 1);
            jt.league = l;
            l.teams.add(jt);
            // The reply then describes the joined team.
            t = jt;
        }
        // A short reply leaves out the league tables and member ranks.
        boolean brief = j.optBoolean("short");
        // One fixed running season; allowJoin and allowPlay depend only on whether the team is in
        // a league, and myLeague is 0 otherwise.
        JSONObject s = o("id", seasonId, "name", "Season 1", "status", "RUNNING", "start", seasonStart, "end", seasonStart + 30 * DAY,
                "costCredits", SEASON_COST, "allowJoin", t != null && t.league == null, "allowPlay", t != null && t.league != null,
                "myLeague", t != null && t.league != null ? t.league.id : 0);
        if (!brief) {
            List<JSONObject> ls = new ArrayList<>();
            for (League l : leagues) {
                List<JSONObject> lt = new ArrayList<>();
                l.teams.forEach(x -> lt.add(teamJson(x, u)));
                ls.add(o("id", l.id, "level", l.level, "name", l.name, "tournamentID", l.tournament.id, "teams", lt));
            }
            s.put("leagues", ls).put("myRanks", t == null ? new ArrayList<>() : memberResults(t));
        }
        srv.send(u, o("type", "season", "action", action, "current", true, "season", s));
    }

    List<JSONObject> memberResults(Team t) {
        List<JSONObject> l = new ArrayList<>();
        if (t.league != null) {
            for (long id : t.members.keySet()) {
                // Members, applicants included, with a row in the league tournament; a team
                // without a league gives an empty list.
                if (t.league.tournament.players.containsKey(id)) {
                    l.add(resultJson(t.league.tournament, id));
                }
            }
        }
        return l;
    }

    // ---------------------------------------------------------------- hiscore server

    /** The hiscore server's answers: rankings, tournament results and league tables. */
    Object hiscore(JSONObject j) {
        // me may be null, which gives myRank and myScore 0.
        User me = srv.users.get(j.optLong("user"));
        List<JSONObject> ranks = new ArrayList<>();
        switch (j.optString("type")) {
            case "ranking":
                ToLongFunction<User> score = score(j.optString("list", "WORLD"));
                List<User> all = new ArrayList<>(srv.users.values());
                // Highest score first; the list holds at most max users, at least 1, 200 by
                // default.
                all.sort(Comparator.comparingLong(u -> -score.applyAsLong(u)));
                for (int i = 0; i < all.size() && i < Math.max(1, j.optLong("max", 200)); i++) {
                    ranks.add(hiscoreUser(all.get(i)).put("rank", i + 1).put("score", score.applyAsLong(all.get(i))));
                }
                return o("ranks", ranks, "myRank", me == null ? 0 : all.indexOf(me) + 1, "myScore", me == null ? 0 : score.applyAsLong(me));
            case "tournamentresult":
                Tournament t = tournaments.get(j.optLong("tournament"));
                List<Long> ids = t == null ? new ArrayList<>() : ranked(t);
                // Pages by offset and max (default 100); an unknown tournament gives an empty
                // list.
                for (int i = (int) j.optLong("offset"); i < ids.size() && i < j.optLong("offset") + j.optLong("max", 100); i++) {
                    ranks.add(resultJson(t, ids.get(i)));
                }
                return o("ranks", ranks);
            case "leagueranking":
                for (League l : leagues) {
                    // A league is found by its own id or by its tournament's id.
                    if (l.id == j.optLong("league") || l.tournament.id == j.optLong("tournament")) {
                        List<Team> sorted = new ArrayList<>(l.teams);
                        sorted.sort(Comparator.comparingLong(x -> -teamScore(x)));
                        for (Team x : sorted) {
                            long played = 0, won = 0, plus = 0, minus = 0, schneider = 0;
                            for (JSONObject g : x.games) {
                                played++;
                                // Every team game counts as played; those with tournament points
                                // as won; wins with the opponent on 0 as schneider.
                                won += g.optLong("myTournamentScore") > 0 ? 1 : 0;
                                plus += g.optLong("myScore");
                                minus += g.optLong("otherScore");
                                schneider += g.optLong("myTournamentScore") > 0 && g.optLong("otherScore") == 0 ? 1 : 0;
                            }
                            // Ranks come from sorted order, so equal scores still get distinct
                            // ranks here, unlike teamRank.
                            ranks.add(o("teamID", x.id, "bummerlsplayed", played, "bummerlswon", won, "rank", "" + (sorted.indexOf(x) + 1),
                                    "score", teamScore(x), "scoreplus", plus, "scoreminus", minus, "wonschneider", schneider));
                        }
                    }
                }
                return o("ranks", ranks);
            default:
                // An unknown query gives the plain string "ERROR", which is why the return type is
                // Object.
                return "ERROR";
        }
    }

    ToLongFunction<User> score(String list) {
        // today is the day number since the epoch in UTC, so DAY and CREDITS_DAY count only
        // entries with the same whole-day number.
        long today = now() / DAY;
        switch (list) {
            case "ELO":
                return u -> u.topElo;
            case "DAY":
                return u -> u.finished.stream().filter(f -> f.optBoolean("won") && f.optLong("timestamp") / DAY == today).count();
            case "CREDITS":
                return u -> u.credits;
            case "CREDITS_DAY":
                return u -> u.creditHist.stream().filter(c -> c.optLong("timestamp") / DAY == today).mapToLong(c -> c.optLong("change")).sum();
            case "LEVELS":
                return u -> u.achievements.size();
            default:
                // "WORLD" and any unknown list rank by current Elo, "ELO" by the best Elo reached.
                return u -> u.elo;
        }
    }

    /** A user in the hiscore server's flat form (XMPPUser.fromFluidHiscore). */
    JSONObject hiscoreUser(User u) {
        JSONObject j = o("id", u.id, "name", u.name, "gender", u.gender, "elo", u.elo, "chatEnabled", u.chat, "challengeEnabled", u.challenge,
                "credits", u.credits, "country", u.country, "stars", srv.stars(u), "clientversion", u.version, "worldrank", srv.worldRank(u),
                "profile_url", u.profileUrl == null ? "" : u.profileUrl);
        for (int k = 0; k < KINDS.length; k++) {
            // Keys levelwon, levelelo, levelcredits and leveltourn follow the order of KINDS.
            j.put("level" + new String[]{"won", "elo", "credits", "tourn"}[k], level(u, k));
        }
        // birthdatestr is sent only when a birthdate is known.
        if (!u.birthdate.isEmpty()) {
            j.put("birthdatestr", u.birthdate);
        }
        return j;
    }

    // ---------------------------------------------------------------- achievements, emoji, offers

    List<JSONObject> achievementDefinitions() {
        List<JSONObject> l = new ArrayList<>();
        String[] what = {"Won %d bummerls", "Reached an Elo of %d", "Owned %d credits", "Won %d tournament bummerls"};
        for (int k = 0; k < KINDS.length; k++) {
            for (int level = 1; level <= 3; level++) {
                // Four kinds by three levels give 12 entries; e.g. kind 1 level 2 reads "Reached
                // an Elo of 1200", with a period added for text.
                String text = String.format(what[k], LEVELS[k][level - 1]);
                l.add(o("type", KINDS[k], "level", level, "title", text, "text", text + "."));
            }
        }
        return l;
    }

    int level(User u, int kind) {
        // Games won, best Elo, current credits or tournament wins by kind; e.g. 3000 credits pass
        // 1000 and 2500 and give level 2.
        long value = kind == 0 ? u.won : kind == 1 ? u.topElo : kind == 2 ? u.credits : tournamentWins(u);
        int level = 0;
        for (int i = 0; i < 3; i++) {
            level += value >= LEVELS[kind][i] ? 1 : 0;
        }
        return level;
    }

    long tournamentWins(User u) {
        // Sums wins over every tournament, league ones included.
        return tournaments.values().stream().mapToLong(t -> t.players.getOrDefault(u.id, new long[6])[1]).sum();
    }

    /** Grants the achievements u has newly reached; the latest shows at the next logon. */
    void achievements(User u) {
        for (int k = 0; k < KINDS.length; k++) {
            for (int level = 1; level <= level(u, k); level++) {
                // Each level up to the current one is granted once, since add is false when it is
                // already held, and a drop of the value never takes one back; popup keeps the last
                // new grant.
                if (u.achievements.add(KINDS[k] + "x" + level)) {
                    u.popup = o("type", KINDS[k], "level", level);
                }
            }
        }
    }

    List<JSONObject> achievementsOf(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (String a : u.achievements) {
            // "CREDITx3" gives type CREDIT and level 3.
            l.add(o("type", a.substring(0, a.indexOf('x')), "level", Integer.parseInt(a.substring(a.indexOf('x') + 1))));
        }
        return l;
    }

    static long price(String emoji) {
        for (int i = 0; i < EMOJIS.length; i++) {
            if (EMOJIS[i].equals(emoji)) {
                return 20 + 10L * i;
            }
        }
        // -1 marks an emoji not sold, which emojiPurchase refuses.
        return -1;
    }

    JSONObject emojiJson(User u, String emoji) {
        return o("emoji", emoji, "inventory", u.emojis.getOrDefault(emoji, 0), "price", price(emoji), "packetSize", 10);
    }

    List<JSONObject> emojiInventory(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (String e : EMOJIS) {
            l.add(emojiJson(u, e));
        }
        return l;
    }

    JSONObject offer() {
        // The same fixed product offer for every user.
        return o("productID", "com.schnopsn.credits1000", "title", "Credits", "text", "Running low? 1000 credits in the shop.");
    }

    JSONObject houseAd() {
        return o("type", "shop", "funnelcode", "standin", "creative", "credits", "expireTime", 30,
                "text", List.of(o("text", "Visit the shop", "textsize", 2, "textfractionx", 400, "textfractiony", 500)));
    }
}
