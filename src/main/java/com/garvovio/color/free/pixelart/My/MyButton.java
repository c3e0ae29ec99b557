package com.garvovio.color.free.pixelart.My;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * A button made of an optional normal image (imageDown), an optional active image shown instead
 * of it while active, and an optional label. It shrinks slightly while pressed.
 */
public class MyButton extends Group {
    public Image imageDown;
    // When true, setActive dims the label of an inactive button.
    public boolean labelActive = true;
    private Image imageActive;
    private Label label;
    private boolean active;

    public MyButton(float width, float height) {
        setSize(width, height);
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                setOrigin(Align.center);
                setScale(0.95f);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                setScale(1);
            }
        });
    }

    public MyButton(TextureRegion region) {
        this(region.getRegionWidth(), region.getRegionHeight());
        imageDown = new Image(region);
        addActor(imageDown);
    }

    /**
     * The image keeps its natural size, centred on the button.
     */
    public MyButton(TextureRegion region, float width, float height) {
        this(new Image(region), width, height);
    }

    /**
     * A zero width or height takes the image's current one. The image keeps its size, centred.
     */
    public MyButton(Image image, float width, float height) {
        this(width == 0 ? image.getWidth() : width, height == 0 ? image.getHeight() : height);
        imageDown = image;
        image.setPosition(getWidth() / 2 - image.getWidth() / 2, getHeight() / 2 - image.getHeight() / 2);
        addActor(image);
    }

    /**
     * The background image is stretched to the button and the label is centred over it. A zero
     * height takes the image's height.
     */
    public MyButton(Image image, Label label, float width, float height) {
        this(width, height == 0 ? image.getHeight() : height);
        imageDown = image;
        image.setBounds(0, 0, getWidth(), getHeight());
        addActor(image);
        this.label = label;
        label.setAlignment(Align.center);
        label.setBounds(0, 0, getWidth(), getHeight());
        addActor(label);
    }

    public MyButton(Label label) {
        this(label.getWidth(), label.getHeight());
        this.label = label;
        label.setPosition(0, 0);
        addActor(label);
    }

    public void setActive(boolean active) {
        this.active = active;
        updateImages();
        if (labelActive && label != null)
            label.getColor().a = active ? 1 : 0.5f;
    }

    public boolean isActive() {
        return active;
    }

    private void updateImages() {
        if (imageActive == null) return;
        imageActive.setVisible(active);
        if (imageDown != null) imageDown.setVisible(!active);
    }

    /**
     * The image stays where the caller put it and is drawn just above imageDown.
     */
    public void addImageActive(Image image) {
        imageActive = image;
        if (imageDown != null && imageDown.getParent() == this)
            addActorAfter(imageDown, image);
        else
            addActor(image);
        updateImages();
    }

    public void addImageActive(Image image, boolean center) {
        if (center)
            image.setPosition(getWidth() / 2 - image.getWidth() / 2, getHeight() / 2 - image.getHeight() / 2);
        addImageActive(image);
    }

    public void addImageDown(Image image) {
        imageDown = image;
        addActor(image);
        updateImages();
    }

    public void addLabel(Label label) {
        this.label = label;
        addActor(label);
    }

    public Label getLabel() {
        return label;
    }

    public void setText(String text) {
        if (label != null) label.setText(text);
    }

    public void moveByAllImages(float x, float y) {
        if (imageDown != null) imageDown.moveBy(x, y);
        if (imageActive != null) imageActive.moveBy(x, y);
    }

    public void fullSizeImages() {
        if (imageDown != null) imageDown.setBounds(0, 0, getWidth(), getHeight());
        if (imageActive != null) imageActive.setBounds(0, 0, getWidth(), getHeight());
    }

    public void fullSizeAll() {
        fullSizeImages();
        if (label != null) label.setBounds(0, 0, getWidth(), getHeight());
    }
}
