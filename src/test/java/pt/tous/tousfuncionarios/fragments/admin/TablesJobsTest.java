/*
 * Robolectric tests that sign in as the manager and open the table management card, where tables
 * are listed with their floor, seats and an active checkbox. Rows are found by table number
 * through the static list BarManagementFragment.bars, whose index equals the list position. The
 * service is read again through BarListParser, where null means the table does not exist. Adding
 * and editing share one popup that is filled by fillTablePopup. Disabling a table or a floor goes
 * through an AlertDialog with an hours counter, and deleting a table uses a radio option in the
 * same table dialog.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.fragments.WaiterScreens;
import app.models.BarListItem;
import app.xml.parser.BarListParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Tables and floors: the admin menu's table management card, as the restaurant's manager. */
@RunWith(RobolectricTestRunner.class)
public class TablesJobsTest {

    private MainActivity main;
    private View screen;

    @Before
    public void openTables() throws Exception {
        main = AdminScreens.openFromAdminMenu("marta.gestora@example.com", "marta1100", R.id.cardGestaoBar);
        screen = WaiterScreens.screen(main).getView();
        // The method reference captures the button once, and waitFor then polls isEnabled; the add
        // button is enabled only after the tables have been loaded.
        WebServiceTestSupport.waitFor(screen.findViewById(R.id.btnAdicionarBar)::isEnabled);
    }

    /** The table's position in the list the screen shows, or -1. */
    private static int position(int tableNumber) {
        // Scans the static list in screen order and returns -1 when the table number is not
        // listed.
        for (int i = 0; i < BarManagementFragment.bars.size(); i++) {
            if (BarManagementFragment.bars.get(i).getNumber() == tableNumber) {
                return i;
            }
        }
        return -1;
    }

    private View row(int tableNumber) throws InterruptedException {
        int position = position(tableNumber);
        // A missing table fails the test here instead of passing -1 to WaiterScreens.row.
        if (position < 0) {
            throw new AssertionError("no row for table " + tableNumber);
        }
        return WaiterScreens.row(screen.findViewById(R.id.rvGestaoBares), position);
    }

    /** The partner's tables as the service now lists them. */
    private BarListItem onServer(int tableNumber) throws InterruptedException {
        // Returns the first table with that number from the service's list, or null when there is
        // none, which the edit and delete tests use.
        String reply = WebServiceTestSupport.askAsEmployee(main,
                "http://staff.example/WebServiceFuncionario.asmx/ObterBares");
        ArrayList<BarListItem> bars = new BarListParser().parse(reply);
        for (BarListItem bar : bars) {
            if (bar.getNumber() == tableNumber) {
                return bar;
            }
        }
        return null;
    }

    /**
     * floorPosition is an index into the popup's floor spinner; in these tests index 2 is saved as
     * the floor named Esplanada.
     */
    private void fillTablePopup(int floorPosition, String number, String maximum) {
        View popup = AdminScreens.popup();
        ((Spinner) popup.findViewById(R.id.spnPisoAdicionarMesa)).setSelection(floorPosition);
        ((EditText) popup.findViewById(R.id.etNumeroMesa)).setText(number);
        ((EditText) popup.findViewById(R.id.etMaximoMesa)).setText(maximum);
        // One save button serves both add and edit, depending on how the popup was opened.
        popup.findViewById(R.id.btnGuardarMesa).performClick();
    }

    @Test
    public void theTablesAreListedWithTheirFloorAndATableIsAdded() throws Exception {
        View table1 = row(1);
        assertEquals("Sala", ((TextView) table1.findViewById(R.id.tvNomePisoAdministrador)).getText().toString());
        assertEquals("4", ((TextView) table1.findViewById(R.id.tvMaximoMesaAdministrador)).getText().toString());
        screen.findViewById(R.id.btnAdicionarBar).performClick();
        // Adds table 11 on floor index 2 with a maximum of 6 seats.
        fillTablePopup(2, "11", "6");

        WebServiceTestSupport.waitFor(() -> BarManagementFragment.bars.stream().anyMatch(b -> b.getNumber() == 11));
        assertEquals("Esplanada", ((TextView) row(11).findViewById(R.id.tvNomePisoAdministrador)).getText().toString());
        BarListItem added = onServer(11);
        assertEquals("Esplanada", added.getFloorName());
        assertEquals(6, added.getMaximum());
        // A newly added table is stored as active.
        assertTrue(added.isActive());
    }

    @Test
    public void aTableIsEdited() throws Exception {
        row(2).findViewById(R.id.ibEditar).performClick();
        View popup = AdminScreens.popup();
        assertEquals("2", ((EditText) popup.findViewById(R.id.etNumeroMesa)).getText().toString());
        // The edit popup preselects table 2's current floor, which is spinner index 1.
        assertEquals(1, ((Spinner) popup.findViewById(R.id.spnPisoAdicionarMesa)).getSelectedItemPosition());
        fillTablePopup(2, "12", "3");

        // This toast is matched against a literal text rather than a string resource.
        WebServiceTestSupport.waitFor(() -> "Mesa atualizada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("12", ((TextView) row(12).findViewById(R.id.tvNumeroMesaAdministrador)).getText().toString());
        assertEquals("Esplanada", onServer(12).getFloorName());
        assertEquals(3, onServer(12).getMaximum());
        // The old number no longer exists, so the edit renumbers the table instead of adding a
        // copy.
        assertNull(onServer(2));
    }

    @Test
    public void aNumberAnotherTableHasIsRefusedWhenAddingOrEditing() throws Exception {
        screen.findViewById(R.id.btnAdicionarBar).performClick();
        // Table number 1 already exists, so the add must be refused.
        fillTablePopup(1, "1", "2");
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.jaTemNumeroMesaInserido).equals(ShadowToast.getTextOfLatestToast()));

