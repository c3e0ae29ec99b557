/*
 * Draws one round palette swatch for a colour-by-number screen: a disc in the tool's colour with
 * its one-based number on top. The constructor splits the packed colour into float channels, picks
 * digit regions from the game's atlas and decides whether the colour is bright. Draw then layers
 * circles according to the active and finished flags, which callers toggle through setActive and
 * setFinish.
 */
package com.garvovio.color.free.pixelart.Actors.Game;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.garvovio.color.free.pixelart.MainClass;

public class ColorTool extends Actor {
    public final int index;
    /**
     * Channels in 0..1 taken from a packed RGBA int with red in the top byte; the low alpha byte
     * is never read.
     */
    public final float R, G, B;
    private final int intColor;
    private final TextureRegion whiteCircle, number1, blackCircle;
    private final boolean bright;
    public int sumNotColorPixel;
    private boolean isFinish = false;
    private boolean active = false;
    private TextureRegion number2;

    public ColorTool(MainClass game, float size, int intColor, int index, int sumNotColorPixel) {

        this.intColor = intColor;
        this.index = index;
        this.sumNotColorPixel = sumNotColorPixel;

        // Labels are index + 1, and from 10 up the tens and units digits become two regions, so
        // index 11 gives label 12 from regions "1" and "2".
        if (index + 1 < 10) {
            number1 = game.getRegion(String.valueOf(index + 1));
        } else {
            int d = (index + 1) / 10;
            number1 = game.getRegion(String.valueOf(d));
            number2 = game.getRegion(String.valueOf(index + 1 - d * 10));
        }

        // The shifts pick the right bytes even though B is read before G.
        R = ((intColor >> 24) & 0xff) / 255f;
        B = ((intColor >> 8) & 0xff) / 255f;
        G = ((intColor >> 16) & 0xff) / 255f;

        // Bright when the channel sum on the 0..255 scale passes 500 of 765, so yellow (255 + 255
        // + 0 = 510) counts as bright; bright colours get a black ring and a grey number for
        // contrast.
        this.bright = (R + G + B) * 255 > 500;

        whiteCircle = game.getRegion("WhiteCircle");
        blackCircle = game.getRegion("BlackCircle");

        setSize(size, size);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Active tools get a disc of the tool colour inset 5, then a white or black disc inset 10,
        // so with the colour disc at inset 15 a coloured rim and a contrast ring each 5 units wide
        // show around it.
        if (active) {
            batch.setColor(R, G, B, 1f);
            batch.draw(whiteCircle, getX() + 5, getY() + 5, getWidth() - 5 - 5, getHeight() - 5 - 5);
            batch.setColor(1, 1, 1, 1);
            if (!bright) {
                batch.draw(whiteCircle, getX() + 10, getY() + 10, getWidth() - 10 - 10, getHeight() - 10 - 10);
            } else {
                batch.draw(blackCircle, getX() + 10, getY() + 10, getWidth() - 10 - 10, getHeight() - 10 - 10);
            }
        } else {
            // Inactive tools get only a cream backing disc inset 12, leaving a 3-unit rim around
            // the colour disc.
            batch.setColor(246 / 255f, 240 / 255f, 222 / 255f, 1f);
            batch.draw(whiteCircle, getX() + 12, getY() + 12, getWidth() - 12 - 12,
                    getHeight() - 12 - 12);
        }
        batch.setColor(R, G, B, 1f);
        batch.draw(whiteCircle, getX() + 15, getY() + 15, getWidth() - 15 - 15, getHeight() - 15 - 15);

        if (!bright) {
            batch.setColor(1, 1, 1, 1);
        } else {
            batch.setColor(0.4f, 0.4f, 0.4f, 1);
        }

        // Finished tools hide their number and show the plain disc.
        if (!isFinish) {
            if (index + 1 < 10) {
                batch.draw(number1, getX() + getWidth() / 2 - number1.getRegionWidth() / 2f,
                        getY() + getHeight() / 2 - number1.getRegionHeight() / 2f);
            } else {
                // The two digits sit either side of the centre line, both aligned by the first
                // digit's height.
                batch.draw(number1, getX() + getWidth() / 2 - number1.getRegionWidth(),
                        getY() + getHeight() / 2 - number1.getRegionHeight() / 2f);
                batch.draw(number2, getX() + getWidth() / 2,
                        getY() + getHeight() / 2 - number1.getRegionHeight() / 2f);
            }
        }

        // Resets the tint so later draws on this batch are not coloured.
        batch.setColor(1, 1, 1, 1);
    }

    public int getIntColor() {
        return intColor;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }
}
