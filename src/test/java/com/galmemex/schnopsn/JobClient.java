package com.galmemex.schnopsn;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.Box;
import com.galmemex.schnopsn.actors.ui.Info;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.WaitBox;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import standin.server.GameServer;

import static com.galmemex.schnopsn.HeadlessGdx.all;
import static com.galmemex.schnopsn.HeadlessGdx.field;
import static com.galmemex.schnopsn.HeadlessGdx.onGdx;
import static com.galmemex.schnopsn.HeadlessGdx.run;
import static org.junit.Assert.assertTrue;

/**
 * The game-server stand-in started in-process, a desktop client logged on to it on the headless
 * backend, and the ways the job tests drive that client's screens.
 */
public final class JobClient {
    public static GameServer server;
    public static GameDelegate gameDelegate;

    private JobClient() {
    }

    public static GameServer startServer() throws Exception {
        server = GameServer.start(0);
        System.setProperty("schnopsn.server", server.base());
        return server;
    }

    public static void stopServer() {
        server.stop();
        System.clearProperty("schnopsn.server");
    }

    /** The next SchnopsnSettingsData.getInstance() reads the preferences again. */
    public static void forgetSettings() throws Exception {
        Field instance = SchnopsnSettingsData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The stand-in takes the logged-on client's next confirmation as a logon, as after a new start of the client. */
    public static void nextConfirmationIsALogon() throws Exception {
        Object user = ((java.util.Map<?, ?>) field(server, "users")).get(MessageReceiver.getInstance().getMyUser().getId());
        Field loggingOn = user.getClass().getDeclaredField("loggingOn");
        loggingOn.setAccessible(true);
        loggingOn.setBoolean(user, true);
    }

    /** Starts a quick logon of a new installation with this name (not waiting for it). */
    public static void quickLogon(String localref, String name) {
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        MessageReceiver.getInstance();
        SchnopsnSettingsData.getInstance().setServerUserID(0L);
        SchnopsnSettingsData.getInstance().setLocalref(localref);
        SchnopsnSettingsData.getInstance().setPlayername(name);
        MessageManager.getInstance().quickLogon();
    }

    /**
     * Starts the stand-in and the app with the settings made so (created is run right after the
     * app's start) and waits until it is logged on and shows the home screen.
     */
    public static void logOn(Consumer<SchnopsnSettingsData> setup, HeadlessGdx.Step created) throws Exception {
        HeadlessGdx.start();
        startServer();
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        setup.accept(settings);
        settings.consentGiven();
        gameDelegate = new GameDelegate(new DesktopGameListener());
        run(() -> {
            gameDelegate.create();
            created.run();
        });
        waitFor(() -> field(menu(), "bottomElement") != null && field(menu(), "profileInfo") != null && MessageReceiver.getInstance().getMyUser() != null);
    }

    public static MenuScreenActor menu() {
        return ((SystemScreen) gameDelegate.getScreen()).getMenuScreenActor();
    }

    public static Stage stage() {
        return ((SystemScreen) gameDelegate.getScreen()).getStage();
    }

    /** Lets the screen run for a moment (actions, text fields, layout). */
    public static void act() throws Exception {
        for (int i = 0; i < 5; i++) {
            run(() -> gameDelegate.getScreen().render(0.1f));
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onGdx(condition)) {
                return;
            }
            act();
            Thread.sleep(50);
        }
        assertTrue("condition not reached", onGdx(condition));
    }

    /** Closes the boxes and infos the menu shows. */
    public static void closeBoxes() throws Exception {
        run(() -> {
            for (int round = 0; round < 5; round++) {
                for (Actor a : menu().getChildren().toArray(Actor.class)) {
                    if (a.isVisible() && (a instanceof Box || a instanceof Info || a instanceof WaitBox)) {
                        ((SchnopsnActor) a).fadeOut();
                    }
                }
            }
        });
    }

