/*
 * Contract between the game and platform ad code. AdHelper shows rewarded, interstitial and
 * app-open ads, taking the user's age, volume and last ad time as settings. Results return through
 * AdListener callbacks. AdAdapter is the per-network side, with init, show calls that return a
 * boolean, and destroy. AdAdapterState lists the states an ad can be in.
 */
package com.garvovio.color.free.pixelart.Interface;

public interface AdHelper {
    enum AdAdapterState{LOADING, READY, SHOWING, NULL, EMPTY, SHOW_FAILED, LOAD_FAILED}

    void setListener(AdListener listener);

    int getAge();

    void setAge(int age);

    void setLastTimeAd(long lastTimeAd);

    void setVolume(float volume);

    void showRewardAd(int id);

    void showAppOpenAd(int actionId, long waitTime);

    void cancelShowReward();

    void showInterAd(int typeShow, long intervalSec);
    interface AdListener{
        void onFailedRewardAd(String message);
        void onGetReward(int id, String type, int need);
        void onShowRewardAd();

        void onCancelShowReward();

        void onStartLoadRewardAd();
        void onMessage(String message);
        void setTimeLabel(int seconds);
    }
    interface AdAdapter {
        void init(int age, boolean debug);

        boolean showInter();

        boolean showReward();

        boolean showAppOpen();

        void setVolume(float volume);

        void log(String message);

        void destroy();
    }
}
