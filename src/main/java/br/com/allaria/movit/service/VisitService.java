/*
 * Builds parameters for listing, adding, editing, re-statusing and removing visits, and sends each
 * one as a POST through the shared HttpService to a URL held in a string resource. Every request
 * carries the userId read from saved preferences. Dates given as day-month-year are rewritten as
 * year-month-day before sending. All five methods decode the reply as Response<Object> and pass it
 * to the caller's RequestDoneListener. When a failed reply carries the error code "-1", a short
 * server-error toast is shown first, so the listener is called on success and failure alike.
 */
package br.com.allaria.movit.service;

import android.content.Context;
import android.widget.Toast;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.model.Visit;
import br.com.allaria.movit.utils.Functions;

import com.fasterxml.jackson.core.type.TypeReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Classe responsável pelo serviço de requisições HTTP relacionado as visitas
 */
public class VisitService {
    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * obtain an instance.
     */
    private static VisitService instance;

    private VisitService() {
    }

    public static VisitService getInstance() {
        if (instance == null) {
            instance = new VisitService();
        }
        return instance;
    }

    /**
     * Lists the visits of one day. visitDate must match dd-MM-yyyy, or the parse failure escapes
     * as an unchecked RuntimeException before any request is made. status must be non-null, and
     * the value "-1" leaves the status filter out of the request.
     */
    public void loadVisits(String visitDate, String status, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        // inputFormat reads the incoming day-month-year text, and requestFormat writes the
        // year-month-day text the request uses.
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = inputFormat.parse(visitDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        String visitDateFormatted = requestFormat.format(date);
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", visitDateFormatted);
        // The value "-1" stands for any status, so the key is omitted rather than sent and the
        // request holds only date and userId.
        if (!status.equals("-1")) {
            params.put("status", status);
        }
        // getPreferences defaults to an empty string, so the userId key is still sent when nothing
        // is stored under it.
        params.put("userId", Functions.getPreferences("userId", context));
        System.out.println(params);
        httpService.post(R.string.url_visits_list, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }

            @Override
            public void onResponse(Response<Object> response) {
                // Only a failed reply whose error is exactly "-1" gets the toast, and other
                // failure codes reach the listener without one. The comparison is called on the
                // literal, so a null error is simply no match.
                if (!response.isSuccess()) {
                    if ("-1".equals(response.getError())) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs after any toast and for every reply, so callers must check isSuccess
                // themselves.
                requestDoneListener.done(response);
            }
        });
    }

    /**
     * Deletes the visit with the given id for the stored user, and the reply follows the same
     * toast-then-notify path as loadVisits.
     */
    public void removeVisit(int visitId, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", Functions.getPreferences("userId", context));
        params.put("id", visitId);
        httpService.post(R.string.url_visits_remove, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }

            @Override
            public void onResponse(Response<Object> response) {
                if (!response.isSuccess()) {
                    if ("-1".equals(response.getError())) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
                requestDoneListener.done(response);
            }
        });
    }

    /**
     * Creates a visit from the model's fields. The visit time must match dd-MM-yyyy HH:mm:ss,
     * including the time of day. A parse failure is thrown to the caller as a checked
     * ParseException before anything is sent.
     */
    public void addVisit(Visit visit, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) throws ParseException {
        HttpService httpService = HttpService.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = inputFormat.parse(visit.getVisitDateTime());
        String visitDateFormatted = requestFormat.format(date);
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", Functions.getPreferences("userId", context));
        params.put("title", visit.getTitle());
        params.put("visitDateTime", visitDateFormatted);
        params.put("clientName", visit.getClientName());
        params.put("address", visit.getAddress());
        params.put("preVisitInformation", visit.getPreVisitInformation());
        params.put("postVisitInformation", visit.getPostVisitInformation());
        // Status is put as whatever type getStatus returns, whereas updateVisit sends it as text.
        params.put("status", visit.getStatus());
        httpService.post(R.string.url_visits_add, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }

            @Override
            public void onResponse(Response<Object> response) {
                if (!response.isSuccess()) {
                    if ("-1".equals(response.getError())) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
                requestDoneListener.done(response);
            }
        });
    }

    /**
     * Changes only the status of visit id, sending both values as ints next to userId, with no
     * date handling.
     */
    public void updateStatus(int id, int status, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", Functions.getPreferences("userId", context));
        params.put("id", id);
        params.put("status", status);
        httpService.post(R.string.url_visits_update_status, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }

            @Override
            public void onResponse(Response<Object> response) {
                if (!response.isSuccess()) {
                    if ("-1".equals(response.getError())) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
                requestDoneListener.done(response);
            }
        });
    }

    /**
     * Uses the same parameters and date conversion as addVisit, plus the visit's id.
     */
    public void updateVisit(Visit visit, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) throws ParseException {
        HttpService httpService = HttpService.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat requestFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = inputFormat.parse(visit.getVisitDateTime());
        String visitDateTime = requestFormat.format(date);
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", visit.getId());
        params.put("userId", Functions.getPreferences("userId", context));
        params.put("title", visit.getTitle());
        params.put("visitDateTime", visitDateTime);
        params.put("clientName", visit.getClientName());
        params.put("address", visit.getAddress());
        params.put("preVisitInformation", visit.getPreVisitInformation());
        params.put("postVisitInformation", visit.getPostVisitInformation());
        // String.valueOf turns the status into text, so a status of 2 is sent as "2".
        params.put("status", String.valueOf(visit.getStatus()));
        httpService.post(R.string.url_visits_update_visit, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }

            @Override
            public void onResponse(Response<Object> response) {
                if (!response.isSuccess()) {
                    if ("-1".equals(response.getError())) {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                }
                requestDoneListener.done(response);
            }
        });
    }
}
