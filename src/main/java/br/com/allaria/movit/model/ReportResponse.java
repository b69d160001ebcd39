package br.com.allaria.movit.model;

import java.util.List;

/**
 * Reply of a paged report: data holds the page of rows, and the optional table carries the
 * report's footer text, such as the total distance or the total hours worked.
 */
public class ReportResponse<T> extends Response<PageableResponse<List<T>>> {

    private Table table;

    public ReportResponse() {
        // empty constructor
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public static class Table {
        private String footer;

        public String getFooter() {
            return footer;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }
    }
}
