// Stands in for the Appodeal ads SDK: no network and no ad UI; an ad is ready once its type is initialized.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.utils.Log;

public final class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int REWARDED_VIDEO = 2;
    public static boolean testing;
    public static boolean childDirectedTreatment;
    public static boolean videosMutedIfCallsMuted;
    public static Log.LogLevel logLevel = Log.LogLevel.none;
    private static int initialized;
    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedCallbacks;

    private Appodeal() {
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public static void setTesting(boolean testing) {
        Appodeal.testing = testing;
    }

    public static void setLogLevel(Log.LogLevel logLevel) {
        Appodeal.logLevel = logLevel;
    }

    public static void setChildDirectedTreatment(boolean childDirected) {
        childDirectedTreatment = childDirected;
    }

    public static void initialize(Activity activity, String appKey, int adTypes, ApdInitializationCallback callback) {
        post(() -> {
            // Initialization always succeeds after one main-thread post, with no network call or
            // app key check.
            initialized |= adTypes;
            callback.onInitializationFinished(null);
            if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) interstitialCallbacks.onInterstitialLoaded(false);
            if ((adTypes & REWARDED_VIDEO) != 0 && rewardedCallbacks != null) rewardedCallbacks.onRewardedVideoLoaded(false);
        });
    }

    public static boolean isInitialized(int adTypes) {
        return (initialized & adTypes) == adTypes;
    }

    public static boolean isAutoCacheEnabled(int adTypes) {
        // Ignores the types and always reports auto-caching on.
        return true;
    }

    public static boolean isLoaded(int adTypes) {
        return isInitialized(adTypes);
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedCallbacks = callbacks;
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!isLoaded(adTypes)) return false;
        android.util.Log.i("Appodeal", "showing ad type " + adTypes);
        // Callbacks run back to back at once, shown then closed, with no ad on screen.
        post(() -> {
            if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialShown();
                interstitialCallbacks.onInterstitialClosed();
            }
            if ((adTypes & REWARDED_VIDEO) != 0 && rewardedCallbacks != null) {
                rewardedCallbacks.onRewardedVideoShown();
                // The reward is fixed at 1 "reward", whatever the placement sets.
                rewardedCallbacks.onRewardedVideoFinished(1, "reward");
                rewardedCallbacks.onRewardedVideoClosed(true);
            }
        });
        return true;
    }

    public static void muteVideosIfCallsMuted(boolean mute) {
        android.util.Log.i("Appodeal", "videos muted if calls muted: " + mute);
        videosMutedIfCallsMuted = mute;
    }
}
