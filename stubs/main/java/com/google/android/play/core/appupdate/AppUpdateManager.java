// Stands in for Play Core's AppUpdateManager: an update is offered only with -Dplaycore.update=true.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static final long UPDATE_BYTES = 4 << 20;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int installStatus = InstallStatus.UNKNOWN;

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        boolean offered = Boolean.getBoolean("playcore.update") && installStatus != InstallStatus.INSTALLED;
        return Tasks.forResult(new AppUpdateInfo(offered ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE, installStatus));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(options.appUpdateType)) return false;
        Log.i("AppUpdate", "downloading update, type " + options.appUpdateType + ", request " + requestCode);
        // half the bytes every half second, then done
        for (long done = UPDATE_BYTES / 2; done <= UPDATE_BYTES; done += UPDATE_BYTES / 2) {
            // Posts 2 MiB at 500 ms and 4 MiB at 1000 ms; nothing is actually downloaded.
            publish(InstallStatus.DOWNLOADING, done, done * 1000 / UPDATE_BYTES);
        }
        publish(InstallStatus.DOWNLOADED, UPDATE_BYTES, 1500);
        return true;
    }

    private void publish(int status, long bytes, long delayMillis) {
        main.postDelayed(() -> {
            installStatus = status;
            for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(new InstallState(status, bytes, UPDATE_BYTES));
            }
        }, delayMillis);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public void completeUpdate() {
        Log.i("AppUpdate", "update installed");
        // Only marks the update installed; Play Core installs it and restarts the app.
        installStatus = InstallStatus.INSTALLED;
    }
}
