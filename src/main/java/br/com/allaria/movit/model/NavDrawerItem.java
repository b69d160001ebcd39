package br.com.allaria.movit.model;

/**
 * One row of the navigation drawer: its title and the name of its icon drawable, such as "menu_0".
 */
public class NavDrawerItem {

    private String title;
    private String icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
