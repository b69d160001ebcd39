package br.com.allaria.movit.model;

/**
 * One row of the positions report. PositionsSubFragment reads it only through
 * Functions.getContentValues, by field name, so the fields must stay String and only setters are
 * needed, for Jackson.
 */
public class Position {

    private String date;
    private String address;
    private String speed;
    private String odometer;
    private String hourmeter;
    private String voltage;
    private String battery;
    private String isIsca;
    private String isHybrid;
    private String originPosition;
    private String ignition;

    public void setDate(String date) {
        this.date = date;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

    public void setHourmeter(String hourmeter) {
        this.hourmeter = hourmeter;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setIsIsca(String isIsca) {
        this.isIsca = isIsca;
    }

    public void setIsHybrid(String isHybrid) {
        this.isHybrid = isHybrid;
    }

    public void setOriginPosition(String originPosition) {
        this.originPosition = originPosition;
    }

    public void setIgnition(String ignition) {
        this.ignition = ignition;
    }
}
