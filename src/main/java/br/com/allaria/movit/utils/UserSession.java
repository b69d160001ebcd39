/*
 * Keeps the signed-in client in a static field backed by a JSON preference under "userSession".
 * save writes both. get loads the preference on first use; when that yields no client it starts a
 * logout and returns null, and the next call reads the preference again.
 */
package br.com.allaria.movit.utils;

import android.content.Context;

import br.com.allaria.movit.model.Client;
import br.com.allaria.movit.service.AccessService;

public class UserSession {
    private static Client client;

    private UserSession(){}

    public static void save(Client client, Context context){
        String json = Functions.getJson(client);

        Functions.setPreference("userSession", json ,context);
        UserSession.client = client;
    }

    public static Client get(Context context) {
        if (client == null) {
            String json = Functions.getPreferences("userSession", context);

            client = Functions.jsonToObject(json, Client.class);

            if (client == null) {
                AccessService.getInstance().doLogout(context);
            }
        }

        return client;
    }
}
