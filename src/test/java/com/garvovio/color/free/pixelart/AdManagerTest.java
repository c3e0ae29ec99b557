/*
 * Checks AdManager's request handling under Robolectric, where its main-looper Handler runs and
 * idleFor advances the clock. Fake adapters record each show attempt in events and can report a
 * shown ad or a failed show synchronously. The listener appends its callbacks to the same list, so
 * each test asserts the exact order of attempts and callbacks.
 */
package com.garvovio.color.free.pixelart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.garvovio.color.free.pixelart.Interface.AdHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final List<String> events = new ArrayList<>();
    private AdManager manager;

    /** Records its calls; shows an ad only when {@code shows}, else fails the show at once when {@code fails}. */
    private class FakeAdapter implements AdHelper.AdAdapter {
        final boolean shows, fails;
        final String name;

        FakeAdapter(String name, boolean shows, boolean fails) {
            this.name = name;
            this.shows = shows;
            this.fails = fails;
        }

        public boolean showInter() {
            events.add(name + ".inter");
            // Reports the shown ad inside the show call, so the request is already cleared when
            // showInter returns.
            if (shows) manager.onShownInter();
            return shows;
        }

        public boolean showReward() {
            events.add(name + ".reward");
            // A failed show re-enters showActiveRewardAd while ask is still walking, so the walk
            // resumes with the adapter after this one.
            if (fails) manager.showActiveRewardAd();
            if (shows) manager.onShownReward();
            return shows;
        }

        public void init(int age, boolean debug) {}
        public boolean showAppOpen() { return false; }
        public void setVolume(float volume) {}
        public void log(String message) {}
        public void destroy() {}
    }

    @Before
    public void setUp() {
        // Posted runnables run at once, so listener events land in events during the call that
        // posts them.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[]{Application.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("postRunnable")) ((Runnable) args[0]).run();
                    return null;
                });
        // The test runs on the main thread, so the activity's runOnUiThread runs AdManager's
        // blocks immediately.
        manager = new AdManager(Robolectric.buildActivity(AndroidLauncher.class).get(), 20);
        manager.setListener(new AdHelper.AdListener() {
            public void onFailedRewardAd(String message) { events.add("failed"); }
            public void onGetReward(int id, String type, int need) { events.add("reward " + id); }
            public void onShowRewardAd() { events.add("shown"); }
            public void onCancelShowReward() { events.add("cancel"); }
            public void onStartLoadRewardAd() {}
            public void onMessage(String message) {}
            public void setTimeLabel(int seconds) { events.add("time " + seconds); }
        });
    }

    private void use(FakeAdapter... adapters) {
        for (FakeAdapter a : adapters) manager.addAdAdapter(a);
        events.clear();
    }

    @Test
    public void interstitialOnlyAfterTheInterval() {
        use(new FakeAdapter("a", true, false));
        // 100 s ago is within the 180 s interval, so the first call is ignored. The second passes,
        // and its shown ad resets lastTimeAd, which blocks the third.
        manager.setLastTimeAd(System.currentTimeMillis() - 100_000);
        manager.showInterAd(0, 180);
        manager.setLastTimeAd(System.currentTimeMillis() - 180_000);
        manager.showInterAd(0, 180);
        manager.showInterAd(0, 180);
        assertEquals(List.of("a.inter"), events);
    }

    @Test
    public void rewardGoesToNextAdapterAfterAFailedShowAndSurvivesTheCancelThatFollows() {
        use(new FakeAdapter("a", false, true), new FakeAdapter("b", true, false));
        manager.showRewardAd(3);
        // b's show already cleared the request inside the nested call, so the cancel posts nothing
        // and onGetReward reports id 3.
        manager.cancelShowReward();
        manager.onGetReward();
        assertEquals(List.of("a.reward", "b.reward", "shown", "reward 3"), events);
    }

    @Test
    public void cancelBeforeShowDropsTheReward() {
        use(new FakeAdapter("a", false, false));
        manager.showRewardAd(0);
        // The ticks at 1 s and 2 s post labels 19 and 18. The cancel removes the third tick, so
        // the 30 s idle adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        manager.cancelShowReward();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(-1, manager.getActiveRewardAd());
        assertEquals(List.of("a.reward", "time 19", "time 18", "cancel"), events);
    }

    @Test
    public void rewardCountdownEndsInFailure() {
        use(new FakeAdapter("a", false, false));
        manager.showRewardAd(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(-1, manager.getActiveRewardAd());
        assertEquals("failed", events.get(events.size() - 1));
        // One attempt, 19 time labels (19 down to 1) and the failure on the 20th tick make 21
        // events.
        assertEquals(21, events.size());
    }
}
