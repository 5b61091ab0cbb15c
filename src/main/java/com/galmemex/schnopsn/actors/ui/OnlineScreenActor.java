/*
 * Builds the lobby on top of MenuScreenActor: a scroll pane of player rows, two top buttons, an
 * exit button and a join box, then starts the logon from the constructor. The first completed
 * afterLogon draws the rows, asks for the match list and, when opened to play, fades in the game
 * setup box. onUserListGotten rebuilds the rows from the receiver's online users. act drives the
 * inherited timer, whose onUpdateTime repeats the match-list request.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.List;

/**
 * The online lobby: the players online and their open games, each with a credit button to play or
 * invite them, a new game and joining a private game by its code. Opened to play, it shows the
 * new-game panel once logged on. The list is asked for again every ten seconds.
 */
public class OnlineScreenActor extends MenuScreenActor {
    private final boolean play;
    private final Table table = new Table();

    public OnlineScreenActor(GameDelegate gameDelegate, boolean play) {
        super(gameDelegate);
        this.play = play;
        // Interval of the inherited timer that act advances; onUpdateTime resends the match-list
        // request at this pace.
        updateTime = 10;
        SchnopsnScrollPane pane = new SchnopsnScrollPane(table);
        // The pane runs from the bottom bar up to 220 below the top edge, which leaves the strip
        // for the top buttons and exit.
        pane.setBounds(0, Globals.BOTTOM_BAR_HEIGHT, getWidth(), getHeight() - Globals.BOTTOM_BAR_HEIGHT - 220);
        // Index 1 keeps the pane beneath the top buttons and exit, which go in at index 2, and
        // beneath the boxes appended with addActor.
        addActorAt(1, pane);

        // The join box reports a lookup through onLoading and a miss through onNoGameFound. A miss
        // closes the loading box and queues a message in the shared yes box.
        final GameJoinBox gameJoinBox = new GameJoinBox(gameDelegate, menuScreenDelegate) {
            @Override
            public void onLoading(String code) {
                menuScreenDelegate.fadeInLoadingBox();
            }

            @Override
            public void onNoGameFound() {
                loadingBox.fadeOut();
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleJoinGame"), TranslationManager.translate("txtNoPrivateGame"), null, "Online.noPrivateGame");
            }
        };
        alignToCenter(gameJoinBox);
        addActor(gameJoinBox);

        addTopButton(TranslationManager.translate("txtNewGame"), Globals.EXIT_PAD_X, Align.topLeft).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The click does nothing while gameSetupBox is null.
                if (gameSetupBox != null) gameSetupBox.fadeIn();
            }
        });
        addTopButton(TranslationManager.translate("textTitleJoinGame"), getWidthH(), Align.top).addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gameJoinBox.fadeIn();
            }
        });
        Actor exit = getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onBackRoot();
            }
        });
        addActorAt(2, exit);
        // Logon starts only after every actor is in place, since afterLogon fills the table and
        // may open gameSetupBox.
        logon();
    }

    private Actor addTopButton(String text, float x, int align) {
        Actor button = getAssetManager().getBigTextButton(text, "png/ui/button_21_up", "png/ui/button_21_down");
        button.setPosition(x, getHeight() - Globals.EXIT_PAD_Y, align);
        addActorAt(2, button);
        return button;
    }

    @Override
    public void afterLogon() {
        // first records whether afterLogon had already completed before this call. The block below
        // runs only on the call that makes afterLogonDone true. For example, on the first call
        // afterLogonDone is false, so first is true; if super sets the flag, the rows, the request
        // and the setup box follow. A later call has first false and returns.
        boolean first = !afterLogonDone;
        super.afterLogon();
        if (!first || !afterLogonDone) return;
        onUserListGotten();
        MessageManager.getInstance().sendMatchRequestList();
        if (play) gameSetupBox.fadeIn();
    }

    @Override
    public void onUserListGotten() {
        List<XMPPUser> users = MessageReceiver.getInstance().getOnlineXMPPUsers();
        // Nothing is drawn until both the online list and the credit button listener exist; in
        // that case the old rows stay as they are.
        if (users == null || creditButtonListener == null) return;
        table.clear();
        for (XMPPUser user : users) {
            // The own user is left out, matched by id.
            if (user.getId() == MessageReceiver.getInstance().getMyUser().getId()) continue;
            ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, 100, "Online");
            image.addNameLabel(Align.left, 20, Globals.F_MEDIUM, Globals.C_WHITE);
            image.update(user);
            SchnopsnLabel elo = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
            elo.setText(TranslationManager.translate("txtElo") + " " + user.getElo());
            CreditButton button = new CreditButton(gameDelegate, creditButtonListener);
            button.update(user);
            // Each row has three cells: the picture with the name (1000 wide, 120 high), the Elo
            // (300 wide) and the credit button; row() then starts the next row.
            table.add(image).width(1000).height(120).padTop(10);
            table.add(elo).width(300);
            table.add(button).row();
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        updateTime(delta);
    }

    @Override
    public void onUpdateTime() {
        // No request is sent before the first logon completes, though the timer keeps running.
        if (afterLogonDone) MessageManager.getInstance().sendMatchRequestList();
    }
}
