/*
 * Dialog that collects a report type, a date and time window and, for the horimeter type, a
 * grouping option with one value, then opens VehicleActivity with these as extras. Date and time
 * fields open pickers that write back dd/MM/yyyy and HH:mm:00 text, and the radio group maps its
 * labels to type codes "1" to "4". The option spinner either keeps the date fields (Period) or
 * hides them and asks ReportService for the values of the chosen option, filling a second spinner.
 * selectedFilter keeps the chosen option under "selected" and its value under "value" until OK
 * converts the dates to yyyy-MM-dd and sends everything with the device data from the fragment
 * arguments.
 */
package br.com.allaria.movit.fragments;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.VehicleActivity;
import br.com.allaria.movit.service.ReportService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportsDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private EditText etStartDate;
    private EditText etEndDate;
    private EditText etStartTime;
    private EditText etEndTime;

    /**
     * Sent as the "reportType" extra: "1" positions, "2" events, "3" odometer, "4" horimeter,
     * chosen from the radio button labels.
     */
    private String reportTypeOption = "";

    /**
     * Labels shown in the option spinner; the array below holds the value requested and sent for
     * the same index, so both must stay in step, with index 0 as Period.
     */
    private final String[] horimeterOptions = {"Período", "Ano", "Mês", "Dia", "Motorista"};
    private final String[] horimeterOptionsOriginal = {"Period", "Year", "Month", "Day", "Driver"};
    /**
     * Values sent for each entry of the sub-option spinner, in the same order as its labels;
     * rebuilt on every filter load.
     */
    private final ArrayList<String> horimeterSubOptionsOriginal = new ArrayList<>();
    /**
     * Holds "selected" (the option value) and "value" (the sub-option value); read only for type
     * "4" when OK is pressed.
     */
    private final Map<String, String> selectedFilter = new HashMap<>();

    private Spinner spinnerHorimeterSubOptions = null;
    private TextView spinnerHorimeterSubOptionsTitle = null;
    private LinearLayout dateOptionsView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_report, container);
        etStartDate = view.findViewById(R.id.dr_startDate);
        etEndDate = view.findViewById(R.id.dr_endDate);
        etStartTime = view.findViewById(R.id.dr_startTime);
        etEndTime = view.findViewById(R.id.dr_endTime);
        Button okButton = view.findViewById(R.id.dr_button_ok);
        ImageView closeButton = view.findViewById(R.id.dr_button_close);
        RelativeLayout titleBar = view.findViewById(R.id.dr_titlebar);
        RadioGroup radioGroup = view.findViewById(R.id.dr_report_types);
        LinearLayout horimeterOptionsView = view.findViewById(R.id.dr_view_horimeter_options);
        dateOptionsView = view.findViewById(R.id.dr_view_date_options);
        spinnerHorimeterSubOptions = view.findViewById(R.id.dr_horimeter_sub_options);
        spinnerHorimeterSubOptionsTitle = view.findViewById(R.id.dr_horimeter_sub_options_title);

        // Theme color from the "Rastreamento" preferences, falling back to the primary color
        // resource; parseColor throws on text it cannot read.
        SharedPreferences shared = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
        String color1 = shared.getString("color1", getString(R.color.colorPrimary));

        titleBar.setBackgroundColor(Color.parseColor(color1));

        etStartDate.clearFocus();
        etEndDate.clearFocus();
        etStartTime.clearFocus();
        etEndTime.clearFocus();

        // Data atual para data inicial e final
        Calendar c = Calendar.getInstance();
        // The same pattern is written by the date picker and read by dateToYMD, so all three must
        // change together.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String curDate = sdf.format(c.getTime());

        etStartDate.setText(curDate);
        etEndDate.setText(curDate);

        // horario padrao
        etStartTime.setText(R.string.default_time_start);
        etEndTime.setText(R.string.default_time_end);

        etStartDate.setOnClickListener(this);
        etEndDate.setOnClickListener(this);

        etStartTime.setOnClickListener(this);
        etEndTime.setOnClickListener(this);

        // The listener is not attached yet, so checking the position button fires nothing and the
        // type is set to "1" by hand.
        radioGroup.clearCheck();
        radioGroup.check(R.id.dr_op_position);
        reportTypeOption = "1";

        Spinner spinnerHorimeterOptions = view.findViewById(R.id.dr_horimeter_options);
        // The fragment itself handles option changes in onItemSelected.
        spinnerHorimeterOptions.setOnItemSelectedListener(this);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, horimeterOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHorimeterOptions.setAdapter(spinnerAdapter);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = group.findViewById(checkedId);
            // A cleared check arrives as -1 with no button found and is ignored.
            if (null != radioButton && checkedId > -1) {
                String label = radioButton.getText().toString();
                // Matching on the visible label means any other label leaves reportTypeOption at
                // its previous code.
                switch (label) {
                    case "Posições":
                        reportTypeOption = "1";
                        break;
                    case "Eventos":
                        reportTypeOption = "2";
                        break;
                    case "Odômetro":
                        reportTypeOption = "3";
                        break;
                    case "Horímetro":
                        reportTypeOption = "4";
                        break;
                }

                // Type 4 shows the horimeter options and resets the option spinner to its first
                // entry, Period, which keeps the date fields. A spinner already there fires no
                // selection, so they are shown here.
                if (reportTypeOption.equals("4")) {
                    horimeterOptionsView.setVisibility(View.VISIBLE);
                    dateOptionsView.setVisibility(View.VISIBLE);
                    spinnerHorimeterOptions.setSelection(0);
                } else {
                    // Other types hide the horimeter options and show the dates again, since a
                    // non-Period option may have hidden them.
                    horimeterOptionsView.setVisibility(View.GONE);
                    dateOptionsView.setVisibility(View.VISIBLE);
                }
            }
        });

        okButton.setBackgroundColor(Color.parseColor(color1));

        okButton.setOnClickListener(v -> {
            String startDate = etStartDate.getText().toString();
            String endDate = etEndDate.getText().toString();
            String startTime = etStartTime.getText().toString();
            String endTime = etEndTime.getText().toString();

            // All four fields and a type are required; the check is only for empty text.
            if (startDate.isEmpty() || endDate.isEmpty() || startTime.isEmpty() || endTime.isEmpty() || reportTypeOption.isEmpty()) {
                Toast.makeText(getActivity(), R.string.please_fill_all_fields, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent mapIntent = new Intent(getActivity(), VehicleActivity.class);
            mapIntent.putExtra("plate", getArguments().getString("plate"));
            mapIntent.putExtra("veicType", getArguments().getInt("icon"));
            // Dates leave as yyyy-MM-dd through dateToYMD, while times are sent as the fields show
            // them.
            mapIntent.putExtra("startDate", dateToYMD(startDate));
            mapIntent.putExtra("endDate", dateToYMD(endDate));
            mapIntent.putExtra("startTime", startTime);
            mapIntent.putExtra("endTime", endTime);
            mapIntent.putExtra("reportType", reportTypeOption);
            mapIntent.putExtra("deviceId", getArguments().getString("deviceId"));
            mapIntent.putExtra("deviceIdSatellite", getArguments().getString("deviceIdSatellite"));
            mapIntent.putExtra("codClient", getArguments().getLong("codClient"));
            mapIntent.putExtra("id", getArguments().getLong("id"));
            // Only type "4" sends the filter; other types send empty strings, and a "value" never
            // filled arrives as null.
            if (reportTypeOption.equals("4")) {
                mapIntent.putExtra("filterSelected", selectedFilter.get("selected"));
                mapIntent.putExtra("filterValue", selectedFilter.get("value"));
            } else {
                mapIntent.putExtra("filterSelected", "");
                mapIntent.putExtra("filterValue", "");
            }
            getActivity().startActivity(mapIntent);
        });

        closeButton.setOnClickListener(v -> dismiss());

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        return view;
    }

    /**
     * Asks ReportService for the values available for the option and device, then fills the
     * sub-option spinner with display labels and a parallel list of values to send.
     */
    private void loadHorimeterFilters(String optionSelected) {
        // An empty result shows a toast, drops the earlier option's value and hides its sub-option
        // spinner, so no value of another option goes with this one.
        ReportService.getInstance().loadHorimeterFilters(optionSelected, getArguments().getString("deviceId"), getActivity(), (filters) -> {
            if (filters.size() == 0) {
                Toast.makeText(getActivity(), R.string.invalid_filter_to_selected_vehicle, Toast.LENGTH_LONG).show();
                selectedFilter.remove("value");
                spinnerHorimeterSubOptions.setVisibility(View.GONE);
                spinnerHorimeterSubOptionsTitle.setVisibility(View.GONE);
                return;
            }
            ArrayList<String> horimeterOptionsFormated = new ArrayList<>();
            horimeterSubOptionsOriginal.clear();
            // Month shows "month / year" and sends "year-month"; Day shows "day/month/year" and
            // sends "year-month-day"; Driver shows fullName and sends driver_id; Year and any
            // other option use year for both.
            for (Map<String, String> opt : filters) {
                switch (optionSelected) {
                    case "Month":
                        horimeterOptionsFormated.add(opt.get("month") + " / " + opt.get("year"));
                        horimeterSubOptionsOriginal.add(opt.get("year") + "-" + opt.get("month"));
                        break;
                    case "Day":
                        horimeterOptionsFormated.add(opt.get("day") + "/" + opt.get("month") + "/" + opt.get("year"));
                        horimeterSubOptionsOriginal.add(opt.get("year") + "-" + opt.get("month") + "-" + opt.get("day"));
                        break;
                    case "Driver":
                        horimeterOptionsFormated.add(opt.get("fullName"));
                        horimeterSubOptionsOriginal.add(opt.get("driver_id"));
                        break;
                    case "Year":
                    default:
                        horimeterOptionsFormated.add(opt.get("year"));
                        horimeterSubOptionsOriginal.add(opt.get("year"));
                        break;
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, horimeterOptionsFormated);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerHorimeterSubOptions.setAdapter(spinnerAdapter);
            // A pick stores the sent value found at the same index, which is why both lists are
            // filled in the same loop.
            spinnerHorimeterSubOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    selectedFilter.put("value", horimeterSubOptionsOriginal.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            spinnerHorimeterSubOptions.setVisibility(View.VISIBLE);
            spinnerHorimeterSubOptionsTitle.setVisibility(View.VISIBLE);

        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // A non-Period option requests its values, retitles the sub-spinner, records the option
        // and hides the dates; the sub-spinner itself appears only once values arrive. Period
        // shows the dates, hides the sub-spinner and resets value to "".
        if (!horimeterOptionsOriginal[position].equals("Period")) {
            loadHorimeterFilters(horimeterOptionsOriginal[position]);
            spinnerHorimeterSubOptionsTitle.setText(horimeterOptions[position]);
            selectedFilter.put("selected", horimeterOptionsOriginal[position]);
            dateOptionsView.setVisibility(View.GONE);
        } else {
            dateOptionsView.setVisibility(View.VISIBLE);
            spinnerHorimeterSubOptionsTitle.setVisibility(View.GONE);
            spinnerHorimeterSubOptions.setVisibility(View.GONE);
            selectedFilter.put("selected", "Period");
            selectedFilter.put("value", "");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }

    /**
     * Turns dd/MM/yyyy into yyyy-MM-dd; text that fails to parse is returned unchanged.
     */
    private String dateToYMD(String date) {
        try {
            Date parsedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(date);
            SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return newFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    // atualiza os campos de data
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 fills the start date and 2 the end date, both from the "key_date" extra.
        if (requestCode == 1) {
            String date = data.getStringExtra("key_date");
            etStartDate.setText(date);
        } else if (requestCode == 2) {
            String date = data.getStringExtra("key_date");
            etEndDate.setText(date);
        }
    }

    @Override
    public void onClick(View editTextView) {
        // All four fields share this listener; the flag captured here tells the picker callback
        // which field to fill.
        if (editTextView == etStartDate || editTextView == etEndDate) {
            boolean isStartDate = editTextView == etStartDate;

            final Calendar c = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.YEAR, year);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                String formattedDate = sdf.format(newDate.getTime());

                if (isStartDate)
                    etStartDate.setText(formattedDate);
                else
                    etEndDate.setText(formattedDate);
            };

            // The picker opens at today, not at the date already in the field.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }

        if (editTextView == etStartTime || editTextView == etEndTime) {
            boolean isStartTime = editTextView == etStartTime;

            final Calendar c = Calendar.getInstance();
            TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> {

                Calendar newTime = Calendar.getInstance();
                newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                newTime.set(Calendar.MINUTE, minute);

                // Seconds are fixed to 00 by the pattern: 8:05 picked gives "08:05:00".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:00", Locale.US);
                String formattedTime = sdf.format(newTime.getTime());

                if (isStartTime)
                    etStartTime.setText(formattedTime);
                else
                    etEndTime.setText(formattedTime);
            };

            // A 24-hour picker that opens at the current time.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        }
    }

}
