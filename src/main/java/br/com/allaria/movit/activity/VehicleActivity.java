/*
 * Shows one vehicle's report as tabs in a pager under a collapsing toolbar. onCreate reads theme
 * colors and the map provider from the "Rastreamento" preferences, and copies the report
 * parameters from the launching intent into fields. It then builds the toolbar, pager and
 * collapsing header in that order. reportType chooses the tabs: "2", "3" or "4" give a single
 * events, odometer or hour-meter tab, and any other value gives a positions tab plus a map tab.
 * Every tab fragment gets the same argument bundle built from those fields, so the fields must be
 * set before setupViewPager runs.
 */
package br.com.allaria.movit.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.allaria.movit.R;
import br.com.allaria.movit.fragments.EventsSubFragment;
import br.com.allaria.movit.fragments.HourmeterSubFragment;
import br.com.allaria.movit.fragments.MapSubFragment;
import br.com.allaria.movit.fragments.OdometerSubFragment;
import br.com.allaria.movit.fragments.PositionsSubFragment;
import br.com.allaria.movit.fragments.WebViewMapSubFragment;
import br.com.allaria.movit.utils.VehicleIcon;
import br.com.allaria.movit.widgets.CustomViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class VehicleActivity extends AppCompatActivity {

    private String colorPrimary;
    private String mapType;
    private String plate;
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    private String reportType;
    private String deviceIdSatellite;
    private String deviceId;
    private Long codClient;
    private String filterSelected;
    private String filterValue;
    private Long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);

        // Adds the system bars' bottom inset as bottom padding on the content view, keeping the
        // other paddings unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // keep the content above the bottom system bar
            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    systemInsets.bottom);
            return windowInsets;
        });

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "Rastreamento", Context.MODE_PRIVATE);
        // Colors are stored as strings and parsed later with Color.parseColor. The fallback is the
        // string form of a color resource, so both paths are parsed the same way. A malformed
        // stored value makes parseColor throw.
        colorPrimary = sharedPref.getString("color1", getString(R.color.colorPrimary));
        mapType = sharedPref.getString("mapProvider", "google");

        String colorSecondary = sharedPref.getString("color2", getString(R.color.colorPrimaryDark));

        plate = getIntent().getStringExtra("plate");
        startDate = getIntent().getStringExtra("startDate");
        endDate = getIntent().getStringExtra("endDate");
        startTime = getIntent().getStringExtra("startTime");
        endTime = getIntent().getStringExtra("endTime");
        reportType = getIntent().getStringExtra("reportType");
        deviceIdSatellite = getIntent().getStringExtra("deviceIdSatellite");
        deviceId = getIntent().getStringExtra("deviceId");
        // Missing numeric extras become 0 for codClient and id, and 1 for veicType.
        codClient = getIntent().getLongExtra("codClient", 0);
        filterSelected = getIntent().getStringExtra("filterSelected");
        filterValue = getIntent().getStringExtra("filterValue");
        id = getIntent().getLongExtra("id", 0);
        int type = getIntent().getIntExtra("veicType", 1);
        VehicleIcon.load(type, findViewById(R.id.vehicle_header), this);

        // The toolbar is set first so the plate becomes its title. setupViewPager reads reportType
        // and mapType, which must already be set.
        setupToolbar();
        setupViewPager();
        setupCollapsingToolbar();

        // lollipop and new above only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorSecondary));
        }
    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.vehicle_collapse_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(colorPrimary));
        collapsingToolbarLayout.setContentScrimColor(Color.parseColor(colorPrimary));
    }

    private void setupViewPager() {
        CustomViewPager viewPager = findViewById(R.id.vehicle_viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.vehicle_tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only for report type "1", swipe paging is enabled while tab 0 is selected and
                // turned off on the map tab, so leaving the map needs a tab tap.
                if (reportType.equals("1")) {
                    viewPager.setPagingEnabled(position == 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(colorPrimary));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(plate);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Tab count depends on reportType: for example, "3" gives one odometer tab, while "1" gives
     * two tabs, positions and then the map.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        switch (reportType) {
            case "2":
                adapter.addFrag(new EventsSubFragment(), getString(R.string.events_title));
                break;

            case "3":
                adapter.addFrag(new OdometerSubFragment(), getString(R.string.odometer_title));
                break;

            case "4":
                adapter.addFrag(new HourmeterSubFragment(), getString(R.string.hourmeter));
                break;

            default:
                adapter.addFrag(new PositionsSubFragment(), getString(R.string.positions_title));
                // "osm" picks the WebView map tab; any other provider, including a missing one,
                // picks MapSubFragment.
                adapter.addFrag("osm".equals(mapType) ? new WebViewMapSubFragment() : new MapSubFragment(), getString(R.string.map_title));
                break;
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds fragments and their titles in two parallel lists; index i in one matches index i in
     * the other, and getCount uses the fragment list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Every tab gets an identical bundle of the report parameters; only the fragment class and
         * title differ.
         */
        private void addFrag(Fragment fragment, String title) {
            Bundle args = new Bundle();
            args.putString("plate", plate);
            args.putString("startDate", startDate);
            args.putString("endDate", endDate);
            args.putString("startTime", startTime);
            args.putString("endTime", endTime);
            args.putString("deviceId", deviceId);
            args.putString("deviceIdSatellite", deviceIdSatellite);
            args.putString("filterSelected", filterSelected);
            args.putString("filterValue", filterValue);
            // codClient is unboxed here; it always holds a value because getLongExtra defaults to
            // 0.
            args.putLong("codClient", codClient);
            args.putLong("id", id);
            fragment.setArguments(args);

            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
