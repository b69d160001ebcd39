/*
 * Drives the vehicle-commands flow against the test backend: sign in through the app's screens,
 * choose Comandos in the drawer, tap a vehicle in the picker, then work the command list, its
 * parameters and password dialogs, and the toast each send shows. Dialogs are found through
 * Robolectric's latest-dialog shadow, so each helper records the dialog showing before its tap and
 * waits for a newer one. What was actually sent is read back from the backend's sentCommands data.
 */
package br.com.allaria.movit.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.CommandActivity;
import br.com.allaria.movit.activity.MainActivity;

public class CommandsTest extends AppTestBase {

    /** Job 39: the drawer's Commands item lists the user's vehicles; a tap opens CommandActivity for it. */
    @Test
    public void pickerOpensCommandsForTappedVehicle() {
        Intent intent = pick(commandsScreen(), "ABC1D23");
        assertEquals(CommandActivity.class.getName(), intent.getComponent().getClassName());
        // The device extra carries the vehicle as text, and only the presence of the exact
        // deviceId pair, written without spaces, is checked; other fields and their order do not
        // matter.
        assertTrue(intent.getStringExtra("device").contains("\"deviceId\":\"100001\""));
    }

    @Test
    public void commandsItemHiddenWithoutPermission() {
        RecyclerView drawer = mainScreen("MOVIT", "maria", "abcd").findViewById(R.id.drawerList);
        // Checking that Veículos is present first shows the drawer was filled, so the missing
        // Comandos row means maria lacks it rather than that the list is empty.
        assertTrue(row(drawer, "Veículos") != null && row(drawer, "Comandos") == null);
    }

