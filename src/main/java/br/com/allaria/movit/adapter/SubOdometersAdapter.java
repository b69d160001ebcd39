/*
 * Feeds a RecyclerView with one row per MovementReport, showing start and end dates, distance and
 * both addresses. When the footer string is non-null and non-empty, it adds one extra footer row
 * after the last report. getItemCount adds that extra slot, and getItemViewType marks the position
 * equal to the list size as the footer, so both must use the same footer test. onCreateViewHolder
 * picks the layout from the view type, and onBindViewHolder picks the binding by holder class.
 */
package br.com.allaria.movit.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.MovementReport;
import br.com.allaria.movit.utils.Functions;

import java.util.List;

public class SubOdometersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type of the footer row; it differs from the 0 that the default getItemViewType returns
     * for report rows.
     */
    private final int FOOTER_VIEW = 3;
    /**
     * Raw footer text whose parts are separated by commas; null or empty means no footer row.
     * onBindViewHolder overwrites it with its form stripped of <br/>.
     */
    String footer;
    private final List<MovementReport> mListData;

    public SubOdometersAdapter(List<MovementReport> data, String footer){
        mListData = data;
        this.footer = footer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_footer_odometers, parent, false);

            return new FooterViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_odometers, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            MyViewHolder viewHolder = (MyViewHolder) holder;

            // The position indexes mListData directly, which holds because only the footer
            // position, equal to the list size, lies past the end of the list.
            viewHolder.start.setText(String.format("Inicio:  %s", Functions.formatDateBr(mListData.get(position).getStartDate())));
            viewHolder.end.setText(String.format("Fim:  %s", Functions.formatDateBr(mListData.get(position).getEndDate())));
            viewHolder.odom.setText(mListData.get(position).getDistance());
            viewHolder.address.setText(mListData.get(position).getEndAddress());
            viewHolder.startAddress.setText(mListData.get(position).getStartAddress());
        } else {
            // The three parts default to empty text, so a missing footer, or one with too few
            // parts, leaves those TextViews blank.
            String info1 = "", info2 = "", info3 = "";
            if (footer != null && !footer.isEmpty()) {
                try {
                    footer = footer.replace("<br/>", "");
                    // Example: "a, b<br/>, c" becomes "a, b, c" after the replace, then splits
                    // into "a", " b" and " c", which trim to "a", "b" and "c".
                    String[] cut = footer.split(",");
                    info1 = cut[0].trim();
                    info2 = cut[1].trim();
                    info3 = cut[2].trim();
                }catch (Exception ex){
                    Log.e("Error", "Erro no parser do footer para Odômetro");
                }
            }

            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.info1.setText(info1);
            footerViewHolder.info2.setText(info2);
            footerViewHolder.info3.setText(info3);

        }
    }

    @Override
    public int getItemCount() {
        int itemCount;
        // A null list gives no rows at all, not even the footer.
        if (mListData == null) {
            itemCount = 0;
        } else if (footer != null && !footer.isEmpty()) {
            itemCount = mListData.size() + 1;
        } else {
            itemCount = mListData.size();
        }
        return itemCount;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView info1;
        private final TextView info2;
        private final TextView info3;

        FooterViewHolder(View itemView) {
            super(itemView);

            info1 = itemView.findViewById(R.id.info_1);
            info2 = itemView.findViewById(R.id.info_2);
            info3 = itemView.findViewById(R.id.info_3);
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView start;
        private final TextView end;
        private final TextView address;
        private final TextView startAddress;
        private final TextView odom;

        MyViewHolder(View itemView) {
            super(itemView);
            this.start            = itemView.findViewById(R.id.listitemodometer_start);
            this.end              = itemView.findViewById(R.id.listitemodometer_end);
            this.address          = itemView.findViewById(R.id.listitemodometer_address);
            this.odom             = itemView.findViewById(R.id.listitemodometer_odom);
            this.startAddress     =  itemView.findViewById(R.id.listitemodometer_startaddress);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mListData.size() && (footer != null && !footer.isEmpty())) {
            return FOOTER_VIEW;
        }

        return super.getItemViewType(position);
    }
}
