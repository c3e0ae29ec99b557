/*
 * Models and renders one cell of a colour-by-number picture held in the GameScreen's pixelCells
 * list, indexed row-major. The constructor places the cell, derives its grey shade and picks the
 * number regions for its palette slot. Paint and paintBrush record the player's colour and tell
 * the screen when the right one lands. A magic-stick fill spreads one ring of same-coloured cells
 * per draw pass, tracked by screen.magicStickPending. Draw shows either the numbered playing view
 * or, once the game ends, the reveal animation set up by setAnim.
 */
package com.garvovio.color.free.pixelart.Actors.Game;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Utility.Utility;

public class PixelCell {
    public final Vector2 pos;
    public final Vector2 size;
    /**
     * Colour currently shown; it starts as the target colour and is overwritten by whatever paint
     * applies, right or wrong.
     */
    public float R, G, B;
    public final int intColor;
    public final int intColorGray;
    private final MainClass game;
    private final int index;
    private final GameScreen screen;
    /**
     * One-based palette slot used for the number label; paint hands the zero-based value back to
     * the screen.
     */
    private final int intPalette;
    /**
     * 1 after a correct paint, 0.5 after a wrong one.
     */
    public float alphaColor;
    private float GRAY;
    private TextureRegion region, number1, regionFrame, regionEndDraw, number2;
    /**
     * Once true, paint does nothing and the number, frame and highlight are no longer drawn.
     */
    public boolean complete;
    /**
     * Current bottom-left corner of the sliding reveal, moved toward pos by draw.
     */
    private int xAnim, yAnim;
    public boolean animDrawEnd = false;
    public boolean drawEndGray = true;
    public boolean drawEnd = false;
    private boolean magicStick = false;
    public boolean paint = false;

    public PixelCell(MainClass game, GameScreen screen, float size, int sizeImage, int index, int paletteIndex, int intColor, boolean complete) {
        this.game = game;
        this.intPalette = paletteIndex + 1;
        this.intColor = intColor;
        this.complete = complete;
        this.index = index;
        this.screen = screen;
        // The index is row-major, and y is flipped so row 0 is at the top. With sizeImage 10, size
        // 100 and index 23, the row is 2 and the column is 3, giving pos (300, 800).
        int row = index / sizeImage;
        int column = index - row * sizeImage;
        pos = new Vector2(column * size, (sizeImage - row) * size);
        this.size = new Vector2(size, size);
        // -1 marks an empty cell: it gets no channels, regions or number, and draw and paint
        // ignore it.
        if (intColor == -1) {
            intColorGray = -1;
            return;
        }
        R = ((intColor >> 24) & 0xff) / 255f;
        G = ((intColor >> 16) & 0xff) / 255f;
        B = ((intColor >> 8) & 0xff) / 255f;
        GRAY = (R + G + B) / 3;
        int g = (int) (255 * GRAY);
        // Lightens the grey 70% toward white and clamps it to 0..255; with GRAY 0.4, g is 102 and
        // g1 is 102 + 107 = 209.
        int g1 = g + (int) (0.7f * (255 - g));
        if (g1 < 0) g1 = 0;
        if (g1 > 255) g1 = 255;
        intColorGray = Utility.getIntColor(g1, g1, g1);

        region = game.getRegion("Pixel");
        regionFrame = game.getRegion("BlackFrame");
        regionEndDraw = game.getRegion("Cell0");
        // Cells loaded as complete start painted at full alpha and need no number regions.
        if (complete) {
            paint = true;
            alphaColor = 1;
        } else setTextureNumber();
    }

