/*
 * Drives the waiter's table screens under Robolectric by tapping views and polling until the
 * expected fragment and its lists are ready, then returns the views other tests assert on.
 * openTables logs in and reaches the table groups, and table and openTable look up a table inside
 * the first group's nested list. row underpins every lookup by scrolling a RecyclerView until the
 * holder at a position exists. All lookups go through screen, which reads whatever fragment fills
 * the main frame at call time, so each helper reflects the screen shown now rather than one seen
 * earlier.
 */
package app.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/**
 * Taps through the waiter's tables of the seeded restaurant 700 as a user does; its screen, row and
 * text lookups serve every screen's tests.
 */
public final class WaiterScreens {

    public static final String EMAIL = "helena.sousa@example.com";
    public static final String PASSWORD = "helena700";

    private WaiterScreens() {
    }

    /** Logs in as the waiter Helena, taps the main menu's "Sala" tile and waits for her tables. */
    public static MainActivity openTables() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        // The click goes to the parent of the ivBar image, the tile container, not to the image
        // itself.
        View tile = (View) screen(main).getView().findViewById(R.id.ivBar).getParent();
        tile.performClick();
        // Waits for the fragment switch and for an adapter with at least one group; checking only
        // the fragment type would let callers read rows before any tables arrive.
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment
                && tableGroups(main).getAdapter() != null && tableGroups(main).getAdapter().getItemCount() > 0);
        return main;
    }

    /**
     * Returns whatever fragment occupies frameMain right now, so after a navigation it can be of
     * another type; callers check it with instanceof or cast it.
     */
    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    /**
     * The outer list and each group's inner list share the id rvMesasEmpregadoMesa; searching from
     * the fragment's root finds the outer one first, because it is an ancestor of the inner ones.
     */
    public static RecyclerView tableGroups(MainActivity main) {
        return screen(main).getView().findViewById(R.id.rvMesasEmpregadoMesa);
    }

    public static RecyclerView staff(MainActivity main) {
        return screen(main).getView().findViewById(R.id.rvEmpregadosMesa);
    }

    /** The row at a position of a list, scrolled into view. */
    public static View row(RecyclerView list, int position) throws InterruptedException {
        // A RecyclerView only creates holders for rows near the visible area, so it scrolls first
        // and then polls until the holder exists; a position past the item count never gets a
        // holder, so the condition never turns true.
        list.scrollToPosition(position);
        WebServiceTestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row of a list holding a TextView with the text, or null. */
    public static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        // Scans in adapter order and stops at the first match, so with duplicate texts the lowest
        // position wins; an empty adapter returns null at once.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** The first row of a list whose TextView with the id shows the text, or null. */
    public static View rowWithText(RecyclerView list, int id, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Compares only the TextView with the given id, so a table number such as "5" cannot
            // match a row that shows 5 in some other text; a row without that id throws
            // NullPointerException.
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The group name of each table group, in order. */
    public static String groupName(MainActivity main, int group) throws InterruptedException {
        return ((TextView) row(tableGroups(main), group).findViewById(R.id.tvNomeEmpregadoMesa)).getText().toString();
    }

    /** The table with the number in a group, or null. */
    public static View table(MainActivity main, int group, String number) throws InterruptedException {
        // The group row holds its own nested list under the same id as the outer list, so
        // searching from the row reaches the inner list of tables.
        RecyclerView tables = row(tableGroups(main), group).findViewById(R.id.rvMesasEmpregadoMesa);
        return rowWithText(tables, R.id.tvNumeroMesa, number);
    }

    /** Taps the table with the number in the waiter's own group (the first) and waits for its detail. */
    public static void openTable(MainActivity main, String number) throws InterruptedException {
        table(main, 0, number).performClick();
        // Also waits for the view and the rvDetalheMesa adapter, so callers can read the detail as
        // soon as this returns.
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof app.orders.articles.TableDetailFragment
                && screen(main).getView() != null
                && ((RecyclerView) screen(main).getView().findViewById(R.id.rvDetalheMesa)).getAdapter() != null);
    }

    public static PopupWindow popup() {
        // The shadow application keeps the last PopupWindow shown anywhere, so this can be a popup
        // from an earlier step, or null if none was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of the TextView with the id in a view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first and is true at the first TextView whose whole text equals
     * the argument; partial matches don't count, and button labels match too, since buttons are
     * TextViews.
     */
    public static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
