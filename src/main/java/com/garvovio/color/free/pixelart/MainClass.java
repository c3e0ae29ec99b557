/*
 * Runs the whole app as one libGDX Game. create() sets up three cameras and viewports over a 1920
 * by 1920 virtual square, reads the stored counters and flags into static fields, and queues every
 * asset. render() then polls the asset manager; on the first frame that loading is done it builds
 * all the shared overlay menus on one Stage, opens the library screen and starts the platform
 * services. The platform helpers passed to the constructor report back through listeners
 * registered there, and several of those callbacks use postRunnable so actor changes run on the
 * render thread. Tool counts, the vip flag, daily-reward state and the preferences are public
 * statics shared with the screens, and each change is saved to preferences as it happens.
 */
package com.garvovio.color.free.pixelart;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.Actors.Menu.MenuGroup;
import com.garvovio.color.free.pixelart.Actors.Menu.RewardGroup;
import com.garvovio.color.free.pixelart.Interface.AdHelper;
import com.garvovio.color.free.pixelart.Interface.DriveHelper;
import com.garvovio.color.free.pixelart.Interface.Helper;
import com.garvovio.color.free.pixelart.Interface.IabHelper;
import com.garvovio.color.free.pixelart.Interface.OpenerHelper;
import com.garvovio.color.free.pixelart.Interface.StorageHelper;
import com.garvovio.color.free.pixelart.My.EventLog;
import com.garvovio.color.free.pixelart.My.MyAnimation;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.My.MyGroupMoved;
import com.garvovio.color.free.pixelart.My.MyManager;
import com.garvovio.color.free.pixelart.My.MyPopUp;
import com.garvovio.color.free.pixelart.My.Triple;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen;
import com.garvovio.color.free.pixelart.Screens.ModsLibraryScreen;
import com.garvovio.color.free.pixelart.Utility.Console;
import com.garvovio.color.free.pixelart.Utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the overlay Stage, which is drawn after the active screen on every frame, so the bottom tab
 * bar, settings, achievements, daily, ad, premium, popup and reward overlays always sit above the
 * picture screens. It also keeps the only references to the platform helpers, and screens reach
 * the billing, ad and storage services through this instance.
 */
public class MainClass extends Game {
    /**
     * The virtual world is a square of width by height units viewed through FillViewport, so on a
     * non-square screen part of it is cropped; wVirtualSize and x0, set in resize, give the span
     * that is actually visible.
     */
    public static final float width = 1920f;
    public static final float height = 1920f;
    /**
     * Amounts granted by rewarded ads with ids 1, 2 and 3 in onGetReward; HELP_REWARD is also the
     * day-7 hint reward in the daily menu.
     */
    public static final int HELP_REWARD = 35, STICK_REWARD = 10, BOMB_REWARD = 5;
    /**
     * Created only when debug or debugAndroid is set, so it stays null in other builds and restart
     * checks it before use.
     */
    public static Console console;
    public static OrthographicCamera cameraLibrary;
    /**
     * Tool counters shared with the screens; they are saved under the keys tips, magicStick and
     * bombs, and a first launch starts with 35, 15 and 5.
     */
    public static int
            amountHelp,
            amountMagicStick,
            amountBomb;
    /**
     * rateGame is saved as rateGame280: 0 means the rate prompt was never shown, 4 that it was
     * shown, and 1 that the rate button was tapped. activeDaily is the day (1 to 7) whose daily
     * reward comes next. debugCategory is set only by the number keys in debugKey.
     */
    public static int rateGame,
            activeDaily,
            debugCategory;
    /**
     * Time of the last daily collection in seconds since the epoch; 0 means no waiting period is
     * running and the current day can be collected.
     */
    public static long timeLastActiveDaily;
    public static Preferences preferences;
    /**
     * Separate preference file in which grantRewardAd stores true under a picture's number once
     * that picture is unlocked by an ad.
     */
    public static Preferences unLockerPreferences;

    public static Label.LabelStyle labelStyleBlack, labelStyleWhite;
    /**
     * Global flags read by the screens; most are loaded from preferences in create, while vip is
     * only set by grantVip or by the debug Restore toggle.
     */
    public static boolean debug, debugColor,
            nextColor = true,
            doubleTapStick, doubleTapFind,
            debugAndroid, drawColorAmount,
            vibration = true,
            crutch,
            drawFinishPictures = true,
            vip = false;
    /**
     * Set in resize. For a 1080 by 2340 screen, wVirtualSize = 1080 * 1920 / 2340 ≈ 886.2 visible
     * units, x0 = 960 - 443.1 = 516.9 is where that span starts, and rateScreen = 1920 / 2340 ≈
     * 0.82 virtual units per pixel.
     */
    public static float x0, wVirtualSize, rateScreen;
    /**
     * Launch count, read from the stt preference plus one and saved back in create; it gates the
     * ad timer, the rate prompt and the one-time file cleanup.
     */
    public static int startAmount;
    public final OpenerHelper openerHelper;
    public final IabHelper iabHelper;
    public final AdHelper adHelper;
    public final Helper helper;
    public final DriveHelper driveHelper;
    public final StorageHelper storageHelper;
    public Viewport viewport, viewportStatic, viewportLibrary;
    public OrthographicCamera camera, cameraStatic;
    public SpriteBatch batch;
    public Stage stage;
    public MyManager manager;
    public Group botButtons;
    private Group signInGroup, langMenu;
    public MenuGroup dailyMenu, adMenu, premiumMenu, settingsMenu, achMenu;
    public RewardGroup rewardGroup;
    /**
     * render moves this from START to LOADING to GAME exactly once, which keeps the setup branch
     * from running again after the asset queue is done.
     */
    public STATE_GAME state_game = STATE_GAME.START;
    public LibraryScreen libraryScreen;
    public Array<Ach> achArray;
    public Array<MyButton> achButtonsArray, botButtonsArray;
    public MyPopUp popUp;
    public Picture adPicture;
    public MyButton openButtonAdMenu;
    /**
     * Worker pool for pack decoding and zip backups; created in create and stopped in dispose,
     * after which addPackNew stops submitting to it.
     */
    public ExecutorService mainServices;
    /**
     * Set by the game and mods screens; the callbacks below forward to these only when they are
     * non-null.
     */
    public GameScreen.Listener gameListener;
    public ModsLibraryScreen.Listener modsLibraryListener;
    private MyAnimation loadingBar;
    /**
     * Seconds left before the stopTouch actor hides the loading overlay by itself; 0 means no
     * countdown.
     */
    private float timeLoad = 0;
    /**
     * rewardedDaily is true while a daily reward is ready to collect; timeDaily holds the seconds
     * since the last collection and is recomputed by the daily menu.
     */
    private boolean rewardedDaily;
    private long timeDaily;
    private Label labelFps, labelBackUp;
    private Image linePercentUpdate, iconNewCanvas, loadingBackUp, loadingSaveBackUp;
    private Actor stopTouch;
    /**
     * Local path of the last zip backup written by zipBackUp, or null after an IOException.
     */
    private String pathZip;

