/*
 * Lets the user pick a page of a paged vehicle list. The current page, last page, total item count
 * and page size come from the arguments. The arrow, first, last and typed-entry controls change
 * the shared currentPage field and keep it within 1..lastPage. Each change then calls
 * updatePaginationState, which rewrites the page field and the "from - to de total" line from that
 * one field. Confirm closes the dialog and hands the chosen page to an OnPaginationResult
 * callback.
 */
package br.com.allaria.movit.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.allaria.movit.R;

import java.util.Locale;

public class MapPaginationDialogFragment extends DialogFragment {

    private int currentPage;
    private int lastPage;
    private int total;
    private int perPage;

    private View rootView;
    private OnPaginationResult onPaginationResult;
    private EditText currentPageEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_pagination_dialog, container);

        // Without an attached activity the layout is returned with no arguments read and no
        // listeners set.
        if (getActivity() == null) {
            return rootView;
        }

        Bundle bundle = getArguments(); // obtém parâmetros do Bundle
        // With no arguments every value stays 0, so prev and next do nothing and the header reads
        // "de 0".
        if (bundle != null) {
            lastPage = bundle.getInt("lastPage");
            currentPage = bundle.getInt("currentPage");
            total = bundle.getInt("total");
            perPage = bundle.getInt("perPage");
        }

        TextView totalTextView = rootView.findViewById(R.id.total_pages);
        totalTextView.setText((String.format(Locale.getDefault(), "de %s", lastPage)));

        currentPageEditText = rootView.findViewById(R.id.current_page);
        currentPageEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // Gaining focus selects the whole number so typing replaces it. Losing focus clamps
            // the typed page: with lastPage 7, 12 becomes 7, and 0 or -3 become 1. An empty field
            // keeps the previous currentPage and is refilled by updatePaginationState.
            if (hasFocus) {
                //seleciona tudo quando receber o foco
                EditText editText = (EditText) v;
                editText.setSelection(0, editText.length());
                return;
            }

            String pageText = currentPageEditText.getText().toString();
            if (!pageText.isEmpty()) {
                int newPage = Integer.parseInt(pageText);
                if (newPage > lastPage) {
                    currentPage = lastPage; //talvez informar ao usuário uma mensagem de erro
                } else if (newPage < 1) {
                    currentPage = 1;
                } else {
                    currentPage = newPage;
                }
            }

            updatePaginationState();
        });

        // Prev and next stop at the bounds 1 and lastPage, while first and last jump straight to
        // them.
        rootView.findViewById(R.id.paginator_prev).setOnClickListener(v -> {
            if (currentPage > 1) {
                currentPage--;
                updatePaginationState();
            }
        });
        rootView.findViewById(R.id.paginator_next).setOnClickListener(v -> {
            if (currentPage < lastPage) {
                currentPage++;
                updatePaginationState();
            }
        });
        rootView.findViewById(R.id.first_page).setOnClickListener(v -> {
            currentPage = 1;
            updatePaginationState();
        });
        rootView.findViewById(R.id.last_page).setOnClickListener(v -> {
            currentPage = lastPage;
            updatePaginationState();
        });

        // The dialog is dismissed before the callback runs. The page reported is the field's text
        // when it has any, otherwise currentPage.
        rootView.findViewById(R.id.confirm_button).setOnClickListener(v -> {
            dismiss();

            if (onPaginationResult != null) {

                String pageText = currentPageEditText.getText().toString();
                int newPage = !pageText.isEmpty() ? Integer.parseInt(pageText) : currentPage;
                onPaginationResult.onResult(newPage);
            }
        });
        rootView.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());

        // Fills the page field and the info line from the argument values before the dialog is
        // shown.
        updatePaginationState();

        return rootView;
    }

    private void updateCurrentPage() {
        // The text is replaced before the focus is cleared, so the focus listener parses the new
        // page rather than the text it replaces.
        currentPageEditText.setText(Integer.toString(currentPage));
        currentPageEditText.clearFocus();
    }

    private void updatePaginationState() {
        updateCurrentPage();
        updatePaginationInfo();
    }

    private void updatePaginationInfo() {
        // With page 3, perPage 50 and total 120, fromIndex is 100 and toIndex is min(150, 120) =
        // 120, shown as "101 - 120 de 120 veículos". The start is shown 1-based, and toIndex as an
        // exclusive 0-based end equals the last 1-based item.
        int fromIndex = ((currentPage - 1) * perPage);
        int toIndex = Math.min(fromIndex + perPage, total);
        String info = String.format(Locale.getDefault(), "%s - %s de %s veículos", fromIndex + 1, toIndex, total);

        TextView paginationInfo = rootView.findViewById(R.id.pagination_info);
        paginationInfo.setText(info);
    }

    /**
     * Confirm reports a page only when this is set; otherwise it just closes the dialog.
     */
    public void setOnPaginationResult(OnPaginationResult onPaginationResult) {
        this.onPaginationResult = onPaginationResult;
    }

    public interface OnPaginationResult {
        void onResult(int currentPage);
    }
}
