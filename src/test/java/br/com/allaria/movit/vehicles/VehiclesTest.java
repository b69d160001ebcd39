/*
 * These tests cover the Vehicles list (paging, search, refresh, the offline copy) and the report
 * screens a card leads to, against backend data each test edits first. Every test signs in through
 * vehicles(), which sets the field main that toolbar, search and report read, so it must run
 * before them. Cards are opened with unfold, which waits for the card's extra data. report goes
 * through the dialog fragment tagged fragment_edit_name and launches the VehicleActivity it
 * starts, and page then picks one of its tab fragments. Map checks read either the recording
 * Google map or the scripts recorded for the OpenStreetMap web view; pass also runs the clock,
 * while waitUntil does not.
 */
package br.com.allaria.movit.vehicles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;
import com.ramotion.foldingcell.FoldingCell;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.StreetViewActivity;
import br.com.allaria.movit.activity.VehicleActivity;
import br.com.allaria.movit.fragments.MapSubFragment;
import br.com.allaria.movit.fragments.WebViewMapSubFragment;
import br.com.allaria.movit.maps.OsmMapTest.Scripts;
import br.com.allaria.movit.model.Device;
import playservices.RecordingMap;
import playservices.ShadowSupportMapFragment;
import playservices.ShadowSupportStreetViewPanoramaFragment;

public class VehiclesTest extends AppTestBase {

    /**
     * These are joao's plates, in the order the list shows them with the unedited data.
     */
    private static final List<String> JOAO = List.of("ABC1D23", "DEF4G56", "GHI7J89", "JKL0M12");

    /**
     * This field is null until vehicles() signs in; every helper that uses it needs that call
     * first.
     */
    private MainActivity main;