    /**
     * Paints this cell with its own colour, drops it from the pending count, then flags each of
     * the eight neighbours that is unfinished and shares the target colour. The flagged cells
     * paint themselves when their own draw runs, so the fill grows outward over successive passes
     * instead of recursing.
     */
    private void magicDraw() {
        paint();
        magicStick = false;
        screen.magicStickPending--;
        // Vertical neighbours need only a bounds check, since stepping a whole row keeps the
        // column.
        if (index + screen.sizeImage < screen.pixelCells.size) {
            if (!screen.pixelCells.get(index + screen.sizeImage).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage).intColor == intColor)
                    screen.pixelCells.get(index + screen.sizeImage).activeMagickStick();
            }
        }
        if (index - screen.sizeImage >= 0) {
            if (!screen.pixelCells.get(index - screen.sizeImage).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage).intColor == intColor)
                    screen.pixelCells.get(index - screen.sizeImage).activeMagickStick();
            }
        }
        if (index + 1 < screen.pixelCells.size) {
            if (!screen.pixelCells.get(index + 1).complete) {
                if (screen.pixelCells.get(index + 1).intColor == intColor) {
                    // Equal pos.y keeps index + 1 in the same row; at a row end it would otherwise
                    // be the next row's first cell.
                    if (pos.y == screen.pixelCells.get(index + 1).pos.y)
                        screen.pixelCells.get(index + 1).activeMagickStick();
                }
            }
        }
        if (index - 1 >= 0) {
            if (!screen.pixelCells.get(index - 1).complete) {
                if (screen.pixelCells.get(index - 1).intColor == intColor) {
                    if (pos.y == screen.pixelCells.get(index - 1).pos.y)
                        screen.pixelCells.get(index - 1).activeMagickStick();
                }
            }
        }
        // Diagonal neighbours need a column on their side, so an edge cell does not wrap to the far
        // edge.
        if (index - screen.sizeImage - 1 >= 0 && index % screen.sizeImage > 0) {
            if (!screen.pixelCells.get(index - screen.sizeImage - 1).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage - 1).intColor == intColor)
                    screen.pixelCells.get(index - screen.sizeImage - 1).activeMagickStick();
            }
        }
        if (index - screen.sizeImage + 1 >= 0 && index % screen.sizeImage < screen.sizeImage - 1) {
            if (!screen.pixelCells.get(index - screen.sizeImage + 1).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage + 1).intColor == intColor)
                    screen.pixelCells.get(index - screen.sizeImage + 1).activeMagickStick();
            }
        }
        if (index + screen.sizeImage - 1 < screen.pixelCells.size && index % screen.sizeImage > 0) {
            if (!screen.pixelCells.get(index + screen.sizeImage - 1).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage - 1).intColor == intColor)
                    screen.pixelCells.get(index + screen.sizeImage - 1).activeMagickStick();
            }
        }
        if (index + screen.sizeImage + 1 < screen.pixelCells.size && index % screen.sizeImage < screen.sizeImage - 1) {
            if (!screen.pixelCells.get(index + screen.sizeImage + 1).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage + 1).intColor == intColor)
                    screen.pixelCells.get(index + screen.sizeImage + 1).activeMagickStick();
            }
        }
    }

    /**
     * Splits the label into tens and units regions, so slot 15 uses "1" and "5".
     */
    private void setTextureNumber() {
        if (intPalette < 10) number1 = game.getRegion("" + intPalette);
        else {
            int d = (intPalette) / 10;
            number1 = game.getRegion("" + d);
            number2 = game.getRegion("" + (intPalette - d * 10));
        }
    }

    /**
     * Queues this cell for the fill; the painting happens on its next draw.
     */
    public void activeMagickStick() {
        // The guard keeps screen.magicStickPending from counting the same cell twice.
        if (magicStick) return;
        magicStick = true;
        screen.magicStickPending++;
    }

    public void draw(Batch batch) {
        if (screen == null)
            return;
        if (intColor == -1)
            return;
        // The queued fill runs before the culling below, so off-screen cells still spread it.
        if (magicStick) magicDraw();
        // Skips cells outside the camera view: half the virtual width across and 960 units up and
        // down, each scaled by zoom, around the camera centre.
        if (pos.x > game.camera.position.x + MainClass.wVirtualSize / 2.0f * game.camera.zoom)
            return;
        if (pos.y > game.camera.position.y + 960f * game.camera.zoom)
            return;
        if (pos.x + size.x < game.camera.position.x - MainClass.wVirtualSize / 2.0f * game.camera.zoom)
            return;
        if (pos.y + size.y < game.camera.position.y - 960f * game.camera.zoom) {
            return;
        }
        // After the game ends, each visible cell shows a faint 0.2-alpha grey ghost while
        // drawEndGray is set.
        if (screen.stateGame != null) if (screen.stateGame == GameScreen.STATE_GAME.END) if (drawEndGray) {
            batch.setColor(GRAY, GRAY, GRAY, 0.2f);
            batch.draw(regionEndDraw, pos.x, pos.y, size.x, size.y);
        }
        if (screen.stateGame == GameScreen.STATE_GAME.END) if (drawEnd && !animDrawEnd) {
            batch.setColor(R, G, B, 1f);
            batch.draw(regionEndDraw, pos.x, pos.y, size.x, size.y);
        }

        // Slides the cell toward pos in 250-unit steps per axis each frame and snaps once within
        // 270; from xAnim 0 to pos.x 600 it goes 250, 500, then 600. When both axes land, drawEnd
        // takes over.
        if (screen.stateGame == GameScreen.STATE_GAME.END) if (animDrawEnd && !drawEnd) {
            batch.setColor(R, G, B, 1f);
            if (xAnim - pos.x > 270f || xAnim - pos.x < -270f) {

                if (xAnim - pos.x > 270f) xAnim -= 250;
                if (xAnim - pos.x < -270f) xAnim += 250;
            } else xAnim = (int) pos.x;
            if (yAnim - pos.y > 270f || yAnim - pos.y < -270f) {

                if (yAnim - pos.y > 270f) yAnim -= 250;
                if (yAnim - pos.y < -270f) yAnim += 250;
            } else yAnim = (int) pos.y;
            if (xAnim == pos.x && yAnim == pos.y) {
                animDrawEnd = false;
                drawEnd = true;
            }
            batch.draw(regionEndDraw, xAnim, yAnim, size.x, size.y);
        }


        if (screen.stateGame == GameScreen.STATE_GAME.DRAW) {

            // Painted cells show their applied colour; an unfinished one matching the selected
            // tool also gets a grey highlight.
            if (paint) {
                batch.setColor(R, G, B, alphaColor);
                batch.draw(region, pos.x, pos.y, size.x, size.y);
                if (screen.activeColorTool == intColor && !complete) {
                    batch.setColor(0.35f, 0.35f, 0.35f, screen.alphaActiveGray);
                    batch.draw(region, pos.x, pos.y, size.x, size.y);
                }
            } else {
                // Unpainted cells of the selected colour are highlighted; others show a faint grey
                // of their own shade once alphaGrey passes 0.2.
                if (screen.activeColorTool == intColor) {
                    batch.setColor(0.35f, 0.35f, 0.35f, screen.alphaActiveGray);
                    batch.draw(region, pos.x, pos.y, size.x, size.y);
                } else {
                    if (screen.alphaGrey > 0.2f) {
                        batch.setColor(GRAY, GRAY, GRAY, 0.6f * screen.alphaGrey);
                        batch.draw(region, pos.x, pos.y, size.x, size.y);
                    }
                }
            }
            // Frame and number are drawn only for unfinished cells, and only once alphaNumber
            // passes 0.2.
            if (!complete) {
                if (screen.alphaNumber > 0.2f) {
                    batch.setColor(0, 0, 0, screen.alphaNumber);
                    batch.draw(regionFrame, pos.x, pos.y, size.x, size.y);
                    if (intPalette < 10)
                        batch.draw(number1, pos.x + size.x / 2f - number1.getRegionWidth() / 2f, pos.y + size.y / 2f -
                                number1.getRegionHeight() / 2f);
                    else {
                        batch.draw(number1, pos.x + size.x / 2f - number1.getRegionWidth(), pos.y + size.y / 2f -
                                number1.getRegionHeight() / 2f);
                        batch.draw(number2, pos.x + size.x / 2f, pos.y + size.y / 2f -
                                number1.getRegionHeight() / 2f);
                    }


                }
            }
        }
    }

    /**
     * True when none of the eight neighbours is unfinished with the same target colour, using the
     * same bounds and row checks as magicDraw, so a fill started here would stop at once.
     */
    public boolean isNotCanActiveMagicStick() {
        if (index + screen.sizeImage < screen.pixelCells.size) {
            if (!screen.pixelCells.get(index + screen.sizeImage).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage).intColor == intColor)
                    return false;
            }
        }
        if (index - screen.sizeImage >= 0) {
            if (!screen.pixelCells.get(index - screen.sizeImage).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage).intColor == intColor)
                    return false;
            }
        }
        if (index + 1 < screen.pixelCells.size) {
            if (!screen.pixelCells.get(index + 1).complete) {
                if (screen.pixelCells.get(index + 1).intColor == intColor) {
                    if (pos.y == screen.pixelCells.get(index + 1).pos.y) return false;
                }
            }
        }
        if (index - 1 >= 0) {
            if (!screen.pixelCells.get(index - 1).complete) {
                if (screen.pixelCells.get(index - 1).intColor == intColor) {
                    if (pos.y == screen.pixelCells.get(index - 1).pos.y) return false;
                }
            }
        }
        if (index - screen.sizeImage - 1 >= 0 && index % screen.sizeImage > 0) {
            if (!screen.pixelCells.get(index - screen.sizeImage - 1).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage - 1).intColor == intColor)
                    return false;
            }
        }
        if (index - screen.sizeImage + 1 >= 0 && index % screen.sizeImage < screen.sizeImage - 1) {
            if (!screen.pixelCells.get(index - screen.sizeImage + 1).complete) {
                if (screen.pixelCells.get(index - screen.sizeImage + 1).intColor == intColor)
                    return false;
            }
        }
        if (index + screen.sizeImage - 1 < screen.pixelCells.size && index % screen.sizeImage > 0) {
            if (!screen.pixelCells.get(index + screen.sizeImage - 1).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage - 1).intColor == intColor)
                    return false;
            }
        }
        if (index + screen.sizeImage + 1 < screen.pixelCells.size && index % screen.sizeImage < screen.sizeImage - 1) {
            if (!screen.pixelCells.get(index + screen.sizeImage + 1).complete) {
                if (screen.pixelCells.get(index + screen.sizeImage + 1).intColor == intColor)
                    return false;
            }
        }
        return true;
    }

    public void paint() {
        paint(intColor);
    }

    /**
     * The right colour is applied anywhere in the cell; the check below measures from the centre
     * (pos.x + size/2, pos.y + size/2).
     */
    public void paintBrush(int color, float x, float y) {
        // a wrong colour is only applied when the touch lies within the cell's inner circle
        if (intColor != color) {
            float xc = pos.x;
            float yc = pos.y + size.y / 2.0f;//center
            float k = size.x;
            float x2 = (x - (xc + k / 2.0f));
            x2 *= x2;
            float y2 = (y - yc);
            y2 *= y2;
            // The radius is size / 2.5, so in a 100-unit cell a wrong-colour touch 50 units from
            // the centre is ignored and one 30 units away is applied.
            if (x2 + y2 > (k / 2.5) * (k / 2.5)) {
                return;
            }
        }
        paint(color);
    }

    /**
     * Chooses where the reveal starts: 0 shows the cell at once, 1 drops it from one cell above
     * the top row in its own column, 2 starts at an edge picked by x and y (0 for the near side, 1
     * for the far side, other values keep the previous start), and 3 starts at the given point.
     */
    public void setAnim(int i, int x, int y) {
        if (i == 0) drawEnd = true;
        else {
            animDrawEnd = true;
            drawEnd = false;
            switch (i) {
                case 1:
                    xAnim = (int) pos.x;
                    yAnim = screen.sizeCell * (screen.sizeImage + 1);
                    break;
                case 2:
                    if (x == 0) xAnim = 0;
                    else if (x == 1) xAnim = screen.sizeImage * screen.sizeCell;

                    if (y == 0) yAnim = 0;
                    else if (y == 1) yAnim = screen.sizeCell * screen.sizeImage;
                    break;
                case 3:
                    xAnim = x;
                    yAnim = y;
                    break;
            }
        }
    }

    /**
     * Colour 0 clears the paint; any other colour is shown, and only the target colour completes
     * the cell and reports its zero-based palette slot and index to screen.paint.
     */
    public void paint(int intColor) {
        if (this.intColor == -1) return;
        if (complete) return;

        if (intColor == 0) {
            paint = false;
            return;
        }

        R = ((intColor >> 24) & 0xff) / 255f;
        G = ((intColor >> 16) & 0xff) / 255f;
        B = ((intColor >> 8) & 0xff) / 255f;
        paint = true;
        if (this.intColor == intColor) {
            alphaColor = 1;
            complete = true;
            screen.paint(intPalette - 1, index);

        } else {
            // A wrong colour stays at half alpha and can be painted over later.
            alphaColor = 0.5f;
        }

    }
}
