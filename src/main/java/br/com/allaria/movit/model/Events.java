package br.com.allaria.movit.model;

/**
 * One event, from the events list (url_events) or the events report. Its fields are also the
 * columns of the local "eventos" table (SQLiteHandler), so they must stay String, Integer, Long or
 * Boolean, and the table needs the field named date.
 */
public class Events {

    private String licensePlate;
    private String date;
    private String address;
    private String description;
    private String complement;
    /**
     * The events list reads the activation type from activationType, the events report from
     * activation.
     */
    private String activationType;
    private String activation;
    private String activationId;
    private String speed;
    private String ignition;

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getActivationType() {
        return activationType;
    }

    public void setActivationType(String activationType) {
        this.activationType = activationType;
    }

    public String getActivation() {
        return activation;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getIgnition() {
        return ignition;
    }

    public void setIgnition(String ignition) {
        this.ignition = ignition;
    }
}
