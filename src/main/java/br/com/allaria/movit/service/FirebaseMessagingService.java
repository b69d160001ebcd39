/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is stored in preferences
 * as "regId" and announced by local broadcast. Each incoming message becomes a system notification
 * plus a separately played ringtone. Title and text come from the notification payload when
 * present, otherwise from the data map, where an antiTheft flag picks which sound preference is
 * read. When the app's own task is on top, the text is also broadcast locally as
 * "pushNotification". When the ringtone stops depends on the flag, the chosen sound and whether
 * the platform is newer than Android 11 (R).
 */
package br.com.allaria.movit.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.utils.Functions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * Android reads this as: wait 1000 ms, vibrate 0 ms, then pause 500 ms. The same array is used
     * by both the channel and the builder.
     */
    private final long[] VIBRATE_PATTERN = {1000, 0, 500};

    /**
     * Each createBuilderNotification call overwrites these two fields, so they hold only the most
     * recent message's intent.
     */
    PendingIntent pendingIntent = null;
    Intent intentMA = null;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored before the broadcast, so FirebaseTokenService.registerFirebaseId can
        // later read it under "regId" even if nobody receives the broadcast.
        Functions.setPreference("regId", token, getApplicationContext());
        Log.e(TAG, "TOKEN received");

        // broadcast the new registration token
        try {
            Intent registrationComplete = new Intent("registrationComplete");
            registrationComplete.putExtra("token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FROM: " + remoteMessage.getFrom());
        Log.d(TAG, "IS_IN_BACKGROUND: " + isInBackground());

        String channelId = getString(R.string.default_notification_channel_id);
        String title = "";
        String messageData = null;
        boolean antiTheft = false;
        Map<String, String> data = remoteMessage.getData();

        // A notification payload supplies title and body directly; in that case antiTheft stays
        // false.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            messageData = remoteMessage.getNotification().getBody();
        } else {
            messageData = "";
            // Reads title, message, timestamp and antiTheft in that order, and getString throws
            // when a key is absent. If "title" is missing, both title and text stay empty and the
            // message is dropped. If "timestamp" or "antiTheft" is missing, title and text are
            // already set, so the message goes on with antiTheft false. getBoolean also accepts
            // the strings "true" and "false" that a data map carries.
            try {
                JSONObject json = new JSONObject(data);
                String jsonTitle = json.getString("title");
                messageData = json.getString("message");
                title = jsonTitle;
                json.getString("timestamp");
                antiTheft = json.getBoolean("antiTheft");
            } catch (JSONException e) {
                Log.e(TAG, "Falha no parse de dados", e);
                // Only discard the message when title or text could not be read
                if (title.isEmpty() || messageData.isEmpty()) return;
            }
        }

        // A notification payload with a null body skips the in-app broadcast.
        if (!isInBackground() && messageData != null && !messageData.isEmpty()) {
            // app is in foreground, broadcast the push message
            try {
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", messageData);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Log.e(TAG, "title: " + title);
        Log.e(TAG, "message: " + messageData);
        Log.e(TAG, "channel id: " + channelId);

        // The flag picks which preference is read; a missing preference yields "default".
        String notificationSounds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString((antiTheft ? "notificationSoundsAntiTheft" : "notificationSounds"), "default");

        // Chooses between the two raw resource URIs. A value of "0" gives the anti-theft message
        // the first resource and any other message the second. Any other value gives the second
        // resource when it is "default" and the first otherwise, whatever the flag.
        Uri alarmSound = notificationSounds.equals("0") ? (antiTheft ? Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820546") : Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820548")) : (antiTheft ? (notificationSounds.equals("default") ? Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820548") : Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820546")) : (notificationSounds.equals("default") ? Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820548") : Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820546")));
        // The channel and the builder always get this URI, whatever the preference; only the
        // ringtone below follows the user's choice.
        Uri defaultSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820548");

        // Channels exist only from Android O on. Once a channel is created, Android keeps its
        // sound and importance, so later calls with other settings do not change them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId, defaultSound);
        }

        NotificationCompat.Builder notificationBuilder = createBuilderNotification(channelId, title, messageData, defaultSound);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The random id lies between 0 and 999, so notifications normally stack. Two messages that
        // draw the same id replace each other.
        notificationManager.notify(new Random().nextInt(1000), notificationBuilder.build());

        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
        // On platforms newer than R, an anti-theft message with the "default" preference stops the
        // ringtone instead of playing it. Every other case starts playback.
        if (notificationSounds.equals("default") && antiTheft && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            ringtone.stop();
        } else {
            ringtone.play();
        }

        // Newer than R: a plain message without "sirene" is stopped right after it starts.
        // Anti-theft or "sirene" plays for 5 seconds, and "sirene" loops until then. Older
        // platforms stop only anti-theft or "sirene" sounds after 5 seconds and let the others
        // play to their end.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!antiTheft && !notificationSounds.equals("sirene")) {
                ringtone.stop();
            } else {
                if (notificationSounds.equals("sirene")) {
                    ringtone.setLooping(true);
                }
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ringtone.stop();
                    }
                }, 5000);
            }
        } else {
            if (antiTheft || notificationSounds.equals("sirene")) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ringtone.stop();
                    }
                }, 5000);
            }
        }
    }

    /**
     * "silent" plays nothing. "default", or a name with no matching raw resource, plays the system
     * default notification sound. Any other name plays the raw resource with that name. Playback
     * errors are only printed.
     */
    private void playNotificationSound(boolean antiTheft) {
        Uri alarmSound = null;
        String notificationSounds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString((antiTheft ? "notificationSoundsAntiTheft" : "notificationSounds"), "default");
        boolean soundExists = soundExists(notificationSounds);
        if (!notificationSounds.equals("silent")) {
            if (notificationSounds.equals("default") || !soundExists) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + notificationSounds);
            }
        }
        if (alarmSound != null) {
            try {
                RingtoneManager.getRingtone(getApplicationContext(), alarmSound).play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The channel is built with default importance and then raised to high before registration,
     * with vibration and a grey light enabled.
     */
    private void createNotificationChannel(String channelId, Uri alarmSound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            CharSequence name = getString(R.string.channel_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(alarmSound, audioAttributes);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mChannel.setVibrationPattern(VIBRATE_PATTERN);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.GRAY);
            mChannel.enableLights(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * A tap opens MainActivity in a fresh task with the message as an extra. Every notification
     * uses request code 0 with FLAG_UPDATE_CURRENT, so they share one PendingIntent whose extra is
     * replaced by the newest message.
     */
    private NotificationCompat.Builder createBuilderNotification(String channelId, String title, String message, Uri alarmSound) {
        intentMA = new Intent(getApplicationContext(), MainActivity.class);
        intentMA.putExtra("message", message);
        intentMA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, intentMA, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.vicon_1)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(alarmSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setVibrate(VIBRATE_PATTERN)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
    }

    /**
     * Drops everything from the first dot on, so "alarm.mp3" is looked up as "alarm".
     * getIdentifier returns 0 when no raw resource has that name.
     */
    private boolean soundExists(String soundName) {
        if (soundName.contains(".")) {
            String[] separated = soundName.split("[.]");
            soundName = separated[0];
        }
        return getResources().getIdentifier(soundName, "raw", getPackageName()) != 0;
    }

    /**
     * Compares the package of the top running task with the app's own package. A missing
     * ActivityManager, an empty task list or any other exception counts as background, which
     * suppresses the in-app broadcast.
     */
    private boolean isInBackground() {
        boolean isInBackground = false;

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {

            try {
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
                String packageName = tasks.get(0).topActivity.getPackageName();
                isInBackground = !packageName.equals(getApplicationContext().getPackageName());
            } catch (Exception e) {
                Log.e("isInBackground", e.getMessage(), e);
                isInBackground = true;
            }
        } else {
            isInBackground = true;
        }

        return isInBackground;
    }
}
