/*
 * Tests the OpenStreetMap client's map, drawn in a WebView page through scripts the app evaluates.
 * The Scripts shadow keeps every evaluated script in a static list and records whether web
 * contents debugging was switched on, and forgetScripts resets both before each test. ran searches
 * the recorded scripts for a piece of text, which is how the tests see vehicles, views and
 * addresses reach the page. open signs in with the ROTA key and waits until a vehicle's JSON was
 * sent and two devices are cached.
 */
package br.com.allaria.movit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.fragments.WebViewMapFragment;
import br.com.allaria.movit.handler.SQLiteHandler;

/** The live fleet map on OpenStreetMap (ROTA): the calls WebViewMapFragment makes into map.html. */
@Config(shadows = OsmMapTest.Scripts.class)
public class OsmMapTest extends AppTestBase {

    /** Robolectric's WebView keeps only the last script it is given: this keeps them all. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static so tests read it without the shadow instance; forgetScripts clears it before each
         * test.
         */
        public static final List<String> run = new ArrayList<>();
        /**
         * Null until the app calls setWebContentsDebuggingEnabled, so a test can tell no call
         * apart from a call with false.
         */
        public static Boolean debugging;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            // The script is still passed on, so the default shadow keeps its own behaviour.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Records the flag that the app passes in.
            debugging = enabled;
        }
    }

    @Before
    public void forgetScripts() {
        // Static state would otherwise carry scripts from one test into the next.
        Scripts.run.clear();
        Scripts.debugging = null;
    }

    @Test
    public void fleetDrawnThroughMapHtmlAndRefreshed() throws IOException {
        MainActivity main = open();
        assertEquals("file:///android_asset/www/map.html", shadowOf((WebView) main.findViewById(R.id.webview_map)).getLastLoadedUrl());
        // A release build lets no debugger into the page.
        assertEquals(Boolean.FALSE, Scripts.debugging);
        // mapClear and a vehicle's JSON together show the fleet was redrawn through the page.
        assertTrue(ran("mapClear()") && ran("\"licensePlate\":\"QRS6T78\""));
        String page = asset("www/map.html");
        // Each function the app calls must be defined in the bundled map.html, so a renamed page
        // function fails here.
        for (String function : new String[]{"getPositionMap", "mapClear", "setPositionMap", "addMarker", "setView", "loadAddress", "addMarkerReport", "addPolyline"}) {
            assertTrue(function, page.contains("function " + function + "("));
        }
        assertTrue(asset("www/leaflet/leaflet.js").contains("Leaflet"));
        backend.find("vehicles", "licensePlate", "MNO3P45").put("latitude", "-22.95");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Looks for the changed latitude inside the JSON sent to the page after the minute
        // refresh.
        waitUntil(() -> ran("\"latitude\":\"-22.95\""));
    }

    @Test
    public void aReplyAfterTheScreenStopsSchedulesNothingUntilItStartsAgain() {
        MainActivity main = open();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.up_action_update).getActionView().performClick();
        // The update started above gets its reply while the screen is paused and stopped.
        ActivityController<MainActivity> screen = controller(main).pause().stop();
        waitUntil(AppTestBase::settled);
        backend.find("vehicles", "licensePlate", "MNO3P45").put("latitude", "-22.95");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(AppTestBase::settled);
        // No script with the new latitude reached the page while the screen was stopped.
        assertFalse(ran("\"latitude\":\"-22.95\""));
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> ran("\"latitude\":\"-22.95\""));
    }

    @Test
    public void markerClickLoadsTheAddressWithoutAntiTheftForThisUser() {
        MainActivity main = open();
        // The fragment is the page's JavaScript interface under JSInterface, so calling its
        // methods acts as the page's callbacks.
        WebViewMapFragment page = (WebViewMapFragment) shadowOf((WebView) main.findViewById(R.id.webview_map)).getJavascriptInterface("JSInterface");
        page.markerClick("MNO3P45");
        page.loadOtherInformation("MNO3P45");
        // The address reaches loadAddress as a JSON string, so its slash arrives escaped.
        waitUntil(() -> ran("loadAddress(\"Av. Francisco Glicério, 1180 - Centro, Campinas\\/SP\")"));
        // No anti-theft bar for this user.
        assertFalse(main.findViewById(R.id.map_af_bar).isShown());
        // The position button opens a maps search for the vehicle's coordinates.
        main.findViewById(R.id.map_position).performClick();
        Intent view;
        do view = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals("https://www.google.com/maps/search/?api=1&query=-22.9056,-47.0608", view.getDataString());
    }

    @Test
    public void pushMessagePlateShowsThatVehicleOnce() {
        open();
        // Cleared so only scripts from the launch below are seen.
        Scripts.run.clear();
        // A launch with a message extra, as from a tapped push, filters by the plate that opens
        // the text.
        MainActivity tapped = launch(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("message", "MNO3P45 Ignição desligada"));
        // The view centres on that vehicle at zoom 17, and the other vehicle is never sent.
        waitUntil(() -> ran("setView(-22.9056, -47.0608, 17)"));
        assertFalse(ran("QRS6T78"));
        assertEquals("Filtrado por: MNO3P45", ((TextView) tapped.findViewById(R.id.web_chip_search_filter).findViewById(R.id.text)).getText().toString());
        // Reopening the map from the drawer drops the filter and draws the other vehicle again.
        tapped.onDrawerItemSelected(null, 0);
        waitUntil(() -> ran("\"licensePlate\":\"QRS6T78\""));
    }

    /** Signs in as pedro and waits for both vehicles to be drawn and cached. */
    private MainActivity open() {
        MainActivity main = mainScreen("ROTA", "pedro", "osm123");
        // Waits for one vehicle's JSON to be sent and for both vehicles to be cached.
        waitUntil(() -> ran("\"licensePlate\":\"MNO3P45\"") && new SQLiteHandler(context()).getDevices().size() == 2);
        return main;
    }

    private static boolean ran(String text) {
        for (String script : Scripts.run) {
            if (script.contains(text)) return true;
        }
        return false;
    }

    private static String asset(String name) throws IOException {
        try (InputStream in = context().getAssets().open(name)) {
            // Reads the whole asset as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
