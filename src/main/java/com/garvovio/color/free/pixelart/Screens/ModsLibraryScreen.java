/*
 * Builds the canvas library screen: a title bar, a vertically scrolling group of canvases loaded
 * from bundled assets and from downloaded local folders, and, when canvasToDownloadArray is
 * non-empty, a download dialog with an icon that reopens it. The constructor installs a Listener
 * on game so code elsewhere can update this screen, and download progress and cancellation are
 * shared through the static fields. Bundled canvases use game.manager, while downloaded ones use
 * this screen's own AssetManager. Input goes through a multiplexer that puts game.stage ahead of
 * this stage, and hide disposes the screen and clears the listener, so an instance is not reused
 * after it has been hidden.
 */
package com.garvovio.color.free.pixelart.Screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas.Canvas;
import com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas.CanvasConfig;
import com.garvovio.color.free.pixelart.Actors.ModLibrary.Canvas.CanvasOpen;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.My.MyGroupMoved;

public class ModsLibraryScreen implements Screen {
    public static String activeCanvas;
    public static int activeImage;
    public static float activeCanvasPos;
    public static int amountNewCanvas;  //Сколько канвасов всего к загрузке
    /**
     * In this file it is set by Cancel and by cancelDownloadCanvas, and cleared only by Restart.
     */
    public static boolean cancelDownload;
    public static Array<String> canvasToDownloadArray = new Array<>();  //Какие канвасы качаем
    private final MainClass game;
    private final Stage stage;
    private final InputMultiplexer inputMultiplexer;
    private final Label labelTopPanel;
    private final Group canvasMenu;
    /**
     * Resolves local files; it serves the canvases from downloaded folders and is disposed with
     * the screen.
     */
    public AssetManager manager;

    public MyGroupMoved canvasGroup;
    public CanvasOpen canvasOpen;
    private MyButton buttonIconStorageMenu;
    public Group storageMenu;
    public MyButton buttonStorageMenu;
    public Label labelStorageMenu;

