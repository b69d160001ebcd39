/*
 * Loads an image URL into an ImageView with Picasso, trying the local cache first and only then
 * the network. The first request uses NetworkPolicy.OFFLINE. On failure, its callback starts a
 * second, ordinary request to the same target. If that also fails, the caller's LoadCallback is
 * told, or the error is logged when none was given.
 */
package br.com.allaria.movit.utils;

import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoader {

    /**
     * Told only when both the cache attempt and the network attempt have failed.
     */
    public interface LoadCallback {
        void onError();
    }

    /**
     * Placeholder 0 means none, since placeholderExist accepts only positive ids.
     */
    public static void load(String url, ImageView target){
        load(url, target, 0, null);
    }

    public static void load(String url, ImageView target, int placeHolder){
        load(url, target, placeHolder, null);
    }

    public static void load(String url, final ImageView target, int placeholder, @Nullable final LoadCallback callback) {
        try {
            final Picasso picasso = Picasso.get();
            RequestCreator creator = picasso
                    .load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE);
            // Skipped for 0 or negative values, so no placeholder is set in those cases.
            if (placeholderExist(placeholder)) {
                creator.placeholder(placeholder);
            }
            creator.into(target, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    RequestCreator creator = picasso
                            .load(url);
                    if (placeholderExist(placeholder)) {
                        creator.placeholder(placeholder);
                    }
                    creator.into(target, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            if (callback != null) {
                                callback.onError();
                            } else {
                                Log.e("Picasso", "Could not fetch image", e);
                            }
                        }
                    });
                }
            });

        }catch (Exception e){
            Log.e("ImageLoader", "Error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private static boolean placeholderExist(int place) {
        return place > 0;
    }

}
