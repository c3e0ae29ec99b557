/*
 * A modal popup panel for a fixed 960,960 screen centre: a nine-patch panel with a title ribbon on
 * its top edge and a Close button on its bottom edge, over a large black dimmer. Showing it
 * through setVisible(true) fades the dimmer to half opacity and plays a pop-in scale. Tapping the
 * dimmer or the Close button hides the panel, and the override hides the dimmer with it.
 */
package com.garvovio.color.free.pixelart.Actors.Menu;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyButton;

public class MenuGroup extends Group {
    private final Image bgMenus;

    public MenuGroup(final MainClass game, float width, float height, String title) {
        setName(title);
        setSize(width, height);
        // Centres the group on the point 960,960. The origin is set to the centre next so the
        // pop-in scale grows from the middle.
        setPosition(960 - getWidth() / 2, 960 - getHeight() / 2);
        setOrigin(Align.center);

        addListener(new ActorGestureListener());

        // Dimmer sized to eight times the screen in each direction and centred on the group, so it
        // still covers the view once the group is placed.
        bgMenus = new Image(game.getRegion("Pixel"));
        bgMenus.setColor(0, 0, 0, 1);
        bgMenus.setSize(MainClass.width * 8, MainClass.height * 8);
        bgMenus.setPosition(getWidth() / 2 - bgMenus.getWidth() / 2, getHeight() / 2 - bgMenus.getHeight() / 2);
        bgMenus.setVisible(false);
        // Only direct taps on the dimmer close the menu. Taps on the panel bubble up to the group,
        // not to this sibling.
        bgMenus.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                MenuGroup.this.setVisible(false);
            }
        });
        addActor(bgMenus);

        Actor panel = new Image(new NinePatch(game.getRegion("Panel"), 100, 100, 100, 100));
        panel.setSize(getWidth(), getHeight());
        addActor(panel);

        Label labelTitle = new Label(game.manager.getText(title), MainClass.labelStyleWhite);
        Image labelBack = new Image(game.getRegion("LentaName"));
        // Ribbon width is the larger of the ribbon texture width and the title width plus 200, so
        // long titles keep 100 units of margin per side.
        Actor bgLabelTitle = new MyButton(labelBack, labelTitle, Math.max(labelBack.getWidth(), labelTitle.getWidth() + 200), 0);
        // Placed at height minus half its own height, so the ribbon straddles the panel's top
        // edge.
        bgLabelTitle.setPosition(getWidth() / 2 - bgLabelTitle.getWidth() / 2, getHeight() - bgLabelTitle.getHeight() / 2);
        // Lets touches pass through the ribbon to whatever lies beneath it.
        bgLabelTitle.setTouchable(Touchable.disabled);
        addActor(bgLabelTitle);

        Actor bgButtonClose = new MyButton(new Image(new NinePatch(game.getRegion("Button02"), 33, 33, 33, 33)), new Label(game.manager.getText("Close"), MainClass.labelStyleWhite), 240, 80);
        // A negative half-height y makes the button straddle the bottom edge of the panel.
        bgButtonClose.setPosition(getWidth() / 2 - bgButtonClose.getWidth() / 2, -bgButtonClose.getHeight() / 2);
        bgButtonClose.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                bgMenus.setVisible(false);
                setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });
        addActor(bgButtonClose);
    }

    @Override
    public void setVisible(boolean visible) {
        // Every show replays the whole entrance, because the dimmer alpha and the group scale are
        // reset before the animations run.
        super.setVisible(visible);
        if (visible) {
            // Alpha starts at 0 so the next action fades the dimmer in to 0.5 over half a second.
            bgMenus.getColor().a = 0;
            bgMenus.setVisible(true);
            bgMenus.addAction(Actions.alpha(0.5f, 0.5f));
            // Only x is restored to the centre, which undoes any horizontal move made while
            // hidden; y is left as it is.
            setX(960 - getWidth() / 2);
            // Jumps to 0.2 scale at once, then swings out to full size over 0.35 seconds.
            addAction(Actions.sequence(Actions.scaleTo(0.2f, 0.2f), Actions.scaleTo(1, 1, 0.35f, Interpolation.swingOut)));
        } else bgMenus.setVisible(false);
    }
}
