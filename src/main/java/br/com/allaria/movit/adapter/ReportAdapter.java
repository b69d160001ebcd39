/*
 * Shows one row per Device in a RecyclerView with its plate, formatted date, ignition state and
 * type icon, and opens a ReportsDialogFragment for the tapped device. Binding reads only the given
 * list. The click handler copies the device's identifiers into a Bundle that becomes the dialog's
 * arguments. The context passed in must be an Activity, because the click handler casts it to
 * reach the fragment manager.
 */
package br.com.allaria.movit.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.fragments.ReportsDialogFragment;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.VehicleIcon;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.MyViewHolder> {

    private final Context context;
    /**
     * Read by position on every bind and for the item count; the adapter keeps the reference it
     * was given, so a caller that changes the list must notify the adapter itself.
     */
    private final List<Device> deviceList;

    public ReportAdapter(@NonNull Context context,
                         @NonNull List<Device> deviceList) {

        this.context = context;
        this.deviceList = deviceList;

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cars_list_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final Device device = deviceList.get(position);

        // The label is appended only when it is non-empty, so plate ABC1234 with label Truck shows
        // "ABC1234 - Truck", while a null or empty label shows the plate alone.
        String plate = device.getLicensePlate();

        if (device.getLabel() != null && !device.getLabel().isEmpty()) {
            plate = String.format("%s - %s", device.getLicensePlate(), device.getLabel());
        }

        holder.plate.setText(plate);
        holder.date.setText(Functions.formatDateBr(device.getDate()));
        // The ignition flag is shown as the literal text ON or OFF.
        holder.ign.setText((device.getIgn()) ? "ON" : "OFF");

        VehicleIcon.load(device.getType(), holder.icon, context);

        holder.itemView.setOnClickListener(v -> {

            Bundle bundle = new Bundle();

            bundle.putString("plate", device.getLicensePlate());
            // A device with no type is passed as icon 0, so the bundle always holds an int under
            // this key.
            bundle.putInt("icon", device.getType() == null ? 0 : device.getType());
            bundle.putString("date", device.getDate());
            bundle.putString("deviceId", device.getDeviceId());
            bundle.putString("deviceIdSatellite", device.getDeviceIdSatellite());
            bundle.putLong("codClient", device.getCodClient());
            bundle.putLong("id", device.getId());

            // This cast is why the context must be an Activity; the framework fragment manager is
            // used here, not the support one.
            FragmentManager fm = ((Activity) context).getFragmentManager();

            // A dialog still registered under this tag is removed first, so a new tap replaces the
            // earlier report dialog instead of stacking a second one under the same tag.
            Fragment previous = fm.findFragmentByTag("fragment_edit_name");

            if (previous != null) {
                fm.beginTransaction().remove(previous).commit();
            }

            ReportsDialogFragment dialogFragment = new ReportsDialogFragment();
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fm, "fragment_edit_name");

        });

    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * Keeps the four row views found once per inflated row, so rebinding only sets their content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView plate;
        private final TextView date;
        private final TextView ign;
        private final ImageView icon;

        private MyViewHolder(View itemView) {
            super(itemView);

            plate = itemView.findViewById(R.id.car_item_plate);
            date = itemView.findViewById(R.id.car_item_data);
            ign = itemView.findViewById(R.id.car_item_ign);
            icon = itemView.findViewById(R.id.car_item_icon);
        }
    }

}
