package cyledex.net.synctuneswirelessnew.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

// Wrappers around notification and foreground service calls of newer API levels
public final class SyncServiceApi {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String notificationChannel) {
        return new Notification.Builder(context, notificationChannel);
    }
    /**
     * The int goes to stopForeground as flags; STOP_FOREGROUND_REMOVE also removes the
     * notification.
     */
    public static void stopForegroundCompat(SyncService service, int flags) {
        service.stopForeground(flags);
    }

    /**
     * This three-argument overload exists only from API 29. The caller invokes it only on API 34
     * and up.
     */
    public static void startForegroundCompat(SyncService service,int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
