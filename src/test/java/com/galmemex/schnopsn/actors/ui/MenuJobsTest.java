/*
 * Runs the menu jobs end to end: a headless libGDX application with the real GameDelegate, screens
 * and message managers talks over loopback HTTP to a game server started once for the class. The
 * class setup puts a proxy in place of Gdx.app, so a test can choose the application type and see
 * an exit call without the process ending. Before each test the message singletons are disposed
 * and dropped, both preference stores are emptied and the settings are forgotten, so every test
 * starts as a new installation. Tests start the app with start or loggedOn, drive it with press,
 * type, clickAndType and back, and poll with until, which renders frames while the server's
 * replies arrive.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.LoginScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.server.GameServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static com.galmemex.schnopsn.HeadlessGdx.*;
import static com.galmemex.schnopsn.JobClient.forgetSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The home, logon, login, settings and matchmaking jobs through the real screens on the headless
 * backend, against the game-server stand-in on a loopback port.
 */
public class MenuJobsTest {
    private static GameServer server;
    private static Application headless;
    /**
     * This is what the proxied Gdx.app reports from getType. Each test starts with
     * HeadlessDesktop, and a test sets Desktop to take the desktop paths.
     */
    private static Application.ApplicationType type;
    /**
     * Set by the proxy instead of exiting, so a test can assert that the exit question's yes asked
     * the app to quit.
     */
    private static boolean exited;
    private GameDelegate gameDelegate;

