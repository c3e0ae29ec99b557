package com.garvovio.color.free.pixelart.Utility;

/**
 * Maps an ARGB image onto a given palette.
 */
public class QuantizeColor {

    public enum ReductionStrategy {ORIGINAL_COLORS}

    /**
     * Replaces every pixel in place by the nearest of the first paletteLength palette colours
     * (RGB distance; alpha ignored). Dithering is not supported.
     */
    public static void quantize(int[] pixels, int width, int height, int[] palette, int paletteLength,
                                boolean dither, ReductionStrategy strategy) {
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            int best = 0;
            long bestDist = Long.MAX_VALUE;
            for (int j = 0; j < paletteLength; j++) {
                int c = palette[j];
                int dr = ((p >> 16) & 0xFF) - ((c >> 16) & 0xFF);
                int dg = ((p >> 8) & 0xFF) - ((c >> 8) & 0xFF);
                int db = (p & 0xFF) - (c & 0xFF);
                long dist = dr * dr + dg * dg + db * db;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = j;
                }
            }
            pixels[i] = palette[best];
        }
    }
}
