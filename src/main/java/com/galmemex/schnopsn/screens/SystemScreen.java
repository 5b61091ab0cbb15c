package com.galmemex.schnopsn.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnStage;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Base of the screens: a SchnopsnStage over the whole world holding the screen's
 * MenuScreenActor, acted and drawn each frame; back (or Escape) goes to the actor's onBack.
 * A new screen drops the message receivers of the screen before it, so subclasses build their
 * actor after this constructor.
 */
public class SystemScreen extends ScreenAdapter {

    protected final GameDelegate gameDelegate;
    protected final SchnopsnStage stage;
    protected MenuScreenActor menuScreenActor;

    public SystemScreen(GameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
        MessageReceiver.getInstance().clearActionReceivers();
        stage = new SchnopsnStage(new FitViewport(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT));
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if ((keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) && menuScreenActor != null) {
                    menuScreenActor.onBack();
                    return true;
                }
                return false;
            }
        });
    }

    protected void setMenuScreenActor(MenuScreenActor menuScreenActor) {
        this.menuScreenActor = menuScreenActor;
        stage.addActor(menuScreenActor);
    }

    public MenuScreenActor getMenuScreenActor() {
        return menuScreenActor;
    }

    public SchnopsnStage getStage() {
        return stage;
    }

    public void showProfile(XMPPUser user, int buttonType) {
        menuScreenActor.showProfile(user, buttonType);
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, true);
    }

    /**
     * A screen is left for good when another one is set.
     */
    @Override
    public void hide() {
        stage.dispose();
    }
}
