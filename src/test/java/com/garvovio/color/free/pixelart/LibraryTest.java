/*
 * Drives the library and My Work screens through a booted Device and checks what they do. The
 * tests cover bottom tabs, category filters and scrolling, finishing and replaying a picture, the
 * draw and finish files on disk, tile thumbnails and texture loading, deleting a work, zoom and
 * the back key, and the magic stick with the master achievement. boot, open, tap, tile, screen,
 * labelled, text, tool, file and until come from ColouringTest by static import. The three helpers
 * here turn tiles into sorted ids, paint a picture to its last cell, and sample rendered pixels.
 * Some tests seed files under the app's files directory before boot so that the launch reads them.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.ColouringTest.*;
import static com.garvovio.color.free.pixelart.MainClass.preferences;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.*;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.*;
import com.garvovio.color.free.pixelart.Utility.Utility;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Issue 4, library and My Work (J3, J5-J8, J26, J27, J31-J33, J48, J53, §1.9); helpers in ColouringTest. */
@RunWith(GdxRobolectricRunner.class)
public class LibraryTest {
    /**
     * Collects intPicture of every tile in the grid; the TreeSet sorts them, so toString gives
     * stable text such as "[4]", and every child is cast to Picture.
     */
    static TreeSet<Integer> ids(LibraryScreen l) {
        TreeSet<Integer> s = new TreeSet<>();
        for (Actor a : l.groupPictures.getChildren()) s.add(((Picture) a).intPicture);
        return s;
    }

    /** Paints every cell but the last through PixelCell.paint, as a tap with the right colour does, then taps the last. */
    static void finish(Device d, GameScreen g, int last) throws Exception {
        // Each cell is painted with its own intColor, so all but the last count as correct and the
        // final tap completes the picture through the normal touch path.
        for (int i = 0; i < g.pixelCells.size; i++) if (i != last) g.pixelCells.get(i).paint(g.pixelCells.get(i).intColor);
        tap(d, screen(g, last));
    }

    /** The screen's RGB at a point of a tile, in fractions of its size from the bottom left. */
    static int rgb(Device d, Picture p, float fx, float fy) {
        Vector2 v = screen(p.getStage(), p.getX() + fx * p.getWidth(), p.getY() + fy * p.getHeight());
        // d.pixels holds four bytes per pixel row by row, so the pixel at (x, y) starts at 4 * (y
        // * width + x).
        int i = 4 * ((int) v.y * d.w + (int) v.x);
        byte[] px = d.pixels();
        // Packs red, green and blue into 0xRRGGBB and drops alpha, so bytes 0xfb, 0x8c, 0x00 give
        // 0xfb8c00.
        return (px[i] & 255) << 16 | (px[i + 1] & 255) << 8 | px[i + 2] & 255;
    }

    @Test
    public void bottomTabs() throws Exception {
        Device d = boot();
        MainClass game = d.game();
        // Indexed by bottom button: buttons 0 and 1 both show LibraryScreen, 2 shows the mods
        // library and 3 shows the load screen.
        Class<?>[] screens = {LibraryScreen.class, LibraryScreen.class, ModsLibraryScreen.class, LoadPictureScreen.class};
        // The order 1, 2, 3, 0 changes the tab on each tap and ends back on the library.
        for (int i : new int[] {1, 2, 3, 0}) {
            tap(d, game.botButtonsArray.get(i));
            assertTrue(screens[i].isInstance(game.getScreen()));
            // Exactly the tapped button is active after each tap.
            for (int j = 0; j < 4; j++) assertEquals(i == j, game.botButtonsArray.get(j).isActive());
            // For the two library tabs, the My Work top buttons are visible only on tab 1, and
            // activeCategory is 9 + 8 * i: 9 for the library and 17 for My Work.
            if (i < 2) assertTrue(LibraryScreen.topButtonsMyWork.isVisible() == (i == 1) && game.libraryScreen.activeCategory == 9 + 8 * i);
        }
    }

