/*
 * Holds one hourmeter report line: a date, the time worked and a summed time worked, all kept as
 * plain strings with no parsing or validation.
 */
package br.com.allaria.movit.model;

public class HourmeterReport {
    private String date;
    private String timeWorked;
    private String timeWorkedSum;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimeWorked() {
        return timeWorked;
    }

    public void setTimeWorked(String timeWorked) {
        this.timeWorked = timeWorked;
    }

    public String getTimeWorkedSum() {
        return timeWorkedSum;
    }

    public void setTimeWorkedSum(String timeWorkedSum) {
        this.timeWorkedSum = timeWorkedSum;
    }
}
