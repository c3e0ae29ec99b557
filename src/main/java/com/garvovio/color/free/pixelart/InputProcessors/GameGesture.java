/*
 * Turns libGDX gesture events into cell painting and camera moves on the game screen. Each touch
 * point is converted to stage coordinates, then to a row-major index into gameScreen.pixelCells,
 * with rows counted down from the top. tap paints one cell or spends a magic-stick or bomb hint.
 * longPress switches pencil mode to a temporary brush that pan drags across cells, and panStop or
 * the next touchDown switches it back. pan, zoom and pinch move the camera, with zoomTemp and the
 * pinch flag carrying state between calls of one gesture. Every boolean handler returns false, so
 * no event is reported as consumed.
 */
package com.garvovio.color.free.pixelart.InputProcessors;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.Triple;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.GameScreen.HINTS_TYPE;
import com.garvovio.color.free.pixelart.Screens.GameScreen.STATE_GAME;
import com.garvovio.color.free.pixelart.Screens.GameScreen.STATE_PRINT;
import com.garvovio.color.free.pixelart.Screens.GameScreen.TOOLS_TYPE;
import com.garvovio.color.free.pixelart.Utility.Utility;

import java.text.DecimalFormat;
import java.util.Comparator;

public class GameGesture implements GestureDetector.GestureListener {

    private final MainClass game;
    private final GameScreen gameScreen;
    /**
     * Zoom change added by the previous zoom call of the current gesture. It is taken off again
     * first, so each call applies the total change since initialDistance rather than stacking
     * deltas. pinchStop resets it to 0.
     */
    private float zoomTemp = 0;
    /**
     * Camera position saved at touchDown in BRUSH mode; pinch offsets the camera from this point.
     */
    private final Vector2 posCamera;
    /**
     * Cell under the first pointer at touchDown, set only in BRUSH mode; pan paints it again on
     * every drag event.
     */
    private PixelCell touchDownCell;
    /**
     * Set by pinch and cleared only by the next touchDown, so pan does nothing for the rest of a
     * gesture once a pinch has started.
     */
    private boolean pinch = false;

    public GameGesture(MainClass game, GameScreen gameScreen) {
        this.game = game;
        this.gameScreen = gameScreen;
        posCamera = new Vector2(0, 0);
    }

