/*
 * Shows a message panel with a text label and up to two buttons, and queues further requests until
 * the current one closes. showPopUp fills the text, lays out the buttons and plays a pop-in scale
 * animation. A button tap runs its stored callback and then hides the panel. Hiding goes through
 * the overridden setVisible, which runs the oldest queued request, so pending popups appear one
 * after another in the order they were asked for.
 */
package com.garvovio.color.free.pixelart.My;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.L;

//=========================================== Красивалка для показа маленьких диалоговых окон
public class MyPopUp extends Group {
    /**
     * Optional backdrop set by createBg; when present, it is faded in each time a popup opens.
     */
    private Image bg;
    /**
     * Callbacks of the current popup, replaced on every showPopUp, so a queued popup never runs
     * the previous popup's actions.
     */
    private Runnable onTap1, onTap2;
    private final Label labelText;
    private final MyButton button1, button2;
    /**
     * Deferred showPopUp calls made while the panel was visible; the head is run each time the
     * panel is hidden.
     */
    private final Array<Runnable> taskQueue = new Array<>();
    /**
     * Width of button1 at construction, restored on both buttons before each layout because
     * showPopUp narrows them to match each other.
     */
    private float wButton;

    public MyPopUp(Image ninePatchImage, Label label, MyButton textButton1, MyButton button2) {
        this.button1 = textButton1;
        this.button2 = button2;
        this.labelText = label;
        setSize(ninePatchImage.getWidth(), ninePatchImage.getHeight());
        addListener(new ActorGestureListener());
        // The scale animation in showPopUp pivots on this center origin, so the panel grows from
        // its middle.
        setOrigin(Align.center);
        setVisible(false);
        addActor(ninePatchImage);

        label.setAlignment(Align.center);
        label.setWrap(true);
        label.setSize(getWidth() * 0.9f, getHeight() * 0.9f);
        label.setPosition(getWidth() / 2 - label.getWidth() / 2,
                getHeight() / 2 - label.getHeight() / 2);
        addActor(label);

        if (button1 != null) {
            wButton = button1.getWidth();
            button1.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    // The callback runs while the panel is still visible, so a showPopUp made from
                    // inside it is queued and then shown by the setVisible(false) below.
                    if (onTap1 != null) onTap1.run();
                    setVisible(false);
                }
            });
            addActor(button1);
        }

        if (button2 != null) {
            button2.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    if (onTap2 != null) onTap2.run();
                    setVisible(false);
                }
            });
            addActor(button2);
        }
    }

    /**
     * Centers the backdrop on the panel and drops it to z-index 0 so it draws behind the panel
     * image, label and buttons.
     */
    public void createBg(Image bg) {
        this.bg = bg;
        this.bg.setPosition(getWidth() / 2 - this.bg.getWidth() / 2,
                getHeight() / 2 - this.bg.getHeight() / 2);
        this.addActor(this.bg);
        this.bg.setZIndex(0);
    }
    public MyButton getButton_1() {
        return button1;
    }
    public MyButton getButton_2() {
        return button2;
    }
    public void setButtonsY(float y) {
        if (button1 != null) button1.setY(y);
        if (button2 != null) button2.setY(y);

    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The head runs before it is removed; the queued lambda calls showPopUp on a panel that is
        // now hidden, which shows it directly instead of queuing it again.
        if (!visible && taskQueue.size > 0) {
            taskQueue.get(0).run(); //Если была очередь - показываем следующий
            taskQueue.removeIndex(0);
        }
    }

    public void showPopUp(String text, String text1, Runnable onTap1, String text2, Runnable onTap2) {
        if (isVisible()) {
            L.ILog("PopUp is busy. Add to taskQueue.");
            // The arguments are captured so the request replays unchanged once the current popup
            // closes.
            taskQueue.add(() -> showPopUp(text, text1, onTap1, text2, onTap2));
            return;
        }
        setVisible(true);

        this.onTap1 = onTap1;
        this.onTap2 = onTap2;
        labelText.setText(text);
        int buttonAmount = 0;
        if (button1 != null) {
            if (text1 != null) {
                button1.setWidth(wButton);
                button1.setText(text1);
                button1.setVisible(true);
                buttonAmount++;
            } else button1.setVisible(false);
        }
        // button2 is only laid out when button1 exists too; with button1 null, buttonAmount stays
        // 0 and neither button is positioned.
        if (button2 != null && button1 != null) {
            if (text2 != null) {
                button2.setWidth(wButton);
                button2.setText(text2);
                button2.setVisible(true);
                buttonAmount++;

                // The wider of the two shown buttons is cut to the narrower one's width so the
                // pair match.
                if (button1.getWidth() > button2.getWidth()) {
                    button1.setWidth(button2.getWidth());
                } else button2.setWidth(button1.getWidth());
            } else button2.setVisible(false);
        }
        // A single counted button is centered; for example, a panel 600 wide and a button 200 wide
        // give x = 200.
        if (buttonAmount == 1) {
            MyButton button = button1.isVisible() ? button1 : button2;
            button.setX(getWidth() / 2 - button.getWidth() / 2);
        }
        if (buttonAmount == 2) {
            // Two buttons are centered on the quarter and three-quarter marks: a panel 800 wide
            // with buttons 240 wide gives x = 80 and x = 480.
            button1.setX(getWidth() / 4 - button1.getWidth() / 2);
            button2.setX(getWidth() / 4 * 3 - button2.getWidth() / 2);
        }

        // Jumps to 20% scale, then swings back to full size over 0.35 s.
        addAction(Actions.sequence(Actions.scaleTo(0.2f, 0.2f), Actions.scaleTo(1, 1,
                0.35f, Interpolation.swingOut)));
        if (bg != null) {
            // Alpha is reset to 0 before fading to half opacity over 0.5 s, so each open restarts
            // the fade.
            bg.getColor().a = 0;
            bg.addAction(Actions.sequence(Actions.alpha(0.5f, 0.5f)));
        }
    }
}
