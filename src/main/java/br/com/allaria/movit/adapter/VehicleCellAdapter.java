/*
 * Binds a list of Device records to expandable folding cells, filling a collapsed summary face and
 * an expanded detail face from each device, from stored theme and report settings, and from extra
 * details fetched on demand. getView inflates or recycles a cell, restores its fold state from the
 * set of open positions, and fills it from the device and from any details cached for that
 * position. registerToggle is called with a tapped cell. On unfold it resets the detail
 * placeholders and starts the DeviceService request and, when enabled, the signed street view
 * request. The callbacks write their results into the per-position cache, so later getView calls
 * redraw them. Fold state and the cache exist only in this adapter instance, and both are keyed by
 * list position rather than by device.
 */
package br.com.allaria.movit.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.StreetViewActivity;
import br.com.allaria.movit.fragments.ReportsDialogFragment;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.service.AccessService;
import br.com.allaria.movit.service.DeviceService;
import br.com.allaria.movit.utils.Functions;
import br.com.allaria.movit.utils.ImageLoader;
import br.com.allaria.movit.utils.Preferences;
import br.com.allaria.movit.utils.VehicleIcon;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ramotion.foldingcell.FoldingCell;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps two kinds of UI state beside the item list: which positions are open, and which details
 * have already been loaded for them.
 */
@SuppressWarnings("FieldCanBeLocal")
public class VehicleCellAdapter extends ArrayAdapter<Device> {

    /**
     * Positions whose cells should appear unfolded. getView folds or unfolds recycled cells to
     * match it, and registerToggle reads it to decide which way a tap goes.
     */
    private final HashSet<Integer> unfoldedIndexes = new HashSet<>();
    private final Context context;
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Shared tints. Ignition icons are green when ignition is on and red when off; the output
     * icons use the opposite mapping, red when an output is on.
     */
    private final ColorStateList cslGreen;
    private final ColorStateList cslRed;
    /**
     * Cache of detail values per position under the keys "address", "timeStopped",
     * "distanceTraveled" and "streetView". The two load callbacks write it and getView reads it
     * back; an entry may hold only some of the keys.
     */
    private final SparseArray<Map<String, Object>> otherInformationLoaded;
    private final Preferences preferences;

    public VehicleCellAdapter(Context context, List<Device> objects) {
        // Resource id 0 is passed because getView inflates its own layout and does not use
        // ArrayAdapter's default text view binding.
        super (context, 0, objects);
        this.context = context;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.cslGreen = AppCompatResources.getColorStateList(context, R.color.md_green_700);
        this.cslRed = AppCompatResources.getColorStateList(context, R.color.md_red_700);
        this.otherInformationLoaded = new SparseArray<>();
        this.preferences = new Preferences(context);
    }

    @SuppressWarnings("ReplaceNullCheck")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both settings are read again on every call. color1 falls back to the string form of
        // colorPrimary so that Color.parseColor can read it below; the reports flag defaults to
        // "0".
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
        String color1 = sharedPreferences.getString("color1", context.getString(R.color.colorPrimary));
        String mostrarRelatorio = sharedPreferences.getString("reports", "0");

        Device device = getItem(position);
        ViewHolder viewHolder;
        // The cast holds because the list hands back views this adapter inflated from
        // cell_newvehicle.
        FoldingCell cell = (FoldingCell) convertView;

