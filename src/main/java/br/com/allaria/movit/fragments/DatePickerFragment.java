/*
 * Shows a date picker set to today and then opens VehicleActivity for the vehicle named in the
 * fragment arguments, passing the chosen date. onCreateDialog reads "plate" and "icon" into
 * fields, and onDateSet later sends them on with the date.
 */
package br.com.allaria.movit.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import br.com.allaria.movit.activity.VehicleActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private String plate = "";
    private String icon = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The arguments must be set, with "plate" and "icon", before the dialog is created.
        // Otherwise getArguments returns null and this line throws.
        plate = getArguments().getString("plate");
        icon = getArguments().getString("icon");

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // DatePicker months are zero-based, hence the +1, and neither month nor day is
        // zero-padded. For example, month index 2 and day 5 give "Y-3-5" for year Y.
        String date = year + "-" + (month + 1) + "-" + day;

        Intent intent = new Intent(getActivity(), VehicleActivity.class);
        intent.putExtra("plate", plate);
        // The icon is passed on under the key "veicType".
        intent.putExtra("veicType", icon);
        intent.putExtra("data", date);
        getActivity().startActivity(intent);
    }
}
