/*
 * A full-screen form whose fields are read only when create is pressed, which turns them into one
 * tournament request and shows a spinner. The actor starts hidden; fadeIn empties both text
 * fields, hides the spinner and brings the form to the front, so every opening starts from a blank
 * name and description. No and fadeOut both hide the spinner before the fade. Closing the form
 * after a successful send is left to the screen, since create itself only sends and spins.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Form for a private tournament: name, description, number of players, bummerls per player,
 * duration and whether players may invite friends. Create sends it and spins until the screen
 * closes the form on the server's answer (action 170); a touch beside the form cancels.
 */
public class CreateTournamentActor extends SchnopsnActor {
    /**
     * Milliseconds in one day, used to turn the chosen number of days into an end time.
     */
    private static final long DAY = 86400000L;
    private final SchnopsnTextfield name;
    private final SchnopsnTextfield description;
    private final TournamentOption players;
    private final TournamentOption matches;
    private final TournamentOption days;
    private final Button allowFriends;

    public CreateTournamentActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        addBlackBackground();
        addCancel();
        Image panel = getAssetManager().getImage("png/ui/box_round");
        panel.setSize(1500, 1040);
        panel.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(panel);
        // Rows are laid out downward from the panel's top edge, each 100 in from its left edge.
        float x = panel.getX() + 100, y = panel.getY() + panel.getHeight();

        SchnopsnLabel title = getAssetManager().getAlignLabel(TranslationManager.translate("btnCreateTournament"), Align.center, Globals.F_BIG, Globals.C_BLACK);
        title.setBounds(panel.getX(), y - 130, panel.getWidth(), 100);
        addActor(title);
        // The name is limited to 30 characters and the description to 60.
        name = addField("lblTournamentName", 30, x, y - 250);
        description = addField("lblTournamentDescription", 60, x, y - 370);
        players = addOption(new TournamentOption(gameDelegate, TranslationManager.translate("lblTournamentPlayers"), "txtTournamentPlayers", new long[]{5, 10, 20, 50, 100}, 1), x, y - 500);
        matches = addOption(new TournamentOption(gameDelegate, TranslationManager.translate("lblTournamentMatches"), "txtTournamentMatches", new long[]{5, 10, 20, 50}, 1), x, y - 610);
        days = addOption(new TournamentOption(gameDelegate, TranslationManager.translate("lblTournamentDuration"), "txtTournamentDays", new long[]{1, 3, 7, 14, 30}, 2), x, y - 720);

        SchnopsnLabel friendsLabel = getAssetManager().getAlignLabel(TranslationManager.translate("lblTournamentAllowFriends"), Align.left, Globals.F_MEDIUM, Globals.C_BLACK);
        friendsLabel.setBounds(x, y - 830, 650, 110);
        addActor(friendsLabel);
        // A button with a third, checked image works as a checkbox, since a libGDX button toggles
        // its checked state on each click; create reads that state.
        allowFriends = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        allowFriends.setPosition(x + 1000, y - 775, Align.center);
        addActor(allowFriends);

        Button no = getAssetManager().getButton("png/ui/button_no_up", "png/ui/button_no_down");
        Button yes = getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
        // No and yes sit either side of the centre line, 40 apart from it, on the panel's bottom.
        no.setPosition(getWidthH() - 40, panel.getY() + 40, Align.bottomRight);
        yes.setPosition(getWidthH() + 40, panel.getY() + 40, Align.bottomLeft);
        no.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });
        yes.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                create();
            }
        });
        addActor(no);
        addActor(yes);
        // The spinner is created once here and hidden at once; create shows it and fadeIn and
        // fadeOut hide it again.
        addLoading(getWidthH(), getHeightH(), Align.center);
        fadeOutLoading();
        // The form stays hidden until fadeIn is called.
        setVisible(false);
    }

    /**
     * Builds one text field 1300 wide with the translated hint, adds it to the form and returns it
     * so the constructor can keep it in a final field.
     */
    private SchnopsnTextfield addField(String hintKey, int maxLength, float x, float y) {
        SchnopsnTextfield field = new SchnopsnTextfield(gameDelegate, TranslationManager.translate(hintKey), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        field.setSize(1300, 100);
        field.setPosition(x, y);
        field.setMaxLength(maxLength);
        field.setMoveActor(this);
        addActor(field);
        return field;
    }

    /**
     * Places an already built option at the given point, adds it and returns it for a final field.
     */
    private TournamentOption addOption(TournamentOption option, float x, float y) {
        option.setPosition(x, y);
        addActor(option);
        return option;
    }

    /**
     * Like a team name, a tournament name needs 3 characters; a shorter one is not sent. The whole
     * tournament holds at most players * bummerls / 2 bummerls (two players each).
     */
    private void create() {
        // Surrounding spaces are dropped before the length check, so a name of only spaces counts
        // as empty.
        String text = name.getText().trim();
        if (text.length() < 3) {
            return;
        }
        // Integer division rounds the total down: 5 players and 5 bummerls each give 25 / 2 = 12.
        // The end time is now plus the chosen days, so 7 days adds 604,800,000 ms.
        MessageManager.getInstance().sendCreateTournament(text, players.getValue(), players.getValue() * matches.getValue() / 2, matches.getValue(),
                System.currentTimeMillis() + days.getValue() * DAY, description.getText().trim(), allowFriends.isChecked());
        // The spinner stays until the form is faded out; a failed send leaves it running.
        fadeInLoading();
    }

    @Override
    public void fadeIn() {
        // Emptying the fields on each opening keeps an earlier entry from being sent again.
        name.setText("");
        description.setText("");
        fadeOutLoading();
        // Brought to the front so the form draws above actors added after it.
        toFront();
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        fadeOutLoading();
        super.fadeOut();
    }
}
