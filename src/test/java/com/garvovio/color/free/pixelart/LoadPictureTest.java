/*
 * Turns generated images into pixel pictures through the Load tab and checks each stage. The
 * stages are the permission and picker round trip, cropping, pixel-art generation, saving to
 * pictures/load/, and colouring the result to the end. Images are built with BufferedImage and
 * written as PNG to a temporary folder, or drawn into Pixmaps and given straight to PixelPicture.
 * Screen steps use the ADD and OK tap strings, and until polls up to 600 frames for stateScreen,
 * the private process flag or the loading cover, all read by reflection. A denied, cancelled or
 * unreadable pick must leave the screen on ADD_PICTURE, ready for the next try.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.Actors.LoadPicture.CutPicture;
import com.garvovio.color.free.pixelart.Actors.LoadPicture.PixelPicture;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen.STATE;
import com.garvovio.color.free.pixelart.Utility.PictureData;
import com.garvovio.color.free.pixelart.Utility.Utility;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** J16, J34-J37: a photo from the gallery becomes a new pixel picture (Load tab). */
@RunWith(GdxRobolectricRunner.class)
public class LoadPictureTest {
    /**
     * The five band colours in left-to-right order for the top half.
     */
    private static final int[] BANDS = {0xE62828, 0x28B43C, 0x2850DC, 0xFAD21E, 0x963CBE};
    /**
     * Screen-pixel taps on the add button and the OK button, sent through d.step.
     */
    private static final String ADD = "tap 270 585", OK = "tap 505 33";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Five bands across; the lower half has them in reverse order. */
    private static int band(int x, int y, int side) {
        // The band index is x * 5 / side; with side 100 and x 37 it is 1, so the top half shows
        // 0x28B43C and the bottom half shows band 4 - 1 = 3.
        return BANDS[y < side / 2 ? x * 5 / side : 4 - x * 5 / side];
    }

