/*
 * Events screen with two tabs, each an EventsFragment created with "events" or "emergency" and
 * paged by a ViewPager that a TabLayout is bound to. The tab indicator takes the theme color
 * stored in the "Rastreamento" preferences, and administrative messages are shown when an activity
 * is attached.
 */
package br.com.allaria.movit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.EventsTabsAdapter;
import br.com.allaria.movit.service.AccessService;

import com.google.android.material.tabs.TabLayout;

public class TabEventsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs_events, container, false);

        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

        SharedPreferences shared = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
        String color1 = shared.getString("color1", getString(R.color.colorPrimary));

        // Pages use the child fragment manager because they live inside this fragment.
        EventsTabsAdapter adapter = new EventsTabsAdapter(getChildFragmentManager());
        adapter.add(EventsFragment.newInstance("events"), "Eventos");
        adapter.add(EventsFragment.newInstance("emergency"), "Emergência");

        ViewPager viewPager = view.findViewById(R.id.events_view_pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.events_tabs);
        // Binding creates one tab per adapter page and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(color1));

        if (getActivity() != null) {
            AccessService.getInstance().showAdministrativeMessages(getActivity());
        }

        return view;
    }

}
