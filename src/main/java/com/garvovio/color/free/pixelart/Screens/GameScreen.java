/*
 * Runs one coloring session for a pixel-art picture. loadPicture reads the picture on a worker
 * task, builds one PixelCell per pixel and one ColorTool per palette entry, and then posts
 * createActors to the render thread to build the tool strip, the menus and the replay controls.
 * Each filled cell passes through paint, which lowers its color's remaining count, records the
 * cell index in endDrawArray and in the draw file, and calls checkFinish to update the progress
 * bar. When no uncolored pixels remain, the screen logs an event, grants an achievement and can
 * enter END, where the recorded fill order is replayed. The screen shares the MainClass camera,
 * its static counters and flags, and preferences with the rest of the game.
 */
package com.garvovio.color.free.pixelart.Screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.garvovio.color.free.pixelart.Actors.Game.ColorTool;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.Actors.Game.ShareGroup;
import com.garvovio.color.free.pixelart.Actors.Game.ToolsLabel;
import com.garvovio.color.free.pixelart.Actors.Game.TrainingGroup;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.Actors.Menu.MenuGroup;
import com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas.Canvas;
import com.garvovio.color.free.pixelart.InputProcessors.GameGesture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.EventLog;
import com.garvovio.color.free.pixelart.My.MyAnimation;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.My.MyGroupMoved;
import com.garvovio.color.free.pixelart.Utility.PictureData;
import com.garvovio.color.free.pixelart.Utility.Utility;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.visible;
import static com.garvovio.color.free.pixelart.MainClass.amountBomb;
import static com.garvovio.color.free.pixelart.MainClass.amountHelp;
import static com.garvovio.color.free.pixelart.MainClass.amountMagicStick;
import static com.garvovio.color.free.pixelart.MainClass.debug;
import static com.garvovio.color.free.pixelart.MainClass.debugAndroid;
import static com.garvovio.color.free.pixelart.MainClass.doubleTapFind;
import static com.garvovio.color.free.pixelart.MainClass.doubleTapStick;
import static com.garvovio.color.free.pixelart.MainClass.drawColorAmount;
import static com.garvovio.color.free.pixelart.MainClass.labelStyleBlack;
import static com.garvovio.color.free.pixelart.MainClass.labelStyleWhite;
import static com.garvovio.color.free.pixelart.MainClass.nextColor;
import static com.garvovio.color.free.pixelart.MainClass.preferences;
import static com.garvovio.color.free.pixelart.MainClass.rateGame;
import static com.garvovio.color.free.pixelart.MainClass.vibration;
import static com.garvovio.color.free.pixelart.MainClass.vip;
import static com.garvovio.color.free.pixelart.MainClass.wVirtualSize;
import static com.garvovio.color.free.pixelart.MainClass.x0;
import static com.garvovio.color.free.pixelart.My.MyManager.soundVolume;
import static com.garvovio.color.free.pixelart.Utility.Utility.vibrate;

/**
 * The grid is not drawn through a stage: render draws the visible PixelCells straight onto
 * game.batch with game.viewport's camera, while every button, menu and overlay lives on stageMenu
 * under the static viewport. The game state moves from LOAD to DRAW once the actors exist, and
 * changeStateGame switches it between DRAW and END after that.
 */
public class GameScreen implements Screen {
    /**
     * The side of one picture cell in world units.
     */
    public final int sizeCell=100;
    /**
     * Holds every UI actor of this screen. It uses the static viewport, so the tools and menus
     * stay in place while the picture camera pans and zooms.
     */
    public final Stage stageMenu =new Stage();
    /**
     * Within this class it is only given game.viewport, resized and disposed; no actors are added
     * to it here.
     */
    public final Stage stageGame=new Stage();
    /**
     * LOAD lasts from construction until createActors switches to DRAW, and during LOAD render
     * draws only the loading bar. END replays the recorded fills.
     */
    public enum STATE_GAME {DRAW,END,LOAD}
    /**
     * The Pencil button toggles between PENCIL and BRUSH, and choosing MagicStick or Bomb resets
     * the mode to PENCIL. TEMP_BRUSH is not assigned anywhere in this class.
     */
    public enum STATE_PRINT {TEMP_BRUSH,BRUSH,PENCIL}
    /**
     * Camera zoom presets, where a smaller value shows cells larger. [0] fits the picture plus a
     * one-cell margin on each side, [1] is half of that, [2] is 1 and [3] is 0.6. For a 50-cell
     * picture on a 1080-wide view this gives about 4.81, 2.41, 1 and 0.6. The zoom slider clamps
     * the zoom between [3] and [0].
     */
    public final float[] zoom=new float[4];
    /**
     * Side length of the square picture in cells. loadPicture sets it on the worker task from the
     * square root of the pixel count, before the cells or the camera use it.
     */
    public  int sizeImage;
    /**
     * One tool per palette entry, in reversed palette order, so a cell's paletteIndex is its
     * tool's position in this array.
     */
    public final Array<ColorTool> colorTools=new Array();
    /**
     * Cells in row-major pixel order. The position in this array is the cell index that paint
     * records and that render computes from the camera position.
     */
    public final Array<PixelCell> pixelCells =new Array<>();
    /**
     * Cell indices in the order they were filled. It is seeded from the saved draw or finish file,
     * grows by one in each paint call, and is replayed in END.
     */
    public final IntArray endDrawArray=new IntArray();
    public Group groupTools,groupOkCancel;
    public MyGroupMoved groupColors;
    /**
     * activeColorTool holds a color value taken from getIntColor or the inverted palette, not a
     * palette position, because it is compared with PixelCell.intColor; the Eraser sets it to 0.
     * While magicStickPending is above zero, render draws every cell instead of only the visible
     * window.
     */
    public int activeColorTool=0,magicStickPending;
    /**
     * These values are recomputed from the camera zoom on every frame in render, so setting them
     * elsewhere lasts one frame at most.
     */
    public float alphaNumber=1,alphaGrey=1,alphaActiveGray=1;
    public Label labelComplete;
    public Image lineComplete;
    /**
     * Set by paint and cleared by reloadPicture, so the picture is moved between library lists
     * once per session with changes, whether that happens when the game is finished or when the
     * screen is hidden.
     */
    public boolean reloadPicture =false;
    /**
     * Once set by checkFinish, render stops toggling the OK/Cancel group with the zoom, so that
     * group stays visible.
     */
    public boolean finishGame=false;
    /**
     * Progress file that paint appends "index#" entries to. It is assigned only when the picture
     * has no finish map, and moveToFinishArray compresses it into the finish file and then deletes
     * it.
     */
    public FileHandle fileDraw;
    /**
     * Tool strip buttons in TOOLS_TYPE order. Their visibility comes from the "ActiveTools-"
     * preferences, and repositionTools lays out only the visible ones.
     */
    public Array<MyButton> buttonToolsArray;
    public MyAnimation animationColor;
    private ToolsLabel toolsLabel;
    public MenuGroup editToolsMenu;
    private TrainingGroup trainingMenu;
    /**
     * Callbacks that the game can invoke through game.gameListener while this screen is showing.
     * createActors installs them and hide removes them, and each implementation defers its UI work
     * to the render thread with postRunnable.
     */
    public interface Listener {
        void closeAddHintButton();
        void updateVip();
        void updateLabelTool();
        void updateLabelTool(TOOLS_TYPE tool);
    }
    /**
     * The declaration order fixes the button order in the tool strip and in the Tools menu, and
     * each name is also used as the key for the button's texture region and its text.
     */
    public enum TOOLS_TYPE {Eraser,Pencil,ZoomGameDefault,ZoomMinus,ZoomPlus,ZoomSlider,Help,MagicStick,Bomb}
    /**
     * Each name except Vip is also a texture region name for the icon on its reward offer.
     */
    public enum HINTS_TYPE {Help,MagicStick2,Bomb2,Vip}
    private Array<MyButton> buttonHintsArray;
    /**
     * Each value becomes one row of the settings menu, labelled by the text looked up under its
     * name. The menu height is computed from how many values there are.
     */
    public enum SETTINGS_TYPE{Tools,nextColor,DoubleTap,DoubleTapFind,AmountColorDraw,Training}
    public MenuGroup settingsMenu;
    /**
     * Processors are queried in the order they were added: game.stage, then stageMenu, then the
     * gesture detector. A touch that a UI actor handles therefore does not reach the picture
     * gestures.
     */
    private final InputMultiplexer inputMultiplexer=new InputMultiplexer();
    private final Random random=new Random();
    private Group groupEndTools;
    private ShareGroup shareGroup;

    /**
     * Seconds left in which a second tap on the already active color counts as a double tap. A tap
     * sets it to 0.25 and render counts it down outside END.
     */
    private float doubleTapWindow;

    /**
     * Replay speed from the slider range 1 to 20, shown as the value divided by 10, so the default
     * of 10 reads "1.0".
     */
    public int speedAnimEnd=10;

    public STATE_PRINT statePrint=STATE_PRINT.PENCIL;
    public STATE_GAME stateGame=STATE_GAME.LOAD;

    private Array<MyButton> buttonsToolsEndArray;
    /**
     * replayStep is the number of cells started per frame during the replay, and replayedCells is
     * how far into endDrawArray the replay has got.
     */
    private int replayStep=0,replayedCells=0;
    /**
     * Index into zoom that was last chosen by the zoom buttons or by a hint jump.
     */
    private int intZoom=0;
    /**
     * The default view places the camera this far below the picture's center, which moves the
     * picture up on screen. It stays 0 unless the view is wider than 1200.
     */
    private float deltaCameraY=0;
    private MyButton buttonGiftBox;
    /**
     * amountEndPixels is the size of endDrawArray just after loading, and checkFinish compares
     * against it to tell a picture finished in this session from one that was already complete.
     * animEndDrawType is the selected replay animation, 0 to 3.
     */
    private int amountEndPixels=0,animEndDrawType=0;
    private final MainClass game;
    private final Picture picture;
    /**
     * A value of 111 selects the canvas paths: canvas event logging, save.txt progress, exit to
     * ModsLibraryScreen and no library move. Values 17 and 18 change how the picture is moved
     * between library lists.
     */
    private final int activeCategory;
    /**
     * Loading progress from 5 to just under 95. The worker task writes it and render reads it for
     * the bar while in LOAD.
     */
    private float percentLoad;
    /**
     * Number of cells with a colorable palette value, counting cells that were already filled when
     * the picture was loaded. It is the denominator of the progress percentage.
     */
    private int allPixelToColor=0;
    /**
     * Set only by the constructor that takes a canvas, and read only on the activeCategory 111
     * paths.
     */
    private Canvas canvas;

    /**
     * Used for canvas pictures (activeCategory 111), whose logging and exit paths read the canvas.
     */
    public GameScreen(MainClass game,Picture picture,int activeCategory,Canvas canvas) {
        this.canvas = canvas;
        this.game = game;
        this.picture = picture;
        this.activeCategory=activeCategory;
        // Starts the asynchronous load; the UI actors are built later, when the loaded data is
        // posted back to the render thread.
        create();
    }

