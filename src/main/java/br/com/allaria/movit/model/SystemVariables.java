/*
 * Wraps two maps of variables, user values as Jackson JsonNode and system values as strings, and
 * adds lookups that tolerate a missing map.
 */
package br.com.allaria.movit.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class SystemVariables {
    private Map<String, JsonNode> user;
    private Map<String, String> system;

    public Map<String, JsonNode> getUser() {
        return user;
    }

    public void setUser(Map<String, JsonNode> user) {
        this.user = user;
    }

    public Map<String, String> getSystem() {
        return system;
    }

    public void setSystem(Map<String, String> system) {
        this.system = system;
    }

    public String getSystemVariable(String property){
        // Returns an empty string only when the map is null; when a map is present, an absent key
        // yields null instead.
        return (system != null)? system.get(property): "";
    }

    public JsonNode getUserVariable(String property){
        return user != null? user.get(property): null;
    }

    public String getUserVariableString(String property){
        JsonNode variable = getUserVariable(property);
        // Numbers, booleans or objects give an empty string even when present, because only text
        // nodes are read.
        return variable != null && variable.isTextual() ? variable.textValue() : "";
    }
}
