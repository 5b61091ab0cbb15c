package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Full-screen panel (profile, friends, rankings, chat...): a top bar with tabs, title and exit
 * button, an optional middle header band, and a scroll pane below for the table of the chosen
 * tab. It starts hidden; fadeIn shows it on top and hides the other panels beside it.
 */
public class Info extends SchnopsnActor {
    private static final Color BACKGROUND = new Color(0.78f, 0.66f, 0.47f, 1f);
    private static final float HEADER_HEIGHT = 320f;

    protected ProfileImageListener profileImageListener;
    protected MenuScreenDelegate menuScreenDelegate;
    protected final Image bg;
    protected final Image colorSpriteTop;
    protected final Image colorSpriteHeader;
    protected final Button exit;
    protected final EventListener defaultListener;
    protected final TabBar tabBar;
    protected final SchnopsnScrollPane scrollPane;
    protected SchnopsnLabel titleLabel;
    protected float padElement = 60f;
    private boolean fadeOutOthers = true;

    public Info(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.profileImageListener = profileImageListener;
        this.menuScreenDelegate = menuScreenDelegate;
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        bg = getAssetManager().getBoxRect(getWidth(), getHeight(), BACKGROUND);
        colorSpriteTop = getAssetManager().getBoxRect(getWidth(), Globals.EXIT_HEIGHT_PLUS, Globals.C_BROWN);
        colorSpriteTop.setPosition(0, getHeight() - colorSpriteTop.getHeight());
        colorSpriteHeader = getAssetManager().getBoxRect(getWidth(), HEADER_HEIGHT, Globals.C_TRANSPARENT_MEDIUM);
        colorSpriteHeader.setPosition(0, colorSpriteTop.getY() - HEADER_HEIGHT);
        colorSpriteHeader.setVisible(false);

        exit = getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        defaultListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        };
        exit.addListener(defaultListener);

        tabBar = new TabBar(gameDelegate);
        scrollPane = new SchnopsnScrollPane(null);
        scrollPane.setSize(getWidth(), colorSpriteTop.getY());

        addActor(bg);
        addActor(colorSpriteHeader);
        addActor(scrollPane);
        addActor(colorSpriteTop);
        addActor(tabBar);
        addActor(exit);
        addLoading(getWidthH(), getHeightH(), Align.center);
        fadeOutLoading();
        setVisible(false);
    }

    public Actor getBg() {
        return bg;
    }

    public void useCloseImageForExitButtonStyle() {
        exit.setStyle(new Button.ButtonStyle(getAssetManager().getDrawable("png/ui/close_up"), getAssetManager().getDrawable("png/ui/close_down"), null));
    }

    /**
     * A title centred in the top bar.
     */
    public SchnopsnLabel initMiddleHeaderLabel(String text) {
        titleLabel = getAssetManager().getBigLabelWhite();
        titleLabel.setText(text);
        titleLabel.setAlignment(Align.center);
        titleLabel.setTouchable(Touchable.disabled);
        titleLabel.setSize(getWidth() / 3, colorSpriteTop.getHeight());
        titleLabel.setPosition(getWidthH(), colorSpriteTop.getY(), Align.bottom);
        addActor(titleLabel);
        return titleLabel;
    }

    /**
     * Puts the actor (a profile image) at the left of the top bar.
     */
    public void initHeaderTopActor(ProfileImage actor) {
        actor.setPosition(Globals.EXIT_PAD_X, colorSpriteTop.getY() + colorSpriteTop.getHeight() / 2, Align.left);
        addActor(actor);
    }

    /**
     * Opens the header band under the top bar with the actor (a profile image) at its left; the
     * scroll pane then starts below the band.
     */
    public void initMiddleHeaderActor(ProfileImage actor) {
        colorSpriteHeader.setVisible(true);
        actor.setPosition(Globals.EXIT_PAD_X, colorSpriteHeader.getY() + HEADER_HEIGHT / 2, Align.left);
        addActor(actor);
        scrollPane.setHeight(colorSpriteHeader.getY());
    }

    /**
     * Lines up the visible tabs at the left of the top bar.
     */
    public void arrangeButtons() {
        tabBar.arrangeButtons();
        tabBar.setPosition(Globals.EXIT_PAD_X, colorSpriteTop.getY() + (colorSpriteTop.getHeight() - tabBar.getHeight()) / 2);
    }

    /**
     * Shows the table in the scroll pane, from the top.
     */
    public void updateTable(Table table) {
        table.top();
        scrollPane.setActor(table);
        scrollPane.layout();
        scrollPane.setScrollY(0);
        scrollPane.updateVisualScroll();
    }

    public void layoutTable(Table table) {
        layoutTable(table, true, scrollPane);
    }

    /**
     * The table as one row over a dark band of the same size.
     */
    public SchnopsnActor getTableWithBackground(Table table) {
        SchnopsnActor row = new SchnopsnActor(gameDelegate);
        row.setSize(table.getWidth(), table.getHeight());
        row.addActor(getAssetManager().getBoxRect(row.getWidth(), row.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
        table.setPosition(0, 0);
        row.addActor(table);
        return row;
    }

    /**
     * With false, showing this panel leaves the other panels beside it open.
     */
    public void setFadeOutOthers(boolean fadeOutOthers) {
        this.fadeOutOthers = fadeOutOthers;
    }

    @Override
    public void fadeIn() {
        if (fadeOutOthers && getParent() != null) {
            for (Actor sibling : getParent().getChildren()) {
                if (sibling != this && sibling instanceof Info && sibling.isVisible()) {
                    ((Info) sibling).fadeOut();
                }
            }
        }
        toFront();
        clearActions();
        getColor().a = 0;
        addAction(Actions.fadeIn(0.2f));
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        clearActions();
        getColor().a = 1;
        super.fadeOut();
    }
}
