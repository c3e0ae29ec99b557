/*
 * Exercises the settings menu's Drive backup end to end against a local DriveServer. server()
 * creates a fresh temporary directory for each test, starts the server on it and publishes its
 * root in the drive.root system property, and stop() undoes both. Each test then calls start() to
 * boot a Device and open the settings menu, and signIn() to pass the consent step. It taps the
 * upload or download rows and checks three things against each other: the server's listing, the
 * app's pictures/ folders and the popup or label text. Taps are stage points converted to screen
 * pixels and followed by one frame, and waits poll frame by frame for up to 30 seconds.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J44 / J8-J11: Google Drive backup from the settings, against the Drive stand-in on 127.0.0.1. */
@RunWith(GdxRobolectricRunner.class)
public class DriveBackupTest {
    /**
     * Serves as the account key in drive.list and drive.content and as the first folder under dir,
     * so every check reads the signed-in account's files.
     */
    private static final String TOKEN = "token-local-user"; // the Identity stand-in's token for its default account
    /**
     * Root of the app's internal storage: put() writes fixtures under it and the assertions read
     * pictures/dataDraw and pictures/dataFinish beneath it.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private Path dir; // the Drive stand-in's files: <token>/<id> and <token>/<id>.json
    private DriveServer drive;
    private Device d;

    @Before
    public void server() throws IOException {
        // A new directory per test keeps each test's Drive listing independent, which the
        // zero-file check in withNoLibraryWorksNothingIsSentOrWritten relies on.
        dir = Files.createTempDirectory("drive");
        drive = DriveServer.start(dir.toString());
        // Set here, before any test body calls Device.start, so the booted app sees this server's
        // root.
        System.setProperty("drive.root", drive.root());
    }

    @After
    public void stop() {
        drive.stop();
        // Cleared so a later test class does not inherit this test's server root.
        System.clearProperty("drive.root");
    }

    @Test
    public void signInAsksConsentAndCancelLeavesSignedOut() throws Exception {
        start();
        // No account is stored in the preferences here, so launching must not request consent by
        // itself.
        assertNull("silent sign-in opened the consent screen", shadowOf(d.activity()).getLastIntentSenderRequest());
        tap(panel());
        // Tapping the panel starts the consent request with request code 101.
        assertEquals(101, shadowOf(d.activity()).getLastIntentSenderRequest().requestCode);
        // Answering the consent with cancel must leave the user signed out and the panel still
        // covering the Drive rows.
        d.step("cancel");
        assertFalse(d.game().driveHelper.isSignedIn());
        assertTrue(panel().isVisible());
        signIn();
        assertTrue(d.game().driveHelper.isSignedIn());
        assertFalse(panel().isVisible());
    }

    @Test
    public void uploadSendsLibraryWorksAndUpdatesThem() throws Exception {
        put("pictures/dataDraw/1.txt", "0#1#".getBytes());
        put("pictures/dataFinish/2.txt", gzip("0#1#2#"));
        start();
        signIn();
        transfer("uploadbackup");
        // Each local work becomes one Drive file named "a" plus its file name, starred only when
        // it came from dataFinish, with bytes equal to the local file: "a2.txt true true" means
        // the gzipped finished work was sent unchanged.
        assertEquals("a1.txt false true; a2.txt true true; ", backup());
        // After the draw file changes, a second upload must still list two files, and the first
        // now matches the new bytes, so the existing Drive file is updated rather than added
        // again.
        put("pictures/dataDraw/1.txt", "0#1#5#".getBytes());
        transfer("uploadbackup");
        assertEquals("a1.txt false true; a2.txt true true; ", backup());
    }

    @Test
    public void downloadWritesMissingWorksAndRestartShowsThem() throws Exception {
        // local differs from the uploaded finished bytes, so the download can show whether it
        // leaves an existing finished file alone.
        byte[] draw = "0#1#".getBytes(), local = gzip("0#");
        put("pictures/dataDraw/1.txt", draw);
        put("pictures/dataFinish/2.txt", gzip("0#1#2#"));
        start();
        signIn();
        transfer("uploadbackup");
        // as on a new install: the draw file is gone, and a finished file of its own is kept
        new File(files, "pictures/dataDraw/1.txt").delete();
        put("pictures/dataFinish/2.txt", local);
        d.game().restart();
        d.frames(2);
        // After the restart the deleted draw work no longer appears in drawMap.
        assertEquals("[]", d.game().libraryScreen.drawMap.keySet().toString());
        transfer("downloadbackup");
        assertTrue(d.game().popUp.isVisible());
        // A successful download ends with the popup showing the localised "Complete" text.
        assertEquals(d.game().manager.getText("Complete"), popUpText());
        // The missing draw file is written back with exactly the uploaded bytes.
        assertArrayEquals(draw, Files.readAllBytes(new File(files, "pictures/dataDraw/1.txt").toPath()));
        // The finished file that already existed keeps its local bytes and is not replaced by the
        // Drive copy.
        assertArrayEquals(local, Files.readAllBytes(new File(files, "pictures/dataFinish/2.txt").toPath()));
        tap(d.game().popUp.getButton_1()); // Restart
        d.frames(2);
        // After the popup's restart, both works are listed again, read from the restored and the
        // kept files.
        assertEquals("[1]", d.game().libraryScreen.drawMap.keySet().toString());
        assertEquals("[2]", d.game().libraryScreen.finishMap.keySet().toString());
    }

    @Test
    public void aWorkMissingOnTheDriveEndsUploadAndDownloadWithAnError() throws Exception {
        put("pictures/dataDraw/1.txt", "0#1#".getBytes());
        put("pictures/dataFinish/2.txt", gzip("0#1#2#"));
        start();
        signIn();
        transfer("uploadbackup");
        Files.delete(dir.resolve(TOKEN).resolve(drive.list(TOKEN).get(0).get("id").getAsString())); // a1.txt is listed, its bytes are gone
        transfer("uploadbackup");
        // An upload failure is reported in labelBackUp as the raw "ErrorBackUp" key, while the
        // download failure below is shown in the popup through manager.getText.
        assertEquals("ErrorBackUp", ((Label) label()).getText().toString());
        new File(files, "pictures/dataDraw/1.txt").delete();
        transfer("downloadbackup");
        assertTrue(d.game().popUp.isVisible());
        assertEquals(d.game().manager.getText("ErrorBackUp"), popUpText());
    }

    @Test
    public void withNoLibraryWorksNothingIsSentOrWritten() throws Exception {
        // Only My Work files exist here, so neither dataDraw nor dataFinish holds a library work.
        put("pictures/load/50.txt", "2#2#-1#-16776961#%1-3#".getBytes()); // an own picture in My Work is not backed up
        put("pictures/loadDraw/50.txt", "0#".getBytes());
        start();
        signIn();
        // A plain tap rather than transfer(), because the result to check is the popup that
        // appears straight after the tap.
        tap(row("uploadbackup"));
        assertTrue(d.game().popUp.isVisible());
        assertEquals(d.game().manager.getText("noWorks"), popUpText());
        // Closes the noWorks popup before the download is tried.
        tap(d.game().popUp.getButton_1());
        transfer("downloadbackup");
        assertFalse(d.game().popUp.isVisible());
        assertEquals(0, drive.list(TOKEN).size());
        // Arrays.toString gives "null" for a missing directory, so "[]" shows both folders exist
        // and are empty after the download.
        assertEquals("[]", Arrays.toString(new File(files, "pictures/dataDraw").list()));
        assertEquals("[]", Arrays.toString(new File(files, "pictures/dataFinish").list()));
    }

    @Test
    public void signOutStoresChoiceAndCoversDriveRows() throws Exception {
        // consented before: the launch signs in silently
        RuntimeEnvironment.getApplication().getSharedPreferences("identity-standin", 0).edit().putString("authAccount", "local-user").commit();
        start();
        assertTrue(d.game().driveHelper.isSignedIn());
        assertFalse(panel().isVisible());
        Vector2 p = panel().localToStageCoordinates(new Vector2(panel().getWidth() / 2, 53)); // the sign-out row under the panel
        tap(p.x, p.y);
        // The sign-out is stored as -1 under DriveSignIn in the activity's private preferences;
        // the default of 1 makes a missing key fail this check.
        assertEquals(-1, d.activity().getPreferences(Context.MODE_PRIVATE).getInt("DriveSignIn", 1));
        assertFalse(d.game().driveHelper.isSignedIn());
        assertTrue(panel().isVisible());
        tap(row("downloadbackup"));
        // labelBackUp staying hidden shows that the tap on the covered row started no transfer.
        assertFalse("a Drive row took a tap through the panel", label().isVisible());
    }

    /**
     * Boots the app and waits for the library, then opens the settings menu and waits for its
     * opening animation to finish, so later taps land on the rows where they finally rest.
     */
    private void start() {
        d = Device.start();
        until(() -> d.game().getScreen() instanceof LibraryScreen);
        d.frames(2);
        tap(MainClass.x0 + 50, 1870); // the library's menu button
        assertTrue(d.game().settingsMenu.isVisible());
        until(() -> !d.game().settingsMenu.hasActions()); // its opening animation
    }

