/*
 * Tests the message boxes, the credit label and cancelling a box, all on a headless stage. Texts
 * queued on a YesNoBox or YesBox are shown one at a time. Each button press goes to the listener
 * queued with the shown text before the next text comes up, and the box hides when nothing is
 * left. The answers list records those calls in order, so each test checks both which listener
 * answered and when.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.utility.Globals;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BoxTest {
    private Stage stage;
    private GameDelegate gameDelegate;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        gameDelegate = HeadlessGdx.gameWithAssets(null);
        stage = HeadlessGdx.newStage();
    }

    /**
     * Each listener records its name with yes or no, so an assertion on answers shows which text
     * got which button.
     */
    private InfoBoxListener listener(String name) {
        return new InfoBoxListener() {
            @Override
            public void yes() {
                answers.add(name + " yes");
            }

            @Override
            public void no() {
                answers.add(name + " no");
            }
        };
    }

    @Test
    public void queuedQuestionsAreAnsweredInTurnByTheirButtons() {
        YesNoBox box = new YesNoBox(gameDelegate);
        stage.addActor(box);
        assertFalse(box.isVisible());

        // The box is empty, so A shows at once and its tag becomes current, while B waits in the
        // queue.
        box.addBoxTextQueueAndFadeIn("A", "first", listener("A"), "tagA");
        box.addBoxTextQueueAndFadeIn("B", "second", listener("B"), "tagB");
        assertTrue(box.isVisible());
        assertEquals("tagA", box.getTag());

        HeadlessGdx.click(stage, box.yesButton);
        assertEquals(Collections.singletonList("A yes"), answers);
        assertTrue(box.isVisible());
        assertEquals("tagB", box.getTag());
        assertEquals("B", box.getBoxText().getTitle());

        // No answers the last text and leaves the queue empty, so the box hides and its tag is
        // null.
        HeadlessGdx.click(stage, box.noButton);
        assertEquals(List.of("A yes", "B no"), answers);
        assertFalse(box.isVisible());
        assertEquals(null, box.getTag());
    }

    @Test
    public void higherPriorityGoesFirstAndWhitelistKeepsOnlyItsListeners() {
        YesBox box = new YesBox(gameDelegate);
        stage.addActor(box);
        InfoBoxListener keep = listener("keep");
        box.addBoxTextQueueAndFadeIn("shown", "", listener("shown"), "shown");
        box.addBoxTextQueueAndFadeIn("low", "", listener("low"), "low");
        // Queued with priority 1, high comes up before the earlier low once shown is answered.
        box.addBoxTextQueueAndFadeIn("high", "", listener("high"), 1, "high");
        box.addBoxTextQueueAndFadeIn("kept", "", keep, "kept");

        box.triggerYes();
        assertEquals("high", box.getTag());

        // The clear drops the queued low, whose listener is not in the list, but not the shown
        // high. The next yes answers high and brings up kept, and low is never answered.
        box.clearMessageQueueWhitlist(Collections.singletonList(keep));
        box.triggerYes();
        assertEquals("kept", box.getTag());
        box.triggerYes();
        assertEquals(List.of("shown yes", "high yes", "keep yes"), answers);
        assertFalse(box.isVisible());
    }

    @Test
    public void boxListenerAnswersTextsShownWithoutQueueAndStaysOpenWithoutAutoFadeOut() {
        YesNoBox box = new YesNoBox(gameDelegate, 1000, 800);
        stage.addActor(box);
        // Without auto fade-out, the yes click reaches the set listener yet leaves the box open;
        // the no click after reopening is expected to hide it.
        box.setAutoFadeOut(false);
        box.setInfoBoxListener(listener("box"));
        box.setBoxText("title", "text");
        box.fadeIn();

        HeadlessGdx.click(stage, box.yesButton);
        assertTrue(box.isVisible());
        box.fadeOut();
        box.fadeIn();
        HeadlessGdx.click(stage, box.noButton);
        assertFalse(box.isVisible());
        assertEquals(List.of("box yes", "box no"), answers);
    }

    @Test
    public void creditLabelEndsItsCountOnTheExactNumber() {
        CreditLabel label = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        // Starting from Integer.MAX_VALUE, the count must land on exactly 525 after one short step
        // and stay there after a longer one.
        label.initLabel(Integer.MAX_VALUE, -1);
        label.updateNum(525, -1);
        label.act(0.1f);
        assertEquals(525, label.getNum());
        label.act(1f);
        assertEquals(525, label.getNum());
    }

    @Test
    public void backdropClickCancelsABox() {
        // A one-element array is used because the anonymous class can only capture a final local.
        final boolean[] cancelled = {false};
        Box box = new Box(gameDelegate, 800, 600, 0) {
            @Override
            public void onCancel() {
                cancelled[0] = true;
            }
        };
        box.addCancel();
        box.setPosition(560, 240);
        stage.addActor(box);
        box.fadeIn();

        // A click on the box's own area keeps it open. A touch at 20,20, away from the box placed
        // at 560,240, cancels it and hides it.
        HeadlessGdx.click(stage, box.box);
        assertTrue(box.isVisible());
        stage.touchDown(20, 20, 0, 0);
        stage.touchUp(20, 20, 0, 0);
        assertFalse(box.isVisible());
        assertTrue(cancelled[0]);
    }
}
