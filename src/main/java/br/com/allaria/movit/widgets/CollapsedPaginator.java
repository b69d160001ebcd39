/*
 * A compact paginator showing an editable current page, a "first - last of total" range and the
 * page count of a Paginator.Pagination. Prev and next taps move the pagination at once and report
 * the new page to the listener after a 500 ms pause. Enter in the page field jumps and reports at
 * once. setPagination must be called before any tap or key, since every handler reads pagination.
 * collapse and expand animate the view over 300 ms, starting from the collapsed state.
 */
package br.com.allaria.movit.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.utils.Functions;

import java.util.Locale;

public class CollapsedPaginator extends LinearLayout implements View.OnClickListener, View.OnKeyListener {
    private View root;
    private Paginator.Pagination pagination;
    private TextView pageInfo;
    private TextView totalPages;
    private EditText currentPageEdit;
    private Paginator.OnPageChangeListener onPageChangeListener;
    private final Handler handler = new Handler();
    /**
     * Starts true, so the first expand call animates and a collapse before it does nothing.
     */
    private boolean isCollapsed = true;

    public CollapsedPaginator(Context context) {
        this(context, null);
    }

    /**
     * This constructor, also reached from the context-only one, inflates and wires the views.
     */
    public CollapsedPaginator(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(layoutInflater != null){
            root = layoutInflater.inflate(R.layout.paginator_collapsed_view, this, true);
            init();
        }
    }

    public CollapsedPaginator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init() {
        root.findViewById(R.id.paginator_prev).setOnClickListener(this);
        root.findViewById(R.id.paginator_next).setOnClickListener(this);
        root.findViewById(R.id.paginator_container).setOnClickListener(this);

        pageInfo = root.findViewById(R.id.page_info);
        totalPages = root.findViewById(R.id.total_pages);

        currentPageEdit = root.findViewById(R.id.current_page_edit);
        currentPageEdit.setOnKeyListener(this);
        currentPageEdit.setSelectAllOnFocus(true);
    }

    /**
     * For example, page 2 with 10 per page, 25 records and 3 pages shows "2", "11 - 20 de 25
     * veículos" and "de 3".
     */
    private void updatePagination(){
        currentPageEdit.setText(pagination.getPageString());
        pageInfo.setText(pagination.getPaginationInfo());
        totalPages.setText(String.format(Locale.getDefault(), "de %d", pagination.getTotalOfPages()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        boolean validPage = true;

        // moveToNext and moveToPrev return false at the last or first page and leave the page
        // unchanged; taps on the container change nothing.
        if(id == R.id.paginator_next)
            validPage = pagination.moveToNext();
        else if (id == R.id.paginator_prev)
            validPage = pagination.moveToPrev();
        else if(id == R.id.paginator_container)
            return;

        updatePagination();
        // Each tap cancels the pending callback and reschedules it. For example, three quick
        // "next" taps from page 1 report page 4 once, 500 ms later. A tap that could not move
        // leaves the pending callback as it is.
        if (validPage)
            schedulePageChanged(validPage);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // changePage clamps the typed number into 1..total. The method returns false, so the event
        // is not consumed.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            pagination.changePage(currentPageEdit.getText().toString());

            updatePagination();

            if(onPageChangeListener != null)
                onPageChangeListener.onPageChange(pagination.getPage());

            currentPageEdit.clearFocus();
        }

        return false;
    }

    private void schedulePageChanged(boolean valid){
        // Passing null clears every pending callback on this handler, which is what turns the 500
        // ms report into a debounce.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if((onPageChangeListener != null && valid))
                onPageChangeListener.onPageChange(pagination.getPage());
        }, 500);
    }

    public void setOnPageChangeListener(Paginator.OnPageChangeListener listener){
        onPageChangeListener = listener;
    }

    public void setPagination(Paginator.Pagination pagination){
        this.pagination = pagination;
        updatePagination();
    }

    public void collapse(){
        if(!isCollapsed) {
            isCollapsed = true;
            Functions.collapse(root, 300);
        }
    }

    public void expand(){
        if(isCollapsed){
            isCollapsed = false;
            // The current layout height is passed as the expand target.
            Functions.expand(root, 300, root.getLayoutParams().height);
        }
    }
}
