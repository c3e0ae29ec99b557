/*
 * Scrolls a group of child actors along one axis inside a window running from posMin to posMax in
 * the parent's coordinates. Drags move the group directly through the gesture listener, and a
 * fling sets vMove, which act turns into per-frame steps that deltaV slows to zero. While checkPos
 * is set, act calls checkPosition, which moves the group back by speed per frame until the content
 * covers the window or, when shorter than it, rests against one end. reposition lays the children
 * out in a grid and sizes the group along the axis, and the setX/setY overrides keep an optional
 * Slider in step as a percentage.
 */
package com.garvovio.color.free.pixelart.My;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;

public class MyGroupMoved extends Group {

    public enum MOVE_TYPE {X_MOVE, Y_MOVE}

    /**
     * Window bounds along the move axis; posMax - posMin is the visible length that the group's
     * own length is compared with.
     */
    private float posMax, posMin;
    private float vMove = 0;
    private Slider slider;
    /**
     * speed is the spring-back step in pixels per checkPosition call; slowSpeed scales how fast
     * deltaV brakes a fling.
     */
    private float speed, slowSpeed;
    /**
     * checkPos requests a bounds check on the next act; upTarget makes content shorter than the
     * window rest at the top instead of the bottom; revers lays children out last to first.
     */
    private boolean checkPos, upTarget, revers;
    private final MOVE_TYPE moveType;


    public MyGroupMoved(MOVE_TYPE moveType, Vector2 pos, Vector2 size) {
        this.moveType = moveType;
        setSlowSpeed(500);
        setSpeed(80);
        setup(pos, size);

        addListener(new ActorGestureListener() {

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                switch (moveType) {
                    case Y_MOVE:
                        // When the window is longer than the content there is nothing to scroll,
                        // so the fling is ignored.
                        if (posMax - posMin > getHeight()) return;
                        vMove = velocityY;
                        break;
                    case X_MOVE:
                        if (posMax - posMin > getWidth()) return;
                        vMove = velocityX;
                        break;
                }
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                float icJumpX = 8; // Сколько раз уменьшать шаг, при превышении предела положения
                float icJumpY = 8; // Сколько раз уменьшать шаг, при превышении предела положения
                switch (moveType) {
                    case Y_MOVE:
                        float newY;
                        // Content shorter than the window only follows the finger at one eighth,
                        // so it can be nudged but springs back on release.
                        if (getHeight() < posMax - posMin)
                            newY = getY() + deltaY / icJumpY;
                        else {
                            newY = getY() + deltaY;
                            // Dragging further away from a window edge the content has already
                            // left is slowed the same way, giving resistance past the ends.
                            if (getY() + getHeight() < posMax && deltaY < 0)
                                newY = getY() + deltaY / icJumpY;  // Если двигаем вниз, то слишком не продвигаемся.
                            if (getY() > posMin && deltaY > 0)
                                newY = getY() + deltaY / icJumpY; // Если двигаем вверх, то слишком не продвигаемся.
                        }
                        setY(newY);
                        break;
                    case X_MOVE:
                        float newX;
                        if (getWidth() < posMax - posMin)
                            newX = getX() + deltaX / icJumpX;
                        else {
                            newX = getX() + deltaX;
                            if (getX() > posMin && deltaX > 0)
                                newX = getX() + deltaX / icJumpX; // Если двигаем вправо, то слишком не продвигаемся.
                            if (getX() < posMax - getWidth() && deltaX < 0)
                                newX = getX() + deltaX / icJumpX;  // Если двигаем влево, то слишком не продвигаемся.
                        }
                        setX(newX);
                        break;
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A new touch stops any fling and holds off the spring-back while the finger is
                // down.
                checkPos = false;
                vMove = 0;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Release arms checkPosition so content dragged past an edge returns on the
                // following frames.
                checkPos = true;
            }
        });


    }

