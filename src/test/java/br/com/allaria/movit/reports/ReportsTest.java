/*
 * Drives the Reports flow from the main screen against the test backend. Each test signs in, opens
 * the vehicle picker from the drawer and taps a vehicle to get the report dialog. It then fills
 * the dialog, presses OK, launches the VehicleActivity intent the dialog started and reads the
 * rows shown. The helpers must run in that order, because a dialog needs a picker and a report
 * needs a dialog. Some tests edit backend.data() between steps to change what the next request
 * returns.
 */
package br.com.allaria.movit.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.VehicleActivity;

public class ReportsTest extends AppTestBase {

    /**
     * Set by the last picker call and read by dialog and reportStarted, so those helpers only work
     * after a picker has been opened.
     */
    private MainActivity main;

    @Test
    public void pickerListsTheVehiclesAndOpensTheDialog() {
        RecyclerView cars = picker();
        // The default user sees four vehicles, and each row's label joins plate and name with " -
        // ".
        assertEquals(4, cars.getAdapter().getItemCount());
        assertEquals("ABC1D23 - Caminhão 01", text(cars.getChildAt(0), R.id.car_item_plate));
        dialog(cars, 0);
    }

    @Test
    public void pickerSearchesAFleetOfSeveralPages() {
        // Signs in as a user whose fleet spans several pages, so a plate beyond the first page can
        // only be reached through the search.
        RecyclerView cars = picker("frota", "frota1");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search item exists only once the toolbar menu has been inflated, so the query waits
        // for it; passing true to setQuery also submits the query.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.app_bar_search) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("FRT0042", true);
        // A single row left shows that the search narrowed the list down to that plate.
        waitUntil(() -> cars.getAdapter().getItemCount() == 1);
        assertTrue(text(cars.getChildAt(0), R.id.car_item_plate).startsWith("FRT0042"));
    }

