/*
 * Feeds a RecyclerView from a list of RowType items, each of which reports its own view type and
 * binds its own holder, while ViewHolderFactory builds the holder for each view type. The list is
 * kept by reference and never copied, so whoever changes it must notify the adapter.
 */
package br.com.allaria.movit.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.factory.ViewHolderFactory;
import br.com.allaria.movit.interfaces.RowType;

import java.util.List;

class CommandDialogAdapter extends RecyclerView.Adapter {

    private final List<RowType> dataSet;

    CommandDialogAdapter(List<RowType> dataSet) {
        this.dataSet = dataSet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ViewHolderFactory.create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        dataSet.get(position).onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataSet.get(position).getItemViewType();
    }

}
