/*
 * Tests how pushes delivered to the app's FirebaseMessagingService become notifications, toasts
 * and sounds. receive builds a RemoteMessage from key and value pairs, hands it to a newly created
 * service and idles the looper, while a media info provider records each sound source the media
 * player shadow is given. The tests then read the notification manager's shadow, the recorded
 * sources and the toasts; one of them also starts MainActivity with the intent saved in the
 * notification, as a tap would.
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.service.FirebaseMessagingService;

public class PushMessageTest extends MainScreenTestBase {

    /**
     * Raw resource URIs of the two notification sounds; the tests assert that these ids resolve to
     * the entries sirene and notificacao, so a renumbered resource fails there.
     */
    private static final String SIRENE = "android.resource://br.com.allaria.movit/2131820546";
    private static final String NOTIFICACAO = "android.resource://br.com.allaria.movit/2131820548";

    /**
     * Every data source handed to a MediaPlayer during this test, filled by the provider that
     * receive installs.
     */
    private final List<DataSource> played = new ArrayList<>();

    private void receive(String... keysAndValues) {
        // The provider is set on each receive so it records into this instance's list; it returns
        // default media info for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        Bundle data = new Bundle();
        // Arguments alternate key and value; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Robolectric builds and creates the service, but the message is passed to
        // onMessageReceived directly.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean played(String uri) {
        // The expected URI goes through DataSource.toDataSource with the same context, the form
        // the provider recorded, so equal URIs compare equal.
        return played.contains(DataSource.toDataSource(context(), Uri.parse(uri)));
    }

    @Test
    public void pushShowsNotificationAndToastAndItsTapOpensTheVehicle() {
        mainScreen("MOVIT", "joao", "1234");
        // The system's task list while the app is in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context(), MainActivity.class);
        // With MainActivity as the top task the push also shows a toast;
        // backgroundPushPlaysTheChosenSoundWithoutToast sets no task and expects none.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        receive("title", "Alerta", "message", "ABC1D23 ignição ligada", "timestamp", "2026-12-11 16:00:00", "antiTheft", "false");
        assertEquals("Novo evento: ABC1D23 ignição ligada", ShadowToast.getTextOfLatestToast());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Alerta", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ABC1D23 ignição ligada", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // With no sound chosen in settings, the channel the notification uses carries the
        // notificacao sound, and that same sound is played.
        assertEquals(NOTIFICACAO, manager.getNotificationChannel(notification.getChannelId()).getSound().toString());
        assertEquals(context().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("notificacao", context().getResources().getResourceEntryName(2131820548));
        assertTrue(played(NOTIFICACAO));

        // Reads the intent held by the notification's PendingIntent and launches MainActivity with
        // it; the opened screen clears the notification and filters by the plate in the message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity opened = launch(MainActivity.class, tap);
        assertEquals(0, notifications().size());
        TextView filter = opened.findViewById(R.id.chip_search_filter).findViewById(R.id.text);
        assertTrue(filter.getText().toString().contains("ABC1D23"));
    }

    @Test
    public void backgroundPushPlaysTheChosenSoundWithoutToast() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        tapDrawer(main, "Configurações");
        clickPreference(main, "notificationSounds");
        // Entry 2 is the third sound in the notificationSounds list, the one the next push must
        // play, checked against SIRENE.
        pickInList(2);

        receive("title", "Alerta", "message", "ABC1D23 ignição ligada", "timestamp", "2026-12-11 16:00:00", "antiTheft", "false");
        assertEquals(1, notifications().size());
        assertTrue(played(SIRENE));
        assertEquals("sirene", context().getResources().getResourceEntryName(2131820546));
        // No top task was set here, so the push shows no toast.
        assertFalse(ShadowToast.showedToast("Novo evento: ABC1D23 ignição ligada"));
    }

    @Test
    public void notificationPayloadIsShownAndDataWithoutTextIsDropped() {
        mainScreen("MOVIT", "joao", "1234");
        // A message in the gcm.n keys shows its title; the next message has a title and timestamp
        // but no message text.
        receive("gcm.n.e", "1", "gcm.n.title", "Cerca", "gcm.n.body", "ABC1D23 saiu da cerca");
        receive("title", "Alerta", "timestamp", "2026-12-11 16:00:00");
        // One notification in all: the second message added none.
        assertEquals(1, notifications().size());
        assertEquals("Cerca", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
