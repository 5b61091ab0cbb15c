/*
 * Drives a logged-on headless client through team, league and tournament flows by clicking real
 * actors, reading private fields by name and waiting until server replies change the shared
 * MessageReceiver state. One class-level setup logs on once, and each test leaves the client in a
 * state the next one builds on: the first leaves its team, the second creates another and
 * registers it for the season, and the third moves to the tournament screen. A Peer acts as the
 * second member, and its own view of the team, read through team(), checks what the server stored.
 * Small helpers look up the team screen's tabs and content groups by field name.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.galmemex.schnopsn.HeadlessGdx.*;
import static com.galmemex.schnopsn.JobClient.*;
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
    /**
     * Logs on once for the whole class; the nanoTime suffix makes the local reference differ from
     * run to run.
     */
    @BeforeClass
    public static void logOn() throws Exception {
        JobClient.logOn(settings -> {
            settings.setPlayername("Toni");
            settings.setLocalref("SCHNOPNEW_teams" + System.nanoTime());
        }, () -> { });
    }

    /**
     * Shuts the server down after the last test.
     */
    @AfterClass
    public static void stop() {
        stopServer();
    }

    /**
     * Creation, an accepted application, the profile, settings, chat both ways and a deposit all
     * run before leaving, because leaving the team switches the client back to the home screen.
     */
    @Test
    public void a_teamIsCreatedJoinedChattedFundedAndLeft() throws Exception {
        openTournamentScreen();
        click(textButton(menu(), TranslationManager.translate("btnLiga")));
        LigaBox liga = field(menu(), "ligaBox");
        // Waits until the box is shown and its loading actor is hidden, so the create button below
        // exists and is visible.
        waitFor(() -> liga.isVisible() && !((Actor) field(liga, "loading")).isVisible());
        // the season panel's background lies under its dates and phase
        Group season = field(liga, "seasonElement");
        // Scene2d draws children in list order, so a lower index means the background is drawn
        // first; indexOf with true compares by identity.
        assertTrue(season.getChildren().indexOf(field(season, "bg"), true) < season.getChildren().indexOf(field(season, "infoTable"), true));
        // The box breaks the label at the last space before character 15, so the translated text
        // is passed through the same call before it is matched.
        click(textButton(liga, SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnCreateTeam"), 15)));
        Group create = field(liga, "createTable");
        SchnopsnTextfield name = find(create, SchnopsnTextfield.class);

        // a name under 3 characters is not sent: the team status asked for after it comes back alone
        List<Integer> actions = new ArrayList<>();
        // " AB " is four characters with its spaces, so it is only rejected if the length is
        // counted after trimming; the receiver records every 560 and 580 action for the asserts
        // below.
        run(() -> {
            name.setText(" AB ");
            MessageReceiver.getInstance().addActionReceiver(receiver(actions));
        });
        click(button(create, "png/ui/button_yes_up"));
        MessageManager.getInstance().sendTeamStatus();
        waitFor(() -> actions.contains(560));
        assertFalse(actions.contains(580));

        // A valid name; teamScreen() then blocks until the client has switched to the team screen
        // and built its contents.
        run(() -> name.setText("Ace Team"));
        click(button(create, "png/ui/button_yes_up"));
        TeamScreenActor screen = teamScreen();
        Team team = MessageReceiver.getInstance().getCurrentTeam();
        assertEquals("Ace Team", team.getTeamName());
        // The creator's status here is 0; an accepted member is expected to report 2 further down.
        assertEquals(0, team.getMyStatus());

        // The peer applies by team code, and its message text becomes a label in the members
        // table, which is how the pending application is found.
        Peer bert = new Peer("Bert");
        bert.send(new JSONObject().put("type", "team").put("action", "applyTeam").put("code", team.getTeamCode()).put("message", "Servus"));
        Group members = contentTable(screen, "users", "membersTable");
        waitFor(() -> label(members, "Servus") != null);
        click(button(members, "png/ui/button_yes_square_up"));
        // Both conditions are needed: the server side shows the peer accepted, and the client side
        // has removed the application row.
        waitFor(() -> bert.team().getInt("myStatus") == 2 && label(members, "Servus") == null);

        click(button(content(screen, "users"), "png/ui/bt_team_info_up"));
        TeamStatusInfo profile = find(screen, TeamStatusInfo.class);
        // The profile must list both members before it is closed with its exit button.
        waitFor(() -> profile.isVisible() && label(profile, "Bert") != null && label(profile, "Toni") != null);
        click(profile.exit);
        // settings stored before the box opens stay when only one of them is changed
        MessageManager.getInstance().sendTeamSettingsAdmin(true, true, false, "Wir spielen");
        // The status request refreshes the receiver's current team, and the wait on teamInfo makes
        // sure the box opens on the new values.
        MessageManager.getInstance().sendTeamStatus();
        waitFor(() -> "Wir spielen".equals(MessageReceiver.getInstance().getCurrentTeam().getTeamInfo()));
        click(button(content(screen, "users"), "png/ui/bt_team_settings_up"));
        TeamSettingsBox settings = field(screen, "teamSettingsBox");
        // Only allowInvite is toggled; the peer's stored copy must then show it false while
        // searchingForMembers stays false and teamInfo keeps its text.
        click((Actor) field(settings, "allowInvite"));
        click(settings.yesButton);
        waitFor(() -> !bert.team().getBoolean("allowInviteFriends") && !settings.isVisible());
        JSONObject stored = bert.team();
        assertFalse(stored.getBoolean("searchingForMembers"));
        assertEquals("Wir spielen", stored.getString("teamInfo"));

        // Tab 1 is the chat; keyboard focus goes to the inner text field so the typed keys reach
        // it, and the trailing "\r" sends the line.
        click(tab(screen, 1));
        SchnopsnTextfield chatField = field(content(screen, "chat"), "schnopsnTextfield");
        run(() -> stage().setKeyboardFocus(field(chatField, "textField")));
        type("Hallo Bert\r");
        // Exactly one chat entry on the server proves the line was sent once.
        waitFor(() -> bert.team().getJSONArray("chat").length() == 1);
        assertEquals("Hallo Bert", bert.team().getJSONArray("chat").getJSONObject(0).getString("message"));
        bert.send(new JSONObject().put("type", "team").put("action", "chat").put("message", "Griass di"));
        Group chat = field(content(screen, "chat"), "chatTable");
        waitFor(() -> label(chat, "Griass di") != null && label(chat, "Hallo Bert") != null);

        // The peer's balance of 100 confirms that the deposit reached the server, not only the
        // client's copy.
        deposit(screen);
        assertEquals(100, bert.team().getLong("balance"));

        // Tab 0 holds the members table and its leave button; the yes/no box must be confirmed
        // before anything is sent.
        click(tab(screen, 0));
        click(button(members, "png/ui/bt_1-1_team_leave_up"));
        click(((YesNoBox) field(screen, "yesNoBox")).yesButton);
        waitFor(() -> gameDelegate.getScreen() instanceof HomeScreen);
        JSONObject left = bert.team();
        assertEquals(0, left.getInt("myStatus"));
        // After leaving, the peer's view shows a single member and its own status 0.
        assertEquals(1, left.getJSONArray("members").length());
    }

    /**
     * The client is on the home screen after the first test, so creating a team by message
     * switches it to the team screen.
     */
    @Test
    public void b_teamRegistersForTheSeasonAndSeesTheStandings() throws Exception {
        MessageManager.getInstance().sendTeamCreate("Liga Team");
        TeamScreenActor screen = teamScreen();
        deposit(screen);
        // The join button is awaited only after the deposit has been confirmed.
        waitFor(() -> screen.joinLigaButton.isVisible());
        click(screen.joinLigaButton);
        click(((YesNoBox) field(screen, "yesNoBox")).yesButton);
        // A league assigned to the current season shows that registration went through.
        waitFor(() -> MessageReceiver.getInstance().getCurrentSeason().getMyLeague() != null);
        String league = MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getName();

        click(tab(screen, 3));
        ButtonBar leagues = field(screen, "barLeague");
        // League buttons are indexed from 0 while levels start at 1, so level 1 selects child 0.
        click(leagues.getChildren().get(MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getLevel() - 1));
        Group standings = contentTable(screen, "standings", "standingsTable");
        waitFor(() -> label(standings, "Liga Team") != null);
        SeasonWidget widget = field(screen, "seasonWidget");
        // The season widget's status text must name the league the team was placed in.
        assertTrue(((Label) field(widget, "mySeasonStatus")).getText().toString().contains(league));
    }

    @Test
    public void c_tournamentsAreListedCreatedJoinedAndPlayed() throws Exception {
        TournamentScreenActor screen = openTournamentScreen();
        Group list = field(screen, "table");
        // The list must already show the weekly tournament before anything is created.
        waitFor(() -> label(list, "Weekly tournament") != null);
        CreateTournamentActor create = field(screen, "createTournamentActor");
        click(textButton(screen, TranslationManager.translate("btnCreateTournament")));
        SchnopsnTextfield name = field(create, "name");
        run(() -> name.setText("Cu"));
        click(button(create, "png/ui/button_yes_up"));
        // Read right after the click with no wait: a name of two characters must not start a
        // request, so the loading actor stays hidden.
        assertFalse(onGdx(() -> create.getLoading().isVisible()));
        run(() -> name.setText("Friends Cup"));
        click(button(create, "png/ui/button_yes_up"));
        TournamentInfo info = onGdx(() -> screen.getMenuScreenDelegate().getTournamentInfo());
        // Creating closes the create box and opens the info box on the new tournament's title.
        waitFor(() -> !create.isVisible() && info.isVisible() && "Friends Cup".equals(((Label) field(info, "title")).getText().toString()));
        assertNotNull(label(list, "Friends Cup"));

        // Both boxes are closed before the list is clicked again.
        run(() -> {
            info.fadeOut();
            screen.yesBox.fadeOut();
        });
        click(label(list, "Weekly tournament"));
        waitFor(() -> info.isVisible() && ((Actor) field(info, "startTournament")).isVisible());
        // Credits are read before joining so that the fee of 50 can be checked afterwards.
        long credits = MessageReceiver.getInstance().getMyUser().getCredits();
        click(field(info, "startTournament"));
        String me = MessageReceiver.getInstance().getMyUser().getName();
        // The label is looked up again in every poll, and the null check comes first so isVisible
        // is never called on null.
        waitFor(() -> label((Group) field(info, "startTournament"), TranslationManager.translate("btPlay")) != null
                && label((Group) field(info, "startTournament"), TranslationManager.translate("btPlay")).isVisible()
                && label((Group) field(info, "rankTable"), me) != null);
        assertEquals(credits - 50, MessageReceiver.getInstance().getMyUser().getCredits());

        // A second click on the same button, now labelled play, starts the game.
        click(field(info, "startTournament"));
        waitFor(() -> gameDelegate.getScreen() instanceof GameScreen);
    }

    /** Puts 100 credits into the team account from the funds tab. */
    private static void deposit(TeamScreenActor screen) throws Exception {
        // Tab 2 holds the funds history and its deposit button.
        click(tab(screen, 2));
        click(button(content(screen, "history"), "png/ui/Einzahlen_up"));
        Group box = field(screen, "creditsBox");
        // The credits box is confirmed with its default amount; the wait on a balance of exactly
        // 100 only succeeds if the team account was empty before.
        click(button(box, "png/ui/button_yes_up"));
        waitFor(() -> MessageReceiver.getInstance().getCurrentTeam().getBalance() == 100);
    }

    /**
     * Sets a fresh HomeScreen whatever screen the previous test left, and waits for afterLogonDone
     * on both screens before clicking or returning.
     */
    private static TournamentScreenActor openTournamentScreen() throws Exception {
        run(() -> gameDelegate.setScreen(new HomeScreen(gameDelegate)));
        waitFor(() -> menu().afterLogonDone);
        click(field(menu(), "tournament"));
        waitFor(() -> gameDelegate.getScreen() instanceof TournamentScreen && menu().afterLogonDone);
        return (TournamentScreenActor) menu();
    }

    /**
     * Waits for the screen switch and for the contents map, which the content and tab helpers
     * read.
     */
    private static TeamScreenActor teamScreen() throws Exception {
        waitFor(() -> gameDelegate.getScreen() instanceof TeamScreen && field(menu(), "contents") != null);
        return (TeamScreenActor) menu();
    }

    /**
     * Tabs are addressed by position: 0 members, 1 chat, 2 funds, 3 standings.
     */
    private static Actor tab(TeamScreenActor screen, int index) throws Exception {
        return ((Group) field(screen, "tabBar")).getChildren().get(index);
    }

    /**
     * Looks up the content group by id in the contents map; an unknown id gives null.
     */
    private static Group content(TeamScreenActor screen, String id) throws Exception {
        return (Group) ((Map<?, ?>) field(screen, "contents")).get(id);
    }

    private static Group contentTable(TeamScreenActor screen, String tab, String table) throws Exception {
        return field(content(screen, tab), table);
    }

    /**
     * Reacts only to actions 560 and 580 and appends each one it receives to the given list.
     */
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

    /**
     * Runs on the Gdx thread and returns the first visible SchnopsnTextButton whose text equals
     * the given string, or null if none does.
     */
    private static SchnopsnTextButton textButton(Group group, String text) throws Exception {
        return onGdx(() -> all(group, SchnopsnTextButton.class).stream().filter(b -> b.isVisible() && text.equals(b.getText())).findFirst().orElse(null));
    }
}
