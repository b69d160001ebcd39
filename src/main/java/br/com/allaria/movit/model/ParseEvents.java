/*
 * Turns a JSON response string into ContentValues rows built from the elements of its "events"
 * array. Each row holds eight fields under the same keys the JSON uses. The constructor only
 * stores the text; all parsing happens in ParsingJSON.
 */
package br.com.allaria.movit.model;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ParseEvents {

    // JSON Node names
    private static final String TAG_IDEVENT = "idevento";
    private static final String TAG_PLATE = "placa";
    private static final String TAG_DATA = "data";
    private static final String TAG_ADDRESS = "endereco";
    private static final String TAG_IDDISP = "iddisp";
    private static final String TAG_ACION = "acionamento";
    private static final String TAG_COMPLEMENT = "complemento";
    private static final String TAG_DESC_ACION = "descacionamento";

    private final String response;
    private final int status;
    private final ArrayList<ContentValues> eventsList;
    JSONArray events = null;

    /**
     * Only stores the text, so invalid JSON is not detected until ParsingJSON runs.
     */
    public ParseEvents(String response) {
        this.status = 0;
        this.response = response;
        this.eventsList = new ArrayList<>();
    }

    /**
     * Any JSONException is printed and swallowed, whether it comes from malformed text, a missing
     * "events" array or an element lacking one of the eight keys. The rows added before the
     * failure are returned, so with five events where the third lacks "placa", two rows come back.
     * The list is a field, so a second call appends another copy of every row.
     */
    public ArrayList<ContentValues> ParsingJSON() {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray eventsArray = jObj.getJSONArray("events");

            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject c = eventsArray.getJSONObject(i);

                ContentValues values = new ContentValues();

                values.put(TAG_IDEVENT, c.getString(TAG_IDEVENT));
                values.put(TAG_PLATE, c.getString(TAG_PLATE));
                values.put(TAG_DATA, c.getString(TAG_DATA));
                values.put(TAG_ADDRESS, c.getString(TAG_ADDRESS));
                values.put(TAG_IDDISP, c.getString(TAG_IDDISP));
                values.put(TAG_ACION, c.getString(TAG_ACION));
                values.put(TAG_COMPLEMENT, c.getString(TAG_COMPLEMENT));
                values.put(TAG_DESC_ACION, c.getString(TAG_DESC_ACION));

                eventsList.add(values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventsList;
    }
}
