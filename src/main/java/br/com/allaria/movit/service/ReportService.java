/*
 * Builds report requests and forwards each reply to a RequestDoneListener. Each load method stamps
 * a type and report type onto the caller's ReportParameterRequest, turns it into a body map with
 * getReportParameters and posts it through the shared HttpService, which adds session fields such
 * as locale and key. The reply is parsed into the type each listener's getType names and passed
 * on. The odometer reply is filtered first, and the filter call forwards only its preData list.
 */
package br.com.allaria.movit.service;

import android.content.Context;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.model.HourmeterReport;
import br.com.allaria.movit.model.MovementReport;
import br.com.allaria.movit.model.Position;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.model.ReportResponse;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.model.RoutePoint;
import br.com.allaria.movit.utils.Functions;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportService {
    /**
     * Taken from HttpService.getInstance when this singleton is created at class load; that one
     * shared instance serves all report calls.
     */
    private final HttpService httpService;

    private static final ReportService reportService = new
            ReportService();

    public static ReportService getInstance() {
        return reportService;
    }

    private ReportService() {
        this.httpService = HttpService.getInstance();
    }

    /**
     * Overwrites the type and report type on reportParams itself, so any values the caller set
     * there are replaced. Error replies also reach done, as a failed response built by
     * HttpService.
     */
    public void loadPositionReport(ReportParameterRequest reportParams, Context context, RequestDoneListener<ReportResponse<Position>> requestDoneListener) {
        reportParams.setType(ReportParameterRequest.Type.POSITION);
        reportParams.setReportType(ReportParameterRequest.ReportType.PAGE);

        HashMap<String, Object> requestParams = getReportParameters(reportParams, context);

        httpService.post(R.string.url_report, requestParams, context, new HttpService.ResponseListener<ReportResponse<Position>>() {
            @Override
            public void onResponse(ReportResponse<Position> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<ReportResponse<Position>> getType() {
                return new TypeReference<ReportResponse<Position>>() {
                };
            }
        });
    }

    /**
     * Same flow as the position report, but with the EVENT type; no interval entry is added
     * because getReportParameters adds it only for POSITION.
     */
    public void loadEventsReport(ReportParameterRequest reportParams, Context context, RequestDoneListener<ReportResponse<Events>> requestDoneListener) {
        reportParams.setType(ReportParameterRequest.Type.EVENT);
        reportParams.setReportType(ReportParameterRequest.ReportType.PAGE);

        HashMap<String, Object> requestParams = getReportParameters(reportParams, context);
        httpService.post(R.string.url_report, requestParams, context, new HttpService.ResponseListener<ReportResponse<Events>>() {

            @Override
            public void onResponse(ReportResponse<Events> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<ReportResponse<Events>> getType() {
                return new TypeReference<ReportResponse<Events>>() {
                };
            }
        });
    }

    /**
     * Uses the MOVEMENT type in page mode, and the reply is filtered below before it reaches the
     * caller.
     */
    public void loadOdometerReport(ReportParameterRequest reportParams, Context context, RequestDoneListener<ReportResponse<MovementReport>> requestDoneListener) {
        reportParams.setType(ReportParameterRequest.Type.MOVEMENT);
        reportParams.setReportType(ReportParameterRequest.ReportType.PAGE);
        HashMap<String, Object> requestParams = getReportParameters(reportParams, context);

        httpService.post(R.string.url_report, requestParams, context, new HttpService.ResponseListener<ReportResponse<MovementReport>>() {

            @Override
            public void onResponse(ReportResponse<MovementReport> response) {
                // The list is filtered in place, so the response passed on has OFF entries and
                // zero-distance entries removed. Walking backwards keeps indexes valid while
                // removing. A null status or distance throws. "0 KM" is matched ignoring case and
                // "0" exactly, so other zero spellings such as "0.0 KM" stay. A failed response
                // has no data and is passed on as it came.
                List<MovementReport> list = response.isSuccess() ? response.getData().getData() : new ArrayList<>();

                for (int i = list.size() - 1; i >= 0; i--) {
                    MovementReport report = list.get(i);
                    if (report.getStatus().equalsIgnoreCase("OFF") || report.getDistance().equalsIgnoreCase("0 KM") || report.getDistance().equals("0")) {
                        list.remove(i);
                    }
                }

                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<ReportResponse<MovementReport>> getType() {
                return new TypeReference<ReportResponse<MovementReport>>() {
                };
            }
        });

    }

    /**
     * HOURMETER type in page mode; the reply is forwarded as it came.
     */
    public void loadHourmeterReport(ReportParameterRequest reportParams, Context context, RequestDoneListener<ReportResponse<HourmeterReport>> requestDoneListener) {
        reportParams.setType(ReportParameterRequest.Type.HOURMETER);
        reportParams.setReportType(ReportParameterRequest.ReportType.PAGE);
        HashMap<String, Object> requestParams = getReportParameters(reportParams, context);

        httpService.post(R.string.url_report, requestParams, context, new HttpService.ResponseListener<ReportResponse<HourmeterReport>>() {
            @Override
            public void onResponse(ReportResponse<HourmeterReport> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<ReportResponse<HourmeterReport>> getType() {
                return new TypeReference<ReportResponse<HourmeterReport>>() {
                };
            }
        });
    }

    /**
     * Posts only preData and deviceId to the filter endpoint, without the common report fields.
     * Only the reply's preData list reaches the caller, so the success flag and message are not
     * passed on.
     */
    public void loadHorimeterFilters(String preData, String deviceId, Context context, RequestDoneListener<ArrayList<Map<String, String>>> requestDoneListener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("preData", preData);
        params.put("deviceId", deviceId);
        httpService.post(R.string.url_report_get_filter, params, context, new HttpService.ResponseListener<Response<ArrayList<Map<String, String>>>>() {
            @Override
            public void onResponse(Response<ArrayList<Map<String, String>>> response) {
                ArrayList<Map<String, String>> list = response.getPreData();
                requestDoneListener.done(list);
            }

            @Override
            public TypeReference<Response<ArrayList<Map<String, String>>>> getType() {
                return new TypeReference<Response<ArrayList<Map<String, String>>>>() {
                };
            }
        });
    }

    /**
     * The only call here that asks for FILE mode; its reply is parsed as a plain Response holding
     * a list of route points rather than a ReportResponse.
     */
    public void loadRoutePointsReport(ReportParameterRequest reportParams, Context context, RequestDoneListener<Response<List<RoutePoint>>> requestDoneListener) {
        reportParams.setType(ReportParameterRequest.Type.ROUTE_POINT);
        reportParams.setReportType(ReportParameterRequest.ReportType.FILE);
        HashMap<String, Object> requestParams = getReportParameters(reportParams, context);

        httpService.post(R.string.url_report, requestParams, context, new HttpService.ResponseListener<Response<List<RoutePoint>>>() {
            @Override
            public void onResponse(Response<List<RoutePoint>> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<List<RoutePoint>>> getType() {
                return new TypeReference<Response<List<RoutePoint>>>() {
                };
            }
        });
    }

    /**
     * Builds the body shared by the load methods, so type and report type must already be set on
     * reportParams, as each load method does first. Example: device D, page 1 and perPage 20 give
     * devices [D], page 1, perPage 20 and period {period: {id: "choose", time: ""}, range: the
     * caller's range}. userId is read from preferences here, so HttpService keeps it unless it is
     * empty. A null filter or range is sent as JSON null.
     */
    private HashMap<String, Object> getReportParameters(ReportParameterRequest reportParams, Context context) {
        HashMap<String, Object> params = new HashMap<>();
        String userId = Functions.getPreferences("userId", context);
        params.put("userId", userId);
        params.put("reportType", reportParams.getReportType().getValue());
        params.put("perPage", reportParams.getPerPage());
        params.put("page", reportParams.getPage());
        params.put("type", reportParams.getType().getValue());
        params.put("filter", reportParams.getFilter());
        List<Object> devices = new ArrayList<>();
        devices.add(reportParams.getDevice());
        params.put("devices", devices);
        // The inner period object is the same on every call; only range comes from the caller.
        Map<String, String> period = new HashMap<>();
        period.put("id", "choose");
        period.put("time", "");
        Map<String, Object> reportPeriod = new HashMap<>();
        reportPeriod.put("period", period);
        reportPeriod.put("range", reportParams.getPeriodRange());
        params.put("period", reportPeriod);

        // Only position reports carry this fixed interval, whose id and value are "0" and whose
        // label key is report.allPositions.
        if (reportParams.getType().equals(ReportParameterRequest.Type.POSITION)) {
            Map<String, String> interval = new HashMap<>();
            interval.put("id", "0");
            interval.put("value", "0");
            interval.put("label", "Todas Posições");
            interval.put("labelKey", "report.allPositions");
            params.put("interval", interval);
        }

        return params;
    }
}
