package br.com.allaria.movit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.WelcomeActivity;

public class LoginTest extends AppTestBase {

    @Test
    public void goodCredentialsStoreSessionAndOpenWelcome() {
        Intent next = signIn("MOVIT", "joao", "1234");
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("1", prefs().getString("reports", ""));
        assertEquals("demo", prefs().getString("path", ""));
    }

    @Test
    public void laterLoginGoesStraightToMainScreen() {
        mainScreen("MOVIT", "joao", "1234");
        assertEquals("1", prefs().getString("firstaccess", ""));
        assertEquals(MainActivity.class.getName(), signIn("MOVIT", "joao", "1234").getComponent().getClassName());
    }
}
