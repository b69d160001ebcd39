/*
 * Loads a vehicle icon into an ImageView with Picasso, choosing the remote image vicon_<id>.png by
 * icon id.
 */
package br.com.allaria.movit.utils;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.app.Config;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class VehicleIcon {
    public static void load(Integer viconId, ImageView imageView, Context context) {
        // A null id shows icon 1.
        if (viconId == null) {
            viconId = 1;
        }

        // A bundled drawable replaces remote icon 5 only when the "key" preference is "stc" and
        // Config.DEBUG_MODE and Config.USE_VEGICON are both true.
        if (Functions.getPreferences("key", context).equals("stc") && Config.DEBUG_MODE
                && Config.USE_VEGICON && viconId.equals(5)) {
            Picasso.get().load(R.drawable.vegicon).into(imageView);
            return;
        }

        // Try the cached icon first, then fall back to the network
        final String path = String.format(Locale.getDefault(), "%svicon_%d.png", "https://icons.example/mobile/icons/", viconId);
        // Because of OFFLINE, the first request only reads Picasso's cache, so an uncached icon
        // goes to onError. onError repeats the request with the normal network policy. vicon_0
        // shows in the meantime, and a second failure is only logged.
        Picasso.get().load(path).placeholder(R.drawable.vicon_0).networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(path).placeholder(R.drawable.vicon_0)
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Log.e("Picasso", "Could not fetch image", e);
                                    }
                                });
                    }
                });
    }
}
