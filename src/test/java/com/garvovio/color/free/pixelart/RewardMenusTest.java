/*
 * Drives the achievement menu and the rate prompt with real taps on a booted app, seeding shared
 * preferences first and then checking stored counters, the static amounts on MainClass and which
 * groups become visible. It borrows boot, tap, settle, label, prefs and started from SettingsTest,
 * so each test runs the app from launch to the game state before it touches a menu.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.SettingsTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.garvovio.color.free.pixelart.My.MyButton;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J48 achievements and J50 rate prompt. */
@RunWith(GdxRobolectricRunner.class)
public class RewardMenusTest {
    @Test
    public void reachedAchievementIsCollected() {
        // Committed before boot so that the started app already finds these counters.
        prefs().edit().putInt("finishPixel", 1).putInt("finishMaster", 2).putInt("starMaster", 1).commit();
        Device d = boot();
        MainClass g = d.game();
        // The first bonus-menu button opens achMenu; settle waits for its actions to end so its
        // children are in place before they are queried.
        tap(d, g.libraryScreen.buttonsBonusMenu.get(0));
        settle(d, g.achMenu);
        assertNotNull(label(g.achButtonsArray.get(0), "2 / 3")); // Master: second star, 2 of 3 finishes
        // Visibility is read from the parent of the CollectReward actor, so this checks the group
        // that holds it.
        assertFalse(g.achButtonsArray.get(0).findActor("CollectReward").getParent().isVisible());
        Actor collect = g.achButtonsArray.get(1).findActor("CollectReward"); // Pixel: 1 of 1
        assertTrue(label(g.achButtonsArray.get(1), "1 / 1") != null && collect.getParent().isVisible());
        tap(d, collect);
        assertEquals(1, prefs().getInt("starPixel", 0));
        // Collecting sets the static amounts and the stored tips and magicStick values to the same
        // pair, so memory and preferences agree.
        assertEquals("37 16", MainClass.amountHelp + " " + MainClass.amountMagicStick);
        assertEquals("37 16", prefs().getInt("tips", 0) + " " + prefs().getInt("magicStick", 0));
        assertTrue(g.rewardGroup.isVisible());
    }

    /**
     * Tells the prompt's buttons apart by whether getLabel() is non-null and returns the first
     * match, or null if there is none; the test's own comments take the labelled one as RateYes
     * and the unlabelled one as close.
     */
    private static MyButton button(Group rate, boolean withLabel) {
        for (Actor a : rate.getChildren())
            if (a instanceof MyButton && (((MyButton) a).getLabel() != null) == withLabel) return (MyButton) a;
        return null;
    }

    @Test
    public void ratePromptAfterLaunchesAndFromGiftBox() {
        prefs().edit().putInt("stt", 25).commit(); // this start is the 26th
        Device d = boot();
        MainClass g = d.game();
        tap(d, g.botButtonsArray.get(1)); // My Work
        // The prompt appears on opening My Work, and rateGame280 must read 4 at that point.
        assertEquals(4, prefs().getInt("rateGame280", 0));
        // The prompt is taken to be the stage's last top-level actor, which is the one added most
        // recently.
        Group rate = (Group) g.stage.getActors().peek();
        settle(d, rate);
        tap(d, button(rate, false)); // close
        // Closing hides the prompt and writes no tips key; the following check confirms that no
        // activity was started.
        assertFalse(rate.isVisible() || prefs().contains("tips"));
        assertNull(started());

        g.showRateGameMenu(); // as the game's gift box does
        rate = (Group) g.stage.getActors().peek();
        settle(d, rate);
        tap(d, button(rate, true)); // RateYes
        assertEquals(app().getString(R.string.linkGame), started().getDataString());
        assertEquals("85 45 35 1", prefs().getInt("tips", 0) + " " + prefs().getInt("magicStick", 0) + " "
            + prefs().getInt("bombs", 0) + " " + prefs().getInt("rateGame280", 0));
        // Waits up to 300 frames; the loop stops as soon as the reward group shows.
        for (int i = 0; i < 300 && !g.rewardGroup.isVisible(); i++) d.frame(); // shown after 1 s
        assertTrue(g.rewardGroup.isVisible());
    }
}
