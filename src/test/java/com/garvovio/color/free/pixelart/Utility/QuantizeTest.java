/*
 * Checks Quantize.quantizeImage together with QuantizeColor.quantize. A palette is built from an
 * image indexed [x][y], and the same picture, stored row-major in a flat array, is then mapped
 * onto that palette. The tests check the palette's size and opacity, that few colours are kept
 * exactly, and that colours covering large areas keep their own entries.
 */
package com.garvovio.color.free.pixelart.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class QuantizeTest {

    /**
     * Duplicates collapse, so colour sets compare regardless of order or pixel count.
     */
    private static Set<Integer> set(int[] values) {
        Set<Integer> s = new HashSet<>();
        for (int v : values) s.add(v);
        return s;
    }

    @Test
    public void manyColoursReduceToPaletteEntries() {
        int wh = 32;
        int[][] image = new int[wh][wh];
        int[] pixels = new int[wh * wh];
        Random random = new Random(1);
        for (int x = 0; x < wh; x++)
            for (int y = 0; y < wh; y++) {
                image[x][y] = 0xFF000000 | random.nextInt(0x1000000);
                // The flat array is row-major (y * wh + x), so it holds the same picture as
                // image[x][y].
                pixels[y * wh + x] = image[x][y];
            }

        int[] palette = Quantize.quantizeImage(image, 16);
        assertTrue(palette.length > 1 && palette.length <= 16);
        // The unsigned shift leaves only the alpha byte.
        for (int c : palette) assertEquals(0xFF, c >>> 24);

        QuantizeColor.quantize(pixels, wh, wh, palette, palette.length, false,
                QuantizeColor.ReductionStrategy.ORIGINAL_COLORS);
        // After mapping, every pixel must be a palette colour.
        assertTrue(set(palette).containsAll(set(pixels)));
    }

    @Test
    public void fewColoursAreKeptExactly() {
        int[] colours = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF0000FE, 0xFF123456};
        int wh = 10;
        int[][] image = new int[wh][wh];
        int[] pixels = new int[wh * wh];
        for (int i = 0; i < wh * wh; i++) {
            // Here i % wh is x and i / wh is y, matching pixels[i].
            image[i % wh][i / wh] = colours[i % colours.length];
            pixels[i] = colours[i % colours.length];
        }

        int[] palette = Quantize.quantizeImage(image, 16);
        assertEquals(set(colours), set(palette));
        assertEquals(colours.length, palette.length);

        int[] before = pixels.clone();
        QuantizeColor.quantize(pixels, wh, wh, palette, palette.length, false,
                QuantizeColor.ReductionStrategy.ORIGINAL_COLORS);
        // Mapping onto an exact palette must change no pixel.
        assertTrue(Arrays.equals(before, pixels));
    }

    @Test
    public void largeColoursKeepTheirEntriesBesideASmallWideGroup() {
        int[] small = {0xFF2950DD, 0xFFFEFEFE, 0xFFFFFFFF};
        // Eighteen top-row pixels cycle through three close colours. The rest splits at x = 45
        // into two 2700-pixel areas.
        int[][] image = new int[90][60];
        for (int x = 0; x < 90; x++)
            for (int y = 0; y < 60; y++)
                image[x][y] = y == 0 && x < 18 ? small[x % 3] : x < 45 ? 0xFFE62828 : 0xFF2850DC;

        for (int colours = 3; colours <= 4; colours++) {
            Set<Integer> palette = set(Quantize.quantizeImage(image, colours));
            assertTrue(palette.toString(), palette.contains(0xFFE62828) && palette.contains(0xFF2850DC));
        }
    }
}