    /**
     * Leaves canvas null, so it serves pictures whose activeCategory is not 111.
     */
    public GameScreen(MainClass game,Picture picture,int activeCategory) {
        this.game = game;
        this.picture = picture;
        this.activeCategory=activeCategory;
        create();
    }

    /**
     * Each state change also restores the default camera framing and shows only the groups of the
     * new state: the tools, palette and tools label in DRAW, and the replay controls in END.
     */
    private void changeStateGame(STATE_GAME stateGame){
        this.stateGame=stateGame;
        // Subtracting deltaCameraY reproduces the same framing as the ZoomGameDefault button and
        // createActors.
        game.camera.position.set(sizeImage*sizeCell/2f,(sizeImage*sizeCell/2f)-deltaCameraY,0);
        game.camera.zoom=zoom[0];
        game .camera.update();

        groupTools.setVisible(stateGame==STATE_GAME.DRAW);
        groupColors.setVisible(stateGame==STATE_GAME.DRAW);
        toolsLabel.setVisible(stateGame==STATE_GAME.DRAW);
        groupEndTools.setVisible(stateGame==STATE_GAME.END);

        // Returning to DRAW removes the share group's temporary files. Entering END may show an
        // interstitial to non-VIP users and then restarts the replay from its first cell.
        switch (stateGame) {
            case DRAW:
                shareGroup.deleteTempFiles();
                break;
            case END:
                if (!vip)
                    game.adHelper.showInterAd ( 0,debugAndroid?0:180);
                // replayStep must be computed before the replay starts, or the first frames would
                // use the previous picture's rate.
                updateSpeedAnimEnd();
                startAnimEndDraw();
                break;
        }

    }

    /**
     * Back closes the topmost overlay first, in the order share panel, training, tools menu,
     * settings. With nothing open, it leaves END for DRAW. In DRAW it exits only when the camera
     * sits at zoom[0] and at the unshifted picture center; otherwise it moves the camera there.
     * Since the center check leaves out deltaCameraY, on views wider than 1200 the first press
     * recenters the camera and a second press exits.
     */
    private void backKey() {
        if (shareGroup.isVisible())
        {
            // While the share panel is recording, Back leaves it open and does nothing else.
            if (!shareGroup.isRecord())
                shareGroup.setVisible(false);
        }
        else if (trainingMenu !=null&&trainingMenu.isVisible())
                trainingMenu.setVisible(false);
        else if (editToolsMenu.isVisible())
            editToolsMenu.setVisible(false);
        else if (settingsMenu.isVisible())
            settingsMenu.setVisible(false);
        else  {
            if (stateGame ==STATE_GAME.END) {
                changeStateGame(STATE_GAME.DRAW);
            }
            else {
                // The exact float comparison works because the reset below writes these same
                // values, so a second Back press after a reset matches them.
                if (game.camera.zoom==zoom[0]&&game.camera.position.x==sizeImage*sizeCell/2f&&game.camera.position.y==sizeImage*sizeCell/2f)
                    exitGame();
                else {
                    game.camera.position.set(sizeImage*sizeCell/2f,sizeImage*sizeCell/2f,0);
                    intZoom=0;
                    game.camera.zoom=zoom[0];
                    game.camera.update();
                }
            }
        }
    }

    /**
     * Progress comes from the remaining counts of the visible color tools. Finished colors are
     * hidden once their count reaches zero, so they add nothing. Example: with allPixelToColor 400
     * and 100 cells left, progress is 75 and the green line covers 75% of wVirtualSize.
     */
    private void checkFinish() {
        float amount=0;
        for ( int i=0; i<colorTools.size; i++) {
            if (colorTools.get(i).isVisible())
                amount += colorTools.get(i).sumNotColorPixel;
        }
        int progress=100;
        // A picture with no colorable cells shows 100% and counts as finished at once.
        if (allPixelToColor>0)
            progress= (int) (100-(amount*100/allPixelToColor));
        labelComplete.setText(progress+"%");
        lineComplete.setWidth(progress*wVirtualSize/100f);
        // The percentage label follows the end of the green line but is clamped so it stays fully
        // inside the view width.
        labelComplete.setX(Math.min(lineComplete.getX()+lineComplete.getWidth(),wVirtualSize-labelComplete.getWidth()));

        // Once finished, the OK/Cancel group is shown and the tool strip stops taking touches. The
        // camera returns to the default framing even when the picture was already complete on
        // load, because createActors calls this method too.
        if (amount<=0) {
            groupOkCancel.setVisible(true);
            game.camera.position.set(sizeImage*sizeCell/2f,(sizeImage*sizeCell/2f)-deltaCameraY,0);
            game.camera.zoom=zoom[0];
            game .camera.update();

            finishGame =true;
            groupTools.setTouchable(Touchable.disabled);
            // The celebration runs only if cells were filled in this session. A picture that was
            // already complete on load keeps endDrawArray at amountEndPixels and skips it.
            if (endDrawArray.size!=amountEndPixels) {

                // Canvas pictures are logged under a fixed event suffix and carry the canvas name
                // as their category.
                if (activeCategory==111) {
                    try{
                        Array<EventLog> eventLogs = new Array<>();

                        eventLogs.add(new EventLog("Picture", String.valueOf(this.picture.intPicture)));

                        eventLogs.add(new EventLog("DIFF", "DATA"));
                        eventLogs.add(new EventLog("Category", canvas.getName()));
                        game.helper.logEvent("FINISH_PICTURE"+111, eventLogs);
                        L.Log( "EventLog: Name=FINISH_PICTURE"+111+" parameters"+ Arrays.toString(eventLogs.items));
                    } catch (Exception e)
                    {
                        L.ERROR("LogEvent Exception: "+ e.getMessage());
                    }

                }

                else
                {
                    try{
                        // Library pictures are grouped by intPicture divided by 5000, so 12345
                        // gives category 2. Other pictures use 99 and are logged with a negated
                        // picture number and a "LOAD" source.
                        int category=this.picture.library?this.picture.intPicture/5000:99;

                        Array<EventLog> eventLogs = new Array<>();
                        eventLogs.add(new EventLog("Picture", String.valueOf(this.picture.library?this.picture.intPicture:-this.picture.intPicture)));

                        eventLogs.add(new EventLog("DIFF", !this.picture.library?"LOAD":"DATA"));
                        eventLogs.add(new EventLog("Category", String.valueOf(this.picture.category)));
                        game.helper.logEvent("FINISH_PICTURE"+category, eventLogs);
                        L.Log( "EventLog: Name=FINISH_PICTURE"+category+" parameters"+Arrays.toString(eventLogs.items));
                    } catch (Exception e)
                    {
                        L.ERROR("LogEvent Exception: "+ e.getMessage());
                    }
                }

                // Deactivating every tool button also hides the MagicStick and Bomb overlays
                // through the overridden setActive.
                for (int i = 0; i<buttonToolsArray.size; i++)
                {
                    buttonToolsArray.get(i).setActive(false);
                }
                // The achievement depends on the picture category: -1 gives Creator, 10 and above
                // gives Master, and 0 to 9 gives Pixel.
                if (this.picture.category==-1)
                    game.addAch ( "Creator" );
                if (this.picture.category >= 10)
                    game.addAch ( "Master" );
                if (this.picture.category >= 0 && this.picture.category < 10)
                    game.addAch ( "Pixel" );

                game.manager.playSound ( "complete" );

                // The ribbon starts just above the top edge, centered on x 960 and turned 180
                // degrees about its center. It drops 225 units with an elastic ease in one second,
                // stays for 2.5 seconds and is then hidden with its label.
                Group groupText=new Group();
                stageMenu.addActor(groupText);

                Image ribbon=new Image(game.getRegion("LentaName"));
                ribbon.setOrigin(Align.center);
                ribbon.setRotation ( 180);
                ribbon.setPosition(960f-ribbon.getWidth()/2,MainClass.height);
                groupText.addActor(ribbon);

                Label labelFinish=new Label(game.manager.getText("Finish"),labelStyleWhite);
                labelFinish.setPosition ( ribbon.getX ()+ribbon.getWidth () / 2f - labelFinish.getWidth () / 2f, ribbon.getY ()+ribbon.getHeight () / 2f - labelFinish.getHeight () / 2f );
                groupText.addActor(labelFinish);
                groupText.addAction(sequence(moveBy(0,-225,1, Interpolation.elasticOut),delay(2.5f),  visible(false)));

                // Deferred to the next frame; finishGame is already set, so reloadPicture takes
                // the finish path and moves the picture to the finished list.
                Gdx.app.postRunnable(() -> {
                            reloadPicture ( );
                            if (!vip)
                                game.adHelper.showInterAd ( 0,180 );

                        }

                );
            }
        }
    }

    /**
     * Sets up input and the two empty groups that loadPicture's worker needs to populate. The
     * loading indicator stays on until createActors ends.
     */
    private void create() {
        game.setLoading(true,0);
        stageMenu.setViewport(game.viewportStatic);
        stageGame.setViewport(game.viewport);
        // A long press fires after 0.2 s, and a touch that strays more than 20 units from its
        // start no longer counts as a tap.
        GestureDetector gd = new GestureDetector(new GameGesture(game,this));
        gd.setLongPressSeconds(0.2f);
        gd.setTapSquareSize(20);
        inputMultiplexer.addProcessor(game.stage);
        inputMultiplexer.addProcessor(stageMenu);
        inputMultiplexer.addProcessor(gd);

        groupTools=new Group();
        stageMenu.addActor(groupTools);
        groupColors=new MyGroupMoved(MyGroupMoved.MOVE_TYPE.X_MOVE,new Vector2(x0,0),new Vector2(wVirtualSize,210));
        stageMenu.addActor(groupColors);

        // The picture loads asynchronously, so the state stays LOAD and render shows the progress
        // bar until createActors switches to DRAW.
        loadPicture();
        if (!vip) {
            game.adHelper.showAppOpenAd ( 0,180);
            game.adHelper.showInterAd ( 0,180);

        }

    }

