/*
 * Lists a device's odometer movement report for a date and time window, one page of up to 50 rows
 * at a time. onCreateView reads the window and device ids from the arguments, sets up the
 * RecyclerView and the Paginator, and loads page 1. Each page the Paginator reports goes through
 * loadOdometerReport, which swaps in a new adapter and updates the Paginator from the response.
 * The empty-state view and progress bar are toggled around each request.
 */
package br.com.allaria.movit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.SubOdometersAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.MovementReport;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.Paginator;

import java.util.List;

public class OdometerSubFragment extends Fragment {

    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    private String deviceId;
    private String deviceIdSatellite;

    private RecyclerView recyclerView;
    private TextView emptyState;
    private ProgressBar progressBar;
    private Paginator paginator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sub_fragment_positions, container, false);

        // Arguments must be set: all six values are read here without a null check on
        // getArguments().
        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        startTime = getArguments().getString("startTime");
        endTime = getArguments().getString("endTime");
        deviceId = getArguments().getString("deviceId");
        deviceIdSatellite = getArguments().getString("deviceIdSatellite");

        recyclerView = view.findViewById(R.id.fragment_list_rv);
        emptyState = view.findViewById(R.id.empty_view);
        progressBar = view.findViewById(R.id.subfrag_posit_progressBar);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        paginator = view.findViewById(R.id.paginator);
        // A page change loads that page and scrolls the list back to its first row. The scroll
        // runs as soon as the request starts, not when it returns.
        paginator.setOnPageChangeListener(newPage -> {
            loadOdometerReport(newPage);

            mLayoutManager.scrollToPositionWithOffset(0, 0);
        });

        loadOdometerReport(1);

        return view;
    }

    /**
     * Offline, the message and empty state are shown and the list and paginator keep their
     * previous contents.
     */
    private void loadOdometerReport(int page) {
        if (!Functions.isOnline(getContext())) {
            Functions.showOfflineMessage(getContext());
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        ReportService reportService = ReportService.getInstance();
        ReportParameterRequest reportParameterRequest = new ReportParameterRequest();
        reportParameterRequest.setPerPage(50);
        reportParameterRequest.setPeriodRange(new PeriodRange(String.format("%s %s", startDate, startTime), startTime, String.format("%s %s", endDate, endTime), endTime));
        reportParameterRequest.setDevice(new Device(deviceId, deviceIdSatellite));
        // onCreateView passes 1 for the first page; later pages come from the Paginator listener.
        reportParameterRequest.setPage(page);

        progressBar.setVisibility(View.VISIBLE);
        // The empty state is hidden while loading and comes back only for a null or empty page, so
        // a failed response leaves it hidden.
        emptyState.setVisibility(View.GONE);
        reportService.loadOdometerReport(reportParameterRequest, getContext(), response -> {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccess()) {
                PageableResponse<List<MovementReport>> pageableResponse = response.getData();
                List<MovementReport> movementReports = pageableResponse.getData();

                // An empty page keeps the previous adapter and pagination state.
                if (movementReports == null || movementReports.isEmpty()) {
                    emptyState.setVisibility(View.VISIBLE);
                } else {
                    // The footer comes from the response's table when there is one, and may be
                    // null.
                    String footer = response.getTable() != null ? response.getTable().getFooter() : null;

                    SubOdometersAdapter subOdometersAdapter = new SubOdometersAdapter(movementReports, footer);
                    recyclerView.setAdapter(subOdometersAdapter);
                    // Bottom padding is based on 50 when there is more than one page, e.g.
                    // lastPage 3, and on 4 for a single page, both converted by
                    // Functions.convertDpToPixel.
                    paginator.setPagination(new Paginator.Pagination(pageableResponse.getCurrentPage(), pageableResponse.getLastPage()));
                    Functions.setPaddingBottom(recyclerView, (int) Functions.convertDpToPixel(pageableResponse.getLastPage() > 1 ? 50 : 4));
                }
            }
        });
    }

}
