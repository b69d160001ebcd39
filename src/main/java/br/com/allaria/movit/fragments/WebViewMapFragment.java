/*
 * Shows tracked vehicles as markers on a map page that is loaded from the app assets into a
 * WebView, and keeps those markers refreshed. loadAndUpdateDevices is the central path: it asks
 * DeviceService for one page of devices, filtered by the current search term, and reads the paging
 * fields from the PageableResponse. createMarkers then clears the map, sends each device to the
 * page as a JSON object through javascriptIntegration, and rebuilds the searchable grid list. The
 * page calls back through the JSInterface methods, which post to the main looper to drive the
 * anti-theft switch, the external map buttons and address loading. While the fragment is started,
 * a Handler timer repeats the refresh every minute if auto update is enabled.
 */
package br.com.allaria.movit.fragments;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.BuildConfig;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.AcceptTermsActivity;
import br.com.allaria.movit.activity.LoginActivity;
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
import br.com.allaria.movit.widgets.Chip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SearchView listener so that typing filters the grid and submitting searches the
 * server; isGridVisible and slideUpDown are the MapTypeFragment members.
 */
public class WebViewMapFragment extends Fragment implements SearchView.OnQueryTextListener, MapTypeFragment {
    /**
     * Delay in milliseconds before each automatic refresh, which is one minute;
     * startScheduleUpdateMap posts it on task.
     */
    private static final long TIME_TO_UPDATE_MAP = 60000;
    /**
     * Negative offset of 180 dp, in pixels, that moves the grid button and the filter chip up
     * while the slider is open; its absolute value also sets the toast margin.
     */
    private static final float GRID_VIEW_TOP = -Functions.convertDpToPixel(180);
    /**
     * Devices from the latest marker pass, shared with GridListAdapter; createMarkers clears it
     * and refills it, and createGridView wraps it in a new adapter.
     */
    private final List<Device> devicesGrid = new ArrayList<>();
    /**
     * Holds only the automatic refresh callback, so stopScheduleUpdateMap can clear it without
     * touching the paging debounce on handler.
     */
    private final Handler task = new Handler();
    private int colorPrimary;
    /**
     * Read from the Tracking preferences; markerClick shows the anti-theft bar only when this is
     * "0" and appAf is "1".
     */
    private String appLimited;
    private SearchView gridSearchView;
    private String appAf = "1";
    /**
     * Cache from deviceId to address text, used by loadAddress; it is cleared after each
     * successful load, so addresses are fetched again after a refresh.
     */
    private final Map<String, String> addressOnMarkers = new HashMap<>();
    private SQLiteHandler db;
    private RecyclerView gridListView;
    /**
     * Time in milliseconds when the last toast was shown; it stays null until the first one, and
     * it throttles toasts to one per 500 ms.
     */
    private Long lastMapUpdateNotification = null;
    private Chip searchFilterChip;
    /**
     * Paging totals copied from the last successful response and passed to the page-number dialog.
     */
    private int total;
    /**
     * Server-side filter for loadAndUpdateDevices; null or empty means no filter.
     */
    private String searchTerm;
    /**
     * Highest page reported by the server; it is 0 until the first load, so both pagination
     * buttons start disabled.
     */
    private int lastPage;
    /**
     * Infinite rotation built in onPrepareOptionsMenu and run on updateIconImageView while a load
     * is in flight.
     */
    private AnimationSet updateIconAnimationSet;
    private ImageView updateIconImageView;
    private ProgressDialog progressDialog;
    /**
     * Coordinates from the fragment arguments; when both are set, every successful load ends by
     * zooming to them at level 15.
     */
    private String zoomLatitude, zoomLongitude;
    private Toast messageToast;
    private final DeviceService deviceService = DeviceService.getInstance();
    /**
     * 1-based page sent to the server; the pagination controls change it and a new search resets
     * it to 1.
     */
    private int currentPage = 1;
    /**
     * Page number from the last response; when the next response reports a different page, the map
     * zooms out.
     */
    private int currentPageFromServer = 1;
    private ImageButton btnGrid, mapDirectionButton, mapPositionButton;
    private GridListAdapter mAdapter;
    private LinearLayout mapPagination, slider, mapActions, antiTheftBar;
    private int perPage;
    /**
     * Scroll position of the grid, saved whenever the scroll state changes and restored after
     * createGridView swaps the adapter.
     */
    private Parcelable recyclerViewState;
    // define a cor da paginação desabilitada do mapa
    private final int paginationDisabledColor = Color.parseColor("#b2b2b2");
    /**
     * Debounces the pagination buttons: each tap cancels the pending load and posts a new one.
     */
    private final Handler handler = new Handler();

    /**
     * Device found in SQLite for the last clicked marker; the map buttons and the anti-theft
     * switch act on it and read it when they run.
     */
    private Device deviceSelectedOnMarkerClick;
    /**
     * Set just before a programmatic setChecked so that onAntiTheftSwitchChange skips that one
     * call instead of sending a change to the server.
     */
    private boolean disableOnCheckedAntiTheftListener = false;
    private SwitchCompat antiTheftSwitch;

