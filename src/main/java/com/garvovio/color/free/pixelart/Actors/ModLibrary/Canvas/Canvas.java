/*
 * A library thumbnail for one canvas. It queues the canvas texture atlas on a shared AssetManager,
 * reads per-image progress from a local save file, and builds its images once loading completes.
 * act() polls the manager every frame and calls create() once. If ModsLibraryScreen marked this
 * canvas as active, act() then reopens it at the saved scroll position. Taps open the canvas
 * through the screen only after the atlas is loaded. dispose() must be called to unload the atlas.
 */
package com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;

public class Canvas extends Group {

    public final AssetManager manager;
    /**
     * 0 until create() has run, then 1, so the images are built only once.
     */
    private int state = 0;
    public final CanvasConfig config;
    public final Array<Image> imageArray = new Array<>();
    private final ModsLibraryScreen screen;

    public Canvas(final ModsLibraryScreen screen, AssetManager manager, String name, CanvasConfig config) {
        this.manager = manager;
        this.config = config;
        this.screen = screen;

        // Loading is asynchronous; the atlas is ready only after manager.update() reports
        // completion in act().
        manager.load("pictures\\canvas\\" + name + "\\textureCanvas.atlas", TextureAtlas.class);
        // One progress value per image. A value of 100 means the image is finished.
        config.imagesComplete = new int[config.images.size];
        String path = "pictures\\canvasDraw\\" + name + "\\save.txt";
        // Default progress used when no save exists or the save cannot be read. Only the first
        // images.size values are copied.
        int[] array = new int[]{0, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0};
        if (Gdx.files.local(path).exists()) {
            String[] str = Gdx.files.local(path).readString().split(";");
            // A bad number, or more saved entries than images, throws here. The whole array then
            // falls back to the defaults.
            try {
                for (int q = 0; q < str.length; q++) {
                    config.imagesComplete[q] = Integer.parseInt(str[q]);
                }
            } catch (Exception e) {
                System.arraycopy(array, 0, config.imagesComplete, 0, config.imagesComplete.length);
            }
        } else {
            System.arraycopy(array, 0, config.imagesComplete, 0, config.imagesComplete.length);
        }

        setName(name);
        setSize(954, 536);
        // Shrinks the thumbnail to 95% of the virtual width and keeps its aspect ratio. For
        // example, a virtual width of 900 gives 855 by about 480.4.
        if (getWidth() > MainClass.wVirtualSize * 0.95f)
            setSize(MainClass.wVirtualSize * 0.95f, getHeight() * MainClass.wVirtualSize * 0.95f / getWidth());

        addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // The check stops taps from opening a canvas whose images are not built yet.
                if (manager.isLoaded("pictures\\canvas\\" + getName() + "\\textureCanvas.atlas", TextureAtlas.class)) {
                    screen.canvasOpen.open(Canvas.this);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                screen.getGame().manager.playSound("click2");
                // Dims the thumbnail slightly while pressed; touchUp restores it.
                getColor().a = 0.9f;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                getColor().a = 1;
            }
        });
    }

    /**
     * Requires the atlas to be loaded. The regions are "Bg" plus one region per image, named by
     * its index.
     */
    private void create() {
        L.Log("Canvas create(): atlas.path=" + "pictures\\canvas\\" + getName() + "\\textureCanvas.atlas");
        String atlasPath = "pictures\\canvas\\" + getName() + "\\textureCanvas.atlas";

        Actor bg = new Image(manager.get(atlasPath, TextureAtlas.class).findRegion("Bg"));
        addActor(bg);

        // One scale maps the atlas art onto the thumbnail width. It is applied to both the sizes
        // and the configured positions of the images.
        float scale = getWidth() / bg.getWidth();
        bg.setScale(scale);
        int completed = 0;

        for (int index = 0; index < config.images.size; index++) {
            Image image = new Image(manager.get(atlasPath, TextureAtlas.class).findRegion(String.valueOf(index)));
            image.setScale(scale);
            image.setPosition(config.images.get(index).x * scale, config.images.get(index).y * scale);
            int progress = config.imagesComplete[index];
            if (progress == 100) completed++;
            // Only finished images are shown, and they are also counted for the "completed /
            // total" label.
            image.setVisible(progress == 100);
            addActor(image);
            imageArray.add(image);
        }

        Label label = new Label(completed + " / " + imageArray.size, MainClass.labelStyleWhite);
        label.setAlignment(Align.center);
        label.setFontScale(0.875f);
        label.setSize(getWidth(), label.getPrefHeight());
        label.setPosition(0, 10);
        addActor(label);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // update() returns true only when every asset queued on the shared manager is loaded, not
        // just this atlas.
        if (manager.update()) {
            if (state == 0) {
                create();
                state = 1;
                // A pending reopen is handled once. The static marker and position are cleared so
                // other canvases do not act on them.
                if (ModsLibraryScreen.activeCanvas != null && ModsLibraryScreen.activeCanvas.equals(this.getName())) {
                    screen.canvasGroup.setVisible(true);
                    screen.canvasOpen.open(this);
                    screen.canvasOpen.canvasImagesGroup.setX(ModsLibraryScreen.activeCanvasPos);
                    ModsLibraryScreen.activeCanvas = null;
                    ModsLibraryScreen.activeCanvasPos = 0;
                }
            }
        }
    }

    public void dispose() {
        L.Log("Canvas: dispose()");
        if (manager.isLoaded("pictures\\canvas\\" + getName() + "\\textureCanvas.atlas")) {
            L.Log("unload asset:" + "pictures\\canvas\\" + getName() + "\\textureCanvas.atlas");
            manager.unload("pictures\\canvas\\" + getName() + "\\textureCanvas.atlas");
        }
    }
}
