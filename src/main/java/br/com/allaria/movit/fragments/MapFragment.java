/*
 * Shows the user's vehicles as markers on a Google map, with a slide-up searchable list, paging,
 * periodic refresh and an anti-theft switch. onCreateView wires the views and starts the first
 * device load, while the map arrives later through getMapAsync and onMapReady. Each
 * loadAndUpdateDevices reply redraws the markers through createMarkers, which also rebuilds the
 * list adapter, and re-arms a one-shot refresh on task that onStart and onStop arm and cancel. A
 * marker click looks the device up in the local database, fetches its address and anti-theft
 * state, and shows an info window that MyInfoWindowAdapter builds from a newline-packed snippet. A
 * menu action opens a dialog that pages devices into VehicleListAdapter and sends a chosen defect
 * event for one of them.
 */
package br.com.allaria.movit.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.AcceptTermsActivity;
import br.com.allaria.movit.adapter.GridListAdapter;
import br.com.allaria.movit.app.Config;
import br.com.allaria.movit.dialogs.ChangePasswordDialog;
import br.com.allaria.movit.dialogs.EmailRegistryDialog;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;
import br.com.allaria.movit.handler.SQLiteHandler;
import br.com.allaria.movit.interfaces.MapTypeFragment;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.service.DeviceService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.VehicleIcon;
import br.com.allaria.movit.widgets.Chip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the map-ready callback for the child map fragment, the query listener of the grid search
 * box, the marker click listener and the MapTypeFragment the host calls for isGridVisible and
 * slideUpDown.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, SearchView.OnQueryTextListener, GoogleMap.OnMarkerClickListener, MapTypeFragment {

    /**
     * Delay of the one-shot auto refresh, 60 000 ms. Each finished load posts it again, so
     * refreshes run about a minute after the previous reply rather than on a fixed clock.
     */
    private static final long TIME_TO_UPDATE_MAP = 60000L;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1234;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * A negative offset of 180 dp in pixels, for example -360 at density 2. It is the upward
     * offset of the grid button and filter chip while the list panel is open, and its absolute
     * value sets the toast's vertical margin.
     */
    private static final float GRID_VIEW_TOP = -Functions.convertDpToPixel(180f);

    private GoogleMap map;

    private SQLiteHandler database;
    //Nível de zoom inicial da fragment
    private float zoom = 3f;
    /**
     * Camera center kept as text. loadAndUpdateDevices overwrites both from the current camera
     * target before redrawing, so a refresh keeps the user's view; zoomMap stores them as well.
     */
    private String lat = "-11.441757";
    private String lon = "-51.280530";
    /**
     * total and perPage come from the last paged reply and are only passed on to the page-picker
     * dialog.
     */
    private int total;
    private int perPage;
    /**
     * Zoom target taken from the launch arguments or from a notification plate match;
     * createMarkers zooms there once and then sets both to null.
     */
    private String zoomLatitude;
    private String zoomLongitude;

    /**
     * Plate read from preferences at view creation; createMarkers compares each device's plate
     * with it to pick the zoom target.
     */
    private String deviceFromNotification;
    private String searchTerm;
    /**
     * Devices drawn in the last redraw, in list order. The same list instance is handed to every
     * GridListAdapter that createGridView builds.
     */
    private final List<Device> devicesGrid = new ArrayList<>();
    private Toast messageToast;
    private LinearLayout mapPagination;
    private LinearLayout ll_slider;

    private RecyclerView gridListView;
    private GridListAdapter mAdapter;
    private Chip searchFilterChip;
    private SearchView gridSearchView;
    private ImageButton btnGrid;
    private LinearLayout antiTheftBar;
    private SwitchCompat antiTheftSwitch;

    private ImageView updateIconImageView;
    private AnimationSet updateIconAnimationSet;

    /**
     * Handler for the periodic refresh only. Keeping it apart from handler means
     * stopScheduleUpdateMap's removeCallbacksAndMessages(null) leaves a pending debounced page
     * load alone, and the reverse.
     */
    private final Handler task = new Handler();
    /**
     * Arrow drawables keyed 0 to 7 by direction index, filled once by loadArrowDirection and read
     * per marker.
     */
    private final SparseArray<Drawable> arrowDirection = new SparseArray<>();
    /**
     * Parsed group colors keyed by the group's color text, so each distinct text is converted and
     * parsed once for the fragment's lifetime.
     */
    private final Map<String, Integer> groupColors = new HashMap<>();
    /**
     * Addresses fetched on marker click, keyed by device id. Every load reply clears it, so info
     * windows show the loading text until the next click fetch finishes.
     */
    private final Map<String, String> addressOnMarkers = new HashMap<>();
    private Preferences preferences;
    /**
     * Layout manager state captured on each scroll state change. createGridView restores it after
     * building a new adapter, so a refresh keeps the list position.
     */
    private Parcelable recyclerViewState;
    /**
     * Time in milliseconds of the last toast shown by showMessageMapUpdated; null until the first
     * one.
     */
    private Long lastMapUpdateNotification = null;
    /**
     * A single dialog shared by the anti-theft change, the defect dialog paging and event sending.
     * The last two replace its message and cancelable flag, and those settings stay for any later
     * show.
     */
    private ProgressDialog progressDialog;
    private final DeviceService deviceService = DeviceService.getInstance();
    /**
     * currentPage is the page the user asked for. currentPageFromServer is the page of the last
     * reply, compared on each reply to detect a page change.
     */
    private int currentPage = 1;
    private int currentPageFromServer = 1;
    /**
     * Last page reported by the server. It is zero until the first paged reply, which keeps page
     * up disabled.
     */
    private int lastPage;
    private int colorPrimary;
    private final int paginationDisabledColor = Color.parseColor("#b2b2b2");

    private final Handler handler = new Handler();
    /**
     * Written by getLocationPermission and onRequestPermissionsResult, and read by
     * updateLocationUI to turn the location layer on or off.
     */
    private Boolean mLocationPermissionGranted = false;

    /**
     * While true, the next switch change event is skipped. checkAntiTheft raises it before a
     * programmatic setChecked; the skip itself or a finger lift on the switch clears it.
     */
    private boolean disableOnCheckedAntiTheftListener = false;
    /**
     * Device of the last clicked marker, looked up from the local database; anti-theft changes are
     * sent for this device.
     */
    private Device deviceSelectedOnMarkerClick;
    final int PERMISSION_REQUEST_CODE = 112;
    /**
     * Event key sent with a defect report. It starts at the first spinner option's key and the
     * spinner's selection listener overwrites it.
     */
    String selectedKey = "133";

    /**
     * Logs a screen_view analytics event with this screen's name on each resume; it is skipped
     * when no context is attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "MapFragment");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent("screen_view", bundle);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {

            getActivity().invalidateOptionsMenu();

            // The map is requested asynchronously. onMapReady runs later, possibly after the first
            // device load request has already gone out.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * The setup calls run in an order that later steps rely on. The filter chip exists before the
     * arguments can show it, and the pagination bar, list panel and grid exist before
     * loadAndUpdateDevices, which reads mapPagination and ll_slider. When detached, the bare
     * inflated view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = new Preferences(getContext());
        final View view = inflater.inflate(R.layout.fragment_map, container, false);

        if (getActivity() == null) {
            return view;
        }

        // Lets onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);

        colorPrimary = ColorTheme.getColorPrimary(getContext());
        initProgressDialog();
        configureFilterChipLabel(view);

        if (getArguments() != null) {
            zoomLatitude = getArguments().getString("zoomLatitude");
            zoomLongitude = getArguments().getString("zoomLongitude");

            // Recupera o device vindo da notificação, salvo nas preferências
            deviceFromNotification = Functions.getPreferences("deviceFromNotification", getContext());
            String filterLabel;

            // Verifica se o parâmetro esta vazio e recupera o mesmo pelo getArguments como uma segunda tentativa
            if (!deviceFromNotification.isEmpty()) {
                filterLabel = deviceFromNotification;
                searchTerm = deviceFromNotification;
            } else {
                filterLabel = getArguments().getString("licensePlate");
                searchTerm = getArguments().getString("deviceId");
            }

            // A non-empty search term makes the first load a filtered search. The chip label is
            // the notification value, or the licensePlate argument when the term came from the
            // arguments.
            if (searchTerm != null && !searchTerm.isEmpty()) {
                searchFilterChip.setText("Filtrado por: " + filterLabel).show();
            }
        }

        initDatabase();
        configureMapPagination(view);
        configureAntiTheftBar(view);
        createGridForSearchVehicles(view);
        // First load. Its reply can arrive before onMapReady has set the map.
        loadAndUpdateDevices();
        loadVariables();
        loadArrowDirection();
        notifyDebugMode();
        getLocationPermission();
        setPositionForMyLocationButton(view);
        setListeners();
        showChangePasswordIfNeeded();
        askForRegisterUserEmailIfNeeded();

        return view;
    }

    /**
     * Builds the shared indeterminate dialog, using the accent color as the window background when
     * a window exists.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_plat));

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ColorTheme.getColorAccent(getContext())));
        }
    }

    private void initDatabase() {
        if (getActivity() != null) {
            database = new SQLiteHandler(getActivity().getApplicationContext());
        }
    }

    /**
     * Runs only when both the askForEmail flag and isLGPDEnabled hold. The flag is written as "0"
     * before the request, so the check runs at most once each time the flag is raised. The dialog
     * opens only if the server reports no email (hasEmail missing or false) and the fragment is
     * still attached.
     */
    private void askForRegisterUserEmailIfNeeded() {
        if (preferences.askForEmail() && preferences.isLGPDEnabled()) {
            Context context = getContext();
            if (context != null) {
                Functions.setPreference("askForEmail", "0", context);
            }

            AccessService.getInstance().checkEmail(getContext(), response -> {
                if (!Functions.checkFragmentIsAttached(MapFragment.this)) {
                    return;
                }

                if (response.isSuccess()) {
                    Boolean hasEmail = (Boolean) response.getData().get("hasEmail");
                    if (hasEmail == null || !hasEmail) {
                        new EmailRegistryDialog().show(getParentFragmentManager());
                    }
                }
            });

        }
    }

    /**
     * Opens the terms activity when stored terms text is non-empty, acceptance is pending and
     * isLGPDEnabled holds; called after the variables have loaded.
     */
    private void showContractIfNeeded() {
        if (!TextUtils.isEmpty(preferences.getTerms())
                && preferences.needToAcceptTerms() && preferences.isLGPDEnabled()) {
            startActivity(new Intent(getActivity(), AcceptTermsActivity.class));
        }
    }

    /**
     * Shown only when a password change is pending and isLGPDEnabled holds. A successful change
     * stores the new password. Closing clears the pending flag so the dialog does not return, and
     * a toast tells the user where to change it later.
     */
    private void showChangePasswordIfNeeded() {
        if (preferences.shouldChangePassword() && preferences.isLGPDEnabled()) {
            ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(false);
            changePasswordDialog.setCallback(new ChangePasswordDialog.Callback() {
                @Override
                public void onSuccess(String password) {
                    preferences.setUserPassword(password);
                }

                @Override
                public void onClosed() {
                    preferences.shouldChangePassword(false);

                    String message = "Para alterar sua senha acesse Menu > Configurações > Alterar Senha";
                    Functions.toast(getContext(), message);
                }
            });

            changePasswordDialog.show(getParentFragmentManager());
        }
    }

    /**
     * Closing the chip drops the search: zoom back to 3, page 1, an empty query in the box, then a
     * reload of all devices.
     */
    private void configureFilterChipLabel(View view) {
        searchFilterChip = view.findViewById(R.id.chip_search_filter);
        searchFilterChip.setColor(colorPrimary);
        searchFilterChip.setOnCloseListener(() -> {
            zoom = 3;
            currentPage = 1;
            searchTerm = "";
            gridSearchView.setQuery("", false);
            loadAndUpdateDevices();
        });
    }

    /**
     * Finds the list panel and anti-theft views and starts with the bar hidden; isAntiTheftVisible
     * and the marker handlers rely on these fields.
     */
    private void configureAntiTheftBar(View view) {
        ll_slider = view.findViewById(R.id.grid_slider);
        antiTheftBar = view.findViewById(R.id.map_af_bar);
        antiTheftSwitch = view.findViewById(R.id.Switch);
        hideAntiTheftBar();
    }

    /**
     * Wires the grid toggle button and tints its background layer with the accent color. It also
     * sets up the search box and saves the list's layout state whenever its scroll state changes.
     */
    private void createGridForSearchVehicles(View view) {
        btnGrid = view.findViewById(R.id.map_btnGrid);

        btnGrid.setOnClickListener(v -> slideUpDown());

        LayerDrawable layers = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.button_round_grid, null);

        if (layers != null) {
            GradientDrawable buttonBackground = (GradientDrawable) layers.findDrawableByLayerId(R.id.itemGridButton);
            buttonBackground.setColor(ColorTheme.getColorAccent(getContext()));
            btnGrid.setBackground(buttonBackground);
        }

        gridSearchView = view.findViewById(R.id.grid_search);
        setupSearchView();

        gridListView = view.findViewById(R.id.grid_list);

        gridListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (recyclerView.getLayoutManager() != null) {
                    recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }
        });
    }

    /**
     * Changes the location button's layout rules from right and bottom alignment to top-left
     * alignment, and sets its left and bottom margins.
     */
    private void setPositionForMyLocationButton(View view) {
        // Botão "minha localização" do mapa
        View myLocationButton = ((View) view.findViewById(1).getParent()).findViewById(2);
        RelativeLayout.LayoutParams paramsMyLocation = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();

        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        paramsMyLocation.addRule(RelativeLayout.ALIGN_END, 0);
        paramsMyLocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        paramsMyLocation.setMargins(30, 0, 0, 40);
    }

    /**
     * In debug mode, shows a long toast with the environment name in upper case.
     */
    private void notifyDebugMode() {
        if (Config.DEBUG_MODE) {
            Toast.makeText(getContext(), "Debug Mode ambiente " + Config.ENV.toUpperCase(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the flag when fine location is already granted. Otherwise it asks for fine and coarse
     * location with code 1 through the fragment, so the result comes back to
     * onRequestPermissionsResult here.
     */
    private void getLocationPermission() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            );
        }
    }

    /**
     * The flag is reset first, so any result other than a granted first entry for code 1 leaves
     * location off. After any permission result the do-not-disturb check runs. On API 33 and
     * above, notification permission is requested while no rationale is due.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mLocationPermissionGranted = false;

        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    updateLocationUI();
                }
            }
        }
        checkDNDAndNotificationPermission();
        if (Build.VERSION.SDK_INT > 32) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }
    }
    /**
     * On API 24 and above, any interruption filter other than INTERRUPTION_FILTER_ALL means
     * do-not-disturb is on, and a dialog asks whether to go on to the policy settings.
     */
    public void checkDNDAndNotificationPermission() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT > 23) {
            if(notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                showDialogAndRequestPermission();
            }
        }
    }
    public void showDialogAndRequestPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Permissão Necessária");
        builder.setMessage("O modo 'Não Perturbe' está ativo. Precisamos de permissão para ajustar as configurações de notificação. Deseja continuar?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkNotificationPermission();
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }
    /**
     * Opens the notification policy access settings only when that access is not yet granted.
     */
    public void checkNotificationPermission() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT > 23) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        }
    }

    /**
     * Requests POST_NOTIFICATIONS on API 33 and above through the host activity with code 112, so
     * the result is delivered to the activity's callback rather than this fragment's. Any
     * exception, such as a context that is not an Activity, is dropped by the catch.
     */
    public void getNotificationPermission(){
        try {
            if (Build.VERSION.SDK_INT > 32) {
                ActivityCompat.requestPermissions(
                        (Activity) getContext(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQUEST_CODE
                );
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Matches the my-location layer and its button to the permission flag and does nothing before
     * the map exists. Without permission it asks again, and a SecurityException from the map is
     * logged.
     */
    private void updateLocationUI() {
        if (map == null) {
            return;
        }
        try {
            map.setMyLocationEnabled(mLocationPermissionGranted);
            map.getUiSettings().setMyLocationButtonEnabled(mLocationPermissionGranted);
            if (!mLocationPermissionGranted) {
                getLocationPermission();
            }
        } catch (SecurityException e) {
            Log.e("MapFragment", e.getMessage(), e);
        }
    }

    /**
     * Arms the periodic refresh whenever the fragment becomes visible; onStop cancels it.
     */
    @Override
    public void onStart() {
        super.onStart();
        startScheduleUpdateMap();
    }

    /**
     * Cancels any pending refresh. A reply that arrives while stopped does not post a new one,
     * because of the lifecycle check in loadAndUpdateDevices.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopScheduleUpdateMap();
    }

    /**
     * The bar stays hidden until a reply reports more than one page. The arrow buttons move one
     * page within 1..lastPage and debounce the load, so three quick taps on page up fetch only the
     * final page.
     */
    private void configureMapPagination(View view) {
        mapPagination = view.findViewById(R.id.map_pagination);

        updatePageCount(currentPage);
        mapPagination.setVisibility(View.GONE);

        mapPagination.findViewById(R.id.page_up).setOnClickListener(v -> {
            if (currentPage < lastPage) {
                updatePageCount(++currentPage);
                scheduleDevicesUpdate();
            }

            updatePaginationButtonState();
        });

        mapPagination.findViewById(R.id.page_down).setOnClickListener(v -> {
            if (currentPage > 1) {
                updatePageCount(--currentPage);
                scheduleDevicesUpdate();
            }

            updatePaginationButtonState();
        });

        // Tapping the page number opens a page picker. Any earlier picker with the same tag is
        // removed first, so two never stack.
        mapPagination.findViewById(R.id.page).setOnClickListener(v -> {
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getFragmentManager();

                android.app.Fragment oldFragment = fm.findFragmentByTag("map_pagination_dialog");
                if (oldFragment != null) {
                    fm.beginTransaction().remove(oldFragment).commit();
                }

                Bundle bundle = new Bundle();
                bundle.putInt("lastPage", lastPage);
                bundle.putInt("currentPage", currentPage);
                bundle.putInt("total", total);
                bundle.putInt("perPage", perPage);

                MapPaginationDialogFragment mapPaginationDialogFragment = new MapPaginationDialogFragment();
                mapPaginationDialogFragment.setArguments(bundle);
                // The picked page is clamped to 1..lastPage before loading; for example, 7 with
                // lastPage 5 becomes 5 and 0 becomes 1. This path loads at once without the
                // debounce.
                mapPaginationDialogFragment.setOnPaginationResult(selectedPage -> {
                    currentPage = selectedPage;
                    if (currentPage > lastPage) {
                        currentPage = lastPage;
                    } else if (currentPage < 1) {
                        currentPage = 1;
                    }

                    updatePageCount(currentPage);
                    updatePaginationButtonState();
                    loadAndUpdateDevices();
                });

                mapPaginationDialogFragment.show(fm, "map_pagination_dialog");
            }
        });

        updatePaginationButtonState();
    }

    /**
     * Enabled buttons use the primary color and disabled ones grey; with lastPage 0 or 1, both are
     * grey on page 1.
     */
    private void updatePaginationButtonState() {
        updateColorPaginationButton(R.id.page_up, (currentPage < lastPage) ? colorPrimary : paginationDisabledColor);
        updateColorPaginationButton(R.id.page_down, (currentPage > 1) ? colorPrimary : paginationDisabledColor);
    }

    private void updatePageCount(int page) {
        ((TextView) mapPagination.findViewById(R.id.page)).setText(Integer.toString(page));
    }

    /**
     * Recolors only the round layer inside the button's layered background.
     */
    private void updateColorPaginationButton(int id, int color) {
        LayerDrawable buttonBackground = (LayerDrawable) mapPagination.findViewById(id).getBackground();
        GradientDrawable roundCircleColor = (GradientDrawable) buttonBackground.findDrawableByLayerId(R.id.button_round);
        roundCircleColor.setColor(color);
    }

    /**
     * After the variables load successfully and the fragment is attached, it shows the
     * administrative messages, rebuilds the menu and runs the terms check.
     */
    private void loadVariables() {
        AccessService.getInstance().loadVariables(getContext(), response -> {
            if (response.isSuccess() && getActivity() != null) {
                AccessService.getInstance().showAdministrativeMessages(getActivity());
                getActivity().invalidateOptionsMenu();
                showContractIfNeeded();
            }
        });
    }

    /**
     * True only when the list panel is visible; false before the views exist.
     */
    @Override
    public boolean isGridVisible() {
        return ll_slider != null && ll_slider.getVisibility() == View.VISIBLE;
    }

    /**
     * Agenda a atualização dos dispositivos, descartando agendamentos ainda pendentes
     */
    private void scheduleDevicesUpdate() {
        // Drops any pending debounced load, so only the last call within 500 ms runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::loadAndUpdateDevices, 500);
    }

    /**
     * Atualiza Mapa e Grid
     */
    private void loadAndUpdateDevices() {
        // When offline it only shows a message and returns before stopping or re-arming the
        // refresh. So if this run came from the periodic post, no further post is made until
        // onStart or a manual update.
        if (!Functions.isOnline(getActivity())) {
            Functions.showOfflineMessage(getContext());
            return;
        }

        View emptyState = ll_slider.findViewById(R.id.empty_state);
        emptyState.setVisibility(View.GONE);
        startUpdateIconAnimation();
        // Cancels the pending refresh so it does not overlap this load; the reply re-arms it.
        stopScheduleUpdateMap();

        // The toast text is picked in this order: the search term, then the page number when
        // paging is shown, otherwise a generic update message.
        if (searchTerm != null && !searchTerm.isEmpty()) {
            showMessageMapUpdated(Html.fromHtml(getString(R.string.search_vehicle_term, searchTerm)).toString());
        } else if (mapPagination.isShown()) {
            showMessageMapUpdated(getResources().getString(R.string.loading_page_on_map, Integer.toString(currentPage)));
        } else {
            showMessageMapUpdated(R.string.update_in_progress);
        }

        deviceService.loadDevices(getActivity(), currentPage, searchTerm, true, response -> {
            stopUpdateIconAnimation();
            // A reply that arrives after onStop arms nothing: onStart schedules the next refresh.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                startScheduleUpdateMap();
            }
            // Addresses are dropped on every reply, whether it succeeded or failed.
            addressOnMarkers.clear();
            try {
                if (response.isSuccess()) {
                    // A camera target with zero latitude or zero longitude counts as unset, so the
                    // defaults or the last stored values are kept.
                    if (map.getCameraPosition().target.latitude != 0 && map.getCameraPosition().target.longitude != 0) {
                        lat = map.getCameraPosition().target.latitude + "";
                        lon = map.getCameraPosition().target.longitude + "";
                        zoom = map.getCameraPosition().zoom;
                    }

                    // A missing or empty list clears the markers and both lists and shows the
                    // empty state. The pagination values stay from the previous reply.
                    if (response.getData() == null || response.getData().isEmpty()) {
                        map.clear();
                        devicesGrid.clear();
                        if (mAdapter != null) {
                            mAdapter.clear();
                        }
                        emptyState.setVisibility(View.VISIBLE);
                    } else {
                        loadAllDeviceVehiclesInCache(response.getData());
                        createMarkers(map, response.getData(), Double.parseDouble(lat), Double.parseDouble(lon), zoom);
                        // A non-empty reply is cast to PageableResponse here. The pagination bar
                        // shows only when lastPage is above 1.
                        PageableResponse pageable = (PageableResponse) response;
                        lastPage = pageable.getLastPage();
                        total = pageable.getTotal();
                        perPage = pageable.getPerPage();
                        mapPagination.setVisibility(lastPage > 1 ? View.VISIBLE : View.GONE);

                        // When the server's page differs from the previous reply's page, the
                        // camera jumps to a fixed point at zoom 4, replacing the position
                        // createMarkers just set.
                        if (currentPageFromServer != pageable.getCurrentPage()) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-22.1230, -47.1230), 4F));
                        }

                        currentPageFromServer = pageable.getCurrentPage();

                        // A search that yields exactly one device zooms to level 17 on it; a
                        // missing coordinate counts as 0.
                        if (searchTerm != null && !searchTerm.isEmpty() && response.getData().size() == 1) {

                            double lat = 0;
                            double lon = 0;

                            lat = Double.parseDouble(response.getData().get(0).getLatitude() != null ? response.getData().get(0).getLatitude() : "0");
                            lon = Double.parseDouble(response.getData().get(0).getLongitude() != null ? response.getData().get(0).getLongitude() : "0");

                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17F));
                        }

                        // Writes showFilter as "0" only for an unfiltered first page with the
                        // pagination bar hidden and the fragment attached.
                        if (!mapPagination.isShown() && currentPage == 1 && (searchTerm == null || searchTerm.isEmpty()) && getActivity() != null) {
                            Functions.setPreference("showFilter", "0", getActivity());
                        }
                    }

                    // The button colors and the done toast update for any successful reply, empty
                    // or not. A failed reply leaves both as they were, with the spinning icon
                    // already stopped.
                    updatePaginationButtonState();
                    showMessageMapUpdated(R.string.updated_informations);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Resolves a string resource. A failure, such as the fragment not being attached, is logged
     * instead of thrown.
     */
    private void showMessageMapUpdated(int message) {
        try {
            showMessageMapUpdated(getResources().getString(message));
        } catch (Exception e) {
            Log.e("MapFragment", e.getMessage(), e);
        }
    }

    /**
     * Throttled: a call within 500 ms of the last shown toast is dropped. For example, an
     * update-in-progress toast at t=0 suppresses a reply toast at t=300. The previous toast is
     * cancelled before a new one shows.
     */
    private void showMessageMapUpdated(String message) {
        if (getActivity() != null && (lastMapUpdateNotification == null || Calendar.getInstance().getTimeInMillis() >= lastMapUpdateNotification + 500L)) {
            if (messageToast != null) {
                messageToast.cancel();
            }

            try {
                messageToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                View view = messageToast.getView();
                // getView can return null for text toasts on newer platform versions; the toast
                // then keeps its default styling.
                if (view != null) {
                    view.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    TextView text = view.findViewById(android.R.id.message);
                    text.setTextColor(Color.WHITE);
                }

                // With the list panel open, the toast is raised by the panel offset as a fraction
                // of screen height. For example, 360 px on a 1920 px screen gives a vertical
                // margin of 0.1875.
                if (isGridVisible()) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    messageToast.setMargin(messageToast.getHorizontalMargin(), Math.abs(GRID_VIEW_TOP) / displayMetrics.heightPixels);
                }

                messageToast.show();
            } catch (NullPointerException e) {
                Log.e("MapFragment", e.getMessage(), e);
            }

            lastMapUpdateNotification = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Applies the stored map type and the traffic setting (default off). It adds a 160 px right
     * padding, which shifts the map controls and camera center, and sets the marker listener and
     * the custom info window. Taps on a window or on the map hide the anti-theft bar and move the
     * chip back to offset 0 when the list is closed.
     */
    private void configureGoogleMap(GoogleMap map) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

        boolean trafficEnabled = sharedPreferences.getBoolean("traffic", false);

        map.setMapType(preferences.getMapType());
        map.setTrafficEnabled(trafficEnabled);
        map.getUiSettings().setMapToolbarEnabled(true);

        map.setPadding(0, 0, 160, 0);
        map.setOnMarkerClickListener(this);
        map.setInfoWindowAdapter(new MyInfoWindowAdapter());
        map.setOnInfoWindowClickListener(marker -> {
            hideAntiTheftBar();
            marker.hideInfoWindow();
            if (!isGridVisible()) {
                Functions.move(searchFilterChip, 0, 150);
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(@NonNull LatLng latLng) {
                hideAntiTheftBar();
                if (!isGridVisible()) {
                    Functions.move(searchFilterChip, 0, 150);
                }
            }
        });
    }

    /**
     * Redraws every marker and the list from Device objects or from ContentValues rows of the
     * local database; rows that convert to null are skipped. One inflated marker layout is reused
     * for every device and rendered to a new bitmap each time. Every text, color and visibility
     * must therefore be set on each pass, or the previous device's value would show.
     */
    private void createMarkers(GoogleMap map, List list, Double lat, Double lon, float zoom) {
        Activity activity = getActivity();
        if (activity == null || getContext() == null){
            return;
        }
        //Removemos a preferencia deviceFromNotification.
        Functions.removePreference("deviceFromNotification", activity);
        // Old markers are removed before the new set is added, so each redraw shows only the
        // current list.
        map.clear();
        //Posiciona o mapa
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
        if (isAntiTheftVisible()) {
            hideAntiTheftBar();
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.custom_marker_layout, null, false);
        TextView number = view.findViewById(R.id.num_txt);
        ImageView imageView = view.findViewById(R.id.veic_icon);
        ImageView arrowImage = view.findViewById(R.id.arrow_direction);
        LinearLayout groupColor = view.findViewById(R.id.groupColor);
        LinearLayout groupColorBorderBottom = view.findViewById(R.id.groupColorBorderBottom);
        LinearLayout originView = view.findViewById(R.id.origin_view);
        TextView originPositionTxt = view.findViewById(R.id.origin_position);

        devicesGrid.clear();

        String batterySuffix = preferences.getBatterySuffix();

        int green = getResources().getColor(R.color.md_green_700);
        int red = getResources().getColor(R.color.md_red_700);

        // When the labelType preference is "label", the marker shows the device label cut to 8
        // characters, and an empty label falls back to the plate. For example, "Caminhao Azul"
        // becomes "Caminhao".
        boolean showLabel = "label".equals(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("labelType", "licensePlate"));

        for (int i = 0; i < list.size(); i++) {
            Device device;
            if (list.get(i) instanceof Device) {
                device = (Device) list.get(i);
            } else {
                device = Functions.contentValuesToClass((ContentValues) list.get(i), Device.class);
            }
            if (device == null) {
                continue;
            }
            String licensePlate = device.getLicensePlate();
            String realLabel = device.getLabel();
            if (showLabel && !realLabel.isEmpty()) {
                licensePlate = realLabel.substring(0, Math.min(realLabel.length(), 8));
            }
            number.setText(licensePlate);
            // The plate background is green when ignition is on and red otherwise.
            number.setBackgroundColor(device.getIgn() ? green : red);
            //Origem da Atualização da posição
            String originPosition = device.getOriginPosition();
            // Exibe a origem somente para iscas e híbridos
            originView.setVisibility(device.isIsca() || device.isHybrid() ? View.VISIBLE : View.GONE);
            originPositionTxt.setText(originPosition);
            //Grupo de cor
            String deviceGroupColor = device.getGroupColor();
            if (deviceGroupColor != null) {
                try {
                    Integer color = groupColors.get(deviceGroupColor);
                    if (color == null) {
                        // A color text that cannot be converted or parsed is logged, and the view
                        // keeps the background left by the previous device.
                        color = Color.parseColor(Functions.colorTextToHexColor(deviceGroupColor));
                        groupColors.put(deviceGroupColor, color);
                    }
                    groupColor.setBackgroundColor(color);
                } catch (Exception e) {
                    Log.e("Color", "A cor configurada para o grupo não existe no mapeamento de cores");
                }
            }
            groupColor.setVisibility(deviceGroupColor != null ? View.VISIBLE : View.GONE);
            groupColorBorderBottom.setVisibility(groupColor.getVisibility());
            //Seta a seta que mostra a rotação do veículo
            arrowImage.setBackground(arrowDirection.get(device.getDirectionInt()));
            VehicleIcon.load(device.getType(), imageView, getActivity());
            // Packs fifteen newline-separated fields that MyInfoWindowAdapter reads by position: 0
            // ignition text, 1 date, 2 address, 3 label, 4 speed, 5 force with the battery suffix,
            // 6 odometer, 7 and 8 outputs, 9 id, 10 device id, 11 and 12 coordinates, 13
            // hourmeter, 14 battery. A newline inside any field shifts every later index.
            String infoWindowInfo = (device.getIgn() ? "Veículo Ligado" : "Veículo Desligado") + "\n" +
                    Functions.formatDateBr(device.getDate()) + "\n" +
                    device.getAddress() + "\n" + device.getLabel() + "\n" +
                    device.getSpeed() + " km/h\n" +
                    device.getForce() + " " + batterySuffix + "\n" +
                    device.getOdometer() + " Km\n" +
                    device.getOutOne() + "\n" + device.getOutTwo() + "\n" +
                    device.getId() + "\n" + device.getDeviceId() + "\n" +
                    device.getLatitude() + "\n" + device.getLongitude() + "\n" +
                    Functions.addSuffix(device.getHourmeter(), Functions.getUserVariable(getActivity(), "hourmeter")) + "\n" +
                    device.getBattery();

            //Cria um marker
            map.addMarker(
                    new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), view)))
                            .anchor(0.2f, 0.6f)
                            .position(new LatLng(device.getLatitudeDouble(), device.getLongitudeDouble()))
                            .title(device.getLicensePlate())
                            .snippet(infoWindowInfo)
            );
            // A device whose plate equals the notification value sets the one-time zoom target;
            // when several match, the last one wins.
            if (deviceFromNotification != null && deviceFromNotification.equals(device.getLicensePlate())) {
                zoomLatitude = device.getLatitude();
                zoomLongitude = device.getLongitude();
            }
            devicesGrid.add(device);
        }
        // The zoom runs once, after all markers exist, and the target is then cleared so later
        // refreshes do not move the camera again.
        if (zoomLatitude != null && zoomLongitude != null) {
            zoomMap(zoomLatitude, zoomLongitude, true);
            deviceFromNotification = null;
            zoomLatitude = null;
            zoomLongitude = null;
        }
        // The list adapter is rebuilt from devicesGrid on every redraw.
        createGridView();
    }

    private boolean isAntiTheftVisible() {
        return antiTheftBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Resolves the drawables named arrow_0 to arrow_7 once; later calls find the array filled and
     * do nothing.
     */
    private void loadArrowDirection() {
        if (arrowDirection.size() == 0 && getActivity() != null) {
            Resources res = getResources();
            String packageName = getActivity().getPackageName();
            for (int i = 0; i < 8; i++) {
                String arrowName = "arrow_" + i;
                int id = res.getIdentifier(arrowName, "drawable", packageName);
                arrowDirection.append(i, ResourcesCompat.getDrawable(res, id, null));
            }
        }
    }

    /**
     * Builds a new adapter each redraw and applies the 20-character search limit again. It
     * restores the saved scroll state and re-runs the current query, so a filtered list stays
     * filtered after a refresh.
     */
    private void createGridView() {
        mAdapter = new GridListAdapter(getActivity(), devicesGrid, MapFragment.this);
        if (getActivity() != null) {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            gridListView.setLayoutManager(mLayoutManager);
            gridListView.setItemAnimator(new DefaultItemAnimator());
            gridListView.setAdapter(mAdapter);
            //Define o limite maximo de caracteres para a pesquisa da toolbar do grid.
            try {
                EditText searchPlate = gridSearchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
                InputFilter maxLength = new InputFilter.LengthFilter(20);
                searchPlate.setFilters(new InputFilter[]{maxLength});
            } catch (Exception e) {
                Log.e("MapFragment", e.getMessage(), e);
            }

            if (gridListView.getLayoutManager() != null) {
                gridListView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }

            try {
                onQueryTextChange(gridSearchView.getQuery().toString());
            } catch (Exception e) {
                Log.e("onQueryTextChange", e.getMessage(), e);
            }
        }
    }

    /**
     * Opening shows the panel and moves the button to the panel offset. A visible filter chip
     * moves too, centred on the button's new height. For example, at density 2 with a 40 px bottom
     * margin, a 120 px button and a 60 px chip, margin is 40 and the chip goes to -360 + 40 - 30 =
     * -350. Closing hides the panel and returns both to 0.
     */
    @Override
    public void slideUpDown() {
        if (ll_slider.getVisibility() == View.GONE) {
            Animation animationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
            ll_slider.setVisibility(View.VISIBLE);
            ll_slider.startAnimation(animationUp);
            startAnimation(btnGrid, GRID_VIEW_TOP);
            if (searchFilterChip.isShown()) {
                float margin = Math.abs(((ViewGroup.MarginLayoutParams) btnGrid.getLayoutParams()).bottomMargin - btnGrid.getHeight()) / 2f;
                float diffOfTop = GRID_VIEW_TOP + (margin - (searchFilterChip.getHeight() / 2f));
                Functions.move(searchFilterChip, diffOfTop);
            }
        } else {
            Animation animationDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
            ll_slider.setVisibility(View.GONE);
            ll_slider.startAnimation(animationDown);
            startAnimation(btnGrid, 0);
            if (searchFilterChip.isShown()) {
                Functions.move(searchFilterChip, 0);
            }
        }
    }

    private void startAnimation(View view, float top) {
        Functions.move(view, top);
    }

    /**
     * Keeps the box expanded at full width, with this fragment as its listener and input limited
     * to 20 characters.
     */
    private void setupSearchView() {
        if (gridSearchView != null) {
            gridSearchView.setIconifiedByDefault(false);
            gridSearchView.setMaxWidth(Integer.MAX_VALUE);
            gridSearchView.setOnQueryTextListener(this);
            gridSearchView.setQueryHint(getString(R.string.search_plate));

            //Define o limite maximo de caracteres para a pesquisa da toolbar do grid.
            try {
                EditText searchPlate = gridSearchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
                InputFilter maxLength = new InputFilter.LengthFilter(20);
                searchPlate.setFilters(new InputFilter[]{maxLength});
            } catch (Exception e) {
                Log.e("MapFragment", e.getMessage(), e);
            }
        }
    }

    /**
     * Typing filters the current adapter locally, without a server request; before the first
     * redraw there is no adapter and nothing happens.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (mAdapter != null) {
            mAdapter.filter(query);
        }
        return true;
    }

    /**
     * Submitting runs a server search from page 1. The chip moves to the panel offset when the
     * list is open. Returning false lets the SearchView also run its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchFilterChip.setText("Filtrado por: " + query).show();
        if (isGridVisible()) {
            Functions.move(searchFilterChip, GRID_VIEW_TOP);
        }
        currentPage = 1;
        searchTerm = query;
        updatePageCount(currentPage);
        loadAndUpdateDevices();
        return false;
    }

    /**
     * Uses zoom level 20 when none is given.
     */
    public void zoomMap(String lat, String lon, Boolean isZoomFromNotification) {
        zoomMap(lat, lon, isZoomFromNotification, 20f);
    }

    /**
     * Both strings must parse as doubles. A notification zoom waits one second and always uses
     * level 20, without reading toZoom. Otherwise the camera moves to the point at the current
     * zoom and animates to toZoom over 1500 ms. The stored zoom is read before that animation
     * ends, and the anti-theft bar is hidden.
     */
    public void zoomMap(String lat, String lon, Boolean isZoomFromNotification, Float toZoom) {
        LatLng coordinates = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        CameraUpdate zoomMap = CameraUpdateFactory.zoomTo(toZoom);
        //Quando o zoom vem de uma notificação, o mapa é posicionado após um atraso de 1 segundo.
        if(isZoomFromNotification){
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 20f));
                this.lat = lat;
                this.lon = lon;
                this.zoom = map.getCameraPosition().zoom;
            }, 1000);
        }else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, map.getCameraPosition().zoom));
            map.animateCamera(zoomMap, 1500, null);
            this.lat = lat;
            this.lon = lon;
            this.zoom = map.getCameraPosition().zoom;
            hideAntiTheftBar();
        }
    }

    /**
     * Cancels the periodic refresh on detach as well.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        stopScheduleUpdateMap();
    }

    /**
     * Stores the map and configures it and its location layer. When offline, markers come from the
     * device rows of the local database. Then the saved initial position, a JSON object with
     * latitude and longitude, is applied at zoom 10. toString on a text node keeps its quotes,
     * hence their removal.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        hideAntiTheftBar();
        this.map = map;
        configureGoogleMap(map);
        updateLocationUI();

        if (Functions.isOffline(getActivity())) {
            ArrayList<ContentValues> devices = database.getDevices();
            if (devices != null && !devices.isEmpty()) {
                createMarkers(this.map, devices, Double.parseDouble(lat), Double.parseDouble(lon), zoom);
            }
        }

        // Aplica a posição inicial do mapa salva nas preferências.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode root = objectMapper.readTree(Functions.getPreferences("initialMapPosition", getActivity()));
            if (root != null && root.has("latitude") && root.has("longitude")) {
                String latitude = root.get("latitude").toString();
                String longitude = root.get("longitude").toString();
                zoomMap(latitude.replace("\"", ""), longitude.replace("\"", ""), false, 10F);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads each distinct vehicle type's icon once into a throwaway view before the markers are
     * drawn; null devices are skipped.
     */
    private void loadAllDeviceVehiclesInCache(List<Device> devices) {
        Set<Integer> vehicleTypes = new HashSet<>();

        for (Device device : devices) {
            if (device == null) {
                continue;
            }
            vehicleTypes.add(device.getType());
        }

        for (Integer vehicleType : vehicleTypes) {
            VehicleIcon.load(vehicleType, new ImageView(getContext()), getContext());
        }
    }

    // Converter View em Bitmap para utilizar como icone do marker.
    private static Bitmap createDrawableFromView(Context context, View view) {
        // The context must be an Activity. The view is measured and laid out against the screen
        // size, then drawn into an ARGB_8888 bitmap of its measured size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Adds the map menu; the items are bound in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs on every menu invalidation, binding the listeners again and rebuilding the update
     * animation. The contact, share and defect items show only when clientInfo is stored.
     * Listeners go on the action views because those views receive the taps; the update view
     * forwards its tap to onOptionsItemSelected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String info = Functions.getPreferences("clientInfo", getContext());
        MenuItem update = menu.findItem(R.id.up_action_update);

        MenuItem callcenter = menu.findItem(R.id.up_action_callcenter);
        if (callcenter != null) {
            callcenter.setVisible(info != null && !info.isEmpty());
            callcenter.getActionView().setOnClickListener(v -> {
                if (getActivity() != null) {
                    // The contact text is shown as HTML in a web view, with an inline style block
                    // placed before it.
                    String htmlData = "<style type=\"text/css\">"
                            + "body { overflow: hidden; font-family: Roboto; font-size: 16px; min-height: 200px; height: 400px} p {opacity: 0.56}"
                            + "</style>"
                            + Functions.getPreferences("clientInfo", getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Informações de Contato");
                    bundle.putString("message", htmlData);
                    bundle.putBoolean("useWebView", true);

                    FragmentManager ft = getActivity().getFragmentManager();
                    MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
                    dialog.setArguments(bundle);
                    dialog.show(ft, "fragment_edit_name");
                }
            });
        }

        MenuItem shareLocation = menu.findItem(R.id.up_action_share_location);
        if(shareLocation != null){
            shareLocation.setVisible(info != null && !info.isEmpty());
            shareLocation.getActionView().setOnClickListener(v -> {
                // Sharing uses the last known location from the best provider, enabled or not, and
                // sends a plain-text message with a map link. Without permission it asks through
                // the activity, so that result goes to the activity's callback.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    String bestProvider = locationManager.getBestProvider(criteria, false);
                    Location location = locationManager.getLastKnownLocation(bestProvider);
                    if (location != null) {
                        String uri = "http://maps.google.com/maps?daddr=" +
                                location.getLatitude() + "," +
                                location.getLongitude() + " (Localização Compartilhada)";

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Localização");
                        intent.putExtra(Intent.EXTRA_TEXT, "Estou aqui: " + uri);
                        startActivity(Intent.createChooser(intent, "Compartilhar Localização Via:"));
                    } else {
                        Toast.makeText(getContext(), "Não foi possível obter a localização atual.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            });
        }

        MenuItem vehicleDefectAlert = menu.findItem(R.id.up_action_vehicle_defect_alert);
        if(vehicleDefectAlert != null){
            vehicleDefectAlert.setVisible((info != null && !info.isEmpty()));
            vehicleDefectAlert.getActionView().setOnClickListener(v -> {
                Activity activity = getActivity();
                if(activity != null){
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View dialogView = inflater.inflate(R.layout.dialog_vehicle_defect_alert, null);

                    // The defect dialog holds a spinner of three event types and a pageable,
                    // searchable device list; tapping a device sends the selected event for it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(dialogView);
                    //spinner
                    Spinner optionsAlert = dialogView.findViewById(R.id.options_alert);
                    // Insertion order keeps the spinner positions in step with the keys, and the
                    // selection listener maps the chosen label back to its key.
                    Map<String, String> options = new LinkedHashMap<>();
                    options.put("133", "Defeito no próprio veículo");
                    options.put("134", "Acidente na rodovia");
                    options.put("135", "Veículo de terceiros parado na rodovia");
                    List<String> listOptions = new ArrayList<>(options.values());
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, listOptions);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    optionsAlert.setAdapter(adapter);

                    optionsAlert.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The reverse lookup compares labels, so each label must be unique for the
                        // right key to be found.
                        String selected = (String) parent.getItemAtPosition(position);

                        for (Map.Entry<String, String> entry : options.entrySet()) {
                            if (entry.getValue().equals(selected)) {
                                selectedKey = entry.getKey();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                    });


                    // Configurar o SearchView
                    SearchView searchView = dialogView.findViewById(R.id.searchView);
                    VehicleListAdapter vehicleListAdapter = new VehicleListAdapter(activity, new ArrayList<>());
                    ListView listView = dialogView.findViewById(R.id.listview_options);
                    listView.setAdapter(vehicleListAdapter);

                    // One-element arrays let the scroll listener and the reply lambda change these
                    // values. Paging starts at 0 and is incremented before each request, so the
                    // first request asks for page 1.
                    final int[] currentPage = {0};
                    final boolean[] isLoading = {false};
                    final boolean[] hasMoreItems = {true};

                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // With an empty list, 0 + 0 == 0 holds on the first scroll callback,
                            // which starts the first load. Later loads start when the last row is
                            // visible, and isLoading blocks repeat requests until the reply has
                            // been handled.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                if (!isLoading[0] && hasMoreItems[0]) {
                                    isLoading[0] = true;
                                    currentPage[0]++;
                                    loadMoreItems();
                                }
                            }
                        }

                        private void loadMoreItems() {
                            // Replaces the shared dialog's message and makes it non-cancelable;
                            // both settings stay for later uses of the dialog.
                            progressDialog.setMessage("Carregando...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Passes the fragment's current searchTerm, so a search on the map
                            // also narrows this list.
                            deviceService.loadDevices(activity, currentPage[0], searchTerm, true, response -> {
                                List<Device> devices = response.getData();
                                activity.runOnUiThread(() -> {
                                    progressDialog.dismiss();
                                    // A failed request, which has no data, also ends the paging.
                                    if (devices == null || devices.isEmpty()) {
                                        hasMoreItems[0] = false;
                                    } else {
                                        vehicleListAdapter.addDevices(devices);
                                    }
                                    isLoading[0] = false;
                                });
                            });
                        }
                    });

                    // The box filters only rows that are already loaded; it sends no server
                    // request.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            vehicleListAdapter.getFilter().filter(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            vehicleListAdapter.getFilter().filter(newText);
                            return false;
                        }
                    });

                    // Closing only dismisses the dialog; selectedKey keeps its value for the next
                    // time the dialog opens.
                    builder.setPositiveButton("Fechar", (dialog, which) -> {
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // updateIconImageView exists only after the menu is prepared. Before that, starting and
        // stopping the spinning icon does nothing.
        updateIconImageView = update.getActionView().findViewById(R.id.ic_up_action_update);

        updateIconAnimationSet = new AnimationSet(true);
        updateIconAnimationSet.setInterpolator(new LinearInterpolator());
        updateIconAnimationSet.setFillAfter(true);
        updateIconAnimationSet.setFillEnabled(true);

        // Turns a full circle every 1000 ms around the icon's center and repeats until
        // stopUpdateIconAnimation cancels it; fill-after keeps the last frame.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1000);
        updateIconAnimationSet.addAnimation(rotateAnimation);

        update.getActionView().setOnClickListener(v -> onOptionsItemSelected(update));

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The update item starts an immediate load; the same path is reached from the action view's
     * click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.up_action_update) {
            //Inicia a Atualização
            loadAndUpdateDevices();
        }

        return super.onOptionsItemSelected(item);
    }

    private void startUpdateIconAnimation() {
        if (updateIconImageView != null) {
            updateIconImageView.startAnimation(updateIconAnimationSet);
        }
    }

    private void stopUpdateIconAnimation() {
        if (updateIconImageView != null) {
            updateIconAnimationSet.cancel();
            updateIconImageView.clearAnimation();
        }
    }

    /**
     * Posts one delayed load when autoUpdate is on (default true). The post runs once:
     * loadAndUpdateDevices cancels any pending post, and its reply posts the next one while the
     * fragment is started.
     */
    private void startScheduleUpdateMap() {
        if (getActivity() != null && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("autoUpdate", true)) {
            task.postDelayed(this::loadAndUpdateDevices, TIME_TO_UPDATE_MAP);
        }
    }

    private void stopScheduleUpdateMap() {
        task.removeCallbacksAndMessages(null);
    }

    /**
     * Fetches the address and anti-theft state of a clicked device. The address, or a not-found
     * text, is stored by device id and on the device. An info window already shown is shown again
     * so it redraws with the address, and the switch is then set without sending a change.
     */
    private void loadOtherInformation(Device device, Marker marker) {
        Context context = getContext();
        if (context == null || device == null) {
            return;
        }

        deviceService.loadOtherInformation(device, context, response -> {
            if (response.isSuccess()) {
                LinkedHashMap linkedHashMap = response.getData();

                String address = (String) linkedHashMap.get("address");
                if (address == null) {
                    address = context.getString(R.string.address_not_found);
                }
                addressOnMarkers.put(device.getDeviceId(), address);
                device.setAddress(address);

                if (marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }

                Boolean antiTheftStatus = (Boolean) linkedHashMap.get("antiTheftStatus");
                checkAntiTheft(antiTheftStatus == null ? false : antiTheftStatus);
            }

        });
    }

    /**
     * Raises the skip flag before setChecked so the change is not sent to the server. If the state
     * does not change, no event fires and the flag stays raised until onAntiTheftIsTouch clears it
     * on the next finger lift.
     */
    private void checkAntiTheft(Boolean status) {
        disableOnCheckedAntiTheftListener = true;
        antiTheftSwitch.setChecked(status);
    }

    /**
     * The device is looked up in the local database by the marker's title, the plate. With
     * anti-theft enabled and the app not limited, the window shows and the camera centres on the
     * marker. The chip then moves up 40 dp when the list is closed, and the bar shows. Returning
     * false also lets the map run its default marker click behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        deviceSelectedOnMarkerClick = database.getDeviceByLicensePlate(marker.getTitle());
        loadOtherInformation(deviceSelectedOnMarkerClick, marker);

        if (!preferences.isAppLimited() && preferences.isAppAntiTheft()) {
            marker.showInfoWindow();
            map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            if (!isGridVisible()) {
                float top = -Functions.convertDpToPixel(40);
                Functions.move(searchFilterChip, top, 150);
            }
            showAntiTheftBar();
            updateAntiTheftLabel(marker.getTitle());
        }

        return false;
    }

    private void updateAntiTheftLabel(String title) {
        antiTheftSwitch.setText(getString(R.string.anti_theft_virtual, title));
    }

    private void setListeners() {
        antiTheftSwitch.setOnCheckedChangeListener(this::onAntiTheftSwitchChange);
        antiTheftSwitch.setOnTouchListener(this::onAntiTheftIsTouch);
    }

    /**
     * A flagged programmatic change is consumed and ignored. Otherwise, when online and a device
     * is selected, the new state is sent as "1" or "0". On failure the switch is flipped back with
     * the flag raised, so the revert is not sent.
     */
    private void onAntiTheftSwitchChange(CompoundButton buttonView, boolean isChecked) {
        Context context = getActivity();
        if (disableOnCheckedAntiTheftListener) {
            disableOnCheckedAntiTheftListener = false;
            return;
        }

        if (Functions.isOffline(context)) {
            Functions.showOfflineMessage(context);
            return;
        }

        if (deviceSelectedOnMarkerClick != null) {
            progressDialog.show();
            String antiTheftStatus = antiTheftSwitch.isChecked() ? "1" : "0";
            deviceService.changeAntiTheftStatus(antiTheftStatus, deviceSelectedOnMarkerClick, context, response -> {
                if (response.isSuccess()) {
                    String message = String.format("Antifurto %s para %s", antiTheftSwitch.isChecked() ? "ativado" : "desativado", deviceSelectedOnMarkerClick.getLicensePlate());
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else {
                    checkAntiTheft(!antiTheftSwitch.isChecked());
                }

                progressDialog.dismiss();
            });
        }

    }

    /**
     * A finger lift clears the skip flag, so the change that follows a real tap is sent even if an
     * earlier programmatic set left the flag raised. Returning false keeps normal touch handling.
     */
    private boolean onAntiTheftIsTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            disableOnCheckedAntiTheftListener = false;
        }

        return false;
    }

    private void showAntiTheftBar() {
        antiTheftBar.setVisibility(View.VISIBLE);
    }

    private void hideAntiTheftBar() {
        antiTheftBar.setVisibility(View.GONE);
    }

    /**
     * Fills one reused content view from each marker's title and snippet; getInfoWindow returns
     * null, so the default frame wraps it.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View myContentsView;

        MyInfoWindowAdapter() {
            if (getActivity() != null) {
                myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_infowindow_layout, null, false);
            }
        }

        @Override
        public View getInfoContents(@NonNull Marker marker) {
            // A marker without a snippet gets the view as it was last filled.
            if (marker.getSnippet() == null) {
                return myContentsView;
            }

            String[] split = marker.getSnippet().split("\n");
            TextView plate = myContentsView.findViewById(R.id.iw_plate);
            TextView rot = myContentsView.findViewById(R.id.iw_rot);
            TextView data = myContentsView.findViewById(R.id.iw_data);
            TextView ign = myContentsView.findViewById(R.id.iw_ign);
            TextView hourmeter = myContentsView.findViewById(R.id.iw_hourmeter);
            TextView speed = myContentsView.findViewById(R.id.iw_speed);
            TextView tens = myContentsView.findViewById(R.id.iw_tens);
            TextView odom = myContentsView.findViewById(R.id.iw_odom);
            TextView outp1 = myContentsView.findViewById(R.id.iw_outp1);
            ImageView img_outp1 = myContentsView.findViewById(R.id.img_outp1);
            TextView outp2 = myContentsView.findViewById(R.id.iw_outp2);
            ImageView img_outp2 = myContentsView.findViewById(R.id.img_outp2);
            TextView battery = myContentsView.findViewById(R.id.iw_battery);
            TextView address = myContentsView.findViewById(R.id.iw_address);
            address.setText(R.string.loading_address);

            // The address comes from the click-fetch cache, keyed by the device id at index 10;
            // until it arrives the loading text shows. If the snippet's address line at index 2
            // contains SATEL, the prefix is added to the cached address.
            String realAddress = addressOnMarkers.get(split[10]);
            if (realAddress != null && !realAddress.isEmpty()) {
                // Tratar endereço vindo das soluções por satélite
                String originInfo = split[2];
                if (originInfo != null && originInfo.contains("SATEL")) {
                    realAddress = String.format("SATELITAL: %s", realAddress);
                }
                address.setText(realAddress);
            }

            plate.setText(marker.getTitle());
            ign.setText(split[0]);
            hourmeter.setText(split[13]);
            data.setText(split[1]);
            rot.setText(split[3]);
            speed.setText(split[4]);
            tens.setText(split[5]);
            odom.setText(split[6]);
            outp1.setText(split[7]);
            // An output text of exactly "ON" picks the active icon; any other text shows the off
            // icon.
            img_outp1.setImageResource((split[7].equals("ON") ? R.drawable.icn_lock_op : R.drawable.icn_lock_op_off));
            outp2.setText(split[8]);
            img_outp2.setImageResource((split[8].equals("ON") ? R.drawable.icn_siren : R.drawable.icn_siren_off));
            battery.setText(split[14]);

            myContentsView.findViewById(R.id.iw_top).setBackgroundColor(colorPrimary);
            myContentsView.findViewById(R.id.iw_middle).setBackgroundColor(colorPrimary);

            myContentsView.refreshDrawableState();
            return myContentsView;
        }

        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            // Return null here, so that getInfoContents() is called next.
            return null;
        }

    }

    /**
     * Backs the defect dialog list. devices holds every loaded row and filteredDevices the rows
     * shown; getCount and getItem read only filteredDevices.
     */
    public class VehicleListAdapter extends ArrayAdapter<Device> implements Filterable {

        private List<Device> devices;
        private List<Device> filteredDevices;

        public VehicleListAdapter(Context context, List<Device> devices) {
            // Both lists start as separate copies of the given list; the list passed to the
            // superclass is not read by the overridden getCount and getItem.
            super(context, 0, devices);
            this.devices = new ArrayList<>(devices);
            this.filteredDevices = new ArrayList<>(devices);
        }

        @Override
        public int getCount() {
            return filteredDevices.size();
        }

        @Override
        public Device getItem(int position) {
            return filteredDevices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused, so every field is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vehicle, parent, false);
            }

            final ImageView vehicleIcon = convertView.findViewById(R.id.vehicle_icon);
            final TextView licensePlateText = convertView.findViewById(R.id.license_plate_text);
            final TextView informationAlert = convertView.findViewById(R.id.status_alert);
            // getItem reads the filtered list, so positions match the rows on screen.
            Device vehicle = getItem(position);
            // Concatenando vehicle.getLicensePlate() com vehicle.getIgnitionDate()
            String licensePlateAndIgnitionDate = vehicle.getLicensePlate() + "\n" +
                    (TextUtils.isEmpty(vehicle.getIgnitionDate()) ? "-" : Functions.formatDateBr(vehicle.getIgnitionDate()));

// Definindo o texto no TextView
            licensePlateText.setText(licensePlateAndIgnitionDate);
            // Gera o nome do recurso com base no tipo do veículo
            String iconName = "vicon_" + vehicle.getType();

            // Obtém o ID do recurso dinamicamente
            int iconResId = getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());

            // Verifica se o recurso existe, senão usa um ícone padrão
            if (iconResId != 0) {
                vehicleIcon.setImageResource(iconResId);
            } else {
                vehicleIcon.setImageResource(R.drawable.vicon_0); // ícone padrão caso o tipo não exista
            }

            // The status text is the device's first output value.
            informationAlert.setText(vehicle.getOutOne());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send uses the event key selected when the user confirms, not when the
                    // row was built.
                    Device selectedDevice = getItem(position);

                    AlertDialog.Builder confirmationBuilder = new AlertDialog.Builder(getContext());
                    confirmationBuilder.setTitle("Confirmar Ação");
                    confirmationBuilder.setMessage("Tem certeza de que deseja enviar este evento?");
                    confirmationBuilder.setPositiveButton("Sim", (dialog, which) -> {
                        progressDialog.setMessage("Enviando evento...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        deviceService.sendDefect(selectedKey, selectedDevice, getContext(), response -> {
                            if (response.isSuccess()) {
                                Toast.makeText(getContext(), "Evento gerado com sucesso!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), "Erro ao gerar evento!", Toast.LENGTH_LONG).show();
                            }
                            progressDialog.dismiss();
                        });
                    });
                    confirmationBuilder.setNegativeButton("Não", (dialog, which) -> dialog.dismiss());
                    AlertDialog confirmationDialog = confirmationBuilder.create();
                    confirmationDialog.show();
                }
            });

            return convertView;
        }

        public void addDevices(List<Device> newDevices) {
            // New pages go into both lists without re-running the filter. They show even while a
            // query is active, until the next filter call.
            // A new list, so a filter running on its worker thread goes on over the old one.
            devices = new ArrayList<>(devices);
            devices.addAll(newDevices);
            filteredDevices.addAll(newDevices);
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            return deviceFilter;
        }

        /**
         * performFiltering runs on a worker thread and matches plates by case-insensitive
         * substring after trimming the query; a null or empty query keeps every row.
         * publishResults runs on the main thread and replaces the shown rows.
         */
        private Filter deviceFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Device> filteredList = new ArrayList<>();

                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(devices);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (Device device : devices) {
                        if (device.getLicensePlate().toLowerCase().contains(filterPattern)) {
                            filteredList.add(device);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredDevices.clear();
                filteredDevices.addAll((List<Device>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