    private void signIn() throws Exception {
        tap(panel());
        d.step("signin");
    }

    /** Taps a Drive row and waits until the transfer ends (the label under the settings hides). */
    private void transfer(String row) {
        tap(row(row));
        // The label hides again when the transfer completes, successfully or with an error.
        until(() -> !label().isVisible());
    }

    /** Each Drive file as "name starred same-bytes-as-its-local-file; ". */
    private String backup() throws IOException {
        StringBuilder b = new StringBuilder();
        for (JsonObject f : drive.list(TOKEN)) {
            String name = f.get("name").getAsString();
            boolean starred = f.get("starred").getAsBoolean();
            // The Drive name's first character is dropped to get the local file name, and starred
            // picks the folder: "a2.txt" starred maps to pictures/dataFinish/2.txt.
            File local = new File(files, (starred ? "pictures/dataFinish/" : "pictures/dataDraw/") + name.substring(1));
            b.append(name).append(' ').append(starred).append(' ').append(local.exists()
                && Arrays.equals(drive.content(TOKEN, f.get("id").getAsString()), Files.readAllBytes(local.toPath()))).append("; ");
        }
        return b.toString();
    }

    /**
     * signInGroup is the panel that covers the Drive rows while signed out; it is read by
     * reflection.
     */
    private Actor panel() { return ReflectionHelpers.getField(d.game(), "signInGroup"); }

