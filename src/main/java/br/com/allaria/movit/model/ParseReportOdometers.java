/*
 * Turns a JSON text into a list of ContentValues, one per element of its "odometers" array, each
 * holding five string fields under the same keys as in the JSON. The constructor only stores the
 * text, and ParsingJSON does the parsing. ParsingJSON appends to a list owned by the instance, so
 * each call on the same object adds the entries again.
 */
package br.com.allaria.movit.model;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Classe com métodos para converter Json que veio
 * do servidor em lista de odometers.
 */
@Deprecated
public class ParseReportOdometers {
	//RECEIVED JSON ODOMETERS
	private final String response;
	private final int status;
	//Positions
	JSONArray odometers = null;
	private static final String TAG_POSITION = "odometers";

	//ODOMETER
	private static final String TAG_PARCIAL_ODOMETER = "parcialOdometer";
	private static final String TAG_START_DATE = "startPeriod";
	private static final String TAG_END_DATE = "endPeriod";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_START_ADDRESS= "startAddress";

	//CONTENTVALUES ODOMETERS LIST
	private final ArrayList<ContentValues> odometersList;

	//CONSTRUCTOR CLASS
	public ParseReportOdometers(String json) {
		status = 0;
		response = json;
		odometersList = new ArrayList<>();
	}

	/**
	 * @return ArrayList
	 */
	public ArrayList<ContentValues> ParsingJSON() {
		// Any JSONException ends the loop early, whether from bad text, a missing array or a
		// missing field. The stack trace is printed, and the entries added before the error are
		// still returned.
		try {
			JSONObject jObj = new JSONObject(response);
			// Getting Array of odometers
			JSONArray odometerArray = jObj.getJSONArray(TAG_POSITION);
			// looping through all odometers
			for (int i = 0; i < odometerArray.length(); i++) {
				JSONObject c = odometerArray.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put(TAG_PARCIAL_ODOMETER, c.getString(TAG_PARCIAL_ODOMETER));
				values.put(TAG_START_DATE, c.getString(TAG_START_DATE));
				values.put(TAG_END_DATE, c.getString(TAG_END_DATE));
				values.put(TAG_ADDRESS, c.getString(TAG_ADDRESS));
				values.put(TAG_START_ADDRESS, c.getString(TAG_START_ADDRESS));

				odometersList.add(values);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return odometersList;
	}
}
