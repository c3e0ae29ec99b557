/*
 * Covers everything outside a centred size×size square with "BgPixel" and outlines the square with
 * a 3-unit orange border.
 */
package com.garvovio.color.free.pixelart.Actors.LoadPicture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.garvovio.color.free.pixelart.MainClass;

public class Panel extends Actor {
    private final float size;
    private final TextureRegion fullWhitePixel;
    private final TextureRegion whitePixel;
    private final Color colorOrange;

    public Panel(MainClass game, float size) {
        this.size = size;
        float pos = 960f - size / 2;
        setPosition(pos, pos);
        whitePixel = game.getRegion("BgPixel");
        // Color takes channels from 0 to 1, so each byte value is divided by 255.
        colorOrange = new Color(239f/ 255f, 123f / 255, 19f / 255, 1f);
        fullWhitePixel = game.getRegion("Pixel");
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.setColor(1,1,1,1);
        // Four rectangles cover the areas below, left of, right of and above the square. They
        // overlap and run past the screen edge, which leaves no gaps.
        batch.draw(whitePixel, 0, 0, MainClass.width, getY());
        batch.draw(whitePixel, 0, 0, getX(), MainClass.height);
        batch.draw(whitePixel, getX() + size, 0, MainClass.width, MainClass.height);
        batch.draw(whitePixel, getX(), getY() + size, MainClass.width, MainClass.height);

        batch.setColor(colorOrange);
        // Each bar is 3 units thick and sits just outside the square. Its length of size+6 makes
        // the corners meet.
        batch.draw(fullWhitePixel, getX() - 3f, getY() - 3f, size + 6, 3);
        batch.draw(fullWhitePixel, getX() - 3f, getY() - 3f, 3, size + 6);
        batch.draw(fullWhitePixel, getX() - 3f, getY() + size, size + 6, 3);
        batch.draw(fullWhitePixel, getX() + size, getY() - 3f, 3, size + 6);

        // Resets the tint so actors drawn later are not orange.
        batch.setColor(1,1,1,1);
    }
}
