/*
 * Walks through the prompts a user meets around the session: forgotten password from login,
 * password change from settings, the forced password, e-mail and terms sequence of a new user, and
 * the map's administrative message. Each test fills the real dialogs' fields and presses confirm.
 * It then checks both the local preferences and the matching user record in the test backend, so a
 * change must reach both sides to pass.
 */
package br.com.allaria.movit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.AcceptTermsActivity;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.dialogs.ForgotPasswordDialog;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;
import br.com.allaria.movit.fragments.ConfigFragment;

/** Password, e-mail, terms and administrative message: what the session asks of the user. */
public class AccountPromptsTest extends AppTestBase {

    /**
     * Sets a field found by id under the given dialog root; the cast fails if that id is not an
     * EditText.
     */
    private static void fill(android.view.View root, int field, String text) {
        ((EditText) root.findViewById(field)).setText(text);
    }

    @Test
    public void forgotPasswordMailsNewPassword() {
        LoginActivity login = loginScreen("MOVIT");
        login.findViewById(R.id.login_forgot_password).performClick();
        waitUntil(() -> login.getFragmentManager().findFragmentByTag("ForgotPasswordDialog") != null);
        ForgotPasswordDialog dialog = (ForgotPasswordDialog) login.getFragmentManager().findFragmentByTag("ForgotPasswordDialog");
        fill(dialog.getView(), R.id.user_edit_text, "joao");
        fill(dialog.getView(), R.id.email_edit_text, "joao@demo.com.br");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // One mail in the backend outbox shows the request reached the server; the toast can come
        // later, so it is awaited separately.
        waitUntil(() -> backend.data().get("outbox").size() == 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Uma nova senha foi enviada para joao@demo.com.br.", ShadowToast.getTextOfLatestToast());
        // The stored password no longer being 1234 shows the server replaced it.
        assertFalse(backend.find("users", "user", "joao").get("pass").asText().equals("1234"));
    }

    @Test
    public void forgotPasswordHiddenWithoutLgpd() {
        // For client ROTA the forgot-password link is hidden.
        LoginActivity login = loginScreen("ROTA");
        assertEquals(android.view.View.GONE, login.findViewById(R.id.login_forgot_password).getVisibility());
    }

    @Test
    public void passwordChangeFromSettings() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        // Drawer item 5 opens the settings fragment.
        main.onDrawerItemSelected(null, 5);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof ConfigFragment);
        ConfigFragment config = (ConfigFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        Preference item = config.findPreference("changePassword");
        assertTrue(item.isEnabled());
        ListView list = (ListView) config.getView();
        // The preferences are shown in a ListView, so the change-password item is clicked at the
        // adapter position holding that very Preference object.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) list.performItemClick(null, i, i);
        }
        waitUntil(() -> config.getChildFragmentManager().findFragmentByTag("ChangePasswordDialog") != null);
        Fragment dialog = config.getChildFragmentManager().findFragmentByTag("ChangePasswordDialog");
        fill(dialog.getView(), R.id.current_password_edit_text, "0000");
        fill(dialog.getView(), R.id.new_password_edit_text, "4321");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // A wrong current password, 0000, is refused at once with a toast.
        assertEquals(main.getString(R.string.invalid_password_message), ShadowToast.getTextOfLatestToast());
        fill(dialog.getView(), R.id.current_password_edit_text, "1234");
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // With the right password, the new one lands both in the preferences and in the backend
        // record.
        waitUntil(() -> prefs().getString("pass", "").equals("4321"));
        assertEquals("4321", backend.find("users", "user", "joao").get("pass").asText());
    }

    @Test
    public void mapAsksNewUserToChangePasswordRegisterEmailAndAcceptTerms() {
        MainActivity main = mainScreen("MOVIT", "maria", "abcd");
        // Waiting for the e-mail dialog means the password dialog is already up too, so it is
        // looked up without a wait of its own.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EmailRegistryDialog") != null);
        Fragment password = main.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialog");
        // In this forced mode both fields take the new password, as the hint check in
        // forcedPasswordChangeComesBackWhenTheScreenTurns shows for the first field.
        fill(password.getView(), R.id.current_password_edit_text, "nova1");
        fill(password.getView(), R.id.new_password_edit_text, "nova1");
        password.getView().findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> backend.find("users", "user", "maria").get("pass").asText().equals("nova1"));
        // The backend clears shouldChangePassword once the change succeeds.
        assertEquals(0, backend.find("users", "user", "maria").get("shouldChangePassword").asInt());

        Fragment email = main.getSupportFragmentManager().findFragmentByTag("EmailRegistryDialog");
        fill(email.getView(), R.id.email_edit_text, "maria@demo.com.br");
        email.getView().findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> prefs().getString("email", "").equals("maria@demo.com.br"));
        assertEquals("maria@demo.com.br", backend.find("users", "user", "maria").get("email").asText());

        Intent terms = nextStarted(main);
        while (terms != null && !terms.getComponent().getClassName().equals(AcceptTermsActivity.class.getName())) terms = nextStarted(main);
        AcceptTermsActivity accept = launch(AcceptTermsActivity.class, terms);
        // Accept stays disabled until the switch is turned on.
        assertFalse(accept.findViewById(R.id.accept_button).isEnabled());
        ((SwitchCompat) accept.findViewById(R.id.accept_switch)).setChecked(true);
        accept.findViewById(R.id.accept_button).performClick();
        waitUntil(accept::isFinishing);
        // Accepting stores 0 under requireAcceptTerms locally and sets requireTermsAccept to 0 on
        // the user record.
        assertEquals("0", prefs().getString("requireAcceptTerms", ""));
        assertEquals("0", backend.find("users", "user", "maria").get("requireTermsAccept").asText());
    }

    @Test
    public void forcedPasswordChangeComesBackWhenTheScreenTurns() {
        MainActivity main = mainScreen("MOVIT", "maria", "abcd");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialog") != null);
        // Recreating the activity stands in for a rotation, and the forced dialog must show again
        // on the new instance.
        MainActivity turned = controller(main).recreate().get();
        waitUntil(() -> turned.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialog") != null);
        Fragment password = turned.getSupportFragmentManager().findFragmentByTag("ChangePasswordDialog");
        // The first field's hint asks for the new password, so the dialog comes back in forced
        // mode rather than as the settings variant.
        assertEquals(turned.getString(R.string.digit_your_new_password), ((EditText) password.getView().findViewById(R.id.current_password_edit_text)).getHint().toString());
    }

    @Test
    public void mapShowsAdministrativeMessage() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        // The message box uses the fragment_edit_name tag, the same one the report dialog uses.
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        MessageBoxDialogFragment box = (MessageBoxDialogFragment) main.getFragmentManager().findFragmentByTag("fragment_edit_name");
        assertEquals(main.getString(R.string.administrative_message), ((TextView) box.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Manutenção programada no domingo, das 2h às 4h.", ((TextView) box.getView().findViewById(R.id.message_body)).getText().toString());
    }
}
