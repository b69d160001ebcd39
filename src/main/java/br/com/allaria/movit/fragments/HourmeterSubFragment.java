/*
 * Shows a paged hourmeter report for one device, period and filter, all read from the arguments
 * bundle. onCreateView stores the arguments and requests page 1, and the Paginator requests the
 * other pages. Each request goes through ReportService.loadHourmeterReport. A non-empty page
 * replaces the adapter with one that holds the page's rows and a footer total taken from the
 * response table.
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
import br.com.allaria.movit.adapter.SubHourmeterAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.HourmeterReport;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.ReportFilter;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.widgets.Paginator;

import java.util.List;

public class HourmeterSubFragment extends Fragment {

    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    private String deviceId;
    private String deviceIdSatellite;
    private RecyclerView recyclerView;
    private TextView emptyState;
    private String filterValue;
    private String filterSelected;
    private Long codClient;
    private Long id;
    private Paginator paginator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sub_fragment_positions, container, false);

        // Arguments are required here, since these reads run without a null check.
        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        startTime = getArguments().getString("startTime");
        endTime = getArguments().getString("endTime");
        deviceId = getArguments().getString("deviceId");
        filterSelected = getArguments().getString("filterSelected");
        filterValue = getArguments().getString("filterValue");
        deviceIdSatellite = getArguments().getString("deviceIdSatellite");
        // Bundle.getLong returns 0 for an absent key, so a missing codClient or id is sent as 0.
        codClient = getArguments().getLong("codClient");
        id = getArguments().getLong("id");

        recyclerView = rootView.findViewById(R.id.fragment_list_rv);
        emptyState = rootView.findViewById(R.id.empty_view);
        ProgressBar progressBar = rootView.findViewById(R.id.subfrag_posit_progressBar);
        // The bar is a local variable hidden once here, so no loading indicator appears for any
        // request.
        progressBar.setVisibility(View.GONE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        paginator = rootView.findViewById(R.id.paginator);
        // Changing page requests that page and scrolls the list back to its first row.
        paginator.setOnPageChangeListener((page) -> {
            loadHourmeterReport(page);
            layoutManager.scrollToPositionWithOffset(0, 0);
        });
        loadHourmeterReport(1);
        return rootView;
    }

    private void loadHourmeterReport(int page) {
        if (!Functions.isOnline(getContext())) {
            // When offline, the offline message and empty-state text appear and no request is
            // sent.
            Functions.showOfflineMessage(getContext());
            emptyState.setVisibility(View.VISIBLE);
            return;
        }

        ReportService reportService = ReportService.getInstance();
        ReportParameterRequest reportParameterRequest = new ReportParameterRequest();
        reportParameterRequest.setPerPage(50);
        // Each bound is sent both as the date and time joined by one space and as the time alone,
        // with 50 rows per page.
        PeriodRange periodRange = new PeriodRange(String.format("%s %s", startDate, startTime), startTime, String.format("%s %s", endDate, endTime), endTime);
        reportParameterRequest.setPeriodRange(periodRange);
        // Unlike the event report, the device also carries the client code and id.
        Device device = new Device(deviceId, deviceIdSatellite, codClient, id);
        reportParameterRequest.setDevice(device);
        reportParameterRequest.setPage(page);
        // The selected filter and its value are sent as given, null included.
        ReportFilter reportFilter = new ReportFilter(filterSelected, filterValue);
        reportParameterRequest.setFilter(reportFilter);
        emptyState.setVisibility(View.GONE);

        reportService.loadHourmeterReport(reportParameterRequest, getContext(), response -> {
            if (response.isSuccess()) {
                PageableResponse<List<HourmeterReport>> hourmeterReportPaginate = response.getData();
                List<HourmeterReport> hourmeterReports = hourmeterReportPaginate.getData();
                if (hourmeterReports != null && !hourmeterReports.isEmpty()) {
                    // The total stays null when the response has no table, and the adapter
                    // receives it that way.
                    String total = null;
                    if (response.getTable() != null) {
                        total = response.getTable().getFooter();
                    }

                    SubHourmeterAdapter subHourmeterAdapter = new SubHourmeterAdapter(hourmeterReports, total);
                    recyclerView.setAdapter(subHourmeterAdapter);
                    paginator.setPagination(new Paginator.Pagination(hourmeterReportPaginate.getCurrentPage(), hourmeterReportPaginate.getLastPage()));
                    // Bottom padding is 50 dp when lastPage is above 1, and 4 dp otherwise.
                    int padding = (int) Functions.convertDpToPixel((hourmeterReportPaginate.getLastPage() > 1) ? 50 : 4);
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