    public ModsLibraryScreen(final MainClass game) {
        this.game = game;

        manager = new AssetManager(new LocalFileHandleResolver());

        // Replaced on each construction; hide sets it back to null.
        game.modsLibraryListener = new Listener() {
            @Override
            public void unlockImage() {
                if (canvasOpen != null && canvasOpen.activeCanvasPicture != null) {
                    canvasOpen.activeCanvasPicture.unlock();
                }
            }

            @Override
            public void cancelDownloadCanvas() {
                // Puts the dialog into its finished state: setText("Restart") also renames the
                // button for the tap switch and hides the exit button, and the button is shown
                // again if Cancel had hidden it.
                cancelDownload = true;
                labelStorageMenu.setText(game.manager.getText("DownloadComplete"));
                buttonStorageMenu.setText("Restart");
                buttonStorageMenu.setVisible(true);
            }

            @Override
            public void updateVip() {
                if (canvasOpen.isVisible()) canvasOpen.setVisible(false);
            }

            @Override
            public void downloadNextCanvas() { //Скачиваем следующий канвас, указываем текстом сколько он скачалось
                // Progress counts the items already taken off the queue: with 3 queued at the
                // start and 2 left, the label reads Canvas 1/3. The queue must be non-empty, since
                // get(0) is read.
                labelStorageMenu.setText(game.manager.getText("Canvas") + " " + (amountNewCanvas - canvasToDownloadArray.size) +
                        "/" + amountNewCanvas);
                game.storageHelper.downloadCanvas(canvasToDownloadArray.get(0));
            }
        };

        stage = new Stage();
        stage.setViewport(game.viewportStatic);

        inputMultiplexer = new InputMultiplexer();
        // game.stage is added first so it sees each input event before this screen's stage does.
        inputMultiplexer.addProcessor(game.stage);
        inputMultiplexer.addProcessor(stage);

        //====================================================================== Верхнее меню
        Group topPanel = new Group();
        // A 100-unit bar pinned to the top edge; the 8-unit strip added next lies along its
        // bottom.
        topPanel.setSize(MainClass.wVirtualSize, 100);
        topPanel.setPosition(MainClass.x0, MainClass.height - topPanel.getHeight());
        Image image = new Image(game.getRegion("Pixel"));
        image.setColor(Color.valueOf("fcf8ec"));
        image.setSize(topPanel.getWidth(), topPanel.getHeight());
        topPanel.addActor(image);
        image = new Image(game.getRegion("Pixel"));
        image.setColor(Color.valueOf("ecebe8"));
        image.setSize(topPanel.getWidth(), 8);
        topPanel.addActor(image);

        // Placeholder title; setMod replaces it with the localized mode name.
        labelTopPanel = new Label("TIE DYE", MainClass.labelStyleBlack);
        labelTopPanel.setFontScale(0.875f);
        labelTopPanel.setSize(topPanel.getWidth(), labelTopPanel.getPrefHeight());
        labelTopPanel.setPosition(0, topPanel.getHeight() / 2 - labelTopPanel.getHeight() / 2);
        labelTopPanel.setAlignment(Align.center);
        topPanel.addActor(labelTopPanel);
        //===================================================================== Канвасы
        canvasMenu = new Group();
        // Added to the stage before the top bar, so the bar draws over canvases scrolled beneath
        // it.
        stage.addActor(canvasMenu);

        // Scrolls vertically within the band from y = 150 up to the bottom of the top bar, so its
        // height is height - 100 - 150.
        canvasGroup = new MyGroupMoved(MyGroupMoved.MOVE_TYPE.Y_MOVE, new Vector2(MainClass.x0, 150),
                new Vector2(MainClass.wVirtualSize, MainClass.height - topPanel.getHeight() - 150));
        canvasGroup.setUpTarget(true);
        canvasMenu.addActor(canvasGroup);

        Json json = new Json();
        // Bundled canvases are skipped in debug mode; each internal folder must hold an index.txt,
        // which is parsed into a CanvasConfig.
        if (!MainClass.debug) {
            FileHandle root = Gdx.files.internal("pictures\\canvas\\"); //.assets
            for (FileHandle folder : root.list()) {
                Canvas canvas = new Canvas(this, game.manager, folder.nameWithoutExtension(), json.fromJson(CanvasConfig.class,
                        Gdx.files.internal("pictures\\canvas\\" + folder.nameWithoutExtension() + "\\index.txt")));
                canvasGroup.addActor(canvas);
            }
        }

        FileHandle localRoot = Gdx.files.local("pictures\\canvas\\"); //Скачанные канвасы
        for (FileHandle folder : localRoot.list()) {
            L.Log("folder=" + folder + " folder.list().length=" + folder.list().length);
            // Local folders without an index.txt are ignored.
            if (Gdx.files.local("pictures\\canvas\\" + folder.nameWithoutExtension() + "\\index.txt").exists()) {
                CanvasConfig canvasConfig = json.fromJson(CanvasConfig.class,
                        Gdx.files.local("pictures\\canvas\\" + folder.nameWithoutExtension() + "\\index.txt"));
                // A folder counts as complete only when its entry count, index.txt included,
                // equals amountFiles; for example, amountFiles 12 with 9 entries is left out and
                // its preference flag is stored as false.
                if (canvasConfig.amountFiles == Gdx.files.local("pictures\\canvas\\" + folder.nameWithoutExtension()).list().length) {  //Проверяем, полностью ли он скачался
                    L.Log("files amount ok");
                    Canvas canvas = new Canvas(this, manager, folder.nameWithoutExtension(), canvasConfig);
                    canvasGroup.addActor(canvas);
                } else {
                    L.Log("files amount not ok: " + canvasConfig.amountFiles + "!=" + Gdx.files.local("pictures\\canvas\\" + folder.nameWithoutExtension()).list().length);
                    MainClass.preferences.putBoolean(folder.nameWithoutExtension(), false);//Не докачан
                    MainClass.preferences.flush();
                }
            }
        }
        canvasGroup.reposition(0, 40, Align.center);
        //========================================================================== Диалоговое меню
        stage.addActor(topPanel);

        // Added after the top bar so the opened canvas view draws above it.
        canvasOpen = new CanvasOpen(game);
        canvasOpen.setVisible(false);
        stage.addActor(canvasOpen);

        setMod(ModType.Canvas);

        // The download UI is built only when canvases were queued before construction; otherwise
        // storageMenu, buttonStorageMenu and labelStorageMenu stay null.
        if (canvasToDownloadArray.size > 0) {
            // Fixed total for the progress label; the queue shrinks while this value stays the
            // same.
            amountNewCanvas = canvasToDownloadArray.size;

            // Icon that reopens the dialog; each time it is shown it replays a pop-in scale
            // animation.
            buttonIconStorageMenu = new MyButton(game.getRegion("NewPicture")) {
                @Override
                public void setVisible(boolean visible) {
                    super.setVisible(visible);
                    if (visible) buttonIconStorageMenu.addAction(Actions.sequence(
                            Actions.scaleTo(0.25f, 0.25f), Actions.scaleTo(1, 1, 0.25f, Interpolation.swingOut)));
                }
            };
            buttonIconStorageMenu.setVisible(canvasToDownloadArray.size > 0);
            buttonIconStorageMenu.setPosition(15 + MainClass.x0, 150);
            buttonIconStorageMenu.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    // Opening storageMenu hides this icon through its setVisible override; with
                    // nothing left to download, the icon simply hides.
                    if (canvasToDownloadArray.size > 0) {
                        storageMenu.setVisible(true);
                        labelStorageMenu.setText(game.manager.getText("AvailableCanvases"));
                        buttonStorageMenu.setText("Download");
                    } //Если их нет то исчезает
                    else buttonIconStorageMenu.setVisible(false);
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click2");
                }
            });
            stage.addActor(buttonIconStorageMenu);

            storageMenu = new Group() {
                @Override
                public void setVisible(boolean visible) {
                    super.setVisible(visible);
                    // The icon and the dialog are never both shown: closing the dialog brings the
                    // icon back only while canvases remain queued.
                    buttonIconStorageMenu.setVisible(!visible && canvasToDownloadArray.size > 0); //Убираем кнопку при открытии
                }
            };
            storageMenu.addListener(new ActorGestureListener() {
            });
            storageMenu.setSize(700, 200);
            // x = 960 - 350 = 610, and y equals the dialog height, 200.
            storageMenu.setPosition(960 - storageMenu.getWidth() / 2, storageMenu.getHeight());
            stage.addActor(storageMenu);

            // Created before buttonStorageMenu because that button's setText override toggles it,
            // and setText already runs during setup.
            MyButton exitButton = new MyButton(game.getRegion("Exit"));
            exitButton.setPosition(storageMenu.getWidth() - exitButton.getWidth(),
                    storageMenu.getHeight() - exitButton.getHeight());
            exitButton.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    storageMenu.setVisible(false);
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click");
                }
            });

            image = new Image(new NinePatch(game.getRegion("Panel"), 100, 100, 100, 100));
            image.setSize(storageMenu.getWidth(), storageMenu.getHeight());
            storageMenu.addActor(image);

            // Constructed with the Cancel text, but setName and setText("Download") below put it
            // into the Download state.
            buttonStorageMenu = new MyButton(new Image(new NinePatch(game.getRegion("Button02"), 33, 33, 33, 33)),
                    new Label(game.manager.getText("Cancel"), MainClass.labelStyleWhite), 240, 80) {
                @Override
                public void setText(String text) {
                    // The raw key is stored as the actor name, which the tap switch reads; the
                    // shown text is its localized form, and the exit button is visible only in the
                    // Download state.
                    super.setText(game.manager.getText(text));
                    buttonStorageMenu.setName(text);
                    exitButton.setVisible(text.equals("Download"));
                }
            };
            // Centered horizontally and straddling the dialog's bottom edge.
            buttonStorageMenu.setPosition(storageMenu.getWidth() / 2 - buttonStorageMenu.getWidth() / 2, -buttonStorageMenu.getHeight() / 2);
            buttonStorageMenu.setName("Download");
            buttonStorageMenu.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    switch (buttonStorageMenu.getName()) {
                        case "Download":  //Начинаем загрузку
                            // The first progress label reads 0/total, since nothing has been
                            // removed from the queue yet.
                            labelStorageMenu.setText(game.manager.getText("Canvas") + " " + (amountNewCanvas - canvasToDownloadArray.size) +
                                    "/" + amountNewCanvas);
                            game.storageHelper.downloadCanvas(canvasToDownloadArray.get(0));//Начинаем скачивать первый канвас
                            buttonStorageMenu.setText("Cancel");
                            break;
                        case "Cancel": //Отменяем до след. канваса или до окончания, пишу Finishing download ...
                            // The current download is allowed to finish. The button stays hidden
                            // until cancelDownloadCanvas brings it back as Restart.
                            cancelDownload = true;
                            buttonStorageMenu.setVisible(false);
                            labelStorageMenu.setText(game.manager.getText("FinishingDownload"));
                            break;
                        case "Restart":
                            storageMenu.setVisible(false);
                            // The flag is cleared before the replacement screen is built, which
                            // rescans the local folders and lists newly downloaded canvases.
                            cancelDownload = false;
                            // The current screen is cleared before the replacement is constructed;
                            // the replacement's constructor then installs its own listener on
                            // game.
                            game.setScreen(null);
                            game.setScreen(new ModsLibraryScreen(game));
                            break;
                    }

                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    game.manager.playSound("click");
                }
            });
            buttonStorageMenu.setText("Download");
            storageMenu.addActor(buttonStorageMenu);

            labelStorageMenu = new Label(game.manager.getText("AvailableCanvases"), MainClass.labelStyleBlack);
            labelStorageMenu.setSize(storageMenu.getWidth() - 50, storageMenu.getHeight() - 50);
            labelStorageMenu.setPosition(25, 25);
            labelStorageMenu.setAlignment(Align.center);
            labelStorageMenu.setWrap(true);
            // Not touchable, so taps on the text reach the panel behind it instead of stopping at
            // the label.
            labelStorageMenu.setTouchable(Touchable.disabled);
            labelStorageMenu.setAlignment(Align.center);
            storageMenu.addActor(labelStorageMenu);

            // Added last so the exit button draws and takes hits above the panel image and the
            // label.
            storageMenu.addActor(exitButton);
            // The dialog opens at once, which also hides the icon.
            storageMenu.setVisible(true); //Высвечиваем диалоговое окно загрузки
        }
    }

    /**
     * Back closes the topmost layer in order: first the ad menu, then the open canvas, and only
     * when neither is showing does it ask whether to exit; the No answer has no callback and just
     * closes the popup.
     */
    private void backKey() {
        if (game.adMenu.isVisible()) {
            game.adMenu.setVisible(false);
            return;
        }
        if (canvasOpen.isVisible()) {
            canvasOpen.setVisible(false);
            return;
        }

        game.popUp.showPopUp(game.manager.getText("Exit"), game.manager.getText("Yes"), () -> Gdx.app.exit(), game.manager.getText("No"), null);
    }

    private void debugKey() {
        // F1 toggles debug outlines for this stage; render checks this only in debug mode.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1)) stage.setDebugAll(!stage.isDebugAll());
    }


    @Override
    public void render(float delta) {
        if (MainClass.debug) debugKey();

        // isKeyJustPressed fires once per press, so holding the key does not repeat the action.
        if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) backKey();

        stage.act();
        stage.draw();
    }

    /**
     * Sets the title from the mode's localized name; only Canvas has a menu to show.
     */
    private void setMod(ModType type) {
        labelTopPanel.setText(game.manager.getText(type.toString()));

        switch (type) {
            case Canvas:
                canvasMenu.setVisible(true);
                break;
        }
    }

    @Override
    public void resize(int width, int height) {
        // false keeps the camera where it is instead of re-centering it.
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void show() {
        // Routes input through the multiplexer so both the shared game stage and this screen's
        // stage receive events.
        Gdx.input.setInputProcessor(inputMultiplexer);
        canvasMenu.setVisible(true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
        // Disposes the screen on every hide and detaches the listener so game no longer calls into
        // a disposed screen.
        L.Log("ModsLibraryScreen hide");
        dispose();
        game.modsLibraryListener = null;
    }

    @Override
    public void dispose() {
        L.Log("ModsLibraryScreen dispose");
        // Every child of canvasGroup is cast to Canvas, so only Canvas actors may be added to it.
        for (Actor actor : canvasGroup.getChildren())   ((Canvas) actor).dispose();
        stage.dispose();
        manager.dispose();
    }

    public MainClass getGame() {
        return game;
    }

    private enum ModType {
        Canvas,
        Hidden
    }

    /**
     * Callbacks that game reaches through game.modsLibraryListener while this screen is live.
     */
    public interface Listener {
        void unlockImage();

        void updateVip();

        void downloadNextCanvas();

        void cancelDownloadCanvas();
    }
}