    /**
     * Runs on the render thread after loadPicture has built the cells and palette. The default
     * zoom fits sizeImage plus 2 cells across the view width; wider than 1500 it fits them across
     * 1500 instead. Example: 50 cells on a 1080-wide view give zoom 5200/1080, about 4.81.
     */
    private void createActors() {
        game.camera.position.set(sizeImage*sizeCell/2f,sizeImage*sizeCell/2f,0);
        game.camera.zoom=(float)(sizeImage+2)*sizeCell/wVirtualSize;
        if (wVirtualSize>1500) {
            game.camera.zoom=(float)(sizeImage+2)*sizeCell/1500;
            // This works out to half the picture height minus 640 units scaled by the zoom.
            // Example at width 1920: zoom 5200/1500 ≈ 3.467, so deltaCameraY ≈ 2550 − 640 × 3.467
            // ≈ 331.
            deltaCameraY=(((((sizeImage+1)*sizeCell)/2f)/game.camera.zoom)-640)*game.camera.zoom;
        }
        else if (wVirtualSize>1200)
            deltaCameraY=(((((sizeImage+1)*sizeCell)/2f)/game.camera.zoom)-640)*game.camera.zoom;
        game .camera.update();

        // zoom[0] takes the fitted zoom just computed, and zoom[1] is half of it.
        zoom[1]= (zoom[0]= game .camera.zoom)/2f;
        zoom[2]= 1f;
        zoom[3]= 0.6f;



        groupTools.setX(x0 );

        // An empty gesture listener still reports touch-down as handled, so touches on the tool
        // panel stay with stageMenu instead of falling through to the picture's gesture detector.
        groupTools.addListener(new ActorGestureListener() {  });
        groupTools.setSize(wVirtualSize ,320);

        Image imageBackTools=new Image(game.getRegion("Pixel"));
        imageBackTools.setColor(Color.valueOf("fffbef"));
        imageBackTools.setSize(groupTools.getWidth( ),groupTools.getHeight());
        groupTools.addActor(imageBackTools);

        Image lineTop=new Image(game.getRegion("Pixel"));
        lineTop.setSize(groupTools.getWidth( ),5);
        lineTop.setColor(Color.valueOf("ffaa3a"));
        lineTop.setPosition(0,groupTools.getHeight()-lineTop.getHeight());
        groupTools.addActor(lineTop);

        lineComplete=new Image(game.getRegion("Pixel"));
        lineComplete.setSize(0,5);
        lineComplete.setColor(Color.valueOf("0eca00"));
        lineComplete.setPosition(0,groupTools.getHeight()-lineComplete.getHeight());
        groupTools.addActor(lineComplete);

        labelComplete=new Label("100%",new Label.LabelStyle(game.manager.getFont(0),Color.valueOf("0eca00")));
        labelComplete.setTouchable(Touchable.disabled);
        labelComplete.setPosition(0,lineComplete.getY()+lineComplete.getHeight()+2);
        labelComplete.setAlignment(Align.left);
        groupTools.addActor(labelComplete);

        // This overlay and the Bomb one below are shown at a quarter opacity while their tool is
        // active. The overridden setActive of the tool buttons toggles them.
        Image imageMagicStickFx=new Image(game.getRegion("MagicStick2"));
        imageMagicStickFx.setTouchable(Touchable.disabled);
        imageMagicStickFx.setAlign(Align.center);
        imageMagicStickFx.setScale(2);
        imageMagicStickFx.setPosition(groupTools.getWidth()/2-imageMagicStickFx.getWidth() ,MainClass.height-groupTools.getHeight());
        imageMagicStickFx.getColor().a=0.25f;
        imageMagicStickFx.setVisible(false);
        groupTools.addActor(imageMagicStickFx);

        Image imageBombFx=new Image(game.getRegion("Bomb2"));
        imageBombFx.setTouchable(Touchable.disabled);

        imageBombFx.setAlign(Align.center);
        imageBombFx.setScale(2);
        imageBombFx.setPosition(groupTools.getWidth()/2-imageBombFx.getWidth() ,MainClass.height-groupTools.getHeight());
        imageBombFx.getColor().a=0.25f;
        imageBombFx.setVisible(false);
        groupTools.addActor(imageBombFx);

        buttonToolsArray=new Array<>();

        // Counts above 999 are shown in thousands with one decimal, so 1500 becomes "1.5k" and
        // 12345 becomes "12.3k".
        DecimalFormat df=new DecimalFormat("#0.0");
        // Buttons are added in TOOLS_TYPE order, so a button's index equals its tool's ordinal.
        // get(X.ordinal()) and the editToolsMenu loop rely on this.
        for (int i = 0; i< TOOLS_TYPE.values ( ).length; i++) {
            final int finalI = i;
            final TOOLS_TYPE toolType = TOOLS_TYPE.values ()[i];
            // Overriding setActive ties the MagicStick and Bomb overlays to the button state, so
            // every path that activates or deactivates those tools also shows or hides the
            // overlay.
            final MyButton button=new MyButton(game.getRegion(TOOLS_TYPE.values ()[i].toString ())) {
                @Override
                public void setActive(boolean active) {
                    super.setActive ( active );
                    switch (toolType) {
                        case  MagicStick:
                            imageMagicStickFx.setVisible(active );
                            break;
                        case  Bomb:
                            imageBombFx.setVisible(active );
                            break;

                    }

                }
            };
            button.labelActive=false;
            // Only non-VIP users see counters, and only on the three consumable tools. Buttons
            // without a counter return a null label, and later code checks for that.
            if (!vip&&(toolType== TOOLS_TYPE.Help||toolType== TOOLS_TYPE.MagicStick||toolType== TOOLS_TYPE.Bomb)){
                String text="";
                switch (toolType)
                {
                    case MagicStick:
                        text=String.valueOf(amountMagicStick);
                        if (amountMagicStick>999)
                            text=df.format((float)amountMagicStick/1000)+"k";
                        break;
                    case Bomb:
                        text=String.valueOf(amountBomb);
                        if (amountBomb>999)
                            text=df.format((float)amountBomb/1000)+"k";
                        break;
                    case Help:
                        text=String.valueOf(amountHelp);
                        if (amountHelp>999)
                            text=df.format((float)amountHelp/1000)+"k";
                        break;
                }
                Label labelAmount=new Label(text,labelStyleBlack);
                labelAmount.setAlignment ( Align.center );
                button.addLabel(labelAmount);

                button.addActor(labelAmount);
            }
            // Each tool button is shown by default except ZoomSlider, unless the Tools menu has
            // saved a different choice.
            button.setVisible(preferences.getBoolean("ActiveTools-"+ toolType,toolType!= TOOLS_TYPE.ZoomSlider));

            // Only the four mode tools get an "active" image, loaded from the tool's region name
            // plus "2".
            if ((toolType== TOOLS_TYPE.Eraser)||(toolType== TOOLS_TYPE.Pencil)||(toolType== TOOLS_TYPE.MagicStick)||(toolType== TOOLS_TYPE.Bomb)) {
                Image imageActive=new Image(game.getRegion(TOOLS_TYPE.values ()[i].toString ()+"2"));
                button.addImageActive(imageActive);
            }
            button.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int mouseButton) {
                    switch (toolType)
                    {
                        case  ZoomGameDefault:
                            intZoom=0;
                            game.camera.position.set(sizeImage*sizeCell/2f,(sizeImage*sizeCell/2f)-deltaCameraY,0);
                            game.camera.zoom=zoom[0];
                            game .camera.update();
                            break;
                        case  ZoomPlus:
                            // The loop scans from the closest preset outward for the first preset
                            // at or above the current zoom, then steps one preset closer. Example
                            // with presets 4.81, 2.41, 1, 0.6 and zoom 1.5: index 1 matches, so
                            // the zoom becomes 1. If the zoom is above every preset, the previous
                            // intZoom is reused.
                            for ( int i=zoom.length-1; i>=0; i--) {
                                if (game.camera.zoom<=zoom[i]) {
                                    intZoom=i;
                                    break;
                                }
                            }
                            intZoom++;
                            if (intZoom>3)intZoom=3;
                            game.camera.zoom=zoom[intZoom];
                            break;
                        case  ZoomMinus:
                            // This is the mirror of ZoomPlus. Example: zoom 1.5 first satisfies
                            // zoom >= preset at index 2, so the zoom becomes zoom[1], about 2.41.
                            // At zoom[0] it stays there.
                            for ( int i=0; i<zoom.length; i++) {
                                if (game.camera.zoom>=zoom[i]) {
                                    intZoom=i;
                                    break;
                                }
                            }
                            intZoom--;
                            if (intZoom<0)intZoom=0;
                            game.camera.zoom=zoom[intZoom];
                            break;
                        case  MagicStick:
                            // Without a stick left, a non-VIP user gets the reward offer instead.
                            // Tapping the active stick turns it off, and otherwise every tool is
                            // cleared before the stick alone is turned on.
                            if ((amountMagicStick<=0)&&(!vip)) {
                                openAddHintsButtons(HINTS_TYPE.MagicStick2);
                                return;
                            }
                            if (button.isActive()) {
                                button.setActive(false);
                                return;
                            }
                            for ( int i=0; i<buttonToolsArray.size; i++) {
                                buttonToolsArray.get(i).setActive(false);
                            }
                            button.setActive(true);
                            statePrint =STATE_PRINT.PENCIL;
                            break;
                        case  Bomb:
                            // Works like MagicStick, using the bomb counter and the Bomb2 offer.
                            if ((amountBomb<=0)&&(!vip)) {
                                openAddHintsButtons(HINTS_TYPE.Bomb2);
                                return;
                            }

                            if (button.isActive()) {
                                button.setActive(false);
                                return;
                            }
                            for ( int i=0; i<buttonToolsArray.size; i++) {
                                buttonToolsArray.get(i).setActive(false);
                            }
                            button.setActive(true);
                            statePrint =STATE_PRINT.PENCIL;
                            break;
                        case  Help:
                            // Jumps to the first unfinished cell of the active color in index
                            // order, zooming in to at most zoom[2], and spends one hint for
                            // non-VIP users. Because the same first cell is found every time, a
                            // repeated tap before it is filled finds the camera already there and
                            // spends nothing.
                            if ((vip)||(amountHelp>0)){
                                 for ( int i=0; i<pixelCells.size; i++)  {
                                    if  (pixelCells.get(i).complete)continue;
                                    if (pixelCells.get(i).intColor==activeColorTool){
                                        if ((pixelCells.get(i).pos.x==game.camera.position.x)&&(pixelCells.get(i).pos.y==game.camera.position.y))
                                            return;

                                        vibrate();
                                        game.manager.playSound("hint");
                                        if (game.camera.zoom>zoom[2]) {
                                            game.camera.zoom=zoom[2];
                                            intZoom=2;
                                         }
                                        game.camera.position.set(pixelCells.get(i).pos.x,pixelCells.get(i).pos.y,0);

                                        if (!vip)
                                        {
                                            // The new count is saved under "tips" and written at
                                            // once, so a hint spent here survives a crash.
                                            amountHelp--;
                                            preferences.putInteger("tips",amountHelp);
                                            preferences.flush();
                                            String text=String.valueOf(amountHelp);
                                            if (amountHelp>999)
                                                text=df.format((float)amountHelp/1000)+"k";
                                            button.getLabel().setText(text);

                                        }
                                        break;
                                    }
                                }
                            }
                            else
                                openAddHintsButtons(HINTS_TYPE.Help);
                            break;
                        case  Eraser:
                            // Debug builds complete the picture from this button instead. With
                            // left Control held every cell goes through paint; otherwise every
                            // cell from index 1 onward is flagged complete without paint. The
                            // debugAndroid path paints every cell except the middle one on a
                            // background task.
                            if (debug)
                                if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT))
                                    for ( int i=0; i<pixelCells.size; i++)
                                        pixelCells.get(i).paint();
                                else
                                    for ( int i=1; i<pixelCells.size; i++){
                                        pixelCells.get(i).paint = true;
                                        pixelCells.get(i).alphaColor = 1;
                                        pixelCells.get(i).complete = true;
                                    }
                            else if (debugAndroid) {
                                game.mainServices.submit ( () -> {
                                    for ( int i=0; i<pixelCells.size; i++)  {
                                        if  (i ==pixelCells.size/2) continue;
                                        pixelCells.get(i).paint();
                                    }
                                } );

                            }
                            else
                            {
                                // The eraser cannot share a turn with MagicStick or Bomb, so both
                                // are turned off first. Turning the eraser on also clears the
                                // color selection and sets activeColorTool to 0.
                                buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).setActive(false);
                                buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).setActive(false);

