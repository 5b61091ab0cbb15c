package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Teams, the team league and tournaments from the home screen of a logged-on client, through the
 * real screens and MessageManager, against the server stand-in. The second team member speaks the
 * protocol over HTTP. The jobs run in name order: a player can leave a team only before its season.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamsJobsTest {
    private static GameServer server;
    private static GameDelegate gameDelegate;
    private static Thread renderThread;

    @BeforeClass
    public static void logOn() throws Exception {
        HeadlessGdx.start();
        server = GameServer.start(0);
        System.setProperty("schnopsn.server", server.base());
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        settings.setPlayername("Toni");
        settings.setLocalref("SCHNOPNEW_teams" + System.nanoTime());
        settings.consentGiven();
        gameDelegate = new GameDelegate(new DesktopGameListener());
        gdx(() -> {
            gameDelegate.create();
            return null;
        });
        waitFor(() -> menu().profileInfo != null && MessageReceiver.getInstance().getMyUser() != null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
        System.clearProperty("schnopsn.server");
    }

    @Test
    public void a_teamIsCreatedJoinedChattedFundedAndLeft() throws Exception {
        openTournamentScreen();
        click(textButton(menu(), TranslationManager.translate("btnLiga")));
        LigaBox liga = field(menu(), "ligaBox");
        waitFor(() -> liga.isVisible() && !((Actor) field(liga, "loading")).isVisible());
        click(textButton(liga, SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnCreateTeam"), 15)));
        Group create = field(liga, "createTable");
        SchnopsnTextfield name = find(create, SchnopsnTextfield.class);

        // a name under 3 characters is not sent: the team status asked for after it comes back alone
        List<Integer> actions = new ArrayList<>();
        gdx(() -> {
            name.setText(" AB ");
            MessageReceiver.getInstance().addActionReceiver(receiver(actions));
            return null;
        });
        click(button(create, "png/ui/button_yes_up"));
        MessageManager.getInstance().sendTeamStatus();
        waitFor(() -> actions.contains(560));
        assertFalse(actions.contains(580));

        gdx(() -> {
            name.setText("Ace Team");
            return null;
        });
        click(button(create, "png/ui/button_yes_up"));
        TeamScreenActor screen = teamScreen();
        Team team = MessageReceiver.getInstance().getCurrentTeam();
        assertEquals("Ace Team", team.getTeamName());
        assertEquals(0, team.getMyStatus());

        Peer bert = new Peer("Bert");
        bert.send(new JSONObject().put("type", "team").put("action", "applyTeam").put("code", team.getTeamCode()).put("message", "Servus"));
        Group members = contentTable(screen, "users", "membersTable");
        waitFor(() -> label(members, "Servus") != null);
        click(button(members, "png/ui/button_yes_square_up"));
        waitFor(() -> bert.team().getInt("myStatus") == 2 && label(members, "Servus") == null);

        click(button(content(screen, "users"), "png/ui/bt_team_info_up"));
        TeamStatusInfo profile = find(screen, TeamStatusInfo.class);
        waitFor(() -> profile.isVisible() && label(profile, "Bert") != null && label(profile, "Toni") != null);
        click(profile.exit);
        click(button(content(screen, "users"), "png/ui/bt_team_settings_up"));
        TeamSettingsBox settings = field(screen, "teamSettingsBox");
        click((Actor) field(settings, "allowInvite"));
        click(settings.yesButton);
        waitFor(() -> !bert.team().getBoolean("allowInviteFriends") && !settings.isVisible());

        click(tab(screen, 1));
        SchnopsnTextfield chatField = field(content(screen, "chat"), "schnopsnTextfield");
        type(chatField, "Hallo Bert\r");
        waitFor(() -> bert.team().getJSONArray("chat").length() == 1);
        assertEquals("Hallo Bert", bert.team().getJSONArray("chat").getJSONObject(0).getString("message"));
        bert.send(new JSONObject().put("type", "team").put("action", "chat").put("message", "Griass di"));
        Group chat = field(content(screen, "chat"), "chatTable");
        waitFor(() -> label(chat, "Griass di") != null && label(chat, "Hallo Bert") != null);

        deposit(screen);
        assertEquals(100, bert.team().getLong("balance"));

        click(tab(screen, 0));
        click(button(members, "png/ui/bt_1-1_team_leave_up"));
        click(((YesNoBox) field(screen, "yesNoBox")).yesButton);
        waitFor(() -> gameDelegate.getScreen() instanceof HomeScreen);
        JSONObject left = bert.team();
        assertEquals(0, left.getInt("myStatus"));
        assertEquals(1, left.getJSONArray("members").length());
    }

    @Test
    public void b_teamRegistersForTheSeasonAndSeesTheStandings() throws Exception {
        MessageManager.getInstance().sendTeamCreate("Liga Team");
        TeamScreenActor screen = teamScreen();
        deposit(screen);
        waitFor(() -> screen.joinLigaButton.isVisible());
        click(screen.joinLigaButton);
        click(((YesNoBox) field(screen, "yesNoBox")).yesButton);
        waitFor(() -> MessageReceiver.getInstance().getCurrentSeason().getMyLeague() != null);
        String league = MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getName();

        click(tab(screen, 3));
        ButtonBar leagues = field(screen, "barLeague");
        click(leagues.getChildren().get(MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getLevel() - 1));
        Group standings = contentTable(screen, "standings", "standingsTable");
        waitFor(() -> label(standings, "Liga Team") != null);
        SeasonWidget widget = field(screen, "seasonWidget");
        assertTrue(((Label) field(widget, "mySeasonStatus")).getText().toString().contains(league));
    }

    @Test
    public void c_tournamentsAreListedCreatedJoinedAndPlayed() throws Exception {
        TournamentScreenActor screen = openTournamentScreen();
        Group list = field(screen, "table");
        waitFor(() -> label(list, "Weekly tournament") != null);
        CreateTournamentActor create = field(screen, "createTournamentActor");
        click(textButton(screen, TranslationManager.translate("btnCreateTournament")));
        SchnopsnTextfield name = field(create, "name");
        gdx(() -> {
            name.setText("Cu");
            return null;
        });
        click(button(create, "png/ui/button_yes_up"));
        assertFalse(gdx(() -> create.getLoading().isVisible()));
        gdx(() -> {
            name.setText("Friends Cup");
            return null;
        });
        click(button(create, "png/ui/button_yes_up"));
        TournamentInfo info = gdx(() -> screen.getMenuScreenDelegate().getTournamentInfo());
        waitFor(() -> !create.isVisible() && info.isVisible() && "Friends Cup".equals(((Label) field(info, "title")).getText().toString()));
        assertNotNull(label(list, "Friends Cup"));

        gdx(() -> {
            info.fadeOut();
            screen.yesBox.fadeOut();
            return null;
        });
        click(label(list, "Weekly tournament"));
        waitFor(() -> info.isVisible() && ((Actor) field(info, "startTournament")).isVisible());
        long credits = MessageReceiver.getInstance().getMyUser().getCredits();
        click(field(info, "startTournament"));
        String me = MessageReceiver.getInstance().getMyUser().getName();
        waitFor(() -> label((Group) field(info, "startTournament"), TranslationManager.translate("btPlay")) != null
                && label((Group) field(info, "startTournament"), TranslationManager.translate("btPlay")).isVisible()
                && label((Group) field(info, "rankTable"), me) != null);
        assertEquals(credits - 50, MessageReceiver.getInstance().getMyUser().getCredits());

        click(field(info, "startTournament"));
        waitFor(() -> gameDelegate.getScreen() instanceof GameScreen);
    }

    /** Puts 100 credits into the team account from the funds tab. */
    private static void deposit(TeamScreenActor screen) throws Exception {
        click(tab(screen, 2));
        click(button(content(screen, "history"), "png/ui/Einzahlen_up"));
        Group box = field(screen, "creditsBox");
        click(button(box, "png/ui/button_yes_up"));
        waitFor(() -> MessageReceiver.getInstance().getCurrentTeam().getBalance() == 100);
    }

    private static TournamentScreenActor openTournamentScreen() throws Exception {
        gdx(() -> {
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
            return null;
        });
        waitFor(() -> menu().afterLogonDone);
        click(field(menu(), "tournament"));
        waitFor(() -> gameDelegate.getScreen() instanceof TournamentScreen && menu().afterLogonDone);
        return (TournamentScreenActor) menu();
    }

    private static TeamScreenActor teamScreen() throws Exception {
        waitFor(() -> gameDelegate.getScreen() instanceof TeamScreen && field(menu(), "contents") != null);
        return (TeamScreenActor) menu();
    }

    private static Actor tab(TeamScreenActor screen, int index) throws Exception {
        return ((Group) field(screen, "tabBar")).getChildren().get(index);
    }

    private static Group content(TeamScreenActor screen, String id) throws Exception {
        return (Group) ((Map<?, ?>) field(screen, "contents")).get(id);
    }

    private static Group contentTable(TeamScreenActor screen, String tab, String table) throws Exception {
        return field(content(screen, tab), table);
    }

    private static IMessageActionReceiver receiver(List<Integer> actions) {
        return new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{560, 580};
            }

            @Override
            public void actionReceived(int action) {
                actions.add(action);
            }

            @Override
            public String getReceiverName() {
                return "TeamsJobsTest";
            }
        };
    }

    /** The second team member. */
    private static final class Peer {
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        final String rid;

        Peer(String name) throws Exception {
            String uuid = "peer-" + name + System.nanoTime();
            rid = new JSONObject(post("/QuickLogon", "method=xmpp&name=" + name + "&uuid=" + uuid + "&version=1&fingerprint=" + uuid))
                    .getJSONArray("xmpp_resourceIdentifier").getString(0);
            send(new JSONObject().put("type", "ConfirmLogon").put("uuid", uuid).put("name", name));
        }

        static String post(String path, String body) throws Exception {
            return HTTP.send(HttpRequest.newBuilder(URI.create(server.base() + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }

        JSONArray send(JSONObject message) throws Exception {
            return new JSONObject(post("/httpMessage", message.put("resource", rid).toString())).getJSONArray("messages");
        }

        JSONObject team() throws Exception {
            JSONArray messages = send(new JSONObject().put("type", "team").put("action", "checkTeamStatus"));
            for (int i = messages.length() - 1; i >= 0; i--) {
                if (messages.getJSONObject(i).has("team")) {
                    return messages.getJSONObject(i).getJSONObject("team");
                }
            }
            throw new AssertionError("no team in " + messages);
        }
    }

    private static MenuScreenActor menu() {
        return ((SystemScreen) gameDelegate.getScreen()).getMenuScreenActor();
    }

    private static <T> T gdx(Callable<T> step) throws Exception {
        if (Thread.currentThread() == renderThread) {
            return step.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            renderThread = Thread.currentThread();
            try {
                result.complete(step.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (gdx(condition)) {
                return;
            }
            gdx(() -> {
                ((SystemScreen) gameDelegate.getScreen()).getStage().act(0.1f);
                return null;
            });
            Thread.sleep(50);
        }
        assertTrue("condition not reached", gdx(condition));
    }

    /**
     * Clicks the actor in the frame as drawn; messages put up over it meanwhile (daily
     * credits...) are closed first.
     */
    private static void click(Actor actor) throws Exception {
        gdx(() -> {
            Stage stage = ((SystemScreen) gameDelegate.getScreen()).getStage();
            stage.draw();
            Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            for (int i = 0; i < 10 && !actor.isAscendantOf(stage.hit(centre.x, centre.y, true)); i++) {
                for (Actor a : menu().getChildren().toArray(Actor.class)) {
                    if (a.isVisible() && (a instanceof YesBox || a instanceof WaitBox)) {
                        ((com.galmemex.schnopsn.actors.SchnopsnActor) a).fadeOut();
                    }
                }
            }
            Actor hit = stage.hit(centre.x, centre.y, true);
            assertTrue(actor + " is covered by " + hit, actor.isAscendantOf(hit));
            HeadlessGdx.click(stage, actor);
            return null;
        });
    }

    private static void type(SchnopsnTextfield field, String text) throws Exception {
        Stage stage = gdx(() -> ((SystemScreen) gameDelegate.getScreen()).getStage());
        gdx(() -> {
            stage.setKeyboardFocus(field(field, "textField"));
            return null;
        });
        for (char c : text.toCharArray()) {
            gdx(() -> stage.keyTyped(c));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T extends Actor> T find(Group group, Class<T> type) {
        for (Actor a : all(group, new ArrayList<>())) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    private static Label label(Group group, String text) throws Exception {
        return gdx(() -> {
            for (Actor a : all(group, new ArrayList<>())) {
                if (a instanceof Label && ((Label) a).getText().toString().contains(text)) {
                    return (Label) a;
                }
            }
            return null;
        });
    }

    private static SchnopsnTextButton textButton(Group group, String text) throws Exception {
        return gdx(() -> {
            for (Actor a : all(group, new ArrayList<>())) {
                if (a instanceof SchnopsnTextButton && a.isVisible() && text.equals(((SchnopsnTextButton) a).getText())) {
                    return (SchnopsnTextButton) a;
                }
            }
            return null;
        });
    }

    private static Button button(Group group, String up) throws Exception {
        return gdx(() -> {
            for (Actor a : all(group, new ArrayList<>())) {
                if (a instanceof Button && a.isVisible() && ((Button) a).getStyle().up instanceof TextureRegionDrawable
                        && ((TextureRegionDrawable) ((Button) a).getStyle().up).getRegion() == gameDelegate.getAssetManager().getRegion(up)) {
                    return (Button) a;
                }
            }
            return null;
        });
    }

    private static List<Actor> all(Group group, List<Actor> into) {
        for (Actor a : group.getChildren()) {
            into.add(a);
            if (a instanceof Group) {
                all((Group) a, into);
            }
        }
        return into;
    }
}
