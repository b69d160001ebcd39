/*
 * Login screen themed from the "Rastreamento" preferences: primary colours, half-bar background
 * and an optional remote logo. onCreate removes the stored user and password, and any pending
 * logoutCause is shown once. doLogin checks connectivity, calls AccessService.doLogin and on
 * success opens MainActivity when "firstaccess" is "1", otherwise WelcomeActivity; failures show
 * an alert with the server message or a default. The switch-key link wipes the preferences and
 * returns to KeyActivity, and forgot-password is visible only when LGPD is enabled.
 */
package br.com.allaria.movit.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.allaria.movit.R;
import br.com.allaria.movit.dialogs.ForgotPasswordDialog;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.ImageLoader;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.ProgressDialog;

@SuppressWarnings("ConstantConditions")
public class LoginActivity extends AppCompatActivity {

    private EditText etUser;
    private EditText etPass;

    /**
     * Read once in onCreate; only "1" routes to MainActivity, and any other value, including the
     * default "0", routes to WelcomeActivity.
     */
    private String firstAccess = "";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
        // This editor is also handed to setListeners, where the switch-key link uses it to clear
        // every key.
        SharedPreferences.Editor editor = preferences.edit();

        Preferences applicationPreferences = new Preferences(this);

        // always remove the stored user and password
        editor.remove("user");
        editor.remove("pass");
        editor.apply();

        int colorPrimary = ColorTheme.getColorPrimary(this);
        int colorPrimaryDark = ColorTheme.getColorPrimaryDark(this);
        // "NO" is the default when no background colour is stored.
        String colorBackground = preferences.getString("colorb", "NO");
        firstAccess = preferences.getString("firstaccess", "0");

        etUser = findViewById(R.id.et_user);
        etPass = findViewById(R.id.et_pass);

        Button btnLogin = findViewById(R.id.btn_login);
        Button swKey = findViewById(R.id.login_swkey);
        Button forgotPassword = findViewById(R.id.login_forgot_password);

        forgotPassword.setVisibility(applicationPreferences.isLGPDEnabled() ? View.VISIBLE : View.GONE);

        RelativeLayout titleBar = findViewById(R.id.login_titlebar);
        titleBar.setBackgroundColor(colorPrimaryDark);

        RelativeLayout halfBar = findViewById(R.id.login_halfbar);
        // White is the base: "NO" replaces it with the primary colour, a value containing "#" such
        // as "#003366" is parsed, and anything else leaves it white.
        halfBar.setBackgroundColor(Color.WHITE);

        if ("NO".equals(colorBackground)) {
            halfBar.setBackgroundColor(colorPrimary);
        } else if ((colorBackground != null) && colorBackground.contains("#")) {
            halfBar.setBackgroundColor(Color.parseColor(colorBackground));
        }

        progressDialog = ProgressDialog.create(this, getString(R.string.loading_login));

        String logoImage = preferences.getString("logo", "");
        // The logo is loaded only when a file name is stored; the name is appended to the fixed
        // logo path.
        if ((logoImage != null) && !logoImage.isEmpty()) {
            String imageUrl = "https://assets.example/mobile/logo/" + logoImage;
            ImageLoader.load(imageUrl, findViewById(R.id.login_logo), R.drawable.logo_movit);
        }

        setListeners(editor, colorPrimary, btnLogin, swKey, forgotPassword);

        // Icon tinting and the status bar colour both need Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable ic_user = getResources().getDrawable(R.drawable.ic_icn_user);
            ic_user.setTint(colorPrimary);

            Drawable ic_lock = getResources().getDrawable(R.drawable.ic_icn_lock);
            ic_lock.setTint(colorPrimary);

            etUser.setCompoundDrawablesWithIntrinsicBounds(ic_user, null, null, null);
            etPass.setCompoundDrawablesWithIntrinsicBounds(ic_lock, null, null, null);

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(colorPrimaryDark);
        }

        // Run last, after the layout and dialog are ready, so a pending logout reason appears over
        // the finished screen.
        showLogoutError();
    }

    private void setListeners(SharedPreferences.Editor editor, int colorPrimary, Button btnLogin,
                              Button swKey, Button forgotPassword) {
        btnLogin.setBackgroundColor(colorPrimary);
        btnLogin.setOnClickListener(v -> {
            // Emptiness is checked before trimming, so a whitespace-only field passes the check
            // but is sent as an empty string.
            if ((etUser.getText().length() != 0) && (etPass.getText().length() != 0)) {
                doLogin(etUser.getText().toString().trim(), etPass.getText().toString().trim());
            }
        });
        etPass.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if ((etUser.getText().length() != 0) && (etPass.getText().length() != 0)) {
                    doLogin(etUser.getText().toString().trim(), etPass.getText().toString().trim());
                }
            }

            // Returning false lets the field still handle Enter.
            return false;
        });
        swKey.setPaintFlags(swKey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        swKey.setOnClickListener(v -> {
            // clear() wipes every key in "Rastreamento", and commit writes synchronously, so the
            // file is already empty when the key screen starts.
            editor.clear();
            editor.commit();

            startActivity(new Intent(LoginActivity.this, KeyActivity.class));
            finish();
        });

        // Copies swKey's paint flags and adds the underline.
        forgotPassword.setPaintFlags(swKey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            ForgotPasswordDialog dialog = new ForgotPasswordDialog();
            dialog.show(fm, "ForgotPasswordDialog");
        });
    }

    private void showLogoutError() {
        String logoutCause = Functions.getPreferences("logoutCause", this);
        if (!TextUtils.isEmpty(logoutCause)) {
            showMessageError(logoutCause);
            // The cause is removed after it is shown, so it appears only once.
            Functions.removePreference("logoutCause", this);
        }
    }

    private void doLogin(final String username, final String password) {
        if (!Functions.isOnline(this)) {
            showMessageError(getString(R.string.internet_connection_failed));
            return;
        }

        progressDialog.show();

        AccessService accessService = AccessService.getInstance();
        accessService.doLogin(username, password, this, response -> {
            // The progress dialog is dismissed before either branch.
            progressDialog.dismiss();

            if (response.isSuccess()) {
                // For example "firstaccess" = "1" opens MainActivity, and "0" opens
                // WelcomeActivity.
                Class<?> activityClass = firstAccess.equals("1") ? MainActivity.class : WelcomeActivity.class;

                Intent intent = new Intent(this, activityClass);
                startActivity(intent);
                finish();
            } else {
                showMessageError(response.getMsg());
            }
        });
    }

    private void showMessageError(final String message) {
        // A null or empty server message falls back to the generic login_failed text.
        String errorMessage = (message == null) || message.isEmpty()
                ? getString(R.string.login_failed)
                : message;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.login_fail));
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Ok", (dialog, id) -> {
        });

        // A failure to show the dialog, such as when the activity's window is gone, is logged
        // instead of crashing.
        try {
            builder.create().show();
        } catch (RuntimeException e) {
            Log.e("LoginActivity", e.getMessage(), e);
        }
    }
}
