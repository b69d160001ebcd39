package br.com.allaria.movit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import br.com.allaria.movit.R;
import br.com.allaria.movit.utils.Functions;

/**
 * First-access screen, opened by LoginActivity while "firstaccess" is not "1". Continuing ends the
 * first access and opens the main screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button continueButton = findViewById(R.id.welcome_button);
        continueButton.setOnClickListener(v -> {
            // Later logins go straight to MainActivity.
            Functions.setPreference("firstaccess", "1", this);

            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
