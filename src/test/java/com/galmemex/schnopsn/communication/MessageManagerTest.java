/*
 * Starts a headless libGDX application with a test preferences directory and a loopback HttpServer
 * on a free port, then points the schnopsn.server property at it. The handler logs each request as
 * path plus body and answers by path or body content: a server-info page, a QuickLogon success, a
 * ConfirmLogon success, and "OK" for anything else. Each test gets new MessageManager and
 * MessageReceiver instances and drives them either through a real logon round trip or by feeding
 * raw JSON to parseMessage, then polls the receiver's state.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The real MessageManager and MessageReceiver against a small loopback HTTP endpoint that
 * schnopsn.server points at.
 */
public class MessageManagerTest {
    /**
     * A relative directory; stop() deletes it through Gdx.files.external.
     */
    private static final String PREFS = ".prefs-schnopsn-test/";
    private static HttpServer server;
    /**
     * The server's handler thread adds entries while the test thread streams over them, so a
     * copy-on-write list is used.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws IOException {
        HeadlessApplicationConfiguration cfg = new HeadlessApplicationConfiguration();
        cfg.preferencesDirectory = PREFS;
        // The application sets up Gdx.files and preferences, which the settings code uses.
        new HeadlessApplication(new ApplicationAdapter() {
        }, cfg);
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("schnopsn.server", base);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + body);
            String reply = "OK";
            // The reply points both url and logserver back at this same server, so follow-up
            // requests arrive here too.
            if (path.equals("/app/multiplayerServer.html")) {
                reply = "{\"url\":\"" + base + "\",\"logserver\":\"" + base + "/log\"}";
            } else if (path.equals("/QuickLogon")) {
                // Every value in this reply is a one-element array, while the ConfirmLogon reply
                // below uses plain values.
                reply = "{\"type\":[\"QuickLogonSuccess\"],\"username\":[\"Hansi\"],\"userid\":[42],\"countDownTime\":[15],"
                        + "\"xmpp_resourceIdentifier\":[\"rid42\"],\"couponEnabled\":[true],\"userInfo\":[" + user(42, "Hansi") + "]}";
            } else if (body.contains("\"type\":\"ConfirmLogon\"")) {
                reply = "{\"type\":\"Success\",\"responseTo\":\"ConfirmLogon\",\"sequence\":-99,\"myUser\":" + user(42, "Hansi")
                        + ",\"archievementList\":[],\"friendids\":[7],\"availableOpponents\":[" + user(7, "Mitzi") + "]}";
            }
            answer(exchange, reply);
        });
        server.start();
    }

    /**
     * Builds a user object with a fixed elo of 1500 and status ON.
     */
    private static String user(long id, String name) {
        return "{\"id\":" + id + ",\"elo\":1500,\"name\":\"" + name + "\",\"human\":true,\"status\":\"ON\"}";
    }

    private static void answer(HttpExchange exchange, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count, not the string length, so non-ASCII replies
        // are not cut short.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        // Clears the property so later test classes do not reach a stopped server.
        System.clearProperty("schnopsn.server");
        Gdx.files.external(PREFS).deleteDirectory();
    }

    @Before
    public void freshManager() {
        // Both singletons are dropped and the receiver is rebuilt, so every test starts with no
        // receivers, no user and no sequence baseline.
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        MessageReceiver.getInstance();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more so a late
        // success still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void elo(long sequence, long change) throws InterruptedException {
        // Builds an EloChange whose newElo is 1500 plus the change; a sequence of -1 leaves the
        // sequence field out.
        JSONObject jo = new JSONObject();
        jo.put("type", "EloChange");
        jo.put("change", change);
        jo.put("newElo", 1500 + change);
        if (sequence != -1) {
            jo.put("sequence", sequence);
        }
        MessageManager.getInstance().parseMessage(jo.toString());
    }

    private static Long lastElo() {
        return MessageReceiver.getInstance().getLastEloChange();
    }

    @Test
    public void quickLogonGoesToTheConfiguredServerAndItsReplyReachesTheReceivers() throws InterruptedException {
        List<Integer> actions = new CopyOnWriteArrayList<>();
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{10, 20, 270};
            }

            @Override
            public void actionReceived(int action) {
                actions.add(action);
            }

