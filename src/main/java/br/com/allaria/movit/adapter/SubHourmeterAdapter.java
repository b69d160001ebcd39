/*
 * Lists hourmeter report rows, one per entry with its date, worked minutes and running total, and
 * adds a footer row when a non-empty footer string is given. The footer row sits at the position
 * equal to the list size and has its own view type, holder and layout. Its text is stripped of br
 * tags and split on commas into three fields.
 */
package br.com.allaria.movit.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.HourmeterReport;
import br.com.allaria.movit.utils.Functions;

import java.util.List;

public class SubHourmeterAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * View type for the footer; data rows use the default type 0 from the superclass, so the two
     * never collide.
     */
    private final int FOOTER_VIEW = 3;
    private final List<HourmeterReport> mListData;
    /**
     * Rewritten on each footer bind with its br tags removed.
     */
    private String footer;

    public SubHourmeterAdapter(List<HourmeterReport> mListData, String footer) {
        this.mListData = mListData;
        this.footer = footer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_footer_hourmeter, parent, false);
            return new FooterViewHolder(layoutView);
        }
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_hourmeter, parent, false);
        return new MyViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (holder instanceof MyViewHolder) {

            MyViewHolder myViewHolder = (MyViewHolder) holder;

            myViewHolder.day.setText(Functions.formatDateBr(mListData.get(position).getDate()));
            // Wraps the worked time in a label, e.g. 45 becomes "Horímetro 45 min".
            myViewHolder.value.setText(String.format("Horímetro %s min", mListData.get(position).getTimeWorked()));
            myViewHolder.accumulated.setText(mListData.get(position).getTimeWorkedSum());

        } else {

            String info1 = "";
            String info2 = "";
            String info3 = "";

            // A footer such as "a, b, c<br/>" becomes the three trimmed fields a, b and c, and
            // parts beyond the third are ignored. Fewer than three parts raise an index error that
            // is logged. Fields assigned before the error keep their text and the rest stay empty,
            // so "a, b" shows a and b with an empty third field.
            if (footer != null && !footer.isEmpty()) {

                try {
                    // Writes back to the field, so later binds and the footer check in
                    // getItemCount see the stripped text.
                    this.footer = footer.replace("<br/>", "");

                    final String[] values = footer.split(",");
                    info1 = values[0].trim();
                    info2 = values[1].trim();
                    info3 = values[2].trim();

                } catch (Exception e) {
                    Log.e("Error", "Erro no parser do footer para Horímetro");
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
        // Adds one extra row for a non-empty footer, e.g. 7 entries plus a footer give 8 items; a
        // null list gives no rows even when there is a footer.
        int extraRow = 0;

        if (mListData == null) {
            return 0;
        }

        if (footer != null && !footer.isEmpty()) {
            extraRow = 1;
        }

        return mListData.size() + extraRow;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just after the last data row is the footer, and only when the footer
        // is non-empty.
        if (position == mListData.size() && footer != null && !footer.isEmpty()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    static class MyViewHolder extends ViewHolder {

        private final TextView day;
        private final TextView value;
        private final TextView accumulated;

        MyViewHolder(View view) {
            super(view);
            day = view.findViewById(R.id.listitemhourmeter_day);
            value = view.findViewById(R.id.listitemhourmeter_value);
            accumulated = view.findViewById(R.id.listitemhourmeter_accumulated);
        }
    }

    private static class FooterViewHolder extends ViewHolder {

        private final TextView info1;
        private final TextView info2;
        private final TextView info3;

        FooterViewHolder(View view) {
            super(view);
            info1 = view.findViewById(R.id.info_1);
            info2 = view.findViewById(R.id.info_2);
            info3 = view.findViewById(R.id.info_3);
        }
    }

}
