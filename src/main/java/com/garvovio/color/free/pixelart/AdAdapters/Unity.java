/*
 * Adapts Unity Ads to AdHelper.AdAdapter for interstitial and rewarded placements. init
 * initializes the SDK and, once that succeeds, commits the over-age privacy metadata and sets
 * initComplete. showInter and showReward never display an ad directly: they start a load for their
 * placement and return false. The class is itself the load and show listener, and each callback
 * branches on whether placementId matches rewardId or interId. A loaded ad is shown only if
 * AdManager still reports an active request, and show start, completion and failure are reported
 * back to AdManager.
 */
package com.garvovio.color.free.pixelart.AdAdapters;

import com.garvovio.color.free.pixelart.AdManager;
import com.garvovio.color.free.pixelart.AndroidLauncher;
import com.garvovio.color.free.pixelart.Interface.AdHelper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class Unity implements AdHelper.AdAdapter, IUnityAdsLoadListener, IUnityAdsShowListener {
    /**
     * Both states start EMPTY. Only LOADING changes behaviour, by blocking a second load for the
     * same placement.
     */
    private AdHelper.AdAdapterState mInterState = AdHelper.AdAdapterState.EMPTY;
    private AdHelper.AdAdapterState mRewardState = AdHelper.AdAdapterState.EMPTY;
    private final String unityId;
    private final String rewardId;
    private final String interId;
    private final AndroidLauncher launcher;
    private final AdManager adManager;
    /**
     * This is set only by the success callback. Until then, and forever if initialization fails,
     * the show methods do nothing.
     */
    private boolean initComplete;

    public Unity(AndroidLauncher launcher, AdManager adManager, String unityId, String rewardId, String interId) {
        this.launcher = launcher;
        this.adManager = adManager;
        this.unityId = unityId;
        this.rewardId = rewardId;
        this.interId = interId;
    }

    @Override
    public void init(int age, boolean debug) {
        log("start init: childDirected:" + (age < 18) + " debug:" + debug);
        // The debug flag is passed as the SDK's test-mode switch.
        UnityAds.initialize(launcher, unityId, debug, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                log("init complete");
                initComplete = true;
                final MetaData mediationMetaData = new MetaData(launcher);
                // The over-age flag is true for an age of 18 or more, the mirror of the
                // under-18 child test. It is committed only after initialization succeeds.
                mediationMetaData.set("privacy.useroveragelimit", age >= 18);
                mediationMetaData.commit();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                log("initialization Failed: error.name=" + error.name() + " message=" + message);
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
        // A null placement id turns that ad type off entirely.
        if (interId != null && initComplete) {
            // A load starts unless one is still running.
            if (mInterState != AdHelper.AdAdapterState.LOADING) {
                log("loadInter()");
                UnityAds.load(interId, this);
                mInterState = AdHelper.AdAdapterState.LOADING;
            }
        }
        // It always returns false, because the ad is shown later from onUnityAdsAdLoaded.
        return false;
    }

    @Override
    public boolean showAppOpen() {
        return false;
    }

    @Override
    public boolean showReward() {
        log("showReward() state=" + mRewardState);
        if (rewardId != null && initComplete) {
            if (mRewardState != AdHelper.AdAdapterState.LOADING) {
                log("loadReward()");
                UnityAds.load(rewardId, this);
                mRewardState = AdHelper.AdAdapterState.LOADING;
            }
        }
        return false;
    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        // The two checks are independent ifs rather than else-if, so each placement id is tested
        // against both.
        if (placementId.equals(rewardId)) {
            log("reward: onAdLoaded() activeRewardAd=" + adManager.getActiveRewardAd());
            mRewardState = AdHelper.AdAdapterState.READY;
            // Without an active request the ad stays READY, but a later showReward starts a fresh
            // load rather than showing it.
            if (adManager.getActiveRewardAd() != -1) {
                mRewardState = AdHelper.AdAdapterState.SHOWING;
                log("mReward showAd()");
                UnityAds.show(launcher, placementId, this);
            }
        }
        if (placementId.equals(interId)) {
            log("inter: onAdLoaded() activeInterAd=" + adManager.getActiveInterAd());
            mInterState = AdHelper.AdAdapterState.READY;
            if (adManager.getActiveInterAd() != -1) {
                mInterState = AdHelper.AdAdapterState.SHOWING;
                log("mInter showAd()");
                UnityAds.show(launcher, placementId, this);
            }
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        log("onUnityAdsFailedToLoad: s=" + placementId);
        // A failed load leaves the state at LOAD_FAILED, so the next show call can start another
        // load.
        if (placementId.equals(rewardId)) {
            mRewardState = AdHelper.AdAdapterState.LOAD_FAILED;
        }
        if (placementId.equals(interId)) {
            mInterState = AdHelper.AdAdapterState.LOAD_FAILED;
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        log("onUnityAdsShowClick: s=" + placementId);
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        log("onUnityAdsShowComplete: s=" + placementId);
        // The reward is granted only for a COMPLETED rewarded placement. Skipped views and
        // interstitial completions are only logged.
        if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
            if (placementId.equals(rewardId)) {
                adManager.onGetReward();
            }
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        log("onUnityAdsShowFailure: s=" + placementId);
        if (placementId.equals(rewardId)) {
            // The request is handed back to AdManager before the failed state is recorded.
            adManager.showActiveRewardAd();
            mRewardState = AdHelper.AdAdapterState.SHOW_FAILED;
        }
        if (placementId.equals(interId)) {
            adManager.showActiveInterAd();
            mInterState = AdHelper.AdAdapterState.SHOW_FAILED;
        }

    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        // AdManager's shown hooks run when playback starts, matching the placement to its ad type.
        log("onUnityAdsShowStart: s=" + placementId);
        if (placementId.equals(rewardId)) {
            adManager.onShownReward();
        }
        if (placementId.equals(interId)) {
            adManager.onShownInter();
        }

    }
}
