/*
 * Checks the settings screen reached from the drawer for three accounts. settings signs in, waits
 * until the user variables are stored and opens settings; the tests then read summaries and click
 * items by key. They cover the account and map options shown, the label type saved locally and
 * sent to the backend as a user variable, the map options left out for the OpenStreetMap client,
 * and the change-password item disabled for one account.
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.dialogs.ChangePasswordDialog;

public class SettingsTest extends MainScreenTestBase {

    private static MainActivity settings(String key, String user, String pass) {
        MainActivity main = mainScreen(key, user, pass);
        // The map screen loads the user's variables, which the label type is sent back with.
        waitUntil(() -> !prefs().getString("userVariables", "").isEmpty());
        // tapDrawer idles after the tap, so the settings list is built when this returns.
        tapDrawer(main, "Configurações");
        return main;
    }

    private String userVariable(int user, String name) {
        // Reads a variable as text from the user at that index in the backend data; get returns
        // null for an absent name.
        return backend.data().get("users").get(user).get("userVariables").get(name).asText();
    }

    @Test
    public void settingsShowTheAccountAndSendTheLabelType() {
        MainActivity main = settings("MOVIT", "joao", "1234");
        assertEquals("joao\njoao@demo.com.br", preference(main, "username").getSummary());
        assertEquals("1.8.93", preference(main, "softwareVersion").getSummary());
        assertEquals("Selecione o tipo de mapa (Normal).", preference(main, "mapType").getSummary());
        assertNotNull(preference(main, "traffic"));
        assertEquals("Som da notificação do antifurto (Padrão)", preference(main, "notificationSoundsAntiTheft").getSummary());

        clickPreference(main, "labelType");
        // Entry 1 of the label type list is shown as Identificação and stored as label.
        pickInList(1);
        assertEquals("Definir tipo de identificador exibido nos veículos do mapa (Identificação)", preference(main, "labelType").getSummary());
        assertEquals("label", PreferenceManager.getDefaultSharedPreferences(main).getString("labelType", ""));
        // The backend copy changes only after a request, so the test waits instead of asserting at
        // once.
        waitUntil(() -> userVariable(0, "showLicensePlateOrLabel").equals("label"));

        clickPreference(main, "changePassword");
        // The password dialog is looked for among the child fragments of the screen in
        // container_body.
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(screen.getChildFragmentManager().getFragments().get(0) instanceof ChangePasswordDialog);
    }

    @Test
    public void osmClientHasNoGoogleMapOptions() {
        MainActivity main = settings("ROTA", "pedro", "osm123");
        // The OpenStreetMap client lists no map type or traffic items, yet keeps the label type.
        assertNull(preference(main, "mapType"));
        assertNull(preference(main, "traffic"));
        assertNotNull(preference(main, "labelType"));
    }

    @Test
    public void userWithoutUsersMenuCannotChangePassword() {
        MainActivity main = settings("MOVIT", "maria", "abcd");
        assertFalse(preference(main, "changePassword").isEnabled());
        // This account's summary has a single line, unlike the first account's name followed by
        // its email.
        assertEquals("maria", preference(main, "username").getSummary());
    }
}
