/*
 * Tests the login screen: the credentials typed and sent, what a good login stores, and where it
 * leads on a first and a later login. It also covers the client colours, a refused login, an empty
 * field, and the switch-key link that starts over.
 */
package br.com.allaria.movit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.KeyActivity;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.WelcomeActivity;

public class LoginTest extends AppTestBase {

    /**
     * Fills both fields and presses the login button.
     */
    private static void type(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_pass)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void goodCredentialsStoreSessionAndOpenWelcome() {
        // A first login goes to the welcome screen and stores the token together with the user's
        // rights and id.
        Intent next = signIn("MOVIT", "joao", "1234");
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("1", prefs().getString("reports", ""));
        assertEquals("1", prefs().getString("cmd", ""));
        assertEquals("0", prefs().getString("appLimited", ""));
        assertEquals("1", prefs().getString("userId", ""));
    }

    @Test
    public void laterLoginGoesStraightToMainScreen() {
        mainScreen("MOVIT", "joao", "1234");
        // Reaching the main screen once sets firstaccess to 1, so the next login skips the welcome
        // screen.
        assertEquals("1", prefs().getString("firstaccess", ""));
        assertEquals(MainActivity.class.getName(), signIn("MOVIT", "joao", "1234").getComponent().getClassName());
    }

    @Test
    public void screenTakesClientColours() {
        LoginActivity login = loginScreen("ROTA");
        // The title bar and the half bar take the colours stored for client ROTA.
        assertEquals(0xFF1B5E20, ((ColorDrawable) login.findViewById(R.id.login_titlebar).getBackground()).getColor());
        assertEquals(0xFFE8F5E9, ((ColorDrawable) login.findViewById(R.id.login_halfbar).getBackground()).getColor());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = loginScreen("MOVIT");
        type(login, "joao", "errada");
        // The server's refusal arrives as an AppCompat alert carrying the server's own message
        // text; no token is stored and the screen stays open.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Usuário ou senha inválidos.", message.getText().toString());
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void emptyFieldSendsNothing() {
        LoginActivity login = loginScreen("MOVIT");
        type(login, "joao", "");
        // With the password empty, no dialog is left showing and the screen stays open, so nothing
        // was sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void switchKeyClearsStoreAndOpensKeyScreen() {
        LoginActivity login = loginScreen("MOVIT");
        login.findViewById(R.id.login_swkey).performClick();
        // Switching key clears every stored preference, then starts the key screen and finishes
        // this one.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(KeyActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
