package br.com.allaria.movit.model;

/**
 * The chosen period of a report, sent as period.range. Each bound goes both as "date time" and as
 * the time alone.
 */
public class PeriodRange {

    private final String startDateTime;
    private final String startTime;
    private final String endDateTime;
    private final String endTime;

    public PeriodRange(String startDateTime, String startTime, String endDateTime, String endTime) {
        this.startDateTime = startDateTime;
        this.startTime = startTime;
        this.endDateTime = endDateTime;
        this.endTime = endTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
