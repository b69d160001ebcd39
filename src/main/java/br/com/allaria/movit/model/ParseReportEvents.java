/*
 * Turns a JSON response string into ContentValues rows built from the elements of its "events"
 * array. Each row copies thirteen fields under the JSON's own key names, all read as text. The
 * constructor only stores the text; ParsingJSON does the parsing.
 */
package br.com.allaria.movit.model;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ParseReportEvents {

    // JSON Node names
    private static final String TAG_IDEVENTO = "id_evento";
    private static final String TAG_DATA = "data";
    private static final String TAG_IGN = "ignicao";
    private static final String TAG_ODOMETER = "odometro";
    private static final String TAG_HMETER = "horimetro";
    private static final String TAG_SPEED = "velocidade";
    private static final String TAG_OUTPUT1 = "s1";
    private static final String TAG_OUTPUT2 = "s2";
    private static final String TAG_VOLT = "tensao";
    private static final String TAG_LAT = "latitude";
    private static final String TAG_LONG = "longitude";
    private static final String TAG_ADDRESS = "endereco";
    private static final String TAG_DESCR = "descacionamento";
    private static final String TAG_COMPLEMENT = "complemento";
    private static final String TAG_POSITION = "evento";

    private final String response;
    private final int status;
    private final ArrayList<ContentValues> eventsList;
    JSONArray events = null;

    public ParseReportEvents(String response) {
        this.status = 0;
        this.response = response;
        this.eventsList = new ArrayList<>();
    }

    /**
     * Errors from malformed text, a missing "events" array or an element lacking any of the
     * thirteen keys are printed and swallowed. The rows parsed before the failure are returned,
     * and an empty array gives an empty list. The list lives in a field, so each further call
     * appends the rows again.
     */
    public ArrayList<ContentValues> ParsingJSON() {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray eventsArray = jObj.getJSONArray("events");

            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject c = eventsArray.getJSONObject(i);

                ContentValues values = new ContentValues();

                // The key here is "id_evento", with an underscore, unlike the "idevento" read by
                // ParseEvents. Input for one of these parsers therefore fails in the other.
                values.put(TAG_IDEVENTO, c.getString(TAG_IDEVENTO));
                values.put(TAG_DATA, c.getString(TAG_DATA));
                values.put(TAG_IGN, c.getString(TAG_IGN));
                values.put(TAG_ODOMETER, c.getString(TAG_ODOMETER));
                values.put(TAG_HMETER, c.getString(TAG_HMETER));
                values.put(TAG_SPEED, c.getString(TAG_SPEED));
                values.put(TAG_OUTPUT1, c.getString(TAG_OUTPUT1));
                values.put(TAG_OUTPUT2, c.getString(TAG_OUTPUT2));
                values.put(TAG_LAT, c.getString(TAG_LAT));
                values.put(TAG_LONG, c.getString(TAG_LONG));
                values.put(TAG_ADDRESS, c.getString(TAG_ADDRESS));
                values.put(TAG_DESCR, c.getString(TAG_DESCR));
                values.put(TAG_COMPLEMENT, c.getString(TAG_COMPLEMENT));

                eventsList.add(values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventsList;

    }
}