    /**
     * Job 40: renamed labels, the parameters dialog (text field, spinner), the password, the send and
     * its toast; a second command's text field at the same row keeps its own typed value.
     */
    @Test
    public void sendsCommandsWithParameters() {
        RecyclerView list = commandList(pick(commandsScreen(), "ABC1D23"));
        List<String> labels = new ArrayList<>();
        // views walks each row depth-first, so labels come in row order; any other TextView in a
        // row would also end up in this list.
        for (TextView label : views(list, TextView.class)) labels.add(label.getText().toString());
        assertEquals(List.of("Bloquear", "Desbloquear", "Ativar Sirene", "Desativar Sirene", "Intervalo de posições",
                "Limite de velocidade"), labels);

        String sent = list.getContext().getString(R.string.command_sent_success);
        Dialog speed = parameters(list, "Limite de velocidade");
        views(speed.getWindow().getDecorView(), EditText.class).get(0).setText("90");
        // Limite de velocidade opens a parameters dialog first. confirm(speed, null) presses send
        // there and returns the password dialog; the outer confirm types 1234 and sends.
        assertEquals(sent, toastAfter(() -> confirm(confirm(speed, null), "1234")));
        Dialog interval = parameters(list, "Intervalo de posições");
        views(interval.getWindow().getDecorView(), EditText.class).get(0).setText("120");
        // Selection 1 is the spinner's second option, which the backend records as OFF, as the
        // second sent command shows.
        views(interval.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        assertEquals(sent, toastAfter(() -> confirm(confirm(interval, null), "1234")));

        JsonNode commands = backend.data().get("sentCommands");
        // The assertions take sentCommands in send order. For example, command speedLimit with
        // first parameter value 90 joins to speedLimit:90.
        assertEquals("speedLimit:90", commands.get(0).get("command").asText() + ":" + value(commands.get(0), 0));
        assertEquals("positionInterval:120:OFF", commands.get(1).get("command").asText() + ":" + value(commands.get(1), 0)
                + ":" + value(commands.get(1), 1));
    }

    /** No commands for the vehicle; a wrong password; a parameter the vehicle refuses. Nothing is sent. */
    @Test
    public void refusals() {
        MainActivity main = commandsScreen();
        // JKL0M12 has no commands, so CommandActivity shows the empty text naming the plate
        // instead of a list; the wait covers the backend's reply.
        CommandActivity none = launch(CommandActivity.class, pick(main, "JKL0M12"));
        TextView empty = none.findViewById(R.id.empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Nenhum comando disponível para o veículo JKL0M12.", empty.getText().toString());

        RecyclerView list = commandList(pick(main, "ABC1D23"));
        Dialog block = parameters(list, "Bloquear");
        // Bloquear takes no parameters, so its tap opens the password dialog directly, and confirm
        // types the wrong password 4321 there and sends.
        assertEquals(list.getContext().getString(R.string.invalid_password), toastAfter(() -> confirm(block, "4321")));
        Dialog speed = parameters(list, "Limite de velocidade");
        // The non-numeric value still gets past the parameters dialog to the password step; the
        // send then ends with the command_sent_error toast.
        views(speed.getWindow().getDecorView(), EditText.class).get(0).setText("rápido");
        assertEquals(list.getContext().getString(R.string.command_sent_error),
                toastAfter(() -> confirm(confirm(speed, null), "1234")));
        assertEquals(0, backend.data().get("sentCommands").size());
    }

    /**
     * Reads the value of the parameter at this index in a recorded command; for example, index 1
     * of the interval command gives OFF.
     */
    private static String value(JsonNode sent, int parameter) {
        return sent.get("parameters").get(parameter).get("value").asText();
    }

    /**
     * Signs in as joao, who has the Comandos item, and selects it as a tap would, by calling the
     * activity's drawer handler with the row and its adapter position.
     */
    private static MainActivity commandsScreen() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        View item = row(drawer, "Comandos");
        main.onDrawerItemSelected(item, drawer.getChildAdapterPosition(item));
        return main;
    }

    /** Taps the vehicle's row in the picker and returns the intent it starts. */
    private static Intent pick(MainActivity main, String plate) {
        // The picker fills only after a reply, so this waits both for the list to exist and for
        // the plate's row, matched on the plate followed by " - ".
        waitUntil(() -> main.findViewById(R.id.recycler_commands) != null
                && row(main.findViewById(R.id.recycler_commands), plate + " - ") != null);
        row(main.findViewById(R.id.recycler_commands), plate + " - ").performClick();
        // Returns the started intent without launching it, so each caller decides whether to open
        // CommandActivity.
        return nextStarted(main);
    }

    private static RecyclerView commandList(Intent intent) {
        RecyclerView list = launch(CommandActivity.class, intent).findViewById(R.id.recycler_list_commands);
        // Commands arrive from the backend, so the list is usable only once it has laid out at
        // least one row.
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the command and returns the dialog that opens (parameters or password). */
    private static Dialog parameters(RecyclerView list, String label) {
        // Remembered before the tap so that the wait needs a different dialog; an earlier dialog
        // that is still showing is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, label).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Sends from the parameters dialog (returning the password dialog) or the password dialog. */
    private static Dialog confirm(Dialog dialog, String password) {
        // A password means this is the password dialog, whose first text field takes it.
        if (password != null) views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The password dialog's send ends the flow; callers read its outcome from the toast, so
        // nothing is returned.
        if (password != null) return null;
        // Without a password this was the parameters dialog, whose send opens the password dialog;
        // the helper waits for it and returns it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The toast shown after the action (the send's reply comes from the stand-in). */
    private static String toastAfter(Runnable action) {
        // Counting toasts, rather than only reading the latest one, keeps a toast from an earlier
        // send from passing as this action's.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The list's row holding a text that starts with the given one. */
    private static View row(RecyclerView list, String text) {
        // Only rows laid out as children are scanned, so a row scrolled out of view reads as
        // absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView view : views(list.getChildAt(i), TextView.class)) {
                // startsWith lets callers match on a prefix, such as a plate followed by its
                // separator.
                if (view.getText().toString().startsWith(text)) return list.getChildAt(i);
            }
        }
        // null means no laid-out row matched, which the drawer check uses to show an item is
        // missing.
        return null;
    }

    /**
     * Collects matches depth-first, parent before children, with the root itself included when it
     * is of the type; results follow the view tree's order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
