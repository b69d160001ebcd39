/*
 * Registers or removes the device's Firebase token on the server through HttpService, as a single
 * shared instance. Registration sends the stored user, pass, key and the token that onNewToken
 * saved under "regId". Removal sends only that token, tagged with user "remove", and is skipped
 * when no token is stored. Both log the reply and notify an optional listener.
 */
package br.com.allaria.movit.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.utils.Functions;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class FirebaseTokenService {

    private static final FirebaseTokenService instance = new FirebaseTokenService();

    private FirebaseTokenService() {}

    public static FirebaseTokenService getInstance() {
        return instance;
    }

    /**
     * Sends the stored user, pass, app key and token.
     */
    public void registerFirebaseId(Context ctx, RequestDoneListener<Response<String>> requestDoneListener) {
        Map<String, Object> params = new HashMap<>();

        // All four values come from preferences; the token is the one
        // FirebaseMessagingService.onNewToken stored under "regId".
        String user = Functions.getPreferences("user", ctx);
        String pass = Functions.getPreferences("pass", ctx);
        String appkey = Functions.getPreferences("key", ctx);
        String token = Functions.getPreferences("regId", ctx);

        params.put("user", user);
        params.put("pass", pass);
        params.put("appkey", appkey);
        params.put("token", token);
        // HashMap keeps a null value, so the "variables" key is present in the map with null.
        params.put("variables", null);

        HttpService httpService = HttpService.getInstance();
        httpService.post(R.string.url_notifications_register, params, ctx, new HttpService.ResponseListener<Response<String>>() {

            @Override
            public void onResponse(@NonNull Response<String> response) {
                Log.i("FirebaseTokenService", response.toString());
                // A null listener is allowed; the reply is then only logged.
                if (requestDoneListener != null) {
                    requestDoneListener.done(response);
                }
            }

            @Override
            public TypeReference<Response<String>> getType() {
                return new TypeReference<Response<String>>() {};
            }
        });
    }

    public void deleteFirebaseId(Context ctx, RequestDoneListener<Response<String>> requestDoneListener) {
        // With no stored token, no request is sent and the listener is never called, so callers
        // must not wait on it.
        String token = Functions.getPreferences("regId", ctx);
        if (token != null && !token.isEmpty()) {

            Map<String, Object> params = new HashMap<>();
            // The literal "remove" takes the place of a user name in this request.
            params.put("user", "remove");
            params.put("token", token);
            params.put("variables", null);

            HttpService httpService = HttpService.getInstance();
            // The reply is logged and passed to the listener, if one is given, exactly as in
            // registration.
            httpService.post(R.string.url_notifications_remove, params, ctx, new HttpService.ResponseListener<Response<String>>() {
                @Override
                public void onResponse(@NonNull Response<String> response) {
                    Log.i("FirebaseTokenService", response.toString());
                    if (requestDoneListener != null) {
                        requestDoneListener.done(response);
                    }
                }

                @Override
                public TypeReference<Response<String>> getType() {
                    return new TypeReference<Response<String>>() {};
                }
            });
        }
    }
}
