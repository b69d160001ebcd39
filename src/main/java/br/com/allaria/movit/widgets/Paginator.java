/*
 * A page bar with first, previous, next and last controls around a window of up to four numbered
 * page buttons. setPagination and every tap rebuild the window around the current page and tint
 * that page's button with the "color1" preference colour. Taps then report the chosen page to the
 * listener. The bar is hidden when there is one page or fewer.
 */
package br.com.allaria.movit.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.allaria.movit.R;
import br.com.allaria.movit.utils.Functions;

import java.util.Locale;

public class Paginator extends LinearLayout implements View.OnClickListener {
    /**
     * Upper bound on how many numbered page buttons are shown at once.
     */
    private static final int SHOWN_BUTTONS = 4;
    private View root;
    private Pagination pagination;
    private LinearLayout container;
    private OnPageChangeListener onPageChangeListener;

    public Paginator(Context context) {
        this(context, null);
    }

    public Paginator(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(layoutInflater != null){
            // With attachToRoot true, inflate returns this view, so hiding root hides the whole
            // bar until setPagination decides its visibility.
            root = layoutInflater.inflate(R.layout.paginator_view, this, true);
            root.setVisibility(GONE);
            init();
        }
    }

    public Paginator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener){
        onPageChangeListener = listener;
    }

    /**
     * The listener is never removed, so it runs on every layout pass. The context must be an
     * Activity and the view's layout params must be MarginLayoutParams.
     */
    public void applyBottomMarginTo(final View view) {
        if(view == null)
            return;

        // Acts only once the bar has a non-zero height. The margin becomes the action bar's height
        // when the activity has one, otherwise the bottom system-bar inset.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if(getHeight() > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                View bar = ((Activity)getContext()).findViewById(R.id.action_bar);
                params.bottomMargin = bar != null? bar.getHeight():
                        ViewCompat.getRootWindowInsets(this).getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

                view.setLayoutParams(params);
            }
        });
    }

    public void setPagination(Pagination pagination){
        // A page of 0 becomes 1 on the caller's own Pagination object, before the buttons are
        // built.
        if(pagination.page == 0)
            pagination.page += 1;

        this.pagination = pagination;

        buildPageButtons();
        activeButton(pagination.page);

        this.setVisibility(pagination.totalOfPages > 1 ? VISIBLE : GONE);
    }

    private void init(){
        root.findViewById(R.id.paginator_prev_all).setOnClickListener(this);
        root.findViewById(R.id.paginator_prev).setOnClickListener(this);
        root.findViewById(R.id.paginator_next_all).setOnClickListener(this);
        root.findViewById(R.id.paginator_next).setOnClickListener(this);
        container = root.findViewById(R.id.paginator_buttons);
    }

    /**
     * Page 1 shows 1..min(4, total), and the last page shows the last four. A middle page shows
     * one before and two after while more than two pages follow, otherwise the last four. With 10
     * pages: page 1 gives 1..4, page 5 gives 4..7, page 8 gives 7..10.
     */
    private void buildPageButtons(){
        removeAllButtons();
        int minIndex = 0, maxIndex = 0;
        int totalOfPages = pagination.totalOfPages;
        int actualPage = pagination.page;

        if(actualPage == 1) { // INITIAL
            minIndex = 1;
            maxIndex = SHOWN_BUTTONS <= totalOfPages
                    ? SHOWN_BUTTONS
                    :(SHOWN_BUTTONS - (SHOWN_BUTTONS - totalOfPages));
        } else if(actualPage == totalOfPages) { // FINAL
            minIndex = totalOfPages - (SHOWN_BUTTONS - 1);
            maxIndex = totalOfPages;
        } else { // MEIO
            if((actualPage + 2) < totalOfPages) {
                minIndex = actualPage - 1;
                maxIndex = actualPage + 2;
            } else {
                minIndex = totalOfPages - (SHOWN_BUTTONS - 1);
                maxIndex = totalOfPages;
            }
        }

        // Windows anchored to the end start below 1 when there are fewer than four pages; page 3
        // of 3 gives 0, which is clamped so the window is 1..3.
        if(minIndex < 1) {
            minIndex = 1;
        }

        for(int i = minIndex; i <= maxIndex; i++) {
            appendButton(createButton(i));
        }
    }

    private void appendButton(Button button){
        container.addView(button);
    }

    private void removeAllButtons(){
        container.removeAllViews();
    }

    private Button createButton(int page){
        Button button = new Button(getContext());

        // Locale.US keeps the label in ASCII digits, since activeButton and onClick read the page
        // number back with Integer.parseInt.
        button.setText(String.format(Locale.US,"%d",page));

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        button.setLayoutParams(layoutParams);

        button.getLayoutParams().height = (int)Functions.convertDpToPixel(46);
        button.getLayoutParams().width = (int)Functions.convertDpToPixel(48);

        button.setOnClickListener(this);

        return button;
    }

    /**
     * The button whose label equals page gets its background multiplied by the "color1" colour and
     * white text. Both callers rebuild the buttons first, so text colour needs no reset.
     */
    private void activeButton(int page){
        for(int i = 0, size = container.getChildCount(); i < size; i++){
            Button button = (Button) container.getChildAt(i);
            if(Integer.parseInt(button.getText().toString()) == page) {
                button.getBackground().setColorFilter(getActiveBackground(), PorterDuff.Mode.MULTIPLY);
                button.setTextColor(Color.WHITE);
            } else {
                button.getBackground().clearColorFilter();
            }
        }
    }

    private int getActiveBackground(){
        // The "color1" preference must hold a string Color.parseColor accepts, such as #RRGGBB, or
        // parseColor throws IllegalArgumentException.
        return Color.parseColor(Functions.getPreferences("color1",getContext()));
    }

    @Override
    public void onClick(View v) {
        int pag = 1;

        // Next and previous clamp to 1..totalOfPages, and first and last jump to the ends. Any
        // other view must be a numbered page button, whose label is parsed.
        switch (v.getId()){
            case R.id.paginator_next:
                pag = Math.min(pagination.page + 1, pagination.totalOfPages);
                break;

            case R.id.paginator_next_all:
                pag = pagination.totalOfPages;
                break;

            case R.id.paginator_prev:
                pag = pagination.page > 1 ? (pagination.page - 1) : 1;
                break;

            case R.id.paginator_prev_all:
                pag = 1;
                break;

            default:
                pag = Integer.parseInt(((Button)v).getText().toString());
                break;
        }

        pagination.page = pag;
        buildPageButtons();
        activeButton(pagination.page);

        // A listener must be set before the bar receives taps. It is called even when the page did
        // not change, as with next on the last page.
        onPageChangeListener.onPageChange(pag);
    }

    public interface OnPageChangeListener {
        void onPageChange(int newPage);
    }

    /**
     * Holds the 1-based current page and a fixed page count. records and perPage stay 0 unless a
     * constructor or setPerPage sets them, and getPaginationInfo builds its range text from them.
     */
    public static class Pagination {
        private int page;
        private final int totalOfPages;
        private int records;
        private int perPage;

        public Pagination(int page, int totalOfPages){
            this.page = page;
            this.totalOfPages = totalOfPages;
        }

        public Pagination(int page, int records, int totalOfPages) {
            this.page = page;
            this.totalOfPages = totalOfPages;
            this.records = records;
        }

        public Pagination(int page, int records, int totalOfPages, int perPage) {
            this.page = page;
            this.totalOfPages = totalOfPages;
            this.perPage = perPage;
            this.records = records;
        }

        public int getPerPage() {
            return perPage;
        }

        public void setPerPage(int perPage) {
            this.perPage = perPage;
        }

        public int getPage() {
            return page;
        }

        String getPageString() {
            return Integer.toString(page);
        }

        int getTotalOfPages() {
            return totalOfPages;
        }

        public int getRecords(){
            return records;
        }

        String getPaginationInfo(){
            // The range is 1-based and capped at records. For example, page 3 with 10 per page and
            // 25 records gives min 20 and max 25, so the text reads "21 - 25 de 25 veículos".
            int min = (page - 1) * perPage;
            int max = Math.min((min + perPage), records);

            return String.format(Locale.getDefault(),
                    "%d - %d de %d ve\u00edculos", min + 1, max, records);
        }

        boolean moveToNext(){
            if (page < totalOfPages) {
                page++;
            } else {
                return false;
            }

            return true;
        }

        boolean moveToPrev(){
            if(page > 1){
                page--;
            } else {
                return false;
            }

            return true;
        }

        /**
         * Empty or null text leaves the page unchanged. A number is clamped into 1..totalOfPages,
         * so 0 becomes 1 and 99 of 10 becomes 10. Text that is not an integer makes parseInt throw
         * NumberFormatException.
         */
        void changePage(String newPage) {
            if(newPage == null || newPage.isEmpty())
                return;

            int pageNumber = Integer.parseInt(newPage);
            if (pageNumber > totalOfPages) {
                pageNumber = totalOfPages;
            } else if (pageNumber < 1) {
                pageNumber = 1;
            }

            page = pageNumber;
        }
    }
}