        // For a new cell, every child view is looked up once and kept in the tag, so recycled
        // cells skip findViewById. A freshly inflated cell keeps its layout's default fold state.
        if(cell == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            cell = (FoldingCell) inflater.inflate(R.layout.cell_newvehicle, parent, false);

            viewHolder.titleLicensePlate = cell.findViewById(R.id.title_plate);
            viewHolder.titleLabel = cell.findViewById(R.id.title_label);
            viewHolder.titleDate = cell.findViewById(R.id.title_date_label);
            viewHolder.titleSpeed = cell.findViewById(R.id.title_speed);
            viewHolder.titleOdometer = cell.findViewById(R.id.title_odometer);
            viewHolder.vicon = cell.findViewById(R.id.title_vicon);
            viewHolder.titleBtnMoreinfo = cell.findViewById(R.id.title_btn_moreinfo);
            viewHolder.temp1 = cell.findViewById(R.id.title_temp1);
            viewHolder.temp2 = cell.findViewById(R.id.title_temp2);
            viewHolder.temp3 = cell.findViewById(R.id.title_temp3);
            viewHolder.titleBottomBar = cell.findViewById(R.id.title_bottom_bar);
            viewHolder.titleViewDriver = cell.findViewById(R.id.layout_driver);
            viewHolder.titleDriverName = cell.findViewById(R.id.title_driver);
            viewHolder.groupColor = cell.findViewById(R.id.group_color);
            viewHolder.groupName = cell.findViewById(R.id.group_name);
            viewHolder.contentPlate = cell.findViewById(R.id.content_plate);
            viewHolder.ignitionStatusInner = cell.findViewById(R.id.content_ign);
            viewHolder.contentAddress = cell.findViewById(R.id.content_address);
            viewHolder.contentOutput1 = cell.findViewById(R.id.content_output1);
            viewHolder.contentOutput2 = cell.findViewById(R.id.content_output2);
            viewHolder.onOffSince = cell.findViewById(R.id.last_position_label);
            viewHolder.contentLastPositionOff = cell.findViewById(R.id.content_lastignoff);
            viewHolder.contentStoppedTime = cell.findViewById(R.id.content_stoppedtime);
            viewHolder.timeWithoutCommunication = cell.findViewById(R.id.time_without_communication);
            viewHolder.streetView = cell.findViewById(R.id.content_streetview);
            viewHolder.streetViewText = cell.findViewById(R.id.content_streetview_text);
            viewHolder.btnReport = cell.findViewById(R.id.content_btn_reports);
            viewHolder.progressBar = cell.findViewById(R.id.content_progressBar);
            viewHolder.contentShowMap = cell.findViewById(R.id.content_showMap);
            viewHolder.ignitionStatus = cell.findViewById(R.id.ignition_status);
            viewHolder.contentTitleBar = cell.findViewById(R.id.content_title_bar);
            viewHolder.titleLeftBar = cell.findViewById(R.id.title_left_bar);
            viewHolder.blockadeContainer = cell.findViewById(R.id.blockade_container);
            viewHolder.sirenContainer = cell.findViewById(R.id.siren_container);
            viewHolder.totalKm = cell.findViewById(R.id.total_km);
            viewHolder.rlStreetView = cell.findViewById(R.id.content_box_streetview);
            cell.setTag(viewHolder);

        } else {

            // A recycled cell may still carry the fold state of its previous position, so it is
            // folded or unfolded to match this one.
            if (unfoldedIndexes.contains(position))
                cell.unfold(true);
            else
                cell.fold(true);

            viewHolder = (ViewHolder) cell.getTag();
        }

        // A null item returns the cell with only its fold state adjusted, so it keeps the texts of
        // whatever row used it before.
        if (device == null)
            return cell;

        // The address starts as the device's own text or a loading message; the cached block below
        // may replace it.
        if (device.getAddress() != null && !device.getAddress().isEmpty()) {
            viewHolder.contentAddress.setText(device.getAddress());
        } else {
            viewHolder.contentAddress.setText(R.string.loading);
        }

        // registerToggle checks the same preference before it requests the image.
        viewHolder.rlStreetView.setVisibility(preferences.showStreetView() ? View.VISIBLE : View.GONE);

        // Cached results are keyed by list position, not by device, so they follow whatever item
        // sits at that position. When present, they override the address, distance and stopped
        // time set above; when absent, distance and stopped time show their placeholders. The
        // image is cleared first so a recycled cell never shows another row's street view. The
        // tags tell a late answer which position the cell shows now.
        Map<String, Object> otherInformation = otherInformationLoaded.get(position);
        viewHolder.streetView.setImageDrawable(null);
        viewHolder.contentAddress.setTag(position);
        viewHolder.streetView.setTag(position);
        if (otherInformation != null) {
            viewHolder.totalKm.setText((String) otherInformation.get("distanceTraveled"));
            viewHolder.contentStoppedTime.setText((String) otherInformation.get("timeStopped"));
            viewHolder.contentAddress.setText((String) otherInformation.get("address"));
            ImageLoader.load((String) otherInformation.get("streetView"), viewHolder.streetView);
        } else {
            viewHolder.totalKm.setText(R.string.total_km_empty);
            viewHolder.contentStoppedTime.setText("-");
        }

