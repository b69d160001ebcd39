/*
 * Response carrying two paged event lists, emergencies and ordinary events. It also holds three
 * counters that arrive nested inside one "lastEvent" JSON object and are unpacked into flat fields
 * during deserialization.
 */
package br.com.allaria.movit.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class EventsResponse extends Response<Object> {

    private PageableResponse<List<Events>> emergency;

    private PageableResponse<List<Events>> events;

    /**
     * Not bound directly from JSON; these three fields are filled only by unpackLastEvent or their
     * setters.
     */
    @JsonIgnore
    private Integer greater;
    @JsonIgnore
    private Integer lastEmergency;
    @JsonIgnore
    private Integer lastEvent;

    /**
     * Jackson passes the whole "lastEvent" object here as a map, and any key missing from it
     * leaves its field null. A value that is not an Integer, such as a decimal or a number too
     * large for int, makes the cast throw ClassCastException.
     */
    @JsonProperty("lastEvent")
    private void unpackLastEvent(Map<String, Object> map) {
        this.setGreater((Integer) map.get("greater"));
        this.setLastEmergency((Integer) map.get("lastEmergency"));
        this.setLastEvent((Integer) map.get("lastEvent"));
    }

    public PageableResponse<List<Events>> getEmergency() {
        return emergency;
    }

    public void setEmergency(PageableResponse<List<Events>> emergency) {
        this.emergency = emergency;
    }

    public PageableResponse<List<Events>> getEvents() {
        return events;
    }

    public void setEvents(PageableResponse<List<Events>> events) {
        this.events = events;
    }

    public Integer getGreater() {
        return greater;
    }

    public void setGreater(Integer greater) {
        this.greater = greater;
    }

    public Integer getLastEmergency() {
        return lastEmergency;
    }

    public void setLastEmergency(Integer lastEmergency) {
        this.lastEmergency = lastEmergency;
    }

    public Integer getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(Integer lastEvent) {
        this.lastEvent = lastEvent;
    }
}
