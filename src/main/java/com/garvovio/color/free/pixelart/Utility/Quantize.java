/*
 * Builds a palette of at most maxColors opaque colours by median cut. It counts how many pixels
 * use each colour, then repeatedly splits one box of distinct colours at its pixel-count median
 * along one channel. Each final box becomes its count-weighted mean. Splitting stops early once
 * every box holds a single colour, and equal means collapse, so the result can be shorter than
 * maxColors. An image with no pixels gives an empty array.
 */
package com.garvovio.color.free.pixelart.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Median cut palette reduction. Alpha is ignored: every palette colour is opaque ARGB.
 */
public class Quantize {

    public static int[] quantizeImage(int[][] pixels, int maxColors) {
        Map<Integer, Integer> counts = new HashMap<>();
        // Alpha is forced to 0xFF, so colours that differ only in alpha are counted together.
        for (int[] column : pixels)
            for (int p : column)
                counts.merge(p | 0xFF000000, 1, Integer::sum);

        List<int[]> colors = new ArrayList<>(); // {rgb, count}
        for (Map.Entry<Integer, Integer> e : counts.entrySet())
            colors.add(new int[]{e.getKey(), e.getValue()});

        List<List<int[]>> boxes = new ArrayList<>();
        boxes.add(colors);
        while (boxes.size() < maxColors) {
            // Splits the box with the largest channel range times pixel count along that channel.
            List<int[]> widest = null;
            long bestScore = 0;
            int bestShift = 0;
            for (List<int[]> box : boxes) {
                // A one-colour box cannot be split.
                if (box.size() < 2) continue;
                long boxPixels = 0;
                for (int[] c : box) boxPixels += c[1];
                // Shifts 0, 8 and 16 read blue, green and red.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int min = 255, max = 0;
                    for (int[] c : box) {
                        int v = (c[0] >> shift) & 0xFF;
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    // The null check lets the first candidate win even at score 0, so any
                    // splittable box is found.
                    if (widest == null || (max - min) * boxPixels > bestScore) {
                        widest = box;
                        bestScore = (max - min) * boxPixels;
                        bestShift = shift;
                    }
                }
            }
            if (widest == null) break;
            final int shift = bestShift;
            widest.sort(Comparator.comparingInt(c -> (c[0] >> shift) & 0xFF));
            long total = 0, half = 0;
            for (int[] c : widest) total += c[1];
            // cut is the first index where the running count reaches half the total, kept between
            // 1 and size - 1 so both halves are non-empty. Counts 5, 1, 1, 1 (total 8) cut at 1.
            int cut = 1;
            for (int i = 0; i < widest.size() - 1; i++) {
                half += widest.get(i)[1];
                cut = i + 1;
                if (half * 2 >= total) break;
            }
            boxes.remove(widest);
            boxes.add(new ArrayList<>(widest.subList(0, cut)));
            boxes.add(new ArrayList<>(widest.subList(cut, widest.size())));
        }

        // Each box becomes its count-weighted mean colour.
        LinkedHashSet<Integer> palette = new LinkedHashSet<>();
        for (List<int[]> box : boxes) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int[] c : box) {
                r += (long) ((c[0] >> 16) & 0xFF) * c[1];
                g += (long) ((c[0] >> 8) & 0xFF) * c[1];
                b += (long) (c[0] & 0xFF) * c[1];
                n += c[1];
            }
            // Only the initial box of an empty image has n = 0. Adding n / 2 rounds the mean to
            // nearest.
            if (n > 0)
                palette.add(0xFF000000 | (int) ((r + n / 2) / n) << 16 | (int) ((g + n / 2) / n) << 8 | (int) ((b + n / 2) / n));
        }
        int[] result = new int[palette.size()];
        int i = 0;
        for (int c : palette) result[i++] = c;
        return result;
    }
}
