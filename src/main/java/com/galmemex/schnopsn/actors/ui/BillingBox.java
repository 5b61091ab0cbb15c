/*
 * Rows are held twice: as JSON objects in rows, which feed the last scores, the result title and
 * saving, and as label cells in the table inside the scroll pane. update appends one row to both.
 * recall rebuilds both from the JSON string in settings, and recallArray rebuilds them from a
 * server row list through reset and update. reset clears both and, offline, also overwrites the
 * saved string; save writes that string and persists the preferences. The outside billingBoxButton
 * is shown once a row is added and hidden when the rows are cleared.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.data.BillingBoxRow;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.LinkedList;

/**
 * The score sheet of the bummerl: one row per round with both players' trick points (* = closed,
 * - = folded) and the game points after it. At the end of a round its OK starts the next one.
 */
public class BillingBox extends YesBox {

    private final InfoBoxListener endRoundListener;
    private final Button billingBoxButton;
    private final boolean online;
    private final ProfileImage myImage, yourImage;
    private final SchnopsnLabel myName, yourName;
    private final Table table = new Table();
    private final SchnopsnScrollPane scrollPane;
    private JSONArray rows = new JSONArray();

    public BillingBox(GameDelegate gameDelegate, XMPPUser me, XMPPUser opponent, InfoBoxListener endRoundListener,
                      boolean online, Button billingBoxButton) {
        super(gameDelegate, WIDTH, 860);
        this.endRoundListener = endRoundListener;
        this.billingBoxButton = billingBoxButton;
        this.online = online;
        // Both pictures are 100 in size and get no click listener.
        myImage = new ProfileImage(gameDelegate, null, 100, "BillingBox");
        yourImage = new ProfileImage(gameDelegate, null, 100, "BillingBox");
        myName = gameDelegate.getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL, Globals.C_DARK);
        yourName = gameDelegate.getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL, Globals.C_DARK);
        // The picture centres sit at x 300 and 460, with each name centred 75 below its picture.
        place(myImage, myName, 300);
        place(yourImage, yourName, 460);
        table.top();
        scrollPane = new SchnopsnScrollPane(table);
        // Leaves 60 on each side and 150 at the bottom. With a height of 860, the scroll pane runs
        // from y 150 to 470, just below the name labels, which start at 485.
        scrollPane.setSize(getWidth() - 120, getHeight() - 540);
        scrollPane.setPosition(60, 150);
        addActor(scrollPane);
        updateImages(me, opponent);
        // Offline, the opponent slot gets the computer's picture and the configured AI name.
        // Online, it stays empty until updateImages gets an opponent.
        if (!online) updateComputer();
        // Hidden until addRow adds the first row.
        billingBoxButton.setVisible(false);
    }

    private void place(ProfileImage image, SchnopsnLabel name, float x) {
        image.setPosition(x, getHeight() - 280, Align.center);
        name.setSize(220, 40);
        name.setPosition(x, getHeight() - 355, Align.center);
        addActor(image);
        addActor(name);
    }

    public void updateImages(XMPPUser me, XMPPUser opponent) {
        if (me != null) {
            myImage.update(me);
            myName.setText(me.getName());
        } else {
            // With no user, the own picture comes from updateMe and the name from settings,
            // falling back to the translated default when it is null or empty.
            myImage.updateMe();
            String name = SchnopsnSettingsData.getInstance().getPlayername();
            myName.setText(name == null || name.isEmpty() ? TranslationManager.translate("txtPlayer") : name);
        }
        // A null opponent leaves whatever opponent was shown before.
        if (opponent != null) {
            yourImage.update(opponent);
            yourName.setText(opponent.getName());
        }
    }

    /** The opponent is the computer. */
    public void updateComputer() {
        yourImage.updateComputer();
        yourName.setText(SchnopsnSettingsData.getInstance().getAIName());
    }

    /** Adds the row of the round just played. */
    public void update(int myStackScore, int yourStackScore, int myPoints, int yourPoints, boolean closedMe,
                       boolean closedYou, boolean foldMe, boolean foldYou, boolean myWin) {
        JSONObject row = new JSONObject();
        row.put("myStack", myStackScore);
        row.put("yourStack", yourStackScore);
        row.put("myPoints", myPoints);
        row.put("yourPoints", yourPoints);
        row.put("closedMe", closedMe);
        row.put("closedYou", closedYou);
        row.put("foldMe", foldMe);
        row.put("foldYou", foldYou);
        row.put("myWin", myWin);
        // Kept in rows so that the getLast methods, the result title and save see this round.
        rows.put(row);
        addRow(row);
    }

    private void addRow(JSONObject row) {
        Color color = row.getBoolean("myWin") ? Globals.C_GREEN : Globals.C_RED;
        // Four cells: my trick points right-aligned with their marks, a colon, the opponent's
        // points left-aligned, and the game points. Example: myStack 66 with closedMe gives "66
        // *"; myPoints 2 and yourPoints 0 give "2 : 0", green when myWin.
        String[] texts = {row.getInt("myStack") + mark(row, "Me"), ":", row.getInt("yourStack") + mark(row, "You"),
                row.getInt("myPoints") + " : " + row.getInt("yourPoints")};
        for (int i = 0; i < texts.length; i++) {
            SchnopsnLabel label = getAssetManager().getAlignLabel(texts[i], i == 0 ? Align.right : i == 2 ? Align.left : Align.center,
                    Globals.F_MEDIUM, i == 3 ? color : Globals.C_DARK);
            // Cell widths 220, 60, 220 and 360 add up to 860 per row.
            table.add(label).width(i == 1 ? 60 : i == 3 ? 360 : 220).height(56);
        }
        table.row();
        // Any added row makes the outside button visible; only reset and recall hide it again.
        billingBoxButton.setVisible(true);
    }

    private static String mark(JSONObject row, String side) {
        // Both marks can appear: a side that closed and folded shows " * -".
        return (row.getBoolean("closed" + side) ? " *" : "") + (row.getBoolean("fold" + side) ? " -" : "");
    }

    public int getLastMyScore() {
        // 0 before any row exists.
        return rows.length() == 0 ? 0 : rows.getJSONObject(rows.length() - 1).getInt("myPoints");
    }

    public int getLastYourScore() {
        return rows.length() == 0 ? 0 : rows.getJSONObject(rows.length() - 1).getInt("yourPoints");
    }

    /** isEndRound: the OK goes on to the next round; showResult titles the box with the winner. */
    public void fadeIn(boolean isEndRound, boolean showResult) {
        String title = TranslationManager.translate("txtScore");
        if (showResult && rows.length() > 0) {
            boolean myWin = rows.getJSONObject(rows.length() - 1).getBoolean("myWin");
            // The winner's name is read from the shown label, so it is whatever updateImages or
            // updateComputer set last.
            title = TranslationManager.translate("txtWonRoundReplay", (myWin ? myName : yourName).getText().toString());
        }
        fadeIn(isEndRound, title);
    }

    public void fadeIn(boolean isEndRound, String message) {
        setBoxText(message, "");
        // Only end-of-round OKs get the listener that starts the next round; other OKs get none.
        setInfoBoxListener(isEndRound ? endRoundListener : null);
        fadeIn();
        // Layout first so the scroll pane knows the table's full height, then scroll to the bottom
        // so the latest round is in view.
        scrollPane.layout();
        scrollPane.setScrollPercentY(1);
    }

    /** A new bummerl; offline the kept rows go as well. */
    public void reset() {
        rows = new JSONArray();
        table.clearChildren();
        billingBoxButton.setVisible(false);
        // Only offline games overwrite the saved string here; online rows come back through
        // recallArray instead.
        if (!online) SchnopsnSettingsData.getInstance().setBillingBoxData(rows.toString());
    }

    /** Keeps the rows of a training game with the saved game. */
    public void save() {
        SchnopsnSettingsData.getInstance().setBillingBoxData(rows.toString());
        SchnopsnSettingsData.getInstance().savePreferences();
    }

    public void recall() {
        rows = new JSONArray();
        table.clearChildren();
        billingBoxButton.setVisible(false);
        String data = SchnopsnSettingsData.getInstance().getBillingBoxData();
        // A null or empty saved string gives no rows.
        JSONArray saved = data == null || data.isEmpty() ? new JSONArray() : new JSONArray(data);
        for (int i = 0; i < saved.length(); i++) {
            // Each saved row is put into rows as well, so a later save keeps the restored rows.
            rows.put(saved.getJSONObject(i));
            addRow(saved.getJSONObject(i));
        }
    }

    /** The rows of an online game as the server keeps them. */
    public void recallArray(LinkedList<BillingBoxRow> list) {
        // Offline, this reset also clears the saved string before the server rows are added
        // through update.
        reset();
        for (BillingBoxRow row : list) {
            update(row.getMyStackScore(), row.getYourStackScore(), row.getMyPoints(), row.getYourPoints(), row.isClosedMe(),
                    row.isClosedYou(), row.isFoldMe(), row.isFoldYou(), row.isMyWin());
        }
    }
}
