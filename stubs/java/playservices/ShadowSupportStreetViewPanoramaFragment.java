/*
 * Play services stand-in (a device service, not rebuilt): Robolectric has no Google Play services,
 * so SupportStreetViewPanoramaFragment would never hand out its panorama and would show only a
 * "get Play services" notice. This shadow puts a plain panorama view in the fragment and hands the
 * panorama out at once, over a delegate that keeps the position it is set to and shows it in that
 * view (where Play services' panorama would show the imagery). Registered in
 * src/test/resources/robolectric.properties.
 */
package playservices;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportStreetViewPanoramaFragment.class)
public class ShadowSupportStreetViewPanoramaFragment {

    /** The position the last panorama was set to. */
    public static LatLng position;

    private TextView view;

    @Implementation
    protected void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        IStreetViewPanoramaDelegate delegate = RecordingMap.proxy(IStreetViewPanoramaDelegate.class, (name, args) -> {
            if (name.equals("setPosition")) {
                position = (LatLng) args[0];
                if (view != null) view.setText(position.latitude + ", " + position.longitude);
            }
            return null;
        });
        callback.onStreetViewPanoramaReady(new StreetViewPanorama(delegate));
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(120, 144, 156));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