    /**
     * Brakes a velocity toward zero by a step tied to slowSpeed, without crossing zero. With
     * slowSpeed 500: v = 1000 loses 60 and then 40, giving 900; v = 200 loses 20, giving 180; v =
     * 10 would go to -10 and is clamped to 0. Negative velocities are mirrored.
     */
    private float deltaV(float v) {
        float dV = 0;
        if (v > 0) {
            if (v > slowSpeed)
                v -= slowSpeed * 0.12f;
            if (v > 0.6f * slowSpeed)
                dV = slowSpeed * 0.08f;
            else
                dV = slowSpeed * 0.04f;
            v -= dV;
            if (v < 0) v = 0;
        }
        if (v < 0) {
            if (v < -slowSpeed)
                v += slowSpeed * 0.12f;
            if (v < -0.6f * slowSpeed)
                dV = slowSpeed * 0.08f;
            else
                dV = slowSpeed * 0.04f;
            v += dV;
            if (v > 0) v = 0;
        }
        return v;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        if (vMove != 0) {                    // Двигаем, если есть vMove

            vMove = deltaV(vMove);              // расчитываем vMove в зависимости от остатка
            switch (moveType) {
                case Y_MOVE:
                    // Moves by one sixtieth of the velocity per act, independent of delta, and
                    // each step arms a bounds check.
                    setY(getY() + vMove / 60);
                    break;
                case X_MOVE:
                    setX(getX() + vMove / 60);
                    break;
            }
            checkPos = true;
        }
        if (checkPos) checkPosition();   // Проверка верности позиции.
    }


    /**
     * Clears checkPos and sets it again only while the group is still moving toward its allowed
     * place, so act keeps calling this until it settles. Any correction also zeroes vMove, so a
     * fling ends at the edge.
     */
    public void checkPosition() {
        checkPos = false;
        switch (moveType) {
            case Y_MOVE:
                // Content shorter than the window is pushed toward posMax (upTarget) or posMin and
                // clamped there.
                if (getHeight() < posMax - posMin) {
                    if (upTarget) {
                        setY(getY() + speed);
                        if (getY() + getHeight() > posMax) setY(posMax - getHeight());
                        else checkPos = true;
                    } else {
                        setY(getY() - speed);
                        if (getY() < posMin) setY(posMin);
                        else checkPos = true;
                    }
                    vMove = 0;
                } else { // Проверка, что скролл не дальще границ

                    // Taller content must cover the window: its bottom may not rise above posMin
                    // and its top may not drop below posMax.
                    if (getY() > posMin) {
                        vMove = 0;
                        setY(getY() - speed);
                        if (getY() < posMin) setY(posMin);
                        else checkPos = true;
                    }

                    if (getY() + getHeight() < posMax) {
                        vMove = 0;
                        setY(getY() + speed);
                        if (getY() + getHeight() > posMax) setY(posMax - getHeight());
                        else checkPos = true;
                    }
                }
                break;
            case X_MOVE:
                // Along X the left edge never stays right of posMin; narrower content is then held
                // at posMin, and wider content must reach posMax with its right edge.
                if (getX() > posMin) {
                    vMove = 0;
                    setX(getX() - speed);
                    if (getX() < posMin) setX(posMin);
                    else checkPos = true;
                }
                if (getWidth() < posMax - posMin) {
                    if (getX() < posMin) {
                        vMove = 0;
                        setX(getX() + speed);
                        if (getX() > posMin) setX(posMin);
                        else checkPos = true;
                    }
                } else { // Проверка, что скролл не дальще границ

                    if (getX() < posMax - getWidth()) {
                        vMove = 0;
                        setX(getX() + speed);
                        if (getX() > posMax - getWidth()) setX(posMax - getWidth());
                        else checkPos = true;
                    }
                }
                break;
        }
    }

    public float getPosMax() {
        return posMax;
    }

    public float getPosMin() {
        return posMin;
    }

