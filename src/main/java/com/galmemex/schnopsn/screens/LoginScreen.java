package com.galmemex.schnopsn.screens;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.Login;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;

/**
 * First login of a player the server does not know yet: the Login box, which goes on to the
 * screen the player asked for (nextScreen, a Globals screen number) once logged on. Back leaves
 * a form for the choice of login method, and the choice for the home screen.
 */
public class LoginScreen extends SystemScreen {
    private Login login;

    public LoginScreen(GameDelegate gameDelegate, int nextScreen) {
        super(gameDelegate);
        MenuScreenActor actor = new MenuScreenActor(gameDelegate) {
            @Override
            public void onBackRoot() {
                login.onBack();
            }
        };
        actor.disableBottomElement();
        login = new Login(gameDelegate, actor.getMenuScreenDelegate(), Login.FIRST_LOGIN, nextScreen);
        actor.alignToCenter(login);
        actor.addActorAt(1, login);
        setMenuScreenActor(actor);
    }
}
