/*
 * Draws a scene2d actor that plays a TextureRegion animation, built from a given frame array or
 * from a sprite sheet cut into a grid by createAnimation. Time only advances while start is set,
 * so start resumes, pause freezes on the current frame and restart rewinds to the first frame.
 * Each draw adds the frame delta, then wraps the clock to zero when looping or stops it when not,
 * which leaves the last frame showing.
 */
package com.garvovio.color.free.pixelart.My;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class MyAnimation extends Actor {

    public MyAnimation(TextureRegion[] keyFrames, float frameDuration, boolean loop) {
        this.loop = loop;
        // The actor takes the size of the first frame, so keyFrames must hold at least one region.
        setSize(keyFrames[0].getRegionWidth(), keyFrames[0].getRegionHeight());
        animation = new Animation<TextureRegion>(frameDuration, keyFrames);
    }

    public static Animation<TextureRegion> createAnimation(TextureRegion region, int height, int width, float frameDuration) {
        // Cells are cut by integer division and read row by row; for example a 256x128 sheet with
        // height 2 and width 4 gives 64x64 frames, 0-3 from the top row and 4-7 from the bottom.
        TextureRegion[][] split = region.split(region.getRegionWidth() / width, region.getRegionHeight() / height);
        TextureRegion[] keyFrames = new TextureRegion[width * height];
        int ind = 0;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                keyFrames[ind++] = split[y][x];

        return new Animation<TextureRegion>(frameDuration, keyFrames);
    }

    private final Animation<TextureRegion> animation;

    public MyAnimation(TextureRegion region, int height, int width, float frameDuration, boolean loop) {
        this.loop = loop;
        this.animation = createAnimation(region, height, width, frameDuration);
        setSize(this.animation.getKeyFrame(0).getRegionWidth(), this.animation.getKeyFrame(0).getRegionHeight());
    }

    private float stateTime;

    private final boolean loop;
    private boolean start;

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.setColor(getColor());
        if (start) stateTime += Gdx.graphics.getDeltaTime();
        batch.draw(animation.getKeyFrame(stateTime, loop), getX(), getY(),
                getWidth() / 2, getHeight() / 2, getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
        // Resets the tint to white so the actor's color does not carry over to later draws on the
        // same batch.
        batch.setColor(1, 1, 1, 1);
        if (stateTime >= animation.getAnimationDuration()) {
            if (loop) stateTime = 0;
            else start = false;
        }
    }

    public void pause() {
        start = false;
    }

    public void restart() {
        start = true;
        stateTime = 0;
    }

    public void start() {
        start = true;
    }

}
