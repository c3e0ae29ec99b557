/*
 * Shared helpers that boot the app under Robolectric, send real touches, wait for actor actions
 * and search labels, plus tests of the settings menu rows. Each test opens the settings with
 * settings(), taps a row found by actor name, and checks effects outside the scene: the
 * preferences file, the shadowed sound pool and vibrator, started intents, toasts and files under
 * the app's files directory. started() takes intents off Robolectric's queue one at a time, so
 * each call consumes the next started activity.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Main settings menu (J41-J46, platform J17/J18/J21/J23); its helpers serve the other issue-10 tests too. */
@RunWith(GdxRobolectricRunner.class)
public class SettingsTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The tests seed and read the game's values through this name with mode 0 (private), so it
     * must match the name the game uses.
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("GarvoVioPref", 0); }

    static File file(String path) { return new File(app().getFilesDir(), path); }

    /**
     * Returns the next queued started intent or null, and removes it, so two calls never see the
     * same intent.
     */
    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    /**
     * Gives up after 900 frames without failing if the GAME state is never reached; the three
     * extra frames run after the state is reached.
     */
    static Device boot() {
        Device d = Device.start();
        for (int i = 0; i < 900 && d.game().state_game != MainClass.STATE_GAME.GAME; i++) d.frame();
        d.frames(3);
        return d;
    }

    /** A real touch on the actor's centre; unlike Device.step it leaves the started intents unread. */
    static void tap(Device d, Actor a) {
        // MotionEvents carry screen pixels, so the centre goes from local to stage to screen
        // coordinates; the last step also flips y, since screen y grows downward.
        Vector2 v = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share the down time t, and a frame runs after each so the game handles
            // the press before the release arrives.
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, v.x, v.y, 0);
            d.activity().dispatchTouchEvent(e);
            e.recycle();
            d.frame();
        }
    }

    /** Frames until the actor's own actions (a menu's pop-in) are done. */
    static void settle(Device d, Actor a) { for (int i = 0; i < 300 && a.hasActions(); i++) d.frame(); }

    /**
     * Depth-first: a child group is searched before the child itself is compared, and the first
     * Label whose text equals the string exactly is returned; null when nothing matches.
     */
    static Label label(Group g, String text) {
        for (Actor a : g.getChildren()) {
            Label l = a instanceof Group ? label((Group) a, text) : null;
            if (l != null) return l;
            if (a instanceof Label && ((Label) a).getText().toString().equals(text)) return (Label) a;
        }
        return null;
    }

    /** Starts the app and opens the settings with the menu button (top left). */
    static Device settings() throws Exception {
        Device d = boot();
        // The menu button is hit by screen position through Device.step rather than found as an
        // actor.
        d.step("tap 30 30");
        settle(d, d.game().settingsMenu);
        assertTrue(d.game().settingsMenu.isVisible());
        return d;
    }

    /**
     * Rows are looked up by actor name, so renaming a settings actor breaks these tests.
     */
    static void row(Device d, String key) { tap(d, d.game().settingsMenu.findActor(key)); }

    @Test
    public void soundVibrationAndVersion() throws Exception {
        Device d = settings();
        assertNotNull(label(d.game().settingsMenu, "version: 3.03"));
        // Reaches the shadowed SoundPool inside the libGDX audio object by reflection to read the
        // ids it played; the list is cleared so only the taps below are counted.
        List<Integer> played = ((DeviceSounds) Shadow.extract(ReflectionHelpers.getField(d.activity().getAudio(), "soundPool"))).played;
        played.clear();
        row(d, "Sound"); // off: its own click is silent
        // The default -1 tells a missing key apart from the stored 0 for off.
        assertEquals(0, prefs().getInt("sound", -1));
        assertTrue(played.isEmpty());
        row(d, "Sound");
        // Turning sound back on plays exactly one sound, the click, matched by the soundId field
        // of the loaded asset.
        assertEquals(List.of((Integer) ReflectionHelpers.getField(d.game().manager.get("sound/click.ogg"), "soundId")), played);
        row(d, "Vibration");
        assertFalse(prefs().getBoolean("vibration", true));
        // While off, the toggle's tap does not vibrate; after switching on, the shadow records a
        // 15 ms vibration.
        assertEquals(0, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        row(d, "Vibration");
        assertTrue(prefs().getBoolean("vibration", false));
        assertEquals(15, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void rateFeedbackAndPolicyStartTheirIntents() throws Exception {
        Device d = settings();
        row(d, "Rate"); // no Play Store: the game's web page
        assertEquals(app().getString(R.string.linkGame), started().getDataString());
        // Registers a resolving activity for the market intent in the shadow package manager, so
        // the second Rate tap finds a store and targets its component explicitly.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=" + app().getPackageName());
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        row(d, "Rate");
        Intent i = started();
        assertEquals(market + " com.android.vending/Store", i.getData() + " " + i.getComponent().flattenToString());
        row(d, "FeedBack");
        // Feedback starts a chooser whose wrapped intent carries the mail type, the address and a
        // subject made of the app name and version.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822 " + app().getString(R.string.email) + " " + app().getString(R.string.app_name) + " (v.3.03)",
            mail.getType() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        row(d, "Policy");
        assertEquals("https://colorapp.example/privacy-policy.html", started().getDataString());
        // With checkActivities(true), Robolectric refuses intents that no activity resolves, which
        // sends Feedback down its toast path; the frame after the tap lets the toast appear.
        shadowOf(app()).checkActivities(true); // no mail app
        row(d, "FeedBack");
        d.frame();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveZipToastsWithoutWorksElseSharesThem() throws Exception {
        Device d = settings();
        row(d, "SaveZip");
        // The toast may not show on the tap's own frames, so this polls for up to 120 frames.
        for (int i = 0; i < 120 && ShadowToast.shownToastCount() == 0; i++) d.frame();
        assertEquals("You don't have any works", ShadowToast.getTextOfLatestToast());
        // list() returns null for a missing folder, so this also requires temp to exist, and to be
        // empty.
        assertEquals(0, file("temp").list().length);
        assertNull(started());
        file("pictures/dataDraw").mkdirs();
        // A single stored work is enough for the backup to be built and shared.
        Files.write(file("pictures/dataDraw/0.txt").toPath(), "0#1#".getBytes());
        row(d, "SaveZip");
        Intent chooser = null;
        for (int i = 0; i < 120 && (chooser = started()) == null; i++) d.frame();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only a prefix is compared because the file name continues past it, and the URI goes
        // through the file provider authority.
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.garvovio.color.free.pixelart.provider/temp/GarvoVio2(BackUp-"));
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(file("temp/" + uri.getLastPathSegment())))) {
            // The directory entry must come before the file inside it.
            assertEquals("dataDraw/ dataDraw/0.txt", z.getNextEntry().getName() + " " + z.getNextEntry().getName());
        }
    }

    /**
     * Writes the entries in the given order into a new temp file: names ending in "/" stay empty,
     * and every other entry gets the same short body; returns the file's path.
     */
    static String zip(String... entries) throws Exception {
        File f = File.createTempFile("works", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) { z.putNextEntry(new ZipEntry(e)); if (!e.endsWith("/")) z.write("0#1#".getBytes()); }
        }
        return f.getPath();
    }

    @Test
    public void restoreZipAsksForStorageBelowSdk33RefusesEscapingEntriesAndRestores() throws Exception {
        Device d = settings();
        MainClass g = d.game();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around this tap and restored in finally, so later steps and
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            row(d, "RestoreZip");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below 33 the tap asks for a permission with code 203 and does not yet start the picker
        // that uses code 10312.
        assertEquals(203, shadowOf(d.activity()).getLastRequestedPermission().requestCode);
        assertNotEquals(10312, shadowOf(d.activity()).peekNextStartedActivityForResult().requestCode);
        d.step("allow");
        assertEquals(10312, shadowOf(d.activity()).peekNextStartedActivityForResult().requestCode);
        // The archive mixes an entry that climbs out with valid ones, and nothing is written and
        // no popup shows, so the whole archive is refused.
        d.step("pick " + zip("../evil.txt", "dataDraw/", "dataDraw/0.txt"));
        d.frames(3);
        assertFalse(file("evil.txt").exists() || file("pictures/dataDraw/0.txt").exists() || g.popUp.isVisible());

        row(d, "RestoreZip"); // SDK 33+: the picker at once
        Intent pick = shadowOf(d.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " application/zip", pick.getAction() + " " + pick.getType());
        d.step("pick " + zip("dataDraw/", "dataDraw/0.txt"));
        for (int i = 0; i < 60 && !g.popUp.isVisible(); i++) d.frame();
        assertTrue(file("pictures/dataDraw/0.txt").exists());
        assertNotNull(label(g.popUp, g.manager.getText("BackUpComplete")));
        // The restored work is not in drawMap until Restart is tapped; afterwards key 0 is there.
        assertFalse(g.libraryScreen.drawMap.containsKey(0));
        tap(d, g.popUp.getButton_1()); // Restart
        d.frames(2);
        assertTrue(g.libraryScreen.drawMap.containsKey(0));
    }

    @Test
    public void languageSwitchRebuildsMenusInRussian() throws Exception {
        Properties en = new Properties(), ru = new Properties();
        en.load(Files.newBufferedReader(new File("src/main/assets/text/Text.properties").toPath()));
        ru.load(Files.newBufferedReader(new File("src/main/assets/text/Text_ru.properties").toPath()));
        // Both property files must have the same keys, so every text has a Russian value.
        assertEquals(en.keySet(), ru.keySet());
        Device d = settings();
        MainClass g = d.game();
        tap(d, label(g.settingsMenu, "English"));
        // Language rows read as code, two spaces, a bar, two spaces and the name; the search
        // starts at the stage root because the list is its own top-level group.
        Actor row = label(g.stage.getRoot(), "ru  |  " + ru.getProperty("ru")), langMenu = row;
        tap(d, row);
        while (langMenu.getParent() != g.stage.getRoot()) langMenu = langMenu.getParent();
        tap(d, ((Group) langMenu).getChild(2)); // Cancel closes the list with the new choice
        d.frames(3);
        assertEquals("ru", prefs().getString("Language", null));
        // After the switch, labels in the settings and the bottom bar hold the Russian texts, the
        // font has a Cyrillic glyph, and the library screen stays current.
        assertEquals(ru.getProperty("Rate"), ((Label) g.settingsMenu.findActor("Rate")).getText().toString());
        assertEquals(ru.getProperty("MyWork"), ((Label) g.botButtonsArray.get(1).findActor("MyWork")).getText().toString());
        assertTrue(g.manager.getFont(0).getData().hasGlyph('\u0416'));
        assertSame(g.libraryScreen, g.getScreen());
    }
}