    /**
     * Places the visible children round-robin into itemsWidth columns (Y_MOVE) or rows (X_MOVE).
     * The last child's size stands for every cell, and the group's length along the axis is set to
     * fit. Does nothing for an empty group.
     */
    public void reposition(float middleGap, float edgePadding, int itemsWidth) {
        if (getChildren().size == 0) return;
        float w, h, contentSize = 0;


        switch (moveType) {
            case Y_MOVE:
                w = getWidth();
                // Spare width per column, split half on each side; width 300, child width 80 and 3
                // columns give 20, so the columns start at x 10, 110 and 210.
                w = (w - getChildren().peek().getWidth() * itemsWidth) / itemsWidth;

                if (itemsWidth == 1)
                    for (Actor child : getChildren())
                        contentSize += child.getHeight() + edgePadding;
                else {
                    h = getChildren().peek().getHeight();
                    // Height is rows * (h + edgePadding) + edgePadding; for example, 7 children in
                    // 3 columns make 3 rows.
                    contentSize = (float) Math.ceil((double) getChildren().size / itemsWidth) * (h + edgePadding) + edgePadding;
                }
                setSize(getWidth(), contentSize);
                // Each column fills downward from the group's top, and invisible children neither
                // take a slot nor advance the column.
                float[] columnTop = new float[itemsWidth];
                Arrays.fill(columnTop, getHeight());

                int column = 0;
                for (int i = 0; i < getChildren().size; i++) {
                    Actor actor;
                    if (revers)
                        actor = getChild(getChildren().size - 1 - i);
                    else
                        actor = getChild(i);
                    if (actor.isVisible()) {
                        float parentX = w / 2 + column * (actor.getWidth() + w);
                        float parentY = columnTop[column] - actor.getHeight();
                        parentY = parentY - edgePadding / 2;
                        actor.setPosition(parentX, parentY);
                        // The next child in this column sits below this one, edgePadding away.
                        columnTop[column] = actor.getY() - edgePadding / 2;
                        actor.setOrigin(Align.center);
                        column++;
                        if (column == itemsWidth) column = 0;
                    }
                }
                // Aligns the content's top with the top of the window before checkPosition
                // corrects the bounds.
                setY(getPosMax() - getHeight());
                break;
            case X_MOVE:
                h = getHeight();
                // Spare height per row, the same way as the column gap above; rows stack upward
                // from y = h / 2.
                h = (h - getChildren().peek().getHeight() * itemsWidth) / itemsWidth;

                contentSize = 0;
                float[] rowEnd = new float[itemsWidth];
                int row = 0;
                for (int i = 0; i < getChildren().size; i++) {
                    Actor actor = getChild(i);
                    if (actor.isVisible()) {
                        // Each row grows rightward by the child's width plus middleGap, and the
                        // group's width becomes the right end of the longest row plus middleGap /
                        // 2.
                        float parentX = rowEnd[row] + middleGap / 2;
                        float parentY = h / 2 + row * (actor.getHeight() + h);
                        actor.setPosition(parentX, parentY);
                        rowEnd[row] = actor.getX() + actor.getWidth() + middleGap / 2;
                        actor.setOrigin(Align.center);
                        row++;
                        if (row == itemsWidth) row = 0;
                        if (actor.getX() + actor.getWidth() + middleGap / 2 > contentSize)
                            contentSize = actor.getX() + actor.getWidth() + middleGap / 2;
                    }
                }
                setSize(contentSize, getHeight());
                break;
        }
        checkPosition();
    }


    public void setPosMin(float posMin) {
        this.posMin = posMin;
    }

    public void setRevers(boolean revers) {
        this.revers = revers;
    }

    public void setSlider(Slider slider) {
        this.slider = slider;
    }

    public void setSlowSpeed(float slowSpeed) {
        this.slowSpeed = slowSpeed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setUpTarget(boolean upTarget) {
        this.upTarget = upTarget;
    }

    /**
     * With a slider attached, re-applying the current position pushes it to the slider again; any
     * fling is stopped.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (slider != null)
            if (moveType == MOVE_TYPE.X_MOVE)
                setX(getX());
            else
                setY(getY());
        vMove = 0;
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        if (slider != null)
            slider.setValue((getPosMin() - getX()) * 100 / (getWidth() - (getPosMax() - getPosMin())));
    }

    public void setX_slider(float x) {
        // Inverse of the mapping in setX; with the same numbers, 50 gives x = -300.
        setX(getPosMin() - x * (getWidth() - (getPosMax() - getPosMin())) / 100);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        if (slider != null)
            slider.setValue((getPosMin() - getY()) * 100 / (getHeight() - (getPosMax() - getPosMin())));
    }

    public void setY_slider(float y) {
        setY(getPosMin() - y * (getHeight() - (getPosMax() - getPosMin())) / 100);
    }

    /**
     * Sets only the cross-axis size; the length along the move axis comes from reposition, and the
     * window starts at pos.
     */
    public void setup(Vector2 pos, Vector2 size) {
        setPosition(pos.x, pos.y);
        switch (moveType) {
            case Y_MOVE:
                setWidth(size.x);
                posMin = pos.y;
                posMax = posMin + size.y;
                break;
            case X_MOVE:
                setHeight(size.y);
                posMin = pos.x;
                posMax = posMin + size.x;
                break;
        }
    }

    /**
     * Fits as many columns (or rows for X_MOVE) as the group holds, at least one; width 300, child
     * width 80 and middleGap 20 give 3. It reads the last child, so the group must not be empty.
     */
    public void reposition(float middleGap, float edgePadding) {
        int itemsWidth = 1;
        switch (moveType) {
            case Y_MOVE:
                itemsWidth = (int) (getWidth() / (getChildren().peek().getWidth() + middleGap));
                if (itemsWidth < 1) itemsWidth = 1;
                break;
            case X_MOVE:
                itemsWidth = (int) (getHeight() / (getChildren().peek().getHeight() + edgePadding));
                if (itemsWidth < 1) itemsWidth = 1;
                break;
        }

        reposition(middleGap, edgePadding, itemsWidth);
    }
}
