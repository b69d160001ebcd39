/*
 * Lists the commands available for one device and walks the user through sending one. A tap
 * fetches the command's parameters, shows an editing dialog when there are any, then a password
 * dialog, and finally sends the command. CommandService performs both network steps through
 * callbacks, and the OnLoadCommandParameters listener is told when the parameter fetch starts and
 * ends. Text typed into parameter fields is kept in updatedValues until the parameter dialog's
 * send button copies it onto the parameter objects. It is cleared only after a send response. The
 * progress bar taken from the hosting CommandActivity marks a send in progress and blocks new taps
 * while it is visible.
 */
package br.com.allaria.movit.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.CommandActivity;
import br.com.allaria.movit.factory.ViewHolderFactory;
import br.com.allaria.movit.interfaces.RowType;
import br.com.allaria.movit.model.Command;
import br.com.allaria.movit.model.CommandParameter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.CommandService;
import br.com.allaria.movit.utils.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SendCommandAdapter extends RecyclerView.Adapter<SendCommandAdapter.ViewHolder> {

    private final Context context;
    private final List<Command> commandList;
    private final Device device;
    private final OnLoadCommandParameters onLoadCommandParameters;

    /**
     * Looked up lazily from the hosting CommandActivity on the first send; it stays null until
     * then, which isNotLoading treats as idle.
     */
    private ProgressBar progressBar;

    /**
     * Holds one TextWatcher per parameter id, reused across rebinds so each field keeps writing to
     * the same id however the text rows are recycled.
     */
    private final HashMap<Integer, TextWatcher> listeners = new HashMap<>();
    /**
     * Holds the latest text typed for each parameter id; it overrides the parameter's own value
     * when a row is rebound and is copied onto the parameters when the parameter dialog is
     * confirmed.
     */
    private final HashMap<Integer, String> updatedValues = new HashMap<>();

    public SendCommandAdapter(Context context, List<Command> commandList, Device device, OnLoadCommandParameters onLoadCommandParameters) {
        this.commandList = commandList;
        this.context = context;
        this.device = device;
        this.onLoadCommandParameters = onLoadCommandParameters;
    }

    @NonNull
    @Override
    public SendCommandAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_command, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final Command command = commandList.get(position);

        String commandLabel = command.getLabel();

        // Four known output labels are replaced by display names; any other label is shown
        // unchanged.
        switch (commandLabel) {
            case "Ativar Saída 1":
                commandLabel = "Bloquear";
                break;
            case "Desativa Saída 2":
                commandLabel = "Desativar Sirene";
                break;
            case "Ativar Saída 2":
                commandLabel = "Ativar Sirene";
                break;
            case "Desativa Saída 1":
                commandLabel = "Desbloquear";
                break;
        }

        holder.label.setText(commandLabel);
        // Taps are ignored while a send is shown as in progress, so a second command cannot be
        // started over a pending one.
        holder.commandItemRow.setOnClickListener(v -> {
            if (isNotLoading()) openDialogToSendCommand(command);
        });

    }

    @Override
    public int getItemCount() {
        return commandList.size();
    }

    private void openDialogToSendCommand(final Command command) {

        // The listener is started before the asynchronous fetch and stopped inside its callback
        // whether or not the fetch succeeded; on failure no dialog opens.
        onLoadCommandParameters.startLoading();

        CommandService.getInstance().getCommandParameters(command, device, context, response -> {

            List<CommandParameter> commandParameters = response.getData();

            if (response.isSuccess()) {

                // A parameter list that is empty, or whose first entry carries the localized
                // no-parameter name, goes straight to the password dialog with null parameters.
                if (commandParameters.isEmpty() || commandParameters.get(0).getName().equals(context.getString(R.string.without_parameter))) {
                    openSimpleCommandDialog(command, null);
                } else {
                    openParameterCommandDialog(command, commandParameters);
                }

            }

            onLoadCommandParameters.stopLoading();

        });

    }

    private void openParameterCommandDialog(final Command command, final List<CommandParameter> commandParameters) {

        final List<RowType> rows = new ArrayList<>();

        // Rows are built in the same order as commandParameters, one per parameter, so the
        // position passed to each row's bind indexes the matching parameter. Parameters with
        // options become spinners and the rest become text fields.
        for (CommandParameter commandParameter : commandParameters) {

            if (commandParameter.getOptions() != null) {
                rows.add(new RowType() {
                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                        final CommandParameter commandParameter = commandParameters.get(position);
                        final ViewHolderFactory.ComboBoxViewHolder comboBoxViewHolder = (ViewHolderFactory.ComboBoxViewHolder) holder;

                        comboBoxViewHolder.label.setText(commandParameter.getName());

                        List<String> labels = new ArrayList<>();

                        // Spinner entries are the label entries of each option map, in option
                        // order.
                        for (LinkedHashMap<String, Object> options : commandParameter.getOptions()) {
                            labels.add((String) options.get("label"));
                        }

                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                context, android.R.layout.simple_spinner_item, labels
                        );

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        comboBoxViewHolder.spinner.setEnabled(!commandParameter.isDisabled());
                        comboBoxViewHolder.spinner.setAdapter(adapter);
                        comboBoxViewHolder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The selected text is matched back to an option by label, and
                                // that option's value is written straight onto the parameter; if
                                // two options share a label the last one wins. Spinner choices do
                                // not go through updatedValues.
                                for (LinkedHashMap<String, Object> options : commandParameter.getOptions()) {

                                    String label = (String) options.get("label");

                                    if (label != null && label.equals(parent.getItemAtPosition(position).toString())) {
                                        commandParameter.setValue((String) options.get("value"));
                                    }

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    }

                    @Override
                    public int getItemViewType() {
                        return COMBOBOX_ROW_TYPE;
                    }
                });
            } else {

                rows.add(new RowType() {
                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        final ViewHolderFactory.TextFieldViewHolder textFieldViewHolder = (ViewHolderFactory.TextFieldViewHolder) holder;
                        final CommandParameter commandParameter = commandParameters.get(position);

                        // The watcher for this parameter is created once and cached by id; it
                        // records every text change into updatedValues under that id.
                        TextWatcher textWatcher = listeners.get(commandParameter.getId());

                        if (textWatcher == null) {
                            textWatcher = new ValueTextChangedListener() {
                                @Override
                                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                                    updatedValues.put(commandParameter.getId(), sequence.toString());
                                }
                            };

                            listeners.put(commandParameter.getId(), textWatcher);
                        }

                        // Every cached watcher is detached from the recycled field before its text
                        // is set, so the setText below is not recorded under whatever parameter
                        // the field showed before.
                        for (TextWatcher watcher : listeners.values()) {
                            textFieldViewHolder.value.removeTextChangedListener(watcher);
                        }

                        String saveValue = updatedValues.get(commandParameter.getId());

                        textFieldViewHolder.label.setText(commandParameter.getName());
                        // Text typed earlier wins over the parameter's stored value, so edits
                        // survive scrolling a row out of view and back.
                        textFieldViewHolder.value.setText(saveValue == null ? commandParameter.getValue() : saveValue);
                        textFieldViewHolder.value.setEnabled(!commandParameter.isDisabled());
                        textFieldViewHolder.value.setInputType(InputType.TYPE_CLASS_TEXT);

                        // Attached last, so only edits made after this bind are recorded.
                        textFieldViewHolder.value.addTextChangedListener(textWatcher);
                    }

                    @Override
                    public int getItemViewType() {
                        return TEXTFIELD_ROW_TYPE;
                    }
                });

            }

        }

        final View parameterCommandDialogView = createParameterCommandDialogView(rows);

        final AlertDialog dialog = createDialog(
                command, parameterCommandDialogView,
                (dialogInterface, which) -> {

                    // Each typed value is copied onto the parameter with the same id; an id with
                    // no matching parameter is skipped.
                    for (Map.Entry<Integer, String> entry : updatedValues.entrySet()) {
                        for (CommandParameter commandParameter : commandParameters) {
                            if (commandParameter.getId().equals(entry.getKey())) {
                                commandParameter.setValue(entry.getValue());
                                break;
                            }
                        }
                    }

                    // The edited parameters go on to the password dialog, which is the step that
                    // sends them.
                    openSimpleCommandDialog(command, commandParameters);

                });


        dialog.show();

        // Clearing these flags and asking for a visible input state lets the soft keyboard open
        // for the text fields inside the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    private void openSimpleCommandDialog(final Command command, final List<CommandParameter> commandParameters) {

        final View view = createSimpleDialogView();

        try {

            final AlertDialog dialog = createDialog(
                    command, view,
                    (dialogInterface, which) -> {

                        // The password field is the first and only child of the layout built by
                        // createSimpleDialogView, so these casts depend on that layout.
                        final String typedPassword =
                                ((EditText) ((LinearLayout) view).getChildAt(0))
                                        .getText().toString();

                        // The typed text must equal the stored preference exactly; a mismatch
                        // hides the progress bar and shows an error instead of sending.
                        final String password = Functions.getPreferences("pass", context);

                        if (password.equals(typedPassword)) {
                            sendCommand(command, commandParameters, dialogInterface);
                        } else {
                            cancelLoading();
                            Toast.makeText(context, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        }

                    }
            );

            dialog.show();

        } catch (Exception e) {
            Log.e(SendCommandAdapter.class.getSimpleName(), e.getMessage(), e);
            cancelLoading();
            Toast.makeText(context, R.string.send_command_failed, Toast.LENGTH_LONG).show();
        }

    }

    private View createSimpleDialogView() {

        final LinearLayout.LayoutParams parameterLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Sets a margin of 50 raw pixels on each side, not density-independent units.
        parameterLayoutParams.setMarginEnd(50);
        parameterLayoutParams.setMarginStart(50);

        final EditText edittext = new EditText(context);

        edittext.setHint(R.string.password);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edittext.setLayoutParams(parameterLayoutParams);

        final LinearLayout result = new LinearLayout(context);

        result.setLayoutParams(parameterLayoutParams);
        result.addView(edittext);

        return result;
    }

    private View createParameterCommandDialogView(List<RowType> rows) {

        // Sets the parameter list height in pixels: 450 for up to two rows, otherwise half the
        // screen height, e.g. 960 on a screen 1920 pixels tall. The screen lookup needs the
        // context to be an Activity.
        int px = 450;

        if (rows.size() > 2) {
            final DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            px = (int) (metrics.heightPixels * 0.5);
        }

        final LinearLayout.LayoutParams parameterLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new CommandDialogAdapter(rows));
        recyclerView.setLayoutParams(parameterLayoutParams);

        final LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout result = new LinearLayout(context);

        result.setLayoutParams(layoutParameters);
        result.addView(recyclerView);

        return result;

    }

    /**
     * Builds the dialog used by both steps. Back presses and outside taps cannot close it. Its
     * message names the command and the device's plate. The positive button runs the given
     * listener, and the negative one only closes the dialog.
     */
    private AlertDialog createDialog(final Command command, final View view, DialogInterface.OnClickListener onClickListener) {

        return new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .setTitle(command.getLabel())
                .setMessage(Html.fromHtml(String.format(context.getString(R.string.send_command_to_device),
                        command.getLabel(),
                        device.getLicensePlate()
                )))
                .setPositiveButton(R.string.send, onClickListener)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create();

    }

    private void sendCommand(Command command, List<CommandParameter> commandParameters, DialogInterface dialog) {

        // The progress bar stays visible from here until the send callback, which also blocks new
        // taps in the list.
        showLoading();

        CommandService.getInstance().send(command, commandParameters, device, context, response -> {

            dialog.dismiss();

            Toast.makeText(
                    context, response.isSuccess() ?
                            R.string.command_sent_success : R.string.command_sent_error,
                    Toast.LENGTH_LONG).show();

            cancelLoading();
            // Typed values are cleared only here, after a send response; a cancelled dialog leaves
            // them in place for the next parameter dialog with the same ids.
            updatedValues.clear();

        });

    }

    private void showLoading() {

        if (progressBar == null) {
            // This cast requires the context to be a CommandActivity.
            progressBar = ((CommandActivity) context).findViewById(R.id.progressBar);
        }

        progressBar.setVisibility(View.VISIBLE);
    }

    private void cancelLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A bar that was never looked up counts as idle.
     */
    private boolean isNotLoading() {
        return progressBar == null || progressBar.getVisibility() != View.VISIBLE;
    }

    /**
     * Implemented by the caller to show and hide its own loading state around the parameter fetch.
     */
    public interface OnLoadCommandParameters {
        void startLoading();

        void stopLoading();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final LinearLayout commandItemRow;

        private ViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.command_label);
            commandItemRow = itemView.findViewById(R.id.command_item);
        }
    }

    /**
     * Leaves the before and after callbacks empty, so each watcher only implements onTextChanged.
     */
    abstract static class ValueTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
