/*
 * Shows six ranking lists (world, Elo, daily, credits, daily credits, levels) as tabs of an info
 * panel, each table rebuilt from the lists cached in MessageReceiver. On fadeIn the panel
 * registers a message action receiver, sends six ranking requests, disables the tab bar and shows
 * a loading indicator. When all six replies have arrived for the first time, the static
 * wasOnceLoaded flag is set and every table is built; after that, each reply rebuilds only its own
 * table. The friends button switches the visible tab between global and friend rankings, and a
 * "more" row asks for 200 further ranks. fadeOut unregisters the receiver and empties the tables.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HighscoreInfo extends Info {

    /**
     * Highest rank already requested per ranking type through the "more" button; a missing entry
     * means only the initial 200 ranks were requested.
     */
    Map<String, Long> maxRanks = new HashMap<>();

    /**
     * Static, so it is shared by every instance and survives fadeOut; once true, fadeIn builds the
     * tables at once from cached lists, and each later reply rebuilds a single table.
     */
    private static boolean wasOnceLoaded = false;
    /**
     * Each flag starts with the return value of its request in fadeIn and turns true when the
     * matching action arrives; the first full build waits until all six are true together.
     */
    private boolean isLoadedWorld, isLoadedDay, isLoadedElo, isLoadedCredits, isLoadedCreditDay, isLoadedLevels;

    private SchnopsnLabel title;

    private Button friends;

    private Table worldTable;
    private Table eloTable;
    private Table dayTable;
    private Table creditTable;
    private Table creditDayTable;
    private Table levelsTable;

    /**
     * Ranking type of the visible tab, set by showTable and read by the friends button and the
     * receiver.
     */
    private String currentView;

    /**
     * Type of the tab last switched with the friends button; showTable uses it to rebuild that
     * table in global mode when the tab is shown again.
     */
    private String friendView;

    /**
     * Receiver registered with MessageReceiver while the panel is shown; fadeIn replaces it and
     * fadeOut removes it.
     */
    IMessageActionReceiver recv;

    public HighscoreInfo(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        // Starts empty; showTable and the friends button set the text.
        title = initMiddleHeaderLabel("");

        friends = getAssetManager().getButton("png/ui/friend_up", "png/ui/friend_down",
                "png/ui/friend_down");
        friends.setPosition(getWidth() - friends.getWidth() * 3f / 2f, getHeight() - friends.getHeight() / 2f - 10, Align.right);
        friends.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("FRIENDS CLICKED");
                // The checked state after the click chooses friend or global rankings for the
                // current tab, and friendView records that this tab may now be in friend mode.
                String tableTitle = getTableText(currentView, friends.isChecked());
                title.setText(tableTitle);
                setupTable(currentView, friends.isChecked());
                friendView = currentView;
            }
        });
        addActor(friends);

        worldTable = new Table();
        eloTable = new Table();
        dayTable = new Table();
        creditTable = new Table();
        creditDayTable = new Table();
        levelsTable = new Table();

        // Each table starts with only its header row, so a tab opened before any data arrives
        // still shows column titles.
        worldTable.add(getRankTitleElement(TranslationManager.translate("txtScore"), true)).row();
        eloTable.add(getRankTitleElement(TranslationManager.translate("txtElo"), false)).row();
        dayTable.add(getRankTitleElement(TranslationManager.translate("txtScore"), true)).row();
        creditTable.add(getRankTitleElement(TranslationManager.translate("txtCredits"), true)).row();
        creditDayTable.add(getRankTitleElement(TranslationManager.translate("txtCredits"), true)).row();
        levelsTable.add(getRankTitleElement(TranslationManager.translate("txtScore"), false)).row();

        // Tabs are added in the order world, Elo, day, credits, daily credits, levels; showTable's
        // activateTab indices 0 to 5 rely on this order.
        tabBar.addButton("png/ui/tab_ranking_world_up", "png/ui/tab_ranking_world_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.WORLD);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_elo_up", "png/ui/tab_ranking_elo_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.ELO);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_day_up", "png/ui/tab_ranking_day_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.DAY);
            }
        });


        tabBar.addButton("png/ui/tab_ranking_credits_up", "png/ui/tab_ranking_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.CREDITS);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_day_credits_up", "png/ui/tab_ranking_day_credits_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.CREDITS_DAY);
            }
        });

        tabBar.addButton("png/ui/tab_ranking_levels_up", "png/ui/tab_ranking_levels_down", new TabBarListener() {
            @Override
            public void onTab() {
                showTable(XMPPRanking.LEVELS);
            }
        });

        arrangeButtons();
    }

    /**
     * Rebuilds one table: disposes and clears it, adds the header, then one row per ranking, then
     * a "more" row for global lists. The type must be one of the six XMPPRanking constants, or
     * currentTable is still null when it is cleared.
     */
    private void setupTable(String type, boolean isFriends) {
        Table currentTable = null;
        if (type.equals(XMPPRanking.WORLD))
            currentTable = worldTable;
        if (type.equals(XMPPRanking.ELO))
            currentTable = eloTable;
        if (type.equals(XMPPRanking.DAY))
            currentTable = dayTable;
        if (type.equals(XMPPRanking.CREDITS))
            currentTable = creditTable;
        if (type.equals(XMPPRanking.CREDITS_DAY))
            currentTable = creditDayTable;
        if (type.equals(XMPPRanking.LEVELS))
            currentTable = levelsTable;
        // Children are disposed before clear() detaches them, so their resources are released and
        // not just dropped.
        dispose(currentTable, "HiscoreTable" + type);
        currentTable.clear();
        // The header label is txtElo for ELO, txtCredits for any type whose string starts with the
        // CREDITS value, and txtScore otherwise; the Elo column title appears for every type
        // except ELO and LEVELS.
        currentTable.add(getRankTitleElement(TranslationManager.translate(type.equals(XMPPRanking.ELO) ? "txtElo" : type.startsWith(XMPPRanking.CREDITS) ? "txtCredits" : "txtScore"), !type.equals(XMPPRanking.ELO) && !type.equals(XMPPRanking.LEVELS))).row();

        LinkedList<XMPPRanking> rankings;
        if (!isFriends) {
            rankings = MessageReceiver.getInstance().getRankingLists().get(type);
            XMPPRanking rankSet = MessageReceiver.getInstance().getMyRankingList().get(type);
            if (rankSet != null && rankings != null && rankings.size() > 0) {
                // If the first global entry belongs to a different user id than the player's own
                // entry, the player's entry is put at index 0 so it is shown first. This changes
                // the list held by MessageReceiver, so a later rebuild finds the player already
                // first and does not add the entry again.
                if (rankings.get(0).getUser().getId() != rankSet.getUser().getId()) {
                    rankings.add(0, rankSet);
                }
            }
        } else {
            rankings = MessageReceiver.getInstance().getFriendRankingLists().get(type);
        }
        if (rankings != null && rankings.size() != 0) {
            for (XMPPRanking ranking : rankings) {
                long elo = ranking.getUser().getElo();
                // getRankElement shows -1 as an empty cell, so the ELO tab has no Elo number in
                // that column.
                if (type.equals(XMPPRanking.ELO))
                    elo = -1;
                currentTable.add(getRankElement(ranking.getUser(), ranking.getRank(), elo, ranking.getScore())).row();
            }
        }

        // Friend lists and empty lists get no "more" row.
        if (rankings != null && rankings.size() > 0 && !isFriends) {
            final SchnopsnActor moreActor = new SchnopsnActor(gameDelegate);
            moreActor.setSize(getWidth(), 150f);
            // The loading indicator is added here and faded out below, so it stays hidden until
            // the button is clicked.
            moreActor.addLoading(moreActor.getWidthH(), 75f, Align.center);

            final SchnopsnTextButton more = getAssetManager().getSmallTextButton(TranslationManager.translate("txtMore"),
                    "png/ui/button_41_up", "png/ui/button_41_down");
            final String finalType = type;
            more.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    super.clicked(event, x, y);
                    SchnopsnLog.v("More clicked");
                    more.setVisible(false);
                    moreActor.fadeInLoading();
                    // Worked example: on the first click maxRank is null and becomes 200, plus 200
                    // gives a request for 400 ranks; the next click asks for 600. The reply
                    // arrives as a normal action and rebuilds this table.
                    Long maxRank = maxRanks.get(finalType);
                    if (maxRank == null) {
                        maxRank = 200L;
                    }
                    maxRank += 200;
                    MessageManager.getInstance().sendRankingListRequest(finalType, maxRank, true);
                    maxRanks.put(finalType, maxRank);
                }
            });
            moreActor.addActor(more);
            moreActor.fadeOutLoading();
            currentTable.add(moreActor).row();
            // Centres the button in the 150-pixel row; moreActor's width and height are already
            // set at this point.
            more.setPosition(moreActor.getWidthH(), moreActor.getHeightH(), Align.center);
        }
    }

    /**
     * Builds all six global tables, hides the loading indicator and lays each table out. It also
     * enables the tab bar again, which fadeIn disables.
     */
    private void setupTable() {
        setupTable(XMPPRanking.WORLD, false);
        setupTable(XMPPRanking.ELO, false);
        setupTable(XMPPRanking.CREDITS, false);
        setupTable(XMPPRanking.CREDITS_DAY, false);
        setupTable(XMPPRanking.LEVELS, false);
        setupTable(XMPPRanking.DAY, false);
        fadeOutLoading();

        layoutTable(eloTable);
        layoutTable(creditTable);
        layoutTable(creditDayTable);
        layoutTable(levelsTable);
        layoutTable(dayTable);
        layoutTable(worldTable);

        tabBar.setTouchable(Touchable.enabled);
    }

    /**
     * Sets the header text and shows the given table through updateTable.
     */
    public void updateTableAndTitle(Table table, String newTitle) {
        title.setText(newTitle);
        updateTable(table);
    }


    /**
     * Builds a five-column header bar with widths of 10%, 40% and three times 16.66% of the panel
     * width minus padElement; for a width of 1000 that gives 100, 400 and about 166.6 each. When
     * center is false, the Elo column title is empty.
     */
    public SchnopsnActor getRankTitleElement(String header, boolean center) {
        Table titleTable = new Table();

        titleTable.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        float newW = titleTable.getWidth();

        titleTable.add(getAssetManager().getAlignLabel("#", Align.center, Globals.F_MEDIUM)).size(newW * 0.1f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("txtPlayer"), Align.left, Globals.F_MEDIUM)).size(newW * 0.4f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(center ? TranslationManager.translate("txtElo") : "", Align.center, Globals.F_MEDIUM)).size(newW * 0.1666f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel("", Align.center, Globals.F_MEDIUM)).size(newW * 0.1666f, Globals.BAR_HEIGHT);
        titleTable.add(getAssetManager().getAlignLabel(header, Align.center, Globals.F_MEDIUM)).size(newW * 0.1666f, Globals.BAR_HEIGHT);


        return getTableWithBackground(titleTable);
    }

    /**
     * Builds one row: rank, profile image, name, Elo, achievements, two badges and a grouped
     * score, all in a bar of fixed height. A rank of 0 is shown as "-" and a rank of 3 as "3."; an
     * elo of -1 leaves that cell empty.
     */
    public SchnopsnActor getRankElement(XMPPUser user, long rank, long elo, long score) {
        String nr = "" + rank + ".";
        if (rank == 0)
            nr = "-";

        final SchnopsnActor schnopsnActor = new SchnopsnActor(gameDelegate);
        // Fixed row height; the content table is centred vertically inside it further down.
        float expectedHeight = 135;
        schnopsnActor.setSize(getWidth() - padElement, expectedHeight);

        Table c = new Table();
        c.setSize(schnopsnActor.getWidth(), Globals.BAR_HEIGHT);
        float newW = c.getWidth();

        ProfileImage toShow = new ProfileImage(gameDelegate, profileImageListener, (int) (0.06f * newW), "HighscoreInfo.getRankElement");
        toShow.initNameLabelSmall();

        toShow.update(user);
        c.add(getAssetManager().getAlignLabel(nr, Align.center, Globals.F_SMALL_SHADOW)).size(newW * 0.078f, Globals.BAR_HEIGHT);
        c.add(toShow);
        c.add(toShow.getLabel()).size(newW * 0.26f, Globals.BAR_HEIGHT).padLeft(0.005f * newW);

        c.add(getAssetManager().getAlignLabel(elo == -1 ? "" : "" + elo, Align.center, Globals.F_SMALL_SHADOW)).size(newW *
                0.075f, Globals.BAR_HEIGHT);

        AchievementSet achiPlayer = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        achiPlayer.update(user);
        c.add(achiPlayer).size(0.17f * newW, Globals.BAR_HEIGHT).padLeft(0.005f * newW);
        Table badgesCell = new Table();
        badgesCell.add(new Badge(gameDelegate, 2, user)).pad(10);
        badgesCell.add(new Badge(gameDelegate, 1, user)).pad(10);
        c.add(badgesCell).size(0.2f * newW, Globals.BAR_HEIGHT);

        // NumberFormat uses the default locale's grouping, so 12345 shows as "12,345" under an
        // English locale.
        c.add(getAssetManager().getAlignLabel("" + NumberFormat.getIntegerInstance().format(score), Align.center, Globals.F_SMALL_SHADOW)).size(newW *
                0.15f, Globals.BAR_HEIGHT);

        schnopsnActor.addActor(c);
        c.setPosition(0, schnopsnActor.getHeight() / 2f, Align.left);
        // A 2-pixel strip across the full row width serves as the separator between rows.
        schnopsnActor.addActor(getAssetManager().getBoxRect(schnopsnActor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));

        return schnopsnActor;
    }

    @Override
    public void fadeIn() {
        super.fadeIn();

        // Old rows are removed first, so nothing from the last visit shows while new data loads.
        clearTable();

        isLoadedWorld = false;
        isLoadedDay = false;
        isLoadedElo = false;
        isLoadedCredits = false;
        isLoadedCreditDay = false;
        isLoadedLevels = false;

        // Removes the previous receiver, so a repeated fadeIn without a fadeOut does not react
        // twice to each action.
        if (recv != null) {
            MessageReceiver.getInstance().removeActionReceiver(recv);
        }

        recv = new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // ranking list actions: world, credits, daily credits, daily, elo, levels
                return new int[]{240, 243, 244, 241, 242, 245};
            }

            @Override
            public void actionReceived(int action) {
                SchnopsnLog.v("HighscoreInfo with " + action + " started");
                // Maps each action code to its ranking type and marks that list as arrived; other
                // codes leave currentType null.
                String currentType = null;
                if (action == 240) {
                    currentType = XMPPRanking.WORLD;
                    isLoadedWorld = true;
                } else if (action == 243) {
                    currentType = XMPPRanking.CREDITS;
                    isLoadedCredits = true;
                } else if (action == 244) {
                    currentType = XMPPRanking.CREDITS_DAY;
                    isLoadedCreditDay = true;
                } else if (action == 241) {
                    currentType = XMPPRanking.DAY;
                    isLoadedDay = true;
                } else if (action == 242) {
                    currentType = XMPPRanking.ELO;
                    isLoadedElo = true;
                } else if (action == 245) {
                    currentType = XMPPRanking.LEVELS;
                    isLoadedLevels = true;
                }
                // First complete load: the flags are reset, the static flag is set, and all tables
                // are rebuilt once.
                if (!wasOnceLoaded && isLoadedWorld && isLoadedCredits && isLoadedCreditDay && isLoadedDay &&
                        isLoadedElo && isLoadedLevels) {
                    SchnopsnLog.v("All Loaded, removing receiver");
                    isLoadedWorld = false;
                    isLoadedCredits = false;
                    isLoadedCreditDay = false;
                    isLoadedDay = false;
                    isLoadedElo = false;
                    isLoadedLevels = false;
                    wasOnceLoaded = true;
                    clearTable();
                    setupTable();
                } else if (wasOnceLoaded) {
                    setupTable(currentType, friends.isChecked() && currentType.equals(currentView));
                }
                SchnopsnLog.v("HighscoreInfo with " + action + " done");
            }

            @Override
            public String getReceiverName() {
                return "HighscoreInfo";
            }
        };


        MessageReceiver.getInstance().addActionReceiver(recv);

        // The flags take the value returned by each request, so a request that returns true
        // already counts as loaded before its reply arrives.
        isLoadedCredits = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.CREDITS, 200L, false);
        isLoadedWorld = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.WORLD, 200L, false);
        isLoadedElo = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.ELO, 200L, false);
        isLoadedCreditDay = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.CREDITS_DAY, 200L, false);
        isLoadedDay = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.DAY, 200L, false);
        isLoadedLevels = MessageManager.getInstance().sendRankingListRequest(XMPPRanking.LEVELS, 200L, false);

        // Every opening starts on the world tab; this also sets the title and hides or shows the
        // friends button.
        showTable(XMPPRanking.WORLD);

        // Tab switching stays blocked until setupTable() enables it once the data is in.
        tabBar.setTouchable(Touchable.disabled);

        fadeInLoading();
        // When lists were loaded before, the tables are built at once from the cached data, and
        // setupTable() hides the loading indicator again.
        if (wasOnceLoaded) {
            setupTable();
        }
    }

    /**
     * Returns the translated title for a type, or an empty string for an unknown type; isFriend
     * appends the txtFriendsTitle translation in parentheses.
     */
    public String getTableText(String type, boolean isFriend) {
        String newTitle = "";
        if (type.equals(XMPPRanking.WORLD))
            newTitle = TranslationManager.translate("txtWorldRank");
        if (type.equals(XMPPRanking.ELO))
            newTitle = TranslationManager.translate("hiscoreElo");
        if (type.equals(XMPPRanking.DAY))
            newTitle = TranslationManager.translate("hiscoreDaily");
        if (type.equals(XMPPRanking.CREDITS))
            newTitle = TranslationManager.translate("hiscoreCredits");
        if (type.equals(XMPPRanking.CREDITS_DAY))
            newTitle = TranslationManager.translate("hiscoreCreditsDaily");
        if (type.equals(XMPPRanking.LEVELS))
            newTitle = TranslationManager.translate("levelsScore");
        if (isFriend)
            newTitle += " (" + TranslationManager.translate("txtFriendsTitle") + ")";
        return newTitle;
    }

    public void showTable(String type) {
        SchnopsnLog.logScreen("HISCORETABLE_" + type.toUpperCase());

        // Every tab switch starts in global mode, so the friends button is unchecked here.
        friends.setChecked(false);

        currentView = type;
        String newTitle = getTableText(type, false);

        Table newTable = null;
        int activateTab = 0;

        if (type.equals(XMPPRanking.WORLD)) {
            newTable = worldTable;
        }
        if (type.equals(XMPPRanking.ELO)) {
            newTable = eloTable;
            activateTab = 1;
        }
        if (type.equals(XMPPRanking.DAY)) {
            newTable = dayTable;
            activateTab = 2;
        }
        if (type.equals(XMPPRanking.CREDITS)) {
            newTable = creditTable;
            activateTab = 3;
        }
        if (type.equals(XMPPRanking.CREDITS_DAY)) {
            newTable = creditDayTable;
            activateTab = 4;
        }
        if (type.equals(XMPPRanking.LEVELS)) {
            newTable = levelsTable;
            activateTab = 5;
        }

        // The friends button is shown only when a non-empty friend list exists for this type.
        List<XMPPRanking> friendRankings = MessageReceiver.getInstance().getFriendRankingLists().get(type);
        if (friendRankings != null && friendRankings.size() > 0) {
            friends.setVisible(true);
        } else {
            friends.setVisible(false);
        }

        // If this tab was last switched to friend mode, it is rebuilt in global mode to match the
        // button that was just unchecked.
        if (currentView.equals(friendView)) {
            setupTable(currentView, false);
        }

        updateTableAndTitle(newTable, newTitle);

        // Tab index that matches the order of the buttons added in the constructor.
        tabBar.activateIndex(activateTab);
    }

    /**
     * Disposes and empties all six tables, header rows included, so the next setupTable call must
     * add the headers again.
     */
    private void clearTable() {
        dispose(worldTable, "HighscoreInfo.worldTable");
        dispose(creditDayTable, "HighscoreInfo.creditDayTable");
        dispose(creditTable, "HighscoreInfo.creditTable");
        dispose(eloTable, "HighscoreInfo.eloTable");
        dispose(dayTable, "HighscoreInfo.dayTable");
        dispose(levelsTable, "HighscoreInfo.levelsTable");

        worldTable.clear();
        creditDayTable.clear();
        creditTable.clear();
        eloTable.clear();
        dayTable.clear();
        levelsTable.clear();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();

        if (recv != null) {
            MessageReceiver.getInstance().removeActionReceiver(recv);
            recv = null;
        }

        clearTable();

        SchnopsnLog.logScreen("CLOSE_HISCORE");
        InterstitialManager.getInstance().showIdleAd("CLOSE_HISCORE");
    }
}
