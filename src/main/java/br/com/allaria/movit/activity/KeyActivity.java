/*
 * Collects the client key that opens the login flow. getKey trims the entered text and lets
 * Functions.configureDebugMode either switch debug mode on, keeping only the part after the last
 * colon, or fall back to production. loadClient checks connectivity, shows a blocking progress
 * dialog and calls AccessService.loadClient. Success opens LoginActivity with the key and closes
 * this screen; a failure shows an error dialog. A help link shows styled HTML in a
 * MessageBoxDialogFragment.
 */
package br.com.allaria.movit.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import br.com.allaria.movit.R;
import br.com.allaria.movit.app.Config;
import br.com.allaria.movit.dialogs.MessageBoxDialogFragment;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.Functions;

@SuppressWarnings("ConstantConditions")
public class KeyActivity extends Activity {

    private EditText key;
    /**
     * Created once in onCreate and reused for every load attempt.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);

        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_plat));

        key = findViewById(R.id.et_key);
        Button loadClient = findViewById(R.id.btn_key);
        Button helpKey = findViewById(R.id.btn_help);

        // Drawable.setTint exists only from Lollipop, so older versions keep the icon from the
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable ic_key = getResources().getDrawable(R.drawable.ic_icn_lock);
            ic_key.setTint(getResources().getColor(R.color.colorPrimaryDark2));
            key.setCompoundDrawablesWithIntrinsicBounds(ic_key, null, null, null);
        }

        helpKey.setPaintFlags(helpKey.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpKey.setOnClickListener(v -> {
            // The CSS is prepended to the help string so the dialog renders it with a fixed font,
            // reduced paragraph opacity and set heights.
            String helpMessage = "<style type=\"text/css\">" +
                    "body { overflow: hidden; font-family: Roboto; font-size: 16px; min-height: 200px; height: 400px} " +
                    "p {opacity: 0.56}" +
                    "</style>" +
                    getString(R.string.has_no_key_message);

            Bundle args = new Bundle();
            args.putString("title", getString(R.string.key_help));
            args.putString("message", helpMessage);
            args.putBoolean("useWebView", true);

            FragmentManager fm = getFragmentManager();
            MessageBoxDialogFragment messageBoxFragment = new MessageBoxDialogFragment();
            messageBoxFragment.setArguments(args);
            messageBoxFragment.show(fm, "fragment_edit_name");
        });

        loadClient.setOnClickListener(v -> loadClient(getKey()));

        // Enter triggers the same load only on ACTION_DOWN, so one press starts one request;
        // returning false lets the field still receive the key.
        key.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                loadClient(getKey());
            }

            return false;
        });
    }

    private String getKey() {
        String enteredKey = key.getText().toString().trim();

        // An empty key is returned as "" without touching debug mode.
        if (enteredKey.length() != 0) {
            if (Functions.configureDebugMode(enteredKey, getApplicationContext())) {
                // When debug mode is configured, only the text after the last colon is kept:
                // "a:b:KEY" becomes "KEY", and a key without a colon stays whole because
                // lastIndexOf returns -1.
                enteredKey = enteredKey.substring(enteredKey.lastIndexOf(":") + 1);
            } else if (Config.DEBUG_MODE) {
                // Otherwise a debug mode left on from an earlier key is switched off and the
                // environment reset to "prod".
                Config.DEBUG_MODE = false;
                Config.ENV = "prod";
            }
        }

        return enteredKey;
    }

    private void loadClient(final String key) {
        if (!Functions.isOnline(this)) {
            // -1 matches no case, so the connection error message is shown.
            createDialog(-1);
            return;
        }

        // Non-cancelable so the user cannot dismiss it while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.show();

        AccessService accessService = AccessService.getInstance();
        accessService.loadClient(key, this, response -> {
            try {
                // Dismissal is guarded and an IllegalArgumentException is only logged, so the
                // response is still handled.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("KeyActivity", e.getMessage(), e);
            }

            if (response.isSuccess()) {
                redirectToLogin(key);
                // Finishing means Back from the login screen does not return here.
                finish();
            } else {
                // Any failed response uses code 10, the unrecognised-key message.
                createDialog(10);
            }
        });
    }

    private void redirectToLogin(String key) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("key", key);
        startActivity(intent);
    }

    private void createDialog(int errorCode) {
        String message;

        switch (errorCode) {
            case 1:
                message = getResources().getString(R.string.key_notfound);
                break;
            case 10:
                message = getResources().getString(R.string.key_dontknow);
                break;
            default:
                message = getResources().getString(R.string.connection_error);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.access_key));
        builder.setMessage(message);

        // Ok only closes the dialog.
        builder.setPositiveButton("Ok", (dialog, id) -> {
        });

        builder.create().show();
    }
}
