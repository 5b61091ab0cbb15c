/*
 * Shows a player's profile panel: a header with the picture, Elo, fairness, age, badges and action
 * buttons, and six tabbed tables for info, ratings, game history, games against me, credit history
 * and tournaments. fadeIn resets the shared state, fills the header at once from the passed user
 * and requests full details. Replies reach the action receiver registered in the constructor,
 * which sets loading flags and, once details (and, on one's own profile, the credit history) are
 * in, rebuilds the tables in setUpTable. The loadUser and queueUser fields and the lastUsers stack
 * let the back button return to earlier profiles, and fadeOut clears them.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserStats;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.data.XMPPUserDetails;
import com.galmemex.schnopsn.communication.data.XMPPUserRating;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnAssetManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Members used here but not declared, such as exit, tabBar, bg, padElement, defaultListener,
 * updateTable, arrangeButtons, layoutTable and the align and fade helpers, come from Info or its
 * ancestors.
 */
public class ProfileInfo extends Info {

    /**
     * Confirmation dialog for removing the profile picture, opened only from the chooser's delete
     * action and centered on the panel.
     */
    private final YesNoBox deleteImageBox;
    /**
     * One-button message box, centered and added near the end so it draws over most of the panel.
     */
    private final YesBox yesBox;

    /**
     * Picker for a new profile picture; it opens only when one's own header image is tapped on a
     * non-desktop device while the panel was not opened online.
     */
    private final ProfileImageChooserBox profileImageChooserBox;

    /**
     * Large header image of the shown player, 300 units wide, with its name label above it.
     */
    private final ProfileImage profileImage;
    /**
     * Value labels placed right of their titles: elo is filled from the basic user in fadeIn,
     * fairness only once full details arrive, age from the birthdate.
     */
    private final SchnopsnLabel elo;
    private final SchnopsnLabel fairness;
    private final SchnopsnLabel age;
    /**
     * The bOnline value passed to the last fadeIn; when set it disables image editing, leaves out
     * replay buttons in stats rows and skips the idle ad on exit.
     */
    private boolean bOnline;
    /**
     * Loading flags cleared by fadeIn: history is set by reaction 250, info by reaction 80 when
     * the cached user has details with both dates; the receiver builds the tables only after
     * these.
     */
    private boolean isLoadedHistory;
    private boolean isLoadedInfo;

    /**
     * The profile currently shown; fadeIn pushes it onto lastUsers before another profile opens
     * over it, and the rating widgets send their rating for its id.
     */
    private XMPPUser queueUser = null;
    /**
     * The user whose cached record is read by the receiver, setUpTable and the button listeners;
     * once setup runs it is replaced by the full cached record.
     */
    private XMPPUser loadUser = null;

    /**
     * True when the shown profile is the logged-in player, decided in fadeIn by comparing ids with
     * MessageReceiver's own user.
     */
    private boolean isMe;
    /**
     * Set through setBummerl; it keeps the credit button hidden and, together with an empty
     * lastUsers stack, picks which friend and unfriend messages are sent.
     */
    private boolean isBummerl = false;

    /**
     * Assigned by getRatingElement when it builds the editable row, so they all point into
     * myRatingElement and are only usable after the constructor has created it.
     */
    private SchnopsnLabel myRatingDate;
    private SchnopsnLabel myRatingTime;
    private Rating userRating;
    private SchnopsnTextfield userTextRating;
    /**
     * Last comment saved for one's own rating; restored into the text field when editing ends with
     * an incorrect string.
     */
    private String myDefaultRating = "";

    /**
     * Shown by setUpTable only on one's own profile; opens the settings screen.
     */
    private final Button settingsButton;

    /**
     * Tab buttons kept as fields so setUpTable can hide a tab whose table would have nothing to
     * show.
     */
    private final Button ratingButton;
    private final Button statButton;

    private final Button meStatButton;
    private final Button historyButton;
    private final Button tournamentButton;

    /**
     * Action buttons for another player's profile; ignore and unignore share one spot, friend and
     * unfriend another, and setUpButtons shows at most one of each pair.
     */
    private final Button report;
    private final Button ignore;
    private final Button unignore;
    private final Button unfriend;
    private final Button friend;
    private final Button website;
    private final Button mail;
    private final CreditButton creditButton;

    /**
     * Stack of earlier profiles for the back button: pushed when one profile opens over another,
     * popped from the end by back, emptied by fadeOut.
     */
    private final LinkedList<XMPPUser> lastUsers;
    private final Button back;

    /**
     * Header badges filled by updateBasicInfo; status is refreshed by setUpTable and by reaction
     * 20.
     */
    private final Badge gender;
    private final Badge flag;
    private final Badge os;
    private final Rating rating;
    private final Badge status;
    private final SchnopsnLabel statusLabel;

    /**
     * Remaining premium days, shown only on one's own profile when the count is zero or more.
     */
    private final SchnopsnLabel premiumText;

    /**
     * Tab contents: infoTable's rows are built once and only their values change, while the other
     * five are emptied by clearTable and refilled by setUpTable.
     */
    private final Table infoTable;
    private final Table historyTable;
    private final Table statsTable;
    private final Table tournamentTable;

    /**
     * Achievements and the world rank award at the top right; worldRank hides when the user's rank
     * is 0.
     */
    private final AchievementSet achievementSet;
    private final Award worldRank;
    /**
     * Team crest that opens the team profile on click; hidden unless the user has a positive team
     * id and the team is known.
     */
    private TeamImage teamImage;

    private final Table ratingTable;

    /**
     * Editable row for one's own rating of this player, built once in the constructor, re-added to
     * ratingTable on each setup where rating is allowed, and disposed by disposeActor.
     */
    private final SchnopsnActor myRatingElement;
    /**
     * meStatBalance is one summary actor whose labels setupMeStatBalance rewrites by child index.
     */
    private final Table meStatsTable;

    private final SchnopsnActor meStatBalance;

    /**
     * Set once the receiver has built the tables for the current profile, so later reactions do
     * not rebuild them; fadeIn clears it.
     */
    private boolean isSetup;

    /**
     * Report dialog, given each opened user in fadeIn; the report button hides itself when it
     * opens the box.
     */
    private final ReportPlayerBox reportPlayer;
    /**
     * Own credit count, visible only on one's own profile.
     */
    CreditLabel creditLabel;

