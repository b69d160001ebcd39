package br.com.allaria.movit.model;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A parameter of a command. With options it is shown as a combo box of {label, value} entries,
 * otherwise as a text field; the chosen value goes back in value.
 */
public class CommandParameter {

    private Integer id;
    private String name;
    private String value;
    private boolean disabled;
    private List<LinkedHashMap<String, Object>> options;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<LinkedHashMap<String, Object>> getOptions() {
        return options;
    }

    public void setOptions(List<LinkedHashMap<String, Object>> options) {
        this.options = options;
    }
}
