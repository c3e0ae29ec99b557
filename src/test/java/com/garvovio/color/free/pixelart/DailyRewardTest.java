/*
 * Seeds the time of the last daily collection and the streak day in shared preferences, boots the
 * app, and opens the daily menu from the library's second bonus button, using helpers from
 * SettingsTest. The tests check which day is active at startup, what a tap on a day stores, and
 * the countdown label, for no earlier collection and for 23, 25 and 49 hours since the last one.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.SettingsTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garvovio.color.free.pixelart.My.MyButton;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J47 daily reward: collecting, and its time rules read from the stored `timedailyreward` at start. */
@RunWith(GdxRobolectricRunner.class)
public class DailyRewardTest {
    /**
     * Seconds in an hour, because timedailyreward is stored in seconds (currentTimeMillis / 1000).
     */
    private static final long HOUR = 3600;

    /** Stores the last collection (hours ago; 0: none) and the streak day, starts and opens the daily menu. */
    private static Device open(long hoursAgo, int day) {
        // With hoursAgo 0, nothing is stored, like a first launch. With 25, the stored time is now
        // minus 90000 seconds.
        if (hoursAgo > 0) prefs().edit().putLong("timedailyreward", System.currentTimeMillis() / 1000 - hoursAgo * HOUR)
            .putInt("dailyActive", day).commit();
        Device d = boot();
        tap(d, d.game().libraryScreen.buttonsBonusMenu.get(1));
        // Waits for the menu to finish settling before its children are tapped or read.
        settle(d, d.game().dailyMenu);
        assertTrue(d.game().dailyMenu.isVisible());
        return d;
    }

    /** Day n (1..7): the menu's children are backdrop, panel, ribbon, Close, then the days. */
    private static MyButton day(Device d, int n) { return (MyButton) d.game().dailyMenu.getChild(3 + n); }

    @Test
    public void firstLaunchCollectsDayOne() {
        Device d = open(0, 1);
        assertTrue(d.game().libraryScreen.buttonsBonusMenu.get(1).isActive());
        tap(d, day(d, 1));
        // The day-one reward leaves 40 tips, 17 magic sticks and 6 bombs, and moves the streak to
        // day 2.
        assertEquals("40 17 6 2", prefs().getInt("tips", 0) + " " + prefs().getInt("magicStick", 0) + " "
            + prefs().getInt("bombs", 0) + " " + prefs().getInt("dailyActive", 0));
        // The new collection time must be within 5 seconds of now.
        assertEquals(System.currentTimeMillis() / 1000, prefs().getLong("timedailyreward", 0), 5);
        assertTrue(d.game().rewardGroup.isVisible());
        // After collecting, the bonus button is no longer active.
        assertFalse(d.game().libraryScreen.buttonsBonusMenu.get(1).isActive());
    }

    @Test
    public void before24HoursTheNextDayStaysLocked() {
        Device d = open(23, 3);
        assertFalse(day(d, 3).isActive());
        tap(d, day(d, 3));
        // A tap on a day that is not yet active stores no reward at all.
        assertFalse(prefs().contains("tips"));
        assertEquals(3, prefs().getInt("dailyActive", 0));
        String timer = ((Label) d.game().dailyMenu.getChildren().peek()).getText().toString();
        // One hour remains until the 24-hour mark. The pattern also accepts 0:59:xx, to allow for
        // seconds that pass during startup.
        assertTrue(timer, timer.matches("0:5\\d:\\d\\d|1:00:00"));
    }

    @Test
    public void between24And48HoursTheNextDayIsCollectable() {
        Device d = open(25, 3);
        assertTrue(day(d, 3).isActive());
        tap(d, day(d, 3));
        assertEquals(35 + 10, prefs().getInt("tips", 0));
        assertEquals(4, prefs().getInt("dailyActive", 0));
    }

    @Test
    public void after48HoursTheStreakStartsAgain() {
        Device d = open(49, 5);
        // The reset happens at startup, before any tap: the streak goes back to 1 and the stored
        // time to 0.
        assertEquals(1, prefs().getInt("dailyActive", 0));
        assertEquals(0, prefs().getLong("timedailyreward", -1));
        assertTrue(day(d, 1).isActive() && !day(d, 5).isActive());
    }
}
