/*
 * Encodes three ARGB bitmaps of different sizes into an in-memory animated GIF with
 * AnimatedGIFWriter, then decodes it with the JDK's GIF ImageReader. The header's logical screen
 * size has to match the first frame. The first two frames have to come back pixel for pixel, and
 * the third frame is checked only by its height.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGIFWriterTest {

    @Test
    public void framesDecodeWithTheirColours() throws Exception {
        Random random = new Random(1);
        int[] many = new int[200], few = new int[3], gradient = new int[100 * 100];
        // Fills 100 pairs of colours. Each even entry is a random opaque colour with the low three
        // bits of every channel cleared, and the odd entry after it is that colour plus 1. For
        // example 0xFF102030 is followed by 0xFF102031, so the exact comparison below fails if the
        // encoder merges colours that differ only in the lowest blue bit.
        for (int i = 0; i < many.length; i += 2) many[i + 1] = (many[i] = 0xFF000000 | random.nextInt(0x1000000) & 0xF8F8F8) + 1;
        int[] frame1 = new int[120 * 100], frame2 = new int[7 * 5];
        for (int i = 0; i < frame1.length; i++) frame1[i] = many[random.nextInt(many.length)];
        // Cycles through three colours: (i % 3) * 0x405060 gives 0x000000, 0x405060 and 0x80A0C0.
        for (int i = 0; i < frame2.length; i++) frame2[i] = 0xFF000000 | (i % 3) * 0x405060;
        // Red rises by 2 per column and green by 2 per row, and blue is i % 7, so column 99 has
        // red 198. This gives far more distinct colours than a 256-entry GIF palette holds.
        for (int i = 0; i < gradient.length; i++) gradient[i] = 0xFF000000 | (i % 100) * 0x20000 | (i / 100) * 0x200 | i % 7;
        int[][] frames = {frame1, frame2, gradient};
        int[] widths = {120, 7, 100};

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGIFWriter writer = new AnimatedGIFWriter(true);
        // With -1 for both sizes, the screen size in the header is expected to come from the first
        // frame, as the width and height checks below require.
        writer.prepareForWrite(out, -1, -1);
        for (int f = 0; f < 3; f++)
            writer.writeFrame(out, Bitmap.createBitmap(frames[f], widths[f], frames[f].length / widths[f], Bitmap.Config.ARGB_8888));
        writer.finishWrite(out);

        byte[] gif = out.toByteArray();
        // In a GIF, the logical screen width follows the six-byte signature at bytes 6 and 7,
        // little-endian, and the height is at bytes 8 and 9.
        assertEquals(120, (gif[6] & 255) | (gif[7] & 255) << 8);
        assertEquals(100, (gif[8] & 255) | (gif[9] & 255) << 8);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        // Passing true makes the reader scan the whole stream, so a missing or extra frame changes
        // the count.
        assertEquals(3, reader.getNumImages(true));
        // Only the first two frames are compared pixel by pixel, because the gradient's colours
        // cannot all fit one palette.
        for (int f = 0; f < 2; f++) {
            BufferedImage image = reader.read(f);
            for (int i = 0; i < frames[f].length; i++)
                assertEquals(frames[f][i], image.getRGB(i % widths[f], i / widths[f]));
        }
        assertEquals(100, reader.read(2).getHeight());
    }
}
