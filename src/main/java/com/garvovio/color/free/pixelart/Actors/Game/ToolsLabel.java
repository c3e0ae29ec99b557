/*
 * While MainClass.drawColorAmount is on, draws each visible colour tool's sumNotColorPixel count
 * centred on that tool in translucent gray, but only for tools that lie within the visible strip.
 */
package com.garvovio.color.free.pixelart.Actors.Game;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.GameScreen;

public class ToolsLabel extends Actor {
    final MainClass game;
    private final GameScreen gameScreen;

    public ToolsLabel(MainClass game, GameScreen gameScreen){
        this.game = game;
        this.gameScreen = gameScreen;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (MainClass.drawColorAmount) {
            for (ColorTool t : new Array.ArrayIterable<>(gameScreen.colorTools)) {
                if (t.isVisible()){
                    // Tool x is relative to groupColors, so the group's x is added; a tool is
                    // drawn if it overlaps x0 to x0 + wVirtualSize, e.g. a tool spanning 100..200
                    // with x0 = 150 is drawn.
                    if(gameScreen.groupColors.getX() + t.getX() + t.getWidth() > MainClass.x0 &&
                            gameScreen.groupColors.getX() + t.getX() < MainClass.x0 + MainClass.wVirtualSize) {
                        game.manager.getFont(0).setColor(0.3f, 0.3f, 0.3f, 0.8f);
                        game.manager.getFont(0).draw(batch, String.valueOf(t.sumNotColorPixel),
                                gameScreen.groupColors.getX() + t.getX(), t.getY() + 6, t.getWidth(), Align.center, false);
                    }
                }
            }
        }
        // Font 0 comes from the manager, so its colour is set back to opaque white after the gray
        // text, even when nothing was drawn.
        game.manager.getFont(0).setColor(1, 1, 1, 1);
    }

}
