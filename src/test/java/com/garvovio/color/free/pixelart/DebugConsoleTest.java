/*
 * Runs the debug build of the app and drives its console: start() boots until the GAME state,
 * checks that this is the debug variant and opens the console with F9, and run() types a command
 * and presses Enter. Commands are checked by the files they write, by the library's picture map
 * and view, by static flags and by log lines read through ShadowLog. Other tests cover the debug
 * keys, the storage.root folders and the purchase and Restore paths. Static flags, the
 * storage.root property and the D: folder are shared between tests, so reset() clears them after
 * each test.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.Interface.IabHelper;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The debug variant (mvn -Pdebug): the console's commands on the app's own data, the debug keys, the debug-only branches. */
@RunWith(GdxRobolectricRunner.class)
public class DebugConsoleTest {
    private Device d;

    private MainClass start() throws Exception {
        d = Device.start();
        until(() -> d.game().state_game == MainClass.STATE_GAME.GAME);
        // Ten extra frames let the screen finish building before the console key is sent.
        d.frames(10);
        // Fails with a clear message when the build is not the debug variant, since every command
        // depends on it.
        assertTrue("not the debug variant", MainClass.debugAndroid);
        d.step("key F9");
        assertTrue(MainClass.console.isVisible());
        return d.game();
    }

    private void run(String command) throws Exception {
        d.step("type " + command);
        d.step("key ENTER");
    }

    private void until(BooleanSupplier done) {
        // Runs at most 300 frames, then fails if the condition is still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) d.frame();
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String message) {
        // Matches by prefix, because the logged lines continue with values the tests do not pin
        // down.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(message));
    }

    /** The console's D:\ folders; here they resolve inside the working folder. */
    private static final File D = new File("D:");

    private static Path data(String path) {
        File f = new File(D, "Work/Projects/TieDyeData/" + path);
        // Creates the parent folders so callers can write or copy the file straight away.
        f.getParentFile().mkdirs();
        return f.toPath();
    }

    private static Path bundled(String name) { return new File("src/main/assets/pictures/data/" + name).toPath(); }

