/*
 * Builds the navigation drawer list and reports taps to a listener that the host supplies.
 * onCreate picks one of two title arrays based on the "appLimited" preference. onCreateView turns
 * the titles into NavDrawerItems, removes entries according to the "cmd" and "reports"
 * preferences, and attaches a touch listener that turns taps into onDrawerItemSelected calls. The
 * host must call setDrawerListener and setUp before the first tap, because the click handler uses
 * the listener, the DrawerLayout and the container view they provide.
 */
package br.com.allaria.movit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.allaria.movit.R;
import br.com.allaria.movit.adapter.NavigationDrawerAdapter;
import br.com.allaria.movit.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {
    /**
     * Static, so it is shared by all instances and holds the last array loaded; getData depends on
     * onCreate having run, which the fragment lifecycle does before onCreateView.
     */
    private static String[] titles;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View containerView;
    private FragmentDrawerListener drawerListener;

    /**
     * Users must use this interface to get item picked from drawer
     */
    public interface FragmentDrawerListener {

        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Populate title object with items and icons
     */
    private static List<NavDrawerItem> getData() {
        // Icon names follow the title index, so three titles give menu_0, menu_1 and menu_2; with
        // exactly two titles the second item gets menu_6 instead of menu_1.
        List<NavDrawerItem> data = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            NavDrawerItem navItem = new NavDrawerItem();
            navItem.setTitle(titles[i]);
            navItem.setIcon("menu_" + i);
            if (titles.length == 2 && i == 1) {
                navItem.setIcon("menu_6");
            }
            data.add(navItem);
        }
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
            // A value of "1" selects the limited label array; any other value, including the
            // default "0" when the key is unset, selects the full array.
            String flag = prefs.getString("appLimited", "0");
            if (flag.equals("1")) {
                titles = getActivity().getResources().getStringArray(R.array.nav_drawer_labels_limited);
            } else {
                titles = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.drawerList);
        final NavigationDrawerAdapter mAdapter = new NavigationDrawerAdapter(getActivity(),
                getData());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Notifies the host first, then closes the drawer using the container view found
                // in setUp.
                drawerListener.onDrawerItemSelected(view, position);
                mDrawerLayout.closeDrawer(containerView);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
            // When "cmd" is "0" or empty and the app is not limited, position 4 is removed; when
            // "appLimited" is "1", neither check removes anything.
            if ((prefs.getString("cmd", "0").equals("0") || prefs.getString("cmd", "0").equals(""))
                    && prefs.getString("appLimited", "0").equals("0")) {
                // Position 4 is handled before position 1, so when both removals apply, the later
                // one cannot shift the entry that this one targets.
                mAdapter.delete(4);
            }
        }


        if (getActivity() != null) {
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
            // The same rule applies to "reports": "0" together with a non-limited app removes
            // position 1.
            if (prefs.getString("reports", "0").equals("0") && prefs.getString("appLimited", "0").equals("0")) {
                mAdapter.delete(1);
            }
        }

        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        if (getActivity() != null) {
            // containerView stays null if the fragment has no activity at this point.
            containerView = getActivity().findViewById(fragmentId);
        }
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the options menu whenever the drawer opens or closes, so the host can
                // change its menu for each state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The toolbar fades from full opacity at offset 0 to half opacity when the drawer
                // is fully open at offset 1.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so syncState runs after the next layout pass, when the DrawerLayout knows its
        // open state and the toggle icon can match it.
        mDrawerLayout.post(mDrawerToggle::syncState);
    }

    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on
            // a tap's up event, which is what triggers onClick below; long presses arrive through
            // onLongPress instead.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Only a tap that lands on a row calls onClick, with that row's adapter position.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the gesture, so the RecyclerView and its rows still
            // get scrolls and touches; this listener only observes them.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callback for row taps and long presses, filled in by onCreateView; there the long press does
     * nothing.
     */
    interface ClickListener {

        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
