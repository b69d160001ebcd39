/*
 * Play services stand-in (a device service, not rebuilt): Robolectric has no Google Play services,
 * so SupportStreetViewPanoramaFragment would never hand out its panorama. This shadow hands one
 * out at once, over a delegate that keeps the position it is set to (what Play services' panorama
 * would then show). Registered in src/test/resources/robolectric.properties.
 */
package playservices;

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

    @Implementation
    protected void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        IStreetViewPanoramaDelegate delegate = RecordingMap.proxy(IStreetViewPanoramaDelegate.class, (name, args) -> {
            if (name.equals("setPosition")) position = (LatLng) args[0];
            return null;
        });
        callback.onStreetViewPanoramaReady(new StreetViewPanorama(delegate));
    }
}
