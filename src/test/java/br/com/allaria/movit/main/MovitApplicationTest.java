/*
 * Checks that application start-up deletes a ZoomTables.data file in the files directory only the
 * first time: a file made again before a second onCreate on the same Application still exists
 * afterwards.
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;

import java.io.File;

import br.com.allaria.movit.AppTestBase;

public class MovitApplicationTest extends AppTestBase {

    @Test
    public void startUpDeletesZoomTablesOnce() throws Exception {
        Application app = (Application) context();
        File zoomTables = new File(app.getFilesDir(), "ZoomTables.data");
        assertTrue(zoomTables.createNewFile());
        app.onCreate();
        assertFalse(zoomTables.exists());
        assertTrue(zoomTables.createNewFile());
        app.onCreate();
        assertTrue(zoomTables.exists());
    }
}
