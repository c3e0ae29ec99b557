package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J1: the app starts, loads its assets and shows the library with its picture tiles. */
@RunWith(GdxRobolectricRunner.class)
public class LaunchTest {
    @Test
    public void showsLibraryWithTiles() {
        Device d = Device.start();
        d.seconds(6);
        MainClass game = d.game();
        assertEquals(MainClass.STATE_GAME.GAME, game.state_game);
        assertTrue(game.getScreen() instanceof LibraryScreen);
        // The tile area (middle of the screen) must differ from the background colour #fcf8ec.
        byte[] p = d.pixels();
        int other = 0, all = 0;
        for (int y = d.h * 2 / 5; y < d.h * 3 / 5; y++)
            for (int x = 0; x < d.w; x++, all++) {
                int i = 4 * (y * d.w + x);
                if (Math.abs((p[i] & 255) - 0xfc) + Math.abs((p[i + 1] & 255) - 0xf8) + Math.abs((p[i + 2] & 255) - 0xec) > 30) other++;
            }
        assertTrue("tile area is background: " + other + "/" + all, other > all / 5);
        assertEquals("[]", d.errors().toString());
    }
}
