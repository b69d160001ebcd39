/*
 * Builds the settings screen from an XML preference resource and links each entry to an action.
 * The push toggle registers or deletes the Firebase token, exit asks for logout, and change
 * password opens a dialog and stores the new password. configureListPreference and getSummary give
 * list entries a summary that shows the chosen label. They wrap any extra change listener so the
 * summary is updated first. The map type and traffic entries are removed when the stored map
 * provider is osm. All of this runs in onCreate, after the resource is loaded, because each
 * findPreference lookup needs the loaded hierarchy.
 */
package br.com.allaria.movit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.dialogs.ChangePasswordDialog;
import br.com.allaria.movit.dialogs.LogoutDialog;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.service.FirebaseTokenService;
import br.com.allaria.movit.utils.Preferences;

public class ConfigFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below. Every key used here has to exist in this
        // resource, or findPreference returns null and the setter call throws.
        addPreferencesFromResource(R.xml.preferences_fragment_config);

        Preference.OnPreferenceChangeListener onPreferenceChangeListener;
        Preference.OnPreferenceClickListener onPreferenceClickListener;

        onPreferenceChangeListener = (preference, newValue) -> {

            // The toggle's new value is read through its string form, so "true" registers the
            // token and any other value deletes it.
            boolean value = Boolean.parseBoolean(newValue.toString());

            if (value) {
                FirebaseTokenService.getInstance().registerFirebaseId(getActivity(), null);
            } else {
                FirebaseTokenService.getInstance().deleteFirebaseId(getActivity(), null);
            }

            // Returning true lets the preference store the new value.
            return true;
        };
        findPreference("pushNotif").setOnPreferenceChangeListener(onPreferenceChangeListener);

        onPreferenceClickListener = preference -> {
            showConfirmExitDialog();
            return true;
        };
        findPreference("exit").setOnPreferenceClickListener(onPreferenceClickListener);

        onPreferenceClickListener = preference -> {
            showChangePassword();
            return true;
        };
        findPreference("changePassword").setOnPreferenceClickListener(onPreferenceClickListener);

        Context context = getContext();
        Preferences preferences = new Preferences(context);

        // The entry is enabled only when the stored Preferences say isMenuUsuarios.
        findPreference("changePassword").setEnabled(preferences.isMenuUsuarios());

        findPreference("softwareVersion").setSummary("1.8.93");

        //Removes mapType and traffic preferences if mapProvider is osm
        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);

        // Read from the "Rastreamento" preferences file with "google" as the default, so a missing
        // value keeps both map entries.
        if (sharedPref.getString("mapProvider", "google").equals("osm")) {
            removePreferenceFromCategory("map", "traffic");
            removePreferenceFromCategory("map", "mapType");
        } else {
            configureListPreference("mapType", "Selecione o tipo de mapa (%s).", null);
        }

        configureListPreference("notificationSounds", "Som da notificação (%s)", null);
        configureListPreference("notificationSoundsAntiTheft", "Som da notificação do antifurto (%s)", null);
        // labelType is the only entry given an extra listener. The wrapper calls it after the
        // summary is updated and ignores its return value.
        configureListPreference("labelType", "Definir tipo de identificador exibido nos veículos do mapa (%s)", (preference, newValue) -> {
            AccessService.getInstance().updateVariables((String) newValue, getContext(), null);
            return true;
        });

        setUserName();
    }

    private void setUserName() {

        Context context = getContext();

        if (context != null) {

            Preferences session = new Preferences(context);
            // The summary is the user line, followed by a newline and the email when the email is
            // non-empty. For example, user U with email E gives "U\nE", and with no email it gives
            // just "U".
            String userData = session.getUser(), text;

            if (!TextUtils.isEmpty(session.getEmail())) {
                text = userData + "\n" + session.getEmail();
            } else {
                text = userData;
            }
            findPreference("username").setSummary(text);
        }
    }

    private void configureListPreference(String key, String summary, Preference.OnPreferenceChangeListener onPreferenceChangeListener) {

        // The cast assumes the key names a ListPreference in the resource.
        ListPreference keyPreference = (ListPreference) findPreference(key);

        // The wrapper always returns true, so the new value is saved even if the extra listener
        // returns false.
        keyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(getSummary(listPreference, (String) newValue, summary));
            if (onPreferenceChangeListener != null) {
                onPreferenceChangeListener.onPreferenceChange(preference, newValue);
            }
            return true;
        });

        Context context = getContext();

        if (context != null) {
            // The initial summary comes from the default shared preferences, with "" as the
            // fallback. A value that matches no entry falls back to the first label in getSummary.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String value = prefs.getString(key, "");
            keyPreference.setSummary(getSummary(keyPreference, value, summary));
        }
    }

    private String getSummary(ListPreference listPreference, String value, String summary) {

        String entry = null;

        // Entry values and entry labels are parallel arrays, so the index of the matching value
        // selects the label.
        for (int i = 0; i < listPreference.getEntryValues().length; i++) {

            CharSequence val = listPreference.getEntryValues()[i];

            if (val.equals(value)) {
                entry = listPreference.getEntries()[i].toString();
                break;
            }
        }

        // An unmatched value shows the first label, so the preference needs at least one entry.
        // For example, with values ["a","b"], labels ["A","B"] and the summary "Som da notificação
        // (%s)", the value "b" gives "Som da notificação (B)" and the value "x" gives "Som da
        // notificação (A)".
        if (entry == null) {
            entry = listPreference.getEntries()[0].toString();
        }

        return String.format(summary, entry);
    }

    private void showChangePassword() {

        ChangePasswordDialog dialog = new ChangePasswordDialog(true);

        dialog.setCallback(new ChangePasswordDialog.Callback() {

            @Override
            public void onSuccess(String newPassword) {
                Preferences preferences = new Preferences(getContext());
                // On success the new password is also stored locally through Preferences.
                preferences.setUserPassword(newPassword);
            }

            @Override
            public void onClosed() {
            }
        });

        // Showing the dialog through the child fragment manager ties it to this fragment.
        dialog.show(getChildFragmentManager());
    }

    private void showConfirmExitDialog() {
        LogoutDialog.askForLogout(getActivity());
    }
}
