/*
 * Shows a paged event report for one device over a date-time period, with every input read from
 * the arguments bundle. onCreateView stores the arguments, wires the Paginator and requests page
 * 1. Each page request goes through ReportService.loadEventsReport. When a page returns events,
 * the RecyclerView adapter is replaced and the paginator is updated.
 */
package br.com.allaria.movit.fragments;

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
import br.com.allaria.movit.adapter.SubEventsAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.model.ReportResponse;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.Paginator;

import java.util.List;

public class EventsSubFragment extends Fragment {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sub_fragment_positions, container, false);
        Bundle args = getArguments();
        // Without arguments no field is set and no report is requested, so the inflated view is
        // returned as is.
        if (args == null) return rootView;

        startDate = args.getString("startDate");
        endDate = args.getString("endDate");
        startTime = args.getString("startTime");
        endTime = args.getString("endTime");
        deviceId = args.getString("deviceId");
        deviceIdSatellite = args.getString("deviceIdSatellite");

        recyclerView = rootView.findViewById(R.id.fragment_list_rv);
        emptyState = rootView.findViewById(R.id.empty_view);
        progressBar = rootView.findViewById(R.id.subfrag_posit_progressBar);
        // The bar starts hidden and is shown only while a request is in flight.
        progressBar.setVisibility(View.GONE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        paginator = rootView.findViewById(R.id.paginator);
        // Changing page requests that page and jumps the list back to its first row.
        paginator.setOnPageChangeListener((page) -> {
            loadEventReport(page);
            layoutManager.scrollToPositionWithOffset(0, 0);
        });
        loadEventReport(1);
        return rootView;
    }

    private void loadEventReport(int page) {
        // When offline, a long toast and the empty-state text appear and no request is sent.
        if (!Functions.isOnline(getContext())) {
            Toast.makeText(getContext(), R.string.system_offline, Toast.LENGTH_LONG).show();
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        ReportService reportService = ReportService.getInstance();
        ReportParameterRequest reportParameterRequest = new ReportParameterRequest();
        // Requests 50 rows per page.
        reportParameterRequest.setPerPage(50);
        // Each bound is sent twice: as the date and time joined by one space, so date d and time t
        // give "d t", and as the time alone.
        PeriodRange periodRange = new PeriodRange(String.format("%s %s", startDate, startTime), startTime,
                String.format("%s %s", endDate, endTime), endTime);
        reportParameterRequest.setPeriodRange(periodRange);
        Device device = new Device(deviceId, deviceIdSatellite);
        reportParameterRequest.setDevice(device);
        reportParameterRequest.setPage(page);
        progressBar.setVisibility(View.VISIBLE);
        // Hidden before the call so an earlier empty result does not stay on screen while the new
        // page loads.
        emptyState.setVisibility(View.GONE);

        reportService.loadEventsReport(reportParameterRequest, getContext(), (ReportResponse<Events> response) -> {
            // Hidden first so the bar goes away on both success and failure.
            progressBar.setVisibility(View.GONE);
            if (response.isSuccess()) {
                PageableResponse<List<Events>> eventReportPaginate = response.getData();
                List<Events> events = eventReportPaginate.getData();
                if (events != null && !events.isEmpty()) {
                    // A new adapter is built for each page, so the previous page's rows are
                    // replaced rather than appended to.
                    SubEventsAdapter mAdapter = new SubEventsAdapter(getActivity(), eventReportPaginate.getData());
                    recyclerView.setAdapter(mAdapter);
                    paginator.setPagination(new Paginator.Pagination(eventReportPaginate.getCurrentPage(), eventReportPaginate.getLastPage()));
                    int padding = (int) Functions.convertDpToPixel((eventReportPaginate.getLastPage() > 1) ? 50 : 4);
                    Functions.setPaddingBottom(recyclerView, padding);
                } else {
                    emptyState.setVisibility(View.VISIBLE);
                }

            } else {
                emptyState.setVisibility(View.VISIBLE);
            }
        });
    }
}
