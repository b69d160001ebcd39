/*
 * Shows one page of position records for a device over a date and time window, with a paginator to
 * move between pages. onCreateView reads the window and the device ids from the fragment
 * arguments, sets up the list, loads page 1 and then hooks the paginator so that each page change
 * reloads and scrolls to the top. loadPositionsReport builds a request for 50 rows per page and
 * asks the report service for it. In the callback it turns each returned position into a
 * ContentValues row in positionsList and hands that list to a fresh adapter. The progress bar and
 * the empty view are switched around each request.
 */
package br.com.allaria.movit.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.SubPositionsAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.Position;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.Paginator;

import java.util.ArrayList;
import java.util.List;

public class PositionsSubFragment extends Fragment {

    /**
     * Rows for the page on display; cleared on every response and passed to each new adapter.
     */
    private final ArrayList<ContentValues> positionsList = new ArrayList<>();

    /**
     * The empty defaults are replaced in onCreateView by whatever the arguments hold, which is
     * null for a missing key.
     */
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private String deviceId;
    private String deviceIdSatellite;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView emptyState;
    private Paginator paginator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.sub_fragment_positions, container, false);
        Bundle bundle = getArguments();
        // Without arguments the view is returned with no request made and the view fields left
        // unset, so loadPositionsReport must not run in that case.
        if (bundle == null) {
            return view;
        }

        startDate = bundle.getString("startDate");
        endDate = bundle.getString("endDate");
        startTime = bundle.getString("startTime");
        endTime = bundle.getString("endTime");
        deviceId = bundle.getString("deviceId");
        deviceIdSatellite = bundle.getString("deviceIdSatellite");

        progressBar = view.findViewById(R.id.subfrag_posit_progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.fragment_list_rv);
        emptyState = view.findViewById(R.id.empty_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The first page is requested before the paginator is wired; its page count is set only
        // once a non-empty response arrives.
        loadPositionsReport(1);

        paginator = view.findViewById(R.id.paginator);
        // A page picked in the paginator is loaded and the list jumps back to its first row.
        paginator.setOnPageChangeListener(page -> {
            loadPositionsReport(page);
            linearLayoutManager.scrollToPositionWithOffset(0,0);
        });

        return view;
    }

    private void loadPositionsReport(int page) {
        final Context context = getContext();
        // When offline no request is sent: a toast appears and the empty view shows.
        if (!Functions.isOnline(getContext())) {
            Toast.makeText(getContext(), R.string.system_offline, Toast.LENGTH_LONG).show();
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        ReportService reportService = ReportService.getInstance();
        ReportParameterRequest parameter = new ReportParameterRequest();
        parameter.setPerPage(50);
        // Start and end go out both as combined values, the date and time joined by one space, and
        // as the bare times.
        parameter.setPeriodRange(new PeriodRange(String.format("%s %s", startDate, startTime),
                startTime,
                String.format("%s %s", endDate, endTime),
                endTime));
        parameter.setDevice(new Device(deviceId, deviceIdSatellite));
        parameter.setPage(page);

        // The spinner stays on and the empty view off until the callback decides what to show.
        progressBar.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);

        reportService.loadPositionReport(parameter, context, response -> {

            if (response.isSuccess()) {
                PageableResponse<List<Position>> pageableResponse = response.getData();
                List<Position> positions = pageableResponse.getData();

                // Clearing first keeps only the current page's rows in the list.
                positionsList.clear();
                if (!positions.isEmpty()) {
                    for (Position position : positions) {
                        positionsList.add(Functions.getContentValues(position));
                    }
                    SubPositionsAdapter positionsAdapter = new SubPositionsAdapter(getActivity(), positionsList);
                    recyclerView.setAdapter(positionsAdapter);
                    // Current and last page come from the response, so the paginator follows what
                    // the server reports.
                    paginator.setPagination(new Paginator.Pagination(pageableResponse.getCurrentPage(), pageableResponse.getLastPage()));
                    // Bottom padding depends on the page count: a last page of 3 gives 50 dp, a
                    // single page gives 4 dp.
                    Functions.setPaddingBottom(recyclerView, (int) Functions.convertDpToPixel(pageableResponse.getLastPage() > 1 ? 50.0F : 4.0F));
                } else {
                    emptyState.setVisibility(View.VISIBLE);
                }
            } else {
                // On a failed response the rows are dropped and the empty view shown.
                positionsList.clear();
                emptyState.setVisibility(View.VISIBLE);
            }

            // The context captured before the request is cast to Activity to hide the bar on the
            // UI thread, so this fragment's context must be an Activity.
            if (context != null) {
                ((Activity) context).runOnUiThread(() -> progressBar.setVisibility(View.GONE));
            }

        });

    }

}