        viewHolder.contentPlate.setText(device.getLicensePlate());
        viewHolder.titleLicensePlate.setText(device.getLicensePlate());
        viewHolder.titleDate.setText(Functions.formatDateBr(device.getDate()));
        viewHolder.titleSpeed.setText(Functions.addSuffix(device.getSpeed(), "km/h"));
        viewHolder.titleOdometer.setText(Functions.addSuffix(device.getOdometer(), "km"));
        // An empty or null label falls back to the license plate.
        viewHolder.titleLabel.setText(!TextUtils.isEmpty(device.getLabel()) ? device.getLabel() : device.getLicensePlate());

        // Group colour and name are shown or hidden together.
        if (!TextUtils.isEmpty(device.getGroupName())) {
            viewHolder.groupColor.setVisibility(View.VISIBLE);
            viewHolder.groupName.setVisibility(View.VISIBLE);
            viewHolder.groupName.setText(device.getGroupName());
        } else {
            viewHolder.groupColor.setVisibility(View.GONE);
            viewHolder.groupName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(device.getVehicleDriver())) {
            viewHolder.titleViewDriver.setVisibility(View.VISIBLE);
            viewHolder.titleDriverName.setText(device.getVehicleDriver());
        } else {
            viewHolder.titleViewDriver.setVisibility(View.GONE);
        }

        VehicleIcon.load(device.getType(), viewHolder.vicon, context);

        // When at least one sensor has a value, the bar takes the theme colour and every empty
        // slot shows " -"; for example temp1 "4.5" with the others empty gives "4.5ºC", " -", "
        // -". Otherwise the bar turns transparent and the slots are cleared, so a recycled cell
        // does not keep old temperatures.
        if (((device.getTemp1() != null && !device.getTemp1().isEmpty() && device.getTemp1().length() > 0)
                || (device.getTemp2() != null && !device.getTemp2().isEmpty() && device.getTemp2().length() > 0)
                || (device.getTemp3() != null && !device.getTemp3().isEmpty() && device.getTemp3().length() > 0))) {
            viewHolder.titleBottomBar.setBackgroundColor(Color.parseColor(color1));
            viewHolder.temp1.setText(!TextUtils.isEmpty(device.getTemp1()) ? String.format("%sºC", device.getTemp1()) : " -");
            viewHolder.temp2.setText(!TextUtils.isEmpty(device.getTemp2()) ? String.format("%sºC", device.getTemp2()) : " -");
            viewHolder.temp3.setText(!TextUtils.isEmpty(device.getTemp3()) ? String.format("%sºC", device.getTemp3()) : " -");
        } else {
            viewHolder.titleBottomBar.setBackgroundColor(Color.parseColor("#00000000"));
            viewHolder.temp1.setText("");
            viewHolder.temp2.setText("");
            viewHolder.temp3.setText("");
        }

        // Both ignition icons and the since-label follow getIgn: green and the on_since text when
        // true, red and off_since when false.
        ImageViewCompat.setImageTintList(viewHolder.ignitionStatusInner, device.getIgn() ? cslGreen : cslRed);
        ImageViewCompat.setImageTintList(viewHolder.ignitionStatus, device.getIgn() ? cslGreen : cslRed);
        viewHolder.onOffSince.setText(device.getIgn() ? R.string.on_since : R.string.off_since);

        // Output one controls the blockade container, which is hidden when the value is empty.
        // "on" in any case, such as "ON", shows a red closed lock; any other text, such as "off",
        // shows a green open lock.
        if (!TextUtils.isEmpty(device.getOutOne())) {
            boolean isOn = device.getOutOne().equalsIgnoreCase("on");
            viewHolder.blockadeContainer.setVisibility(View.VISIBLE);
            viewHolder.contentOutput1.setImageResource(isOn ? R.drawable.ic_lock : R.drawable.ic_lock_open);
            ImageViewCompat.setImageTintList(viewHolder.contentOutput1, isOn ? cslRed : cslGreen);
        } else {
            viewHolder.blockadeContainer.setVisibility(View.GONE);
        }

        // Output two controls the siren container in the same way: "on" in any case gives a red
        // active siren, any other text a green silent one.
        if (!TextUtils.isEmpty(device.getOutTwo())) {
            boolean isOn = device.getOutTwo().equalsIgnoreCase("on");
            viewHolder.sirenContainer.setVisibility(View.VISIBLE);
            viewHolder.contentOutput2.setImageResource(isOn ? R.drawable.icn_siren : R.drawable.icn_siren_off);
            ImageViewCompat.setImageTintList(viewHolder.contentOutput2, isOn ? cslRed : cslGreen);
        } else {
            viewHolder.sirenContainer.setVisibility(View.GONE);
        }

