/*
 * Holds one vehicle's latest reading, with every value kept as a string exactly as it was given to
 * the constructor or a setter. Nothing is parsed, checked or defaulted, so fields that are never
 * set stay null. Besides the data fields it has a public isExpand flag, which is not part of the
 * constructor and is read and written directly.
 */
package br.com.allaria.movit.model;

/**
 * Marked deprecated, so the compiler flags each use with a warning.
 */
@Deprecated
public class Cars {

    private String plate;
    private String data;
    private String ignition;
    private String address;
    private String icon;
    private String plateUP;
    private String lon;
    private String lat;
    private String s1;
    private String s2;
    private String rot;
    private String speed;
    private String tens;
    private String odometer;
    private String temp1;
    private String temp2;
    private String temp3;
    private String manufac;

    /**
     * Public mutable field with no accessor; it starts false, and neither constructor sets it.
     */
    public boolean isExpand;

    /**
     * Leaves every string field null and isExpand false, so that callers can fill the object
     * through setters.
     */
    public Cars() {
        // empty
    }

    /**
     * The parameter order differs from the field order. plateUP comes first, and lat comes before
     * lon, so latitude is the seventh argument and longitude the eighth. All eighteen parameters
     * are strings, so swapping any two still compiles without error.
     */
    public Cars(String plateUP, String plate, String data, String ignition, String address, String icon, String lat, String lon, String s1, String s2, String rot, String speed, String tens, String odometer, String temp1, String temp2, String temp3, String manufac) {
        this.plate = plate;
        this.data = data;
        this.ignition = ignition;
        this.address = address;
        this.icon = icon;
        this.plateUP = plateUP;
        this.lat = lat;
        this.lon = lon;
        this.s1 = s1;
        this.s2 = s2;
        this.rot = rot;
        this.speed = speed;
        this.tens = tens;
        this.odometer = odometer;
        this.temp1 = temp1;
        this.temp2 = temp2;
        this.temp3 = temp3;
        this.manufac = manufac;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getIgnition() {
        return ignition;
    }

    public void setIgnition(String ignition) {
        this.ignition = ignition;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPlateUP() {
        return plateUP;
    }

    public void setPlateUP(String plateUP) {
        this.plateUP = plateUP;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getS2() {
        return s2;
    }

    public void setS2(String s2) {
        this.s2 = s2;
    }

    public String getS1() {
        return s1;
    }

    public void setS1(String s1) {
        this.s1 = s1;
    }

    public String getRot() {
        return rot;
    }

    public void setRot(String rot) {
        this.rot = rot;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getTens() {
        return tens;
    }

    public void setTens(String tens) {
        this.tens = tens;
    }

    public String getOdometer() {
        return odometer;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

    public String getTemp1() {
        return temp1;
    }

    public void setTemp1(String temp1) {
        this.temp1 = temp1;
    }

    public String getTemp2() {
        return temp2;
    }

    public void setTemp2(String temp2) {
        this.temp2 = temp2;
    }

    public String getTemp3() {
        return temp3;
    }

    public void setTemp3(String temp3) {
        this.temp3 = temp3;
    }

    public String getManufac() {
        return manufac;
    }

    public void setManufac(String manufac) {
        this.manufac = manufac;
    }
}
