/*
 * Builds and runs the picture browser screen. It loads the catalogue and the user's saved work
 * from data files into three maps, lays a chosen subset out as a scrolling grid, and handles
 * category tabs, a scroll slider, a pack-download panel and a multi-select delete bar.
 * createPictures fills libraryMap, drawMap and finishMap; regroupPictures picks which of their
 * Picture actors go into groupPictures; repositionPictures places them in columns, clamps the
 * library camera and moves the slider to match. Each category's camera height is kept in yCategory
 * and written to preferences on pause and hide, so a category reopens at the same scroll position.
 * render draws the grid itself with the shared batch and then draws the UI stage on top.
 */
package com.garvovio.color.free.pixelart.Screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.InputProcessors.LibraryGesture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyAnimation;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.My.MyGroupMoved;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class LibraryScreen implements Screen {

    /**
     * Holds only groupPictures on the library viewport. It is never acted or drawn here; render
     * walks the group by hand instead.
     */
    public final Stage stagePicture;
    private final Stage stage;

    public Group groupPictures;
    public static Group topButtonsLibrary;
    public static Group topButtonsMyWork;
    public Group groupBonusButtons;
    public Group storageMenu;

    public static Array<MyButton> buttonsMyWorkArray;

    private final MainClass game;

    public Array<MyButton> easyCategoryArray;
    public Array<MyButton> hardCategoryArray;

    /**
     * Saved camera y for each category index 0–19. The constructor reads it from preferences,
     * regroupPictures writes the outgoing category's height into it, and repositionPictures
     * restores the incoming one.
     */
    public float[] yCategory;
    /**
     * Y of the bottom grid row for each category, written by repositionPictures. The slider maps
     * its track onto the range between this value and the top position 960, and the camera's lower
     * clamp is derived from it.
     */
    public final float[] yLast = new float[20];
    /**
     * Stays -1 until the constructor's first regroupPictures call. regroupPictures saves a camera
     * height for the previous category only when this is 0 or more, and the slider math indexes
     * yLast with it.
     */
    public int activeCategory = -1;
    /**
     * 17 and 18 are the draw and finish work lists. lastActiveLibrary keeps the last catalogue
     * category and starts at the combined category 9.
     */
    public int lastActiveMyWork = 17;
    public int lastActiveLibrary = 9;

    public Group deleteMenu;

    public MyButton drawButton;
    public MyButton finishButton;
    /**
     * Length of dataList in createPictures, and so the largest number of values data.txt may hold.
     */
    public static final int amountDataPicture = 23353;
    public static final IntArray packsToDownloadArray = new IntArray();
    public static int amountNewPack = 0;

    private final LibraryGesture gesture;
    public static TextureRegion regionLoad;
    public static TextureRegion regionOldStorage;
    public static TextureRegion regionNewStorage;
    public static TextureRegion textAD;
    public static TextureRegion pixel;
    public static TextureRegion iconAD;
    /**
     * Two tiles per row, with 60 units left over for spacing. The constructor caps the result at
     * 450.
     */
    public static float sizePicture = (MainClass.wVirtualSize - 60) / 2;
    private final InputMultiplexer inputMultiplexer;
    public static boolean cancelDownload = false;
    private MyButton buttonIconStorageMenu;
    public MyButton buttonStorageMenu;
    public Label labelStorageMenu;
    private MyButton sliderLibrary;
    private Image lineSlider;
    public Map<Integer, Picture> libraryMap;
    public Map<Integer, Picture> drawMap;
    public Map<Integer, Picture> finishMap;
    public static boolean moveSlider;
    private final Animation<TextureRegion> animationLoading;
    private final Animation<TextureRegion> animationLoadingStorage;
    public Array<MyButton> buttonsBonusMenu;

    public LibraryScreen(MainClass game) {
        this.game = game;
        //STATIC
        stage = new Stage();
        stagePicture = new Stage();
        // Categories 9 and 19 read the "yC_new." keys, and every other category reads "yC7.". The
        // storage panel's Restart branch resets only the "yC_new." pair. The default 960 is also
        // the highest camera y that repositionPictures allows, so a category with no saved value
        // opens at the top of its grid.
        yCategory = new float[20];
        for (int i = 0; i < yCategory.length; i++) {
            if (i == 9 || i == 19)
                yCategory[i] = MainClass.preferences.getFloat("yC_new." + i, 960f);
            else
                yCategory[i] = MainClass.preferences.getFloat("yC7." + i, 960f);
        }
        stage.setViewport(game.viewportStatic);
        stagePicture.setViewport(game.viewportLibrary);
        gesture = new LibraryGesture(game, this);
        GestureDetector gd = new GestureDetector(gesture);
        gd.setLongPressSeconds(0.8f);
        // InputMultiplexer offers each event to its processors in the order they were added and
        // stops at the first that returns true. So the shared game stage and this screen's UI
        // stage get touches before the grid's GestureDetector and the raw gesture processor.
        inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(game.stage);
        //STATIC
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(gd);
        inputMultiplexer.addProcessor(gesture);

        // Both loading regions start as a still frame. From the first frame on, render replaces
        // them with the current frames of the two loading animations.
        regionLoad = game.getRegion("Clock");
        regionOldStorage = game.getRegion("Clock");
        regionNewStorage = game.getRegion("NewPicture");
        animationLoading = MyAnimation.createAnimation(new TextureRegion(game.manager.get("texture/Loading.png", Texture.class)), 2, 8, 0.1f);
        animationLoadingStorage = MyAnimation.createAnimation(new TextureRegion(game.manager.get("texture/LoadingStorage.png", Texture.class)), 2, 8, 0.1f);

        pixel = game.getRegion("Pixel");
        textAD = game.getRegion("IconAds");
        iconAD = game.getRegion("AdIcon");
        // For example, a virtual width of 1080 gives (1080 - 60) / 2 = 510, which is reduced to
        // 450 here.
        if (sizePicture > 450) sizePicture = 450;

        libraryMap = new TreeMap<>();
        drawMap = new LinkedHashMap<>();
        finishMap = new LinkedHashMap<>();

        //STATIC
        stagePicture.addActor(groupPictures = new Group());

        // Order matters. The two actor builders create deleteMenu, groupNotWork and the slider,
        // which regroupPictures and repositionPictures use. createPictures must fill the maps
        // before regroupPictures(9) selects the opening tab, which is the one marked active in
        // createLibraryActors.
        createLibraryActors();
        createMyWorkActors();
        createPictures();
        regroupPictures(9);
    }

    /**
     * Elapsed time shared by both loading animations. render resets it after one cycle of
     * animationLoading.
     */
    private float stateTime;

    @Override
    public void render(float delta) {
        if (MainClass.debug) {
            debugKey();
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            backKey();
        }

        game.viewportLibrary.getCamera().update();
        game.batch.setProjectionMatrix(game.viewportLibrary.getCamera().combined);
        game.batch.begin();

        // The grid is drawn through the library camera's projection instead of through
        // stagePicture. Only the children of the current category, as placed by
        // repositionPictures, are drawn, each at parent alpha 1.
        for (int i = 0; i < groupPictures.getChildren().size; i++) {
            if (groupPictures.getChild(i) != null) {
                groupPictures.getChild(i).draw(game.batch, 1);
            }
        }
        // The batch keeps its colour between begin/end pairs, so it is set back to opaque white
        // for the next user of game.batch.
        game.batch.setColor(1, 1, 1, 1);
        game.batch.end();

        stage.act();
        stage.draw();
        gesture.moveUpdate();

        stateTime += Gdx.graphics.getDeltaTime();
        // getKeyFrame with looping true wraps by itself, so the reset below only keeps stateTime
        // small. Both animations share stateTime, and it is reset at animationLoading's duration.
        regionLoad = animationLoading.getKeyFrame(stateTime, true);
        regionOldStorage = animationLoadingStorage.getKeyFrame(stateTime, true);
        if (stateTime >= animationLoading.getAnimationDuration()) {
            stateTime = 0;
        }
    }

    /**
     * Each press closes one overlay, in a fixed priority: the delete bar (clearing every mark on
     * the open work list), then settings, daily, achievements, premium and ad menus. The exit
     * confirmation appears only when none of these is open. While the popup itself is showing, the
     * key does nothing.
     */
    private void backKey() {
        if (game.popUp.isVisible()) {
            return;
        }
        if (deleteMenu.isVisible()) {
            if (activeCategory == 17)
                for (Picture picture : drawMap.values())
                    picture.deleteChoose = false;
            if (activeCategory == 18)
                for (Picture picture : finishMap.values())
                    picture.deleteChoose = false;
            deleteMenu.setVisible(false);
            return;
        }
        if (game.settingsMenu.isVisible()) {
            game.settingsMenu.setVisible(false);
            return;
        }
        if (game.dailyMenu.isVisible()) {
            game.dailyMenu.setVisible(false);
            return;
        }
        if (game.achMenu.isVisible()) {
            game.achMenu.setVisible(false);
            return;
        }
        if (game.premiumMenu.isVisible()) {
            game.premiumMenu.setVisible(false);
            return;
        }
        if (game.adMenu.isVisible()) {
            game.adMenu.setVisible(false);
            return;
        }
        game.popUp.showPopUp(game.manager.getText("Exit"), game.manager.getText("Yes"), () -> Gdx.app.exit(), game.manager.getText("No"), null);
    }

    private void debugKey() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1)) {
            // F1 toggles the debug outlines of both stages together, so they stay in step.
            stage.setDebugAll(!stage.isDebugAll());
            stagePicture.setDebugAll(!stagePicture.isDebugAll());
        }
    }

    @Override
    public void resize(int width, int height) {
        // The false argument leaves each camera where it is instead of centring it, so a resize
        // does not reset the scroll position.
        stage.getViewport().update(width, height, false);
        stagePicture.getViewport().update(width, height, false);
    }

    @Override
    public void pause() {
        L.Log("Library screen pause()");
        // pause and hide both persist the scroll heights, so the state survives whichever one the
        // platform calls.
        saveYCategory();
    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        L.Log("Library screen hide()");
        saveYCategory();
    }

    @Override
    public void show() {
        // Gdx.input holds a single processor, so this screen's multiplexer is installed every time
        // the screen is shown. The gesture velocity and move flag are cleared so no leftover fling
        // moves the grid.
        Gdx.input.setInputProcessor(inputMultiplexer);
        gesture.velocityY = 0f;
        gesture.move = false;
        game.setLoading(false, 0);
        // This runs both visibility transitions of dailyMenu and leaves it hidden. The true call
        // only matters for whatever dailyMenu's setVisible does when it is shown.
        game.dailyMenu.setVisible(true);
        game.dailyMenu.setVisible(false);
    }


    /**
     * Builds the catalogue UI on the static stage: the scroll slider and its track, the 200-unit
     * top bar with Easy/Hard switches over two rows of category tabs, the pulsing bonus buttons,
     * and the pack-download panel with its icon.
     */
    @SuppressWarnings("unchecked")
    private void createLibraryActors() {
        // Button that pulses while it is active
        class PulsingButton extends MyButton {
            /**
             * The forever action alternates a horizontal and a vertical squash of about 5% every
             * 0.6 s.
             */
            PulsingButton(TextureRegion region) {
                super(region);
                addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.05f, 0.95f, 0.6f, Interpolation.slowFast),
                        Actions.scaleTo(0.95f, 1.05f, 0.6f, Interpolation.fastSlow))));
            }

            @Override
            public void act(float delta) {
                // Actions run only from act. Skipping act while inactive freezes the pulse, and
                // setActive(false) then restores scale 1 so the frozen frame is not left squashed.
                if (isActive()) {
                    super.act(delta);
                }
            }

            @Override
            public void setActive(boolean active) {
                super.setActive(active);
                if (!active) {
                    setScale(1, 1);
                }
            }
        }

        easyCategoryArray = new Array<>();
        hardCategoryArray = new Array<>();

        topButtonsLibrary = new Group();
        stage.addActor(topButtonsLibrary);

        lineSlider = new Image(game.getRegion("Pixel"));
        lineSlider.setColor(new Color(0.85098040f, 0.6549020f, 0.54901963f, 1.0f));
        lineSlider.setSize(8, 970);
        // The track is centred 35 units in from the right edge of the virtual area that starts at
        // x0. It spans y 700 to 1670, and this 970-unit length is the range the slider maps onto
        // the scroll.
        lineSlider.setPosition(MainClass.x0 + MainClass.wVirtualSize - 35 - lineSlider.getWidth() / 2, 700);
        lineSlider.setVisible(false);
        stage.addActor(lineSlider);

        sliderLibrary = new MyButton(game.getRegion("Slider"), 70, 140) {
            @Override
            public void act(float delta) {
                // Every drag event sets timeSlider to 0.07 s. While it counts down, the static
                // moveSlider flag stays true, so the flag reads true only during a drag and just
                // after it.
                if (timeSlider > 0) {
                    moveSlider = true;
                    timeSlider -= delta;
                } else
                    moveSlider = false;
                super.act(delta);
            }
        };
        sliderLibrary.getColor().a = 0.75f;
        sliderLibrary.setX(lineSlider.getX() + lineSlider.getWidth() / 2 - sliderLibrary.getWidth() / 2);
        sliderLibrary.addListener(new InputListener() {
            float saveY = 2;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                sliderLibrary.getColor().a = 1f;
                // y here is local to the slider, so saveY is the grab point within the slider, not
                // a stage position.
                saveY = y;
                lineSlider.setVisible(true);
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                timeSlider = 0.07f;
                // The slider moves with the finger, so each drag event shifts it by the offset
                // from the grab point. This keeps the same spot of the slider under the finger.
                float rel = saveY - y;
                sliderLibrary.setY(sliderLibrary.getY() - rel);
                // Clamps the slider's centre to the two ends of the track.
                if (sliderLibrary.getY() < lineSlider.getY() - sliderLibrary.getHeight() / 2) {
                    sliderLibrary.setY(lineSlider.getY() - sliderLibrary.getHeight() / 2);
                }
                if (sliderLibrary.getY() > lineSlider.getY() + lineSlider.getHeight() - sliderLibrary.getHeight() / 2) {
                    sliderLibrary.setY(lineSlider.getY() + lineSlider.getHeight() - sliderLibrary.getHeight() / 2);
                }
                // Maps the slider centre's offset along the track linearly onto camera y. An
                // offset equal to the track height gives 960, the top of the grid, and offset 0
                // gives yLast + 960. For example, with yLast -2000 and the centre halfway (485):
                // -2000 + 960 - 485 * (-2000) / 970 = -40.
                MainClass.cameraLibrary.position.y = yLast[activeCategory] + 960f - (sliderLibrary.getY() + sliderLibrary.getHeight() / 2 - lineSlider.getY()) * yLast[activeCategory] / lineSlider.getHeight();
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                sliderLibrary.getColor().a = 0.75f;
                lineSlider.setVisible(false);
            }
        });
        stage.addActor(sliderLibrary);

        final Actor barTop = new Image(game.getRegion("Pixel"));
        barTop.setColor(Color.valueOf("fffbef"));
        // The 200-unit height matches the topBarHeight that repositionPictures uses for catalogue
        // categories, so the first tile row starts just below this bar.
        barTop.setSize(MainClass.wVirtualSize, 200);
        barTop.setPosition(MainClass.x0, MainClass.height - barTop.getHeight());
        topButtonsLibrary.addActor(barTop);

        final Actor lineTop = new Image(game.getRegion("Pixel"));
        lineTop.setColor(Color.valueOf("ecebe8"));
        lineTop.setSize(MainClass.wVirtualSize, 8);
        lineTop.setPosition(MainClass.x0, MainClass.height - barTop.getHeight());
        topButtonsLibrary.addActor(lineTop);

        MyButton menuButton = new MyButton(new Image(game.getRegion("MenuButton")), 100, 100);
        menuButton.setPosition(MainClass.x0, MainClass.height - menuButton.getHeight());
        menuButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                game.settingsMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click2");
            }
        });
        topButtonsLibrary.addActor(menuButton);

        // Both tab rows cover the lower half of the bar. Only one is visible at a time, and the
        // Easy and Hard buttons switch between them.
        final MyGroupMoved groupEasy = new MyGroupMoved(MyGroupMoved.MOVE_TYPE.X_MOVE, new Vector2(MainClass.x0, barTop.getY()), new Vector2(MainClass.wVirtualSize, barTop.getHeight() / 2));
        topButtonsLibrary.addActor(groupEasy);
        final MyGroupMoved groupHard = new MyGroupMoved(MyGroupMoved.MOVE_TYPE.X_MOVE, new Vector2(MainClass.x0, barTop.getY()), new Vector2(MainClass.wVirtualSize, barTop.getHeight() / 2));
        groupHard.setVisible(false);
        topButtonsLibrary.addActor(groupHard);

        // Maps tab position to category id. Positions 0–7 go to the Easy row and 8–14 to the Hard
        // row. Positions 0 and 8, which are categories 9 and 19, start active; per
        // regroupPictures, 9 combines categories below 10 except 6, and 19 combines those from 10
        // up.
        final int[] indexCategory = {9, 6, 0, 1, 2, 3, 4, 5, 19, 10, 11, 12, 13, 14, 15};
        for (int i = 0; i < indexCategory.length; i++) {
            final MyButton categoryButton;

            Label labelText = new Label(game.manager.getText("category" + indexCategory[i]), MainClass.labelStyleBlack);
            // The label is widened by 40% for padding and to at least 150 units, so short names
            // still give a usable tap target. The underline copies the final width.
            labelText.setSize(labelText.getWidth() * 1.4f, barTop.getHeight() / 2);
            if (labelText.getWidth() < 150)
                labelText.setWidth(150);
            labelText.setAlignment(Align.center);

            final Image sliderLine = new Image(game.getRegion("Pixel"));
            sliderLine.setColor(Color.valueOf("ee9f2c"));
            sliderLine.setSize(labelText.getWidth(), 8);
            sliderLine.setOrigin(Align.center);

            categoryButton = new MyButton(labelText) {
                @Override
                public void setActive(boolean active) {
                    super.setActive(active);
                    sliderLine.setVisible(active);
                    if (active)
                        sliderLine.addAction(Actions.sequence(Actions.scaleTo(0.1f, 1), Actions.scaleTo(1, 1, 0.25f)));
                }
            };
            categoryButton.addActor(sliderLine);
            categoryButton.setActive(i == 0 || i == 8);

            final int index = i;
            categoryButton.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    // Tapping the active tab does nothing. Otherwise only the tabs in the tapped
                    // tab's own row are cleared, so the other row keeps its selection for when
                    // Easy/Hard switches back.
                    if (categoryButton.isActive()) {
                        return;
                    }
                    if (index < 8) {
                        for (int i = 0; i < easyCategoryArray.size; i++) {
                            easyCategoryArray.get(i).setActive(false);
                        }
                    } else {
                        for (int i = 0; i < hardCategoryArray.size; i++) {
                            hardCategoryArray.get(i).setActive(false);
                        }
                    }
                    categoryButton.setActive(true);
                    regroupPictures(indexCategory[index]);
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click");
                }
            });
            if (i < 8) {
                easyCategoryArray.add(categoryButton);
                groupEasy.addActor(categoryButton);
            } else {
                hardCategoryArray.add(categoryButton);
                groupHard.addActor(categoryButton);
            }
        }
        groupEasy.reposition(0, 0);
        groupHard.reposition(0, 0);

        // The Easy and Hard switches fill the upper half of the bar, to the right of the 100-unit
        // menu button, and sit side by side.
        final MyButton easyButton = createButton(MainClass.wVirtualSize / 2 - menuButton.getWidth(), barTop.getHeight() / 2, MainClass.x0 + menuButton.getWidth(), barTop.getY() + barTop.getHeight() / 2, "Easy", "PixelIcon");
        easyButton.setActive(true);
        topButtonsLibrary.addActor(easyButton);
        final MyButton hardButton = createButton(MainClass.wVirtualSize / 2, barTop.getHeight() / 2, easyButton.getX() + easyButton.getWidth(), barTop.getY() + barTop.getHeight() / 2, "Hard", "Master");
        hardButton.setActive(false);
        topButtonsLibrary.addActor(hardButton);

        easyButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (easyButton.isActive()) {
                    return;
                }
                easyButton.setActive(true);
                hardButton.setActive(false);
                groupEasy.setVisible(true);
                groupHard.setVisible(false);
                // Switching rows re-shows that row's remembered tab by finding its active button
                // and regrouping its category.
                for (int i = 0; i < easyCategoryArray.size; i++) {
                    if (easyCategoryArray.get(i).isActive()) {
                        regroupPictures(indexCategory[i]);
                        break;
                    }
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        hardButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (hardButton.isActive()) {
                    return;
                }
                easyButton.setActive(false);
                hardButton.setActive(true);
                groupEasy.setVisible(false);
                groupHard.setVisible(true);
                for (int i = 0; i < hardCategoryArray.size; i++) {
                    if (hardCategoryArray.get(i).isActive()) {
                        // Hard row positions start at 8 in indexCategory, so
                        // easyCategoryArray.size is added. For example, hard button 2 maps to
                        // indexCategory[10], which is category 11.
                        regroupPictures(indexCategory[i + easyCategoryArray.size]);
                        break;
                    }
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        //set buttonsBonusMenu
        buttonsBonusMenu = new Array<>();
        groupBonusButtons = new Group();
        // For vip users the achievement and daily reward buttons are hidden, but they are still
        // built below.
        if (MainClass.vip) groupBonusButtons.setVisible(false);
        stage.addActor(groupBonusButtons);

        final Image iconAchAtt = new Image(game.getRegion("AchAttIcon"));
        iconAchAtt.setVisible(false);
        // The button pulses only while active, and this subclass also shows the attention badge at
        // those times.
        final PulsingButton buttonAchievementMenu = new PulsingButton(game.getRegion("AchIcon")) {
            @Override
            public void setActive(boolean active) {
                super.setActive(active);
                iconAchAtt.setVisible(active);
            }
        };
        buttonAchievementMenu.setPosition(MainClass.wVirtualSize / 2 + 960f - buttonAchievementMenu.getWidth() - 15, 200);

        buttonAchievementMenu.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                game.achMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click2");
            }
        });
        buttonAchievementMenu.addActor(iconAchAtt);
        groupBonusButtons.addActor(buttonAchievementMenu);
        buttonsBonusMenu.add(buttonAchievementMenu);

        final Image iconDailyReward = new Image(game.getRegion("AchAttIcon"));
        iconDailyReward.setVisible(false);
        final PulsingButton buttonDailyRewardMenu = new PulsingButton(game.getRegion("DailyRewardIcon")) {
            @Override
            public void setActive(boolean active) {
                super.setActive(active);
                iconDailyReward.setVisible(active);
            }
        };
        // The daily reward button stacks 20 units above the achievement button.
        buttonDailyRewardMenu.setPosition(buttonAchievementMenu.getX(), buttonAchievementMenu.getY() + buttonAchievementMenu.getHeight() + 20);

        buttonDailyRewardMenu.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                game.dailyMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click2");
            }
        });
        buttonDailyRewardMenu.addActor(iconDailyReward);
        groupBonusButtons.addActor(buttonDailyRewardMenu);
        buttonsBonusMenu.add(buttonDailyRewardMenu);

        // Every time the icon is shown, it pops in from 0.25 scale with a swing-out ease.
        buttonIconStorageMenu = new MyButton(game.getRegion("NewPicture")) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (visible) {
                    buttonIconStorageMenu.addAction(Actions.sequence(Actions.scaleTo(0.25f, 0.25f), Actions.scaleTo(1, 1, 0.25f, Interpolation.swingOut)));
                }
            }
        };
        // The icon appears at start only when packs are already queued for download.
        buttonIconStorageMenu.setVisible(packsToDownloadArray.size > 0);
        buttonIconStorageMenu.setPosition(MainClass.x0 + 15, 150);
        buttonIconStorageMenu.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // If the queue emptied after the icon was shown, a tap hides the icon instead of
                // opening the panel. So the panel opens in the Download state only with at least
                // one queued pack.
                if (packsToDownloadArray.size > 0) {
                    storageMenu.setVisible(true);
                    labelStorageMenu.setText(game.manager.getText("AvailablePictures"));
                    buttonStorageMenu.setText("Download");
                } else {
                    buttonIconStorageMenu.setVisible(false);
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });
        stage.addActor(buttonIconStorageMenu);

        storageMenu = new Group() {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                // Opening the panel hides the icon. Closing it shows the icon again only if packs
                // are still queued.
                buttonIconStorageMenu.setVisible(!visible && packsToDownloadArray.size > 0);
            }
        };
        // The empty listener still marks touches on the panel as handled. Those touches therefore
        // stop at the stage and never reach the grid's gesture processors later in the
        // multiplexer.
        storageMenu.addListener(new ActorGestureListener() {
        });
        storageMenu.setSize(700, 200);
        storageMenu.setPosition(960f - storageMenu.getWidth() / 2, 200);
        storageMenu.setVisible(false);
        stage.addActor(storageMenu);

        final MyButton buttonExit = new MyButton(game.getRegion("Exit"));
        buttonExit.setPosition(storageMenu.getWidth() - buttonExit.getWidth(), storageMenu.getHeight() - buttonExit.getHeight());
        buttonExit.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                storageMenu.setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        final Actor bgStorageMenu = new Image(new NinePatch(game.getRegion("Panel"), 100, 100, 100, 100));
        bgStorageMenu.setSize(storageMenu.getWidth(), storageMenu.getHeight());
        storageMenu.addActor(bgStorageMenu);

        // The button's name records its state, and tap dispatches on it. The overridden setText
        // takes a text key: it shows the localized text, stores the key as the name, and shows the
        // close button only in the Download state.
        buttonStorageMenu = new MyButton(new Image(new NinePatch(game.getRegion("Button02"), 33, 33, 33, 33)), new Label(game.manager.getText("Cancel"), MainClass.labelStyleWhite), 240, 80) {
            @Override
            public void setText(String text) {
                super.setText(game.manager.getText(text));
                buttonStorageMenu.setName(text);
                buttonExit.setVisible(text.equals("Download"));
            }
        };
        // The button is centred horizontally and hangs half below the panel's bottom edge.
        buttonStorageMenu.setPosition(storageMenu.getWidth() / 2 - buttonStorageMenu.getWidth() / 2, -buttonStorageMenu.getHeight() / 2);
        buttonStorageMenu.setName("Download");
        buttonStorageMenu.addListener(new ActorGestureListener() {

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                switch (buttonStorageMenu.getName()) {
                    case "Cancel":
                        // Cancel only raises the static cancelDownload flag and hides the button.
                        // The label switches to a finishing message while the running download
                        // notices the flag.
                        cancelDownload = true;
                        buttonStorageMenu.setVisible(false);
                        labelStorageMenu.setText(game.manager.getText("FinishingDownload"));
                        break;
                    case "Restart":
                        storageMenu.setVisible(false);
                        cancelDownload = false;
                        // Only the combined categories 9 and 19 get their scroll reset. The camera
                        // moves only if one of them is open. Both values are flushed to
                        // preferences before game.restart.
                        if (activeCategory == 9 || activeCategory == 19)
                            MainClass.cameraLibrary.position.y = 960f;
                        yCategory[9] = 960f;
                        yCategory[19] = 960f;
                        MainClass.preferences.putFloat("yC_new.9", 960f);
                        MainClass.preferences.putFloat("yC_new.19", yCategory[19]);
                        MainClass.preferences.flush();
                        game.restart();
                        break;
                    case "Download":
                        // The label shows finished packs over the total. For example,
                        // amountNewPack 5 with 3 still queued shows "2/5". Then the first queued
                        // pack starts downloading.
                        labelStorageMenu.setText(game.manager.getText("Packs") + " " + (amountNewPack - packsToDownloadArray.size) + "/" + amountNewPack);
                        game.storageHelper.downloadPackNew(packsToDownloadArray.get(0));
                        buttonStorageMenu.setText("Cancel");
                        break;
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });
        storageMenu.addActor(buttonStorageMenu);

        // The label starts with a waiting message. The icon tap replaces it when the panel opens.
        labelStorageMenu = new Label(game.manager.getText("Wait"), MainClass.labelStyleBlack);
        labelStorageMenu.setSize(storageMenu.getWidth() - 50, storageMenu.getHeight() - 50);
        labelStorageMenu.setPosition(25, 25);
        labelStorageMenu.setAlignment(Align.center);
        labelStorageMenu.setWrap(true);
        labelStorageMenu.setTouchable(Touchable.disabled);
        labelStorageMenu.setAlignment(Align.center);
        storageMenu.addActor(labelStorageMenu);
        // buttonExit is added last, so it draws above the label and gets hit before it.
        storageMenu.addActor(buttonExit);
    }

    /**
     * Seconds left in the slider's drag window; it is set by touchDragged and counted down by the
     * slider's act.
     */
    private float timeSlider = 0;

    /**
     * Inverse of the drag mapping. Camera y 960 puts the slider centre at the top of the track,
     * and camera yLast + 960 puts it at the bottom, with clamping for positions outside that
     * range. For example, camera -40 with yLast -2000 gives an offset of 970 - (-1000) * 970 /
     * (-2000) = 485, the midpoint.
     */
    public void updateSliderPos() {
        sliderLibrary.setY(lineSlider.getY() + lineSlider.getHeight() - sliderLibrary.getHeight() / 2 - (MainClass.cameraLibrary.position.y - 960f) * lineSlider.getHeight() / yLast[activeCategory]);
        if (sliderLibrary.getY() > lineSlider.getY() + lineSlider.getHeight() - sliderLibrary.getHeight() / 2) {
            sliderLibrary.setY(lineSlider.getY() + lineSlider.getHeight() - sliderLibrary.getHeight() / 2);
        }
        if (sliderLibrary.getY() < lineSlider.getY() - sliderLibrary.getHeight() / 2) {
            sliderLibrary.setY(lineSlider.getY() - sliderLibrary.getHeight() / 2);
        }
    }

    /**
     * Builds the hidden my-work UI: a 100-unit top bar with Draw/Finish tabs, the empty-list
     * message, and the delete bar with its confirm and cancel buttons.
     */
    private void createMyWorkActors() {
        topButtonsMyWork = new Group();
        topButtonsMyWork.setVisible(false);
        buttonsMyWorkArray = new Array<>();
        stage.addActor(topButtonsMyWork);

        final Actor barTop = new Image(game.getRegion("Pixel"));
        barTop.setColor(Color.valueOf("fffbef"));
        // The 100-unit height matches the topBarHeight that repositionPictures uses for categories
        // 17 and 18.
        barTop.setSize(MainClass.wVirtualSize, 100);
        barTop.setPosition(MainClass.x0, MainClass.height - barTop.getHeight());
        topButtonsMyWork.addActor(barTop);

        final Actor lineTop = new Image(game.getRegion("Pixel"));
        lineTop.setColor(Color.valueOf("ecebe8"));
        lineTop.setSize(MainClass.wVirtualSize, 8);
        lineTop.setPosition(MainClass.x0, MainClass.height - barTop.getHeight());
        topButtonsMyWork.addActor(lineTop);

        MyButton menuButton = new MyButton(new Image(game.getRegion("MenuButton")), 100, 100);
        menuButton.setPosition(MainClass.x0, MainClass.height - menuButton.getHeight());
        menuButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                game.settingsMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click2");
            }
        });
        topButtonsMyWork.addActor(menuButton);

        // The Draw and Finish tabs switch the grid between category 17 (drawMap) and category 18
        // (finishMap).
        drawButton = createButton(MainClass.wVirtualSize / 2 - menuButton.getWidth(), barTop.getHeight(), MainClass.x0 + menuButton.getWidth(), barTop.getY(), "Draw", "PixelIcon");
        drawButton.setActive(true);
        topButtonsMyWork.addActor(drawButton);
        buttonsMyWorkArray.add(drawButton);

        finishButton = createButton(MainClass.wVirtualSize / 2, barTop.getHeight(), drawButton.getX() + drawButton.getWidth(), barTop.getY(), "FinishDraw", "Master");
        finishButton.setActive(false);
        topButtonsMyWork.addActor(finishButton);
        buttonsMyWorkArray.add(finishButton);

        drawButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (drawButton.isActive()) {
                    return;
                }
                drawButton.setActive(true);
                finishButton.setActive(false);
                regroupPictures(17);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        finishButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (finishButton.isActive()) {
                    return;
                }
                drawButton.setActive(false);
                finishButton.setActive(true);
                regroupPictures(18);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });

        // repositionPictures shows this group whenever the grid has no children, for any category,
        // not only the work lists.
        groupNotWork = new Group();
        final Actor imgCat = new Image(game.getRegion("Cat"));
        imgCat.setPosition(960f - imgCat.getWidth() / 2, 960f);
        groupNotWork.addActor(imgCat);

        Actor labelNotWork = new Label(game.manager.getText("noWorks"), MainClass.labelStyleBlack);
        labelNotWork.setPosition(960f - labelNotWork.getWidth() / 2, 940f - labelNotWork.getHeight());
        groupNotWork.addActor(labelNotWork);
        groupNotWork.setVisible(false);
        stage.addActor(groupNotWork);

        // The delete bar covers the top 140 units, over the 100-unit work bar. It starts hidden
        // and is cleared by backKey, by the cancel button and by regroupPictures.
        deleteMenu = new Group();
        deleteMenu.setSize(MainClass.wVirtualSize, 140);
        deleteMenu.setPosition(MainClass.x0, MainClass.height - deleteMenu.getHeight());
        deleteMenu.setVisible(false);
        stage.addActor(deleteMenu);

        final Actor bgDeleteMenu = new Image(game.getRegion("Pixel"));
        bgDeleteMenu.setColor(Color.valueOf("2c2c2c"));
        bgDeleteMenu.setSize(deleteMenu.getWidth(), deleteMenu.getHeight());
        deleteMenu.addActor(bgDeleteMenu);

        Actor deleteMenuText = new MyButton(new Image(new NinePatch(game.getRegion("Button02"), 33, 33, 33, 33)), new Label(game.manager.getText("Delete"), MainClass.labelStyleWhite), 240, 80);
        deleteMenuText.setPosition(deleteMenu.getWidth() / 4 * 3 - deleteMenuText.getWidth() / 2, deleteMenu.getHeight() / 2 - deleteMenuText.getHeight() / 2);
        deleteMenuText.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                game.manager.playSound("destroyBusiness");
                // Ids are collected first and removed afterwards. Removing from the LinkedHashMap
                // during the for-each over values() would throw ConcurrentModificationException.
                IntArray chosenIds = new IntArray();
                Map<Integer, Picture> map = activeCategory == 17 ? drawMap : finishMap;
                for (Picture picture : map.values()) {
                    if (picture.deleteChoose) {
                        chosenIds.add(picture.intPicture);
                    }
                }
                for (int i = 0; i < chosenIds.size; i++) {
                    // The int from chosenIds is autoboxed to Integer, matching the map's keys. For
                    // each removed picture, the draw file and the finish file are deleted, and for
                    // non-library pictures the picture's own file as well.
                    Picture picture = (activeCategory == 17 ? drawMap : finishMap).remove(chosenIds.get(i));
                    if (picture != null) {
                        if (Gdx.files.local(picture.getFileDrawPath()).exists()) {
                            Gdx.files.local(picture.getFileDrawPath()).delete();
                        }
                        if (Gdx.files.local(picture.getFileFinishPath()).exists()) {
                            Gdx.files.local(picture.getFileFinishPath()).delete();
                        }
                        if (!picture.library && Gdx.files.local(picture.getFile().path()).exists()) {
                            Gdx.files.local(picture.getFile().path()).delete();
                        }
                        // Detaches the actor from groupPictures. It is no longer in any map, so
                        // dispose will not reach it.
                        picture.remove();
                    }
                }
                // Regrouping the same category saves the current camera y and then restores it.
                // The view keeps its place while the grid closes up and is re-clamped.
                regroupPictures(activeCategory);
                deleteMenu.setVisible(false);
            }
        });
        deleteMenu.addActor(deleteMenuText);
        Actor closeDeleteMenuText = new MyButton(new Image(new NinePatch(game.getRegion("Button02"), 33, 33, 33, 33)), new Label(game.manager.getText("Cancel"), MainClass.labelStyleWhite), 240, 80);
        closeDeleteMenuText.setPosition(deleteMenu.getWidth() / 4 - closeDeleteMenuText.getWidth() / 2, deleteMenu.getHeight() / 2 - closeDeleteMenuText.getHeight() / 2);
        closeDeleteMenuText.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // Cancel clears the marks only on the list currently open and leaves the files
                // alone.
                if (activeCategory == 17)
                    for (Picture picture : drawMap.values())
                        picture.deleteChoose = false;
                if (activeCategory == 18)
                    for (Picture picture : finishMap.values())
                        picture.deleteChoose = false;
                deleteMenu.setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.manager.playSound("click");
            }
        });
        deleteMenu.addActor(closeDeleteMenuText);
    }

    /**
     * Builds a tab with a 115-unit square icon on the left, vertically centred, and a label at
     * 0.875 font scale after it. The pressed image uses region iconName + "2" and the active image
     * uses iconName, for example "PixelIcon2" and "PixelIcon".
     */
    private MyButton createButton(float sizeX, float sizeY, float x, float y, String name, String iconName) {
        MyButton button = new MyButton(sizeX, sizeY);
        button.setPosition(x, y);
        Image buttonImage = new Image(game.getRegion(iconName + 2));
        buttonImage.setSize(115, 115);
        button.addImageDown(buttonImage);
        Image buttonImageActive = new Image(game.getRegion(iconName));
        buttonImageActive.setSize(buttonImage.getWidth(), buttonImage.getHeight());
        button.addImageActive(buttonImageActive);
        Label buttonTextLabel = new Label(game.manager.getText(name), MainClass.labelStyleBlack);
        buttonTextLabel.setFontScale(0.875f);
        buttonTextLabel.setSize(buttonTextLabel.getPrefWidth(), buttonTextLabel.getPrefHeight());
        button.addLabel(buttonTextLabel);
        buttonTextLabel.setPosition(buttonImage.getWidth(), button.getHeight() / 2 - buttonTextLabel.getHeight() / 2);
        buttonImage.setPosition(0, button.getHeight() / 2 - buttonImage.getHeight() / 2);
        buttonImageActive.setPosition(buttonImage.getX(), buttonImage.getY());
        return button;
    }


    public Group groupNotWork;


    /**
     * Rebuilds all three maps from the data files. It clears groupPictures and the maps first,
     * dropping earlier actors without disposing them, so a regroupPictures call must follow to
     * fill the grid again.
     */
    public void createPictures() {
        groupPictures.clear();
        libraryMap.clear();
        finishMap.clear();
        drawMap.clear();

        Array<Picture> drawPictures = new Array<>();
        Array<Picture> finishPictures = new Array<>();

        //Создание массива dataList, в котором все элементы будут -1.
        int[] dataList = new int[amountDataPicture];
        // -1 marks every id that gets no value from data.txt.
        Arrays.fill(dataList, -1);
        //Заполнение массива dataList.
        String[] array = Gdx.files.internal("pictures/data.txt").readString().split("\\.");
        int indexArray = 0;
        for (String anArray : array) {
            dataList[indexArray] = Integer.parseInt(anArray);
            indexArray += 1;
        }
        indexArray = 0;
        //создание объектов Picture.
        for (int i = 0; i < amountDataPicture; i++) {
            // Only values 0–20 create a catalogue picture. Other values leave the id out, but
            // indexArray still advances, so ids keep matching their positions.
            if (dataList[i] >= 0 && dataList[i] <= 20) {
                Picture p = new Picture(game, indexArray, true, dataList[i]);
                libraryMap.put(indexArray, p);
            }
            indexArray += 1;
        }

        if (Gdx.files.local("pictures/data_new.txt").exists()) {
            L.Log("data_new:" + Gdx.files.local("pictures/data_new.txt").readString());
            array = Gdx.files.local("pictures/data_new.txt").readString().split("\\.");
            // Ids from data_new.txt continue from 17028 under the same 0–20 rule. They go into the
            // same TreeMap, which keeps every catalogue picture ordered by id.
            indexArray = 17028;
            //создание объектов Picture
            for (int i = 0; i < array.length; i++) {
                int type = Integer.parseInt(array[i]);
                if (type >= 0 && type <= 20) {
                    Picture p = new Picture(game, indexArray, true, type);
                    libraryMap.put(indexArray, p);
                }
                indexArray = indexArray + 1;
            }
        } else
            L.Log("data_new don't exists");

        //readDraw
        FileHandle[] files = Gdx.files.local("pictures/load/").list();
        for (FileHandle f : files) {
            int intPicture = Integer.parseInt(f.nameWithoutExtension());
            Picture p = new Picture(game, intPicture, false, -1, f.lastModified(), false);
            if (Gdx.files.local(p.getFileDrawPath()).exists()) {
                p.lastModified = Gdx.files.local(p.getFileDrawPath()).lastModified();
            }
            drawPictures.add(p);
        }
        //readFinish Draw
        files = Gdx.files.local("pictures/loadFinish").list();
        for (FileHandle f : files) {
            int intPicture = Integer.parseInt(f.nameWithoutExtension());
            Picture p = null;
            // A finished copy with matching draw progress moves from the draw list to the finish
            // list, and its draw file is deleted. A finish file with no matching load entry is
            // deleted as an orphan.
            for (int i = 0; i < drawPictures.size; i++) {
                if (drawPictures.get(i).intPicture == (intPicture)) {
                    p = drawPictures.removeIndex(i);
                    break;
                }
            }
            if (p != null) {
                p.finishMap = true;
                p.lastModified = f.lastModified();
                finishPictures.add(p);
                if (Gdx.files.local(p.getFileDrawPath()).exists())
                    Gdx.files.local(p.getFileDrawPath()).delete();
            } else {
                f.delete();
            }
        }
        IntArray deleteList = new IntArray();
        //readDataFinishDraw
        files = Gdx.files.local("pictures/dataFinish").list();
        for (FileHandle f : files) {
            int intPicture = Integer.parseInt(f.nameWithoutExtension());
            int type;
            // Ids past the end of dataList get type -1 instead of an index error.
            if (intPicture >= dataList.length)
                type = -1;
            else
                type = dataList[intPicture];
            // A -99 value in the data marks an id whose draw and finish text files are both
            // deleted once all scans are done.
            if (type == -99) {
                L.ERROR("Не существующая картинка, удалить файл draw (intPicture=" + intPicture + ")");
                deleteList.add(intPicture);
                continue;
            }
            // A finished catalogue picture leaves libraryMap, so it shows only in the finish list.
            // If it is not in the map, it is created here.
            Picture p = libraryMap.remove(intPicture);
            if (p == null)
                p = new Picture(game, intPicture, true, type, 0, true);
            p.finishMap = true;
            p.lastModified = f.lastModified();
            finishPictures.add(p);
        }
        //readDataDraw
        files = Gdx.files.local("pictures/dataDraw/").list();
        for (FileHandle f : files) {
            // A file named "null" is skipped, since it would fail parseInt.
            if (f.nameWithoutExtension().equals("null")) {
                continue;
            }
            int intPicture = Integer.parseInt(f.nameWithoutExtension());
            int type;
            if (intPicture >= dataList.length)
                type = -1;
            else
                type = dataList[intPicture];
            if (type == -99) {
                L.ERROR("Не существующая картинка, удалить файл draw (intPicture=" + intPicture + ")");
                deleteList.add(intPicture);
                continue;
            }
            // An in-progress catalogue picture moves from libraryMap to the draw list.
            Picture picture = libraryMap.remove(intPicture);
            if (picture == null) {
                L.Log("picture==null:" + intPicture);
                boolean delete = false;
                for (int i = 0; i < finishPictures.size; i++) {
                    if (finishPictures.get(i).intPicture == intPicture) {
                        delete = true;
                        break;
                    }
                }
                // An already finished picture gets its draw data deleted instead of being listed
                // twice. Its finish file stays.
                if (delete) {
                    f.delete();
                    continue;
                }
                picture = new Picture(game, intPicture, true, type, f.lastModified(), false);
                picture.lastModified = f.lastModified();
                drawPictures.add(picture);
            } else {
                picture.lastModified = f.lastModified();
                drawPictures.add(picture);
            }
        }
        //Удаление файлов .txt из списка deleteList
        for (int i = 0; i < deleteList.size; i++) {
            Gdx.files.local("pictures/dataDraw/" + deleteList.get(i) + ".txt").delete();
            Gdx.files.local("pictures/dataFinish/" + deleteList.get(i) + ".txt").delete();
            L.ERROR("Удаление файла draw (intPicture=" + deleteList.get(i) + ") path=pictures/dataDraw/" + deleteList.get(i) + ".txt");
        }

        //Сортировка массивов по дате изменения файла
        drawPictures.sort(new Comparator<Picture>() {
            @Override
            public int compare(Picture o1, Picture o2) {
                return Long.compare(o1.lastModified, o2.lastModified);
            }
        });
        finishPictures.sort(new Comparator<Picture>() {
            @Override
            public int compare(Picture o1, Picture o2) {
                return Long.compare(o1.lastModified, o2.lastModified);
            }
        });

        for (Picture picture : drawPictures)
            drawMap.put(picture.intPicture, picture);

        for (Picture picture : finishPictures)
            finishMap.put(picture.intPicture, picture);
    }

    /**
     * Gap in units used for tile spacing in repositionPictures.
     */
    private static final int DELTA = 10;

    /**
     * Shows one category: it clears any delete marks, fills groupPictures from the map that
     * matches the category, saves the outgoing category's scroll and lays the grid out at the
     * incoming category's saved height.
     */
    public void regroupPictures(int category) {
        if (deleteMenu.isVisible()) {
            for (Picture picture : drawMap.values())
                picture.deleteChoose = false;
            for (Picture picture : finishMap.values())
                picture.deleteChoose = false;
            deleteMenu.setVisible(false);
        }
        // clearChildren detaches the actors from the group only. The maps still hold every
        // Picture.
        groupPictures.clearChildren();
        switch (category) {
            default:
                for (Picture picture : libraryMap.values()) {
                    // Category 9 takes every catalogue picture with a category below 10 except 6.
                    // Category 19 takes those from 10 up. Any other id takes exact matches. For
                    // example, a category-3 picture appears under tab 3 and under tab 9.
                    if (picture.category == category || (category == 9 && picture.category < 10 && picture.category != 6) || (category == 19 && picture.category >= 10)) {
                        groupPictures.addActor(picture);
                    }
                }
                break;
            case 17:
                for (Picture picture : drawMap.values()) {
                    groupPictures.addActor(picture);
                }
                break;
            case 18:
                for (Picture picture : finishMap.values()) {
                    groupPictures.addActor(picture);
                }
                break;
        }
        // The save must happen before activeCategory is overwritten and before repositionPictures
        // moves the camera. The outgoing category's height goes into yCategory, and it is recorded
        // as the last active list of its kind.
        if (activeCategory >= 0) {
            if (activeCategory == 17 || activeCategory == 18) {
                lastActiveMyWork = activeCategory;
            } else {
                lastActiveLibrary = activeCategory;
            }
            yCategory[activeCategory] = MainClass.cameraLibrary.position.y;
        }
        activeCategory = category;
        repositionPictures(category, true);

        // Anonymous sign-in is attempted on every regroup while the storage helper reports no
        // Firebase sign-in.
        if (!game.storageHelper.isFireBaseSignedIn()) {
            game.storageHelper.signInAnonymously();
        }
    }

    /**
     * Lays the children out top-down in equal columns and bounds the camera. When DEFAULT_POSITION
     * is true, it also jumps to the category's saved height and stops any fling. With an empty
     * group it only shows the no-works message.
     */
    public void repositionPictures(int category, boolean DEFAULT_POSITION) {
        groupNotWork.setVisible(groupPictures.getChildren().size == 0);
        if (groupPictures.getChildren().size == 0) {
            return;
        }
        // For example, a virtual width of 1080 with tiles of 450 gives 1080 / 460 = 2 columns, and
        // deltaX = (1080 - 900) / 3 = 60 on each side and between them.
        int amountColumn = (int) (MainClass.wVirtualSize / (sizePicture + DELTA));
        if (amountColumn < 1) amountColumn = 1;
        float deltaX = (MainClass.wVirtualSize - sizePicture * amountColumn) / (amountColumn + 1);
        float[] yCurrent = new float[amountColumn];
        int topBarHeight = 0;
        if(category == 17 || category == 18)
            topBarHeight = 100;
        else
            topBarHeight = 200;
        // Each column starts one tile plus DELTA below the top bar. Each child is placed a further
        // DELTA lower, so tile tops sit 2 * DELTA under the bar and rows are 2 * DELTA apart.
        Arrays.fill(yCurrent, MainClass.height - sizePicture - DELTA - topBarHeight);
        int currentColumn = 0;
        // Children are walked from last to first. The last child goes top-left, rows fill left to
        // right, and child 0 ends up in the bottom row.
        for (int j = groupPictures.getChildren().size - 1; j >= 0; j--) {
            if (groupPictures.getChild(j) != null) {
                groupPictures.getChild(j).setPosition(MainClass.x0 + deltaX + currentColumn * (sizePicture + deltaX), yCurrent[currentColumn] - DELTA);
                yCurrent[currentColumn] = groupPictures.getChild(j).getY() - sizePicture - DELTA;
                currentColumn += 1;
                if (currentColumn == amountColumn) {
                    currentColumn = 0;
                }
            }
        }
        if (DEFAULT_POSITION) {
            gesture.move = false;
            gesture.velocityY = 0f;
            MainClass.cameraLibrary.position.y = yCategory[category];
            MainClass.cameraLibrary.update();
        }
        // Child 0 lies in the bottom row, so its y is the grid's lowest row. The camera is bounded
        // below by yLast - 960 + 260 + sizePicture, which is 100 less for the work lists. For
        // example, yLast -2000 with tile 450 gives -2250 for the catalogue and -2350 for the work
        // lists.
        yLast[category] = groupPictures.getChild(0).getY();
        if (MainClass.cameraLibrary.position.y < yLast[category] - 960f + 260 + sizePicture + (category != 17 && category != 18 ? 0 : -100)) {
            MainClass.cameraLibrary.position.y = yLast[category] - 960f + 260 + sizePicture + (category != 17 && category != 18 ? 0 : -100);
        }
        // The top limit is applied last. A grid shorter than the screen, whose lower bound exceeds
        // 960, therefore rests at 960.
        if (MainClass.cameraLibrary.position.y > 960f) {
            MainClass.cameraLibrary.position.y = 960f;
        }

        // Moves the slider to match the clamped camera, using the yLast value just stored for this
        // category.
        updateSliderPos();
    }

    /**
     * Stores the open category's current camera y, then writes all 20 values with the same key
     * split as the constructor and flushes. It relies on activeCategory having been set by the
     * constructor's first regroupPictures.
     */
    public void saveYCategory() {
        L.Log("saveYCategory()");
        yCategory[activeCategory] = MainClass.cameraLibrary.position.y;
        for (int i = 0; i < yCategory.length; i++) {
            if (i == 9 || i == 19)
                MainClass.preferences.putFloat("yC_new." + i, yCategory[i]);
            else
                MainClass.preferences.putFloat("yC7." + i, yCategory[i]);
        }
        MainClass.preferences.flush();
    }

    @Override
    public void dispose() {
        // Disposes both stages and then every Picture still in the three maps. Pictures already
        // removed through the delete bar are not in any map and are not disposed here.
        stage.dispose();
        stagePicture.dispose();
        for (Picture picture : libraryMap.values()) {
            picture.dispose();
        }
        for (Picture picture : drawMap.values()) {
            picture.dispose();
        }
        for (Picture picture : finishMap.values()) {
            picture.dispose();
        }
        libraryMap.clear();
        finishMap.clear();
        drawMap.clear();
    }
}