            @Override
            public String getReceiverName() {
                return "test";
            }
        });
        // what the platform's addDeviceInfos fills in
        SchnopsnSettingsData.getInstance().setVersionNumber(300L);
        MessageManager.getInstance().quickLogon();

        // All three actions must arrive before the request log and the receiver state are checked.
        waitFor(() -> actions.contains(270) && actions.contains(10) && actions.contains(20));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/QuickLogon ") && r.contains("method=xmpp")));
        // The ConfirmLogon body must carry the resource identifier that the QuickLogon reply
        // returned.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/httpMessage ") && r.contains("\"type\":\"ConfirmLogon\"") && r.contains("\"resource\":\"rid42\"")));
        assertEquals("rid42", SchnopsnSettingsData.getInstance().getRid());
        assertTrue(MessageManager.getInstance().isLoggedOn());
        assertEquals("Hansi", MessageReceiver.getInstance().getMyUser().getName());
        assertEquals(Collections.singletonList(7L), MessageReceiver.getInstance().getFriendids());
        // The first online user comes from availableOpponents in the ConfirmLogon reply.
        XMPPUser opponent = MessageReceiver.getInstance().getOnlineXMPPUsers().get(0);
        assertEquals("Mitzi", opponent.getName());
    }

    @Test
    public void sequencedMessagesRunInOrderOnce() throws InterruptedException {
        // no baseline yet: any first number is taken
        elo(5, 5);
        waitFor(() -> Long.valueOf(5).equals(lastElo()));
        // 7 waits for 6; -99 runs at once
        elo(7, 7);
        elo(-99, 99);
        waitFor(() -> Long.valueOf(99).equals(lastElo()));
        // The pause gives a wrongly released message 7 time to run; the value still being 99 shows
        // it is held back.
        Thread.sleep(300);
        assertEquals(Long.valueOf(99), lastElo());
        // 6 arrives: 6 and then 7 run
        elo(6, 6);
        // Once 6 arrives the held 7 follows, so the last change seen is 7.
        waitFor(() -> Long.valueOf(7).equals(lastElo()));
        // a repeated number and a message without number are dropped
        elo(6, 66);
        elo(-1, 55);
        // A -99 message serves as a marker: once 98 is seen, the two messages sent before it have
        // been dealt with.
        elo(-99, 98);
        waitFor(() -> Long.valueOf(98).equals(lastElo()));
        // The value staying 98 after the pause shows that neither the repeated 6 nor the
        // unnumbered message was applied.
        Thread.sleep(300);
        assertEquals(Long.valueOf(98), lastElo());
    }

    @Test
    public void newDeckStartsTheGameAndReachesTheGameReceivers() throws InterruptedException {
        // Capacity 1: a second deck would make add throw instead of queueing.
        BlockingQueue<JSONObject> decks = new ArrayBlockingQueue<>(1);
        MessageReceiver.getInstance().addGameActionReceiver((action, payload) -> {
            if (action == 10) {
                decks.add(payload);
            }
        });
        // A fresh receiver has no baseline, so sequence 3 is taken as the first number.
        MessageManager.getInstance().parseMessage("{\"type\":\"NewDeck\",\"sequence\":3,\"hand\":[\"A0\",\"A1\",\"K2\",\"Q2\",\"J3\"],"
                + "\"trumpCard\":\"T1\",\"startPlayer\":true,\"bumPlayer\":0,\"bumOpp\":0,\"opponent\":" + user(7, "Mitzi")
                + ",\"tournament\":0,\"creditStake\":50,\"cardback\":\"/img/back.png\"}");

        JSONObject deck = decks.poll(5, TimeUnit.SECONDS);
        assertNotNull(deck);
        assertEquals("T1", deck.getString("trumpCard"));
        assertEquals(5, deck.getJSONArray("hand").length());
        // Stake, card back and tournament id are stored on the receiver from the same NewDeck
        // message.
        assertEquals(Long.valueOf(50), MessageReceiver.getInstance().getCurrentGameStake());
        assertEquals("/img/back.png", MessageReceiver.getInstance().getCurrentGameCardback());
        assertEquals(Long.valueOf(0), MessageReceiver.getInstance().getCurrentGameTournament());
    }
}