    @Test
    public void photoBecomesPictureThatIsColouredToTheEnd() throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100 * 100; i++) img.setRGB(i % 100, i / 100, band(i % 100, i / 100, 100));
        File png = tmp.newFile("bands.png");
        ImageIO.write(img, "png", png);

        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();
        d.step(ADD);
        // Grants the permission request, after which the app opens the picker.
        d.step("allow");
        ShadowActivity.IntentForResult picker = shadowOf(d.activity()).peekNextStartedActivityForResult();
        // The picker is started for a result with request code 10311 and ACTION_GET_CONTENT.
        assertEquals(10311, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        d.step("pick " + png);
        until(d, () -> screen.stateScreen == STATE.CUT_PICTURE);
        // The loaded texture keeps the source's 100-pixel width.
        assertEquals(100, d.game().openerHelper.getTexture().getWidth());

        d.step(OK); // crop: the photo fills the square
        // Generation is done only when the state has changed, process is false and the stopTouch
        // cover is hidden.
        until(d, () -> screen.stateScreen == STATE.PIXEL_PICTURE && !(boolean) ReflectionHelpers.getField(screen, "process")
            && !((Actor) ReflectionHelpers.getField(d.game(), "stopTouch")).isVisible()); // the loading cover is lifted
        d.step(OK); // save with the default size 50 and 15 colours
        until(d, () -> d.game().getScreen() instanceof GameScreen);
        GameScreen game = (GameScreen) d.game().getScreen();
        until(d, () -> game.stateGame == GameScreen.STATE_GAME.DRAW);

        // The first loaded picture is saved as pictures/load/1.txt.
        PictureData saved = Utility.readFile(Gdx.files.local("pictures/load/1.txt"));
        assertEquals(50 * 50, saved.pixels.length);
        assertTrue(saved.colorPalette.length <= 15);
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 50; x++) {
                // At side 50 each band is 10 cells wide, so cells within two of a band edge are
                // skipped, as are rows within two of 24.5, where the halves meet.
                if (x % 10 < 2 || x % 10 > 7 || Math.abs(y - 24.5) < 2) continue; // band edges are blended
                // Palette entries are RGBA, so >>> 8 leaves 0xRRGGBB to compare with the band
                // colour.
                int want = band(x, y, 50), got = saved.colorPalette[saved.pixels[y * 50 + x]] >>> 8;
                // Red, green and blue are each compared in turn and may differ by at most 6.
                for (int s = 0; s < 24; s += 8)
                    assertTrue("cell " + x + "," + y + ": " + Integer.toHexString(got),
                        Math.abs((want >> s & 255) - (got >> s & 255)) <= 6);
            }
        assertTrue(d.game().libraryScreen.drawMap.containsKey(1));

        // Painting every cell must end the game as finished.
        for (PixelCell cell : game.pixelCells) cell.paint();
        assertTrue(game.finishGame);
        assertEquals("[]", d.errors().toString());
    }

    @Test
    public void pixelArtKeepsColourCountAndSavesEveryPixel() {
        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();
        PixelPicture pixelPicture = ReflectionHelpers.getField(screen, "pixelPicture");
        Pixmap photo = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
        Random random = new Random(1);
        // random.nextInt() | 255 forces the alpha byte to 255, so all 256 pixels are opaque random
        // colours.
        for (int i = 0; i < 256; i++) photo.drawPixel(i % 16, i / 16, random.nextInt() | 255);

        // Asks for at most 4 colours on a 16-cell side, so 256 cells are expected.
        pixelPicture.generatePixelArt(photo, 4, 16);
        until(d, () -> !(boolean) ReflectionHelpers.getField(screen, "process"));
        int[] pixels = ReflectionHelpers.getField(pixelPicture, "pixels");
        assertTrue("the last run has length 1", pixels[255] != pixels[254]);
        pixelPicture.savePicture("pictures/load/");

        PictureData saved = Utility.readFile(Gdx.files.local("pictures/load/1.txt"));
        assertTrue(saved.colorPalette.length <= 4);
        assertEquals(256, saved.pixels.length);
        // Every saved index maps back through the palette to the exact colour shown before saving.
        for (int i = 0; i < 256; i++) assertEquals("pixel " + i, pixels[i], saved.colorPalette[saved.pixels[i]]);
    }

    @Test
    public void brightnessRaisedToWhiteThenLoweredGivesColoursBack() {
        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();
        PixelPicture pixelPicture = ReflectionHelpers.getField(screen, "pixelPicture");
        Pixmap photo = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
        photo.setColor(0xC0C0C0FF); // light grey: white from brightness 67 on
        photo.fill();
        photo.setColor(0x2850DCFF);
        // The left half, eight columns wide, is blue; the rest stays grey.
        photo.fillRectangle(0, 0, 8, 16);
        pixelPicture.generatePixelArt(photo, 4, 16);
        until(d, () -> !(boolean) ReflectionHelpers.getField(screen, "process"));
        int[] pixels = ReflectionHelpers.getField(pixelPicture, "pixels"), palette = ReflectionHelpers.getField(pixelPicture, "colorPalette");
        // Brightness 50 is taken as the baseline for the comparison.
        pixelPicture.changeHSB(16, 50, 50);
        int[] shown = pixels.clone(), colours = palette.clone();

        pixelPicture.changeHSB(16, 50, 70);
        // At brightness 70, pixel 8 (x 8, y 0, in the grey half) becomes -1, that is 0xFFFFFFFF.
        assertEquals(-1, pixels[8]);
        pixelPicture.changeHSB(16, 50, 50);
        // Going back to 50 restores both the pixels and the palette exactly, so raising the
        // colours to white did not lose them.
        assertArrayEquals(shown, pixels);
        assertArrayEquals(colours, palette);
    }

    @Test
    public void secondFileThatFailsToLoadLeavesTheFrameEmpty() throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) img.setRGB(i % 8, i / 8, 0xE62828);
        File png = tmp.newFile("red.png"), text = tmp.newFile("notes.txt");
        ImageIO.write(img, "png", png);
        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();
        CutPicture cutPicture = ReflectionHelpers.getField(screen, "cutPicture");
        // The PNG is loaded first, then the text file, each followed by a frame of the cut view.
        for (File f : new File[] {png, text}) { // as the debug Add does: load, then show the cut
            cutPicture.addTexture(f.getPath());
            screen.changeState(STATE.CUT_PICTURE);
            d.frame();
            byte[] px = d.pixels();
            // Samples the pixel at the centre of the screen.
            int i = 4 * (d.h / 2 * d.w + d.w / 2);
            // The centre is red for the PNG and white for the text file, so a failed load shows
            // nothing rather than the previous picture.
            assertEquals(f.getName(), f == png ? 0xE62828 : 0xFFFFFF, (px[i] & 255) << 16 | (px[i + 1] & 255) << 8 | px[i + 2] & 255);
        }
    }

    @Test
    public void fingersSpreadFarApartOnCutPictureKeepZoomAboveZero() throws Exception {
        File png = tmp.newFile("one.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();
        d.step(ADD);
        d.step("allow");
        d.step("pick " + png);
        until(d, () -> screen.stateScreen == STATE.CUT_PICTURE);

        Vector2 a = new Vector2(270, 535), b = new Vector2(270, 635);
        ColouringTest.fingers(d, MotionEvent.ACTION_DOWN, a);
        // The second finger goes down as pointer index 1, encoded by shifting it into the action.
        ColouringTest.fingers(d, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
        // Each move spreads the fingers by another 100 px, from 100 to 1100 apart, and the zoom
        // must stay above zero throughout.
        for (int i = 1; i <= 10; i++) ColouringTest.fingers(d, MotionEvent.ACTION_MOVE, a.set(270, 535 - 50 * i), b.set(270, 635 + 50 * i)); // 100 px apart, then 1100
        assertTrue(d.game().camera.zoom > 0);
        ColouringTest.fingers(d, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
        ColouringTest.fingers(d, MotionEvent.ACTION_UP, a);
        // The zoom must also stay above zero after both fingers lift.
        assertTrue(d.game().camera.zoom > 0);
    }

    @Test
    public void deniedCancelledOrUnreadablePickLeavesAddScreenUsable() throws Exception {
        File png = tmp.newFile("one.png"), text = tmp.newFile("notes.txt");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Device d = openLoadTab();
        LoadPictureScreen screen = (LoadPictureScreen) d.game().getScreen();

        d.step(ADD);
        d.step("deny");
        d.frames(2);
        assertEquals(STATE.ADD_PICTURE, screen.stateScreen);
        // A denied request leaves the add screen without a finished load.
        assertFalse(d.game().openerHelper.isLoadFinish());

        d.step(ADD); // asks again: the denied request no longer blocks the button
        d.step("allow");
        // Cancelling the picker also returns to ADD_PICTURE.
        d.step("cancel");
        d.frames(2);
        assertEquals(STATE.ADD_PICTURE, screen.stateScreen);

        d.step(ADD);
        d.step("allow");
        d.step("pick " + text); // no image: the decoder gives nothing
        // The unreadable pick still ends the load, which is what until waits for.
        until(d, () -> d.game().openerHelper.isLoadFinish());
        d.frames(2);
        assertEquals(STATE.ADD_PICTURE, screen.stateScreen);

        d.step(ADD);
        d.step("allow");
        // After all three failures, a real PNG still reaches the crop state.
        d.step("pick " + png);
        until(d, () -> screen.stateScreen == STATE.CUT_PICTURE);
    }

    private static Device openLoadTab() {
        Device d = Device.start();
        // Waits for the game state and then half a second, so the tab bar can take the tap at
        // screen pixel 472, 1120.
        until(d, () -> d.game().state_game == MainClass.STATE_GAME.GAME);
        d.seconds(0.5);
        try {
            d.step("tap 472 1120");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        assertTrue(d.game().getScreen() instanceof LoadPictureScreen);
        return d;
    }

    private static void until(Device d, BooleanSupplier done) {
        // At most 600 frames are run; the assertion after the loop fails the test on timeout.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) d.frame();
        assertTrue(done.getAsBoolean());
    }
}
