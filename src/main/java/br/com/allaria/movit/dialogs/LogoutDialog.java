/*
 * Asks the user to confirm leaving with a non-cancelable alert. Confirming logs out through
 * AccessService, opens LoginActivity with the extra "key" set to "QUIT" and finishes the calling
 * activity. Cancelling only closes the alert.
 */
package br.com.allaria.movit.dialogs;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.service.AccessService;

public class LogoutDialog {
    public static void askForLogout(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Not cancelable, so the alert closes only when one of its two buttons is chosen.
        builder.setCancelable(false)
                .setPositiveButton(R.string.exit, (dialog, which) -> {
                    AccessService.getInstance().doLogout(activity);
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("key", "QUIT");
                    activity.startActivity(intent);
                    activity.finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setTitle(R.string.exit)
                .setMessage(R.string.really_want_to_leave);

        builder.create().show();
    }
}
