/*
 * Static one-line wrappers that forward to platform calls added in newer API levels: notification
 * channels, foreground-service start and stop, and runtime permission requests. Callers keep the
 * version checks themselves, as MainActivity does before startForegroundService and
 * requestPermissions.
 */
package com.sytavik.sytavik_watchdog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

public final class ApiCompat {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, @NotificationManager.Importance int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent startIntent) {
        return mainActivity.startForegroundService(startIntent);

    }
    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Uses the int-flag form of stopForeground, not the boolean form.
     */
    public static void stopForeground(Service_WatchDog service_watchDog, int state) {
        service_watchDog.stopForeground(state);
    }
}
