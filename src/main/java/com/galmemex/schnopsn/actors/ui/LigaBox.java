/*
 * Builds and runs the team-league modal: a logo over a stack of alternative content panels
 * (four-button menu, create-team form, join form, deny notice, join info) plus a strip at the
 * bottom that shows the current season. The constructor lays everything out and registers an
 * action receiver with the MessageReceiver singleton, so answers from MessageManager requests come
 * back as numeric actions that open TeamScreen, queue a message in yesBox or fill the season
 * strip. fadeIn resets to the button menu and either asks for team status and season info, with
 * the loading overlay shown until season data arrives, or reuses data MessageReceiver already
 * holds. The listeners, setView, changeContent and showLoading share currentTeam, alreadyApplied,
 * bLoading and currentFocus, which together decide which panel is visible and whether create and
 * join are allowed.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class LigaBox extends Box {
    /**
     * Values accepted by setView; each selects one panel and a title, while any other value only
     * hides the four panels setView manages and shows nothing new.
     */
    public static final int VIEW_INITIAL = 0;
    public static final int VIEW_CREATE = 1;
    public static final int VIEW_APPLY = 2;
    public static final int VIEW_APPLIED = 3;

    /**
     * Bottom strip with the season's phase, name and start and end dates; the constructor builds
     * the layout once with empty value labels and setupSeason fills the texts, so it can be called
     * again whenever newer season data arrives.
     */
    static class SeasonElement extends SchnopsnActor {

        Image bg, marker;
        SchnopsnLabel rankingPhase, seasonFromDate, seasonToDate, pre, preNumber;
        private final Table infoTable;

        /**
         * Reads the season from MessageReceiver and leaves every label unchanged when it is null;
         * the status is lower-cased before comparing, so "Running" gives RUN with the league phase
         * text and any other status gives PRE with the ranking phase text.
         */
        public void setupSeason() {
            TeamSeason current = MessageReceiver.getInstance().getCurrentSeason();
            if (current != null) {
                if(current.getStatus().toLowerCase().equals("running")){
                    pre.setText("RUN");
                    rankingPhase.setText(TranslationManager.translate("teamLeaguePhase"));
                } else {
                    pre.setText("PRE");
                    rankingPhase.setText(TranslationManager.translate("teamRankingPhase"));
                }
                // Both a null and an empty season name show N/A instead of a blank label.
                if (current.getSeasonName() == null || current.getSeasonName().equals("")) {
                    preNumber.setText("N/A");
                } else {
                    preNumber.setText(current.getSeasonName());
                }
                // Only the start date is guarded: if conversion throws, the stack trace is logged
                // and the label keeps its previous text; the pattern gives two-digit day, month
                // and year separated by dots.
                try {
                    seasonFromDate.setText(SchnopsnUtils.convertDateToFormat(current.getLeagueStart(), "dd.MM.yy"));
                } catch (Exception e) {
                    SchnopsnLog.v("Error extracting Season From date " +SchnopsnUtils.stackTraceToString(e));
                }
                // Uses the same pattern but is not inside the try, so an exception from this
                // conversion reaches the caller of setupSeason.
                seasonToDate.setText(SchnopsnUtils.convertDateToFormat(current.getLeagueEnd(), "dd.MM.yy"));
            }
        }

        /**
         * All sizes and positions below are derived from bg, so bg must be sized before setSize
         * copies its dimensions to the element.
         */
        public SeasonElement(GameDelegate gameDelegate) {
            super(gameDelegate);
            SchnopsnLog.v("SeasonElement created");

            bg = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/white"));
            // The strip is 30 percent of the world width wide and 7/5 of the bottom bar height
            // tall.
            bg.setSize(30 * Globals.WORLD_WIDTH / 100f, 7 * Globals.BOTTOM_BAR_HEIGHT / 5F);
            bg.setColor(Globals.C_TRANSPARENT_LIGHT);
            setSize(bg.getWidth(), bg.getHeight());

            marker = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/SeasonMarker"));
            marker.setSize(marker.getWidth() * 0.65f, marker.getHeight() * 0.65f);
            // Centred on the point (getWidth(), getHeightH()), which lies on the element's right
            // edge, so the marker straddles the edge of the background.
            marker.setPosition(getWidth(), getHeightH(), Align.center);

            rankingPhase = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            pre = gameDelegate.getAssetManager().getBigLabelWhite();

            // pre sits 30 units above the marker's centre and preNumber (placed below) 30 units
            // under it, so both stack over the marker.
            pre.setPosition(getWidth(), getHeightH()+30, Align.center);
            rankingPhase.setWrap(false);

            preNumber = gameDelegate.getAssetManager().getBigLabelWhite();
            preNumber.setPosition(getWidth(), getHeightH()-30, Align.center);

            infoTable = new Table();
            // The table covers four fifths of the width and the full height, is shifted right by
            // three times EXIT_PAD_X and keeps its current y.
            infoTable.setSize(4 * getWidth() / 5f, getHeight());
            infoTable.setPosition(Globals.EXIT_PAD_X * 3f, infoTable.getY());

            SchnopsnLabel fromLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BROWN);
            fromLabel.setText(TranslationManager.translate("lblSeasonFrom"));
            fromLabel.setWrap(false);

            seasonFromDate = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);

            Table fromTable = new Table();
            fromTable.add(fromLabel).pad(0, 0, 0, 10);
            fromTable.add(seasonFromDate);

            SchnopsnLabel toLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BROWN);
            toLabel.setText(TranslationManager.translate("lblSeasonTo"));
            toLabel.setWrap(false);

            seasonToDate = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);

            Table toTable = new Table();
            toTable.add(toLabel).pad(0, 0, 0, 10);
            toTable.add(seasonToDate);

            // Three right-aligned rows, from-date, to-date and phase, each padded 60 on the right;
            // labels and values inside a row are 10 apart.
            infoTable.add(fromTable).align(Align.right).pad(0, 0, 0, 60);
            infoTable.row().padRight(60);
            infoTable.add(toTable).align(Align.right).padRight(60);
            infoTable.row();
            infoTable.add(rankingPhase).align(Align.right).padRight(60);

            // Children draw in insertion order, so infoTable, marker, pre and preNumber are drawn
            // over bg.
            addActor(bg);
            addActor(infoTable);
            addActor(marker);

            addActor(pre);
            addActor(preNumber);

        }
    }

    /**
     * yesBox shows queued title and body messages for application success and team errors;
     * existBox is shown by alreadyApplied with the current team.
     */
    private Image logo;
    private YesBox yesBox;
    private TeamExistingRequestBox existBox;

    /**
     * Passed with every yesBox message; both overrides only call super, so the reaction is
     * whatever InfoBoxListener does.
     */
    private InfoBoxListener fadeOutListener;

    SchnopsnLabel title;

    /**
     * All five tables live in contentStack; setView keeps at most one of the first four visible.
     */
    private Table buttonTable, createTable, joinTable, denyTable, joinInfoTable;
    private Stack contentStack;
    /**
     * Panel last chosen by changeContent; showLoading hides it while loading and shows it again
     * afterwards.
     */
    private Actor currentFocus;
    /**
     * Registered in the constructor and removed only in gotTeam, right before switching to
     * TeamScreen.
     */
    IMessageActionReceiver receiver;

    SchnopsnLabel denyLabel;

    private SeasonElement seasonElement;

    private Team currentTeam;
    /**
     * While true, changeContent records a new panel without showing it.
     */
    private boolean bLoading = false;
    /**
     * Set when the user is found among the current team's applications or after a successful
     * application; while true the create and join buttons open existBox instead.
     */
    private boolean alreadyApplied = false;
    /**
     * Reset to true at each gotTeam call and cleared when the user's id appears among the team's
     * applications; the deny cancel button also sets it back to true.
     */
    private boolean isMember = true;

    public LigaBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        // The box is 1700 wide, 1050 tall on small screens and 1180 otherwise.
        super(gameDelegate, 1700, Globals.isSmall() ? 1050 : 1180, Globals.BOX_WOOD);
        this.menuScreenDelegate = menuScreenDelegate;

        addCancel();
        // The loading indicator is centred at half the box width and y 500.
        addLoading(getWidth() / 2f, 500, Align.center);

        title = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        title.setWidth(getWidth());
        title.setText(TranslationManager.translate("ligaModalHeading"));
        title.setWrap(false);
        addActor(title);
        // x 850 is half the 1700 box width, so the title is centred horizontally, 150 above
        // getHeightH.
        title.setPosition(850, getHeightH() + 150, Align.center);
        logo = gameDelegate.getAssetManager().getImage("png/ui/teams_logo");
        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);

        existBox = new TeamExistingRequestBox(gameDelegate);
        existBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(existBox);

        fadeOutListener = new InfoBoxListener() {
            public void yes() {
                super.yes();

            }

            public void no() {
                super.no();
            }
        };
        SchnopsnLog.v("LIGA BOX");


        // Reacts only to the six codes listed in getReactions, and each call first refreshes
        // currentTeam so every case sees the latest team.
        receiver = new IMessageActionReceiver() {
            public int[] getReactions() {
                return new int[]{550, 570, 560, 580, 650, 590};
            }

            public void actionReceived(int action) {
                currentTeam = MessageReceiver.getInstance().getCurrentTeam();
                switch (action) {
                    case 550:
                        if (currentTeam != null) {
                            // Opens TeamScreen only when a team is now known; otherwise the action
                            // is ignored and the receiver stays registered.
                            gameDelegate.setScreen(new TeamScreen(gameDelegate));
                        }
                        break;
                    case 590:
                        // Clears alreadyApplied when no team error is reported, then falls through
                        // to refresh the team like 560.
                        String error = MessageReceiver.getInstance().getLastTeamError();
                        if (error == null || error.isEmpty()) {
                            alreadyApplied = false;
                        }
                        // falls through to refresh the team state
                    case 560:
                        // Cleared before gotTeam so it ends up true only if the user is still
                        // listed among the refreshed team's applications.
                        alreadyApplied = false;
                        currentTeam = MessageReceiver.getInstance().getCurrentTeam();
                        if (currentTeam != null) {
                            gotTeam();
                        } else {
                            SchnopsnLog.i("CURRENT TEAM IS NULL!");
                        }
                        break;
                    // application sent successfully
                    case 570:
                        String applyError = MessageReceiver.getInstance().getLastTeamError();
                        // Any non-empty error skips the success message and leaves alreadyApplied
                        // unchanged; the error itself is shown by the 580 case.
                        if (applyError != null && !applyError.isEmpty()) {
                            break;
                        }
                        // String.valueOf turns a null name into the text "null", but
                        // getCurrentTeam itself must return a team here.
                        String teamName = String.valueOf(MessageReceiver.getInstance().getCurrentTeam().getTeamName());
                        yesBox.addBoxTextQueueAndFadeIn(teamName, TranslationManager.translate("teamApplySuccessTxt", teamName), fadeOutListener, "LigaBox.applySuccess");
                        alreadyApplied = true;
                        break;
                    // team error reported by the server
                    case 580:

                        // Known error keys map to fixed title and body translation keys, for
                        // example "teamfull" gives teamFullErrorTitle and teamFullErrorText; any
                        // other key is used as both title and body key, and since the keys
                        // compared differ, at most one branch overrides the default.
                        String errMsgKey = MessageReceiver.getInstance().getLastTeamError();
                        String titleKey, bodyKey;
                        if (errMsgKey.equals("invalidname")) {
                            bodyKey = "teamInvalidNameInvalid";
                            titleKey = "teamInvalidNameTitle";
                        } else {
                            bodyKey = errMsgKey;
                            titleKey = errMsgKey;
                        }
                        if (errMsgKey.equals("doublename")) {
                            bodyKey = "teamInvalidNameExists";
                            titleKey = "teamInvalidNameTitle";
                        }
                        if (errMsgKey.equals("notfound")) {
                            titleKey = "teamNotFoundErrorTitle";
                            bodyKey = "teamCodeNotFoundTxt";
                        }
                        if (errMsgKey.equals("teamfull")) {
                            titleKey = "teamFullErrorTitle";
                            bodyKey = "teamFullErrorText";
                        }
                        if (errMsgKey.equals("norunningseason")) {
                            titleKey = "teamNoSeasonErrorTitle";
                            bodyKey = "teamNoSeasonErrorText";
                        }

                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate(titleKey), TranslationManager.translate(bodyKey), fadeOutListener, "LigaBox.teamError");
                        break;
                    // season data received
                    case 650:
                        // Season data hides the loading overlay, which reveals currentFocus again,
                        // and fills the season strip.
                        showLoading(false);
                        setupGUI();
                        SchnopsnLog.i("SEASON DATA GOTTEN");
                        break;
                }
            }

            public String getReceiverName() {
                return LigaBox.class.getSimpleName();
            }
        };
        MessageReceiver.getInstance().addActionReceiver(receiver);

        SchnopsnTextButton createTeamButton = getAssetManager().getSmallTextButton(SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnCreateTeam"), 15), "png/ui/button_Team_erstellen_up_2", "png/ui/button_Team_erstellen_down_2");
        SchnopsnTextButton joinTeamButton = getAssetManager().getSmallTextButton(SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnJoinTeam"), 15), "png/ui/button_Team_beitreten_up_2", "png/ui/button_Team_beitreten_down_2");
        SchnopsnTextButton seasonResultsButton = getAssetManager().getSmallTextButton(SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnSeasonResults"), 15), "png/ui/button_last_Season_up_2", "png/ui/button_last_Season_down_2");
        SchnopsnTextButton registeredTeamsButton = getAssetManager().getSmallTextButton(SchnopsnUtils.replaceLastSpaceBeforeNthCharacter(TranslationManager.translate("btnRegisteredTeams"), 15), "png/ui/button_angemeldete_Teams_up_2", "png/ui/button_angemeldete_Teams_down_2");
        createTeamButton.getLabel().setAlignment(Align.left);
        joinTeamButton.getLabel().setAlignment(Align.left);
        seasonResultsButton.getLabel().setAlignment(Align.left);
        registeredTeamsButton.getLabel().setAlignment(Align.left);

        // The four buttons get identical style settings below (dxLabel 280, trimLabel) along with
        // left-aligned labels, so their texts line up.
        buttonTable = new Table();
        ((SchnopsnTextButtonStyle) createTeamButton.getStyle()).dxLabel = 280;
        ((SchnopsnTextButtonStyle) createTeamButton.getStyle()).trimLabel = true;
        ((SchnopsnTextButtonStyle) joinTeamButton.getStyle()).dxLabel = 280;
        ((SchnopsnTextButtonStyle) joinTeamButton.getStyle()).trimLabel = true;
        ((SchnopsnTextButtonStyle) seasonResultsButton.getStyle()).dxLabel = 280;
        ((SchnopsnTextButtonStyle) seasonResultsButton.getStyle()).trimLabel = true;
        ((SchnopsnTextButtonStyle) registeredTeamsButton.getStyle()).dxLabel = 280;
        ((SchnopsnTextButtonStyle) registeredTeamsButton.getStyle()).trimLabel = true;

        // A 2 by 2 grid with 30 units between columns (15 plus 15) and 20 between rows; the
        // negative top padding pulls the grid up towards the logo.
        buttonTable.add(createTeamButton).padRight(15);
        buttonTable.add(joinTeamButton).padLeft(15);
        buttonTable.row().padTop(20);
        buttonTable.add(seasonResultsButton).padRight(15);
        buttonTable.add(registeredTeamsButton).padLeft(15);
        buttonTable.padTop(-50);

        SchnopsnLabel enterTeamName = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        enterTeamName.setText(TranslationManager.translate("txtEnterTeamName"));
        SchnopsnTextfield teamNameField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblTeamName"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        teamNameField.setMoveActor(this);
        teamNameField.setSize(650, 100);
        // Team names are limited to 20 characters at input.
        teamNameField.setMaxLength(20);
        Button createYesButton = gameDelegate.getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
        Button createNoButton = gameDelegate.getAssetManager().getButton("png/ui/button_no_up", "png/ui/button_no_down");

        createTable = new Table();
        createTable.add(enterTeamName).colspan(2).padLeft(50).padRight(50);
        createTable.row().padTop(30);
        createTable.add(teamNameField).colspan(2).align(Align.center);
        createTable.row().padTop(30);
        createTable.add(createYesButton).align(Align.left);
        createTable.add(createNoButton).align(Align.right);
        createTable.setVisible(false);
        createTable.pad(30);

        createYesButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // The create request goes out only if the trimmed name has at least 3 characters,
                // so "  ab " trims to "ab" and the click does nothing, with no message.
                if (teamNameField.getText().trim().length() >= 3) {
                    MessageManager.getInstance().sendTeamCreate(teamNameField.getText().trim());
                }
            }
        });

        createNoButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Cancelling the form returns to the button menu without clearing the typed name.
                setView(VIEW_INITIAL);
            }
        });


        Button joinYesButton = gameDelegate.getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
        Button joinNoButton = gameDelegate.getAssetManager().getButton("png/ui/button_no_up", "png/ui/button_no_down");

        joinNoButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                setView(VIEW_INITIAL);
            }
        });


        SchnopsnTextfield invitationCodeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        invitationCodeField.setSize(700f, 100f);
        invitationCodeField.setMoveActor(this);
        SchnopsnTextfield invitationMessageField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        invitationMessageField.setSize(700f, 100f);
        // Only the invitation message is length-limited (27); the code field has no limit set.
        invitationMessageField.setMaxLength(27);
        invitationMessageField.setMoveActor(this);

        joinTable = new Table();
        joinTable.add(invitationCodeField).colspan(2).padLeft(50).padRight(50);
        joinTable.row().padTop(20);
        joinTable.add(invitationMessageField).colspan(2).padLeft(50).padRight(50);
        joinTable.row().padTop(20);
        joinTable.add(joinYesButton);
        joinTable.add(joinNoButton);
        joinTable.setVisible(false);
        joinTable.pad(30);

        denyLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        Button denyCancelButton = getAssetManager().getSmallTextButton(TranslationManager.translate("teamDenyCancelButton"), "png/ui/button_41_up", "png/ui/button_41_down");


        // setView(VIEW_APPLIED) overwrites this text with the translated teamDenyText that names
        // the current team.
        denyLabel.setText("You are currently in application\n for another team!");

        denyTable = new Table();
        denyLabel.setWrap(true);
        denyLabel.setWidth(1200);
        // Wrap plus a fixed 1200 width on both label and cell make long texts break inside the
        // cell.
        denyTable.add(denyLabel).width(1200);
        denyTable.row().pad(25);
        denyTable.add(denyCancelButton);
        denyTable.setVisible(false);

        SchnopsnLabel joinInfoLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        Button infoOkButton = getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
        joinInfoLabel.setText("You have to wait until the team\n admin approves your application.\n");
        joinInfoTable = new Table();
        joinInfoTable.add(joinInfoLabel);
        joinInfoTable.row();
        joinInfoTable.add(infoOkButton);
        // Fades to zero alpha at once and is hidden; setView never changes its visibility.
        joinInfoTable.addAction(Actions.fadeOut(0f));
        joinInfoTable.setVisible(false);

        // A Stack places all panels in the same area, so only visibility decides which one is
        // seen, and insertion order is drawing order.
        contentStack = new Stack();
        contentStack.add(buttonTable);
        contentStack.add(joinTable);
        contentStack.add(createTable);
        contentStack.add(denyTable);
        contentStack.add(joinInfoTable);

        Table logoTable = new Table();
        // The logo is scaled by 1.5 on small screens and 1.8 otherwise, with contentStack in the
        // row below; the table's top is anchored at the centre x and 112 or 140 above getHeightH.
        float logoScale = Globals.isSmall() ? 1.5F : 1.8F;
        logoTable.add(logo).size(logo.getWidth() * logoScale, logo.getHeight() * logoScale).row();
        logoTable.add(contentStack);
        logoTable.setPosition(getWidthH(), getHeightH() + (Globals.isSmall() ? 112 : 140), Align.top);

        seasonElement = new SeasonElement(gameDelegate);
        // The season strip's bottom centre sits 45 or 65 units above the box's bottom.
        seasonElement.setPosition(getWidthH(), (Globals.isSmall() ? 45 : 65), Align.bottom);

        addActor(logoTable);

        addActor(seasonElement);

        createTeamButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Once the user has applied somewhere, creating a team shows existBox instead of
                // the form.
                if (!alreadyApplied) {
                    setView(VIEW_CREATE);
                } else {
                    alreadyApplied();
                }
            }
        });

        joinTeamButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                if (!alreadyApplied) {
                    // Joining goes through the menu screen delegate's find-team view rather than
                    // setView(VIEW_APPLY).
                    menuScreenDelegate.fadeInFindTeam();
                } else {
                    alreadyApplied();
                }
            }
        });

        seasonResultsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                TeamSeason teamSeason = MessageReceiver.getInstance().getCurrentSeason();
                // Needs a current season whose previous season id is non-null and positive; a
                // previous id of 0 makes the click do nothing.
                if (teamSeason != null && teamSeason.getPrevSeason() != null && teamSeason.getPrevSeason() > 0) {
                    SchnopsnLog.v("Getting data from previous season which is " + teamSeason.getPrevSeason());
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, teamSeason.getPrevSeason()));
                }
            }
        });

        registeredTeamsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                TeamSeason teamSeason = MessageReceiver.getInstance().getCurrentSeason();
                // Opens TeamScreen for the current season's id; without season data the click does
                // nothing.
                if (teamSeason != null) {
                    gameDelegate.setScreen(new TeamScreen(gameDelegate, teamSeason.getId()));
                }
            }
        });

        joinYesButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Sends the message and code exactly as typed, without trimming; the answer is
                // handled by the receiver above.
                MessageManager.getInstance().sendTeamApply(invitationMessageField.getText(), invitationCodeField.getText(), null);
            }
        });


        infoOkButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // OK closes the whole box, not just the info panel.
                fadeOut();
            }
        });

        denyCancelButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Needs a current team for its id; isMember is set and the box closed right away,
                // without waiting for an answer to the leave request.
                MessageManager.getInstance().sendLeaveTeam(MessageReceiver.getInstance().getCurrentTeam().getId());
                isMember = true;
                fadeOut();
            }
        });

    }

    /**
     * Keeps the loading overlay and the focused panel from being visible together; bLoading is
     * also read by changeContent for panels chosen later.
     */
    public void showLoading(boolean b) {
        bLoading = b;
        if (bLoading) {
            if (currentFocus != null) {
                currentFocus.setVisible(false);
            }
            fadeInLoading();
        } else {
            if (currentFocus != null) {
                currentFocus.setVisible(true);
            }
            fadeOutLoading();
        }
    }

    public void setupGUI() {
        seasonElement.setupSeason();
    }

    /**
     * A null closeFocus means the current panel; the new panel is shown only when not loading, but
     * is always recorded. For example, setView(VIEW_CREATE) during loading leaves createTable
     * hidden until showLoading(false) reveals it through currentFocus.
     */
    private void changeContent(Actor closeFocus, Actor newFocus) {
        if (closeFocus == null) {
            closeFocus = currentFocus;
        }

        if (closeFocus != null) {
            closeFocus.setVisible(false);
            newFocus.setVisible(!bLoading);
            currentFocus = newFocus;
        } else {
            newFocus.setVisible(!bLoading);
            currentFocus = newFocus;
        }
    }

    /**
     * Passes currentTeam as it stands, which can be null when no team is known.
     */
    public void alreadyApplied() {
        existBox.fadInWithTeam(currentTeam);
    }

    /**
     * Any application whose user id matches the logged-in user's id marks alreadyApplied and
     * clears isMember; alreadyApplied is never reset here. TeamScreen opens only if no such
     * application exists, the box is visible and myStatus is 0, 1 or 2, and the receiver is
     * removed so this box stops reacting to later actions.
     */
    public void gotTeam() {
        currentTeam = MessageReceiver.getInstance().getCurrentTeam();
        if (currentTeam != null) {
            SchnopsnLog.i("CURRENT TEAM NAME: " + currentTeam.getTeamName());
            isMember = true;
            for (TeamMember application : currentTeam.getApplications()) {
                if (application.getUser().longValue() == MessageReceiver.getInstance().getMyUser().getId()) {
                    isMember = false;
                    SchnopsnLog.i("ALREADY APPLIED TO TEAM!");
                    alreadyApplied = true;
                }
            }
            if (isMember && isVisible() && (currentTeam.getMyStatus() == 1 || currentTeam.getMyStatus() == 0 || currentTeam.getMyStatus() == 2)) {
                gameDelegate.setScreen(new TeamScreen(gameDelegate));
                MessageReceiver.getInstance().removeActionReceiver(receiver);
            }
        }
    }


    /**
     * Resets to the button menu and clears loading first; requests go out only when the current
     * screen is not TeamScreen and neither a team nor a season is cached, and loading then stays
     * on until action 650 arrives.
     */
    public void fadeIn() {
        super.fadeIn();
        SchnopsnLog.i("HELLO FADE IN");
        setView(VIEW_INITIAL);
        showLoading(false);
        currentTeam = MessageReceiver.getInstance().getCurrentTeam();
        if (!(gameDelegate.getScreen() instanceof TeamScreen) && currentTeam == null && MessageReceiver.getInstance().getCurrentSeason() == null) {
            SchnopsnLog.v("SENDING TEAM STATUS");
            MessageManager.getInstance().sendTeamStatus();
            MessageManager.getInstance().sendSeasonInfo(true);
            showLoading(true);
        } else {
            // season data may already be present
            if ( MessageReceiver.getInstance().getCurrentSeason() != null) {
                setupGUI();
            }
            if (currentTeam != null) {
                gotTeam();
            }
        }
    }

    /**
     * Hides the four managed panels before changeContent shows the chosen one; the title is hidden
     * for the initial view and shows the view's heading otherwise.
     */
    public void setView(int view) {
        buttonTable.setVisible(false);
        createTable.setVisible(false);
        joinTable.setVisible(false);
        denyTable.setVisible(false);

        if (view == VIEW_INITIAL) {
            changeContent(null, buttonTable);
            title.setText(TranslationManager.translate("ligaModalHeading"));
            title.setVisible(false);
        }
        if (view == VIEW_CREATE) {
            changeContent(null, createTable);
            title.setText(TranslationManager.translate("btnCreateTeam"));
            title.setVisible(true);
        }
        if (view == VIEW_APPLY) {
            changeContent(null, joinTable);
            title.setText(TranslationManager.translate("btnJoinTeam"));
            title.setVisible(true);
        }
        if (view == VIEW_APPLIED) {
            changeContent(null, denyTable);
            // VIEW_APPLIED reads the team name, so currentTeam must be non-null when this view is
            // requested.
            denyLabel.setText(TranslationManager.translate("teamDenyText", currentTeam.getTeamName()));
            title.setText(TranslationManager.translate("titleAppliedTeam"));
            title.setVisible(true);
        }
    }
}
