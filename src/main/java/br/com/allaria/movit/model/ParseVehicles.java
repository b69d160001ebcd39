/*
 * Turns a JSON text into a list of ContentValues, one per element of its "vehicleList" array,
 * copying 22 fields per vehicle as strings under their JSON names. Once the list is built, three
 * top-level flags are copied into the app's "Rastreamento" shared preferences. A call to
 * ParsingJSON therefore both returns data and changes stored state. The list belongs to the
 * instance, and each call appends to it.
 */
package br.com.allaria.movit.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Classe com métodos para converter Json que veio
 * do servidor em lista de veiculos do usuário
 */
@Deprecated
public class ParseVehicles {
	//RECEIVED JSON LOGIN
	private final String response;
	/**
	 * Used only to reach the shared preferences written at the end of ParsingJSON.
	 */
	private final Context context;
	//VEHICLE LIST
	private static final String TAG_VEHICLE = "vehicleList";
	//CODVEIC
	private static final String TAG_CODVEIC = "codveic";
	//PLATE
	private static final String TAG_PLATE = "placa";
	//DATE
	private static final String TAG_DATA = "data";
	//IGNICAO
	private static final String TAG_IGN = "ignicao";
	//ODOMETER
	private static final String TAG_ODOMETER = "odometro";
	//HORIMETRO
	private static final String TAG_HMETER = "horimetro";
	//SPEED
	private static final String TAG_SPEED = "velocidade";
	//OUTPUT 1
	private static final String TAG_OUTPUT1 = "s1";
	//OUTPUT 2
	private static final String TAG_OUTPUT2 = "s2";
	//VOLTAGE
	private static final String TAG_VOLT = "tensao";
	//LATITUDE
	private static final String TAG_LAT = "latitude";
	//LONGITUDE
	private static final String TAG_LONG = "longitude";
	//ADRRESS
	private static final String TAG_ADDRESS = "endereco";
	//TYPEVEHI
	private static final String TAG_TYPE = "tipoveic";
	//DIRECTION
	private static final String TAG_DIRECTION = "curso";
	//VEHI_ROTULO
	private static final String TAG_ROT = "veic_rotulo";
	//ID_DISP
	private static final String TAG_ID_DISP = "ID_disp";
	//AF_STATUS
	private static final String TAG_AF_STATUS = "af_status";
	//TEMP1
	private static final String TAG_TEMP1 = "temp1";
	//TEMP2
	private static final String TAG_TEMP2 = "temp2";
	//TEMP3
	private static final String TAG_TEMP3 = "temp3";
	//MANUFACTURER
	private static final String TAG_MANUFAC = "fabricante";
	//CONTENTVALUES VEHICLE
	private final ArrayList<ContentValues> vehiclesList;

	//Construtor
	public ParseVehicles(String jsonData, Context cxt) {
		response = jsonData;
		context = cxt;
		vehiclesList = new ArrayList<>();
	}

	/**
	 * Método que converte Json em lista de veículos do usuário
	 * @return ArrayList
	 */
	public ArrayList<ContentValues> ParsingJSON() {
		try {
			JSONObject jObj = new JSONObject(response);
			JSONArray vehicles = jObj.getJSONArray(TAG_VEHICLE);
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject c = vehicles.getJSONObject(i);
				ContentValues values = new ContentValues();
				// getString throws when a key is missing, which skips the rest of this vehicle,
				// every later vehicle and the preference writes below; vehicles already added stay
				// in the list.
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
				values.put(TAG_ROT, c.getString(TAG_ROT));
				values.put(TAG_ID_DISP, c.getString(TAG_ID_DISP));
				values.put(TAG_AF_STATUS, c.getString(TAG_AF_STATUS));
				values.put(TAG_TEMP1, c.getString(TAG_TEMP1));
				values.put(TAG_TEMP2, c.getString(TAG_TEMP2));
				values.put(TAG_TEMP3, c.getString(TAG_TEMP3));
				values.put(TAG_MANUFAC, c.getString(TAG_MANUFAC));
				vehiclesList.add(values);
			}

			// Reached only when every vehicle parsed; the application context is used so the
			// preferences come from the app-wide file whatever context was passed in.
			SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE).edit();
			// If any of these three keys is absent, the exception fires before apply, so none of
			// the three preferences is saved even though the full vehicle list is still returned.
			String cmd = jObj.getString("command");
			String appLimited = jObj.getString("limitedApp");
			String appAF = jObj.getString("appAF");

			// The stored keys differ from the JSON names, for example "command" is saved as "cmd"
			// and "appAF" as "appAf", so readers must use these keys.
			edit.putString("cmd", cmd);
			edit.putString("appLimited", appLimited);
			edit.putString("appAf", appAF);

			// apply updates the in-memory preferences at once and writes them to disk in the
			// background.
			edit.apply();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vehiclesList;
	}
}
