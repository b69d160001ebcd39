/*
 * Checks the Eventos screen against the test backend's events. Its two tabs, regular events and
 * Emergência, list the user's vehicles' rows newest first; the toolbar refresh reloads them, the
 * paginator steps to the next page, and without a network each tab still shows its cached rows.
 * openEvents opens the screen from the drawer and returns both tab fragments once each has rows.
 * rows binds every adapter item into a fresh view holder and joins its four texts, so comparisons
 * cover the whole adapter, not just the rows on screen.
 */
package br.com.allaria.movit.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;

public class EventsTest extends AppTestBase {

    /**
     * Rows of the events tab, newest first, each as plate, date, description and complement joined
     * by spaces; an event with no complement ends in a space.
     */
    private static final List<String> EVENTS = List.of(
            "DEF4G56 11/12/2026 16:00:00 Ignição desligada ",
            "DEF4G56 10/12/2026 14:20:00 Ignição ligada ",
            "ABC1D23 10/12/2026 10:00:00 Ignição desligada ",
            "ABC1D23 10/12/2026 09:00:00 Excesso de velocidade Velocidade 51 km/h",
            "ABC1D23 10/12/2026 08:20:00 Ignição ligada ");
    /**
     * None of these rows appear in EVENTS, so each event is expected in one tab only.
     */
    private static final List<String> EMERGENCIES = List.of(
            "ABC1D23 11/12/2026 14:40:00 Botão de pânico acionado Acionado pelo motorista",
            "DEF4G56 11/12/2026 08:40:00 Violação de antifurto Veículo em movimento com antifurto ativo");

    @Test
    public void eventsAndEmergenciesOfTheUsersVehiclesRefreshedByTheMenu() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        Fragment[] tabs = openEvents(main);
        assertEquals(EVENTS, rows(tabs[0]));
        assertEquals(EMERGENCIES, rows(tabs[1]));

        // A road event alert adds an event on the server; the menu's refresh reloads page 1.
        ((ArrayNode) backend.data().get("events")).addObject().put("id", 11).put("deviceId", "100003")
                .put("date", "2026-12-12 07:30:00").put("description", "Alerta de via").put("activationType", "ALT");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.up_action_update).getActionView().performClick();
        // There are five rows before the refresh and six after. The added event for deviceId
        // 100003 shows as GHI7J89 and comes first because its date is the newest.
        waitUntil(() -> rows(tabs[0]).size() == 6);
        assertEquals("GHI7J89 12/12/2026 07:30:00 Alerta de via ", rows(tabs[0]).get(0));
    }

    @Test
    public void paginatorLoadsTheNextPage() {
        // Adds thirty regular events for deviceId 100004, one per November day. With the five the
        // tab already lists, that makes 35 in all.
        ArrayNode events = (ArrayNode) backend.data().get("events");
        for (int day = 1; day <= 30; day++) {
            events.addObject().put("id", 100 + day).put("deviceId", "100004").put("emergency", false)
                    .put("date", String.format("2026-11-%02d 12:00:00", day)).put("description", "Parada");
        }
        Fragment[] tabs = openEvents(mainScreen("MOVIT", "joao", "1234"));
        // Page 1 holds 30 rows: the five December events plus November 30 back to November 6.
        assertEquals(30, rows(tabs[0]).size());
        tabs[0].getView().findViewById(R.id.paginator_next).performClick();
        waitUntil(() -> rows(tabs[0]).size() == 5);
        // Page 2 holds the five oldest rows, November 5 down to November 1, with November 5 first
        // since the order is newest first.
        assertEquals("JKL0M12 05/11/2026 12:00:00 Parada ", rows(tabs[0]).get(0));
        // The paginator stays visible on the last page too.
        assertEquals(View.VISIBLE, tabs[0].getView().findViewById(R.id.paginator).getVisibility());
    }

    @Test
    public void offlineEachTabShowsItsOwnCachedRows() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        openEvents(main);
        // The current network is kept so it can be restored later; setting the active network to
        // null makes the app see no connection.
        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Reopened offline, the tabs can only show rows cached during the first, online visit
        // above.
        Fragment[] tabs = openEvents(main);
        assertEquals(EVENTS, rows(tabs[0]));
        assertEquals(EMERGENCIES, rows(tabs[1]));
        // "Nenhum evento encontrado" shows beside the cached rows, not over them.
        View empty = tabs[0].getView().findViewById(R.id.empty_view);
        assertTrue(empty.isShown());
        // The notice's bottom at or above the list's top means it sits above the rows in the
        // layout.
        assertTrue(empty.getBottom() <= tabs[0].getView().findViewById(R.id.recycler_events).getTop());
        // Back online, the menu's refresh brings the events and the notice goes.
        shadowOf(network).setActiveNetworkInfo(online);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.up_action_update).getActionView().performClick();
        // Waiting also idles the main looper, which lets the refreshed reply arrive and hide the
        // notice.
        waitUntil(() -> !empty.isShown());
    }

    /** Picks Eventos in the drawer and returns its two tab pages once both have rows. */
    private static Fragment[] openEvents(MainActivity main) {
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // The Eventos row is found by its title and selected through the activity's drawer
        // handler, as a tap would do.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (((TextView) item.findViewById(R.id.title)).getText().toString().equals("Eventos")) {
                main.onDrawerItemSelected(item, drawer.getChildAdapterPosition(item));
            }
        }
        // Runs the main looper's pending work so the screen the selection set up is in
        // container_body before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabsScreen = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        ViewPager pager = tabsScreen.getView().findViewById(R.id.events_view_pager);
        // The title of page 1 confirms the second tab is the emergencies one before its rows are
        // compared with EMERGENCIES.
        assertEquals("Emergência", pager.getAdapter().getPageTitle(1));
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        Fragment[] tabs = {pages.getItem(0), pages.getItem(1)};
        // Each tab loads on its own, so the wait holds until both have at least one row.
        waitUntil(() -> !rows(tabs[0]).isEmpty() && !rows(tabs[1]).isEmpty());
        return tabs;
    }

    /** Each row as the list shows it: plate, date, description and complement. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> rows(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_events);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is bound into a new view holder of view type 0 instead of read from
            // laid-out children, so rows out of view are counted too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(text(holder.itemView, R.id.evt_item_plate) + " " + text(holder.itemView, R.id.evt_item_data) + " "
                    + text(holder.itemView, R.id.evt_item_descacion) + " " + text(holder.itemView, R.id.complement));
        }
        return rows;
    }
}