    @After
    public void reset() throws Exception {
        MainClass.vip = MainClass.debug = MainClass.debugColor = false;
        System.clearProperty("storage.root");
        // Walking in reverse order deletes files before the folders that contain them.
        if (D.exists()) Files.walk(D.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    @Test
    public void commandsOnLocalFiles() throws Exception {
        MainClass game = start();
        // Seeds a saved drawing and an extra data file, which clearmywork and cd are later
        // expected to remove.
        Gdx.files.local("pictures/dataDraw/0.txt").writeString("0", false);
        Gdx.files.local("pictures/data/100.3").writeString("0", false);
        run("loadAll"); // its thumbnails leave local copies of the bundled pictures
        // Waits until every picture has a file and a local copy of that file exists.
        until(() -> game.libraryScreen.libraryMap.values().stream().allMatch(p -> p.getFile() != null && Gdx.files.local(p.getFile().path()).exists()));
        run("vipFile");
        StringBuilder vip = new StringBuilder();
        // The expected text has one entry per picture in map order: "1." for picture 3 and "0."
        // for each other picture.
        for (Picture p : game.libraryScreen.libraryMap.values()) vip.append(p.intPicture == 3 ? "1." : "0.");
        assertEquals(vip.toString(), Gdx.files.local("data3.txt").readString());
        run("setEasy");
        assertTrue(Gdx.files.local("pictures/data/0.6").exists());
        assertTrue(Gdx.files.local("pictures/data.txt").readString().startsWith("6.6.6.6.6.6."));
        run("cd");
        // cd logs its deletion of the data file seeded at the start.
        assertTrue(logged("++(DeleteImage -1)=pictures/data/100.3"));
        run("clearmywork");
        assertFalse(Gdx.files.local("pictures/dataDraw/0.txt").exists());
    }

    @Test
    public void commandsOnTheLibraryView() throws Exception {
        MainClass game = start();
        LibraryScreen library = game.libraryScreen;
        run("y 5");
        // "y 5" finds picture 5 in category 10, shows only that tile, and centres the library
        // camera on its y.
        assertTrue(logged("find=5 category=10"));
        assertEquals(10, library.activeCategory);
        assertEquals(Arrays.asList(library.libraryMap.get(5)), Arrays.asList(library.groupPictures.getChildren().toArray()));
        assertEquals(library.libraryMap.get(5).getY(), MainClass.cameraLibrary.position.y, 0);
        run("hideNotVip");
        // hideNotVip drops every picture except 3, the one marked vip.
        until(() -> library.libraryMap.size() == 1);
        assertTrue(library.libraryMap.containsKey(3));
        run("mod normal");
        d.frames(2);
        // "mod normal" brings the regular set back within two frames.
        assertTrue(library.libraryMap.containsKey(5));
        run("loadAll");
        // loadAll marks every picture in the map as loaded.
        assertTrue(library.libraryMap.values().stream().allMatch(p -> p.loaded));
        run("nothing");
        // An unknown command prints the list of commands.
        assertTrue(logged("COMMANDS--------------------"));
    }

    @Test
    public void statReadsTheDataFolderAndOldModeSurvivesRestart() throws Exception {
        // The statistics file gives picture 0 the value 12, which stat then shows as that tile's
        // name.
        Files.writeString(data("Statistics/1.csv"), "# Picture[FINISH_PICTURE]\n0,12\n");
        Files.copy(bundled("5.10"), data("Old/Pictures/5.10"));
        MainClass game = start();
        run("stat");
        assertEquals("12", game.libraryScreen.libraryMap.get(0).getName());
        run("mod old");
        // F12 restarts the app. After it, the library holds only picture 5, the one copied into
        // the Old folder.
        d.step("key F12"); // restart keeps the old set
        d.frames(2);
        assertEquals(Set.of(5), game.libraryScreen.libraryMap.keySet());
    }

    @Test
    public void newModeSwapAndRandomKeepThePicturesOnTheirFiles() throws Exception {
        // Copies every bundled picture into the New set, so swap and random have real files to
        // move.
        for (String name : bundled("").toFile().list()) Files.copy(bundled(name), data("New/Pictures/" + name));
        MainClass game = start();
        run("mod new");
        run("swap 0 5");
        assertTrue(game.libraryScreen.libraryMap.values().stream().allMatch(p -> p.getFile().exists()));
        run("sizePack"); // leaves temp.pack in Temp
        run("random 0 5");
        // After random, Temp holds only temp.pack.
        assertEquals("[temp.pack]", Arrays.toString(data("New/Temp/temp.pack").getParent().toFile().list()));
        assertEquals(6, game.libraryScreen.libraryMap.size());
        assertTrue(game.libraryScreen.libraryMap.values().stream().allMatch(p -> p.getFile().exists()));
    }

    @Test
    public void commandsOnFlagsAndCounts() throws Exception {
        MainClass game = start();
        run("vip");
        assertTrue(MainClass.vip);
        run("vip");
        assertFalse(MainClass.vip);
        int n = game.libraryScreen.libraryMap.size();
        run("av");
        // av logs the picture count, which must equal the size of the map.
        assertTrue(logged("amount pictures:" + n + " vip=1 ("));
        run("sumVip");
        // sumVip logs against the localised name of category3.
        assertTrue(logged(game.manager.getText("category3") + ": sum=1 vip=100%"));
        run("debug");
        assertTrue(MainClass.debug);
        // Switching debug on also closes the console.
        assertFalse(MainClass.console.isVisible());
    }

    @Test
    public void debugKeys() throws Exception {
        MainClass game = start();
        d.step("key F9");
        assertFalse(MainClass.console.isVisible());
        ArrayList<Actor> numbers = new ArrayList<>();
        for (Actor a : game.stage.getActors()) if (a instanceof Label && ((Label) a).getText().toString().matches("\\d+")) numbers.add(a);
        // Exactly one label on the stage shows only digits, and that label is taken to be the FPS
        // counter.
        assertEquals("FPS label", 1, numbers.size());
        d.step("key F1");
        assertTrue(game.stage.isDebugAll());
        d.step("key F2");
        assertTrue(((Actor) ReflectionHelpers.getField(game, "loadingBar")).isVisible());
        d.step("key F4");
        assertTrue(game.popUp.isVisible());
        String[] keys = {"1", "7", "C+1", "C+6"};
        // The digit keys 1 and 7 give categories 0 and 6 (digit minus 1), and with C held, 1 and 6
        // give 10 and 15 (digit plus 9).
        int[] categories = {0, 6, 10, 15};
        for (int i = 0; i < keys.length; i++) {
            d.step("key " + keys[i]);
            assertEquals(keys[i], categories[i], MainClass.debugCategory);
        }
        Picture before = game.libraryScreen.libraryMap.get(0);
        d.step("key F11");
        assertTrue(MainClass.debugColor);
        // F11 rebuilds the library, so picture 0 is a new object. F12 does the same again.
        assertNotSame(before, game.libraryScreen.libraryMap.get(0));
        before = game.libraryScreen.libraryMap.get(0);
        d.step("key F12");
        assertNotSame(before, game.libraryScreen.libraryMap.get(0));
    }

    @Test
    public void debugBranches() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        for (String dir : new String[] {"debug/canvas/Debug", "release/canvas/Release", "debug/packs-new", "release/packs-new"}) new File(root, dir).mkdirs();
        new File(root, "debug/packs-new/9.pack").createNewFile();
        new File(root, "release/packs-new/8.pack").createNewFile();
        // Each side has its own packs-new and canvas folders, and only the debug side should be
        // read: pack 9 and canvas Debug.
        System.setProperty("storage.root", root.getPath());
        MainClass game = start();
        assertEquals("[9]", LibraryScreen.packsToDownloadArray.toString());
        assertTrue(ModsLibraryScreen.canvasToDownloadArray.contains("Debug", false));
        assertFalse(ModsLibraryScreen.canvasToDownloadArray.contains("Release", false));

        // Firing the purchase callback for the first subscription SKU directly leaves vip off in
        // the debug build.
        ReflectionHelpers.<IabHelper.IABListener>getField(d.activity().iab, "iabListener").onGetItem(IabHelper.sku_sub[0]);
        d.frames(2);
        assertFalse(MainClass.vip);

        d.step("key F9");
        d.step("tap 50 50");
        assertTrue(game.settingsMenu.isVisible());
        // Waits one second so the settings menu has slid into place before its row positions are
        // read.
        d.seconds(1); // the menu slides in
        for (Actor a : game.settingsMenu.getChildren())
            if (a instanceof MyButton && ((MyButton) a).getLabel() != null && ((MyButton) a).getLabel().getText().toString().equals(game.manager.getText("Restore"))) {
                Vector2 p = game.stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
                // Each tap on the Restore row flips vip, so two taps turn it on and then off
                // again.
                d.step("tap " + p.x + " " + p.y);
                assertTrue(MainClass.vip);
                d.step("tap " + p.x + " " + p.y);
                assertFalse(MainClass.vip);
                return;
            }
        // Reached only when no button in the menu shows the localised Restore text.
        throw new AssertionError("no Restore row");
    }
}
