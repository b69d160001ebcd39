/*
 * Shows the devices stored in the local database in a RecyclerView backed by CommandsAdapter, and
 * reuses DeviceListFragment's loading, paging and search. The base class calls the two-argument
 * onCreateView from its own onCreateView. This version inflates the layout, wires the adapter,
 * fills the list and shows administrative messages. prepareData turns each stored row into a
 * Device, appends it to the shared devices list that the adapter holds, and then asks the list to
 * redraw. Each resume also logs a screen view event to Firebase Analytics.
 */
package br.com.allaria.movit.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.CommandsAdapter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.utils.Functions;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class CommandsFragment extends DeviceListFragment {

    /**
     * Set in onCreateView and handed to the base class through getListView, which uses it to
     * notify the adapter and to scroll back to the top after each load.
     */
    private RecyclerView recyclerView;

    @Override
    public void onResume() {

        super.onResume();

        // getContext is null while the fragment is detached, and in that case no event is logged.
        Context context = getContext();

        if (context != null) {

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "CommandsFragment");
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_commands, container, false);
        recyclerView = view.findViewById(R.id.recycler_commands);

        // The adapter is built before the data is added, so notifyDataSetChanged finds an adapter
        // to refresh. If buildAdapter returns early, the list has no adapter and the notify call
        // does nothing.
        buildAdapter();
        prepareData();

        if (getActivity() != null) {
            AccessService.getInstance().showAdministrativeMessages(getActivity());
        }

        return view;
    }

    @Override
    public RecyclerView getListView() {
        return recyclerView;
    }

    @Override
    public void prepareData() {

        // Appends to devices without clearing it. On a load response, the base class clears the
        // list before it calls this method.
        Device device;
        List<ContentValues> allDevices = database.getDevices();

        for (ContentValues cv : allDevices) {

            device = Functions.contentValuesToClass(cv, Device.class);
            devices.add(device);
        }
        notifyDataSetChanged();
    }

    private void buildAdapter() {

        if (getActivity() == null) {
            return;
        }

        // The adapter gets the same list instance, so later adds and clears show up once
        // notifyDataSetChanged runs.
        CommandsAdapter adapter = new CommandsAdapter(getActivity(), devices);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
}
