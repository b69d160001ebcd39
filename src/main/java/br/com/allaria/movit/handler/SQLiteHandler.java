/*
 * Keeps local copies of vehicles, events and emergencies in a SQLite database whose columns come
 * from reflection over the fields of Device and Events. onCreate builds all three tables from
 * those field maps, and a move to a higher version rebuilds them. Every write replaces a whole
 * table: it deletes all rows and then inserts the given ContentValues. Reads return each row as a
 * ContentValues, and getDeviceByLicensePlate maps the first matching vehicle row back to a Device.
 * Each method except getVersion opens and closes its own database handle.
 */
package br.com.allaria.movit.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.Events;
import br.com.allaria.movit.utils.Functions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables are built by reflection from the fields of Device and Events (events and
 * emergencies alike), so adding or renaming a field changes the schema.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RASTREAMENTO";
    /**
     * Raising this number is what makes onUpgrade run on devices that already hold the database.
     */
    private static final int DATABASE_VERSION = 16;
    private static final String TABLE_VEHICLE = "veiculos";
    private static final String TABLE_EVENT = "eventos";
    private static final String TABLE_EMERGENCY = "emergencias";
    private static final String TAG = SQLiteHandler.class.getSimpleName();

    /**
     * Built when the helper is constructed, before onCreate can run; the events and emergency
     * tables share the Events column map.
     */
    private final Map<String, Class> VEHICLE_COLUMNS_AND_TYPES = getColumnsFromModel(Device.class);
    private final Map<String, Class> EVENTS_COLUMNS_AND_TYPES = getColumnsFromModel(Events.class);

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTable(VEHICLE_COLUMNS_AND_TYPES, TABLE_VEHICLE));
        db.execSQL(getCreateTable(EVENTS_COLUMNS_AND_TYPES, TABLE_EVENT));
        db.execSQL(getCreateTable(EVENTS_COLUMNS_AND_TYPES, TABLE_EMERGENCY));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades drop the tables and all stored rows instead of migrating them.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMERGENCY);
            Log.d("DROP TABLE ONUPGRADE", "ONUPGRADE");
            onCreate(db);
        }
    }

    /**
     * getDeclaredFields returns private and static fields but not inherited ones, so every
     * declared field except serialVersionUID and synthetic ones becomes a column. HashMap leaves
     * column order unspecified.
     */
    private Map<String, Class> getColumnsFromModel(Class modelClass) {
        // get the fields from class
        Field[] fields = modelClass.getDeclaredFields();
        // put this fields in a Map
        Map<String, Class> columns = new HashMap<>();
        for (Field field : fields) {
            // ignore if synthetic
            if (!field.isSynthetic()) {
                if (!field.getName().equals("serialVersionUID"))
                    // put the field name and the field in the columns Map
                    columns.put(field.getName(), field.getType());
            }
        }
        return columns;
    }

    /**
     * Starts with an _id key, then maps Integer, Long, int and long fields to INTEGER and every
     * other type, such as double or boolean, to TEXT. E.g. {id=Long, name=String} gives "(_id
     * INTEGER PRIMARY KEY, id INTEGER, name TEXT )" in some column order; removing the last comma
     * leaves the trailing space before ")".
     */
    private String getCreateTable(Map<String, Class> columns, String table) {
        // start querystring
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(table).append(" (_id INTEGER PRIMARY KEY, ");
        for (Map.Entry<String, Class> entry : columns.entrySet()) {
            if (entry.getValue().equals(Integer.class) ||
                    entry.getValue().equals(Long.class) ||
                    entry.getValue().equals(int.class) ||
                    entry.getValue().equals(long.class)
            ) {
                sb.append(entry.getKey()).append(" INTEGER");
            } else {
                sb.append(entry.getKey()).append(" TEXT");
            }
            sb.append(", ");
        }
        // trim & close
        return sb.deleteCharAt(sb.lastIndexOf(",")).append(")").toString();
    }

    public void addVehicle(List<ContentValues> vehicles) {
        SQLiteDatabase db = this.getWritableDatabase();
        // If this thread already holds the database lock the table is left as it is; otherwise its
        // rows are replaced by the list. The handle is closed in both cases.
        if (!db.isDbLockedByCurrentThread()) {
            db.delete(TABLE_VEHICLE, null, null);
            for (int x = 0; x < vehicles.size(); x++) {
                db.insert(TABLE_VEHICLE, null, vehicles.get(x));
            }
        }
        db.close();
    }

    public void deleteAllVehicles() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_VEHICLE, null, null);
        db.close();
    }

    /**
     * The flag picks the emergency or events table for both the delete and the inserts. Any
     * exception is logged and swallowed, so the caller cannot tell the write failed.
     */
    public void addEvent(ArrayList<ContentValues> events, boolean emergency) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(emergency ? TABLE_EMERGENCY : TABLE_EVENT, null, null);
            for (int x = 0; x < events.size(); x++) {
                db.insert(emergency ? TABLE_EMERGENCY : TABLE_EVENT, null, events.get(x));
            }
            db.close();
        } catch (Exception ex) {
            Log.e("SQLiteHandler",ex.getMessage(),ex);
        }
    }

    public void deleteAllEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_EVENT, null, null);
        db.delete(TABLE_EMERGENCY, null, null);
        db.close();
    }

    public ArrayList<ContentValues> getDevices() {
        ArrayList<ContentValues> devices = new ArrayList<>();
        // Sorts by plate, then newest first; the query only works while Device declares fields
        // named licensePlate and date, since columns come from them.
        String selectQuery = "SELECT  * FROM " + TABLE_VEHICLE + " ORDER BY licensePlate ASC, date DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                devices.add(values);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return devices
        Log.d(TAG, String.format("Fetching user from Sqlite: %s", devices));
        return devices;
    }

    public ArrayList<ContentValues> getEvents(boolean emergency) {
        ArrayList<ContentValues> events = new ArrayList<>();
        // Depends on Events declaring a field named date, because that field is where the column
        // comes from.
        String selectQuery = String.format("SELECT * FROM %s ORDER BY date DESC", emergency ? TABLE_EMERGENCY : TABLE_EVENT);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Move to first row
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                events.add(values);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return events;
    }

    /**
     * The clause is appended raw after the table name, so callers must include the WHERE keyword
     * and escape values themselves; an empty string selects every row. If this thread holds the
     * lock, an empty list comes back.
     */
    private ArrayList<ContentValues> getDevices(String where) {
        ArrayList<ContentValues> devices = new ArrayList<>();
        String selectQuery = String.format("SELECT %s FROM %s %s", "*", TABLE_VEHICLE, where);
        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isDbLockedByCurrentThread()) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    devices.add(values);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return devices;
    }

    /**
     * The where text goes to update without the WHERE keyword and with no bound arguments; a null
     * where changes every vehicle row.
     */
    public void updateVehicle(String column, String value, String where) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        database.update(TABLE_VEHICLE, values, where, null);
        database.close();
    }

    /**
     * Opening the writable database can run onCreate or onUpgrade first; this handle is left open.
     */
    public int getVersion() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.getVersion();
    }

    public Device getDeviceByLicensePlate(String licensePlate){
        // sqlEscapeString wraps the value in single quotes and doubles any inside it;
        // String.valueOf turns a null plate into the text "null". With several matches, which row
        // comes first is unspecified because the query has no ORDER BY.
        ArrayList<ContentValues> devices = this.getDevices(String.format("WHERE licensePlate = %s", DatabaseUtils.sqlEscapeString(String.valueOf(licensePlate))));
        if (devices.isEmpty()) return null;
        ContentValues device = devices.get(0);
        return Functions.contentValuesToClass(device, Device.class);
    }
}
