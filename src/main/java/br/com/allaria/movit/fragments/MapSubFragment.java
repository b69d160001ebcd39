/*
 * Shows a device's route for a date and time window on a Google map. When the embedded map is
 * ready, onMapReady stores it and requests the route points report. A successful response is kept
 * in routePointsList and drawn by createRoutePoints as a polyline plus flag markers for start,
 * finish and ignition on/off. The four checkboxes flip the matching flag and redraw the stored
 * list without moving the camera. Tapping a marker toggles its info window, built by
 * createInfoView, and loadAddress uses the snippet's coordinates to fetch the address once, cache
 * it in addressOnMarkers and redraw the window.
 */
package br.com.allaria.movit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.PeriodRange;
import br.com.allaria.movit.model.ReportParameterRequest;
import br.com.allaria.movit.model.RoutePoint;
import br.com.allaria.movit.service.DeviceService;
import br.com.allaria.movit.service.ReportService;
import br.com.allaria.movit.utils.Functions;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapSubFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap globalGoogleMap;
    /**
     * Placeholder written into each marker snippet and shown in the address line until loadAddress
     * replaces it.
     */
    private final String LOADING_ADDRESS = "carregando...";
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private String deviceId, deviceIdSatellite;
    /**
     * Read from default shared preferences in onCreateView: "1" selects terrain, anything else the
     * normal map.
     */
    private String mapType = "0";
    /**
     * Visibility toggles for the start, ignition-on, ignition-off and finish markers, each set by
     * its checkbox.
     */
    private boolean flagFirst = true;
    private boolean flagOn = true;
    private boolean flagOff = true;
    private boolean flagLast = true;
    private ProgressBar progressBar;
    /**
     * Last successful report, kept so checkbox changes can redraw without another request.
     */
    private List<RoutePoint> routePointsList;

    /**
     * Marker whose info window the click listener last opened, or null after a second tap closed
     * it.
     */
    private Marker lastOpenedMarker;
    /**
     * True while an address request is pending; createInfoView starts no new request until the
     * callback clears it.
     */
    private boolean isLoading;
    /**
     * Address cache keyed by the latitude string followed by the longitude string.
     */
    private final Map<String, String> addressOnMarkers = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_fragment_map, container, false);

        // Obtém uma referência ao fragmento do mapa incorporado
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.subfrag_map);

        if (supportMapFragment != null) {
            // The map arrives later through onMapReady, which is what starts the report request.
            supportMapFragment.getMapAsync(this); // Prepara o mapa para uso
        }

        progressBar = view.findViewById(R.id.subfrag_map_progressBar);
        progressBar.setVisibility(View.GONE);

        // Without arguments or an activity the checkboxes are left unwired and the ids stay null.
        if (getArguments() == null || getActivity() == null) {
            return view;
        }
        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        startTime = getArguments().getString("startTime");
        endTime = getArguments().getString("endTime");
        deviceId = getArguments().getString("deviceId");
        deviceIdSatellite = getArguments().getString("deviceIdSatellite");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        mapType = preferences.getString("mapType", "0");

        CheckBox checkBoxStart = view.findViewById(R.id.info_flagStart);
        // Each checkbox stores its flag and redraws the whole stored route with moveCamera false,
        // so toggling keeps the current view.
        checkBoxStart.setOnCheckedChangeListener((v, isChecked) -> {
            flagFirst = isChecked;
            createRoutePoints(globalGoogleMap, routePointsList, false);
        });

        CheckBox checkBoxOn = view.findViewById(R.id.info_flagOn);
        checkBoxOn.setOnCheckedChangeListener((v, isChecked) -> {
            flagOn = isChecked;
            createRoutePoints(globalGoogleMap, routePointsList, false);
        });

        CheckBox checkBoxOff = view.findViewById(R.id.info_flagOff);
        checkBoxOff.setOnCheckedChangeListener((v, isChecked) -> {
            flagOff = isChecked;
            createRoutePoints(globalGoogleMap, routePointsList, false);
        });
        CheckBox checkBoxFinish = view.findViewById(R.id.info_flagFinish);
        checkBoxFinish.setOnCheckedChangeListener((v, isChecked) -> {
            flagLast = isChecked;
            createRoutePoints(globalGoogleMap, routePointsList, false);
        });

        return view;
    }

    /**
     * Função que desenha no mapa as localizações do trajeto
     *
     * @param googleMap   Objeto principal do mapa
     * @param route       Lista de pontos do movimento recebido pela api
     * @param moveCamera  Indica se a câmera do mapa deve ser movimentada
     */
    private void createRoutePoints(GoogleMap googleMap, List<RoutePoint> route, boolean moveCamera) {

        List<LatLng> routePoints = new ArrayList<>();

        // Before onMapReady there is no map: the report, requested once it is ready, draws the route.
        if (getActivity() == null || googleMap == null) {
            return;
        }

        // Clearing removes the previous markers and polyline, so repeated redraws do not stack.
        googleMap.clear();//limpar marcadores anteriores
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if ("1".equals(mapType)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        if (route != null) {
            int i = 0;
            // i counts the points with coordinates, so the finish flag goes on the last of them.
            int valid = 0;
            // valid is counted in a first pass so the last point with coordinates is known before
            // drawing; points without coordinates are skipped in both passes.
            for (RoutePoint point : route) {
                if (point != null && point.getLatitude() != null && point.getLongitude() != null) valid++;
            }
            for (RoutePoint routePoint : route) {

                // Skipped points add no marker and no polyline vertex, and they do not advance i.
                if (routePoint == null || routePoint.getLatitude() == null || routePoint.getLongitude() == null) {
                    Log.e("MapSubFragment", "Latitude ou Longitude da rota é inválido ou nulo");
                    continue;
                }

                // Coordinates arrive as strings. routePoints gathers only the parsed positions,
                // and the polyline drawn after the loop joins them in route order, 10 px wide and
                // geodesic.
                LatLng ponto = new LatLng(Double.parseDouble(routePoint.getLatitude()), Double.parseDouble(routePoint.getLongitude()));
                routePoints.add(ponto);

                BitmapFactory.Options bmpoption = new BitmapFactory.Options();
                bmpoption.inMutable = true;
                bmpoption.outHeight = 20;
                bmpoption.outWidth = 20;

                Bitmap bmp;
                //Infos da flag iniciar trajeto
                if (i == 0 && flagFirst) {
                    // Only the first valid point moves the camera, to zoom 14 on it, and only
                    // while flagFirst is on.
                    if (moveCamera) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ponto, 14.0f));
                    }
                    bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.flag_start, bmpoption);
                }

                //Infos da flag finalizar trajeto
                else if (i == valid - 1 && flagLast) {
                    bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.flag_finish, bmpoption);
                }

                //Infos da flag ignição ON
                else if ("1".equals(routePoint.getIgnition()) && flagOn) {
                    bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.flag_ign_on, bmpoption);
                }

                //Infos da flag ignição OFF
                else if ("0".equals(routePoint.getIgnition()) && flagOff) {
                    bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.flag_ign_off, bmpoption);
                } else {
                    bmp = null;
                }

                if (bmp != null) {
                    // Anchor (0, 1) pins the icon's bottom-left corner to the point, and any
                    // ignition other than "1" is titled OFF. The snippet ends in
                    // "#latitude#longitude", e.g. "...Endereço: carregando...#-23.5#-46.6".
                    // createInfoView drops that tail from the shown text and parses it back for
                    // the address lookup.
                    googleMap.addMarker(
                            new MarkerOptions().anchor(0.0f, 1.0f)
                                    .position(ponto)
                                    .title("Ignição: " + ("1".equals(routePoint.getIgnition()) ? "ON" : "OFF"))
                                    .snippet("Data: " + Functions.formatDateBr(routePoint.getDate()) +
                                            "\nVelocidade: " + routePoint.getSpeed() + " km/h" +
                                            "\nEndereço: " + LOADING_ADDRESS + "#" + routePoint.getLatitude() + "#" + routePoint.getLongitude()
                                    )
                                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    );
                }
                i++;
            }
        }

        // Traçar a rota, conectando os pontos
        googleMap.addPolyline(new PolylineOptions()
                .addAll(routePoints)
                .width(10)
                .geodesic(true)
                .color(Color.parseColor(getString(R.color.polyline_red))));

        // The adapter and the click listener are set again on every redraw, each replacing the one
        // set before.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Retornar null para usar a janela de informações padrão, mas com nosso layout personalizado
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return createInfoView(marker);
            }
        });

        // Returning true consumes the tap, so the map neither recenters on the marker nor opens
        // its window itself. This listener alone toggles windows and keeps at most one open: a
        // second tap on the open marker closes it, and any other tap closes the previous one and
        // opens the new one.
        googleMap.setOnMarkerClickListener(marker -> {
            if (lastOpenedMarker != null && lastOpenedMarker.equals(marker) && lastOpenedMarker.isInfoWindowShown()) {
                // Fechar o InfoWindow
                lastOpenedMarker.hideInfoWindow();
                lastOpenedMarker = null;
            } else {
                // Fechar o InfoWindow anterior
                if (lastOpenedMarker != null) {
                    lastOpenedMarker.hideInfoWindow();
                }

                // Abrir o InfoWindow do marcador clicado
                lastOpenedMarker = marker;
                marker.showInfoWindow();
            }

            return true;
        });
    }

    /**
     * Called by the adapter each time a window is drawn. The snippet up to the first '#' is shown,
     * and the two parts after it become the coordinates of a Device passed to loadAddress.
     */
    private View createInfoView(Marker marker) {
        String snippet = marker.getSnippet();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // Crie o layout personalizado do InfoWindow
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Define o título do InfoWindow (em negrito)
        TextView title = new TextView(activity);
        title.setTextColor(Color.BLACK); // Cor de texto preta
        title.setGravity(Gravity.CENTER); // Centraliza o texto
        title.setTypeface(null, Typeface.BOLD); // Define o estilo em negrito
        title.setText(marker.getTitle());
        layout.addView(title);

        // Define a segunda parte (em cor cinza)
        TextView snippetText = new TextView(activity);
        snippetText.setTextColor(Color.GRAY); // Cor de texto cinza

        // Without a '#' the whole snippet is shown.
        int separatorIndex = snippet.indexOf("#");
        String firstText = snippet.substring(0, separatorIndex == -1 ? snippet.length() : separatorIndex);
        snippetText.setText(firstText);
        layout.addView(snippetText);

        // Recupera as coordenadas armazenadas no snippet
        String[] parts = snippet.split("#");

        // Cria um objeto Device para usar no loadAddress
        Device device = new Device();
        device.setDeviceId(deviceId);
        device.setLatitude(parts[1]);
        device.setLongitude(parts[2]);

        // While a lookup is pending, windows drawn in the meantime keep the placeholder and start
        // no second request.
        if (!isLoading) {
            loadAddress(device, activity, marker, snippetText);
        }

        return layout;
    }

    /**
     * Este método é chamado quando o mapa estiver pronto para usar.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for the checkbox redraws.
        globalGoogleMap = googleMap;
        loadRoutePointsReport(googleMap);
    }

    private void loadAddress(Device device, Context context, Marker marker, TextView snippetView) {
        // For example, latitude "-23.5" and longitude "-46.6" give the key "-23.5-46.6".
        String key = String.format("%s%s", device.getLatitude(), device.getLongitude());
        //verifica se já possui o endereco, caso possua não é necessário acionar o servico
        if (!addressOnMarkers.containsKey(key)) {
            this.isLoading = true;
            setAddressInSnippet(LOADING_ADDRESS, snippetView);
            DeviceService.getInstance().loadAddress(device, context, response -> {
                //na possibilidade do marker ser fechar no tempo do carregamento
                this.isLoading = false;

                // isLoading is cleared for every response. On failure nothing is cached and the
                // placeholder stays, so the next window drawn asks again.
                if (response.isSuccess()) {
                    LinkedHashMap<String, Object> data = response.getData();
                    String address;
                    // A missing address is cached as the not-found text, so that point is not
                    // requested again.
                    if (data.get("address") != null) {
                        address = (String) data.get("address");
                    } else {
                        address = context.getString(R.string.address_not_found);
                    }

                    addressOnMarkers.put(key, address);

                    setAddressInSnippet(address, snippetView);
                    // The map draws an info window as a static image, so hiding and showing it
                    // again is what redraws it with the new text.
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            });
        } else {

            //caso o marker já tenha o atributo, basta apenas setar de novo para atualizasr
            String address = addressOnMarkers.get(key);
            setAddressInSnippet(address, snippetView);
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Keeps the text up to and including "Endereço: " and replaces everything after it with
     * address, so "...Endereço: carregando..." becomes "...Endereço: " plus the fetched address.
     */
    private void setAddressInSnippet(String address, TextView snippetView) {
        String pref = "Endereço: ";

        String text = snippetView.getText().toString();
        int addressStart = text.indexOf(pref) + pref.length();

        text = (addressStart > -1) ?
                text.substring(0, addressStart) + address : text;

        snippetView.setText(text);
    }

    private void loadRoutePointsReport(GoogleMap googleMap) {
        // Offline, a toast is shown and no request is made, so no route is drawn.
        if (!Functions.isOnline(getContext())) {
            Toast.makeText(getContext(), R.string.system_offline, Toast.LENGTH_LONG).show();
            return;
        }

        ReportService reportService = ReportService.getInstance();
        ReportParameterRequest reportParameterRequest = new ReportParameterRequest();
        // One request for 50 points with no page set; the period pairs "date time" strings with
        // the times alone.
        reportParameterRequest.setPerPage(50);
        reportParameterRequest.setPeriodRange(new PeriodRange(String.format("%s %s", startDate, startTime), startTime, String.format("%s %s", endDate, endTime), endTime));
        reportParameterRequest.setDevice(new Device(deviceId, deviceIdSatellite));

        // The bar is hidden in the callback on success and failure alike; a failed response draws
        // nothing and leaves routePointsList unchanged.
        progressBar.setVisibility(View.VISIBLE);
        reportService.loadRoutePointsReport(reportParameterRequest, getContext(), response -> {
            if (response.isSuccess()) {
                routePointsList = response.getData();
                createRoutePoints(googleMap, routePointsList, true);
            }

            progressBar.setVisibility(View.GONE);
        });
    }
}