    @Test
    public void listShowsTheUsersVehiclesAndRefreshReloadsThem() {
        // Vehicles is at drawer position 2 for this user.
        ListView list = vehicles("joao", "1234", 2);
        assertEquals(JOAO, plates(list));
        // The second row starts at 0 km/h; the server's speed for that vehicle is then changed to
        // 47.
        assertEquals("0 km/h", text(list.getChildAt(1), R.id.title_speed));
        ((ObjectNode) backend.data().get("vehicles").get(1)).put("speed", "47");
        // The toolbar's update action reloads from the server. The wait accepts only a row rebound
        // with the new speed, not the old rows still on screen.
        toolbar().getMenu().findItem(R.id.up_action_update).getActionView().performClick();
        waitUntil(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.title_speed).equals("47 km/h"));
    }

    @Test
    public void moreThanOnePageExpandsThePaginatorWhichPagesOnAndASearchNarrowsTheList() {
        ArrayNode vehicles = (ArrayNode) backend.data().get("vehicles");
        // This adds 100 copies of the third vehicle with fresh ids, plates XYZ0000 to XYZ0099 and
        // labels, giving joao 104 vehicles.
        for (int i = 0; i < 100; i++) {
            vehicles.add(((ObjectNode) vehicles.get(2).deepCopy()).put("deviceId", String.valueOf(300000 + i))
                    .put("licensePlate", String.format("XYZ%04d", i)).put("label", "Reboque " + i));
        }
        ListView list = vehicles("joao", "1234", 2);
        // With 104 vehicles and this count of 100, the first page holds joao's 4 plus XYZ0000 to
        // XYZ0095, and the paginator reads "de 2".
        assertEquals(100, list.getAdapter().getCount());
        View paginator = main.findViewById(R.id.filter_container);
        // A translationY of 0 means the paginator has fully slid in, and pass lets its delayed
        // animation run.
        pass(() -> paginator.getTranslationY() == 0);
        assertEquals("de 2", text(paginator, R.id.total_pages));
        // The second tap, on the last page, can't move: the first one's page change still goes out.
        paginator.findViewById(R.id.paginator_next).performClick();
        paginator.findViewById(R.id.paginator_next).performClick();
        // Page 2 holds the 4 vehicles left of the 104, the last four copies.
        pass(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("XYZ0096", "XYZ0097", "XYZ0098", "XYZ0099"), plates(list));

        // The search submits the query. A result of one vehicle fits on one page, so the paginator
        // slides out by its own height.
        search("van");
        waitUntil(() -> plates(list).equals(List.of("DEF4G56")));
        pass(() -> paginator.getTranslationY() == paginator.getHeight());
        // A term matching nothing empties the adapter and shows the empty state, with the term in
        // its message.
        search("zzz");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_state).getVisibility());
        assertEquals("Nenhum veículo encontrado para zzz.", ((TextView) main.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void offlineTheListIsTheOneStoredAtTheLastLoad() {
        // This first load stores the list locally; the server then loses its first vehicle.
        vehicles("joao", "1234", 2);
        ((ArrayNode) backend.data().get("vehicles")).remove(0);
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, reopening Vehicles must show the stored list (still JOAO, the
        // removed vehicle included) and the offline toast.
        shadowOf(network).setActiveNetworkInfo(null);
        main.onDrawerItemSelected(null, 2);
        waitUntil(() -> main.findViewById(R.id.mainListView) != null);
        ListView list = main.findViewById(R.id.mainListView);
        waitUntil(() -> list.getChildCount() > 0);
        assertEquals(JOAO, plates(list));
        assertEquals(context().getString(R.string.system_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardShowsTheVehicleAndUnfoldedWhereItIsAndOpensItsReports() {
        // Last heard at noon (at least an hour ago): the time without communication counts from then.
        LocalDateTime now = LocalDateTime.now();
        // This is noon of the day one hour ago, moved back a day if it falls less than an hour
        // ago. At 12:30, noon today is after 11:30, so noon yesterday is used, 24.5 h back; at
        // 15:00, noon today is 3 h back.
        LocalDateTime noon = now.minusHours(1).toLocalDate().atTime(12, 0);
        if (noon.isAfter(now.minusHours(1))) noon = noon.minusDays(1);
        ((ObjectNode) backend.data().get("vehicles").get(0)).put("date", noon.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // toHours truncates, so the value ranges from 1 to 24. For example, 24.5 h gives 24 and
        // the label "há 1 dia", while 3 h gives "há 3 horas".
        long hours = Duration.between(noon, now).toHours();
        View cell = unfold(vehicles("joao", "1234", 2), 0);
        assertEquals(hours >= 24 ? "há 1 dia" : "há " + hours + (hours == 1 ? " hora" : " horas"), text(cell, R.id.time_without_communication));
        assertEquals(noon.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")), text(cell, R.id.title_date_label));
        assertEquals("Caminhão 01", text(cell, R.id.title_label));
        assertEquals("120556 km", text(cell, R.id.title_odometer));
        assertEquals("4.5ºC", text(cell, R.id.title_temp1));
        assertEquals("Carlos Pereira", text(cell, R.id.title_driver));
        assertEquals("Frota Sul", text(cell, R.id.group_name));
        // Unfolded, the server's view of it: where it is, how long stopped, its last trip.
        assertEquals("Av. Paulista, 1180 - Bela Vista, São Paulo/SP", text(cell, R.id.content_address));
        // The stopped time depends on the clock, so only its hours:minutes shape is checked.
        assertTrue(text(cell, R.id.content_stoppedtime).matches("\\d{2,}:\\d{2}"));
        assertEquals("39.0 KM", text(cell, R.id.total_km));

        cell.findViewById(R.id.content_btn_reports).performClick();
        // The reports dialog is looked up in the framework fragment manager by its tag, and its
        // arguments carry the card's plate.
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        assertEquals("ABC1D23", main.getFragmentManager().findFragmentByTag("fragment_edit_name").getArguments().getString("plate"));
    }

    @Test
    public void aCardRecycledForAnotherRowBeforeItsAnswerKeepsThatRowsTexts() {
        ListView list = vehicles("joao", "1234", 2);
        View cell = list.getChildAt(0);
        // The click unfolds row 0 and asks the server for its extra data.
        list.performItemClick(cell, 0, 0);
        // Binding the same view to row 1 before that answer arrives means the late answer for row
        // 0 must not overwrite row 1's texts.
        list.getAdapter().getView(1, cell, list);
        waitUntil(AppTestBase::settled);
        assertEquals("Rua Augusta, 1180 - Consolação, São Paulo/SP", text(cell, R.id.content_address));
        assertEquals(context().getString(R.string.total_km_empty), text(cell, R.id.total_km));
    }

    @Test
    public void withoutReportsOrStreetViewTheCardShowsNeither() {
        ((ArrayNode) backend.data().get("users").get(0).get("permissions")).remove(0);
        ((ObjectNode) backend.data().get("clients").get(0).get("setup")).put("showStreetView", "false");
        // With the first permission removed, Vehicles is reached at drawer position 1 for this
        // user.
        View cell = unfold(vehicles("joao", "1234", 1), 0);
        assertEquals(View.GONE, cell.findViewById(R.id.content_btn_reports).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.content_box_streetview).getVisibility());
    }

    @Test
    public void streetViewImageIsSignedAndATapOpensThePanoramaThere() {
        ListView list = vehicles("joao", "1234", 2);
        View cell = unfold(list, 0);
        ImageView image = cell.findViewById(R.id.content_streetview);
        // pass runs the clock so Picasso's threads can deliver the bitmap, which is 600 pixels
        // wide.
        pass(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Street View", text(cell, R.id.content_streetview_text));

        // Scrolled away and back, the card binds the image again from what it kept.
        list.setSelection(3);
        // Scrolling to row 3 recycles the first card, and scrolling back rebinds it.
        waitUntil(() -> list.getFirstVisiblePosition() > 0);
        list.setSelection(0);
        pass(() -> list.getFirstVisiblePosition() == 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.content_streetview)).getDrawable() instanceof BitmapDrawable);

        list.getChildAt(0).findViewById(R.id.content_streetview).performClick();
        // Tapping the image starts StreetViewActivity, and its intent carries the vehicle's
        // coordinates to the panorama.
        Intent street = nextStarted(main);
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        StreetViewActivity streetView = launch(StreetViewActivity.class, street);
        assertEquals(new LatLng(-23.5614, -46.6559), ShadowSupportStreetViewPanoramaFragment.position);
        // The screen shows the stand-in's panorama view there, not Play services' error text.
        assertEquals("-23.5614, -46.6559", ((TextView) streetView.getSupportFragmentManager().findFragmentById(R.id.street_view_panorama).getView()).getText().toString());
    }

    @Test
    public void reportScreenOfPositionsHasAMapTabThatOnlyTheTabsLeave() {
        // Positions reports get two tabs, the list and "Mapa".
        VehicleActivity report = report("joao", "1234", "Posições");
        TabLayout tabs = report.findViewById(R.id.vehicle_tabs);
        assertEquals("Posições", tabs.getTabAt(0).getText().toString());
        assertEquals("Mapa", tabs.getTabAt(1).getText().toString());
        ViewPager pager = report.findViewById(R.id.vehicle_viewpager);
        // A swipe towards the next page reaches the map. Swiping back on the map leaves it at page
        // 1, since only the tabs move off it.
        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());
        swipe(pager, 1);
        assertEquals(1, pager.getCurrentItem());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void reportScreenOfEventsHasOnlyItsTab() {
        TabLayout tabs = report("joao", "1234", "Eventos").findViewById(R.id.vehicle_tabs);
        // Event reports have no map, so only one tab exists.
        assertEquals(1, tabs.getTabCount());
        assertEquals("Eventos", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void routeMapDrawsThePeriodsPointsWithTheChosenFlagsAndATapLoadsTheAddress() {
        VehicleActivity report = report("joao", "1234", "Posições");
        MapSubFragment sub = page(report, MapSubFragment.class);
        RecordingMap map = ((ShadowSupportMapFragment) Shadow.extract(sub.getChildFragmentManager().findFragmentById(R.id.subfrag_map))).map();
        // The period's 14 points become 14 markers and a 14-point polyline, and the camera centres
        // on the first point at zoom 14.
        waitUntil(() -> map.markers.size() == 14);
        assertEquals(14, ((PolylineOptions) map.last("addPolyline")).getPoints().size());
        assertEquals(new CameraPosition(new LatLng(-23.5614, -46.6559), 14, 0, 0), map.camera);
        // The ignition flag filter keeps 3 ignition markers, while the polyline still has all 14
        // points.
        sub.getView().findViewById(R.id.info_flagOn).performClick();
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : map.markers) titles.add(marker.getTitle());
        assertEquals(List.of("Ignição: ON", "Ignição: OFF", "Ignição: OFF"), titles);
        assertEquals(14, ((PolylineOptions) map.last("addPolyline")).getPoints().size());
        // Tapping a marker loads its address into the info window's second child.
        map.tap("Ignição: OFF");
        waitUntil(() -> map.infoWindow != null && ((TextView) ((ViewGroup) map.infoWindow).getChildAt(1)).getText().toString().endsWith("Endereço: Av. Paulista, 940 - Bela Vista, São Paulo/SP"));
    }

    @Test
    @Config(shadows = Scripts.class)
    public void routeMapOnOpenStreetMapGoesThroughMapHtml() {
        // Scripts.run records every script sent to the web view, so it is cleared before each
        // counted step.
        Scripts.run.clear();
        // pedro signs in under client ROTA, whose map is the web view page.
        VehicleActivity report = report("pedro", "osm123", "Posições");
        WebViewMapSubFragment sub = page(report, WebViewMapSubFragment.class);
        waitUntil(() -> scripts("addPolyline([[-22.9056, -47.0608], [-22.9016, -47.0578]").size() == 1);
        assertEquals(14, scripts("addMarkerReport(").size());
        assertEquals(1, scripts("setView(-22.9056, -47.0608,14)").size());
        // This clears the list so only the scripts the flag filter sends are counted: 3 markers,
        // one with the ignition-off flag.
        Scripts.run.clear();
        sub.getView().findViewById(R.id.info_flagOn).performClick();
        assertEquals(3, scripts("addMarkerReport(").size());
        assertEquals(1, scripts("'flag_ign_off')").size());
        // Asking for another point's information must send loadAddress with that point's address.
        sub.loadOtherInformation("-22.8816", "-47.0428");
        waitUntil(() -> scripts("loadAddress(\"Av. Francisco Glicério, 940 - Centro, Campinas").size() == 1);
        // Opened again offline, the route has no points: a flag tapped draws nothing.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The report reopened offline with the same intent has no points, so the flag filter sends
        // no markers.
        Scripts.run.clear();
        page(launch(VehicleActivity.class, report.getIntent()), WebViewMapSubFragment.class).getView().findViewById(R.id.info_flagOn).performClick();
        assertEquals(0, scripts("addMarkerReport(").size());
    }

    /**
     * This returns the recorded scripts containing the text, in the order they ran.
     */
    private static List<String> scripts(String part) {
        List<String> found = new ArrayList<>();
        for (String script : Scripts.run) if (script.contains(part)) found.add(script);
        return found;
    }

    /** The report screen's page of that kind. */
    private static <T> T page(VehicleActivity report, Class<T> type) {
        // It returns the first fragment of that type, or null when the screen has none.
        for (Fragment page : report.getSupportFragmentManager().getFragments()) if (type.isInstance(page)) return type.cast(page);
        return null;
    }

    /** Opens the report of this type from the user's first vehicle card (the period: 10/12/2026). */
    private VehicleActivity report(String user, String pass, String type) {
        // Vehicles is at drawer position 2 for both users that call this.
        View cell = unfold(vehicles(user, pass, 2), 0);
        cell.findViewById(R.id.content_btn_reports).performClick();
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        View dialog = main.getFragmentManager().findFragmentByTag("fragment_edit_name").getView();
        RadioGroup types = dialog.findViewById(R.id.dr_report_types);
        for (int i = 0; i < types.getChildCount(); i++) {
            // The report type is chosen by the radio button whose label equals the text.
            if (((RadioButton) types.getChildAt(i)).getText().toString().equals(type)) types.getChildAt(i).performClick();
        }
        ((TextView) dialog.findViewById(R.id.dr_startDate)).setText("10/12/2026");
        ((TextView) dialog.findViewById(R.id.dr_endDate)).setText("10/12/2026");
        // Other activities may be started first, so the loop that follows skips intents until the
        // VehicleActivity one.
        dialog.findViewById(R.id.dr_button_ok).performClick();
        Intent next = nextStarted(main);
        while (!next.getComponent().getClassName().equals(VehicleActivity.class.getName())) next = nextStarted(main);
        return launch(VehicleActivity.class, next);
    }

    /** A finger drawn across the pager: direction -1 towards the next page, 1 towards the previous. */
    private static void swipe(ViewPager pager, int direction) {
        long now = SystemClock.uptimeMillis();
        // The drag starts a third of the width from the centre and moves 10 steps of width/15, two
        // thirds of the width in all. With width 900 and direction -1, it runs from 750 down to
        // 150.
        float from = pager.getWidth() / 2f - direction * pager.getWidth() / 3f;
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, from + direction * step * pager.getWidth() / 15f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, from + direction * 10 * pager.getWidth() / 15f, y, 0));
        // A second of clock lets the pager settle on its page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Signs in and opens Vehicles from the drawer (at this position for the user): the list, loaded. */
    private ListView vehicles(String user, String pass, int position) {
        // pedro belongs to client ROTA and every other user here to MOVIT.
        main = mainScreen(user.equals("pedro") ? "ROTA" : "MOVIT", user, pass);
        main.onDrawerItemSelected(null, position);
        // The list view exists only once the fragment is shown, and its rows only after the first
        // load binds them.
        waitUntil(() -> main.findViewById(R.id.mainListView) != null);
        ListView list = main.findViewById(R.id.mainListView);
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the card at this position: the card, unfolded, once its extra information has come. */
    private static View unfold(ListView list, int position) {
        // Children are indexed from the first visible row, so the position is shifted by it.
        FoldingCell cell = (FoldingCell) list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(cell, position, position);
        // The progress bar hiding marks the card's extra data as arrived.
        waitUntil(() -> cell.findViewById(R.id.content_progressBar).getVisibility() == View.GONE);
        assertTrue(cell.isUnfolded());
        return cell;
    }

    private void search(String term) {
        ((SearchView) toolbar().getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery(term, true);
    }

    private Toolbar toolbar() {
        return main.findViewById(R.id.toolbar);
    }

    /** Like waitUntil, letting the clock run too (Picasso's threads and the paginator's delays wait on it). */
    private static void pass(BooleanSupplier condition) {
        // Each pass moves the clock 100 ms before testing the condition.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static List<String> plates(ListView list) {
        List<String> plates = new ArrayList<>();
        // This reads every adapter item, not only the visible children, so rows off screen count
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) plates.add(((Device) list.getAdapter().getItem(i)).getLicensePlate());
        return plates;
    }
}
