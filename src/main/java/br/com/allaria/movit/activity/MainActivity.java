/*
 * Runs the app's main screen, where a navigation drawer swaps one fragment at a time into a shared
 * content container. onCreate reads the saved session from the preferences file named by
 * R.string.Tracking. If no path or key is stored, it leaves for a login screen. Otherwise it sets
 * the analytics user ids, reloads client settings, builds the drawer's item list, shows the map
 * and then re-checks the login in the background. A single local broadcast receiver, registered in
 * onResume and unregistered in onPause, handles token registration and incoming push messages.
 */
package br.com.allaria.movit.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.dialogs.LogoutDialog;
import br.com.allaria.movit.drawable.NotificationUtils;
import br.com.allaria.movit.fragments.CommandsFragment;
import br.com.allaria.movit.fragments.ConfigFragment;
import br.com.allaria.movit.fragments.FragmentDrawer;
import br.com.allaria.movit.fragments.MapFragment;
import br.com.allaria.movit.fragments.ReportFragment;
import br.com.allaria.movit.fragments.TabEventsFragment;
import br.com.allaria.movit.fragments.VehicleFragment;
import br.com.allaria.movit.fragments.VisitListFragment;
import br.com.allaria.movit.fragments.WebViewMapFragment;
import br.com.allaria.movit.interfaces.MapTypeFragment;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.service.FirebaseTokenService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.ImageLoader;
import br.com.allaria.movit.utils.Preferences;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    /**
     * Drawer destinations. Their declaration order does not set drawer positions; currentMenu
     * does.
     */
    public enum MenuItem {
        MAP,
        REPORTS,
        VEHICLES,
        EVENTS,
        COMMANDS,
        CONFIG,
        VISITS,
        EXIT
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private SharedPreferences pref;
    private String user;
    /**
     * A value of "1" selects the limited mode with only map and exit. It starts as an empty string
     * so the equals checks cannot hit null before onCreate reads the stored value.
     */
    private String appLimited = "";
    private String mapType;
    /**
     * Maps each drawer position to a destination; filled by configureAppMenu and read by
     * onDrawerItemSelected.
     */
    private ArrayList<MenuItem> currentMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the window keeps its content inside the system bars
        // from the first layout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Preferences preferences = new Preferences(this);

        pref = getApplicationContext().getSharedPreferences(getString(R.string.Tracking), Context.MODE_PRIVATE);

        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {
            if (dataBundle.get("message") != null) {
                String message = dataBundle.getString("message");
                // Only a message longer than seven characters is used, and its first seven
                // characters are saved as deviceFromNotification; for example, "ABC1234 moved"
                // stores "ABC1234".
                if (message != null && !message.isEmpty() && message.length() > 7) {
                    Functions.setPreference("deviceFromNotification", message.substring(0, 7), getApplicationContext());
                }
            }
        }

        // These calls need the layout from setContentView and the pref field set above: setTitle
        // reads "name" from it.
        configureTitleBar();
        setTitle();
        configureBroadcastReceiver();

        user = pref.getString("user", "");
        String pass = pref.getString("pass", "");
        String key = pref.getString("key", "");
        String path = pref.getString("path", "");
        String sendCmd = pref.getString("cmd", "");
        String reportsEnabled = pref.getString("reports", "1");
        appLimited = pref.getString("appLimited", "0");
        mapType = pref.getString("mapProvider", "google");

        // Without a stored path or key the screen is never built; logout picks the next screen
        // from whether the key is empty.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(key)) {
            logout(key);
        } else {
            configureFirebaseCrashlytics(preferences, key);

            // Asynchronous; its callback can replace the map fragment later if the stored map
            // provider changed meanwhile.
            loadClientForKey(key);

            configureAppMenu(sendCmd, reportsEnabled);

            buildApp();

            // Runs after buildApp, so the map is already showing while the stored credentials are
            // re-validated.
            checkIsLogged(pass, key);
        }
    }

    /**
     * A failed login logs the user out unless the HTTP error is 500, in which case the session and
     * current screen are kept.
     */
    private void checkIsLogged(String password, final String key) {
        AccessService.getInstance().doLogin(user, password, this, response -> {
            if (!response.isSuccess()) {
                if (response.getHttpError() != 500) {
                    logout(key);
                }
            }
        });
    }

    private void logout(String key) {
        // A non-empty key goes to LoginActivity; a null or empty key goes to KeyActivity. The
        // current activity is finished either way.
        Class<?> nextActivity = key != null && !key.isEmpty() ? LoginActivity.class : KeyActivity.class;

        Intent intent = new Intent(MainActivity.this, nextActivity);
        startActivity(intent);
        finish();
    }

    /**
     * Builds currentMenu from the full list of eight items, then drops disabled ones by index.
     * Commands (index 4) must be removed before reports (index 1): removing index 1 first would
     * shift CONFIG to index 4. Example: sendCmd "0" and reportsEnabled "0" give MAP, VEHICLES,
     * EVENTS, CONFIG, VISITS, EXIT.
     */
    private void configureAppMenu(String sendCmd, String reportsEnabled) {
        ArrayList<MenuItem> menu = new ArrayList<>();
        if (appLimited.equals("1")) {
            menu.add(MenuItem.MAP);
            menu.add(MenuItem.EXIT);
        } else {
            menu.add(MenuItem.MAP);
            menu.add(MenuItem.REPORTS);
            menu.add(MenuItem.VEHICLES);
            menu.add(MenuItem.EVENTS);
            menu.add(MenuItem.COMMANDS);
            menu.add(MenuItem.CONFIG);
            menu.add(MenuItem.VISITS);
            menu.add(MenuItem.EXIT);

            // An empty value or "0" hides commands; a null value keeps them.
            if (sendCmd != null && (sendCmd.isEmpty() || sendCmd.equals("0"))) {
                menu.remove(4);
            }

            if (reportsEnabled != null && reportsEnabled.equals("0")) {
                menu.remove(1);
            }
        }

        this.currentMenu = menu;
    }

    private void loadClientForKey(String key) {
        AccessService.getInstance().loadClient(key, this, response -> {
            // Compares the cached provider with the one loadClient may have just stored. On a
            // change, the map is shown again so the matching fragment type is created.
            if (!mapType.equals(pref.getString("mapProvider", "google"))) {
                mapType = pref.getString("mapProvider", "google");
                displayView(MenuItem.MAP, true, null);
            }
        });
    }

    private void configureFirebaseCrashlytics(Preferences preferences, String key) {
        // The two analytics ids join the same values in opposite orders: key-user for crash
        // reports, user-key for analytics.
        FirebaseCrashlytics.getInstance().setUserId(String.format("%s-%s", key, user));

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserId(String.format("%s-%s", user, key));
        // The first event records the current map provider. The second event's name is built from
        // the client map type, with user-key as its data.
        firebaseAnalytics.logEvent("map_type", Functions.getItemsForEvent(mapType));
        firebaseAnalytics.logEvent("map_type_" + preferences.getClientMapType(), Functions.getItemsForEvent(String.format("%s-%s", user, key)));
    }

    private void buildApp() {
        final SharedPreferences.Editor editor = pref.edit();
        String logo = pref.getString("logo", "");
        String cliLogo = pref.getString("cliLogo", "");
        // Both logos load into the same drawer_logo view with the same placeholder, and the client
        // logo request is started second.
        if (logo != null && !logo.isEmpty()) {
            ImageLoader.load("https://static-files.example/mobile/logo/" + logo, findViewById(R.id.drawer_logo), R.drawable.logo_movit);
        }
        if (cliLogo != null && !cliLogo.isEmpty()) {
            ImageLoader.load("https://static-files.example/mobile/logo/" + cliLogo, findViewById(R.id.drawer_logo), R.drawable.logo_movit);
        }

        // The token arrives asynchronously. On success, the app subscribes to the "global" topic
        // and stores the token as regId. When online, it registers the id with the server, or
        // deletes it there if the pushNotif setting in the default preferences is false (the
        // default is true).
        FirebaseMessaging
                .getInstance().getToken()
                .addOnSuccessListener(this, token -> {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    editor.putString("regId", token);
                    editor.apply();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    if (Functions.isOnline(this)) {
                        if (sharedPref.getBoolean("pushNotif", true)) {
                            FirebaseTokenService.getInstance().registerFirebaseId(this, null);
                        } else {
                            FirebaseTokenService.getInstance().deleteFirebaseId(this, null);
                        }
                    }
                });

        // The map's "open" argument is true only when a user name is stored.
        displayView(MenuItem.MAP, !user.isEmpty());
    }

    private void configureBroadcastReceiver() {
        // Created here but only registered in onResume, so messages are handled only while the
        // activity is resumed.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction() != null) {
                    // registrationComplete re-subscribes to the global topic; pushNotification
                    // shows the message in a long toast.
                    if (intent.getAction().equals("registrationComplete")) {
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                    } else if (intent.getAction().equals("pushNotification")) {
                        // new push notification is received
                        String message = intent.getStringExtra("message");
                        Toast.makeText(getApplicationContext(), getString(R.string.new_event, message), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    private void setTitle() {
        // Falls back to the R.string.Tracking text when no name is stored. Locale.ROOT keeps the
        // upper-casing independent of the device language.
        String title = pref.getString("name", getString(R.string.Tracking));
        if (title != null) {
            super.setTitle(title.toUpperCase(Locale.ROOT));
        }
    }

    private void configureTitleBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorTheme.getColorPrimary(this));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Integer backgroundColor = ColorTheme.getColorBackground(this);
        // Uses the theme background color for the drawer header, or the accent color when no
        // background color is set.
        findViewById(R.id.nav_header_container).setBackgroundColor(backgroundColor == null ? ColorTheme.getColorAccent(this) : backgroundColor);

        // lollipop and new above only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorTheme.getColorPrimaryDark(this));
        }

        // If the drawer fragment is missing, no listener is attached, and drawer selections never
        // reach this activity.
        FragmentDrawer drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
            drawerFragment.setDrawerListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both filters go to the same receiver. Any registration failure is only recorded in
        // Crashlytics, so onResume continues and clears notifications.
        try {

            // register registration complete receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));

            // register new push message receiver
            // by doing this, the activity will be notified each time a new message arrives
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("pushNotification"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        try {
            // One unregister call removes the receiver for both filters registered in onResume.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }


    /**
     * Handling Drawer item selection
     */
    @Override
    public void onDrawerItemSelected(View view, int position) {
        // position indexes currentMenu directly, so the drawer's rows must follow the same order,
        // including any removed items.
        MenuItem menuItem = currentMenu.get(position);
        displayView(menuItem, true);
    }

    private void displayView(MenuItem menu, Boolean open) {
        displayView(menu, open, null);
    }

    /**
     * Public entry point that can also center the map on a Device passed as pinInfo. In limited
     * mode only MAP and EXIT do anything. EXIT opens the logout dialog and leaves fragment null,
     * so no transaction runs. Any exception is only printed, and the current screen stays as it
     * is.
     */
    public void displayView(MenuItem menu, Boolean open, Object pinInfo) {
        try {
            Fragment fragment = null;
            String title = getString(R.string.app_name);

            if (appLimited.equals("1")) {
                switch (menu) {
                    case MAP:
                        Bundle args = new Bundle();
                        args.putBoolean("open", open);

                        // Only a Device adds zoom coordinates, id and plate; any other pinInfo,
                        // including null, opens the map unzoomed.
                        if (pinInfo instanceof Device) {
                            Device device = ((Device) pinInfo);
                            args.putString("zoomLatitude", device.getLatitude());
                            args.putString("zoomLongitude", device.getLongitude());
                            args.putString("deviceId", device.getDeviceId());
                            args.putString("licensePlate", device.getLicensePlate());
                        }

                        // "osm" selects the WebView-based map, and any other provider selects
                        // MapFragment. The constant-first equals also handles a null mapType.
                        fragment = "osm".equals(mapType) ? new WebViewMapFragment() : new MapFragment();
                        fragment.setArguments(args);
                        title = getString(R.string.title_map);
                        break;
                    case EXIT:
                        showConfirmExitDialog();
                        break;
                    default:
                        break;
                }
            } else {
                switch (menu) {
                    case MAP:
                        Bundle args = new Bundle();
                        args.putBoolean("open", open);

                        if (pinInfo instanceof Device) {
                            Device device = ((Device) pinInfo);
                            args.putString("zoomLatitude", device.getLatitude());
                            args.putString("zoomLongitude", device.getLongitude());
                            args.putString("deviceId", device.getDeviceId());
                            args.putString("licensePlate", device.getLicensePlate());
                        }

                        fragment = "osm".equals(mapType) ? new WebViewMapFragment() : new MapFragment();
                        fragment.setArguments(args);
                        title = getString(R.string.title_map);
                        break;
                    case REPORTS:
                        fragment = new ReportFragment();
                        title = getString(R.string.title_reports);
                        break;
                    case VEHICLES:
                        fragment = new VehicleFragment();
                        title = getString(R.string.title_vehiclelp);
                        break;
                    case CONFIG:
                        fragment = new ConfigFragment();
                        title = getString(R.string.title_config);
                        break;
                    case COMMANDS:
                        fragment = new CommandsFragment();
                        title = getString(R.string.title_commands);
                        break;
                    case EXIT:
                        showConfirmExitDialog();
                        break;
                    case VISITS:
                        fragment = new VisitListFragment();
                        title = getString(R.string.title_visits);
                        break;
                    case EVENTS:
                        fragment = new TabEventsFragment();
                        title = getString(R.string.title_events);
                        break;
                    default:
                        break;
                }
            }

            if (fragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The title doubles as the fragment tag; onBackPressed finds the map by the
                // R.string.title_map tag.
                fragmentTransaction.replace(R.id.container_body, fragment, title);
                fragmentTransaction.commit();

                // set the toolbar title
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // If the visible map's grid is showing, back slides it; if the map is visible with no
        // grid, back finishes the activity. From any other screen, back returns to the map with
        // open set to false.
        MapTypeFragment fragment = (MapTypeFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.title_map));
        if (fragment != null && fragment.isVisible()) {
            if (fragment.isGridVisible()) {
                fragment.slideUpDown();
            } else {
                finish();
            }
        } else {
            displayView(MenuItem.MAP, false);
        }
    }

    /**
     * Show exit confirmation dialog.
     */
    private void showConfirmExitDialog() {
        LogoutDialog.askForLogout(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no options items.
        return true;
    }

}
