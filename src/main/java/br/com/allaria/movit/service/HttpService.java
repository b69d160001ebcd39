/*
 * Sends JSON POST requests through one shared Volley queue and turns the replies into typed
 * objects for a ResponseListener. post builds the URL, fills the body with session defaults from
 * preferences and adds a bearer header. The reply is parsed with the listener's TypeReference on a
 * background thread and handed back on the UI thread. Token errors and 400/401 replies start a
 * re-login through AccessService, and the same call is posted again after it; error codes in
 * LOGOUT_ERROR_TYPES log the user out instead. The kicked and attempts fields are shared by every
 * request on the singleton, so one request's outcome changes how the next failure is handled.
 */
package br.com.allaria.movit.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import br.com.allaria.movit.BuildConfig;
import br.com.allaria.movit.R;
import br.com.allaria.movit.app.Config;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.model.Variables;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.Preferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HttpService {

    private static HttpService instance;

    private final String DEFAULT_LOCALE = "pt";
    private final String PLATFORM = "android";
    /**
     * Set once in the constructor from getAndroidVersion and sent as osVersion in every body, e.g.
     * "TIRAMISU:33" on SDK level 33.
     */
    private final String ANDROID_VERSION;
    /**
     * Built on the first post or getString with the context passed then; later calls reuse it
     * whatever context they pass.
     */
    private RequestQueue queue;

    private static final int TIMEOUT_MS = 10000;

    /**
     * A reply from a non-public endpoint that is unsuccessful and has one of these codes in its
     * error field forces a logout; see kickUser.
     */
    private static final String[] LOGOUT_ERROR_TYPES = new String[]{
            "access_denied",
            "client_inactive",
            "invalid_login",
            "date_expired",
            "invalid_access_time",
            "inactive",
            "main_account_date_expired",
            "main_account_invalid_access_time",
            "main_account_inactive",
            "main_account_app_limited",
            "main_account_non_existent"
    };

    private static boolean ENABLE_HTTP_LOG = true;
    /**
     * Used both as Volley's socket retry count and as the cap on re-logins after 400/401 replies.
     */
    private static final int MAX_RETRIES = 2;
    private static boolean DEBUG_MODE;
    private static String ENV;

    /**
     * Counts re-logins after 400/401 replies and is reset to 0 only when a reply is delivered on
     * the success path. Example: after three 401 replies in a row, the first two raise it to 1 and
     * 2 with a retry each; the third goes to the listener because 2 is not below MAX_RETRIES.
     */
    private int attempts = 0;

    /**
     * Set once a logout has started, so later failing replies don't log out again; cleared when a
     * reply is delivered on the success path.
     */
    private boolean kicked = false;

    private HttpService() {
        ANDROID_VERSION = getAndroidVersion();
    }

    public static HttpService getInstance() {
        // Reloads the debug and environment settings from Config on every call, even when the
        // instance already exists, so the initializers above only hold until the first call.
        ENABLE_HTTP_LOG = DEBUG_MODE = Config.DEBUG_MODE;
        ENV = Config.ENV;
        if (instance == null) instance = new HttpService();
        return instance;
    }

    private void initRequestQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
    }

    private String getFullUrl(int urlId, Context context) {
        String url = context.getString(R.string.base_url) + context.getString(urlId);
        // In debug mode the "/prod/" segment is swapped for the configured environment, e.g. with
        // ENV "x" the URL ".../prod/report" becomes ".../x/report".
        return DEBUG_MODE ? url.replace("/prod/", "/" + ENV + "/") : url;
    }

    public <T> void post(int urlRes, Map<String, Object> params, Context context, ResponseListener<T> listener) {
        String url = getFullUrl(urlRes, context);
        this.post(url, params, context, listener);
    }

    /**
     * retryLogin also calls this raw-URL overload to repeat a request after a re-login.
     */
    private <T> void post(String url, Map<String, Object> params, Context context, ResponseListener<T> listener) {
        initRequestQueue(context);

        new Preferences(context);

        // The log tag is the last path segment, e.g. "report" for ".../api/report"; String.split
        // drops trailing empty parts, so a trailing slash gives the segment before it.
        String[] parts = url.split("/");
        String tag_string_req = parts[parts.length - 1];

        // Public endpoints skip the logout check on replies and send no variables field in the
        // body.
        boolean isPublicApi = url.contains("/sys/api/") || url.contains("/app/pub/");

        if (ENABLE_HTTP_LOG)
            Log.d("HttpService.url " + tag_string_req, url);

        // One mapper per request, used by the reply handler; unknown JSON fields are ignored, so
        // extra server fields don't break parsing.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Parsing runs on a background thread, and the listener is called back through
                    // runOnUiThread, so context must be an Activity.
                    AsyncTask.execute(() -> {
                        try {
                            if (ENABLE_HTTP_LOG) Log.d("HttpService.response " + tag_string_req, response);

                            // Token problems are detected by substring on the raw body before
                            // parsing. Any reply containing these words triggers a re-login, and
                            // the listener is called only if the repeated post gets a reply.
                            if (response.contains("token_expired") || response.contains("token_not_provided") || response.contains("token_invalid")) {
                                retryLogin(context, url, params, listener);
                                return;
                            }

                            // For non-public calls the result is cast to Response below, so the
                            // listener's type must be a Response subclass; if it is not, the cast
                            // throws and the catch delivers a generic error instead.
                            T result = objectMapper.readValue(response, listener.getType());

                            // While kicked is true the logout check is skipped and replies are
                            // delivered as they are.
                            if (!kicked && !isPublicApi && kickUser((Response) result)) {
                                kicked = true;
                                Functions.setPreference("logoutCause", ((Response) result).getMsg(), context);
                                AccessService.getInstance().doLogout(context, true);
                            } else {
                                ((Activity) context).runOnUiThread(() -> listener.onResponse(result));
                                kicked = false;
                                attempts = 0;
                            }
                        } catch (Exception e) {
                            // Any failure above, including a parse error, is recorded in
                            // Crashlytics with the endpoint and turned into a generic failed
                            // Response of the listener's type.
                            e.printStackTrace();

                            FirebaseCrashlytics.getInstance().setCustomKey("endpoint", url);
                            FirebaseCrashlytics.getInstance().recordException(e);

                            //construir um objeto de response com base no .class do listener
                            ((Activity) context).runOnUiThread(() -> ((ResponseListener) listener).onResponse(getResponseError(listener, e, url)));
                        }
                    });
                }, error -> {
            // Volley runs this error listener on the main thread, so the Toast and the direct
            // listener call below need no thread switch.
            try {
                if (ENABLE_HTTP_LOG)
                    Log.e("HttpService-" + tag_string_req, error.getMessage() != null ? error.getMessage() : "");

                // Built before the branch so the 400/401 check can read its error code; if the
                // body can't be parsed, it is a generic error that carries the HTTP status.
                Response resp = getResponseError(listener, error.networkResponse, url);

                // For 400 and 401, a logout-class error ends the call without notifying the
                // listener; otherwise up to MAX_RETRIES re-logins are tried. Once kicked is set or
                // the retries are used up, the error falls through to the listener.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)) {
                    if (!kicked) {
                        if (kickUser(resp)) {
                            kicked = true;

                            Functions.setPreference("logoutCause", resp.getMsg(), context);
                            AccessService.getInstance().doLogout(context, true);

                            return;
                        }

                        if (attempts < MAX_RETRIES) {
                            attempts++;
                            retryLogin(context, url, params, listener);
                            return;
                        }
                    }
                } else if (error instanceof TimeoutError) {
                    // After a timeout the message is shown and the error Response still goes to
                    // the listener below.
                    Toast.makeText(context, "Sistema temporariamente indisponível.\n" +
                            "Tente novamente mais tarde", Toast.LENGTH_LONG).show();
                }

                ((ResponseListener) listener).onResponse(resp);

            } catch (Exception e) {
                // An exception raised while handling the error is only logged and recorded, and
                // the listener is not called.
                e.printStackTrace();

                FirebaseCrashlytics.getInstance().setCustomKey("endpoint", url);
                FirebaseCrashlytics.getInstance().recordException(e);

                if (ENABLE_HTTP_LOG) Log.e("HttpService.post", e.getMessage(), e);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // The token is read on each send, so a new token stored by a re-login applies to
                // the repeated post; when the token is empty no header is sent.
                String token = Functions.getPreferences("token", context);
                Map<String, String> headers = new HashMap<>();
                if (!token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] requestBody = null;

                try {
                    // Works on a copy so the caller's map is not changed when defaults are added;
                    // null params give a body of defaults only.
                    HashMap<String, Object> mParams = new HashMap<>();

                    if (params != null)
                        mParams.putAll(params);

                    // Defaults fill only keys that are missing or hold an empty string, so values
                    // the caller set win.
                    if (isEmpty(mParams, "locale"))
                        mParams.put("locale", DEFAULT_LOCALE);

                    if (isEmpty(mParams, "key"))
                        mParams.put("key", Functions.getPreferences("path", context));

                    if (isEmpty(mParams, "userId"))
                        mParams.put("userId", Functions.getPreferences("userId", null, context));

                    if (isEmpty(mParams, "userName"))
                        mParams.put("userName", Functions.getPreferences("user", null, context));

                    // These four keys are always overwritten, whatever the caller passed.
                    mParams.put("origin", "mobile_android");
                    mParams.put("platform", PLATFORM);
                    mParams.put("osVersion", ANDROID_VERSION);
                    mParams.put("appVersion", BuildConfig.VERSION_CODE);

                    if (isPublicApi) {
                        mParams.remove("variables");
                    } else {
                        if (isEmpty(mParams, "variables"))
                            mParams.put("variables", Functions.getPreferences("variables", "{}", context));

                        // A string value, whether the caller's or the stored default "{}", is
                        // parsed into Variables so it is sent as a nested JSON object rather than
                        // a quoted string.
                        Object obj = mParams.get("variables");

                        if (obj instanceof String)
                            mParams.put("variables", Functions.jsonToObject(obj.toString(), Variables.class));
                    }

                    String json = new ObjectMapper().writeValueAsString(mParams);
                    if (ENABLE_HTTP_LOG)
                        Log.d("HttpService.request " + tag_string_req, json);

                    requestBody = (json != null) ? json.getBytes("utf-8") : null;

                } catch (UnsupportedEncodingException | JsonProcessingException e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("endpoint", url);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // A serialization or encoding failure is recorded and rethrown as
                    // AuthFailureError, the only checked exception getBody may throw to Volley.
                    throw new AuthFailureError(e.getMessage());
                }
                return requestBody;
            }
        };

        // With Volley's default backoff multiplier the socket timeout doubles on each retry, so
        // one request can make up to three attempts, at 10, 20 and 40 seconds.
        DefaultRetryPolicy socketPolicy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(socketPolicy);

        // Adding request to request queue
        queue.add(strReq);
    }

    private boolean kickUser(final Response resp) {
        // True only for an unsuccessful Response whose error is in LOGOUT_ERROR_TYPES; a null
        // response or a null error never logs out.
        return resp != null && !resp.isSuccess() && resp.getError() != null && Arrays.asList(LOGOUT_ERROR_TYPES).contains(resp.getError());
    }

    /**
     * Reads the public constants of Build.VERSION_CODES by reflection and returns the first whose
     * value equals the running SDK level, as "NAME:level". A field that can't be read keeps -1 and
     * is skipped, and "UNKNOWN" is returned when none matches.
     */
    private String getAndroidVersion() {
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(Build.VERSION_CODES.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                return String.format("%s:%d", fieldName, Build.VERSION.SDK_INT);
            }
        }

        return "UNKNOWN";
    }

    private boolean isEmpty(Map<String, Object> params, String paramName) {
        Object obj = params.get(paramName);

        // Only null and "" count as empty; any other value, such as 0 or an empty map, counts as
        // set.
        return obj == null || (obj instanceof String && ((String) obj).isEmpty());
    }

    /**
     * After a successful re-login the request is posted again with the same params and listener;
     * if the re-login fails, nothing more happens and the listener gets no reply.
     */
    private <T> void retryLogin(Context context, String url, Map<String, Object> params, ResponseListener<T> listener) {
        AccessService.getInstance().retryLogin(context, response -> {
            if (response.isSuccess())
                post(url, params, context, listener);
        });
    }

    /**
     * Plain GET on a full URL through the shared queue. The raw body goes straight to onResponse,
     * with no headers, body defaults or parsing added, and getType is not used.
     */
    public void getString(String url, Context context, ResponseListener<String> listener) {
        initRequestQueue(context);

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                listener::onResponse,
                error -> {
                }
        );

        // Adding request to request queue
        queue.add(strReq);
    }

    /**
     * Builds the Response passed to the listener on a Volley error. The error body is parsed into
     * the raw class of the listener's type, so generic parameters are dropped. With no body, or if
     * parsing fails, a new instance from the no-arg constructor gets a generic message. Either way
     * success is forced to false and httpError is set to the status code, or 500 when there is no
     * network response, as on a timeout. It returns null only when the class can't be
     * instantiated.
     */
    private <T> Response getResponseError(ResponseListener<T> listener, NetworkResponse networkResponse, String endpoint) {
        try {
            Response response;

            try {
                if (networkResponse == null || networkResponse.data == null) throw new Exception();

                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                response = (Response) objectMapper.readValue(networkResponse.data, TypeFactory.rawClass(listener.getType().getType()));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("endpoint", endpoint);
                FirebaseCrashlytics.getInstance().recordException(e);

                Class<?> type = TypeFactory.rawClass(listener.getType().getType());
                response = (Response) type.newInstance();

                response.setMsg("Ocorreu um erro inesperado");
            }

            response.setSuccess(false);
            response.setHttpError(networkResponse != null ? networkResponse.statusCode : 500);

            return response;
        } catch (InstantiationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalAccessException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Used when handling a received body throws: it always returns a fresh instance of the
     * listener's raw class with a generic message, success false and httpError 500. The
     * exception's message is attached to Crashlytics as a key, and null is returned if
     * instantiation fails.
     */
    private <T> Response getResponseError(ResponseListener<T> listener, Exception e, String endpoint) {
        FirebaseCrashlytics.getInstance().setCustomKey("endpoint", endpoint);

        if (e != null && e.getMessage() != null)
            FirebaseCrashlytics.getInstance().setCustomKey("error-message", e.getMessage());

        try {

            Class<?> type = TypeFactory.rawClass(listener.getType().getType());
            Response response = (Response) type.newInstance();

            response.setMsg("Ocorreu um erro inesperado");
            response.setSuccess(false);
            response.setHttpError(500);

            return response;
        } catch (IllegalAccessException e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
        } catch (InstantiationException e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
        }

        return null;
    }

    /**
     * Callers supply both the callback and the Jackson type of the reply; successful replies are
     * parsed with the full type, while the error builders use only its raw class.
     */
    public interface ResponseListener<T> {
        void onResponse(T response);

        TypeReference<T> getType();
    }
}
