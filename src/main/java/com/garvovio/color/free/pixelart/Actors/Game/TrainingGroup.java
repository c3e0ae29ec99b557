/*
 * Runs a modal tutorial overlay that animates hand sprites over a phone screenshot to show
 * gestures, one page at a time. The field training selects the page: act() advances that page's
 * animation, and changeTraining() shows its caption and its Back/Next buttons. defaultTraining()
 * resets the timers, flags, hand positions and screenshot that act() and draw() share. The Next,
 * Back and Close buttons and taps on the dim backdrop change the page or hide the panel, and
 * hiding always returns the panel to page 1.
 */
package com.garvovio.color.free.pixelart.Actors.Game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.GameScreen;

public class TrainingGroup extends Group {

    private final MainClass game;
    private final Image bg;
    private final TextureRegion regionPixel;
    private final TextureRegion regionPhone;
    private final Vector2 posHand1;
    private final Vector2 posHand2;
    private final TextButton labelNext, labelBack;
    private final Label labelTrain_1;
    private TextureRegion regionScreenShot, regionHand1, regionHand2;
    /**
     * Current page, kept within 1..5 by the Next and Back handlers.
     */
    private int training = 1;
    /**
     * Number of steps taken on pages 2 and 3; it sets the width of the progress bar and the hand's
     * next target.
     */
    private int intClick = 0;
    /**
     * Seconds spent in the current phase; defaultTraining clears it, and so does each completed
     * step.
     */
    private float time;
    /**
     * Page 1 timeline in seconds, set by defaultTraining(1): press at t1, spread until t2, loop
     * after t3.
     */
    private float t1, t2, t3;
    /**
     * Point that updateMove steers posHand2 toward.
     */
    private float xT = 0, yT = 0;
    /**
     * Width of the brown bar painted by draw; 0 hides it, and each step adds 37.
     */
    private float wColorPixel = 0;
    /**
     * One-shot guards so that each timed change in act fires only once per loop; their meaning
     * differs per page.
     */
    private boolean f1 = false, f2 = false, f3 = false;
    /**
     * True while the hand is pressed and holding; act only moves the hand while this is false.
     */
    private boolean click = false;

