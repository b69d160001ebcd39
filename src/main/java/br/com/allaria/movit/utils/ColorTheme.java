/*
 * Resolves theme colours as packed colour ints from colour texts saved in preferences. The three
 * main colours fall back to the app's colour resources when nothing is stored or the stored text
 * cannot be parsed. The background colour instead returns null when no usable value is stored.
 */
package br.com.allaria.movit.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Nullable;

import br.com.allaria.movit.R;

public class ColorTheme {

    /**
     * Reads key "color1" with the primary-colour resource text as its default. If Color.parseColor
     * rejects the stored text, the catch parses the resource text alone.
     */
    public static int getColorPrimary(Context context) {
        int colorPrimary;
        try {
            colorPrimary = Color.parseColor(Functions.getPreferences("color1", context.getResources().getString(R.color.colorPrimary), context));
        }catch (Exception ignored) {
            colorPrimary = Color.parseColor(context.getResources().getString(R.color.colorPrimary));
        }
        return colorPrimary;
    }
    /**
     * Same lookup as getColorPrimary, under key "color2", with the dark-primary resource as
     * default and fallback.
     */
    public static int getColorPrimaryDark(Context context) {
        int colorPrimaryDark;
        try {
            colorPrimaryDark = Color.parseColor(Functions.getPreferences("color2", context.getResources().getString(R.color.colorPrimaryDark), context));
        }catch (Exception ignored) {
            colorPrimaryDark = Color.parseColor(context.getResources().getString(R.color.colorPrimaryDark));
        }
        return colorPrimaryDark;
    }

    /**
     * Same lookup under key "colorac", with the accent resource as default and fallback.
     */
    public static int getColorAccent(Context context) {
        int colorAccent;
        try {
            colorAccent = Color.parseColor(Functions.getPreferences("colorac", context.getResources().getString(R.color.colorAccent), context));
        }catch (Exception ignored) {
            colorAccent = Color.parseColor(context.getResources().getString(R.color.colorAccent));
        }
        return colorAccent;
    }

    /**
     * Returns null when "colorb" is empty, equals "NO" in any case, or contains no '#'. For
     * example, "#1A2B3C" parses, while "#XYZ" passes the check, fails to parse and yields white.
     */
    @Nullable
    public static Integer getColorBackground(Context context) {
        int backgroundColor;
        String strColorBackground = Functions.getPreferences("colorb", context);
        if (strColorBackground.isEmpty() || strColorBackground.equalsIgnoreCase("NO") || !strColorBackground.contains("#")) {
            return null;
        } else {
            try {
                backgroundColor = Color.parseColor(strColorBackground);
            }catch (Exception ignored) {
                backgroundColor = Color.WHITE;
            }
        }
        return backgroundColor;
    }
}
