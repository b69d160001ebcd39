/*
 * Wraps the platform's indeterminate progress dialog in the dark dialog style, with a window
 * background in the theme's accent colour, and builds it only through create. show makes it
 * non-cancelable before showing it. dismiss acts only while it is showing, so a repeated dismiss
 * does nothing.
 */
package br.com.allaria.movit.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import br.com.allaria.movit.R;

public class ProgressDialog {
    private final android.app.ProgressDialog progressDialog;

    private ProgressDialog(Context context, String message){
        int color = ColorTheme.getColorAccent(context);

        progressDialog = new android.app.ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public static ProgressDialog create(Context context, String message){
        return new ProgressDialog(context, message);
    }

    public void show() {
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismiss() {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