    /** Clicks the actor; messages the menu put up over it meanwhile (daily credits...) are closed first. */
    public static void click(Actor actor) throws Exception {
        clickFound(() -> actor);
    }

    /** Clicks the actor found at the moment of the click, in the frame as drawn (lists may be rebuilt by a late reply). */
    public static void clickFound(Callable<Actor> find) throws Exception {
        run(() -> {
            Actor actor = find.call();
            Stage stage = stage();
            stage.draw();
            Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            for (int i = 0; i < 10 && !actor.isAscendantOf(stage.hit(centre.x, centre.y, true)); i++) {
                for (Actor a : menu().getChildren().toArray(Actor.class)) {
                    if (a.isVisible() && (a instanceof YesBox || a instanceof WaitBox) && !a.isAscendantOf(actor)) {
                        ((SchnopsnActor) a).fadeOut();
                    }
                }
            }
            Actor hit = stage.hit(centre.x, centre.y, true);
            assertTrue(actor + " is covered by " + hit, actor.isAscendantOf(hit));
            HeadlessGdx.click(stage, actor);
        });
    }

    /** Types the text into the field that has the keyboard focus. */
    public static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            onGdx(() -> stage().keyTyped(c));
        }
        act();
    }

    /** The shown image button with this up image inside the group, or null. */
    public static Button button(Group group, String up) throws Exception {
        return onGdx(() -> all(group, Button.class).stream().filter(b -> b.isVisible() && b.getStyle().up instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().up).getRegion() == gameDelegate.getAssetManager().getRegion(up)).findFirst().orElse(null));
    }

    /** Another player: logs on over HTTP like the app and sends protocol messages. */
    public static final class Peer {
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        public final String rid, uuid;
        public final long id;

        public Peer(String name) throws Exception {
            this(name, "peer-" + name + System.nanoTime());
        }

        /** The player of this installation logs on (again). */
        public Peer(String name, String uuid) throws Exception {
            this.uuid = uuid;
            JSONObject logon = new JSONObject(post("/QuickLogon", "method=xmpp&name=" + name + "&uuid=" + uuid + "&version=1&fingerprint=" + uuid));
            rid = logon.getJSONArray("xmpp_resourceIdentifier").getString(0);
            id = reply(send(new JSONObject().put("type", "ConfirmLogon").put("uuid", uuid).put("name", name)), "ConfirmLogon").getJSONObject("myUser").getLong("id");
        }

        static String post(String path, String body) throws Exception {
            return HTTP.send(HttpRequest.newBuilder(URI.create(server.base() + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }

        public JSONArray send(JSONObject message) throws Exception {
            return new JSONObject(post("/httpMessage", message.put("resource", rid).toString())).getJSONArray("messages");
        }

        static JSONObject reply(JSONArray messages, String type) {
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject m = messages.getJSONObject(i);
                if (type.equals(m.optString("type")) || type.equals(m.optString("responseTo"))) {
                    return m;
                }
            }
            throw new AssertionError("no " + type + " in " + messages);
        }

        public JSONObject details(long user) throws Exception {
            return reply(send(new JSONObject().put("type", "userdetails").put("userid", user)), "userdetails");
        }

        public JSONArray inbox(long partner) throws Exception {
            return reply(send(new JSONObject().put("type", "inbox").put("forUser", partner)), "conversationmessages").getJSONArray("messages");
        }

        public JSONArray friends() throws Exception {
            return reply(send(new JSONObject().put("type", "listfriends")), "FriendList").getJSONArray("friendlist");
        }

        public JSONObject team() throws Exception {
            JSONArray messages = send(new JSONObject().put("type", "team").put("action", "checkTeamStatus"));
            for (int i = messages.length() - 1; i >= 0; i--) {
                if (messages.getJSONObject(i).has("team")) {
                    return messages.getJSONObject(i).getJSONObject("team");
                }
            }
            throw new AssertionError("no team in " + messages);
        }
    }
}
