/*
 * Lists stored positions, each a ContentValues record, binding date, address, speed, odometer,
 * hourmeter, voltage, battery and origin into a row, and colouring an ignition bar. Every text
 * goes through getValueOrDefault, which reads one column of the record at the bound position. It
 * returns either a fallback or the value with a unit suffix. The context supplies the voltage
 * suffix from preferences and the ignition colours.
 */
package br.com.allaria.movit.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.utils.Functions;

import java.util.ArrayList;

public class SubPositionsAdapter extends RecyclerView.Adapter<SubPositionsAdapter.MyViewHolder> {
    private final ArrayList<ContentValues> mListData;
    private final Context context;

    public SubPositionsAdapter(Context context, ArrayList<ContentValues> data){
        this.mListData = data;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_positions, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        viewHolder.data.setText(Functions.formatDateBr(getValueOrDefault( position, "date", "", "")));
        viewHolder.address.setText(getValueOrDefault(position, "address", "", ""));

        viewHolder.speed.setText(getValueOrDefault(position, "speed", "km/h", "0 km/h"));

        viewHolder.odometer.setText(getValueOrDefault(position, "odometer", "km", "0 km"));

        viewHolder.horimeter.setText(getValueOrDefault(position, "hourmeter", "h", "-"));

        // The voltage suffix is read from preferences on every bind, with "v" passed as the
        // fallback argument.
        String voltageSufixo = Functions.getPreferences("batterySuffix", "v", context);
        viewHolder.voltage.setText(getValueOrDefault(position, "voltage", voltageSufixo, "-"));

        // Red is set first on every bind because holders are recycled. Without it, a row bound
        // after an ignition-ON row would keep the green background set below.
        viewHolder.rlIgn.setBackgroundColor(context.getResources().getColor(R.color.md_red_700));

        viewHolder.battery.setText(getValueOrDefault(position, "battery", "", ""));

        String isIsca = getValueOrDefault(position, "isIsca", "", "");
        String isHybrid = getValueOrDefault(position, "isHybrid", "", "");
        // The origin label is shown only when isIsca or isHybrid holds the exact text "true". It
        // is hidden otherwise, so a recycled holder does not keep a stale origin.
        if (isIsca.equals("true") || isHybrid.equals("true")) {

            viewHolder.originPosition.setVisibility(View.VISIBLE);
            viewHolder.originPosition.setText(getValueOrDefault(position, "originPosition", "", ""));
        } else
            viewHolder.originPosition.setVisibility(View.GONE);

        if (getValueOrDefault(position, "ignition", "", "").equals("ON"))
            viewHolder.rlIgn.setBackgroundColor(context.getResources().getColor(R.color.md_green_700));
    }

    /**
     * Returns valueDefault unchanged and without the suffix, so defaults carry their own units, as
     * in "0 km/h" for speed.
     */
    private String getValueOrDefault(int position, String column, String sufixo, String valueDefault) {

        Object value = mListData.get(position).get(column);
        String valueString = value == null ? null : value.toString();
        // A stored value whose text is the literal "null" is treated the same as a missing column.
        if (valueString == null || valueString.isEmpty() || valueString.equals("null"))
            return valueDefault;

        // Appending and then trimming means an empty suffix adds nothing: speed 80 gives "80
        // km/h", while battery 95 with suffix "" stays "95".
        valueString += " " + sufixo;

        return valueString.trim();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mListData == null ? 0 : mListData.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView data;
        final TextView address;
        final TextView speed;
        final TextView odometer;
        final TextView horimeter;
        final TextView voltage;
        final TextView originPosition;
        final TextView battery;
        final RelativeLayout rlIgn;

        private MyViewHolder(View itemView) {
            super(itemView);
            this.data             = itemView.findViewById(R.id.listitemposit_data);
            this.address          = itemView.findViewById(R.id.listitemposit_address);
            this.rlIgn            = itemView.findViewById(R.id.listitemposit_ign_status);
            this.speed            = itemView.findViewById(R.id.listitemposit_speed);
            this.odometer         = itemView.findViewById(R.id.listitemposit_odometer);
            this.voltage          = itemView.findViewById(R.id.listitemposit_voltage);
            this.horimeter        =  itemView.findViewById(R.id.listitemposit_horimeter);
            this.originPosition   =  itemView.findViewById(R.id.listitemposit_originPosition);
            this.battery       =  itemView.findViewById(R.id.listitemposit_battery);
        }
    }
}
