/*
 * Shows a paged list of events of one type, chosen by the "typeEVT" argument as "emergency" or
 * anything else. When the view is created, the list is first filled from rows cached in SQLite and
 * then page 1 is requested from EventsService. The Paginator listener requests later pages, and
 * the update menu action requests page 1 again. Every path ends in prepareEventsData, which
 * replaces the contents of the shared eventList and notifies the adapter. Only a successful page 1
 * is written back to the cache.
 */
package br.com.allaria.movit.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.EventsAdapter;
import br.com.allaria.movit.handler.SQLiteHandler;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.model.EventsResponse;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.service.EventsService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.Paginator;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class EventsFragment extends Fragment {
    private SQLiteHandler db;
    private TextView emptyState;
    private ProgressDialog progressDialog;
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * reassigned; a new list object would not reach the adapter.
     */
    private final List<Events> eventList = new ArrayList<>();
    private EventsAdapter mAdapter;
    private RecyclerView recyclerView;
    private Paginator paginator;

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "EventsFragment");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    /**
     * Stores the type in the arguments bundle so it survives fragment recreation; onCreateView and
     * the update action read it back from there.
     */
    static EventsFragment newInstance(String typeEVT) {
        Bundle args = new Bundle();
        args.putString("typeEVT", typeEVT);
        EventsFragment fragment = new EventsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        setHasOptionsMenu(true);
        emptyState = rootView.findViewById(R.id.empty_view);
        // One dialog is built per view and reused by every loadEvents call.
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_plat));
        mAdapter = new EventsAdapter(getActivity(), eventList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView = rootView.findViewById(R.id.recycler_events);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        db = new SQLiteHandler(getActivity().getApplicationContext());
        //Load event list from SQLite
        ArrayList<ContentValues> events = db.getEvents(getArguments() != null && "emergency".equals(getArguments().getString("typeEVT")));
        if (events != null && !events.isEmpty()) {
            prepareEventsData(events);
        }
        // Without arguments no type is known, so no network load runs and the paginator is never
        // looked up; only cached rows are shown.
        if (getArguments() != null) {
            String type = getArguments().getString("typeEVT");
            loadEvents(1, type);
            paginator = rootView.findViewById(R.id.paginator);
            paginator.setOnPageChangeListener(page -> {
                loadEvents(page, type);
                recyclerView.smoothScrollToPosition(0);
            });
        }
        return rootView;
    }


    /**
     * Fill events from SQLite
     */
    private void prepareEventsData(ArrayList<ContentValues> events) {
        // Clearing first makes every call a full replacement, so an empty input leaves an empty
        // list.
        eventList.clear();

        for (ContentValues event : events) {
            eventList.add(Functions.contentValuesToClass(event, Events.class));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadEvents(int page, final String type) {
        // When offline, the list keeps whatever it already shows, such as cached rows, and only
        // the offline message and empty-state text appear; no dialog is opened.
        if (!Functions.isOnline(getActivity())) {
            Functions.showOfflineMessage(getActivity());
            emptyState.setVisibility(View.VISIBLE);
            return;
        }
        // The dialog is made non-cancelable so it stays up until the callback; the dismiss below
        // runs whether or not the request succeeded.
        progressDialog.setCancelable(false);
        progressDialog.show();

        EventsService.getInstance().loadEvents(page, getActivity(), response -> {
            if (response.isSuccess()) {
                EventsResponse eventsResponse = response.getData();
                PageableResponse<List<Events>> eventsPagination;
                // One response carries both sections, and the fragment's type picks which one to
                // display.
                if (type.equals("emergency")) {
                    eventsPagination = eventsResponse.getEmergency();
                } else {
                    eventsPagination = eventsResponse.getEvents();
                }
                List<Events> events = eventsPagination.getData();
                ArrayList<ContentValues> eventRows = new ArrayList<>();

                if (events != null && !events.isEmpty()) {
                    emptyState.setVisibility(View.GONE);
                    for (Events event : events) {
                        eventRows.add(Functions.getContentValues(event));
                    }
                    //Store events in SQLite (only for page one)
                    if (page <= 1) {
                        db.addEvent(eventRows, type.equals("emergency"));
                    }
                } else {
                    // An empty page leaves eventRows empty, so the call below clears the list
                    // without touching the cache.
                    emptyState.setVisibility(View.VISIBLE);
                }
                prepareEventsData(eventRows);
                paginator.setPagination(new Paginator.Pagination(eventsPagination.getCurrentPage(), eventsPagination.getLastPage()));
                // Bottom padding is 50 dp when there is more than one page (for example lastPage
                // 3) and 4 dp when lastPage is 1, converted to pixels before it is applied.
                int padding = (int) Functions.convertDpToPixel((eventsPagination.getLastPage() > 1) ? 50 : 4);
                Functions.setPaddingBottom(recyclerView, padding);
            }
            // On failure the list, the cache and the paginator are left as they were; only the
            // dialog is closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared menu resource also holds search and filter items, which this screen hides;
        // the null checks cover a menu without them.
        inflater.inflate(R.menu.menu_filter_update, menu);
        MenuItem search = menu.findItem(R.id.app_bar_search);
        if (search != null) {
            search.setVisible(false);
        }

        MenuItem filter = menu.findItem(R.id.action_filter);
        if (filter != null) {
            filter.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Tapping a custom action view does not fire onOptionsItemSelected, so its click is routed
        // there by hand.
        MenuItem update = menu.findItem(R.id.up_action_update);
        View layout = update.getActionView();
        layout.setOnClickListener(view -> onOptionsItemSelected(update));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Update reloads page 1, which also rewrites the cache for this type.
        if (item.getItemId() == R.id.up_action_update && getArguments() != null) {
            loadEvents(1, getArguments().getString("typeEVT"));
        }
        return super.onOptionsItemSelected(item);
    }
}