    private Actor label() { return ReflectionHelpers.getField(d.game(), "labelBackUp"); }

    /**
     * findActor returns the named child, and its parent is the whole row that receives the tap.
     */
    private Actor row(String name) { return d.game().settingsMenu.findActor(name).getParent(); }

    private String popUpText() { return ((Label) ReflectionHelpers.getField(d.game().popUp, "labelText")).getText().toString(); }

    private void tap(Actor a) {
        // Taps the actor's centre, converted from its local coordinates to stage coordinates.
        Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
        tap(p.x, p.y);
    }

    private void tap(float x, float y) {
        // d.step expects screen pixels, so the stage point is converted first; checked exceptions
        // become AssertionError so callers need not declare them.
        Vector2 s = d.game().stage.stageToScreenCoordinates(new Vector2(x, y));
        try { d.step("tap " + s.x + " " + s.y); } catch (Exception e) { throw new AssertionError(e); }
        d.frame(); // what the tap posted to the main thread
    }

    private void until(BooleanSupplier done) {
        // The 30-second deadline is measured with nanoTime, and one frame runs between checks so
        // the app can make progress.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); d.frame())
            assertTrue("timed out", System.nanoTime() < end);
    }

    private void put(String path, byte[] bytes) throws IOException {
        File f = new File(files, path);
        // Creates the nested pictures folders on first use.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the bytes are complete before
        // toByteArray reads them.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(s.getBytes()); }
        return b.toByteArray();
    }
}
