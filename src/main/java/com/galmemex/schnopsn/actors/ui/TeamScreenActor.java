/*
 * Builds and runs the team screen, a scene2d actor that shows the player's current team with its
 * members and applicants, team chat, credit history, league registration list and league
 * standings, and reacts to server updates. The constructor reads the team and season from the
 * MessageReceiver singleton and registers a receiver for numeric reaction codes. It then either
 * builds the tabs at once through seasonGotten, or shows a loading box and requests data through
 * getInfo, building the tabs when reaction 650 delivers a season with leagues. Every tab
 * implements tabContent, is keyed by its id in contents, is stacked in contentStack, and is shown
 * and rebuilt through setFocus, while the inner tab classes read the shared fields team, season,
 * standings and selectedLeague. A positive onlySeasonTableId gives a reduced single-season view
 * with only the registration and standings tabs. CreditsBox is a dialog that moves the player's
 * own credits into the team account.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamCreditHistory;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class TeamScreenActor extends MenuScreenActor {
    /**
     * Horizontal padding shared by every tab layout, set to one and a half times the exit button's
     * X pad; most tables use half of it as their left pad.
     */
    private final float padElement = Globals.EXIT_PAD_X * 1.5f;
    private Team team;
    private TeamSeason season;
    /**
     * Ranking rows for one league, fetched from FluidDataManager as JSON objects with keys such as
     * rank, score and teamID. The season widget, the member tab's stats block and the standings
     * tab all read this field, and the standings tab overwrites it whenever the selected league
     * changes.
     */
    private JSONArray standings;
    /**
     * Tabs keyed by their getId value ("liga", "history", "chat", "users", "standings"). The map
     * stays null until fillInitialContent runs, which is why the 560 handler checks it before
     * looping.
     */
    private HashMap<String, tabContent> contents;
    /**
     * The tab most recently passed to setFocus. The 610, 620, 660 and 770 handlers and the league
     * selector call into it, so it must be set before any of those events arrive.
     */
    private tabContent currentContent;
    private TabBar tabBar;
    private TeamInfo teamInfo;
    private TeamSettingsBox teamSettingsBox;
    private CreditsBox creditsBox;
    private Button menu;
    Button joinLigaButton;
    private SchnopsnLabel joinPriceLabel;
    Image creditsIcon;
    private Button playButton;
    private SeasonWidget seasonWidget;
    private Image colorSpriteTop;
    private YesBox infoBox;
    private YesBox yesBox;
    private YesNoBox yesNoBox;
    /**
     * Zero-based index into season.getLeagues() for the standings tab. A value of -1 means no
     * league has been chosen yet, and the standings tab then resolves it from the player's own
     * league. teamInfo receives it plus one as a league number.
     */
    private int selectedLeague;
    private ButtonBar barLeague;
    private Stack contentStack;
    private TeamImageListener teamImageListener;
    private TeamImage image;
    /**
     * When this is above zero, the screen shows only the season with this id: the tab bar, menu,
     * play and join buttons are built as layout anchors but never added. Zero selects the current
     * season with every tab.
     */
    private long onlySeasonTableId;

    /**
     * Passing 0L selects the current season and the full tabbed screen.
     */
    public TeamScreenActor(final GameDelegate gameDelegate) {
        this(gameDelegate, 0L);

    }

    /**
     * The dialog boxes are created and added before the receiver is registered, so the handlers
     * and click listeners below can always use yesBox and yesNoBox. Whether the tabs are built now
     * or after a server reply depends on whether the season and team are already cached.
     */
    public TeamScreenActor(final GameDelegate gameDelegate, long onlySeasonTableId) {
        super(gameDelegate);
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
        this.onlySeasonTableId = onlySeasonTableId;
        // requireNonNull only guards the singleton itself; the team it returns may still be null
        // when the player belongs to no team, and the checks further down handle that case.
        team = Objects.requireNonNull(MessageReceiver.getInstance()).getCurrentTeam();
        teamSettingsBox = new TeamSettingsBox(gameDelegate, currentUserAdmin());
        teamSettingsBox.setPosition(getWidthH(), getHeightH(), Align.center);
        teamSettingsBox.setAutoFadeOut(false);
        addActor(teamSettingsBox);

        yesBox = new YesBox(gameDelegate);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesBox);
        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setPosition(getWidthH(), getHeightH(), Align.center);
        addActor(yesNoBox);

        logon();

        // The receiver asks for the codes in getReactions, and actionReceived switches on the code
        // it is given. Several cases call currentContent directly, so they rely on the tabs
        // already being built.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{550, 570, 560, 580, 610, 620, 650, 660, 770};
            }

            @Override
            public void actionReceived(int reaction) {
                switch (reaction) {
                    // Hides the loading box, and when the last team error reported by the receiver
                    // is the string "teamfull", queues an error dialog under the tag
                    // "TeamScreen.teamError".
                    case 580:
                        loadingBox.fadeOut();

                        if (MessageReceiver.getInstance().getLastTeamError().equals("teamfull")) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFullErrorTitle"), TranslationManager.translate("teamFullErrorConfirmText"), null, "TeamScreen.teamError");
                        }
                        break;
                    // Codes 610 and 620 both refresh the cached team reference and rebuild only
                    // the tab that is currently visible; hidden tabs keep their old rows until
                    // they are focused again.
                    case 610:
                    case 620:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.updateContent();
                        break;
                    // Calls the lighter refreshContent on the visible tab. Only the chat tab
                    // implements it, re-reading the buffer and the pinned message without
                    // rebuilding its rows; on every other tab it does nothing.
                    case 770:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        currentContent.refreshContent();
                        break;
                    // Rebuilds every tab, not just the visible one. The null checks cover a
                    // missing team and a reply that arrives before fillInitialContent has created
                    // the map.
                    case 560:
                        team = MessageReceiver.getInstance().getCurrentTeam();
                        if (team != null && contents != null) {
                            for (tabContent content : contents.values()) {
                                content.updateContent();
                            }
                        }
                        break;
                    // Hides the loading box, rebuilds the visible tab and queues the join
                    // confirmation dialog under the tag "TeamScreen.teamJoin".
                    case 660: {
                        loadingBox.fadeOut();
                        currentContent.updateContent();
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamJoinTitle"), TranslationManager.translate("teamJoinText"), null, "TeamScreen.teamJoin");
                        break;
                    }
                    // Re-resolves the season and builds or refreshes the screen only when it has
                    // at least one league. When the tabs already exist, seasonGotten skips
                    // rebuilding them because tabBar is set, but it still refreshes the join and
                    // play controls and the standings.
                    case 650: {
                        SchnopsnLog.v("Team Screen Actor Season gotten");
                        checkSeason();
                        if (season != null && season.getLeagues().size() > 0) {
                            seasonGotten();
                        }

                        break;
                    }
                }
            }

            @Override
            public String getReceiverName() {
                return "TeamScreenActor";
            }
        });

        // teamInfo is added before the tab stack, so it starts behind the tabs; the standings
        // click listener calls toFront on it before fading it in.
        initTeaminfo();
        checkSeason();

        // The loading path runs when either the season or the team is missing. With no team, the
        // title stays "Team" and the no-team text is shown; with a team, its name goes into both.
        // Confirming the box returns to the home screen, while getInfo asks the server for the
        // data that reaction 650 later delivers.
        if (season == null || season.getLeagues().size() == 0 || team == null) {
            InfoBoxListener infoListener = new InfoBoxListener() {
                @Override
                public void yes() {
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            };
            String teamName = "Team";
            String text = TranslationManager.translate("teamLoadingDataNoTeam");

            if (team != null) {
                teamName = team.getTeamName();
                text = TranslationManager.translate("teamLoadingData", teamName);
            }

            loadingBox.addBoxTextQueueAndFadeIn(teamName, text, infoListener, "TeamScreen.teamLoading");
            getInfo();
        } else {
            seasonGotten();
        }
    }

    /**
     * Reads the cached team field, so team must be non-null; the flag counts as allowed only when
     * it equals 1.
     */
    public boolean isEditAllowed(){
        return team.getEditAllowed() == 1L;
    }

    /**
     * Reads the team straight from the receiver rather than the cached field. Status 0 and status
     * 1 both count as admin rights, and a missing team gives false.
     */
    public boolean currentUserAdmin() {
        return (MessageReceiver.getInstance().getCurrentTeam() != null) && (MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 1
                || MessageReceiver.getInstance().getCurrentTeam().getMyStatus() == 0);
    }

    /**
     * Picks the season by id in single-season mode, otherwise the receiver's current season;
     * either lookup may yield null, and the callers check for that.
     */
    private void checkSeason() {
        if(onlySeasonTableId > 0) {
            season = MessageReceiver.getInstance().getSeasonById(onlySeasonTableId);
        }else {
            season = MessageReceiver.getInstance().getCurrentSeason();
        }
    }

    /**
     * In single-season mode only that season is requested by id. Otherwise the team status is
     * requested only when no team is cached, followed by the general season info request with
     * false.
     */
    private void getInfo() {
        if(onlySeasonTableId > 0L){
            MessageManager.getInstance().sendSeasonInfo(onlySeasonTableId);
        }else {
            if (team == null) {
                MessageManager.getInstance().sendTeamStatus();
            }
            MessageManager.getInstance().sendSeasonInfo(false);
        }
    }

    /**
     * The listener is created once and shared by every standings row. A click requests the clicked
     * team's games for the shown season, then brings teamInfo to the front and opens it with the
     * current standings and the one-based league number.
     */
    private void initTeaminfo() {
        SchnopsnLog.v("Team Info intitialized");
        if (teamImageListener == null) {
            teamImageListener = new TeamImageListener() {

                @Override
                public void clicked(Team t, int rank) {
                    MessageManager.getInstance().sendTeamSeasonGames(t.getId(), season.getId());
                    teamInfo.toFront();
                    teamInfo.fadeIn(t, season, standings, selectedLeague + 1);
                }
            };
        }

        teamInfo = new TeamInfo(gameDelegate, profileImageListener, menuScreenDelegate);
        addActor(teamInfo);
    }

    /**
     * fillInitialContent must run first because it creates joinPriceLabel, creditsIcon,
     * joinLigaButton and playButton, which are used just below. It reads season.getStatus(), so
     * season must be non-null on the first call, and both callers make sure of that before
     * calling.
     */
    private void seasonGotten() {
        SchnopsnLog.i("SEASON INFO GOTTEN");
        fillInitialContent();
        if (season != null) {
            // The price text and the visibility of the label, icon and register button all follow
            // the season's allow-join flag, while the play button follows allow-play, so the two
            // buttons that share one position normally show one at a time.
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": " + season.getCostCredits());
            joinPriceLabel.setVisible(season.isAllowJoin());
            creditsIcon.setVisible(season.isAllowJoin());
            joinLigaButton.setVisible(season.isAllowJoin());
            playButton.setVisible(season.isAllowPlay());

            // Only a running season with an own league loads that league's ranking into standings
            // and refreshes the season widget. The tournament list is requested for any running
            // season, using the player's server user id.
            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                if (season.getMyLeague() != null) {
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    updateMySeasonStatus();
                }

                MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());
            }
            loadingBox.fadeOut();
            // In single-season mode the focus moves to the registration list during preseason and
            // to the standings in any other status. In the full view the team history is requested
            // instead, and the focus stays on the users tab set by fillInitialContent.
            if(onlySeasonTableId > 0L){
                if (season.getStatus().equalsIgnoreCase("PRESEASON")) {
                    setFocus("liga");
                } else {
                    setFocus("standings");
                }
            }else {
                MessageManager.getInstance().sendTeamHistory();
            }
        }
    }

    private void updateMySeasonStatus() {
        seasonWidget.update(season, team, standings);
    }

    /**
     * Runs its body only once, because it is skipped whenever tabBar already exists. It builds the
     * tab buttons, the top strip, the exit, play and join controls, the season widget, the content
     * stack, every tab and the credits box, then sets the first focus.
     */
    private void fillInitialContent() {
        SchnopsnLog.v("Fill inital Content tab bar is null " + (tabBar == null));
        if (tabBar == null) {
            tabBar = new TabBar(gameDelegate);
            tabBar.setPosition(0, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
            tabBar.addButton("png/ui/tab_team_2_up", "png/ui/tab_team_2_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("users");
                }
            });

            tabBar.addButton("png/ui/tab_team_chat_2_up", "png/ui/tab_team_chat_2_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("chat");
                }
            });
            tabBar.addButton("png/ui/tab_team_account_2_up", "png/ui/tab_team_account_2_down", new TabBarListener() {
                @Override
                public void onTab() {
                    setFocus("history");
                }
            });
            // The fourth tab is fixed when the screen is built: a running season gets the
            // standings tab, and every other status gets the registration list. A later status
            // change does not swap this button.
            if (season.getStatus().equalsIgnoreCase("RUNNING")) {
                tabBar.addButton("png/ui/tab_team_season_up", "png/ui/tab_team_season_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("standings");
                    }
                });
            } else {
                tabBar.addButton("png/ui/tab_team_season_add_2_up", "png/ui/tab_team_season_add_2_down", new TabBarListener() {
                    @Override
                    public void onTab() {
                        setFocus("liga");
                    }
                });
            }
            // Translucent strip along the top, starting at x 996 and reaching the right edge, with
            // a height of EXIT_HEIGHT_PLUS. Its height sizes the content stack, and its Y position
            // anchors each tab's status bar, so it is built even when it is never added to the
            // screen.
            colorSpriteTop = getAssetManager().getBoxRect(getWidth() - 996, Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);
            colorSpriteTop.setPosition(996, getHeight(), Align.topLeft);

            alignToRight(tabBar, colorSpriteTop, 0);
            tabBar.arrangeButtons();
            if(onlySeasonTableId == 0L) {
                addActor(tabBar);
                addActor(colorSpriteTop);
            }
            infoBox = new YesBox(gameDelegate, 1100, 750);

            alignToCenter(infoBox);

            // Exit button that returns to the home screen. It is also the right-hand anchor for
            // the play and join buttons, which is why it is created in single-season mode too.
            menu = gameDelegate.getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
            menu.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y - 3, Align.topRight);
            menu.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            });
            if(onlySeasonTableId == 0L) {
                addActor(menu);
            }
            joinPriceLabel = getAssetManager().getVerySmallLabelWhite();
            // seasonGotten overwrites this text with the season's real participation cost once the
            // season is known.
            joinPriceLabel.setText(TranslationManager.translate("lblParticipationCost") + ": 100");

            creditsIcon = getAssetManager().getImage("png/ui/credit");
            creditsIcon.setSize(100, 100);
            joinLigaButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnRegister"), "png/ui/button_31_up", "png/ui/button_31_down");
            joinLigaButton.setWidth(joinLigaButton.getWidth() * 0.85f);
            playButton = getAssetManager().getBigTextButton(TranslationManager.translate("btPlay"), "png/ui/button_21_up", "png/ui/button_21_down");
            // Sends a play request for the team in its own league and shows the loading box;
            // season.getMyLeague() is passed as is, even when it is null.
            playButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamPlay(team, season.getMyLeague());
                    menuScreenDelegate.fadeInLoadingBox();
                }
            });
            // Registration is offered only when the team balance covers the season cost.
            // Confirming sends the join request, re-requests the season info and shows a loading
            // box. Otherwise an info box explains the shortfall, and a team with fewer than five
            // members gets a second sentence about members. Example: balance 80, cost 100 and 3
            // members gives both messages.
            joinLigaButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    if (team.getBalance() >= season.getCostCredits()) {
                        yesNoBox.setInfoBoxListener(new InfoBoxListener() {
                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendSeasonJoin(team.getId(), season.getId());
                                MessageManager.getInstance().sendSeasonInfo(false);
                                loadingBox.addBoxTextQueueAndFadeIn(team.getTeamName(), TranslationManager.translate("teamJoinLoadingText"), null, "TeamScreen.teamJoinLoading");
                            }

                            @Override
                            public void no() {

                            }
                        });
                        yesNoBox.setBoxText(TranslationManager.translate("teamJoinQuestionTitle"), TranslationManager.translate("teamJoinQuestionText", String.valueOf(season.getCostCredits()), team.getBalance() + " "));
                        yesNoBox.fadeIn();
                    } else {
                        // The member count only adds text to the message; the credit comparison
                        // alone decides which branch runs.
                        int memberCount = team.getMembers().size();
                        String notEnoughCredits = TranslationManager.translate("txtNotEnoughCreditsToRegister", team.getBalance());
                        if(memberCount < 5){
                            notEnoughCredits += ". " + TranslationManager.translate("txtNotEnoughMembersToRegister");
                        }
                        infoBox.setBoxText(TranslationManager.translate("titleNotEnoughCreditsToRegister"), notEnoughCredits);
                        infoBox.fadeIn();
                    }
                }
            });

            // Both buttons take the same spot left of the menu button; the season flags applied in
            // seasonGotten decide which one is visible.
            alignToRight(playButton, menu, Globals.EXIT_PAD_X);
            alignToRight(joinLigaButton, menu, Globals.EXIT_PAD_X);

            joinPriceLabel.setAlignment(Align.right);
            // The price label is right-aligned just past the register button's right edge and sits
            // 13 units below the button's Y position.
            joinPriceLabel.setPosition(joinLigaButton.getX() + joinLigaButton.getWidth() + 5, joinLigaButton.getY() - 13, Align.right);

            if(onlySeasonTableId == 0L) {
                addActor(playButton);
                addActor(joinLigaButton);
            }


            // The widget's width is the gap between the tab bar's right end and the play button's
            // left edge. In single-season mode it moves to x 10, because the tab bar is not on
            // screen there.
            seasonWidget = new SeasonWidget(gameDelegate, playButton.getX() - (tabBar.getX() + tabBar.getWidth()), 100);
            addActor(seasonWidget);
            seasonWidget.update(season, team, standings);
            if(onlySeasonTableId == 0L) {
                seasonWidget.setPosition(tabBar.getX() + tabBar.getWidth(), getHeight() - 100);
            }else {
                seasonWidget.setPosition(10, getHeight() - 100);
            }
            // Once this map exists, setFocus and the 560 handler can work with the tabs; every tab
            // constructor below reads contentStack, so the stack has to be created before them.
            contents = new HashMap<>();
            SchnopsnLog.v("Contents created");
            contentStack = new Stack();
            // The stack covers the full width and the height left under the top strip. In
            // single-season mode it is lifted by the strip's height, because no tab bar takes that
            // space.
            contentStack.setSize(getWidth(), getHeight() - colorSpriteTop.getHeight());
            alignToTop(tabBar, contentStack, 0);
            float moveDown = 0.0f;
            if(onlySeasonTableId > 0L){
                moveDown = colorSpriteTop.getHeight();

            }
            contentStack.setPosition(0, moveDown);
            addActor(contentStack);

            // Added after the content stack so that it draws above the tabs.
            addActor(infoBox);
            // Each addContent call also focuses its tab, so every tab's updateContent runs once
            // during construction, and the standings tab, being the last added, is briefly
            // current. Single-season mode adds only the registration and standings tabs.
            addContent(new LigaInfoContent(gameDelegate));
            if(onlySeasonTableId == 0L) {
                addContent(new historyTabContent(gameDelegate));
                addContent(new chatTabContent(gameDelegate));
                addContent(new memberTabContent(gameDelegate));
            }
            addContent(new LigaStandingsContent(gameDelegate));
            // The credits box exists only in the full view, which is also the only view that has
            // the history tab whose deposit button opens it.
            if(onlySeasonTableId == 0L) {
                creditsBox = new CreditsBox(gameDelegate);
                creditsBox.fadeOut();
                alignToCenter(creditsBox);
                addActor(creditsBox);
            }

            // Highlights the first tab button, which matches the users tab focused next in the
            // full view; in single-season mode the tab bar is not shown.
            tabBar.activateIndex(0);
            if(onlySeasonTableId > 0L){
                SchnopsnLog.v("Going to standings");
                setFocus("standings");
            }else {
                setFocus("users");
            }
        }
    }

    /**
     * Ids must be unique. A repeated id would replace the map entry while the earlier actor stays
     * in the stack, where setFocus no longer hides it.
     */
    private void addContent(tabContent tab) {
        contents.put(tab.getId(), tab);
        contentStack.add(tab.getActor());
        setFocus(tab);
    }

    /**
     * The id must belong to an added tab, or the lookup returns null and setFocus fails; in
     * single-season mode only "liga" and "standings" exist.
     */
    private void setFocus(String index) {
        setFocus(contents.get(index));
    }

    /**
     * Hides every tab, shows the chosen one and rebuilds it before recording it as current, so a
     * focused tab always shows data as fresh as the shared fields.
     */
    private void setFocus(tabContent tab) {
        for (tabContent temptab : contents.values()) {
            temptab.getActor().setVisible(false);
        }
        tab.getActor().setVisible(true);
        tab.updateContent();
        currentContent = tab;
    }

    @Override
    public void afterLogon() {
        super.afterLogon();
        //disable bottom element (made by the first afterLogon, which may come after the constructor)
        if (bottomElement != null) bottomElement.setVisible(false);
        SchnopsnLog.v("Team Screen after logon");
    }

    /**
     * A full-width bar of BAR_HEIGHT holding a white medium label, with an optional translucent
     * background. It is used for section headers, empty spacer rows and the chat's date and event
     * lines.
     */
    protected SchnopsnActor getTextTitle(String text, boolean background) {
        SchnopsnActor titleActor = new SchnopsnActor(gameDelegate);
        titleActor.setSize(getWidth(), Globals.BAR_HEIGHT);

        Image box = gameDelegate.getAssetManager().getBoxRect(titleActor.getWidth(), titleActor.getHeight(), Globals.C_TRANSPARENT_MEDIUM);

        SchnopsnLabel textLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        textLabel.setSize(box.getWidth(), box.getHeight());
        textLabel.setText(text);

        if (background)
            titleActor.addActor(box);
        titleActor.addActor(textLabel);

        return titleActor;
    }

    /**
     * Shrinks the given image to 35 percent and places it left of center by 30 units per character
     * of the text. Example: a 10-character league name puts the image at half width minus 300. The
     * image's own size is changed, so every call needs a fresh image, as updateContent provides.
     */
    protected SchnopsnActor getTextImageTitle(String text, boolean background, Image i) {
        SchnopsnActor a = getTextTitle(text, background);

        i.setSize(i.getWidth() * 0.35f, i.getHeight() * 0.35f);
        i.setPosition(getWidthH() - (text.length() * 30), 10);
        a.addActor(i);

        return a;
    }

    /**
     * Logs the invite click with the team id, name and code, then passes the same data to the
     * platform's invite call with the "TEAMS" type.
     */
    public void inviteUsers() {

        JSONObject addData = new JSONObject();
        addData.put("teamid", team.getId());
        addData.put("teamname", team.getTeamName());
        addData.put("teamcode", team.getTeamCode());
        SchnopsnLog.logScreen("CLICK_TEAM_INVITE_FRIENDS", addData);

        gameDelegate.getGameListener().inviteSingular("TEAMS", addData);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
    }

    protected Actor getParentMenuActor() {
        return this;
    }

    /**
     * getId is the key used by setFocus and contents, and getActor is the actor placed in the
     * stack. updateContent is a full rebuild, run on focus and on the 560, 610, 620 and 660
     * events, while refreshContent is the lighter update run on 770.
     */
    interface tabContent {
        String getId();

        SchnopsnActor getActor();

        void updateContent();

        void refreshContent();
    }

    /**
     * Registration list tab: a status bar with the title, a column header, and a scrollable table
     * with one section per league, made of a trophy heading, team rows and a spacer.
     */
    class LigaInfoContent extends SchnopsnActor implements tabContent {
        private final Stack statusBar;
        private final Table teamsTable;
        private final SchnopsnScrollPane scrollPane;

        public LigaInfoContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            // Sized from contentStack, so the stack must already exist, which fillInitialContent
            // guarantees by creating it first.
            setSize(contentStack.getWidth(), contentStack.getHeight());

            Table table = new Table();
            float width = getWidth();
            SchnopsnLabel title = getAssetManager().getAlignLabel(TranslationManager.translate("lblLigaRegister"), Align.left, Globals.F_BIG, Globals.C_BLACK);
            table.add(title).padLeft(padElement / 2).align(Align.left).width(width * 0.39f).fill();

            Button bt = gameDelegate.getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
            bt.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y - 3, Align.topRight);
            bt.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            });

            // The extra exit button is added only in single-season mode, where the screen's own
            // menu button is not shown.
            if (onlySeasonTableId > 0)
                table.add(bt).align(Align.right);

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            // Created at zero size because the Stack lays out each child to its own size, so the
            // box fills the 150-high bar.
            Image boxImage = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
            statusBar.add(boxImage);

            statusBar.add(table);

            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            SchnopsnActor teamTitle = getTeamTitle();
            addActor(teamTitle);

            alignToTop(statusBar, teamTitle, 0);

            teamsTable = new Table();
            scrollPane = new SchnopsnScrollPane(null);
            // The list takes the height left under the bar and the header. In single-season mode
            // it is instead taller by 100 and not reduced by the header, and it is shifted down by
            // header height plus 100. Example: with a height of 1000, a bar of 150 and a header of
            // 75, the full view gives 775 at y 0, and single-season gives 950 at y -175.
            float height = getHeight() - statusBar.getHeight() - teamTitle.getHeight();
            if (onlySeasonTableId > 0L) {
                height = getHeight() - statusBar.getHeight() + 100;
            }
            scrollPane.setSize(getWidth(), height);
            scrollPane.setActor(teamsTable);
            scrollPane.setPosition(0, -(onlySeasonTableId > 0L ? teamTitle.getHeight() + 100 : 0));

            alignToTop(teamTitle, teamsTable, 0);
            teamsTable.align(Align.top);

            addActor(scrollPane);

        }

        /**
         * Column header whose widths (rank 15 percent, team 40 percent, last season 20 percent,
         * score 19 percent, each with a 1.5 percent left pad) match the row layout in getTeamCell,
         * where the team column is split into a 5 percent image and a 35 percent name.
         */
        protected SchnopsnActor getTeamTitle() {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 75);

            Table head = new Table();
            head.setSize(n.getWidth() - padElement, n.getHeight());
            float width = head.getWidth();
            head.padLeft(padElement / 2);


            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTournamentTableRank"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft
                    (0.015f * width).align(Align.left).width(0.15f * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTeam"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(0.4f * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtLastSeason"), Align.center, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(0.2f * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("lblTeamScore"), Align.center, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(width * 0.19f).fill();
            head.add(new SchnopsnContainer()).expand();

            n.addActor(gameDelegate.getAssetManager().getBoxRect(n.getWidth(), n.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * One team row: rank, a clickable team image that opens that team, the name, last-season
         * rank and team score. The name turns green when the row is the receiver's current team,
         * and the check tolerates a missing current team.
         */
        private SchnopsnActor getTeamCell(final Team item) {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);

            n.setSize(getWidth() - padElement, 135);

            Table ligaCell = new Table();
            ligaCell.setSize(n.getWidth(), Globals.BAR_HEIGHT);
            float width = ligaCell.getWidth();
            Color highlightCol = Color.WHITE;

            Team t = MessageReceiver.getInstance().getCurrentTeam();
            if (item != null && t != null && item.getId().equals(t.getId())) {
                highlightCol = Color.GREEN;
            }

            TeamImage pp = new TeamImage(gameDelegate, 100, 100, new TeamImageListener() {

                @Override
                public void clicked(Team t, int rank) {
                    showTeam(t);
                }
            });
            pp.update(item);
            pp.setNameLimit(24);
            ligaCell.add(getAssetManager().getAlignLabel(Integer.toString(item.getRank()), Align.left, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(0.15f * width)
                    .fill();
            ligaCell.add(pp).padLeft(0.015f * width).align(Align.right).width(0.05f * width).fill();
            ligaCell.add(getAssetManager().getAlignLabel(item.getTeamName(), Align.left, Globals.F_SMALL_SHADOW, highlightCol)).padLeft(0.015f * width).align(Align.left).width(0.35f * width)
                    .fill();
            ligaCell.add(getAssetManager().getAlignLabel(item.lastSeasonRankString(), Align.center, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(0.2f * width)
                    .fill();
            ligaCell.add(getAssetManager().getAlignLabel(String.valueOf(item.getTeamScore()), Align.center, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(width * 0.19f)
                    .fill();
            ligaCell.add(new SchnopsnContainer()).expand();

            n.addActor(ligaCell);

            ligaCell.setPosition(0, n.getHeight() / 2, Align.left);

            n.addActor(getAssetManager().getBoxRect(n.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));

            return n;
        }

        /**
         * Rebuilds the whole list from season.getLeagues() in list order. The counter i numbers
         * the trophy images, so the first league gets image 01, the second 02, and so on, and each
         * league ends with an empty title row as a spacer.
         */
        @Override
        public void updateContent() {
            teamsTable.clear();
            if(season != null) {
                int i = 1;
                for (final TeamLeague liga : season.getLeagues()) {
                    Image i1 = getAssetManager().getImage("png/ui/Teams_Pokale_0" + i);

                    teamsTable.add(getTextImageTitle(liga.getName(), true, i1));

                    i++;

                    teamsTable.row();
                    for (Team item : liga.getTeams()) {
                        teamsTable.add(getTeamCell(item));
                        teamsTable.row();
                    }

                    teamsTable.add(getTextTitle("", false));
                    teamsTable.row();
                }
            }
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "liga";
        }

        /**
         * No lighter update exists for this tab; the 770 event has no effect here.
         */
        @Override
        public void refreshContent() {
        }
    }

    /**
     * Team overview tab: a header with the team image, an inline-editable name, invite code,
     * stats, a last-season column and action buttons, above a scrollable list of applicants and
     * members.
     */
    class memberTabContent extends SchnopsnActor implements tabContent {
        /**
         * Fractions of the row width. For members they are name, one square button column (also
         * used as the icon size col1), elo and world rank; the applicant fractions are name,
         * comment, elo and world rank.
         */
        float[] columWidths = new float[]{0.34f, 0.05f, 0.1f, 0.1f};
        float[] columnWidthApplicant = new float[]{0.27f, 0.25f, 0.10f, 0.10f};
        float pad = 0.01f;
        /**
         * True while the inline name editor is open; repositionEditButton reads it to switch
         * between the heading and the text field.
         */
        boolean bEditing = false;
        Long lastElevateID = null;
        private final SchnopsnLabel teamNameHeading;
        private Button btEdit;
        private Button btOK;
        private SchnopsnTextfield editText;
        private final SchnopsnLabel teamCodeText;
        private final SchnopsnLabel teamCodeCode;
        private final SchnopsnLabel averageEloText;
        private final SchnopsnLabel worldRankText;
        private final SchnopsnLabel teamScoreText;
        private final SchnopsnLabel averageEloValue;
        private final SchnopsnLabel worldRankValue;
        private final SchnopsnLabel teamScoreValue;
        private final SchnopsnLabel lastSeasonText;
        private final SchnopsnLabel lastSeasonValue;
        private final Table membersHeadingTable;
        Button btInvite;
        Button btSettings;
        private final Table membersTable;
        private final SchnopsnScrollPane scrollPane;

        public memberTabContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            teamNameHeading = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
            teamNameHeading.setAlignment(Align.bottomLeft);

            teamNameHeading.setPosition(0, 0);

            //create the buttons to go into editing mode or finish it
            //setup listeners
            btEdit = getAssetManager().getButton("png/ui/edit", "png/ui/edit");
            btOK = getAssetManager().getButton("png/ui/button_yes_square_up", "png/ui/button_yes_square_down");
            btEdit.setVisible(false);
            // The click is ignored unless editing is allowed; otherwise editing mode opens, the
            // controls are laid out again and the keyboard pops up.
            btEdit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(isEditAllowed()) {
                        bEditing = true;
                        repositionEditButton();
                        editText.popupKeyboard();
                    }
                }
            });
            // The OK button and the field's done callback both end in textDone, so either way of
            // finishing applies the same length and change checks.
            btOK.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    textDone();
                }
            });
            //create edit field for team name inline editing
            editText = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            SchnopsnActor textHolder = new SchnopsnActor(gameDelegate);
            textHolder.setWidth(500);
            textHolder.setHeight(80);
            editText.setPosition(teamNameHeading.getX(), teamNameHeading.getY());
            editText.setSize(textHolder.getWidth() - btOK.getWidth(), textHolder.getHeight());
            btOK.setVisible(false);
            editText.setVisible(false);
            textHolder.addActor(editText);
            textHolder.addActor(btEdit);
            textHolder.addActor(btOK);
            textHolder.addActor(teamNameHeading);

            //set the listener of the edit field
            editText.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                }

                @Override
                public void done(boolean e) {
                    textDone();
                }

                @Override
                public void clicked() {

                }

                @Override
                public void enter() {
                    // Enter only keeps keyboard focus on the field; committing the new name
                    // happens through done or the OK button.
                    memberTabContent.this.getStage().setKeyboardFocus(editText);
                }
            });

            teamCodeText = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamCodeCode = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamCodeCode.setAlignment(Align.left);
            averageEloText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            averageEloText.setAlignment(Align.left);
            worldRankText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            worldRankText.setAlignment(Align.left);
            teamScoreText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            teamScoreText.setAlignment(Align.left);
            averageEloValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            worldRankValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);
            teamScoreValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);


            lastSeasonText = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BROWN);
            lastSeasonText.setAlignment(Align.left);
            lastSeasonValue = gameDelegate.getAssetManager().getAlignLabel(null, Align.left, Globals.F_SMALL_SHADOW);

            // Fills the outer image field shared with updateContent. A click asks the platform for
            // a photo from the library; when PNG data arrives it replaces the shown image and is
            // uploaded for the clicked team. Errors raised while requesting are only logged.
            image = new TeamImage(gameDelegate, 240, 240, new TeamImageListener() {

                @Override
                public void clicked(final Team t, int rank) {
                    SchnopsnLog.i("GETTING NEW TEAM IMAGE");
                    try {
                        gameDelegate.getGameListener().requestPhoto(new PhotoListener() {
                            @Override
                            public void receivedPng(byte[] pngData) {
                                SchnopsnLog.v("Image Data received");

                                if (pngData != null) {
                                    image.setupImage(pngData);
                                    MessageManager.getInstance().uploadImageTeam(pngData, t.getId());
                                }
                            }
                        }, GameListener.PHOTO_OPTION.LIBRARY);
                    } catch (Exception e) {
                        SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                    }
                }
            });
            image.setNameLimit(24);
            membersHeadingTable = new Table();
            // The header table takes the width left beside the team image, minus padElement, with
            // a fixed height of 260.
            membersHeadingTable.setSize(getWidth() - image.getWidth() - padElement, 260);

            float width = membersHeadingTable.getWidth();
            Button btnLastSeason;
            Button btInfo;

            Table teamScoreTable;
            Table worldRankTable;
            Table averageEloTable;

            // This local copy shadows the outer field with the same value, so the width formulas
            // below read it directly.
            float padElement = TeamScreenActor.this.padElement;

            Table leftTable = membersHeadingTable;
            Table teamStatsTable;

            Table lastSeasonTable = new Table();

            teamStatsTable = new Table();
            // Each stats column is 21.4 percent of the header width minus three pads. Example: a
            // width of 1500 with a pad of 60 gives (1500 - 180) * 0.214, about 282 units.
            teamStatsTable.add(teamCodeCode).width((width - 3 * padElement) * 0.214f);
            teamStatsTable.row();
            teamStatsTable.add(teamCodeText).width((width - 3 * padElement) * 0.214f);

            teamScoreTable = new Table();
            teamScoreTable.add(teamScoreText).width((width - 3 * padElement) * 0.214f);
            teamScoreTable.row();
            teamScoreTable.add(teamScoreValue).width((width - 3 * padElement) * 0.214f);

            averageEloTable = new Table();
            averageEloTable.add(averageEloText).width((width - 3 * padElement) * 0.214f);
            averageEloTable.row();
            averageEloTable.add(averageEloValue).width((width - 3 * padElement) * 0.214f);

            worldRankTable = new Table();
            worldRankTable.add(worldRankText).width((width - 3 * padElement) * 0.214f);
            worldRankTable.row().pad(3);
            worldRankTable.add(worldRankValue).width((width - 3 * padElement) * 0.214f);


            // Opens a new team screen for the previous season of the one shown; season must be set
            // by the time this is clicked.
            btnLastSeason = getAssetManager().getButton("png/ui/bt_team_lastseason_up", "png/ui/bt_team_lastseason_down");
            btnLastSeason.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent arg0, float arg1, float arg2) {
                            gameDelegate.setScreen(new TeamScreen(gameDelegate,season.getPrevSeason()));
                        }
                    });

            btInfo = getAssetManager().getButton("png/ui/bt_team_info_up", "png/ui/bt_team_info_down");
            btInfo.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent arg0, float arg1, float arg2) {
                            menuScreenDelegate.showTeamProfile(MessageReceiver.getInstance().getCurrentTeam());
                        }
                    });

            btInvite = getAssetManager().getButton("png/ui/bt_team_invite_up", "png/ui/bt_team_invite_down");
            btInvite.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    inviteUsers();
                }
            });

            // The initial visibility follows the invite link setting, but updateContent later
            // overrides it from admin rights and the team's invite permission.
            if (SchnopsnSettingsData.getInstance().getInviteTeamLink() != null) {
                btInvite.setVisible(true);
            }else {
                btInvite.setVisible(false);
            }

            btSettings = getAssetManager().getButton("png/ui/bt_team_settings_up", "png/ui/bt_team_settings_down");
            btSettings.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    teamSettingsBox.setTeam(MessageReceiver.getInstance().getCurrentTeam());
                    teamSettingsBox.fadeIn();
                }
            });
            Table rightTable = new Table();
            Table buttonTable;
            buttonTable = new Table();
            rightTable.add(lastSeasonText).width((width - 3 * padElement) * 0.214f);
            rightTable.row();
            rightTable.add(lastSeasonValue).width((width - 3 * padElement) * 0.214f);

            lastSeasonText.setText(TranslationManager.translate("txtLastSeason"));

            lastSeasonValue.setText("-");

            // The first row holds the name holder, an empty table, the last-season column and the
            // buttons; the second row holds code, score, average elo and world rank. updateContent
            // later relabels the second row's texts depending on whether a season standing exists.
            leftTable.add(textHolder).align(Align.left);
            leftTable.add(lastSeasonTable);
            leftTable.add(rightTable);

            buttonTable.add(btInfo).align(Align.left).padRight(8);
            buttonTable.add(btnLastSeason).align(Align.left).padRight(8);
            buttonTable.add(btSettings).align(Align.left).padRight(8);
            buttonTable.add(btInvite).align(Align.left).padRight(8);

            leftTable.add(buttonTable);
            leftTable.row();
            leftTable.add(teamStatsTable).align(Align.left);
            leftTable.add(teamScoreTable);
            leftTable.add(averageEloTable);
            leftTable.add(worldRankTable);
            // The background uses the header's height of 260 and is pinned by its top edge to the
            // top strip's Y, as is the team image with a 10-unit inset.
            Image box = gameDelegate.getAssetManager().getBoxRect(TeamScreenActor.this.contentStack.getWidth(), leftTable.getHeight(), Globals.C_TRANSPARENT_WHITE);
            addActor(box);

            addActor(image);

            box.setPosition(0, colorSpriteTop.getY(), Align.topLeft);
            image.setPosition(10, colorSpriteTop.getY() - 10, Align.topLeft);

            membersHeadingTable.align(Align.left);
            addActor(membersHeadingTable);
            alignToLeft(image, membersHeadingTable, padElement);
            membersTable = new Table();

            scrollPane = new SchnopsnScrollPane(null);
            // The member list fills whatever height remains under the header.
            scrollPane.setSize(getWidth(), getHeight() - membersHeadingTable.getHeight());
            scrollPane.setActor(membersTable);
            scrollPane.setPosition(0, 0);
            addActor(scrollPane);

            // Sets the initial visibility of the edit controls; this goes through isEditAllowed,
            // which reads the shared team field.
            repositionEditButton();
        }

        /**
         * The edit button sits 25 units right of the name's preferred width, at half its preferred
         * height, and the text field stretches to 10 units before it. The current name is copied
         * into the field each time. In editing mode the field and OK show while the heading and
         * edit button hide; without permission every edit control is hidden and the heading is
         * left as it is.
         */
        public void repositionEditButton() {
            if(isEditAllowed()) {
                teamNameHeading.computePrefSize();
                SchnopsnLog.v("Prefsize x is " + teamNameHeading.getPrefSize().x);
                btEdit.setPosition(teamNameHeading.getX() + teamNameHeading.getPrefSize().x + 25, teamNameHeading.getY() + teamNameHeading.getPrefSize().y / 2, Align.bottomLeft);
                editText.setSize(btEdit.getX() - 10, 80);
                editText.setText(teamNameHeading.getText().toString());
                btOK.setSize(75, 75);
                btOK.setPosition(btEdit.getX(), btEdit.getY() + 12, Align.left);
                btEdit.setVisible(!bEditing);
                editText.setVisible(bEditing);
                btOK.setVisible(bEditing);
                teamNameHeading.setVisible(!bEditing);
            }else{
                btEdit.setVisible(false);
                editText.setVisible(false);
                btOK.setVisible(false);
            }
        }

        /**
         * Sends a rename only when the text has more than two characters and differs from the
         * heading, so "AB" is ignored and "ABC" is sent. The heading shows the new name at once,
         * and editing mode always ends, whether or not a request was sent.
         */
        public void textDone() {

            SchnopsnLog.v("Name entered!");
            String s = editText.getText();
            if (s.length() > 2 && !StringUtils.equals(teamNameHeading.getText(), s)) {
                SchnopsnLog.v("Name changed!");
                teamNameHeading.setText(s);
                SchnopsnLog.logScreen("INLINE_TEAM_NAME_CHANGE");
                MessageManager.getInstance().sendTeamChange(s);
            }

            bEditing = false;
            repositionEditButton();
        }

        /**
         * Everything runs only when a team is cached. The own-standing lookup needs loaded
         * standings and a season with own ranks; it also dereferences season, so season must be
         * set whenever team is.
         */
        @Override
        public void updateContent() {
            if (team != null) {
                teamNameHeading.setText(team.getTeamName());
                teamCodeCode.setText(TranslationManager.translate("lblLigaInvitationCode"));
                teamCodeText.setText(team.getTeamCode());
                JSONObject myRank = null;
                if(standings != null && season.getMyRanks() != null && season.getMyRanks().size() > 0)
                    myRank = SeasonWidget.findStanding(standings, team.getId());
                // With an own standing, the three stat columns show season rank, points and win
                // ratio; otherwise they show team score, world-rank score and average elo. The
                // rank is parsed as a double and truncated, so "3.0" gives 3, and a missing rank
                // gives 0.
                if (myRank != null) {
                    Long rank = (long) (myRank.has("rank") ? Double.parseDouble(myRank.optString("rank")) : 0);
                    Long points = myRank.optLong("score");
                    Long bpl = myRank.optLong("bummerlsplayed");
                    Long bwon = myRank.optLong("bummerlswon");

                    teamScoreText.setText(TranslationManager.translate("txtRank"));
                    worldRankText.setText(TranslationManager.translate("txtPoints"));
                    averageEloText.setText(TranslationManager.translate("playWinRatio"));
                    teamScoreValue.setText(rank + ".");
                    worldRankValue.setText(String.valueOf(points));
                    averageEloValue.setText(SchnopsnUtils.ratioString(bpl, bwon));
                } else {
                    averageEloText.setText(TranslationManager.translate("lblAvgElo"));
                    worldRankText.setText(TranslationManager.translate("lblWorldRankScore"));
                    teamScoreText.setText(TranslationManager.translate("lblTeamScore"));
                    averageEloValue.setText(String.valueOf(team.getAverageELO()));
                    worldRankValue.setText(String.valueOf(team.getTotalWorldRank()) + "    ");
                    teamScoreValue.setText(String.valueOf(team.getTeamScore()));
                }

                lastSeasonValue.setText(team.lastSeasonRankString());

                image.update(team);

                membersTable.clear();


                SchnopsnLog.i("UPDATING TEAM WITH ID: " + team.getId() + " PROFILE URL: " + team.getProfileURL() + " My status is " + MessageReceiver.getInstance().getCurrentTeam().getMyStatus() + " Current team is " + MessageReceiver.getInstance().getCurrentTeam().getTeamName());
                // Admin rights decide which action buttons appear, and showResults, true when the
                // season has own ranks, swaps the elo and world-rank columns for season result
                // columns.
                boolean admin = currentUserAdmin();
                boolean showResults = (season.getMyRanks() != null && season.getMyRanks().size() > 0);

                // Both buttons are reset to visible before the rules below run: settings stays
                // only for admins, and invite stays for admins or when the team allows friends to
                // invite.
                btSettings.setVisible(true);
                btInvite.setVisible(true);

                if(!admin){
                    btSettings.setVisible(false);
                    if(!team.isAllowInviteFriends()){
                        btInvite.setVisible(false);
                    }
                }

                // Applicants are listed only for admins and only when some exist; their rows pass
                // true for admin so the confirm and decline buttons appear.
                if (admin && team.getApplications().size() > 0) {
                    membersTable.add(getTextTitle(TranslationManager.translate("txtApplicants"), true));
                    membersTable.row();
                    membersTable.add(getApplicantsTitle());
                    membersTable.row();
                    for (TeamMember u : team.getApplications()) {
                        membersTable.add(getUserCell(u, true, showResults));
                        membersTable.row();
                    }
                }

                membersTable.add(getMembersTitle(showResults));
                membersTable.row();

                for (TeamMember u : team.getMembers()) {
                    membersTable.add(getUserCell(u, admin, showResults));
                    membersTable.row();
                }

                SchnopsnActor.layoutTable(membersTable, false, scrollPane);
                // Runs after the heading text has been replaced, so the edit button follows the
                // new name's width.
                repositionEditButton();
            }
        }

        /**
         * The offset before the elo column skips three button columns plus five pads, matching the
         * make or remove admin, kick and status icon columns in member rows. Example: a width of
         * 1000 gives 0.05 * 3 * 1000 + 5 * 1000 * 0.01 = 200. With results, four columns of 8, 10,
         * 8 and 8 percent replace elo and world rank.
         */
        protected SchnopsnActor getMembersTitle(boolean showResults) {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 75);

            Table head = new Table();
            head.setSize(n.getWidth() - padElement, Globals.BAR_HEIGHT);
            float width = head.getWidth();
            float elo = columWidths[1] * 3 * width + 5 * width * pad;
            head.padLeft(padElement / 2);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPlayer"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(columWidths[0] * width).fill();
            if (!showResults) {
                head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtElo"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(elo).align(Align.left).width(columWidths[2] * width).fill();
                head.add(getAssetManager().getAlignLabel(TranslationManager.translate("lblWorldRankScore"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(width * columWidths[3]).fill().expand();
            }else {
                head.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTournamentTableScore"), Align.left)).padLeft(elo).align(Align.left).width(width * 0.08f).fill();
                head.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("playWinRatio"), Align.left)).align(Align.left).width(width * 0.10f).fill();
                head.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("toZero"), Align.left)).align(Align.left).width(width * 0.08f).fill();
                head.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("balance"), Align.left)).align(Align.left).width(width * 0.08f).fill();
            }

            head.add(new SchnopsnContainer()).expand();

            n.addActor(gameDelegate.getAssetManager().getBoxRect(n.getWidth(), n.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * Applicant header using the applicant fractions, so it lines up with rows built for
         * status 4: name 27 percent, comment 25 percent, elo 10 percent and world rank 10 percent.
         */
        protected SchnopsnActor getApplicantsTitle() {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 75);

            Table head = new Table();
            head.setSize(n.getWidth() - padElement, Globals.BAR_HEIGHT);
            float width = head.getWidth();

            head.padLeft(padElement / 2);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPlayer"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(columnWidthApplicant[0] * width).fill();

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtComment"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(columnWidthApplicant[1] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtElo"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(columnWidthApplicant[2] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("lblWorldRankScore"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(width * columnWidthApplicant[3]).fill().expand();
            head.add(new SchnopsnContainer()).expand();

            n.addActor(gameDelegate.getAssetManager().getBoxRect(n.getWidth(), n.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * Builds one list row. The member's details come from the receiver by user id, and the
         * name turns green when it matches the player's own name. Applicants get a comment column;
         * other members get admin, kick and status columns, then either season results or elo and
         * world rank, then admin actions and either a leave or a freeze button.
         */
        private SchnopsnActor getUserCell(final TeamMember item, Boolean admin, boolean showResults) {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 120);

            Table ieCell = new Table();
            ieCell.setSize(n.getWidth(), Globals.BAR_HEIGHT);
            ieCell.padLeft(padElement / 2);
            float width = ieCell.getWidth();
            final XMPPUser member = MessageReceiver.getInstance().getUserInfo(item.getUser());
            Color highlightCol = Color.WHITE;

            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();

            if (member.getName().equals(myUser.getName())) {
                highlightCol = Color.GREEN;
            }

            int statusUserInTeam = item.getStatus();

            ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, (int) (0.05f * width), "TeamScreenActor.getUserCell");

            ieCell.add(image).align(Align.left);

            image.initNameLabelSmall(highlightCol);
            image.update(member);

            // The leave button is placed only in the player's own row. Leaving is refused in a
            // running season where the team has a league if this member has played games, or if
            // the team has five members or fewer; otherwise a confirmation sends the leave request
            // and returns to the home screen. Example: running, five members and no games gives
            // the less-than-five message.
            Button leave = getAssetManager().getButton("png/ui/bt_1-1_team_leave_up", "png/ui/bt_1-1_team_leave_down");

            leave.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);
                            SchnopsnLog.v("Has played " + item.getGamesPlayed());
                            if (season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && item.getGamesPlayed() != null && item.getGamesPlayed() > 0) {
                                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"), TranslationManager.translate("teamLeaveNotPossible"), null, "TeamScreen.noLeave");
                            }else if(season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5){
                                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"), TranslationManager.translate("teamLeaveNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                            }else {
                                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamLeaveTitle"), TranslationManager.translate("teamLeaveQuestion", team.getTeamName()), new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        MessageManager.getInstance().sendLeaveTeam(team.getId());
                                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                                    }
                                }, "TeamScreen.leaveQuestion");
                            }
                        }
                    });


            // Both buttons send the decision for the applicant, then request the team status again
            // so the list can be refreshed from the reply.
            Button confirmB = getAssetManager().getButton("png/ui/button_yes_square_up", "png/ui/button_yes_square_down");
            Button declineB = getAssetManager().getButton("png/ui/button_no_square_up", "png/ui/button_no_square_down");
            confirmB.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamConfirm(member.getId(), true);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });
            declineB.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    MessageManager.getInstance().sendTeamConfirm(member.getId(), false);
                    MessageManager.getInstance().sendTeamStatus();
                }
            });

            // All three buttons are created for every row and placed for non-applicants, but start
            // hidden below; a hidden button still takes its column width, which keeps the columns
            // aligned across rows.
            Button makeAdmin = getAssetManager().getButton("png/ui/AdminBefoerdern_up", "png/ui/AdminBefoerdern_down");
            Button removeAdmin = getAssetManager().getButton("png/ui/AdminAufloesen_up", "png/ui/AdminAufloesen_down");
            Button kick = getAssetManager().getButton("png/ui/AusTeamEntfaernen_up", "png/ui/AusTeamEntfaernen_down");

            makeAdmin.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);

                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMakeAdminTitle"), TranslationManager.translate("teamMakeAdminQuestion", member.getName()), new InfoBoxListener() {

                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(member.getId(), true);
                                    MessageManager.getInstance().sendTeamStatus();

                                }
                            }, "TeamScreen.teamMakeAdminQuestion");

                        }
                    });
            removeAdmin.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            super.clicked(event, x, y);
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamRemoveAdminTitle"), TranslationManager.translate("teamRemoveAdminQuestion", member.getName()), new InfoBoxListener() {

                                @Override
                                public void yes() {
                                    MessageManager.getInstance().sendTeamAdmin(member.getId(), false);
                                    MessageManager.getInstance().sendTeamStatus();

                                }
                            }, "TeamScreen.teamRemoveAdminQuestion");

                        }
                    });
            // Follows the same rules as leaving: removal is refused in a running season where the
            // team has a league if the member has played or the team has five members or fewer.
            kick.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    if(season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && item.getGamesPlayed() != null && item.getGamesPlayed() > 0) {
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"), TranslationManager.translate("teamKickNotPossibleLessPlayed"), null, "TeamScreen.noLeave");
                    }else if(season != null && season.getMyLeague() != null && season.getStatus().equals("RUNNING") && team.getMembers().size() <= 5){
                        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"), TranslationManager.translate("teamKickNotPossibleLessThanFive"), null, "TeamScreen.noLeaveLess5");
                    } else {
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamMemberRemoveTitle"), TranslationManager.translate("teamMemberRemoveQuestion", member.getName()), new InfoBoxListener() {

                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendTeamRemove(member.getId());
                                MessageManager.getInstance().sendTeamStatus();

                            }
                        }, "TeamScreen.memberRemoveQuestion");


                    }
                }
            });
            // owner (0) and admin (1) get a status icon
            Image statusMember = null;
            if (statusUserInTeam == 0 || statusUserInTeam == 1) {
                statusMember = statusUserInTeam == 0 ? getAssetManager().getImage("png/ui/icon_owner") : getAssetManager().getImage("png/ui/icon_admin");
                statusMember.setOrigin(statusMember.getWidth(), statusMember.getHeight() / 2);
            }

            // Width of one square button column, also used as the button and icon size.
            float col1 = columWidths[1] * width;

            if (statusUserInTeam == 4) {
                //Applicant
                ieCell.add(image.getLabel()).size(columnWidthApplicant[0] * width - image.getWidth(), Globals.BAR_HEIGHT).align(
                        Align.left).padLeft(pad * width);

                ieCell.add(getAssetManager().getVerySmallAlignLabel(item.getMessage(), Align.left)).
                        padLeft(pad * width).align(Align.left).
                        width((columnWidthApplicant[1] - pad) * width);
            } else {
                ieCell.add(image.getLabel()).size(columWidths[0] * width - image.getWidth(), Globals.BAR_HEIGHT).align(
                        Align.left).padLeft(pad * width);
                if (statusUserInTeam == 1) {
                    ieCell.add(removeAdmin).align(Align.left).width(col1).height(col1);
                } else {
                    ieCell.add(makeAdmin).align(Align.left).width(col1).height(col1);
                }

                // This local pad shadows the field. Without a status icon, the kick button gets
                // right padding of one pad plus col1 so the icon's space stays empty and later
                // columns line up; example: a width of 1000 gives 10 + 50 = 60. The kick pad
                // therefore uses this.pad explicitly.
                float pad = 0;

                if (statusMember == null) {
                    pad = (this.pad) * width + col1;
                }

                ieCell.add(kick).padLeft(this.pad * (width * 2)).padRight(pad).align(Align.left).width(col1).height(col1);
                if (statusMember != null) {
                    ieCell.add(statusMember).padLeft(this.pad * width).align(Align.left).width(col1).height(col1 * 130f / 150f);
                }
            }
            // Season results are looked up by user id in the season's own rank map, and a member
            // with no entry gets four dashes. Applicants, and every row when results are off, show
            // elo, formatted with the locale's integer grouping, and world-rank score.
            if (statusUserInTeam != 4 && showResults) {
                XMPPResult tr = season.myRankMap().get(item.getUser());
                if (tr != null) {
                    ieCell.add(getAssetManager().getVerySmallAlignLabel(String.valueOf(tr.getScore()), Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel(SchnopsnUtils.ratioString(tr.getBummerlsPlayed(), tr.getBummerlsWon()), Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.10f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel(String.valueOf(tr.getWonschneider()), Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel(tr.getScoreplus() + ":" + tr.getScoreminus(), Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                }else{
                    ieCell.add(getAssetManager().getVerySmallAlignLabel("-", Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel("-", Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.10f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel("-", Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                    ieCell.add(getAssetManager().getVerySmallAlignLabel("-", Align.left)).padLeft(pad * width).align(Align.left).width(width * 0.08f).fill();
                }
            } else {
                ieCell.add(getAssetManager().getAlignLabel(NumberFormat.getIntegerInstance().format(member.getElo()), Align.left, Globals.F_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(
                        columWidths[2] * width).fill();

                ieCell.add(getAssetManager().getAlignLabel(Integer.toString(member.getWrankscore()), Align.left, Globals.F_SMALL_SHADOW)).padLeft(pad * width).align(Align.left).width(
                        columWidths[3] * width).fill();
            }
            // After hiding, admins see decline and confirm on applicant rows, make-admin and kick
            // on rows with a status other than 0 or 1, and remove-admin and kick on status-1 rows
            // other than their own. Status-0 rows and the player's own admin row get no admin
            // action.
            removeAdmin.setVisible(false);
            kick.setVisible(false);
            makeAdmin.setVisible(false);

            if (admin) {
                if (statusUserInTeam == 4) {
                    ieCell.add(declineB).padLeft(width * 0.12f).align(Align.right);
                    ieCell.add(confirmB).padLeft(0.015f * width).align(Align.right);
                } else if (statusUserInTeam != 1 && statusUserInTeam != 0) {
                    makeAdmin.setVisible(true);
                    kick.setVisible(true);
                } else if (statusUserInTeam != 0 && !member.getName().equals(myUser.getName())) {
                    removeAdmin.setVisible(true);
                    kick.setVisible(true);
                }
            }
            // The gap before the leave or freeze button shrinks from 12 to 2 percent when the
            // result columns use up the row width.
            float padding = 0.12f;
            if(showResults){
                padding = 0.02f;
            }

            if (member.getId() == myUser.getId()) {
                ieCell.add(leave).padLeft(width * padding).align(Align.right).width(col1).height(col1);
            } else {
                // The freeze toggle appears only on status-2 rows, in admin view, with results
                // shown. A frozen member's button uses swapped up and down images, and a click
                // asks either to cancel the freeze or to freeze, sending the matching flag on
                // confirmation.
                if (statusUserInTeam == 2 && showResults && admin) {
                    Button freeze;
                    {
                        String up = item.isFreeze() ? "png/ui/teamfreeze_down" : "png/ui/teamfreeze_up";
                        String down = item.isFreeze() ? "png/ui/teamfreeze_up" : "png/ui/teamfreeze_down";

                        freeze = getAssetManager().getButton(up, down);
                        freeze.addListener(new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {
                                        super.clicked(event, x, y);

                                        if (item.isFreeze()) {
                                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeCancelTitle"), TranslationManager.translate("teamFreezeCancelText", member.getName()), new InfoBoxListener() {

                                                        @Override
                                                        public void yes() {
                                                            MessageManager.getInstance().sendTeamFreeze(member.getId(), false);
                                                        }
                                                    }, "TeamScreen.unfreeze");
                                        } else {
                                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("teamFreezeTitle"), TranslationManager.translate("teamFreezeText", member.getName()), new InfoBoxListener() {

                                                        @Override
                                                        public void yes() {
                                                            MessageManager.getInstance().sendTeamFreeze(member.getId(), true);
                                                        }
                                                    }, "TeamScreen.freeze");

                                        }

                                    }
                                });
                    }
                    ieCell.add(freeze).padLeft(width * padding).align(Align.right).width(col1).height(col1);
                }
            }

            // The trailing expanding container soaks up the remaining width so every cell stays
            // packed to the left.
            ieCell.add(new SchnopsnContainer()).expand();

            n.addActor(ieCell);

            ieCell.setPosition(0, n.getHeight() / 2, Align.left);

            n.addActor(getAssetManager().getBoxRect(n.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));

            return n;
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "users";
        }

        @Override
        public void refreshContent() {
        }
    }

    /**
     * Standings tab: a league selector with one trophy button per league, an external web button,
     * a column header and a scrollable ranking table for the selected league.
     */
    class LigaStandingsContent extends SchnopsnActor implements tabContent {
        /**
         * Fractions for rank, team (including the 5 percent image), points, win ratio, to-zero and
         * balance, each cell also padded by pad.
         */
        float[] columWidths = new float[]{0.06f, 0.32f, 0.1f, 0.2f, 0.1f, 0.12f};
        float pad = 0.015f;
        private final Stack statusBar;
        private final Table standingsTable;
        private final SchnopsnScrollPane scrollPane;

        public LigaStandingsContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());
            // Reset to -1 so the first updateContent picks the player's own league. The button
            // images are numbered from 01 in league order, matching the registration tab's
            // trophies.
            selectedLeague = -1;
            int l = season.getLeagues().size();
            ArrayList<String> buttons = new ArrayList<>(l);
            for (int i = 1; i <= l; i++)
                buttons.add("png/ui/Teams_Pokale_0" + i);
            barLeague = new ButtonBar(gameDelegate);

            barLeague.addImageButtons(buttons);
            // Stores the new index and rebuilds the current tab, which is this one whenever its
            // selector can be clicked.
            barLeague.setBarListener(new ButtonBarListener() {
                @Override
                public void selectionChanged(ButtonBar bar, int oldSelection, int newSelection) {
                    selectedLeague = newSelection;
                    currentContent.updateContent();
                }
            });

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image boxImage = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
            statusBar.add(boxImage);

            Table table = new Table();
            table.add(barLeague).align(Align.left).pad(getWidthH() / 2);

            // Opens an external web page in the system browser after logging a click event. The
            // high Z index keeps it above the status bar, header and list added earlier.
            Button bt = getAssetManager().getButton("png/ui/teams_online_up", "png/ui/teams_online_down");
            bt.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - bt.getHeight() - 10, Align.bottomRight);
            bt.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    String url = "https://cardgame.example/teams";
                    SchnopsnLog.logScreen("WEB_TEAMS_CLICK");
                    Gdx.net.openURI(url);
                }
            });
            Button exit = gameDelegate.getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
            exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y - 3, Align.topRight);
            exit.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            });

            if (onlySeasonTableId > 0)
                table.add(exit).align(Align.right);

            statusBar.add(table);

            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            SchnopsnActor teamTitle = getTeamTitle();
            addActor(teamTitle);

            alignToTop(statusBar, teamTitle, 0);

            standingsTable = new Table();
            scrollPane = new SchnopsnScrollPane(null);
            float height = getHeight() - statusBar.getHeight() - teamTitle.getHeight();
            if (onlySeasonTableId > 0L) {
                height = getHeight() - statusBar.getHeight() + 100;
            }
            scrollPane.setSize(getWidth(), height);
            scrollPane.setActor(standingsTable);
            scrollPane.setPosition(0, -(onlySeasonTableId > 0L ? teamTitle.getHeight() + 100 : 0));

            alignToTop(teamTitle, standingsTable, 0);
            standingsTable.align(Align.top);

            addActor(scrollPane);

            addActor(bt);
            bt.setZIndex(9999);
        }

        /**
         * Keeps the selector's highlight in step with selectedLeague after updateContent resolves
         * it.
         */
        private void setLeagueBtn() {
            barLeague.select(selectedLeague);
        }

        protected SchnopsnActor getTeamTitle() {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 75);

            Table head = new Table();
            head.setSize(n.getWidth() - padElement, n.getHeight());
            float width = head.getWidth();
            head.padLeft(padElement / 2);

            head.add(getAssetManager().getAlignLabel("#", Align.center, Globals.F_MEDIUM)).padLeft(pad * width).size(columWidths[0] * width, Globals.BAR_HEIGHT);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTeam"), Align.left, Globals.F_SMALL)).padLeft(pad * width).size(columWidths[1] * width, Globals.BAR_HEIGHT);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPoints"), Align.center, Globals.F_SMALL)).padLeft(pad * width).size(columWidths[2] * width, Globals.BAR_HEIGHT);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("playWinRatio"), Align.center, Globals.F_SMALL)).padLeft(pad * width).size(columWidths[3] * width, Globals.BAR_HEIGHT);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("toZero"), Align.center, Globals.F_SMALL)).padLeft(pad * width).size(columWidths[4] * width, Globals.BAR_HEIGHT);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("balance"), Align.center, Globals.F_SMALL)).padLeft(pad * width).size(width * columWidths[5], Globals.BAR_HEIGHT);

            head.add(new SchnopsnContainer()).expand();

            n.addActor(gameDelegate.getAssetManager().getBoxRect(n.getWidth(), n.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * Missing numeric fields read as 0 through optLong, and the rank is parsed as a double and
         * truncated. The team is looked up in the receiver's team map by teamID; when it is
         * absent, tid stays 0, the image is given null, and the row is never green.
         */
        private SchnopsnActor getStandingCell(final JSONObject item) {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth() - padElement, 135);

            Table head = new Table();
            head.setSize(n.getWidth(), Globals.BAR_HEIGHT);
            float width = head.getWidth();

            Long teamID = item.optLong("teamID");
            long bpl = item.optLong("bummerlsplayed");
            long bwon = item.optLong("bummerlswon");
            Long rank = (long) (item.has("rank") ? Double.parseDouble(item.optString("rank")) : 0);
            Long score = item.optLong("score");
            long scoreminus = item.optLong("scoreminus");
            Long scoreplus = item.optLong("scoreplus");
            Long wonschneider = item.optLong("wonschneider");

            final Team t = MessageReceiver.getInstance().getTeams().get(teamID);
            TeamImage image = new TeamImage(gameDelegate, 100, 100, teamImageListener);
            image.setNameLimit(24);

            Long tid = 0L;
            if(t != null)
                tid = t.getId();
            Color highlightCol = Color.WHITE;
            if (MessageReceiver.getInstance().getCurrentTeam() != null && tid.equals(MessageReceiver.getInstance().getCurrentTeam().getId())) {
                highlightCol = Color.GREEN;
            }

            image.initNameLabelMedium(highlightCol);
            image.update(t);

            head.add(getAssetManager().getAlignLabel(String.valueOf(rank), Align.left, Globals.F_SMALL, highlightCol)).padLeft(pad * width).align(Align.left).width(columWidths[0] * width).fill();
            head.add(image).padLeft(pad * width).align(Align.right).width(0.05f * width).fill();
            // The name label fills the team column minus the 5 percent image and one pad.
            head.add(image.getLabel()).padLeft(pad * width).align(Align.left).width((columWidths[1] - 0.05f - pad) * width).fill();
            head.add(getAssetManager().getAlignLabel(String.valueOf(score), Align.center, Globals.F_SMALL, highlightCol)).padLeft(pad * width).align(Align.left).width(columWidths[2] * width).fill();
            head.add(getAssetManager().getAlignLabel(SchnopsnUtils.ratioString(bpl, bwon), Align.center, Globals.F_SMALL, highlightCol)).padLeft(pad * width).align(Align.left).width(columWidths[3] * width).fill();
            head.add(getAssetManager().getAlignLabel(String.valueOf(wonschneider), Align.center, Globals.F_SMALL, highlightCol)).padLeft(pad * width).align(Align.left).width(columWidths[4] * width).fill();
            head.add(getAssetManager().getAlignLabel(scoreplus + ":" + scoreminus, Align.center, Globals.F_SMALL, highlightCol)).padLeft(pad * width).align(Align.left).width(width * columWidths[5]).fill();
            head.add(new SchnopsnContainer()).expand();

            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            n.addActor(getAssetManager().getBoxRect(n.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));

            return n;
        }

        /**
         * With no own league and no choice yet, the first league is chosen. When standings were
         * never loaded and no league was chosen, the own league's ranking is fetched and its level
         * minus one becomes the index, so level 2 selects the second button. Otherwise the ranking
         * of the selected league is fetched.
         */
        @Override
        public void updateContent() {
            standingsTable.clear();
            SchnopsnLog.v("Updating Standings Table");
            if (season != null) {
                SchnopsnLog.v("Have a season");
                if (season.getMyLeague() == null && selectedLeague == -1)
                    selectedLeague = 0;

                if (standings == null && selectedLeague == -1) {
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getMyLeague().getTournamentID(), season.getMyLeague().getId());
                    selectedLeague = season.getMyLeague().getLevel() - 1;
                } else {
                    standings = FluidDataManager.getInstance().getLeagueRanking(season.getLeagues().get(selectedLeague).getTournamentID(), season.getLeagues().get(selectedLeague).getId());
                }


                setLeagueBtn();
                SchnopsnLog.v("Standings gotten " + standings.length());
                // Each ranking object becomes one row, in the array's order.
                for (int i = 0; i < standings.length(); i++) {
                    standingsTable.row();
                    standingsTable.add(getStandingCell(standings.getJSONObject(i)));
                }
            } else {
                SchnopsnLog.v("Do not have a League yet!");
            }
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "standings";
        }

        @Override
        public void refreshContent() {
        }
    }

    /**
     * Credit history tab: a header with the title, the team balance and a deposit button that
     * opens the credits box, above a table of dated transactions.
     */
    class historyTabContent extends SchnopsnActor implements tabContent {
        /**
         * Fractions for date, player, comment, amount and balance, each with a 1.5 percent left
         * pad.
         */
        float[] columWidths = new float[]{0.13f, 0.2f, 0.39f, 0.09f, 0.12f};
        SchnopsnLabel balancelabel;
        private final Stack statusBar;
        private final Table historyTable;
        private final SchnopsnScrollPane scrollPane;

        public historyTabContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            SchnopsnLabel label = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            label.setText(TranslationManager.translate("lblFundsHistory"));
            label.setAlignment(Align.left);

            Table table = new Table();
            table.add(label).padLeft(padElement / 2);
            table.add(new SchnopsnContainer()).expand();
            Button btTranser = getAssetManager().getButton("png/ui/Einzahlen_up", "png/ui/Einzahlen_down");

            btTranser.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    creditsBox.fadeIn();
                }
            });

            // The balance is read from the team during construction, so team must be set;
            // updateContent rewrites the label each time the tab is focused.
            Actor balanceBox = getBalanceView(String.valueOf(team.getBalance()));
            table.add(balanceBox).align(Align.right);
            table.add(btTranser).align(Align.right).padRight(padElement / 2).expand().width(btTranser.getWidth() * 0.75f).height(btTranser.getHeight() * 0.75f);

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image boxImage = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_WHITE);
            boxImage.setSize(getWidth(), getHeight());
            statusBar.add(boxImage);

            statusBar.add(table);

            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            historyTable = new Table();
            scrollPane = new SchnopsnScrollPane(null);
            scrollPane.setSize(getWidth(), getHeight() - statusBar.getHeight());
            scrollPane.setActor(historyTable);
            scrollPane.setPosition(0, 0);

            alignToTop(statusBar, scrollPane, 0);
            alignToTop(statusBar, historyTable, 0);
            historyTable.align(Align.top);

            addActor(scrollPane);
        }

        /**
         * Stores the label in balancelabel for later updates. The field image is doubled, the bank
         * icon is scaled to 75 percent and centered on the field image's right edge, and the
         * number is right-aligned just left of the icon.
         */
        protected SchnopsnActor getBalanceView(String value) {
            SchnopsnActor actor = new SchnopsnActor(gameDelegate);

            Image imgLabel = getAssetManager().getImage("png/ui/teamMenue_ValueFieldB");
            Image imgBank = getAssetManager().getImage("png/ui/teamMenue_ValueFieldBank");
            imgLabel.setSize(imgLabel.getWidth() * 2, imgLabel.getHeight() * 2);
            imgBank.setSize(imgBank.getWidth() * 0.75f, imgBank.getHeight() * 0.75f);

            balancelabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
            balancelabel.setText(value);
            balancelabel.setWrap(false);

            imgLabel.setPosition(0, 0, Align.left);
            imgBank.setPosition(imgLabel.getWidth() - imgBank.getWidth() / 2, 0, Align.left);

            balancelabel.setPosition(imgLabel.getWidth() - imgBank.getWidth(), 0, Align.right);

            actor.addActor(imgLabel);
            actor.addActor(balancelabel);
            actor.addActor(imgBank);

            return actor;
        }

        @Override
        public void updateContent() {
            balancelabel.setText(String.valueOf(team.getBalance()));

            // Rows are rebuilt only when the history has entries; an empty history leaves the
            // previous rows in place and only logs.
            if (team.getCredithistory().size() > 0) {
                historyTable.clear();
                historyTable.add(getHistoryTitle());
                historyTable.row();
                if (team != null) {
                    for (TeamCreditHistory history : team.getCredithistory()) {
                        historyTable.add(getHistoryCell(history));
                        historyTable.row();
                    }
                }
            } else {
                SchnopsnLog.i("Empty Credits History?");
            }
        }

        protected SchnopsnActor getHistoryTitle() {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth(), 75);

            Table head = new Table();
            head.setSize(n.getWidth() - padElement, Globals.BAR_HEIGHT);
            float width = head.getWidth();

            head.padLeft(padElement / 2);

            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[0] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPlayer"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[1] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtComment"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[2] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtAmount"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[3] * width).fill();
            head.add(getAssetManager().getAlignLabel(TranslationManager.translate("balance"), Align.left, Globals.F_VERY_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(width * columWidths[4]).fill();
            head.add(new SchnopsnContainer()).expand();
            n.addActor(gameDelegate.getAssetManager().getBoxRect(n.getWidth(), n.getHeight(), Globals.C_TRANSPARENT_MEDIUM));
            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * Formatters are built per row; each timestamp appears as day.month.year over
         * hour:minute:second.
         */
        private SchnopsnActor getHistoryCell(final TeamCreditHistory item) {
            DateFormat ourDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            DateFormat ourTimeFormat = new SimpleDateFormat("HH:mm:ss");

            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth() - padElement, 135);

            Table head = new Table();
            head.setSize(n.getWidth(), Globals.BAR_HEIGHT);
            float width = head.getWidth();

            // date and time on two lines
            Cell c = head.add(getAssetManager().getVerySmallAlignLabel(ourDateFormat.format(item.getTimestamp()) + "\n" + ourTimeFormat.format(item.getTimestamp()), Align.left));
            c.padLeft(0.015f * width).align(Align.left).width(columWidths[0] * width).fill();
            head.add(getAssetManager().getAlignLabel(item.getUsername(), Align.left, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[1] * width).fill();
            head.add(getAssetManager().getVerySmallAlignLabel(item.getComment(), Align.left)).padLeft(0.015f * width).align(Align.left).width(columWidths[2] * width).fill();
            head.add(getAssetManager().getAlignLabel(item.getAmount().toString(), Align.left, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(columWidths[3] * width).fill();
            head.add(getAssetManager().getAlignLabel(item.getBalance().toString(), Align.left, Globals.F_SMALL_SHADOW)).padLeft(0.015f * width).align(Align.left).width(width * columWidths[4]).fill();


            head.add(new SchnopsnContainer()).expand();

            n.addActor(head);

            head.setPosition(0, n.getHeight() / 2, Align.left);


            n.addActor(getAssetManager().getBoxRect(n.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));
            return n;
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "history";
        }

        @Override
        public void refreshContent() {
        }

    }

    /**
     * Chat tab: team messages and team history events merged by time, an optional pinned message
     * over the heading, and a text field that sends new messages.
     */
    class chatTabContent extends SchnopsnActor implements tabContent {
        SchnopsnContainer topCont = new SchnopsnContainer();
        SchnopsnContainer cnt = null;
        /**
         * Sum of the row heights from the last render, used to scroll to the newest row.
         */
        private long maxHeight;
        /**
         * Sorted by timestamp, so iteration runs oldest first; two entries with an equal Date
         * replace each other.
         */
        public TreeMap<Date, Object> chatBuffer;
        private Table teamChatHeadingTable;
        private final Stack statusBar;
        private final SchnopsnTextfield schnopsnTextfield;
        private final Table chatTable;
        private final SchnopsnScrollPane scrollPane;

        /**
         * lastElevated is the latest message with an elevate status above 0. lastIsMe is the
         * player's latest own message and the one that can be pinned from its row.
         */
        TeamChat lastElevated = null;
        TeamChat lastIsMe = null;

        public chatTabContent(final GameDelegate gameDelegate) {
            super(gameDelegate);
            setSize(contentStack.getWidth(), contentStack.getHeight());

            chatBuffer = new TreeMap<Date, Object>();

            SchnopsnLabel label = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            label.setText(TranslationManager.translate("lblTeamChat"));
            label.setAlignment(Align.left);
            teamChatHeadingTable = new Table();
            teamChatHeadingTable.add(label).padLeft(padElement / 2);
            teamChatHeadingTable.add(topCont).expand();

            statusBar = new Stack();
            statusBar.setSize(getWidth(), 150);
            Image boxImage = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_WHITE);
            boxImage.setSize(getWidth(), getHeight());
            statusBar.add(boxImage);

            statusBar.add(teamChatHeadingTable);

            alignToTop(colorSpriteTop, statusBar, 0);
            statusBar.setX(0);

            addActor(statusBar);

            schnopsnTextfield = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("textTextfieldChat"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            schnopsnTextfield.setSize(getWidth(), 100);
            schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void typed() {

                }

                @Override
                public void done(boolean e) {

                }

                @Override
                public void clicked() {

                }

                @Override
                public void enter() {
                    final String chatMessage = schnopsnTextfield.getText().trim();

                    SchnopsnLog.i("SENDING CHAT MSG " + chatMessage + "...");

                    if (chatMessage.length() > 0) {
                        addNewChatRow(chatMessage);
                        schnopsnTextfield.closeKeyboard();
                    }
                }
            });
            schnopsnTextfield.setPad(0);
            schnopsnTextfield.setEnterClosePossible(false);
            schnopsnTextfield.setMoveActor(getParentMenuActor());
            addActor(schnopsnTextfield);

            chatTable = new Table();
            scrollPane = new SchnopsnScrollPane(null);
            scrollPane.setSize(getWidth(), getHeight() - (statusBar.getHeight() + schnopsnTextfield.getHeight()));
            scrollPane.setActor(chatTable);
            scrollPane.setPosition(0, schnopsnTextfield.getHeight());

            addActor(scrollPane);

            // Shows a pinned-style box reading "OK" until checkLastElevated replaces it with the
            // pinned message or clears it.
            setChatHeading("OK");
        }

        /**
         * Removes any previous pinned box. Non-null text is wrapped in a chat bubble over the
         * status bar and hides the plain heading; text taller than the bar shifts the box down, to
         * bar Y plus 160 minus the needed height. Example: a label 120 high needs 200 and lands at
         * bar Y - 40. Null restores the heading.
         */
        public void setChatHeading(String s) {
            if (cnt != null) {
                removeActor(cnt);
            }
            if (s != null) {
                SchnopsnLabel pinnedMessageLabel = getAssetManager().getSmallLabel(Globals.C_BLACK);
                pinnedMessageLabel.setText(s);
                pinnedMessageLabel.setWrap(true);
                pinnedMessageLabel.setAlignment(Align.bottom | Align.center);
                pinnedMessageLabel.setWidth(statusBar.getWidth() - 80);
                cnt = getLabelStack(pinnedMessageLabel, null, 40, statusBar.getWidth() - 80, Color.BLACK, -1.0f);
                addActor(cnt);
                float requiredHeight = pinnedMessageLabel.getPrefHeight() + 80;
                if (requiredHeight > statusBar.getHeight()) {
                    cnt.setPosition(0, statusBar.getY() + 160 - requiredHeight);
                } else {
                    cnt.setPosition(0, statusBar.getY());
                }
                teamChatHeadingTable.setVisible(false);
            } else {
                cnt = null;
                teamChatHeadingTable.setVisible(true);
            }
        }


        /**
         * The label sits inside a container offset by pad, and the nine-patch bubble behind it
         * measures width plus 2 pad by label height plus 2 pad. A positive height caps both the
         * label area and the bubble. An optional non-empty small label is placed just above the
         * bubble. Example: a label 60 high with pad 40 gives a bubble 140 high.
         */
        private SchnopsnContainer getLabelStack(SchnopsnLabel label, String small, float pad, float width, Color bgColor, float height) {
            SchnopsnContainer holder = new SchnopsnContainer();
            float chatHeight = label.getPrefHeight();
            float usedChatHeight = chatHeight;
            if (height > 0 && height < chatHeight) {
                usedChatHeight = height;
            }

            SchnopsnContainer container = new SchnopsnContainer();
            container.setSize(width, usedChatHeight);
            container.addActor(label);
            container.setPosition(pad, pad);
            holder.addActor(container);

            float containerHeight = label.getPrefHeight() + (pad * 2);
            if (height > 0 && height < containerHeight) {
                containerHeight = height;
            }
            if (small != null && small.length() > 0) {
                SchnopsnContainer containerSmall = new SchnopsnContainer();
                SchnopsnLabel smallLabel = getAssetManager().getMediumLabel(bgColor);
                smallLabel.setText(small);
                smallLabel.setWrap(false);
                smallLabel.setAlignment(Align.left);

                containerSmall.setSize(smallLabel.getPrefWidth(), smallLabel.getPrefHeight());
                containerSmall.setPosition(pad / 2, containerHeight);
                containerSmall.addActor(smallLabel);

                holder.addActor(containerSmall);
            }

            float containerWidth = width + (pad * 2);
            Image image = getAssetManager().getNinePatchImage("png/ui/chatbox_left", containerWidth, containerHeight, 50, 50, 50, 50);
            container = new SchnopsnContainer();
            container.setSize(containerWidth, containerHeight);

            container.addActor(image);

            holder.addActor(container);
            container.toBack();
            return holder;
        }

        /**
         * The bubble width is the message's single-line width plus 10, capped at 1500, so a
         * message 300 wide gets 310 and a 410 bubble. Own messages sit on the right with light
         * text and the time label to the upper right; others use getLabelStack on the left. The
         * row height is the wrapped label height plus 100.
         */
        private SchnopsnActor getChatRow(boolean fromMe, String message, String small, Color highlightCol, boolean isPinned) {
            SchnopsnActor n = new SchnopsnActor(gameDelegate);
            n.setSize(getWidth() - padElement, 10);

            Table ieCell = new Table();

            ieCell.setSize(n.getWidth(), 500);

            SchnopsnLabel tempLabel = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
            tempLabel.setWrap(false);
            tempLabel.setText(message);
            final float maxWidth = 1500;
            float chatWidth = maxWidth;
            if (tempLabel.getPrefWidth() < maxWidth) {
                chatWidth = tempLabel.getPrefWidth() + 10;
            }
            SchnopsnLabel label;
            if (fromMe) {
                ieCell.add(new SchnopsnContainer()).expand();
                label = getAssetManager().getMediumLabel(Globals.C_VERY_LIGHT);
                label.setText(message);
                label.setWrap(true);
                label.setAlignment(Align.bottomLeft);
                label.setWidth(chatWidth);

                SchnopsnContainer holder = new SchnopsnContainer();

                SchnopsnContainer container = new SchnopsnContainer();
                container.setSize(chatWidth, label.getPrefHeight());
                container.addActor(label);
                container.setPosition(50, 50);
                holder.addActor(container);

                SchnopsnContainer nameContainer = new SchnopsnContainer();
                SchnopsnLabel nameLabel = getAssetManager().getMediumLabel(highlightCol);
                nameLabel.setText(small);
                nameLabel.setWrap(false);
                nameLabel.setAlignment(Align.right);

                nameContainer.setSize(nameLabel.getPrefWidth(), nameLabel.getPrefHeight());
                nameContainer.setPosition(75 + chatWidth, label.getPrefHeight() + 100);
                nameContainer.addActor(nameLabel);

                holder.addActor(nameContainer);

                float containerWidth = chatWidth + 100;
                Image image = getAssetManager().getNinePatchImage("png/ui/chatbox_right", containerWidth, label.getPrefHeight() + 100, 50, 50, 50, 50);
                container = new SchnopsnContainer();
                container.setSize(containerWidth, label.getPrefHeight() + 100);
                container.addActor(image);



                holder.addActor(container);
                container.toBack();


                if (isPinned) {
                    Button pin = getAssetManager().getButton("png/ui/meld_up", "png/ui/meld_down");
                    holder.addActor(pin);
                    pin.setWidth(pin.getWidth() / 2);
                    pin.setHeight(pin.getHeight() / 2);
                    pin.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // Pinning always targets lastIsMe, not the row's own message, and is
                            // skipped while that message has no server id yet.
                            if (lastIsMe != null && lastIsMe.getId() != null)
                                MessageManager.getInstance().sendTeamElevate(lastIsMe.getId(), 1);
                        }
                    });
                }
                ieCell.add(holder).align(Align.right).width(containerWidth).height(label.getPrefHeight() + 100);
            } else {
                label = getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
                label.setText(message);
                label.setWrap(true);
                label.setAlignment(Align.bottomRight);
                label.setWidth(chatWidth);

                ieCell.add(getLabelStack(label, small, 50, chatWidth, highlightCol, -1.0f)).align(Align.left).width(chatWidth + 100).height(label.getPrefHeight() + 100);
                ieCell.add(new SchnopsnContainer()).expand();
            }

            n.addActor(ieCell);
            n.setHeight(label.getPrefHeight() + 100);
            ieCell.setHeight(label.getPrefHeight() + 100);
            ieCell.setPosition(0, n.getHeight() / 2, Align.left);

            return n;
        }

        /**
         * Updates the buffer and the pinned heading without rebuilding the rows, for the lighter
         * 770 event.
         */
        @Override
        public void refreshContent() {
            bufferFromData();
            checkLastElevated();
        }

        /**
         * Chat messages go in first and history events second, so a history event with exactly the
         * same timestamp replaces a chat message.
         */
        public void bufferFromData() {
            if (chatBuffer != null)
                chatBuffer.clear();

            if (team != null && team.getChat() != null) {
                for (TeamChat m : team.getChat()) {
                    chatBuffer.put(m.getTimestamp(), m);
                }
            }

            if (team != null && team.getHistory() != null) {
                for (TeamHistory h : team.getHistory()) {
                    chatBuffer.put(h.getTimestamp(), h);
                }
            }
        }

        @Override
        public void updateContent() {
            bufferFromData();
            displayChatBuffer();
        }

        /**
         * Scans oldest to newest, so the last match wins for both fields. lastIsMe is not cleared
         * first and keeps its earlier value when no own message is found. Only status 1 becomes
         * the heading, and when the pinned message is the own latest, lastIsMe is cleared so that
         * row shows no pin button.
         */
        private void checkLastElevated() {
            lastElevated = null;
            for (Object o : chatBuffer.values()) {
                if (o.getClass() == TeamChat.class) {
                    final TeamChat chatMessage = (TeamChat) o;
                    if (chatMessage.getUser().equals(MessageReceiver.getInstance().getMyUser().getId())) {
                        lastIsMe = chatMessage;
                    }
                    if (chatMessage.getElevateStatus() > 0) {
                        lastElevated = chatMessage;
                    }
                }
            }
            String message = null;
            if (lastElevated != null && lastElevated.getElevateStatus() == 1) {
                SchnopsnLog.v("Pinned Message is " + lastElevated.getMessage());
                message = lastElevated.getMessage();
                if (lastIsMe != null && Objects.equals(lastIsMe.getId(), lastElevated.getId())) {
                    lastIsMe = null;
                }
            }
            setChatHeading(message);
        }

        /**
         * Builds the rows in time order. Consecutive messages from one user drop the name line and
         * use a -40 top pad to tighten the group, and a history event resets lastUser so the next
         * message shows its name again.
         */
        private void displayChatBuffer() {
            maxHeight = 0L;
            chatTable.clear();

            DateFormat sdfTime = new SimpleDateFormat("HH:mm");
            DateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            DateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");

            checkLastElevated();
            String lastDay = "";
            long lastUser = 0L;
            for (Object o : chatBuffer.values()) {

                if (o.getClass() == TeamChat.class) {
                    final TeamChat chatMessage = (TeamChat) o;
                    final boolean fromMe = chatMessage.getUser().equals(MessageReceiver.getInstance().getMyUser().getId());
                    String small = (MessageReceiver.getInstance().getUserInfo(chatMessage.getUser()).getName() + "  " + sdfTime.format(chatMessage.getTimestamp()));
                    float pad = 25;
                    if (fromMe) {
                        small = (sdfTime.format(chatMessage.getTimestamp()));
                    }
                    // A date header is added whenever the date differs from the previous chat
                    // message's date.
                    if (!sdfDate.format(chatMessage.getTimestamp()).equals(lastDay)) {
                        lastDay = sdfDate.format(chatMessage.getTimestamp());
                        SchnopsnActor title = getTextTitle(sdfDate.format(chatMessage.getTimestamp()), false);
                        maxHeight += title.getHeight();
                        chatTable.add(title);
                        chatTable.row();
                    }

                    if (chatMessage.getUser() == lastUser) {
                        small = "";
                        pad = -40;
                    }
                    lastUser = chatMessage.getUser();

                    Color highlightCol = Color.WHITE;
                    boolean isPinned = false;
                    // A pin button is offered only to an admin, and only on the row holding
                    // lastIsMe; because both come from the same buffer entry, their timestamps are
                    // the same Date object.
                    if (fromMe && currentUserAdmin()) {
                        if (lastIsMe != null && lastIsMe.getTimestamp() == chatMessage.getTimestamp()) {
                            isPinned = true;
                        }
                    }

                    final SchnopsnActor n = getChatRow(fromMe, chatMessage.getMessage(), small, highlightCol, isPinned);

                    maxHeight += n.getHeight();
                    chatTable.add(n).align(Align.bottom).padTop(pad);
                    chatTable.row();
                } else if (o.getClass() == TeamHistory.class) {
                    final TeamHistory history = (TeamHistory) o;
                    SchnopsnActor title = getTextTitle(sdfDateTime.format(history.getTimestamp()) + "  " + MessageReceiver.getInstance().getUserInfo(history.getUser()).getName() + " " + history.getInfo(),
                            false);
                    maxHeight += (long) title.getHeight();
                    chatTable.add(title);
                    chatTable.row();
                    lastUser = 0;
                }
            }

            // Subtracts the visible height so the scroll target is the bottom of the content,
            // showing the newest row.
            maxHeight -= scrollPane.getHeight();
            scrollPane.scrollY(maxHeight);
            scrollPane.updateVisualScroll();
        }

        /**
         * Adds the message to the buffer before sending it, so it shows at once with the current
         * time. The next updateContent rebuilds the buffer from team data, which drops this local
         * entry unless the team's chat already contains the message.
         */
        private void addNewChatRow(String chatMessage) {
            TeamChat chatNew = new TeamChat(null);

            chatNew.setUser(MessageReceiver.getInstance().getMyUser().getId());
            chatNew.setTimestamp(Calendar.getInstance().getTime());
            chatNew.setTeamID(team.getId());
            chatNew.setMessage(chatMessage);

            chatBuffer.put(chatNew.getTimestamp(), chatNew);

            MessageManager.getInstance().sendTeamChat(chatMessage);

            displayChatBuffer();
        }

        @Override
        public SchnopsnActor getActor() {
            return this;
        }

        @Override
        public String getId() {
            return "chat";
        }
    }

    /**
     * Deposit dialog: a digits-only amount field, quick-add buttons, an optional message, and
     * previews of the player's and the team's balances after the transfer. Confirming sends the
     * amount when it is between 1 and the player's credits.
     */
    static class CreditsBox extends Box {

        private Team team;
        SchnopsnTextfield amountTextField;
        private SchnopsnLabel teamBalance;
        private SchnopsnLabel teamBalanceNew;
        private SchnopsnLabel myBalance;
        private SchnopsnLabel myBalanceNew;

        /**
         * Every opening re-reads the team and the player, resets the field to the default amount
         * and refreshes both previews.
         */
        @Override
        public void fadeIn() {
            super.fadeIn();

            team = MessageReceiver.getInstance().getCurrentTeam();
            XMPPUser user = MessageReceiver.getInstance().getMyUser();

            Long amount = getDefaultAmount(user.getCredits());

            amountTextField.setText(String.valueOf(amount));
            setBalances((int) user.getCredits() - amount.intValue(), team.getBalance().intValue() + amount.intValue());
        }

        public CreditsBox(final GameDelegate gameDelegate) {
            super(gameDelegate, 950, 1000, Globals.BOX_ROUND);

            addCancel();

            // Clamps typed amounts. An amount at or above the player's credits is replaced by the
            // credits and previews the player at 0; example: credits 250 and typed 300 give 250
            // and the team balance plus 250. An empty field previews the unchanged balances.
            SchnopsnTextFieldListener numberFieldListener = new SchnopsnTextFieldListener() {
                @Override
                public void typed() {
                    final XMPPUser user = MessageReceiver.getInstance().getMyUser();
                    long myCredits = user.getCredits();


                    if (!amountTextField.isEmptyText()) {
                        long currentAmount = Long.parseLong(amountTextField.getText());

                        if (currentAmount >= myCredits) {
                            //Set Remaining Credits
                            amountTextField.setText(String.valueOf(myCredits));
                            setBalances(0, Math.round(team.getBalance() + myCredits));
                        } else {
                            setBalances((int) (myCredits - currentAmount), (int) (team.getBalance() + currentAmount));
                        }
                    } else {
                        setBalances((int) (myCredits), Math.round(team.getBalance()));
                    }
                }

                @Override
                public void done(boolean e) {
                }

                @Override
                public void clicked() {

                }

                @Override
                public void enter() {

                }
            };
            team = MessageReceiver.getInstance().getCurrentTeam();
            Image imgMyAcc = getAssetManager().getImage("png/ui/TeamKonto03");
            imgMyAcc.setSize(imgMyAcc.getWidth()*0.4f, imgMyAcc.getHeight()*0.4f);
            Image imgTeamAcc = getAssetManager().getImage("png/ui/TeamKonto02");
            imgTeamAcc.setSize(imgTeamAcc.getWidth()*0.4f, imgTeamAcc.getHeight()*0.4f);

            Image creditIcon = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
            creditIcon.setSize(creditIcon.getWidth()*0.2f, creditIcon.getHeight()*0.2f);

            Image creditTeam = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
            creditTeam.setSize(creditTeam.getWidth()*0.2f, creditTeam.getHeight()*0.2f);

            SchnopsnLabel titleLabel = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
            titleLabel.setWidth(getWidth());
            titleLabel.setText(TranslationManager.translate("titleDepositCredits"));

            teamBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
            teamBalance.setText(Globals.getSuffixNum(team.getBalance(), 5));

            teamBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_GREEN);

            final XMPPUser user = MessageReceiver.getInstance().getMyUser();

            myBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
            myBalance.setText(Globals.getSuffixNum(user.getCredits(), 5));

            myBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_RED);

            Button btYes = getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
            final Button btNo = getAssetManager().getButton("png/ui/button_no_up", "png/ui/button_no_down");

            Table bottomTable = new Table();
            bottomTable.add(btNo).pad(60);
            bottomTable.add(btYes).pad(60);

            amountTextField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            amountTextField.setSize(650, 100);
            amountTextField.setAlignment(Align.center);
            amountTextField.setMoveActor(this);

            // Digits only, so the parseLong calls in the listeners never see signs or letters.
            final CalTextField.TextFieldFilter.DigitsOnlyFilter digitsOnlyFilter = new CalTextField.TextFieldFilter.DigitsOnlyFilter();
            amountTextField.setTextFieldFilter(digitsOnlyFilter);

            Long amount = getDefaultAmount(user.getCredits());
            amountTextField.setText(String.valueOf(amount));
            // Initial previews: the player loses the default amount and the team gains it.
            setBalances((int) (user.getCredits() - amount), (int) (team.getBalance() + amount));

            final SchnopsnTextfield messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtCreditsMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            messageTextField.setSize(650, 100);

            amountTextField.setMoveActor(this);


            amountTextField.setSchnopsnTextFieldListener(numberFieldListener);

            SchnopsnTextButton btPlus10 = getAssetManager().getSmallTextButton("+10", "png/ui/button_11_up", "png/ui/button_11_down");
            SchnopsnTextButton btPlus100 = getAssetManager().getSmallTextButton("+100", "png/ui/button_11_up", "png/ui/button_11_down");
            SchnopsnTextButton btPlus1K = getAssetManager().getSmallTextButton("+1K", "png/ui/button_11_up", "png/ui/button_11_down");
            SchnopsnTextButton btPlus5K = getAssetManager().getSmallTextButton("+5K", "png/ui/button_11_up", "png/ui/button_11_down");

            Table plusButtonTable = new Table();
            plusButtonTable.add(btPlus10).pad(10).size(150);
            plusButtonTable.add(btPlus100).pad(10).size(150);
            plusButtonTable.add(btPlus1K).pad(10).size(150);
            plusButtonTable.add(btPlus5K).pad(10).size(150);

            // An empty field counts as 0, so nothing is sent; any amount from 1 to the player's
            // credits is sent with the message text and the box closes.
            btYes.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    long currentAmount = 0;
                    if (!amountTextField.isEmptyText())
                        currentAmount = Long.parseLong(amountTextField.getText());
                    SchnopsnLog.i(String.valueOf(currentAmount));


                    if (currentAmount <= user.getCredits() && currentAmount > 0) {
                        MessageManager.getInstance().sendTeamAddFunds(currentAmount, messageTextField.getText());
                        fadeOut();
                    }
                }
            });
            btNo.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    fadeOut();
                }
            });

            // Maps each increment to its button; every entry gets its own listener, so the map's
            // iteration order does not matter.
            HashMap<Integer,Button> listMap = new HashMap<Integer, Button>();
            listMap.put(10, btPlus10);
            listMap.put(100, btPlus100);
            listMap.put(1000, btPlus1K);
            listMap.put(5000, btPlus5K);

            for (Map.Entry<Integer, Button> entry : listMap.entrySet()) {
                entry.getValue().addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        super.clicked(event, x, y);

                        int value = entry.getKey();
                        // Reads the previewed balances back from the labels, turning "K" into
                        // "000", so "12K" becomes 12000. The increment applies only when the
                        // player's previewed balance still covers it, and then both previews move
                        // by the increment.
                        int balance = Integer.parseInt(String.valueOf(myBalanceNew.getText().replace("K", "000")));
                        long calc = calcPlusAmount(amountTextField, value);

                        SchnopsnLog.v("amount is " + amountTextField.getText() + " val is " + value + " calc is " + calc + " user credits is " + balance);


                        if (balance >= value) {
                            amountTextField.setText((String.valueOf(calc)));
                            int teamCredits = Integer.parseInt(String.valueOf(teamBalanceNew.getText().replace("K", "000")));
                            setBalances(balance - value, teamCredits + value);
                        }

                    }
                });
            }

            // Two groups of width 325 hold the account images, captions, credit icons and the
            // current and new balances.
            Group myAccount = new Group();
            myAccount.setWidth(325);
            myAccount.setTransform(false);

            SchnopsnLabel myCreditLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
            myCreditLabel.setWidth(myAccount.getWidth());
            myCreditLabel.setText(TranslationManager.translate("txtMyCredits"));

            imgMyAcc.setPosition(myAccount.getWidth() / 2 - imgMyAcc.getWidth() / 2, 0);
            myCreditLabel.setPosition(myAccount.getWidth() / 2 - myCreditLabel.getWidth() / 2, imgMyAcc.getY() - 50);
            creditIcon.setPosition(myAccount.getWidth() / 2 - creditIcon.getWidth() / 2, myCreditLabel.getY() - 75);
            // The current balance sits left of the icon by 15 units per character and the new one
            // right of it by 14 units per character; these offsets are computed once, from the
            // text lengths at construction.
            myBalance.setPosition(creditIcon.getX() - myBalance.getText().length() * 15, myCreditLabel.getY() - 50);
            myBalanceNew.setPosition(creditIcon.getX() + creditIcon.getWidth() + myBalanceNew.getText().length() * 14, myCreditLabel.getY() - 50);

            myAccount.addActor(imgMyAcc);
            myAccount.addActor(myCreditLabel);
            myAccount.addActor(myBalance);
            myAccount.addActor(creditIcon);
            myAccount.addActor(myBalanceNew);

            Group teamAccount = new Group();
            teamAccount.setWidth(325);
            teamAccount.setTransform(false);

            SchnopsnLabel teamCreditLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
            teamCreditLabel.setWidth(myAccount.getWidth());
            teamCreditLabel.setText(TranslationManager.translate("lblFundsAccount"));

            imgTeamAcc.setPosition(teamAccount.getWidth() / 2 - imgTeamAcc.getWidth() / 2, 0);
            teamCreditLabel.setPosition(teamAccount.getWidth() / 2 - teamCreditLabel.getWidth() / 2, imgTeamAcc.getY() - 50);
            creditTeam.setPosition(teamAccount.getWidth() / 2 - creditTeam.getWidth() / 2, teamCreditLabel.getY() - 75);
            teamBalance.setPosition(creditTeam.getX() - teamBalance.getText().length() * 15, teamCreditLabel.getY() - 50);
            teamBalanceNew.setPosition(creditTeam.getX() + creditTeam.getWidth() + teamBalanceNew.getText().length() * 14, teamCreditLabel.getY() - 50);

            teamAccount.addActor(imgTeamAcc);
            teamAccount.addActor(teamCreditLabel);
            teamAccount.addActor(teamBalance);
            teamAccount.addActor(creditTeam);
            teamAccount.addActor(teamBalanceNew);

            // Elements stack downward from 100 below the top, each placed under the previous one
            // with gaps of 50, 100 or 200.
            titleLabel.setPosition(this.getWidthH() - titleLabel.getWidth() / 2, this.getHeight() - 100);
            amountTextField.setPosition(this.getWidthH() - amountTextField.getWidth() / 2, titleLabel.getY() - amountTextField.getHeight() - 50);
            plusButtonTable.setPosition(this.getWidthH() - plusButtonTable.getWidth() / 2, amountTextField.getY() - plusButtonTable.getHeight() - 100);
            messageTextField.setPosition(this.getWidthH() - messageTextField.getWidth() / 2, plusButtonTable.getY() - messageTextField.getHeight() - 100);
            myAccount.setPosition(100, messageTextField.getY() - myAccount.getHeight() - 100);
            teamAccount.setPosition(this.getWidth() - teamAccount.getWidth() - 100, messageTextField.getY() - teamAccount.getHeight() - 100);

            bottomTable.setPosition(this.getWidthH() - bottomTable.getWidth() / 2, myAccount.getY() - bottomTable.getHeight() - 200);

            addActor(titleLabel);
            addActor(amountTextField);
            addActor(plusButtonTable);
            addActor(messageTextField);
            addActor(myAccount);
            addActor(teamAccount);
            addActor(bottomTable);

        }

        /**
         * Both previews are formatted through getSuffixNum with 5 as its second argument; the plus
         * buttons rely on undoing its "K" when they parse the labels back.
         */
        void setBalances(int my, int team) {
            myBalanceNew.setText(Globals.getSuffixNum(my, 5));
            teamBalanceNew.setText(Globals.getSuffixNum(team, 5));

        }


        /**
         * Adds the increment to the field's current number, with an empty field counting as 0;
         * example: "90" with +10 gives 100.
         */
        long calcPlusAmount(SchnopsnTextfield field, int value) {
            long amount = 0;
            if(!field.isEmptyText())
                amount = Long.parseLong(field.getText());
            return amount + value;
        }

        /**
         * Picks the largest of 10, 100 and 1000 that lies strictly below the credits, or 0
         * otherwise. Examples: 5 or 10 give 0, 11 gives 10, 500 gives 100 and 1001 gives 1000.
         */
        Long getDefaultAmount(Long credits){
            Long amount = 0L;
            if (credits > 10)
                amount = 10L;
            if (credits > 100)
                amount = 100L;
            if (credits > 1000)
                amount = 1000L;
            return amount;
        }
    }
}
