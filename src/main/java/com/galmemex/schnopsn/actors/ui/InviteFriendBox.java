package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Box with a list of people to pick (search results, Facebook friends): title, info line, a name
 * field that filters the list as one types, the list and a send button. The button calls
 * clickedSend and closes the box; a touch beside the box closes it too. exitDone follows every
 * closing.
 */
public class InviteFriendBox extends Box {
    protected final SchnopsnLabel title;
    protected final SchnopsnLabel info;
    protected final SchnopsnTextfield schnopsnTextfield;
    protected final SearchableTable table;
    protected final SchnopsnScrollPane scrollPane;
    protected final Actor yesButton;

    public InviteFriendBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        this(gameDelegate, menuScreenDelegate, 1600, 1000);
    }

    public InviteFriendBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, int width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);
        this.menuScreenDelegate = menuScreenDelegate;

        title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setAlignment(Align.center);
        title.setBounds(60, height - 130, width - 120, 100);

        info = getAssetManager().getMediumLabel(Globals.C_DARK);
        info.setAlignment(Align.center);
        info.setWrap(true);
        info.setBounds(60, height - 250, width - 120, 110);

        schnopsnTextfield = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        schnopsnTextfield.setSize(width * 0.9f, 100);
        schnopsnTextfield.setPosition(width * 0.05f, height - 380);
        schnopsnTextfield.setMoveActor(this);
        schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
                typedTextfield();
            }
        });

        table = new SearchableTable();
        scrollPane = new SchnopsnScrollPane(table);
        scrollPane.setSize(width - 150, schnopsnTextfield.getY() - 220);
        scrollPane.setPosition(getWidthH(), 210, Align.bottom);

        yesButton = getAssetManager().getBigTextButton(TranslationManager.translate("btnOK"), "png/ui/button_21_up", "png/ui/button_21_down");
        yesButton.setPosition(getWidthH(), 60, Align.bottom);
        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedSend();
                fadeOut();
            }
        });

        addActor(title);
        addActor(info);
        addActor(scrollPane);
        addActor(schnopsnTextfield);
        addActor(yesButton);
        addCancel();
    }

    /**
     * Shows only the rows whose name contains the typed text.
     */
    public void typedTextfield() {
        table.searchText(schnopsnTextfield.getText());
    }

    /**
     * Called by the send button before the box closes.
     */
    public void clickedSend() {
    }

    /**
     * Called after the box closed.
     */
    public void exitDone() {
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        scrollPane.setScrollY(0);
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        exitDone();
    }
}
