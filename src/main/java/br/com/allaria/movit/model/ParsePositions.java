/*
 * Turns a JSON response string into ContentValues rows built from the elements of its "positions"
 * array, copying sixteen fields per position under the JSON's own key names. Values are read with
 * getString, so numbers such as speed or coordinates arrive as text. The constructor only stores
 * the text; ParsingJSON does the work and returns the list it fills.
 */
package br.com.allaria.movit.model;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ParsePositions {

    // JSON Node names
    private static final String TAG_CODVEIC = "codveic";
    private static final String TAG_ID_DISP = "id_disp";
    private static final String TAG_PLATE = "placa";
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
    private static final String TAG_TYPE = "tipoveic";
    /**
     * Kept under the key "curso", the same key that Device binds to course.
     */
    private static final String TAG_DIRECTION = "curso";
    private static final String TAG_POSITION = "posicao";

    private final String response;
    private final int status;
    private final ArrayList<ContentValues> positionsList;
    JSONArray positions = null;

    public ParsePositions(String response) {
        this.status = 0;
        this.response = response;
        this.positionsList = new ArrayList<>();
    }

    /**
     * A JSONException is printed and swallowed, whether it comes from malformed text, a missing
     * "positions" array or a position lacking one of the sixteen keys. Rows already added are
     * returned, so a failure at index 3 yields the first three positions. Repeated calls append
     * again to the same field list.
     */
    public ArrayList<ContentValues> ParsingJSON() {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray positionsArray = jObj.getJSONArray("positions");

            for (int i = 0; i < positionsArray.length(); i++) {
                JSONObject c = positionsArray.getJSONObject(i);

                ContentValues values = new ContentValues();

                values.put(TAG_CODVEIC, c.getString(TAG_CODVEIC));
                values.put(TAG_PLATE, c.getString(TAG_PLATE));
                values.put(TAG_DATA, c.getString(TAG_DATA));
                values.put(TAG_IGN, c.getString(TAG_IGN));
                values.put(TAG_ODOMETER, c.getString(TAG_ODOMETER));
                values.put(TAG_HMETER, c.getString(TAG_HMETER));
                values.put(TAG_SPEED, c.getString(TAG_SPEED));
                values.put(TAG_OUTPUT1, c.getString(TAG_OUTPUT1));
                values.put(TAG_OUTPUT2, c.getString(TAG_OUTPUT2));
                values.put(TAG_VOLT, c.getString(TAG_VOLT));
                values.put(TAG_LAT, c.getString(TAG_LAT));
                values.put(TAG_LONG, c.getString(TAG_LONG));
                values.put(TAG_ADDRESS, c.getString(TAG_ADDRESS));
                values.put(TAG_TYPE, c.getString(TAG_TYPE));
                values.put(TAG_DIRECTION, c.getString(TAG_DIRECTION));
                // id_disp is read last, yet a position missing it is still dropped whole, because
                // the row is added only after every key has been read.
                values.put(TAG_ID_DISP, c.getString(TAG_ID_DISP));

                positionsList.add(values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return positionsList;

    }

}
