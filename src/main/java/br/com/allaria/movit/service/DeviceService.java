/*
 * Wraps the app's device-related server calls in one shared instance. Each public method builds a
 * parameter map, posts it through HttpService to an endpoint named by a string resource, and hands
 * the parsed reply to a RequestDoneListener. Device list replies are copied into the local SQLite
 * vehicle table, either on the calling thread or on a background task. Anti-theft lookups and
 * changes also write the resulting status into the local vehicle row whose licence plate matches
 * the device. The address and anti-theft lookups both reuse the same "other information" request.
 */
package br.com.allaria.movit.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.allaria.movit.R;
import br.com.allaria.movit.handler.SQLiteHandler;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.DeviceResponse;
import br.com.allaria.movit.model.PageableResponse;
import br.com.allaria.movit.model.Response;
import br.com.allaria.movit.utils.Functions;

import com.fasterxml.jackson.core.type.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceService {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final DeviceService instance = new DeviceService();

    private DeviceService() {}

    public static DeviceService getInstance() {
        return instance;
    }

    /**
     * Requests without a page or search filter and persists synchronously, by delegating with null
     * page, null search and lazy set to false.
     */
    public void loadDevices(Context context, RequestDoneListener<Response<List<Device>>> requestDoneListener) {
        loadDevices(context, null, null, requestDoneListener);
    }

    public void loadDevices(Context context, Integer page,
                            String nameOrPlate, RequestDoneListener<Response<List<Device>>> requestDoneListener) {
        loadDevices(context, page, nameOrPlate, false, requestDoneListener);
    }

    /**
     * Sends userId from stored preferences and a fixed page size of 100. A null page leaves the
     * "page" key out, and a null or empty search string leaves "search" out, so "" behaves like
     * null.
     */
    public void loadDevices(Context context, Integer page, String nameOrPlate,
                            boolean lazy, RequestDoneListener<Response<List<Device>>> requestDoneListener) {

        HttpService httpService = HttpService.getInstance();

        Map<String, Object> params = new HashMap<>();
        params.put("userId", Functions.getPreferences("userId", context));
        params.put("perPage", 100);
        if (page != null) {
            params.put("page", page);
        }

        if (nameOrPlate != null && !nameOrPlate.isEmpty()) {
            params.put("search", nameOrPlate);
        }

        // The listener unwraps the DeviceResponse into its inner PageableResponse and copies the
        // outer success flag and message onto it, so the caller receives a single object.
        httpService.post(R.string.url_devices, params, context,
                new HttpService.ResponseListener<DeviceResponse<Device>>() {
                    @Override
                    public void onResponse(@NonNull DeviceResponse<Device> response) {

                        PageableResponse<List<Device>> returnResponse = response.getData();

                        // A reply without a data block still yields a non-null response carrying
                        // only the success flag and message, so listeners need no null check on
                        // the response itself.
                        if (returnResponse == null) {
                            returnResponse = new PageableResponse<>();
                        }
                        returnResponse.setSuccess(response.isSuccess());
                        returnResponse.setMsg(response.getMsg());

                        // Only successful replies with a device list touch the local vehicle table;
                        // the others are passed on unchanged.
                        if (response.isSuccess() && returnResponse.getData() != null) {
                            // Atualiza base local
                            List<Device> devices = returnResponse.getData();

                            // With lazy set, the database write runs on AsyncTask's background
                            // executor and done is called without waiting for it, so a read right
                            // after done may not yet see the new rows. Otherwise the write
                            // finishes before done is called.
                            if (lazy) {
                                AsyncTask.execute(() -> persistDevices(context, devices));
                            } else {
                                persistDevices(context, devices);
                            }
                        }
                        // The listener is optional here, unlike in the other request methods of
                        // this class.
                        if (requestDoneListener != null) {
                            requestDoneListener.done(returnResponse);
                        }
                    }

                    @Override
                    public TypeReference<DeviceResponse<Device>> getType() {
                        return new TypeReference<DeviceResponse<Device>>() {};
                    }
                });
    }

    /**
     * Converts each device to ContentValues through Functions and hands the whole batch to
     * SQLiteHandler.addVehicle in one call. An empty list passes an empty batch.
     */
    private void persistDevices(Context context, List<Device> data) {
        SQLiteHandler handler = new SQLiteHandler(context);
        List<ContentValues> contentValues = new ArrayList<>();
        for (Device device : data) {
            contentValues.add(Functions.getContentValues(device));
        }
        handler.addVehicle(contentValues);
    }

    /**
     * Wraps the device fields in a nested "device" map, with the key "manufacture" and a fixed nsu
     * of 1. The listener is called for every reply without a null check, so callers must pass one.
     */
    public void loadOtherInformation(Device device, Context context, RequestDoneListener<Response<LinkedHashMap<String, Object>>> requestDoneListener) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("deviceId", device.getDeviceId());
        param.put("manufacture", device.getManufacturer());
        param.put("latitude", device.getLatitude());
        param.put("longitude", device.getLongitude());
        param.put("licensePlate", device.getLicensePlate());
        param.put("nsu", 1);
        params.put("device", param);

        HttpService httpService = HttpService.getInstance();
        httpService.post(R.string.url_load_other_information, params, context, new HttpService.ResponseListener<Response<LinkedHashMap<String, Object>>>() {
            @Override
            public void onResponse(@NonNull Response<LinkedHashMap<String, Object>> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<LinkedHashMap<String, Object>>> getType() {
                return new TypeReference<Response<LinkedHashMap<String, Object>>>() {};
            }
        });
    }

    /**
     * Builds the WHERE clause that picks the vehicle row by plate. sqlEscapeString wraps the value
     * in quotes and doubles any embedded single quote, so a plate O'1 becomes 'O''1'.
     */
    private String licensePlateSelection(Device device) {
        return "licensePlate = " + DatabaseUtils.sqlEscapeString(String.valueOf(device.getLicensePlate()));
    }

    /**
     * Formats the current local time with the default locale as yyyy-MM-dd HH:mm:ss.
     */
    private String getCurrentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Posts a defect record with fixed status "A", trigger "ALT" and whoSee 2. The device model
     * goes in as fwVersion, and the current local time fills both date fields.
     */
    public void sendDefect(String triggerId, Device device, Context context, RequestDoneListener<Response<LinkedHashMap<String, Object>>> requestDoneListener) {

        Map<String, Object> params = new HashMap<>();
        params.put("status", "A");
        params.put("trigger", "ALT");
        params.put("triggerId", triggerId);
        params.put("deviceId", device.getDeviceId());
        params.put("fwVersion", device.getModel());
        params.put("fwGpsDate", getCurrentDateTime());
        params.put("fwGpsDateBr", getCurrentDateTime());
        params.put("latitude", device.getLatitude());
        params.put("longitude", device.getLongitude());
        params.put("whoSee", 2);
        params.put("manufacturer", device.getManufacturer());

        HttpService httpService = HttpService.getInstance();
        httpService.post(R.string.url_create_defect, params, context, new HttpService.ResponseListener<Response>() {
            @Override
            public void onResponse(@NonNull Response response) {
                Object objectData = response.getData();
                LinkedHashMap<String, Object> data = null;
                Integer defectId = null;
                if (objectData instanceof LinkedHashMap) {
                    data = (LinkedHashMap<String, Object>) objectData;
                } else if (objectData instanceof Integer) {
                    defectId = (Integer) objectData;
                }

                // The raw response reaches the listener whether its data is a map, an integer or
                // anything else. The listener must be non-null.
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response> getType() {
                return new TypeReference<Response>() {};
            }
        });
    }

    /**
     * Runs the same request as loadOtherInformation; the caller reads the address from the
     * returned map.
     */
    public void loadAddress(Device device, Context context, RequestDoneListener<Response<LinkedHashMap<String, Object>>> requestDoneListener) {
        loadOtherInformation(device, context, requestDoneListener);
    }

    /**
     * Reduces the reply to "1" or "0" instead of passing a response on. It falls back to "0" when
     * the request fails, the data is empty, the key is missing or the value is null. Any value
     * whose text is not "false" counts as on: Boolean false gives "0", while true, "true" or 1 all
     * give "1".
     */
    public void loadAntiTheftStatus(Device device, Context context, RequestDoneListener<String> requestDoneListener) {
        loadOtherInformation(device, context, stringResponse -> {
            String antiTheftStatus = "0";
            if (stringResponse.isSuccess() && stringResponse.getData() != null && !stringResponse.getData().isEmpty()) {
                Map<String, Object> data = stringResponse.getData();
                if (data != null && data.containsKey("antiTheftStatus")) {
                    Object status = data.get("antiTheftStatus");
                    if (status != null) {
                        antiTheftStatus = status.toString().equals("false") ? "0" : "1";

                        // Atualiza o status do antifurto no banco
                        try {
                            // A database failure is only logged, so the listener still receives
                            // the status read from the server.
                            SQLiteHandler sqLiteHandler = new SQLiteHandler(context);
                            sqLiteHandler.updateVehicle("antiTheftStatus", antiTheftStatus, licensePlateSelection(device));
                        } catch (Exception e) {
                            Log.e("loadOtherInformation", e.getMessage(), e);
                        }
                    }
                }
            }
            requestDoneListener.done(antiTheftStatus);
        });
    }

    /**
     * Posts the whole Device object under "device". On success it stores the requested status
     * string in the local row as given, not a value taken from the reply. The listener receives
     * the reply in every case and must be non-null.
     */
    public void changeAntiTheftStatus(String status, Device device, Context context, RequestDoneListener<Response<String>> requestDoneListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", status);
        params.put("device", device);

        HttpService httpService = HttpService.getInstance();
        httpService.post(R.string.url_anti_theft, params, context, new HttpService.ResponseListener<Response<String>>() {
            @Override
            public void onResponse(@NonNull Response<String> response) {
                if (response.isSuccess()) {
                    // Atualiza o status do antifurto no banco
                    SQLiteHandler sqLiteHandler = new SQLiteHandler(context);
                    sqLiteHandler.updateVehicle("antiTheftStatus", status, licensePlateSelection(device));
                }
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<String>> getType() {
                return new TypeReference<Response<String>>() {};
            }
        });
    }
}
