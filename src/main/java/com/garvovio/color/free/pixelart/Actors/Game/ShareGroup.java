/*
 * Shows a share panel over the game screen that either shares an existing temp file or records the
 * drawing animation into a GIF or MP4 and then shares it. A tap on a share button starts a
 * recording by setting gifRecord or videoRecord and restarting the end-of-drawing animation on the
 * GameScreen. The caller then drives capture by calling update each frame and ends it with
 * finishRecording. GIF frames are PNG screenshots read from the framebuffer into temp/gifImages,
 * while video frames are rebuilt from the cell colours and fed to a jcodec encoder at 24 fps.
 * Every hide goes through the overridden setVisible, which cancels any recording and brings the
 * buttons back.
 */
package com.garvovio.color.free.pixelart.Actors.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.GameScreen;

import java.io.IOException;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public class ShareGroup extends Group {
    private final GameScreen gameScreen;

    /**
     * The three share buttons in Image, Gif, Video order; they are hidden while recording and
     * shown again by cancelRecording.
     */
    private final Array<MyButton> buttonsShare = new Array<>();

    /**
     * Output files in the local temp directory; an existing file is shared straight away instead
     * of being recreated, so it is reused until deleteTempFiles removes the directory.
     */
    private final FileHandle imageFile;
    private final FileHandle gifFile;
    private final FileHandle videoFile;

    /**
     * Recording flags; a single tap sets at most one of them, and isRecord, the background touch
     * handler and update all branch on them.
     */
    public boolean gifRecord;
    public boolean videoRecord;

    /**
     * Public; reset to zero each time a recording starts.
     */
    public float processTime;
    /**
     * Index that names the GIF frame files frame0.png, frame1.png and so on; reset when a
     * recording starts.
     */
    private int intFrame = 0;
    /**
     * Accumulates delta scaled by 61; update captures a frame once it reaches 2.5.
     */
    private float frameTime;

    /**
     * Created only when a video recording starts; out is the channel the encoder writes to, closed
     * by cancelRecording, finishRecording or the failed-open path.
     */
    private AWTSequenceEncoder encoder;
    private FileChannelWrapper out;

    /**
     * Covers the panel background; it shows the recording text while recording and is hidden by
     * cancelRecording.
     */
    public final Label label;

    public ShareGroup(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
        // All three paths sit in the same temp directory that deleteTempFiles deletes.
        imageFile = new FileHandle(Gdx.files.getLocalStoragePath()+"/temp/GarvoVio2.png");
        gifFile = new FileHandle(Gdx.files.getLocalStoragePath()+"/temp/GarvoVio2.gif");
        videoFile = new FileHandle(Gdx.files.getLocalStoragePath()+"/temp/GarvoVio2.mp4");

        setSize(MainClass.width, MainClass.height);
        // Full-size catcher behind the panel: a touch outside the panel hides the group, but while
        // recording it shakes the group instead, so a recording cannot be dismissed this way.
        Actor backClose = new Actor();
        backClose.setSize(this.getWidth(), this.getHeight());
        backClose.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (gifRecord || videoRecord) {
                    // Snapping to 0,0 and clearing actions first keeps repeated taps from stacking
                    // shakes; the moves +20, -40, +40, -20 sum to zero, so the group ends where it
                    // started.
                    setPosition(0, 0);
                    clearActions();
                    ShareGroup.this.addAction(Actions.sequence(Actions.moveBy( 20, 0, 0.072f),
                            Actions.moveBy(-40, 0, 0.072f),Actions.moveBy( 40, 0, 0.072f),Actions.moveBy(-20, 0, 0.072f)));
                } else {
                    setVisible(false);
                }
                // Returning false leaves the touch unclaimed, so this listener gets no drag or
                // touchUp for it.
                return false;
            }
        });
        addActor(backClose);

        Actor background = new Image(new NinePatch(gameScreen.getGame().getRegion("Button0"), 50, 50, 50, 50));
        background.setSize(700, 200);
        // With a 700-wide panel the left edge is 960 - 350 = 610, which centres the panel on x =
        // 960.
        background.setPosition(960 - background.getWidth()/2, 62);
        addActor(background);

        Actor cancel = new MyButton(new Image(new NinePatch(gameScreen.getGame().getRegion("Button02"), 33, 33, 33, 33)),
                new Label(gameScreen.getGame().manager.getText("Cancel"), MainClass.labelStyleWhite), 240 , 80);

        // Centred horizontally on the panel and straddling its bottom edge: y = 62 - 80/2 = 22.
        cancel.setPosition(background.getX() + background.getWidth()/2 - cancel.getWidth()/2,
                background.getY() - cancel.getHeight()/2);

        cancel.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                gameScreen.getGame().manager.playSound("click");
            }

            public void tap(InputEvent event, float x, float y, int count, int button) {
                // The partial MP4 is deleted before cancelling; setVisible(false) below runs
                // cancelRecording a second time, which only resets the same flags and widgets.
                if (gifRecord || videoRecord) {
                    if (videoFile.exists()) videoFile.delete();
                    cancelRecording();
                }
                setVisible(false);
            }
        });

        addActor(cancel);

        label = new Label(gameScreen.getGame().manager.getText("Wait"), MainClass.labelStyleBlack);
        label.setSize(background.getWidth(), background.getHeight());
        label.setPosition(background.getX(), background.getY());
        // The label is text only and never takes a touch.
        label.setTouchable(Touchable.disabled);
        label.setAlignment(Align.center);
        addActor(label);

        final String[] shareTypes = new String[]{"Image", "Gif", "Video"};
        // Four equal gaps around three 150-wide buttons: (700 - 450) / 4 = 62.5, so the buttons
        // start at panel x + 62.5, + 275 and + 487.5.
        float margin = (background.getWidth() - 450)/4;
        for (int i = 0; i < 3; i++){
            MyButton buttonShare = new MyButton(gameScreen.getGame().getRegion(shareTypes[i]), 150, 107);
            buttonShare.fullSizeAll();
            // Vertically centred on the panel, then raised by 10.
            buttonShare.setPosition(background.getX() + margin + (150 + margin) * i,
                    background.getY() + background.getHeight()/2 - buttonShare.getHeight()/2 + 10);
            addActor(buttonShare);
            buttonsShare.add(buttonShare);

            // Copied into a final local so each listener keeps the index of its own iteration.
            final int num = i;
            buttonShare.addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    gameScreen.getGame().manager.playSound("click");
                }
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    // Image, and any type whose file already exists, end the tap with return;
                    // starting a GIF or video breaks out to the shared set-up below the switch.
                    switch (shareTypes[num]){
                        case "Image":
                            if (imageFile.exists()){
                                ShareGroup.this.gameScreen.getGame().helper.share(imageFile.path(), "image/png", "Share Image");
                            } else {
                                // The screenshot comes from the current framebuffer, and sharing
                                // follows only if the PNG was actually written.
                                saveScreenshot(imageFile);
                                if (imageFile.exists())
                                    ShareGroup.this.gameScreen.getGame().helper.share(imageFile.path(), "image/png", "Share Image");
                            }
                            setVisible(false);
                            return;
                        case "Gif":
                            if (gifFile.exists()){
                                ShareGroup.this.gameScreen.getGame().helper.share(gifFile.path(), "image/gif", "Share Gif");
                                setVisible(false);
                                return;
                            } else {
                                ShareGroup.this.gameScreen.startAnimEndDraw();
                                gifRecord = true;
                                break;
                            }
                        case "Video":
                            if (videoFile.exists()){
                                ShareGroup.this.gameScreen.getGame().helper.share(videoFile.path(), "video/mp4", "Share Video");
                                setVisible(false);
                                return;
                            }
                            try {
                                // The file channel can only be opened once the temp directory
                                // exists.
                                if (!Gdx.files.local("temp").exists()) Gdx.files.local("temp").mkdirs();

                                out = NIOUtils.writableFileChannel(videoFile.toString());
                                // The encoder writes 24 frames per second.
                                encoder = new AWTSequenceEncoder(out, Rational.R(24, 1));
                                videoRecord = true;
                            } catch (IOException e) {
                                NIOUtils.closeQuietly(out);
                                if (videoFile.exists()) videoFile.delete();
                                ShareGroup.this.gameScreen.getGame().helper.toast("Video creation error");
                                cancelRecording();
                                return;
                            }
                            break;
                    }
                    // Set-up shared by GIF and video: the buttons are hidden, the label switches
                    // to the recording text, the drawing animation restarts and the frame counters
                    // start from zero.
                    for (MyButton b: new Array.ArrayIterable<>(buttonsShare)) b.setVisible(false);
                    label.setText(ShareGroup.this.gameScreen.getGame().manager.getText("Record"));
                    label.setVisible(true);
                    ShareGroup.this.gameScreen.startAnimEndDraw();
                    intFrame = 0;
                    frameTime = 0;
                    processTime = 0;
                }
            });
        }
        // This must come after the label and buttons exist, because the overridden setVisible
        // calls cancelRecording, which uses both.
        setVisible(false);
    }

    /**
     * Builds one video frame, drawing each cell as a 4x4 block. For sizeImage = 50 that is 200x200
     * pixels, with 50 * 48 bytes per cell row, 120000 bytes in all.
     */
    private Picture frameFromCells(Array<PixelCell> pixelCells, int sizeImage) {
        // One RGB plane with 3 bytes per pixel, filled row by row.
        Picture pic = Picture.create(sizeImage * 4, sizeImage*4, ColorSpace.RGB);
        byte[] data = pic.getPlaneData(0);

        int i = 0;
        // Each cell row is written out by four identical inner loops, giving four pixel rows;
        // inside a row each cell writes its colour to four adjacent pixels, 12 bytes.
        for (int y = 0; y < sizeImage; y++) {
            for (int x = 0; x < sizeImage; x++) {
                // A finished cell uses intColor; otherwise, if the first cell's drawEndGray is
                // set, every unfinished cell uses its intColorGray; otherwise -1, whose channels
                // all read 255, giving white.
                int rgb = -1;
                if (pixelCells.get(x + y * sizeImage).drawEnd) {
                    rgb = pixelCells.get(x + y * sizeImage).intColor;
                } else if (pixelCells.get(0).drawEndGray) {
                    rgb = pixelCells.get(x + y * sizeImage).intColorGray;
                }
                // The top three bytes of the int become the three channels and the low byte is
                // dropped; each 0..255 value is shifted by -128, so 255 becomes 127 and 0 becomes
                // -128.
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);

                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
            }
            for (int x = 0; x < sizeImage; x++) {
                int rgb;
                if (pixelCells.get(x + y * sizeImage).drawEnd) {
                    rgb = pixelCells.get(x + y * sizeImage).intColor;
                } else if (pixelCells.get(0).drawEndGray) {
                    rgb = pixelCells.get(x + y * sizeImage).intColorGray;
                } else {
                    rgb = -1;
                }
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);

                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
            }
            for (int x = 0; x < sizeImage; x++) {
                int rgb;
                if (pixelCells.get(x + y * sizeImage).drawEnd) {
                    rgb = pixelCells.get(x + y * sizeImage).intColor;
                } else if (pixelCells.get(0).drawEndGray) {
                    rgb = pixelCells.get(x + y * sizeImage).intColorGray;
                } else {
                    rgb = -1;
                }
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);

                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
            }
            for (int x = 0; x < sizeImage; x++) {
                int rgb;
                if (pixelCells.get(x + y * sizeImage).drawEnd) {
                    rgb = pixelCells.get(x + y * sizeImage).intColor;
                } else if (pixelCells.get(0).drawEndGray) {
                    rgb = pixelCells.get(x + y * sizeImage).intColorGray;
                } else {
                    rgb = -1;
                }
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);

                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 24) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((rgb >> 8) & 0xFF) - 128);
            }
        }
        return pic;
    }

    private void saveScreenshot(FileHandle file) {
        // The screen width is split into sizeImage + 2 cells; for example, width 1080 and
        // sizeImage 50 give scaleX = 1080 / 52 ≈ 20.77.
        float scaleX = (float) Gdx.graphics.getWidth() / (gameScreen.sizeImage + 2);
        // x = ceil(20.77) = 21 skips one cell of margin; y centres the picture vertically and then
        // moves up by one cell.
        int x = (int) Math.ceil(scaleX);
        int y = (int) Math.ceil(Gdx.graphics.getHeight() / 2f - (gameScreen.sizeImage * scaleX) / 2 + scaleX);
        // The read size is ceil(50 * 20.77) - 1 = 1038 pixels per side; flipY true turns the
        // bottom-up framebuffer rows into top-down image rows.
        byte[] pixels = ScreenUtils.getFrameBufferPixels(x,
                y,
                (int) Math.ceil(gameScreen.sizeImage * scaleX) - 1,
                (int) Math.ceil(gameScreen.sizeImage * scaleX) - 1, true);

// this loop makes sure the whole screenshot is opaque
        Pixmap pixmap = new Pixmap((int) Math.ceil(gameScreen.sizeImage * scaleX) - 1, (int) Math.ceil(gameScreen.sizeImage * scaleX) - 1, Pixmap.Format.RGBA8888);
        // RGBA8888 uses 4 bytes per pixel, the same layout the framebuffer read returns, so the
        // bytes copy straight in.
        BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
        Color color = new Color();
        for (int i = 0; i < pixmap.getWidth(); i++) {
            for (int j = 0; j < pixmap.getHeight(); j++) {
                color.set(pixmap.getPixel(i, j));
                if (color.a <= 0.999f) {
                    color.a = 1;
                    pixmap.setColor(color);
                    pixmap.drawPixel(i, j);
                }
            }
        }
        // The pixmap is disposed after writing because it holds native memory.
        PixmapIO.writePNG(file, pixmap);
        pixmap.dispose();
    }

    /**
     * Returns to the share-choice state: it closes the video channel if one is open, clears both
     * flags, hides the label and shows the buttons again; it leaves any written file in place, so
     * callers delete the partial MP4 themselves.
     */
    public void cancelRecording(){
        if (videoRecord) NIOUtils.closeQuietly(out);
        gifRecord = false;
        videoRecord = false;
        label.setText(gameScreen.getGame().manager.getText("Record"));
        label.setVisible(false);
        for (MyButton b: new Array.ArrayIterable<>(buttonsShare)) b.setVisible(true);
    }

    public void deleteTempFiles(){
        // Removes every cached output file and GIF frame, so the next tap records afresh.
        if (Gdx.files.local("temp/").exists()) Gdx.files.local("temp/").deleteDirectory();
    }

    public void finishRecording(){
        if (gifRecord) {
            // For a GIF, the helper receives the frame directory filled by update and the output
            // path.
            gameScreen.getGame().helper.createAndShareGif("temp/gifImages/", gifFile.path());
        }
        if (videoRecord) {
            try {
                // finish completes the MP4 before it is shared; on IOException the partial file is
                // deleted instead.
                encoder.finish();
                gameScreen.getGame().helper.share(videoFile.path(), "video/mp4", "Share video");
            } catch (IOException e2) {
                L.ERROR(e2.getMessage());
                if (videoFile.exists()) videoFile.delete();
                gameScreen.getGame().helper.toast("Video creation error");
            } finally {
                // The channel is closed whether or not finish succeeded.
                NIOUtils.closeQuietly(out);
            }
        }
        // The flags are cleared before setVisible(false), so the cancelRecording it triggers does
        // not close the channel again.
        gifRecord = false;
        videoRecord = false;
        setVisible(false);
    }

    public boolean isRecord(){
        return gifRecord || videoRecord;
    }

    /**
     * Every hide, whether from the background, Cancel, a share or finishRecording, also cancels an
     * active recording.
     */
    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        if (!value) cancelRecording();
    }

    /**
     * Must be called every frame while recording; it does nothing when neither flag is set.
     */
    public void update(float delta){
        if (gifRecord) {
            // With delta = 1/60 each frame adds 61/60 ≈ 1.017, so 2.5 is passed on every third
            // frame: 20 captures per second at 60 fps, and any overshoot is dropped by the reset
            // to 0.
            frameTime += delta * 61;
            if (frameTime >= 2.5) {
                // GIF frames are numbered screenshots in temp/gifImages, the directory
                // finishRecording passes to the helper.
                saveScreenshot(Gdx.files.local("temp/gifImages/frame" + intFrame + ".png"));
                intFrame++;
                frameTime = 0;
            }
        }
        if (videoRecord){
            frameTime += delta * 61;
            if (frameTime >= 2.5) {
                try {
                    // Video frames are built from cell state rather than the screen; frameTime is
                    // reset only after a successful encode.
                    encoder.encodeNativeFrame(frameFromCells(gameScreen.pixelCells, gameScreen.sizeImage));
                    frameTime = 0;
                } catch (Exception e) {
                    // Any encoder failure stops the recording and removes the partial MP4.
                    cancelRecording();
                    if (videoFile.exists()) videoFile.delete();
                    gameScreen.getGame().helper.toast("Video creation error");
                }
            }
        }
    }
}
