package br.com.allaria.movit.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a report screen asks for. ReportService turns it into the url_report body and sets type and
 * reportType itself.
 */
public class ReportParameterRequest {

    /**
     * The kind of report, sent as "type".
     */
    public enum Type {
        POSITION("position"),
        EVENT("event"),
        MOVEMENT("movement"),
        HOURMETER("hourmeter"),
        ROUTE_POINT("routePoint");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    /**
     * PAGE answers with one page of rows; FILE, used for route points, with the whole list.
     */
    public enum ReportType {
        PAGE("page"),
        FILE("file");

        private final String value;

        ReportType(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }
    }

    private int perPage;
    private int page;
    private PeriodRange periodRange;
    private ReportFilter filter;
    private Type type;
    private ReportType reportType;
    private Device device;

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    /**
     * 0 until set: the route maps never set a page.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public PeriodRange getPeriodRange() {
        return periodRange;
    }

    public void setPeriodRange(PeriodRange periodRange) {
        this.periodRange = periodRange;
    }

    public ReportFilter getFilter() {
        return filter;
    }

    public void setFilter(ReportFilter filter) {
        this.filter = filter;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
