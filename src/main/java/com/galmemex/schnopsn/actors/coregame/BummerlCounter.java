/*
 * Shows a player's match record as a row of badges in a horizontally scrolling table. A history
 * string, given directly or read from settings for the current AI difficulty, is turned into one
 * badge per recognised letter, right-aligned by a gap actor and scrolled to its right end.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnScrollPane;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

public class BummerlCounter extends SchnopsnActor {

    /**
     * Index suffixes of the two badge images.
     */
    public static int BUMMERL = 0;
    public static int SCHNEIDER = 1;
    private Table table;
    private SchnopsnScrollPane schnopsnScrollPane;

    public BummerlCounter(GameDelegate gameDelegate) {
        super(gameDelegate);
        table = new Table();
        // The pane owns the table; initBummerl refills the table and scrolls the pane.
        schnopsnScrollPane = new SchnopsnScrollPane(table);
        setSize(600,100);
        schnopsnScrollPane.setSize(getWidth(), getHeight());
        addActor(schnopsnScrollPane);
    }

    private Image getBummerlImage(int bummerl){
        return gameDelegate.getAssetManager().getImage("png/ui/badge/bummerl/" + bummerl);
    }

    /**
     * For hard, medium or easy AI returns the stored history of the player when first is true,
     * else of the AI; any other difficulty gives an empty string, which initBummerl ignores.
     */
    public String getOfflineHistory(boolean first) {
        return SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_HARD ?
                first ? SchnopsnSettingsData.getInstance().getBummerlMyHard() : SchnopsnSettingsData.getInstance().getBummerlAIHard() :
                SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_MEDIUM ?
                        first ? SchnopsnSettingsData.getInstance().getBummerlMyMedium() : SchnopsnSettingsData.getInstance().getBummerlAIMedium() :
                        SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_EASY ?
                                first ? SchnopsnSettingsData.getInstance().getBummerlMyEasy() : SchnopsnSettingsData.getInstance().getBummerlAIEasy() : "";
    }

    public void initOffline(boolean first){
        initBummerl(getOfflineHistory(first));
    }

    public void initBummerl(String history){
        // A null or empty history leaves the table's current badges in place instead of clearing
        // them.
        if(history != null && history.length() > 0){
            table.clearChildren();
            LinkedList<Image> images = new LinkedList<Image>();
            float entireWidth = 0f;
            for (int i = 0; i < history.length(); i++){
                // Letters are compared upper-cased, so b and s count too; any other character adds
                // no badge.
                String s = history.substring(i, i+1).toUpperCase();
                Image image = null;
                if(s.equals("B")){
                    image = getBummerlImage(BUMMERL);
                } else if(s.equals("S")){
                    image = getBummerlImage(SCHNEIDER);
                }
                if(image != null){
                    entireWidth += image.getWidth();
                    images.add(image);
                }
            }
            // The gap fills whatever width the badges leave, so they end at the right edge.
            // Example: width 600 and three 100-wide badges give a 300 gap; wider content gives 0
            // and scrolls.
            float between = Math.max(getWidth() - entireWidth, 0);
            Actor gapActor = new Actor();
            gapActor.setWidth(between);
            table.add(gapActor);
            for (Image image : images) {
                table.add(image);
            }
            table.layout();
            // Scrolling is posted to a later frame, after the layout above, so the scroll to the
            // far right applies to the new table width.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    schnopsnScrollPane.setScrollPercentX(1f);
                }
            });
        }
    }
}
