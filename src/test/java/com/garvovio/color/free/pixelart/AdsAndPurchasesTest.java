/*
 * End-to-end tests that boot the whole app under GdxRobolectricRunner and drive it through taps.
 * boot seeds preferences and waits for the library, tap turns an actor's centre into screen
 * coordinates, and until, tile, game and settle poll conditions between frame calls. The tests
 * cover ad unlocks, the bomb refill offer, interstitial pacing, cancelling a pending reward, the
 * premium flow, restoring and rejected purchases, the in-app update, the finish-picture analytics
 * event and ad muting. They check results through preferences, actor state, captured log lines,
 * toasts and recorded analytics events.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Bundle;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appodeal.ads.Appodeal;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.Actors.Game.PixelCell;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.My.MyButton;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: ads, premium, restore, in-app update, analytics and ad volume through AdManager, the adapters and the stand-ins. */
@RunWith(GdxRobolectricRunner.class)
public class AdsAndPurchasesTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }

    /** Starts the app with these GarvoVioPref ints (key, value, ...) and waits for the library. */
    static Device boot(Object... ints) {
        SharedPreferences.Editor e = prefs("GarvoVioPref").edit().putBoolean("training", true); // no tutorial
        // ints must come in String/Integer pairs; an odd count throws at ints[i + 1].
        for (int i = 0; i < ints.length; i += 2) e.putInt((String) ints[i], (Integer) ints[i + 1]);
        // commit writes synchronously, so the values are stored before the app starts.
        e.commit();
        Device d = Device.start();
        until(d, () -> d.game().state_game == MainClass.STATE_GAME.GAME);
        return d;
    }

    static void until(Device d, BooleanSupplier c) {
        // Polls at most 600 times. The assert then fails the test at the wait that timed out.
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) d.frame();
        assertTrue(c.getAsBoolean());
    }

    static void tap(Device d, Actor a) throws Exception {
        // Maps the centre from local to stage to screen coordinates, so the actor must be on a
        // stage.
        tap(d, a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2))));
    }

    static void tap(Device d, Vector2 screen) throws Exception { d.step("tap " + screen.x + " " + screen.y); }

    /** The library tile of picture id, once its thumbnail is loaded. */
    static Picture tile(Device d, int id) {
        Picture[] p = {null};
        until(d, () -> {
            // Casts every child to Picture, and the last child with the id wins. The wait also
            // covers tiles that do not exist yet.
            for (Actor a : d.game().libraryScreen.groupPictures.getChildren()) if (((Picture) a).intPicture == id) p[0] = (Picture) a;
            return p[0] != null && !p[0].pause;
        });
        return p[0];
    }

    /** The game screen, once its picture is ready to paint. */
    static GameScreen game(Device d) {
        until(d, () -> d.game().getScreen() instanceof GameScreen && ((GameScreen) d.game().getScreen()).stateGame == GameScreen.STATE_GAME.DRAW);
        return (GameScreen) d.game().getScreen();
    }

    static GameScreen open(Device d, Picture p) throws Exception {
        tap(d, p);
        return game(d);
    }

    /**
     * Waiting until the menu's actions end lets taps hit actors where their animation leaves them.
     */
    static void settle(Device d, Actor menu) { until(d, () -> !menu.hasActions()); }

    /** The texts of all labels in the group, one after another. */
    static String texts(Group g) {
        StringBuilder b = new StringBuilder();
        // Depth-first; each label's text is followed by a bar, so a test can look for one text
        // with contains.
        for (Actor a : g.getChildren()) b.append(a instanceof Group ? texts((Group) a) : a instanceof Label ? ((Label) a).getText() + "|" : "");
        return b.toString();
    }

    static long logged(String tag, String text) {
        // Counts captured log lines of the tag whose message contains text.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void rewardAdUnlocksTheAdPictureForGood() throws Exception {
        Device d = boot();
        MainClass g = d.game();
        Picture p = tile(d, 3);
        // Picture 3 starts locked.
        assertTrue(p.closeImage);
        tap(d, p);
        settle(d, g.adMenu);
        tap(d, g.adMenu.findActor("OpenImage"));
        GameScreen s = game(d);
        assertSame(p, ReflectionHelpers.getField(s, "picture"));
        // The unlock is stored under the picture id in the Data preferences.
        assertTrue(prefs("Data").getBoolean("3", false));
        assertEquals(1, prefs("GarvoVioPref").getInt("finishGuest", 0));
        assertFalse(g.adMenu.isVisible());
        tap(d, s.groupOkCancel.getChild(1)); // Cancel
        until(d, () -> g.getScreen() == g.libraryScreen);
        g.restart(); // rebuilds the tiles from the files and preferences, as a new start does
        d.frame();
        open(d, tile(d, 3));
        // The menu stays hidden after the rebuild, so the unlock survives a restart.
        assertFalse(g.adMenu.isVisible());
    }

    @Test
    public void toolOfferRewardAdRefillsBombs() throws Exception {
        Device d = boot("bombs", 0);
        GameScreen s = open(d, tile(d, 0));
        MyButton bomb = s.buttonToolsArray.get(GameScreen.TOOLS_TYPE.Bomb.ordinal());
        // With no bombs, tapping the tool is expected to slide in the Bomb2 offer.
        tap(d, bomb);
        MyButton offer = ((Array<MyButton>) ReflectionHelpers.getField(s, "buttonHintsArray")).get(GameScreen.HINTS_TYPE.Bomb2.ordinal());
        d.seconds(0.3); // slid in
        assertTrue(offer.isVisible());
        tap(d, offer);
        d.frames(3);
        // The reward sets the count to 5, both in preferences and on the tool's label, and hides
        // the offer.
        assertEquals(5, prefs("GarvoVioPref").getInt("bombs", 0));
        assertEquals("5", bomb.getLabel().getText().toString());
        assertFalse(offer.isVisible());
        assertEquals(0, logged("Appodeal", "type " + Appodeal.INTERSTITIAL)); // first launch: no interstitial
    }

    @Test
    public void interstitialAfterThreeLaunchesThenNotWithinTheInterval() throws Exception {
        Device d = boot("stt", 3);
        GameScreen s = open(d, tile(d, 0));
        // With stt at 3, opening a picture logs one interstitial. Going back to the library within
        // the interval logs no more.
        assertEquals(1, logged("Appodeal", "type " + Appodeal.INTERSTITIAL));
        tap(d, s.groupOkCancel.getChild(1)); // Cancel
        until(d, () -> d.game().getScreen() == d.game().libraryScreen);
        assertEquals(1, logged("Appodeal", "type " + Appodeal.INTERSTITIAL));
    }

    @Test
    public void closingTheAdMenuBeforeTheAdShowsCancelsItAndTheNextRequestIsServed() throws Exception {
        Device d = boot();
        MainClass g = d.game();
        ReflectionHelpers.setStaticField(Appodeal.class, "initialized", 0); // Appodeal has no ad ready: Unity loads one
        Picture p = tile(d, 3);
        tap(d, p);
        settle(d, g.adMenu);
        MyButton openImage = (MyButton) g.adMenu.findActor("OpenImage").getParent();
        tap(d, openImage);
        // The button stays active while the request waits for an ad.
        assertTrue(openImage.isActive());
        g.adMenu.setVisible(false); // as its Close button does, before Unity's load has come back
        d.frames(3);
        // Hiding the menu cancelled the request: the button is inactive, nothing is unlocked and
        // the library stays.
        assertFalse(openImage.isActive() || prefs("Data").contains("3"));
        assertSame(g.libraryScreen, g.getScreen());
        tap(d, p);
        settle(d, g.adMenu);
        tap(d, openImage);
        // The second request is served and unlocks picture 3, so the cancel left nothing stale
        // behind.
        until(d, () -> g.getScreen() instanceof GameScreen);
        assertTrue(prefs("Data").getBoolean("3", false));
    }

    @Test
    public void premiumShowsStorePricesAndBuyingEndsUnpaid() throws Exception {
        Device d = boot();
        MainClass g = d.game();
        tap(d, tile(d, 3));
        settle(d, g.adMenu);
        tap(d, g.adMenu.findActor("GoPremium"));
        settle(d, g.premiumMenu);
        // Exactly two cards are expected. Each must show the price and log a cancelled purchase
        // once tapped, so vip stays off.
        int cards = 0;
        for (Actor a : g.premiumMenu.getChildren())
            if (a instanceof MyButton && a.getWidth() == 665) {
                assertTrue(texts((MyButton) a).contains("$4.99"));
                tap(d, a);
                cards++;
            }
        assertEquals(2, cards);
        assertEquals(1, logged("Billing", "purchase of vip_sub cancelled"));
        assertEquals(1, logged("Billing", "purchase of vip_sub_year cancelled"));
        assertFalse(MainClass.vip);
    }

    @Test
    public void restoreFindsNothingAndAReportedPurchaseFailsTheSignatureCheck() throws Exception {
        Device d = boot();
        MainClass g = d.game();
        d.step("tap 30 30"); // settings
        settle(d, g.settingsMenu);
        tap(d, g.settingsMenu.findActor("Restore"));
        d.frame();
        // Even with nothing to restore, the toast still reports success.
        assertEquals("Purchases Restored", ShadowToast.getTextOfLatestToast());
        // The store reports a new and an owned subscription with a signature the shipped key does not verify.
        String json = "{\"productId\":\"vip_sub\",\"purchaseToken\":\"t%d\",\"purchaseState\":0,\"acknowledged\":%b}";
        // One purchase is unacknowledged and one acknowledged, and both carry the same signature.
        List<Purchase> bought = List.of(new Purchase(String.format(json, 1, false), "c2lnbmF0dXJl"),
            new Purchase(String.format(json, 2, true), "c2lnbmF0dXJl"));
        d.activity().iab.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), bought);
        d.frames(3);
        // Neither purchase grants vip or gets acknowledged, and the bonus buttons stay shown.
        assertFalse(MainClass.vip);
        assertEquals(0, logged("Billing", "acknowledge"));
        assertTrue(g.libraryScreen.groupBonusButtons.isVisible());
    }

    @Test
    public void updateDownloadsWithProgressAndInstalls() throws Exception {
        // Set only for this test and cleared in finally so that later tests in the same JVM do not
        // see it.
        System.setProperty("playcore.update", "true");
        try {
            Device d = boot();
            MainClass g = d.game();
            until(d, () -> g.popUp.isVisible());
            settle(d, g.popUp);
            assertTrue(texts(g.popUp).contains(g.manager.getText("UpdateAvailable")));
            // Accepting the offer must log exactly one update request.
            tap(d, g.popUp.getButton_1());
            d.frame();
            assertEquals(1, logged("AppUpdate", "type 0, request 515")); // flexible
            Image line = ReflectionHelpers.getField(g, "linePercentUpdate");
            until(d, line::isVisible);
            // While the download runs, the line's width is expected at half the virtual width,
            // within 1.
            assertEquals(MainClass.wVirtualSize / 2, line.getWidth(), 1);
            until(d, () -> g.popUp.isVisible() && texts(g.popUp).contains(g.manager.getText("DownloadUpdateComplete")));
            // The progress line hides once the download completes.
            assertFalse(line.isVisible());
            settle(d, g.popUp);
            tap(d, g.popUp.getButton_1()); // Install
            assertEquals(1, logged("AppUpdate", "update installed"));
        } finally {
            System.clearProperty("playcore.update");
        }
    }

    @Test
    public void finishingAPictureSendsItsAnalyticsEvent() throws Exception {
        Device d = boot();
        GameScreen s = open(d, tile(d, 0));
        // Only events added after this index count as the finish.
        int before = FirebaseAnalytics.events.size();
        for (int n = 0; n < 5 && !s.finishGame; n++) // every open cell of the active colour, a tap each
            for (PixelCell c : s.pixelCells)
                if (c.intColor == s.activeColorTool && !c.complete)
                    tap(d, s.stageGame.stageToScreenCoordinates(new Vector2(c.pos.x + 50, c.pos.y + 50)));
        until(d, () -> FirebaseAnalytics.events.size() > before);
        Bundle b = FirebaseAnalytics.events.get(before).second;
        // The first new event must be FINISH_PICTURE0, with its Picture, DIFF and Category values
        // joined by spaces in the check below.
        assertEquals("FINISH_PICTURE0", FirebaseAnalytics.events.get(before).first);
        assertEquals("0 DATA 0", b.getString("Picture") + " " + b.getString("DIFF") + " " + b.getString("Category"));
    }

    @Test
    public void soundSettingMutesAndUnmutesTheAds() throws Exception {
        Device d = boot();
        d.step("tap 30 30"); // settings
        settle(d, d.game().settingsMenu);
        tap(d, d.game().settingsMenu.findActor("Sound"));
        // The first tap on Sound mutes the ad videos, and the second unmutes them.
        assertTrue(Appodeal.videosMutedIfCallsMuted);
        tap(d, d.game().settingsMenu.findActor("Sound"));
        assertFalse(Appodeal.videosMutedIfCallsMuted);
    }
}