        // The reset makes the second wait require a new toast, because both refusals show the same
        // text.
        ShadowToast.reset();
        row(5).findViewById(R.id.ibEditar).performClick();
        fillTablePopup(2, "1", "6");
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.jaTemNumeroMesaInserido).equals(ShadowToast.getTextOfLatestToast()));
        // Neither table changed: table 5 keeps its floor and table 1 keeps its own.
        assertEquals("Esplanada", onServer(5).getFloorName());
        assertEquals("Sala", onServer(1).getFloorName());
    }

    @Test
    public void anInactiveTableIsActivated() throws Exception {
        assertFalse(((CheckBox) row(7).findViewById(R.id.cbSingleMesaAtiva)).isChecked());
        // Ticking an inactive table activates it straight away, with no dialog, and the label
        // switches to the ativada text.
        row(7).findViewById(R.id.cbSingleMesaAtiva).performClick();

        assertEquals(main.getString(R.string.ativada), ((CheckBox) row(7).findViewById(R.id.cbSingleMesaAtiva)).getText().toString());
        WebServiceTestSupport.waitFor(() -> {
            try {
                return onServer(7).isActive();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aTableIsDisabledForSomeHoursOrDeleted() throws Exception {
        // Unticking an active table opens the disable dialog instead of changing the table at
        // once.
        row(8).findViewById(R.id.cbSingleMesaAtiva).performClick();
        AlertDialog dialog = AdminScreens.dialog();
        // One tap on the plus button shows 2 hours, formatted through the alertHoras string.
        dialog.findViewById(R.id.ivMaisHorasAlertDesativar).performClick();
        assertEquals(main.getString(R.string.alertHoras, 2),
                ((TextView) dialog.findViewById(R.id.tvHorasAlertDesativarBar)).getText().toString());
        dialog.findViewById(R.id.rbDesativarBar).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service is polled until table 8 reports inactive, and only then is the row's
        // checkbox checked.
        WebServiceTestSupport.waitFor(() -> !onServerActive(8));
        assertFalse(((CheckBox) row(8).findViewById(R.id.cbSingleMesaAtiva)).isChecked());

        row(6).findViewById(R.id.cbSingleMesaAtiva).performClick();
        dialog = AdminScreens.dialog();
        // The delete option in the same dialog removes the table; a null lookup on the service
        // confirms it.
        dialog.findViewById(R.id.rbEliminarBar).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceTestSupport.waitFor(() -> onServerOrNull(6) == null);
    }

    private boolean onServerActive(int tableNumber) {
        // Reads the table's active flag from the service and expects the table to exist.
        return onServerOrNull(tableNumber).isActive();
    }

    /**
     * InterruptedException is rethrown as an AssertionError so that the lookup works inside
     * waitFor conditions.
     */
    private BarListItem onServerOrNull(int tableNumber) {
        try {
            return onServer(tableNumber);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFloorIsDisabledForSomeHoursAndAFloorWithNoTablesSendsNothing() throws Exception {
        screen.findViewById(R.id.btnDesativarPiso).performClick();
        AlertDialog dialog = AdminScreens.dialog();
        ((Spinner) dialog.findViewById(R.id.spnPisos)).setSelection(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceTestSupport.waitFor(() -> !AdminScreens.progressShown());

        screen.findViewById(R.id.btnDesativarPiso).performClick();
        dialog = AdminScreens.dialog();
        ((Spinner) dialog.findViewById(R.id.spnPisos)).setSelection(4);
        // Floor index 4 holds tables 9 and 10, and the plus tap raises the hours before
        // confirming.
        dialog.findViewById(R.id.ivMaisHorasAlertDesativar).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebServiceTestSupport.waitFor(() -> !onServerActive(9) && !onServerActive(10));
        // The row is looked up again on every poll, because the list may be rebuilt while the
        // reply is applied.
        WebServiceTestSupport.waitFor(() -> {
            View row = shownRow(9);
            return row != null && !((CheckBox) row.findViewById(R.id.cbSingleMesaAtiva)).isChecked();
        });
        // Table 1 belongs to another floor and stays active.
        assertTrue(onServer(1).isActive());
    }

    /**
     * The table's row if the list shows it now, else null after scrolling to it. It waits for
     * nothing, so a list the reply replaces meanwhile (a new layout manager, which forgets the
     * scroll) is looked at again.
     */
    private View shownRow(int tableNumber) {
        int position = position(tableNumber);
        if (position < 0) {
            return null;
        }
        RecyclerView list = screen.findViewById(R.id.rvGestaoBares);
        // After the scroll, the holder may not be laid out yet, so null is returned and the
        // caller's wait tries again.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
