/*
 * Bottom strip of a settings view. A translucent, full-width bar carries a close button at the
 * right and a two-entry ButtonBar at the left; on iOS only, a restore button sits just right of
 * that bar. Clicks on close and restore go to the empty clickExit and clickRestore hooks. The bar
 * reports selection changes to this actor, which registers itself as its listener.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class BottomSettingsElement extends SchnopsnActor implements ButtonBarListener {

    /**
     * Package-visible; select(int) forwards to it.
     */
    ButtonBar barNavigation;

    public BottomSettingsElement(GameDelegate gd) {
        super(gd);
        Image image = new Image(gd.getAssetManager().getDrawable("png/ui/white"));
        image.setSize(Globals.WORLD_WIDTH, 150);
        // The white drawable tinted black at 30% alpha gives the translucent strip, and the actor
        // takes its size: world width by 150.
        image.setColor(new Color(0f, 0f, 0f, 0.3f));
        setSize(image.getWidth(), image.getHeight());

        Button buttonClose = gd.getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        buttonClose.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeightH(), Align.right);

        barNavigation = new ButtonBar(gd);
        barNavigation.setName("BottomSettings");
        barNavigation.setBarListener(this);
        barNavigation.addButton(TranslationManager.translate("txtGame"), "png/ui/button_31_up", "png/ui/button_31_down");
        barNavigation.addButton(TranslationManager.translate("statusOnline"), "png/ui/button_31_up", "png/ui/button_31_down");
        // Must be positioned before the restore button is placed, because that button's x comes
        // from the bar's x plus its width plus 20.
        barNavigation.setPosition(Globals.EXIT_PAD_X, getHeightH(), Align.left);

        // Children draw in the order they are added, so the strip is added first and sits behind
        // the buttons.
        addActor(image);
        addActor(buttonClose);
        if (Globals.isIOS()) {
            this.addRestoreButton(barNavigation.getX() + barNavigation.getWidth() + 20, getHeightH(), Align.left);
        }
        this.addActor(barNavigation);

        buttonClose.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                clickExit();
            }
        });
    }

    private void addRestoreButton(float x, float y, int align) {
        Button buttonBuy = gameDelegate.getAssetManager().getButton("png/ui/restore_up", "png/ui/restore_down");
        buttonBuy.setPosition(x, y, align);
        addActor(buttonBuy);

        buttonBuy.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                clickRestore();
            }
        });
    }

    /**
     * Empty, so a change of bar selection has no effect unless a subclass overrides this.
     */
    @Override
    public void selectionChanged(ButtonBar button, int oldSelection, int selected) {

    }

    public void select(int index) {
        barNavigation.select(index);
    }

    /**
     * Empty hooks for the close and restore buttons; a subclass overrides them to act.
     */
    public void clickExit() {
    }

    public  void clickRestore(){
    }
}
