/*
 * Runs the app against a local folder standing in for the storage server and checks that packs,
 * single pictures and canvases download into the files directory and update preferences and
 * screens. server() copies the sample folder to a temp directory and points the storage.root
 * property at it, so a test can delete or enlarge files there; the @After method clears that
 * property again. The helpers wrap SettingsTest's with longer frame runs, since storage callbacks
 * and worker threads finish over several frames.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Content from the storage server (J10, J11, J40 and the sign-in of J13) against the sample folder stubs/storage. */
@RunWith(GdxRobolectricRunner.class)
public class StorageContentTest {
    @After
    public void sampleServer() { System.clearProperty("storage.root"); }

    static Device boot() {
        ModsLibraryScreen.activeCanvas = null; // as in a new process: no canvas to reopen
        Device d = Device.start();
        // Same boot loop as SettingsTest, with ten settling frames instead of three.
        for (int i = 0; i < 900 && d.game().state_game != MainClass.STATE_GAME.GAME; i++) d.frame();
        d.frames(10); // sign-in, listings, the tiles' first loads
        return d;
    }

    static File file(String path) { return SettingsTest.file(path); }

    /**
     * A missing key reads as false.
     */
    static boolean pref(String key) { return MainClass.preferences.getBoolean(key, false); }

    /** A real touch on the actor's centre, then frames. */
    static void tap(Device d, Actor a) {
        SettingsTest.tap(d, a);
        d.frames(20);
    }

    /** Frames until the app's background work (storage callbacks, worker threads) has made c true. */
    static void until(Device d, BooleanSupplier c) { for (int i = 0; i < 600 && !c.getAsBoolean(); i++) d.frame(); }

    static String text(Device d, String key) { return d.game().manager.getText(key); }

    /** A copy of the sample server folder that a test may break. */
    static Path server() throws Exception {
        // Sorted paths put each directory before its contents; the first path relativizes to the
        // empty string and resolves to root itself, which already exists, hence REPLACE_EXISTING.
        Path root = Files.createTempDirectory("storage"), from = Paths.get("stubs/storage");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) Files.copy(p, root.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("storage.root", root.toString());
        return root;
    }

    @Test
    public void signsInAndDownloadsNewPack() {
        Device d = boot();
        LibraryScreen lib = d.game().libraryScreen;
        assertTrue(d.game().storageHelper.isFireBaseSignedIn());
        until(d, lib.storageMenu::isVisible);
        assertTrue(lib.storageMenu.isVisible());
        assertEquals(text(d, "AvailablePictures"), lib.labelStorageMenu.getText().toString());
        FirebaseAnalytics.events.clear();
        tap(d, lib.buttonStorageMenu);
        // The button is renamed to Restart when the download ends, and the test uses that as its
        // completion signal.
        until(d, () -> "Restart".equals(lib.buttonStorageMenu.getName()));
        assertTrue(file("pictures/data/17028.0").isFile() && file("pictures/data/17029.1").isFile());
        assertEquals("0.1.", Gdx.files.local("pictures/data_new.txt").readString());
        assertEquals("0;17028", MainClass.preferences.getString("PacksNew", ""));
        // Events were cleared before the tap, so the first recorded event belongs to this pack.
        assertEquals("PACK_NEW 17028", FirebaseAnalytics.events.get(0).first + " " + FirebaseAnalytics.events.get(0).second.getString("Number"));
        assertEquals(text(d, "DownloadComplete"), lib.labelStorageMenu.getText().toString());
        tap(d, lib.buttonStorageMenu); // Restart
        assertFalse(lib.storageMenu.isVisible());
        Picture tile = lib.libraryMap.get(17029);
        until(d, () -> tile.texture != null);
        tap(d, tile);
        assertTrue(d.game().getScreen() instanceof GameScreen);
        // No errors were recorded during the whole run.
        assertEquals("[]", d.errors().toString());
    }

