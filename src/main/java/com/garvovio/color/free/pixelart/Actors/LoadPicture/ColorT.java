/*
 * Converts colours between HSB (hue, saturation and brightness as floats) and 8-bit RGB channels.
 * HSBtoRGB returns a packed int that is always fully opaque. RGBtoHSB writes hue, saturation and
 * brightness, each in 0..1, into a three-element array. PixelPicture runs each colour through both
 * methods to rescale saturation and brightness.
 */
package com.garvovio.color.free.pixelart.Actors.LoadPicture;

public class ColorT {

    public static int HSBtoRGB(float h, float s, float b){
        int r = 0, g = 0, b2 = 0;
        // With zero saturation, all three channels equal the brightness scaled to 0..255, and the
        // 0.5 rounds to the nearest value (b=0.5 gives 128).
        if (s == 0) {
            b2 = r = g = (int) (b * 255.0f + 0.5f);
        } else {
            // Only the fractional part of the hue is used, so it wraps (-0.25 becomes 0.75). It is
            // split into six sectors, and f is the position inside one. For example, h=0.5 gives
            // h2=3.0, so sector 3 and f=0.
            float h2 = (h - (float)Math.floor(h)) * 6.0f;
            float f = h2 - (float)Math.floor(h2);
            float p = b * (1.0f - s);
            float q = b * (1.0f - s * f);
            float t = b * (1.0f - (s * (1.0f - f)));
            switch ((int) h2) {
                case 0:
                    r = (int) (b * 255.0f + 0.5f);
                    g = (int) (t * 255.0f + 0.5f);
                    b2 = (int) (p * 255.0f + 0.5f);
                    break;
                case 1:
                    r = (int) (q * 255.0f + 0.5f);
                    g = (int) (b * 255.0f + 0.5f);
                    b2 = (int) (p * 255.0f + 0.5f);
                    break;
                case 2:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (b * 255.0f + 0.5f);
                    b2 = (int) (t * 255.0f + 0.5f);
                    break;
                case 3:
                    r = (int) (p * 255.0f + 0.5f);
                    g = (int) (q * 255.0f + 0.5f);
                    b2 = (int) (b * 255.0f + 0.5f);
                    break;
                case 4:
                    r = (int) (t * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b2 = (int) (b * 255.0f + 0.5f);
                    break;
                case 5:
                    r = (int) (b * 255.0f + 0.5f);
                    g = (int) (p * 255.0f + 0.5f);
                    b2 = (int) (q * 255.0f + 0.5f);
                    break;
            }
        }
        // Alpha is forced to 0xff. The channels must stay within 0..255, or their bits would spill
        // into the neighbouring channel.
        return (0xff000000) | (r << 16) | (g << 8) | b2;
    }

    public static float[] RGBtoHSB(int r, int g, int b, float[] hsbvals) {
        float hue, saturation, brightness;
        // A caller may pass an array to reuse; passing null allocates a new one.
        if (hsbvals == null) hsbvals = new float[3];
        int cmax = Math.max(r, g);
        if (b > cmax) cmax = b;
        int cmin = Math.min(r, g);
        if (b < cmin) cmin = b;
        brightness = (float) cmax / 255f;
        if (cmax != 0)
            saturation = (float) (cmax - cmin) / (float) cmax;
        else
            saturation = 0;
        if (saturation == 0)
            hue = 0;
        else {
            // cmax differs from cmin here, because saturation is non-zero, so these divisions
            // never divide by zero.
            float redc = (float) (cmax - r) / (float) (cmax - cmin);
            float greenc = (float) (cmax - g) / (float) (cmax - cmin);
            float bluec = (float) (cmax - b) / (float) (cmax - cmin);
            if (r == cmax)
                hue = bluec - greenc;
            else if (g == cmax)
                hue = 2f + redc - bluec;
            else
                hue = 4f + greenc - redc;
            // Pure red (255,0,0) gives 0-0=0. Pure blue gives (4+0-0)/6≈0.667.
            hue = hue / 6f;
            // For (255,0,128): bluec≈0.498 and greenc=0, so hue≈0.083. A red maximum with blue
            // above green gives a negative hue (for example (255,128,0) gives about -0.083), which
            // wraps to about 0.917.
            if (hue < 0)
                hue = hue + 1f;
        }
        hsbvals[0] = hue;
        hsbvals[1] = saturation;
        hsbvals[2] = brightness;
        return hsbvals;
    }
}
