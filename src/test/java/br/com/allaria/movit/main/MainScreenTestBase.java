/*
 * Helpers that drive the main screen's navigation drawer and settings list the way a user would,
 * shared by the tests in this package. The drawer helpers scroll each row into place before they
 * read or touch it, and the settings helpers look items up by key in the settings ListView's
 * adapter. After a tap or click lands, the helper idles the main looper so that posted work runs
 * before the caller asserts.
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.allaria.movit.AppTestBase;
import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;

/** The main screen's drawer rows and settings items, reached as a finger reaches them. */
abstract class MainScreenTestBase extends AppTestBase {

    /**
     * Each title is read from a row built through drawerRow, because a RecyclerView only binds
     * rows near its visible part; the index in the returned list matches the adapter position,
     * which tapDrawer relies on.
     */
    static List<String> drawerTitles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.drawerList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(((TextView) drawerRow(list, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * Scrolling and then idling the looper lets the RecyclerView lay out and bind the row; without
     * it findViewHolderForAdapterPosition can return null for an off-screen position and reading
     * itemView throws.
     */
    static View drawerRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the drawer row with this title (a while after any earlier tap, so it is no double tap). */
    static void tapDrawer(MainActivity main, String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = main.findViewById(R.id.drawerList);
        // An unknown title gives index -1, which drawerRow can't turn into a row.
        View row = drawerRow(list, drawerTitles(main).indexOf(title));
        long now = SystemClock.uptimeMillis();
        // The touch goes to the row's vertical middle in the list's coordinates, at x 10 inside
        // its left edge; a row with top 96 and height 48 is hit at y 120.
        float y = row.getTop() + row.getHeight() / 2f;
        // A down and an up 50 ms apart at the same point make one tap for the list's touch
        // handling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings item with this key, or null when the screen doesn't show it. */
    static Preference preference(MainActivity main, String key) {
        // Items are taken from the adapter, not from visible children, so settings scrolled off
        // screen are found too; the cast expects every adapter item to be a Preference.
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference item = (Preference) list.getAdapter().getItem(i);
            if (key.equals(item.getKey())) return item;
        }
        return null;
    }

    static void clickPreference(MainActivity main, String key) {
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // performItemClick with a newly built row view fires the list's item-click
                // handling for position i as a touch would, without the row having to be on
                // screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item has the key, so a missing setting fails the test instead of
        // passing silently.
        fail("no setting " + key);
    }

    /** Picks an entry of the list a ListPreference opened. */
    static void pickInList(int index) {
        // Takes the dialog shown last, so this must follow the click that opened the list; index
        // counts entries from zero.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
