/*
 * Drives a four-step flow for turning a chosen image into pixel art: pick a picture, crop it, tune
 * the pixel version, then save it. Two stages are drawn each frame. stagePicture holds the
 * CutPicture actor and uses the game's movable camera, so pan, zoom and rotate affect only the
 * picture. stage holds every button, slider and label on a fixed viewport. changeState is the
 * single switch that shows or hides each group for the current STATE. The process flag blocks most
 * controls while a generation runs, and slider values chosen meanwhile are held as pending values
 * that setProcess(false) applies afterwards.
 */
package com.garvovio.color.free.pixelart.Screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.garvovio.color.free.pixelart.Actors.LoadPicture.CutPicture;
import com.garvovio.color.free.pixelart.Actors.LoadPicture.Panel;
import com.garvovio.color.free.pixelart.Actors.LoadPicture.PixelPicture;
import com.garvovio.color.free.pixelart.InputProcessors.LoadPictureGesture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyAnimation;
import com.garvovio.color.free.pixelart.My.MyButton;

/**
 * Implements the libGDX Screen lifecycle; hide() disposes everything, so an instance cannot be
 * shown again once hidden.
 */
public class LoadPictureScreen implements Screen
{

    /**
     * States in the order the flow normally moves through them; each name is also used as the text
     * key for the hint label in changeState.
     */
    public enum STATE
    {
        ADD_PICTURE, CUT_PICTURE, PIXEL_PICTURE, CREATE_PICTURE
    }

    /**
     * Set only in the debug branch of the add button, from the name of the file loaded from the
     * local folder.
     */
    public String strNameFile;

    private final MainClass game;
    /**
     * Side length of the square picture area in virtual units: the virtual width minus 20, capped
     * at 900.
     */
    public float sizeActor;

    /**
     * UI stage on the static viewport; it is drawn after stagePicture, so its actors appear on top
     * of the picture.
     */
    private final Stage stage;
    /**
     * Picture stage on the game viewport, which follows game.camera, so camera pan and zoom move
     * only this stage's content.
     */
    private final Stage stagePicture;
    /**
     * Processors are tried in insertion order: the game's own stage, this screen's UI stage, then
     * the gesture detector for the picture. It is cleared when saving starts, which stops all
     * input to this screen.
     */
    private final InputMultiplexer inputMultiplexer = new InputMultiplexer();

    private MyButton buttonAdd;
    private CutPicture cutPicture;

    private PixelPicture pixelPicture;
    private Group groupZoom;

    /**
     * Colour count currently used for generation; the color slider keeps it within 4..99.
     */
    private int numberColor = 15;

    /**
     * Image size currently used for generation; the size slider keeps it within 15..260.
     */
    private int sizeImage = 50;

    /**
     * Last colour count chosen by dragging. It differs from numberColor only when a drag happens
     * while process is true; setProcess(false) then applies it.
     */
    private int pendingNumberColor = 15;

    /**
     * Pending image size from the slider. It follows the same rule as pendingNumberColor and is
     * applied by setProcess(false).
     */
    private int pendingSizeImage = 50;

    /**
     * Index into the listing of the local "delete/" folder used by the debug load path; an index
     * past the end of the listing throws when the add button is tapped.
     */
    public int debugIndex = 0;

    /**
     * Spinner centred on the picture; its visibility always mirrors the process flag via
     * setProcess.
     */
    private MyAnimation loading;

    /**
     * Set by the OK button in CUT_PICTURE and consumed in render, so the pixmap is cut during the
     * next frame rather than inside the touch callback.
     */
    private boolean createPixMap = false;

    /**
     * True while a generation is running; the OK, Cancel, tab and plus/minus buttons ignore taps
     * while it is set.
     */
    private boolean process = false;
    public STATE stateScreen = STATE.ADD_PICTURE;

    private Label labelNumberColor;
    private Label labelSizeImage;
    private Group groupSlider;

    /**
     * True from the moment the gallery picker is opened until the opener helper reports a finished
     * or failed load; it also stops a second tap from opening another picker.
     */
    private boolean pause = false;
    /**
     * Thin marker below the add button, visible only in CREATE_PICTURE.
     */
    public Image createLine;
    private Label label;
    private MyButton buttonHSB;
    private MyButton buttonSize;
    private Group groupButtonSizeHsb;
    private Group groupOkCancel;
    private Slider sliderSatu;
    private Slider sliderBright;
    private Label labelSatu;
    private Label labelBright;
    /**
     * Current value of sliderSatu, shown under the "Saturation" label text and passed to
     * changeHSB; it starts at 50.
     */
    private int satu;
    /**
     * Current value of sliderBright, shown under the "Brightness" label text and passed to
     * changeHSB; it starts at 50.
     */
    private int bright;
    private Group groupSliderHsb;

