package com.garvovio.color.free.pixelart.AdAdapters;

import com.garvovio.color.free.pixelart.AdManager;
import com.garvovio.color.free.pixelart.AndroidLauncher;
import com.garvovio.color.free.pixelart.Interface.AdHelper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

/**
 * Unity Ads adapter. Unity ads must be loaded explicitly, so the show methods only start a load
 * and always return false. The ad is shown from onUnityAdsAdLoaded.
 */
public class Unity implements AdHelper.AdAdapter, IUnityAdsLoadListener, IUnityAdsShowListener {
    private AdHelper.AdAdapterState mInterState = AdHelper.AdAdapterState.EMPTY;
    private AdHelper.AdAdapterState mRewardState = AdHelper.AdAdapterState.EMPTY;
    private final String unityId;
    private final String rewardId;
    private final String interId;
    private final AndroidLauncher launcher;
    private final AdManager adManager;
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
        UnityAds.initialize(launcher, unityId, debug, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                log("init complete");
                // Until this is set, show requests are dropped, not queued.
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
    public void log(String s) {
        adManager.log(this, s);
    }

    @Override
    public boolean showInter() {
        log("showInter() state=" + mInterState);
        if (interId != null && initComplete) {
            // A load starts unless one is still running.
            if (mInterState != AdHelper.AdAdapterState.LOADING) {
                log("loadInter()");
                UnityAds.load(interId, this);
                mInterState = AdHelper.AdAdapterState.LOADING;
            }
        }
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
    public void onUnityAdsAdLoaded(String s) {
        // Both ids are checked separately, so if rewardId equals interId both branches run.
        if (s.equals(rewardId)) {
            log("reward: onAdLoaded() activeRewardAd=" + adManager.getActiveRewardAd());
            mRewardState = AdHelper.AdAdapterState.READY;
            // The ad is shown only if adManager still has a pending request when loading ends.
            if (adManager.getActiveRewardAd() != -1) {
                mRewardState = AdHelper.AdAdapterState.SHOWING;
                log("mReward showAd()");
                UnityAds.show(launcher, s, this);
            }
        }
        if (s.equals(interId)) {
            log("inter: onAdLoaded() activeInterAd=" + adManager.getActiveInterAd());
            mInterState = AdHelper.AdAdapterState.READY;
            if (adManager.getActiveInterAd() != -1) {
                mInterState = AdHelper.AdAdapterState.SHOWING;
                log("mInter showAd()");
                UnityAds.show(launcher, s, this);
            }
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
        log("onUnityAdsFailedToLoad: s=" + s);
        if (s.equals(rewardId)) {
            mRewardState = AdHelper.AdAdapterState.LOAD_FAILED;
        }
        if (s.equals(interId)) {
            mInterState = AdHelper.AdAdapterState.LOAD_FAILED;
        }
    }

    @Override
    public void onUnityAdsShowClick(String s) {
        log("onUnityAdsShowClick: s=" + s);
    }

    @Override
    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
        log("onUnityAdsShowComplete: s=" + s);
        // Skipped or other non-completed shows grant no reward.
        if (unityAdsShowCompletionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
            if (s.equals(rewardId)) {
                adManager.onGetReward();
            }
        }
    }

    @Override
    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
        log("onUnityAdsShowFailure: s=" + s);
        if (s.equals(rewardId)) {
            // The pending request is handed back to adManager before the state is recorded.
            adManager.showActiveRewardAd();
            mRewardState = AdHelper.AdAdapterState.SHOW_FAILED;
        }
        if (s.equals(interId)) {
            adManager.showActiveInterAd();
            mInterState = AdHelper.AdAdapterState.SHOW_FAILED;
        }

    }

    @Override
    public void onUnityAdsShowStart(String s) {
        log("onUnityAdsShowStart: s=" + s);
        // Shown events are reported when playback starts, not when it completes.
        if (s.equals(rewardId)) {
            adManager.onShownReward();
        }
        if (s.equals(interId)) {
            adManager.onShownInter();
        }

    }
}