    /**
     * Stores the helpers, copies the debug flags into statics and registers one listener per
     * helper. The listener bodies use popUp, manager, libraryScreen and the labels, which are only
     * built once render sees assets loaded, so they rely on callbacks arriving after that setup.
     */
    public MainClass(final IabHelper iabHelper, final AdHelper adHelper, final Helper helper,
                     final DriveHelper driveHelper, OpenerHelper openerHelper, StorageHelper storageHelper,
                     boolean debug, boolean debugAndroid) {
        this.openerHelper = openerHelper;
        this.iabHelper = iabHelper;
        this.adHelper = adHelper;
        this.helper = helper;
        this.driveHelper = driveHelper;
        this.storageHelper = storageHelper;

        MainClass.debug = debug;
        MainClass.debugAndroid = debugAndroid;

        // Update listener: drives the thin green progress line at the bottom and the popups for
        // restart, download and install.
        helper.setListener(new Helper.HelperListener() {
            private void updateProgress(int progress) {
                if (linePercentUpdate != null) {
                    // Maps a percentage to the visible width: 50 with wVirtualSize 886 gives a
                    // 443-unit line. The Image override in createActors hides the line while its
                    // width is 0.
                    linePercentUpdate.setWidth(progress * wVirtualSize / 100f);
                }
            }

            private void restartApp() {
                restart();
            }

            private void showUpdate(String type, String text, Helper helper) {
                // The type chooses which action the popup's button runs: Restart reloads the
                // library, Update calls downloadUpdate and Install calls installUpdate. Any other
                // type shows the text with no button label and no action.
                switch (type) {
                    case "Restart":
                        popUp.showPopUp(manager.getText(text), manager.getText(type), this::restartApp, null, null);
                        break;
                    case "Update":
                        popUp.showPopUp(manager.getText(text), manager.getText(type), helper::downloadUpdate, null, null);
                        break;
                    case "Install":
                        popUp.showPopUp(manager.getText(text), manager.getText(type), helper::installUpdate, null, null);
                        break;
                    default:
                        popUp.showPopUp(manager.getText(text), null, null, null, null);
                        break;
                }
            }

            @Override
            public void handle() {

            }

            @Override
            public void setProgressBar(int update) {
                // postRunnable runs the update on the render thread before the next frame, which
                // is where scene2d actors may be changed, whatever thread the helper calls from.
                Gdx.app.postRunnable(() -> updateProgress(update));
            }

            @Override
            public void showPopUp(String text, String type) {
                Gdx.app.postRunnable(() -> showUpdate(type, text, helper));
            }
        });
        // Billing listener: turns a reported purchase into the vip state.
        iabHelper.setListener(new IabHelper.IABListener() {
            // Runs on the render thread. Sets vip, hides the bonus buttons, premium menu and ad
            // menu once the library screen exists, and tells any open game or mods screen to
            // refresh.
            private void grantVip() {
                //Получение вип
                vip = true;
                if (libraryScreen != null && libraryScreen.groupBonusButtons != null) {
                    libraryScreen.groupBonusButtons.setVisible(false);
                    premiumMenu.setVisible(false);
                    adMenu.setVisible(false);
                }
                if (gameListener != null) {
                    gameListener.updateVip();
                }
                if (modsLibraryListener != null)
                    modsLibraryListener.updateVip();
            }

            @Override
            public void updatePrices() {

            }

            @Override
            public void onGetItem(String sku) {
                // In debugAndroid builds purchases are only logged and never grant vip; the
                // settings Restore row toggles vip by hand there instead.
                if (debugAndroid) {
                    Gdx.app.log("GDX_IAB", "onGetItem:" + sku + " (test: vip=false" + ")");
                    return;
                }
                // Only the two subscription SKUs and the first two in-app SKUs grant vip; other
                // SKUs are ignored.
                if (sku.equals(IabHelper.sku_sub[0]) || sku.equals(IabHelper.sku_sub[1]) ||
                        sku.equals(IabHelper.sku_inApp[0]) || sku.equals(IabHelper.sku_inApp[1])) {
                    Gdx.app.postRunnable(this::grantVip);
                }
            }
        });
        // Rewarded-ad listener: shows progress on the ad menu's open button and hands out the
        // reward chosen by id.
        adHelper.setListener(new AdHelper.AdListener() {
            // Reward for ad id 0. It counts toward the Guest achievement, stores the unlock under
            // adPicture's number in unLockerPreferences and opens a GameScreen on that picture in
            // the library's current category, so adPicture must be set before the ad is shown.
            private void grantRewardAd() {
                addAch("Guest");
                unLockerPreferences.putBoolean(String.valueOf(adPicture.intPicture), true);
                unLockerPreferences.flush();
                adPicture.closeImage = false;
                manager.playSound("startGame");
                setScreen(new GameScreen(MainClass.this, adPicture, libraryScreen.activeCategory));
            }

            // On failure the game screen's hint button closes and the open button goes back to its
            // idle caption so it can be tapped again.
            @Override
            public void onFailedRewardAd(String message) {
                if (gameListener != null) {
                    gameListener.closeAddHintButton();
                }
                if (adMenu.isVisible()) {
                    openButtonAdMenu.setActive(false);
                }
            }

            @Override
            public void onCancelShowReward() {
                if (gameListener != null) {
                    gameListener.closeAddHintButton();
                }
                if (adMenu != null) {
                    openButtonAdMenu.setActive(false);
                }
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void setTimeLabel(final int text) {
                if (adMenu.isVisible()) {
                    openButtonAdMenu.getLabel().setText(text);
                }
            }

            @Override
            public void onStartLoadRewardAd() {
            }

            // Hiding adMenu here also calls adHelper.cancelShowReward, through the setVisible
            // override in createActors.
            @Override
            public void onShowRewardAd() {
                L.Log("onShowRewardAd()");
                if (gameListener != null) {
                    gameListener.closeAddHintButton();
                }
                if (adMenu.isVisible()) {
                    adMenu.setVisible(false);
                }
            }

            // Reward ids: 0 unlocks adPicture, 1 adds 35 hints, 2 adds 10 magic sticks, 3 adds 5
            // bombs, 4 unlocks an image on the mods screen. Other ids do nothing. Only id 0 is
            // posted to the render thread; ids 1 to 3 update the counters and save them directly.
            @Override
            public void onGetReward(int id, String text, int data) {
                L.Log("onGetRewardAd()");
                switch (id) {
                    case 0:
                        // From the fourth launch on, this resets the helper's last-ad time to now.
                        // create moves it about 16.7 hours ahead for the first three launches.
                        if (startAmount > 3)
                            adHelper.setLastTimeAd(TimeUtils.millis());
                        Gdx.app.postRunnable(this::grantRewardAd);
                        break;
                    case 1:
                        amountHelp += HELP_REWARD;
                        MainClass.preferences.putInteger("tips", amountHelp);
                        MainClass.preferences.flush();
                        if (gameListener != null) {
                            gameListener.updateLabelTool(GameScreen.TOOLS_TYPE.Help);
                        }
                        break;
                    case 2:
                        amountMagicStick += STICK_REWARD;
                        MainClass.preferences.putInteger("magicStick", amountMagicStick);
                        MainClass.preferences.flush();
                        if (gameListener != null) {
                            gameListener.updateLabelTool(GameScreen.TOOLS_TYPE.MagicStick);
                        }
                        break;
                    case 3:
                        amountBomb += BOMB_REWARD;
                        MainClass.preferences.putInteger("bombs", amountBomb);
                        MainClass.preferences.flush();
                        if (gameListener != null) {
                            gameListener.updateLabelTool(GameScreen.TOOLS_TYPE.Bomb);
                        }
                        break;
                    case 4:
                        if (modsLibraryListener != null) {
                            modsLibraryListener.unlockImage();
                        }
                        break;
                }
            }
        });
        // Backup listener: shows the upload and download status under the settings menu and clears
        // the row spinners when a transfer ends.
        driveHelper.setListener(new DriveHelper.GoogleDriveListener() {
            // Shows the status text. On error it offers a popup whose button reloads the library;
            // on end it hides both the label and the download row's spinner.
            private void showDownloadText(String text, boolean error, boolean loadEnd) {
                labelBackUp.setVisible(true);
                labelBackUp.setText(text);
                if (error)
                    popUp.showPopUp(manager.getText(text), manager.getText("Restart"), () -> restartApp(), null, null);
                if (loadEnd) {
                    labelBackUp.setVisible(false);
                    loadingBackUp.setVisible(false);
                }
            }

            private void restartApp() {
                restart();
            }

            private void showSaveText(String text, boolean loadEnd) {
                labelBackUp.setVisible(true);
                labelBackUp.setText(text);
                if (loadEnd) {
                    labelBackUp.setVisible(false);
                    loadingSaveBackUp.setVisible(false);
                }
            }

            @Override
            public void updateUiSignIn() {
                if (signInGroup != null) {
                    // The sign-in cover stays over the backup rows while the helper reports no
                    // signed-in account.
                    signInGroup.setVisible(!driveHelper.isSignedIn());
                }
            }

            @Override
            public void setTextDownloadBackUp(String text, boolean end, boolean error) {
                // The interface passes (text, end, error) but showDownloadText takes (text, error,
                // loadEnd), so the two flags are swapped here on purpose to keep their meaning.
                Gdx.app.postRunnable(() -> showDownloadText(text, error, end));
            }

            @Override
            public void setTextSaveBackUp(String text, boolean end) {
                Gdx.app.postRunnable(() -> showSaveText(text, end));
            }
        });
        // Cloud storage listener: keeps the queues of new picture packs and canvases and downloads
        // them one at a time, each completion starting the next request.
        storageHelper.setListener(new StorageHelper.StorageListener() {
            // Asks the mods screen for the next canvas while the queue holds items and the user
            // has not cancelled; otherwise it ends the download there.
            private void addCanvasNext() {
                if (modsLibraryListener != null) {
                    if (ModsLibraryScreen.canvasToDownloadArray.size > 0 && !ModsLibraryScreen.cancelDownload) {
                        modsLibraryListener.downloadNextCanvas();
                    } else {
                        modsLibraryListener.cancelDownloadCanvas();
                    }
                }
            }

            // Shows progress as done/total before requesting the head of the queue: with
            // amountNewPack 5 and 3 still queued it reads "Packs 2/5". When the queue is empty or
            // cancelled it marks the batch done and shows a Restart button.
            private void downloadNextPack(StorageHelper storageHelper) {
                if (LibraryScreen.packsToDownloadArray.size > 0 && !LibraryScreen.cancelDownload) {
                    libraryScreen.labelStorageMenu.setText(manager.getText("Packs") + " "
                            + (LibraryScreen.amountNewPack - LibraryScreen.packsToDownloadArray.size)
                            + "/" + LibraryScreen.amountNewPack);
                    storageHelper.downloadPackNew(LibraryScreen.packsToDownloadArray.get(0));
                } else {
                    LibraryScreen.cancelDownload = true;
                    libraryScreen.labelStorageMenu.setText(manager.getText("DownloadComplete"));
                    libraryScreen.buttonStorageMenu.setText("Restart");
                    libraryScreen.buttonStorageMenu.setVisible(true);
                }
            }

            // Runs on mainServices. The head of the queue is removed before decoding, so a failed
            // or null pack is dropped and the chain still moves on.
            private void packDecode(final byte[] data, final int pack, final Helper helper,
                                    final StorageHelper storageHelper) {
                LibraryScreen.packsToDownloadArray.removeIndex(0);
                if (data != null && Utility.decodePack(data)) {
                    L.Log("Pack decode complete");
                    // The PacksNew preference is a semicolon-joined list that starts from "0";
                    // adding pack 12 to "0" gives "0;12".
                    String s_packs = MainClass.preferences.getString("PacksNew", "0");
                    MainClass.preferences.putString("PacksNew", s_packs + ";" + pack);
                    MainClass.preferences.flush();

                    Array<EventLog> events = new Array<>();
                    events.add(new EventLog("Number", String.valueOf(pack)));
                    helper.logEvent("PACK_NEW", events);
                }
                // The next download is requested on the render thread because it changes labels
                // and buttons on the library screen.
                Gdx.app.postRunnable(() -> downloadNextPack(storageHelper));
            }

            // Clears the loaded flag on the first map that holds the picture, checking finished,
            // then in progress, then library, after addPicture has written a new data file for it.
            private void addPictureAssync(final int intPicture) {
                if (libraryScreen.finishMap.containsKey(intPicture)) {
                    libraryScreen.finishMap.get(intPicture).loaded = false;
                } else if (libraryScreen.drawMap.containsKey(intPicture)) {
                    libraryScreen.drawMap.get(intPicture).loaded = false;
                } else if (libraryScreen.libraryMap.containsKey(intPicture)) {
                    libraryScreen.libraryMap.get(intPicture).loaded = false;
                }
            }

            // Rebuilds the canvas queue from scratch. A canvas is queued unless a true preference
            // is stored under its name, which addCanvas writes once it is stored, and each queued
            // canvas shows the red dot on the Canvas tab.
            private void updateCanvasesToDownload(Array<String> canvases) {
                L.Log("CanvasArray=" + canvases.toString());
                ModsLibraryScreen.canvasToDownloadArray.clear();
                if (canvases.size > 0) {
                    for (String canvas : canvases) {
                        if (!MainClass.preferences.getBoolean(canvas, false)) {
                            ModsLibraryScreen.canvasToDownloadArray.add(canvas);
                            if (iconNewCanvas != null)
                                iconNewCanvas.setVisible(true);
                            L.Log(canvas + " add Canas to download: ");
                        } else {
                            L.Log(canvas + " canas already in library: ");
                        }
                    }
                }
            }

            // Queues only pack numbers found in none of the library's three maps. When at least
            // one is new, it remembers the batch size for the progress label and opens the storage
            // menu with a Download button.
            private void updatePacksToDownload(IntArray packs) {
                LibraryScreen.packsToDownloadArray.clear();
                if (packs.size > 0) {
                    for (int i = 0; i < packs.size; i++) {
                        if (!libraryScreen.libraryMap.containsKey(packs.get(i))
                                && !libraryScreen.drawMap.containsKey(packs.get(i))
                                && !libraryScreen.finishMap.containsKey(packs.get(i))) {
                            LibraryScreen.packsToDownloadArray.add(packs.get(i));
                            L.Log("add pack to download:" + packs.get(i));
                        } else {
                            L.Log("pack already in library");
                        }
                    }
                }
                if (LibraryScreen.packsToDownloadArray.size > 0) {
                    LibraryScreen.amountNewPack = LibraryScreen.packsToDownloadArray.size;
                    libraryScreen.storageMenu.setVisible(true);
                    libraryScreen.labelStorageMenu.setText(manager.getText("AvailablePictures"));
                    libraryScreen.buttonStorageMenu.setText("Download");
                }
            }

            @Override
            public void addCanvas(String canvas) {
                // removeValue with false compares with equals, so a canvas name received as a
                // different String instance still leaves the queue.
                ModsLibraryScreen.canvasToDownloadArray.removeValue(canvas, false);
                MainClass.preferences.putBoolean(canvas, true);
                MainClass.preferences.flush();
                Gdx.app.postRunnable(this::addCanvasNext);
            }

            @Override
            public void addPackNew(final byte[] data, final int pack) {
                // Decoding runs on the worker pool to keep it off the render thread, and it is
                // skipped once dispose has shut the pool down.
                if (!mainServices.isShutdown()) mainServices.submit(() -> packDecode(data, pack, helper, storageHelper));
            }

            @Override
            public void addPicture(byte[] data, int intPicture, int fileExtension) {
                // Overwrites pictures/data/<number>.<extension> in local storage; picture 42 with
                // extension 1 becomes pictures/data/42.1.
                Gdx.files.local("pictures/data/" + intPicture + "." + fileExtension).writeBytes(data, false);
                Gdx.app.postRunnable(() -> addPictureAssync(intPicture));
            }

            @Override
            public void setAvailableCanvases(Array<String> canvases) {
                Gdx.app.postRunnable(() -> updateCanvasesToDownload(canvases));
            }

            @Override
            public void setAvailablePacks(IntArray list) {
                Gdx.app.postRunnable(() -> updatePacksToDownload(list));
            }
        });
    }

    /**
     * One-time cleanup of local files, guarded by a preference flag. On the first launch it only
     * sets the flag. On a later launch without the flag it deletes two text files under pictures,
     * and the finally block sets the flag even if deleting throws, so the cleanup runs at most
     * once per install.
     */
    private void bugs() {
        if (startAmount == 1) {
            MainClass.preferences.putBoolean("bugFix24022023", true);
            MainClass.preferences.flush();
        } else if (!MainClass.preferences.getBoolean("bugFix24022023", false)) {
            try {
                if (Gdx.files.local("pictures/drawMyWork.txt").exists()) {
                    Gdx.files.local("pictures/drawMyWork.txt").delete();
                }
                if (Gdx.files.local("pictures/finishMyWork.txt").exists()) {
                    Gdx.files.local("pictures/finishMyWork.txt").delete();
                }
                L.Log("bugFix24022023");
            } catch (Exception ignored) {
                L.Log("exception bugFix24022023");
            } finally {
                MainClass.preferences.putBoolean("bugFix24022023", true);
                MainClass.preferences.flush();
            }
        }
    }

    /**
     * Builds every overlay actor on the current stage. It runs once from render after assets load
     * and again from applyLanguage on a fresh Stage. It needs the atlas, fonts and texts already
     * loaded and uses x0 and wVirtualSize from resize to fit the visible width.
     */
    private void createActors() {
        labelStyleBlack = new Label.LabelStyle(manager.getFont(0), new Color(0.2f,0.2f,0.2f, 1f));
        labelStyleWhite = new Label.LabelStyle(manager.getFont(0), new Color(1f,1f,1f, 1f));

        botButtons = new Group();
        stage.addActor(botButtons);

        Actor botBackground = new Image(getRegion("Pixel"));
        botBackground.setColor(Color.valueOf("fffbef"));
        botBackground.setSize(width, 150);
        botButtons.addActor(botBackground);

        // Tab order matters: the tap switch and later code refer to the tabs by index, 0 Library,
        // 1 MyWork, 2 Canvas and 3 Load.
        String[] botString = {"Library", "MyWork", "Canvas", "Load"};
        botButtonsArray = new Array<>();

        // The longest localized caption sets a single font scale for all four tabs so their text
        // matches. With wVirtualSize 886, a quarter is 221.5 and 90% of it is 199.4; a longest
        // caption 300 wide gives scale 0.66, and the scale is capped at 0.8.
        String maxString = manager.getText(botString[0]);
        for (int i = 0; i < 4; i++)
            if (manager.getText(botString[i]).length() > maxString.length()) maxString = manager.getText(botString[i]);

        Label label = new Label(maxString, labelStyleBlack);
        float fontScale = wVirtualSize / 4 * 0.9f / label.getPrefWidth();
        if (fontScale > 0.8f)
            fontScale = 0.8f;

        for (int i = 0; i < 4; i++) {
            // Each tab is a quarter of the visible width and is placed from x0, so the four fill
            // the visible span on any aspect ratio.
            final MyButton button = new MyButton(new Image(getRegion(botString[i])), wVirtualSize / 4, 150);
            Image buttonActive = new Image(getRegion(botString[i] + "Active"));
            buttonActive.setPosition(button.getWidth() / 2 - buttonActive.getWidth() / 2,
                    button.getHeight() / 2 - buttonActive.getHeight() / 2);
            button.addImageActive(buttonActive);
            button.moveByAllImages(0, 15);

            Label labelB = new Label(manager.getText(botString[i]), labelStyleBlack);
            labelB.setFontScale(fontScale);
            labelB.setName(botString[i]);
            labelB.setAlignment(Align.center);
            labelB.setPosition(button.getWidth() / 2 - labelB.getWidth() / 2, 8);
            button.addLabel(labelB);
            button.setActive(i == 0);
            button.setPosition(x0 + button.getWidth() * i, 0);
            botButtons.addActor(button);

            botButtonsArray.add(button);
            final int index = i;
            button.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    // Tapping the tab that is already active does nothing.
                    if (botButtonsArray.get(index).isActive()) return;
                    switch (index) {
                        case 0://Library
                            LibraryScreen.topButtonsLibrary.setVisible(true);
                            LibraryScreen.topButtonsMyWork.setVisible(false);
                            // Categories 17 and 18 are the ones the MyWork tab shows, so leaving
                            // them restores the last library category, and case 1 does the
                            // reverse.
                            if (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18)
                                libraryScreen.regroupPictures(libraryScreen.lastActiveLibrary);
                            // Library and MyWork share libraryScreen, so the screen is only
                            // switched when coming from the Canvas or Load tab.
                            if (botButtonsArray.get(2).isActive() || botButtonsArray.get(3).isActive()) {
                                setScreen(libraryScreen);
                            }
                            break;
                        case 1://MyWork
                            LibraryScreen.topButtonsLibrary.setVisible(false);
                            LibraryScreen.topButtonsMyWork.setVisible(true);
                            if (libraryScreen.activeCategory != 17 && libraryScreen.activeCategory != 18)
                                libraryScreen.regroupPictures(libraryScreen.lastActiveMyWork);
                            if (botButtonsArray.get(2).isActive() || botButtonsArray.get(3).isActive()) {
                                setScreen(libraryScreen);
                            }
                            // The rate prompt appears once, on a MyWork tap after more than 12
                            // launches for vip users or more than 25 otherwise. rateGame is set to
                            // 4 and saved before showing, so it never appears again.
                            if (rateGame == 0) {
                                if (vip) {
                                    if (startAmount > 12) {
                                        rateGame = 4;
                                        MainClass.preferences.putInteger("rateGame280", rateGame);
                                        MainClass.preferences.flush();
                                        showRateGameMenu();
                                    }
                                } else {
                                    if (startAmount > 25) {
                                        rateGame = 4;
                                        MainClass.preferences.putInteger("rateGame280", rateGame);
                                        MainClass.preferences.flush();
                                        showRateGameMenu();
                                    }
                                }
                            }
                            break;
                        case 2://Canvas
                            for (int i = 0; i < botButtonsArray.size; i++) {
                                botButtonsArray.get(i).setActive(false);
                            }
                            botButtonsArray.get(index).setActive(true);
                            // Canvas and Load build a new screen instance on every switch to them.
                            setScreen(new ModsLibraryScreen(MainClass.this));
                            iconNewCanvas.setVisible(false);
                            break;
                        case 3://Load picture
                            for (int i = 0; i < botButtonsArray.size; i++) {
                                botButtonsArray.get(i).setActive(false);
                            }
                            botButtonsArray.get(index).setActive(true);
                            setScreen(new LoadPictureScreen(MainClass.this));
                            break;
                    }
                    // Marks only the tapped tab as active; cases 0 and 1 rely on this, since they
                    // change no tab state themselves.
                    for (int i = 0; i < botButtonsArray.size; i++) {
                        botButtonsArray.get(i).setActive(i == index);
                    }
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    manager.playSound("click2");
                }
            });
            // Small red dot placed to the right of the Canvas icon and hidden until
            // updateCanvasesToDownload finds a new canvas; opening the tab hides it.
            if (i == 2) {//Canvas set icon
                iconNewCanvas = new Image(getRegion("WhiteCircle"));
                iconNewCanvas.setSize(23, 23);
                iconNewCanvas.setPosition(button.getWidth() / 2 + button.imageDown.getWidth() / 2 + 6,
                        button.imageDown.getY() + button.imageDown.getHeight() / 2
                                - iconNewCanvas.getHeight() / 2);
                iconNewCanvas.setTouchable(Touchable.disabled);
                iconNewCanvas.setColor(Color.valueOf("f35757"));
                iconNewCanvas.setVisible(false);
                button.addActor(iconNewCanvas);
            }
        }
        //END BOT BAR

        //SETTINGS MENU
        final MyButton soundButton = new MyButton(getRegion("SoundOff"));
        final MyButton vibrationButton = new MyButton(getRegion("VibrationOff"));
        // The order of this array sets the rows from top to bottom, because each row's y comes
        // from its index.
        String[] menuString = {
                "Rate", "FeedBack", "Restore", "Policy",
                "backupZip", "SaveZip", "RestoreZip",
                "backup", "uploadbackup", "downloadbackup", "SignOut",};
        // Each time the menu is shown, the override syncs both toggles with the stored sound
        // volume and vibration flag.
        settingsMenu = new MenuGroup(this, 745, 1616, "Settings") {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (visible) {
                    vibrationButton.setActive(vibration);
                    soundButton.setActive(MyManager.soundVolume == 100);
                }
            }
        };
        settingsMenu.moveBy(0, -40);
        settingsMenu.setVisible(false);
        stage.addActor(settingsMenu);

        Image buttonActive = new Image(getRegion("SoundOn"));
        soundButton.addImageActive(buttonActive);
        soundButton.setPosition(settingsMenu.getWidth() / 2 - 110 - soundButton.getWidth() / 2,
                settingsMenu.getHeight() - 140 - soundButton.getHeight() / 2);
        soundButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                soundButton.setActive(!soundButton.isActive());
                // Sound is stored as 100 or 0 and passed to the ad helper as 1.0 or 0.0.
                MyManager.soundVolume = soundButton.isActive() ? 100 : 0;
                adHelper.setVolume((float)MyManager.soundVolume / 100);
                MainClass.preferences.putInteger("sound", MyManager.soundVolume);
                MainClass.preferences.flush();
                manager.playSound("click");
            }
        });
        Label soundLabel = new Label(manager.getText("Sound"), labelStyleBlack);
        soundLabel.setName("Sound");
        soundLabel.getColor().a = 0.85f;
        soundLabel.setFontScale(0.625f);
        soundLabel.setSize(soundLabel.getPrefWidth(), soundLabel.getPrefHeight());
        soundLabel.setPosition(soundButton.getWidth() / 2 - soundLabel.getWidth() / 2, -soundLabel.getHeight());
        soundButton.addActor(soundLabel);

        settingsMenu.addActor(soundButton);

        buttonActive = new Image(getRegion("VibrationOn"));
        vibrationButton.addImageActive(buttonActive);
        vibrationButton.setPosition(settingsMenu.getWidth() / 2 + 110 - vibrationButton.getWidth() / 2,
                settingsMenu.getHeight() - 140 - vibrationButton.getHeight() / 2);
        vibrationButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                vibrationButton.setActive(!vibrationButton.isActive());
                vibration = !vibration;
                MainClass.preferences.putBoolean("vibration", vibration);
                MainClass.preferences.flush();
                Utility.vibrate();
            }
        });
        Label vibrationLabel = new Label(manager.getText("Vibration"), labelStyleBlack);
        vibrationLabel.setName("Vibration");
        vibrationLabel.getColor().a = 0.85f;
        vibrationLabel.setFontScale(0.625f);
        vibrationLabel.setSize(vibrationLabel.getPrefWidth(), vibrationLabel.getPrefHeight());
        vibrationLabel.setPosition(vibrationButton.getWidth() / 2 - vibrationLabel.getWidth() / 2, -vibrationLabel.getHeight());
        vibrationButton.addActor(vibrationLabel);

        settingsMenu.addActor(vibrationButton);

        final Array<Label> menuLabels = new Array<>();
        float signOutPosition = 0;

        // Rows are 106 high with 10 between them, at y = menu height - 225 - (i + 1) * 116. In the
        // 1616-high menu, Rate (i = 0) sits at 1275 and SignOut (i = 10) at 115; SignOut's y is
        // kept for the sign-in cover.
        for (int i = 0; i < menuString.length; i++) {
            if (menuString[i].equals("SignOut")) {
                final MyButton button = new MyButton(getRegion("SignOut"), 645, 106);
                button.setPosition(settingsMenu.getWidth() / 2 - button.getWidth() / 2,
                        settingsMenu.getHeight() - 225 - (i + 1) * (button.getHeight() + 10));
                signOutPosition = button.getY();

                button.addListener(new ActorGestureListener() {
                    @Override
                    public void tap(InputEvent event, float x, float y, int count, int button) {
                        driveHelper.signOut();
                    }

                    @Override
                    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        manager.playSound("click");
                    }
                });
                settingsMenu.addActor(button);
            } else {
                final Label labelSettings = new Label(manager.getText(menuString[i]), labelStyleBlack);
                labelSettings.setName(menuString[i]);
                menuLabels.add(labelSettings);
                // backup and backupZip are section headings, so they get wrapped, faded text and
                // no button or click action.
                if (menuString[i].equals("backup") || menuString[i].equals("backupZip")) {
                    labelSettings.setFontScale(0.75f);
                    labelSettings.getColor().a = 0.85f;
                    labelSettings.setSize(settingsMenu.getWidth() * 0.9f, 106);
                    labelSettings.setWrap(true);
                    labelSettings.setAlignment(Align.center);
                    labelSettings.setPosition(settingsMenu.getWidth() / 2 - labelSettings.getWidth() / 2,
                            settingsMenu.getHeight() - 225 - (i + 1) * (labelSettings.getHeight() + 10) - 10);
                    settingsMenu.addActor(labelSettings);
                } else {
                    // Captions wider than 500 units are scaled down to exactly 500 so they leave
                    // room for the row icon.
                    if (labelSettings.getPrefWidth() > 500) {
                        labelSettings.setFontScale(500 / labelSettings.getPrefWidth());
                    }
                    final MyButton button = new MyButton(new Image(new NinePatch(
                            getRegion("Button0"), 42, 42, 42, 42)), labelSettings, 645, 106);
                    button.setPosition(settingsMenu.getWidth() / 2 - button.getWidth() / 2,
                            settingsMenu.getHeight() - 225 - (i + 1) * (button.getHeight() + 10));
                    settingsMenu.addActor(button);
                    button.getLabel().setAlignment(Align.left);
                    button.getLabel().moveBy(40, 0);
                    final int finalI = i;
                    final Image rowIcon = new Image(getRegion(menuString[finalI]));
                    rowIcon.setPosition(button.getWidth() - rowIcon.getWidth() - 20,
                            button.getHeight() / 2 - rowIcon.getHeight() / 2);
                    button.addActor(rowIcon);

                    // The spinner's setVisible override hides the row icon whenever the spinner
                    // shows, so only one of the two is visible at a time.
                    final Image rowLoading = new Image(getRegion("Loading")) {
                        @Override
                        public void setVisible(boolean visible) {
                            super.setVisible(visible);
                            rowIcon.setVisible(!visible);
                        }
                    };
                    rowLoading.setOrigin(Align.center);
                    rowLoading.addAction(Actions.forever(Actions.rotateBy(-360, 2)));
                    rowLoading.setVisible(false);
                    rowLoading.setPosition(
                            rowIcon.getX() + rowIcon.getWidth() / 2 - rowLoading.getWidth() / 2,
                            rowIcon.getY() + rowIcon.getHeight() / 2 - rowLoading.getHeight() / 2
                    );
                    button.addActor(rowLoading);
                    // The spinners of the download and upload rows are kept in fields so the
                    // backup listener can hide them when a transfer ends.
                    if (menuString[i].equals("downloadbackup"))
                        loadingBackUp = rowLoading;
                    if (menuString[i].equals("uploadbackup"))
                        loadingSaveBackUp = rowLoading;
                    button.addListener(new ActorGestureListener() {
                        // Runs on mainServices. It writes the zip under temp/ with a name stamped
                        // in the dd:MM:yy:HH:mm:ss pattern, or with raw milliseconds if formatting
                        // throws. The spinner is hidden through postRunnable in finally, whether
                        // or not the zip succeeds.
                        private void zipBackUp(Image loadingBackUp) {
                            String time;
                            try {
                                time = new SimpleDateFormat("dd:MM:yy:HH:mm:ss", Locale.US).format(new Date(TimeUtils.millis()));
                            } catch (Exception ignored) {
                                time = String.valueOf(TimeUtils.millis());
                            }
                            try {
                                if (!Gdx.files.local("temp/").exists())
                                    Gdx.files.local("temp/").mkdirs();
                                pathZip = "temp/GarvoVio2(BackUp-" + time + ").zip";

                                openerHelper.zipMyWork(Gdx.files.getLocalStoragePath() + pathZip);
                            } catch (IOException e) {
                                L.ERROR(e.getMessage());
                                pathZip = null;
                            } finally {
                                Gdx.app.postRunnable(() -> loadingBackUp.setVisible(false));
                            }
                        }

                        @Override
                        public void tap(InputEvent event, float x, float y, int count, int button) {
                            // A row ignores taps while its spinner shows, so one operation cannot
                            // start twice.
                            if (rowLoading.isVisible()) return;

                            switch (menuString[finalI]) {
                                case "Rate":
                                    MainClass.this.helper.rateGame();
                                    break;
                                case "FeedBack":
                                    MainClass.this.helper.writeUs();
                                    break;
                                case "Restore":
                                    // In debugAndroid builds Restore toggles vip locally and shows
                                    // or hides the bonus buttons and menus, without asking the
                                    // billing service.
                                    if (debugAndroid) {
                                        boolean vipBefore = vip;
                                        vip = !vipBefore;
                                        if (libraryScreen != null && libraryScreen.groupBonusButtons != null) {
                                            libraryScreen.groupBonusButtons.setVisible(vipBefore);
                                            premiumMenu.setVisible(!vip);
                                            adMenu.setVisible(!vip);
                                        }
                                        return;
                                    }
                                    // Owned purchases come back through onGetItem, which grants
                                    // vip.
                                    iabHelper.queryPurchases(true);
                                    break;
                                case "Policy":
                                    // Opens the privacy policy page in the system browser through
                                    // Gdx.net.
                                    Gdx.net.openURI("https://colorapp.example/privacy-policy.html");
                                    break;
                                case "SaveZip":
                                    rowLoading.setVisible(true);
                                    mainServices.submit(() -> zipBackUp(rowLoading));
                                    break;
                                case "RestoreZip":
                                    rowLoading.setVisible(true);
                                    // The spinner is hidden in finally as soon as openZipPicker
                                    // returns or throws.
                                    try {
                                        openerHelper.openZipPicker();
                                    } catch (Exception exception) {
                                        L.ERROR(exception.getMessage());
                                    } finally {
                                        rowLoading.setVisible(false);
                                    }
                                    break;
                                case "uploadbackup":
                                    // Collects a Triple of picture number, folder and finished
                                    // flag for each picture in the draw and finish maps whose
                                    // library flag is set. With none found, a popup says so;
                                    // otherwise the spinner and the Wait label stay up until
                                    // setTextSaveBackUp reports the end.
                                    Array mapArray = new Array<>();
                                    for (Picture picture : libraryScreen.drawMap.values()) {
                                        if (picture.library) {
                                            mapArray.add(new Triple(
                                                    picture.intPicture,
                                                    "pictures/dataDraw/",
                                                    false
                                            ));
                                        }
                                    }
                                    for (Picture picture : libraryScreen.finishMap.values()) {
                                        if (picture.library) {
                                            mapArray.add(new Triple(
                                                    picture.intPicture,
                                                    "pictures/dataFinish/",
                                                    true
                                            ));
                                        }
                                    }
                                    if (mapArray.size == 0) {
                                        popUp.showPopUp(manager.getText("noWorks"), manager.getText("Close"), null, null, null);
                                    } else {
                                        rowLoading.setVisible(true);
                                        labelBackUp.setVisible(true);
                                        labelBackUp.setText(manager.getText("Wait"));
                                        driveHelper.saveBackUp(mapArray);
                                    }
                                    break;
                                case "downloadbackup":
                                    // The spinner and the Wait label stay up until
                                    // setTextDownloadBackUp reports the end.
                                    driveHelper.downloadBackUp();
                                    rowLoading.setVisible(true);
                                    labelBackUp.setVisible(true);
                                    labelBackUp.setText(manager.getText("Wait"));
                                    break;
                            }
                        }

                        @Override
                        public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            manager.playSound("click");
                        }
                    });
                }
            }
        }
        // Status line under the settings menu, shared by the upload and download callbacks.
        labelBackUp = new Label("", labelStyleWhite);
        labelBackUp.setWidth(settingsMenu.getWidth());
        labelBackUp.setAlignment(Align.center);
        labelBackUp.setY(-75 - labelBackUp.getHeight());
        labelBackUp.setVisible(false);
        settingsMenu.addActor(labelBackUp);

        // Shows the localized name of the current language if it is in langList, otherwise the
        // localized name of en.
        String language = manager.getText("en");
        for (String s : MyManager.langList)
            if (s.equals(MyManager.language)) {
                language = manager.getText(s);
                break;
            }

        final MyButton langButton = new MyButton(new Image(
                new NinePatch(getRegion("Button0"), 50, 50, 50, 50)),
                new Label(language, labelStyleBlack),
                400, 90);
        langButton.setPosition(settingsMenu.getWidth() / 2 - langButton.getWidth() / 2,
                settingsMenu.getHeight() + settingsMenu.getY() / 2 - langButton.getHeight() / 2 + 45);
        langButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // The language menu is built on the first tap and reused; applyLanguage sets it
                // back to null so it is rebuilt with the new texts.
                if (langMenu == null) {
                    L.Log("Создание langMenu");
                    // Tapping a language only stores its code as the group's name; the change is
                    // applied when the menu is hidden.
                    langMenu = new Group() {
                        // Saves the language, then disposes the whole stage and builds every
                        // overlay again on a new Stage, so every caption reloads in the new
                        // language. The loading bar is put back first and the library screen is
                        // recreated.
                        private void applyLanguage() {
                            L.Log("Change lang to=" + langMenu.getName());
                            manager.changeLanguage(langMenu.getName());
                            MainClass.preferences.putString("Language", langMenu.getName());
                            MainClass.preferences.flush();
                            langMenu = null;
                            stage.dispose();
                            stage = new Stage();
                            stage.setViewport(viewportStatic);
                            stage.addActor(loadingBar);
                            createActors();
                            setScreen(null);
                            libraryScreen.dispose();
                            libraryScreen = new LibraryScreen(MainClass.this);
                            setScreen(libraryScreen);
                        }

                        @Override
                        public void setVisible(boolean visible) {
                            super.setVisible(visible);
                            // It is posted instead of run directly because applyLanguage disposes
                            // the stage that is still delivering this tap. Hiding with the same
                            // language just closes the menu.
                            if (!visible && !langMenu.getName().equals(MyManager.language))
                                Gdx.app.postRunnable(this::applyLanguage);
                        }
                    };
                    // The name is set before the first hide, so that call compares equal and does
                    // not start a language change.
                    langMenu.setName(MyManager.language);
                    langMenu.setVisible(false);
                    stage.addActor(langMenu);

                    Actor langMenuBackground = new Image(getRegion("Pixel"));
                    langMenuBackground.setColor(Color.valueOf("f4f2e4"));
                    langMenuBackground.setSize(width, width);
                    // An empty gesture listener makes the background take every touch, so nothing
                    // behind the menu reacts; the same pattern is used on other backgrounds below.
                    langMenuBackground.addListener(new ActorGestureListener());
                    langMenu.addActor(langMenuBackground);

                    final MyGroupMoved moved = new MyGroupMoved(MyGroupMoved.MOVE_TYPE.Y_MOVE,
                            new Vector2(x0, 0), new Vector2(wVirtualSize, height));
                    langMenu.addActor(moved);

                    MyButton buttonCancel = new MyButton(getRegion("Cancel"), 150, 150);
                    buttonCancel.setPosition(x0, height - buttonCancel.getHeight());
                    buttonCancel.addListener(new ActorGestureListener() {
                        @Override
                        public void tap(InputEvent event, float x, float y, int count, int button) {
                            langMenu.setVisible(false);
                            if (!langMenu.getName().equals(MyManager.language))
                                L.Log("Язык изменен. Перезапуск игры");
                        }

                        @Override
                        public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            manager.playSound("click");
                        }
                    });
                    langMenu.addActor(buttonCancel);
                    for (final String s : MyManager.langList) {
                        Label labelLanguage = new Label(s + "  |  " + manager.getText(s), labelStyleBlack);
                        labelLanguage.setFontScale(0.875f);
                        labelLanguage.setAlignment(Align.center);

                        final MyButton labelButton = new MyButton(
                                new Image(getRegion("Pixel")), labelLanguage, wVirtualSize, 140) {
                            // The override replaces the usual active look with a grey highlight on
                            // the row.
                            @Override
                            public void setActive(boolean active) {
                                imageDown.setColor(Color.valueOf(active ? "d8d8d8" : "f4f2e4"));
                            }
                        };
                        labelButton.setActive(s.equals(MyManager.language));
                        labelButton.addListener(new ActorGestureListener() {
                            @Override
                            public void tap(InputEvent event, float x, float y, int count, int button) {
                                // Clears the highlight on every row before marking the tapped one;
                                // the cast holds because only MyButton rows are added to moved.
                                for (int i = 0; i < moved.getChildren().size; i++) {
                                    ((MyButton) moved.getChild(i)).setActive(false);
                                }
                                langMenu.setName(s);
                                labelButton.setActive(true);
                                L.Log("tap lang = " + s);
                            }

                            @Override
                            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                manager.playSound("click");
                            }
                        });
                        moved.addActor(labelButton);
                    }
                    moved.reposition(0, 15);
                }
                langMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        settingsMenu.addActor(langButton);

        Label versionLabel = new Label("version: " + helper.getVersion(), labelStyleWhite);
        versionLabel.getColor().a = 0.35f;
        versionLabel.setPosition(settingsMenu.getWidth() / 2 - versionLabel.getWidth() / 2, langButton.getY() + langButton.getHeight());
        settingsMenu.addActor(versionLabel);

        // Covers the last three rows (upload, download and SignOut) while no account is signed in:
        // it starts at SignOut's y of 115 and is 338 high, which is 3 * 106 + 2 * 10.
        signInGroup = new Group();
        signInGroup.setSize(645, 338);
        signInGroup.setPosition(settingsMenu.getWidth() / 2 - signInGroup.getWidth() / 2, signOutPosition);
        signInGroup.setVisible(!driveHelper.isSignedIn());
        // The empty listener takes the touches, so the backup rows beneath cannot be tapped while
        // covered.
        signInGroup.addListener(new ActorGestureListener());
        settingsMenu.addActor(signInGroup);

        Actor signInBackground = new Image(getRegion("Pixel"));
        signInBackground.setSize(signInGroup.getWidth(), signInGroup.getHeight());
        signInBackground.setColor(Color.valueOf("f4f2e4"));
        signInGroup.addActor(signInBackground);

        MyButton signIn = new MyButton(getRegion("SignIn"));
        signIn.setPosition(signInBackground.getX() + signInBackground.getWidth() / 2 - signIn.getWidth() / 2,
                signInBackground.getY() + signInBackground.getHeight() / 2 - signIn.getHeight() / 2);
        signIn.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                driveHelper.signIn(false);

            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click2");
            }
        });
        signInGroup.addActor(signIn);
        //END SET MENU
        //ACH ACHIEVEMENT MENU
        String[] achString = {"Master", "Pixel", "Guest", "Creator"};
        achButtonsArray = new Array<>();
        // Showing the menu refreshes every row through its setActive override.
        achMenu = new MenuGroup(this, 745, 1005, "Ach") {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (visible) {
                    for (int i = 0; i < achButtonsArray.size; i++)
                        achButtonsArray.get(i).setActive(true);
                }
            }
        };
        achMenu.setVisible(false);
        stage.addActor(achMenu);
        achArray = new Array<>();
        for (int i = 0; i < achString.length; i++) {
            Ach ach = new Ach(achString[i]);
            achArray.add(ach);

            final Image okImage = new Image(getRegion("Ok"));
            final Label helpLabel = new Label("", labelStyleBlack);
            helpLabel.setWidth(200);
            helpLabel.setFontScale(0.75f);
            helpLabel.setAlignment(Align.right);

            final Label magicLabel = new Label("", labelStyleBlack);
            magicLabel.setWidth(200);
            magicLabel.setFontScale(0.75f);
            magicLabel.setAlignment(Align.right);

            final Image graphImageTop = new Image(getRegion("Pixel"));
            final Image graphImageDown = new Image(getRegion("Pixel"));

            final Image helpIcon = new Image(getRegion("Help"));
            final Image magicStickIcon = new Image(getRegion("MagicStick2"));
            final Label rewardLabel = new Label(manager.getText("CollectReward"), labelStyleWhite);
            rewardLabel.setName("CollectReward");
            rewardLabel.setFontScale(0.75f);
            rewardLabel.setSize(rewardLabel.getPrefWidth(), rewardLabel.getPrefHeight());
            final MyButton button = new MyButton(new Image(new NinePatch(getRegion("Button02"), 33, 33, 33, 33)), rewardLabel, 240, 60);
            final Image achBackground = new Image(new NinePatch(getRegion("Button0"), 50, 50, 50, 50));
            achBackground.setSize(670, 170);
            final Label stepLabel = new Label("", labelStyleWhite);
            final Label nameLabel = new Label(manager.getText(achString[i] + "Desc"), labelStyleBlack);
            nameLabel.setName(achString[i] + "Desc");

            final int index = i;
            // The override refreshes the row. Once every star is collected it shows a full green
            // bar and an animated tick. Otherwise it fills the 468-wide bar with amount over the
            // current goal: 5 of 7 gives 0.714 * 468 ≈ 334 in blue. When the goal is met it shows
            // a full green bar and the collect button.
            final MyButton achButton = new MyButton(achBackground, 0, 0) {
                @Override
                public void setActive(boolean active) {
                    super.setActive(active);
                    if (active) {
                        if (ach.activeStar >= ach.maxStars) {
                            graphImageTop.setWidth(graphImageDown.getWidth());
                            graphImageTop.setColor(Color.valueOf("18cf00"));
                            stepLabel.setVisible(false);
                            helpLabel.setVisible(false);
                            magicLabel.setVisible(false);
                            helpIcon.setVisible(false);
                            magicStickIcon.setVisible(false);
                            button.setVisible(false);
                            okImage.setVisible(true);
                            okImage.addAction(Actions.sequence(Actions.scaleTo(0.1f, 0.1f),
                                    Actions.scaleTo(1f, 1f, 1, Interpolation.bounceOut)));
                        } else {
                            int finishAmount = ach.amount;
                            int maxAmount = ach.amountToReward[ach.activeStar];
                            float a = (float) finishAmount / maxAmount;
                            if (a >= 1) {
                                a = graphImageDown.getWidth();
                                graphImageTop.setColor(Color.valueOf("18cf00"));
                            } else {
                                a *= graphImageDown.getWidth();
                                graphImageTop.setColor(Color.valueOf("0061cf"));
                            }
                            graphImageTop.setWidth(a);
                            helpLabel.setText(ach.intRewardHelp[ach.activeStar]);
                            magicLabel.setText(ach.intRewardStick[ach.activeStar]);
                            stepLabel.setText(finishAmount + " / " + maxAmount);
                            button.setVisible(finishAmount >= maxAmount);
                            libraryScreen.buttonsBonusMenu.get(0).setActive(false);
                            // Scans all achievements and lights the first bonus button of the
                            // library screen only if one of them has an uncollected reward.
                            for (int i = 0; i < achArray.size; i++)
                                if (achArray.get(i).amount >= achArray.get(i).amountToReward[achArray.get(i).activeStar]
                                        && achArray.get(i).activeStar < achArray.get(i).maxStars) {
                                    libraryScreen.buttonsBonusMenu.get(0).setActive(true);
                                }
                        }
                    }
                }
            };
            // Removing MyButton's own listeners leaves the row itself inert; only the inner
            // collect button reacts.
            achButton.clearListeners();
            achButton.setPosition(achMenu.getWidth() / 2 - achButton.getWidth() / 2,
                    achMenu.getHeight() - 125 - (i + 1) * (achButton.getHeight() + 25));
            achButtonsArray.add(achButton);
            achMenu.addActor(achButton);

            graphImageDown.setSize(468, 26);
            graphImageDown.setPosition(achButton.getWidth() - 28 - graphImageDown.getWidth(),
                    achButton.getHeight() / 2 - graphImageDown.getHeight() / 2);
            graphImageDown.setColor(Color.valueOf("878787"));
            achButton.addActor(graphImageDown);

            graphImageTop.setSize(0, 26);
            graphImageTop.setPosition(graphImageDown.getX(), graphImageDown.getY());
            achButton.addActor(graphImageTop);

            stepLabel.setPosition(graphImageDown.getX() + graphImageDown.getWidth() / 2 - stepLabel.getWidth() / 2,
                    graphImageDown.getY() + graphImageDown.getHeight() / 2 - stepLabel.getHeight() / 2);
            stepLabel.setFontScale(0.625f);
            stepLabel.setAlignment(Align.center);
            achButton.addActor(stepLabel);

            nameLabel.setFontScale(0.625f);
            nameLabel.setAlignment(Align.center);
            nameLabel.setPosition(graphImageDown.getX() + graphImageDown.getWidth() / 2 - nameLabel.getWidth() / 2,
                    achButton.getHeight() / 2 + graphImageDown.getY() / 2 - graphImageDown.getHeight() / 2);
            achButton.addActor(nameLabel);

            //Help
            helpIcon.setSize(55, 55);
            helpIcon.setPosition(328, 16);
            achButton.addActor(helpIcon);
            helpLabel.setPosition(helpIcon.getX() - helpLabel.getWidth(),
                    helpIcon.getY() + helpIcon.getHeight() / 2 - helpLabel.getHeight() / 2);
            achButton.addActor(helpLabel);

            //Magic stick
            magicStickIcon.setSize(55, 55);
            magicStickIcon.setPosition(440, 16);
            achButton.addActor(magicStickIcon);
            magicLabel.setPosition(magicStickIcon.getX() - magicLabel.getWidth(),
                    magicStickIcon.getY() + magicStickIcon.getHeight() / 2 - magicLabel.getHeight() / 2);
            achButton.addActor(magicLabel);
            Image imageName;
            if (achString[i].equals("Pixel")) {
                imageName = new Image(getRegion(achString[i] + "Icon"));
            } else {
                imageName = new Image(getRegion(achString[i]));
            }
            imageName.setPosition(0,
                    achButton.getHeight() / 2 - imageName.getHeight() / 2);
            achButton.addActor(imageName);

            button.setPosition(
                    graphImageDown.getX() + graphImageDown.getWidth() / 2 - button.getWidth() / 2,
                    graphImageDown.getY() + graphImageDown.getHeight() / 2 - button.getHeight() / 2);
            button.setVisible(false);
            button.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int button) {
                    achButton.setActive(true);
                    // Grants the tools for the current star, shows them in the reward overlay and
                    // advances the star, capped at maxStars, so the next refresh shows the next
                    // goal.
                    amountMagicStick += ach.intRewardStick[ach.activeStar];
                    amountHelp += ach.intRewardHelp[ach.activeStar];
                    MainClass.preferences.putInteger("tips", amountHelp);
                    MainClass.preferences.putInteger("magicStick", amountMagicStick);
                    rewardGroup.showReward(new int[]{ach.intRewardHelp[ach.activeStar], ach.intRewardStick[ach.activeStar], 0});
                    if (ach.activeStar < ach.maxStars) {
                        ach.activeStar++;
                        MainClass.preferences.putInteger("star" + achString[index], ach.activeStar);
                        MainClass.preferences.flush();
                    }
                    achButton.setActive(true);
                }
            });
            achButton.addActor(button);
            okImage.setPosition(357, 30);
            okImage.setOrigin(Align.center);
            okImage.setVisible(false);
            achButton.addActor(okImage);
        }
        //END ACH ACHIEVEMENT MENU
        //DAILY MENU
        Array<MyButton> dailyButtons = new Array<>();
        final Label labelTimer = new Label("", labelStyleBlack);
        int[] bombsReward1, magicReward1, hintsReward1;
        // Rewards by day: index 0 is day 1 and index 6 is day 7, which gives the most.
        bombsReward1 = new int[]{1, 1, 1, 2, 2, 3, 5};
        magicReward1 = new int[]{2, 2, 4, 4, 6, 8, 12};
        hintsReward1 = new int[]{5, 10, 10, 15, 15, 20, HELP_REWARD};
        dailyMenu = new MenuGroup(this, 745, 1292, "Daily") {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                super.draw(batch, parentAlpha);
                // While a waiting period runs, each frame redraws the countdown to the next
                // reward. With 3725 seconds elapsed, 82675 remain: h = 22, m = 57, s = 55, shown
                // as 22:57:55.
                if (timeDaily < 86400 && !rewardedDaily) {
                    timeDaily = TimeUtils.millis() / 1000L - timeLastActiveDaily;
                    int h = (int) ((86400 - timeDaily) / 3600);
                    int m = (int) ((86400 - timeDaily - h * 3600) / 60);
                    int s = (int) (86400 - timeDaily - h * 3600 - m * 60);
                    labelTimer.setText(h + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s));
                }
            }

            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (visible) {
                    // Each time the menu opens, elapsed seconds pick a branch: a zero timestamp
                    // makes the current day collectable, more than 48 hours restarts the streak at
                    // day 1, 24 to 48 hours makes the current day collectable, and less leaves
                    // only the timer.
                    timeDaily = TimeUtils.millis() / 1000L - timeLastActiveDaily;
                    if (timeDaily < 0) {//Поправка времени если пользователь проматывает назад время
                        timeLastActiveDaily = TimeUtils.millis() / 1000L;
                        MainClass.preferences.putLong("timedailyreward", timeLastActiveDaily);
                        MainClass.preferences.flush();
                    }
                    // This check comes before the 48-hour branch because a zero timestamp makes
                    // timeDaily equal the whole epoch time, which would otherwise look like a
                    // missed streak.
                    if (timeLastActiveDaily == 0) {
                        if (!rewardedDaily) {
                            rewardedDaily = true;
                            // The size check matters because rows are only added after the menu
                            // itself is created.
                            if (dailyButtons.size > 0) dailyButtons.get(activeDaily - 1).setActive(true);
                            libraryScreen.buttonsBonusMenu.get(1).setActive(true);
                        }
                    } else if (timeDaily > 86400 * 2) {// Награда не получена уже 2 дня, обнуление
                        // Reset to day 1 with a zero timestamp, so the next open goes through the
                        // first branch; every row returns to full opacity and day 1 is marked
                        // collectable.
                        activeDaily = 1;
                        timeLastActiveDaily = 0;
                        MainClass.preferences.putInteger("dailyActive", activeDaily);
                        MainClass.preferences.putLong("timedailyreward", timeLastActiveDaily);
                        MainClass.preferences.flush();
                        rewardedDaily = false;
                        for (int j = 0; j < dailyButtons.size; j++) {
                            dailyButtons.get(j).setActive(false);
                            dailyButtons.get(j).getColor().a = 1;
                        }
                        dailyButtons.get(0).setActive(true);
                    } else if (timeDaily > 86400) {//сутки прошло, можно снова получить награду
                        if (!rewardedDaily) {
                            libraryScreen.buttonsBonusMenu.get(1).setActive(true);
                            rewardedDaily = true;
                            dailyButtons.get(activeDaily - 1).setActive(true);
                        }
                    } else {
                        rewardedDaily = false;
                    }
                }
            }
        };
        // The override only acts when made visible, so this first hide runs before any row exists
        // without touching dailyButtons.
        dailyMenu.setVisible(false);
        stage.addActor(dailyMenu);

        for (int i = 0; i < 7; i++) {
            final Image imageDailyButton1 = new Image(
                    new NinePatch(getRegion("Button03"), 50, 50, 50, 50));
            imageDailyButton1.setSize(620, 136);
            imageDailyButton1.setColor(Color.valueOf(i == 6 ? "ff567d" : "ffc14d"));
            final Image imageDailyButton2 = new Image(
                    new NinePatch(getRegion("Button03"), 50, 50, 50, 50));
            imageDailyButton2.setSize(630, 146);
            imageDailyButton2.setColor(Color.valueOf("26eb59"));

            final Image nextButton1 = new Image(getRegion("Arrow"));
            final Image nextButton2 = new Image(getRegion("Arrow"));

            // The arrows show which day can be collected
            final MyButton button = new MyButton(imageDailyButton1, 0, 0) {
                @Override
                public void setActive(boolean active) {
                    super.setActive(active);
                    nextButton1.setVisible(active);
                    nextButton2.setVisible(active);
                }
            };
            // Rows are stacked downward from 125 below the menu top, each one its own height plus
            // 15 apart.
            button.setPosition(dailyMenu.getWidth() / 2 - button.getWidth() / 2, dailyMenu.getHeight() - 125 - (i + 1) * (button.getHeight() + 15));
            dailyMenu.addActor(button);
            dailyButtons.add(button);
            button.addImageActive(imageDailyButton2, true);
            Image imageNameDate = new Image(getRegion((i + 1) + "Day"));
            imageNameDate.setPosition(30, button.getHeight() / 2 - imageNameDate.getHeight() / 2);
            button.addActor(imageNameDate);

            Image imageHint = new Image(getRegion("Help"));
            imageHint.setSize(72, 72);
            imageHint.setPosition(button.getWidth() - 20 - imageHint.getWidth(),
                    button.getHeight() / 2 - imageHint.getHeight() / 2);
            button.addActor(imageHint);
            Actor labelH = new Label("+" + hintsReward1[i], labelStyleWhite);
            labelH.setPosition(imageHint.getX() - labelH.getWidth() - 2,
                    imageHint.getY() + imageHint.getHeight() / 2 - labelH.getHeight() / 2);
            button.addActor(labelH);

            imageHint = new Image(getRegion("MagicStick2"));
            imageHint.setSize(72, 72);
            imageHint.setPosition(labelH.getX() - 20 - imageHint.getWidth(),
                    button.getHeight() / 2 - imageHint.getHeight() / 2);
            button.addActor(imageHint);
            labelH = new Label("+" + magicReward1[i], labelStyleWhite);
            labelH.setPosition(imageHint.getX() - labelH.getWidth() - 2,
                    imageHint.getY() + imageHint.getHeight() / 2 - labelH.getHeight() / 2);
            button.addActor(labelH);

            imageHint = new Image(getRegion("Bomb2"));
            imageHint.setSize(72, 72);
            imageHint.setPosition(labelH.getX() - 20 - imageHint.getWidth(),
                    button.getHeight() / 2 - imageHint.getHeight() / 2);
            button.addActor(imageHint);
            labelH = new Label("+" + bombsReward1[i], labelStyleWhite);
            labelH.setPosition(imageHint.getX() - labelH.getWidth() - 2,
                    imageHint.getY() + imageHint.getHeight() / 2 - labelH.getHeight() / 2);
            button.addActor(labelH);

            nextButton1.setVisible(false);
            nextButton1.setColor(imageDailyButton2.getColor());
            nextButton1.setPosition(button.getWidth(), button.getHeight() / 2 - nextButton1.getHeight() / 2);
            nextButton1.addAction(Actions.forever(Actions.sequence(Actions.moveBy(25f, 0f, 0.25f), Actions.moveBy(-25f, 0f, 0.25f))));
            button.addActor(nextButton1);
            nextButton2.setOrigin(Align.center);
            nextButton2.setRotation(180);
            nextButton2.setVisible(false);
            nextButton2.setColor(imageDailyButton2.getColor());
            nextButton2.setPosition(-nextButton2.getWidth(), button.getHeight() / 2 - nextButton2.getHeight() / 2);
            nextButton2.addAction(Actions.forever(Actions.sequence(Actions.moveBy(-25f, 0f, 0.25f), Actions.moveBy(25f, 0f, 0.25f))));
            button.addActor(nextButton2);

            // Days already collected are dimmed; with activeDaily 4, days 1 to 3 start at half
            // opacity.
            if (i + 1 < activeDaily)
                button.getColor().a = 0.5f;

            final int dayIndex = i;
            button.addListener(new ActorGestureListener() {
                @Override
                public void tap(InputEvent event, float x, float y, int count, int mouseButton) {//Пропуск если нельзя взять ежедневную
                    if (!button.isActive()) return;
                    //очистка выбора
                    button.setActive(false);
                    button.getColor().a = 0.5f;
                    // Saves the collection time in seconds and moves to the next day; after day 7
                    // it wraps from 8 to 1, so the streak starts over.
                    timeLastActiveDaily = TimeUtils.millis() / 1000L;
                    activeDaily++;
                    if (activeDaily == 8)
                        activeDaily = 1;
                    amountMagicStick += magicReward1[dayIndex];
                    amountHelp += hintsReward1[dayIndex];
                    amountBomb += bombsReward1[dayIndex];
                    rewardGroup.showReward(new int[]{
                            hintsReward1[dayIndex],
                            magicReward1[dayIndex],
                            bombsReward1[dayIndex],
                    });
                    // All three counters, the timestamp and the day are stored before a single
                    // flush.
                    preferences.putInteger("bombs", amountBomb);
                    preferences.putInteger("tips", amountHelp);
                    preferences.putInteger("magicStick", amountMagicStick);
                    preferences.putLong("timedailyreward", timeLastActiveDaily);
                    preferences.putInteger("dailyActive", activeDaily);
                    preferences.flush();
                    libraryScreen.buttonsBonusMenu.get(1).setActive(false);//убрать кнопку
                }
            });
        }
        labelTimer.setSize(dailyMenu.getWidth(), 75);
        labelTimer.setPosition(0, 40);
        labelTimer.setAlignment(Align.center);
        dailyMenu.addActor(labelTimer);
        //END DAILY MENU
        //AD MENU
        final Image loadingImage = new Image(getRegion("Loading"));
        final Label labelOpenImage = new Label(manager.getText("OpenImage"), labelStyleBlack);
        labelOpenImage.setName("OpenImage");
        // While active the button shows a spinner in place of its caption; going inactive restores
        // the OpenImage caption.
        openButtonAdMenu = new MyButton(new Image(
                new NinePatch(getRegion("Button0"), 50, 50, 50, 50)), labelOpenImage, 520, 116) {
            @Override
            public void setActive(boolean active) {
                L.Log("set active=" + active);
                super.setActive(active);
                loadingImage.setVisible(active);
                if (!active) {
                    labelOpenImage.getColor().a = 1;
                    labelOpenImage.setText(manager.getText("OpenImage"));
                    labelOpenImage.setVisible(true);
                }
            }
        };
        loadingImage.setOrigin(Align.center);
        loadingImage.setScale(1.4f);
        loadingImage.setVisible(false);
        loadingImage.addAction(Actions.forever(Actions.rotateBy(-360f, 2f)));
        loadingImage.setPosition(openButtonAdMenu.getWidth() / 2 - loadingImage.getWidth() / 2,
                openButtonAdMenu.getHeight() / 2 - loadingImage.getHeight() / 2);
        openButtonAdMenu.addActor(loadingImage);

        // Hiding the ad menu cancels any pending rewarded ad, which also happens once here at
        // setup.
        adMenu = new MenuGroup(this, 745, 790, "Ad") {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                if (!visible) adHelper.cancelShowReward();
            }
        };
        adMenu.setVisible(false);
        stage.addActor(adMenu);

        Actor adIcon = new Image(getRegion("AdIcon"));
        adIcon.setPosition(adMenu.getWidth() / 2 - adIcon.getWidth() / 2,
                adMenu.getHeight() - 215 - adIcon.getHeight() / 2);
        adMenu.addActor(adIcon);

        openButtonAdMenu.setPosition(adMenu.getWidth() / 2 - openButtonAdMenu.getWidth() / 2, 305);
        openButtonAdMenu.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (openButtonAdMenu.isActive()) return;
                openButtonAdMenu.setActive(true);
                // The id decides the reward in onGetReward: 4 unlocks an image on the mods screen
                // when its listener is set, otherwise 0 unlocks adPicture.
                if (MainClass.this.modsLibraryListener != null)
                    adHelper.showRewardAd(4);
                else adHelper.showRewardAd(0);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        adMenu.addActor(openButtonAdMenu);

        final Label watchVideoLabel = new Label(manager.getText("WatchVideo"), labelStyleBlack);
        watchVideoLabel.setName("WatchVideo");
        watchVideoLabel.setAlignment(Align.center);
        watchVideoLabel.setFontScale(0.625f);
        watchVideoLabel.getColor().a = 0.75f;
        watchVideoLabel.setPosition(adMenu.getWidth() / 2 - watchVideoLabel.getWidth() / 2,
                openButtonAdMenu.getY() - watchVideoLabel.getHeight() + 5);
        adMenu.addActor(watchVideoLabel);

        final Label labelGoPremium = new Label(manager.getText("GoPremium"), labelStyleBlack);
        labelGoPremium.setName("GoPremium");
        Actor goPremiumButton = new MyButton(new Image(new NinePatch(getRegion("Button0"), 50, 50, 50, 50)), labelGoPremium, 520, 116);
        goPremiumButton.setPosition(adMenu.getWidth() / 2 - goPremiumButton.getWidth() / 2, 125);
        goPremiumButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                premiumMenu.setVisible(true);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        adMenu.addActor(goPremiumButton);

        final Label tryForFreeLabel = new Label(manager.getText("TryForFree"), labelStyleBlack);
        tryForFreeLabel.setName("TryForFree");
        tryForFreeLabel.setAlignment(Align.center);
        tryForFreeLabel.setFontScale(0.625f);
        tryForFreeLabel.getColor().a = 0.75f;
        tryForFreeLabel.setPosition(adMenu.getWidth() / 2 - tryForFreeLabel.getWidth() / 2,
                goPremiumButton.getY() - tryForFreeLabel.getHeight() + 5);
        adMenu.addActor(tryForFreeLabel);

        //PREMIUM MENU
        Image offerBackground = new Image(new NinePatch(getRegion("Button0"), 50, 50, 50, 50));
        offerBackground.setSize(665, 240);
        // Each offer card is 665 by 240, with title, details and cancel note at three-quarters,
        // half and one-quarter of its height.
        MyButton monthButton = new MyButton(offerBackground, 0, 0);

        final Label labelTitleMonth = new Label("", labelStyleBlack);
        labelTitleMonth.setFontScale(1);
        labelTitleMonth.setAlignment(Align.center);
        labelTitleMonth.setPosition(monthButton.getWidth() / 2 - labelTitleMonth.getWidth() / 2,
                monthButton.getHeight() / 4 * 3 - labelTitleMonth.getHeight() / 2 + 20);
        monthButton.addActor(labelTitleMonth);

        Label labelMonth = new Label("", labelStyleBlack);
        labelMonth.setFontScale(0.75f);
        labelMonth.setAlignment(Align.center);
        labelMonth.setWidth(630);
        labelMonth.setWrap(true);
        labelMonth.setPosition(monthButton.getWidth() / 2 - labelMonth.getWidth() / 2,
                monthButton.getHeight() / 4 * 2 - labelMonth.getHeight() / 2);
        monthButton.addActor(labelMonth);

        Label labelCancel = new Label(manager.getText("PerCancel"), labelStyleBlack);

        labelCancel.setAlignment(Align.center);
        labelCancel.setFontScale(0.75f);
        labelCancel.setPosition(monthButton.getWidth() / 2 - labelCancel.getWidth() / 2,
                monthButton.getHeight() / 4 * 1 - labelCancel.getHeight() / 2 - 20);
        monthButton.addActor(labelCancel);

        offerBackground = new Image(new NinePatch(getRegion("Button0"), 50, 50, 50, 50));
        offerBackground.setSize(665, 240);
        MyButton yearButton = new MyButton(offerBackground, 0, 0);

        final Label labelTitleYear = new Label("", labelStyleBlack);
        labelTitleYear.setFontScale(1);
        labelTitleYear.setAlignment(Align.center);
        labelTitleYear.setPosition(yearButton.getWidth() / 2 - labelTitleYear.getWidth() / 2,
                yearButton.getHeight() / 4 * 3 - labelTitleYear.getHeight() / 2 + 20);
        yearButton.addActor(labelTitleYear);

        Label labelYear = new Label("", labelStyleBlack);
        labelYear.setFontScale(0.75f);
        labelYear.setAlignment(Align.center);
        labelYear.setWidth(630);
        labelYear.setWrap(true);
        labelYear.setPosition(yearButton.getWidth() / 2 - labelYear.getWidth() / 2,
                yearButton.getHeight() / 4 * 2 - labelYear.getHeight() / 2);
        yearButton.addActor(labelYear);

        Label labelCancel1 = new Label(manager.getText("PerCancel"), labelStyleBlack);
        labelCancel1.setAlignment(Align.center);
        labelCancel1.setFontScale(0.75f);
        labelCancel1.setPosition(yearButton.getWidth() / 2 - labelCancel1.getWidth() / 2,
                yearButton.getHeight() / 4 * 1 - labelCancel1.getHeight() / 2 - 20);
        yearButton.addActor(labelCancel1);

        // Prices are filled in from the billing helper each time the menu is shown, before
        // super.setVisible, so the text matches the current prices.
        premiumMenu = new MenuGroup(this, 745, 1361, "Premium") {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    labelTitleMonth.setText(manager.getText("PerMonth") + " " + iabHelper.getPrice(IabHelper.sku_sub[0]));
                    labelMonth.setText(manager.getText("PerFree") + "\n" +
                            manager.getText("AutoRenews")
                            + " " + iabHelper.getPrice(IabHelper.sku_sub[0]) + manager.getText("Month"));
                    labelTitleYear.setText(manager.getText("PerYear") + " " + iabHelper.getPrice(IabHelper.sku_sub[1]));
                    labelYear.setText(manager.getText("PerFree") + "\n" + manager.getText("AutoRenews")
                            + " " + iabHelper.getPrice(IabHelper.sku_sub[1])
                            + manager.getText("Year"));
                }
                super.setVisible(visible);
            }
        };
        premiumMenu.setVisible(false);
        stage.addActor(premiumMenu);
        // Three feature rows, each 200 units apart; i = 0 is the fallback case in the switch.
        for (int i = 0; i < 3; i++) {
            String text;
            String desc;
            switch (i) {
                case 0:
                default:
                    text = "Guest";
                    desc = "UnlockAll";
                    break;
                case 1:
                    text = "Help";
                    desc = "Endless";
                    break;
                case 2:
                    text = "NotAd";
                    desc = "RemoveAds";
                    break;

            }
            Actor featureIcon = new Image(getRegion(text));
            // Icon centres at menu height - 155 - 200i, so in the 1361-high menu rows sit at 1206,
            // 1006 and 806, with each caption 90 lower.
            featureIcon.setPosition(premiumMenu.getWidth() / 2 - featureIcon.getWidth() / 2,
                    premiumMenu.getHeight() - 155 - 200 * i - featureIcon.getHeight() / 2);
            premiumMenu.addActor(featureIcon);
            // The middle row shows a magic stick and a bomb on either side of the help icon.
            if (i == 1) {
                Actor imageMagic = new Image(getRegion("MagicStick2"));
                imageMagic.setPosition(featureIcon.getX() - imageMagic.getWidth(), featureIcon.getY());
                premiumMenu.addActor(imageMagic);

                Actor imageBomb = new Image(getRegion("Bomb2"));
                imageBomb.setPosition(featureIcon.getX() + featureIcon.getWidth(), featureIcon.getY());
                premiumMenu.addActor(imageBomb);
            }
            Label featureLabel = new Label(manager.getText(desc), labelStyleBlack);
            featureLabel.setAlignment(Align.center);
            featureLabel.setWidth(premiumMenu.getWidth());
            featureLabel.setName(desc);
            featureLabel.setPosition(0, premiumMenu.getHeight() - 155 - 90 - 200 * i - featureLabel.getHeight() / 2);
            premiumMenu.addActor(featureLabel);
        }

        // peek reads the last child added, here the third caption. yearButton is positioned by peek
        // after monthButton has been added, so it lands just below monthButton. That depends on this
        // order.
        monthButton.setPosition(premiumMenu.getWidth() / 2 - monthButton.getWidth() / 2, premiumMenu.getChildren().peek().getY() - 200 - monthButton.getHeight() / 2);
        // A tap starts buying the monthly subscription; a completed purchase comes back through
        // onGetItem.
        monthButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                iabHelper.buySub(IabHelper.sku_sub[0]);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Clearing actions ends the card's pulse for good, since it is not started again.
                monthButton.clearActions();
                manager.playSound("click");
                super.touchDown(event, x, y, pointer, button);
            }
        });
        // Both pulses loop every 2.5 s. yearButton starts 0.5 s later, so the two cards pulse in
        // turn. Touching a card stops its pulse.
        monthButton.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.05f, 1.05f, 0.5f),
                Actions.scaleTo(1f, 1f, 0.5f), Actions.delay(1.5f))));
        premiumMenu.addActor(monthButton);
        yearButton.setPosition(premiumMenu.getWidth() / 2 - yearButton.getWidth() / 2,
                premiumMenu.getChildren().peek().getY() - 20 - yearButton.getHeight());
        yearButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                // Buys the yearly subscription, the second entry of sku_sub.
                iabHelper.buySub(IabHelper.sku_sub[1]);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
                yearButton.clearActions();
                super.touchDown(event, x, y, pointer, button);
            }
        });
        yearButton.addAction(Actions.forever(Actions.sequence(Actions.delay(0.5f), Actions.scaleTo(1.05f, 1.05f, 0.5f),
                Actions.scaleTo(1f, 1f, 0.5f), Actions.delay(1f))));
        Actor saleBadge = new Image(getRegion("50Sale"));
        // The badge straddles the top-right corner: half its width sticks out to the right and a
        // quarter of its height above the card.
        saleBadge.setPosition(yearButton.getWidth() - saleBadge.getWidth() / 2, yearButton.getHeight() - saleBadge.getHeight() * 3 / 4);
        yearButton.addActor(saleBadge);
        premiumMenu.addActor(yearButton);
        //END PREMIUM

        //END AD MENU
        //POP MENU
        Image popUpPanel = new Image(new NinePatch(getRegion("Panel"), 100, 100, 100, 100));
        popUpPanel.setSize(745, 480);
        // One shared popup with a text label and two buttons; showPopUp fills in the text,
        // captions and actions each time it is shown.
        popUp = new MyPopUp(popUpPanel,
                new Label("", labelStyleBlack),
                new MyButton(new Image(new NinePatch(getRegion("Button02"), 33, 33, 33, 33)),
                        new Label(manager.getText("Close"), labelStyleWhite), 240, 80),
                new MyButton(new Image(new NinePatch(getRegion("Button02"), 33, 33, 33, 33)),
                        new Label(manager.getText("Close"), labelStyleWhite), 240, 80));
        popUp.setPosition(width / 2 - popUp.getWidth() / 2, height / 2 - popUp.getHeight() / 2);
        Image popUpBackground = new Image(getRegion("WhiteCircle"));
        // A 19200-unit transparent image with an empty gesture listener, given to the popup as its
        // background so touches outside the panel go nowhere while it is open.
        popUpBackground.setSize(19200, 19200);
        popUpBackground.setColor(0, 0, 0, 0);
        popUpBackground.addListener(new ActorGestureListener());
        popUp.setButtonsY(-30);
        popUp.createBg(popUpBackground);
        final Actor quitButton = new MyButton(getRegion("Exit"));
        quitButton.setPosition(popUpPanel.getX() + popUpPanel.getWidth() - quitButton.getWidth() - 19, popUpPanel.getY() + popUpPanel.getHeight() - quitButton.getHeight());
        quitButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                popUp.setVisible(false);
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        // The two buttons only add the click sound here; their actions come from each showPopUp
        // call.
        popUp.getButton_1().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        popUp.getButton_2().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        popUp.addActor(quitButton);
        stage.addActor(popUp);
        //END POP MENU
        //REWARD MENU
        rewardGroup = new RewardGroup(this);
        rewardGroup.setVisible(false);
        stage.addActor(rewardGroup);
        //END REWARD MENU
        linePercentUpdate = new Image(getRegion("Pixel")) {
            @Override
            public void setWidth(float width) {
                super.setWidth(width);
                setVisible(width > 0);
            }
        };
        linePercentUpdate.setHeight(10);
        linePercentUpdate.setColor(Color.valueOf("1dd604"));
        linePercentUpdate.setPosition(x0, 0);
        linePercentUpdate.setVisible(false);
        stage.addActor(linePercentUpdate);
        // Full-screen touch blocker shown together with the loading spinner. Its act() counts
        // timeLoad down and calls setLoading(false, 0) when the time runs out, so F2's 10 seconds
        // hide the overlay after 10 seconds of frames.
        stopTouch = new Actor() {
            @Override
            public void act(float delta) {
                super.act(delta);
                if (timeLoad > 0) {
                    timeLoad -= delta;
                    if (timeLoad <= 0) {
                        MainClass.this.setLoading(false, 0f);
                    }
                }

            }
        };
        // The empty listener makes it take every touch while visible.
        stopTouch.addListener(new ActorGestureListener() {
        });
        stopTouch.setSize(width, height);
        stage.addActor(stopTouch);

        // Console and FPS label are built only in debug builds; render updates the label each
        // frame.
        if (debug || debugAndroid) {
            console = new Console(this);
            console.setVisible(false);
            stage.addActor(console);
            labelFps = new Label("", labelStyleBlack);
            labelFps.setPosition(x0, height - labelFps.getPrefHeight());
            stage.addActor(labelFps);
        }
    }

    /**
     * Keyboard shortcuts for debug builds, polled each frame from render. F1 toggles actor
     * outlines, F2 shows the loading overlay for 10 seconds and F4 a test popup. Number keys set
     * debugCategory to 0 to 6, or to 10 to 15 while C is held. F9 toggles the console, F11 flips
     * debugColor and reloads, and F12 reloads.
     */
    private void debugKey() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.F1)) {
            stage.setDebugAll(!stage.isDebugAll());
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F2)) {
            L.Log("F2 MainClass");
            setLoading(true, 10f);
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F3)) {
            L.Log("F3 MainClass");
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F4)) {
            L.Log("F4 MainClass");
            popUp.showPopUp("Test", "Test", null, null, null);
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F5)) {
            L.Log("F5 MainClass");
        }
        if (!Gdx.input.isKeyPressed(Input.Keys.C)) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) {
                debugCategory = 0;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) {
                debugCategory = 1;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) {
                debugCategory = 2;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) {
                debugCategory = 3;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_5)) {
                debugCategory = 4;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_6)) {
                debugCategory = 5;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_7)) {
                debugCategory = 6;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
        } else {
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) {
                debugCategory = 10;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) {
                debugCategory = 11;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) {
                debugCategory = 12;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) {
                debugCategory = 13;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_5)) {
                debugCategory = 14;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
            if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_6)) {
                debugCategory = 15;
                L.Log("Category=" + debugCategory + " " + manager.getText("category" + debugCategory));
            }
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F9)) {
            console.setVisible(!console.isVisible());
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F11)) {
            debugColor = !debugColor;
            restart();
        }
        if (Gdx.input.isKeyJustPressed(Input.Keys.F12)) {
            restart();
        }
    }

    /**
     * Counts one more toward the named achievement, saves it and refreshes its row, which also
     * updates the bonus indicator. Vip users gain no progress, and an unknown type is ignored.
     */
    public void addAch(String type) {
        if (vip) return;
        int k = -1;
        for (int i = 0; i < achArray.size; i++) {
            if (achArray.get(i).type.equals(type)) {
                k = i;
                break;
            }
        }
        if (k == -1) return;
        achArray.get(k).add();
        achButtonsArray.get(k).setActive(true);
    }

    @Override
    public void create() {
        // One worker per core plus one, e.g. 9 threads on 8 cores. The threads are not daemon
        // threads, so dispose has to shut the pool down.
        mainServices = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1,
                runnable -> {
                    Thread thread = new Thread(runnable, "MainExecutor");
                    thread.setDaemon(false);
                    return thread;
                });
        // Catches the Android back key so it does not close the app by default.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // 8191 sprites is the largest size SpriteBatch accepts, so a dense picture draws in fewer
        // flushes.
        batch = new SpriteBatch(8191);
        camera = new OrthographicCamera();
        // Three cameras all start centered on the virtual square; keeping them separate means
        // moving the game or library camera never shifts the overlay stage on cameraStatic.
        camera.position.set(width / 2, width / 2, 0);
        camera.update();
        viewport = new FillViewport(width, width, camera);
        cameraStatic = new OrthographicCamera();
        cameraStatic.position.set(width / 2, width / 2, 0);
        cameraStatic.update();
        viewportStatic = new FillViewport(width, width, cameraStatic);
        cameraLibrary = new OrthographicCamera();
        cameraLibrary.position.set(width / 2, width / 2, 0);
        cameraLibrary.update();
        viewportLibrary = new FillViewport(width, width, cameraLibrary);
        stage = new Stage();
        stage.setViewport(viewportStatic);
        MainClass.preferences = Gdx.app.getPreferences("GarvoVioPref");
        unLockerPreferences = Gdx.app.getPreferences("Data");

        // Each stored setting is read with its first-run default.
        crutch = MainClass.preferences.getBoolean("crutch134", true);
        vibration = MainClass.preferences.getBoolean("vibration", true);
        MyManager.soundVolume = MainClass.preferences.getInteger("sound", 100);
        drawColorAmount = MainClass.preferences.getBoolean("amountColorDraw", true);
        doubleTapStick = MainClass.preferences.getBoolean("doubleTap2", false);
        doubleTapFind = MainClass.preferences.getBoolean("doubleTapFind", doubleTapFind);
        rateGame = MainClass.preferences.getInteger("rateGame280", 0);
        amountHelp = MainClass.preferences.getInteger("tips", 35);
        amountMagicStick = MainClass.preferences.getInteger("magicStick", 15);
        amountBomb = MainClass.preferences.getInteger("bombs", 5);
        timeLastActiveDaily = MainClass.preferences.getLong("timedailyreward", 0);
        activeDaily = MainClass.preferences.getInteger("dailyActive", 1);
        drawFinishPictures = MainClass.preferences.getBoolean("drawEndPicture", true);
        nextColor = MainClass.preferences.getBoolean("nextColor", true);
        // The launch counter is saved right away, so a crash later in startup still counts the
        // launch.
        startAmount = MainClass.preferences.getInteger("stt", 0) + 1;
        // From the fourth launch on, the last ad time is set 180000 ms (3 minutes) in the past.
        // Before that it is set 60000000 ms (about 16.7 hours) ahead, and onGetReward resets it
        // from the fourth launch.
        if (startAmount > 3) {
            adHelper.setLastTimeAd(TimeUtils.millis() - 180000L);
        } else adHelper.setLastTimeAd(TimeUtils.millis() + 60000000L);
        MainClass.preferences.putInteger("stt", startAmount);
        MainClass.preferences.flush();

        manager = new MyManager(MainClass.preferences);
        // The loading textures are loaded synchronously so the spinner can show at once; sounds,
        // texts, fonts and the atlas are only queued, and manager.update in render finishes them.
        manager.load("texture/Loading.png", Texture.class);
        manager.load("texture/LoadingStorage.png", Texture.class);
        manager.finishLoading();

        // Every file in the sound folder is queued as a Sound, so adding a file needs no code
        // change.
        FileHandle[] handles = Gdx.files.internal("sound/").list();
        for (FileHandle fileHandle : handles) {
            manager.load(fileHandle.path(), Sound.class);
        }
        manager.loadText();
        manager.loadFonts();
        manager.load("texture/texture.atlas", TextureAtlas.class);

        // The spinner is 100 by 100, centered on the virtual square, and kept on every stage,
        // including the one rebuilt after a language change.
        loadingBar = new MyAnimation(new TextureRegion(manager.get("texture/Loading.png", Texture.class)),
                2, 8, 0.1f, true);
        loadingBar.setSize(100, 100);
        loadingBar.setPosition(width / 2 - loadingBar.getWidth() / 2, height / 2 - loadingBar.getHeight() / 2);
        loadingBar.start();
        stage.addActor(loadingBar);
    }

    @Override
    public void dispose() {
        // The worker pool is stopped first and the asset manager disposed last, after the stage
        // and screens that draw its assets.
        mainServices.shutdownNow();
        batch.dispose();
        stage.dispose();
        if (libraryScreen != null) {
            libraryScreen.dispose();
        }
        super.dispose();
        manager.dispose();
    }

    /**
     * All regions come from a single atlas, so this only works after render has seen the asset
     * queue finish.
     */
    public TextureRegion getRegion(String region) {
        return manager.getRegion("texture/texture.atlas", region);
    }

    @Override
    public Screen getScreen() {
        return super.getScreen();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void render() {
        ScreenUtils.clear(Color.valueOf("fcf8ec"));
        // The setup branch runs on the first frame that loading is complete, and only while
        // state_game is START. The overlays are built before the library screen; then the loading
        // overlay is hidden and the services are started.
        if (manager.update() && state_game == STATE_GAME.START) {
            state_game = STATE_GAME.LOADING;
            createActors();
            libraryScreen = new LibraryScreen(this);
            setScreen(libraryScreen);
            bugs();
            setLoading(false, 0f);
            state_game = STATE_GAME.GAME;
            helper.startService();
            // With a signed-in storage account it checks for new packs and canvases at once;
            // otherwise it signs in anonymously first.
            if (storageHelper.isFireBaseSignedIn()) {
                storageHelper.checkNewPacks();
                storageHelper.checkNewCanvas();
            } else {
                storageHelper.signInAnonymously();
            }
            // Asks for owned purchases at each start so vip is granted again through onGetItem.
            iabHelper.queryPurchases(false);
        }
        // The active screen is drawn first and the stage after it, so the overlays appear on top.
        super.render();
        stage.act();
        stage.draw();
        if (debug || debugAndroid) {
            if (labelFps != null) {
                labelFps.setText(Gdx.graphics.getFramesPerSecond());
            }
            debugKey();
        }
    }

    @Override
    public void resize(int width, int height) {
        // The int parameters hide the static width and height, so the static sizes are written as
        // MainClass.width and MainClass.height.
        super.resize(width, height);
        viewport.update(width, height, false);
        viewportStatic.update(width, height, false);
        viewportLibrary.update(width, height, false);
        // Visible virtual width at the fixed virtual height, and x0 as its left edge; see the
        // field comment for a worked example.
        wVirtualSize = Gdx.graphics.getWidth() * MainClass.height / Gdx.graphics.getHeight();

        x0 = MainClass.width / 2 - wVirtualSize / 2;
        rateScreen = MainClass.height / Gdx.graphics.getHeight();
    }

    /**
     * Reloads and regroups the library's pictures on the render thread; the process and stage are
     * not restarted.
     */
    public void restart() {
        Gdx.app.postRunnable(() -> {
            libraryScreen.createPictures();
            libraryScreen.regroupPictures(libraryScreen.activeCategory);
            // The console exists only in debug builds
            if (console != null) {
                console.restart();
            }
        });

    }

    @Override
    public void resume() {
        super.resume();
        // Purchases are queried again on resume, so a purchase made outside the app is picked up.
        iabHelper.queryPurchases(false);
    }

    /**
     * Shows or hides the touch blocker and spinner together. A positive time hides both after that
     * many seconds; 0 leaves them until the next call.
     */
    public void setLoading(boolean touch, float time) {
        timeLoad = time;
        stopTouch.setVisible(touch);
        loadingBar.setVisible(touch);
    }

    @Override
    public void setScreen(Screen screen) {
        super.setScreen(screen);
    }

    /**
     * Builds a new rate prompt on each call and scales it in over 0.4 s. Closing only hides the
     * group, which stays on the stage.
     */
    public void showRateGameMenu() {
        Group rateGroup = new Group();
        rateGroup.setSize(width, height);
        rateGroup.setOrigin(Align.center);
        rateGroup.setScale(0.1f);
        rateGroup.addAction(Actions.scaleTo(1, 1, 0.4f, Interpolation.swingOut));
        rateGroup.addListener(new ActorGestureListener() {
        });
        rateGroup.setVisible(true);
        stage.addActor(rateGroup);

        TextureRegion region = getRegion("Pixel");
        Image backdrop = new Image(region);
        // The backdrop is ten times the virtual size so it covers the screen on any aspect ratio,
        // and it fades to 70% black.
        backdrop.setSize(MainClass.width * 10, MainClass.height * 10);
        backdrop.setPosition(MainClass.width / 2 - backdrop.getWidth() / 2, MainClass.height - backdrop.getHeight() / 2);
        backdrop.setColor(Color.BLACK);
        backdrop.getColor().a = 0;
        backdrop.addAction(Actions.alpha(0.7f, 0.7f));
        rateGroup.addActor(backdrop);

        region = getRegion("Panel");
        NinePatch ninePatch = new NinePatch(region, 100, 100, 100, 100);
        Image panel = new Image(ninePatch);
        // Width is 750 or the visible width minus 40, whichever is smaller: 886 visible gives 750,
        // 700 gives 660. Vip users get a 440-high panel without the reward icons.
        panel.setSize(Math.min(750f, wVirtualSize - 40f), vip ? 440 : 750);
        panel.setPosition(MainClass.width / 2 - panel.getWidth() / 2, MainClass.height / 2 - panel.getHeight() / 2);
        rateGroup.addActor(panel);

        if (!vip) {
            region = getRegion("Help");
            Image icon = new Image(region);
            icon.setPosition(panel.getX() + panel.getWidth() / 2 - 120 - icon.getWidth(), panel.getY() + 268);
            rateGroup.addActor(icon);

            // The shown amounts 50, 30 and 30 match what the rate tap grants.
            Label amountLabel = new Label("50", labelStyleBlack);
            amountLabel.setFontScale(1.25f);
            amountLabel.setSize(amountLabel.getPrefWidth(), amountLabel.getPrefHeight());
            amountLabel.setPosition(icon.getX() + icon.getWidth() / 2 - amountLabel.getWidth() / 2, icon.getY() - amountLabel.getHeight() + 15);
            rateGroup.addActor(amountLabel);

            region = getRegion("MagicStick2");
            icon = new Image(region);
            icon.setPosition(panel.getX() + panel.getWidth() / 2 - icon.getWidth() / 2, panel.getY() + 268);
            rateGroup.addActor(icon);

            amountLabel = new Label("30", labelStyleBlack);
            amountLabel.setFontScale(1.25f);
            amountLabel.setSize(amountLabel.getPrefWidth(), amountLabel.getPrefHeight());
            amountLabel.setPosition(icon.getX() + icon.getWidth() / 2 - amountLabel.getWidth() / 2, icon.getY() - amountLabel.getHeight() + 15);
            rateGroup.addActor(amountLabel);

            region = getRegion("Bomb2");
            icon = new Image(region);
            icon.setPosition(panel.getX() + panel.getWidth() / 2 + 120, panel.getY() + 268);
            rateGroup.addActor(icon);

            amountLabel = new Label("30", labelStyleBlack);
            amountLabel.setFontScale(1.25f);
            amountLabel.setSize(amountLabel.getPrefWidth(), amountLabel.getPrefHeight());
            amountLabel.setPosition(icon.getX() + icon.getWidth() / 2 - amountLabel.getWidth() / 2, icon.getY() - amountLabel.getHeight() + 15);
            rateGroup.addActor(amountLabel);
        }

        region = getRegion("Button02");
        ninePatch = new NinePatch(region, 33, 33, 33, 33);
        Image buttonBackground = new Image(ninePatch);
        Label rateLabel = new Label(manager.getText("RateYes"), labelStyleWhite);
        final MyButton rateButton = new MyButton(buttonBackground, rateLabel, 240, 80);
        rateButton.setPosition(MainClass.width / 2 - rateButton.getWidth() / 2, panel.getY() - rateButton.getHeight() / 2);
        rateButton.addListener(new ActorGestureListener() {

            private void showRewardDelayed() {
                if (!vip) {
                    rewardGroup.showReward(new int[]{50, 30, 30,});
                }
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                rateGroup.setVisible(false);
                helper.rateGame();
                if (!vip) {
                    amountBomb += 30;
                    amountMagicStick += 30;
                    amountHelp += 50;
                    preferences.putInteger("bombs", amountBomb);
                    preferences.putInteger("tips", amountHelp);
                    preferences.putInteger("magicStick", amountMagicStick);
                }
                rateGame = 1;

                preferences.putInteger("rateGame280", rateGame);
                preferences.flush();
                // scene2d still acts hidden actors, so the one-second delay runs on the hidden
                // button and the reward overlay appears after the prompt closes.
                rateButton.addAction(Actions.sequence(Actions.delay(1),
                        Actions.run(this::showRewardDelayed)));
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        rateGroup.addActor(rateButton);


        region = getRegion("Exit");
        Actor quitButton = new MyButton(region);
        quitButton.setPosition(panel.getX() + panel.getWidth() - quitButton.getWidth() - 19, panel.getY() + panel.getHeight() - quitButton.getHeight() - 19);
        quitButton.addListener(new ActorGestureListener() {
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                rateGroup.setVisible(false);

            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                manager.playSound("click");
            }
        });
        rateGroup.addActor(quitButton);

        String textLabel = vip ? manager.getText("RatePlz") : manager.getText("RatePlzReward");

        Label label = new Label(textLabel, labelStyleBlack);
        label.setAlignment(Align.center);
        label.setWrap(true);
        label.setSize(panel.getWidth() - 100, label.getPrefHeight());
        rateGroup.addActor(label);

        region = getRegion("LentaName");
        Image ribbon = new Image(region);
        ribbon.setPosition(panel.getX() + panel.getWidth() / 2 - ribbon.getWidth() / 2, panel.getY() + panel.getHeight() - ribbon.getHeight() / 2);
        rateGroup.addActor(ribbon);
        Actor star;
        // Five stars 40 wide and 43 apart fade in one after another, 0.2 s apart; offsets from the
        // ribbon centre run -106, -63, -20, 23 and 66, so the row ends at 106 and is centered.
        for (int i = 0; i < 5; i++) {
            region = getRegion("Star2");
            star = new Image(region);
            star.getColor().a = 0;
            star.addAction(Actions.sequence(Actions.delay(i * 0.2f), Actions.fadeIn(0.2f)));
            star.setSize(40, 40);
            star.setPosition(ribbon.getX() + ribbon.getWidth() / 2 - 106 + i * (40 + 3), ribbon.getY() + 49);
            rateGroup.addActor(star);
        }
        if(vip){
            label.setPosition(panel.getX() + panel.getWidth() / 2 - label.getWidth() / 2, panel.getY() + panel.getHeight() / 2 - label.getHeight() / 2);
        }else {
            // Without vip the text sits 526 units above the panel bottom, above the reward icons
            // at 268.
            label.setPosition(panel.getX() + panel.getWidth() / 2 - label.getWidth() / 2, panel.getY() + 1446 - 920 - label.getHeight() / 2);
        }
    }

    /**
     * Phases of the setup in render; only START lets the setup branch run.
     */
    public enum STATE_GAME {START,
        LOADING,
        GAME
    }

    /**
     * Progress for one achievement type. amount counts completed actions and is saved as finish
     * plus the type; activeStar is the index of the next reward to collect and is saved as star
     * plus the type.
     */
    public static class Ach {
        private final String type;
        private final int[] amountToReward;
        private final int[] intRewardHelp;
        private final int[] intRewardStick;
        private int activeStar;
        private int amount;
        private int maxStars;

        public Ach(String type) {
            this.type = type;
            activeStar = MainClass.preferences.getInteger("star" + type, 0);
            amount = MainClass.preferences.getInteger("finish" + type, 0);
            int h = 0, m = 0;
            // Creator has 5 stars and the rest 99. h and m are the hints and sticks given per
            // action of progress in a step.
            switch (type) {
                case "Guest":
                    maxStars = 99;
                    h = 2;
                    m = 1;
                    break;
                case "Pixel":
                    maxStars = 99;
                    h = 2;
                    m = 1;
                    break;
                case "Creator":
                    maxStars = 5;
                    h = 2;
                    m = 1;
                    break;
                case "Master":
                    maxStars = 99;
                    h = 3;
                    m = 2;
                    break;

            }
            // The arrays hold maxStars + 1 entries so index maxStars stays readable after the last
            // star is collected.
            amountToReward = new int[maxStars + 1];
            intRewardHelp = new int[maxStars + 1];
            intRewardStick = new int[maxStars + 1];

            // The first five goals are fixed. Later ones add 5 + i * 3 / 10 in integer maths: 21
            // at star 5, 27 at 6 and 34 at 7. With 5 stars the loop is skipped.
            amountToReward[0] = 1;
            amountToReward[1] = 3;
            amountToReward[2] = 7;
            amountToReward[3] = 12;
            amountToReward[4] = 15;
            if (maxStars > 5) {
                for (int i = 5; i < maxStars; i++) {
                    amountToReward[i] = amountToReward[i - 1] + 5 + i * 3 / 10;
                }
            }
            // The extra slot repeats the previous goal.
            amountToReward[maxStars] = amountToReward[maxStars - 1];

            // A reward is the step between goals times h or m, plus one extra multiplier for each
            // full 15 stars. Master's star 1 gives (3 - 1) * 3 = 6 hints and 4 sticks, and its
            // star 0 gives 3 hints and 2 sticks.
            intRewardHelp[0] = amountToReward[0] * h;
            intRewardStick[0] = amountToReward[0] * m;
            for (int i = 1; i < maxStars; i++) {
                intRewardHelp[i] = (amountToReward[i] - amountToReward[i - 1]) * h + (i / 15) * h;
                intRewardStick[i] = (amountToReward[i] - amountToReward[i - 1]) * m + (i / 15) * m;
            }
            intRewardStick[maxStars] = intRewardStick[maxStars - 1];
            intRewardHelp[maxStars] = intRewardHelp[maxStars - 1];

        }

        /**
         * Increments and saves at once; the count has no upper limit, and the row compares it with
         * the current goal.
         */
        private void add() {
            amount++;
            MainClass.preferences.putInteger("finish" + this.type, amount);
            MainClass.preferences.flush();
        }
    }
}
