package br.com.allaria.movit.drawable;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Helpers for the notifications the app posts.
 */
public class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Removes every notification this app has shown from the notification area.
     */
    public static void clearNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }
}