    public TrainingGroup(final MainClass game, final GameScreen screen) {
        this.game = game;
        float panelWidth = MainClass.wVirtualSize;
        // The panel width is the virtual width capped at 900: 1200 gives 900, 700 stays 700.
        if (!(panelWidth < 900)) {
            panelWidth = 900;
        }
        setSize(panelWidth, 1300);
        // Centres the panel on (960, 960); draw uses 960 as the phone's horizontal centre too.
        setPosition(960 - getWidth() / 2f, 960 - getHeight() / 2f);

        bg = new Image(game.getRegion("Pixel"));
        bg.setColor(0, 0, 0, 0.5f);
        bg.setSize(MainClass.width, MainClass.height);
        // The backdrop covers the whole screen and is centred on the panel; tapping it hides the
        // panel, which also resets it to page 1.
        bg.setPosition(getWidth() / 2f - bg.getWidth() / 2f, getHeight() / 2f - bg.getHeight() / 2f);
        bg.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                setVisible(false);
            }
        });
        addActor(bg);


        Actor bgLabelTrain_1 = new Image(new NinePatch(game.getRegion("Button03"), 25, 25, 25, 25));
        bgLabelTrain_1.setSize(getWidth(), getHeight());
        // This image lies above the backdrop, so a tap inside the panel hits it rather than the
        // backdrop and does not close the panel.
        bgLabelTrain_1.addListener(new ActorGestureListener());
        addActor(bgLabelTrain_1);

        regionPixel = game.getRegion("Pixel");
        regionScreenShot = game.getRegion("T1");
        regionPhone = game.getRegion("Phone");
        posHand1 = new Vector2();
        posHand2 = new Vector2();

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.pressedOffsetY = -5;
        style.font = game.manager.getFont(0);
        style.fontColor = new Color(0.3f, 0.3f, 0.3f, 1);
        style.downFontColor = new Color(73f / 255f, 224f / 255f, 63f / 255f, 1);

        labelNext = new TextButton(game.manager.getText("Next"), style);
        labelNext.setHeight(100);
        // The button's width comes from its text, so it is placed 30 units in from the right edge.
        labelNext.setPosition(getWidth() - 30 - labelNext.getWidth(), 0);
        labelNext.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // On page 3, Next ends the tutorial: it slides editToolsMenu in from the left edge
                // x0 to the centre over 0.5 s with a swingOut overshoot, then hides this panel.
                if (training == 3) {
                    screen.editToolsMenu.setX(MainClass.x0 - screen.editToolsMenu.getWidth());
                    screen.editToolsMenu.setVisible(true);
                    screen.editToolsMenu.addAction(Actions.moveTo(960 - screen.editToolsMenu.getWidth() / 2f, screen.editToolsMenu.getY(), 0.5f, Interpolation.swingOut));
                    setVisible(false);
                    return;
                }
                training++;
                if (training > 5)
                    training = 5;
                changeTraining(training);
            }
        });

        labelBack = new TextButton(game.manager.getText("Back"), style);
        labelBack.setHeight(100);
        labelBack.setPosition(30, 0);
        labelBack.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                training--;
                if (training < 1)
                    training = 1;
                changeTraining(training);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        Actor labelClose = new TextButton(game.manager.getText("Close"), style);
        labelClose.setHeight(100);
        labelClose.setPosition(getWidth() / 2f - labelClose.getWidth() / 2f, 0);
        labelClose.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // Close resets to page 1 and hides the panel; hiding performs the same reset
                // again.
                training = 1;
                changeTraining(training);
                setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        labelTrain_1 = new Label("", MainClass.labelStyleBlack);
        labelTrain_1.setWrap(true);
        labelTrain_1.setAlignment(Align.center);
        labelTrain_1.setSize(getWidth() * 0.95f, 226);
        labelTrain_1.setPosition(getWidth() / 2f - labelTrain_1.getWidth() / 2f, getHeight() - labelTrain_1.getHeight());
        // The caption ignores touches, so taps on it fall through to the panel background.
        labelTrain_1.setTouchable(Touchable.disabled);

        addActor(labelNext);
        addActor(labelBack);
        addActor(labelTrain_1);
        addActor(labelClose);

        // Sets up page 1 so the hand and screenshot regions are non-null before the first draw.
        changeTraining(1);
    }

    /**
     * Gives both hands the same region: "HandActive" when pressed, "Hand" otherwise.
     */
    private void changeHand(boolean act) {
        String suffix = "";
        if (act)
            suffix = "Active";
        regionHand2 = game.getRegion("Hand" + suffix);
        regionHand1 = game.getRegion("Hand" + suffix);
    }

    /**
     * Moves posHand2 5 units per frame on each axis toward (xT, yT) and snaps to the target inside
     * a ±3 window; because a 5-unit step cannot jump that 6-unit window, the hand always lands.
     * Example: x 990, target 1003 gives 995, then 1000, then the snap to 1003. When both axes
     * arrive, pages 2 and 3 press the hand and set click.
     */
    private void updateMove() {
        boolean arrivedX, arrivedY;
        arrivedX = false;
        arrivedY = false;
        if (posHand2.x >= xT - 3 && posHand2.x <= xT + 3) {
            posHand2.x = xT;
            arrivedX = true;
        } else {
            if (posHand2.x - 3 < xT)
                posHand2.x += 5;
            else
                posHand2.x -= 5;
        }
        if (posHand2.y >= yT - 3 && posHand2.y <= yT + 3) {
            posHand2.y = yT;
            arrivedY = true;
        } else {
            if (posHand2.y - 3 < yT)
                posHand2.y += 5;
            else
                posHand2.y -= 5;
        }
        if (arrivedX && arrivedY)
            switch (training) {
                case 2:
                    f1 = false;
                    click = true;
                    changeHand(true);
                    break;
                case 3:
                    time = 0;
                    changeHand(true);
                    click = true;
                    intClick++;
                    break;
            }
    }

    /**
     * A hidden panel skips super.act, so the backdrop fade and every animation pause.
     */
    public void act(float delta) {
        if (!isVisible())
            return;
        super.act(delta);
        switch (training) {
            // Pinch demo: at 0.5 s the hands press, they move apart 5 units per frame until 0.9 s,
            // the screenshot switches to T2 halfway at 0.7 s, the hands release, and after 1.7 s
            // the loop restarts.
            case 1:
                time += delta;
                if (time >= t1 && !f1) {
                    changeHand(true);
                    f1 = true;
                }
                if (time > t1 && time < t2) {
                    posHand1.x -= 5;
                    posHand2.x += 5;
                }
                if (time > t1 + (t2 - t1) / 2f && !f3) {
                    f3 = true;
                    regionScreenShot = game.getRegion("T2");
                }
                if (time > t2 && !f2) {
                    changeHand(false);
                    f2 = true;
                }
                if (time > t3) {
                    defaultTraining(1);
                }
                break;
            // Tap demo: the hand first reaches (1003, 342), showing T3 once on that arrival. Each
            // press lasts 0.1 s, then the hand releases, the bar grows and the hand targets the
            // next 37-unit cell at y 477: with intClick 2 the bar is 74 and xT = 960 + 74 - 170 =
            // 864. Arrival after the fifth press restarts the page.
            case 2:
                if (click) {
                    time += delta;
                    if (intClick == 0 && !f1) {
                        f1 = true;
                        regionScreenShot = game.getRegion("T3");
                    }
                    if (intClick == 5 && !f2) {
                        f2 = true;
                        defaultTraining(2);
                    }
                    if (time > 0.1) {
                        time = 0;
                        click = false;
                        changeHand(false);
                        wColorPixel = intClick * 37;
                        xT = 960 + intClick * 37 - 170;
                        yT = 477;
                        intClick++;
                    }
                }
                if (!click)
                    updateMove();
                break;
            // Drag demo: after the first tap the hand moves to 790, holds 0.5 s, then stays
            // pressed while each arrival raises intClick, so the bar follows the hand 37 units at
            // a time; the page restarts at intClick 12, when the bar is 11 × 37 = 407 wide.
            case 3:
                if (intClick == 1) {
                    if (time == 0)
                        regionScreenShot = game.getRegion("T3");
                    time += delta;
                    if (time > 0.1f) {
                        click = false;
                        changeHand(false);
                        time = 0;
                        xT = 790;
                        yT = 477;
                    }
                }
                if (intClick == 2) {
                    if (time == 0)
                        wColorPixel = (intClick - 1) * 37;
                    time += delta;
                    if (time > 0.5f) {
                        click = false;
                        xT = 960 + (intClick - 1) * 37 - 170;
                    }
                }
                if (intClick > 2) {
                    wColorPixel = (intClick - 1) * 37;
                    xT = 960 + (intClick - 1) * 37 - 170;
                    click = false;
                    if (intClick == 12)
                        defaultTraining(3);
                }
                if (!click)
                    updateMove();
                break;
        }
    }

    /**
     * Resets the page's animation, hides Back on page 1 and Next on page 5, and loads the caption
     * under key "T" + page.
     */
    void changeTraining(int training) {
        defaultTraining(training);
        labelBack.setVisible(true);
        labelNext.setVisible(true);
        if (training == 1) {
            labelBack.setVisible(false);
        }
        if (training == 5) {
            labelNext.setVisible(false);
        }
        labelTrain_1.setText(game.manager.getText("T" + training));
    }

    /**
     * Clears the shared animation state; only pages 1 to 3 also get hand positions and a
     * screenshot.
     */
    void defaultTraining(int training) {
        f1 = false;
        f2 = false;
        f3 = false;
        wColorPixel = 0;
        time = 0;
        switch (training) {
            case 1:
                t1 = 0.5f;
                t2 = 0.9f;
                t3 = 1.7f;
                changeHand(false);
                // Reads the hand width, so changeHand must run first; the left hand's right edge
                // sits at 910 and the right hand starts at 1010.
                posHand1.set(910 - regionHand1.getRegionWidth(), 686);
                posHand2.set(1010, 686);
                regionScreenShot = game.getRegion("T1");
                break;
            case 2:
                intClick = 0;
                click = false;
                xT = 1003;
                yT = 342;
                changeHand(false);
                // The left hand is parked at the top edge, at (0, height), where it is not used by
                // this page.
                posHand1.set(0, MainClass.height);
                posHand2.set(MainClass.x0 + 648, 326);
                regionScreenShot = game.getRegion("T2");
                break;
            case 3:
                click = false;
                intClick = 0;
                xT = 1003;
                yT = 342;
                changeHand(false);
                posHand1.set(0, MainClass.height);
                posHand2.set(MainClass.x0 + 648, 326);
                regionScreenShot = game.getRegion("T2");
                break;
        }
    }

    public void draw(Batch batch, float parentAlpha) {
        // The children draw first, so the phone, bar and hands appear on top of the panel and its
        // buttons.
        super.draw(batch, parentAlpha);
        batch.draw(regionPhone, 960 - 236.5f, 463, 473, 906);
        batch.draw(regionScreenShot, 960 - 201.5f, 463 + 85, 403, 715);
        // The bar starts at x 790, the same 960 - 170 used for xT, so its right edge tracks the
        // hand; the colour is reset to white afterwards so the hands are not tinted.
        batch.setColor(134f / 255f, 70f / 255f, 2f / 255f, 1);
        batch.draw(regionPixel, 960 - 170f, 600f + 101f, wColorPixel, 37f);
        batch.setColor(1, 1, 1, 1);
        if (regionHand1 != null)
            batch.draw(regionHand1, posHand1.x, posHand1.y, regionHand1.getRegionWidth() / 2f, regionHand1.getRegionHeight() / 2f, regionHand1.getRegionWidth(), regionHand1.getRegionHeight(), -1, 1, 0);
        if (regionHand2 != null)
            batch.draw(regionHand2, posHand2.x, posHand2.y);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Showing fades the backdrop from alpha 0 to 0.5 over 0.5 s; hiding resets the tutorial to
        // page 1.
        if (visible) {
            bg.getColor().a = 0;
            bg.setVisible(true);
            bg.addAction(Actions.alpha(0.5f, 0.5f));
        } else {
            training = 1;
            changeTraining(training);
            bg.setVisible(false);
        }
    }
}
