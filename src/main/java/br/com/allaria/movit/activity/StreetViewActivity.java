/*
 * Reads the two coordinate extras, finds the panorama fragment declared in the layout and, once
 * the maps library hands over the panorama asynchronously, moves it to those coordinates.
 */
package br.com.allaria.movit.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.allaria.movit.R;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the Street View panorama at the "lat" and "lon" extras, given as decimal text.
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findFragmentById, because the panorama fragment exists only once this
        // layout is inflated.
        setContentView(R.layout.activity_street_view);

        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");

        SupportStreetViewPanoramaFragment panoramaFragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.street_view_panorama);
        // If the layout has no fragment with this id, nothing is positioned.
        if (panoramaFragment != null) {
            // Parsing runs inside the callback, so a missing extra or non-numeric text throws
            // there rather than during onCreate.
            panoramaFragment.getStreetViewPanoramaAsync(panorama ->
                    panorama.setPosition(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon))));
        }
    }
}
