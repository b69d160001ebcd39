package br.com.allaria.movit.main;

import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.service.FirebaseMessagingService;

public class PushTokenTest extends MainScreenTestBase {

    private String joaoTokens() {
        return backend.data().get("users").get(0).get("pushTokens").toString();
    }

    @Test
    public void pushSwitchRegistersTheTokenAndLogoutRemovesIt() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("device-token-1");
        tapDrawer(main, "Configurações");

        clickPreference(main, "pushNotif");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pushNotif", true));
        // The removal's reply, before the switch goes on again.
        waitUntil(() -> ShadowLog.getLogsForTag("FirebaseTokenService").size() == 1);
        clickPreference(main, "pushNotif");
        waitUntil(() -> joaoTokens().equals("[\"device-token-1\"]"));

        clickPreference(main, "exit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> joaoTokens().equals("[]"));
    }
}