    @Test
    public void dialogDefaultsToTodayRefusesEmptyFieldsAndOpensTheReport() {
        View dialog = dialog(picker(), 0);
        // The end date defaults to today in dd/MM/yyyy and the start time to midnight.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), text(dialog, R.id.dr_endDate));
        assertEquals("00:00:00", text(dialog, R.id.dr_startTime));
        ((TextView) dialog.findViewById(R.id.dr_endTime)).setText("");
        // With the end time blanked, OK shows the fill-all-fields toast and starts no report, so
        // reportStarted finds nothing.
        dialog.findViewById(R.id.dr_button_ok).performClick();
        assertEquals(context().getString(R.string.please_fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(reportStarted());
        ((TextView) dialog.findViewById(R.id.dr_endTime)).setText("23:59:00");
        // After the end time is refilled and events is chosen, the report for today's period opens
        // with its empty view showing.
        choose(dialog, "Eventos");
        View report = open(dialog);
        assertEquals(View.VISIBLE, report.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void hourmeterOptionsComeFromTheVehiclesHourmeterData() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Horímetro");
        // Spinner positions 1, 3 and 4 of the hourmeter options load years, days and drivers from
        // the vehicle's hourmeter data; position 3 yields the four days found in it.
        options(dialog, 1, List.of("2025", "2026"));
        options(dialog, 3, List.of("20/11/2025", "21/11/2025", "10/12/2026", "11/12/2026"));
        options(dialog, 4, List.of("Carlos Pereira", "Marcos Lima"));
    }

    @Test
    public void hourmeterOptionWithoutValuesSendsNoneOfTheOptionBefore() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Horímetro");
        options(dialog, 1, List.of("2025", "2026"));
        ((ArrayNode) backend.data().get("positions")).removeAll();
        ((Spinner) dialog.findViewById(R.id.dr_horimeter_options)).setSelection(2);
        // Position 2 then finds nothing, and the invalid-filter toast appears.
        waitUntil(() -> context().getString(R.string.invalid_filter_to_selected_vehicle).equals(ShadowToast.getTextOfLatestToast()));
        dialog.findViewById(R.id.dr_button_ok).performClick();
        Intent report = reportStarted();
        // The report still goes out with filterSelected "Month" and no filterValue, so the year
        // picked under option 1 is not carried over to the empty option.
        assertEquals("Month", report.getStringExtra("filterSelected"));
        assertNull(report.getStringExtra("filterValue"));
    }

    @Test
    public void hourmeterOptionsOfAVehicleWithoutDataAreRefused() {
        // The vehicle in row 2 has no hourmeter data, so even option 1 is refused with the same
        // toast.
        View dialog = dialog(picker(), 2);
        choose(dialog, "Horímetro");
        ((Spinner) dialog.findViewById(R.id.dr_horimeter_options)).setSelection(1);
        waitUntil(() -> context().getString(R.string.invalid_filter_to_selected_vehicle).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void positionsReportIsPagedWithThePaginator() {
        View dialog = dialog(picker(), 0);
        // Months count from 1 here, so this sets 20 November 2025.
        pick(dialog, R.id.dr_startDate, 2025, 11, 20);
        pick(dialog, R.id.dr_endDate, 2026, 12, 11);
        View report = open(dialog);
        RecyclerView rows = report.findViewById(R.id.fragment_list_rv);
        // The period holds 52 positions: the first page shows 50, and the paginator's next button
        // loads the remaining 2, the first of them stamped 11/12/2026 15:40:00.
        assertEquals(50, rows.getAdapter().getItemCount());
        assertEquals("20/11/2025 07:00:00", text(row(rows, 0), R.id.listitemposit_data));
        assertEquals(View.VISIBLE, report.findViewById(R.id.paginator).getVisibility());
        report.findViewById(R.id.paginator_next).performClick();
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("11/12/2026 15:40:00", text(row(rows, 0), R.id.listitemposit_data));
    }

    @Test
    public void eventsReportShowsTheVehiclesEventsOfThePeriod() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Eventos");
        pick(dialog, R.id.dr_startDate, 2026, 12, 10);
        pick(dialog, R.id.dr_endDate, 2026, 12, 11);
        View report = open(dialog);
        RecyclerView rows = report.findViewById(R.id.fragment_list_rv);
        assertEquals(4, rows.getAdapter().getItemCount());
        // Row 1 carries a complement text; row 2 has none, so its complement view is hidden with
        // GONE rather than shown blank.
        assertEquals("Excesso de velocidade", text(row(rows, 1), R.id.listitemevent_descr));
        assertEquals("Velocidade 51 km/h", text(row(rows, 1), R.id.listitemevent_complement));
        assertEquals("Ignição desligada", text(row(rows, 2), R.id.listitemevent_descr));
        assertEquals(View.GONE, row(rows, 2).findViewById(R.id.listitemevent_complement).getVisibility());
    }

    @Test
    public void odometerReportLeavesOutOffAndStillStretchesAndEndsWithTheTotals() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Odômetro");
        pick(dialog, R.id.dr_startDate, 2025, 11, 20);
        pick(dialog, R.id.dr_endDate, 2025, 11, 21);
        View report = open(dialog);
        RecyclerView rows = report.findViewById(R.id.fragment_list_rv);
        // Two stretches plus a totals row, with the off and standing-still stretches left out. The
        // totals add the stretches, 24 + 127.5 = 151.5 KM, and average them over two, 75.75, shown
        // rounded as 75.8 KM.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("24 KM", text(row(rows, 0), R.id.listitemodometer_odom));
        assertEquals("127.5 KM", text(row(rows, 1), R.id.listitemodometer_odom));
        assertEquals("Distância total: 151.5 KM", text(row(rows, 2), R.id.info_1));
        assertEquals("Média: 75.8 KM", text(row(rows, 2), R.id.info_3));
    }

    @Test
    public void hourmeterReportOfADriverEndsWithTheTotals() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Horímetro");
        options(dialog, 4, List.of("Carlos Pereira", "Marcos Lima"));
        ((Spinner) dialog.findViewById(R.id.dr_horimeter_sub_options)).setSelection(1);
        View report = open(dialog);
        RecyclerView rows = report.findViewById(R.id.fragment_list_rv);
        // Two hourmeter rows and a totals row; the total matches the accumulated value on the last
        // data row, 105 min.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Horímetro 45 min", text(row(rows, 0), R.id.listitemhourmeter_value));
        assertEquals("105 min", text(row(rows, 1), R.id.listitemhourmeter_accumulated));
        assertEquals("Tempo total: 105 min", text(row(rows, 2), R.id.info_1));
    }

    @Test
    public void aRefusedOdometerReportLeavesTheListEmpty() {
        View dialog = dialog(picker(), 0);
        choose(dialog, "Odômetro");
        ((ObjectNode) backend.data().get("vehicles").get(0)).putArray("users");
        // Uses start rather than open, because the check is that no list adapter was ever set once
        // the progress bar has gone.
        VehicleActivity vehicle = start(dialog);
        waitUntil(() -> vehicle.findViewById(R.id.subfrag_posit_progressBar) != null
                && vehicle.findViewById(R.id.subfrag_posit_progressBar).getVisibility() == View.GONE);
        assertNull(((RecyclerView) vehicle.findViewById(R.id.fragment_list_rv)).getAdapter());
    }

    private RecyclerView picker() {
        // Default user, whose fleet holds the four vehicles the other tests pick from.
        return picker("joao", "1234");
    }

    /** Signs in and opens Reports from the drawer: the vehicle picker, loaded. */
    private RecyclerView picker(String user, String pass) {
        main = mainScreen("MOVIT", user, pass);
        main.onDrawerItemSelected(null, 1);
        // The picker fragment and then its rows appear asynchronously, so both are waited for
        // before returning.
        waitUntil(() -> main.findViewById(R.id.recycler_cars) != null);
        RecyclerView cars = main.findViewById(R.id.recycler_cars);
        waitUntil(() -> cars.getChildCount() > 0);
        return cars;
    }

    /** Taps a vehicle in the picker: the report dialog's view. */
    private View dialog(RecyclerView cars, int row) {
        // The main screen can already hold another fragment under this tag, such as the
        // administrative message box. Waiting for an instance different from the one seen before
        // the tap makes sure the report dialog is what gets returned.
        Object shown = main.getFragmentManager().findFragmentByTag("fragment_edit_name");
        cars.getChildAt(row).performClick();
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("fragment_edit_name") != shown);
        return main.getFragmentManager().findFragmentByTag("fragment_edit_name").getView();
    }

