/*
 * Serves as the base for fragments that show one page of devices loaded through DeviceService,
 * with search, a collapsible paginator, a progress dialog and an empty state. Its onCreateView
 * sets up the shared state, then calls the subclass's two-argument onCreateView. The view that
 * call returns must contain filter_container and empty_state. It then starts the first load if the
 * device is online. Page changes, search submit and close, and the update action all go through
 * loadDevices. loadDevices clears devices and, on success, updates the paginator and calls the
 * subclass's prepareData. It then sets the empty state and paginator, scrolls to the top and
 * dismisses the progress dialog.
 */
package br.com.allaria.movit.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.handler.SQLiteHandler;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.service.DeviceService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.CollapsedPaginator;
import br.com.allaria.movit.widgets.Paginator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class DeviceListFragment extends Fragment {

    /**
     * Created in onCreateView, before the subclass view is built, so prepareData in a subclass can
     * read from it.
     */
    SQLiteHandler database;
    View rootView;

    /**
     * A single list that subclass adapters hold by reference. It is cleared at the start of each
     * load response.
     */
    final List<Device> devices = new ArrayList<>();
    /**
     * The page number starts at 1 and is kept across refreshes, so the update action reloads the
     * page the user is on.
     */
    private int currentPage = 1;
    private ProgressDialog progressDialog;

    /**
     * True when the stored "showFilter" value is "1", which is also the default. It chooses the
     * menu resource and the loading message.
     */
    private boolean showFilter;

    private MenuItem menuItemFilter, menuItemFilterMenu;
    /**
     * The last submitted query. It is null before any search and "" after the search view is
     * closed.
     */
    private String searchTerm;

    private CollapsedPaginator collapsedPaginator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Without an activity, no view is built and none of the state below is set up.
        if (getActivity() == null) {
            return null;
        }

        setHasOptionsMenu(true);

        showFilter = Functions.getPreferences("showFilter", "1", getActivity()).equals("1");

        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_plat));

        database = new SQLiteHandler(getActivity().getApplicationContext());

        // rootView must be set here before the paginator and empty state are looked up, because
        // both lookups search inside it.
        rootView = onCreateView(inflater, container);
        collapsedPaginator = rootView.findViewById(R.id.filter_container);
        collapsedPaginator.setBackgroundColor(ColorTheme.getColorPrimaryDark(getContext()));
        // A page change hides the keyboard, stores the page, runs the onPageChange hook and
        // reloads with the current search term. Passing null leaves the paginator as it is.
        collapsedPaginator.setOnPageChangeListener(page -> {

            if (getActivity() != null) {
                Functions.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
            }

            currentPage = page;

            onPageChange(currentPage);
            loadDevices(currentPage, searchTerm, null);
        });

        // When offline at start, no request is made, and the update action later shows the offline
        // message instead.
        if (Functions.isOnline(getContext())) {
            loadDevices(currentPage, null, true);
        }

        // The empty state stays hidden until a response reports zero results.
        hideEmptyState();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The chosen menu may lack the filter items, which is why later code checks them for null.
        if (showFilter) {
            inflater.inflate(R.menu.menu_filter_update, menu);
        } else {
            inflater.inflate(R.menu.menu_update, menu);
        }

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);

        if (searchItem != null) {

            SearchView searchView = (SearchView) searchItem.getActionView();

            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setMaxWidth(Integer.MAX_VALUE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting a query starts again at page 1 and passes true, so the paginator
                    // expands when there are several pages.
                    searchTerm = query;
                    currentPage = 1;
                    loadDevices(currentPage, searchTerm, true);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    return false;
                }
            });

            searchView.setOnCloseListener(() -> {
                // Closing reloads only if a search was active. It returns to page 1 with no term
                // and collapses the paginator.
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    searchTerm = "";
                    currentPage = 1;
                    loadDevices(currentPage, null, false);
                }
                return false;
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem upAction = menu.findItem(R.id.up_action_update);
        menuItemFilter = menu.findItem(R.id.action_filter);
        menuItemFilterMenu = menu.findItem(R.id.action_filter_menu);

        // Clicks on these custom action views are forwarded to onOptionsItemSelected, so the same
        // branches handle them. up_action_update has no null check, so it must exist in both
        // menus.
        upAction.getActionView().setOnClickListener(v -> onOptionsItemSelected(upAction));

        if (menuItemFilter != null) {
            menuItemFilter.getActionView().setOnClickListener(v -> onOptionsItemSelected(menuItemFilter));
        }
        if (menuItemFilterMenu != null) {
            menuItemFilterMenu.getActionView().setOnClickListener(v -> onOptionsItemSelected(menuItemFilterMenu));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.up_action_update) {

            // A refresh reloads the current page with the current term. Passing null leaves the
            // paginator expanded or collapsed as it was.
            if (Functions.isOnline(getActivity())) {
                loadDevices(currentPage, searchTerm, null);
            } else {
                Functions.showOfflineMessage(getContext());
            }
        } else if (item.getItemId() == R.id.action_filter) {
            expandPagination();
        } else if (item.getItemId() == R.id.action_filter_menu) {
            collapsePagination();
        }

        return super.onOptionsItemSelected(item);
    }

    private void expandPagination() {

        if (menuItemFilter != null) {

            menuItemFilter.setVisible(false);
            menuItemFilterMenu.setVisible(true);
        }

        collapsedPaginator.expand();
        // The bottom padding is the paginator height plus 16 dp, so the last row is not hidden
        // behind the expanded paginator. For example, a 120 px paginator gives 120 px plus 16 dp
        // converted to pixels.
        Functions.setPaddingBottom(getListView(), (int) (collapsedPaginator.getHeight() + Functions.convertDpToPixel(16)));
    }

    private void collapsePagination() {

        if (menuItemFilter != null) {

            menuItemFilterMenu.setVisible(false);
            menuItemFilter.setVisible(true);
        }

        // Only the 16 dp base padding is kept once the paginator collapses.
        Functions.setPaddingBottom(getListView(), (int) Functions.convertDpToPixel(16));
        collapsedPaginator.collapse();
    }

    protected abstract View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract View getListView();

    protected abstract void prepareData();

    /**
     * An empty hook that subclasses may override. It runs before the reload on each paginator page
     * change.
     */
    void onPageChange(int currentPage) {
    }

    private void hideEmptyState() {
        rootView.findViewById(R.id.empty_state).setVisibility(View.GONE);
    }

    private void showEmptyState() {

        View emptyStateContainer = rootView.findViewById(R.id.empty_state);
        emptyStateContainer.setVisibility(View.VISIBLE);

        if (getContext() != null) {
            ImageView imageView = emptyStateContainer.findViewById(R.id.icon);
            imageView.setColorFilter(ColorTheme.getColorPrimary(getContext()));
        }

        // With a non-empty search term, the message names that term. Otherwise the alternative
        // text is used. Html.fromHtml renders any markup in the string resource.
        int messageId = R.string.vehicle_not_found_alt;

        if (searchTerm != null && !searchTerm.isEmpty()) {
            messageId = R.string.vehicle_not_found;
        }
        TextView textView = emptyStateContainer.findViewById(R.id.message);
        textView.setText(Html.fromHtml(String.format(Locale.getDefault(), getString(messageId), searchTerm)));
    }

    void notifyDataSetChanged() {

        View listView = getListView();

        // The ListView branch assumes its adapter is an ArrayAdapter, and a missing adapter is
        // skipped.
        if (listView instanceof ListView) {

            ListView list = (ListView) getListView();

            if (list.getAdapter() != null) {
                ArrayAdapter adapter = (ArrayAdapter) list.getAdapter();
                adapter.notifyDataSetChanged();
            }
        } else if (listView instanceof RecyclerView) {

            RecyclerView list = (RecyclerView) getListView();

            if (list.getAdapter() != null) {
                list.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void loadDevices(final Integer currentPage, String searchTerm, final Boolean expandPagination) {

        // The dialog cannot be dismissed by the user while the request is pending.
        progressDialog.setCancelable(false);

        String loadingMessage;

        if (showFilter) {
            // For example, page 3 gives "Carregando página 3".
            loadingMessage = String.format(Locale.getDefault(), "Carregando página %d", currentPage);
        } else {
            loadingMessage = getString(R.string.loading_vehicles);
        }

        progressDialog.setMessage(loadingMessage);
        progressDialog.show();

        DeviceService.getInstance().loadDevices(getActivity(), currentPage, searchTerm, response -> {

            // The cast runs before the attachment check, so every response must be a
            // PageableResponse.
            PageableResponse<List<Device>> pagination = (PageableResponse<List<Device>>) response;

            // A response that arrives after the fragment is detached returns before any view is
            // touched.
            if (!Functions.checkFragmentIsAttached(this)) {
                return;
            }

            // The list is cleared and redrawn before prepareData runs. If the request fails, the
            // list stays empty.
            devices.clear();
            notifyDataSetChanged();

            if (response.isSuccess()) {

                collapsedPaginator.setPagination(new Paginator.Pagination(pagination.getCurrentPage(), pagination.getTotal(), pagination.getLastPage(), pagination.getPerPage()));
                prepareData();
            }

            // The total is read even when the request failed, and the empty state follows it.
            boolean hasResults = pagination.getTotal() > 0;

            if (hasResults) {
                hideEmptyState();
            } else {
                showEmptyState();
            }

            // A null flag leaves the paginator unchanged. True expands it only when there are
            // results and more than one page, so lastPage 3 expands while lastPage 1 collapses.
            // False always collapses it.
            if (expandPagination != null) {

                if (expandPagination && hasResults && pagination.getLastPage() > 1) {
                    expandPagination();
                } else {
                    collapsePagination();
                }
            }

            View listView = getListView();

            // After each load, the list goes back to its first row.
            if (listView instanceof ListView) {

                ListView list = (ListView) getListView();
                list.requestFocusFromTouch();
                list.setSelection(0);
            } else if (listView instanceof RecyclerView) {

                RecyclerView list = (RecyclerView) getListView();
                list.scrollToPosition(0);
            }

            // dismiss throws IllegalArgumentException if the dialog's window is no longer
            // attached, so the error is logged instead of crashing.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException exception) {
                Log.e("DeviceListFragment", exception.getMessage(), exception);
            }
        });
    }
}
