package br.com.allaria.movit.model;

/**
 * The hourmeter report filter, sent as "filter": the option chosen and its value.
 */
public class ReportFilter {

    private final String selected;
    private final String value;

    public ReportFilter(String selected, String value) {
        this.selected = selected;
        this.value = value;
    }

    public String getSelected() {
        return selected;
    }

    public String getValue() {
        return value;
    }
}
