/*
 * A full-screen overlay that shows one canvas's pictures as a strip the user can drag sideways. A
 * dimmed backdrop hides the overlay when it is touched. open(canvas) rebuilds the strip from the
 * canvas atlas, which must already be loaded in canvas.manager, and adds one CanvasPicture per
 * configured image. Each picture reads its progress from canvas.config.imagesComplete. A tap
 * either opens the ad menu and remembers the picture in activeCanvasPicture, or starts a
 * GameScreen. A later unlock() on that picture resets its progress to 0 and saves every canvas
 * value to local storage.
 */
package com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;

public class CanvasOpen extends Group {
    private final MainClass game;

    public final Group canvasImagesGroup;
    public CanvasPicture activeCanvasPicture;

    public CanvasOpen(MainClass game) {
        super();
        this.game = game;
        setSize(MainClass.width, MainClass.height);

        // The backdrop fills the whole overlay. It is added before canvasImagesGroup, so the strip
        // sits on top and takes touches over its own area. Only touches outside the strip reach
        // the backdrop and close the overlay.
        Actor blackWindow = new Image(game.getRegion("Pixel"));
        blackWindow.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                setVisible(false);
            }
        });
        blackWindow.setSize(getWidth(), getHeight());
        blackWindow.setColor(Color.BLACK);
        // setColor copies BLACK with alpha 1, so the 0.7 alpha has to be set afterwards on the
        // actor's own color.
        blackWindow.getColor().a = 0.7f;
        addActor(blackWindow);

        canvasImagesGroup = new Group();
        canvasImagesGroup.addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                canvasImagesGroup.moveBy(deltaX, 0);
                if (canvasImagesGroup.getX() > MainClass.x0) {
                    canvasImagesGroup.setX(MainClass.x0);
                }
                if (canvasImagesGroup.getX() + canvasImagesGroup.getWidth() < MainClass.x0 + MainClass.wVirtualSize) {
                    canvasImagesGroup.setX(MainClass.x0 + MainClass.wVirtualSize - canvasImagesGroup.getWidth());
                }
            }
        });
        addActor(canvasImagesGroup);
    }

    public void open(Canvas canvas) {
        // Each open rebuilds the strip. Clearing activeCanvasPicture stops a later reward from
        // unlocking a picture of the previously opened canvas.
        canvasImagesGroup.clearChildren();
        activeCanvasPicture = null;

        setVisible(true);

        TextureAtlas atlasCanvas = canvas.manager.get("pictures\\canvas\\" + canvas.getName() + "\\textureCanvas.atlas", TextureAtlas.class);

        Actor bg = new Image(atlasCanvas.findRegion("Bg"));
        canvasImagesGroup.addActor(bg);
        // setScale does not change getWidth, so the group size multiplies by 1.5 itself. For
        // example, an 800x600 background gives an 1200x900 group at y = 960 - 450 = 510,
        // vertically centred on 960.
        bg.setScale(1.5f);

        canvasImagesGroup.setSize(bg.getWidth() * 1.5f, bg.getHeight() * 1.5f);
        canvasImagesGroup.setPosition(MainClass.x0, 960f - canvasImagesGroup.getHeight() / 2f);

        // The pictures are added after the background, so they draw over it at positions scaled by
        // the same 1.5.
        for (int i = 0; i < canvas.config.images.size; i++) {
            final CanvasPicture actor = new CanvasPicture(canvas, i, 1.5f);
            canvasImagesGroup.addActor(actor);
        }
    }

    /**
     * This is an inner class, so it can use the outer game field and set activeCanvasPicture.
     */
    public class CanvasPicture extends Group {
        private Image lock;
        private Label labelComplete;
        private final Canvas canvas;
        private final int index;

        /**
         * Progress 100 means finished: only the picture is shown and there is no tap listener. Any
         * other value gives a frame, a percent label and the listener. A value of -1 for a non-VIP
         * user also shows an ad icon.
         */
        public CanvasPicture(final Canvas canvas, final int i, float scale) {
            L.Log("index=" + i + " zIndex=" + this.getZIndex());
            this.canvas = canvas;
            this.index = i;
            String dir = "pictures\\canvas\\" + canvas.getName();

            final TextureAtlas atlas = canvas.manager.get(dir + "\\textureCanvas.atlas", TextureAtlas.class);
            Actor cPic = new Image(atlas.findRegion(i + ""));
            cPic.setSize(cPic.getWidth() * scale, cPic.getHeight() * scale);
            cPic.setVisible(canvas.config.imagesComplete[i] == 100);
            addActor(cPic);

            setSize(cPic.getWidth(), cPic.getHeight());
            // Config coordinates are in unscaled atlas pixels, so they are scaled the same way as
            // the background.
            setPosition(canvas.config.images.get(i).x * scale, canvas.config.images.get(i).y * scale);

            if (canvas.config.imagesComplete[i] != 100) {
                Image frame = new Image(new NinePatch(game.getRegion("WhiteFrame"), 8, 8, 8, 8));
                frame.setColor(Color.WHITE);
                // The frame extends 5 pixels beyond the picture on every side.
                frame.setSize(cPic.getWidth() + 10, cPic.getHeight() + 10);
                frame.setPosition(cPic.getX() - 5, cPic.getY() - 5);
                frame.setVisible(canvas.config.imagesComplete[i] != 100);
                addActor(frame);

                // Negative progress, such as the locked value -1, is shown as "0%".
                labelComplete = new Label((canvas.config.imagesComplete[i] < 0 ? "0" : canvas.config.imagesComplete[i]) + "%", MainClass.labelStyleWhite);
                labelComplete.setSize(cPic.getWidth(), cPic.getHeight());
                labelComplete.setAlignment(Align.center);
                labelComplete.setPosition(cPic.getX(), cPic.getY());
                labelComplete.setVisible(canvas.config.imagesComplete[i] != 100);
                addActor(labelComplete);

                if (canvas.config.imagesComplete[i] == -1 && !MainClass.vip) {
                    lock = new Image(game.getRegion("AdIcon"));
                    lock.setSize(54, 76);

                    // The icon is centred in the picture. For a 150x150 picture it sits at (48,
                    // 37).
                    lock.setPosition(getWidth() / 2f - lock.getWidth() / 2f,
                            getHeight() / 2f - lock.getHeight() / 2f);
                    addActor(lock);
                    labelComplete.setVisible(false);
                }

                Actor actorArea = new Actor();
                actorArea.setSize(cPic.getWidth(), cPic.getHeight());
                actorArea.setPosition(cPic.getX(), cPic.getY());
                // The listener sits on the picture group itself, so it covers the picture's full
                // bounds.
                addListener(new ActorGestureListener() {
                    @Override
                    public void tap(InputEvent event, float x, float y, int count, int button) {
                        // The lock is checked again at tap time. After unlock() sets progress to
                        // 0, or once VIP becomes true, the same picture starts the game instead.
                        if (canvas.config.imagesComplete[i] == -1 && !MainClass.vip) {
                            game.manager.playSound("click");
                            // The picture is remembered so that whoever handles the ad result can
                            // call unlock() on it.
                            activeCanvasPicture = CanvasPicture.this;
                            game.adMenu.setVisible(true);
                            L.Log("showAdMenu");
                        } else {
                            L.Log("Start Game");
                            game.manager.playSound("startGame");
                            // This Picture reads its data from internal assets when the file
                            // exists there, and otherwise from local storage.
                            Picture picture = new Picture(game, i, false, 0) {
                                @Override
                                public FileHandle getFile() {
                                    String fileName = "pictures\\canvas\\" + canvas.getName() + "\\" + intPicture + ".1";
                                    if (Gdx.files.internal(fileName).exists()) {
                                        return Gdx.files.internal(fileName);
                                    } else {
                                        return Gdx.files.local(fileName);
                                    }
                                }

                                @Override
                                public String getFileDrawPath() {
                                    return "pictures/canvasDraw/" + canvas.getName() + "\\" + intPicture + ".txt";
                                }
                            };
                            game.setScreen(new GameScreen(game, picture, 111, canvas));
                            // The opened canvas name, the strip's current scroll offset and the
                            // picture index are recorded in static ModsLibraryScreen fields.
                            ModsLibraryScreen.activeCanvas = canvas.getName();
                            ModsLibraryScreen.activeCanvasPos = canvasImagesGroup.getX();
                            ModsLibraryScreen.activeImage = i;
                        }
                    }

                    @Override
                    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        // Pressing dims the frame and label to 0.7 alpha, and touchUp restores
                        // them to full opacity.
                        frame.getColor().a = 0.7f;
                        labelComplete.getColor().a = 0.7f;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        frame.getColor().a = 1f;
                        labelComplete.getColor().a = 1f;
                    }
                });

                addActor(actorArea);
            }
        }

        /**
         * Progress is rewritten as each value followed by ";". For example, [100, 0, -1] becomes
         * "100;0;0;" after unlocking index 2. The result overwrites the local save.txt for this
         * canvas.
         */
        public void unlock() {
            canvas.config.imagesComplete[index] = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (int v : canvas.config.imagesComplete) {
                stringBuilder.append(v).append(";");
            }
            Gdx.files.local("pictures\\canvasDraw\\" + canvas.getName() + "\\save.txt").writeString(stringBuilder.toString(), false);

            // lock and labelComplete stay null when the picture was not locked, or was already
            // finished, when it was built.
            if (lock != null)
                lock.setVisible(false);

            if (labelComplete != null) {
                labelComplete.setText(canvas.config.imagesComplete[index] + "%");
                labelComplete.setVisible(true);
            }
        }
    }
}
