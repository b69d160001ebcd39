/*
 * Wraps the app's account requests to the server (client setup, login, logout, system variables,
 * password and email changes, terms acceptance and Street View URL signing), each posted through
 * HttpService with a listener that gets the parsed Response. Results are written to the
 * "Rastreamento" preferences file, and later calls read them back. loadClient stores "path", which
 * doLogin sends as its key. doLogin stores the credentials and "userId" that retryLogin,
 * loadVariables and updateVariables read. loadVariables stores "userVariables" and the
 * notification entries read by updateVariables and showAdministrativeMessages. doLogout removes
 * the session entries after a delay and empties the local event and vehicle tables.
 */
package br.com.allaria.movit.service;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;
import br.com.allaria.movit.handler.SQLiteHandler;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Client;
import br.com.allaria.movit.model.EmailRegistryResponse;
import br.com.allaria.movit.model.Permission;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.model.Setup;
import br.com.allaria.movit.model.SystemVariables;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.UserSession;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessService {

    /**
     * Created on the first getInstance call and reused afterwards; the class keeps no other state,
     * so all shared data lives in preferences.
     */
    private static AccessService instance;

    public static AccessService getInstance() {
        if (instance == null) {
            instance = new AccessService();
        }
        return instance;
    }

    private AccessService() {
    }

    /**
     * Posts the client key and device language, then checks the reply in order. If the message
     * equals that exact text, it sets error "2". If there is no client or its primary color is
     * missing or empty, it sets error "3". Otherwise it stores the client's branding and setup and
     * saves the session. The message check comes first, so a matching message gives "2" even when
     * a client was returned. The listener is called on every branch with the possibly altered
     * response.
     */
    public void loadClient(final String key, final Context context, final RequestDoneListener<Response<List<Client>>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        // getLanguage gives only the lowercase language code, so a Brazilian Portuguese locale
        // sends "pt" without the region.
        params.put("locale", Functions.getCurrentLocale(context).getLanguage());
        httpService.post(R.string.url_load_user, params, context, new HttpService.ResponseListener<Response<List<Client>>>() {
            @Override
            public void onResponse(Response<List<Client>> response) {
                Client client = null;
                List<Client> data = response.getData();
                // Only the first client in the list is used; any further entries are ignored.
                if (data != null && data.size() > 0) {
                    client = data.get(0);
                }
                if (response.getMsg().equals("Acesso Negado")) {
                    response.setError("2");
                    response.setSuccess(false);
                } else if (client == null || client.getPrimaryColor() == null || client.getPrimaryColor().isEmpty()) {
                    response.setError("3");
                    response.setSuccess(false);
                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("Rastreamento", android.content.Context.MODE_PRIVATE).edit();
                    Setup setup = client.getSetup();
                    editor.putString("name", client.getName());
                    editor.putString("color1", client.getPrimaryColor());
                    editor.putString("color2", client.getSecondaryColor());
                    editor.putString("colorac", client.getColorAc());
                    editor.putString("colorb", client.getBackgroundColor());
                    editor.putString("logo", client.getLogo());
                    editor.putString("cliLogo", client.getCliLogo());
                    editor.putString("path", client.getPath());
                    // The entered key is stored under "key", but doLogin sends the stored "path"
                    // value as its key, not this one.
                    editor.putString("key", key);
                    editor.putString("mapProvider", setup.getAppMap());
                    editor.putString("clientMap", setup.getMap());
                    editor.putString("showStreetView", setup.getShowStreetView());
                    editor.putString("enableLGPD", setup.getEnableLGPD());
                    // apply writes to disk in the background, but the in-memory values are visible
                    // at once to later reads of the same preferences file in this process.
                    editor.apply();
                    UserSession.save(client, context);
                }
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<List<Client>>> getType() {
                return new TypeReference<Response<List<Client>>>() {
                };
            }
        });
    }

    /**
     * Sends the stored "path" as key together with the user and password. When the response is
     * successful, it stores the credentials, token, user data and permission flags, then applies
     * default settings. When the response fails, nothing is written and the listener still
     * receives the response.
     */
    public void doLogin(final String user, final String pass, final Context context, final RequestDoneListener<Response<Client>> requestDoneListener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Rastreamento", android.content.Context.MODE_PRIVATE);
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("key", sharedPreferences.getString("path", null));
        requestParams.put("user", user);
        requestParams.put("pass", pass);

        httpService.post(R.string.url_login, requestParams, context, new HttpService.ResponseListener<Response<Client>>() {
            @Override
            public void onResponse(Response<Client> response) {
                if (response.isSuccess()) {
                    Client client = response.getData();
                    // The application context opens the same "Rastreamento" file as the caller's
                    // context, so these values land beside those written by loadClient.
                    SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE).edit();
                    // The user name is saved trimmed and the password as typed; retryLogin later
                    // resends exactly these stored values.
                    editor.putString("user", user.trim());
                    editor.putString("pass", pass);
                    editor.putString("token", response.getToken());
                    editor.putString("variables", Functions.getJson(client.getVariables()));
                    // A missing id is stored as an empty string, and loadVariables and
                    // updateVariables send that value as "userId".
                    editor.putString("userId", client.getId() != null ? client.getId().toString() : "");
                    editor.putString("shouldChangePassword", Integer.toString(client.getShouldChangePassword()));
                    editor.putString("menuUsuarios", Integer.toString(client.getMenuUsuarios()));
                    // "1" marks a user with an empty email, "0" one that has an address.
                    editor.putString("askForEmail", client.getEmail().isEmpty() ? "1" : "0");
                    editor.putString("email", client.getEmail());
                    editor.putString("requireAcceptTerms", client.getRequireTermsAccept());
                    editor.putString("cliLogo", client.getCliLogo());

                    if (client.getVariables() != null) {
                        // The label choice goes to the default preferences file through its own
                        // editor, not to "Rastreamento".
                        updateShowLicensePlateSettings(client.getVariables().getShowLicensePlateOrLabel(), context);
                    }

                    // All four flags are reset to "0" before the loop, so a permission dropped
                    // since the last login does not stay "1". For permissions [command, reports],
                    // the result is cmd "1", reports "1", appLimited "0", appAf "0".
                    editor.putString("cmd", "0");
                    editor.putString("reports", "0");
                    editor.putString("appLimited", "0");
                    editor.putString("appAf", "0");

                    if (client.getPermissions() != null) {
                        for (Permission permission : client.getPermissions()) {
                            // Permission names other than these four fall through the switch and
                            // change nothing.
                            switch (permission.getName()) {
                                case "appAf":
                                    editor.putString("appAf", "1");
                                    break;
                                case "command":
                                    editor.putString("cmd", "1");
                                    break;
                                case "reports":
                                    editor.putString("reports", "1");
                                    break;
                                case "appLimited":
                                    editor.putString("appLimited", "1");
                                    break;
                            }
                        }
                    }
                    editor.apply();

                    // With readAgain false, the XML defaults are applied only on the first call,
                    // so settings the user already changed are kept.
                    PreferenceManager.setDefaultValues(context, R.xml.preferences_fragment_config, false);
                }
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Client>> getType() {
                return new TypeReference<Response<Client>>() {
                };
            }
        });
    }

    /**
     * Repeats the login with the stored user and password, which exist only between a successful
     * doLogin and the next logout. A null listener is allowed here, and the response is then
     * dropped.
     */
    void retryLogin(final Context context, final RequestDoneListener<Response<Client>> requestDoneListener) {
        doLogin(Functions.getPreferences("user", context), Functions.getPreferences("pass", context), context, response -> {
            if (requestDoneListener != null) {
                requestDoneListener.done(response);
            }
        });
    }

    public void doLogout(final Context context) {
        doLogout(context, false);
    }

    /**
     * The Firebase id is removed only when a token is stored. Preference clearing is scheduled
     * about 1.5 s later, while the event and vehicle tables are emptied immediately, so the
     * database is cleared before the session entries. When isSessionExpired is true, the delayed
     * step also opens LoginActivity.
     */
    void doLogout(final Context context, boolean isSessionExpired) {
        if (!TextUtils.isEmpty(Functions.getPreferences("token", context))) {
            FirebaseTokenService.getInstance().deleteFirebaseId(context, null);
        }
        clearAllUserDataAsync(context, isSessionExpired);

        SQLiteHandler sqLiteHandler = new SQLiteHandler(context);
        sqLiteHandler.deleteAllEvents();
        sqLiteHandler.deleteAllVehicles();
    }

    /**
     * Posts the stored userId. When data comes back, it stores the system and user variables the
     * rest of the class reads. The listener is called even when data is null.
     */
    public void loadVariables(final Context context, final RequestDoneListener<Response<SystemVariables>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("userId", Functions.getPreferences("userId", context));
        httpService.post(R.string.url_load_variables, requestParams, context, new HttpService.ResponseListener<Response<SystemVariables>>() {
            @Override
            public void onResponse(Response<SystemVariables> response) {
                SystemVariables data = response.getData();
                if (data != null) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("Rastreamento", android.content.Context.MODE_PRIVATE).edit();
                    editor.putString("clientInfo", data.getSystemVariable("webclient_info"));
                    editor.putString("msgNotification", data.getUserVariableString("msgNotification"));
                    editor.putString("msgNotificationActive", data.getUserVariableString("msgNotificationActive"));
                    // "userVariables" and "variables" both receive the JSON of data.getUser().
                    // This replaces what doLogin put in "variables" from client.getVariables().
                    editor.putString("userVariables", Functions.getJson(data.getUser()));
                    editor.putString("initialMapPosition", data.getUserVariableString("initialMapPosition"));
                    editor.putString("clientContract", data.getSystemVariable("contrato_aceitacao"));
                    editor.putString("variables", Functions.getJson(data.getUser()));
                    updateShowLicensePlateSettings(data.getUserVariableString("showLicensePlateOrLabel"), context);
                    editor.apply();
                }
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<SystemVariables>> getType() {
                return new TypeReference<Response<SystemVariables>>() {
                };
            }
        });
    }

    /**
     * Posts the user name and email as given and hands the response straight to the listener
     * without storing anything.
     */
    public void forgotPassword(String username, String email, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("username", username);
        requestParams.put("email", email);
        httpService.post(R.string.url_reset_password, requestParams, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public void onResponse(Response<Object> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }
        });
    }

    public void changePassword(String oldPassword, String newPassword, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> params = new HashMap<>();
        // Both passwords are trimmed before sending, so surrounding spaces in either field are
        // dropped.
        params.put("newPass", newPassword.trim());
        params.put("currentPass", oldPassword.trim());
        httpService.post(R.string.url_update_password, params, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public void onResponse(Response<Object> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }
        });
    }

    /**
     * Reads the "userVariables" JSON stored by loadVariables, sets the new label choice and sends
     * the same map both inside "user" and at the top level. When nothing is stored, variables
     * stays null and null is sent in both places. Local preferences are not changed here.
     */
    public void updateVariables(String showLicensePlateOrLabel, final Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        HttpService httpService = HttpService.getInstance();
        Map<String, Object> requestParams = new HashMap<>();
        Map<String, Object> user = new HashMap<>();
        Map<String, Object> variables = Functions.jsonToObject(Functions.getPreferences("userVariables", context), HashMap.class);
        if (variables != null) {
            variables.put("showLicensePlateOrLabel", showLicensePlateOrLabel);
            // Putting back each key's own value leaves existing entries as they are, but a key
            // that was absent now maps to null. If "hourmeter" was missing, the map then holds
            // hourmeter with a null value.
            variables.put("color", variables.get("color"));
            variables.put("hourmeter", variables.get("hourmeter"));
            variables.put("report", variables.get("report"));
            variables.put("internalBattery", variables.get("internalBattery"));
            variables.put("direction", variables.get("direction"));
        }
        user.put("id", Functions.getPreferences("userId", context));
        user.put("variables", variables);
        requestParams.put("user", user);
        requestParams.put("variables", variables);
        httpService.post(R.string.url_update_settings, requestParams, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public void onResponse(Response<Object> response) {
                // The listener is optional here, unlike in the other request methods.
                if (requestDoneListener != null) {
                    requestDoneListener.done(response);
                }
            }

            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }
        });
    }

    /**
     * Shows the message stored by loadVariables in a dialog, but only when "msgNotificationActive"
     * is "1" and the message is not empty. The context must be an Activity for the cast. If the
     * cast or showing the dialog throws, the user gets a toast instead and the error is logged.
     */
    public void showAdministrativeMessages(Context context) {
        String clientMessage = Functions.getPreferences("msgNotification", context);
        String showMessage = Functions.getPreferences("msgNotificationActive", context);
        if (context != null && showMessage.equals("1") && !clientMessage.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("title", context.getString(R.string.administrative_message));
            args.putString("message", clientMessage);
            try {
                FragmentManager fm = ((Activity) context).getFragmentManager();
                MessageBoxDialogFragment dialogFragment = new MessageBoxDialogFragment();
                dialogFragment.setArguments(args);
                dialogFragment.show(fm, "fragment_edit_name");
            } catch (Exception e) {
                Toast.makeText(context, R.string.administrative_message_failed, Toast.LENGTH_LONG).show();
                Log.e("AccessService", e.getMessage(), e);
            }
        }
    }

    /**
     * Removes only session entries. Client entries written by loadClient, such as name, colors and
     * path, stay, so doLogin can still read "path" after logout. The permission flags also stay
     * until the next doLogin resets them.
     */
    private void clearAllUserDataAsync(final Context context, final boolean redirectToLogin) {
        Runnable runnable = () -> {
            SharedPreferences.Editor editor = context.getSharedPreferences("Rastreamento", Context.MODE_PRIVATE).edit();
            editor.remove("user");
            editor.remove("pass");
            editor.remove("token");
            editor.remove("variables");
            editor.remove("userId");
            editor.remove("debugMode");
            editor.remove("env");
            editor.remove("shouldChangePassword");
            editor.remove("askForEmail");
            editor.remove("clientInfo");
            editor.remove("msgNotification");
            editor.remove("msgNotificationActive");
            editor.remove("batterySuffix");
            editor.apply();

            // The redirect casts the context to Activity to finish it, so a session-expired logout
            // needs an Activity context.
            if (redirectToLogin) {
                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
                ((Activity) context).finish();
            }
        };

        final int MILLISECONDS_TO_DELAY = 1500;
        // The runnable runs on the main thread once the delay has passed, whichever thread called
        // doLogout.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, MILLISECONDS_TO_DELAY);
    }

    private void updateShowLicensePlateSettings(String showLicensePlateOrLabel, Context context) {
        // A null choice leaves the current "labelType" setting as it is.
        if (showLicensePlateOrLabel != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("labelType", showLicensePlateOrLabel);
            editor.apply();
        }
    }

    /**
     * Posts the new address and passes the response on without changing the stored "email" or
     * "askForEmail" entries.
     */
    public void updateEmail(String email, Context context, final RequestDoneListener<Response<EmailRegistryResponse>> requestDoneListener) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("newEmail", email);
        HttpService.getInstance().post(R.string.url_update_user_email, requestParams, context, new HttpService.ResponseListener<Response<EmailRegistryResponse>>() {
            @Override
            public void onResponse(Response<EmailRegistryResponse> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<EmailRegistryResponse>> getType() {
                return new TypeReference<Response<EmailRegistryResponse>>() {
                };
            }
        });
    }

    public void acceptLGPDTerms(Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        // This request sends no parameters, so null is passed instead of a map.
        HttpService.getInstance().post(R.string.url_accept_lgpd_terms, null, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public void onResponse(Response<Object> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }
        });
    }

    /**
     * Sends an empty parameter map and passes the map-typed response straight to the listener.
     */
    public void checkEmail(Context context, final RequestDoneListener<Response<Map<String, Object>>> requestDoneListener) {
        Map<String, Object> requestParams = new HashMap<>();
        HttpService.getInstance().post(R.string.url_check_user_has_email, requestParams, context, new HttpService.ResponseListener<Response<Map<String, Object>>>() {
            @Override
            public void onResponse(Response<Map<String, Object>> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Map<String, Object>>> getType() {
                return new TypeReference<Response<Map<String, Object>>>() {
                };
            }
        });
    }

    /**
     * Splits the URL into query and path and has the server sign them. The listener gets the
     * original URL followed by "&signature=" and the returned value. For path /streetview and
     * query size=600x300, it sends q "size=600x300" and path "/streetview". A malformed URL throws
     * before any request is made.
     */
    public void getUrlSignForStreetView(Context context, String requestUrl, final RequestDoneListener<String> requestDoneListener) throws MalformedURLException {
        Map<String, Object> requestParams = new HashMap<>();
        URL url = new URL(requestUrl);
        requestParams.put("q", url.getQuery());
        requestParams.put("path", url.getPath());

        HttpService.getInstance().post(R.string.url_streetview_signature, requestParams, context, new HttpService.ResponseListener<Response<Map<String, Object>>>() {
            @Override
            public void onResponse(Response<Map<String, Object>> response) {
                // The signature is joined with "&", so the result is well formed when the URL
                // already carries a query.
                requestDoneListener.done(requestUrl + "&signature=" + response.getData().get("signature"));
            }

            @Override
            public TypeReference<Response<Map<String, Object>>> getType() {
                return new TypeReference<Response<Map<String, Object>>>() {
                };
            }
        });
    }
}
