/*
 * Plain data holder whose only logic is in the email getter. Each private field is read and
 * written through a same-named getter and setter, which Jackson maps to a JSON property of that
 * name. A reply fills only the properties it sends, so the rest keep their defaults: null for
 * objects, or 0 for the two int fields.
 */
package br.com.allaria.movit.model;

import java.util.List;

/**
 * The client (branding, from url_load_user) and the logged-in user (from url_login) share this
 * class. It is stored as JSON in the "userSession" preference and read back by Jackson, so every
 * property has a getter and a setter.
 */
public class Client {

    private String name;
    /**
     * The colours are kept as the server's text, and nothing in this class parses them.
     */
    private String primaryColor;
    private String secondaryColor;
    private String colorAc;
    private String backgroundColor;
    private String logo;
    private String cliLogo;
    private String path;
    private Setup setup;
    /**
     * The id is a boxed Long, so an absent id stays null rather than becoming 0.
     */
    private Long id;
    private String email;
    /**
     * This is an int rather than an Integer, so a reply without it reads as 0, and absent and 0
     * cannot be told apart.
     */
    private int shouldChangePassword;
    private int menuUsuarios;
    /**
     * This flag is kept as text, so callers compare it as a string.
     */
    private String requireTermsAccept;
    private Variables variables;
    /**
     * This list is null when the reply carries no permissions, so callers that loop over it must
     * check for that first.
     */
    private List<Permission> permissions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getColorAc() {
        return colorAc;
    }

    public void setColorAc(String colorAc) {
        this.colorAc = colorAc;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCliLogo() {
        return cliLogo;
    }

    public void setCliLogo(String cliLogo) {
        this.cliLogo = cliLogo;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Setup getSetup() {
        return setup;
    }

    public void setSetup(Setup setup) {
        this.setup = setup;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Null becomes "", so callers can test isEmpty without a null check.
     */
    public String getEmail() {
        // Jackson serializes through getters, so a null email is saved to userSession as "" and is
        // read back as "" rather than null.
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getShouldChangePassword() {
        return shouldChangePassword;
    }

    public void setShouldChangePassword(int shouldChangePassword) {
        this.shouldChangePassword = shouldChangePassword;
    }

    public int getMenuUsuarios() {
        return menuUsuarios;
    }

    public void setMenuUsuarios(int menuUsuarios) {
        this.menuUsuarios = menuUsuarios;
    }

    public String getRequireTermsAccept() {
        return requireTermsAccept;
    }

    public void setRequireTermsAccept(String requireTermsAccept) {
        this.requireTermsAccept = requireTermsAccept;
    }

    public Variables getVariables() {
        return variables;
    }

    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }
}
