package com.garvovio.color.free.pixelart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.ScreenUtils;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for a 540x1170 px portrait phone running the app: AndroidLauncher under Robolectric, frames drawn by Mesa
 * (GdxGl), input through activity.dispatchTouchEvent/dispatchKeyEvent. As a test it plays a script:
 * {@code mvn -q test -Dtest=Device -Ddevice.script=FILE -Ddevice.out=DIR}. Steps, one a line (# comments):
 * wait S | tap X Y | press X Y S | drag X1 Y1 X2 Y2 | key NAME[+NAME] | type TEXT | shot NAME | pick FILE | cancel |
 * allow | deny | signin | pause | resume. Coordinates are screen pixels from the top left. After each step it prints
 * what the app started or showed outside its window; at the end its local files and preferences. With
 * {@code -Ddevice.data=DIR} the app's data (files, shared_prefs) is copied in from DIR at the start and back at the end,
 * as a phone keeps it between launches; without it each run is a fresh install.
 */
@RunWith(GdxRobolectricRunner.class)
public class Device {
    public static final String SCREEN = "w540dp-h1170dp-port-mdpi";
    private static final String[] DATA = {"files", "shared_prefs"};
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"; // reported as a permission request
    public int w, h;
    private ActivityController<AndroidLauncher> controller;
    private AndroidLauncher activity;
    private AndroidGraphics graphics;
    private final List<String> uncaught = new CopyOnWriteArrayList<>();
    private final File out = new File(System.getProperty("device.out", "target/device"));
    private long lastFrame, downTime;
    private int toasts, sounds;
    private Object permission, sender, shownPermission, shownSender;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("device.script");
        if (script == null) throw new IllegalArgumentException("usage: mvn test -Dtest=Device -Ddevice.script=FILE [-Ddevice.out=DIR]");
        Device d = start();
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (d.activity.isFinishing()) break;
            System.out.println("> " + line);
            d.step(line);
        }
        d.end();
    }

    /** Launches the app on the screen above and draws its first frame. */
    public static Device start() {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.setQualifiers(SCREEN);
        // AndroidDrive talks to the Drive stand-in (files under -Ddrive.dir, else a new temporary folder).
        if (System.getProperty("drive.root") == null) System.setProperty("drive.root", DriveServer.start(System.getProperty("drive.dir")).root());
        Device d = new Device();
        String data = System.getProperty("device.data");
        if (data != null) copyData(Paths.get(data), RuntimeEnvironment.getApplication().getDataDir().toPath());
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            d.uncaught.add(t.getName() + ": " + e);
            System.out.println("!!! uncaught exception on thread " + t.getName());
            e.printStackTrace(System.out);
        });
        d.controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        d.activity = d.controller.get();
        d.graphics = (AndroidGraphics) d.activity.getGraphics();
        d.w = d.graphics.getView().getWidth();
        d.h = d.graphics.getView().getHeight();
        System.out.println("[device] screen " + d.w + "x" + d.h);
        GdxGl.surfaceReady(d.graphics, d.w, d.h);
        d.frame();
        d.report();
        return d;
    }

    public AndroidLauncher activity() { return activity; }

    public MainClass game() { return (MainClass) activity.getApplicationListener(); }

    /** One frame (at most 60 a second): Android main-looper work due by now, then the GL thread's frame. */
    public void frame() {
        long now = System.nanoTime(), wait = 16_000_000 - (now - lastFrame);
        if (lastFrame != 0 && wait > 0) { sleepNanos(wait); now = System.nanoTime(); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(lastFrame == 0 ? 0 : now - lastFrame));
        lastFrame = now;
        try {
            GdxGl.frame(graphics);
        } catch (RuntimeException | Error e) {
            System.out.println("!!! the render thread threw");
            e.printStackTrace(System.out);
            throw e;
        }
        if (!uncaught.isEmpty()) throw new AssertionError("uncaught exception: " + uncaught);
    }

    public void frames(int n) { for (int i = 0; i < n && !activity.isFinishing(); i++) frame(); }

    /** Frames for s seconds of real time. */
    public void seconds(double s) {
        long end = System.nanoTime() + (long) (s * 1e9);
        do frame(); while (System.nanoTime() < end && !activity.isFinishing());
    }

    /** Runs one script step and prints what it started outside the app's window. */
    public void step(String line) throws Exception {
        String[] a = line.trim().split("\\s+", 2);
        String rest = a.length > 1 ? a[1].trim() : "";
        float[] n = numbers(rest);
        ShadowActivity sa = shadowOf(activity);
        switch (a[0]) {
            case "wait": seconds(n[0]); break;
            case "tap": touch(MotionEvent.ACTION_DOWN, n[0], n[1]); frame(); touch(MotionEvent.ACTION_UP, n[0], n[1]); frame(); break;
            case "press": touch(MotionEvent.ACTION_DOWN, n[0], n[1]); seconds(n[2]); touch(MotionEvent.ACTION_UP, n[0], n[1]); frame(); break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, n[0], n[1]); frame();
                for (int i = 1; i <= 8; i++) { touch(MotionEvent.ACTION_MOVE, n[0] + (n[2] - n[0]) * i / 8, n[1] + (n[3] - n[1]) * i / 8); frame(); }
                touch(MotionEvent.ACTION_UP, n[2], n[3]); frame(); break;
            case "key": { // key NAME, or HELD+NAME: HELD stays down while NAME is pressed
                String[] k = rest.toUpperCase().split("\\+");
                long t = SystemClock.uptimeMillis();
                for (String name : k) { activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.class.getField("KEYCODE_" + name).getInt(null), 0)); frame(); }
                for (int i = k.length - 1; i >= 0; i--) { activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.class.getField("KEYCODE_" + k[i]).getInt(null), 0)); frame(); }
                break;
            }
            case "type": // one ACTION_MULTIPLE event: libGDX's AndroidInput turns it into keyDown/keyTyped/keyUp per character
                activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), rest, KeyCharacterMap.VIRTUAL_KEYBOARD, 0)); frame(); break;
            case "shot": shot(rest); break;
            case "pick": case "cancel": {
                ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult(); // newest first
                while (r != null && PERMISSIONS.equals(r.intent.getAction())) r = sa.getNextStartedActivityForResult();
                ShadowActivity.IntentSenderRequest s = sa.getLastIntentSenderRequest();
                if (r == null && a[0].equals("cancel") && s != null && s != sender) { // closes the sign-in screen
                    sender = s;
                    sa.callOnActivityResult(s.requestCode, Activity.RESULT_CANCELED, null);
                    frame(); break;
                }
                if (r == null) throw new IllegalStateException(a[0] + ": the app started no activity for a result");
                sa.receiveResult(r.intent, a[0].equals("pick") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    a[0].equals("pick") ? new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())) : null);
                frame(); break;
            }
            case "allow": case "deny": {
                ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
                if (p == null || p == permission) throw new IllegalStateException(a[0] + ": no pending permission request");
                permission = p;
                boolean ok = a[0].equals("allow");
                if (ok) shadowOf(activity.getApplication()).grantPermissions(p.requestedPermissions);
                int[] results = new int[p.requestedPermissions.length];
                Arrays.fill(results, ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // delivered as the system does, which also ends the activity's pending request (else the next one is refused)
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, p.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
                frame(); break;
            }
            case "signin": {
                ShadowActivity.IntentSenderRequest s = sa.getLastIntentSenderRequest();
                if (s == null || s == sender) throw new IllegalStateException("signin: the app started no sign-in screen");
                sender = s;
                sa.callOnActivityResult(s.requestCode, Activity.RESULT_OK, new Intent());
                frame(); break;
            }
            case "pause": GdxGl.lifecycle(graphics, () -> controller.pause().stop()); break;
            case "resume": controller.restart().resume(); frame(); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        report();
    }

    /** The screen as top-down RGBA bytes. */
    public byte[] pixels() { return ScreenUtils.getFrameBufferPixels(0, 0, w, h, true); }

    /** Writes the screen to DIR/NAME.png (DIR from -Ddevice.out, default target/device). */
    public File shot(String name) throws Exception {
        byte[] p = pixels();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // the phone's surface is opaque
        for (int i = 0; i < w * h; i++)
            img.setRGB(i % w, i / w, (p[4 * i] & 255) << 16 | (p[4 * i + 1] & 255) << 8 | p[4 * i + 2] & 255);
        out.mkdirs();
        File f = new File(out, name + ".png");
        ImageIO.write(img, "png", f);
        System.out.println("  shot: " + f);
        return f;
    }

    /** Uncaught exceptions on any thread and error logs (with their exceptions) so far. */
    public List<String> errors() {
        List<String> e = new ArrayList<>(uncaught);
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            if (l.throwable != null || l.type >= android.util.Log.ERROR) e.add(l.tag + ": " + l.msg + (l.throwable != null ? ": " + l.throwable : ""));
        return e;
    }

    /** Closes the app if it finished itself, then prints its local files and preferences. */
    public void end() throws Exception {
        if (activity.isFinishing()) {
            System.out.println("[device] the app finished itself");
            GdxGl.lifecycle(graphics, () -> controller.pause().stop().destroy());
        }
        Path files = activity.getFilesDir().toPath();
        System.out.println("[device] local files:");
        try (Stream<Path> s = Files.walk(files)) {
            s.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + files.relativize(f) + " " + f.toFile().length()));
        }
        for (String name : new String[] {"GarvoVioPref", "Data", activity.getLocalClassName()})
            System.out.println("[device] preferences " + name + ": " + new TreeMap<>(activity.getSharedPreferences(name, 0).getAll()));
        String data = System.getProperty("device.data");
        if (data != null) {
            QueuedWork.waitToFinish(); // preferences saved with apply() are on disk
            copyData(activity.getDataDir().toPath(), Files.createDirectories(Paths.get(data)));
            System.out.println("[device] app data kept in " + data);
        }
        if (!uncaught.isEmpty()) throw new AssertionError("uncaught exception: " + uncaught);
    }

    /** Replaces each of the DATA folders in to with the one in from, where from has it, file times kept. */
    private static void copyData(Path from, Path to) {
        try {
            for (String dir : DATA) {
                Path src = from.resolve(dir), dst = to.resolve(dir);
                if (!Files.isDirectory(src)) continue;
                if (Files.exists(dst)) try (Stream<Path> old = Files.walk(dst)) {
                    old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                try (Stream<Path> s = Files.walk(src)) {
                    for (Path p : (Iterable<Path>) s::iterator)
                        Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void report() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) started.add(0, i); // newest first
        for (Intent i : started) if (!PERMISSIONS.equals(i.getAction())) System.out.println("  started activity: " + describe(i));
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        List<Integer> played = ((DeviceSounds) Shadow.extract(ReflectionHelpers.getField(activity.getAudio(), "soundPool"))).played;
        for (; sounds < played.size(); sounds++)
            for (String name : game().manager.getAssetNames())
                if (game().manager.get(name) instanceof Sound && ReflectionHelpers.getField(game().manager.get(name), "soundId").equals(played.get(sounds)))
                    System.out.println("  sound: " + name);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
        if (p != null && p != shownPermission) System.out.println("  permission request " + p.requestCode + ": " + Arrays.toString(p.requestedPermissions));
        ShadowActivity.IntentSenderRequest s = sa.getLastIntentSenderRequest();
        if (s != null && s != shownSender) System.out.println("  sign-in screen (intent sender) for request " + s.requestCode);
        shownPermission = p;
        shownSender = s;
    }

    static String describe(Intent i) {
        StringBuilder b = new StringBuilder("{");
        if (i.getAction() != null) b.append("action=").append(i.getAction());
        if (i.getType() != null) b.append(" type=").append(i.getType());
        if (i.getData() != null) b.append(" data=").append(i.getData());
        if (i.getComponent() != null) b.append(" component=").append(i.getComponent().flattenToShortString());
        if (i.getFlags() != 0) b.append(" flags=0x").append(Integer.toHexString(i.getFlags()));
        Bundle e = i.getExtras();
        if (e != null) for (String k : new TreeSet<>(e.keySet())) {
            Object v = e.get(k);
            b.append(' ').append(k).append('=').append(v instanceof Intent ? describe((Intent) v)
                : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
        }
        return b.append('}').toString();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = t;
        MotionEvent e = MotionEvent.obtain(downTime, t, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    private static float[] numbers(String s) {
        try {
            String[] p = s.isEmpty() ? new String[0] : s.split("\\s+");
            float[] f = new float[p.length];
            for (int i = 0; i < p.length; i++) f[i] = Float.parseFloat(p[i]);
            return f;
        } catch (NumberFormatException e) { return new float[0]; }
    }

    private static void sleepNanos(long ns) {
        try { Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000)); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }
}
