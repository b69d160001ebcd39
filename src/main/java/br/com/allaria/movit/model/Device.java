/*
 * Holds one tracked device's state as Jackson binds it from JSON, mostly as raw strings. Setters
 * store values unchanged, and several getters normalize on each read instead. Speed, odometer,
 * force and battery fall back to "0", and the label and temperatures fall back to "". Direction is
 * parsed and capped, and the coordinates have both a string view and a double view. Boolean-like
 * flags come in three forms: a primitive boolean, an int compared to 1, and strings compared to
 * "true".
 */
package br.com.allaria.movit.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Device {

    /**
     * Binds the JSON key "curso" to course; fields without this annotation bind under their own
     * names.
     */
    @JsonProperty("curso")
    private String course;
    private String odometer;
    private String speed;
    private String addressId;
    private String address;
    private String deviceIdSatellite;
    private String ignitionDate;
    private Integer type;
    private String label;
    private String temp1;
    private String temp2;
    private String temp3;
    private String force;
    private String modelYear;
    private String color;
    private String licensePlate;
    private String inOneCar;
    private String inTwoCar;
    private String inThreeCar;
    private String outOneCar;
    private String outTwoCar;
    private String deviceId;
    private Long codClient;
    private Long id;
    private boolean ign;
    private String rpm;
    private String manufactoryYear;
    private String battery;
    private String inTree;
    private String outOne;
    private String outTwo;
    private String mode;
    private String model;
    /**
     * Binds the JSON key "event_ignoff", which differs from the field name.
     */
    @JsonProperty("event_ignoff")
    private String eventIgnOff;
    private String groupColor;
    private String groupName;
    private String hourmeter;
    private String direction;
    private String date;

    private String originPosition;

    private String vehicleDriver;
    private String antiTheftStatus;
    private String isIsca;
    private String isHybrid;
    private String manufacturer;
    /**
     * Stored as an int; isLbs() treats only 1 as true, so the default 0 and any other number read
     * as false.
     */
    private int isLbs;


    /**
     * Jackson uses this no-argument constructor to create the object before it fills the fields.
     */
    public Device() {
        // empty constructor
    }

    /**
     * Sets only the two device identifiers; every other field keeps its default, which is null for
     * objects, false for ign and 0 for isLbs.
     */
    public Device(final String deviceId, final String deviceIdSatellite) {
        this.deviceId = deviceId;
        this.deviceIdSatellite = deviceIdSatellite;
    }

    public Device(final String deviceId, final String deviceIdSatellite, final Long codClient, final Long id) {
        this.deviceId = deviceId;
        this.deviceIdSatellite = deviceIdSatellite;
        this.codClient = codClient;
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCodClient() {
        return codClient;
    }

    public void setCodClient(Long codClient) {
        this.codClient = codClient;
    }

    /**
     * Never returns null: a missing label reads as "".
     */
    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public String getModelYear() {
        return modelYear;
    }

    public void setModelYear(final String modelYear) {
        this.modelYear = modelYear;
    }

    public String getManufactoryYear() {
        return manufactoryYear;
    }

    public void setManufactoryYear(final String manufactoryYear) {
        this.manufactoryYear = manufactoryYear;
    }

    public String getColor() {
        return color;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(final String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getInOneCar() {
        return inOneCar;
    }

    public void setInOneCar(final String inOneCar) {
        this.inOneCar = inOneCar;
    }

    public String getInTwoCar() {
        return inTwoCar;
    }

    public void setInTwoCar(final String inTwoCar) {
        this.inTwoCar = inTwoCar;
    }

    public String getInThreeCar() {
        return inThreeCar;
    }

    public void setInThreeCar(final String inThreeCar) {
        this.inThreeCar = inThreeCar;
    }

    public String getOutOneCar() {
        return outOneCar;
    }

    public void setOutOneCar(final String outOneCar) {
        this.outOneCar = outOneCar;
    }

    public String getOutTwoCar() {
        return outTwoCar;
    }

    public void setOutTwoCar(final String outTwoCar) {
        this.outTwoCar = outTwoCar;
    }

    /**
     * Built from getDirectionInt, so the text is already normalized: a raw "12" reads as "7", and
     * null or "" reads as "0".
     */
    public String getDirection() {
        return Integer.toString(getDirectionInt());
    }

    /**
     * Parses the raw text and caps it at 7; null or empty gives 0. Only the upper bound is
     * clamped, so "-1" stays -1. Non-numeric text throws NumberFormatException from
     * Integer.parseInt. Example: "3" gives 3 and "9" gives 7.
     */
    public int getDirectionInt() {
        return this.direction != null && !this.direction.isEmpty() ? Math.min(Integer.parseInt(this.direction), 7) : 0;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(final String course) {
        this.course = course;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(final String addressId) {
        this.addressId = addressId;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getDeviceIdSatellite() {
        return deviceIdSatellite;
    }

    public void setDeviceIdSatellite(final String deviceIdSatellite) {
        this.deviceIdSatellite = deviceIdSatellite;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getIgnitionDate() {
        return ignitionDate;
    }

    public void setIgnitionDate(final String ignitionDate) {
        this.ignitionDate = ignitionDate;
    }

    /**
     * Null, empty and the literal text "null" all read as "0"; any other text is returned
     * unchanged. Battery, odometer and speed below follow the same rule.
     */
    public String getForce() {
        return this.force != null && !this.force.isEmpty() && !this.force.equals("null") ? this.force : "0";
    }

    public void setForce(final String force) {
        this.force = force;
    }

    public String getBattery() {
        return battery != null && !battery.isEmpty() && !battery.equals("null") ? battery : "0";
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOdometer() {
        return this.odometer != null && !this.odometer.isEmpty() && !this.odometer.equals("null") ? this.odometer : "0";
    }

    public void setOdometer(final String odometer) {
        this.odometer = odometer;
    }

    public String getHourmeter() {
        return hourmeter;
    }

    public void setHourmeter(String hourmeter) {
        this.hourmeter = hourmeter;
    }

    /**
     * Only null becomes ""; empty or "null" text is returned as is, and temp1 and temp2 behave the
     * same way.
     */
    public String getTemp3() {
        return temp3 == null ? "" : temp3;
    }

    public void setTemp3(String temp3) {
        this.temp3 = temp3;
    }

    public String getRpm() {
        return rpm;
    }

    public void setRpm(String rpm) {
        this.rpm = rpm;
    }

    /**
     * Returns the raw string, which may be null or empty; getLatitudeDouble gives a number with a
     * 0.0 fallback.
     */
    public String getLatitude() {
        // TODO: should it return 0.0 if latitude is empty
        return latitude;
    }

    /**
     * Null or empty gives 0.0, so a missing value puts the point at latitude 0. Any other text
     * goes to Double.parseDouble, which throws NumberFormatException for non-numeric input such as
     * "null". Example: "-23.5" gives -23.5.
     */
    public Double getLatitudeDouble() {
        return latitude != null && !latitude.isEmpty() ? Double.parseDouble(latitude) : 0.0D;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    private String latitude;

    public String getLongitude() {
        // TODO: should it return 0.0 if longitude is empty
        return longitude;
    }

    /**
     * Same rule as getLatitudeDouble: null or empty gives 0.0, and non-numeric text throws.
     */
    public Double getLongitudeDouble() {
        return longitude != null && !longitude.isEmpty() ? Double.parseDouble(longitude) : 0.0D;
    }

    public void setLongitude(final String longitude) {
        this.longitude = longitude;
    }

    private String longitude;

    public String getDate() {
        return date;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(final String mode) {
        this.mode = mode;
    }

    public String getSpeed() {
        return this.speed != null && !this.speed.isEmpty() && !this.speed.equals("null") ? this.speed : "0";
    }

    public void setSpeed(final String speed) {
        this.speed = speed;
    }

    public String getTemp1() {
        return temp1 == null ? "" : temp1;
    }

    public void setTemp1(final String temp1) {
        this.temp1 = temp1;
    }

    public String getTemp2() {
        return temp2 == null ? "" : temp2;
    }

    public void setTemp2(final String temp2) {
        this.temp2 = temp2;
    }

    public String getModel() {
        return model;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public String getOutOne() {
        return outOne;
    }

    public void setOutOne(final String outOne) {
        this.outOne = outOne;
    }

    public String getOutTwo() {
        return outTwo;
    }

    public void setOutTwo(final String outTwo) {
        this.outTwo = outTwo;
    }

    public String getInTree() {
        return inTree;
    }

    public void setInTree(final String inTree) {
        this.inTree = inTree;
    }

    /**
     * Returns the same field as isIgn below.
     */
    public boolean getIgn() {
        return ign;
    }

    public void setIgn(boolean ign) {
        this.ign = ign;
    }

    public String getAddress() {
        return address;
    }

    public String getEventIgnOff() {
        return eventIgnOff;
    }

    public void setEventIgnOff(String eventIgnOff) {
        this.eventIgnOff = eventIgnOff;
    }

    public boolean isIgn() {
        return ign;
    }

    public String getAntiTheftStatus() {
        return antiTheftStatus;
    }

    public void setAntiTheftStatus(String antiTheftStatus) {
        this.antiTheftStatus = antiTheftStatus;
    }

    public String getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOriginPosition() {
        return originPosition;
    }

    public void setOriginPosition(String originPosition) {
        this.originPosition = originPosition;
    }

    public String getVehicleDriver() {
        return vehicleDriver;
    }

    public void setVehicleDriver(String vehicleDriver) {
        this.vehicleDriver = vehicleDriver;
    }

    public boolean isLbs() {
        return isLbs == 1;
    }

    public void setIsLbs(int isLbs) {
        this.isLbs = isLbs;
    }

    /**
     * Only the exact lowercase string "true" counts, so "TRUE", "1" and null all read as false.
     * isHybrid uses the same rule.
     */
    public boolean isIsca() {
        return isIsca != null && isIsca.equals("true");
    }

    public void setIsIsca(String isIsca) {
        this.isIsca = isIsca;
    }

    public boolean isHybrid() {
        return isHybrid != null && isHybrid.equals("true");
    }

    public void setIsHybrid(String isHybrid) {
        this.isHybrid = isHybrid;
    }
}
