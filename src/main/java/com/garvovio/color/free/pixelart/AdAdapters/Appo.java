/*
 * Adapts the Appodeal SDK to AdHelper.AdAdapter for interstitials and rewarded video. init sets
 * the test and child-directed flags, initializes both ad types, and registers callbacks that
 * report back to AdManager. The show methods show an ad only if Appodeal already has one loaded,
 * and return false otherwise. The load callbacks show an ad as soon as it arrives if AdManager
 * reports an active request (anything but -1). When a show fails, the request goes back to
 * AdManager, and a finished rewarded video triggers onGetReward.
 */
package com.garvovio.color.free.pixelart.AdAdapters;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.utils.Log;
import com.garvovio.color.free.pixelart.AdManager;
import com.garvovio.color.free.pixelart.AndroidLauncher;
import com.garvovio.color.free.pixelart.Interface.AdHelper;

public class Appo implements AdHelper.AdAdapter {
    /**
     * These state fields are written by callbacks and show calls, but in this class they only
     * appear in log messages.
     */
    private AdHelper.AdAdapterState mInterState = AdHelper.AdAdapterState.NULL;
    private AdHelper.AdAdapterState mRewardState = AdHelper.AdAdapterState.NULL;
    private final String appId;
    private final AndroidLauncher launcher;
    private final AdManager adManager;

    public Appo(AndroidLauncher launcher, AdManager adManager, String appId) {
        this.launcher = launcher;
        this.adManager = adManager;
        this.appId = appId;
    }

    @Override
    public void init(int age, boolean debug) {
        // age is compared against 18. Ages under 18 turn on child-directed treatment before
        // initialize is called.
        log("start init: childDirected:" + (age < 18) + " debug:" + debug);
        // Debug mode switches the SDK to test ads and verbose logging.
        if (debug) {
            Appodeal.setTesting(true);
            Appodeal.setLogLevel(Log.LogLevel.verbose);
        }
        if (age < 18) {
            Appodeal.setChildDirectedTreatment(true);
        }
        // Both ad types are requested in one call through the bitmask. A non-null errors value is
        // treated as failure and is only logged.
        Appodeal.initialize(launcher, appId, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO, (errors) -> {
            if (errors != null) {
                log("init faild:" + errors);
            } else {
                log("init complete");
                log("init Inter=" + Appodeal.isInitialized(Appodeal.INTERSTITIAL));
                log("cache Inter=" + Appodeal.isAutoCacheEnabled(Appodeal.INTERSTITIAL));

                log("init Reward=" + Appodeal.isInitialized(Appodeal.REWARDED_VIDEO));
                log("cache Reward=" + Appodeal.isAutoCacheEnabled(Appodeal.REWARDED_VIDEO));
            }
        });
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {

            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                log("inter: onAdLoaded() activeInterAd=" + adManager.getActiveInterAd());
                // An ad that loads while AdManager still has an active interstitial request is
                // shown at once.
                if (adManager.getActiveInterAd() != -1)
                    showInter();
            }

            @Override
            public void onInterstitialFailedToLoad() {
                log("inter: onAdFailedToLoad():");
                // A failed load is only recorded; nothing retries from here.
                mInterState = AdHelper.AdAdapterState.LOAD_FAILED;
            }

            @Override
            public void onInterstitialShown() {
                log("inter onAdShown()");
            }

            @Override
            public void onInterstitialShowFailed() {
                log("inter onAdFailedToShow:");
                mInterState = AdHelper.AdAdapterState.SHOW_FAILED;
                // The pending interstitial request is handed back to AdManager.showActiveInterAd.
                adManager.showActiveInterAd();
            }

            @Override
            public void onInterstitialClicked() {
                log("inter onAdClicked()");
            }

            @Override
            public void onInterstitialClosed() {
                log("inter onAdDismissed()");
            }

            @Override
            public void onInterstitialExpired() {

            }
        });
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean isPrecache) {
                log("reward: onAdLoaded() activeRewardAd=" + adManager.getActiveRewardAd());
                if (adManager.getActiveRewardAd() != -1)
                    showReward();
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                // Unlike the interstitial case, a rewarded load failure does not change
                // mRewardState.
                log("reward: onAdFailedToLoad():");
            }

            @Override
            public void onRewardedVideoShown() {
                log("reward onAdShown()");
            }

            @Override
            public void onRewardedVideoShowFailed() {
                log("reward onAdFailedToShow:");
                mRewardState = AdHelper.AdAdapterState.SHOW_FAILED;
                adManager.showActiveRewardAd();

            }

            @Override
            public void onRewardedVideoFinished(double amount, String currency) {
                log("reward onRewarded()");
                // The reward is granted when the video finishes, before the close callback.
                adManager.onGetReward();
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                log("reward onAdDismissed()");
            }

            @Override
            public void onRewardedVideoExpired() {

            }

            @Override
            public void onRewardedVideoClicked() {
                log("reward onAdClicked()");
            }
        });
    }

    @Override
    public void log(String message) {
        adManager.log(this, message);
    }

    @Override
    public boolean showInter() {
        log("showInter() state=" + mInterState);
        // No load is started here. Showing waits for Appodeal to have an ad ready, and otherwise
        // the method returns false.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            boolean start = Appodeal.show(launcher, Appodeal.INTERSTITIAL);
            log("showInter start:" + start);
            // AdManager is told the ad was shown whether or not Appodeal.show returned true.
            adManager.onShownInter();
            mInterState = AdHelper.AdAdapterState.SHOWING;
            return true;
        }
        return false;
    }

    @Override
    public boolean showAppOpen() {
        // App-open ads are not offered by this adapter.
        return false;
    }

    @Override
    public boolean showReward() {
        log("showReward() state=" + mRewardState);
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            boolean start = Appodeal.show(launcher, Appodeal.REWARDED_VIDEO);
            mRewardState = AdHelper.AdAdapterState.SHOWING;
            log("showReward start:" + start);
            adManager.onShownReward();
            return true;
        }
        return false;
    }

    @Override
    public void setVolume(float volume) {
        // Videos are muted only when the volume is exactly 0.
        Appodeal.muteVideosIfCallsMuted(volume == 0);
    }

    @Override
    public void destroy() {

    }
}
