/*
 * Drives the Canvas library in the running app through helpers statically imported from
 * StorageContentTest. farm() opens the Canvas tab and the Farm canvas and returns its strip of
 * pictures. One test paints two cells of the first picture, cancels, and checks what is stored
 * under pictures/canvasDraw/Farm and what the reopened canvas shows. The other test taps a locked
 * picture, takes the reward offer, and checks that the picture then opens in the game screen.
 */
package com.garvovio.color.free.pixelart;

import static com.garvovio.color.free.pixelart.StorageContentTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas.Canvas;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Canvas library (J38, J39) with the bundled canvas Farm: four pictures, the last two locked (default progress). */
@RunWith(GdxRobolectricRunner.class)
public class CanvasTest {
    /** Starts the app, opens the Canvas tab and the bundled canvas; returns its strip of pictures (child 0 is Bg). */
    static Group farm(Device d) {
        tap(d, d.game().botButtonsArray.get(2));
        ModsLibraryScreen mods = (ModsLibraryScreen) d.game().getScreen();
        Canvas farm = mods.canvasGroup.findActor("Farm");
        // The tile's last child is its progress label, and "0 / 4" means none of the four pictures
        // is finished yet.
        assertEquals("0 / 4", ((Label) farm.getChildren().peek()).getText().toString());
        tap(d, farm);
        assertTrue(mods.canvasOpen.isVisible());
        return mods.canvasOpen.canvasImagesGroup;
    }

    /**
     * Returns the text of the first Label among the group's direct children, or null when the
     * group has none.
     */
    static String label(Group g) {
        for (Actor a : g.getChildren()) if (a instanceof Label) return ((Label) a).getText().toString();
        return null;
    }

    @Test
    public void paintsCanvasPictureAndShowsProgress() throws Exception {
        Device d = boot();
        MainClass.preferences.putBoolean("training", true); // no tutorial
        tap(d, farm(d).getChildren().get(1));
        GameScreen gs = (GameScreen) d.game().getScreen();
        // Waits until the colour tools exist, because the loop below compares each cell against
        // activeColorTool.
        until(d, () -> !gs.colorTools.isEmpty());
        d.frames(5);
        int painted = 0;
        for (PixelCell c : gs.pixelCells)
            if (c.intColor == gs.activeColorTool && !c.complete && painted++ < 2) {
                Vector2 v = gs.stageGame.stageToScreenCoordinates(new Vector2(c.pos.x + 50, c.pos.y + 50));
                d.step("tap " + v.x + " " + v.y);
            }
        // Each completed cell is written as its index followed by '#', as "42#" in ColouringTest
        // shows. split drops the trailing empty piece, so two painted cells give two parts.
        assertEquals(2, Gdx.files.local("pictures/canvasDraw/Farm/0.txt").readString().split("#").length);
        tap(d, gs.groupOkCancel.getChildren().get(1)); // Cancel
        String save = Gdx.files.local("pictures/canvasDraw/Farm/save.txt").readString();
        // Only the part after the first field is fixed. The first field is the picture's progress,
        // which the tile label below shows followed by "%".
        assertEquals(";0;-1;-1;", save.substring(save.indexOf(';')));
        assertTrue(Integer.parseInt(save.substring(0, save.indexOf(';'))) > 0);
        ModsLibraryScreen mods = (ModsLibraryScreen) d.game().getScreen();
        d.frames(5);
        assertTrue(mods.canvasOpen.isVisible()); // reopened where it was
        assertEquals(save.substring(0, save.indexOf(';')) + "%", label((Group) mods.canvasOpen.canvasImagesGroup.getChildren().get(1)));
    }

    @Test
    public void lockedPictureUnlocksWithRewardAd() {
        Device d = boot();
        Group strip = farm(d);
        tap(d, strip.getChildren().get(3)); // picture 2: locked
        assertTrue(d.game().adMenu.isVisible());
        assertFalse(d.game().getScreen() instanceof GameScreen);
        tap(d, d.game().openButtonAdMenu);
        // The save file appears only after the reward has been granted over later frames, so the
        // test waits for it instead of reading it at once.
        until(d, () -> Gdx.files.local("pictures/canvasDraw/Farm/save.txt").exists());
        assertEquals("0;0;0;-1;", Gdx.files.local("pictures/canvasDraw/Farm/save.txt").readString());
        // A second tap on the same picture now opens the game screen instead of the ad menu.
        tap(d, strip.getChildren().get(3));
        assertTrue(d.game().getScreen() instanceof GameScreen);
    }
}
