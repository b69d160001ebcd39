/*
 * Shows devices in grid cells with a plate or shortened label, a formatted date, ignition state,
 * an optional group color strip and a type icon; tapping a cell zooms whichever map fragment the
 * adapter was built with. The displayed list is the caller's list, changed in place by filter and
 * clear. filter keeps an unfiltered snapshot from its first call until it gets empty text or clear
 * runs, and always matches against that snapshot, so each new search narrows from the full set
 * rather than from the last result.
 */
package br.com.allaria.movit.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.fragments.MapFragment;
import br.com.allaria.movit.fragments.WebViewMapFragment;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.VehicleIcon;

import java.util.ArrayList;
import java.util.List;

public class GridListAdapter extends RecyclerView.Adapter<GridListAdapter.MyViewHolder> {

    private final Context context;
    private final List<Device> gridList;
    // Unfiltered copy of gridList, kept while a filter is active
    private List<Device> fullGridList;
    /**
     * Each constructor sets only one of the two fragments and leaves the other null; the click
     * handler checks mapFragment first to pick which map to zoom.
     */
    private MapFragment mapFragment;
    private WebViewMapFragment webViewMapFragment;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView plate;
        private final TextView data;
        private final TextView ign;
        private final ImageView icon;
        private final LinearLayout groupColor;
        private final LinearLayout groupColorBorderBottom;

        MyViewHolder(View view) {
            super(view);
            plate = view.findViewById(R.id.grid_item_plate);
            data = view.findViewById(R.id.grid_item_data);
            ign = view.findViewById(R.id.grid_item_ign);
            icon = view.findViewById(R.id.grid_item_icon);
            groupColor = view.findViewById(R.id.group_color);
            groupColorBorderBottom = view.findViewById(R.id.group_color_border_bottom);
        }
    }

    public GridListAdapter(Context context, List<Device> gridList, MapFragment mapFragment) {
        this.context = context;
        this.gridList = gridList;
        this.mapFragment = mapFragment;
    }

    public GridListAdapter(Context context, List<Device> gridList,
            WebViewMapFragment webViewMapFragment) {
        this.context = context;
        this.gridList = gridList;
        this.webViewMapFragment = webViewMapFragment;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_list_row, parent, false);
        return new MyViewHolder(v);
    }

    @SuppressLint({"SetTextI18n", "LongLogTag"})
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        Device item = gridList.get(position);

        // The labelType preference is read on each bind, so a change shows as rows are rebound;
        // any value other than "label", including the default, shows the plate.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String labelType = preferences.getString("labelType", "licensePlate");

        String text;
        String plate = item.getLicensePlate();
        String label = item.getLabel();

        if ("label".equals(labelType)) {
            // Labels longer than 8 characters are cut to their first 8, so "Delivery Van 12" shows
            // as "Delivery"; a null or empty label falls back to the plate.
            if ((label != null && !label.isEmpty() && label.length() > 8)) {
                label = label.substring(0, 8);
            }
            text = (label != null && !label.isEmpty()) ? label : plate;
        } else {
            text = plate;
        }

        holder.plate.setText(text);
        holder.data.setText(Functions.formatDateBr(item.getDate()));
        holder.ign.setText(item.getIgn() ? "ON" : "OFF");

        if (!TextUtils.isEmpty(item.getGroupColor())) {
            // Both strips are made visible before parsing; a color that cannot be mapped hides them.
            try {
                holder.groupColorBorderBottom.setVisibility(View.VISIBLE);
                holder.groupColor.setVisibility(View.VISIBLE);
                holder.groupColor.setBackgroundColor(Color
                        .parseColor(Functions.colorTextToHexColor(item.getGroupColor())));
            } catch (Exception ex) {
                Log.e("Color", "A cor configurada para o grupo não existe no mapeamento de cores");
                holder.groupColor.setVisibility(View.GONE);
                holder.groupColorBorderBottom.setVisibility(View.GONE);
            }
        } else {
            holder.groupColor.setVisibility(View.GONE);
            holder.groupColorBorderBottom.setVisibility(View.GONE);
        }

        VehicleIcon.load(item.getType(), holder.icon, context);

        // The map-fragment path zooms without checking coordinates, while the web-view path skips
        // the zoom when latitude or longitude is null.
        holder.itemView.setOnClickListener(view -> {
            if (mapFragment != null) {
                mapFragment.zoomMap(item.getLatitude(), item.getLongitude(), false);
            } else if (item.getLatitude() != null && item.getLongitude() != null) {
                webViewMapFragment.zoomMap(item.getLatitude(), item.getLongitude());
            }
        });
    }

    /**
     * Dropping the snapshot as well means a later filter call starts from the now empty list
     * instead of restoring devices from before the clear.
     */
    public void clear() {
        gridList.clear();
        fullGridList = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return gridList.size();
    }

    public void filter(String text) {
        // The snapshot is taken only on the first call after construction, a clear or an
        // empty-text reset, so it holds the list as it was before any filtering.
        if (fullGridList == null) {
            fullGridList = new ArrayList<>(gridList);
        }
        // Empty text copies the snapshot back into gridList and discards it, ending the filtered
        // state.
        if (text.isEmpty()) {
            gridList.clear();
            gridList.addAll(fullGridList);
            fullGridList = null;
        } else {
            // Matching is a case-insensitive substring test on plate, label or device id; for
            // example "ab" keeps plate ABC1234 and a device labelled Cab 2.
            text = text.toLowerCase();
            List<Device> lista = new ArrayList<>();
            for (Device device : fullGridList) {
                if (device.getLicensePlate().toLowerCase().contains(text)
                        || (device.getLabel() != null && device.getLabel().toLowerCase().contains(text))
                        || device.getDeviceId().toLowerCase().contains(text)) {
                    lista.add(device);
                }
            }
            // gridList is refilled in place rather than replaced because the field is final and is
            // the same list object the caller passed in.
            gridList.clear();
            gridList.addAll(lista);
        }
        notifyDataSetChanged();
    }

}
