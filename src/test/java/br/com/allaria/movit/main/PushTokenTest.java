/*
 * Checks that the device's push token, saved under regId in the app's preferences, is stored for
 * the signed-in user on the backend and removed when push is switched off, on logout, and when the
 * app starts with push off. The helper reads the first user's pushTokens array as JSON text, so an
 * empty list reads as [].
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.allaria.movit.activity.MainActivity;

public class PushTokenTest extends MainScreenTestBase {

    private String joaoTokens() {
        return backend.data().get("users").get(0).get("pushTokens").toString();
    }

    @Test
    public void startRegistersTheDeviceTokenThatTheSwitchAndLogoutRemove() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        // The token is saved only after a while, so the expected array is built once regId is set.
        waitUntil(() -> !prefs().getString("regId", "").isEmpty());
        // JSON text of a one-element array: a token abc gives ["abc"].
        String registered = "[\"" + prefs().getString("regId", "") + "\"]";
        waitUntil(() -> joaoTokens().equals(registered));
        tapDrawer(main, "Configurações");

        // The first click turns the pushNotif switch off and the second turns it back on, each
        // change reaching the backend.
        clickPreference(main, "pushNotif");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pushNotif", true));
        waitUntil(() -> joaoTokens().equals("[]"));
        clickPreference(main, "pushNotif");
        waitUntil(() -> joaoTokens().equals(registered));

        // exit asks for confirmation; the positive button logs out, which removes the token.
        clickPreference(main, "exit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> joaoTokens().equals("[]"));
    }

    @Test
    public void aStartWithPushOffRemovesTheToken() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        waitUntil(() -> !joaoTokens().equals("[]"));
        // apply updates the in-memory preferences at once, so the relaunch with the same intent
        // starts with push off.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pushNotif", false).apply();
        launch(MainActivity.class, main.getIntent());
        waitUntil(() -> joaoTokens().equals("[]"));
    }
}
