/*
 * Encodes Android bitmaps as frames of an endlessly looping GIF, written to the given
 * OutputStream. prepareForWrite sets the logical screen size and arms the header, which the first
 * writeFrame writes. Each writeFrame builds a local colour table in palette and colours, then maps
 * pixels to indices, either exactly or through reduce and nearest. It compresses those indices
 * with lzw, which packs codes through code into the data buffer. finishWrite appends the trailer
 * and closes the stream. The palette, cache, dictionary and bit buffer are instance fields reused
 * from frame to frame.
 */
package com.garvovio.color.free.pixelart;

import android.graphics.Bitmap;

import com.badlogic.gdx.utils.IntIntMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Looping GIF89a writer. Each frame gets its own colour table: the exact colours when there are at
 * most 256, otherwise the 256 most used 15-bit colour bins (with error diffusion when dither is on).
 */
public class AnimatedGIFWriter {
    /**
     * Every frame shows for 0.1 s.
     */
    private static final int DELAY = 10; // hundredths of a second
    private final boolean dither;
    private int width, height;
    private boolean started;
    private final int[] palette = new int[256];
    /**
     * Holds the nearest palette index for each 15-bit colour bin, or -1 when not yet computed. It
     * is reset in each reduce because the palette changes.
     */
    private final int[] cache = new int[32768];
    private int colours;
    /**
     * LZW table keyed by prefix << 8 | index. Prefixes stay below 4096 and indices below 256, so
     * 20 bits cover every key. 0 means absent; real codes start at clear + 2, which is at least 6.
     */
    private final int[] dict = new int[1 << 20];
    private ByteArrayOutputStream data;
    private int bitBuf, bitCount;

    public AnimatedGIFWriter(boolean dither) {
        this.dither = dither;
    }

    /**
     * The stream is not touched here. A width or height of 0 or less makes the header use the
     * first frame's size.
     */
    public void prepareForWrite(OutputStream os, int width, int height) {
        this.width = width;
        this.height = height;
        started = false;
    }

