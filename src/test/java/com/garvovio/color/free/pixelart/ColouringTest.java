/*
 * Plays the colouring screen through simulated touches, keys and files on a Robolectric device.
 * The static helpers, which LibraryTest also uses, boot the app with chosen preferences, turn
 * stage or actor positions into screen points, send taps, single touches and multi-finger events,
 * and open a library picture. Each tap is followed by a wait of 0.45 seconds, so two taps in a row
 * never count as a double tap. The tests check painting by number, the brush, hints, bombs, the
 * magic stick, pinch zoom limits, an emptied picture file, settings switches, the toolbar editor
 * and the tutorial.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.MainClass.preferences;
import static com.garvovio.color.free.pixelart.Screens.GameScreen.TOOLS_TYPE.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.*;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.Actors.Game.TrainingGroup;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.*;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4, colouring (J13-J25, J29, J30); its helpers serve LibraryTest. */
@RunWith(GdxRobolectricRunner.class)
public class ColouringTest {
    /** Starts the app with these int preferences (key, value, ...), the tutorial seen unless "training" is given. */
    static Device boot(Object... prefs) {
        // "training" is true unless exactly one argument is given. So boot() and boot("tips", 1)
        // mark the tutorial as seen, while boot("training") leaves it false and the tutorial
        // shows.
        var e = RuntimeEnvironment.getApplication().getSharedPreferences("GarvoVioPref", 0).edit().putBoolean("training", prefs.length != 1);
        // The bound i + 1 < length skips an unpaired last key, so the lone "training" argument
        // stores no int.
        for (int i = 0; i + 1 < prefs.length; i += 2) e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
        // The preferences are committed before the app starts so that it reads them during
        // startup.
        e.commit();
        Device d = Device.start();
        until(d, () -> d.game().libraryScreen != null);
        return d;
    }

    static void until(Device d, BooleanSupplier c) {
        // Runs at most 400 frames. The final assert turns a condition that never becomes true into
        // a "timed out" failure instead of a hang.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) d.frame();
        assertTrue("timed out", c.getAsBoolean());
    }

    static Vector2 screen(Stage s, float x, float y) { return s.stageToScreenCoordinates(new Vector2(x, y)); }

