/*
 * Turns string settings from two SharedPreferences stores, a private file named "Rastreamento" and
 * the app's default preferences, into flags, map choices and credentials. Every getter goes
 * through getOrDefault, which prefers the private file when it holds the key. set writes only to
 * that file, so a value written here shadows the default store from then on.
 */
package br.com.allaria.movit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Client;

public class Preferences {
    private SharedPreferences sharedPreferencesDefault;

    private SharedPreferences sharedPreferences;

    private final Context context;

    private static final String GOOGLE = "google";

    private static final String OSM = "osm";

    private static final String ONE = "1";

    private static final String ZERO = "0";

    private static final String TRUE = "true";

    /**
     * With a null context neither store is assigned, so every read and write here needs a non-null
     * context.
     */
    public Preferences(Context context){
        if(context != null){
            this.sharedPreferences = context.getApplicationContext().getSharedPreferences("Rastreamento",Context.MODE_PRIVATE);
            this.sharedPreferencesDefault = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        this.context = context;
    }

    /**
     * The private file answers only when it holds a non-null string for the key; otherwise the
     * default store answers, falling back to defaultVal. For example, a key holding "1" in the
     * default store and "0" in the private file reads as "0".
     */
    private String getOrDefault(String key, String defaultVal){
        String check = sharedPreferences.getString(key,null);

        SharedPreferences sp = check != null? sharedPreferences : sharedPreferencesDefault;

        return sp.getString(key,defaultVal);
    }

    public boolean isAppLimited(){
        return getOrDefault("appLimited", ZERO).equals(ONE);
    }

    public boolean isAppAntiTheft(){
        return getOrDefault("appAf", ONE).equals(ONE);
    }

    /**
     * Matching is case-sensitive: only "true" counts, so "1" or "TRUE" hides Street View.
     */
    public boolean showStreetView(){
        String value = getOrDefault("showStreetView", TRUE);
        return value != null? value.equals(TRUE): true;
    }

    public boolean isClientMapGoogle(){
        return getClientMapType().equals(GOOGLE);
    }

    public boolean isClientMapOSM(){
        return getClientMapType().equals(OSM);
    }

    public boolean isAppMapGoogle(){
        return getAppMapType().equals(GOOGLE);
    }

    public String getClientMapType(){
        return getOrDefault("clientMap", GOOGLE);
    }

    public String getAppMapType(){
        return getOrDefault("mapProvider", GOOGLE);
    }

    /**
     * Only "0", which is also the default, gives the normal map; any other stored value gives
     * hybrid.
     */
    public int getMapType(){
        return getOrDefault("mapType", ZERO).equals(ZERO) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID;
    }

    public String getBatterySuffix() {
        return getOrDefault("batterySuffix", "v");
    }

    public String getUserPassword() {
        return getOrDefault("pass", null);
    }

    public String getUser() {
        return getOrDefault("user", null);
    }

    public String getEmail() {
        return getOrDefault("email", null);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public void setUserPassword(String password) {
        set("pass", password);
    }

    public boolean shouldChangePassword() {
        return getOrDefault("shouldChangePassword", ZERO).equals(ONE);
    }

    public void shouldChangePassword(boolean change){
        set("shouldChangePassword", change ? ONE : ZERO);
    }

    public boolean isMenuUsuarios() {
        String valor = getOrDefault("menuUsuarios", ZERO);
        return valor.equals(ONE);
    }

    /**
     * A null value removes the key from the private file, so later reads fall back to the default
     * store.
     */
    private void set(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Unlike the other flags, a key missing from both stores means true; a stored value asks only
     * when it is "1".
     */
    public boolean askForEmail() {
        String valor = getOrDefault("askForEmail", null);
        return valor == null || valor.equals(ONE);
    }

    public boolean needToAcceptTerms(){
        return getOrDefault("requireAcceptTerms", ZERO).equals(ONE);
    }

    public void setRequireAcceptedTerms(boolean value) {
        set("requireAcceptTerms", value ? ONE : ZERO);
    }

    /**
     * Returns null when no contract path is stored or it is empty. Otherwise it formats terms_url
     * with the session client's path, then the contract path.
     */
    public String getTerms(){
        String path = getOrDefault("clientContract", null);

        if(path == null || path.isEmpty())
            return null;

        Client client = UserSession.get(context);
        return context.getString(R.string.terms_url, client.getPath(), path);
    }

    public boolean isLGPDEnabled() {
        String enabled = getOrDefault("enableLGPD", null);

        return TRUE.equals(enabled);
    }
}