        viewHolder.contentLastPositionOff.setText(TextUtils.isEmpty(device.getIgnitionDate()) ? "-" : Functions.formatDateBr(device.getIgnitionDate()));
        viewHolder.streetViewText.setText(R.string.street_view_label);
        // Elapsed time since the last report is shown as, say, "há 3 horas"; an unparsable date
        // returns "" and shows "-".
        String timeWithoutCommunication = getTimeWithoutCommunication(device.getDate());
        viewHolder.timeWithoutCommunication.setText(!timeWithoutCommunication.isEmpty() ? "há " + timeWithoutCommunication : "-");

        // The context is cast to MainActivity here and to Activity for the reports dialog, so the
        // adapter must be created with that activity as its context.
        viewHolder.contentShowMap.setOnClickListener(v -> ((MainActivity) context).displayView(MainActivity.MenuItem.MAP, true, device));

        // Color.parseColor throws IllegalArgumentException if the stored colour text cannot be
        // parsed.
        viewHolder.contentTitleBar.setBackgroundColor(Color.parseColor(color1));
        viewHolder.titleLeftBar.setBackgroundColor(Color.parseColor(color1));
        viewHolder.titleBtnMoreinfo.setBackgroundColor(Color.parseColor(color1));

        // The reports button gets a listener only when the stored flag is exactly "1"; any other
        // value hides it.
        if ("1".equals(mostrarRelatorio)) {
            viewHolder.btnReport.setOnClickListener(v -> {
                firebaseAnalytics.logEvent("vehicle_report_button_clicked", Functions.getItemsForEvent(device.getLicensePlate()));

                // The bundle carries the device fields the reports dialog is given; a null vehicle
                // type is sent as icon 0.
                Bundle b = new Bundle();
                b.putString("plate", device.getLicensePlate());
                b.putInt("icon", device.getType() == null ? 0 : device.getType());
                b.putString("date", device.getDate());
                b.putString("deviceId", device.getDeviceId());
                b.putString("deviceIdSatellite", device.getDeviceIdSatellite());
                b.putLong("codClient", device.getCodClient());
                b.putLong("id", device.getId());

                // Any dialog still registered under the tag is removed before a new one is shown,
                // so repeated taps do not stack dialogs.
                FragmentManager fm = ((Activity) context).getFragmentManager();
                Fragment previous = fm.findFragmentByTag("fragment_edit_name");
                if (previous != null)
                    fm.beginTransaction().remove(previous).commit();

                ReportsDialogFragment dialogFragment = new ReportsDialogFragment();
                dialogFragment.setArguments(b);
                dialogFragment.show(fm, "fragment_edit_name");
            });
        } else {
            viewHolder.btnReport.setVisibility(View.GONE);
        }