    /**
     * For non-VIP players, spends one magic-stick hint before applying it. With none left, it
     * opens the add-hints buttons and turns the tool off instead. Counts above 999 are shown in
     * thousands, e.g. 1500 becomes "1.5k" and 1000 becomes "1.0k".
     */
    private void activeMagickStick(PixelCell pixelCell) {
        if (!MainClass.vip) {
            if (MainClass.amountMagicStick <= 0) {
                gameScreen.openAddHintsButtons(HINTS_TYPE.MagicStick2);
                gameScreen.buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).setActive(false);
                return;
            } else {
                MainClass.amountMagicStick--;
                MainClass.preferences.putInteger("magicStick", MainClass.amountMagicStick);
                // Flushing right away stores the decremented count at once, not only when the
                // preferences are next saved.
                MainClass.preferences.flush();
                String text = String.valueOf(MainClass.amountMagicStick);
                if (MainClass.amountMagicStick > 999)
                    text = new DecimalFormat("#0.0").format(MainClass.amountMagicStick / 1000f) + "k";
                gameScreen.buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).getLabel().setText(text);
            }
        }
        game.manager.playSound("magicStick");
        Utility.vibrate();
        pixelCell.activeMagickStick();
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        if (gameScreen.stateGame == STATE_GAME.END)
            return false;
        // A new touch starts a fresh gesture, so it clears the pinch lock and leaves any temporary
        // brush started by a long press.
        pinch = false;
        if (gameScreen.statePrint == STATE_PRINT.TEMP_BRUSH)
            gameScreen.statePrint = STATE_PRINT.PENCIL;
        touchDownCell = null;
        if (pointer == 0) {
            if (gameScreen.statePrint == STATE_PRINT.BRUSH) {
                posCamera.set(game.camera.position.x, game.camera.position.y);
                Vector2 intersectionPoint = gameScreen.stageGame.screenToStageCoordinates(new Vector2(x, y));
                double cellX = Math.floor(intersectionPoint.x / gameScreen.sizeCell);
                // Stage y grows upward while rows are counted from the top. With sizeImage 10 and
                // sizeCell 20, y = 185 gives floor(9.25) = 9, so cellY = 10 - 9 = 1.
                double cellY = gameScreen.sizeImage - Math.floor(intersectionPoint.y / gameScreen.sizeCell);
                if (cellX < 0 || cellY < 0 || cellX >= gameScreen.sizeImage || cellY >= gameScreen.sizeImage)
                    return false;
                // Row-major index: cellX 3 and cellY 1 on a 10-wide image give 3 + 1 * 10 = 13.
                int index = (int) (cellX + cellY * gameScreen.sizeImage);
                touchDownCell = gameScreen.pixelCells.get(index);
            }
        }
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        if (gameScreen.stateGame == STATE_GAME.END) {
            return false;
        }
        Vector2 intersectionPoint = gameScreen.stageGame.screenToStageCoordinates(new Vector2(x, y));
        int cellX = (int) Math.floor(intersectionPoint.x / gameScreen.sizeCell);
        int cellY = (int) (gameScreen.sizeImage - Math.floor(intersectionPoint.y / gameScreen.sizeCell));
        if (cellX < 0 || cellY < 0 || cellX >= gameScreen.sizeImage || cellY >= gameScreen.sizeImage)
            return false;
        int index = cellX + cellY * gameScreen.sizeImage;
        final PixelCell pixelCell = gameScreen.pixelCells.get(index);
        if (pixelCell == null) return false;
        // A single tap paints, or uses whichever hint tool is active. Any other tap count takes
        // the double-tap magic-stick path below.
        if (count == 1) {
            // Finished cells and cells whose intColor is -1 ignore single taps.
            if (pixelCell.complete || pixelCell.intColor == -1) return false;
            if (gameScreen.buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).isActive()) {
                // A cell that can't take the magic stick is painted with its own colour, and no
                // hint is spent.
                if (pixelCell.isNotCanActiveMagicStick())
                    pixelCell.paint(pixelCell.intColor);
                else
                    activeMagickStick(pixelCell);
                return false;
            } else if (gameScreen.buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).isActive()) {
                // Bomb hints are spent like magic sticks, but the count is stored under "bombs".
                if (!MainClass.vip) {
                    if (MainClass.amountBomb <= 0) {
                        gameScreen.openAddHintsButtons(HINTS_TYPE.Bomb2);
                        gameScreen.buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).setActive(false);
                        return false;
                    } else {
                        MainClass.amountBomb--;
                        MainClass.preferences.putInteger("bombs", MainClass.amountBomb);
                        MainClass.preferences.flush();
                        String text = String.valueOf(MainClass.amountBomb);
                        if (MainClass.amountBomb > 999)
                            text = new DecimalFormat("#0.0").format(MainClass.amountBomb / 1000f) + "k";
                        gameScreen.buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).getLabel().setText(text);
                    }
                }
                game.manager.playSound("bomb");
                Utility.vibrate();
                // Paint every cell within the bomb radius, nearest cells first
                game.mainServices.submit(() -> {
                    Array<Triple<PixelCell, Integer, Integer>> cellsInRadius = new Array<>();
                    // Integer division: a 28-cell image gives radius 4, and any image under 7
                    // cells gives 0, so only the tapped cell is painted.
                    int radius = gameScreen.sizeImage / 7;
                    for (int cellX2 = cellX - radius; cellX2 <= cellX + radius; cellX2++) {
                        if (cellX2 < 0 || cellX2 >= gameScreen.sizeImage)
                            continue;
                        for (int cellY2 = cellY - radius; cellY2 <= cellY + radius; cellY2++) {
                            if (cellY2 < 0 || cellY2 >= gameScreen.sizeImage)
                                continue;
                            int dx = cellX2 - cellX;
                            int dy = cellY2 - cellY;
                            // Circle test on squared distance: with radius 4, offset (4,0) gives
                            // 16 and is kept, while (3,3) gives 18 and is skipped.
                            if (dx * dx + dy * dy > radius * radius)
                                continue;
                            int cellIndex = cellX2 + cellY2 * gameScreen.sizeImage;
                            PixelCell pixelCell2 = gameScreen.pixelCells.get(cellIndex);
                            // The squared distance goes in the second slot so the sort can order
                            // cells by it; the third slot is just 0.
                            cellsInRadius.add(new Triple<>(pixelCell2, dx * dx + dy * dy, 0));
                        }
                    }
                    cellsInRadius.sort(new Comparator<Triple<PixelCell, Integer, Integer>>() {
                        @Override
                        public int compare(Triple<PixelCell, Integer, Integer> o1, Triple<PixelCell, Integer, Integer> o2) {
                            return Integer.compare(o1.getSecond(), o2.getSecond());
                        }
                    });
                    for (Triple<PixelCell, Integer, Integer> pixelCellTriple : cellsInRadius) {
                        pixelCellTriple.getFirst().paint();
                    }
                });
                return false;
            }
            // With no hint tool active, a tap paints the cell with the selected colour.
            pixelCell.paint(gameScreen.activeColorTool);
        }
        else {
            // This path skips the complete and intColor checks done for single taps. It applies
            // the stick only when the doubleTapStick setting is on and the stick tool is not
            // already selected.
            if (!MainClass.doubleTapStick) return false;
            if (gameScreen.buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).isActive())
                return false;
            if (pixelCell.isNotCanActiveMagicStick())
                pixelCell.paint(pixelCell.intColor);
            else
                activeMagickStick(pixelCell);
        }
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        if (gameScreen.stateGame == STATE_GAME.END)
            return false;
        // Only pencil mode reacts. It turns off both hint tools and enters TEMP_BRUSH before the
        // bounds check, so the mode changes even when the press lands outside the image.
        if (gameScreen.statePrint == STATE_PRINT.PENCIL) {
            gameScreen.buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).setActive(false);
            gameScreen.buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).setActive(false);
            Utility.vibrate();
            gameScreen.statePrint = STATE_PRINT.TEMP_BRUSH;
            Vector2 intersectionPoint = gameScreen.stageGame.screenToStageCoordinates(new Vector2(x, y));
            double cellX = Math.floor(intersectionPoint.x / gameScreen.sizeCell);
            double cellY = gameScreen.sizeImage - Math.floor(intersectionPoint.y / gameScreen.sizeCell);
            if (cellX < 0 || cellY < 0 || cellX >= gameScreen.sizeImage || cellY >= gameScreen.sizeImage)
                return false;
            int index = (int) (cellX + cellY * gameScreen.sizeImage);
            final PixelCell pixelCell = gameScreen.pixelCells.get(index);
            if (pixelCell == null) return false;
            // The pressed cell is painted at once, so the brush stroke starts under the finger
            // before any pan.
            pixelCell.paint(gameScreen.activeColorTool);
            return false;
        }
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        if (gameScreen.stateGame == STATE_GAME.END)
            return false;
        // Lifting the finger after a drag ends the temporary brush begun by longPress.
        if (gameScreen.statePrint == STATE_PRINT.TEMP_BRUSH)
            gameScreen.statePrint = STATE_PRINT.PENCIL;
        touchDownCell = null;
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (gameScreen.stateGame == STATE_GAME.END) return false;
        if (pinch) return false;
        if (gameScreen.statePrint == STATE_PRINT.PENCIL) {
            // Deltas are scaled by rateScreen and the current zoom so the picture follows the
            // finger at any zoom. x is negated because the camera moves opposite to the drag,
            // while screen y already points down.
            game.camera.translate(-MainClass.rateScreen * deltaX * game.camera.zoom, MainClass.rateScreen * deltaY * game.camera.zoom);
            Vector3 position = game.camera.position;
            // Keeps the camera centre within 0 to sizeImage * sizeCell on each axis, so the image
            // can't be dragged fully out of view.
            if (position.x < 0) position.x = 0;
            if (position.x > gameScreen.sizeImage * gameScreen.sizeCell)
                position.x = gameScreen.sizeImage * gameScreen.sizeCell;
            if (position.y < 0) position.y = 0;
            if (position.y > gameScreen.sizeImage * gameScreen.sizeCell)
                position.y = gameScreen.sizeImage * gameScreen.sizeCell;
            return false;
        } else {
            // In BRUSH and TEMP_BRUSH modes, dragging paints the cell under the finger through
            // paintBrush with the exact stage point. In TEMP_BRUSH touchDownCell is null, because
            // touchDown records it only in BRUSH mode.
            Vector2 intersectionPoint = gameScreen.stageGame.screenToStageCoordinates(new Vector2(x, y));
            double cellX = Math.floor(intersectionPoint.x / gameScreen.sizeCell);
            double cellY = gameScreen.sizeImage - Math.floor(intersectionPoint.y / gameScreen.sizeCell);
            if (cellX < 0 || cellY < 0 || cellX >= gameScreen.sizeImage || cellY >= gameScreen.sizeImage)
                return false;
            int index = (int) (cellX + cellY * gameScreen.sizeImage);

            final PixelCell pixelCell = gameScreen.pixelCells.get(index);
            if (pixelCell == null) return false;
            pixelCell.paintBrush(gameScreen.activeColorTool, intersectionPoint.x, intersectionPoint.y);
            if (touchDownCell != null)
                touchDownCell.paint(gameScreen.activeColorTool);
        }
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        if (gameScreen.stateGame == STATE_GAME.END) return false;
        // The previous delta is undone first, then the new one is computed from the total finger
        // distance change. For example, 400 to 300 with wVirtualSize 1000 gives 0.1, doubled to
        // 0.2 at zoom 1. Spreading the fingers gives a negative v, which lowers zoom and enlarges
        // the picture. The scale factor uses the zoom after the undo step.
        game.camera.zoom -= zoomTemp;
        float v = (initialDistance - distance) / MainClass.wVirtualSize;
        if (game.camera.zoom <= 2)
            v *= 2;
        else
            v *= game.camera.zoom * 1.25f;
        game.camera.zoom += v;
        zoomTemp = v;
        // When the zoom is clamped at zoom[3] or zoom[0], the amount cut off is taken into
        // zoomTemp. The next call then subtracts the change that was really applied.
        if (game.camera.zoom < gameScreen.zoom[3]) {
            zoomTemp += gameScreen.zoom[3] - game.camera.zoom;
            game.camera.zoom = gameScreen.zoom[3];
        }
        if (game.camera.zoom > gameScreen.zoom[0]) {
            zoomTemp -= game.camera.zoom - gameScreen.zoom[0];
            game.camera.zoom = gameScreen.zoom[0];
        }
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        if (gameScreen.stateGame == STATE_GAME.END) return false;
        pinch = true;
        if (gameScreen.statePrint == STATE_PRINT.BRUSH) {
            // In BRUSH mode, a two-finger drag pans from the position saved at touchDown by the
            // first pointer's displacement, scaled by zoom. x is added and y subtracted.
            float vh = initialPointer1.x - pointer1.x;
            float vv = (initialPointer1.y - pointer1.y) * game.camera.zoom;
            game.camera.position.set(posCamera.x + vh * game.camera.zoom, posCamera.y - vv, 0);
        }
        return false;
    }

    @Override
    public void pinchStop() {
        // Clearing zoomTemp stops the next pinch from undoing this gesture's last zoom change.
        zoomTemp = 0;
    }
}
