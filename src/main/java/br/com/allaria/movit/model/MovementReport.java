/*
 * Plain bean with six text properties, each read and written through a same-named getter and
 * setter, which a bean-based JSON mapper can fill. No value is parsed or checked here.
 */
package br.com.allaria.movit.model;

/**
 * One row of the odometer report: a stretch between two dates with its distance, addresses and
 * ignition status.
 */
public class MovementReport {

    /**
     * The start and end dates are separate strings, and nothing here checks that the start comes
     * before the end.
     */
    private String startDate;
    private String endDate;
    /**
     * The distance is kept as text, so any unit or number format is the server's, and it must be
     * parsed before summing.
     */
    private String distance;
    private String startAddress;
    private String endAddress;
    private String status;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
