/*
 * Shows a short reward banner: one to three tool icons, each labelled "+amount", drifting upward
 * near the top while two firework bursts go off from 960,1750. The group becomes visible, then
 * waits, fades out and hides itself. The left and right Fireworks actors share one star region but
 * aim their particles in opposite horizontal ranges. The three RewardElement children are built
 * once and reused for every call.
 */
package com.garvovio.color.free.pixelart.Actors.Menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.MainClass;

import java.util.Random;

public class RewardGroup extends Group {

    /**
     * Fixed order: Help, MagicStick2, Bomb2. Entry i of the amount array always goes to element i.
     */
    private final Array<RewardElement> rewardElements = new Array<>();
    private final Fireworks fireworksR, fireworksL;
    private final MainClass game;

    public RewardGroup(MainClass game) {
        this.game = game;
        // Right burst: x velocity from 20 to 959 and y velocity from -200 to 199. The left burst
        // mirrors the x range to -960 to -21.
        fireworksR = new Fireworks(game.getRegion("Star"), new Vector2(960, 1750), new Vector2(20, 960), new Vector2(-200, 200));
        fireworksL = new Fireworks(game.getRegion("Star"), new Vector2(960, 1750), new Vector2(-960, -20), new Vector2(-200, 200));
        addActor(fireworksR);
        addActor(fireworksL);

        for (int i = 0; i < 3; i++) {
            String textureId;
            if (i == 1) textureId = "MagicStick2";
            else if (i == 2) textureId = "Bomb2";
            else textureId = "Help";
            RewardElement re = new RewardElement(game, textureId);
            rewardElements.add(re);
            addActor(re);
        }
    }

    /**
     * amount has one value per shown tool, so its length picks how many of the three elements
     * appear. For example, with width 110 and three values, the row is 3*110+2*20 = 370 wide and
     * the x positions are 775, 905 and 1035.
     */
    public void showReward(int[] amount) {
        game.manager.playSound("addAch");

        float allWidth = rewardElements.get(0).getWidth() * amount.length + (amount.length - 1) * 20;
        for (int i = 0; i < rewardElements.size; i++) {
            // Hides all elements first, so elements beyond amount.length stay hidden from an
            // earlier, longer call.
            rewardElements.get(i).setVisible(false);
        }
        for (int i = 0; i < amount.length; i++) {
            rewardElements.get(i).animateIn(960 - allWidth / 2 + (rewardElements.get(0).getWidth() + 20) * i, amount[i]);
        }
        setVisible(true);
        // Clearing old actions and resetting alpha lets a new call restart the fade, since a
        // finished fadeOut leaves alpha at 0.
        clearActions();
        getColor().a = 1;
        // Visible for 1.5 seconds, fades over 0.5 seconds, then hides itself.
        addAction(Actions.sequence(Actions.delay(1.5f), Actions.fadeOut(0.5f), Actions.visible(false)));

        fireworksL.start();
        fireworksR.start();

        if (game.gameListener != null) game.gameListener.updateLabelTool();
    }

    /**
     * One reward slot, 110 by 220 and not touchable. The icon sits on a ball image, and a
     * translucent dark plank at the bottom holds the amount text.
     */
    private static class RewardElement extends Group {

        private final Label label;

        public RewardElement(MainClass game, String textureId) {
            setSize(110, 220);
            setTouchable(Touchable.disabled);

            Actor ball = new Image(game.getRegion("Ball"));
            ball.setPosition(getWidth() / 2 - ball.getWidth() / 2, getHeight() - ball.getHeight());
            addActor(ball);

            Actor tool = new Image(game.getRegion(textureId));
            tool.setPosition(getWidth() / 2 - tool.getWidth() / 2, 32);
            addActor(tool);

            Actor plank = new Image(game.getRegion("IconRewardGroup"));
            plank.setColor(Color.valueOf("3c3c3c"));
            plank.getColor().a = 0.7f;
            plank.setPosition(getWidth() / 2 - plank.getWidth() / 2, 0);
            addActor(plank);

            label = new Label("", MainClass.labelStyleWhite);
            label.setAlignment(Align.center);
            label.setSize(plank.getWidth(), plank.getHeight());
            addActor(label);
        }

