/*
 * Turns a square Pixmap into pixel art. It scales the image to wh×wh, reduces its colours to a
 * palette on a background executor, and builds the texture on the render thread. changeHSB
 * rescales saturation and brightness from copies kept after quantizing, so repeated changes start
 * from the same base. savePicture writes the size, the palette and run-length-encoded palette
 * indices to the next free local file, then opens a GameScreen on the new picture. Both need
 * generatePixelArt to have finished, which is signalled by the screen's process flag being
 * cleared.
 */
package com.garvovio.color.free.pixelart.Actors.LoadPicture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.BufferUtils;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen;
import com.garvovio.color.free.pixelart.Utility.Quantize;
import com.garvovio.color.free.pixelart.Utility.QuantizeColor;
import com.garvovio.color.free.pixelart.Utility.Utility;

public class PixelPicture extends Actor {
    /**
     * Working colours in row-major order, changed by changeHSB. The *Original arrays hold the
     * colours just after quantizing.
     */
    private int[] pixels;
    private Texture texture;
    private final float size;
    private final MainClass game;
    private final LoadPictureScreen screen;
    private int[] colorPalette, colorPaletteOriginal;
    private int[] pixelsOriginal;

    public PixelPicture(final MainClass game, final LoadPictureScreen screen, final float size) {
        this.size = size;
        this.game = game;
        this.screen = screen;
        float pos = 960f - size / 2;
        setPosition(pos, pos);
    }

    /**
     * sat and bri are percentages where 50 leaves a colour unchanged (×2/100 gives a factor of
     * 1.0). textureSize must equal the side wh used to build pixels.
     */
    public void changeHSB(int textureSize, float sat, float bri) {
        float actualSat = sat * 2f;
        float actualBri = bri * 2f;

        int p;

        for (p = 0; p < pixels.length; p++) {
            // Entries that were -1 (all bits set) before any adjustment are left as they are.
            if (pixelsOriginal[p] == -1) continue;
            // start from the unmodified copy so adjustments do not accumulate
            int c = pixelsOriginal[p];

            int[] rgb = Utility.getRGB(c);
            float[] hsb = ColorT.RGBtoHSB(rgb[0], rgb[1], rgb[2], null);

            // With sat=75 the factor is 1.5, so saturation 0.4 becomes 0.6. Values above 1 or
            // below 0 are clamped.
            hsb[1] = hsb[1] * actualSat / 100;
            hsb[2] = hsb[2] * actualBri / 100;

            if (hsb[1] > 1.0f) hsb[1] = 1.0f;
            if (hsb[1] < 0f) hsb[1] = 0f;
            if (hsb[2] > 1.0f) hsb[2] = 1.0f;
            if (hsb[2] < 0f) hsb[2] = 0f;

            int argb = ColorT.HSBtoRGB(hsb[0], hsb[1], hsb[2]);

            // Extracts the channels from HSBtoRGB's packed int and repacks them with
            // Utility.getIntColor, so they match the format of the other stored colours.
            int red = (argb >> 16) & 255;
            int green = (argb >> 8) & 255;
            int blue = argb & 255;

            pixels[p] = Utility.getIntColor(red, green, blue);
        }


        // The palette gets the same deterministic transform, so a pixel that equalled a palette
        // entry still equals it. savePicture relies on this exact match.
        for (p = 0; p < colorPalette.length; p++) {
            if (colorPaletteOriginal[p] == -1) continue;

            int c = colorPaletteOriginal[p];

            int[] rgb = Utility.getRGB(c);
            float[] hsb = ColorT.RGBtoHSB(rgb[0], rgb[1], rgb[2], null);

            hsb[1] = hsb[1] * actualSat / 100;
            hsb[2] = hsb[2] * actualBri / 100;

            if (hsb[1] > 1.0f) hsb[1] = 1.0f;
            if (hsb[1] < 0f) hsb[1] = 0f;
            if (hsb[2] > 1.0f) hsb[2] = 1.0f;
            if (hsb[2] < 0f) hsb[2] = 0f;

            int argb = ColorT.HSBtoRGB(hsb[0], hsb[1], hsb[2]);

            int red = (argb >> 16) & 255;
            int green = (argb >> 8) & 255;
            int blue = argb & 255;

            colorPalette[p] = Utility.getIntColor(red, green, blue);
        }
        byte[] pixelsData = Utility.pixelIntToByte(pixels);

        Pixmap pixmap = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);

        BufferUtils.copy(pixelsData, 0, pixmap.getPixels(), pixelsData.length);

        Texture actualTexture = new Texture(pixmap);

        // The old texture is freed only after its replacement exists, so draw never sees a freed
        // texture.
        if (texture != null)
            texture.dispose();

        texture = actualTexture;

