package br.com.allaria.movit.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A command the device accepts, as listed by url_load_commands ({id, key, label}). Before a request
 * CommandService copies key into name and id into value, and may nest a copy of the command in
 * command.
 */
public class Command {

    private Integer id;
    private String key;
    private String label;
    private String name;
    private Integer value;
    private Command command;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * The same shallow copy as copy(). Ignored by Jackson, which would otherwise serialize it as a
     * property and recurse without end.
     */
    @JsonIgnore
    public Command getClone() {
        return copy();
    }

    /**
     * A new Command with the same values. The nested command, if any, is shared, not copied.
     */
    public Command copy() {
        Command copy = new Command();
        copy.id = id;
        copy.key = key;
        copy.label = label;
        copy.name = name;
        copy.value = value;
        copy.command = command;
        return copy;
    }
}
