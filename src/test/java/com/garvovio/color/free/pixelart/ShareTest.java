/*
 * Builds a finished replay of picture 0 from the bundled asset, opens it through My Work, then
 * shares it as image, GIF and video and checks both the chooser intent and the pixels of the
 * written file. openReplay sets the fields d, game and share, which every helper reads, so each
 * test calls it first. Colours are compared at each cell's centre, scaled to the output image
 * size, with a tolerance on each channel.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.SettingsTest.file;
import static com.garvovio.color.free.pixelart.SettingsTest.started;
import static com.garvovio.color.free.pixelart.SettingsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.Actors.Game.ShareGroup;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** J28, J19, J20: the replay of a finished library picture is shared as PNG, GIF and MP4. */
@RunWith(GdxRobolectricRunner.class)
public class ShareTest {
    /**
     * Set by openReplay and used by choose, chooser, assertCells, x, y and until.
     */
    private Device d;
    private GameScreen game;
    private ShareGroup share;

    @Test
    public void imageIsTheCellsAndASecondShareReusesIt() throws Exception {
        openReplay();
        // the PNG is grabbed from the screen: wait until the replay shows every cell
        until(() -> { for (PixelCell c : game.pixelCells) if (c.intColor != -1 && !c.drawEnd) return false; return true; });
        choose(0);
        assertCells(ImageIO.read(chooser("GarvoVio2.png", "image/png")));
        // Replaces the PNG with one marker byte; the second share leaves that byte, so an existing
        // file is reused rather than written again.
        Files.write(file("temp/GarvoVio2.png").toPath(), new byte[] {1});
        choose(0);
        chooser("GarvoVio2.png", "image/png");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file("temp/GarvoVio2.png").toPath()));
        tap(d, ((Group) ReflectionHelpers.getField(game, "groupOkCancel")).getChild(1)); // Cancel: back to DRAW
        // Cancelling removes the whole temp folder, not just the PNG.
        assertFalse(file("temp").exists());
    }

    @Test
    public void gifHoldsTheRecordedFramesInOrder() throws Exception {
        openReplay();
        choose(1);
        // every frame of 50 ms records one GIF frame, so each replay step gets its own
        until(() -> { try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); } return !share.isVisible(); });
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(chooser("GarvoVio2.gif", "image/gif")));
        int n = gif.getNumImages(true);
        // The GIF has one frame for each PNG recorded in temp/gifImages, and frame i matches
        // frame{i}.png cell by cell.
        assertEquals(file("temp/gifImages").list().length, n);
        assertTrue("frames: " + n, n > 3);
        for (int i = 0; i < n; i++) {
            BufferedImage frame = gif.read(i), recorded = ImageIO.read(file("temp/gifImages/frame" + i + ".png"));
            for (int c = 0; c < game.pixelCells.size; c++)
                assertColour("frame " + i + " cell " + c, recorded.getRGB(x(c, recorded), y(c, recorded)), frame.getRGB(x(c, frame), y(c, frame)));
        }
        // The last frame must show the finished picture.
        assertCells(gif.read(n - 1));
    }

    @Test
    public void videoHasFramesAndCancelDeletesAPartOne() throws Exception {
        openReplay();
        choose(2);
        // Three frames are enough for the MP4 file to exist while recording.
        d.frames(3);
        assertTrue(file("temp/GarvoVio2.mp4").exists());
        tap(d, share.getChild(2)); // Cancel while recording
        // Cancel mid-recording stops the recording, deletes the partial MP4 and starts no chooser.
        assertFalse(share.isRecord());
        assertFalse(file("temp/GarvoVio2.mp4").exists());
        assertNull(started());

        choose(2);
        until(() -> !share.isVisible());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(chooser("GarvoVio2.mp4", "video/mp4")));
        Picture last = null;
        int n = 0;
        // Counts frames by decoding until getNativeFrame returns null, keeping the last one for
        // the colour check.
        for (Picture p; (p = grab.getNativeFrame()) != null; n++) last = p;
        assertTrue("frames: " + n, n > 1);
        assertCells(AWTUtil.toBufferedImage(last));
    }

    /** Picture 0 (10x10) with a finish file holding every non-white cell, opened from My Work -> Finished, then OK. */
    private void openReplay() throws Exception {
        // After the first '%' the asset holds runs separated by '#', each a colour or
        // "colour-repeat", where repeat r covers r+1 cells; cells of colour "0" are skipped and
        // every other cell index is written as "index#". For example, runs 0-2, 5 and 3-1 skip
        // cells 0 to 2 and yield "3#4#5#".
        String text = new String(Files.readAllBytes(Paths.get("src/main/assets/pictures/data/0.0")));
        StringBuilder draw = new StringBuilder();
        int cell = 0;
        for (String run : text.substring(text.indexOf('%') + 1).split("#")) {
            String[] p = run.split("-");
            for (int r = p.length > 1 ? Integer.parseInt(p[1]) : 0; r >= 0; r--, cell++)
                if (!p[0].equals("0")) draw.append(cell).append('#');
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The list is gzipped and written where finished works are stored.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(draw.toString().getBytes()); }
        file("pictures/dataFinish").mkdirs();
        Files.write(file("pictures/dataFinish/0.txt").toPath(), b.toByteArray());
        // Committed before boot so the started app reads it.
        SettingsTest.prefs().edit().putBoolean("training", true).commit();
        d = SettingsTest.boot();
        tap(d, d.game().botButtonsArray.get(1)); // My Work
        tap(d, LibraryScreen.buttonsMyWorkArray.get(1)); // Finished
        // The tile is paused while it loads, and only tapped once pause is false.
        until(() -> !d.game().libraryScreen.finishMap.get(0).pause);
        tap(d, d.game().libraryScreen.finishMap.get(0));
        until(() -> d.game().getScreen() instanceof GameScreen && ((GameScreen) d.game().getScreen()).finishGame);
        game = (GameScreen) d.game().getScreen();
        share = ReflectionHelpers.getField(game, "shareGroup");
        // OK starts the replay, after which the state must be END.
        tap(d, ((Group) ReflectionHelpers.getField(game, "groupOkCancel")).getChild(0)); // OK: the replay
        assertEquals(GameScreen.STATE_GAME.END, game.stateGame);
    }

    /** Share icon, then Image (0), Gif (1) or Video (2). */
    private void choose(int kind) {
        // Child 9 of the end tools is taken as the share icon.
        tap(d, ((Group) ReflectionHelpers.getField(game, "groupEndTools")).getChild(9));
        assertTrue(share.isVisible());
        tap(d, ((Array<MyButton>) ReflectionHelpers.getField(share, "buttonsShare")).get(kind));
    }

    /** The started chooser shares temp/NAME as TYPE; returns that file. */
    private File chooser(String name, String type) {
        // The chooser wraps a SEND intent; besides its action, type and provider URI, it must
        // grant read permission, and the last analytics event must name the same type.
        Intent chooser = started(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.parse("content://com.garvovio.color.free.pixelart.provider/temp/" + name), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Pair<String, Bundle> event = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1);
        assertEquals("SHARE_PICTURE " + type, event.first + " " + event.second.getString("type"));
        return file("temp/" + name);
    }

    /** Every painted cell's centre in the image has the cell's colour. */
    private void assertCells(BufferedImage image) {
        for (int c = 0; c < game.pixelCells.size; c++) {
            PixelCell cell = game.pixelCells.get(c);
            // The shift drops the low 8 bits so the upper 24 bits line up with the low 24 bits of
            // getRGB, which are the only ones assertColour reads.
            if (cell.intColor != -1) assertColour("cell " + c, cell.intColor >>> 8, image.getRGB(x(c, image), y(c, image)));
        }
    }

    /**
     * Samples the middle of the cell's column: (2*col+1)/(2*size) of the width, evaluated left to
     * right in integers. With size 10, width 500 and cell 23: col 3, so 7*500 = 3500, /10 = 350,
     * /2 = 175.
     */
    private int x(int cell, BufferedImage image) { return (2 * (cell % game.sizeImage) + 1) * image.getWidth() / game.sizeImage / 2; }

    private int y(int cell, BufferedImage image) { return (2 * (cell / game.sizeImage) + 1) * image.getHeight() / game.sizeImage / 2; }

    private static void assertColour(String what, int want, int got) {
        // Checks the three low bytes one at a time with up to 48 of difference each; the top
        // (alpha) byte is never compared.
        for (int s = 0; s < 24; s += 8)
            assertTrue(what + ": " + Integer.toHexString(want) + " != " + Integer.toHexString(got), Math.abs((want >> s & 255) - (got >> s & 255)) <= 48); // the MP4 is lossy
    }

    private void until(BooleanSupplier done) {
        // Tests the condition before each frame and fails after 30 seconds of wall-clock time.
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); d.frame())
            assertTrue("timed out", System.nanoTime() < end);
    }
}