    public LoadPictureScreen(MainClass game)
    {
        this.game = game;

        // Example: a virtual width of 1080 gives 1060, which the cap then lowers to 900; a width
        // of 700 gives 680 and is kept.
        sizeActor = MainClass.wVirtualSize - 20;
        if (sizeActor > 900)
        {
            sizeActor = 900;
        }

        // The layout is centred on (960, 960), so the camera starts centred there at zoom 1.
        game.camera.position.set(960, 960, 0);
        game.camera.zoom = 1;
        game.camera.update();

        stage = new Stage();
        stagePicture = new Stage();
        stage.setViewport(game.viewportStatic);
        stagePicture.setViewport(game.viewport);

        // createActors must run before changeState, because changeState touches the visibility of
        // the actors it builds.
        createActors();
        changeState(STATE.ADD_PICTURE);

        // The game's stage gets first chance at input, then the UI stage; gestures reach
        // LoadPictureGesture only when neither stage handles the event.
        inputMultiplexer.addProcessor(game.stage);
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(new GestureDetector(new LoadPictureGesture(game, this)));


        // Clears the game's loading state once every actor exists.
        game.setLoading(false, 0);
    }

    private void createActors()
    {
        // Added to the UI stage first, so every later actor on that stage draws over it.
        pixelPicture = new PixelPicture(game, this, sizeActor);
        stage.addActor(pixelPicture);

        Image image = new Image(game.getRegion("Pixel"));
        image.setColor(Color.valueOf("fcf8ec"));
        image.setSize(sizeActor, sizeActor);
        // Besides acting, the add button polls the opener helper every frame while a gallery pick
        // is pending and moves to cropping once the load completes.
        buttonAdd = new MyButton(image, 0, 0)
        {
            @Override
            public void act(float delta)
            {
                super.act(delta);
                // The failure check comes first, so a failed load only clears pause and logs,
                // leaving the screen in ADD_PICTURE.
                if (pause && game.openerHelper.isLoadFail())
                {
                    pause = false;
                    L.ERROR("isLoadFail()");
                    return;
                }
                if (pause && game.openerHelper.isLoadFinish())
                {
                    // The loaded texture is handed to cutPicture before the state switch, so the
                    // crop view has its image as soon as it becomes visible.
                    cutPicture.setTexture();
                    changeState(STATE.CUT_PICTURE);
                    pause = false;
                    L.Log("isLoadFinish()");
                }

            }
        };

        Image imageAdd = new Image(game.getRegion("LoadPicture"));
        imageAdd.setPosition(buttonAdd.getWidth() / 2 - imageAdd.getWidth() / 2, buttonAdd.getHeight() / 2 - imageAdd.getHeight() / 2);
        buttonAdd.addActor(imageAdd);
        // Centres the square add button on (960, 960), the same centre the camera uses.
        buttonAdd.setPosition(960 - buttonAdd.getWidth() / 2, 960 - buttonAdd.getHeight() / 2);
        buttonAdd.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {

                // In normal builds a tap opens the system gallery picker and the result is
                // collected later in act(); the debug build loads a file directly and changes
                // state at once.
                if (!MainClass.debug)
                {
                    if (!pause)
                    {
                        pause = true;
                        game.openerHelper.openGalleryPicker();
                    }
                }
                else
                {
                    // debug: load a picture from the local "delete/" folder
                    FileHandle fileList[] = Gdx.files.local("delete/").list();
                    // Uses whatever order list() returns; debugIndex picks the entry from that
                    // listing.
                    strNameFile = fileList[debugIndex].name();
                    cutPicture.addTexture(fileList[debugIndex].path());
                    changeState(STATE.CUT_PICTURE);
                }

            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });
        stage.addActor(buttonAdd);

        cutPicture = new CutPicture(game, this, sizeActor);
        stagePicture.addActor(cutPicture);

        stage.addActor(new Panel(game, sizeActor));

        groupOkCancel = new Group();
        stage.addActor(groupOkCancel);

