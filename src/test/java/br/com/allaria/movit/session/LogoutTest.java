/*
 * These tests drive MainActivity under Robolectric, running the main looper by hand, and check how
 * a session ends. They cover the user confirming the exit from the drawer, the server refusing an
 * expired account, and a rejected token that is renewed by logging in again. They also check that
 * a relaunch with a stored session stays open, logs out when the server refuses it, and survives a
 * server error. Shared state lives in the preferences (token, pass, key, logoutCause), the local
 * SQLite store, and the backend data each test edits before acting.
 */
package br.com.allaria.movit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.handler.SQLiteHandler;

/** Leaving the session: by the user, by the server's account rules, and the stored session's check. */
public class LogoutTest extends AppTestBase {

    /** Opens the Vehicles screen from the drawer: it asks the server for the user's vehicles. */
    private static void openVehicles(MainActivity main) {
        // The item view is null here, so the test relies on the position alone; idling the main
        // looper runs the work the selection posted.
        main.onDrawerItemSelected(null, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run until the app has left the main screen and, after its delay, the session. */
    private static void waitForLogout(MainActivity main) {
        waitUntil(() -> {
            // Each pass moves the clock 200 ms so delayed work can run. Both conditions are needed
            // because the token is cleared only after the main screen starts finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return main.isFinishing() && prefs().getString("token", null) == null;
        });
    }

    @Test
    public void drawerExitClearsSessionAndOpensLogin() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        openVehicles(main);
        // The vehicles must be stored first, so that the final empty check shows logout cleared
        // them rather than that they never loaded.
        waitUntil(() -> !new SQLiteHandler(main).getDevices().isEmpty());
        // Position 7 raises the exit confirmation, and its positive button confirms it.
        main.onDrawerItemSelected(null, 7);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLogout(main);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("pass", null));
        // The client key must survive logout while the token and password are removed.
        assertEquals("MOVIT", prefs().getString("key", ""));
        assertTrue(new SQLiteHandler(main).getDevices().isEmpty());
    }

    @Test
    public void expiredAccountIsSentToLoginWithCauseShownOnce() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        // A past expiry date makes the backend's account check refuse the next private request
        // with date_expired and this message.
        backend.find("users", "user", "joao").put("expires", "2020-01-31");
        openVehicles(main);
        waitForLogout(main);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The login screen launched afterwards must show the cause in a dialog, and the stored
        // logoutCause must be gone once it is shown.
        LoginActivity login = launch(LoginActivity.class);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Seu acesso expirou em 2020-01-31.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        assertNull(prefs().getString("logoutCause", null));
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void rejectedTokenIsRenewedByLoginAndRequestReplayed() throws Exception {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        String oldToken = prefs().getString("token", "");
        // reset() forgets every issued token, so the next private request gets 401 token_invalid.
        // The app must then log in again and repeat the request.
        backend.reset();
        // Position 3 loads events into local storage, and their arrival shows the repeated request
        // succeeded.
        main.onDrawerItemSelected(null, 3);
        waitUntil(() -> !new SQLiteHandler(main).getEvents(false).isEmpty());
        // A different token proves a fresh login took place, and the screen still open proves it
        // was not a logout.
        assertFalse(prefs().getString("token", "").equals(oldToken));
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedSessionOpensMainScreenAndStaysWhileLoginHolds() {
        mainScreen("MOVIT", "joao", "1234");
        // This is a second launch on the stored session. The extra second of clock after the map
        // fragment appears gives the session check time to answer.
        MainActivity again = launch(MainActivity.class);
        waitUntil(() -> again.getSupportFragmentManager().findFragmentByTag(again.getString(R.string.title_map)) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(again.isFinishing());
    }

    @Test
    public void storedSessionRejectedByServerLogsOut() {
        mainScreen("MOVIT", "joao", "1234");
        // Changing the password on the server makes the stored credentials fail the relaunch's
        // check.
        backend.find("users", "user", "joao").put("pass", "trocada");
        MainActivity again = launch(MainActivity.class);
        waitUntil(again::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void serverErrorKeepsStoredSession() {
        mainScreen("MOVIT", "joao", "1234");
        // Without the users list, the backend's user lookup throws and answers 500 server_error,
        // an error that must not end the session.
        backend.data().remove("users");
        MainActivity again = launch(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(again.isFinishing());
    }
}
