/*
 * Checks where MainActivity sends a fresh start. With nothing stored, it opens KeyActivity and
 * finishes itself. With only a key stored in the tracking preferences, it opens LoginActivity.
 * Each test launches MainActivity directly and reads the first app screen it started.
 */
package br.com.allaria.movit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import br.com.allaria.movit.activity.KeyActivity;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.activity.MainActivity;

public class MainActivityRoutingTest extends AppTestBase {

    @Test
    public void noStoredKeyOpensKeyScreen() {
        MainActivity main = launch(MainActivity.class);
        Intent next = nextStarted(main);
        assertEquals(KeyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedKeyWithoutPathOpensLoginScreen() {
        prefs().edit().putString("key", "MOVIT").commit();
        MainActivity main = launch(MainActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
