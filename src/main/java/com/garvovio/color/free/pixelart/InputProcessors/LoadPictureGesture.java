/*
 * Moves and pinch-zooms the main game camera, but only while the load screen is in the CUT_PICTURE
 * state; every other gesture returns false. Zoom is applied incrementally: zoomTemp holds the
 * change made by the previous zoom call of the current pinch. That change is undone before the new
 * one is applied, and pinchStop resets it to 0.
 */
package com.garvovio.color.free.pixelart.InputProcessors;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen;
import com.garvovio.color.free.pixelart.Utility.Utility;

public class LoadPictureGesture implements GestureDetector.GestureListener{
    /**
     * The zoom change already added to the camera during the current pinch. It is 0 between
     * pinches.
     */
    private float zoomTemp = 0;
    private final MainClass game;
    private final LoadPictureScreen screen;

    public LoadPictureGesture(MainClass game, LoadPictureScreen screen) {
        this.game = game;
        this.screen = screen;
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (screen.stateScreen != LoadPictureScreen.STATE.CUT_PICTURE)return false;
        // The deltas are multiplied by zoom so the picture follows the finger at any zoom level. x
        // is negated so the view moves with the finger, while y keeps its sign because screen y
        // grows downward.
        game.camera.translate(-Utility.ScreenToView(deltaX) * game.camera.zoom, Utility.ScreenToView(deltaY) * game.camera.zoom);
        game.camera.update();
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        if (screen.stateScreen != LoadPictureScreen.STATE.CUT_PICTURE)return false;
        game.camera.zoom -= zoomTemp;
        // The change is computed from the zoom as it was before this pinch. Example: base zoom 1,
        // initialDistance 400, distance 600 and wVirtualSize 1000 give zoomTemp = -200/1000 =
        // -0.2, so the zoom becomes 0.8 and spreading the fingers zooms in.
        zoomTemp = (initialDistance - distance) / MainClass.wVirtualSize * game.camera.zoom;
        game.camera.zoom += zoomTemp;
        // Held at 0.1, ten times the fitted picture, so a wide spread cannot reach zero or flip
        // it. The cut-off part is added to zoomTemp, so the next call undoes what was applied.
        if (game.camera.zoom < 0.1f) {
            zoomTemp += 0.1f - game.camera.zoom;
            game.camera.zoom = 0.1f;
        }

        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
        // The next pinch then starts from the current zoom instead of undoing this one.
        zoomTemp = 0;
    }
}