    @Test
    public void downloadsMissingPictureOnDemand() {
        Device d = boot();
        Picture tile = d.game().libraryScreen.libraryMap.get(6);
        // The texture appears only after the missing data file has been fetched, which the next
        // check confirms.
        until(d, () -> tile.texture != null);
        assertTrue(file("pictures/data/6.0").isFile());
        tap(d, tile);
        assertTrue(d.game().getScreen() instanceof GameScreen);
    }

    @Test
    public void downloadsNewCanvas() {
        Device d = boot();
        Actor dot = ReflectionHelpers.getField(d.game(), "iconNewCanvas"); // red dot on the Canvas tab
        until(d, dot::isVisible);
        assertTrue(dot.isVisible());
        tap(d, d.game().botButtonsArray.get(2));
        ModsLibraryScreen mods = (ModsLibraryScreen) d.game().getScreen();
        assertTrue(mods.storageMenu.isVisible());
        assertEquals(1, ModsLibraryScreen.amountNewCanvas);
        tap(d, mods.buttonStorageMenu);
        until(d, () -> "Restart".equals(mods.buttonStorageMenu.getName()));
        // The downloaded canvas folder holds six files, and its preference flag is set.
        assertEquals(6, file("pictures/canvas/Sea").list().length);
        assertTrue(pref("Sea"));
        tap(d, mods.buttonStorageMenu);
        ModsLibraryScreen after = (ModsLibraryScreen) d.game().getScreen();
        tap(d, after.canvasGroup.findActor("Sea"));
        assertTrue(after.canvasOpen.isVisible());
        assertEquals(3, after.canvasOpen.canvasImagesGroup.getChildren().size - 1);
    }

    @Test
    public void failedPackDownloadLeavesDialogUsable() throws Exception {
        Path root = server();
        Device d = boot();
        LibraryScreen lib = d.game().libraryScreen;
        until(d, lib.storageMenu::isVisible);
        // Deleted after the menu is shown, so the listing still offers the pack but its download
        // fails.
        Files.delete(root.resolve("release/packs-new/17028.pack"));
        tap(d, lib.buttonStorageMenu);
        until(d, () -> "Restart".equals(lib.buttonStorageMenu.getName()));
        assertFalse(file("pictures/data/17028.0").exists());
        // Nothing is stored for the pack, yet the label still reports completion and the button
        // still closes the dialog.
        assertEquals("", MainClass.preferences.getString("PacksNew", ""));
        assertEquals(text(d, "DownloadComplete"), lib.labelStorageMenu.getText().toString());
        assertTrue(lib.buttonStorageMenu.isVisible());
        tap(d, lib.buttonStorageMenu);
        assertFalse(lib.storageMenu.isVisible());
    }

    @Test
    public void partlyDownloadedCanvasIsNotListed() throws Exception {
        Path root = server();
        Device d = boot();
        until(d, ((Actor) ReflectionHelpers.getField(d.game(), "iconNewCanvas"))::isVisible);
        tap(d, d.game().botButtonsArray.get(2));
        // Both files are broken after the listing, so the canvas is offered but only part of it
        // downloads.
        Files.delete(root.resolve("release/canvas/Sea/0.1"));
        try (RandomAccessFile last = new RandomAccessFile(root.resolve("release/canvas/Sea/textureCanvas.png").toFile(), "rw")) {
            last.setLength(10 * 1024 * 1024 + 1); // listed, but over the 10 MB limit: its download fails
        }
        ModsLibraryScreen mods = (ModsLibraryScreen) d.game().getScreen();
        tap(d, mods.buttonStorageMenu);
        until(d, () -> "Restart".equals(mods.buttonStorageMenu.getName()));
        assertEquals("Restart", mods.buttonStorageMenu.getName()); // the download ends though a file failed
        tap(d, mods.buttonStorageMenu);
        // After the restart the canvas is not listed and its preference stays false.
        assertNull(((ModsLibraryScreen) d.game().getScreen()).canvasGroup.findActor("Sea"));
        assertFalse(pref("Sea"));
    }
}
