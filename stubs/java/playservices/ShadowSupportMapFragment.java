/*
 * Play services stand-in (a device service, not rebuilt): Robolectric, the app's host here, has no
 * Google Play services, so SupportMapFragment would show only a "get Play services" notice. This
 * shadow puts in the fragment what Play services' map renderer does: a map view whose controls
 * sit under the ids 1 and 2 (MapFragment moves the my-location button, id 2, beside view 1), and
 * a map that becomes ready (a RecordingMap, delivered on the main thread as Play services does).
 * Registered in src/test/resources/robolectric.properties.
 */
package playservices;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private RecordingMap map;

    /** The map this fragment gave the app, or null before getMapAsync. */
    public RecordingMap map() {
        return map;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new RecordingMap();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map.map));
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        RelativeLayout map = new RelativeLayout(context);
        map.setBackgroundColor(Color.rgb(232, 228, 216));
        FrameLayout controls = new FrameLayout(context);
        controls.setId(1);
        map.addView(controls, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView myLocation = new ImageView(context);
        myLocation.setId(2);
        myLocation.setBackgroundColor(Color.WHITE);
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        map.addView(myLocation, params);
        return map;
    }
}
