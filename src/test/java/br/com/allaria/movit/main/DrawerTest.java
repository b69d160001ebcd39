/*
 * Checks the main screen's drawer for three sign-ins. joao sees every label of nav_drawer_labels
 * with icons menu_0 to menu_7. maria sees a shorter list whose rows still open their own screens.
 * lia, under key ROTA, sees the limited list over a web map. Screens are told apart by the
 * fragment in container_body, with the action bar title checked alongside.
 */
package br.com.allaria.movit.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import br.com.allaria.movit.R;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.fragments.ConfigFragment;
import br.com.allaria.movit.fragments.MapFragment;
import br.com.allaria.movit.fragments.VisitListFragment;
import br.com.allaria.movit.fragments.WebViewMapFragment;

public class DrawerTest extends MainScreenTestBase {

    /**
     * The fragment now in container_body, which is the screen the last drawer pick or back step
     * left there.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static int icon(MainActivity main, int position) {
        ImageView icon = drawerRow(main.findViewById(R.id.drawerList), position).findViewById(R.id.icon);
        // Compares the resource the icon's drawable was created from, read through Robolectric's
        // drawable shadow, rather than its pixels.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fullMenuOpensScreenWithItsTitleAndBackReturnsToMap() {
        MainActivity main = mainScreen("MOVIT", "joao", "1234");
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.nav_drawer_labels)), drawerTitles(main));
        int[] icons = {R.drawable.menu_0, R.drawable.menu_1, R.drawable.menu_2, R.drawable.menu_3,
                R.drawable.menu_4, R.drawable.menu_5, R.drawable.menu_6, R.drawable.menu_7};
        // Row i must carry icon menu_i, so the icons follow the label order of the full menu.
        for (int i = 0; i < icons.length; i++) assertEquals(icons[i], icon(main, i));

        tapDrawer(main, "Configurações");
        assertTrue(screen(main) instanceof ConfigFragment);
        assertEquals(main.getString(R.string.title_config), main.getSupportActionBar().getTitle());

        main.onBackPressed();
        // Back pops the fragment transaction; running pending transactions applies it now so the
        // map is in container_body before the checks.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen(main) instanceof MapFragment);
        assertEquals(main.getString(R.string.title_map), main.getSupportActionBar().getTitle());
    }

    /** maria may use neither reports nor commands: the rows left must still open their own screens. */
    @Test
    public void menuWithoutReportsAndCommandsKeepsEachRowOnItsScreen() {
        MainActivity main = mainScreen("MOVIT", "maria", "abcd");
        // Reports and commands are left out, so the rows after Eventos move up; a menu that mapped
        // taps by position alone would open the wrong screens for Visitas and Configurações.
        assertEquals(Arrays.asList("Mapa", "Veículos", "Eventos", "Configurações", "Visitas", "Sair"), drawerTitles(main));
        tapDrawer(main, "Visitas");
        assertTrue(screen(main) instanceof VisitListFragment);
        tapDrawer(main, "Configurações");
        assertTrue(screen(main) instanceof ConfigFragment);
    }

    @Test
    public void limitedMenuHasMapAndExit() {
        MainActivity main = mainScreen("ROTA", "lia", "lia1");
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.nav_drawer_labels_limited)), drawerTitles(main));
        assertEquals(R.drawable.menu_0, icon(main, 0));
        // The limited menu's second row uses menu_6, the icon of the full menu's seventh row.
        assertEquals(R.drawable.menu_6, icon(main, 1));
        assertTrue(screen(main) instanceof WebViewMapFragment);

        tapDrawer(main, "Sair");
        // Sair opens a dialog, and the web map stays in container_body while that dialog shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(main) instanceof WebViewMapFragment);
    }
}
