package br.com.allaria.movit.model;

/**
 * A permission granted to the logged-in user, such as "appAf", "command", "reports" or
 * "appLimited".
 */
public class Permission {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
