/*
 * Play services stand-in (a device service, not rebuilt): the map Play services' renderer hands
 * to OnMapReadyCallback. GoogleMap, CameraUpdateFactory and BitmapDescriptorFactory are the real
 * classes of play-services-maps; their delegates here are proxies that record every call and keep
 * what a map keeps: its markers with their options, its camera position and the info window on
 * show. ShadowSupportMapFragment delivers one from getMapAsync.
 */
package playservices;

import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class RecordingMap {

    /** A call the app made on the map: the delegate method's name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }

    public final GoogleMap map;
    public final List<Call> calls = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    /** The info window on show (what the app's InfoWindowAdapter drew), or null. */
    public View infoWindow;

    private final List<zzx> markerDelegates = new ArrayList<>();
    private zzx markerWithInfoWindow;

    public RecordingMap() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (name, args) -> ObjectWrapper.wrap(cameraUpdate(name, args))));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (name, args) -> ObjectWrapper.wrap(args[0])));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMapCall));
    }

    /** A tap on the marker with this title: its click listener, then (unless that consumed it) the map's own centring and info window. */
    public void tap(String title) {
        zzx marker = markerDelegates.get(indexOf(title));
        zzat listener = (zzat) last("setOnMarkerClickListener");
        try {
            if (listener == null || !listener.zzb(marker)) {
                camera = new CameraPosition(markers.get(indexOf(title)).getPosition(), camera.zoom, camera.tilt, camera.bearing);
                marker.zzB();
            }
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public MarkerOptions marker(String title) {
        int index = indexOf(title);
        return index < 0 ? null : markers.get(index);
    }

    /** The first argument of the last call of that name, or null. */
    public Object last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).name.equals(name)) return calls.get(i).args.length > 0 ? calls.get(i).args[0] : null;
        }
        return null;
    }

    private int indexOf(String title) {
        for (int i = 0; i < markers.size(); i++) {
            if (title.equals(markers.get(i).getTitle())) return i;
        }
        return -1;
    }

    private Object onMapCall(String name, Object[] args) {
        calls.add(new Call(name, args));
        switch (name) {
            case "getUiSettings":
                // Calls on the UI settings are taken and ignored, so toggling gestures or controls
                // changes nothing here, unlike a real map.
                return proxy(IUiSettingsDelegate.class, (n, a) -> null);
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                @SuppressWarnings("unchecked")
                UnaryOperator<CameraPosition> update = (UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                // The camera jumps at once, and the animate variants never call back the given
                // callback, where a real map calls onFinish or onCancel.
                camera = update.apply(camera);
                return null;
            case "clear":
                markers.clear();
                markerDelegates.clear();
                infoWindow = null;
                return null;
            case "addMarker":
                MarkerOptions options = (MarkerOptions) args[0];
                zzx[] marker = new zzx[1];
                marker[0] = proxy(zzx.class, (n, a) -> onMarkerCall(marker[0], options, n, a));
                markers.add(options);
                markerDelegates.add(marker[0]);
                return marker[0];
            case "addPolyline":
                // Polylines are neither kept nor drawn, and every call on one does nothing.
                return proxy(zzad.class, (n, a) -> null);
            default:
                return null;
        }
    }

    private Object onMarkerCall(zzx marker, MarkerOptions options, String name, Object[] args) {
        switch (name) {
            case "zzl": // getTitle
                return options.getTitle();
            case "zzk": // getSnippet
                return options.getSnippet();
            case "zzi": // getPosition
                return options.getPosition();
            case "zzg": // hashCode
                return System.identityHashCode(options);
            case "zzC": // equals
                return args[0] == marker;
            case "zzF": // isInfoWindowShown
                return markerWithInfoWindow == marker;
            case "zzB": // showInfoWindow: the adapter's window, else its contents
                com.google.android.gms.maps.internal.zzi adapter = (com.google.android.gms.maps.internal.zzi) last("setInfoWindowAdapter");
                try {
                    infoWindow = adapter == null ? null : (View) ObjectWrapper.unwrap(adapter.zzc(marker));
                    // With no adapter, or one giving null both times, infoWindow stays null, where
                    // a real map shows its default title-and-snippet window.
                    if (infoWindow == null && adapter != null) infoWindow = (View) ObjectWrapper.unwrap(adapter.zzb(marker));
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
                markerWithInfoWindow = marker;
                return null;
            case "zzm": // hideInfoWindow
                infoWindow = null;
                markerWithInfoWindow = null;
                return null;
            default:
                // Other marker calls, remove and setters included, are ignored, so a removed
                // marker stays in markers and keeps its options.
                return null;
        }
    }

    /** What each CameraUpdateFactory update does to the camera. */
    private static UnaryOperator<CameraPosition> cameraUpdate(String name, Object[] args) {
        switch (name) {
            case "newCameraPosition":
                return camera -> (CameraPosition) args[0];
            case "newLatLng":
                return camera -> new CameraPosition((LatLng) args[0], camera.zoom, camera.tilt, camera.bearing);
            case "newLatLngZoom":
                return camera -> new CameraPosition((LatLng) args[0], (Float) args[1], camera.tilt, camera.bearing);
            case "zoomTo":
                return camera -> new CameraPosition(camera.target, (Float) args[0], camera.tilt, camera.bearing);
            default:
                // Updates such as bounds, scrolling or zoomIn throw here, though the real factory
                // offers them.
                throw new UnsupportedOperationException(name);
        }
    }

    /** A delegate interface answered by the function; unanswered primitives get their zero. */
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Object[] arguments = args == null ? new Object[0] : args;
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == arguments[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName();
                }
            }
            Object result = answer.apply(method.getName(), arguments);
            Class<?> returns = method.getReturnType();
            return result == null && returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : result;
        }));
    }
}
