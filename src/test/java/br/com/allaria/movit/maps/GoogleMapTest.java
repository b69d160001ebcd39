/*
 * Tests of the map screen for the Google Maps client: markers, the refresh every minute, offline
 * drawing from the local cache, the search grid and filter chip, pagination and the toolbar
 * actions. open signs in, waits until the RecordingMap behind the map fragment has the expected
 * number of markers and the SQLite cache holds as many devices, and keeps that map in the map
 * field. recorder looks the map up again on each call, because returning to the map can replace
 * the map fragment. Tests change vehicles through backend, then idle moves the looper clock so the
 * refresh runs.
 */
package br.com.allaria.movit.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;
import br.com.allaria.movit.fragments.MapFragment;
import br.com.allaria.movit.handler.SQLiteHandler;
import playservices.RecordingMap;
import playservices.ShadowSupportMapFragment;

/** The live fleet map on Google Maps (MOVIT), drawn on the Play services stand-in's map. */
public class GoogleMapTest extends AppTestBase {

    /**
     * Set by open, which every test calls first.
     */
    private MainActivity main;
    /**
     * The map found when open finished; tests that leave and reopen the map screen read recorder()
     * instead.
     */
    private RecordingMap map;

    @Test
    public void fleetMarkersRefreshEveryMinute() {
        open("joao", "1234", 4);
        assertEquals(new LatLng(-23.5329, -46.6395), map.marker("DEF4G56").getPosition());
        // The drawn icon (arrow, vehicle and plate) shows: some of its pixels are opaque.
        Bitmap icon = (Bitmap) ObjectWrapper.unwrap(map.marker("DEF4G56").getIcon().zza());
        // Pixels are read row by row into one array of width times height values: a 48 by 64 icon
        // gives 3072.
        int[] pixels = new int[icon.getWidth() * icon.getHeight()];
        icon.getPixels(pixels, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> Color.alpha(pixel) == 255));
        // The server copy changes, then advancing 60 seconds lets the minute refresh fetch it, and
        // waitUntil waits for the redrawn marker.
        backend.find("vehicles", "licensePlate", "ABC1D23").put("latitude", "-23.6");
        idle(60);
        // The null check keeps the condition false, not throwing, while the marker is absent.
        waitUntil(() -> map.marker("ABC1D23") != null && map.marker("ABC1D23").getPosition().latitude == -23.6);
    }

    @Test
    public void aReplyAfterTheScreenStopsSchedulesNothingUntilItStartsAgain() {
        open("joao", "1234", 4);
        double latitude = map.marker("ABC1D23").getPosition().latitude;
        // Starts a manual update and stops the screen right after, so its reply comes while
        // stopped.
        menu().findItem(R.id.up_action_update).getActionView().performClick();
        ActivityController<MainActivity> screen = controller(main).pause().stop();
        // settled waits for that reply; the minute that passes next must bring no new position
        // while the screen is stopped.
        waitUntil(AppTestBase::settled);
        backend.find("vehicles", "licensePlate", "ABC1D23").put("latitude", "-23.6");
        idle(60);
        waitUntil(AppTestBase::settled);
        // Zero tolerance: the position must be exactly the one read before the stop.
        assertEquals(latitude, map.marker("ABC1D23").getPosition().latitude, 0);
        // After restart and resume, the next minute refreshes again and the new latitude arrives.
        screen.restart().resume();
        idle(60);
        waitUntil(() -> map.marker("ABC1D23") != null && map.marker("ABC1D23").getPosition().latitude == -23.6);
    }

    @Test
    public void offlineMapDrawsTheCachedFleet() {
        open("joao", "1234", 4);
        // A null active network makes the device read as offline.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Drawer position 0 reopens the map; the wait needs a new map, not the old one, drawing
        // the four cached vehicles.
        main.onDrawerItemSelected(null, 0);
        waitUntil(() -> recorder() != map && recorder() != null && recorder().markers.size() == 4);
    }

    @Test
    public void updateEndsAndRefreshGoesOnAfterAServerError() throws InterruptedException {
        open("joao", "1234", 4);
        // Removing vehicles makes the update fail on the server; the node is kept to put back
        // later.
        JsonNode vehicles = backend.data().remove("vehicles");
        View update = menu().findItem(R.id.up_action_update).getActionView();
        update.performClick();
        // The answer is queued; a spinner left turning would keep the looper from ever going idle.
        Thread.sleep(2000);
        // Runs at most 50 queued tasks and stops as soon as the looper is idle, so a task that
        // keeps posting can't hang the test.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // No animation on the update icon means the spinner stopped despite the error.
        assertNull(update.findViewById(R.id.ic_up_action_update).getAnimation());
        // With vehicles restored, the next minute's refresh succeeds, which shows the schedule
        // survived the error.
        backend.data().set("vehicles", vehicles);
        backend.find("vehicles", "licensePlate", "ABC1D23").put("latitude", "-23.6");
        idle(60);
        waitUntil(() -> map.marker("ABC1D23") != null && map.marker("ABC1D23").getPosition().latitude == -23.6);
    }

    @Test
    public void markerDetailsAndVirtualAntiTheft() {
        open("joao", "1234", 4);
        // Tapping the marker opens its info window, whose address field fills once the address
        // lookup replies.
        map.tap("DEF4G56");
        TextView address = map.infoWindow.findViewById(R.id.iw_address);
        waitUntil(() -> address.getText().toString().equals("Rua Augusta, 1180 - Consolação, São Paulo/SP"));
        SwitchCompat antiTheft = main.findViewById(R.id.Switch);
        assertTrue(main.findViewById(R.id.map_af_bar).isShown());
        assertTrue(antiTheft.getText().toString().contains("DEF4G56"));
        // The switch starts checked for this vehicle before the click turns anti-theft off.
        waitUntil(antiTheft::isChecked);
        antiTheft.performClick();
        waitUntil(() -> "Antifurto desativado para DEF4G56".equals(ShadowToast.getTextOfLatestToast()));
        // The server now stores 0 as this vehicle's antiTheftStatus.
        assertEquals("0", backend.find("vehicles", "licensePlate", "DEF4G56").get("antiTheftStatus").asText());
        // Refused by the server (the permission was withdrawn): the switch goes back.
        ((ObjectNode) backend.data().get("users").get(0)).putArray("permissions");
        // This click asks to turn anti-theft back on; after the refusal the switch ends unchecked
        // and the stored status stays 0.
        antiTheft.performClick();
        waitUntil(() -> !antiTheft.isChecked());
        assertEquals("0", backend.find("vehicles", "licensePlate", "DEF4G56").get("antiTheftStatus").asText());
    }

    @Test
    public void gridFiltersLocallySearchesTheServerAndTheChipClears() {
        open("joao", "1234", 4);
        main.findViewById(R.id.map_btnGrid).performClick();
        SearchView search = main.findViewById(R.id.grid_search);
        RecyclerView grid = main.findViewById(R.id.grid_list);
        // setQuery without submitting filters the grid locally: one row matches van.
        search.setQuery("van", false);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Submitting searches the server; one vehicle matches, so one marker stays and the camera
        // zooms to 17.
        search.setQuery("Moto", true);
        waitUntil(() -> map.markers.size() == 1 && map.marker("GHI7J89") != null);
        assertEquals(17f, map.camera.zoom, 0);
        View chip = main.findViewById(R.id.chip_search_filter);
        assertEquals("Filtrado por: Moto", ((TextView) chip.findViewById(R.id.text)).getText().toString());
        // The close button keeps its white round, which the grid button's colour doesn't reach.
        assertEquals(Color.WHITE, ((GradientDrawable) chip.findViewById(R.id.close_button).getBackground()).getColor().getDefaultColor());
        // Closing the chip drops the filter, brings back all four markers and hides the chip.
        chip.findViewById(R.id.close_button).performClick();
        waitUntil(() -> map.markers.size() == 4);
        assertTrue(!chip.isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void paginationDialogOpensAnotherPage() {
        // This account has 130 vehicles; open waits for the 100 markers of the first page.
        open("frota", "frota1", 100);
        assertTrue(main.findViewById(R.id.map_pagination).isShown());
        main.findViewById(R.id.page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pagination dialog is a framework DialogFragment, so it is found through
        // getFragmentManager, not the support manager.
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("map_pagination_dialog");
        TextView info = dialog.getDialog().findViewById(R.id.pagination_info);
        assertEquals("1 - 100 de 130 veículos", info.getText().toString());
        // On a 360-dp screen each page button and the page count show their text on one line.
        for (int id : new int[] {R.id.first_page, R.id.paginator_prev, R.id.paginator_next, R.id.last_page, R.id.total_pages}) {
            TextView text = dialog.getDialog().findViewById(id);
            // A line count of one means the label did not wrap at this screen width.
            assertEquals(1, text.getLayout().getLineCount());
        }
        // The page buttons move the page while the page field holds the focus.
        EditText field = dialog.getDialog().findViewById(R.id.current_page);
        field.requestFocus();
        dialog.getDialog().findViewById(R.id.last_page).performClick();
        // The last page holds vehicles 101 to 130, the remaining 30.
        assertEquals("101 - 130 de 130 veículos", info.getText().toString());
        // A number longer than a page number can be is cut to nine digits, past the last page.
        field.setText("12345678901");
        // Confirming the nine-digit page goes to page 2, the last, which draws 30 markers
        // including FRT0101.
        dialog.getDialog().findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> map.markers.size() == 30 && map.marker("FRT0101") != null);
        assertEquals("2", ((TextView) main.findViewById(R.id.page)).getText().toString());
    }

    @Test
    public void roadEventAlertEndsItsWaitWhenThePageFails() {
        open("joao", "1234", 4);
        // A reply the app can't read: it gets an error answer with no vehicles.
        backend.find("vehicles", "licensePlate", "ABC1D23").put("type", "carro");
        // The road event alert dialog loads the vehicle list; the altered vehicle makes that page
        // fail.
        visibleItem(R.id.up_action_vehicle_defect_alert).getActionView().performClick();
        ListView vehicles = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.listview_options);
        waitUntil(AppTestBase::settled);
        // After the failed page settles, no progress dialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof ProgressDialog && shown.isShowing()));
        assertEquals(0, vehicles.getAdapter().getCount());
    }

    @Test
    public void vehicleCardShowsItOnTheMap() {
        open("joao", "1234", 4);
        // Drawer position 2 opens the vehicle list; the wait covers both the list view's creation
        // and its four rows.
        main.onDrawerItemSelected(null, 2);
        waitUntil(() -> main.findViewById(R.id.mainListView) != null && ((ListView) main.findViewById(R.id.mainListView)).getCount() == 4);
        ListView vehicles = main.findViewById(R.id.mainListView);
        // Row 1 is the second vehicle; its show-on-map button reopens the map filtered to that
        // plate.
        vehicles.getAdapter().getView(1, null, vehicles).findViewById(R.id.content_showMap).performClick();
        waitUntil(() -> recorder() != null && recorder().markers.size() == 1 && recorder().marker("DEF4G56") != null);
        assertEquals("Filtrado por: DEF4G56", ((TextView) main.findViewById(R.id.chip_search_filter).findViewById(R.id.text)).getText().toString());
        // Advances one second before the camera's target and zoom of 20 are checked.
        idle(1);
        assertEquals(new LatLng(-23.5329, -46.6395), recorder().camera.target);
        assertEquals(20f, recorder().camera.zoom, 0);
    }

    @Test
    public void callCentreInformation() {
        open("joao", "1234", 4);
        visibleItem(R.id.up_action_callcenter).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message box is a framework DialogFragment found by the tag fragment_edit_name.
        MessageBoxDialogFragment dialog = (MessageBoxDialogFragment) main.getFragmentManager().findFragmentByTag("fragment_edit_name");
        assertEquals("Informações de Contato", dialog.getArguments().getString("title"));
        // The message is HTML, and only its ending is checked.
        assertTrue(dialog.getArguments().getString("message").endsWith("<b>Central 24h</b><br/>(11) 4000-0000"));
    }

    @Test
    public void shareMyLocation() {
        open("joao", "1234", 4);
        // Fine location permission and a fix at -23.55, -46.63 on the best provider give the share
        // action a position.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = context().getSystemService(LocationManager.class);
        Location here = new Location(locations.getBestProvider(new Criteria(), false));
        here.setLatitude(-23.55);
        here.setLongitude(-46.63);
        shadowOf(locations).simulateLocation(here);
        visibleItem(R.id.up_action_share_location).getActionView().performClick();
        Intent chooser;
        // Skips activities started earlier until it reaches the chooser.
        do chooser = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The chooser wraps the send intent, whose text carries the shared coordinates.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Estou aqui: http://maps.google.com/maps?daddr=-23.55,-46.63 (Localização Compartilhada)", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void roadEventAlertCreatesTheEvent() {
        open("joao", "1234", 4);
        visibleItem(R.id.up_action_vehicle_defect_alert).getActionView().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView vehicles = dialog.findViewById(R.id.listview_options);
        waitUntil(() -> vehicles.getAdapter().getCount() == 4);
        ((Spinner) dialog.findViewById(R.id.options_alert)).setSelection(1);
        // Idling after option 1 of the alert type is chosen lets the choice take effect; that
        // option is stored as Acidente na rodovia.
        shadowOf(Looper.getMainLooper()).idle();
        // Selects the second vehicle by clicking its row view.
        vehicles.getAdapter().getView(1, null, vehicles).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the dialog shown last confirmed the alert, and the success toast
        // follows the server's reply.
        waitUntil(() -> "Evento gerado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        JsonNode events = backend.data().get("events");
        // The new event is the last entry of the backend's events array.
        JsonNode event = events.get(events.size() - 1);
        assertEquals("DEF4G56", event.get("licensePlate").asText());
        assertEquals("Acidente na rodovia", event.get("description").asText());
        // The vehicle list still holds four entries after the event is created.
        assertEquals(4, vehicles.getAdapter().getCount());
    }

    /** Signs in and waits for the map to draw that many markers and the app to cache them. */
    private void open(String user, String pass, int markers) {
        main = mainScreen("MOVIT", user, pass);
        // Both counts must match, so the cache is written before a test goes offline or depends on
        // it.
        waitUntil(() -> recorder() != null && recorder().markers.size() == markers
                && new SQLiteHandler(context()).getDevices().size() == markers);
        map = recorder();
    }

    private RecordingMap recorder() {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Only a MapFragment holds the map fragment under R.id.map; any other screen yields null.
        Fragment support = screen instanceof MapFragment ? screen.getChildFragmentManager().findFragmentById(R.id.map) : null;
        // The RecordingMap is read from the shadow of the support map fragment.
        return support == null ? null : ((ShadowSupportMapFragment) Shadow.extract(support)).map();
    }

    /** The menu item once shown: the variables' answer rebuilds the menu, so earlier items go stale. */
    private android.view.MenuItem visibleItem(int id) {
        // Waits until the item is visible, then looks it up again, as the item checked may already
        // have been replaced.
        waitUntil(() -> menu().findItem(id).isVisible());
        return menu().findItem(id);
    }

    private Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward that many seconds, running the tasks due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