    @Test
    public void categoriesAndScrolling() throws Exception {
        Device d = boot();
        LibraryScreen l = d.game().libraryScreen;
        assertTrue(ids(l).containsAll(List.of(0, 1, 2, 3)) && !ids(l).contains(4) && !ids(l).contains(5)); // 9: easy but 6
        Picture vip = tile(d, 3);
        // The tile is checked once its loading pause ends.
        until(d, () -> !vip.pause);
        assertTrue(vip.closeImage); // ad cover
        d.step("drag 270 900 270 300"); // the grid scrolls within its bounds, the top bar slides away
        float y = MainClass.cameraLibrary.position.y;
        // After the drag the camera lies below 960 but no lower than the bound derived from
        // yLast[9], and the top bar has moved up off its resting place.
        assertTrue(y < 960 && y >= l.yLast[9] - 960 + 260 + LibraryScreen.sizePicture && LibraryScreen.topButtonsLibrary.getY() > 0);
        d.step("drag 270 300 270 900");
        tap(d, l.easyCategoryArray.get(1));
        // Each easy subcategory narrows the grid to one picture: tab 1 shows [4] and tab 2 shows
        // [0].
        assertEquals("[4]", ids(l).toString());
        tap(d, l.easyCategoryArray.get(2));
        assertEquals("[0]", ids(l).toString());
        tap(d, labelled(LibraryScreen.topButtonsLibrary, "Hard"));
        // Hard selects category 19, whose first tile is picture 5.
        assertTrue(l.activeCategory == 19 && ids(l).first() == 5);
        tap(d, l.hardCategoryArray.get(1));
        assertEquals("[5]", ids(l).toString());
        tap(d, l.hardCategoryArray.get(2));
        // The second hard subcategory has no pictures, so the empty-state group is shown instead.
        assertTrue(l.groupNotWork.isVisible());
    }

    @Test
    public void finishThenReplay() throws Exception {
        Device d = boot();
        LibraryScreen l = d.game().libraryScreen;
        GameScreen g = open(d, 0);
        // Cell 42 is left for the final tap.
        finish(d, g, 42);
        assertTrue(g.finishGame && g.groupOkCancel.isVisible() && labelled(g.stageMenu.getRoot(), "Finish") != null);
        // The finishPixel counter reads 1 after this first finished picture.
        assertEquals(1, preferences.getInteger("finishPixel"));
        // The finished work moves from drawMap to finishMap, and the library switches to category
        // 18.
        assertTrue(l.finishMap.containsKey(0) && !l.drawMap.containsKey(0) && l.activeCategory == 18);
        byte[] f = Gdx.files.local("pictures/dataFinish/0.txt").readBytes();
        // The finished file starts with the gzip magic bytes 0x1f 0x8b, and the draw file is
        // removed.
        assertTrue(f[0] == 0x1f && f[1] == (byte) 0x8b && file("pictures/dataDraw/0.txt") == null);
        tap(d, g.groupOkCancel.getChild(0)); // OK: the replay
        // labelled finds the end menu group by its "Template" text; its child 2 is the
        // replay-style button.
        Group end = labelled(g.stageMenu.getRoot(), "Template");
        Vector2 v = screen(end.getChild(2));
        d.step("tap " + v.x + " " + v.y); // style 2 restarts it in the recorded order: 42 came last
        assertTrue(g.stateGame == GameScreen.STATE_GAME.END && ((MyButton) end.getChild(2)).isActive());
        // The first cell of endDrawArray is animating while 42, the last one recorded, is neither
        // animating nor drawn yet.
        assertTrue(g.pixelCells.get(g.endDrawArray.first()).animDrawEnd && !g.pixelCells.get(42).animDrawEnd && !g.pixelCells.get(42).drawEnd);
        until(d, () -> g.pixelCells.get(42).drawEnd);
        tap(d, end.getChild(6)); // speed +
        // One tap on speed plus shows "Speed:1.1" with the localised prefix.
        assertEquals(d.game().manager.getText("Speed") + ":1.1", text(end.getChild(5)));
        tap(d, end.getChild(8)); // no template
        // With the template off, the gray template is not drawn under cell 42.
        assertFalse(g.pixelCells.get(42).drawEndGray);
        tap(d, g.groupOkCancel.getChild(1));
        // Cancel leaves the end replay and returns the screen to the DRAW state.
        assertEquals(GameScreen.STATE_GAME.DRAW, g.stateGame);
    }