        return cell;
    }

    private Drawable getGroupColorDrawable(String color, int id) {
        String cor = Functions.colorTextToHexColor(color);
        int colorInt = Color.parseColor(cor == null || cor.equalsIgnoreCase("#FFFFFF") ? "#343d43" : cor);
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, colorInt);
        }

        return drawable;
    }

    /**
     * Reduces a "yyyy-M-dd HH:mm:ss" timestamp to the largest whole unit of elapsed time, in
     * Portuguese, adding "s" only above one. It uses days when there is at least one day,
     * otherwise hours, otherwise minutes. For example, 26 hours gives "1 dia", 90 minutes gives "1
     * hora", 150 seconds gives "2 minutos" and 59 seconds gives "0 minuto". A parse failure
     * returns "".
     */
    private String getTimeWithoutCommunication(String communicationTimeInString) {
        try {
            // Locale.US fixes how digits are read whatever the device locale is. The timestamp is
            // interpreted in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.US);
            Date currentTime = Calendar.getInstance().getTime();
            Date communicationTime = sdf.parse(communicationTimeInString);
            long timeInMillis = currentTime.getTime() - (communicationTime == null ? 0 : communicationTime.getTime());
            // Integer division truncates, so 47 hours counts as 1 day.
            long timeInDays = timeInMillis / (24 * 60 * 60 * 1000);

            if (timeInDays > 0)
                return timeInDays + " dia" + (timeInDays <= 1 ? "" : "s");
            else {
                // Only the part left over after whole days is split into hours, and then into
                // minutes.
                long remainder = timeInMillis % (24 * 60 * 60 * 1000);
                long timeInHours = remainder / (60 * 60 * 1000);

                if (timeInHours > 0) {
                    return timeInHours + " hora" + (timeInHours <= 1 ? "" : "s");
                } else {
                    remainder = remainder % (60 * 60 * 1000);
                    long timeInMinutes = remainder / (60 * 1000);
                    return timeInMinutes + " minuto" + (timeInMinutes <= 1 ? "" : "s");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    private static class ViewHolder {
        TextView titleLicensePlate;
        TextView titleLabel;
        TextView titleDate;
        TextView titleStatus;
        TextView titleSpeed;
        TextView titleOdometer;
        TextView temp1;
        TextView temp2;
        TextView temp3;
        ImageView vicon;
        ImageView titleBtnMoreinfo;
        ImageView groupColor;
        TextView groupName;
        TextView contentPlate;
        TextView contentAddress;
        ImageView contentOutput1;
        ImageView contentOutput2;
        TextView onOffSince;
        TextView contentLastPositionOff;
        TextView contentStoppedTime;
        TextView timeWithoutCommunication;
        ImageView streetView;
        TextView streetViewText;
        RelativeLayout rlStreetView;
        TextView btnReport;
        ProgressBar progressBar;
        ImageView contentShowMap;
        ImageView ignitionStatus;
        ImageView ignitionStatusInner;
        RelativeLayout titleBottomBar;
        RelativeLayout titleViewDriver;
        TextView titleDriverName;
        RelativeLayout contentTitleBar;
        RelativeLayout titleLeftBar;
        RelativeLayout blockadeContainer;
        RelativeLayout sirenContainer;
        TextView totalKm;
    }

    /**
     * The direction is decided from unfoldedIndexes alone. An open position is simply recorded as
     * folded. A closed one has its detail placeholders reset, its loads started and is recorded as
     * unfolded. Views are found from v, which is expected to be the tapped cell, and the requests
     * run on every unfold even when the cache already holds an answer.
     */
    public void registerToggle(int position, View v) {
        final Device device = getItem(position);
        if(unfoldedIndexes.contains(position))
            registerFold(position);
        else {
            TextView contentAddress = v.findViewById(R.id.content_address);
            TextView stoppedTime    = v.findViewById(R.id.content_stoppedtime);
            ProgressBar progressBar = v.findViewById(R.id.content_progressBar);
            TextView streetViewText = v.findViewById(R.id.content_streetview_text);
            ImageView streetView    = v.findViewById(R.id.content_streetview);
            TextView totalKm        = v.findViewById(R.id.total_km);

            totalKm.setText(R.string.total_km_empty);
            stoppedTime.setText("-");

            if (device != null) {
                firebaseAnalytics.logEvent("vehicle_expanded", Functions.getItemsForEvent(device.getLicensePlate()));

                // Addresses starting with "SATEL" get "SATELITAL: " placed before whatever address
                // the service returns; for example, a returned "Rua X" becomes "SATELITAL: Rua X".
                loadOtherInformation(position, contentAddress, stoppedTime, totalKm, progressBar, device, (device.getAddress() != null && !device.getAddress().isEmpty()) && device.getAddress().startsWith("SATEL") ? "SATELITAL: " : "");
                if (preferences.showStreetView())
                    loadStreetViewImage(position, streetViewText, streetView, device);
            }
            // The position is recorded only after the requests start; the callbacks fill the cache
            // whether or not the cell is still open.
            registerUnfold(position);
        }
    }

    /**
     * Only the set is updated; the cell changes when getView next runs for it.
     */
    public void registerFold(int position) {
        unfoldedIndexes.remove(position);
    }


    /**
     * Every position is marked closed, while the cached details are kept.
     */
    public void foldAll() {
        unfoldedIndexes.clear();
    }

    public void registerUnfold(int position) {
        unfoldedIndexes.add(position);
    }

    /**
     * Hides the address behind the progress bar until the DeviceService answer arrives. On success
     * it normalises the three values, writes them into the cell if the cell still shows this
     * position, and caches them. On failure nothing is written and the previous address text
     * reappears.
     */
    private void loadOtherInformation(int position, TextView contentAddress, TextView stoppedTime, TextView totalKm, ProgressBar progressBar, Device item, String addressStart) {
        progressBar.setVisibility(View.VISIBLE);
        contentAddress.setVisibility(View.GONE);
        DeviceService.getInstance().loadOtherInformation(item, context, response -> {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccess()) {
                final LinkedHashMap<String, Object> data = response.getData();
                String address = (String) data.get("address");
                // A missing address becomes the address_not_found string, and the satellite prefix
                // is added in either case.
                address = String.format("%s%s", addressStart, (address == null ? context.getString(R.string.address_not_found) : address));
                String timeStopped = (String) data.get("timeStopped");
                // An empty or null stopped time becomes "00:00".
                timeStopped = TextUtils.isEmpty(timeStopped) ? "00:00" : timeStopped;
                String distanceTraveled = (String) data.get("distanceTraveled");
                distanceTraveled = "0.0".equalsIgnoreCase(distanceTraveled) ? "0 KM" : distanceTraveled;
                // A null or empty distance becomes "0 KM"; any other value goes through
                // Functions.addSuffix with "KM".
                distanceTraveled = TextUtils.isEmpty(distanceTraveled) ? "0 KM" : Functions.addSuffix(distanceTraveled, "KM");
                // A cell recycled for another position meanwhile keeps that position's texts.
                if (Integer.valueOf(position).equals(contentAddress.getTag())) {
                    totalKm.setText(distanceTraveled);
                    stoppedTime.setText(timeStopped);
                    contentAddress.setText(address);
                }

                // An existing entry is reused, so a "streetView" url stored earlier survives.
                Map<String, Object> otherInformation = otherInformationLoaded.get(position);
                if (otherInformation == null)
                    otherInformation = new HashMap<>();
                otherInformation.put("distanceTraveled", distanceTraveled);
                otherInformation.put("timeStopped", timeStopped);
                otherInformation.put("address", address);
                otherInformationLoaded.put(position, otherInformation);
            }
            // The address becomes visible again whether the request succeeded or failed.
            contentAddress.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Builds the static image url from the manifest's maps API key and the device coordinates
     * using the url_street_view format, asks AccessService for a signed copy, then loads it. The
     * label and click handler are set at once, before any answer arrives.
     */
    private void loadStreetViewImage(int position, TextView streetViewText, ImageView streetView, Device device) {
        try {
            // If the package lookup or the url fails, the exception is only printed, and the label
            // and click handler below are still set.
            String googleMapApiKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.google.android.maps.v2.API_KEY");
            String staticMapImageUrl = String.format(context.getString(R.string.url_street_view), device.getLatitude(), device.getLongitude(), googleMapApiKey);

            AccessService.getInstance().getUrlSignForStreetView(context, staticMapImageUrl, url -> {
                // The signed url is cached, so getView later reloads the same image.
                updateOtherInformationData(position, "streetView", url);
                if (Integer.valueOf(position).equals(streetView.getTag()))
                    ImageLoader.load(url, streetView, 0, () -> onErrorLoadStreetView(streetViewText, streetView));
            });
        } catch (PackageManager.NameNotFoundException | MalformedURLException e) {
            e.printStackTrace();
        }

        streetViewText.setText(context.getString(R.string.street_view));
        streetView.setOnClickListener(v -> {
            firebaseAnalytics.logEvent("street_view_static_clicked", Functions.getItemsForEvent(device.getLicensePlate()));

            Intent intent = new Intent(context, StreetViewActivity.class);
            intent.putExtra("lat", device.getLatitude());
            intent.putExtra("lon", device.getLongitude());
            context.startActivity(intent);
        });
    }

    /**
     * Merges one key into the position's cache entry, creating the entry if the position has none.
     */
    private void updateOtherInformationData(int position, String key, String value) {
        Map<String, Object> otherInformation = otherInformationLoaded.get(position);
        if (otherInformation == null)
            otherInformation = new HashMap<>();
        otherInformation.put(key, value);
        otherInformationLoaded.put(position, otherInformation);
    }

    /**
     * Shows a grey fill and the unavailable text. It also replaces the click handler set in
     * loadStreetViewImage with a toast, so a failed image no longer opens StreetViewActivity.
     */
    private void onErrorLoadStreetView(TextView streetViewText, ImageView streetView) {
        streetView.setImageResource(android.R.color.darker_gray);
        streetViewText.setText(R.string.street_view_address_unavailable);
        streetView.setOnClickListener(v -> Toast.makeText(context, R.string.street_view_address_unavailable, Toast.LENGTH_SHORT).show());
    }

}
