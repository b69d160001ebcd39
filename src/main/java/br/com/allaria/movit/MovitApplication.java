/*
 * On each start, until a flag is stored, deletes ZoomTables.data from the app's files directory
 * and records success in a private preferences file, so later starts skip the deletion.
 */
package br.com.allaria.movit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.io.File;

/**
 * Workaround that deletes the ZoomTables.data file once and remembers it succeeded.
 */
public class MovitApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            SharedPreferences preferences = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!preferences.contains("fixed")) {
                File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
                // delete() returns false when the file is absent or cannot be removed; then no
                // flag is written and the attempt repeats on the next launch.
                boolean deleted = corruptedZoomTables.delete();
                if (deleted) {
                    preferences.edit().putBoolean("fixed", true).apply();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, so application startup continues.
            Log.e("MovitApplication", e.getMessage(), e);
        }
    }
}
