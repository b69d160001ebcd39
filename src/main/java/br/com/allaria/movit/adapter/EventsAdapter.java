/*
 * Binds a list of events to rows showing plate, date, address, a description tinted with one
 * stored color and an optional complement line, with the left strip filled with a second stored
 * color. Both colors are read from the "Rastreamento" preferences when holders are created and
 * reused by every later bind. For ALT events with activation id 1 or 2, the complement is turned
 * into a speed text taken from the complement itself or from the event's speed.
 */
package br.com.allaria.movit.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.utils.Functions;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.MyViewHolder> {

    private final Context context;
    private final List<Events> eventsList;
    /**
     * Both hold color strings for Color.parseColor; they stay empty until onCreateViewHolder first
     * runs, which RecyclerView does before it binds any holder.
     */
    private String color1 = "";
    private String color2 = "";

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView plate;
        private final TextView data;
        private final TextView address;
        private final TextView descAcion;
        private final TextView complement;
        private final RelativeLayout evtLeft;

        private MyViewHolder(View view) {
            super(view);
            plate = view.findViewById(R.id.evt_item_plate);
            data = view.findViewById(R.id.evt_item_data);
            address = view.findViewById(R.id.evt_item_address);
            descAcion = view.findViewById(R.id.evt_item_descacion);
            complement = view.findViewById(R.id.complement);
            evtLeft = view.findViewById(R.id.evt_left);
        }
    }

    public EventsAdapter(Context context, List<Events> eventsList) {
        this.context = context;
        this.eventsList = eventsList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.events_list_row, parent, false);

        // Colors are re-read on every holder creation and stored in fields shared by all rows, so
        // a preference change reaches every later bind once one new holder is created.
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
        color1 = preferences.getString("color1", context.getString(R.color.colorPrimary));
        color2 = preferences.getString("color2", context.getString(R.color.colorPrimaryDark));

        return new EventsAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        Events events = eventsList.get(position);
        holder.plate.setText(events.getLicensePlate());
        holder.data.setText(Functions.formatDateBr(events.getDate()));
        holder.address.setText(events.getAddress());
        holder.descAcion.setText(events.getDescription());
        // Color.parseColor throws IllegalArgumentException if the stored string is not a valid
        // color, which would fail this bind.
        holder.descAcion.setTextColor(Color.parseColor(color2));
        holder.complement.setText("");

        String complement = events.getComplement();
        boolean showComplement = !TextUtils.isEmpty(complement);
        // Visibility is set on every bind because holders are recycled; a null or empty complement
        // hides the line.
        holder.complement.setVisibility(showComplement ? View.VISIBLE : View.GONE);

        String speed = "";
        // Speed text is built only for activation type ALT with id 1 or 2: a numeric complement
        // such as 80 becomes "Velocidade 80 km/h"; with no complement, the event's speed is used
        // and the hidden line is shown again.
        if ("ALT".equals(events.getActivationType()) && ("1".equals(events.getActivationId())
                || "2".equals(events.getActivationId()))) {
            if (showComplement && Functions.isNumeric(complement)) {
                speed = complement;
            } else if (!showComplement && !TextUtils.isEmpty(events.getSpeed())) {
                speed = events.getSpeed();
                holder.complement.setVisibility(View.VISIBLE);
            }

            // A non-numeric complement leaves speed empty, so the original complement text is
            // kept.
            if (!speed.isEmpty()) {
                complement = String.format("Velocidade %s km/h", speed);
            }
        }

        holder.complement.setText(complement);

        holder.evtLeft.setBackgroundColor(Color.parseColor(color1));
    }

    @Override
    public int getItemCount() {
        return eventsList.size();
    }

}
