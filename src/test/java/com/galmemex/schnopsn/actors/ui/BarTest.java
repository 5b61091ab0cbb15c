/*
 * Tests the tab and button bars on a headless stage. A TabBar reports only clicks that switch to a
 * new tab, while activation from code changes the checked tab silently. A ButtonBar's listener
 * hears only real changes of the selection, whether they come from code or from a click.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BarTest {
    private Stage stage;
    private GameDelegate gameDelegate;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        gameDelegate = HeadlessGdx.gameWithAssets(null);
        stage = HeadlessGdx.newStage();
    }

    @Test
    public void tabClickActivatesAndTellsOnlyNewTabsWhileCodeActivatesSilently() {
        TabBar bar = new TabBar(gameDelegate);
        List<Button> tabs = new ArrayList<>();
        for (String name : new String[]{"friends", "ignore", "info"}) {
            tabs.add(bar.addButton("png/ui/tab_" + name + "_up", "png/ui/tab_" + name + "_down", () -> events.add(name)));
        }
        stage.addActor(bar);
        bar.activateFirst(-1);

        // The first click reports ignore; the second hits the tab that is already checked and adds
        // nothing.
        HeadlessGdx.click(stage, tabs.get(1));
        HeadlessGdx.click(stage, tabs.get(1));
        assertEquals(List.of("ignore"), events);
        assertTrue(tabs.get(1).isChecked());
        assertFalse(tabs.get(0).isChecked());

        // activateIndex checks tab 2 and unchecks tab 1 without running tab 2's runnable, so
        // events stays unchanged.
        bar.activateIndex(2);
        assertEquals(List.of("ignore"), events);
        assertTrue(tabs.get(2).isChecked());
        assertFalse(tabs.get(1).isChecked());

        // activateFirst(1) leaves only the first tab shown and checked; resetButtons and
        // arrangeButtons then show the others again, with tab 2 to the right of tab 1.
        bar.activateFirst(1);
        assertTrue(tabs.get(0).isChecked() && tabs.get(0).isVisible());
        assertFalse(tabs.get(1).isVisible() || tabs.get(2).isVisible());
        bar.resetButtons();
        bar.arrangeButtons();
        assertTrue(tabs.get(2).isVisible());
        assertTrue(tabs.get(2).getX() > tabs.get(1).getX());
    }

    @Test
    public void buttonBarTellsOnlyChangesOfTheSelection() {
        ButtonBar bar = new ButtonBar(gameDelegate);
        bar.addButton("png/ui/teammatches_up", "png/ui/teammatches_down");
        bar.addButton("png/ui/teamplayers_up", "png/ui/teamplayers_down");
        bar.setBarListener((b, old, selected) -> events.add(old + ">" + selected));
        stage.addActor(bar);

        // The expected list starts at 0>1, so this first select adds no event, and neither does
        // the repeated select(1); the click back on button 0 adds 1>0.
        bar.select(0);
        assertEquals(0, bar.getSelectedIndex());
        bar.select(1);
        bar.select(1);
        HeadlessGdx.click(stage, bar.getChildren().get(0));
        assertEquals(List.of("0>1", "1>0"), events);
        assertEquals(0, bar.getSelectedIndex());
    }
}
