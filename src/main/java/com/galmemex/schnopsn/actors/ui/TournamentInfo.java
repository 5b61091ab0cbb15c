/*
 * Shows one tournament in a panel with four swappable tables: overall ranking, friends' ranking,
 * the player's own games, and the rewards or a custom description. fadeIn stores the tournament,
 * resets the load flags and requests details, games (only once a bummerl was played) and results.
 * A receiver registered with MessageReceiver marks each reply for this tournament. When ranks,
 * details and games (or the no-games case) are all in, the tables are cleared and rebuilt by
 * setUpTable from the hash maps MessageReceiver holds. Header buttons join or play, top up
 * credits, invite friends, toggle the friends' ranking, or open the tournament's web page.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.ITournamentActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPBummerl;
import com.galmemex.schnopsn.communication.data.XMPPDetailRank;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentDetail;
import com.galmemex.schnopsn.communication.data.XMPPTournamentGame;
import com.galmemex.schnopsn.communication.data.XMPPTournamentRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.HashMap;

public class TournamentInfo extends Info {

    /**
     * Shared by every instance and keyed by tournament id. An entry is set to true after the first
     * complete load, so a later fadeIn for the same tournament can build its tables at once from
     * the cached maps instead of waiting for fresh replies.
     */
    private static final HashMap<Long, Boolean> wasOnceLoaded = new HashMap<>();
    private final float padElement = 30f;
    InviteFriendsTournamentBox inviteFriendsTournamentBox;
    private final SchnopsnLabel title;

    private final Table detailTable;
    private final Table gameTable;
    private final Table rankTable;
    private final Table friendsRankTable;
    private final Button friendsButton;
    private final CreditButton startTournament;
    private final CreditButton inviteButton;

    /**
     * Tournament currently shown. It is set in fadeIn, and most handlers and setUpTable read it,
     * so they assume fadeIn has run.
     */
    private XMPPTournament xmppTournament;
    /**
     * Load flags for the three replies. fadeIn sets them to false, and only the tournament action
     * receiver sets them to true.
     */
    private boolean isLoadedRank;
    private boolean isLoadedDetail;
    private boolean isLoadedGame;
    /**
     * True when no bummerl was played yet, so no games query is sent; the receiver then treats the
     * games part as already loaded.
     */
    private boolean isNoGameYet;
    private final boolean friendsRequested = false;
    private SchnopsnActor moreActor;
    private SchnopsnTextButton more;
    /**
     * Result limit passed to FluidDataManager. The More button raises it by 200, and fadeIn does
     * not reset it, so a later tournament is requested with the raised limit.
     */
    private long maxRanks = 200;

    public TournamentInfo(final GameDelegate gameDelegate, ProfileImageListener listener, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, listener, menuScreenDelegate);

        // The invite box is centred on this panel and added as a child at the end of the
        // constructor; the invite button only feeds it an id and fades it in.
        inviteFriendsTournamentBox = new InviteFriendsTournamentBox(gameDelegate, menuScreenDelegate);
        inviteFriendsTournamentBox.setPosition(getWidthH(), getHeightH(), Align.center);

        title = initMiddleHeaderLabel("");

        // The web button sits just under the top colour sprite, its left edge four thirds of its
        // own width in from the sprite's right edge. It opens the page only when a tournament with
        // a positive id is shown.
        Button onlineButton = getAssetManager().getButton("png/ui/tournament_online_up", "png/ui/tournament_online_down");
        onlineButton.setPosition(
                colorSpriteTop.getX() + colorSpriteTop.getWidth() - onlineButton.getWidth() * 4f / 3f,
                colorSpriteTop.getY() - onlineButton.getHeight() - 10, Align.bottomLeft);
        addActor(onlineButton);
        onlineButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (xmppTournament != null && xmppTournament.getId() > 0) {
                    SchnopsnLog.logScreen("WEB_TOURNAMENT_CLICK");
                    Gdx.net.openURI("https://schnopsn.example/tournament-details/" + xmppTournament.getId());
                }
            }
        });

        // Tab order fixes the indexes: 0 ranking, 1 own games, 2 rewards. showFriendsOrNot and
        // fadeIn rely on index 0 being the ranking tab.
        tabBar.addButton("png/ui/tab_turnier_ranking_up", "png/ui/tab_turnier_ranking_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(rankTable);
            }
        });

        // Leaving the ranking view also unchecks the friends toggle and drops the friends suffix
        // from the title, so the toggle never stays on while a non-ranking table is shown.
        tabBar.addButton("png/ui/tab_stats_vs_me_up", "png/ui/tab_stats_vs_me_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(gameTable);

                if (friendsButton.isChecked()) {
                    friendsButton.setChecked(false);
                    title.setText(xmppTournament.getName());
                }
            }
        });

        tabBar.addButton("png/ui/tab_reward_up", "png/ui/tab_reward_down", new TabBarListener() {
            @Override
            public void onTab() {
                updateTable(detailTable);

                if (friendsButton.isChecked()) {
                    friendsButton.setChecked(false);
                    title.setText(xmppTournament.getName());
                }
            }
        });
        arrangeButtons();

        // The tables are created after the tab listeners are registered. This works because the
        // listeners read the fields only when a tab is clicked.
        detailTable = new Table();
        gameTable = new Table();
        rankTable = new Table();
        friendsRankTable = new Table();

        // The receiver is registered with the MessageReceiver singleton for this instance. Replies
        // arriving while no tournament is set, or for another tournament id, are dropped.
        MessageReceiver.getInstance().addTournamentActionReceiver(new ITournamentActionReceiver() {
            @Override
            public void tournamentActionReceived(int action, long tournamentID) {

                if (xmppTournament == null) return;
                if (tournamentID != xmppTournament.getId()) return;

                // action ids: 10 details, 20 games, 30 rankings
                if (action == 10) {
                    isLoadedDetail = true;
                }

                if (action == 20) {
                    isLoadedGame = true;
                }

                if (action == 30) {
                    isLoadedRank = true;
                }

                // The flags stay true after the first full load, so every later matching reply
                // (for example new results after More) rebuilds all tables again. clearTable must
                // run before setUpTable because setUpTable only clears the two rank tables itself;
                // otherwise game and detail rows would be appended twice.
                if (isLoadedRank && (isLoadedGame || isNoGameYet) && isLoadedDetail) {
                    disposeActor();
                    clearTable();
                    setUpTable();
                    wasOnceLoaded.put(xmppTournament.getId(), true);
                }
            }
        });

        // Both credit buttons start with no listener argument; their click handling is added
        // below, and their texts are set later (inviteButton here, startTournament in
        // updateStartTournament).
        startTournament = new CreditButton(gameDelegate, null);
        inviteButton = new CreditButton(gameDelegate, null);
        inviteButton.setText(TranslationManager.translate("btnInviteFriend"));
        friendsButton = getAssetManager().getButton("png/ui/friend_up", "png/ui/friend_down", "png/ui/friend_down");

        // Chained right alignment: the friends toggle sits left of exit, the start button left of
        // the toggle, and the invite button left of the start button.
        alignToRight(friendsButton, exit, Globals.EXIT_PAD_X);
        alignToRight(startTournament, friendsButton, Globals.EXIT_PAD_X);
        alignToRight(inviteButton, startTournament, Globals.EXIT_PAD_X);

        friendsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("FRIENDS CLICKED");

                showFriendsOrNot();
            }
        });

        startTournament.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                clickTournamentButton();
            }
        });

        inviteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                SchnopsnLog.v("Invite Tournament Button pushed");

                if (xmppTournament != null) {
                    inviteFriendsTournamentBox.setTournamentId(xmppTournament.getId());
                    inviteFriendsTournamentBox.fadeIn();
                }
            }
        });

        // Hidden until setUpTable finds a detail that allows invites.
        inviteButton.setVisible(false);

        addActor(friendsButton);
        addActor(inviteButton);
        addActor(inviteFriendsTournamentBox);
        addActor(startTournament);
    }

    /**
     * Both branches jump back to the ranking tab (index 0) and differ only in the title suffix and
     * which rank table is shown. This requires xmppTournament to be set.
     */
    public void showFriendsOrNot() {

        if (friendsButton.isChecked()) {

            title.setText(xmppTournament.getName() + " ("+ TranslationManager.translate("txtFriendsTitle") + ")");
            tabBar.activateIndex(0);
            updateTable(friendsRankTable);
        } else {
            title.setText(xmppTournament.getName());
            tabBar.activateIndex(0);
            updateTable(rankTable);
        }
    }

    /**
     * Three cases. If already joined, it asks to play and shows the loading box. If credits are
     * below the cost, it first offers free credits and opens the in-app purchase screen only when
     * checkFreeCredits returns false. Otherwise it shows a wait box and sends the join with the
     * cost.
     */
    private void clickTournamentButton() {
        if (xmppTournament != null) {

            if (xmppTournament.isJoined()) {
                MessageManager.getInstance().sendTournamentPlay(xmppTournament);
                menuScreenDelegate.fadeInLoadingBox();
            } else if (MessageReceiver.getInstance().getMyUser().getCredits() < xmppTournament.getCost()) {
                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_TOURNAMENT");
                // Credits and cost are narrowed to int for checkFreeCredits.
                if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), (int) xmppTournament.getCost())) {
                    menuScreenDelegate.fadeInIAP();
                }
            } else {

                menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyJoinTournament"));
                MessageManager.getInstance().sendTournamentJoin(xmppTournament.getId(), xmppTournament.getCost());
            }
        }
    }

    /**
     * Builds all four tables from the MessageReceiver caches. gameTable and detailTable are only
     * appended to, so callers must clear them first. The tab bar is touchable again only at the
     * end of this method.
     */
    private void setUpTable() {
        fadeOutLoading();
        gameTable.add(getGameTitleElement()).row();

        if (!isNoGameYet) {
            if (MessageReceiver.getInstance().getTournamentGameHashMap() == null) {
                SchnopsnLog.iStrange("getTournamentGameHashMap is null");
            } else if (xmppTournament == null) {
                SchnopsnLog.iStrange("xmppTournament is null");
                return;
            } else {
                // Games are looked up by the tournament mode rather than its id. A missing entry
                // or a null bummerl list leaves only the title row.
                XMPPTournamentGame game = MessageReceiver.getInstance().getTournamentGameHashMap().get((long) xmppTournament.getMode());
                if (game != null && game.getBummerls() != null) {
                    for (XMPPBummerl bummerl : game.getBummerls()) {
                        // The result column shows own points and the opponent's points joined by a
                        // colon, for example 7 and 3 give "7:3".
                        gameTable.add(getGameElement(bummerl.getOpponentInfo(), bummerl.dateDisplay(),
                                bummerl.timeDisplay(), bummerl.getMypoints() + ":" + bummerl.getOtherpoints(),
                                bummerl.getEnd(), bummerl.getTscore() + "")).row();
                    }
                }
            }
        }

        // Both rank tables are rebuilt from scratch here, unlike the game and detail tables.
        rankTable.clear();
        friendsRankTable.clear();

        rankTable.add(getRankTitleElement()).row();
        friendsRankTable.add(getRankTitleElement()).row();

        int rankSize = 0;

        if (MessageReceiver.getInstance().getTournamentRankHashMap() == null) {
            SchnopsnLog.v("STRANGEOCCURENCE: getTournamentRankHashMap is null");
        } else {

            // Ranks are keyed by tournament id. Nothing is listed unless the result list is
            // non-null, even if a personal rank exists.
            XMPPTournamentRank rank = MessageReceiver.getInstance().getTournamentRankHashMap().get(xmppTournament.getId());
            if (rank != null && rank.getResult() != null) {

                // The player's own rank row, when present, is placed first in both the overall and
                // the friends table, above the regular rows.
                if (rank.getMyRank() != null && rank.getMyRank().getUserInfo() != null) {
                    XMPPResult result = rank.getMyRank();
                    rankTable.add(getRankElement(result.getUserInfo(), result.getRank() + "", result.getScore() + "",
                            SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()),
                            result.getWonschneider() + "",
                            result.getScoreplus() + ":" + result.getScoreminus())).row();
                    friendsRankTable.add(getRankElement(result.getUserInfo(), result.getRank() + "", result.getScore() + "",
                            SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()),
                            result.getWonschneider() + "",
                            result.getScoreplus() + ":" + result.getScoreminus())).row();
                }

                // Entries without user info are skipped, and only the rows added here are counted
                // in rankSize.
                for (XMPPResult result : rank.getResult()) {
                    if (result.getUserInfo() != null) {
                        rankTable.add(getRankElement(result.getUserInfo(), result.getRank() + "", result.getScore() + "",
                                SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()),
                                result.getWonschneider() + "",
                                result.getScoreplus() + ":" + result.getScoreminus())).row();
                        rankSize++;
                    }
                }

                // Friends rows are added without the user-info check used for the overall list.
                if (rank.getFriends() != null) {
                    for (XMPPResult result : rank.getFriends()) {
                        friendsRankTable.add(getRankElement(result.getUserInfo(), result.getRank() + "", result.getScore() + "",
                                SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon()),
                                result.getWonschneider() + "",
                                result.getScoreplus() + ":" + result.getScoreminus())).row();
                    }
                }
            }
        }

        // The More control is added only when at least one overall rank row was shown, and it goes
        // only into rankTable.
        if (rankSize > 0) {
            more = getAssetManager().getSmallTextButton(TranslationManager.translate("txtMore"), "png/ui/button_41_up", "png/ui/button_41_down");

            more.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);

                    SchnopsnLog.v("More clicked");
                    more.setVisible(false);
                    moreActor.fadeInLoading();
                    // Hides itself and shows the actor's spinner, then asks for results again with
                    // the limit raised by 200; the first click goes from 200 to 400.
                    maxRanks += 200;
                    FluidDataManager.getInstance().getTournamentResult(xmppTournament.getId(), maxRanks, 0);
                }
            });

            // A 150-high holder carries both the spinner, centred 75 up, and the button; the
            // spinner starts faded out.
            moreActor = new SchnopsnActor(gameDelegate);
            moreActor.setSize(getWidth(), 150);
            moreActor.addLoading(moreActor.getWidthH(), 75, Align.center);
            moreActor.addActor(more);
            moreActor.fadeOutLoading();
            rankTable.add(moreActor).row();
            more.setPosition(moreActor.getWidthH(), moreActor.getHeightH(), Align.center);
        }

        // Details are keyed by the tournament mode. A null detail hides the invite button and,
        // outside mode 3, leaves only the title row in the reward table.
        if (MessageReceiver.getInstance().getTournamentDetailHashMap() != null) {
            XMPPTournamentDetail detail = MessageReceiver.getInstance().getTournamentDetailHashMap().get((long) xmppTournament.getMode());

            // When invites are allowed, the friends list (starting at 0) is requested for the
            // invite box as soon as the tables are built.
            if (detail != null && detail.isAllowInvites()) {
                inviteButton.setVisible(true);
                MessageManager.getInstance().sendFriendsListRequest(SchnopsnSettingsData.getInstance().getServerUserID(), 0);
            } else {
                inviteButton.setVisible(false);
            }

            // mode 3 tournaments show a custom description instead of the reward table
            if (xmppTournament.getMode() != 3) {
                detailTable.add(getDetailTitleElement()).row();
                if (detail != null && detail.getRanks() != null) {
                    for (XMPPDetailRank rank : detail.getRanks()) {
                        detailTable.add(getDetailElement(rank.getRank() + ".", rank.getScore() + "", rank.getCredits() + "")).row();
                    }
                }
            } else {

                if (detail != null) {

                    // Defaults come straight from the detail. The tournament description becomes
                    // the title of the custom element.
                    String adText = detail.getBigtext();
                    String description = xmppTournament.getDescription();
                    long width = detail.getImageWidth();
                    long height = detail.getImageHeight();
                    String addText2 = detail.getSmalltext();
                    String imageUrl = detail.getDescriptionImageURL();
                    boolean center = false;

                    // Without a big text but with a creator, the text is assembled line by line.
                    // The order is: creator and start line, time until the end, participant limit
                    // (only if set and above 0), match limit, and the join code when invites are
                    // allowed.
                    if (detail.getBigtext() == null && xmppTournament.getCreator() != null) {
                        adText = TranslationManager.translate("tournamentDetailLine1", xmppTournament.getCreator().getName(), detail.getFromString());
                        String text2 = TranslationManager.translate("tournamentDetailLine2", detail.getMaxParticipants());
                        String text3 = TranslationManager.translate("tournamentDetailLine3", detail.getMaxMatches());
                        String text4 = TournamentOption.tournamentDistanceString(xmppTournament.getlEnd());
                        adText += "\n" + text4;

                        if (detail.getMaxParticipants() != null && detail.getMaxParticipants() > 0)
                            adText += "\n" + text2;

                        adText += "\n" + text3;

                        if (detail.isAllowInvites()) {
                            adText += "\nCode: " + detail.getCode();
                        }

                        // The creator's profile picture replaces the detail image. The 10 by 10
                        // size only sets a 1:1 aspect ratio, and the small text is emptied.
                        imageUrl = xmppTournament.getCreator().getProfile_url();
                        width = 10;
                        height = 10;
                        addText2 = "";
                    } else {
                        center = true;
                    }

                    getDetailCustomElement(description, adText, addText2, imageUrl, width, height, center);
                }
            }
        } else {
            SchnopsnLog.iStrange("getTournamentDetailHashMap is null");
        }

        // Layout runs for all four tables once every row is added, including tables left with only
        // a title row.
        layoutTable(gameTable);
        layoutTable(rankTable);
        layoutTable(friendsRankTable);
        layoutTable(detailTable);

        // Re-enables the tabs that fadeIn disabled while loading.
        tabBar.setTouchable(Touchable.enabled);
    }

    /**
     * Adds title, image with text beside it, and small text to detailTable. A null text shows a
     * general text instead.
     */
    public void getDetailCustomElement(String title, String text1, String text2, String imageUrl, float width, float height, boolean center) {
        // Null inputs get translated fallbacks, so callers may pass the raw, possibly null detail
        // fields.
        if (title == null) {
            title = TranslationManager.translate("titleText");
        }
        if (text1 == null) {
            text1 = TranslationManager.translate("info0Text");
        }
        if (text2 == null) {
            text2 = TranslationManager.translate("info1Text");
        }

        // Example with a panel 1000 wide: maxX is 970, and the text area is 970 × 3/4 − 20 = 707.5
        // when centred, or 687.5 with the 40 pad otherwise.
        float maxX = getWidth() - padElement;

        // The alignment is first set left and then overridden: the title ends up left-aligned when
        // center is true and centred when it is false. The small text below does the opposite.
        SchnopsnLabel titleL = getAssetManager().getBigLabelWhite();
        titleL.setAlignment(Align.left);
        if (!center) titleL.setAlignment(Align.center);
        titleL.setText(title);
        detailTable.add(titleL).width(maxX).padTop(padElement).row();

        float textAreaPad;
        if (center)
            textAreaPad = 20;
        else
            textAreaPad = 40;

        float textAreaWidth = maxX * 3f / 4f - textAreaPad;

        SchnopsnLabel twhite = getAssetManager().getSmallLabelWhite();
        twhite.setWidth(textAreaWidth);
        twhite.setAlignment(Align.left);
        twhite.setText(text1);
        // The label is laid out at its final width before its preferred height is read, so
        // textTable gets the height of the laid-out text.
        twhite.layout();

        Table textTable = new Table();
        textTable.setHeight(twhite.getPrefHeight());

        // The image takes a quarter of maxX when centred and an eighth otherwise; 970 gives 242.5
        // or 121.25. Its height keeps the given aspect ratio, so 10 by 10 gives a square.
        float imageWidth = maxX / 2f / (center ? 2f : 4f);
        float imageHeight = height / width * imageWidth;
        ProfileImage image = new ProfileImage(gameDelegate, null, imageWidth, imageHeight, false, "TournamentInfo.getDetailCustomElement");

        image.updateImageUrl(imageUrl, false);
        // The bottom pad equals the text height minus the image height, pushing the image up to
        // line up with the top of a taller text block.
        textTable.add(image).height(imageHeight).width(imageWidth).padBottom(textTable.getHeight() - imageHeight);

        textTable.add(twhite).width(textAreaWidth).padLeft(textAreaPad);
        detailTable.add(textTable).width(maxX).padTop(50f).row();

        SchnopsnLabel twhiteS = getAssetManager().getVerySmallLabelWhite();
        twhiteS.setAlignment(Align.center);
        if (!center) twhiteS.setAlignment(Align.left);
        twhiteS.setText(text2);

        detailTable.add(twhiteS).width(maxX).padTop(50f).padBottom(0);

        detailTable.layout();
    }

    /**
     * Three equal columns, each a third of the row width, matching the three columns of
     * getDetailElement.
     */
    public SchnopsnActor getDetailTitleElement() {
        Table titleTable = new Table();
        titleTable.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float maxX = titleTable.getWidth();

        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtRank"),  Align.center, Globals.F_SMALL)).size(maxX * 0.333f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPoints"), Align.center,  Globals.F_SMALL)).size(maxX * 0.333f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtCredits"), Align.center,  Globals.F_SMALL)).size(maxX * 0.333f, Globals.BAR_HEIGHT);

        return getTableWithBackground(titleTable);
    }

    /**
     * Each row is an actor holding a left-anchored, vertically centred table and a 2-pixel divider
     * strip, the same structure as the game and rank rows.
     */
    public SchnopsnActor getDetailElement(String rank, String points, String credits) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        Table playerTable = new Table();
        playerTable.setSize(actor.getWidth(), actor.getHeight());

        float maxX = playerTable.getWidth();

        playerTable.add(getAssetManager().getAlignLabel(rank, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.333f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(points, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.333f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(credits, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.333f, Globals.BAR_HEIGHT);

        actor.addActor(playerTable);
        playerTable.setPosition(0, actor.getHeight() / 2f, Align.left);

        actor.addActor(getAssetManager().getBoxRect(actor.getWidth(), 2f, Globals.C_TRANSPARENT_MEDIUM));

        return actor;
    }

    /**
     * Column shares add up to the full width. The 0.34 opponent column matches the row's 0.05
     * thumbnail, 0.01 pad and 0.28 name label.
     */
    public SchnopsnActor getGameTitleElement() {

        Table titleTable = new Table();
        titleTable.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float maxX = titleTable.getWidth();

        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtOpponent"), Align.left, Globals.F_SMALL)).size(maxX * 0.34f, Globals.BAR_HEIGHT);

        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtDate"), Align.center, Globals.F_SMALL)).size(maxX * 0.14f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtTime"), Align.center, Globals.F_SMALL)).size(maxX * 0.12f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtResult"), Align.center, Globals.F_SMALL)).size(maxX * 0.12f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtEnd"), Align.center, Globals.F_SMALL)).size(maxX * 0.16f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPoints"), Align.center, Globals.F_SMALL)).size(maxX * 0.12f, Globals.BAR_HEIGHT);

        return getTableWithBackground(titleTable);
    }

    public SchnopsnActor getGameElement(XMPPUser userInfo, String date, String time, String result, String end, String points) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        Table playerTable = new Table();
        playerTable.setSize(actor.getWidth(), Globals.BAR_HEIGHT);

        float maxX = playerTable.getWidth();

        // The thumbnail is sized at 5 percent of the row width, and its name label is placed in
        // the table as a separate cell.
        ProfileImage thumbnail = new ProfileImage(gameDelegate, profileImageListener, (int) (maxX * 0.05f),"TournamentInfo.getGameElement");
        thumbnail.initNameLabelSmall();
        thumbnail.update(userInfo);

        playerTable.add(thumbnail);
        playerTable.add(thumbnail.getLabel()).size(maxX * 0.28f, Globals.BAR_HEIGHT).padLeft(maxX * 0.01f);

        playerTable.add(getAssetManager().getAlignLabel(date, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.14f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(time, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.12f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(result, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.12f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(end, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.16f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(points, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.12f, Globals.BAR_HEIGHT);

        actor.addActor(playerTable);
        playerTable.setPosition(0, actor.getHeight() / 2f, Align.left);

        actor.addActor(getAssetManager().getBoxRect(actor.getWidth(), 2f, Globals.C_TRANSPARENT_MEDIUM));

        return actor;
    }

    /**
     * Looks up the entry with the same id in the receiver's current tournament list and uses it
     * instead of the stored object to decide between the play text and the cost. If no entry
     * matches, the button is left unchanged.
     */
    public void updateStartTournament() {
        if (xmppTournament == null) return;

        XMPPTournament xmppTournament = null;

        for (XMPPTournament tournament : MessageReceiver.getInstance().getTournaments(true)) {
            if (tournament.getId() == this.xmppTournament.getId()) {
                xmppTournament = tournament;
                break;
            }
        }

        if (xmppTournament == null) return;

        if (xmppTournament.isJoined()) {
            startTournament.setText(TranslationManager.translate("btPlay"));
        } else {
            startTournament.update((int) xmppTournament.getCost());
        }
    }

    /**
     * Order matters: the old tables are disposed and cleared before the new tournament is stored.
     * The flags are reset before sendTournamentDetailRequest, which sets isNoGameYet itself.
     */
    public void fadeIn(XMPPTournament xmppTournament) {
        super.fadeIn();
        disposeActor();
        clearTable();

        this.xmppTournament = xmppTournament;
        updateStartTournament();
        title.setText(xmppTournament.getName());
        isLoadedRank = false;
        isLoadedDetail = false;
        isLoadedGame = false;
        isNoGameYet = false;

        sendTournamentDetailRequest(xmppTournament.getId());

        friendsButton.setChecked(false);
        friendsRankTable.clear();

        // Tabs stay untouchable and the spinner shows until setUpTable runs, which happens either
        // at once for a tournament loaded before or when all replies arrive.
        tabBar.setTouchable(Touchable.disabled);
        fadeInLoading();

        tabBar.activateFirst(-1);
        updateTable(rankTable);

        // For a tournament loaded before, setUpTable builds the tables at once from the cached
        // maps. The receiver rebuilds them again once the fresh replies are in.
        if (wasOnceLoaded.get(xmppTournament.getId()) != null && wasOnceLoaded.get(xmppTournament.getId())) {
            setUpTable();
        }

        toFront();
    }

    /**
     * Hides the start button, removes the tab bar and top sprite, and clears the thumbnail
     * listener before fadeIn builds rows. The title is set after fadeIn because fadeIn writes the
     * tournament name into it.
     */
    public void fadeInOlderTournament(XMPPTournament xmppTournament, XMPPTournamentUserRank userRank) {
        startTournament.setVisible(false);
        removeActor(tabBar);
        removeActor(colorSpriteTop);
        profileImageListener = null;

        fadeIn(xmppTournament);
        title.setText(userRank.tournamentName());
    }

    /**
     * Reads this.xmppTournament, so it must be called after the field is assigned. Details are
     * always queried, games only when the played bummerl count is non-zero, and results through
     * FluidDataManager with the current limit.
     */
    private void sendTournamentDetailRequest(long tournamentId) {
        MessageManager.getInstance().tournametQueryTournamentDetails(tournamentId);

        if (xmppTournament.getPlayedBummerl() != 0) {
            MessageManager.getInstance().tournametQueryTournamentGames(tournamentId);
            isNoGameYet = false;
        } else {
            isNoGameYet = true;
        }

        FluidDataManager.getInstance().getTournamentResult(tournamentId, maxRanks, 0);
    }

    /**
     * The 0.39 player column covers the row's 0.05 thumbnail, 0.01 pad and 0.33 name label, so the
     * headers line up with the rank rows.
     */
    public SchnopsnActor getRankTitleElement() {

        Table titleTable = new Table();
        titleTable.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        float maxX = titleTable.getWidth();

        titleTable.add(getAssetManager().getAlignLabel("#", Align.center, Globals.F_MEDIUM)).size(maxX * 0.09f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPlayer"), Align.left, Globals.F_SMALL)).size(maxX * 0.39f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPoints"), Align.center, Globals.F_SMALL)).size(maxX * 0.1f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("playWinRatio"), Align.center, Globals.F_SMALL)).size(maxX * 0.21f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("toZero"), Align.center, Globals.F_SMALL)).size(maxX * 0.09f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("balance"), Align.center, Globals.F_SMALL)).size(maxX * 0.14f, Globals.BAR_HEIGHT);

        return getTableWithBackground(titleTable);
    }

    /**
     * The column order is rank, thumbnail, name, points, win ratio, schneider count and score
     * balance, matching getRankTitleElement.
     */
    public SchnopsnActor getRankElement(XMPPUser userInfo, String rank, String points, String winRatio, String schneider, String balance) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);

        Table playerTable = new Table();
        playerTable.setSize(actor.getWidth(), Globals.BAR_HEIGHT);

        float maxX = playerTable.getWidth();

        ProfileImage thumbnail = new ProfileImage(gameDelegate, profileImageListener, (int) (maxX * 0.05f), "TournamentInfo.getRankElement");
        thumbnail.initNameLabelSmall();
        thumbnail.update(userInfo);

        playerTable.add(getAssetManager().getAlignLabel(rank, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.09f, Globals.BAR_HEIGHT);
        playerTable.add(thumbnail);
        playerTable.add(thumbnail.getLabel()).size(maxX * 0.33f, Globals.BAR_HEIGHT).padLeft(maxX * 0.01f);
        playerTable.add(getAssetManager().getAlignLabel(points, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.1f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(winRatio, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.21f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(schneider, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.09f, Globals.BAR_HEIGHT);
        playerTable.add(getAssetManager().getAlignLabel(balance, Align.center, Globals.F_SMALL_SHADOW)).size(maxX * 0.14f, Globals.BAR_HEIGHT);

        actor.addActor(playerTable);
        playerTable.setPosition(0, actor.getHeight() / 2f, Align.left);

        actor.addActor(getAssetManager().getBoxRect(actor.getWidth(), 2f, Globals.C_TRANSPARENT_MEDIUM));

        return actor;
    }

    /**
     * Clears the overall rank, game and detail tables. The friends table is cleared separately by
     * fadeIn and setUpTable.
     */
    private void clearTable() {
        gameTable.clear();
        detailTable.clear();
        rankTable.clear();
    }

    /**
     * Returns the sum of the counts reported for the detail, game and rank tables.
     */
    @Override
    public int disposeActor() {
        super.disposeActor();
        SchnopsnLog.v("Disposing Tournament Info");
        int disposedActors = 0;

        disposedActors += dispose(detailTable, "TournamentInfo.detailTable");
        disposedActors += dispose(gameTable, "TournamentInfo.gameTable");
        disposedActors += dispose(rankTable, "TournamentInfo.rankTable");

        return disposedActors;
    }

    /**
     * Disposes the tables after the parent fade-out, so the next fadeIn starts from empty tables.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();

        disposeActor();
    }
}
