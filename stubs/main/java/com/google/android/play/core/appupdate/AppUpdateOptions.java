// Stands in for Play Core's AppUpdateOptions and its builder.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions newBuilder(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }

    public AppUpdateOptions build() {
        return this;
    }
}
