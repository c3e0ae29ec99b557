/*
 * Routes interstitial, rewarded and app-open ad requests to the adapters, trying them in the order
 * they were added until one shows. A request is kept as a pending id in activeInterAd or
 * activeRewardAd. ask walks the adapters while that id is set, and the adapters call back
 * onShownInter, onShownReward and onGetReward, which clear it and notify the listener. Timers on a
 * main-looper handler bound the wait: an interstitial request is dropped silently after
 * WAIT_SECONDS, and a reward request counts down once a second and fails at zero.
 */
package com.garvovio.color.free.pixelart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.garvovio.color.free.pixelart.Interface.AdHelper;

import java.util.ArrayList;

/**
 * Asks the ad adapters in turn. Requests stay pending (not -1) until an adapter reports a shown ad,
 * so a later load callback can still show them. Adapter state lives on the UI thread; listener
 * calls go to the render thread.
 */
public class AdManager implements AdHelper {
    /**
     * Seconds a request may stay pending, for both the interstitial expiry and the reward
     * countdown.
     */
    private static final int WAIT_SECONDS = 20;
    private final AndroidLauncher launcher;
    private final ArrayList<AdAdapter> adapters = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private int age;
    /**
     * Read in showInterAd on the caller's thread before the hop to the UI thread, so volatile
     * makes writes from onShownInter or setLastTimeAd visible there.
     */
    private volatile long lastTimeAd;
    /**
     * -1 means no pending request. shownRewardId keeps the id of the last reward ad that showed,
     * so onGetReward can report it after activeRewardAd is cleared.
     */
    private int activeInterAd = -1, activeRewardAd = -1, shownRewardId = -1, secondsLeft;
    /**
     * Indexed by kind. next is the adapter ask tries next, and asking marks a walk in progress so
     * that a nested call resumes it.
     */
    private final int[] next = new int[2];
    private final boolean[] asking = new boolean[2];

    private final Runnable dropInter = () -> activeInterAd = -1;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // From 20, runs 1 to 19 post labels 19 down to 1 and reschedule. Run 20 reaches 0,
            // clears the request and reports a timeout, 20 seconds after showRewardAd.
            if (--secondsLeft > 0) {
                final int s = secondsLeft;
                post(() -> listener.setTimeLabel(s));
                handler.postDelayed(this, 1000);
            } else {
                activeRewardAd = -1;
                post(() -> listener.onFailedRewardAd("timeout"));
            }
        }
    };

    public AdManager(AndroidLauncher launcher, int age) {
        this.launcher = launcher;
        this.age = age;
    }

    public void addAdAdapter(AdAdapter adapter) {
        adapters.add(adapter);
    }

    public void init() {
        // Only adapters added so far are initialised.
        for (AdAdapter a : adapters) a.init(age, AndroidLauncher.debug);
    }

    public void destroy() {
        // Drops any pending countdown or interstitial expiry so that neither fires after the
        // adapters are torn down.
        handler.removeCallbacksAndMessages(null);
        for (AdAdapter a : adapters) a.destroy();
    }

    public int getActiveInterAd() {
        return activeInterAd;
    }

    public int getActiveRewardAd() {
        return activeRewardAd;
    }

    public void showActiveInterAd() {
        ask(0);
    }

    public void showActiveRewardAd() {
        ask(1);
    }

    // kind 0 = inter, 1 = reward. A call made while asking (an adapter's failed show) goes on
    // after the adapter that failed; any other call starts again from the first adapter.
    private void ask(int kind) {
        boolean outer = !asking[kind];
        if (outer) next[kind] = 0;
        asking[kind] = true;
        // Stops once the request is cleared, by an onShown callback or a timeout, or once the
        // adapters run out. In that last case the request stays pending for a later showActive
        // call.
        while ((kind == 0 ? activeInterAd : activeRewardAd) != -1 && next[kind] < adapters.size()) {
            AdAdapter a = adapters.get(next[kind]++);
            if (kind == 0 ? a.showInter() : a.showReward()) break;
        }
        // Only the outer call clears the flag, so a later failing adapter in the same walk still
        // resumes it and does not restart from adapter 0.
        if (outer) asking[kind] = false;
    }

    public void onShownInter() {
        activeInterAd = -1;
        lastTimeAd = System.currentTimeMillis();
        handler.removeCallbacks(dropInter);
    }

    public void onShownReward() {
        // Saved before the clear so that the reward callback, which may come later, still reports
        // which request it was for.
        shownRewardId = activeRewardAd;
        activeRewardAd = -1;
        // Stops the countdown so that a shown ad is not also reported as a timeout.
        handler.removeCallbacks(tick);
        post(() -> listener.onShowRewardAd());
    }

    public void onGetReward() {
        final int id = shownRewardId;
        post(() -> listener.onGetReward(id, "reward", 0));
    }

    public void log(AdAdapter adapter, String msg) {
        if (AndroidLauncher.log) Log.d("GDX_AD", adapter.getClass().getSimpleName() + ": " + msg);
    }

    private void post(Runnable r) {
        Gdx.app.postRunnable(r);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public void setLastTimeAd(long lastTimeAd) {
        this.lastTimeAd = lastTimeAd;
    }

    @Override
    public void setVolume(float volume) {
        launcher.runOnUiThread(() -> {
            for (AdAdapter a : adapters) a.setVolume(volume);
        });
    }

    @Override
    public void showRewardAd(int id) {
        launcher.runOnUiThread(() -> {
            activeRewardAd = id;
            secondsLeft = WAIT_SECONDS;
            // Removing first keeps a repeated request to one countdown; two posted ticks would
            // take two seconds off per second.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000);
            post(() -> listener.onStartLoadRewardAd());
            ask(1);
        });
    }

    @Override
    public void showAppOpenAd(int actionId, long waitTime) {
        launcher.runOnUiThread(() -> {
            // The first adapter whose showAppOpen returns true ends the search. App-open requests
            // are never kept pending.
            for (AdAdapter a : adapters) if (a.showAppOpen()) break;
        });
    }

    @Override
    public void cancelShowReward() {
        launcher.runOnUiThread(() -> {
            // Once the ad has shown or the countdown has run out, there is nothing to cancel and
            // no cancel event is posted.
            if (activeRewardAd == -1) return;
            activeRewardAd = -1;
            handler.removeCallbacks(tick);
            post(() -> listener.onCancelShowReward());
        });
    }

    // intervalSec: minimum time since the last interstitial.
    @Override
    public void showInterAd(int typeShow, long intervalSec) {
        // With intervalSec 180 and the last ad 100 s ago, 100000 < 180000 and the call is ignored;
        // at 180 s or more it proceeds.
        if (System.currentTimeMillis() - lastTimeAd < intervalSec * 1000) return;
        launcher.runOnUiThread(() -> {
            activeInterAd = typeShow;
            handler.removeCallbacks(dropInter);
            // Reposting restarts the 20 s window when the request is repeated.
            handler.postDelayed(dropInter, WAIT_SECONDS * 1000L);
            ask(0);
        });
    }
}
