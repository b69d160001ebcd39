/*
 * Shows a vehicle's route for a date and time window on a map page loaded into a WebView, and
 * drives that page only through JavaScript calls. onCreateView reads the window and device ids
 * from the fragment arguments and asks ReportService for route points. On success it keeps the
 * list and draws a polyline plus flag markers; the four checkboxes redraw that same stored list
 * with their flag filters changed. The page can call back into loadOtherInformation with a
 * coordinate pair. The address for that pair is looked up through DeviceService, cached by
 * coordinates and handed to the page's loadAddress function.
 */
package br.com.allaria.movit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.model.RoutePoint;
import br.com.allaria.movit.service.DeviceService;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMapSubFragment extends Fragment {
    private WebView webViewMap;
    private ProgressBar progressBar;
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private String deviceId;
    private String deviceIdSatellite;
    private List<RoutePoint> routePointsList;
    /**
     * These four flags decide which marker types createRoutePoints draws; the polyline is drawn
     * whatever they hold.
     */
    private boolean flagFirst = true;
    private boolean flagOn = true;
    private boolean flagOff = true;
    private boolean flagLast = true;
    private boolean isLoading;
    /**
     * Resolved addresses keyed by the latitude string joined directly to the longitude string,
     * e.g. "-23.5" and "-46.6" give "-23.5-46.6"; only successful lookups are stored.
     */
    private final Map<String, String> addressOnMarkers = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_fragment_webview_map, container, false);

        webViewMap = view.findViewById(R.id.webview_sub_map);
        webViewMap.setWebChromeClient(new WebChromeClient());
        webViewMap.getSettings().setJavaScriptEnabled(true);
        webViewMap.loadUrl("file:///android_asset/www/map.html");
        // Exposes this fragment to page script as JSInterface, where only methods marked
        // @JavascriptInterface (here loadOtherInformation) are callable.
        webViewMap.addJavascriptInterface(WebViewMapSubFragment.this, "JSInterface");

        // Without an activity, the arguments, progress bar and checkbox listeners are never set
        // up, so no report is loaded.
        if (getActivity() == null) return view;

        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        startTime = getArguments().getString("startTime");
        endTime = getArguments().getString("endTime");
        deviceId = getArguments().getString("deviceId");
        deviceIdSatellite = getArguments().getString("deviceIdSatellite");

        progressBar = view.findViewById(R.id.subfrag_map_progressBar);
        progressBar.setVisibility(View.GONE);

        // Has to run after progressBar is assigned, because loadRoutePointsReport makes it
        // visible.
        loadRoutePointsReport();

        CheckBox checkFirst = view.findViewById(R.id.info_flagStart);
        // Each listener only flips its flag and redraws the stored list without moving the camera;
        // until the report arrives routePointsList is null and createRoutePoints returns at once.
        checkFirst.setOnCheckedChangeListener((button, viewChecked) -> {
            flagFirst = viewChecked;
            createRoutePoints(routePointsList, false);
        });

        CheckBox checkOn = view.findViewById(R.id.info_flagOn);
        checkOn.setOnCheckedChangeListener((button, viewChecked) -> {
            flagOn = viewChecked;
            createRoutePoints(routePointsList, false);
        });

        CheckBox checkOff = view.findViewById(R.id.info_flagOff);
        checkOff.setOnCheckedChangeListener((button, viewChecked) -> {
            flagOff = viewChecked;
            createRoutePoints(routePointsList, false);
        });

        CheckBox checkLast = view.findViewById(R.id.info_flagFinish);
        checkLast.setOnCheckedChangeListener((button, viewChecked) -> {
            flagLast = viewChecked;
            createRoutePoints(routePointsList, false);
        });

        return view;
    }

    /**
     * For each point it adds the coordinates to the polyline and at most one marker, chosen in
     * priority order: first point gives start, last gives finish, ignition "1" gives on, "0" gives
     * off, each only if its flag is set. E.g. with flagFirst off the first point falls through to
     * the ignition checks; a single point with flagFirst off can get the finish flag. The camera
     * moves to the first point at zoom 14 only when positionCam is set and the start flag is
     * drawn.
     */
    private void createRoutePoints(List<RoutePoint> routePoints, boolean positionCam) {
        List<List<String>> route = new ArrayList<>();
        // Before the report has loaded there are no points to draw.
        if (getActivity() == null || routePoints == null) return;

        // Clearing first keeps a checkbox redraw from stacking new markers and lines on the old
        // ones.
        javascriptIntegration("mapClear(true)");
        int i = 0;
        for (RoutePoint r : routePoints) {
            List<String> routeSubItem = new ArrayList<>();
            routeSubItem.add(r.getLatitude());
            routeSubItem.add(r.getLongitude());
            route.add(routeSubItem);

            JSONObject infoWindow = new JSONObject();
            try {
                // Only "1" reads as ON, any other value as OFF; an exception here is logged and
                // the marker still goes out with whatever fields were put before it.
                infoWindow.put("ign", r.getIgnition().equals("1") ? "ON" : "OFF");
                infoWindow.put("date", Functions.formatDateBr(r.getDate()));
                infoWindow.put("speed", r.getSpeed() + " km/h");
                infoWindow.put("latitude", r.getLatitude());
                infoWindow.put("longitude", r.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String type = "";
            if (i == 0 && flagFirst) {
                type = "flag_start";
                if (positionCam)
                    javascriptIntegration("setView(" + r.getLatitude() + ", " + r.getLongitude() + ",14)");
            } else if ((i == (routePoints.size() - 1)) && flagLast) {
                type = "flag_finish";
            } else if (r.getIgnition().toUpperCase().equals("1") && flagOn) {
                type = "flag_ign_on";
            } else if (r.getIgnition().toUpperCase().equals("0") && flagOff) {
                type = "flag_ign_off";
            }

            if (!type.equals(""))
                javascriptIntegration("addMarkerReport(" + infoWindow + ", '" + type + "')");

            i++;
        }
        // The list's toString reads as a JS nested array, e.g. [[-23.5, -46.6], [-23.6, -46.7]],
        // given numeric coordinate strings.
        javascriptIntegration("addPolyline(" + route + ")");
    }

    @JavascriptInterface
    public void loadOtherInformation(String latitude, String longitude) {
        // Calls from page script arrive off the main thread, so the work is posted to the main
        // looper, where WebView calls must run.
        new Handler(Looper.getMainLooper()).post(() -> {
            Device device = new Device();
            device.setDeviceId(deviceId);
            device.setLatitude(latitude);
            device.setLongitude(longitude);
            loadAddress(getActivity(), device);
        });
    }

    private void loadAddress(@Nullable final Context context, @NonNull Device device) {
        String key = String.format("%s%s", device.getLatitude(), device.getLongitude());
        if (!addressOnMarkers.containsKey(key)) {
            // On a failed response nothing is cached and the page gets no loadAddress call.
            DeviceService.getInstance().loadAddress(device, context,
                    response -> {
                        if (response.isSuccess()) {
                            LinkedHashMap data = response.getData();
                            // A missing address field gives the address_not_found text, which is
                            // then cached like any found address.
                            String address = data.get("address") != null ? data.get("address").toString() : context.getString(R.string.address_not_found);
                            addressOnMarkers.put(key, address);
                            // JSONObject.quote turns the address into an escaped, quoted JS string
                            // literal.
                            javascriptIntegration("loadAddress(" + JSONObject.quote(address) + ")");
                        }
                    }
            );
        } else {
            String address = addressOnMarkers.get(key);
            javascriptIntegration("loadAddress(" + JSONObject.quote(address) + ")");
        }
    }

    private void loadRoutePointsReport() {

        // When offline a toast is shown and nothing is requested or drawn; the progress bar stays
        // hidden.
        if (!Functions.isOnline(getContext())) {
            Toast.makeText(getContext(),
                    R.string.system_offline,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        ReportService mService = ReportService.getInstance();
        ReportParameterRequest parameterRequest = new ReportParameterRequest();
        parameterRequest.setPerPage(50);
        // Each bound is passed as date and time joined by a space plus the time alone, e.g.
        // startDate D and startTime T give "D T" and "T"; one request is made with 50 per page.
        parameterRequest.setPeriodRange(new PeriodRange(String.format("%s %s", startDate, startTime), startTime, String.format("%s %s", endDate, endTime), endTime));
        parameterRequest.setDevice(new Device(deviceId, deviceIdSatellite));
        progressBar.setVisibility(View.VISIBLE);

        mService.loadRoutePointsReport(parameterRequest, getContext(),
                response -> {
                    if (response.isSuccess()) {
                        routePointsList = response.getData();
                        // Only this first draw passes true, so the map centers once and later
                        // redraws keep the view.
                        createRoutePoints(routePointsList, true);
                    }
                    // Hidden after either outcome, so a failed request does not leave the spinner
                    // showing.
                    progressBar.setVisibility(View.GONE);
                }
        );
    }

    private void javascriptIntegration(String javascript) {
        // Wraps the expression in an immediately invoked function that returns its value; the
        // result callback ignores that value.
        webViewMap.evaluateJavascript("(function() { return " + javascript + "; })();", s -> {

        });
    }

}
