// Stand-in for the game server (the real one cannot be had): an HTTP server on 127.0.0.1 that answers the client's requests from what it holds in memory.
package standin.server;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.AI;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public class GameServer {
    static final long TAKEOVER = 45000, BOT_WAIT = 2000, DAILY_BONUS = 25, START_CREDITS = 500, SAME_LOGON = 5000;
    static final int POLL_INTERVAL = 2000;

    final HttpServer http;
    final Random random = new Random();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, JSONObject> logons = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<Long, byte[]> images = new HashMap<>();
    final List<String> logs = new ArrayList<>();
    final AI ai = new AI();
    long nextId = 1;
    final User bot;
    final Community com;

    /** One account; the session fields (rid, outbox, sequence) belong to its current client. */
    static final class User {
        final long id;
        String uuid, name, mail = "", password, code, gender = "UNSPECIFIED", country = "OTHERS", state = "", birthdate = "", profileUrl, rid;
        long elo = 1000, topElo = 1000, credits = START_CREDITS, registered = System.currentTimeMillis(), lastLogon, lastQuickLogon, lastSeen, version;
        long seq, startSeq, logonCount, won, played, creditsWon, bonusDay, offlineWon;
        boolean bot, chat = true, challenge = true, doubleStake = true, emoji = true, loggingOn = true;
        JSONObject settings = new JSONObject(), popup, startOffer = new JSONObject();
        final Set<Long> friends = new LinkedHashSet<>(), ignores = new LinkedHashSet<>();
        final List<JSONObject> outbox = new ArrayList<>(), creditHist = new ArrayList<>(), finished = new ArrayList<>(), ratings = new ArrayList<>();
        final Map<String, Integer> emojis = new TreeMap<>();
        final Set<String> achievements = new LinkedHashSet<>(), seen = new LinkedHashSet<>();
        Long team;
        Table table;
        Wait wait;

        User(long id) {
            this.id = id;
        }
    }

    /** A pending match request of a user. */
    static final class Wait {
        final String mode;
        final long since = System.currentTimeMillis(), stake, tournament;
        String code;
        User peer;
        boolean ok;

        Wait(String mode, long stake, long tournament) {
            this.mode = mode;
            this.stake = stake;
            this.tournament = tournament;
        }
    }

    /** One inbox message; from 0 is the system. */
    static final class Msg {
        long id, from, to, timestamp = System.currentTimeMillis(), friendrequest, credits, tournamentID;
        int friendrequestStatus;
        String text, token, coupon;
        boolean read, hiddenFrom, hiddenTo;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Game-server stand-in listening on " + s.base() + " (run the client with -Dschnopsn.server=" + s.base() + ")");
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free one. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    GameServer(int port) throws IOException {
        bot = newUser("computer", "Computer");
        bot.bot = true;
        bot.elo = bot.topElo = 1200;
        com = new Community(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.put((String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String key(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) {
            b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        }
        return b.toString();
    }

    User newUser(String uuid, String name) {
        User u = new User(nextId++);
        u.uuid = uuid;
        u.name = name;
        u.code = key(6);
        users.put(u.id, u);
        return u;
    }

    User byUuid(String uuid) {
        for (User u : users.values()) {
            if (uuid.equals(u.uuid)) {
                return u;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange x) throws IOException {
        byte[] out;
        String type = "application/json";
        try {
            String path = x.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = x.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                reply = route(path, x.getRequestURI().getRawQuery(), body);
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "image/png";
            } else {
                out = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
                type = String.valueOf(reply).startsWith("<") ? "text/html" : type;
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = "ERROR".getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String path, String query, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.endsWith("multiplayerServer.html")) {
            return o("url", base(), "logserver", base() + "/log");
        }
        switch (path) {
            case "/QuickLogon":
                return quickLogon(params(text.isEmpty() ? query : text));
            case "/desktopCode":
                return desktopCode(new JSONObject(text));
            case "/httpMessage":
            case "/httpDebugMessage":
            case "/otherHttpMessage":
                return message(new JSONObject(text));
            case "/generalMessage":
            case "/generalDebugMessage":
                return general(new JSONObject(text));
            case "/uploadProfile":
                return upload(params(query), body);
            case "/log":
                log(text);
                JSONObject log = new JSONObject(text);
                return log.optString("type").equals("debugnew")
                        ? o("type", "Success", "responseTo", "debugnew", "sequence", -99, "debugSequence", log.optLong("debugSequence")) : "OK";
            case "/hiscore":
                return com.hiscore(new JSONObject(text));
            default:
        }
        if (path.startsWith("/img/")) {
            byte[] img = images.get(Long.parseLong(path.replaceAll("\\D", "")));
            return img != null ? img : placeholder(64, 64);
        }
        if (path.startsWith("/app/ads/")) {
            return "<html><body>Shop offers are in the app's shop.</body></html>";
        }
        if (path.equals("/app/privacy.html")) {
            return "<html><body>This server keeps the accounts, games, messages and uploads in memory only, on this machine.</body></html>";
        }
        if (path.startsWith("/app/img/")) {
            return path.startsWith("/app/img/ads/") ? placeholder(800, 612) : placeholder(64, 64);
        }
        return "ERROR";
    }

    /** Keeps the latest uploads of the log server and the reports. */
    void log(String entry) {
        logs.add(entry);
        if (logs.size() > 500) {
            logs.remove(0);
        }
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** A plain grey picture for ad and image URLs that have no uploaded image (ads are 800x612, as the client scales them). */
    static byte[] placeholder(int w, int h) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < w * h; i++) {
                img.setRGB(i % w, i / w, 0x808080);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ---------------------------------------------------------------- logon

    private Object quickLogon(Map<String, String> p) {
        String rid = key(20), uuid = p.getOrDefault("uuid", "");
        logons.put(rid, o("uuid", uuid, "fingerprint", p.get("fingerprint"), "version", p.get("version")));
        User u = uuid.isEmpty() ? null : byUuid(uuid);
        JSONObject r = o("type", List.of("QuickLogonSuccess"), "username", List.of(u != null ? u.name : p.getOrDefault("name", "#PLAYER#")),
                "userid", List.of(u != null ? u.id : 0), "countDownTime", List.of(20), "xmpp_resourceIdentifier", List.of(rid),
                "couponEnabled", List.of(true));
        if (u != null) {
            u.version = parseLong(p.get("version"));
            // the quick logons of one client start (up to two, within SAME_LOGON) are one logon: the next confirmation counts it and brings one offer
            u.loggingOn |= now() - u.lastQuickLogon > SAME_LOGON;
            u.lastQuickLogon = now();
            r.put("userInfo", List.of(userJson(u, u)));
        }
        return r;
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private Object desktopCode(JSONObject j) {
        for (User u : users.values()) {
            if (!u.bot && u.code.equalsIgnoreCase(j.optString("code").trim())) {
                JSONObject s = o("soundsOn", u.settings.optBoolean("soundsOn", true), "adsEnabled", u.settings.optBoolean("adsEnabled", true),
                        "musicOn", u.settings.optBoolean("musicOn", true), "doubleTap", u.settings.optBoolean("doubleTap"),
                        "showRestCards", u.settings.optBoolean("showRestCards"), "difficulty", u.settings.optInt("aiDifficulty", 2),
                        "autoSwitch", u.settings.optBoolean("autoSwitch"));
                return o("success", true, "settings", s, "localid", u.uuid, "user", userJson(u, u));
            }
        }
        return o("success", false);
    }

    private Object general(JSONObject j) {
        String type = j.optString("type");
        User u = sessions.containsKey(j.optString("resource")) ? sessions.get(j.optString("resource")) : byUuid(j.optString("uuid", j.optString("localid")));
        switch (type) {
            case "woohooenabledrequest":
                return o("type", type, "success", true, "uuid", j.optString("uuid"), "adRewardMin", 5, "adRewardMax", 20);
            case "passwordchange":
                boolean ok = u != null && (u.password == null || u.password.equals(j.optString("oldpassword")));
                if (ok) {
                    u.password = j.optString("newpassword");
                }
                return o("type", type, "uuid", j.optString("uuid"), "mode", ok ? "success" : "failed");
            case "appleuidavailablecheck":
            case "googleuidavailablecheck":
                String idKey = type.startsWith("apple") ? "appleuid" : "googleuid";
                User n = bySetting(idKey, j.optString(idKey));
                return n == null ? o("type", type, "success", "notfound", idKey, j.optString(idKey))
                        : o("type", type, "success", "success", idKey, j.optString(idKey), "uuid", n.uuid, "userInfo", userJson(n, n));
            case "facebookuidavailablecheck":
            case "userchange":
                User fb = bySetting("facebookUserId", j.optString("facebookuid"));
                if (type.equals("userchange")) {
                    return fb == null ? o("type", type, "success", "notfound") : o("type", type, "success", "success", "uuid", fb.uuid, "userInfo", List.of(userJson(fb, fb)));
                }
                return fb == null ? o("type", type, "success", "notfound", "facebookuid", j.optString("facebookuid"), "connected", false)
                        : o("type", type, "success", "success", "facebookuid", j.optString("facebookuid"), "uuid", fb.uuid, "connected", fb == u, "userInfo", userJson(fb, u));
            case "facebookfriends":
                List<JSONObject> playing = new ArrayList<>();
                JSONArray ids = j.optJSONArray("friends");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    User f = bySetting("facebookUserId", ids.getString(i));
                    if (f != null) {
                        playing.add(o("fbid", ids.getString(i), "uid", f.id));
                    }
                }
                return o("type", type, "friends", playing);
            case "delimage":
                if (u != null) {
                    u.profileUrl = null;
                }
                return o("type", type, "success", u != null);
            case "rank":
                return com.rank(j, u != null ? u : users.get(j.optLong("user")));
            case "impersonate":
                User i = users.get(parseLong(j.optString("id")));
                return i == null ? o("type", "error", "message", "unknown user") : o("type", type, "uuid", i.uuid, "userInfo", userJson(i, i));
            default:
                return o("type", "error", "message", "unknown type " + type);
        }
    }

    private Object upload(Map<String, String> p, byte[] body) {
        User u = byUuid(p.getOrDefault("uuid", ""));
        long id = nextId++;
        images.put(id, filePart(body));
        String url = "/img/" + id + ".jpg";
        if (p.containsKey("team") || p.containsKey("teamback")) {
            com.teamImage(parseLong(p.getOrDefault("team", p.get("teamback"))), url);
        } else if (u != null) {
            u.profileUrl = url;
        } else if (!p.containsKey("tid")) {
            return "ERROR";
        }
        return o("id", id);
    }

    /** The file of a multipart/form-data body: the bytes between the part's header and the closing boundary. */
    static byte[] filePart(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n"), lineEnd = text.indexOf("\r\n");
        if (!text.startsWith("--") || start < 0) {
            return body;
        }
        int end = text.indexOf("\r\n" + text.substring(0, lineEnd), start);
        return java.util.Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end);
    }

    // ---------------------------------------------------------------- messages and sequences

    /** Queues a sequenced message for the user's client; the stand-in's own player gets none. */
    void send(User u, JSONObject m) {
        if (!u.bot) {
            u.outbox.add(m.put("sequence", ++u.seq));
        }
    }

    private Object message(JSONObject j) {
        String type = j.optString("type");
        String rid = j.optString("resource");
        User u = sessions.containsKey(rid) ? sessions.get(rid) : byUuid(logons.getOrDefault(rid, new JSONObject()).optString("uuid"));
        List<JSONObject> direct = new ArrayList<>();
        if (u != null) {
            long acked = Math.max(j.optLong("clientSequence", -1), j.optLong("lastSequence", -1));
            u.outbox.removeIf(m -> m.optLong("sequence") <= acked);
            u.lastSeen = now();
            if (u.table != null) {
                u.table.tick(u, j);
            }
        }
        if (type.equals("ConfirmLogon")) {
            u = confirmLogon(j, rid, direct);
        } else if (type.equals("Logon")) {
            logon(j, u, direct);
        } else if (u != null) {
            handle(u, type, j, direct);
        }
        List<JSONObject> all = new ArrayList<>(direct);
        if (u != null) {
            all.addAll(u.outbox);
        }
        return o("type", "MessagePacket", "sequence", -99, "messages", all);
    }

    private User confirmLogon(JSONObject j, String rid, List<JSONObject> direct) {
        JSONObject q = logons.getOrDefault(rid, new JSONObject());
        String uuid = j.optString("uuid");
        if (uuid.isEmpty()) {
            uuid = "finger:" + j.optString("clientfinger", q.optString("fingerprint"));
        }
        String name = j.optString("name").trim();
        boolean named = name.length() >= 2 && !name.equals("#PLAYER#");
        User u = byUuid(uuid);
        if (u == null) {
            if (!named) {
                direct.add(o("type", "Error", "sequence", -99, "responseTo", "ConfirmLogon", "code", 404, "message", "NOACCOUNT"));
                return null;
            }
            u = newUser(uuid, name);
            inbox(0, u.id, "Welcome! Here are " + START_CREDITS / 5 + " credits to start with.", null).credits = START_CREDITS / 5;
        } else if (named) {
            u.name = name;
        }
        u.version = parseLong(q.optString("version", "" + u.version));
        u.gender = j.optString("gender", u.gender);
        u.country = j.optString("country", u.country);
        u.state = j.optString("state", u.state);
        u.birthdate = j.optString("birthdate", u.birthdate);
        String mail = j.optString("email", "").trim();
        if (!mail.isEmpty() && byMail(mail) == null) {
            u.mail = mail;
        }
        u.chat = j.optBoolean("chatEnabled", u.chat);
        u.challenge = j.optBoolean("challengeEnabled", u.challenge);
        u.doubleStake = j.optBoolean("doubleStakeEnabled", u.doubleStake);
        u.emoji = j.optBoolean("emojiEnabled", u.emoji);
        JSONObject settings = j.optJSONObject("fullSettings");
        if (settings != null) {
            u.settings = settings;
        }
        for (String k : new String[]{"appleuid", "googleuid", "facebookUserId"}) {
            if (j.has(k)) {
                u.settings.put(k, j.optString(k));
            }
        }
        boolean logon = u.loggingOn;
        u.loggingOn = false;
        sessions.values().remove(u);
        sessions.put(rid, u);
        u.rid = rid;
        u.outbox.clear();
        u.lastSeen = now();
        u.lastLogon = now();
        if (logon) {
            u.logonCount++;
        }
        long bonus = 0, dataBonus = 0;
        if (u.bonusDay != now() / 86400000L) {
            u.bonusDay = now() / 86400000L;
            bonus = DAILY_BONUS;
            credit(u, bonus, "Daily bonus");
        }
        boolean profileDone = !u.gender.equals("UNSPECIFIED") && !u.birthdate.isEmpty() && !u.birthdate.startsWith("1900");
        if (profileDone && u.seen.contains("datacredits") && u.seen.add("datacreditsgranted")) {
            dataBonus = Community.DATA_BONUS;
            credit(u, dataBonus, "Profile data");
        }
        JSONObject r = o("type", "Success", "sequence", -99, "responseTo", "ConfirmLogon", "myUser", userJson(u, u),
                "archievementList", com.achievementDefinitions(), "friendids", new ArrayList<>(u.friends),
                "availableOpponents", available(u), "pollInterval", POLL_INTERVAL, "desktopCode", u.code,
                "hiserver", base() + "/hiscore", "showTeams", true, "mailEnabled", true, "enShare", true, "hasAccount", !u.mail.isEmpty(),
                "premiumDaysRemaining", -1, "debugEnabled", u.table != null, "uniqueBonus", bonus, "dataCreditsBonus", dataBonus, "emojiInventory", com.emojiInventory(u),
                "settingsDataBonus", profileDone ? 0 : Community.DATA_BONUS);
        boolean quiet = bonus > 0 || dataBonus > 0, offer = !quiet && logon;
        if (logon) {
            u.startOffer = new JSONObject();
            u.startSeq = ++u.seq;
        }
        if (!quiet && u.popup != null) {
            (logon ? u.startOffer : r).put("archievement", u.popup);
            u.popup = null;
        } else if (offer && u.credits < 100 && u.seen.add("offer")) {
            u.startOffer.put("offer", com.offer());
        } else if (offer && !profileDone && u.seen.add("datadialog")) {
            u.startOffer.put("showDataCreditsDialog", true);
        } else if (offer && u.logonCount >= 5 && !u.settings.optBoolean("consentDeclined") && u.seen.add("rateme")) {
            // not while the client has declined consent: its menu has no rating box then (afterLogon has not run)
            u.startOffer.put("rateme", true);
        } else if (offer && u.logonCount >= 2 && u.seen.add("housead")) {
            u.startOffer.put("houseAd", com.houseAd());
        } else if (offer && u.logonCount >= 4 && u.seen.add("facebooklike")) {
            u.startOffer.put("showFacebookLikeDialog", true);
        }
        // The client confirms several times at a start and may drop or run any reply but the last. Each confirmation of the
        // start (within SAME_LOGON of its quick logon) from a client that has not run the start's reply yet (its last
        // sequence is below the start's) carries the start's offer under the start's one sequence: the client runs it once
        // and drops a later copy as already seen. The messages after it follow that sequence again.
        if (logon || now() - u.lastQuickLogon <= SAME_LOGON && j.optLong("lastSequenceBeforeConfirm", -1) < u.startSeq) {
            r.put("sequence", u.seq = u.startSeq);
            for (String k : u.startOffer.keySet()) {
                r.put(k, u.startOffer.get(k));
            }
        }
        direct.add(r);
        if (!j.optBoolean("consentGiven", true)) {
            send(u, o("type", "consent", "title", "Your data", "text", "This server keeps your profile, games and messages to run the online game.",
                    "link", base() + "/app/privacy.html", "linkText", "Details"));
        }
        if (u.table != null) {
            send(u, u.table.state(u.table.seatOf(u), true));
        }
        return u;
    }

    /** The account a sign-in id (apple, google, facebook) is connected to. */
    User bySetting(String key, String value) {
        for (User u : users.values()) {
            if (!value.isEmpty() && value.equals(u.settings.optString(key, null))) {
                return u;
            }
        }
        return null;
    }

    User byMail(String mail) {
        for (User u : users.values()) {
            if (!mail.isEmpty() && mail.equalsIgnoreCase(u.mail)) {
                return u;
            }
        }
        return null;
    }

    /** Account checks of the login dialog; they may come before the client has an account. */
    private void logon(JSONObject j, User me, List<JSONObject> direct) {
        String action = j.optString("action"), mail = j.optString("mail").trim();
        User u = byMail(mail);
        JSONObject r = o("type", "LogonInfo", "responseTo", action);
        if (action.equals("checkmail")) {
            r.put("email", mail).put("hasAccount", u != null).put("uid", u != null ? u.id : 0);
            if (u != null) {
                r.put("existingUser", userJson(u, u));
            }
        } else if (action.equals("password")) {
            boolean ok = u != null && u.id == j.optLong("uid") && (u.password == null || u.password.equals(j.optString("hash")));
            if (ok && u.password == null) {
                u.password = j.optString("hash");
            }
            r.put("success", ok).put("localid", ok ? u.uuid : null);
        } else if (action.equals("sendmail") && u != null) {
            // No mail leaves this machine: the reset clears the password, and the next one entered becomes the new one.
            u.password = null;
        }
        if (me != null) {
            send(me, r);
        } else {
            direct.add(r.put("sequence", -99));
        }
    }

    private void handle(User u, String type, JSONObject j, List<JSONObject> direct) {
        switch (type) {
            case "Poll":
                matchTimeout(u);
                long remain = u.table == null ? -1 : u.table.aiRemain(u);
                if (remain >= 0) {
                    direct.add(o("type", "Success", "sequence", -99, "responseTo", "Poll", "aiRemain", remain, "showtime", 15));
                }
                break;
            case "LogOff":
                sessions.remove(u.rid);
                u.lastSeen = 0;
                u.wait = null;
                break;
            case "leaveapp":
                break;
            case "match":
                match(u, j);
                break;
            case "Match":
                matchAnswer(u, j);
                break;
            case "playCard":
            case "CloseDeck":
            case "switchCard":
            case "fold":
            case "showHand":
            case "Bummerlstate":
            case "Chat":
            case "Chatmode":
            case "Pause":
            case "doublestake":
            case "Addfriend":
            case "giveUp":
                if (u.table != null) {
                    u.table.request(u, type, j);
                } else if (type.equals("CloseDeck") || type.equals("switchCard")) {
                    send(u, o("type", "Success", "responseTo", type.equals("CloseDeck") ? "CloseDeck" : "SwitchCard"));
                } else if (type.equals("Chat") && users.containsKey(j.optLong("to"))) {
                    inbox(u.id, j.optLong("to"), j.optString("message"), null);
                }
                break;
            case "BummerlResult":
                bummerlResult(u, j.optLong("bummerl"));
                break;
            case "listfriends":
                send(u, friendList(u));
                break;
            case "unfriend":
                unfriend(u, users.get(j.optLong("user")));
                break;
            case "ignorelist":
                if (j.optBoolean("remove")) {
                    u.ignores.remove(j.optLong("user"));
                } else if (users.containsKey(j.optLong("user"))) {
                    u.ignores.add(j.optLong("user"));
                }
                send(u, friendList(u));
                break;
            case "friendrequest":
                friendRequest(u, j.optString("action"), users.get(j.optLong("friend")), j.optLong("friendrequest"));
                break;
            case "Search":
                List<JSONObject> found = new ArrayList<>();
                String term = j.optString("term").trim().toLowerCase();
                for (User n : users.values()) {
                    if (n != u && !term.isEmpty() && n.name.toLowerCase().contains(term) && found.size() < 50) {
                        found.add(userJson(n, u));
                    }
                }
                send(u, o("type", "SearchResult", "result", found));
                break;
            case "inbox":
                if (j.has("forUser")) {
                    conversation(u, j.optLong("forUser"));
                } else {
                    send(u, conversations(u));
                }
                break;
            case "usermessage":
                User to = users.get(j.optLong("to"));
                if (to != null && !to.ignores.contains(u.id)) {
                    inbox(u.id, to.id, j.optString("text"), j.optString("token", null));
                }
                send(u, o("type", "Success", "responseTo", "usermessage"));
                if (to != null) {
                    conversation(u, to.id);
                }
                break;
            case "delmessage":
                for (Msg m : messages) {
                    if (m.from == u.id && m.to == j.optLong("deluser")) {
                        m.hiddenFrom = true;
                    } else if (m.to == u.id && m.from == j.optLong("deluser")) {
                        m.hiddenTo = true;
                    }
                }
                send(u, o("type", "Success", "responseTo", "delmessage"));
                break;
            case "redeemMessage":
                for (Msg m : messages) {
                    if (m.id == j.optLong("id") && m.to == u.id && m.credits > 0) {
                        if (j.optBoolean("accept")) {
                            credit(u, m.credits, m.text);
                            send(u, creditChange(u, m.credits, "GIFT"));
                        }
                        m.credits = 0;
                        m.read = true;
                    }
                }
                break;
            case "userdetails":
                User d = users.get(j.optLong("userid"));
                if (d != null) {
                    send(u, details(d, u));
                }
                break;
            case "credithist":
                send(u, o("type", "credithist", "history", u.creditHist));
                break;
            case "rateuser":
                User rated = users.get(j.optLong("uid"));
                if (rated != null && rated != u) {
                    rated.ratings.removeIf(r -> r.getJSONObject("ratedBy").optLong("id") == u.id);
                    rated.ratings.add(0, o("id", nextId++, "ratedBy", userJson(u, null), "rating", j.optInt("stars"), "comment", j.optString("comment"), "timestamp", now()));
                }
                break;
            case "reportuser":
                log("report " + u.id + ": " + j);
                break;
            case "deleteuser":
                if (u.table != null) {
                    u.table.request(u, "giveUp", j);
                }
                com.forget(u);
                for (User n : users.values()) {
                    n.friends.remove(u.id);
                    n.ignores.remove(u.id);
                }
                users.remove(u.id);
                sessions.remove(u.rid);
                send(u, o("type", "Success", "responseTo", "deleteuser"));
                break;
            case "offlineWon":
                u.offlineWon++;
                break;
            default:
                com.handle(u, type, j);
        }
    }

    // ---------------------------------------------------------------- matchmaking

    private void match(User u, JSONObject j) {
        String mode = j.optString("mode");
        if (u.table != null && !mode.equals("list") && !mode.equals("cancel")) {
            u.table.request(u, "giveUp", j);
        }
        switch (mode) {
            case "list":
                List<JSONObject> open = new ArrayList<>(), idle = new ArrayList<>(), credit = new ArrayList<>();
                for (User n : users.values()) {
                    if (n != u && (n.bot || online(n)) && n.table == null) {
                        (n.wait == null ? idle : n.wait.stake > 0 ? credit : open).add(userJson(n, u).put("creditsStake", n.wait == null ? 0 : n.wait.stake));
                    }
                }
                send(u, o("type", "AvailableMatches", "requestAgain", false, "availableMatches", open, "availableUsers", idle, "creditMatches", credit));
                return;
            case "cancel":
                if (u.wait != null && u.wait.peer != null && u.wait.peer.wait != null) {
                    send(u.wait.peer, o("type", "Match", "mode", "CANCEL", "opponent", u.id));
                    u.wait.peer.wait.peer = null;
                }
                u.wait = null;
                send(u, o("type", "Success", "responseTo", "MatchCancel"));
                return;
            case "challenge":
                User v = users.get(j.optLong("opponent"));
                long stake = j.optLong("stake");
                String fail = v == null || v == u ? "notfound" : !v.bot && (!online(v) || v.table != null) ? "notavailable"
                        : !v.challenge || v.ignores.contains(u.id) ? "declined" : stake > u.credits || !v.bot && stake > v.credits ? "credits" : null;
                if (fail != null) {
                    send(u, o("type", "Match", "mode", "FAIL", "opponent", j.optLong("opponent"), "failReason", fail));
                } else if (v.bot) {
                    startTable(u, v, stake, 0);
                } else {
                    u.wait = new Wait("challenge", stake, 0);
                    u.wait.peer = v;
                    send(u, o("type", "MatchStatus", "matchCreated", true, "waitMillis", 30000, "tournamentStatus", 0, "gameCode", "", "matchtype", ""));
                    send(v, o("type", "Match", "mode", "OK", "challenge", true, "opponent", u.id, "opponentInfo", userJson(u, v),
                            "credits", stake, "revanche", j.optBoolean("revanche")));
                }
                return;
            case "private":
                for (User n : users.values()) {
                    if (n != u && n.wait != null && n.wait.code != null && n.wait.code.equalsIgnoreCase(j.optString("gameCode").trim())) {
                        startTable(n, u, n.wait.stake, 0);
                        return;
                    }
                }
                send(u, o("type", "MatchStatus", "matchCreated", false, "waitMillis", 0, "tournamentStatus", 0, "gameCode", "", "matchtype", "NOPRIVATEGAME"));
                return;
            case "tournament":
            case "team":
                long tid = mode.equals("team") ? j.optLong("tournament") : j.optLong("round");
                String refuse = com.mayPlay(u, tid, mode.equals("team"));
                if (refuse != null) {
                    send(u, o("type", "MatchStatus", "matchCreated", false, "waitMillis", 0, "tournamentStatus", 2, "gameCode", "",
                            "matchtype", refuse.isEmpty() ? "" : "MSG", "message", refuse));
                    return;
                }
                u.wait = new Wait(mode, 0, tid);
                break;
            case "new":
                if (j.optLong("credits") > u.credits) {
                    send(u, o("type", "Match", "mode", "FAIL", "opponent", 0, "failReason", "credits"));
                    return;
                }
                u.wait = new Wait(mode, j.optLong("credits"), 0);
                if (j.optBoolean("privateGame")) {
                    u.wait.code = key(5);
                    send(u, o("type", "MatchStatus", "matchCreated", true, "waitMillis", 0, "tournamentStatus", 0, "gameCode", u.wait.code, "matchtype", "PRIVATE"));
                    return;
                }
                break;
            default:
                u.wait = new Wait("random", 0, 0);
        }
        for (User n : users.values()) {
            Wait w = n.wait;
            if (n != u && w != null && w.peer == null && w.code == null && online(n) && n.table == null && w.stake == u.wait.stake
                    && w.tournament == u.wait.tournament && (w.mode.equals("tournament") || w.mode.equals("team")) == (u.wait.tournament > 0)
                    && (!w.mode.equals("team") || !com.sameTeam(n, u))) {
                offer(u, n);
                offer(n, u);
                return;
            }
        }
        send(u, o("type", "MatchStatus", "matchCreated", true, "waitMillis", BOT_WAIT, "tournamentStatus", 0, "gameCode", "", "matchtype", ""));
    }

    private void offer(User u, User v) {
        u.wait.peer = v;
        send(u, o("type", "Match", "mode", "OK", "challenge", false, "opponent", v.id, "opponentInfo", userJson(v, u), "credits", u.wait.stake));
    }

    /** Nobody came along in time: the stand-in's own player takes the match. */
    private void matchTimeout(User u) {
        Wait w = u.wait;
        if (w != null && w.peer == null && w.code == null && !w.mode.equals("challenge") && now() - w.since > BOT_WAIT) {
            offer(u, bot);
        }
    }

    private void matchAnswer(User u, JSONObject j) {
        User v = users.get(j.optLong("opponent"));
        boolean ok = j.optString("mode").equals("OK");
        if (v == null) {
            return;
        }
        if (v.wait != null && v.wait.mode.equals("challenge") && v.wait.peer == u) {
            if (ok) {
                startTable(v, u, v.wait.stake, 0);
            } else {
                send(v, o("type", "Match", "mode", "FAIL", "opponent", u.id, "failReason", "declined"));
                v.wait = null;
            }
        } else if (u.wait != null && u.wait.peer == v) {
            if (!ok) {
                if (v.wait != null && v.wait.peer == u) {
                    v.wait.peer = null;
                    v.wait.ok = false;
                }
                u.wait = null;
            } else if (v.bot || v.wait != null && v.wait.peer == u && v.wait.ok) {
                startTable(u, v, u.wait.stake, u.wait.tournament);
            } else {
                u.wait.ok = true;
            }
        } else if (ok) {
            send(u, o("type", "Match", "mode", "FAIL", "opponent", v.id, "failReason", "cancelled"));
        }
    }

    void startTable(User a, User b, long stake, long tournament) {
        a.wait = b.wait = null;
        Table t = a.bot ? new Table(this, nextId++, b, a, stake, tournament) : new Table(this, nextId++, a, b, stake, tournament);
        t.play();
    }

    Transition think(GameLogic view) {
        ai.rest(view);
        ai.run();
        return ai.getBestTransition();
    }

    /** Books elo, credits, history and results of a finished bummerl. */
    void booked(Table t, int winner) {
        long[] elo = {t.seat[0].elo, t.seat[1].elo};
        for (int s = 0; s < 2; s++) {
            User u = t.seat[s], v = t.seat[1 - s];
            boolean win = s == winner;
            double expected = 1 / (1 + Math.pow(10, (elo[1 - s] - elo[s]) / 400.0));
            long eloDelta = Math.round(20 * ((win ? 1 : 0) - expected));
            long delta = win ? t.stake : -t.stake;
            u.elo += eloDelta;
            u.topElo = Math.max(u.topElo, u.elo);
            u.played++;
            if (win) {
                u.won++;
                u.creditsWon += t.stake;
            }
            if (u.bot) {
                continue;
            }
            if (delta != 0) {
                credit(u, delta, "Bummerl vs " + v.name);
            }
            u.finished.add(0, o("id", t.id, "opponent", userJson(v, u), "opponentId", v.id, "timestamp", now(), "myPoints", "" + t.points[s],
                    "oppPoints", "" + t.points[1 - s], "creditChange", delta, "eloMine", u.elo, "eloChangeMine", eloDelta,
                    "gameHist", t.hist.toString(), "myIndex", s, "tournamentId", t.tournament, "won", win));
            com.achievements(u);
        }
        com.result(t, winner);
    }

    private void bummerlResult(User u, long bummerl) {
        for (JSONObject f : u.finished) {
            if (f.optLong("id") == bummerl) {
                send(u, o("type", "BummerlResult", "me", userJson(u, u), "won", f.optBoolean("won"), "myPoints", f.optInt("myPoints"),
                        "opponentPoints", f.optInt("oppPoints"), "eloChange", f.optLong("eloChangeMine"), "creditChange", f.optLong("creditChange"),
                        "bummerl", bummerl, "skipNextAd", false));
                send(u, o("type", "EloChange", "change", f.optLong("eloChangeMine"), "newElo", u.elo));
                if (f.optLong("creditChange") != 0) {
                    send(u, creditChange(u, f.optLong("creditChange"), "BUMMERL"));
                }
                return;
            }
        }
    }

    /** The B (bummerl) and S (schneider, lost 0 to 7) badges of a against b, latest last; read from b's records when a is the stand-in's player. */
    String badges(User a, User b) {
        StringBuilder s = new StringBuilder();
        for (JSONObject f : (a.bot ? b : a).finished) {
            if (f.optLong("opponentId") == (a.bot ? a : b).id && f.optBoolean("won") == a.bot && s.length() < 10) {
                s.insert(0, f.optInt(a.bot ? "oppPoints" : "myPoints") == 0 ? "S" : "B");
            }
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- users, friends, inbox

    boolean online(User u) {
        return u.bot || sessions.containsValue(u) && now() - u.lastSeen < 30000;
    }

    JSONObject userJson(User u, User viewer) {
        JSONObject j = o("id", u.id, "elo", u.elo, "name", u.name, "version", u.version, "human", true, "challengeEnabled", u.challenge,
                "chatEnabled", u.chat, "credits", u.credits, "gender", u.gender, "country", u.country, "profile_url", u.profileUrl,
                "status", u.table != null ? "BUSY" : !online(u) ? "OFF" : u.wait == null ? "ON" : u.wait.stake > 0 ? "CRED" : "AVAIL",
                "stars", stars(u), "wrank", worldRank(u), "wrankscore", u.elo, "team", u.team, "bummerlwon", u.won, "topelo", u.topElo,
                "gamblingwon", u.creditsWon, "archievements", com.achievementsOf(u));
        if (!u.state.isEmpty()) {
            j.put("state", u.state);
        }
        if (!u.birthdate.isEmpty()) {
            j.put("birthdate", u.birthdate).put("birthdatestr", u.birthdate);
        }
        if (viewer != null) {
            j.put("friend", viewer.friends.contains(u.id) ? 1 : 0).put("ignore", viewer.ignores.contains(u.id))
                    .put("ignoring", viewer.ignores.contains(u.id)).put("ignoredBy", u.ignores.contains(viewer.id));
        }
        if (viewer == u) {
            j.put("mail", u.mail);
        }
        return j;
    }

    /** The average rating in half stars (0 to 10), as the client shows it. */
    int stars(User u) {
        int sum = 0;
        for (JSONObject r : u.ratings) {
            sum += r.optInt("rating");
        }
        return u.ratings.isEmpty() ? 0 : Math.round(2f * sum / u.ratings.size());
    }

    int worldRank(User u) {
        int rank = 1;
        for (User n : users.values()) {
            rank += n.elo > u.elo ? 1 : 0;
        }
        return rank;
    }

    List<JSONObject> available(User u) {
        List<JSONObject> l = new ArrayList<>();
        for (User n : users.values()) {
            if (n != u && online(n) && n.table == null && !u.ignores.contains(n.id)) {
                l.add(userJson(n, u));
            }
        }
        return l;
    }

    void credit(User u, long delta, String comment) {
        u.credits += delta;
        u.creditHist.add(0, o("timestamp", now(), "change", delta, "balance", u.credits, "comment", comment));
    }

    JSONObject creditChange(User u, long delta, String reason) {
        return o("type", "CreditChange", "myUser", userJson(u, u), "credits", delta, "reason", reason);
    }

    private JSONObject friendList(User u) {
        List<JSONObject> f = new ArrayList<>(), i = new ArrayList<>();
        u.friends.forEach(id -> f.add(userJson(users.get(id), u)));
        u.ignores.forEach(id -> i.add(userJson(users.get(id), u)));
        return o("type", "FriendList", "friendlist", f, "ignorelist", i);
    }

    void befriend(User a, User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    private void unfriend(User a, User b) {
        if (b != null) {
            a.friends.remove(b.id);
            b.friends.remove(a.id);
        }
    }

    private void friendRequest(User u, String action, User f, long request) {
        if (f == null) {
            return;
        }
        JSONObject r = o("type", "Success", "responseTo", "friendrequest", "action", action, "friend", userJson(f, u));
        switch (action) {
            case "request":
                if (f.bot) {
                    befriend(u, f);
                } else if (!u.friends.contains(f.id) && !f.ignores.contains(u.id)) {
                    Msg m = inbox(u.id, f.id, u.name + " would like to be your friend.", null);
                    m.friendrequest = m.id;
                }
                r.put("status", u.friends.contains(f.id) ? 2 : 1);
                break;
            case "accept":
            case "decline":
                for (Msg m : messages) {
                    if (m.from == f.id && m.to == u.id && m.friendrequest > 0 && (request == 0 || m.friendrequest == request)) {
                        m.friendrequestStatus = action.equals("accept") ? 1 : 2;
                    }
                }
                if (action.equals("accept")) {
                    befriend(u, f);
                }
                inbox(u.id, f.id, u.name + (action.equals("accept") ? " accepted" : " declined") + " your friend request.", null);
                break;
            case "remove":
                unfriend(u, f);
                send(u, friendList(u));
                break;
            default:
        }
        send(u, r);
    }

    Msg inbox(long from, long to, String text, String token) {
        Msg m = new Msg();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.token = token;
        messages.add(m);
        if (users.containsKey(to)) {
            send(users.get(to), o("type", "checkInbox", "inboxUser", from));
        }
        return m;
    }

    private JSONObject messageJson(Msg m) {
        return o("id", m.id, "text", m.text, "forUser", m.to, "timestamp", m.timestamp, "friendrequest", m.friendrequest,
                "friendrequestStatus", m.friendrequestStatus, "token", m.token, "tournamentID", m.tournamentID, "coupon", m.coupon);
    }

    private JSONObject partnerJson(long id, User viewer) {
        return id == 0 ? o("id", 0, "elo", 0, "name", "Info", "human", true) : userJson(users.get(id), viewer);
    }

    private JSONObject conversations(User u) {
        Map<Long, JSONObject> conv = new LinkedHashMap<>();
        int unread = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            long partner = m.from == u.id ? m.to : m.from;
            if ((m.from == u.id && !m.hiddenFrom || m.to == u.id && !m.hiddenTo) && (partner == 0 || users.containsKey(partner))) {
                JSONObject c = conv.computeIfAbsent(partner, p -> o("user", partnerJson(p, u), "system", p == 0, "nUnread", 0,
                        "lastMsgTimestampNum", m.timestamp, "lastMsgSender", m.from, "lastMessageID", m.id, "lastMsgText", m.text, "autoOpens", new JSONArray()));
                if (m.to == u.id && !m.read) {
                    c.put("nUnread", c.optInt("nUnread") + 1);
                    unread++;
                }
                if (m.to == u.id && m.credits > 0) {
                    c.getJSONArray("autoOpens").put(messageJson(m));
                }
            }
        }
        return o("type", "conversations", "conversations", new ArrayList<>(conv.values()), "unreadMessages", unread);
    }

    private void conversation(User u, long partner) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.from == u.id && m.to == partner && !m.hiddenFrom || m.to == u.id && m.from == partner && !m.hiddenTo) {
                m.read |= m.to == u.id;
                l.add(messageJson(m));
            }
        }
        send(u, o("type", "conversationmessages", "user", partner, "messages", l));
    }

    private JSONObject details(User d, User viewer) {
        List<JSONObject> hist = new ArrayList<>(), vsMe = new ArrayList<>();
        long creditsSum = 0, eloSum = 0, won = 0;
        for (JSONObject f : d.finished) {
            if (hist.size() < 20) {
                hist.add(f);
            }
            if (f.optLong("opponentId") == viewer.id && d != viewer) {
                vsMe.add(f);
                creditsSum += f.optLong("creditChange");
                eloSum += f.optLong("eloChangeMine");
                won += f.optBoolean("won") ? 1 : 0;
            }
        }
        boolean rated = false;
        for (JSONObject r : d.ratings) {
            rated |= r.getJSONObject("ratedBy").optLong("id") == viewer.id;
        }
        return o("type", "userdetails", "userInfo", userJson(d, viewer), "registeredSince", d.registered, "lastLogon", Math.max(d.lastLogon, d.registered),
                "bummerlPlayed", d.played, "bummerlWon", d.won, "creditsWonTotal", d.creditsWon, "topElo", d.topElo, "worldRank", worldRank(d),
                "fairnessRating", d.ratings.isEmpty() ? -1 : stars(d) * 10, "won", won, "played", vsMe.size(), "creditsPlusMinus", creditsSum,
                "eloPlusMinus", eloSum, "allowRating", d != viewer && !rated && !vsMe.isEmpty(), "allowReport", d != viewer && !d.bot,
                "ratings", d.ratings, "bummerlHistory", hist, "bummerlHistoryVsMe", vsMe, "tournamentStats", com.tournamentStats(d));
    }
}
