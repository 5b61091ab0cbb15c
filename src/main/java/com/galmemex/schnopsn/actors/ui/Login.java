/*
 * Logs a player on in one of three ways: a native platform sign-in, a quick guest account with a
 * name and an optional e-mail, or restoring an existing account by e-mail and password. The box
 * switches between a chooser group of three buttons and a form group, and the form reuses the same
 * two text fields and OK button for both form modes. The isNewUser and isOldUser flags record
 * which mode is active. Requests go out through MessageManager; replies come back through an
 * action receiver registered on MessageReceiver, which reads the mail or password status stored
 * there and moves the box to a form, a dialog or the next screen. The type given at construction
 * decides where the box starts and whether cancelling leaves for the home screen or only fades the
 * box out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.NativeLoginListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.GeneralMessageNativeIDReceiver;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class Login extends Box {

    /**
     * Holds the three entry buttons of the welcome step; it is faded out whenever a form is shown
     * and faded in again by setWelcomeText.
     */
    private final SchnopsnActor chooseLogin;
    /**
     * Holds both text fields, OK, cancel and the password-forgotten button; the same actors serve
     * both the new-user and the existing-user form.
     */
    private final SchnopsnActor fillGroup;

    private final SchnopsnTextButton yes;
    private final SchnopsnTextButton forgot;
    /**
     * In new-user mode this field takes the player name; in existing-user mode it takes the e-mail
     * address.
     */
    private final SchnopsnTextfield nameOrEmailField;
    /**
     * In new-user mode this field takes the optional e-mail; in existing-user mode it takes the
     * password, which is hashed with SHA-256 before it is sent.
     */
    private final SchnopsnTextfield passwordOrEmailField;
    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel;
    private final SchnopsnLabel bottomLabel;

    /**
     * Attached to bottomLabel only on the welcome step, and removed again by clearListeners
     * whenever a form is shown.
     */
    private final ClickListener termsListener;
    /**
     * setYesListener swaps the two OK listeners so that only one of them is on the OK button at a
     * time; the two InfoBoxListeners bring the user back to a form once a dialog is confirmed.
     */
    private final ClickListener oldUserYesStep0;
    private final ClickListener newUserYes;
    private final InfoBoxListener newUserOK;
    private final InfoBoxListener oldUserOKStep0;

    /**
     * Together with isOldUser this marks the current step: both are false on the welcome step and
     * exactly one is true on a form. onBack reads them.
     */
    private boolean isNewUser;
    private boolean isOldUser;

    /**
     * Address under check; it is set before checkMail, read again when the reply arrives, and set
     * to null by clearFields on every form switch.
     */
    private String email;
    /**
     * Set by the password-forgotten button so that the next mail reply for an existing user asks
     * for a password reset instead of checking the password.
     */
    private boolean isForgot;
    /**
     * FIRST_LOGIN or USER_CHANGE; it picks the starting step and what cancel and onCancel do.
     */
    private final int type;

    public static final int FIRST_LOGIN = 0;
    public static final int USER_CHANGE = 1;

    /**
     * Compared with Globals screen constants in gotToNextScreen once logon is confirmed.
     */
    private final int nextScreen;

    private final MenuScreenDelegate menuScreenDelegate;

    public Login(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, int type, int nextScreen) {
        // Every public instance uses a fixed box size of 1400 by 950 units.
        this(gameDelegate, menuScreenDelegate, type, nextScreen, 1400f, 950f);
    }

    private Login(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, int type, int nextScreen, float width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);
        this.nextScreen = nextScreen;
        this.menuScreenDelegate = menuScreenDelegate;
        this.type = type;

        fadeIn();

        chooseLogin = new SchnopsnActor(gameDelegate);

        final SchnopsnTextButton loginApple;
        final SchnopsnTextButton loginGuest;
        final SchnopsnTextButton loginExisting;

        // Translation key and icon name for the native sign-in button, chosen below by the
        // platform type.
        String nativeUID = "";
        String nativeIcon = "";

        if(Gdx.app.getType().equals(Application.ApplicationType.Android)) {
            nativeUID = "logonGoogle";
            nativeIcon = "bt_googlelogin";
        }

        if(Gdx.app.getType().equals(Application.ApplicationType.iOS)) {
            nativeUID = "logonApple";
            nativeIcon = "bt_applelogin";
        }

        // This button takes the platform key and icon chosen above, so one button serves whichever
        // native sign-in applies.
        loginApple = getAssetManager().getSmallTextButton("     " + TranslationManager.translate(nativeUID), "png/ui/" + nativeIcon + "_up", "png/ui/" + nativeIcon + "_down");
        loginGuest = getAssetManager().getSmallTextButton(TranslationManager.translate("playImmediately"), "png/ui/button_41_up", "png/ui/button_41_down");
        loginExisting = getAssetManager().getSmallTextButton(TranslationManager.translate("existingAccount"), "png/ui/button_s_41_up", "png/ui/button_s_41_down");

        ((SchnopsnTextButtonStyle)loginExisting.getStyle()).dxLabel = 10f;

        // Both large buttons are scaled by 12/10; for example, a 200 by 50 button becomes 240 by
        // 60.
        loginExisting.setSize(loginExisting.getWidth() * 12f / 10f, loginExisting.getHeight() * 12f / 10f);
        loginGuest.setSize(loginGuest.getWidth() * 12f / 10f, loginGuest.getHeight() * 12f / 10f);

        // Sized after the scaling above so that it is half as wide and just as tall as the scaled
        // existing-account button.
        loginApple.setSize(loginExisting.getWidth() / 2f, loginExisting.getHeight());

        alignToBottom(loginExisting, loginGuest, 20f);
        alignToBottom(loginGuest, loginExisting, 20f);

        alignToLeft(loginApple, loginGuest, 10f);

        chooseLogin.addActor(loginExisting);
        chooseLogin.addActor(loginGuest);
        chooseLogin.addActor(loginApple);

        // The chooser is twice the guest button's width and reaches up to the guest button's top
        // edge; it is then centred 210 units below the box centre.
        chooseLogin.setSize(loginGuest.getWidth() * 2f, loginGuest.getY() + loginGuest.getHeight());
        chooseLogin.setPosition(getWidthH(), getHeightH() - 210f, Align.center);

        fillGroup = new SchnopsnActor(gameDelegate);

        yes = getAssetManager().getSmallTextButton(TranslationManager.translate("btnOK"), "png/ui/button_31_up", "png/ui/button_31_down");
        final SchnopsnTextButton cancel = getAssetManager().getSmallTextButton(TranslationManager.translate("btnCancel"), "png/ui/button_31_up", "png/ui/button_31_down");

        // Cancel on the form goes through triggerCancle, so its result depends on type.
        cancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerCancle();
            }
        });
        alignToLeft(cancel, yes, 20f);

        // The form ends at the right edge of OK, which is why cancel is placed to its left first;
        // its height is fixed at 370.
        fillGroup.setSize(yes.getX() + yes.getWidth(), 370f);
        fillGroup.setPosition(getWidthH(), getHeightH() - 50f, Align.center);

        forgot = getAssetManager().getSmallTextButton(TranslationManager.translate("btLogonPasswordForgotten"), "png/ui/button_41_up", "png/ui/button_41_down");

        // Takes the first field's text as the e-mail with no format check and starts a mail check;
        // isForgot is read when the reply arrives, so that a reset request is sent instead of a
        // password check.
        forgot.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                email = nameOrEmailField.getText();
                checkMail();
                isForgot = true;
            }
        });

        forgot.setWidth(fillGroup.getWidth());
        // Spans the full form width and hangs 20 units below the form's bottom edge, top-aligned.
        forgot.setPosition(fillGroup.getWidthH(), -20, Align.top);

        nameOrEmailField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        nameOrEmailField.setSize(fillGroup.getWidth(), 100f);
        nameOrEmailField.setMoveActor(this);

        passwordOrEmailField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        passwordOrEmailField.setSize(fillGroup.getWidth(), 100f);
        passwordOrEmailField.setMoveActor(this);
        // The second field sits 20 units above OK; the first field is then stacked relative to
        // this one, so this position must be set first.
        passwordOrEmailField.setPosition(fillGroup.getWidthH(), yes.getY() + yes.getHeight() + 20f, Align.bottom);

        alignToBottom(nameOrEmailField, passwordOrEmailField, 20);

        fillGroup.addActor(yes);
        fillGroup.addActor(cancel);
        fillGroup.addActor(passwordOrEmailField);
        fillGroup.addActor(nameOrEmailField);
        fillGroup.addActor(forgot);

        title = getAssetManager().getBigLabel(Globals.C_BLACK);

        title.setSize(getWidth() - 130f, 100f);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - 130f, 400f);
        topLabel.setAlignment(Align.top);

        bottomLabel = getAssetManager().getSmallLabel(Globals.C_DARK);
        bottomLabel.setSize(getWidth() - 130f, 70f);
        bottomLabel.setAlignment(Align.bottom);

        title.setPosition(getWidthH(), getHeight() - 70f, Align.top);
        alignToTop(title, topLabel, 20f);
        bottomLabel.setPosition(getWidthH(), 70f, Align.bottom);

        termsListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.net.openURI("http://cardgame.example/index.php/agb");
            }
        };

        addActor(title);
        addActor(topLabel);
        addActor(bottomLabel);
        addActor(chooseLogin);
        addActor(fillGroup);

        loginExisting.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_EXISTING");
                setToLoginOldStep0();
            }
        });

        loginGuest.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("LOGIN_NEW");
                setToLoginNew();
            }
        });

        loginApple.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setNativeLogin();
            }
        });

        // Pressing enter in the first field moves keyboard focus to the second field.
        nameOrEmailField.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void done(boolean pressedEnter) {

            }

            @Override
            public void clicked() {

            }

            @Override
            public void enter() {
                passwordOrEmailField.keyboardFocus(getStage());
            }

            @Override
            public void typed() {

            }
        });
        passwordOrEmailField.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void done(boolean pressedEnter) {

            }

            @Override
            public void clicked() {

            }

            @Override
            public void enter() {

            }

            @Override
            public void typed() {

            }
        });

        // OK on the existing-user form checks first that a password is given, and only then reads
        // the e-mail. A badly formed address shows the unknown-e-mail dialog. Otherwise a server
        // mail check starts, and the flow continues in the receiver at reaction 320.
        oldUserYesStep0 = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getStage().setKeyboardFocus(null);

                if (passwordOrEmailField.isEmptyText()) {
                    menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleEnterPassword"), TranslationManager.translate("textBodyEnterPassword"), null, "Login.enterPassword");
                } else {
                    email = nameOrEmailField.getText();
                    if (!Globals.isEmailValid(email)) {
                        setToInvalidMailOldUser();
                    } else {
                        checkMail();
                    }
                }
            }
        };
        // OK on the new-user form always reads the second field as the e-mail, even when it is
        // empty. A name shorter than two characters, such as "A", is rejected. A valid e-mail
        // stores the name and starts a mail check. With no e-mail, the name and the empty e-mail
        // are stored and logon is confirmed at once.
        newUserYes = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getStage().setKeyboardFocus(null);
                email = passwordOrEmailField.getText();

                if (nameOrEmailField.isEmptyText() || nameOrEmailField.getText().length() < 2) {
                    setToInvalidUserName();
                } else {
                    if (!passwordOrEmailField.isEmptyText()) {
                        if (!Globals.isEmailValid(email)) {
                            setToInvalidMailNewUser();
                        } else {
                            SchnopsnSettingsData.getInstance().setPlayername(nameOrEmailField.getText());
                            checkMail();
                        }
                    } else {
                        // no e-mail given: log on right away with the name only
                        SchnopsnSettingsData.getInstance().setPlayername(nameOrEmailField.getText());
                        SchnopsnSettingsData.getInstance().setEmail(email);

                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitServerLogin"));
                        MessageManager.getInstance().confirmLogon();
                    }
                }
            }
        };

        // Reacts to the four codes listed; every reaction returns early while the box is hidden,
        // so a faded-out login does not act on replies.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public int[] getReactions() {
                int[] replies = new int[4];
                replies[0] = 440;
                replies[1] = 10;
                replies[2] = 320;
                replies[3] = 330;
                return replies;
            }

            @Override
            public String getReceiverName() {
                return "Login";
            }

            @Override
            public void actionReceived(int code) {
                if (!isVisible()) return;

                if (code == 440) {
                    // Declining consent is stored in the settings and runs onCancel; accepting
                    // does nothing further here.
                    menuScreenDelegate.consentBox(new ConsentResultListener() {
                        @Override
                        public void consentResult(boolean consent) {
                            if(!consent){
                                SchnopsnSettingsData.getInstance().setConsentDeclined(true);
                                onCancel();
                            }
                        }
                    });
                }

                // Leads to whichever screen nextScreen names.
                if (code == 10) {
                    gotToNextScreen();
                }

                // For a new user, STATUS_MAIL_OK switches to the existing-user form with the
                // address prefilled, while STATUS_MAIL_FAILED or STATUS_MAIL_NO_ACCOUNT stores the
                // e-mail and confirms logon; any other status does nothing.
                if (code == 320) {
                    if (isNewUser) {
                        if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_OK")) {
                            // Copied first because setToLoginOldStep0 calls clearFields, which
                            // sets email to null before prefillEmail could use it.
                            String mail = email;
                            setToLoginOldStep0();
                            prefillEmail(mail);
                        } else if (MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_FAILED") || MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_NO_ACCOUNT")) {
                            SchnopsnSettingsData.getInstance().setEmail(email);

                            MessageManager.getInstance().confirmLogon();
                        }
                    } else {
                        // For an existing user, any status except STATUS_MAIL_FAILED continues: a
                        // pending forgot request sends a reset, and otherwise the hashed password
                        // and the mail UID are sent, with the answer arriving as reaction 330. A
                        // failure clears isForgot and shows the unknown-e-mail dialog.
                        if (!MessageReceiver.getInstance().getMailStatus().equals("STATUS_MAIL_FAILED")) {
                            if (isForgot) {
                                isForgot = false;
                                setToResetPassword();
                            } else {
                                MessageManager.getInstance().sendCheckPassword(SchnopsnUtils.sha256(passwordOrEmailField.getText()), MessageReceiver.getInstance().getMailUID(), email);
                            }
                        } else {
                            isForgot = false;
                            setToInvalidMailOldUser();
                        }
                    }
                }

                // On STATUS_PASS_OK the settings switch to the user from the mail check, and the
                // box closes only in USER_CHANGE mode. STATUS_PASS_WRONG shows the wrong-password
                // dialog. Any other status leaves the loading box open.
                if (code == 330) {
                    if (MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_OK")) {
                        menuScreenDelegate.getLoadingBox().fadeOut();

                        SchnopsnSettingsData.getInstance().changeUser(MessageReceiver.getInstance().getMailCheckUser(), 2, true);
                        if (type == USER_CHANGE) {
                            fadeOut();
                            onUserChangeComplete();
                        }
                    } else if (MessageReceiver.getInstance().getPasswordStatus().equals("STATUS_PASS_WRONG")) {
                        setToInvalidPassword();
                    }
                }
            }
        });

        // Confirming the invalid-e-mail dialog rebuilds the new-user form, which clears both
        // fields including the name.
        newUserOK = new InfoBoxListener() {
            @Override
            public void yes() {
                setToLoginNew();
            }
        };

        // Confirming returns to the existing-user form while keeping the typed e-mail; it is
        // copied first because the form switch clears it.
        oldUserOKStep0 = new InfoBoxListener() {
            @Override
            public void yes() {
                String mail = email;
                setToLoginOldStep0();
                prefillEmail(mail);
            }
        };

        addCancel();

        updateTime = 0.2f;

        // A user change starts directly at the e-mail and password form; a first login starts at
        // the chooser.
        if (type == USER_CHANGE) {
            setToLoginOldStep0();
        } else {
            setWelcomeText();
        }
    }

    /**
     * On success, this installs a receiver for the ID lookup, then sends the availability check
     * that matches the platform id and stores the uuid in the settings. If the receiver gets a
     * known user, it switches to that user with the token; in either case it shows the wait box
     * and confirms logon. A failure is only logged.
     */
    private void setNativeLogin() {
        gameDelegate.getGameListener().loginNative(null, new NativeLoginListener() {
            @Override
            public void loginSuccessful(String id, String uuid, String email, String username) {
                SchnopsnLog.v("Login: NATIVE LOGIN DONE for " + id);

                // The receiver is installed before the availability check below is sent, so it is
                // already in place for the reply.
                MessageManager.getInstance().setNativeReceiver(new GeneralMessageNativeIDReceiver() {
                    @Override
                    public void receivedIDUser(XMPPUser user, String token, String userID, int type) {
                        if (user == null) {
                            SchnopsnLog.v("Received NO ID user for type " + type + " with id " + userID + " uuid is " + token);
                        } else {
                            SchnopsnLog.v("Received ID user for type " + type + " with id " + userID + " and uuid " + token);
                            MessageManager.getInstance().changeUser(user, token, 4, true);
                        }

                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitServerLogin"));
                        MessageManager.getInstance().confirmLogon();
                    }
                });

                if (id.equals("apple")) {
                    SchnopsnLog.logScreen("LOGIN_APPLE");
                    MessageManager.getInstance().sendAppleIDAvailableCheck(uuid);
                    SchnopsnSettingsData.getInstance().setAppleuid(uuid);
                }

                if (id.equals("google")) {
                    SchnopsnLog.logScreen("LOGIN_GOOGLE");
                    MessageManager.getInstance().sendGoogleIDAvailableCheck(uuid);
                    SchnopsnSettingsData.getInstance().setGoogleuid(uuid);
                }
            }

            @Override
            public void loginFailed(String id) {
                SchnopsnLog.v("Login: NATIVE FAILED DONE for " + id);
            }
        });
    }

    /**
     * Fills the first field and empties the second; callers run it after setToLoginOldStep0 so
     * that the e-mail survives that method's clearFields.
     */
    public void prefillEmail(String email) {
        nameOrEmailField.setText(email);
        passwordOrEmailField.setText("");
    }

    /**
     * Called only after a successful password check in USER_CHANGE mode, right after the box has
     * faded out.
     */
    public void onUserChangeComplete() {

    }

    /**
     * ONLINE_SCREEN opens the online screen with false, PLAY_SCREEN opens the same screen with
     * true, and TOURNAMENT_SCREEN opens the tournament screen; any other value leaves the current
     * screen in place.
     */
    private void gotToNextScreen() {
        if (nextScreen == Globals.ONLINE_SCREEN) {
            gameDelegate.setScreen(new OnlineScreen(gameDelegate, false));
        }

        if(nextScreen == Globals.TOURNAMENT_SCREEN){
            gameDelegate.setScreen(new TournamentScreen(gameDelegate));
        }else if (nextScreen == Globals.PLAY_SCREEN) {
            gameDelegate.setScreen(new OnlineScreen(gameDelegate, true));
        }
    }

    @Override
    public void onCancel() {
        // A first login has no screen behind the box to return to, so cancelling leaves for the
        // home screen; a user change only closes the box.
        if (type == FIRST_LOGIN) {
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
        } else {
            fadeOut();
        }
    }

    /**
     * Resets both mode flags, shows the chooser, hides the form and attaches the terms listener to
     * the bottom label again.
     */
    private void setWelcomeText() {
        isNewUser = false;
        isOldUser = false;
        chooseLogin.fadeIn();
        fillGroup.fadeOut();
        setText(TranslationManager.translate("logonStartTitle"), TranslationManager.translate("howLogin"), TranslationManager.translate("acceptTermsText"));

        bottomLabel.addListener(termsListener);
        forgot.setVisible(false);
    }

    private void setToLoginNew() {
        isNewUser = true;
        isOldUser = false;

        // Removes the terms listener so that the bottom text is not clickable while a form is
        // shown.
        bottomLabel.clearListeners();

        clearFields();

        // The style flags turn the shared fields into a plain name field and an e-mail field;
        // setToLoginOldStep0 sets them the other way round.
        nameOrEmailField.setLabelText(TranslationManager.translate("txtName"));
        nameOrEmailField.getStyle().isEmail = false;
        nameOrEmailField.getStyle().isSimple = true;
        nameOrEmailField.getStyle().isPassword = false;
        passwordOrEmailField.setLabelText(TranslationManager.translate("emailaddress_opt"));
        passwordOrEmailField.getStyle().isEmail = true;
        passwordOrEmailField.getStyle().isSimple = false;
        passwordOrEmailField.getStyle().isPassword = false;
        forgot.setVisible(false);

        setToFillGroup();

        setText(TranslationManager.translate("newUser"), TranslationManager.translate("challengeNameText"), TranslationManager.translate("emailRestoration"));

        setYesListener(newUserYes);
    }

    /**
     * Both form switches call this, so input and the checked address do not carry over from one
     * mode to the other.
     */
    private void clearFields() {
        email = null;
        nameOrEmailField.setText("");
        passwordOrEmailField.setText("");
    }

    /**
     * Replaces the title and the prompt with the user-exists or the user-change wording and
     * empties the bottom text.
     */
    public void updateTexts(boolean userExists) {
        if (userExists) {
            setText(TranslationManager.translate("restoreUserExist"), TranslationManager.translate("restoreUserPromtExist"), "");
        } else {
            setText(TranslationManager.translate("restoreUserChange"), TranslationManager.translate("restoreUserPromtChange"), "");
        }
    }

    private void setToLoginOldStep0() {
        isNewUser = false;
        isOldUser = true;

        bottomLabel.clearListeners();

        clearFields();

        // The first field becomes the e-mail field and the second a masked password field; only
        // this mode shows the password-forgotten button.
        nameOrEmailField.setLabelText(TranslationManager.translate("emailAdress"));
        nameOrEmailField.getStyle().isEmail = true;
        nameOrEmailField.getStyle().isSimple = false;
        nameOrEmailField.getStyle().isPassword = false;
        passwordOrEmailField.setLabelText(TranslationManager.translate("usermanagementPasswordText"));
        passwordOrEmailField.getStyle().isEmail = false;
        passwordOrEmailField.getStyle().isSimple = false;
        passwordOrEmailField.getStyle().isPassword = true;
        forgot.setVisible(true);

        setToFillGroup();

        setText(TranslationManager.translate("restoreUser"), TranslationManager.translate("restoreUserPromt"), "");


        setYesListener(oldUserYesStep0);
    }

    /**
     * Removing both known OK listeners before adding one keeps a single listener active, so
     * repeated switches neither stack listeners nor run both flows on one click.
     */
    private void setYesListener(ClickListener clickListener) {
        yes.removeListener(newUserYes);
        yes.removeListener(oldUserYesStep0);
        yes.addListener(clickListener);
    }

    /**
     * Also closes the loading and yes dialogs, so a form opened from a dialog callback is not left
     * covered.
     */
    private void setToFillGroup() {
        chooseLogin.fadeOut();
        fillGroup.fadeIn();

        menuScreenDelegate.getLoadingBox().fadeOut();
        menuScreenDelegate.getYesBox().fadeOut();
    }

    private void setText(String title, String topText, String bottomText) {
        this.title.setText(title);
        topLabel.setText(topText);
        bottomLabel.setText(bottomText);
    }

    /**
     * Sends the check for the current email and keeps a loading box up until the receiver handles
     * reaction 320.
     */
    private void checkMail() {
        MessageManager.getInstance().sendCheckMail(email);

        menuScreenDelegate.getLoadingBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtVerifying"), TranslationManager.translate("checkingData"), null, "Login.checkMail");
    }

    /**
     * Each failure dialog below closes the loading box first, so only the message stays on screen.
     */
    private void setToInvalidMailNewUser() {

        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertTxtInvalidEmail"), TranslationManager.translate("alertTextInvalidEmail"), newUserOK, "Login.invalidEmail");
    }

    private void setToInvalidUserName() {

        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleEnterName"), TranslationManager.translate("textBodyEnterName"), null, "Login.enterName");
    }

    /**
     * Confirming this dialog returns to the existing-user form with the e-mail prefilled.
     */
    private void setToInvalidMailOldUser() {

        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertTxtInvalidEmail"), TranslationManager.translate("alertTextUnknownEmail"), oldUserOKStep0, "Login.unknownEmail");
    }

    /**
     * Shares the unknown-e-mail dialog's listener, so confirming restores the e-mail and clears
     * the password.
     */
    private void setToInvalidPassword() {

        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("invalidPassword"), TranslationManager.translate("alertTextPasswordWrong"), oldUserOKStep0, "Login.passwordWrong");
    }

    /**
     * The reset request uses the mail UID from the mail check that has just succeeded, and the
     * dialog text includes the address it was sent to.
     */
    private void setToResetPassword() {
        MessageManager.getInstance().sendResetPassword(email, MessageReceiver.getInstance().getMailUID());

        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("btnNewPassword"), TranslationManager.translate("logonPasswordSentDone", email), oldUserOKStep0, "Login.passwordSent");
    }

    /**
     * For a first login, this returns to the chooser and closes the keyboard; for a user change,
     * it closes the box.
     */
    public void triggerCancle() {
        if (type == FIRST_LOGIN) {
            setWelcomeText();
            nameOrEmailField.closeKeyboard();
        } else {
            fadeOut();
        }
    }

    /**
     * On a form, back acts like cancel; on the chooser, it leaves for the home screen whatever the
     * type.
     */
    public void onBack() {
        SchnopsnLog.v("onBack Logon oldUser " + isOldUser + " NewUser" + isNewUser);
        if (isOldUser || isNewUser) {
            triggerCancle();
        } else {
            gameDelegate.setScreen(new HomeScreen(gameDelegate));
        }

    }
}