        /**
         * Restarts from y 1680 and drifts up 40 units over 2 seconds. The earlier actions are
         * cleared so repeated calls do not stack moves.
         */
        private void animateIn(float x, int amount) {
            setVisible(true);
            clearActions();
            setPosition(x, 1680);
            addAction(Actions.sequence(Actions.moveBy(0, 40, 2)));
            label.setText("+" + amount);
        }
    }

    /**
     * A burst of 25 particles that fly out from origin, slow down on an exp10Out curve, then sink
     * and fade. It resets itself two seconds after start().
     */
    private static class Fireworks extends Actor {

        private final Array<Particle> particles = new Array<>();
        private final Vector2 origin, velocityRangeX, velocityRangeY;
        private final TextureRegion region;
        /**
         * Progress is the eased flight fraction from 0 to 1. sinkOffset is how far the whole burst
         * has dropped.
         */
        private float elapsed, progress, sinkOffset = 0f;
        private boolean active = false;
        private float alpha = 100;
        final Random random = new Random();
        final Color[] palette;

        Fireworks(TextureRegion region, Vector2 origin, Vector2 velocityRangeX, Vector2 velocityRangeY) {
            this.region = region;
            this.origin = origin;
            this.velocityRangeX = velocityRangeX;
            this.velocityRangeY = velocityRangeY;
            this.palette = new Color[]{
                    new Color(1.0f, 0.7882353f, 0.45490196f, 1),
                    new Color(0.5882353f, 0.87058824f, 0.9019608f, 1),
                    new Color(1.0f, 0.7607843f, 0.7921569f, 1)
            };
        }

        @Override
        public void act(float delta) {
            // Idle until start() is called, and idle again after the burst ends.
            if (!active) {
                return;
            }
            elapsed += delta;
            // The flight fraction reaches 1 after 0.7 seconds, and exp10Out puts most of the
            // distance into the first moments.
            progress = Interpolation.exp10Out.apply(Math.min(1f, elapsed / 0.7f));
            // After 0.4 seconds each frame lowers the burst by 0.7 units and alpha by 0.03, so the
            // drop and the fade depend on frame rate.
            if (elapsed > 0.4f) {
                sinkOffset += 0.7f;
                alpha -= 0.03f;
            }
            // At two seconds the particles are dropped and every field goes back to its start
            // value, ready for the next start().
            if (elapsed >= 2f) {
                particles.clear();
                active = false;
                elapsed = 0;
                progress = 0;
                alpha = 1;
                sinkOffset = 0;
            }
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (!active) return;
            for (Particle p : new Array.ArrayIterable<>(particles)) {
                batch.setColor(p.color.r, p.color.g, p.color.b, alpha);
                // Each particle sits at origin plus its velocity scaled by progress, minus the
                // shared sink. It is rotated about its own centre.
                batch.draw(
                        region,
                        origin.x + progress * p.velocity.x,
                        origin.y + progress * p.velocity.y - sinkOffset,
                        p.size.x / 2f,
                        p.size.y / 2f,
                        p.size.x,
                        p.size.y,
                        1f, 1f,
                        p.rotation
                );
            }
            batch.setColor(1, 1, 1, 1); // сбросить цвет
        }

        /**
         * Builds a new set of 25 particles each time, replacing any burst still running.
         */
        void start() {
            particles.clear();
            for (int i = 0; i < 25; i++) {
                // A scale from 0.10 to 1.00 in steps of 0.01, applied to the region's pixel size.
                float scl = (random.nextInt(91) + 10) / 100f;
                Particle p = new Particle(
                        palette[random.nextInt(palette.length)],
                        new Vector2(region.getRegionWidth() * scl, region.getRegionHeight() * scl),
                        random.nextInt(360),
                        new Vector2(
                                velocityRangeX.x + random.nextInt((int) (velocityRangeX.y - velocityRangeX.x)),
                                velocityRangeY.x + random.nextInt((int) (velocityRangeY.y - velocityRangeY.x))
                        )
                );
                particles.add(p);
            }
            active = true;
            elapsed = 0;
            progress = 0;
            alpha = 1;
            sinkOffset = 0;
        }

        private static class Particle {
            private final Color color;
            private final float rotation;
            private final Vector2 size, velocity;

            Particle(Color color, Vector2 size, float rotation, Vector2 velocity) {
                this.color = color;
                this.rotation = rotation;
                this.size = size;
                this.velocity = velocity;
            }
        }
    }
}