    /**
     * Takes the actor's centre in its own coordinates, moves it to stage coordinates, then to
     * screen coordinates.
     */
    static Vector2 screen(Actor a) { Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)); return screen(a.getStage(), v.x, v.y); }

    /**
     * Aims 50 units past the cell's pos on both axes, the same offset other tests use to land
     * inside a cell.
     */
    static Vector2 screen(GameScreen g, int cell) { Vector2 p = g.pixelCells.get(cell).pos; return screen(g.stageGame, p.x + 50, p.y + 50); }

    /** Taps, then waits out the double-tap interval. */
    static void tap(Device d, Vector2 v) throws Exception { d.step("tap " + v.x + " " + v.y); d.seconds(0.45); }

    static void tap(Device d, Actor a) throws Exception { tap(d, screen(a)); }

    static void touch(Device d, int action, Vector2 v) {
        // Sends one single-pointer event with downTime 0, then renders one frame so the app
        // handles it before the next event.
        d.activity().dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, v.x, v.y, 0));
        d.frame();
    }

    /** One event of fingers 0, 1, ... at these points. */
    static void fingers(Device d, int action, Vector2... at) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the second point is always finger 1, which the
            // pointer-index shift in the pinch test relies on.
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = at[i].x;
            c[i].y = at[i].y;
        }
        // The arguments after the coordinates are metaState, buttonState, xPrecision, yPrecision,
        // deviceId, edgeFlags, source and flags.
        d.activity().dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, at.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        d.frame();
    }

    /** Starts the app with own picture 1 (picture file text) and opens My Work. */
    static Device own(String picture, Object... prefs) throws Exception {
        // Writes the file before booting, so the library picks it up as own picture 1 when it
        // starts.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures/load/1.txt");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), picture);
        Device d = boot(prefs);
        tap(d, d.game().botButtonsArray.get(1));
        return d;
    }

    /** The group (a button) holding a label with key's text. */
    static Group labelled(Group g, String key) {
        for (Actor a : g.getChildren()) {
            // Compares against the localised text from the manager, not the key, and returns the
            // parent group rather than the label. The search is depth-first and the first match
            // wins.
            if (a instanceof Label && text(a).equals(((MainClass) Gdx.app.getApplicationListener()).manager.getText(key))) return g;
            Group r = a instanceof Group ? labelled((Group) a, key) : null;
            if (r != null) return r;
        }
        return null;
    }

    static String text(Actor label) { return ((Label) label).getText().toString(); }

    static Picture tile(Device d, int id) {
        // Casts every child to Picture, so the group must hold only picture tiles. Returns null
        // when no tile has this id.
        for (Actor a : d.game().libraryScreen.groupPictures.getChildren()) if (((Picture) a).intPicture == id) return (Picture) a;
        return null;
    }

    static GameScreen open(Device d, int id) throws Exception {
        Picture p = tile(d, id);
        // Waits for the tile to leave its paused state before tapping it, then waits for the
        // screen to reach DRAW so callers can paint at once.
        until(d, () -> !p.pause);
        tap(d, p);
        GameScreen g = (GameScreen) d.game().getScreen();
        until(d, () -> g.stateGame == GameScreen.STATE_GAME.DRAW);
        return g;
    }

    static String file(String path) { return Gdx.files.local(path).exists() ? Gdx.files.local(path).readString() : null; }

    /**
     * buttonToolsArray is indexed by the enum ordinal, so its order has to follow TOOLS_TYPE.
     */
    static MyButton tool(GameScreen g, GameScreen.TOOLS_TYPE t) { return g.buttonToolsArray.get(t.ordinal()); }

    @Test
    public void paintByNumber() throws Exception {
        Device d = boot();
        GameScreen g = open(d, 0); // a fish: one 1 (cell 42), two 2s, 43 3s on a background
        assertEquals(100, g.pixelCells.size);
        assertTrue(g.colorTools.size == 4 && !g.colorTools.get(3).isVisible());
        assertEquals(g.colorTools.get(0).getIntColor(), g.activeColorTool);
        tap(d, screen(g, 43)); // a 3 with colour 1: half-transparent, not saved
        // A wrong colour leaves the cell at alpha 0.5 without completing it, so nothing is saved.
        assertTrue(g.pixelCells.get(43).alphaColor == 0.5f && !g.pixelCells.get(43).complete);
        tap(d, tool(g, Eraser));
        tap(d, screen(g, 43));
        assertFalse(g.pixelCells.get(43).paint);
        tap(d, g.colorTools.get(0));
        tap(d, screen(g, 42));
        assertTrue(g.pixelCells.get(42).complete);
        assertEquals("42#", file("pictures/dataDraw/0.txt"));
        // One cell done out of the 46 numbered cells (1 + 2 + 43) is about 2.2 percent, which is
        // shown as 2%.
        assertEquals("2%", text(g.labelComplete));
        assertFalse(g.colorTools.get(0).isVisible()); // no 1 left: colour 2 is chosen
        assertEquals(g.colorTools.get(1).getIntColor(), g.activeColorTool);
        tap(d, g.colorTools.get(2)); // long press, then drag along the row: the brush
        touch(d, MotionEvent.ACTION_DOWN, screen(g, 43));
        // Holding for 0.35 seconds before moving turns the touch into the long press that starts
        // the brush.
        d.seconds(0.35);
        for (int c = 43; c <= 48; c++) touch(d, MotionEvent.ACTION_MOVE, screen(g, c));
        touch(d, MotionEvent.ACTION_UP, screen(g, 48));
        for (int c : new int[] {43, 44, 46, 47, 48}) assertTrue(g.pixelCells.get(c).complete);
        assertFalse(g.pixelCells.get(45).complete);
        // Of the 43 cells of the third colour, only the five painted ones are gone: 43 - 5 = 38.
        // Cell 45, which was passed over, stays incomplete.
        assertEquals(43 - 5, g.colorTools.get(2).sumNotColorPixel);
    }

    @Test
    public void hintMagicStickBombThenOffers() throws Exception {
        Device d = boot("tips", 1, "magicStick", 1, "bombs", 1);
        GameScreen g = open(d, 0);
        // The offer buttons are private, so they are read by reflection.
        Array<MyButton> offers = ReflectionHelpers.getField(g, "buttonHintsArray");
        tap(d, tool(g, Help)); // the camera jumps to the 1
        // The hint centres the camera exactly on the pos of cell 42, the only cell of the first
        // colour.
        assertEquals(g.pixelCells.get(42).pos, new Vector2(d.game().camera.position.x, d.game().camera.position.y));
        tap(d, tool(g, Help)); // none left: the offer slides in
        assertTrue(offers.get(0).isVisible() && offers.get(3).isVisible());
        // After the one stored hint is used, both the preference and the tool's label read 0.
        assertEquals("0 0", preferences.getInteger("tips") + " " + text(tool(g, Help).getLabel()));
        tap(d, tool(g, ZoomGameDefault));
        tap(d, tool(g, Bomb));
        tap(d, screen(g, 44)); // radius 10/7 = 1: the cell and its four neighbours
        until(d, () -> g.pixelCells.get(45).complete); // the last one (nearest first, then by column)
        // In this 10-wide grid the cross around 44 is 34, 43, 45 and 54. Cell 33 is diagonal, so
        // it lies outside radius 1.
        for (int c : new int[] {34, 43, 44, 54}) assertTrue(g.pixelCells.get(c).complete);
        assertFalse(g.pixelCells.get(33).complete);
        tap(d, screen(g, 66));
        // With no bombs left, a tap shows offer 2, turns the tool off and leaves cell 66
        // unpainted.
        assertTrue(offers.get(2).isVisible() && !tool(g, Bomb).isActive() && !g.pixelCells.get(66).complete);
        assertEquals("0 0", preferences.getInteger("bombs") + " " + text(tool(g, Bomb).getLabel()));
        tap(d, tool(g, MagicStick));
        tap(d, screen(g, 79)); // fills every connected 3
        // The test waits until no cell of the third colour remains.
        until(d, () -> g.colorTools.get(2).sumNotColorPixel == 0);
        tap(d, tool(g, MagicStick));
        assertTrue(offers.get(1).isVisible());
        assertEquals("0 0", preferences.getInteger("magicStick") + " " + text(tool(g, MagicStick).getLabel()));
        // The in-memory counters also drop to zero along with the preferences.
        assertEquals(0, MainClass.amountHelp + MainClass.amountMagicStick + MainClass.amountBomb);
    }

    @Test
    public void magicStickStaysOffTheFarEdge() throws Exception {
        Device d = own("3#2#-1#-16776961#%0-1#1#1#0-1#1#0-1#", "magicStick", 1); // 3x3: cells 3 and 6 down the left edge, 2 top right
        GameScreen g = open(d, 1);
        tap(d, tool(g, MagicStick));
        tap(d, screen(g, 6));
        // Cell 3 lies directly above cell 6 in the 3-wide grid (6 - 3), so it has to be filled.
        until(d, () -> g.pixelCells.get(3).complete);
        assertFalse(g.pixelCells.get(2).complete); // 6 - 3 - 1 is not a neighbour of 6
    }

    @Test
    public void pinchBackToTheStartAtTheWidestZoom() throws Exception {
        Device d = boot();
        GameScreen g = open(d, 0);
        // The zoom right after opening is taken as the widest allowed.
        float widest = d.game().camera.zoom;
        Vector2 a = screen(g, 42), b = screen(g, 47);
        fingers(d, MotionEvent.ACTION_DOWN, a);
        // The second finger's pointer index, 1, is shifted into the action bits, so this event is
        // read as finger 1 going down.
        fingers(d, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
        fingers(d, MotionEvent.ACTION_MOVE, a, screen(g, 45)); // closer: wider than the widest, held there
        fingers(d, MotionEvent.ACTION_MOVE, a, b);
        // Bringing the fingers closer could not push past the limit, so moving back to the
        // starting spacing returns to the starting zoom, within 1e-4.
        assertEquals(widest, d.game().camera.zoom, 1e-4);
        fingers(d, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b);
        fingers(d, MotionEvent.ACTION_UP, a);
    }

    @Test
    public void unreadablePictureGoesBackToTheLibrary() throws Exception {
        Device d = own("3#2#-1#-16776961#%0-1#1#1#0-1#1#0-1#");
        Picture p = tile(d, 1);
        until(d, () -> !p.pause);
        Gdx.files.local("pictures/load/1.txt").writeString("", false); // emptied after the library read it
        tap(d, p);
        d.frames(5);
        // The app stays on the library rather than switching to a game screen that has no picture
        // to show.
        assertSame(d.game().libraryScreen, d.game().getScreen());
        assertFalse(((Actor) ReflectionHelpers.getField(d.game(), "stopTouch")).isVisible()); // no loading overlay
    }

    @Test
    public void settingsAndToolbarEditor() throws Exception {
        Device d = boot();
        GameScreen g = open(d, 0);
        // Child 2 of the OK/Cancel group opens the settings menu.
        tap(d, g.groupOkCancel.getChild(2));
        // Each pair holds the row's label key and then the preference key that row switches.
        String[] rows = {"nextColor", "nextColor", "DoubleTap", "doubleTap2", "DoubleTapFind", "doubleTapFind", "AmountColorDraw", "amountColorDraw"};
        for (int i = 0; i < rows.length; i += 2) {
            // For i = 0, 2, 4 and 6 this gives true, false, false and true.
            boolean on = i % 6 == 0; // nextColor and amountColorDraw start on
            tap(d, labelled(g.settingsMenu, rows[i]));
            // A single tap flips the default, and the default value is used if the key was never
            // written.
            assertEquals(rows[i], !on, preferences.getBoolean(rows[i + 1], on));
        }
        tap(d, labelled(g.settingsMenu, "Tools"));
        float x = tool(g, Pencil).getX();
        tap(d, g.editToolsMenu.getChild(4)); // the Eraser's switch
        assertFalse(preferences.getBoolean("ActiveTools-Eraser", true) || tool(g, Eraser).isVisible());
        // The Pencil moves by more than one unit, which shows the toolbar re-lays its buttons once
        // the Eraser is hidden.
        assertNotEquals(x, tool(g, Pencil).getX(), 1);
    }

    @Test
    public void tutorialOnFirstPictureAndFromSettings() throws Exception {
        // A single argument leaves "training" false, so the tutorial opens with the first picture.
        Device d = boot("training");
        GameScreen g = open(d, 0);
        // Opening a picture with the tutorial marks it as seen at once.
        assertTrue(preferences.getBoolean("training", false));
        TrainingGroup t = null;
        for (Actor a : g.stageMenu.getActors()) if (a instanceof TrainingGroup) t = (TrainingGroup) a;
        assertTrue(t.isVisible());
        tap(d, labelled(t, "Next"));
        tap(d, labelled(t, "Next"));
        // After two Next taps the page holding the T3 text is showing.
        assertNotNull(labelled(t, "T3"));
        tap(d, labelled(t, "Next")); // the last page hands over to the toolbar editor
        assertTrue(!t.isVisible() && g.editToolsMenu.isVisible());
        // BACK closes the toolbar editor, so the settings button can be reached again.
        d.step("key BACK");
        tap(d, g.groupOkCancel.getChild(2));
        tap(d, labelled(g.settingsMenu, "Training"));
        assertTrue(t.isVisible());
    }
}
