/*
 * Inflates one of two row layouts, chosen by view type, and wraps it in a holder that looks up the
 * row's label and input views once. create maps the combo box and text field RowType constants to
 * their layouts and returns null for any other type, so the caller must handle a null holder.
 */
package br.com.allaria.movit.factory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RowType;

public class ViewHolderFactory {

    @Nullable
    public static RecyclerView.ViewHolder create(@NonNull ViewGroup parent, int viewType) {

        View view;

        switch (viewType) {

            case RowType.COMBOBOX_ROW_TYPE:

                // Inflating with attachToRoot false lets the RecyclerView attach the row itself,
                // while the parent still supplies the layout parameters.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_command_item_combobox, parent, false);
                return new ComboBoxViewHolder(view);

            case RowType.TEXTFIELD_ROW_TYPE:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_command_item_textfield, parent, false);
                return new TextFieldViewHolder(view);
        }

        // Any view type other than the two RowType constants ends here, so no row is created for
        // it.
        return null;
    }

    public static class TextFieldViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final EditText value;

        TextFieldViewHolder(View view) {

            super(view);

            // The views are looked up once, when the holder is built, so binding a row only reads
            // these fields.
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }
    }

    public static class ComboBoxViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final Spinner spinner;

        ComboBoxViewHolder(View view) {

            super(view);

            label = view.findViewById(R.id.label);
            // The spinner uses the id values, while the text field's input uses value, so each
            // layout must declare its own id.
            spinner = view.findViewById(R.id.values);
        }
    }
}
