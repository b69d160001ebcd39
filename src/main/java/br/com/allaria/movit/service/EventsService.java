/*
 * Requests one page of events, 30 per page, for the user id kept in preferences, and passes the
 * parsed reply to the caller's listener. For a failure carrying error code "-1", it first shows a
 * short server-error toast.
 */
package br.com.allaria.movit.service;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.EventsResponse;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.utils.Functions;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class EventsService {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EventsService instance;

    private EventsService() { }

    public static EventsService getInstance() {
        if (instance == null) {
            instance = new EventsService();
        }
        return instance;
    }

    /**
     * The page number is sent as given. The listener is called for every reply, failures included,
     * so it must be non-null.
     */
    public void loadEvents(final int page, final Context context, final RequestDoneListener<Response<EventsResponse>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("perPage", 30);
        params.put("userId", Functions.getPreferences("userId", context));

        final HttpService.ResponseListener<Response<EventsResponse>> responseListener = new HttpService.ResponseListener<Response<EventsResponse>>() {
            @Override
            public void onResponse(@NonNull Response<EventsResponse> response) {
                // Only error code "-1" produces a toast; other failures reach the listener without
                // any message to the user.
                if (!response.isSuccess() && "-1".equals(response.getError())) {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<EventsResponse>> getType() {
                return new TypeReference<Response<EventsResponse>>() {};
            }
        };

        httpService.post(R.string.url_events, params, context, responseListener);
    }
}
