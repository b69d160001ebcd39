/*
 * Report tab that lists devices read from the local database, built on DeviceListFragment, whose
 * devices list, database and notifyDataSetChanged it uses. onCreateView inflates the list, sets an
 * adapter over devices, then fills devices from the database rows and notifies the base class.
 * onResume logs a screen view to Firebase Analytics under the name "ReportFragment".
 */
package br.com.allaria.movit.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.ReportAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.Functions;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class ReportFragment extends DeviceListFragment {

    private RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ReportFragment");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    @Override
    public RecyclerView getListView() {
        // Gives the base class the RecyclerView inflated here; null before onCreateView runs.
        return recyclerView;
    }

    @Override
    public void prepareData() {
        // Each stored row is converted to a Device and appended; devices is not cleared first, so
        // calling this again adds the same rows a second time.
        List<ContentValues> dbDevices = database.getDevices();
        for (ContentValues row : dbDevices) {
            devices.add(Functions.<Device>contentValuesToClass(row, Device.class));
        }
        notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_cars, container, false);
        recyclerView = view.findViewById(R.id.recycler_cars);
        // The adapter is set on the list before prepareData fills devices and calls
        // notifyDataSetChanged.
        buildAdapter();
        prepareData();
        if (getActivity() != null) {
            AccessService.getInstance().showAdministrativeMessages(getActivity());
        }
        return view;
    }

    public void buildAdapter() {

        // With no activity attached the list gets neither adapter nor layout manager.
        if (getActivity() == null) {
            return;
        }

        ReportAdapter adapter = new ReportAdapter(getActivity(), devices);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

    }


}
