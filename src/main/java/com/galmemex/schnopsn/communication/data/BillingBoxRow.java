package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One finished round of the billing box, rebuilt from a Bummerlstate "score" row. The row names
 * the sides 0 and 1; sideIndex is the own side. Row keys: winner (1 side 0, 2 side 1), stack0,
 * stack1 (card points of the round), points0, points1 (bummerl points after it), closed and fold
 * (0 none, 1 side 0, 2 side 1). The getters follow the arguments of BillingBox.update.
 */
public class BillingBoxRow {
    private final int myStackScore;
    private final int yourStackScore;
    private final int myPoints;
    private final int yourPoints;
    private final boolean closedMe;
    private final boolean closedYou;
    private final boolean foldMe;
    private final boolean foldYou;
    private final boolean myWin;

    public BillingBoxRow(JSONObject row, int sideIndex) {
        String me = String.valueOf(sideIndex);
        String you = String.valueOf(1 - sideIndex);
        myStackScore = row.optInt("stack" + me);
        yourStackScore = row.optInt("stack" + you);
        myPoints = row.optInt("points" + me);
        yourPoints = row.optInt("points" + you);
        closedMe = row.optInt("closed") == sideIndex + 1;
        closedYou = row.optInt("closed") == 2 - sideIndex;
        foldMe = row.optInt("fold") == sideIndex + 1;
        foldYou = row.optInt("fold") == 2 - sideIndex;
        myWin = row.optInt("winner") == sideIndex + 1;
    }

    public int getMyStackScore() {
        return myStackScore;
    }

    public int getYourStackScore() {
        return yourStackScore;
    }

    public int getMyPoints() {
        return myPoints;
    }

    public int getYourPoints() {
        return yourPoints;
    }

    public boolean isClosedMe() {
        return closedMe;
    }

    public boolean isClosedYou() {
        return closedYou;
    }

    public boolean isFoldMe() {
        return foldMe;
    }

    public boolean isFoldYou() {
        return foldYou;
    }

    public boolean isMyWin() {
        return myWin;
    }
}
