/*
 * Contract for RecyclerView rows: each row reports a view type id, such as the two constants
 * below, and binds its own holder.
 */
package br.com.allaria.movit.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface RowType {
    public int getItemViewType();

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    public static final int COMBOBOX_ROW_TYPE = 1;
    public static final int TEXTFIELD_ROW_TYPE = 2;
}