                                if (button.isActive()) {
                                    button.setActive(false);
                                }
                                else {
                                    button.setActive(true);
                                    for (ColorTool colorTool : colorTools) colorTool.setActive(false);
                                    activeColorTool = 0;
                                }}
                            break;
                        case  Pencil:
                            // Pencil also clears MagicStick and Bomb and switches the print mode
                            // between BRUSH (on) and PENCIL (off).
                            buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).setActive(false);
                            buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).setActive(false);

                            if (button.isActive()) {
                                button.setActive(false);
                                statePrint =STATE_PRINT.PENCIL;
                            }
                            else {
                                button.setActive(true);
                                statePrint =STATE_PRINT.BRUSH;
                            }
                            break;
                    }

                }
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click");

                }
                @Override
                public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                    // Dragging the ZoomSlider button sideways changes the zoom. The speed is
                    // 5/zoom clamped to 1..100, and the drag is divided by ten times that.
                    // Example: at zoom 2.5 the speed is 2, so a 10-unit drag to the right lowers
                    // the zoom by 0.5. The result is clamped between zoom[3] and zoom[0].
                    if  (TOOLS_TYPE.values ()[finalI] == TOOLS_TYPE.ZoomSlider) {
                        float speedZoom=5f/game.camera.zoom;
                        if (speedZoom>100)speedZoom=100;
                        if (speedZoom<=1)speedZoom=1;
                        deltaX/=(speedZoom*10);
                        game.camera.zoom-=deltaX;

                        if (game.camera.zoom<zoom[3])
                            game.camera.zoom=zoom[3];
                        if (game.camera.zoom>zoom[0])
                            game.camera.zoom=zoom[0];
                    }
                }
            });
            groupTools.addActor(button);
            buttonToolsArray.add(button);
        }
        // The layout needs all buttons and their saved visibility, so it runs once after the loop.
        repositionTools();

        // A nine-frame ball animation that paint tints with a finished color and plays above that
        // color's tool.
        animationColor=new MyAnimation(game.getRegion("SpriteBall"),1,9,0.05f,false);
        animationColor.setSize(233,233);
        animationColor.setVisible(false);
        groupTools.addActor(animationColor);

        // Reward offers start hidden. The Vip offer waits just left of the panel and the others
        // just right of it, and openAddHintsButtons slides them in.
        buttonHintsArray =new Array<>();
        for (int i = 0; i< HINTS_TYPE.values ( ).length; i++) {
            final int finalI = i;
            MyButton button;
            if (HINTS_TYPE.values ()[i]== HINTS_TYPE.Vip)
            {
                button = new MyButton(game.getRegion("AddTipsVip"));

                button.setPosition(x0 -button.getWidth(),imageBackTools.getHeight());

            }
            else {
                int amount=0;
                switch(HINTS_TYPE.values()[i]){
                    case Help:
                        amount=MainClass.HELP_REWARD;
                        break;
                    case MagicStick2:
                        amount=MainClass.STICK_REWARD;
                        break;
                    case Bomb2:
                        amount=MainClass.BOMB_REWARD;
                        break;
                }
                Image imageLoading=new Image(game.getRegion("Loading"));

                Label labelAddAmount=new Label("+"+amount,labelStyleBlack);
                Image imageHintType=new Image(game.getRegion(HINTS_TYPE.values()[i].toString()));
                // While active, the offer shows a spinning loading image instead of its icon and
                // amount, which marks that a reward ad is pending.
                button=new MyButton ( game.getRegion ( "AddTips" ) ) {
                    @Override
                    public void setActive(boolean active) {
                        super.setActive ( active );
                        labelAddAmount.setVisible ( !active );
                        imageHintType.setVisible ( !active );
                        imageLoading.setVisible ( active );
                    }
                };
                button.setPosition(wVirtualSize,imageBackTools.getHeight());
                imageHintType.setPosition(100,button.getHeight()/2-imageHintType.getHeight()/2);
                button.addActor(imageHintType);
                labelAddAmount.setPosition(imageHintType.getX()+imageHintType.getWidth()+5,imageHintType.getY()+imageHintType.getHeight()/2-labelAddAmount.getHeight()/2);
                button.addActor(labelAddAmount);

                imageLoading.setOrigin(Align.center);
                imageLoading.setVisible(false);
                imageLoading.addAction(forever(rotateBy(-360,2)));
                imageLoading.setPosition(button.getWidth()/2-imageLoading.getWidth()/2,button.getHeight()/2-imageLoading.getHeight()/2);
                button.addActor(imageLoading);
            }
            button.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int mouseButton) {
                    // An active offer ignores further taps until openAddHintsButtons(null) resets
                    // it. Clearing its actions stops the scheduled slide-out, so the offer stays
                    // on screen while the ad loads.
                    if (button.isActive ( ))return;
                    if (HINTS_TYPE.values()[finalI]!=HINTS_TYPE.Vip) {
                        button.setActive ( true );
                        button.clearActions ( );
                    }
                    // Each reward offer passes its own number to showRewardAd: 1 for Help, 2 for
                    // MagicStick2 and 3 for Bomb2. The Vip offer opens the premium menu and never
                    // goes into the loading state.
                    switch(HINTS_TYPE.values()[finalI]){
                        case Help:
                            game.adHelper.showRewardAd (   1);
                            break;
                        case MagicStick2:
                            game.adHelper.showRewardAd (   2);
                            break;
                        case Bomb2:
                            game.adHelper.showRewardAd (   3);
                            break;
                        case Vip:
                            game.premiumMenu .setVisible (true );
                            break;
                    }
                }
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int mouseButton) {
                    if (button.isActive ( ))return;
                    game.manager.playSound("click");
                }
            });
            button.setVisible(false);
            groupTools.addActor(button);
            buttonHintsArray.add(button);
        }

        toolsLabel=new ToolsLabel(game,this);
        stageMenu.addActor(toolsLabel);

        // This top bar holds OK on the right, Cancel on the left and Settings in the middle.
        // Before the picture is finished, render shows it only while the camera is zoomed out
        // close to zoom[0].
        groupOkCancel=new Group();
        stageMenu.addActor(groupOkCancel);
        MyButton buttonOk=new MyButton(game.getRegion("Ok"));
        buttonOk .setPosition(MainClass.width -x0 -buttonOk .getWidth(),MainClass.height -buttonOk .getHeight());
        buttonOk .addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            // OK moves from DRAW to the replay, and anywhere else it leaves the screen.
            if (stateGame==STATE_GAME.DRAW) changeStateGame(STATE_GAME.END);
            else  exitGame();
        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });
        groupOkCancel.addActor(buttonOk);


        MyButton buttonCancel=new MyButton(game .getRegion("Cancel"));
        buttonCancel.setPosition(x0,MainClass.height -buttonCancel.getHeight());
        buttonCancel.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            // Cancel returns from the replay to DRAW, and anywhere else it leaves the screen.
            if (stateGame==STATE_GAME.END) changeStateGame(STATE_GAME.DRAW);
            else exitGame();
        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });
        groupOkCancel.addActor(buttonCancel);

        MyButton buttonSettings=new MyButton(game .getRegion("Settings"));
        buttonSettings.setPosition(x0 +wVirtualSize/2-buttonSettings.getWidth()/2,MainClass.height-buttonSettings .getHeight()-5);
        buttonSettings.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {

            settingsMenu.setVisible(true);

        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });
        groupOkCancel.addActor(buttonSettings);

        groupEndTools =new Group();
        stageMenu.addActor(groupEndTools);

        buttonsToolsEndArray=new Array<>();

        // Four replay animation buttons are lined up from the right edge at y 45. A button's index
        // becomes animEndDrawType, which PixelCell.setAnim receives, and tapping one restarts the
        // replay with it.
        for (int i = 0; i<4; i++) {
            int finalI = i;
            MyButton buttonAnim=new MyButton(game.getRegion("ButtonAnim"+i));
            buttonAnim.addImageActive(new Image(game.getRegion("ButtonAnim"+i+"Active")));
            buttonAnim.setPosition(MainClass.width - x0 - buttonAnim.getWidth() * (4 - i), 45);
            buttonAnim.addListener(new ActorGestureListener(){ @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                animEndDrawType = finalI;
                startAnimEndDraw();
            } @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            } });
            groupEndTools.addActor(buttonAnim);
            buttonsToolsEndArray.add(buttonAnim);
        }

        // The slider runs from 1 to 20 in steps of 1, and the label shows the value divided by 10.
        final Label labelSpeed=new Label(game.manager.getText("Speed")+":1.0",labelStyleBlack);
        final Slider sliderSpeed=new Slider(1,20,1,false,new Slider.SliderStyle(new TextureRegionDrawable( game.getRegion("SliderBg2")),new TextureRegionDrawable( game.getRegion("SliderKnob2"))));
        sliderSpeed.setWidth(279);
        sliderSpeed.setPosition(MainClass.width -x0 -buttonsToolsEndArray.get(0).getWidth()*2f-sliderSpeed.getWidth()/2,buttonsToolsEndArray.get(0).getY()+buttonsToolsEndArray.get(0).getHeight()+45);
        sliderSpeed.setValue(speedAnimEnd);
        // The listener reacts only to changes made by dragging. It returns false, so it does not
        // mark the event as handled.
        sliderSpeed.addListener(event -> {
            if (sliderSpeed.isDragging())
            if (speedAnimEnd!=sliderSpeed.getValue())
            {
                speedAnimEnd =(int)sliderSpeed.getValue();
                labelSpeed.setText(game.manager.getText("Speed")+":"+speedAnimEnd/10f);
                updateSpeedAnimEnd();
            }
            return false;
        });
        groupEndTools.addActor(sliderSpeed);

        labelSpeed.setAlignment(Align.center);
        labelSpeed.setTouchable(Touchable.disabled);
        labelSpeed.setPosition(sliderSpeed.getX()+sliderSpeed.getWidth()/2-labelSpeed.getWidth()/2,sliderSpeed.getY()-labelSpeed.getHeight()+10);
        groupEndTools.addActor(labelSpeed);

        // Plus and Minus step the speed by one within the slider range and keep the slider, the
        // label and replayStep in step with each other.
        MyButton buttonPlus=new MyButton(new Image(game.getRegion("Plus")),65,65);
        buttonPlus.imageDown.setColor(Color.valueOf("3d3d3d"));
        buttonPlus.setPosition(sliderSpeed.getX()+sliderSpeed.getWidth(),sliderSpeed.getY()+sliderSpeed.getHeight()/2-buttonPlus.getHeight()/2);
        buttonPlus.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            if (speedAnimEnd< sliderSpeed.getMaxValue()){
                sliderSpeed.setValue(++speedAnimEnd);
                labelSpeed.setText(game.manager.getText("Speed")+":"+speedAnimEnd/10f);
                updateSpeedAnimEnd();
            }
        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });
        groupEndTools.addActor(buttonPlus);

        MyButton buttonMinus=new MyButton(new Image(game.getRegion("Minus")),65,65);
        buttonMinus.imageDown.setColor(Color.valueOf("3d3d3d"));
        buttonMinus.setPosition(sliderSpeed.getX()-buttonMinus.getWidth(),sliderSpeed.getY()+sliderSpeed.getHeight()/2-buttonMinus.getHeight()/2);
        buttonMinus.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            if (speedAnimEnd> sliderSpeed.getMinValue()){
                sliderSpeed.setValue(--speedAnimEnd);
                labelSpeed.setText(game.manager.getText("Speed")+":"+speedAnimEnd/10f);
                updateSpeedAnimEnd();
            }
        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });

        groupEndTools.addActor(buttonMinus);

        // The template starts on, and toggling it sets drawEndGray on every cell to the new state.
        MyButton buttonTemplate=new MyButton(game.getRegion("Trafaret"));
        buttonTemplate.addImageActive(new Image(game.getRegion("TrafaretActive")));
        buttonTemplate.setPosition(buttonsToolsEndArray.get(0).getX()-buttonTemplate.getWidth(),buttonsToolsEndArray.get(0).getY()+buttonsToolsEndArray.get(0).getHeight()/2-buttonTemplate.getHeight()/2);
        buttonTemplate.setActive(true);
        buttonTemplate.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            buttonTemplate.setActive(!buttonTemplate.isActive());
            for (PixelCell pixel : pixelCells) pixel.drawEndGray =buttonTemplate.isActive();
        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });

        groupEndTools.addActor(buttonTemplate);

        MyButton buttonShare=new MyButton(game.getRegion("ShareIcon5"));

        buttonShare.setPosition(x0 +10.f,buttonTemplate.getY()+buttonTemplate.getHeight()/2f-buttonShare.getHeight()/2f);
        buttonShare.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            shareGroup.setVisible(true);

        } @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
            game.manager.playSound("click");
        } });
        groupEndTools.addActor(buttonShare);

        Label labelTemplate=new Label(game.manager.getText("Template"),labelStyleBlack);
        labelTemplate.setAlignment(Align.center);
        labelTemplate.setPosition(buttonTemplate.getX()+ buttonTemplate.getWidth()/2f- labelTemplate.getWidth()/2f,3);
        groupEndTools.addActor(labelTemplate);

        Label labelAnim=new Label(game.manager.getText("Anim"),labelStyleBlack);
        labelAnim.setAlignment(Align.center);
        labelAnim.setPosition(buttonTemplate.getX()+ buttonTemplate.getWidth()/2f- labelAnim.getWidth()/2f,3);
        groupEndTools.addActor(labelAnim);

        shareGroup =new ShareGroup(this);
        stageMenu.addActor(shareGroup);

        // The height grows with the number of setting rows: 250, plus 106 per row, plus 10 between
        // rows, plus 100. Six rows give 1036.
        settingsMenu =new MenuGroup(game,745,250+106*SETTINGS_TYPE.values ().length+10*(SETTINGS_TYPE.values ().length-1)+100,"Settings");
        settingsMenu.setVisible(false);
        stageMenu.addActor(settingsMenu);
        MyButton buttonSound=new MyButton(game.getRegion("SoundOff"));
        buttonSound.addImageActive(new Image(game.getRegion("SoundOn")));
        // The button shows On only at volume 100. Toggling switches between 100 and 0, passes the
        // fraction to the ad helper and saves it under "sound".
        buttonSound.setActive(soundVolume==100);
        buttonSound.setPosition(settingsMenu.getWidth()/2-110-buttonSound.getWidth()/2,settingsMenu.getHeight()-140-buttonSound.getHeight()/2);
        buttonSound.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            buttonSound.setActive(!buttonSound.isActive());
            soundVolume=buttonSound.isActive()?100:0;
            game.adHelper.setVolume ( soundVolume / 100f );
            preferences.putInteger("sound",soundVolume);
            preferences.flush();
            game.manager.playSound("click");
        } });
        Label labelSound=new Label(game.manager.getText("Sound"),labelStyleBlack);
        labelSound.setFontScale(0.625f);
        labelSound.setSize(labelSound.getPrefWidth(),labelSound.getPrefHeight());
        labelSound.setPosition(buttonSound.getWidth()/2-labelSound.getWidth()/2,-labelSound.getHeight());
        buttonSound.addActor(labelSound);
        settingsMenu.addActor(buttonSound);

        MyButton buttonVibration=new MyButton(game.getRegion("VibrationOff"));
        buttonVibration.addImageActive(new Image(game.getRegion("VibrationOn")));
        // Toggling flips the shared vibration flag, saves it, and then calls vibrate.
        buttonVibration.setActive(vibration);
        buttonVibration.setPosition(settingsMenu.getWidth()/2+110-buttonVibration.getWidth()/2,settingsMenu.getHeight()-140-buttonVibration.getHeight()/2);
        buttonVibration.addListener(new ActorGestureListener(){ @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
            buttonVibration.setActive(!buttonVibration.isActive());
            vibration=!vibration;
            preferences.putBoolean("vibration",vibration);
            preferences.flush();
            vibrate();
        } });
        Label labelVibration=new Label(game.manager.getText("Vibration"),labelStyleBlack);
        labelVibration.setFontScale(0.625f);
        labelVibration.setSize(labelVibration.getPrefWidth(),labelVibration.getPrefHeight());
        labelVibration.setPosition(buttonVibration.getWidth()/2-labelVibration.getWidth()/2,-labelVibration.getHeight());
        buttonVibration.addActor(labelVibration);
        settingsMenu.addActor(buttonVibration);


        // Labels wider than 500 are shrunk to fit, so a preferred width of 600 gets scale 0.833.
        for (int i = 0; i<SETTINGS_TYPE.values().length; i++) {
            final SETTINGS_TYPE _type=SETTINGS_TYPE.values()[i];
            Label labelName=new Label(game.manager.getText(SETTINGS_TYPE.values()[i].toString()),labelStyleBlack);
            if (labelName.getPrefWidth()>500)
                labelName.setFontScale(500/labelName.getPrefWidth());

            MyButton button;
            button=new MyButton(new Image(new NinePatch(game.getRegion("Button0"),42,42,42,42)),labelName,645,106);
            // Rows stack downward: row i sits 220 below the top minus (i+1) row steps of height
            // plus 10.
            button.setPosition(settingsMenu.getWidth()/2-button.getWidth()/2,settingsMenu.getHeight()-220-((i+1)*(button.getHeight()+10)));

            settingsMenu.addActor(button);

            // Tools and Training rows open a menu instead of a switch. The training group is
            // created the first time it is needed unless it already exists from the first run.
            if (_type== SETTINGS_TYPE.Training||_type== SETTINGS_TYPE.Tools)
            {
                button.addListener(new ActorGestureListener(){ @Override
                    public void tap(InputEvent event, float x, float y, int count, int button) {
                    switch (_type)
                    {
                        case Tools:
                            editToolsMenu.setVisible(true);
                            break;
                        case Training:
                            if (trainingMenu==null){
                                trainingMenu =new TrainingGroup(game,GameScreen.this);
                                stageMenu.addActor(trainingMenu);
                            }
                            trainingMenu.setVisible(true);
                            break;
                    }
                } @Override
                    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click");
                } });
                continue;
            }

            button.getLabel().setAlignment(Align.left);
            button.getLabel ().moveBy(40,0);

            // The switch rows show one of two images: On when the flag is set and Off otherwise.
            Image imageOn  = new Image(game.getRegion("SwitchOn"));
            imageOn.setPosition(button.getWidth()-imageOn.getWidth()-20,button.getHeight()/2-imageOn.getHeight()/2);
            button.addActor(imageOn);

            Image imageOff  = new Image(game.getRegion("SwitchOff"));
            imageOff.setPosition(imageOn.getX(),imageOn.getY());
            button.addActor(imageOff);

            switch (_type){
                case DoubleTap:
                    imageOn.setVisible(doubleTapStick);
                break;
                case DoubleTapFind:
                    imageOn.setVisible(doubleTapFind);
                break;
                case AmountColorDraw:
                    imageOn.setVisible(drawColorAmount);
                break;
                case nextColor:
                    imageOn.setVisible(nextColor);
                break;
            }

            imageOff.setVisible(!imageOn.isVisible());

            // Each switch flips its shared MainClass flag, saves it under its own key right away,
            // and shows the matching image.
            button.addListener(new ActorGestureListener(){ @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                switch (_type)
                {
                    case DoubleTap:
                        doubleTapStick = !doubleTapStick;
                        preferences.putBoolean("doubleTap2", doubleTapStick);
                        preferences.flush();
                        imageOn.setVisible(doubleTapStick);
                        break;
                    case DoubleTapFind:
                        doubleTapFind = !doubleTapFind;
                        preferences.putBoolean("doubleTapFind", doubleTapFind);
                        preferences.flush();
                        imageOn.setVisible( doubleTapFind);
                        break;
                    case AmountColorDraw:
                        drawColorAmount = !drawColorAmount;
                        preferences.putBoolean("amountColorDraw", drawColorAmount);
                        preferences.flush();
                        imageOn.setVisible( drawColorAmount);
                        break;
                    case nextColor:
                        nextColor = !nextColor;
                        preferences.putBoolean("nextColor", nextColor);
                        preferences.flush();
                        imageOn.setVisible(nextColor);
                        break;
                }
                imageOff.setVisible( !imageOn.isVisible());
            } @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            } });

          }

        // The menu is at most 840 wide. Its height is 250 plus 110 per tool plus 10 between tools,
        // which is 1320 for nine tools.
        editToolsMenu =new MenuGroup(game,wVirtualSize<840?wVirtualSize:840,250+(110)*TOOLS_TYPE.values ().length+(10*(TOOLS_TYPE.values ().length-1)),"Tools");
        editToolsMenu.setVisible(false);
        stageMenu.addActor(editToolsMenu);

        // Row i switches buttonToolsArray item i. It starts in that button's current visibility,
        // saves each change under "ActiveTools-" plus the tool name, and lays the strip out again.
        for (int i = 0; i< TOOLS_TYPE.values ().length; i++) {
            final TOOLS_TYPE _type=TOOLS_TYPE.values()[i];
            final int finalI = i;
            MyButton button;
            button=new MyButton(new Image(game.getRegion("SwitchOff")),110,110);
            button.addImageActive(new Image(game.getRegion("SwitchOn")),true);
            button.setActive(buttonToolsArray.get(i).isVisible());
            button.setPosition(0,editToolsMenu.getHeight()-125-(i+1)*(button.getHeight()+10));
            button.addListener(new ActorGestureListener(){ @Override
                public void tap(InputEvent event, float x, float y, int count, int mouseButton) {
                buttonToolsArray.get( finalI).setVisible(!buttonToolsArray.get( finalI).isVisible());
                preferences.putBoolean("ActiveTools-"+ _type,buttonToolsArray.get( finalI).isVisible());
                preferences.flush();
                button .setActive(!button .isActive());
                repositionTools();
            } @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            } });
            editToolsMenu.addActor(button);

            Image imageTool=new Image(game.getRegion(_type.toString()));
            imageTool.setPosition( button.getX()+button.getWidth(),( button.getY()+ button.getHeight()/2f-imageTool.getHeight()/2f));
            editToolsMenu.addActor(imageTool);

            Label labelToolName=new Label(game.manager.getText(_type.toString()),labelStyleBlack);
            labelToolName.setWrap(true);
            labelToolName.setWidth(editToolsMenu.getWidth()-50-button.getWidth()-imageTool.getWidth());
            labelToolName.setAlignment(Align.left);
            labelToolName.setPosition(imageTool.getX()+imageTool.getWidth(),( imageTool.getY()+ imageTool.getHeight()/2f- labelToolName.getHeight()/2f));
            editToolsMenu.addActor(labelToolName);
        }

        // The flag is saved before the training is shown, so the tutorial opens on the first run
        // only.
        if(!preferences.getBoolean ( "training",false)) {
            preferences.putBoolean ( "training",true);
            preferences.flush ();
            trainingMenu =new TrainingGroup(game,this);
            stageMenu.addActor(trainingMenu);
            trainingMenu.setVisible(true);
        }

        // Sets the starting progress. For an already complete picture it also shows the OK/Cancel
        // group and disables the tools without the celebration.
        checkFinish();
        // Leaving LOAD here is what makes render start drawing the picture and the UI.
        changeStateGame(STATE_GAME.DRAW);
        game.setLoading(false,0);
        // Each callback posts its UI work to the render thread, so callers on other threads do not
        // touch scene2d actors directly.
        game.gameListener=new Listener() {

            @Override
            public void updateVip() {
                Gdx.app.postRunnable(() -> hideToolLabels() );
            }

            @Override
            public void updateLabelTool() {
                // Each call posts its own runnable, so the three counters are refreshed in
                // separate runnables.
                updateLabelTool(  TOOLS_TYPE.Bomb );
                updateLabelTool(  TOOLS_TYPE.MagicStick );
                updateLabelTool(  TOOLS_TYPE.Help );
            }
            @Override
            public void updateLabelTool(TOOLS_TYPE type) {
                Gdx.app.postRunnable(() -> {
                    switch (type) {
                        case Bomb:
                            String text = String.valueOf(amountBomb);
                            if (amountBomb > 999)
                                text = df.format((float) amountBomb / 1000) + "k";
                            buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).getLabel().setText(text);
                            break;
                        case MagicStick:
                            text = String.valueOf(amountMagicStick);
                            if (amountMagicStick > 999)
                                text = df.format((float) amountMagicStick / 1000) + "k";
                            buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).getLabel().setText(text);
                            break;
                        case Help:
                            text = String.valueOf(amountHelp);
                            if (amountHelp > 999)
                                text = df.format((float) amountHelp / 1000) + "k";
                            buttonToolsArray.get(TOOLS_TYPE.Help.ordinal()).getLabel().setText(text);
                            break;
                    }
                });
            }

            @Override
            public void closeAddHintButton() {
                Gdx.app.postRunnable(() ->  {
                openAddHintsButtons(null);
                });
            }
            // Called after a VIP change. It hides every counter label on the tool buttons, because
            // VIP users have unlimited tools.
            private void hideToolLabels() {
                if (buttonHintsArray ==null)return;
                for (int i = 0; i<buttonToolsArray.size; i++) {
                    if (buttonToolsArray.get(i).getLabel()==null)continue;
                    buttonToolsArray.get(i).getLabel().setVisible(false);
                }
            }
        };
    }

    // Lays out the visible tool buttons in a centered row
    private void repositionTools() {
        // Button side is the view width divided by the visible count, capped at 110. The gap is
        // the leftover width split between neighbours and capped at 40, and the row is centered.
        // Example at 1080 wide: eight buttons give side 110 and gap 200/7 ≈ 28.6, filling the
        // width; nine give side 110 and gap 11.25.
        int visibleCount=0;
        for (int i = 0; i<buttonToolsArray.size; i++) {
            if (buttonToolsArray.get(i).isVisible())
                visibleCount++;
        }
        float size=wVirtualSize/visibleCount;
        if (size>110)size=110;
        float spacing=(wVirtualSize-visibleCount*size)/(visibleCount-1);
        if (spacing>40)spacing=40;
        float x=wVirtualSize/2-(visibleCount*size+(visibleCount-1)*spacing)/2;
        for (int i = 0; i<buttonToolsArray.size; i++) {
            if (!buttonToolsArray.get(i).isVisible())continue;
            buttonToolsArray.get(i).setSize(size,size);
            buttonToolsArray.get(i).fullSizeImages();
            buttonToolsArray.get(i).setPosition(x,groupTools.getHeight()-buttonToolsArray.get(i).getHeight());
            if (buttonToolsArray.get(i).getLabel()!=null) {
                buttonToolsArray.get(i).getLabel().setWidth(buttonToolsArray.get(i).getWidth());
                // Counter labels scale with the button: a 110-unit button keeps scale 1, and each
                // label hangs half below its button.
                buttonToolsArray.get(i).getLabel().setFontScale(buttonToolsArray.get(i).getHeight()/110f);
                buttonToolsArray.get(i).getLabel().setPosition(0,-buttonToolsArray.get(i).getLabel().getHeight()/2);
            }
            x+=buttonToolsArray.get(i).getWidth()+spacing;
        }
        // With no tool visible, the strip moves 115 units down.
        groupTools.setY(visibleCount==0?-115:0);
    }

    /**
     * Advances the replay once per END frame. After the last recorded cell, a running GIF or video
     * recording shows "Process" and waits for two seconds of frame time before finishRecording.
     * After that the highlighted animation button is turned off, which marks the replay as
     * finished.
     */
    private void updateEndDraw() {
        if (replayedCells>=endDrawArray.size) {
            if (shareGroup.gifRecord||shareGroup.videoRecord) {
                if (shareGroup.processTime==0)shareGroup.label.setText(game.manager.getText("Process"));
                if (shareGroup.processTime<2) {
                    shareGroup.processTime+=Gdx.graphics.getDeltaTime();
                    return;
                }
                shareGroup.finishRecording();
            }
            if (buttonsToolsEndArray.get(animEndDrawType).isActive())
                buttonsToolsEndArray.get(animEndDrawType).setActive(false);
            return;
        }
        // The last batch is cut to what remains. For example, 95 recorded, 90 done and replayStep
        // 10 replays only 5.
        int step=replayStep;
        if ((replayedCells +step)>endDrawArray.size)step=endDrawArray.size-replayedCells;
        for ( int i= replayedCells; i< replayedCells +step; i++){
            // Animation 2 gets a random 0 or 1 for each of its two extra arguments. Animation 3
            // gets a random point inside the picture's world area. Other animations get 0, 0.
            switch (animEndDrawType) {
                case 2:
                    pixelCells.get(endDrawArray.get(i)).setAnim(animEndDrawType,random.nextInt(2),random.nextInt(2));
                    break;
                case 3:
                    pixelCells.get(endDrawArray.get(i)).setAnim(animEndDrawType,random.nextInt(sizeImage*sizeCell),random.nextInt(sizeImage*sizeCell));
                    break;
                default:
                    pixelCells.get(endDrawArray.get(i)).setAnim(animEndDrawType,0,0);
            }
        }
    replayedCells +=step;
    }

    /**
     * The step grows with the recorded cell count: (count/150) × speed / 10 in integer steps, with
     * a floor of 10. Example: 3000 cells at speed 10 give 20 cells per frame, about 150 frames.
     * Any count below 1650 uses the floor of 10 at the default speed.
     */
    private void updateSpeedAnimEnd() {
        replayStep=((((endDrawArray.size)/150)*speedAnimEnd))/10;
        if (replayStep<10)replayStep=10;
        }

    @Override
    public void dispose() {
        // Both stages and the collected cell and fill lists are released, so the screen cannot be
        // shown again afterwards.
        stageMenu.dispose();
        stageGame.dispose();
        pixelCells.clear();
        endDrawArray.clear();
    }
    public MainClass getGame() {
        return game;
    }
    /**
     * Called when another screen replaces this one. It detaches the listener and input, moves the
     * picture in the library if anything was painted, cancels any pending reward, and disposes the
     * screen.
     */
    @Override
    public void hide() {
        game.gameListener=null;
        if (shareGroup!=null)
            shareGroup.deleteTempFiles();

        inputMultiplexer.clear();
        reloadPicture();

        game.adHelper.cancelShowReward ( );
        dispose();
        if (!vip)
            game.adHelper.showInterAd ( 0,180);

    }
    /**
     * A null type hides and resets every reward offer. With a type, nothing happens while any
     * offer is waiting for its ad; otherwise only the requested offer and the Vip offer slide in.
     * Non-VIP users also get a gift box button the first time, unless rateGame is 1.
     */
    public void openAddHintsButtons(HINTS_TYPE type) {
        if (rateGame!=1) {
            if (!vip&&type!=null) {
                if (buttonGiftBox==null) {
                    buttonGiftBox=new MyButton(game.getRegion ( "GiftBox" ));
                    buttonGiftBox.setScale ( 0.2f,0.2f);
                    // The gift box pops from a scale of 0.2 to full size in 0.25 s. After that it
                    // pulses to 1.1 and back every three seconds: 0.5 s up, 0.5 s down and a 2 s
                    // pause.
                    buttonGiftBox.addAction ( sequence (scaleTo ( 1,1,0.25f, Interpolation.swingOut ),delay ( 0.3f ),forever ( sequence ( scaleTo ( 1.1f,1.1f,0.5f),scaleTo ( 1,1,0.5f ),delay ( 2f) )) ));
                    buttonGiftBox.setPosition ( groupTools.getWidth () / 2 - buttonGiftBox.getWidth () / 2, groupTools.getHeight () + 40 );
                    buttonGiftBox.addListener ( new ActorGestureListener () {
                        @Override
                        public void tap(InputEvent event, float x, float y, int count, int mouseButton) {
                            // The gift box stays hidden after one tap, because it is created only
                            // once per screen.
                            buttonGiftBox.setVisible ( false );
                            game.showRateGameMenu ( );
                        }

                        @Override
                        public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            game.manager.playSound ( "click" );
                        }
                    } );
                    groupTools.addActor ( buttonGiftBox );
                }
            }
        }

        if (type==null) {
            for ( int i=0; i<buttonHintsArray.size; i++) {
                buttonHintsArray.get(i).setVisible(false);
                buttonHintsArray.get(i).setActive(false);
            }
            return;
        }

        // A pending reward ad keeps its offer visible in the loading state, so new offers wait
        // until it is resolved.
        for ( int i=0; i<buttonHintsArray.size; i++)
            if (buttonHintsArray.get(i).isActive())return;

        for ( int i=0; i<buttonHintsArray.size; i++)
            buttonHintsArray.get(i).setVisible(false);

        // The buttonHintsArray index equals the HINTS_TYPE ordinal. The offer slides in from the
        // right, stays 3 seconds, then slides out and hides.
        buttonHintsArray.get(type.ordinal()).clearActions();
        buttonHintsArray.get(type.ordinal()).setX(wVirtualSize);
        buttonHintsArray.get(type.ordinal()).setVisible(true);
        buttonHintsArray.get(type.ordinal()).addAction(sequence(moveTo(wVirtualSize-340,buttonHintsArray.get(type.ordinal()).getY(),0.18f),delay(3),moveTo(wVirtualSize,buttonHintsArray.get(type.ordinal()).getY(),0.18f),visible(false)));

        buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).clearActions();
        buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).setX(0-buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).getWidth());
        buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).setVisible(true);
        buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).addAction(sequence(moveTo(0,buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).getY(),0.18f),delay(3),moveTo(-340,buttonHintsArray.get(HINTS_TYPE.Vip.ordinal()).getY(),0.18f),visible(false)));
    }

    /**
     * paletteIndex is the cell's position in colorTools and index is its cell number. The method
     * is synchronized, so concurrent callers cannot interleave the count updates, the array append
     * and the file write. Each call counts one cell as filled.
     */
    public synchronized void paint(int paletteIndex, int index) {

        // Marks that the picture has changed, so leaving the screen or finishing it will move it
        // in the library.
        reloadPicture=true;

        colorTools.get(paletteIndex).sumNotColorPixel--;
        // When the last cell of a color is filled, its tool is hidden and the palette closes the
        // gap. The ball animation then plays in that color above where the tool was.
        if (colorTools.get(paletteIndex).sumNotColorPixel<=0) {
            colorTools.get(paletteIndex).setVisible(false);
            groupColors.reposition(0,0);
            game.manager.playSound("colorEnd");

            animationColor.setVisible(true);
            animationColor.restart();
            animationColor.setColor(new Color(colorTools.get(paletteIndex).R,colorTools.get(paletteIndex).G,colorTools.get(paletteIndex).B,1));
            // The tool's x is inside the scrolling palette group, so the palette scroll offset is
            // added and x0 is removed to place the ball in groupTools coordinates.
            animationColor.setPosition(colorTools.get(paletteIndex).getX()-x0+groupColors.getX()+colorTools.get(paletteIndex).getWidth()/2-animationColor.getWidth()/2,colorTools.get(paletteIndex).getY());
            animationColor.addAction(sequence(moveBy(0,100,0.2f, Interpolation.exp5Out),delay(0.5f),visible(false)));


            // When nextColor is on and the finished color was the active one, the next
            // still-unfinished color is chosen. The search goes downward from paletteIndex first
            // and upward only if nothing is found.
            if (nextColor)
            if (activeColorTool==colorTools.get(paletteIndex).getIntColor()) {
               boolean found=false;
               for ( int i=paletteIndex; i>=0; i--){
                    if (colorTools.get(i).isVisible()){
                        colorTools.get(i).setActive(true);
                        activeColorTool=colorTools.get(i).getIntColor();
                        found=true;
                        break;
                    }
                }
                if (!found&&colorTools.size>(paletteIndex+1))
                    for ( int i=paletteIndex+1; i<colorTools.size; i++) {
                        if (colorTools.get(i).isVisible()) {
                            colorTools.get(i).setActive(true);
                            activeColorTool=colorTools.get(i).getIntColor();
                            break;
                        }
                    }

            }
        }
        // The index is recorded twice: in memory for the replay, and in the draw file for the next
        // load. After cells 12 and 40 the file holds "12#40#".
        endDrawArray.add(index);
        fileDraw.writeString(index +"#",true);

        checkFinish();
    }
    @Override
    public void pause() {
    }
    /**
     * In LOAD only the loading bar is drawn. While the training, settings or tools menu is open,
     * the picture is not drawn and the replay does not advance. Otherwise the visible cells are
     * drawn first and the UI is drawn over them.
     */
    @Override
    public void render(float delta) {
        if (debug)debugKey();

        Gdx.gl.glClearColor ( 1, 1, 1, 1 );
        Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT);

        // Draws a 700 by 25 gray track with a green fill 7 × percentLoad wide. At 50% the fill is
        // 350, and it nears 665 just before the actors appear.
        if (stateGame ==STATE_GAME.LOAD){
            game.viewportStatic.getCamera().update();
            game.batch.setProjectionMatrix(game.viewportStatic.getCamera().combined);
            game.batch.begin();
            game.batch.setColor ( Color.valueOf ( "5d7d85" ) );
            game.batch.draw ( game.getRegion ( "Pixel" ),610,835,700,25);
            game.batch.setColor ( Color.valueOf ( "05df00" ) );

            game.batch.draw ( game.getRegion ( "Pixel" ),610,835,7*percentLoad,25);

            game.batch.setColor(1,1,1,1);
            game.batch.end();
            return;
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK)||Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) backKey();

        if  (!((trainingMenu!=null)&&(trainingMenu.isVisible()))&&!((settingsMenu!=null)&&(settingsMenu.isVisible()))&&!((editToolsMenu!=null)&&(editToolsMenu.isVisible()))) {
            // Fading depends on the zoom. alphaGrey goes from 0 at zoom 2 to 1 at 2.8, and
            // alphaNumber from 1 at 1.4 to 0 at 2.5; alphaActiveGray follows alphaGrey but never
            // goes below 0.4. Example: at zoom 2.4, grey and active gray are 0.5 and the number
            // alpha is about 0.09.
            alphaGrey=(float)((game.camera.zoom-2)/0.8);
            alphaNumber=(float)((2.5-game.camera.zoom)/1.1);

            alphaActiveGray=alphaGrey;
            if (alphaGrey>1)
                alphaGrey=alphaActiveGray=1;
            if (alphaGrey<0)
                alphaGrey=0;
            if (alphaActiveGray<0.4f)
                alphaActiveGray=0.4f;
            if (alphaNumber>1)
                alphaNumber=1;
            if (alphaNumber<0)
                alphaNumber=0;

            game.viewport.getCamera().update();
            game.batch.setProjectionMatrix(game.viewport.getCamera().combined);
            game.batch.begin();





            // This is the view width in cells. At zoom 5 on a 1080-wide view it is 54, so a
            // 50-cell image is drawn whole. While magicStickPending is above zero, every cell is
            // drawn.
            if (((wVirtualSize *game.camera.zoom)/sizeCell>sizeImage)||(magicStickPending >0))
            for (int i = 0; i< pixelCells.size; i++)
                pixelCells.get(i) .draw(game.batch);
            else
            {
                // Rows are counted from the top because world y grows upward. Example: a 50-cell
                // picture with the camera at (2550, 2550) gives column 25, row 25 and start 1275.
                // w and h are the half-view sizes in cells, rounded up.
                int start=(int)((Math.floor(game.camera.position.x/sizeCell))+((sizeImage-Math.floor(game.camera.position.y/sizeCell))*sizeImage));
                int w = (int) Math.ceil(((wVirtualSize *game.camera.zoom)/sizeCell)/2);
                int h = (int) Math.ceil(((MainClass.height*game.camera.zoom)/sizeCell)/2);
                for (int sy = -h; sy <= h; sy++) {
                    for ( int x = -w; x <= w; x++){
                        int index=start+x+(sizeImage*sy);
                        // Only the array bounds are checked, so offsets past a side edge fall on
                        // cells of the next or previous row, and those get drawn too.
                        if (index<0) continue;
                        if (index>=pixelCells.size) continue;
                        pixelCells.get(index).draw(game.batch);
                    }
                }

            }

            game.batch.setColor(1, 1, 1, 1);
            game.batch.end();

            if (stateGame ==STATE_GAME.END) {
                updateEndDraw();
                shareGroup.update(delta);
            }
            else {
                // Before the finish, the OK/Cancel bar shows only within 0.5 of the fully
                // zoomed-out preset.
                if (!finishGame) groupOkCancel.setVisible(game.camera.zoom>(zoom[0]-0.5f));
                if (doubleTapWindow >0) {
                    doubleTapWindow -= delta;
                    if (doubleTapWindow <0) {
                        doubleTapWindow = 0;
                    }
                }
            }

            // Any exception from the UI's act or draw step is logged and ends the session by
            // leaving the screen.
            try {
                stageMenu.act();
                stageMenu.draw();
            }
            catch (Exception e)
            {
                L.ERROR(e.toString());
                exitGame();
            }

        }
        else {
            stageMenu.act();
            stageMenu.draw();
        }
    }
    @Override
    public void resize(int width, int height) {
        // The viewports are updated without centering their cameras, so the picture camera keeps
        // its position across a resize.
        stageMenu.getViewport().update(width,height,false);
        stageGame.getViewport().update(width,height,false);
    }
    @Override
    public void resume() {
    }
    /**
     * The bottom navigation is hidden while this screen is shown, and exitGame shows it again.
     */
    @Override
    public void show() {
        game.botButtons.setVisible(false);
        Gdx.input.setInputProcessor(inputMultiplexer);
    }
    /**
     * For canvas pictures, progress is computed the same way as in checkFinish and stored for the
     * active image. All values are then saved as "v;" entries, so [100,40,0] is written as
     * "100;40;0;". Other pictures return to the shared library screen.
     */
    private void exitGame(){
        game.botButtons.setY(0);
        game.botButtons.setVisible(true);
        if (activeCategory==111)
        {
            float amount=0;
            for ( int i=0; i<colorTools.size; i++) {
                if (colorTools.get(i).isVisible())
                    amount += colorTools.get(i).sumNotColorPixel;
            }
            int progress=100;
            if (allPixelToColor>0)
                progress= (int) (100-(amount*100/allPixelToColor));
            canvas.config.imagesComplete[ModsLibraryScreen.activeImage]=progress;
            StringBuilder text = new StringBuilder();
            for (int i : canvas.config.imagesComplete) text.append(i).append(";");
            Gdx.files.local("pictures\\canvasDraw\\" + canvas.getName() + "\\save.txt").writeString(text.toString(), false);

            game.setScreen (new ModsLibraryScreen(game));
        }
        else
        game.setScreen(game.libraryScreen);
    }
    /**
     * Runs on a worker task. A file that cannot be read ends the session from the render thread.
     * Cells and tools are built here, and actor creation is posted back to the render thread at
     * the end.
     */
    private void loadPicture() {
        game.mainServices.submit(()-> {
            PictureData pictureData  = Utility.readFile(picture.getFile());

            if (pictureData==null) {
                Gdx.app.postRunnable(() -> {
                    game.setLoading(false,0);
                    exitGame();
                });
                return;
            }

            // Pictures are square, so the side is the square root of the pixel count, truncated:
            // 2500 pixels give 50.
            sizeImage = (int) (Math.sqrt(pictureData.pixels.length));
            final short[] pictureDraw = new short[sizeImage *sizeImage];

            // A finished picture replays from its finish file. Otherwise the draw file is read if
            // it exists. Either file marks filled cells in pictureDraw and adds them to
            // endDrawArray.
            if (picture.finishMap)
                Utility.readFileDraw(picture.getFileFinishPath(), pictureDraw,endDrawArray);
            else {
                fileDraw= Gdx.files.local(picture.getFileDrawPath());
                if (fileDraw.exists())
                    Utility.readFileDraw(picture.getFileDrawPath(), pictureDraw,endDrawArray);
            }

            // The palette is stored reversed, so tool positions and paletteIndex refer to the same
            // order.
            final int[] colorPaletteInvert = new int[pictureData.colorPalette.length];
            for ( int i = 0; i<pictureData.colorPalette.length; i++) {
                colorPaletteInvert[colorPaletteInvert.length-i-1]=pictureData.colorPalette[i];
            }
            final int []  amountColor= new int[colorPaletteInvert.length];

            for ( int i=0; i<pictureData.pixels.length; i++){
                // Keeps the bar between 5% and just under 95% while the cells are built.
                percentLoad=i*90f/pictureData.pixels.length+5;
                // Palette indices are read back to front. With a palette of length 4, a stored
                // pixel value of 1 gives paletteIndex 2, and colorPaletteInvert[2] holds
                // colorPalette[1], so the cell still gets its original color value.
                int paletteIndex = (pictureData.colorPalette.length-pictureData.pixels[i]-1);
                // A cell marked 1 in the draw map was filled in an earlier session and starts
                // locked.
                boolean lock = pictureDraw[i] == 1;
                // Cells whose palette value is -1 are left out of both totals. Locked cells count
                // toward allPixelToColor but not toward their color's remaining count, so progress
                // resumes where it stopped.
                if (colorPaletteInvert [paletteIndex]!=-1) {
                    allPixelToColor++;
                    if (!lock) amountColor[paletteIndex]++;
                }

                PixelCell pixel=new PixelCell(game,this, sizeCell, sizeImage,i,paletteIndex,colorPaletteInvert [paletteIndex],lock);
                pixelCells.add(pixel);
            }
            // One tool per palette entry, starting with that color's remaining count. Colors with
            // nothing left start hidden.
            for ( int i=0; i<colorPaletteInvert .length; i++) {
                ColorTool colorTool=new ColorTool(game,sizeCell+50,colorPaletteInvert[i],i,amountColor[i]);
                colorTool.setVisible(amountColor[i]>0);
                colorTool.addListener(new ActorGestureListener(){ @Override
                    public void tap(InputEvent event, float x, float y, int count, int button) {
                    // With double-tap find on, a second tap on the already active color within
                    // 0.25 s jumps to its first unfinished cell, the same way the Help button
                    // does. If a non-VIP user has no hints left, the Help offer opens instead. A
                    // first tap only opens the double-tap window and then selects the color as
                    // usual.
                    if (doubleTapFind) {

                        if ((activeColorTool == colorTool.getIntColor()) && (doubleTapWindow > 0)) {
                            doubleTapWindow = 0;
                            if ((!vip)&&(amountHelp<=0)){
                                openAddHintsButtons(HINTS_TYPE.Help);
                                return;
                            }
                            for ( int i=0; i<pixelCells.size; i++)  {
                                if  (pixelCells.get(i).complete)continue;
                                if (pixelCells.get(i).intColor==activeColorTool){
                                    if ((pixelCells.get(i).pos.x==game.camera.position.x)&&(pixelCells.get(i).pos.y==game.camera.position.y)) return;

                                    vibrate();
                                    game.manager.playSound("hint");
                                    if (game.camera.zoom>zoom[2]) {
                                        game.camera.zoom=zoom[2];
                                        intZoom=2;
                                    }
                                    game.camera.position.set(pixelCells.get(i).pos.x,pixelCells.get(i).pos.y,0);

                                    if (!vip)
                                    {
                                        DecimalFormat df=new DecimalFormat("#0.0");
                                        amountHelp--;
                                        preferences.putInteger("tips",amountHelp);
                                        preferences.flush();
                                        String text=String.valueOf(amountHelp);
                                        if (amountHelp>999)
                                            text=df.format((float)amountHelp/1000)+"k";
                                        buttonToolsArray.get(TOOLS_TYPE.Help.ordinal()).getLabel().setText(text);

                                    }
                                    break;
                                }
                            }
                            return;
                        }
                        doubleTapWindow = 0.25f;
                    }

                    for ( int i=0; i<colorTools.size; i++)
                        colorTools.get(i).setActive(false);
                    colorTool.setActive(true);
                    // Choosing a color turns the Eraser, MagicStick and Bomb modes off.
                    buttonToolsArray.get(TOOLS_TYPE.Eraser.ordinal()).setActive(false);
                    buttonToolsArray.get(TOOLS_TYPE.MagicStick.ordinal()).setActive(false);
                    buttonToolsArray.get(TOOLS_TYPE.Bomb.ordinal()).setActive(false);
                    activeColorTool =colorTool.getIntColor();
                } });
                colorTools.add(colorTool);
                groupColors.addActor(colorTool);
            }
            // The palette is laid out once every tool has been added.
            groupColors.reposition(0,0);

            // The first color with cells left becomes active. activeColorTool gets that color's
            // value, which is what cells and the palette taps compare against.
            for ( int i=0; i<amountColor.length; i++){
                if (amountColor[i]>0) {
                    colorTools.get(i).setActive(true);
                    activeColorTool=colorPaletteInvert[i];
                    break;
                }
            }

            // Recorded indices of uncolorable cells are dropped. The i-- makes the loop re-check
            // the element that slid into the removed slot.
            for ( int i=0; i<endDrawArray.size; i++){
                if (pixelCells.get(endDrawArray.get(i)).intColor==-1) {
                    endDrawArray.removeIndex(i--);
                }
            }
            // Fixes the baseline that checkFinish uses to tell whether anything was filled in this
            // session.
            amountEndPixels=endDrawArray.size;
            // Scene2d actors are built on the render thread, once the cells and tools are ready.
            Gdx.app.postRunnable(this::createActors);
        });

    }
    /**
     * Clearing the end flags and replayedCells restarts the replay from the first recorded cell,
     * both on entering END and when another animation is picked.
     */
    public void startAnimEndDraw() {
        for (int i = 0; i<buttonsToolsEndArray.size; i++) {
            buttonsToolsEndArray.get(i).setActive(false);
        }
        // Only the chosen animation button is highlighted; updateEndDraw turns it off when the
        // replay ends.
        buttonsToolsEndArray.get(animEndDrawType).setActive(true);
        for (PixelCell pixel : pixelCells) {
            pixel.drawEnd = false;
            pixel.animDrawEnd = false;
        }
        replayedCells=0;
    }
    /**
     * In debug builds, F1 toggles scene2d debug outlines on the UI stage, while Q and 1 only write
     * to the log.
     */
    private void debugKey() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.Q)) L.Log("Press Q");
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1)) {L.Log("Press F1");stageMenu.setDebugAll( !stageMenu.isDebugAll()); }
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) L.Log("Press 1");

    }
    /**
     * Acts only if paint ran since the last call, so the library move happens once. It sets the
     * picture's pause, local and loaded flags. Canvas pictures stop there; others go to the
     * finished list if the game is complete, and to the in-progress list otherwise.
     */
    private void reloadPicture() {
        if (!reloadPicture)return;
        reloadPicture =false;
        picture.pause=true;
        picture.local=true;
        picture.loaded=false;

        if (activeCategory==111)
        {
            return;
        }

        if (finishGame){
            moveToFinishArray();
        }
        else moveToDrawArray();
    }
    /**
     * Pictures opened from category 17 only reset its scroll. Others are removed from libraryMap,
     * and the library switches to the "My Work" view with its first tab selected. In both cases
     * the picture is put into drawMap, category 17's scroll is reset, and that category is
     * regrouped.
     */
    private void moveToDrawArray() {
        if (activeCategory==17)
            MainClass.cameraLibrary.position.y=960f;
        else {
            game.libraryScreen.libraryMap.remove ( picture.intPicture );
            game.libraryScreen.lastActiveLibrary=game.libraryScreen.activeCategory;
            LibraryScreen.topButtonsLibrary.setVisible(false);
            LibraryScreen.topButtonsMyWork.setVisible(true);
            LibraryScreen.buttonsMyWorkArray.get(0).setActive(true);
            LibraryScreen.buttonsMyWorkArray.get(1).setActive(false);
            game.botButtonsArray.get(0).setActive(false);
            game.botButtonsArray.get(1).setActive(true);
        }
        game.libraryScreen.yCategory[17]=960f;
        game.libraryScreen.drawMap.remove ( picture.intPicture );
        game.libraryScreen.drawMap.put ( picture.intPicture, picture );
        game.libraryScreen.regroupPictures(17);
    }
    /**
     * Category 18 returns at once. Otherwise the picture leaves drawMap (from 17) or libraryMap,
     * the library switches to the second "My Work" tab, and the picture joins finishMap. Its draw
     * file is then compressed into the finish file, and finishMap is set so the next load reads
     * from there.
     */
    private void moveToFinishArray() {
        if (activeCategory ==18)return;
        if (activeCategory==17)
        {
            game.libraryScreen.drawMap.remove ( picture.intPicture );
            game.libraryScreen.lastActiveMyWork=game.libraryScreen.activeCategory;
        }
        else {
            game.libraryScreen.libraryMap.remove ( picture.intPicture );
            game.libraryScreen.lastActiveLibrary=game.libraryScreen.activeCategory;
        }

        LibraryScreen.topButtonsLibrary.setVisible(false);
        LibraryScreen.topButtonsMyWork.setVisible(true);
        LibraryScreen.buttonsMyWorkArray.get(1).setActive(true);
        LibraryScreen.buttonsMyWorkArray.get(0).setActive(false);
        game.botButtonsArray.get(0).setActive(false);
        game.botButtonsArray.get(1).setActive(true);

        game.libraryScreen.finishMap.put ( picture.intPicture, picture );
        game.libraryScreen.regroupPictures( 18 );

        try {
             byte[] data = Utility.compress(fileDraw.readString().trim());
             Gdx.files.local(picture.getFileFinishPath()).writeBytes(data, false);
             // The draw file is deleted only after the finish file is written, so a write failure
             // leaves the progress on disk.
             fileDraw.delete();
             picture.finishMap=true;
         }
         catch (Exception e) {
           L.ERROR( e.getMessage());
        }


    }

    }
