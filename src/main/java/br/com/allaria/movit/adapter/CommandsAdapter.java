/*
 * Lists devices in rows showing the plate (joined with the label when there is one), a formatted
 * date and a type icon. Tapping a row opens CommandActivity with the device serialized to JSON
 * under the "device" extra. The list is kept by reference and not copied, so changes made by its
 * owner show only after the adapter is notified.
 */
package br.com.allaria.movit.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.CommandActivity;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.VehicleIcon;

import java.util.List;

public class CommandsAdapter extends RecyclerView.Adapter<CommandsAdapter.MyViewHolder> {

    private final Context context;
    private final List<Device> items;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout commandsRow;
        private final TextView plate;
        private final TextView data;
        private final ImageView icon;

        private MyViewHolder(View view) {
            super(view);
            commandsRow = view.findViewById(R.id.commands_row);
            plate = view.findViewById(R.id.commands_item_plate);
            data = view.findViewById(R.id.commands_item_data);
            icon = view.findViewById(R.id.commands_item_icon);
        }
    }

    public CommandsAdapter(Context context, List<Device> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.commands_list_row, parent, false);
        return new CommandsAdapter.MyViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        Device item = items.get(position);
        String text;
        String plate = item.getLicensePlate();
        // A null or empty label leaves only the plate; otherwise both are joined, so plate ABC1234
        // with label Truck shows "ABC1234 - Truck".
        if (item.getLabel() != null && !item.getLabel().isEmpty()) {
            text = String.format("%s - %s", plate, item.getLabel());
        } else {
            text = plate;
        }
        holder.plate.setText(text);
        holder.data.setText(Functions.formatDateBr(item.getDate()));
        VehicleIcon.load(item.getType(), holder.icon, context);
        // The listener captures this row's item and is replaced on every bind, so a recycled row
        // opens the device it now shows, not the one it showed before.
        holder.commandsRow.setOnClickListener(view -> {
            Intent intent = new Intent(context, CommandActivity.class);
            intent.putExtra("device", Functions.getJson(item));
            context.startActivity(intent);
        });
        holder.commandsRow.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