    @Test
    public void worksOfEarlierLaunchesListNewestFirst() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures/dataDraw");
        dir.mkdirs();
        // Files are written in this order with last-modified times one minute apart, so 1 is
        // newest and 2 is oldest.
        int[] oldestFirst = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, oldestFirst[i] + ".txt");
            Files.writeString(f.toPath(), "42#");
            f.setLastModified(1_700_000_000_000L + i * 60_000);
        }
        Device d = boot();
        tap(d, d.game().botButtonsArray.get(1));
        List<Actor> tiles = new ArrayList<>(List.of(d.game().libraryScreen.groupPictures.getChildren().toArray(Actor.class)));
        // Sorted top to bottom, then left to right, which is reading order on the grid.
        tiles.sort(Comparator.comparing((Actor a) -> -a.getY()).thenComparing(a -> a.getX()));
        List<Integer> shown = new ArrayList<>();
        for (Actor a : tiles) shown.add(((Picture) a).intPicture);
        // My Work lists the newest first: 1, 0, 2.
        assertEquals(List.of(1, 0, 2), shown);
    }

    @Test
    public void finishedWorkKeptBesideLeftoverDrawFile() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        new File(files, "pictures/dataFinish").mkdirs();
        new File(files, "pictures/dataDraw").mkdirs();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 100; i++) all.append(i).append('#');
        // The finished content 0#1#...99# is compressed with the app's own Utility.compress.
        byte[] finished = Utility.compress(all.toString());
        Files.write(new File(files, "pictures/dataFinish/0.txt").toPath(), finished);
        Files.writeString(new File(files, "pictures/dataDraw/0.txt").toPath(), "42#");
        Device d = boot();
        LibraryScreen l = d.game().libraryScreen;
        // When a work has both files, the launch keeps it as finished, leaves it out of drawMap
        // and deletes the leftover draw file.
        assertTrue(l.finishMap.containsKey(0) && !l.drawMap.containsKey(0) && file("pictures/dataDraw/0.txt") == null);
        assertTrue(Gdx.files.local("pictures/dataFinish/0.txt").exists());
        // The finished file survives byte for byte.
        assertArrayEquals(finished, Gdx.files.local("pictures/dataFinish/0.txt").readBytes());
    }

    @Test
    public void tileLeftWhileItLoadsKeepsNoTexture() throws Exception {
        Device d = boot();
        Picture hard = d.game().libraryScreen.libraryMap.get(5);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) d.game().mainServices;
        CountDownLatch hold = new CountDownLatch(1);
        // One task blocked on the latch for each thread up to the maximum pool size fills the
        // pool, so the tiles' texture loads queue behind them; this assumes mainServices is a
        // ThreadPoolExecutor.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) pool.submit(() -> { hold.await(); return null; });
        tap(d, labelled(LibraryScreen.topButtonsLibrary, "Hard")); // its tiles ask for their textures
        // The tile has asked for its texture but has none yet.
        assertTrue(hard.loaded && hard.texture == null);
        tap(d, d.game().botButtonsArray.get(1)); // My Work: they leave the grid before their loads end
        // Frees the pool once the tiles have left the grid.
        hold.countDown();
        d.seconds(0.5);
        // A load that ends after its tile has left the grid leaves the tile without a texture.
        assertNull(hard.texture);
        tap(d, d.game().botButtonsArray.get(0));
        tap(d, labelled(LibraryScreen.topButtonsLibrary, "Hard"));
        // Going back to Hard asks for the texture again, and this time it arrives.
        until(d, () -> !hard.pause && hard.texture != null);
    }

    @Test
    public void leaveUnfinishedThenReopen() throws Exception {
        Device d = boot();
        MainClass game = d.game();
        GameScreen g = open(d, 0);
        // Selects colour tool 2 and paints cell 43 with it before leaving.
        tap(d, g.colorTools.get(2));
        tap(d, screen(g, 43));
        tap(d, g.groupOkCancel.getChild(1)); // Cancel
        LibraryScreen l = game.libraryScreen;
        // Cancel saves the unfinished work into drawMap and opens My Work (category 17) with
        // bottom button 1 active.
        assertTrue(game.getScreen() == l && l.activeCategory == 17 && l.drawMap.containsKey(0) && game.botButtonsArray.get(1).isActive());
        Picture p = tile(d, 0);
        until(d, () -> !p.pause);
        d.frame();
        assertEquals(2, p.percentComplete); // the thumbnail: cell 43 in its colour, 44 grey, the green badge
        assertEquals(0xfb8c00, rgb(d, p, 0.35f, 0.55f));
        assertEquals(0x0bc93c, rgb(d, p, 0.78f, 0.02f));
        int grey = rgb(d, p, 0.45f, 0.55f);
        // The unpainted cell is grey: its red and blue bytes are equal.
        assertEquals(grey >> 16, grey & 255);
        GameScreen again = open(d, 0);
        // Reopening restores cell 43 as complete, and colour 2 reports 42 cells still unpainted.
        assertTrue(again.pixelCells.get(43).complete && again.colorTools.get(2).sumNotColorPixel == 42);
    }

    @Test
    public void deleteWorks() throws Exception {
        Device d = boot();
        GameScreen g = open(d, 0);
        tap(d, screen(g, 42));
        tap(d, g.groupOkCancel.getChild(1));
        LibraryScreen l = d.game().libraryScreen;
        Picture p = tile(d, 0);
        until(d, () -> !p.pause);
        // The same press step is reused below to reopen the delete menu after Cancel.
        String press = "press " + screen(p).x + " " + screen(p).y + " 1";
        d.step(press);
        assertTrue(l.deleteMenu.isVisible() && p.deleteChoose);
        tap(d, labelled(l.deleteMenu, "Cancel"));
        // Cancel closes the menu, clears the tile's selection and leaves the draw file as it was.
        assertTrue(!l.deleteMenu.isVisible() && !p.deleteChoose && "42#".equals(file("pictures/dataDraw/0.txt")));
        d.step(press);
        tap(d, labelled(l.deleteMenu, "Delete"));
        // Delete removes the file and the map entry, and with no work left the empty-state group
        // shows.
        assertTrue(file("pictures/dataDraw/0.txt") == null && l.drawMap.isEmpty() && l.groupNotWork.isVisible());
    }

    @Test
    public void zoomPanAndBackKey() throws Exception {
        Device d = boot();
        MainClass game = d.game();
        var cam = game.camera;
        GameScreen g = open(d, 0);
        float fit = cam.zoom;
        tap(d, tool(g, GameScreen.TOOLS_TYPE.ZoomPlus));
        // ZoomPlus halves the fitted zoom, and ZoomMinus below restores it.
        assertEquals(fit / 2, cam.zoom, 1e-4);
        d.step("drag 100 600 500 300"); // the picture follows the finger; the camera stays over it
        // After the drag the camera stays within 0 to 500 on both axes.
        assertTrue(cam.position.x < 500 && cam.position.x >= 0 && cam.position.y < 500 && cam.position.y >= 0);
        tap(d, tool(g, GameScreen.TOOLS_TYPE.ZoomMinus));
        assertEquals(fit, cam.zoom, 1e-4);
        d.step("key BACK"); // recentres first, then leaves
        assertTrue(cam.position.x == 500 && cam.position.y == 500 && game.getScreen() == g);
        d.step("key BACK");
        assertSame(game.libraryScreen, game.getScreen());
        tap(d, game.botButtonsArray.get(3));
        d.step("key BACK");
        // On the load tab, BACK asks to quit with a popup; No keeps the app running.
        assertTrue(game.popUp.isVisible());
        tap(d, game.popUp.getButton_2()); // No
        tap(d, game.botButtonsArray.get(0));
        d.step("key BACK");
        tap(d, game.popUp.getButton_1()); // Yes
        // On the library tab, BACK followed by Yes finishes the activity.
        assertTrue(d.activity().isFinishing());
    }

    @Test
    public void magicStickAtRowEndsAndMasterSteps() throws Exception {
        Device d = boot("finishMaster", 20, "starMaster", 5); // the sixth step needs 15 + 5 + 5*3/10 = 21 finishes
        MainClass game = d.game();
        tap(d, labelled(LibraryScreen.topButtonsLibrary, "Hard"));
        GameScreen g = open(d, 5); // 16 wide; 4s at 94 (row 5), 111 (end of row 6), 112 (start of row 7), 127 (below 111)
        // Cell 127, directly below 111, is painted first, so the stick's fill cannot reach it.
        g.pixelCells.get(127).paint(g.pixelCells.get(127).intColor);
        tap(d, tool(g, GameScreen.TOOLS_TYPE.MagicStick));
        tap(d, screen(g, 111)); // 112 is no neighbour; 94 is, diagonally
        until(d, () -> g.pixelCells.get(94).complete);
        // The stored magicStick count reads 14 after this single use.
        assertEquals(14, preferences.getInteger("magicStick"));
        // The last tap is cell 7 * 16 + 3 = 115, which completes the picture.
        finish(d, g, 7 * 16 + 3);
        // Finishing moves finishMaster from the seeded 20 to 21.
        assertEquals(21, preferences.getInteger("finishMaster"));
        tap(d, g.groupOkCancel.getChild(1));
        // Shows the achievements menu directly and waits 0.4 s so its buttons can take the tap.
        game.achMenu.setVisible(true);
        d.seconds(0.4);
        int help = MainClass.amountHelp, stick = MainClass.amountMagicStick;
        tap(d, labelled(game.achButtonsArray.get(0), "CollectReward"));
        // The reward scales with the sixth step: 6 * 3 = 18 helps and 6 * 2 = 12 magic sticks, and
        // starMaster moves to 6.
        assertTrue(MainClass.amountHelp == help + 6 * 3 && MainClass.amountMagicStick == stick + 6 * 2 && preferences.getInteger("starMaster") == 6);
    }
}
