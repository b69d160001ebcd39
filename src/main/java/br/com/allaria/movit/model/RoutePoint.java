/*
 * Plain bean of five text properties holding one point of a route, each with a getter and setter.
 * Consumers parse every value themselves.
 */
package br.com.allaria.movit.model;

/**
 * One point of a route report. Coordinates stay text, ignition is "1" or "0" and the date is
 * "yyyy-MM-dd HH:mm:ss".
 */
public class RoutePoint {

    /**
     * To plot this point, parse the coordinate with Double.parseDouble, which throws on null or
     * non-numeric text.
     */
    private String latitude;
    private String longitude;
    /**
     * Compare this as a string, for example "1".equals(ignition).
     */
    private String ignition;
    /**
     * Zero-padded strings in this fixed pattern sort in time order with String.compareTo.
     */
    private String date;
    private String speed;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getIgnition() {
        return ignition;
    }

    public void setIgnition(String ignition) {
        this.ignition = ignition;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