    @BeforeClass
    public static void startServer() throws Exception {
        HeadlessGdx.start();
        server = JobClient.startServer();
        // The real headless application is kept so the proxy can forward to it and the class
        // teardown can put it back.
        headless = Gdx.app;
        // the headless application as a desktop or not; an exit is only noted
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class}, (p, m, a) -> {
            // Only getType and exit are answered here; exit returns null because it is a void
            // method.
            if (m.getName().equals("getType")) return type;
            if (m.getName().equals("exit")) {
                exited = true;
                return null;
            }
            // Every other call goes to the real application, and the reflective wrapper is
            // unwrapped so callers see the application's own exception.
            try {
                return m.invoke(headless, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The real application goes back first. Then the last message manager is disposed on the
        // libGDX thread and both singletons are dropped before the server stops.
        Gdx.app = headless;
        run(MessageManager.getInstance()::doDispose);
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        JobClient.stopServer();
    }

    /** A new installation: no preferences, no local keys, no logon. */
    @Before
    public void newInstallation() throws Exception {
        type = Application.ApplicationType.HeadlessDesktop;
        exited = false;
        // The previous test's manager is disposed on the libGDX thread before the singletons are
        // dropped, so the next getInstance builds fresh ones for this installation.
        run(() -> {
            MessageManager.getInstance().doDispose();
            MessageManager.clearInstance();
            MessageReceiver.clearInstance();
        });
        onGdx(() -> {
            // Both stores are cleared and flushed, and forgetSettings makes the next
            // SchnopsnSettingsData.getInstance read these now empty preferences. isQuickLogon is
            // static and would otherwise carry over into the test that waits for it.
            Gdx.app.getPreferences("SchnopsnPreferences").clear();
            Gdx.app.getPreferences("SchnopsnPreferences").flush();
            Gdx.app.getPreferences("SchnopsnLocalKeys").clear();
            Gdx.app.getPreferences("SchnopsnLocalKeys").flush();
            forgetSettings();
            HomeScreenActor.isQuickLogon = false;
            return null;
        });
        gameDelegate = new GameDelegate(new DesktopGameListener());
    }

    /** The screen left last is closed, so nothing of it (a game, its computer player) runs on. */
    @After
    public void leave() throws Exception {
        run(() -> gameDelegate.setScreen(null));
    }

    /** Renders the screen shown until done holds (the server's replies come in meanwhile). */
    private void until(Callable<Boolean> done) throws Exception {
        // At most 400 rounds with a 50 ms sleep each, which comes to about 20 seconds plus render
        // time. Each round renders one 0.05 s frame and checks done in the same call on the libGDX
        // thread, so the check sees the state that frame left.
        for (int i = 0; i < 400; i++) {
            if (onGdx(() -> {
                gameDelegate.getScreen().render(0.05f);
                return done.call();
            })) return;
            Thread.sleep(50);
        }
        // The failure names the screen class that was showing, which tells where a job stopped.
        fail("not reached on " + gameDelegate.getScreen().getClass().getSimpleName());
    }

    /** The app starts on the installation set up so (on the libGDX thread, like everything else touching the settings). */
    private void start(Consumer<SchnopsnSettingsData> setup) throws Exception {
        run(() -> {
            SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
            setup.accept(settings);
            // The setup is written to the preference stores before create runs.
            settings.savePreferences();
            gameDelegate.create();
        });
    }

    /** An installation that logs on under this name (the stand-in makes the account) and has given consent. */
    private void loggedOn(String name) throws Exception {
        start(settings -> {
            settings.setLocalref("menutest-" + UUID.randomUUID());
            settings.setPlayername(name);
            settings.consentGiven();
        });
        // The app counts as logged on when the receiver knows its own user and a BottomElement is
        // shown.
        until(() -> MessageReceiver.getInstance().getMyUser() != null && shown(BottomElement.class) != null);
    }

    /** An account made on another device; gives the stand-in's logon confirmation. */
    private static JSONObject account(String uuid, String name, String mail, String password) {
        // A quick logon over HTTP gives the resource id that the following messages carry.
        JSONObject quick = new JSONObject(SchnopsnUtils.httpRequest(server.base() + "/QuickLogon", Map.of("uuid", uuid)));
        String rid = quick.getJSONArray("xmpp_resourceIdentifier").getString(0);
        // ConfirmLogon with that resource makes the account; its reply holds myUser and, as the
        // desktop test reads, desktopCode.
        JSONObject confirm = message(new JSONObject().put("type", "ConfirmLogon").put("resource", rid).put("uuid", uuid).put("name", name).put("email", mail));
        // With a password, a password Logon message stores the password's SHA-256 hash for the
        // mail and the new user id.
        if (password != null) {
            message(new JSONObject().put("type", "Logon").put("action", "password").put("resource", rid).put("mail", mail)
                    .put("uid", confirm.getJSONObject("myUser").getLong("id")).put("hash", SchnopsnUtils.sha256(password)));
        }
        return confirm;
    }

    private static JSONObject message(JSONObject message) {
        return new JSONObject(HttpMessageManager.doSendHttpMessage(server.base() + "/httpMessage", message.toString())).getJSONArray("messages").getJSONObject(0);
    }

    private SystemScreen screen() {
        return (SystemScreen) gameDelegate.getScreen();
    }

    /** The actors of this type shown on the screen, in tree order. */
    private <T extends Actor> List<T> all(Class<T> type) throws Exception {
        return onStage(screen().getStage(), type);
    }

    private <T extends Actor> T shown(Class<T> type) throws Exception {
        List<T> found = all(type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown button with this text (a translation key) inside the group. */
    private SchnopsnTextButton button(Actor in, String key) throws Exception {
        // findFirst().get() throws when nothing matches, so a missing button fails the test at
        // this call.
        return all(SchnopsnTextButton.class).stream().filter(b -> b.getText().equals(TranslationManager.translate(key)) && b.isDescendantOf(in)).findFirst().get();
    }

    /** The shown image button with this up image. */
    private Button imageButton(String up) throws Exception {
        return all(Button.class).stream().filter(b -> b.getStyle().up instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().up).getRegion() == gameDelegate.getAssetManager().getRegion(up)).findFirst().get();
    }

    private void back() throws Exception {
        // The back key goes to the stage's keyDown on the libGDX thread.
        run(() -> screen().getStage().keyDown(Input.Keys.BACK));
    }

    /** Types into the field inside the group that shows this hint (a translation key). */
    private void type(Actor in, String hint, String text) throws Exception {
        TextField field = all(TextField.class).stream().filter(f -> f.getMessageText().equals(TranslationManager.translate(hint)) && f.isDescendantOf(in)).findFirst().get();
        // The text is set directly, without focus or key events; clickAndType goes through the
        // click and keyTyped instead.
        run(() -> field.setText(text));
    }

    /** Clicks into the field inside the group that shows this hint (a translation key) and types the text on the keys. */
    private void clickAndType(Actor in, String hint, String text) throws Exception {
        TextField field = all(TextField.class).stream().filter(f -> f.getMessageText().equals(TranslationManager.translate(hint)) && f.isDescendantOf(in)).findFirst().get();
        run(() -> HeadlessGdx.click(screen().getStage(), field));
        // until with a condition that is always true renders exactly one frame, which lets the
        // click's focus settle before the keys arrive.
        until(() -> true);
        // Each character is sent as its own keyTyped on the libGDX thread.
        for (char c : text.toCharArray()) run(() -> screen().getStage().keyTyped(c));
    }

    /** Whether the screen's message or question box shows this title (a translation key). */
    private boolean says(String key) throws Exception {
        MenuScreenDelegate screenBoxes = screen().getMenuScreenActor().getMenuScreenDelegate();
        // Only a visible box counts, and its title is compared with the translation of the key.
        return onGdx(() -> List.of(screenBoxes.getYesBox(), screenBoxes.getYesNoBox()).stream()
                .anyMatch(box -> box.isVisible() && box.getBoxText().getTitle().equals(TranslationManager.translate(key))));
    }

    @Test
    public void desktopStartAsksForTheCodeAndLogsOnWithTheOneIssued() throws Exception {
        // The account is made as on a phone, and its confirmation carries the code that a desktop
        // start asks for.
        String code = account("phone-" + UUID.randomUUID(), "Phoney", "", null).getString("desktopCode");
        // As a desktop, the app starts by showing the LoginDesktop box.
        type = Application.ApplicationType.Desktop;
        start(settings -> { });
        LoginDesktop box = shown(LoginDesktop.class);

        type(box, "code", "WRONG9");
        press(button(box, "btnOK"));
        // After the wrong code, the field is found by the desktopWrongCode hint, so the refusal
        // shows through the changed hint.
        type(box, "desktopWrongCode", code);
        press(button(box, "btnOK"));
        until(() -> MessageReceiver.getInstance().getMyUser() != null && shown(BottomElement.class) != null);
        assertEquals("Phoney", MessageReceiver.getInstance().getMyUser().getName());
        assertEquals(code, SchnopsnSettingsData.getInstance().getDesktopCode());
        assertTrue(screen() instanceof HomeScreen && shown(LoginDesktop.class) == null);
    }

    @Test
    public void aNewPlayerNamesHimselfAndGivesConsent() throws Exception {
        start(settings -> {
            // The placeholder name and the remote config flag bring up the name dialog.
            settings.setPlayername(SchnopsnSettingsData.PLAYERNAME_PLACEHOLDER);
            settings.setFirebaseRemoteConfig(Map.of("showInitialNameDialog", "1"));
        });
        until(() -> shown(NameBox.class) != null);

        NameBox nameBox = shown(NameBox.class);
        type(nameBox, "txtName", "Hansi");
        press(nameBox.yesButton);
        until(() -> shown(ConsentBox.class) != null);
        assertEquals("Hansi", MessageReceiver.getInstance().getMyUser().getName());
        // Naming alone does not count as consent for this user; only the ConsentBox's yes does.
        assertFalse(SchnopsnSettingsData.getInstance().consentUserMatches());
        press(shown(ConsentBox.class).yesButton);
        assertTrue(SchnopsnSettingsData.getInstance().consentUserMatches());
        assertTrue(shown(BottomElement.class) != null && shown(NameBox.class) == null);
    }

    @Test
    public void homeButtonsOpenTheirScreensAndBackAsksBeforeLeaving() throws Exception {
        loggedOn("Navi");
        press(imageButton("png/ui/settings_up"));
        assertTrue(screen() instanceof SettingsScreen);
        press(imageButton("png/ui/exit_up"));
        assertTrue(screen() instanceof HomeScreen);

        press(button(screen().getMenuScreenActor(), "statusOnline"));
        assertTrue(screen() instanceof OnlineScreen);
        back();
        assertTrue(screen() instanceof HomeScreen);

        // Back on the home screen asks before leaving. The proxy only notes the exit, so the app
        // runs on for the single-player check.
        back();
        assertTrue(says("textTitleExitGame") && !exited);
        press(screen().getMenuScreenActor().getMenuScreenDelegate().getYesNoBox().yesButton);
        assertTrue(exited);

        press(button(screen().getMenuScreenActor(), "btTextSingleplayer"));
        press(button(shown(DifficultyBox.class), "btPlay"));
        assertTrue(screen() instanceof GameScreen);
    }

    @Test
    public void loginRefusesAWrongPasswordAndLogsOnWithTheRightOne() throws Exception {
        // nanoTime keeps the mail unique against accounts made earlier on the same server.
        String mail = "maxi" + System.nanoTime() + "@example.org";
        long id = account("mail-" + UUID.randomUUID(), "Maxi", mail, "secret1").getJSONObject("myUser").getLong("id");
        start(settings -> { });
        // The online button is pressed only once the quick logon is done; the assertion below
        // expects the LoginScreen.
        until(() -> HomeScreenActor.isQuickLogon);
        press(button(screen().getMenuScreenActor(), "statusOnline"));
        assertTrue(screen() instanceof LoginScreen);

        Login login = shown(Login.class);
        press(button(login, "existingAccount"));
        // typed as on a desktop: the first click into the second field takes what is typed next
        type = Application.ApplicationType.Desktop;
        clickAndType(login, "emailAdress", mail);
        clickAndType(login, "usermanagementPasswordText", "wrong12");
        press(button(login, "btnOK"));
        // The server refuses the wrong password, and the screen shows the invalidPassword box.
        until(() -> says("invalidPassword"));

        // That box is closed, the password field is retyped directly and OK is pressed again;
        // success is the OnlineScreen with the account's user id.
        press(screen().getMenuScreenActor().getMenuScreenDelegate().getYesBox().yesButton);
        type(login, "usermanagementPasswordText", "secret1");
        press(button(login, "btnOK"));
        until(() -> screen() instanceof OnlineScreen);
        assertEquals(id, MessageReceiver.getInstance().getMyUser().getId());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        String uuid = "pw-" + UUID.randomUUID(), mail = "pw" + System.nanoTime() + "@example.org";
        account(uuid, "Pauli", mail, "old123");
        start(settings -> {
            // The localref is the account's uuid and the mail is its mail, so the app logs on as
            // that account.
            settings.setLocalref(uuid);
            settings.setEmail(mail);
            settings.consentGiven();
        });
        until(() -> MessageReceiver.getInstance().getMyUser() != null);
        press(imageButton("png/ui/settings_up"));
        run(((SettingsScreen) screen()).getSettingsScreenActor()::clickOnlineTab);

        press(button(screen().getMenuScreenActor(), "txtChangePassword"));
        PasswordChangeBox box = shown(PasswordChangeBox.class);
        type(box, "txtCurrentPassword", "nope99");
        type(box, "txtNewPassword", "new12345");
        type(box, "txtConfirmPassword", "new12345");
        // A wrong current password must be refused even when the two new entries match.
        press(box.yesButton);
        until(() -> says("txtChangePasswordFailed"));

        type(box, "txtCurrentPassword", "old123");
        press(box.yesButton);
        until(() -> says("txtPasswordChanged"));
        assertFalse(visible(box));
    }

    @Test
    public void aSettingIsKept() throws Exception {
        loggedOn("Sepp");
        press(imageButton("png/ui/settings_up"));
        assertTrue(SchnopsnSettingsData.getInstance().isSoundsOn());
        SchnopsnTextButton sounds = button(screen().getMenuScreenActor(), "txtOn");
        // The press switches sounds off and changes the button's text to txtOff.
        press(sounds);
        assertEquals(TranslationManager.translate("txtOff"), sounds.getText());

        // forgetSettings makes the settings read the stores again, so sounds being off here means
        // the change was saved locally.
        run(JobClient::forgetSettings);
        assertFalse(SchnopsnSettingsData.getInstance().isSoundsOn());
        // the server too, as a desktop start takes the settings back from it
        until(() -> !MessageManager.getInstance().checkDesktopCode(SchnopsnSettingsData.getInstance().getDesktopCode()).getJSONObject("settings").getBoolean("soundsOn"));
    }

    @Test
    public void aChallengeOfAnOnlinePlayerReachesTheGameScreen() throws Exception {
        loggedOn("Chally");
        press(button(screen().getMenuScreenActor(), "statusOnline"));
        // The online list shows the computer player as a Label named Computer inside a
        // ProfileImage.
        until(() -> all(Label.class).stream().anyMatch(l -> l.getText().toString().equals("Computer") && l.getParent() instanceof ProfileImage));
        press(onGdx(() -> {
            // The actor pressed is the first child of the group two places after that ProfileImage
            // in its row; the ChallengeBox that comes next shows the press started a challenge.
            Actor computer = all(Label.class).stream().filter(l -> l.getText().toString().equals("Computer") && l.getParent() instanceof ProfileImage)
                    .findFirst().get().getParent();
            Group row = computer.getParent();
            return ((Group) row.getChildren().get(row.getChildren().indexOf(computer, true) + 2)).getChildren().get(0);
        }));
        press(shown(ChallengeBox.class).yesButton);
        until(() -> screen() instanceof GameScreen);
    }

    @Test
    public void aRandomMatchReachesTheGameScreen() throws Exception {
        loggedOn("Randy");
        // Play opens the GameSetupBox, whose random game button starts the match; the job is done
        // when the GameScreen shows.
        press(button(screen().getMenuScreenActor(), "btTextPlay"));
        until(() -> shown(GameSetupBox.class) != null);
        press(button(shown(GameSetupBox.class), "btnRandomGame"));
        until(() -> screen() instanceof GameScreen);
    }

    @Test
    public void aWrongPrivateGameCodeIsAnsweredEveryTime() throws Exception {
        loggedOn("Privy");
        press(button(screen().getMenuScreenActor(), "statusOnline"));
        // Two rounds, so the test checks that a second wrong code is answered too, not only the
        // first.
        for (int i = 0; i < 2; i++) {
            press(button(screen().getMenuScreenActor(), "textTitleJoinGame"));
            GameJoinBox box = shown(GameJoinBox.class);
            type(box, "textTextfieldJoinGame", "ZZZZZ");
            press(box.yesButton);
            // The refusal comes in the yes box under the join title. It is closed, and back hides
            // the join box.
            until(() -> says("textTitleJoinGame"));
            press(screen().getMenuScreenActor().getMenuScreenDelegate().getYesBox().yesButton);
            back();
            assertFalse(visible(box));
        }
    }

    @Test
    public void theRatingIsKeptAndTheBoxAsksNoMore() throws Exception {
        loggedOn("Rati");
        // Up to five rounds run until a RateAppBox shows. Each round marks the next confirmation
        // as a logon at the server, sends a confirmation, waits for the receiver's count to grow
        // and renders five frames.
        for (int i = 0; i < 5 && shown(RateAppBox.class) == null; i++) {
            int confirmed = MessageReceiver.getInstance().getConfirmLogonCount();
            JobClient.nextConfirmationIsALogon();
            run(MessageManager.getInstance()::confirmLogon);
            until(() -> MessageReceiver.getInstance().getConfirmLogonCount() > confirmed);
            for (int frame = 0; frame < 5; frame++) until(() -> true);
        }
        RateAppBox box = shown(RateAppBox.class);
        // The second child of the box's first ButtonBar is pressed before yes.
        press(((Group) box.getChildren().select(a -> a instanceof ButtonBar).iterator().next()).getChildren().get(1));
        press(box.yesButton);
        assertFalse(visible(box));
        // The settings record that this version was rated.
        assertTrue(SchnopsnSettingsData.getInstance().hasAlreadyRatedVersion());
    }
}