    private WebView webViewMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview_map, container, false);
        setHasOptionsMenu(true);

        // The primary color is read first because the chip, the pagination buttons and the toasts
        // all use it.
        colorPrimary = ColorTheme.getColorPrimary(getContext());

        // Without an activity only the bare layout is returned: no web view, listeners or load are
        // set up.
        if (null == getActivity()) {
            return rootView;
        }
        initWebView(rootView);
        // The progress dialog appears only while an anti-theft change is being sent.
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_plat));

        searchFilterChip = rootView.findViewById(R.id.web_chip_search_filter);
        searchFilterChip.setColor(colorPrimary);
        // Closing the chip clears the search, goes back to page 1 and reloads the whole list.
        searchFilterChip.setOnCloseListener(() -> {
            currentPage = 1;
            searchTerm = "";
            gridSearchView.setQuery(searchTerm, false);
            loadAndUpdateDevices();
        });

        String searchFilter = "";
        // A plate stored in the deviceFromNotification preference wins over the arguments and
        // serves as both chip text and search term; otherwise the chip shows licensePlate and
        // deviceId becomes the search term.
        if (getArguments() != null) {
            zoomLatitude = getArguments().getString("zoomLatitude");
            zoomLongitude = getArguments().getString("zoomLongitude");
            searchFilter = Functions.getPreferences("deviceFromNotification", getContext());
            if (!searchFilter.isEmpty()) {
                searchTerm = searchFilter;
            } else {
                searchFilter = getArguments().getString("licensePlate");
                searchTerm = getArguments().getString("deviceId");
            }
            // The chip is shown only when a search term was set, so arguments without a deviceId
            // leave the map unfiltered.
            if (searchTerm != null && !searchTerm.isEmpty()) {
                searchFilterChip.setText(getString(R.string.filtered_by, searchFilter)).show();
            }
        }

        // The local database supplies devices when the server returns an empty list, and it is
        // where marker clicks look up devices.
        db = new SQLiteHandler(getActivity().getApplicationContext());

        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.Tracking), Context.MODE_PRIVATE);

        // The default is the string form of the colorAccent resource, because Color.parseColor
        // turns this value into a color later.
        String colorAc = sharedPreferences.getString("colorac", getString(R.color.colorAccent));
        appLimited = sharedPreferences.getString("appLimited", "0");
        appAf = sharedPreferences.getString("appAf", "1");

        mapPagination = rootView.findViewById(R.id.map_pagination);
        // Pagination is wired here but stays hidden until a response reports more than one page.
        configureMapPagination();

        slider = rootView.findViewById(R.id.grid_slider);
        antiTheftBar = rootView.findViewById(R.id.map_af_bar);
        // The anti-theft bar stays hidden until a marker is clicked.
        hideAntiTheftBar();
        antiTheftSwitch = rootView.findViewById(R.id.Switch);
        mapPositionButton = rootView.findViewById(R.id.map_position);
        mapDirectionButton = rootView.findViewById(R.id.map_direction);
        mapActions = rootView.findViewById(R.id.map_actions);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorAc)));
        }

        createGridForSearchVehicles(rootView, colorAc);

        // loadAndUpdateDevices reads slider and mapPagination, so it has to run after those fields
        // are assigned above.
        loadAndUpdateDevices();
        loadVariables();
        // The switch listeners need antiTheftSwitch, which is assigned above.
        setListeners();
        notifyDebugMode();
        showChangePasswordIfNeeded();
        registerUserEmailIfNeeded();

        return rootView;
    }

    private void initWebView(final View rootView) {
        webViewMap = rootView.findViewById(R.id.webview_map);
        WebSettings webViewSettings = webViewMap.getSettings();
        // JavaScript must be on because every map change is sent as a script through
        // javascriptIntegration.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        // Cached resources are used when available, and the network only when they are missing.
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Exposes this fragment to the page as JSInterface; only the methods annotated with
        // JavascriptInterface can be called from script.
        webViewMap.addJavascriptInterface(this, "JSInterface");

        // Remote inspection of the page is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        final WebViewClient webViewClient = new WebViewClient();
        // With a plain WebViewClient, links the page opens load inside this WebView rather than
        // being handed to another app.
        webViewMap.setWebViewClient(webViewClient);

        webViewMap.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e("console.log", consoleMessage.message());
                return true;
            }
        });

        webViewMap.loadUrl("file:///android_asset/www/map.html");
    }

    /**
     * Exibe diálogo para registrar e-mail do usuário
     */
    private void registerUserEmailIfNeeded() {
        Context ctx = getContext();
        Preferences preferences = new Preferences(ctx);

        // The dialog flow runs only when both the ask-for-email flag and the LGPD flag are set.
        if (preferences.askForEmail() && preferences.isLGPDEnabled()) {
            // The askForEmail preference is set to "0" before the request, whatever its result
            // turns out to be.
            if (ctx != null) Functions.setPreference("askForEmail", "0", ctx);

            AccessService.getInstance().checkEmail(getContext(), response -> {
                if (response.isSuccess()) {
                    Boolean hasEmail = (Boolean) response.getData().get("hasEmail");
                    // A missing or false hasEmail opens the registration dialog; only an explicit
                    // true skips it.
                    if (null == hasEmail || hasEmail.equals(false)) {
                        EmailRegistryDialog dialog = new EmailRegistryDialog();
                        dialog.show(getParentFragmentManager());
                    }
                }
            });
        }
    }

    /**
     * Exibe dialog para alteração de senha do usuário
     */
    private void showChangePasswordIfNeeded() {
        final Context ctx = getContext();
        final Preferences preferences = new Preferences(ctx);

        if (preferences.shouldChangePassword() && preferences.isLGPDEnabled()) {
            ChangePasswordDialog dialog = new ChangePasswordDialog(false);
            dialog.setCallback(new ChangePasswordDialog.Callback() {
                @Override
                public void onSuccess(String password) {
                    // The password chosen in the dialog is saved to the preferences.
                    preferences.setUserPassword(password);
                }

                @Override
                public void onClosed() {
                    // Closing the dialog clears the must-change flag, and a toast tells the user
                    // where the password can be changed later.
                    preferences.shouldChangePassword(false);
                    Functions.toast(ctx, "Também é possível alterar sua senha em Configurações > Alterar Senha");
                }
            });
            dialog.show(getParentFragmentManager());
        }
    }

    private void notifyDebugMode() {
        // Shows the environment name in upper case as a long toast, and only when debug mode is
        // on.
        if (Config.DEBUG_MODE) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.debug_mode_on, Config.ENV.toUpperCase()), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ties automatic refreshing to the started state; onStop cancels what is posted here.
        startScheduleUpdateMap();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopScheduleUpdateMap();
    }

    private void configureMapPagination() {
        // Sets the label to the starting page, which is 1.
        updatePageCount(currentPage);

        mapPagination.setVisibility(View.GONE);

        // Page up moves the label right away but delays the load, so quick taps load only the
        // final page; for example, three taps within 500 ms from page 1 load page 4 once.
        mapPagination.findViewById(R.id.page_up).setOnClickListener(v -> {
            if (currentPage < lastPage) {
                updatePageCount(++currentPage);
                scheduleDevicesUpdate();
            }

            updatePaginationButtonState();
        });

        mapPagination.findViewById(R.id.page_down).setOnClickListener(v -> {
            // Page down mirrors page up and never goes below 1.
            if (currentPage > 1) {
                updatePageCount(--currentPage);

                scheduleDevicesUpdate();
            }

            updatePaginationButtonState();
        });

        // Tapping the page number opens a dialog for typing a page; any dialog still open under
        // the same tag is removed first, so only one is shown.
        mapPagination.findViewById(R.id.page).setOnClickListener(v -> {
            if (getActivity() == null) return;
            FragmentManager manager = getActivity().getFragmentManager();
            android.app.Fragment prev = manager.findFragmentByTag("map_pagination_dialog");
            if (prev != null) {
                manager.beginTransaction().remove(prev).commit();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("lastPage", lastPage);
            bundle.putInt("currentPage", currentPage);
            bundle.putInt("total", total);
            bundle.putInt("perPage", perPage);

            final MapPaginationDialogFragment dialog = new MapPaginationDialogFragment();
            dialog.setArguments(bundle);
            dialog.setOnPaginationResult(page -> {
                // corrige a página se o usuário informar um valor
                // menor ou maior que o do fim ou início do intervalo
                currentPage = page > lastPage ? lastPage : (page < 1 ? 1 : page);
                updatePageCount(currentPage);
                updatePaginationButtonState();

                loadAndUpdateDevices();
            });
            dialog.show(manager, "map_pagination_dialog");
        });

        // Right after setup lastPage is 0, so both buttons get the disabled color.
        updatePaginationButtonState();
    }

    private void updatePaginationButtonState() {
        // Page up is colored as enabled only below lastPage, and page down only above page 1; the
        // color is the only visible difference.
        int colorPagination = currentPage < lastPage ? colorPrimary : paginationDisabledColor;
        updateColorPaginationButton(R.id.page_up, colorPagination);

        colorPagination = currentPage > 1 ? colorPrimary : paginationDisabledColor;
        updateColorPaginationButton(R.id.page_down, colorPagination);
    }

    @SuppressLint("SetTextI18n")
    private void updatePageCount(int page) {
        ((TextView) mapPagination.findViewById(R.id.page)).setText(Integer.toString(page));
    }

    private void updateColorPaginationButton(int id, int color) {
        // The button background must be a LayerDrawable with a button_round layer that is a
        // GradientDrawable; only that layer is recolored.
        LayerDrawable layerDrawable = (LayerDrawable) mapPagination.findViewById(id).getBackground();
        GradientDrawable ring = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.button_round);
        ring.setColor(color);
    }

    private void loadVariables() {
        // After the server variables load, administrative messages are shown and the options menu
        // is invalidated, so onPrepareOptionsMenu runs again with the new preferences.
        AccessService.getInstance().loadVariables(getActivity(), response -> {
            if (response.isSuccess()) {
                AccessService.getInstance().showAdministrativeMessages(getActivity());

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                    showContractIfNeeded();
                }
            }
        });
    }

    /**
     * Exibe contrato de termos e condições de uso
     */
    private void showContractIfNeeded() {
        Context ctx = getContext();
        Preferences preferences = new Preferences(ctx);

        // The terms screen opens only when terms text exists, acceptance is pending and LGPD is
        // enabled.
        if (!TextUtils.isEmpty(preferences.getTerms())
                && preferences.needToAcceptTerms() && preferences.isLGPDEnabled()) {
            startActivity(new Intent(getActivity(), AcceptTermsActivity.class));
        }
    }

    /**
     * Cria listagem para veículos
     *
     * @param rootView   Objeto inflado contendo dados da view da aplicação
     * @param colorAc    Cor do botão
     */
    private void createGridForSearchVehicles(View rootView, String colorAc) {
        btnGrid = rootView.findViewById(R.id.map_btnGrid);
        btnGrid.setOnClickListener(v -> slideUpDown());
        // Only the itemGridButton layer, tinted with colorAc, becomes the background; if the
        // drawable cannot be loaded, the button keeps its default background.
        LayerDrawable layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.button_round_grid, null);
        if (layerDrawable != null) {
            GradientDrawable ring = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.itemGridButton);
            ring.setColor(Color.parseColor(colorAc));
            btnGrid.setBackground(ring);
        }

        gridSearchView = rootView.findViewById(R.id.grid_search);
        setupSearchView();

        gridListView = rootView.findViewById(R.id.grid_list);
        // Saving the layout state on each scroll-state change lets createGridView put the list
        // back at the same position after every refresh.
        gridListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (recyclerView.getLayoutManager() != null) {
                    recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }
        });
    }

    @Override
    public boolean isGridVisible() {
        // Returns false before onCreateView has assigned slider.
        return slider != null && slider.getVisibility() == View.VISIBLE;
    }

    private void scheduleDevicesUpdate() {
        // Clears every pending callback on handler, so only the most recent page change loads, 500
        // ms after the last tap.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::loadAndUpdateDevices, 500);
    }

    /**
     * Atualiza os devices do mapa de acordo com a página ou pesquisa válida
     */
    private void loadAndUpdateDevices() {
        // When offline, the method shows a message and returns before touching the views or the
        // timer.
        if (!Functions.isOnline(getActivity())) {
            Functions.showOfflineMessage(getContext());
            return;
        }

        final View emptyState = slider.findViewById(R.id.empty_state);
        emptyState.setVisibility(View.GONE);

        // Starts the refresh spinner and cancels the pending automatic refresh, so at most one is
        // queued at a time.
        startUpdateIconAnimation();
        stopScheduleUpdateMap();

        // Picks the toast text in this order: the search term first, then the page number if
        // pagination is showing, then a generic message.
        if (searchTerm != null && !searchTerm.isEmpty()) {
            showMessageMapUpdated(Html.fromHtml(getString(R.string.search_vehicle_term, searchTerm)).toString());
        } else if (mapPagination.isShown()) {
            showMessageMapUpdated(getResources().getString(R.string.loading_page_on_map, Integer.toString(currentPage)));
        } else {
            showMessageMapUpdated(R.string.update_in_progress);
        }

        deviceService.loadDevices(getActivity(), currentPage, searchTerm, true, (response) -> {
            stopUpdateIconAnimation();
            // A reply that arrives after onStop arms nothing: onStart schedules the next refresh.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                startScheduleUpdateMap();
            }

            try {
                if (response.isSuccess()) {
                    // Address cache entries from the previous load are dropped once new data
                    // arrives.
                    addressOnMarkers.clear();
                    javascriptIntegration("getPositionMap()");

                    // createMarkers falls back to the devices in SQLite when this list is empty.
                    createMarkers(response.getData());

                    // A successful device response is treated as a PageableResponse, which is
                    // where the paging fields come from.
                    @SuppressWarnings("unchecked") final PageableResponse<List<Device>> devicePageableResponse = (PageableResponse<List<Device>>) response;

                    lastPage = devicePageableResponse.getLastPage();
                    total = devicePageableResponse.getTotal();
                    perPage = devicePageableResponse.getPerPage();

                    // The pagination bar is visible only when there is more than one page.
                    mapPagination.setVisibility(lastPage > 1 ? View.VISIBLE : View.GONE);

                    // se a página retornada pelo servidor mudou, ajusta o zoom
                    final int pageFromServer = devicePageableResponse.getCurrentPage();
                    // When the server page changes, for example from 1 to 2, the map jumps to
                    // fixed coordinates at zoom 5; the first load of page 1 keeps the current
                    // view.
                    if (currentPageFromServer != pageFromServer) {
                        zoomMap("-22.123", "-47.123", "5");
                    }
                    currentPageFromServer = devicePageableResponse.getCurrentPage();

                    // A search that returns exactly one device zooms to it at level 17, and
                    // missing coordinates become "0"; a null searchTerm also passes this check.
                    if (!"".equals(searchTerm) && response.getData().size() == 1) {
                        final String latitude = response.getData().get(0).getLatitude() != null ? response.getData().get(0).getLatitude() : "0";
                        final String longitude = response.getData().get(0).getLongitude() != null ? response.getData().get(0).getLongitude() : "0";
                        zoomMap(latitude, longitude, "17");
                    }

                    // The showFilter preference is reset only on an unfiltered first page while
                    // the pagination bar is not shown.
                    if (!mapPagination.isShown() && currentPage == 1 && (searchTerm == null || searchTerm.isEmpty()) && getActivity() != null) {
                        Functions.setPreference("showFilter", "0", getActivity());
                    }

                    // Coordinates from the arguments are applied last, so they override the zooms
                    // above.
                    if (null != zoomLatitude && null != zoomLongitude) {
                        zoomMap(zoomLatitude, zoomLongitude);
                    }

                    updatePaginationButtonState();
                    showMessageMapUpdated(R.string.updated_informations);
                } else {
                    // Only failure messages that contain the defaulting or access-denied text lead
                    // to the login redirect; any other failure is ignored here.
                    if (response.getMsg() != null && (response.getMsg().contains(getString(R.string.defaulting)) || response.getMsg().contains(getString(R.string.access_denied)))) {
                        alertAndRedirectToLogin();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Função que mostra texto informado como parâmetro no Toast da aplicação
     *
     * @param message Mensagem para ser exibida
     */
    private void showMessageMapUpdated(int message) {
        showMessageMapUpdated(getResources().getString(message));
    }

    /**
     * Toasts are throttled: a message within 500 ms of the last shown toast is dropped, so a fast
     * reply can hide the updated-information toast.
     */
    private void showMessageMapUpdated(String message) {
        if (null == getActivity()) return;

        if (null == lastMapUpdateNotification
                || Calendar.getInstance().getTimeInMillis() >= lastMapUpdateNotification + 500) {
            try {
                if (messageToast != null) {
                    // The previous toast is cancelled so that only one is on screen.
                    messageToast.cancel();
                }

                messageToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                final View toastView = messageToast.getView();
                // getView can return null, and in that case the toast keeps its default style.
                if (toastView != null) {
                    toastView.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    TextView text = messageToast.getView().findViewById(android.R.id.message);
                    text.setTextColor(Color.WHITE);
                }


                // With the grid open, the toast moves up by 180 dp as a fraction of screen height;
                // for example, 540 px on a 1920 px screen gives 0.28.
                if (isGridVisible()) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    messageToast.setMargin(messageToast.getHorizontalMargin(), Math.abs(GRID_VIEW_TOP) / metrics.heightPixels);
                }

                messageToast.show();
            } catch (NullPointerException npe) {
                Log.e("WebViewMapFragment", npe.getMessage(), npe);
            }

            // The timestamp is updated even when showing the toast threw an error, so the throttle
            // still applies.
            lastMapUpdateNotification = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Função que irá criar os markers no mapa de acordo
     * com a localização do dispositivo.
     *
     * @param loadedDevices Tabela de dados com atualização de veículo(s).
     */
    private void createMarkers(List loadedDevices) {
        // The list is raw because server items are Device objects while database rows are
        // ContentValues, which are converted inside the loop.
        List devices = !loadedDevices.isEmpty() ? loadedDevices : db.getDevices();

        // The plate from a notification is read and then removed, so it affects only one marker
        // pass.
        final String zoomPlate = Functions.getPreferences("deviceFromNotification", getContext());
        if (getContext() != null) Functions.removePreference("deviceFromNotification", getContext());

        // All markers are removed before the pass, so the map shows only this list.
        javascriptIntegration("mapClear()");
        javascriptIntegration("setPositionMap()");

        // For an empty list nothing below runs: the grid is not rebuilt and devicesGrid keeps its
        // previous contents.
        if (null != devices && !devices.isEmpty()) {
            // The action buttons drop back and the anti-theft bar closes, because the selected
            // marker was removed by mapClear.
            moveMapActionButtons(0);
            if (antiTheftBar.getVisibility() == View.VISIBLE) {
                hideAntiTheftBar();
            }

            final FragmentActivity activity = getActivity();
            if (null == activity) return;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null == inflater) return;

            devicesGrid.clear();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Markers show the device label when the labelType preference is "label", and the
            // license plate otherwise.
            final String labelType = prefs.getString("labelType", "licensePlate");
            final boolean useLabel = "label".equals(labelType);
            // Unit suffix added to each device's hourmeter value.
            final String suffix = Functions.getUserVariable(getContext(), "hourmeter");

            // These locals shadow the zoom fields; the fields are reached through this below.
            String zoomLatitude = "", zoomLongitude = "", lastLicensePlate = "";

            for (int i = 0; i < devices.size(); i++) {
                final Device device = (devices.get(i) instanceof Device)
                        ? (Device) devices.get(i)
                        : Functions.contentValuesToClass(((ContentValues) devices.get(i)), Device.class);

                // pula iteração se o device for nulo ou se repetir
                // a placa do device anterior
                if (null == device || lastLicensePlate.equals(device.getLicensePlate())) {
                    // Only consecutive duplicates are skipped: plates A, A, B give two markers,
                    // while A, B, A give three.
                    continue;
                }

                lastLicensePlate = device.getLicensePlate();

                // The marker whose plate matches the notification plate supplies the zoom target
                // for after the loop.
                if (!zoomPlate.isEmpty() && zoomPlate.equals(device.getLicensePlate())) {
                    zoomLatitude = device.getLatitude();
                    zoomLongitude = device.getLongitude();
                }

                final String odometer = device.getOdometer() + " km";
                String title = device.getLicensePlate();
                String label = device.getLabel();

                // usa label se o usuário tiver preferrência
                if (useLabel && label != null && !label.isEmpty()) {
                    // se for maior que 8 caracteres, corte as informações
                    if (label.length() > 8) {
                        // Example: the label "ABCDEFGHIJ" becomes the title "ABCDEFGH"; the label
                        // field sent below stays untrimmed.
                        label = label.substring(0, 8);
                    }

                    title = label;
                }

                // Each device that gets a marker is also added to the grid list, in the same
                // order.
                devicesGrid.add(device);

                final JSONObject markers = new JSONObject();

                try {
                    // Fields the page reads from each marker; title holds the plate or the
                    // shortened label.
                    markers.put("ign", (device.getIgn() ? "ON" : "OFF"));
                    markers.put("date", Functions.formatDateBr(device.getDate()));
                    markers.put("address", device.getAddress());
                    markers.put("label", device.getLabel() != null ? device.getLabel() : "");
                    markers.put("speed", device.getSpeed() + " km/h");
                    markers.put("battery", device.getForce() + " v");
                    markers.put("odometer", odometer);
                    markers.put("outOne", device.getOutOne());
                    markers.put("outTwo", device.getOutTwo());
                    markers.put("id", device.getId());
                    markers.put("deviceId", device.getDeviceId());
                    markers.put("latitude", device.getLatitude());
                    markers.put("longitude", device.getLongitude());
                    markers.put("type", device.getType());
                    markers.put("licensePlate", device.getLicensePlate());
                    markers.put("direction", device.getDirection());
                    markers.put("groupColor", device.getGroupColor());
                    markers.put("title", title);
                    markers.put("model", device.getModel());
                    markers.put("isLbsModels", device.isIsca());
                    markers.put("originPosition", device.getOriginPosition());
                    markers.put("hourmeter", Functions.addSuffix(device.getHourmeter(), suffix));
                } catch (final JSONException e) {
                    // After a JSON error the marker is still sent with the fields that were put
                    // before the failure.
                    e.printStackTrace();
                }

                // The JSONObject text is a valid object literal, so it goes straight into the
                // addMarker call.
                javascriptIntegration("addMarker("+ markers +")");
            }

            // Coordinates from the arguments take precedence over the plate stored in the
            // deviceFromNotification preference.
            if (null != this.zoomLatitude && null != this.zoomLongitude) {
                zoomMap(this.zoomLatitude, this.zoomLongitude);
            } else if (!zoomLongitude.isEmpty() && !zoomLatitude.isEmpty()) {
                zoomMap(zoomLatitude, zoomLongitude);
            }

            // The grid is rebuilt only after every marker has been added to devicesGrid.
            createGridView();
        }
    }

    @JavascriptInterface
    public void loadOtherInformation(String licensePlate) {
        // JavascriptInterface methods run on a WebView thread, so the database lookup and view
        // work are posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Device device = db.getDeviceByLicensePlate(licensePlate);
            // Fetches the address of the clicked device and pushes it to the page; see loadAddress
            // for the caching.
            loadAddress(getActivity(), device);
        });
    }

    @JavascriptInterface
    public void mapClick() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // A tap on empty map closes the anti-theft bar and returns the action buttons to their
            // resting place.
            hideAntiTheftBar();
            moveMapActionButtons(0);
        });
    }

    private void moveMapActionButtons(int y) {
        // Converts dp to pixels and negates them, so a positive y moves the buttons up and 0
        // returns them.
        float yAxis = -Functions.convertDpToPixel(y);
        Functions.move(mapActions, yAxis, 150);
    }

    @JavascriptInterface
    public void markerClick(String licensePlate) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // The lookup is by plate in SQLite, so the selection matches the most recently stored
            // data.
            deviceSelectedOnMarkerClick = db.getDeviceByLicensePlate(licensePlate);

            // Lifts the action buttons by 55 dp to make room for the anti-theft bar.
            moveMapActionButtons(55);
            mapPositionButton.setOnClickListener(f -> {
                // Opens an external map search for the selected device's coordinates, formatted as
                // latitude,longitude.
                Uri gmmIntentUri = Uri.parse(String.format("https://www.google.com/maps/search/?api=1&query=%s,%s", deviceSelectedOnMarkerClick.getLatitude(), deviceSelectedOnMarkerClick.getLongitude()));
                startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
            });
            mapDirectionButton.setOnClickListener(f -> {
                // Same as the position button, but opens directions with the device as the
                // destination.
                Uri gmmIntentUri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&destination=%s,%s", deviceSelectedOnMarkerClick.getLatitude(), deviceSelectedOnMarkerClick.getLongitude()));
                startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
            });

            // habilita o bloqueio virtual
            final FragmentActivity activity = getActivity();
            // The anti-theft bar is offered only when the app is not limited and anti-theft is
            // allowed.
            if (appLimited.equals("0") && appAf.equals("1") && activity != null) {
                showAntiTheftBar();
                updateAntiTheftLabel(licensePlate);

                if (null != deviceSelectedOnMarkerClick) {
                    deviceService.loadAntiTheftStatus(deviceSelectedOnMarkerClick, activity, status -> {
                        // The switch is set through checkAntiTheft so the change listener does not
                        // send this server value back as a user change; "1" means on.
                        checkAntiTheft(status.equals("1"));
                        deviceSelectedOnMarkerClick.setAntiTheftStatus(status);
                    });
                }
            }
        });
    }

    private void updateAntiTheftLabel(String licensePlate) {
        antiTheftSwitch.setText(getString(R.string.anti_theft_virtual, licensePlate));
    }

    private void setListeners() {
        antiTheftSwitch.setOnCheckedChangeListener(this::onAntiTheftSwitchChange);
        antiTheftSwitch.setOnTouchListener(this::onAntiTheftIsTouch);
    }

    private void onAntiTheftSwitchChange(View v, boolean isChecked) {
        final Context ctx = getActivity();
        // Consumes the suppression flag once, so a programmatic setChecked does not reach the
        // server.
        if (disableOnCheckedAntiTheftListener) {
            disableOnCheckedAntiTheftListener = false;
            return;
        }

        if (Functions.isOffline(ctx)) {
            Functions.showOfflineMessage(ctx);
            return;
        }

        if (null != deviceSelectedOnMarkerClick) {
            progressDialog.show();
            // The new state is read from the switch: "1" when checked, "0" otherwise.
            String value = antiTheftSwitch.isChecked() ? "1" : "0";

            deviceService.changeAntiTheftStatus(value, deviceSelectedOnMarkerClick, ctx, response -> {
                if (response.isSuccess()) {
                    Toast.makeText(ctx, String.format("Antifurto %s para %s", antiTheftSwitch.isChecked() ? "ativado" : "desativado", deviceSelectedOnMarkerClick.getLicensePlate()), Toast.LENGTH_LONG).show();
                } else {
                    // On failure the switch is put back to its previous state without firing
                    // another request.
                    checkAntiTheft(!antiTheftSwitch.isChecked());
                }

                // The dialog is dismissed whether the change succeeded or failed.
                progressDialog.dismiss();
            });
        }
    }

    private void checkAntiTheft(Boolean checked) {
        // setChecked fires the change listener only when the state actually changes, so the flag
        // may stay set; onAntiTheftIsTouch clears it.
        disableOnCheckedAntiTheftListener = true;
        antiTheftSwitch.setChecked(checked);
    }

    private boolean onAntiTheftIsTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Clearing the flag on finger lift, before the switch toggles, ensures a real user
            // toggle is never swallowed by a leftover flag.
            disableOnCheckedAntiTheftListener = false;
        }

        // Returning false lets the switch handle the touch normally.
        return false;
    }

    private void showAntiTheftBar() {
        antiTheftBar.setVisibility(View.VISIBLE);
    }

    private void hideAntiTheftBar() {
        antiTheftBar.setVisibility(View.GONE);
    }

    private void createGridView() {
        // A new adapter is created on every pass, over the same devicesGrid list.
        mAdapter = new GridListAdapter(getActivity(), devicesGrid, this);

        FragmentActivity activity = getActivity();
        if (null != activity) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());

            gridListView.setLayoutManager(layoutManager);
            gridListView.setItemAnimator(new DefaultItemAnimator());
            gridListView.setAdapter(mAdapter);

            try {
                // The inner search field is found through its framework id name and limited to 20
                // characters; any failure is only logged.
                EditText searchEditText = gridSearchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
                searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            } catch (Exception e) {
                Log.e("", e.getMessage(), e);
            }

            if (gridListView.getLayoutManager() != null)
                gridListView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            try {
                // Applies the text already in the search box to the new adapter, so the filter
                // survives a refresh.
                onQueryTextChange(gridSearchView.getQuery().toString());
            } catch (Exception e) {
                Log.e("onQueryTextChange", e.getMessage(), e);
            }
        }
    }

    @Override
    public void slideUpDown() {

        // GONE means closed: opening slides the grid up and lifts the button to GRID_VIEW_TOP, and
        // closing reverses both.
        if (slider.getVisibility() == View.GONE) {
            Animation bottomUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
            slider.setVisibility(View.VISIBLE);
            slider.startAnimation(bottomUp);

            startAnimation(btnGrid, GRID_VIEW_TOP);

            if (searchFilterChip.isShown()) {
                int bottomMargin = ((ViewGroup.MarginLayoutParams) btnGrid.getLayoutParams()).bottomMargin;
                // Centers the chip in the gap above the button; for example, bottomMargin 48,
                // button 40 and chip 30 give GRID_VIEW_TOP + (4 − 15), which is GRID_VIEW_TOP −
                // 11.
                int chipMarginTop = Math.abs(bottomMargin - btnGrid.getHeight());
                Functions.move(searchFilterChip, GRID_VIEW_TOP + (chipMarginTop / 2f - (searchFilterChip.getHeight() / 2f)));
            }

        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
            slider.setVisibility(View.GONE);
            slider.startAnimation(bottomDown);

            startAnimation(btnGrid, 0);

            if (searchFilterChip.isShown()) {
                Functions.move(searchFilterChip, 0);
            }
        }
    }

    private void startAnimation(View view, float yTo) {
        Functions.move(view, yTo);
    }

    private void setupSearchView() {
        if (gridSearchView != null) {
            // The search box starts expanded at full width with this fragment as its listener.
            gridSearchView.setIconifiedByDefault(false);
            gridSearchView.setMaxWidth(Integer.MAX_VALUE);
            gridSearchView.setOnQueryTextListener(this);
            gridSearchView.setQueryHint(getString(R.string.search_plate));

            try {
                EditText searchEditText = gridSearchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
                searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            } catch (Exception e) {
                Log.e("", e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) {
            // Typing filters only the loaded list; no server request is made until a query is
            // submitted.
            mAdapter.filter(newText);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query becomes a server-side filter, starting from page 1.
        searchFilterChip.setText(getString(R.string.filtered_by, query)).show();

        if (isGridVisible()) {
            // With the grid open, the chip is lifted so it sits above the slider.
            Functions.move(searchFilterChip, GRID_VIEW_TOP);
        }

        currentPage = 1;
        searchTerm = query;
        updatePageCount(currentPage);
        loadAndUpdateDevices();
        // Returning false lets SearchView run its default submit handling.
        return false;
    }

    private void zoomMap(String latitude, String longitude, String zoom) {
        // Non-numeric coordinates cancel the zoom; the zoom level is passed as given.
        final String lat = toJsNumber(latitude);
        final String lng = toJsNumber(longitude);
        if (lat == null || lng == null) return;
        javascriptIntegration("setView(" + lat + ", " + lng + ", " + zoom + ")");
    }

    /**
     * Public variant with a fixed zoom level of 15, used for the coordinates from the arguments.
     */
    public void zoomMap(String latitude, String longitude) {
        final String lat = toJsNumber(latitude);
        final String lng = toJsNumber(longitude);
        if (lat == null || lng == null) return;
        javascriptIntegration("setView(" + lat + ", " + lng + ",15)");
    }

    private static String toJsNumber(String value) {
        if (value == null) return null;
        try {
            // Parsing and formatting again means only numeric text reaches the script: " -23.5 "
            // becomes "-23.5", "1e2" becomes "100.0", and "abc" becomes null.
            return String.valueOf(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the timer again on detach, even though onStop already does this.
        stopScheduleUpdateMap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The call-center item is visible only when the clientInfo preference is not empty.
        final String clientInfo = Functions.getPreferences("clientInfo", getContext());

        final MenuItem item = menu.findItem(R.id.up_action_update);
        final MenuItem menuCallcenter = menu.findItem(R.id.up_action_callcenter);

        if (menuCallcenter != null) {
            menuCallcenter.setVisible(clientInfo != null && !clientInfo.isEmpty());
            menuCallcenter.getActionView().setOnClickListener(v -> {
                if (getActivity() != null) {
                    // The contact dialog shows the clientInfo text in a web view, with this style
                    // placed before it.
                    String style = "<style type=\"text/css\">body { overflow: hidden; font-family: Roboto; font-size: 16px; min-height: 200px; height: 400px} p {opacity: 0.56}</style>";
                    String body = Functions.getPreferences("clientInfo", getActivity());

                    final Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.contact_information));
                    bundle.putString("message", style + body);
                    bundle.putBoolean("useWebView", true);

                    FragmentManager fm = getActivity().getFragmentManager();
                    MessageBoxDialogFragment messageBoxDialogFragment = new MessageBoxDialogFragment();
                    messageBoxDialogFragment.setArguments(bundle);
                    messageBoxDialogFragment.show(fm, "fragment_edit_name");
                }
            });
        }

        // Rebuilt each time the menu is prepared; the start and stop methods do nothing until this
        // has run.
        updateIconImageView = item.getActionView().findViewById(R.id.ic_up_action_update);
        updateIconAnimationSet = new AnimationSet(true);
        updateIconAnimationSet.setInterpolator(new LinearInterpolator());
        updateIconAnimationSet.setFillAfter(true);
        updateIconAnimationSet.setFillEnabled(true);

        // One full turn around the icon's center every 1000 ms, repeated until
        // stopUpdateIconAnimation.
        RotateAnimation iconRotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        iconRotateAnimation.setRepeatCount(Animation.INFINITE);
        iconRotateAnimation.setDuration(1000);
        updateIconAnimationSet.addAnimation(iconRotateAnimation);

        // A custom action view does not trigger the item's own click, so clicks are routed to
        // onOptionsItemSelected by hand.
        item.getActionView().setOnClickListener(v -> onOptionsItemSelected(item));

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.up_action_update) {
            // The refresh item reloads the current page and search right away.
            loadAndUpdateDevices();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inicia a animação de atualiza que fica nos itens
     * do painel superior da aplicação
     */
    private void startUpdateIconAnimation() {
        if (updateIconImageView != null) {
            updateIconImageView.startAnimation(updateIconAnimationSet);
        }
    }

    /**
     * 'Cancela' a animação que está rodando no ícone de atualização
     */
    private void stopUpdateIconAnimation() {
        if (updateIconImageView != null) {
            updateIconAnimationSet.cancel();
            updateIconImageView.clearAnimation();
        }
    }

    /**
     * Agenda a atualização automática do mapa após TIME_TO_UPDATE_MAP,
     * caso o usuário não tenha desativado a atualização automática
     */
    private void startScheduleUpdateMap() {
        if (null == getActivity()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Automatic refresh defaults to on; when the setting is off, nothing is scheduled and only
        // manual refreshes run.
        boolean autoMapUpdate = prefs.getBoolean("autoUpdate", true);

        if (autoMapUpdate) {
            // Posts a single run; each load posts the next one when its reply arrives, which gives
            // a repeating cycle.
            task.postDelayed(this::loadAndUpdateDevices, TIME_TO_UPDATE_MAP);
        }
    }

    /**
     * Cancela a atualização automática agendada do mapa
     */
    private void stopScheduleUpdateMap() {
        // Clears only the automatic refresh, because task holds nothing else.
        task.removeCallbacksAndMessages(null);
    }

    private void alertAndRedirectToLogin() {
        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.login_fail));
            builder.setMessage(getResources().getString(R.string.sys_bloq));
            // The alert cannot be dismissed; OK opens the login screen and finishes the current
            // activity.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.Ok, (dialog, which) -> {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                if (getActivity() != null) getActivity().finish();
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Carrega informações sobre o endereço selecionado utilizando geolocalização
     *
     * @param context Objeto contendo dados da aplicação
     * @param device  Objeto contendo dados do veículo
     */
    private void loadAddress(final Context context, final Device device) {
        // Addresses are cached per deviceId until the next successful load; a failed request
        // caches nothing, so the next click tries again.
        if (!addressOnMarkers.containsKey(device.getDeviceId())) {
            deviceService.loadAddress(device, context, (response) -> {
                if (response.isSuccess()) {
                    String address = (String) response.getData().get("address");
                    if (address == null) {
                        address = context.getString(R.string.address_not_found);
                    }
                    // JSONObject.quote escapes the address into a JavaScript string literal before
                    // it is placed in the call.
                    javascriptIntegration("loadAddress(" + JSONObject.quote(address) + ")");
                    addressOnMarkers.put(device.getDeviceId(), address);
                }
            });
        } else {
            javascriptIntegration("loadAddress(" + JSONObject.quote(addressOnMarkers.get(device.getDeviceId())) + ")");
        }
    }

    /**
     * Realiza integração javascript
     *
     * @param javascriptCode código a ser executado
     */
    private void javascriptIntegration(String javascriptCode) {
        // Wraps the expression in a function that returns it, and ignores the result;
        // evaluateJavascript must be called on the main thread.
        webViewMap.evaluateJavascript("(function() { return " + javascriptCode +"; })();", value -> {});
    }
}
