/*
 * Tests the screen where the user types a client key. A known key stores the client's branding and
 * settings and moves on to login. An unknown key or no network shows a dialog and leaves the
 * screen open. A key with a prefix switches environment, and help opens a message box.
 */
package br.com.allaria.movit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.KeyActivity;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.app.Config;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;

public class KeyScreenTest extends AppTestBase {

    /**
     * Launches the key screen, types the key and presses the button; callers then read the
     * preferences or the latest dialog.
     */
    private KeyActivity enterKey(String key) {
        KeyActivity screen = launch(KeyActivity.class);
        ((EditText) screen.findViewById(R.id.et_key)).setText(key);
        screen.findViewById(R.id.btn_key).performClick();
        return screen;
    }

    /**
     * Reads the message text of the most recent dialog; it fails if no dialog has been shown.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void goodKeyStoresBrandingAndOpensLogin() {
        KeyActivity screen = enterKey("movit");
        // The screen finishes once the key is accepted, and only then are the started intent and
        // the stored preferences checked.
        waitUntil(screen::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("#1565C0", prefs().getString("color1", ""));
        assertEquals("demo", prefs().getString("path", ""));
        assertEquals("google", prefs().getString("mapProvider", ""));
        assertEquals("true", prefs().getString("enableLGPD", ""));
    }

    @Test
    public void unknownKeyShowsDontKnowDialog() {
        KeyActivity screen = enterKey("NOPE");
        // Skips a ProgressDialog, so the message is read from the dialog that answers the key and
        // not from a loading one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(screen.getString(R.string.key_dontknow), dialogMessage());
        assertFalse(screen.isFinishing());
        // The path preference stays empty, so nothing from a failed lookup was stored.
        assertEquals("", prefs().getString("path", ""));
    }

    @Test
    public void offlineShowsConnectionError() {
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // A null active network makes the app see no connection, and the error dialog is there
        // right after the tap, with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        KeyActivity screen = enterKey("MOVIT");
        assertEquals(screen.getString(R.string.connection_error), dialogMessage());
    }

    @Test
    public void environmentKeyTurnsOnDebugMode() {
        try {
            // The part before :: names the environment and turns on debug mode, and only the MOVIT
            // after it is stored as the key.
            KeyActivity screen = enterKey("teste::MOVIT");
            assertTrue(Config.DEBUG_MODE);
            assertEquals("teste", Config.ENV);
            waitUntil(screen::isFinishing);
            assertEquals("MOVIT", prefs().getString("key", ""));
        } finally {
            Config.DEBUG_MODE = false;
            Config.ENV = "prod";
        }
    }

    @Test
    public void helpShowsMessageBox() {
        KeyActivity screen = launch(KeyActivity.class);
        screen.findViewById(R.id.btn_help).performClick();
        // Runs the pending main-thread work so the help fragment is attached before it is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MessageBoxDialogFragment help = (MessageBoxDialogFragment) screen.getFragmentManager().findFragmentByTag("fragment_edit_name");
        assertEquals(screen.getString(R.string.key_help), ((TextView) help.getView().findViewById(R.id.title)).getText().toString());
        // The page gets the help's HTML as text, accents and all, not as URL-encoded data.
        WebView body = help.getView().findViewById(R.id.webview_message_body);
        assertEquals(help.getArguments().getString("message"), shadowOf(body).getLastLoadDataWithBaseURL().data);
    }
}