        // Placed in the top-right corner, inset from the right edge by MainClass.x0.
        Actor ok = new MyButton(game.getRegion("Ok"));
        ok.setPosition(MainClass.width - MainClass.x0 - ok.getWidth(), MainClass.height - ok.getHeight());
        ok.addListener(new ActorGestureListener()
        {
            private void savePicture()
            {
                pixelPicture.savePicture("pictures/load/");
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Ignored while a generation runs, so the state cannot change under it.
                if (process)
                {
                    return;
                }
                switch (stateScreen)
                {
                    // Only raises the flag; render performs the crop and the switch to
                    // PIXEL_PICTURE on the next frame, and only once process is false.
                    case CUT_PICTURE:
                    {
                        createPixMap = true;
                        break;
                    }
                    case PIXEL_PICTURE:
                    {
                        // Shows the loading state, moves to CREATE_PICTURE and clears the input
                        // multiplexer so nothing on this screen reacts while the save runs.
                        game.setLoading(true, 0);
                        changeState(STATE.CREATE_PICTURE);
                        inputMultiplexer.clear();
                        // savePicture writes to "pictures/load/" on the mainServices executor
                        // rather than on the render thread.
                        game.mainServices.submit(this::savePicture);
                        // Players with the vip flag set skip the app-open ad.
                        if (!MainClass.vip)
                        {
                            game.adHelper.showAppOpenAd(0, 1L);
                        }


                        break;
                    }
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click2");
            }
        });
        groupOkCancel.addActor(ok);

        Actor cancel = new MyButton(game.getRegion("Cancel"));
        cancel.setPosition(MainClass.x0, MainClass.height - cancel.getHeight());
        cancel.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                if (process)
                {
                    return;
                }

                // Cancelling a crop disposes cutPicture and returns to picking; cancelling in
                // PIXEL_PICTURE returns to the crop and keeps cutPicture. Taps in the other states
                // do nothing.
                switch (stateScreen)
                {
                    case CUT_PICTURE:
                        cutPicture.dispose();
                        changeState(STATE.ADD_PICTURE);
                        break;

                    case PIXEL_PICTURE:

                        changeState(STATE.CUT_PICTURE);
                        break;
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click2");
            }
        });
        groupOkCancel.addActor(cancel);

        label = new Label("", MainClass.labelStyleBlack);
        label.setTouchable(Touchable.disabled);
        label.setAlignment(Align.center);
        // The label is 90% of the virtual width and half the vertical space left beside the
        // picture square, and it sits directly above that square. Example: a height of 1920 and
        // sizeActor 900 give a label 510 tall whose bottom edge is at 1410.
        label.setSize(MainClass.wVirtualSize * 0.9f, (MainClass.height - sizeActor) / 2);
        label.setWrap(true);
        label.setPosition(960 - label.getWidth() / 2, 960 + sizeActor / 2);
        stage.addActor(label);

        // Vertical centre for the zoom and rotate buttons, halfway between y = 150 and the bottom
        // edge of the picture square. Example: sizeActor 900 puts that edge at 510, so y = (510 +
        // 150) / 2 = 330.
        float y = (960 - sizeActor / 2 + 150) / 2;

        Actor zoom = new MyButton(game.getRegion("Zoom"));
        // Starts 50 right of centre, mirroring the rotate button, which ends 50 left of centre.
        zoom.setPosition(1010, y - zoom.getHeight() / 2);
        zoom.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Restores the default camera pan and zoom for the crop view.
                game.camera.position.set(960, 960, 0);
                game.camera.zoom = 1;
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        Actor rotate = new MyButton(game.getRegion("Rotate"));
        rotate.setPosition(960 - rotate.getWidth() - 50, y - rotate.getHeight() / 2);
        rotate.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                cutPicture.rotate90();
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        groupZoom = new Group();
        groupZoom.addActor(zoom);
        groupZoom.addActor(rotate);
        stage.addActor(groupZoom);

        // Centred 100×100 spinner; it is started here but stays hidden until setProcess(true).
        loading = new MyAnimation(new TextureRegion(game.manager.get("texture/Loading.png", Texture.class)), 2, 8, 0.1f, true);
        loading.setSize(100, 100);
        loading.setPosition(960 - loading.getWidth() / 2, 960 - loading.getHeight() / 2);
        loading.start();
        loading.setVisible(false);
        stage.addActor(loading);

        String size = game.manager.getText("Size") + ": ";
        String colorSize = game.manager.getText("ColorSize") + ": ";
        // One style shared by all four sliders.
        Slider.SliderStyle sliderStyle = new Slider.SliderStyle(new TextureRegionDrawable(game.getRegion("SliderBg")), new TextureRegionDrawable(game.getRegion("SliderKnob")));

        // Size slider, range 15..260 in steps of 1, centred horizontally at y = 280.
        Slider sliderSize = new Slider(15, 260, 1, false, sliderStyle);
        sliderSize.setWidth(540);
        sliderSize.setPosition(960 - sliderSize.getWidth() / 2, 280);
        sliderSize.setValue(sizeImage);
        // Runs on every event the slider receives, but acts only during a drag that changed the
        // value. The label always shows the new value at once. Generation starts only when process
        // is false; otherwise the value stays pending. Example: dragging from 50 to 80 during a
        // run sets pendingSizeImage to 80 while sizeImage stays 50 until setProcess(false).
        sliderSize.addListener(event ->
        {
            if (sliderSize.isDragging() && pendingSizeImage != sliderSize.getValue())
            {
                pendingSizeImage = (int) sliderSize.getValue();
                labelSizeImage.setText(size + pendingSizeImage);
                if (!process && sizeImage != pendingSizeImage)
                {
                    sizeImage = pendingSizeImage;
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }
            // Returning false leaves the event unhandled, so other listeners still receive it.
            return false;
        });

        // Colour count slider, range 4..99, directly below the size slider at y = 170; its
        // listener follows the same pending rule as the size slider.
        Slider sliderColor = new Slider(4, 99, 1, false, sliderStyle);
        sliderColor.setWidth(540);
        sliderColor.setPosition(960 - sliderColor.getWidth() / 2, 170);
        sliderColor.setValue(numberColor);
        sliderColor.addListener(event ->
        {
            if (sliderColor.isDragging() && pendingNumberColor != sliderColor.getValue())
            {

                pendingNumberColor = (int) sliderColor.getValue();
                labelNumberColor.setText(colorSize + pendingNumberColor);
                if (!process && numberColor != pendingNumberColor)
                {
                    numberColor = pendingNumberColor;
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }
            return false;
        });

        labelSizeImage = new Label(size + sizeImage, MainClass.labelStyleBlack);
        labelSizeImage.setWidth(200);
        labelSizeImage.setPosition(sliderSize.getX(), sliderSize.getY() + sliderSize.getHeight());
        labelSizeImage.setAlignment(Align.left);

        labelNumberColor = new Label(colorSize + numberColor, MainClass.labelStyleBlack);
        labelNumberColor.setWidth(200);
        labelNumberColor.setPosition(sliderColor.getX(), sliderColor.getY() + sliderColor.getHeight());
        labelNumberColor.setAlignment(Align.left);


        // Square buttons as tall as the slider, placed 7 units to the right of the slider's end.
        MyButton plusSize = new MyButton(game.getRegion("Plus"), sliderSize.getHeight(), sliderSize.getHeight());
        plusSize.imageDown.setColor(Color.valueOf("30adc4"));
        plusSize.setPosition(sliderSize.getX() + sliderSize.getWidth() + 7, sliderSize.getY());
        plusSize.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Checks the applied sizeImage against the slider maximum. The slider, field,
                // pending value and label move together, so setProcess(false) finds nothing left
                // to apply.
                if (sizeImage < sliderSize.getMaxValue() && !process)
                {
                    sliderSize.setValue(sliderSize.getValue() + 1);
                    sizeImage++;
                    pendingSizeImage = sizeImage;
                    labelSizeImage.setText(size + sizeImage);
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton minusSize = new MyButton(game.getRegion("Minus"), sliderSize.getHeight(), sliderSize.getHeight());
        // Uses sliderColor's X, which equals sliderSize's X because both sliders are 540 wide and
        // centred on 960, so this lines up with the size slider.
        minusSize.setPosition(sliderColor.getX() - minusSize.getWidth() - 7, sliderSize.getY());
        minusSize.imageDown.setColor(Color.valueOf("30adc4"));
        minusSize.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Mirror of plusSize; it stops at the slider minimum of 15.
                if (sizeImage > sliderSize.getMinValue() && !process)
                {
                    sliderSize.setValue(sliderSize.getValue() - 1);
                    sizeImage--;
                    pendingSizeImage = sizeImage;
                    labelSizeImage.setText(size + sizeImage);
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton plusColor = new MyButton(game.getRegion("Plus"), sliderSize.getHeight(), sliderSize.getHeight());
        plusColor.imageDown.setColor(Color.valueOf("30adc4"));
        plusColor.setPosition(sliderColor.getX() + sliderColor.getWidth() + 7, sliderColor.getY());
        plusColor.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Stops at 99. Keeping pendingNumberColor equal to numberColor prevents
                // setProcess(false) from starting a second, redundant generation.
                if (numberColor < sliderColor.getMaxValue() && !process)
                {
                    sliderColor.setValue(sliderColor.getValue() + 1);
                    numberColor++;
                    pendingNumberColor = numberColor;
                    labelNumberColor.setText(colorSize + numberColor);
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton minusColor = new MyButton(game.getRegion("Minus"), sliderSize.getHeight(), sliderSize.getHeight());
        minusColor.imageDown.setColor(Color.valueOf("30adc4"));
        minusColor.setPosition(sliderColor.getX() - minusColor.getWidth() - 7, sliderColor.getY());
        minusColor.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Mirror of plusColor; it stops at the slider minimum of 4.
                if (numberColor > sliderColor.getMinValue() && !process)
                {
                    sliderColor.setValue(sliderColor.getValue() - 1);
                    numberColor--;
                    pendingNumberColor = numberColor;
                    labelNumberColor.setText(colorSize + numberColor);
                    pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        groupSlider = new Group();
        groupSlider.setVisible(false);

        groupSlider.addActor(sliderSize);
        groupSlider.addActor(sliderColor);

        groupSlider.addActor(labelSizeImage);
        groupSlider.addActor(labelNumberColor);

        groupSlider.addActor(plusSize);
        groupSlider.addActor(minusSize);

        groupSlider.addActor(plusColor);
        groupSlider.addActor(minusColor);

        stage.addActor(groupSlider);

        String saturation = game.manager.getText("Saturation") + ": ";
        String brightness = game.manager.getText("Brightness") + ": ";

        this.satu = 50;
        this.bright = 50;

        // Occupies the same position as sliderSize (y = 280), and sliderBright the same as
        // sliderColor, so the two slider groups overlap and the tab buttons show only one at a
        // time.
        sliderSatu = new Slider(20, 150, 1, false, sliderStyle);
        sliderSatu.setWidth(540);
        sliderSatu.setPosition(960 - sliderSatu.getWidth() / 2, 280);
        sliderSatu.setValue(this.satu);
        // There is no pending value here: each changed drag step updates satu and recolours the
        // picture through changeHSB with the current sizeImage and bright.
        sliderSatu.addListener(event ->
        {
            if (sliderSatu.isDragging() && this.satu != sliderSatu.getValue())
            {
                this.satu = (int) sliderSatu.getValue();
                labelSatu.setText(saturation + this.satu);
                pixelPicture.changeHSB(sizeImage, this.satu, this.bright);
            }
            return false;
        });

        // Range 30..70, narrower than the saturation range of 20..150; both start at 50.
        sliderBright = new Slider(30, 70, 1, false, sliderStyle);
        sliderBright.setWidth(540);
        sliderBright.setPosition(960 - sliderBright.getWidth() / 2, 170);
        sliderBright.setValue(this.bright);
        sliderBright.addListener(event ->
        {
            if (sliderBright.isDragging() && this.bright != sliderBright.getValue())
            {
                this.bright = (int) sliderBright.getValue();
                labelBright.setText(brightness + this.bright);
                pixelPicture.changeHSB(sizeImage, this.satu, this.bright);
            }
            return false;
        });

        labelSatu = new Label(saturation + this.satu, MainClass.labelStyleBlack);
        labelSatu.setWidth(200);
        labelSatu.setPosition(sliderSatu.getX(), sliderSatu.getY() + sliderSatu.getHeight());
        labelSatu.setAlignment(Align.left);

        labelBright = new Label(brightness + this.bright, MainClass.labelStyleBlack);
        labelBright.setWidth(200);
        labelBright.setPosition(sliderBright.getX(), sliderBright.getY() + sliderBright.getHeight());
        labelBright.setAlignment(Align.left);


        MyButton plusSatu = new MyButton(game.getRegion("Plus"), sliderSize.getHeight(), sliderSize.getHeight());
        plusSatu.imageDown.setColor(Color.valueOf("30adc4"));
        plusSatu.setPosition(sliderSatu.getX() + sliderSatu.getWidth() + 7, sliderSatu.getY());
        plusSatu.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // The saturation range is 20..150, taken from sliderSatu.
                if (LoadPictureScreen.this.satu < sliderSatu.getMaxValue() && !process)
                {
                    sliderSatu.setValue(sliderSatu.getValue() + 1);
                    LoadPictureScreen.this.satu++;
                    labelSatu.setText(saturation + LoadPictureScreen.this.satu);
                    pixelPicture.changeHSB(sizeImage, LoadPictureScreen.this.satu, LoadPictureScreen.this.bright);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton minusSatu = new MyButton(game.getRegion("Minus"), sliderSize.getHeight(), sliderSize.getHeight());
        minusSatu.imageDown.setColor(Color.valueOf("30adc4"));
        minusSatu.setPosition(sliderSatu.getX() - minusSatu.getWidth() - 7, sliderSatu.getY());
        minusSatu.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Mirror of plusSatu; it stops at the slider minimum of 20.
                if (LoadPictureScreen.this.satu > sliderSatu.getMinValue() && !process)
                {
                    sliderSatu.setValue(sliderSatu.getValue() - 1);
                    LoadPictureScreen.this.satu--;
                    labelSatu.setText(saturation + LoadPictureScreen.this.satu);
                    pixelPicture.changeHSB(sizeImage, LoadPictureScreen.this.satu, LoadPictureScreen.this.bright);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton plusBright = new MyButton(game.getRegion("Plus"), sliderSize.getHeight(), sliderSize.getHeight());
        plusBright.imageDown.setColor(Color.valueOf("30adc4"));
        plusBright.setPosition(sliderBright.getX() + sliderBright.getWidth() + 7, sliderBright.getY());
        plusBright.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Stops at the slider maximum of 70; the field, slider and label move together.
                if (LoadPictureScreen.this.bright < sliderBright.getMaxValue() && !process)
                {
                    sliderBright.setValue(sliderBright.getValue() + 1);
                    LoadPictureScreen.this.bright++;
                    labelBright.setText(brightness + LoadPictureScreen.this.bright);
                    pixelPicture.changeHSB(sizeImage, LoadPictureScreen.this.satu, LoadPictureScreen.this.bright);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        MyButton minusBright = new MyButton(game.getRegion("Minus"), sliderSize.getHeight(), sliderSize.getHeight());
        minusBright.imageDown.setColor(Color.valueOf("30adc4"));
        minusBright.setPosition(sliderBright.getX() - minusBright.getWidth() - 7, sliderBright.getY());
        minusBright.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Mirror of plusBright; it stops at the slider minimum of 30.
                if (LoadPictureScreen.this.bright > sliderBright.getMinValue() && !process)
                {
                    sliderBright.setValue(sliderBright.getValue() - 1);
                    LoadPictureScreen.this.bright--;
                    labelBright.setText(brightness + LoadPictureScreen.this.bright);
                    pixelPicture.changeHSB(sizeImage, LoadPictureScreen.this.satu, LoadPictureScreen.this.bright);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click");
            }
        });

        groupSliderHsb = new Group();
        groupSliderHsb.setVisible(false);

        groupSliderHsb.addActor(sliderSatu);
        groupSliderHsb.addActor(sliderBright);

        groupSliderHsb.addActor(labelSatu);
        groupSliderHsb.addActor(labelBright);

        groupSliderHsb.addActor(plusSatu);
        groupSliderHsb.addActor(minusSatu);

        groupSliderHsb.addActor(plusBright);
        groupSliderHsb.addActor(minusBright);

        stage.addActor(groupSliderHsb);



        // Two text tabs switch between the size/colour sliders and the saturation/brightness
        // sliders.
        groupButtonSizeHsb = new Group();

        Label labelHSB = new Label(game.manager.getText("category101"), MainClass.labelStyleBlack);
        Label labelSize = new Label(game.manager.getText("category100"), MainClass.labelStyleBlack);

        // Scales both labels so the wider one fits in 90% of half the virtual width, and never
        // enlarges them. Example: a virtual width of 1080 allows 486, so a widest label of 600
        // gives 0.81.
        float scale = MainClass.wVirtualSize / 2 * 0.90f / Math.max(labelHSB.getPrefWidth(), labelSize.getPrefWidth());
        if (scale > 1) scale = 1;
        labelHSB.setFontScale(scale);
        labelHSB.setSize(labelHSB.getPrefWidth(), labelHSB.getPrefHeight());
        labelSize.setFontScale(scale);
        labelSize.setSize(labelSize.getPrefWidth(), labelSize.getPrefHeight());

        // Underline the width of the label, 5 units below it; the centre origin makes the scale
        // animation grow outward from the middle.
        Image underlineHSB = new Image(game.getRegion("Pixel"));
        underlineHSB.setColor(Color.valueOf("ee9f2c"));
        underlineHSB.setSize(labelHSB.getWidth(), 8);
        underlineHSB.setY(-5);
        underlineHSB.setOrigin(Align.center);

        // Activating the tab shows its underline and grows it horizontally from 10% to full width
        // over 0.25 s; deactivating only hides it.
        buttonHSB = new MyButton(labelHSB)
        {
            @Override
            public void setActive(boolean active)
            {
                super.setActive(active);
                underlineHSB.setVisible(active);
                if (active)
                {
                    underlineHSB.addAction(Actions.sequence(Actions.scaleTo(0.1f, 1), Actions.scaleTo(1, 1, 0.25f)));
                }
            }
        };
        buttonHSB.addActor(underlineHSB);
        buttonHSB.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                // Tabs are frozen while a generation runs, so the visible slider group cannot
                // change mid-run.
                if (process)
                {
                    return;
                }

                buttonSize.setActive(false);
                buttonHSB.setActive(true);

                groupSlider.setVisible(false);
                groupSliderHsb.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click2");
            }
        });
        // Centres the HSB tab halfway between the screen's centre line (960) and 1920 − x0; the
        // size tab mirrors it on the left side.
        buttonHSB.setPosition(960 + (960 - MainClass.x0) / 2 - buttonHSB.getWidth() / 2, 415);

        Image underlineSize = new Image(game.getRegion("Pixel"));
        underlineSize.setColor(Color.valueOf("ee9f2c"));
        underlineSize.setSize(labelSize.getWidth(), 10);
        underlineSize.setY(-5);
        underlineSize.setOrigin(Align.center);
        stage.addActor(underlineSize);

        buttonSize = new MyButton(labelSize)
        {
            @Override
            public void setActive(boolean active)
            {
                super.setActive(active);
                underlineSize.setVisible(active);
                if (active)
                {
                    underlineSize.addAction(Actions.sequence(Actions.scaleTo(0.1f, 1), Actions.scaleTo(1, 1, 0.25f)));
                }
            }
        };
        // Group.addActor removes an actor from its previous parent, so underlineSize, first added
        // to the stage, ends up only inside buttonSize.
        buttonSize.addActor(underlineSize);
        buttonSize.addListener(new ActorGestureListener()
        {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                if (process)
                {
                    return;
                }

                buttonSize.setActive(true);
                buttonHSB.setActive(false);

                groupSlider.setVisible(true);
                groupSliderHsb.setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                game.manager.playSound("click2");
            }
        });
        buttonSize.setPosition(960 - (960 - MainClass.x0) / 2 - buttonSize.getWidth() / 2, 415);
        // The size tab is the default selection, matching groupSlider being the group that
        // changeState shows first.
        buttonSize.setActive(true);
        buttonHSB.setActive(false);

        groupButtonSizeHsb.addActor(buttonSize);
        groupButtonSizeHsb.addActor(buttonHSB);
        stage.addActor(groupButtonSizeHsb);

        // A 10×20 green bar whose left edge lines up with the add button and which sits directly
        // below it.
        createLine = new Image(game.getRegion("Pixel"));
        createLine.setSize(10, 20);
        createLine.setColor(Color.valueOf("05df00"));
        createLine.setPosition(buttonAdd.getX(), buttonAdd.getY() - createLine.getHeight());
        stage.addActor(createLine);

    }

    /**
     * F1 toggles scene2d debug outlines on both stages together; render calls it only in debug
     * builds.
     */
    private void debugKey()
    {
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1))
        {
            stage.setDebugAll(!stage.isDebugAll());
            stagePicture.setDebugAll(!stagePicture.isDebugAll());
        }
    }

    /**
     * Sets every group's visibility from the new state and updates the hint text. The HSB sliders
     * are always hidden and the size tab selected on entry to PIXEL_PICTURE. pixelPicture stays
     * visible in CREATE_PICTURE while the save runs.
     */
    public void changeState(STATE state)
    {
        stateScreen = state;
        createLine.setVisible(state == STATE.CREATE_PICTURE);
        groupOkCancel.setVisible(state != STATE.ADD_PICTURE);
        buttonAdd.setVisible(state == STATE.ADD_PICTURE);
        cutPicture.setVisible(state == STATE.CUT_PICTURE);
        groupSlider.setVisible(state == STATE.PIXEL_PICTURE);
        groupSliderHsb.setVisible(false);
        groupButtonSizeHsb.setVisible(state == STATE.PIXEL_PICTURE);
        pixelPicture.setVisible(state == STATE.PIXEL_PICTURE || state == STATE.CREATE_PICTURE);
        // The text key is the enum constant name, such as "CUT_PICTURE".
        label.setText(game.manager.getText(state.toString()));
        groupZoom.setVisible(state == STATE.CUT_PICTURE);

        if (state == STATE.PIXEL_PICTURE)
        {
            buttonSize.setActive(true);
            buttonHSB.setActive(false);
        }

        // Returning to picking also resets the crop camera, so a new picture starts unzoomed and
        // centred.
        if (state == STATE.ADD_PICTURE)
        {
            game.camera.position.set(960, 960, 0);
            game.camera.zoom = 1;
            game.camera.update();
        }
    }

    /**
     * Resets the saturation and brightness sliders, fields and labels to 50 without calling
     * changeHSB, so the picture is recoloured only when a caller does that itself.
     */
    public void defaultHSB()
    {
        sliderSatu.setValue(50);
        sliderBright.setValue(50);
        this.satu = 50;
        this.bright = 50;
        labelSatu.setText(game.manager.getText("Saturation") + ": " + this.satu);
        labelBright.setText(game.manager.getText("Brightness") + ": " + this.bright);
    }

    @Override
    public void show()
    {
        // Input reaches this screen only through the multiplexer, which is installed here.
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    @Override
    public void render(float delta)
    {
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The picture stage is acted and drawn before the UI stage, so the controls overlay it.
        stagePicture.act();
        stagePicture.draw();

        stage.act();
        stage.draw();
        // Back or Escape steps one state backward. In ADD_PICTURE it asks before exiting, and in
        // CREATE_PICTURE it does nothing. Each handled case returns, so no pixmap is built in that
        // frame.
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE))
        {
            if (stateScreen == STATE.PIXEL_PICTURE)
            {
                changeState(STATE.CUT_PICTURE);
                return;
            }
            else if (stateScreen == STATE.CUT_PICTURE)
            {
                changeState(STATE.ADD_PICTURE);
                return;
            }
            else if (stateScreen == STATE.ADD_PICTURE)
            {
                // "Yes" exits the app; "No" passes a null action.
                game.popUp.showPopUp(game.manager.getText("Exit"), game.manager.getText("Yes"), () -> Gdx.app.exit(),
                        game.manager.getText("No"), null);
                return;
            }
        }

        if (MainClass.debug)
        {
            debugKey();
        }

        // The crop is deferred while process is set: the flag stays raised and is retried on later
        // frames. The pixmap must exist before generatePixelArt reads it, and changeState runs
        // first so pixelPicture is already visible when generation starts.
        if (createPixMap && !process)
        {
            cutPicture.createPixmap();
            createPixMap = false;
            game.setLoading(true, 0.35f);
            changeState(STATE.PIXEL_PICTURE);
            pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
        }

    }

    @Override
    public void resize(int width, int height)
    {
        // Passing false keeps each camera where it is instead of recentring it, so the crop view's
        // pan survives a resize.
        stage.getViewport().update(width, height, false);
        stagePicture.getViewport().update(width, height, false);
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public void hide()
    {
        // Hiding the screen also frees its stages and picture actors.
        dispose();
    }

    @Override
    public void dispose()
    {
        // Both stages and both picture actors are disposed together here.
        stage.dispose();
        stagePicture.dispose();
        cutPicture.dispose();
        pixelPicture.dispose();
    }

    /**
     * The loading spinner always mirrors this flag. Turning the flag off applies any slider values
     * held back during the run and starts one generation that uses both of them. Example: dragging
     * colours from 15 to 20 during a run leaves pendingNumberColor 20, so setProcess(false) sets
     * numberColor to 20 and regenerates with the current sizeImage.
     */
    public void setProcess(boolean process)
    {
        this.process = process;
        loading.setVisible(process);
        if (!process)
        {
            // apply values changed while a generation was running
            if (pendingSizeImage != sizeImage || pendingNumberColor != numberColor)
            {
                sizeImage = pendingSizeImage;
                numberColor = pendingNumberColor;
                pixelPicture.generatePixelArt(cutPicture.getPixmap(), numberColor, sizeImage);
            }
        }
    }
}
