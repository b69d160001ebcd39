/*
 * These tests open the Visits screen from the drawer and check the list against the date and
 * status filters, status changes from a row, removal behind a confirmation, and the form that
 * creates and edits a visit. openVisits signs in and sets main, which every helper reads
 * afterwards. Each filter change starts a load, so pickDate and chooseStatus wait on loaded(),
 * which needs both the progress bar gone and every reply delivered. Results are checked both in
 * the rows and in the backend's visits list.
 */
package br.com.allaria.movit.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;

/** Jobs 41 to 44: the visit list, a visit's status, its removal, creating and editing one. */
public class VisitsTest extends AppTestBase {

    /**
     * This field is set by openVisits and is null before it.
     */
    private MainActivity main;

    @Test
    public void listFollowsTheDateAndStatusFilters() {
        openVisits();
        // No visits fall on this date, so the no-data text shows and the list is empty.
        pickDate(2026, 12, 12);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(0, rows());

        // 10/12/2026 has three visits, the first one still awaiting.
        pickDate(2026, 12, 10);
        assertEquals(View.GONE, main.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(3, rows());
        assertEquals("Instalação de rastreador", text(row(0), R.id.visitTitle));
        assertEquals("Aguardando", text(row(0), R.id.statusTextView));
        assertEquals("2026-12-10 14:30:00", text(row(1), R.id.visitDate));

        // The done filter (position 2) leaves one row.
        chooseStatus(2, 1);
        assertEquals("Revisão do bloqueador", text(row(0), R.id.visitTitle));
        assertEquals("Concluído", text(row(0), R.id.statusTextView));
    }

    @Test
    public void statusChangeFromTheRowLeavesTheFilteredList() {
        openVisits();
        pickDate(2026, 12, 10);
        // The awaiting filter (position 1) leaves two rows.
        chooseStatus(1, 2);

        // Row 0's red button keeps that visit awaiting, while row 1's green one marks visit 3 done
        // (status 1 on the server), so the awaiting list shrinks to one row.
        row(0).findViewById(R.id.clockRedButton).performClick();
        row(1).findViewById(R.id.clockGreenButton).performClick();
        waitUntil(() -> rows() == 1);
        assertEquals("Instalação de rastreador", text(row(0), R.id.visitTitle));
        assertEquals(1, backend.find("visits", "id", "3").get("status").asInt());
        // The done filter now has two rows, with the visit just marked listed second.
        chooseStatus(2, 2);
        assertEquals("Troca de bateria", text(row(1), R.id.visitTitle));
    }

    @Test
    public void removalWaitsForTheConfirmation() {
        openVisits();
        pickDate(2026, 12, 10);

        row(0).findViewById(R.id.removeVisitButton).performClick();
        // Cancelling leaves all three rows and visit 1 on the server.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, rows());
        assertNotNull(backend.find("visits", "id", "1"));

        row(0).findViewById(R.id.removeVisitButton).performClick();
        // Confirming removes visit 1 on the server and from the list.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rows() == 2);
        assertNull(backend.find("visits", "id", "1"));
        assertEquals("Revisão do bloqueador", text(row(0), R.id.visitTitle));
    }

    @Test
    public void createdAndEditedVisitShowInTheList() {
        openVisits();
        // Before the list arrives: its reply must not need the list's view.
        main.findViewById(R.id.addVisitButton).performClick();
        waitUntil(() -> main.findViewById(R.id.visitBtnSave) != null);
        EditText title = main.findViewById(R.id.titleEditText);
        EditText date = main.findViewById(R.id.visitDateTextView);
        // Saving with an empty title sets its error.
        main.findViewById(R.id.visitBtnSave).performClick();
        assertNotNull(title.getError());
        title.setText("Vistoria da frota");
        // Emptying the date gives the date its error. Neither save reaches the server, so it still
        // has 5 visits.
        date.setText("");
        main.findViewById(R.id.visitBtnSave).performClick();
        assertNotNull(date.getError());
        assertEquals(5, backend.data().get("visits").size());

        // Today is read before the picker so that its date can be compared, assuming the picker
        // opens on today.
        Calendar today = Calendar.getInstance();
        date.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Accepting the date opens the time picker, where 10:30 is set.
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        ((EditText) main.findViewById(R.id.clientNameEditText)).setText("Frota Sul");
        main.findViewById(R.id.visitBtnSave).performClick();
        waitUntil(() -> main.findViewById(R.id.recycler_view) != null && rows() == 1);
        // The new visit gets id 6, one above the highest id among the 5.
        JsonNode added = backend.find("visits", "id", "6");
        // %tF formats today as yyyy-MM-dd, followed by the 10:30 chosen time.
        assertEquals(String.format("%tF 10:30:00", today), added.get("visitDateTime").asText());
        assertEquals("Frota Sul", added.get("clientName").asText());
        assertEquals("Vistoria da frota", text(row(0), R.id.visitTitle));

        row(0).findViewById(R.id.editVisitButton).performClick();
        waitUntil(() -> main.findViewById(R.id.visitBtnSave) != null);
        title = main.findViewById(R.id.titleEditText);
        assertEquals("Vistoria da frota", title.getText().toString());
        title.setText("Vistoria concluída");
        // Marking the visit as visited saves status 1 and shows "Concluído".
        main.findViewById(R.id.radioButtonVisited).performClick();
        main.findViewById(R.id.visitBtnSave).performClick();
        waitUntil(() -> main.findViewById(R.id.recycler_view) != null && rows() == 1
                && text(row(0), R.id.visitTitle).equals("Vistoria concluída"));
        assertEquals("Concluído", text(row(0), R.id.statusTextView));
        assertEquals(1, backend.find("visits", "id", "6").get("status").asInt());
        // Editing updates the visit in place, so the server still has 6.
        assertEquals(6, backend.data().get("visits").size());
    }

    /** Signs in, then picks Visits in the drawer. */
    private void openVisits() {
        main = mainScreen("MOVIT", "joao", "1234");
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // The Visitas entry is found by its label, the row's second child, rather than by a fixed
        // position.
        for (int position = 0; position < drawer.getAdapter().getItemCount(); position++) {
            View item = row(drawer, position);
            if (((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString().equals("Visitas")) {
                main.onDrawerItemSelected(item, position);
                break;
            }
        }
        waitUntil(() -> main.findViewById(R.id.recycler_view) != null);
    }

    private void pickDate(int year, int month, int day) {
        waitUntil(this::loaded);
        // Tapping the date field opens a DatePickerDialog.
        main.findViewById(R.id.filterDateEditText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so December is 11.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field shows dd-MM-yyyy, so 10/12/2026 reads "10-12-2026".
        String shown = String.format("%02d-%02d-%d", day, month, year);
        waitUntil(() -> text(main.findViewById(R.id.filterDateEditText)).equals(shown) && loaded());
    }

    /** Picks an entry of the status spinner (0 any, 1 awaiting, 2 done) and waits for its rows. */
    private void chooseStatus(int position, int rows) {
        ((Spinner) main.findViewById(R.id.spinnerStatus)).setSelection(position);
        // The wait needs the expected row count and no load still pending, because an older reply
        // could still replace the rows.
        waitUntil(() -> rows() == rows && loaded());
    }

    private void confirm(int button) {
        // This presses a button on the dialog shown last and waits for it to close.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        waitUntil(() -> !dialog.isShowing());
    }

    /** Every load answered: the date, the status and the start each send one, and replies may cross. */
    private boolean loaded() {
        // The progress bar alone is not enough, since replies to loads started by the date, the
        // status and the start may still be on their way.
        return main.findViewById(R.id.progressBar).getVisibility() == View.GONE && repliesDelivered();
    }

    private int rows() {
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    private View row(int position) {
        return row(main.findViewById(R.id.recycler_view), position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