        pixmap.dispose();
    }

    public void dispose(){
        if(texture != null)
            this.texture.dispose();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.setColor(1, 1, 1, 1);
        if(texture != null)
            batch.draw(texture, getX(), getY(), size, size);
    }

    public void generatePixelArt(final Pixmap pixmap, final int numberOfColor, final int wh){
        // The process flag stays set until the posted runnable builds the texture.
        screen.setProcess(true);
        screen.defaultHSB();
        pixels = null;
        // This is a one-element array so the lambdas can assign a new Pixmap to it.
        final Pixmap[] pixmap2 = new Pixmap[1];
        colorPalette = null;
        colorPaletteOriginal = null;
        pixelsOriginal = null;
        pixmap2[0] = new Pixmap(wh, wh, Pixmap.Format.RGBA8888);

        // Scales the whole source image into wh×wh.
        pixmap2[0].drawPixmap(pixmap, 0, 0, pixmap.getWidth(), pixmap.getHeight(),
                0, 0, wh, wh);

        pixels = new int[wh * wh];

        final int[][] imageData = new int[wh][wh];

        for (int i = 0; i < wh; i++) {
            for (int j = 0; j < wh; j++) {
                // imageData is indexed [x][y]. pixels is row-major, with row i and column j stored
                // at j + wh·i. Both are converted to ARGB for the quantizers.
                imageData[i][j] = Utility.RGBA_TO_ARGB(pixmap2[0].getPixel(i, j));
                pixels[j + wh * i] = Utility.RGBA_TO_ARGB(pixmap2[0].getPixel(j, i));
            }
        }
        pixmap2[0].dispose();

        // quantize in the background, then build the texture on the render thread
        game.mainServices.submit(() -> {
            // Builds a palette of up to numberOfColor colours off the render thread, then remaps
            // pixels in place to palette colours.
            colorPalette = Quantize.quantizeImage(imageData, numberOfColor);
            QuantizeColor.quantize(pixels, wh, wh, colorPalette, colorPalette.length, false, QuantizeColor.ReductionStrategy.ORIGINAL_COLORS);

            // Texture creation needs the GL context, so it runs on the render thread.
            Gdx.app.postRunnable(() -> {
                pixelsOriginal = new int[pixels.length];
                colorPaletteOriginal = new int[colorPalette.length];

                for (int p = 0; p < pixels.length; p++) {
                    // Converts back to RGBA and keeps the copies that changeHSB starts from.
                    pixels[p] = Utility.ARGB_TO_RGBA(pixels[p]);
                    pixelsOriginal[p] = pixels[p];
                }

                for (int p = 0; p < colorPalette.length; p++) {
                    colorPalette[p] = Utility.ARGB_TO_RGBA(colorPalette[p]);
                    colorPaletteOriginal[p] = colorPalette[p];
                }


                byte[] pixelsData = Utility.pixelIntToByte(pixels);

                pixmap2[0] = new Pixmap(wh, wh, Pixmap.Format.RGBA8888);

                BufferUtils.copy(pixelsData, 0, pixmap2[0].getPixels(), pixelsData.length);

                if (texture != null)
                    texture.dispose();

                texture = new Texture(pixmap2[0]);

                pixmap2[0].dispose();

                screen.setProcess(false);
            });
        });
    }

    public void savePicture(final String name){
        // The progress bar grows from zero as pixels are written.
        screen.createLine.setWidth(0);
        StringBuilder txt = new StringBuilder();

        int i = 0;

        // Picks the first free index from 1: if name1.txt exists and name2.txt does not, i is 2.
        while(true) {
            i++;
            FileHandle fileHandle = Gdx.files.local(name + i + ".txt");
            if(!fileHandle.exists()) break;
        }

        final int finalI = i;
        final String finalName = name + i + ".txt";

        final FileHandle file = Gdx.files.local(finalName);

        // The header is side#paletteCount#colour#…#%, and the side is the square root of the pixel
        // count.
        txt.append((int)Math.sqrt(pixels.length)).append("#").append(colorPalette.length).append("#");

        for(int s : colorPalette) {
            txt.append(s).append("#");
        }
        txt.append("%");

        // -99 means no run has started yet.
        int remember = -99;
        int rle = 0;

        // palette indices, run-length encoded as "index-repeats#"
        for (int p = 0; p < pixels.length; p++) {
            int pixelCurrent = pixels[p];

            // A pixel with no exact palette match writes nothing.
            for (int c = 0; c < colorPalette.length; c++) {
                if (pixelCurrent == colorPalette[c]) {
                    if (remember == -99) {
                        txt.append(c);
                        remember = c;
                    } else {
                        if (remember == c) {
                            rle += 1;
                        } else {
                            // For indices 3,3,3,5 the output is "3", then "-2#5", then a final
                            // "#", giving "3-2#5#". The repeat count excludes the first
                            // occurrence.
                            if (rle == 0) {
                                txt.append("#").append(c);
                            } else {
                                txt.append("-").append(rle).append("#").append(c);
                                rle = 0;
                            }

                            remember = c;
                        }
                    }

                    // The pending text is appended to the file after each matched pixel, then the
                    // builder is cleared.
                    file.writeString(txt.toString(), true);
                    txt = new StringBuilder();
                    screen.createLine.setWidth(screen.sizeActor * p / pixels.length);

                    break;
                }
            }
        }

        // The last run is closed with "#", after its repeat count if it has one.
        if(rle > 0){
            file.writeString("-" + rle + "#", true);
        } else {
            file.writeString("#", true);
        }

        // Registers the new Picture under its file index, selects bottom button 1 and the My Work
        // buttons, then starts a GameScreen on it from the render thread.
        Gdx.app.postRunnable(() -> {
            Picture picture = new Picture(game, finalI, false, -1);
            game.libraryScreen.drawMap.put(finalI, picture);

            for(int i1 = 0; i1 < game.botButtonsArray.size; i1++){
                MyButton b = game.botButtonsArray.get(i1);
                b.setActive(i1 == 1);
            }

            LibraryScreen.topButtonsLibrary.setVisible(false);
            LibraryScreen.topButtonsMyWork.setVisible(true);

            game.libraryScreen.drawButton.setActive(true);
            game.libraryScreen.finishButton.setActive(false);

            game.libraryScreen.regroupPictures(17);

            game.manager.playSound("startGame");
            game.setScreen(new GameScreen(game, picture, game.libraryScreen.activeCategory));
        });
    }

}