    /**
     * Builds every header actor, button, tab and table once, wires their listeners and registers
     * one MessageReceiver action receiver; the same panel is then reused for each profile through
     * fadeIn. The editable rating row is created here and must exist before any fadeIn, which
     * calls userRating.disableShaking.
     */
    public ProfileInfo(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, CreditButtonListener creditButtonListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        final float EXIT_PAD_X = Globals.EXIT_PAD_X;

        deleteImageBox = new YesNoBox(gameDelegate);
        deleteImageBox.setPosition(getWidthH(), getHeightH(), Align.center);

        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        // Runs the result on the render thread through postRunnable: data is saved and shown, null
        // deletes the stored image and falls back to the gender default picture; both paths then
        // ask MessageManager to upload if needed.
        final PhotoListener photoListener = new PhotoListener() {
            @Override
            public void receivedPng(byte[] data) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            SchnopsnSettingsData.saveImage(data, true);
                            profileImage.setupImage(data);
                        } else {
                            SchnopsnSettingsData.deleteImage();
                            String gender = SchnopsnSettingsData.getInstance().getGender();
                            profileImage.updateGenderDefault(gender);
                        }
                        MessageManager.getInstance().uploadNewImageIfNeeded();
                        updateBottomElement();
                    }
                });
            }
        };
        // Subclassed so delete asks for confirmation first; only yes removes the image, closes the
        // chooser and tells the server.
        profileImageChooserBox = new ProfileImageChooserBox(gameDelegate, photoListener) {

            @Override
            public void onDelete() {
                deleteImageBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtWannaDeleteProfilePictureTitle"),
                                                        TranslationManager.translate("txtWannaDeleteProfilePictureText"),
                                                        new InfoBoxListener() {
                                                            @Override
                                                            public void yes() {
                                                                deleteImage(photoListener);
                                                                profileImageChooserBox.fadeOut();

                                                                MessageManager.getInstance().sendDeleteProfilePicture();
                                                            }
                                                        }, "ProfileInfo.deleteImage");
            }
        };
        // Centered and hidden until the own header image is tapped.
        alignToCenter(profileImageChooserBox);
        profileImageChooserBox.fadeOut();

        // The click handler here replaces the usual profile listener, since tapping one's own
        // picture opens the chooser instead.
        profileImage = new ProfileImage(gameDelegate, new ProfileImageListener() {
            @Override
            public void clicked(XMPPUser user, int imageSize) {
                // Picture changes are offered only on one's own profile, not on desktop and not
                // when the panel was opened online.
                if (isMe && Gdx.app.getType() != Application.ApplicationType.Desktop && !bOnline) {
                    profileImageChooserBox.fadeIn();
                }
            }
        }, 300f, "ProfileInfo");

        // Enabled here; setUpButtons and fadeIn narrow it for each profile.
        profileImage.setEditEnabled(true);
        profileImage.addNameLabel(Align.top, EXIT_PAD_X, Globals.F_BIG, Globals.C_VERY_DARK);

        initMiddleHeaderActor(profileImage);

        // Title labels for the three header values, left aligned; their value labels are right
        // aligned beside them.
        SchnopsnLabel eloTitle = getLabel(TranslationManager.translate("txtElo"), Align.left);
        SchnopsnLabel fairnessTitle = getLabel(TranslationManager.translate("txtFairness"), Align.left);
        SchnopsnLabel ageTitle = getLabel(TranslationManager.translate("txtAge"), Align.left);

        // The title column starts right of the 300-wide image plus padding and 115 below its top;
        // the next titles stack under it 5 units apart, and each value sits directly to the right
        // of its title.
        eloTitle.setPosition(profileImage.getX() + 300f + EXIT_PAD_X, profileImage.getY() + profileImage.getHeight() - 115, Align.topLeft);
        alignToTop(eloTitle, fairnessTitle, -5);
        alignToTop(fairnessTitle, ageTitle, -5);

        elo = getLabel("", Align.right);
        fairness = getLabel("", Align.right);
        age = getLabel("", Align.right);

        alignToLeft(eloTitle, elo, 0);
        alignToLeft(fairnessTitle, fairness, 0);
        alignToLeft(ageTitle, age, 0);

        // The inherited default exit listener is replaced so closing runs this panel's fadeOut and
        // the logging and ad below.
        exit.removeListener(defaultListener);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("Exit of Profile Info");
                ProfileInfo.this.fadeOut();

                // Screen log and idle ad only when the panel was not opened online.
                if (!bOnline) {
                    SchnopsnLog.logScreen("CLOSE_PROFILEINFO");
                    InterstitialManager.getInstance().showIdleAd("CLOSE_PROFILEINFO");
                }
            }
        });

        SchnopsnAssetManager assetManager = getAssetManager();
        settingsButton = assetManager.getButton("png/ui/settings_up", "png/ui/settings_down");
        // Opens a new settings screen already switched to its online tab.
        settingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SettingsScreen settingsScreen = new SettingsScreen(gameDelegate);
                settingsScreen.getSettingsScreenActor().clickOnlineTab();
                gameDelegate.setScreen(settingsScreen);
            }
        });

        // The order of these tabs fixes the indices used by showGameHist, where 2 is the stats tab
        // and 3 the stats against me.
        tabBar.addButton("png/ui/tab_info_up", "png/ui/tab_info_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(infoTable);
            }
        });
        ratingButton = tabBar.addButton("png/ui/tab_rating_up", "png/ui/tab_rating_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(ratingTable);
            }
        });

        statButton = tabBar.addButton("png/ui/tab_stats_up", "png/ui/tab_stats_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(statsTable);
            }
        });

        meStatButton = tabBar.addButton("png/ui/tab_stats_vs_me_up", "png/ui/tab_stats_vs_me_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(meStatsTable);
            }
        });
        historyButton = tabBar.addButton("png/ui/tab_stats_credits_up", "png/ui/tab_stats_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(historyTable);
            }
        });
        tournamentButton = tabBar.addButton("png/ui/tab_tournament_up", "png/ui/tab_tournament_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(tournamentTable);
            }
        });

        // Settings and report share the slot right of exit; setUpTable shows settings only on
        // one's own profile and report only for others.
        alignToRight(settingsButton, exit, EXIT_PAD_X);

        report = getAssetManager().getButton("png/ui/meld_up", "png/ui/meld_down");
        alignToRight(report, exit, EXIT_PAD_X);

        ignore = getAssetManager().getButton("png/ui/ignore_up", "png/ui/ignore_down");
        alignToRight(ignore, report, EXIT_PAD_X);

        unignore = getAssetManager().getButton("png/ui/bt_undoblock_up", "png/ui/bt_undoblock_down");

        // Unignore takes ignore's exact spot.
        unignore.setPosition(ignore.getX(), ignore.getY());

        unfriend = getAssetManager().getButton("png/ui/unfriend_up", "png/ui/unfriend_down");

        alignToRight(unfriend, ignore, EXIT_PAD_X);
        unfriend.setVisible(false);

        friend = getAssetManager().getButton("png/ui/friend_up", "png/ui/friend_down");

        // Friend takes unfriend's exact spot.
        friend.setPosition(unfriend.getX(), unfriend.getY());

        website = getAssetManager().getButton("png/ui/profile_online_up", "png/ui/profile_online_down");

        alignToRight(website, friend, EXIT_PAD_X);
        website.setVisible(false);

        mail = getAssetManager().getButton("png/ui/mail_up", "png/ui/mail_down");

        // Mail also reuses ignore's spot and starts hidden.
        mail.setPosition(ignore.getX(), ignore.getY());
        mail.setVisible(false);

        creditButton = new CreditButton(gameDelegate, creditButtonListener);

        lastUsers = new LinkedList<>();

        back = getAssetManager().getButton("png/ui/back_up", "png/ui/back_down");

        alignToRight(back, website, EXIT_PAD_X);

        // Back reopens the last stacked profile with fromBack true so it is not pushed again.
        // Example: A is shown, then B opens, so lastUsers holds A; back shows A, empties the stack
        // and fadeIn hides back. On an empty stack pollLast gives null and fadeIn returns early.
        back.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeIn(lastUsers.pollLast(), true, bOnline);
            }
        });

        // Badges scaled to 70% and laid out in a row: gender 200 units right of the fairness
        // value, then flag and os 15 apart; the star rating sits 5 under the flag.
        gender = new Badge(gameDelegate, 1);
        gender.scaleSize(.7f);
        flag = new Badge(gameDelegate, 2);
        flag.scaleSize(.7f);
        os = new Badge(gameDelegate, 0);
        os.scaleSize(.7f);

        alignToLeft(fairness, gender, 200);
        alignToLeft(gender, flag, 15);
        alignToLeft(flag, os, 15);

        rating = new Rating(gameDelegate, 1, 45);
        alignToBottom(rating, flag, 5);

        // The null check is needed because statusLabel is assigned only after this badge is built.
        status = new Badge(gameDelegate, 3) {
            @Override
            public void onBadgeUpdate() {
                if (statusLabel != null) {
                    statusLabel.setText(status.getStatusText());
                }
            }
        };
        status.setSize(40, 40);
        // Status badge 40 square, 200 units right of the age value, with its text label 20 to its
        // right.
        alignToLeft(age, status, 200);

        statusLabel = getLabel("", Align.left);

        alignToLeft(status, statusLabel, 20);

        // Right aligned, 500 wide, on the age title's line at the panel's right edge.
        premiumText = getLabel("", Align.right);
        premiumText.setWidth(500);
        premiumText.setPosition(getWidth() - EXIT_PAD_X, ageTitle.getY(), Align.bottomRight);
        premiumText.setVisible(false);

        // Row 0 is the title and rows 1 to 10 are fixed info lines whose value label setInfoText
        // fills by this index, so adding or reordering rows shifts every index used in setUpTable.
        infoTable = new Table();

        infoTable.add(getTextTitle(TranslationManager.translate("txtHlInformationAbout"))).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtRegistered"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtLastOnline"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtPlayedWon"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtCreditsPlayed"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtBestElo"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtBestDailyTournamentPlace"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtBestWeeklyTournamentPlace"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtBestMonthlyTournamentPlace"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtWorldRank"), true)).row();
        infoTable.add(getInfoElement(TranslationManager.translate("txtDesktopCode"), true)).row();

        historyTable = new Table();
        statsTable = new Table();
        tournamentTable = new Table();

        // Achievements 40 in from the right edge and 228 below the top; the award is aligned 60
        // units from them.
        achievementSet = new AchievementSet(Achievement.SMALL, gameDelegate,menuScreenDelegate);
        achievementSet.setAddAll(false);
        achievementSet.setPosition(getWidth() - 40, getHeight() - 228, Align.right);

        worldRank = new Award(gameDelegate);

        worldRank.resize(120, 120);

        alignToRight(worldRank, achievementSet, 60);

        addActor(achievementSet);

        // Team crest 105 square whose click opens the team profile through the menu delegate;
        // hidden until updateTeam finds a team.
        teamImage = new TeamImage(gameDelegate, 105, 105, new TeamImageListener() {
            @Override
            public void clicked(Team team, int imageSize) {
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        teamImage.setNameLimit(16);
        teamImage.initNameLabelMedium(Globals.C_VERY_DARK);

        teamImage.hide();

        ratingTable = new Table();

        // Built once in edit mode; this call sets userRating, userTextRating, myRatingDate and
        // myRatingTime, which fadeIn and setUpTable use.
        myRatingElement = getRatingElement(true, null, "", "", 0, "");

        meStatsTable = new Table();
        // The balance actor is added once here; setUpTable re-adds it after clearTable empties the
        // table.
        meStatBalance = getMeStatBalance();
        meStatsTable.add(meStatBalance).padBottom(10).row();

        // Black image as wide as the panel and half as tall, with its top-left corner at the
        // origin, so it lies below the panel's bottom edge.
        Image buggy = getAssetManager().getImage("png/ui/white");
        buggy.setColor(0, 0, 0, 1);
        buggy.setSize(getWidth(), getHeightH());
        buggy.setPosition(0, 0, Align.topLeft);

        // Credit button at the right edge, 28 above the status label.
        creditButton.setPosition(getWidth() - EXIT_PAD_X, statusLabel.getY() + 28, Align.bottomRight);

        reportPlayer = new ReportPlayerBox(gameDelegate, menuScreenDelegate);
        alignToCenter(reportPlayer);
        reportPlayer.fadeOut();

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_VERY_DARK);
        creditLabel.initLabel(Integer.MAX_VALUE ,-1);
        // Own credits at the right on the fairness line, hidden until setUpTable finds the profile
        // is one's own.
        creditLabel.setPosition(getWidth() - 30, fairnessTitle.getY(), Align.bottomRight);
        creditLabel.setVisible(false);

        // The confirmation actions read loadUser when pressed, so they act on whichever profile is
        // shown then. With isBummerl set and no stacked profiles a friend request is sent,
        // otherwise a friend invitation request.
        final InfoBoxListener friendListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isBummerl && lastUsers.isEmpty()) {
                    MessageManager.getInstance().sendFriendRequest(loadUser.getId());
                } else {
                    MessageManager.getInstance().sendFriendInvitationRequest(loadUser.getId());
                }
            }
        };

        // Same branch rule as friendListener; afterwards the buttons swap at once without waiting
        // for a server reply.
        final InfoBoxListener unfriendListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isBummerl && lastUsers.isEmpty()) {
                    MessageManager.getInstance().sendUnfriendRequest(loadUser.getId());
                } else {
                    MessageManager.getInstance().sendFriendRemoveRequest(loadUser.getId());
                }
                unfriend.setVisible(false);
                friend.setVisible(true);
            }
        };

        // Ignore and unignore only send the request; buttons update when the next setUpButtons
        // runs.
        final InfoBoxListener ignoreListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendIgnoreRequest(loadUser.getId());
            }
        };

        final InfoBoxListener unignoreListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendRemoveIgnore(loadUser.getId());
            }
        };

        // Puts the team crest right of the os badge, halfway across the free space up to the
        // credit label less 22; its name label goes 20 below the crest, and the crest then moves
        // up 6.
        alignToLeft(os, teamImage, (creditLabel.getX() - os.getX() - os.getWidth()) / 2f - 22f);
        teamImage.getLabel().setPosition(teamImage.getX(), teamImage.getY() - 20f, Align.center);
        teamImage.setY(teamImage.getY() + 6f);

        // Add order is draw order, so the dialogs near the end cover the header; profileImage is
        // brought to the very front afterwards.
        addActor(bg);
        addActor(colorSpriteHeader);
        addActor(colorSpriteTop);
        addActor(eloTitle);
        addActor(fairnessTitle);
        addActor(ageTitle);
        addActor(elo);
        addActor(fairness);
        addActor(exit);
        addActor(os);
        addActor(status);
        addActor(statusLabel);
        addActor(ignore);
        addActor(unignore);
        addActor(friend);
        addActor(unfriend);
        addActor(mail);
        addActor(report);
        addActor(settingsButton);
        addActor(creditButton);
        addActor(rating);
        addActor(buggy);
        addActor(gender);
        addActor(flag);
        addActor(worldRank);
        addActor(age);
        addActor(back);
        addActor(reportPlayer);
        addActor(creditLabel);
        addActor(profileImageChooserBox);
        addActor(deleteImageBox);
        addActor(yesBox);
        addActor(premiumText);
        addActor(teamImage);
        addActor(website);
        // The crest's label is a separate actor positioned in this panel's coordinates, so it is
        // added here as well.
        addActor(teamImage.getLabel());

        profileImage.toFront();

        friend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Each confirmation text includes the shown player's name from loadUser.
                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFriend"),
                                                                          TranslationManager.translate("friendPormt", loadUser.getName()),
                                                                          friendListener, "ProfileInfo.friend");
            }
        });

        ignore.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtIgnore"),
                                                                          TranslationManager.translate("ignoreOpponentText", loadUser.getName()),
                                                                          ignoreListener, "ProfileInfo.ignore");
            }
        });

        unignore.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtUnIgnore"),
                                                                          TranslationManager.translate("unignoreOpponentText", loadUser.getName()),
                                                                          unignoreListener, "ProfileInfo.unignore");
            }
        });

        unfriend.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("ingamemenuViewTextUnfriend"),
                                                                          TranslationManager.translate("unfriendText", loadUser.getName()),
                                                                          unfriendListener, "ProfileInfo.unfriend");
            }
        });

        website.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Opens the player's web page in the browser only for a loaded user with a
                // positive id.
                if(loadUser != null && loadUser.getId() > 0) {

                    SchnopsnLog.logScreen("WEB_USER_CLICK");
                    Gdx.net.openURI("https://cardgame.example/user-info/" + loadUser.getId());
                }
            }
        });

        mail.addListener(new ClickListener() {});

        report.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // The report button hides once the box opens; fadeIn hides it again and setUpTable
                // shows it only when reporting is allowed.
                reportPlayer.fadeIn();
                report.setVisible(false);
            }
        });

        // Reacts to four reaction codes: 250 marks history loaded, 560 applies a received team, 80
        // marks info loaded when the cached user has details with both dates, and 20 refreshes the
        // status badge and credit button. The setup check runs after each of them, so whichever
        // needed reply comes last triggers the build.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[] {250, 80, 20, 560};
            }

            @Override
            public void actionReceived(int reaction) {
                if (reaction == 250) {
                    isLoadedHistory = true;
                }
                if (reaction == 560) {
                    SchnopsnLog.v("Team Status for " + loadUser.getTeam() + " received in Profile Info");
                    // The team is looked up in the received teams by the shown user's team id, and
                    // applied only when found.
                    Team team = MessageReceiver.getInstance().getTeams().get(loadUser.getTeam());

                    if (team != null) {
                        updateTeam(loadUser, team);
                    }
                }
                if (reaction == 80) {
                    SchnopsnLog.v("loadUser null " +(loadUser == null) + " userdat null " + (MessageReceiver.getInstance().getUserdat() == null));
                    // Details count as loaded only with both the registered and last-logon dates
                    // set; buttons are then rebuilt with infoFinished true, which shows website,
                    // friend, ignore and credit controls.
                    if (loadUser != null && MessageReceiver.getInstance().getUserdat() != null) {
                        final XMPPUser userByID = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());

                        SchnopsnLog.v("Load User ID is " + loadUser.getId() + " Userdat for Load User null " + (userByID == null));
                        if(userByID != null) {
                            SchnopsnLog.v("User Details null " + (userByID.getUserDetails() == null));
                            if(userByID.getUserDetails() != null) {
                                SchnopsnLog.v("Registered Since Null " + (userByID.getUserDetails().getDateRegisteredSince() == null) + " Last Logon Time Null " + (userByID.getUserDetails().getDateLastLogonTime() == null));
                                if(userByID.getUserDetails().getDateRegisteredSince() != null &&
                                   userByID.getUserDetails().getDateLastLogonTime() != null) {
                                    isLoadedInfo = true;
                                    setUpButtons(userByID, true);
                                }
                            }
                        }
                    }
                }
                // Builds once per fadeIn: other players need only the info, one's own profile also
                // the history. Example: on one's own profile reaction 80 brings full details first
                // and nothing happens; reaction 250 then sets isLoadedHistory and that reaction
                // builds. loadUser is replaced by the full cached record before the tables are
                // cleared and rebuilt.
                if (!isSetup && ((isLoadedHistory || !isMe) && isLoadedInfo)) {
                    isSetup = true;
                    final XMPPUser user = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
                    loadUser = user;
                    achievementSet.update(user);
                    updateTeam(user);
                    clearTable();
                    setUpTable();
                }
                if (reaction == 20) {
                    status.userUpdated();
                    creditButton.userUpdated();
                }
            }

            @Override
            public String getReceiverName() {
                return "ProfileInfo";
            }
        });

    }

    /**
     * Jumps to a history tab: true selects the fourth tab with the games against me, false the
     * third with the full stats.
     */
    public void showGameHist(boolean bYouVsMe) {
        if (bYouVsMe) {
            tabBar.activateIndex(3);
            updateTable(meStatsTable);
        } else {
            tabBar.activateIndex(2);
            updateTable(statsTable);
        }
    }
    
    /**
     * Fills every tab from the cached record of loadUser and ends loading. The dynamic tables must
     * be empty beforehand, since rows are only appended, and the tab bar is re-enabled last after
     * fadeIn disabled it.
     */
    private void setUpTable() {
        infoTable.setVisible(true);
        tabBar.resetButtons();

        final XMPPUser user = MessageReceiver.getInstance().getUserdat().get(this.loadUser.getId());
        XMPPUserDetails details = null;
        if (user != null) {
            details = user.getUserDetails();
            // Own profile: credit history rows, own credits, settings and premium days; for others
            // these are hidden.
            if (isMe) {
                historyButton.setVisible(true);
                historyTable.add(getHistoryTitleElement()).row();
                final List<XMPPCreditHistoryEntry> entries =  MessageReceiver.getInstance().getMyCreditHistory();
                if (entries != null) {
                    for (XMPPCreditHistoryEntry entry: entries) {
                        // The change is passed as balance and the running balance as credit, so
                        // the second column shows the running balance under the credits heading
                        // and the third the change under +/-.
                        historyTable.add(getHistoryElement(entry.getDatetime(), ""+entry.getCreditChange(), ""+entry.getBalance(), entry.getComment())).row();
                    }
                }
                creditLabel.setVisible(true);

                settingsButton.setVisible(true);
                // Shown for zero or more remaining days; a negative count keeps it hidden.
                if (SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0) {
                    premiumText.setVisible(true);
                    premiumText.setText(TranslationManager.translate("premiumDaysRemain", String.valueOf(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining())));
                }
            } else {
                historyButton.setVisible(false);
                creditLabel.setVisible(false);

                settingsButton.setVisible(false);
                premiumText.setVisible(false);
            }

            // The tournament tab hides when the user has no tournament stats.
            if (user.getUserDetails().getTournamentStats() == null) {
                tournamentButton.setVisible(false);
            }
        }

        if (user != null && details != null) {
            // Report is offered only for other players whose details allow it.
            if (user.getUserDetails().isAllowReport() && !isMe) {
                SchnopsnLog.i("report is allowed");
                report.setVisible(true);
            } else {
                SchnopsnLog.i("report is not allowed");
            }

            if (user.getUserDetails().getBummerlHistory() != null) {
                statsTable.add(getStatsTitleElement()).row();

                for (XMPPFinishedBummerl bummerl: user.getUserDetails().getBummerlHistory()) {
                    statsTable.add(getStatsElement(bummerl.getOpponent(), bummerl.getDate(), bummerl.getTime(), bummerl.getMyPoints() + " : " + bummerl.getOppPoints(), "" + bummerl.getCreditChange(), bummerl.getEloMine() + "("+Globals.getPlusMinusNum(bummerl.getEloChangeMine())+")", bummerl.getGameHist(), bummerl, 1)).row();
                }

                // An empty history hides the stats tab, while its title row is still added.
                if (user.getUserDetails().getBummerlHistory().size() == 0) {
                    statButton.setVisible(false);
                }
            }

            // Each value becomes '-' when its count is zero, or when credits won are not above
            // zero; e.g. a world rank of 0 shows '-'.
            setInfoText(1, details.getRegisteredSinceFormatted(), true);
            setInfoText(2, details.getLastLogonTimeFormatted(), true);
            setInfoText(3, details.getBummerlWonFormatted(), details.getBummerlPlayed() != 0);
            setInfoText(4, details.getCreditsFormatted(), details.getCreditsWonTotal() > 0);
            setInfoText(5, details.getTopEloFormatted(), details.getTopElo() != 0);
            setInfoText(6, details.getBestDailyTournamentRankFormatted(), details.getBestDailyTournamentRank() != 0);
            setInfoText(7, details.getBestWeeklyTournamentRankFormatted(), details.getBestWeeklyTournamentRank() != 0);
            setInfoText(8, details.getBestMonthlyTournamentRankFormatted(), details.getBestMonthlyTournamentRank() != 0);
            setInfoText(9, details.getWorldRankFormatted(), details.getWorldRank() != 0);
            // The desktop code row appears only on one's own profile with a code set; otherwise
            // row 10 is hidden.
            if (isMe && SchnopsnSettingsData.getInstance().getDesktopCode() != null) {
                SchnopsnLog.v("My Desktop Code is " + SchnopsnSettingsData.getInstance().getDesktopCode());
                showInfoText(10, true);
                setInfoText(10, SchnopsnSettingsData.getInstance().getDesktopCode(), SchnopsnSettingsData.getInstance().getDesktopCode() != null);
            } else {
                showInfoText(10, false);
            }

            // A fairness of -1 shows '-'; any other value shows as a percentage, e.g. 87 gives
            // '87%'.
            if (details.getFairnessRating() == -1) {
                fairness.setText("-");
            } else {
                fairness.setText(details.getFairnessRating() + "%");
            }

            if (user.getUserDetails().getRatings() != null) {
                ratingTable.add(getRatingTitleElement()).row();

                // The editable row is reset first, then filled from the rating whose rater id
                // equals the server user id. Stars are doubled for the widget, so a stored 3 shows
                // as 6.
                userRating.updateRating(0);
                myRatingTime.setText("");
                myRatingDate.setText("");
                myDefaultRating = "";
                for (XMPPUserRating rating : user.getUserDetails().getRatings()) {

                    if (rating.getRatedBy().getId() == SchnopsnSettingsData.getInstance().getServerUserID()) {
                        userRating.updateRating(rating.getRating() * 2);
                        userTextRating.setText(rating.getComment());
                        myRatingTime.setText(rating.getTime());
                        myRatingDate.setText(rating.getDate());
                        myDefaultRating = rating.getComment();
                    }
                }

                // The editable row appears only with a history against me and rating allowed; with
                // no stars given yet it starts shaking.
                if (user.getUserDetails().getBummerlHistoryVsMe() != null && user.getUserDetails().isAllowRating()) {
                    if (userRating.getNumStars() == 0) {
                        userRating.enableShaking();
                    }
                    ratingTable.add(myRatingElement).row();
                }

                // Other raters follow, skipping one's own rating, which the editable row already
                // shows.
                for (XMPPUserRating rating : user.getUserDetails().getRatings()) {
                    if (rating.getRatedBy().getId() != SchnopsnSettingsData.getInstance().getServerUserID()) {
                        ratingTable.add(getRatingElement(false, rating.getRatedBy(), rating.getDate(), rating.getTime(), rating.getRating(), rating.getComment())).row();
                    }
                }

                // The rating tab hides only when there are no ratings and no history against me.
                if (user.getUserDetails().getRatings().size() == 0 && user.getUserDetails().getBummerlHistoryVsMe() == null) {
                    ratingButton.setVisible(false);
                }
            }

            meStatsTable.add(getTextTitle(TranslationManager.translate("txtHlTotalBalance"))).row();

            // The win share is computed in float and rounded: 7 won of 20 played gives 35. With
            // nothing won and nothing played, 0/0 is NaN and Math.round returns 0.
            setupMeStatBalance(user.getUserDetails().getWon(),
                               Math.round(((float) user.getUserDetails().getWon() / (float) user.getUserDetails().getPlayed() * 100f)),
                               user.getUserDetails().getCreditsPlusMinus(),
                               user.getUserDetails().getPlayed(),
                               user.getUserDetails().getEloPlusMinus());

            meStatsTable.add(meStatBalance).row();

            // Games against me use source 2 for replays, the full stats source 1.
            if (user.getUserDetails().getBummerlHistoryVsMe() != null) {
                meStatsTable.add(getStatsTitleElement()).row();

                for (XMPPFinishedBummerl bummerl: user.getUserDetails().getBummerlHistoryVsMe()) {
                    meStatsTable.add(getStatsElement(bummerl.getOpponent(), bummerl.getDate(), bummerl.getTime(), bummerl.getMyPoints() + " : " + bummerl.getOppPoints(), "" + bummerl.getCreditChange(), bummerl.getEloMine() + "("+Globals.getPlusMinusNum(bummerl.getEloChangeMine())+")", bummerl.getGameHist(), bummerl, 2)).row();
                }

                if (user.getUserDetails().getBummerlHistoryVsMe().size() == 0) {
                    meStatButton.setVisible(false);
                }
            }

            // The tournament tab gets a single tile, empty when there are no stats.
            tournamentTable.add(getTournamentTileElement(user));
        }

        // Final steps: arrange buttons, update the status badge, remove the loading overlay, lay
        // out each dynamic table, and allow tab changes again.
        arrangeButtons();
        status.update(user);
        fadeOutLoading();

        layoutTable(statsTable);
        layoutTable(ratingTable);
        layoutTable(meStatsTable);
        layoutTable(historyTable);
        layoutTable(tournamentTable);

        tabBar.setTouchable(Touchable.enabled);
    }

    /**
     * Two rows of five equal labels in a 200-high actor spanning the element width. Children are
     * added in this order, so their indices (1 won, 2 percent, 4 credits, 6 games, 9 Elo) are the
     * ones setupMeStatBalance relies on.
     */
    private SchnopsnActor getMeStatBalance() {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);

        final float width = getWidth() - padElement;
        final float height = 200;
        actor.setSize(width, height);

        SchnopsnLabel labelWonText = addBalanceLabel(actor, TranslationManager.translate("txtGamesWon"), Align.left, width, height);
        SchnopsnLabel labelWon = addBalanceLabel(actor, "", Align.right, width, height);
        SchnopsnLabel labelWonPercent = addBalanceLabel(actor, "", Align.left, width, height);
        SchnopsnLabel labelCreditText = addBalanceLabel(actor, TranslationManager.translate("txtCreditBalance"), Align.left, width, height);
        SchnopsnLabel labelCredit = addBalanceLabel(actor, "", Align.right, width, height);
        SchnopsnLabel labelGameText = addBalanceLabel(actor, TranslationManager.translate("txtGamesPlayed"), Align.left, width, height);
        SchnopsnLabel labelGame = addBalanceLabel(actor, "", Align.right, width, height);
        SchnopsnLabel labelPlaceholder = addBalanceLabel(actor, "", Align.left, width, height);
        SchnopsnLabel labelEloText = addBalanceLabel(actor, TranslationManager.translate("txtEloBalance"), Align.left, width, height);
        SchnopsnLabel labelElo = addBalanceLabel(actor, "", Align.right, width, height);

        // Row one starts at the top-left and row two under labelWonText; each further label is
        // placed right of the one before.
        labelWonText.setPosition(0, height, Align.topLeft);
        alignToLeft(labelWonText, labelWon, 0);
        alignToLeft(labelWon, labelWonPercent, 0);
        alignToLeft(labelWonPercent, labelCreditText, 0);
        alignToLeft(labelCreditText, labelCredit, 0);

        alignToTop(labelWonText, labelGameText, 0);
        alignToLeft(labelGameText, labelGame, 0);
        alignToLeft(labelGame, labelPlaceholder, 0);
        alignToLeft(labelPlaceholder, labelEloText, 0);
        alignToLeft(labelEloText, labelElo, 0);

        return actor;
    }

    /**
     * Adds nothing to the inherited per-frame update.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

    }

    /**
     * Writes by child index into meStatBalance; the percent gets a leading space to separate it
     * from the won count.
     */
    public void setupMeStatBalance(long won, long wonPercent, long credit, long games, long elo) {
        ((SchnopsnLabel)meStatBalance.getChildren().get(1)).setText("" + won);
        ((SchnopsnLabel)meStatBalance.getChildren().get(2)).setText(" " + wonPercent);
        ((SchnopsnLabel)meStatBalance.getChildren().get(4)).setText("" + credit);
        ((SchnopsnLabel)meStatBalance.getChildren().get(6)).setText("" + games);
        ((SchnopsnLabel)meStatBalance.getChildren().get(9)).setText("" + elo);
    }

    /**
     * Each label is a fifth of the width and half the height, so five fill a row and two rows fill
     * the actor.
     */
    private SchnopsnLabel addBalanceLabel(SchnopsnActor actor, String text, int align, float width, float height) {

        final SchnopsnLabel label = getAssetManager().getSmallLabelWhite();
        label.setSize(width / 5, height / 2);
        label.setAlignment(align);
        label.setText(text);
        actor.addActor(label);

        return label;
    }

    /**
     * Medium dark label as wide as an element and one bar high.
     */
    private SchnopsnLabel getTitle(String textTitle) {

        final SchnopsnLabel title = gameDelegate.getAssetManager().getMediumLabel(Globals.C_VERY_DARK);
        title.setAlignment(Align.left);
        title.setText(textTitle);
        title.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        return title;
    }

    /**
     * Small dark label 300 by 70, used for the header titles and values.
     */
    private SchnopsnLabel getLabel(String textTitle, int align) {

        final SchnopsnLabel title = getAssetManager().getSmallLabel(Globals.C_VERY_DARK);
        title.setSize(300, 70);
        title.setAlignment(align);
        title.setText(textTitle);

        return title;
    }

    /**
     * Info row 70 high, title on the left 40% and value on the right 60%, added in that order so
     * the value is child 1 for setInfoText. The flag only picks the title font; both labels
     * truncate with an ellipsis.
     */
    private SchnopsnActor getInfoElement(String name, boolean ellipsis) {
        final SchnopsnActor actor = new SchnopsnActor(gameDelegate);

        final float height = 70;
        actor.setSize(getWidth() - padElement, height);

        SchnopsnLabel title;

        if (ellipsis) {
            title = getAssetManager().getVerySmallLabelWhite();
        } else {
            title = getAssetManager().getSmallLabelWhite();
        }
        title.setSize(actor.getWidth() * 0.40f, actor.getHeight());
        title.setText(name);
        title.setEllipsis(true);
        title.setAlignment(Align.left);

        final SchnopsnLabel nameLabel = getAssetManager().getSmallLabelWhite();
        nameLabel.setSize(actor.getWidth() * 0.60f, actor.getHeight());
        nameLabel.setEllipsis(true);
        nameLabel.setAlignment(Align.left);

        alignToLeft(title, nameLabel, 0);

        actor.addActor(title);
        actor.addActor(nameLabel);

        return actor;
    }

    /**
     * Header for the stats tables; the shares 33, 14, 11, 11, 11, 13 and 7 percent add up to the
     * full width, mirrored by getStatsElement.
     */
    public SchnopsnActor getStatsTitleElement() {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float width = table.getWidth();

        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtOpponent"), Align.left, Globals.F_MEDIUM)).size(width * 0.33f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.center, Globals.F_MEDIUM)).size(width * 0.14f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTime"), Align.center, Globals.F_MEDIUM)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtResult"), Align.center, Globals.F_MEDIUM)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtCredits"), Align.center, Globals.F_MEDIUM)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtElo"), Align.center, Globals.F_MEDIUM)).size(width * 0.13f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(" ", Align.center, Globals.F_MEDIUM)).size(width * 0.07f, Globals.BAR_HEIGHT);

        return getTableWithBackground(table);
    }

    /**
     * Header for the credit history with 20, 10, 10 and 60 percent columns.
     */
    public SchnopsnActor getHistoryTitleElement() {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float width = table.getWidth();

        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.left, Globals.F_MEDIUM)).size(width * 0.20f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtCredits"), Align.center, Globals.F_MEDIUM)).size(width * 0.10f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel("+/-", Align.center, Globals.F_MEDIUM)).size(width * 0.10f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtComment"), Align.left, Globals.F_MEDIUM)).size(width * 0.60f, Globals.BAR_HEIGHT);

        return getTableWithBackground(table);
    }

    /**
     * Credit history row matching the header widths; long comments truncate with an ellipsis.
     */
    public SchnopsnActor getHistoryElement(String date, String balance, String credit, String comment) {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        float width = table.getWidth();

        table.add(getAssetManager().getAlignLabel(date, Align.left, Globals.F_VERY_SMALL_SHADOW)).size(width * 0.20f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(credit, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.10f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(balance, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.10f, Globals.BAR_HEIGHT);

        final SchnopsnLabel commentText = getAssetManager().getAlignLabel(comment, Align.left, Globals.F_VERY_SMALL_SHADOW);
        commentText.setEllipsis(true);
        table.add(commentText).size(width * 0.60f, Globals.BAR_HEIGHT);

        return addLineToTable(table);
    }

    /**
     * Wraps a row in an actor 10 taller, centers it vertically and adds a 2-high translucent line
     * at the bottom as a separator.
     */
    public SchnopsnActor addLineToTable(Table table) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT + 10f);
        actor.addActor(table);
        table.setPosition(0, actor.getHeight() / 2f, Align.left);

        Image line = getAssetManager().getBoxRect(actor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        actor.addActor(line);

        return actor;
    }

    /**
     * Full-width banner with a translucent box behind a white medium title.
     */
    public SchnopsnActor getTextTitle(String titleText) {

        final SchnopsnActor actor = new SchnopsnActor(gameDelegate);

        actor.setSize(getWidth(), Globals.BAR_HEIGHT);

        final Image imageBox = gameDelegate.getAssetManager().getBoxRect(actor.getWidth(), actor.getHeight(), Globals.C_TRANSPARENT_MEDIUM);


        final SchnopsnLabel title = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        title.setSize(imageBox.getWidth(), imageBox.getHeight());
        title.setText(titleText);

        actor.addActor(imageBox);
        actor.addActor(title);

        return actor;
    }

    /**
     * Index 0 is the title row, so info lines use 1 to 10; an index past the last row is ignored.
     */
    public void showInfoText(int lineNumber, boolean target) {
        if (lineNumber < infoTable.getChildren().size) {
            SchnopsnActor actor = (SchnopsnActor) infoTable.getChildren().get(lineNumber);
            actor.setVisible(target);
        }
    }

    /**
     * couldSet false replaces the text with '-'.
     */
    public void setInfoText(int lineNumber, String text, boolean couldSet) {
        if (!couldSet) {
            text = "-";
        }
        if (lineNumber < infoTable.getChildren().size) {
            // Child 1 of the row is the value label built in getInfoElement.
            SchnopsnActor actor = (SchnopsnActor) infoTable.getChildren().get(lineNumber);
            ((SchnopsnLabel) actor.getChildren().get(1)).setText(text);
        }
    }

    /**
     * Stats row: a small profile image and name, then date, time, result, credits and Elo, and a
     * replay button when a replay exists and the panel is not online.
     */
    public SchnopsnActor getStatsElement(final XMPPUser user, String date, String time, String result, String credit, String elo, String gameHist, XMPPFinishedBummerl bum, long source) {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        float width = table.getWidth();

        ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, (int)(width * 0.05f), "ProfileInfo.getStatsElement");
        image.initNameLabelSmall();
        table.add(image);

        // The image's name label gets its own cell, 28% wide after a 1% gap.
        table.add(image.getLabel()).size(width * 0.28f, Globals.BAR_HEIGHT).padLeft(width * 0.01f);

        image.update(user);

        table.add(getAssetManager().getAlignLabel(date, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.14f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(time, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(result, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(credit, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.11f, Globals.BAR_HEIGHT);
        table.add(getAssetManager().getAlignLabel(elo, Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.12f, Globals.BAR_HEIGHT);

        // The replay source depends on the parent's class name: inside OnlineScreen 1 and 2 become
        // 3 and 4, inside TournamentScreen 5 and 6. indexOf > 0 matches because the fully
        // qualified name starts with the package; the panel needs a parent here.
        String name = getParent().getClass().getName();
        if (name.indexOf("OnlineScreen") > 0) {
            if (source == 1) {
                source = 3;
            }
            if (source == 2) {
                source = 4;
            }
        }

        if (name.indexOf("TournamentScreen") > 0) {
            if (source == 1) {
                source = 5;
            }
            if (source == 2) {
                source = 6;
            }
        }

        // A final copy so the click listener can capture the adjusted value.
        final long finalSource = source;
        if (gameHist != null && !bOnline) {

            Button replay = gameDelegate.getAssetManager().getButton("png/ui/replay_up", "png/ui/replay_down");
            replay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.v("REPLAY CLICKED FOR " + user.getName() + " at " + name + " with replay " + gameHist);
                    // The replay gets the cached full record of the shown user at the time of the
                    // click.
                    menuScreenDelegate.startReplayGame(bum, MessageReceiver.getInstance().getUserdat().get(loadUser.getId()), finalSource);
                }
            });
            // Replay icon at most one bar high, 4.5% wide plus a 2% gap.
            table.add(replay).size(Math.min(width * 0.045f, Globals.BAR_HEIGHT), Math.min(width * 0.045f,Globals.BAR_HEIGHT)).padLeft(width * 0.02f);
        } else {
            // Without a replay a blank 7% cell keeps the columns aligned with the header.
            table.add(getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL_SHADOW)).size(width * 0.07f, Globals.BAR_HEIGHT);
        }

        return addLineToTable(table);
    }

    /**
     * Hides every action button first, then shows a subset. Own profile: image editing only when
     * not online, plus website. Others: with infoFinished false nothing more; with true website
     * and the friend, ignore and credit controls below.
     */
    public void setUpButtons(XMPPUser user, boolean infoFinished) {

        creditButton.setVisible(false);
        unfriend.setVisible(false);
        friend.setVisible(false);
        ignore.setVisible(false);
        unignore.setVisible(false);
        website.setVisible(false);

        SchnopsnLog.v("Setting buttons for " + user.getName() + " Friend: " + user.getFriend() + " ignore: " + user.isIgnore() + " ignoredBy:" + user.isIgnoredBy() + " ignoring:" + user.isIgnoring());

        if (isMe) {
            profileImage.setEditEnabled(!bOnline);
            profileImage.updateMe();
            website.setVisible(true);
        } else {
            profileImage.setEditEnabled(false);
            profileImage.update(user);

            if (infoFinished) {
                website.setVisible(true);

                // Not ignored: credit unless status 3 or a bummerl, unfriend for friend state 1,
                // else friend (except state 3) and ignore. Ignored: unignore when ignoredBy,
                // otherwise ignore.
                if (!user.isIgnore()) {
                    if (user.getStatus() != 3 && !isBummerl) {
                        creditButton.setVisible(true);
                    }
                    if (user.getFriend() == 1) {
                        unfriend.setVisible(true);
                    } else {
                        if (user.getFriend() != 3) {
                            friend.setVisible(true);
                        } else {
                            SchnopsnLog.v("INVISIBLE USER - NO FRIEND BUTTON");
                        }
                        ignore.setVisible(true);
                    }
                } else {
                    if (user.isIgnoredBy()) {
                        unignore.setVisible(true);
                    } else {
                        ignore.setVisible(true);
                    }
                }
                // Overrides the branches above: ignore shows whenever unignore is hidden, so for a
                // friend in state 1 ignore ends up visible beside unfriend.
                ignore.setVisible(!unignore.isVisible());
                creditButton.update(user);
            }
        }
    }

    public void updateTeam(XMPPUser user) {
        updateTeam(user, null);
    }

    /**
     * With a positive team id, uses the given team or the cached one; if neither exists it
     * requests the team status, and reaction 560 calls back with the team. A null or non-positive
     * id hides the crest.
     */
    public void updateTeam(XMPPUser user, Team team) {
        if (user.getTeam() != null && user.getTeam() > 0) {
            SchnopsnLog.v("User "+user.getId()+" has team " + user.getTeam());
            if (team == null) {
                team = MessageReceiver.getInstance().getTeams().get(user.getTeam());
            }

            if (team != null) {

                SchnopsnLog.v("Team found, updating");

                teamImage.update(team);
                teamImage.labelBelow();
                teamImage.show();
            } else {
                SchnopsnLog.v("Team not found, querying teams!");
                MessageManager.getInstance().sendTeamStatus(user.getTeam());
            }

        } else {
            teamImage.hide();
        }
    }

    /**
     * Opens the panel for user or switches it to them. It resets flags and tables, stacks the
     * previous profile unless fromBack, shows basic info at once with a loading overlay and
     * blocked tabs, builds the tables now if cached details are complete, and always requests
     * fresh details for the receiver.
     */
    public void fadeIn(XMPPUser user, boolean fromBack, boolean bOnline) {

        // A null user is logged and ignored; this also covers back on an empty stack.
        if (user == null) {
            SchnopsnLog.iStrange("user info fade in user == null");
            return;
        }

        this.bOnline = bOnline;

        if (bOnline) {
            profileImage.setEditEnabled(false);
        }

        // Tells MessageReceiver which profile is open; fadeOut resets it to null.
        MessageReceiver.getInstance().setCurrentProfileInfoUser(user.getId());

        SchnopsnLog.i("fadeIn User Info for " + user.getName());

        clearTable();
        // Stops the own-rating row from shaking left over from the last profile.
        userRating.disableShaking();

        // The previous profile is stacked only when opening forward; back passes true so it is not
        // pushed again.
        if (this.queueUser != null && !fromBack) {
            lastUsers.add(this.queueUser);
        }
        back.setVisible(!lastUsers.isEmpty());

        // Every action button starts hidden; setUpButtons and setUpTable show the ones that apply.
        unfriend.setVisible(false);
        friend.setVisible(false);
        ignore.setVisible(false);
        unignore.setVisible(false);
        report.setVisible(false);
        creditLabel.setVisible(false);
        premiumText.setVisible(false);

        teamImage.hide();

        achievementSet.update(user);
        updateTeam(user);

        // Flags are cleared so this profile's setup waits for its own replies.
        isSetup = false;
        isLoadedInfo = false;
        isLoadedHistory = false;
        reportPlayer.updateUser(user);
        if (MessageReceiver.getInstance().getMyUser() != null) {
            if (user.getId() == MessageReceiver.getInstance().getMyUser().getId()) {
                isMe = true;

                // One's own profile also needs the credit history, whose reply sets
                // isLoadedHistory.
                MessageManager.getInstance().sendCreditHistoryRequest();
            } else {
                isMe = false;
            }
            // infoFinished false here, so another player's action buttons stay hidden until
            // details arrive.
            setUpButtons(user, false);
        } else {
            SchnopsnLog.iStrange("Fade In ProfileInfo a User is null: MyUser: " + ( MessageReceiver.getInstance().getMyUser() == null) + " user false");
        }
        // Set after setUpButtons; the receiver, setUpTable and the listeners read loadUser.
        this.loadUser = user;
        this.queueUser = user;

        fadeInLoading();
        toFront();

        if (!isVisible()) {
            fadeIn();
        }

        // currently in loading screen
        updateTable(infoTable);
        // Switches to the info tab and blocks tab changes until setUpTable allows them; the info
        // rows stay hidden until filled.
        tabBar.activateFirst(1);
        tabBar.setTouchable(Touchable.disabled);
        infoTable.setVisible(false);

        arrangeButtons();
        fairness.setText("");
        userTextRating.setText("");
        updateBasicInfo(user);

        // Complete cached details build the tables now; isSetup stays false, so the reply to the
        // request below clears and rebuilds them.
        final XMPPUser userdat = MessageReceiver.getInstance().getUserdat().get(this.loadUser.getId());

        if (userdat != null && userdat.getUserDetails() != null) {
            if(userdat.getUserDetails().getDateLastLogonTime() != null && userdat.getUserDetails().getDateRegisteredSince() != null) {
                SchnopsnLog.i("user details are loaded");
                setUpTable();
            }
        }

        MessageManager.getInstance().sendUserDetailsRequest(user.getId(), true);

        if (isMe) {
            // Zoom stays off for one's own picture and is enabled for others.
            profileImage.disableZoom();
        } else {
            profileImage.enableZoom(10, 2);
        }
    }

    /**
     * Header values from the basic user: zero stars hide the star rating and a world rank of 0
     * hides the award.
     */
    private void updateBasicInfo(XMPPUser user) {
        elo.setText("" + user.getElo());
        os.update(user);

        if (user.getStars() != 0) {
            this.rating.setVisible(true);
            this.rating.updateRating(user.getStars());
        } else {
            this.rating.setVisible(false);
        }

        flag.update(user);
        gender.update(user);

        if (user.getWRank() == 0) {
            worldRank.setVisible(false);
        } else {
            worldRank.setVisible(true);
            worldRank.setRank(user.getWRank());
        }

        // Age is the whole years from the parsed birthdate to now; 100 or more, a parse error or
        // no birthdate shows '-'. Example: born 30 years and 2 months ago shows 30.
        if (user.getBirthdate() != null) {
            try {
                Period p = new Period(DateTime.parse(user.getBirthdate()), new DateTime());
                if (p.getYears() < 100) {
                    age.setText("" + p.getYears());
                } else {
                    age.setText("-");
                }
            } catch (Exception e) {
                SchnopsnLog.e(e.getMessage());
                e.printStackTrace();
                age.setText("-");
            }
        } else {
            age.setText("-");
        }

        // Fills the own credit label, shown only on one's own profile.
        creditLabel.updateNum((int) user.getCredits(), -1);
    }

    /**
     * Builds one rating row: picture, then name, date, time and stars across the top 40% and the
     * comment in the bottom 60%. isEdit builds the own editable row and stores its widgets in the
     * fields; otherwise a read-only row for the rating by from.
     */
    public SchnopsnActor getRatingElement(boolean isEdit, XMPPUser from, String date, String time, int stars, String comment) {
        // Tabs and line breaks collapse to single spaces so the comment stays on one line.
        comment = comment.replaceAll("[\\t\\n\\r]+"," ");

        final SchnopsnActor actor = new SchnopsnActor(gameDelegate);

        final ProfileImage from1 = new ProfileImage(gameDelegate, profileImageListener, "ProfileInfo.getRatingElement");

        actor.setSize(getWidth() - padElement, from1.getHeight() + 20);

        from1.setPosition(0, actor.getHeight() / 2f, Align.left);
        from1.initNameLabelSmall();

        // The editable row always shows one's own picture and name.
        if (isEdit) {
            from1.updateMe();
        } else {
            from1.update(from);
        }

        // Space right of the picture: name 30%, date and time 23.3% each, stars after them.
        float width = getWidth() - padElement - from1.getWidth() - 20f;
        float height = from1.getHeight() * 0.4f;

        SchnopsnLabel name = from1.getLabel();
        name.setSize(width * 0.30f, height);
        name.setPosition(from1.getWidth() + 20f, from1.getY() + from1.getHeight(), Align.topLeft);

        SchnopsnLabel dateRating = gameDelegate.getAssetManager().getSmallLabelWhite();
        dateRating.setText(date);
        dateRating.setSize(width * 0.233f, height);
        alignToLeft(name, dateRating, 0);

        SchnopsnLabel timeRating = gameDelegate.getAssetManager().getSmallLabelWhite();
        timeRating.setText(time);
        timeRating.setSize(width * 0.233f, height);
        alignToLeft(dateRating, timeRating, 0);

        Actor commentField;
        Rating starsGiven;

        if (isEdit) {
            myRatingTime = timeRating;
            myRatingDate = dateRating;
            // Each change of stars sends the current text with the star count halved, so 8 in the
            // widget sends 4, and shows a wait box.
            userRating = new Rating(gameDelegate, 1, height) {
                @Override
                public void ratingChanged() {
                    MessageManager.getInstance().sendRateUser(queueUser.getId(), userTextRating.getText(), userRating.getNumStars() / 2);
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textSaveBody"), 0.5f);
                }
            };
            userRating.setEditable();

            userTextRating = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtFeedback"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
            // The panel is given to the text field, which moves it while typing.
            userTextRating.setMoveActor(this);

            userTextRating.setMaxLength(150);
            userTextRating.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
                @Override
                public void clicked() {
                    // Blocks the rating table while typing; enter and done unblock it.
                    ratingTable.setTouchable(Touchable.disabled);
                }

                @Override
                public void typed() {

                }

                @Override
                public void enter() {

                    // Enter with no stars sets the full 10, sent as 5; a non-empty comment is
                    // saved as the default and sent, an empty one sends nothing.
                    if (userRating.getNumStars() == 0) {
                        userRating.updateRating(10);
                    }
                    userRating.disableShaking();

                    if (!userTextRating.isEmptyText()) {
                        myDefaultRating = userTextRating.getText();
                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textSaveBody"), 0.5f);
                        MessageManager.getInstance().sendRateUser(queueUser.getId(), userTextRating.getText(), userRating.getNumStars() / 2);
                    }
                    ratingTable.setTouchable(Touchable.enabled);
                }

                @Override
                public void done(boolean stringCorrect) {
                    // Incorrect input is reverted to the last saved comment.
                    if (!stringCorrect) {
                        userTextRating.setText(myDefaultRating);
                    }
                    ratingTable.setTouchable(Touchable.enabled);
                }
            });

            starsGiven = userRating;
            commentField = userTextRating;
            userTextRating.setText(comment);
        } else {
            // Read-only rows get a plain star widget and a small white comment label without an
            // ellipsis.
            starsGiven = new Rating(gameDelegate, 1, height);
            commentField = getAssetManager().getSmallLabelWhite();
            ((SchnopsnLabel)commentField).setEllipsis(false);
            ((SchnopsnLabel)commentField).setAlignment(Align.left);
            ((SchnopsnLabel)commentField).setText(comment);
        }

        // Both kinds show the stars doubled, e.g. 4 displays as 8.
        starsGiven.updateRating(stars * 2);
        alignToLeft(timeRating, starsGiven, 0);

        // The comment spans the width right of the picture, 10 above the row's bottom.
        commentField.setSize(width, from1.getHeight() * 0.6f);
        commentField.setPosition(from1.getWidth() + 20f, 10f);

        Image line = getAssetManager().getBoxRect(actor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);

        actor.addActor(from1);
        actor.addActor(name);
        actor.addActor(dateRating);
        actor.addActor(timeRating);
        actor.addActor(starsGiven);
        actor.addActor(commentField);
        actor.addActor(line);

        return actor;
    }

    /**
     * Rating header with 38% for the rater, then three columns of 20.7%.
     */
    public SchnopsnActor getRatingTitleElement() {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        float width = table.getWidth();

        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtFrom"), Align.left, Globals.F_MEDIUM)).size(width * 0.38f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.center, Globals.F_MEDIUM)).size(width * 0.207f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTime"), Align.center, Globals.F_MEDIUM)).size(width * 0.207f, table.getHeight());
        table.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtStars"), Align.center, Globals.F_MEDIUM)).size(width * 0.207f, table.getHeight());

        return getTableWithBackground(table);
    }

    /**
     * Tournament tile: a 4 by 9 grid of image headers with daily, weekly and monthly counts, a
     * title row, a column header row and one clickable row per past tournament rank. When the
     * cached record has no tournament stats an empty Table is returned.
     */
    public Table getTournamentTileElement(XMPPUser user) {

        XMPPUser updateUser = MessageReceiver.getInstance().getUserdat().get(loadUser.getId());
        if (updateUser.getUserDetails().getTournamentStats() != null) {
            XMPPTournamentUserStats μs = user.getUserDetails().getTournamentStats();

            // Row 0 holds image cells and column 0 the period images. The stats maps are read by
            // keys 200, 100, 50, 10, 5 and 1; each must be present, since a missing value unboxes
            // null and throws.
            String[][] texts = {
                    {"", "$png/ui/participated", "$png/ui/all_games_played", "$png/ui/top_200", "$png/ui/top_100", "$png/ui/top_50", "$png/ui/top_10", "$png/ui/top_5", "$png/ui/wins"},
                    {"$png/ui/daily", Integer.toString(μs.getDailyParticipated()), Integer.toString(μs.getDailyFullGames()), Long.toString(μs.getDailyStats().get(200L)), Long.toString(μs.getDailyStats().get(100L)), Long.toString(μs.getDailyStats().get(50L)), Long.toString(μs.getDailyStats().get(10L)), Long.toString(μs.getDailyStats().get(5L)), Long.toString(μs.getDailyStats().get(1L))},
                    {"$png/ui/weekly", Integer.toString(μs.getWeeklyParticipated()), Integer.toString(μs.getWeeklyFullGames()), Long.toString(μs.getWeeklyStats().get(200L)), Long.toString(μs.getWeeklyStats().get(100L)), Long.toString(μs.getWeeklyStats().get(50L)), Long.toString(μs.getWeeklyStats().get(10L)), Long.toString(μs.getWeeklyStats().get(5L)), Long.toString(μs.getWeeklyStats().get(1L))},
                    {"$png/ui/monthly", Integer.toString(μs.getMonthlyParticipated()), Integer.toString(μs.getMonthlyFullGames()), Long.toString(μs.getMonthlyStats().get(200L)), Long.toString(μs.getMonthlyStats().get(100L)), Long.toString(μs.getMonthlyStats().get(50L)), Long.toString(μs.getMonthlyStats().get(10L)), Long.toString(μs.getMonthlyStats().get(5L)), Long.toString(μs.getMonthlyStats().get(1L))}
            };

            // true draws the cell background: the whole header row and the period column.
            boolean[][] highlights = {{true, true, true, true, true, true, true, true, true},
                    {true, false, false, false, false, false, false, false, false},
                    {true, false, false, false, false, false, false, false, false},
                    {true, false, false, false, false, false, false, false, false},};

            Table table = getTournamentTable(texts, highlights);

            final float tableWidth = table.getWidth();

            // The title row spans all nine columns; the header row splits them 3, 2, 2, 2.
            table.add(getCell(TranslationManager.translate("txtTournamentTableTitle"), tableWidth, table.getHeight(), false)).colspan(9).row();

            table.add(getCell(TranslationManager.translate("txtTournamentTableName"), tableWidth * 0.333f, table.getHeight(), true)).colspan(3);
            table.add(getCell(TranslationManager.translate("txtTournamentTableRank"), tableWidth * 0.222f, table.getHeight(), true)).colspan(2);
            table.add(getCell(TranslationManager.translate("txtTournamentTableScore"), tableWidth * 0.222f, table.getHeight(), true)).colspan(2);
            table.add(getCell(TranslationManager.translate("txtTournamentTableWins"), tableWidth * 0.222f, table.getHeight(), true)).colspan(2).row();

            for (final XMPPTournamentUserRank rank: μs.getRankhist()) {

                // Clicking any cell of a rank row opens that tournament in the tournament info.
                final ClickListener rankClicked = new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.v("Showing tournament: " + rank.getTournamentID());
                        final XMPPTournament tournamentById = MessageReceiver.getInstance().getTournamentById(rank.getTournamentID());

                        menuScreenDelegate.getTournamentInfo().fadeInOlderTournament(tournamentById, rank);
                    }
                };

                table.add(getCell(rank.tournamentName(), tableWidth * 0.333f, table.getHeight(), false, rankClicked)).colspan(3);
                table.add(getCell(rank.getRank() + ". / " + rank.getParticipants(), tableWidth * 0.2222f, table.getHeight(), false, rankClicked)).colspan(2);
                table.add(getCell(Integer.toString(rank.getScore()), tableWidth * 0.222f, table.getHeight(), false, rankClicked)).colspan(2);
                table.add(getCell(rank.getBummerlsWon() + " / " + rank.getBummerlsPlayed(), tableWidth * 0.222f, table.getHeight(), false, rankClicked)).colspan(2).row();
            }

            return table;

        } else {
            return new Table();
        }
    }

    private Table getTournamentTable(String[][] texts, boolean[][] highlights) {

        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        // Each cell is the table width over the column count of row 1, nine, and one bar high;
        // row() ends each grid row.
        final float cellWidth = table.getWidth() / texts[1].length;

        for (int i = 0; i < texts.length; i++) {
            for (int j = 0; j < texts[i].length; j++) {
                table.add(getCell(texts[i][j], cellWidth, table.getHeight(), highlights[i][j]));
            }
            table.row();
        }

        return table;
    }

    /**
     * Same cell with a click listener added.
     */
    private SchnopsnActor getCell(String text, float width, float height, boolean small, ClickListener clickListener) {
        SchnopsnActor actor = getCell(text, width, height, small);
        actor.addListener(clickListener);
        return actor;
    }

    /**
     * Text starting with '$' is an image path drawn at 80% of the shorter side, keeping its aspect
     * and centered; other text is a wrapped centered label. Example: a 100 by 60 cell and a 200 by
     * 100 image give 48 by 24 at (26, 18).
     */
    private SchnopsnActor getCell(String text, float width, float height, boolean small) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);

        actor.setSize(width, height);
        // small adds a translucent background one unit wider than the cell.
        if (small) {
            Image cellMask = getAssetManager().getBoxRect(width + 1, height, Globals.C_TRANSPARENT_MEDIUM);
            cellMask.setPosition(actor.getWidth() / 2, 0, Align.bottom);
            actor.addActor(cellMask);
        }

        if (text != null && text.startsWith("$")) {
            text = text.substring(1);
            Image image = getAssetManager().getImage(text);
            float size = Math.min(width, height);
            if (image.getImageWidth() > image.getImageHeight()) {
                float ratio = image.getPrefHeight() / image.getPrefWidth();
                image.setWidth(size * 0.8f);
                image.setHeight(size * ratio * 0.8f);
            } else {
                float ratio = image.getPrefWidth() / image.getPrefHeight();
                image.setHeight(size * 0.8f);
                image.setWidth(size * ratio * 0.8f);
            }

            image.setPosition((width - image.getWidth()) / 2, (height - image.getHeight()) / 2);
            image.setAlign(Align.center);

            actor.addActor(image);

        } else {
            SchnopsnLabel text1 = getAssetManager().getAlignLabel(text, Align.center, Globals.F_MEDIUM);
            text1.setSize(width, height);
            text1.setWrap(true);
            actor.addActor(text1);
        }

        return actor;
    }

    /**
     * Closing drops the back stack, the queued user and the current profile so the next open
     * starts fresh.
     */
    @Override
    public void fadeOut() {
        queueUser = null;
        lastUsers.clear();

        MessageReceiver.getInstance().setCurrentProfileInfoUser(null);

        clearTable();

        super.fadeOut();
    }

    /**
     * Disposes the children of the five dynamic tables and then empties them; infoTable is kept
     * because its rows are reused.
     */
    private void clearTable() {
        dispose(historyTable, "ProfileInfo.HistoryTable");
        dispose(meStatsTable, "ProfileInfo.meStatsTable");
        dispose(ratingTable, "ProfileInfo.ratingTable");
        dispose(statsTable, "ProfileInfo.statsTable");
        dispose(tournamentTable, "ProfileInfo.tournamentTable");

        statsTable.clear();
        ratingTable.clear();
        meStatsTable.clear();
        historyTable.clear();
        tournamentTable.clear();
    }

    /**
     * Also hides the credit button at once.
     */
    public void setBummerl(boolean bummerl) {
        isBummerl = bummerl;
        creditButton.setVisible(false);
    }

    public void updateBottomElement() {
    }

    /**
     * Disposes the editable rating row built once in the constructor.
     */
    @Override
    public int disposeActor() {
        return recursivelyDispose(myRatingElement);
    }
}
