/*
 * Holds app-wide constant values: the name and private mode of the app's SharedPreferences store,
 * a set of string codes made of ST plus digits, and the label of the default group. It also holds,
 * for vehicle icons and for the logo, a bundled drawable fallback plus a remote base address.
 */
package br.com.allaria.movit.constants;

import android.app.Activity;

import br.com.allaria.movit.R;

public class Constants {
    public static final String SHARED_PREFERENCES_NAME = "Rastreamento";
    public static final int SHARED_PREFERENCES_MODE = Activity.MODE_PRIVATE;

    // Models
    public static final String ST419 = "ST419";
    public static final String ST449 = "ST449";
    public static final String ST380 = "ST380";
    public static final String ST410 = "ST410";
    public static final String ST440 = "ST440";

    //Global
    public static final String GROUP_DEFAULT_LABEL = "Grupo Padrão";

    //VEHICLE ICONS
    public static final int VEHICLE_ICON_DEFAULT = R.drawable.vicon_0;
    public static final String VEHICLE_ICON_REPOSITORY = "https://assets.example/mobile/icons/";

    //LOGO
    public static final int LOGO_DEFAULT = R.drawable.logo_movit;
    public static final String LOGO_REPOSITORY = "https://assets.example/mobile/logo/";

    public static final String ST390 = "ST390";
}