    private static void choose(View dialog, String type) {
        RadioGroup types = dialog.findViewById(R.id.dr_report_types);
        for (int i = 0; i < types.getChildCount(); i++) {
            // A label that matches no radio button clicks nothing and leaves the current type
            // selected; labels are the app's Portuguese texts.
            if (((RadioButton) types.getChildAt(i)).getText().toString().equals(type)) types.getChildAt(i).performClick();
        }
    }

    /** Sets a date field through its date picker (month from 1). */
    private static void pick(View dialog, int field, int year, int month, int day) {
        dialog.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, hence month - 1.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close, so the field holds the chosen date before the caller goes
        // on.
        waitUntil(() -> !picker.isShowing());
    }

    /** Selects an hourmeter option and waits for the app to load the expected sub-option labels for it. */
    private static void options(View dialog, int option, List<String> expected) {
        Spinner subOptions = dialog.findViewById(R.id.dr_horimeter_sub_options);
        ((Spinner) dialog.findViewById(R.id.dr_horimeter_options)).setSelection(option);
        waitUntil(() -> {
            List<String> labels = new ArrayList<>();
            // A null adapter counts as an empty list, and the wait ends only when the labels equal
            // the expected ones exactly and in order.
            for (int i = 0; subOptions.getAdapter() != null && i < subOptions.getAdapter().getCount(); i++) labels.add(subOptions.getAdapter().getItem(i).toString());
            return labels.equals(expected);
        });
    }

    /** Presses OK and opens the report the dialog started. */
    private VehicleActivity start(View dialog) {
        dialog.findViewById(R.id.dr_button_ok).performClick();
        // reportStarted gives null if OK started no report.
        return launch(VehicleActivity.class, reportStarted());
    }

    /** Presses OK and opens the report the dialog started, once it has loaded: its root view. */
    private View open(View dialog) {
        VehicleActivity vehicle = start(dialog);
        waitUntil(() -> vehicle.findViewById(R.id.fragment_list_rv) != null);
        // The list's parent is the report's root, which holds the empty view and the paginator
        // beside the list.
        View report = (View) vehicle.findViewById(R.id.fragment_list_rv).getParent();
        RecyclerView rows = report.findViewById(R.id.fragment_list_rv);
        // Loading ends either with rows drawn or with the empty view shown, so waiting on either
        // covers reports with and without data.
        waitUntil(() -> rows.getChildCount() > 0 || report.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        return report;
    }

    /** The next report the main screen started, or null (other starts, such as permission requests, passed by). */
    private Intent reportStarted() {
        // Each nextStarted call takes one intent off the queue, so skipped intents are gone and a
        // second call cannot return the same report.
        for (Intent next = nextStarted(main); next != null; next = nextStarted(main)) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(VehicleActivity.class.getName())) return next;
        }
        return null;
    }

    /** The view of a row, scrolled into the list. */
}
