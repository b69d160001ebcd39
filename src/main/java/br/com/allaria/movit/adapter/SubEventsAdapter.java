/*
 * Binds a list of Events to rows showing the date, address and description, an optional complement
 * line, and an ignition color bar. For events whose activation is ALT with id 1 or 2, the
 * complement line is rewritten as a speed text, built either from a numeric complement or from the
 * event's speed. An error while binding a row is logged, and the row keeps whatever was set before
 * the failure.
 */
package br.com.allaria.movit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.utils.Functions;

import java.util.List;

public class SubEventsAdapter extends RecyclerView.Adapter<SubEventsAdapter.MyViewHolder> {

    private final Context context;
    /**
     * May be null; the adapter then reports no rows.
     */
    private final List<Events> mListData;

    public SubEventsAdapter(Context context, List<Events> mListData) {
        this.mListData = mListData;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_events, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        try {

            final Events events = mListData.get(position);

            holder.data.setText(Functions.formatDateBr(events.getDate()));
            holder.address.setText(events.getAddress());
            holder.descr.setText(events.getDescription());

            String complement = events.getComplement();
            boolean hasComplement = !TextUtils.isEmpty(complement);

            // An empty complement hides the line at first; the speed branch below may show it
            // again.
            holder.complement.setVisibility(hasComplement ? View.VISIBLE : View.GONE);

            if ("ALT".equals(events.getActivation()) &&
                    ("1".equals(events.getActivationId()) ||
                    "2".equals(events.getActivationId()))) {

                String speed = "";

                // A numeric complement is taken as the speed. With no complement, the event's
                // speed is used after removing its km/h suffix, e.g. "85 km/h" becomes "85". A
                // non-numeric complement is kept as it stands.
                if (hasComplement && Functions.isNumeric(complement)) {
                    speed = complement;
                } else if (!hasComplement && !TextUtils.isEmpty(events.getSpeed())) {
                    speed = events.getSpeed().replaceAll("km/h", "").trim();
                    holder.complement.setVisibility(View.VISIBLE);
                }

                // A speed of 85 gives "Velocidade 85 km/h"; when no speed is found, the complement
                // text is left unchanged.
                if (!speed.isEmpty()) {
                    complement = String.format("Velocidade %s km/h", speed);
                }

            }

            holder.complement.setText(complement);

            // The bar is green when the ignition is exactly ON, and red for any other value,
            // including null.
            holder.rlIgn.setBackgroundColor(context.getResources()
                    .getColor("ON".equals(mListData.get(position).getIgnition())
                            ? R.color.md_green_700
                            : R.color.md_red_700));

        } catch (Exception ex) {
            Log.e("onBindViewHolder", ex.getMessage(), ex);
        }
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        final TextView data;
        final TextView address;
        final TextView descr;
        final TextView complement;
        final RelativeLayout rlIgn;

        MyViewHolder(View view) {
            super(view);
            data = view.findViewById(R.id.listitemevent_data);
            address = view.findViewById(R.id.listitemevent_address);
            descr = view.findViewById(R.id.listitemevent_descr);
            complement = view.findViewById(R.id.listitemevent_complement);
            rlIgn = view.findViewById(R.id.listitemevent_ign_status);
        }

    }
}