    public void writeFrame(OutputStream os, Bitmap frame) throws IOException {
        int w = frame.getWidth(), h = frame.getHeight(), n = w * h;
        int[] px = new int[n];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        if (!started) {
            started = true;
            os.write("GIF89a".getBytes("US-ASCII"));
            short16(os, width <= 0 ? w : width);
            short16(os, height <= 0 ? h : height);
            // Packed byte 0 means no global colour table, followed by background index 0 and
            // aspect 0, then the start of an application extension.
            os.write(new byte[]{0, 0, 0, 0x21, (byte) 0xFF, 11});
            os.write("NETSCAPE2.0".getBytes("US-ASCII"));
            // A 3-byte sub-block holding id 1 and loop count 0 (little endian, meaning loop
            // forever), then the terminator.
            os.write(new byte[]{3, 1, 0, 0, 0});
        }
        byte[] idx = new byte[n];
        IntIntMap exact = new IntIntMap();
        // Alpha is dropped, and the scan stops once a 257th distinct colour appears.
        for (int i = 0; i < n && exact.size <= 256; i++)
            if (!exact.containsKey(px[i] & 0xFFFFFF)) exact.put(px[i] & 0xFFFFFF, exact.size);
        if (exact.size <= 256) {
            colours = exact.size;
            for (IntIntMap.Entry e : exact) palette[e.value] = e.key;
            for (int i = 0; i < n; i++) idx[i] = (byte) exact.get(px[i] & 0xFFFFFF, 0);
        } else {
            reduce(px, w, h, idx);
        }
        // This is the smallest bits with 2^bits at least colours. For example, 5 colours give bits
        // 3 and an 8-entry table padded with black.
        int bits = 1;
        while (1 << bits < colours) bits++;
        // Graphic control extension. Packed 4 selects disposal method 1, which leaves the frame in
        // place.
        os.write(new byte[]{0x21, (byte) 0xF9, 4, 4});
        short16(os, DELAY);
        os.write(new byte[]{0, 0, 0x2C});
        short16(os, 0);
        short16(os, 0);
        short16(os, w);
        short16(os, h);
        // Local colour table flag, with the table size stored as bits - 1.
        os.write(0x80 | (bits - 1));
        for (int i = 0; i < 1 << bits; i++) {
            int c = i < colours ? palette[i] : 0;
            os.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        // GIF needs an LZW minimum code size of at least 2, so a 2-colour table still uses 2.
        int min = Math.max(2, bits);
        os.write(min);
        byte[] lzw = lzw(idx, min);
        // Data goes out in sub-blocks of at most 255 bytes, each led by its length; the 0 after
        // the loop ends the image.
        for (int off = 0; off < lzw.length; off += 255) {
            int len = Math.min(255, lzw.length - off);
            os.write(len);
            os.write(lzw, off, len);
        }
        os.write(0);
    }

    public void finishWrite(OutputStream os) throws IOException {
        os.write(0x3B);
        os.close();
    }

    private void reduce(int[] px, int w, int h, byte[] idx) {
        int[] count = new int[32768], sum = new int[3 * 32768];
        for (int p : px) {
            int bin = key(p >> 16 & 255, p >> 8 & 255, p & 255);
            count[bin]++;
            sum[3 * bin] += p >> 16 & 255;
            sum[3 * bin + 1] += p >> 8 & 255;
            sum[3 * bin + 2] += p & 255;
        }
        long[] order = new long[32768];
        // count << 15 | bin sorts by count, then by bin, so the most used bins end up last.
        for (int b = 0; b < 32768; b++) order[b] = (long) count[b] << 15 | b;
        Arrays.sort(order);
        // Takes up to 256 non-empty bins from the top. Each entry is the mean of its bin's pixels,
        // e.g. reds 200 and 210 give 205.
        for (colours = 0; colours < 256 && order[32767 - colours] >> 15 > 0; colours++) {
            int b = (int) (order[32767 - colours] & 32767), c = count[b];
            palette[colours] = sum[3 * b] / c << 16 | sum[3 * b + 1] / c << 8 | sum[3 * b + 2] / c;
        }
        Arrays.fill(cache, -1);
        // Error rows are padded by one pixel on each side so that k - 3 and k + 3 stay in range at
        // both edges. Errors are stored 16 times larger and divided when applied.
        int[] cur = new int[3 * (w + 2)], nxt = new int[3 * (w + 2)];
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                int k = 3 * (x + 1), p = px[i];
                int[] rgb = {clamp((p >> 16 & 255) + cur[k] / 16), clamp((p >> 8 & 255) + cur[k + 1] / 16),
                        clamp((p & 255) + cur[k + 2] / 16)};
                int j = nearest(key(rgb[0], rgb[1], rgb[2]));
                idx[i] = (byte) j;
                if (!dither) continue;
                for (int c = 0; c < 3; c++) {
                    int e = rgb[c] - (palette[j] >> (16 - 8 * c) & 255);
                    // Floyd–Steinberg weights 7, 3, 5 and 1 out of 16, going right, lower left,
                    // below and lower right.
                    cur[k + 3 + c] += 7 * e;
                    nxt[k - 3 + c] += 3 * e;
                    nxt[k + c] += 5 * e;
                    nxt[k + 3 + c] += e;
                }
            }
            int[] t = cur;
            cur = nxt;
            nxt = t;
            Arrays.fill(nxt, 0);
        }
    }

    private static int key(int r, int g, int b) {
        // 5 bits per channel: red in bits 10-14, green in 5-9, blue in 0-4.
        return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    private int nearest(int key) {
        if (cache[key] >= 0) return cache[key];
        // Uses the bin centre, so 25 becomes 204. Every pixel in a bin therefore shares one cached
        // index, and ties keep the lowest index.
        int r = (key >> 10) << 3 | 4, g = (key >> 5 & 31) << 3 | 4, b = (key & 31) << 3 | 4, best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < colours; i++) {
            int dr = r - (palette[i] >> 16 & 255), dg = g - (palette[i] >> 8 & 255), db = b - (palette[i] & 255);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return cache[key] = best;
    }

    private byte[] lzw(byte[] idx, int min) {
        data = new ByteArrayOutputStream();
        bitBuf = bitCount = 0;
        // For min 2, the clear code is 4, the end code is 5, the first free code is 6, and codes
        // start 3 bits wide.
        int clear = 1 << min, size = min + 1, next = clear + 2;
        Arrays.fill(dict, 0);
        code(clear, size);
        int prefix = idx[0] & 255;
        // The extra pass with k = -1 flushes the last prefix.
        for (int i = 1; i <= idx.length; i++) {
            int k = i < idx.length ? idx[i] & 255 : -1;
            if (k >= 0 && dict[prefix << 8 | k] != 0) {
                prefix = dict[prefix << 8 | k];
                continue;
            }
            code(prefix, size);
            // The width grows once the next free code no longer fits, up to 12 bits.
            if (next == 1 << size && size < 12) size++;
            if (k < 0) break;
            if (next < 4096) {
                dict[prefix << 8 | k] = next++;
            } else {
                code(clear, size);
                Arrays.fill(dict, 0);
                size = min + 1;
                next = clear + 2;
            }
            prefix = k;
        }
        code(clear + 1, size);
        if (bitCount > 0) data.write(bitBuf);
        return data.toByteArray();
    }

    private void code(int code, int size) {
        // Codes are packed least significant bit first. write keeps only the low 8 bits of bitBuf.
        bitBuf |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            data.write(bitBuf);
            bitBuf >>>= 8;
            bitCount -= 8;
        }
    }

    private static void short16(OutputStream os, int v) throws IOException {
        // Little-endian 16-bit value, low byte first.
        os.write(v);
        os.write(v >> 8);
    }
}
