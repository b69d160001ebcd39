package br.com.allaria.movit.model;

/**
 * Reply of the e-mail update: the user as the server stored it.
 */
public class EmailRegistryResponse {

    private Client user;

    public Client getUser() {
        return user;
    }

    public void setUser(Client user) {
        this.user = user;
    }
}
