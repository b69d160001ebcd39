/*
 * Shows the user's vehicles as folding cells in a list, built by a VehicleCellAdapter over the
 * inherited devices list. If the device is offline when the view is created, prepareData fills
 * that list from the local database before the adapter is notified. Tapping a row toggles its cell
 * through toggleVehicle, which retries once after invalidating the list. A page change folds every
 * cell, and each resume logs a screen view to Firebase Analytics.
 */
package br.com.allaria.movit.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.VehicleCellAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.ColorTheme;
import br.com.allaria.movit.utils.Functions;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ramotion.foldingcell.FoldingCell;

public class VehicleFragment extends DeviceListFragment {

    /**
     * Stays true only until the first tap; that tap is sent through the retry path in
     * toggleVehicle.
     */
    private boolean firstClick = true;
    private ListView deviceListView;
    private VehicleCellAdapter vehicleCellAdapter;

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Analytics needs a context, so logging is skipped while the fragment is detached.
        if (context != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, VehicleFragment.class.getSimpleName());

            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            FirebaseAnalytics.getInstance(context).logEvent("vehicle_screen_open", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.fragment_vehicle, parent, false);
        if(getActivity() != null) {
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                            0xffdddddd, ColorTheme.getColorPrimary(getContext())
            });
            drawable.setCornerRadius(0);
            // Alpha runs from 0 to 255, so 98 leaves the gray-to-primary gradient about 38%
            // opaque.
            drawable.setAlpha(98);
            vehicleCellAdapter = new VehicleCellAdapter(getActivity(), devices);
            // No data is loaded here while online; offline, the list is filled from the local
            // database so the adapter has rows to show.
            if(!Functions.isOnline(getContext())) {
                Functions.showOfflineMessage(getContext());
                prepareData();
                notifyDataSetChanged();
            }
            deviceListView = rootView.findViewById(R.id.mainListView);
            deviceListView.setBackground(drawable);

            deviceListView.setAdapter(vehicleCellAdapter);

            // Every tap starts as attempt 1, so each toggle gets one retry of its own.
            deviceListView.setOnItemClickListener((adapterView, view, position, id) -> toggleVehicle((FoldingCell) view, position, 1));

            if (getActivity() != null) {
                AccessService.getInstance().showAdministrativeMessages(getActivity());
            }
        }
        return rootView;
    }

    private void toggleVehicle(FoldingCell cell, int position, int tryNumber) {
        try {
            // The very first tap throws on purpose, so it always goes through the
            // invalidate-and-retry branch below.
            if (firstClick) {
                firstClick = false;
                throw new IllegalStateException();
            }
            // tryNumber > 1 passes false on a first attempt and true on the retry.
            cell.toggle(tryNumber > 1);
            vehicleCellAdapter.registerToggle(position, cell);
        } catch (IllegalStateException ex) {
            //The first expand attempt is retried once after invalidating the list
            if (tryNumber == 1) {
                deviceListView.invalidate();
                toggleVehicle(cell, position, 2);
            } else {
                // A second failure is shown to the user and recorded in Crashlytics instead of
                // retried, so the recursion stops at two calls.
                Toast.makeText(getContext(), R.string.fail_to_expand_vehicle_info, Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public void onPageChange(int index) {
        vehicleCellAdapter.foldAll();
    }

    @Override
    public ListView getListView() {
        return deviceListView;
    }

    @Override
    public void prepareData() {
        String previousLicensePlate = "";
        // Only consecutive rows with the same licensePlate are merged: rows with plates A, A, B, A
        // add three devices, A, B and A, because each row is compared only with the one before it.
        for(ContentValues deviceContent : database.getDevices()) {
            if(!previousLicensePlate.equals(deviceContent.get("licensePlate"))){
                devices.add(Functions.contentValuesToClass(deviceContent, Device.class));
            }
            previousLicensePlate = deviceContent.get("licensePlate").toString();
        }
        vehicleCellAdapter.foldAll();
    }
}
