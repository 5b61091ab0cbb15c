/*
 * Builds a hidden 1400×900 panel with three cycling choosers (stake, minimum Elo, maximum Elo), a
 * private-game toggle and two start buttons. The chooser positions live in the shared index array:
 * they are seeded from the last saved choices in SchnopsnSettingsData and advanced by clicks.
 * Create saves them in sorted order and hands the chosen values to createGame. Random sends a
 * random match request without using the choosers. Random, and Create when the credits cover the
 * stake, store goToHomeScreen in the settings and end at the MenuScreenDelegate's loading box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.List;

/**
 * Panel for a new online game: stake, Elo range of the opponent and private game (the server
 * then gives a code to pass on), or a random opponent. The choices are kept for the next time;
 * the loading box waits for the opponent.
 */
public class GameSetupBox extends SchnopsnActor {
    private final MenuScreenDelegate menuScreenDelegate;
    /**
     * Slot 0 is the stake position, slot 1 the minimum Elo and slot 2 the maximum Elo. Each
     * indexes both the text list shown on its chooser and the value list read when a game is
     * created.
     */
    private final int[] index = new int[3];
    private final SchnopsnTextButton privateGame;
    /**
     * Stays false until setGoToHomeScreen is called.
     */
    private boolean goToHomeScreen;

    public GameSetupBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;
        setSize(1400, 900);
        addBlackBackground();
        addCancel();
        Image box = getAssetManager().getImage("png/ui/box_round");
        box.setSize(getWidth(), getHeight());
        addActor(box);
        SchnopsnLabel title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setText(TranslationManager.translate("txtNewGame"));
        title.setAlignment(Align.center);
        title.setSize(getWidth(), 100);
        title.setPosition(getWidthH(), getHeight() - 40, Align.top);
        addActor(title);

        final SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        int elos = settings.getElo().size();
        // The saved stake position is clamped into the list: 7 with 5 stakes gives 4, and -1 gives
        // 0.
        index[0] = Math.max(0, Math.min(settings.getLastCredits(), settings.getStake().size() - 1));
        // Only the top is clamped here, so a saved 9 with 6 Elo levels gives 5.
        index[1] = Math.min(settings.getLastMinElo(), elos - 1);
        // The saved maximum is kept only when it lies above the minimum and inside the list.
        // Otherwise the highest level is used: a minimum of 2 and a saved maximum of 1 with 6
        // levels gives 5.
        index[2] = settings.getLastMaxElo() > index[1] && settings.getLastMaxElo() < elos ? settings.getLastMaxElo() : elos - 1;
        addChooser(0, settings.getStakeString(), 660);
        addChooser(1, settings.getEloMinString(), 540);
        addChooser(2, settings.getEloMaxString(), 420);

        privateGame = getAssetManager().getSmallTextButton(TranslationManager.translate("txtPrivateGame"), "png/ui/button_41_up", "png/ui/button_41_down");
        // The checked drawable is the pressed one, so a toggled-on button stays drawn as pressed
        // and isChecked tells whether the game is private.
        privateGame.getStyle().checked = privateGame.getStyle().down;
        privateGame.setPosition(getWidthH(), 300, Align.top);
        addActor(privateGame);

        SchnopsnTextButton create = getAssetManager().getSmallTextButton(TranslationManager.translate("btnCreateGame"), "png/ui/button_31_up", "png/ui/button_31_down");
        create.setPosition(getWidthH() - 20, 60, Align.bottomRight);
        create.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The choosers cycle independently, so the minimum can pass the maximum; sorting
                // repairs this, so index[1]=4 and index[2]=1 give a range from 1 to 4, saved in
                // that order.
                int minIndex = Math.min(index[1], index[2]);
                int maxIndex = Math.max(index[1], index[2]);
                settings.setLastCredits(index[0]);
                settings.setLastMinElo(minIndex);
                settings.setLastMaxElo(maxIndex);
                createGame(settings.getStake().get(index[0]), settings.getElo().get(minIndex), settings.getElo().get(maxIndex), privateGame.isChecked());
            }
        });
        addActor(create);

        SchnopsnTextButton random = getAssetManager().getSmallTextButton(TranslationManager.translate("btnRandomGame"), "png/ui/button_31_up", "png/ui/button_31_down");
        random.setPosition(getWidthH() + 20, 60, Align.bottomLeft);
        random.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // This path neither saves the preferences nor checks credits.
                fadeOut();
                settings.setGameFromHomeScreen(goToHomeScreen);
                MessageManager.getInstance().sendMatchRandom();
                menuScreenDelegate.fadeInLoadingBox();
            }
        });
        addActor(random);
        setVisible(false);
    }

    /**
     * A button showing texts.get(index[i]); each click steps to the next text.
     */
    private void addChooser(final int i, final List<String> texts, float y) {
        // index[i] must already be seeded when this runs, which is why the constructor fills index
        // before the three calls.
        final SchnopsnTextButton button = getAssetManager().getSmallTextButton(texts.get(index[i]), "png/ui/button_41_up", "png/ui/button_41_down");
        button.setPosition(getWidthH(), y, Align.top);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Wraps around at the end, so with 3 texts position 2 steps back to 0.
                index[i] = (index[i] + 1) % texts.size();
                button.setText(texts.get(index[i]));
            }
        });
        addActor(button);
    }

    /**
     * Without credits for the stake the free credits or the shop are offered instead.
     */
    public void createGame(int stake, int minElo, int maxElo, boolean privateGame) {
        // The panel closes first, so it is gone even when credits are short and the method returns
        // early.
        fadeOut();
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        // Without a known user the credit check is skipped and the match request is still sent.
        if (me != null && me.getCredits() < stake) {
            // No match is sent here; the shop opens only when checkFreeCredits returns false.
            if (!menuScreenDelegate.checkFreeCredits((int) me.getCredits(), stake)) menuScreenDelegate.fadeInIAP();
            return;
        }
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        // The stake and the home-screen flag are saved only on the path that actually sends the
        // request.
        settings.setLastStake(stake);
        settings.setGameFromHomeScreen(goToHomeScreen);
        settings.savePreferences();
        MessageManager.getInstance().sendMatchCreate(minElo, maxElo, stake, privateGame);
        menuScreenDelegate.fadeInLoadingBox();
    }

    /**
     * Whether the player returns to the home screen after the game (instant play from there).
     */
    public void setGoToHomeScreen(boolean goToHomeScreen) {
        this.goToHomeScreen = goToHomeScreen;
    }

    @Override
    public void fadeIn() {
        // Brought to the front so it draws above sibling actors added after it.
        toFront();
        super.fadeIn();
    }
}
