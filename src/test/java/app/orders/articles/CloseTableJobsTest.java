/*
 * Exercises closing a table from its detail screen. closeScreenOf reaches the closing fragment,
 * and each test then fills the taxpayer and payment fields and checks the outcome through toasts,
 * view visibility and the lock mode of the navigation drawer. After a close the app stays locked
 * until a code is typed on the popup keypad, which typeCode and the keypad's erase button drive.
 * Both tests rely on the seeded tables 5 and 8 and on the static drawerLayout of MainActivity,
 * which drawerLocked reads.
 */
package app.orders.articles;

import static app.fragments.WaiterScreens.popup;
import static app.fragments.WaiterScreens.screen;
import static app.fragments.WaiterScreens.table;
import static app.fragments.WaiterScreens.text;
import static app.orders.articles.TableDetailJobsTest.dialog;
import static app.orders.articles.TableDetailJobsTest.openTableNumber;
import static app.orders.articles.TableDetailJobsTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.fragments.EmployeeTableFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CloseTableJobsTest {

    /** Opens the table, answers "no" to the discount and taps the button again to reach the closing screen. */
    private static MainActivity closeScreenOf(String number) throws Exception {
        MainActivity main = openTableNumber(number);
        View detail = screen(main).getView();
        detail.findViewById(R.id.btnTerminarMesa).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the dialog's answer is handled before the button is
        // tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap only raised the dialog; this second tap on the same button is the one that
        // leads to CloseTableFragment.
        detail.findViewById(R.id.btnTerminarMesa).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof CloseTableFragment && screen(main).getView() != null);
        return main;
    }

    private static boolean drawerLocked() {
        // Counts as locked only in LOCK_MODE_LOCKED_CLOSED on the start edge; every other mode,
        // unlocked included, reads as false.
        return MainActivity.drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    @Test
    public void aDeliveredTableIsPaidClosedAndTheSupervisorsCodeUnlocksTheApp() throws Exception {
        MainActivity main = closeScreenOf("5");

        View close = screen(main).getView();
        // The description is the string resource filled with the table number "5" and its total
        // "12.5".
        assertEquals(main.getString(R.string.descricaoTerminarMesa, "5", "12.5"), text(close, R.id.tvDescricao));
        ((EditText) close.findViewById(R.id.etContribuinte)).setText("123456789");
        // The check icon shows as soon as the nine-digit number is set, before any submit.
        assertEquals(View.VISIBLE, close.findViewById(R.id.ivContribuinteCerto).getVisibility());
        ((EditText) close.findViewById(R.id.etNome)).setText("Ana Silva");
        ((EditText) close.findViewById(R.id.etMorada)).setText("Rua do Sol 10, Porto");
        close.findViewById(R.id.rbNumerario).performClick();
        close.findViewById(R.id.btnTerminar).performClick();
        // Polls for the mesaTerminada toast because the close reply arrives asynchronously.
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.mesaTerminada).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful close the button hides and the drawer locks, so the user can't leave
        // the screen yet.
        assertEquals(View.GONE, close.findViewById(R.id.btnTerminar).getVisibility());
        assertTrue(drawerLocked());

        // Back on the locked screen opens the keypad; code 2222 unlocks the drawer and relabels
        // the button as voltar.
        main.onBackPressed();
        typeCode("2222");
        assertFalse(drawerLocked());
        assertEquals(main.getString(R.string.voltar), text(close, R.id.btnTerminar));
        // A cash payment asks how the invoice was issued: on paper.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the app unlocked, the button returns to the tables, where table 5 no longer appears
        // in the first group.
        close.findViewById(R.id.btnTerminar).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment
                && ((RecyclerView) screen(main).getView().findViewById(R.id.rvMesasEmpregadoMesa)).getAdapter() != null);
        assertNull(table(main, 0, "5"));
    }

    @Test
    public void noPaymentMethodOrAnInvalidNifIsRefusedAndAWrongCodeKeepsTheAppLocked() throws Exception {
        MainActivity main = closeScreenOf("8");

        View close = screen(main).getView();
        // With no payment method chosen, the first submit is refused with a toast asking for one.
        close.findViewById(R.id.btnTerminar).performClick();
        assertEquals(main.getString(R.string.selecioneMetodoPagamento), ShadowToast.getTextOfLatestToast());
        close.findViewById(R.id.rbMultibanco).performClick();
        ((EditText) close.findViewById(R.id.etContribuinte)).setText("123456780");
        close.findViewById(R.id.btnTerminar).performClick();
        assertEquals(main.getString(R.string.contribuinteMalPreenchido), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, close.findViewById(R.id.btnTerminar).getVisibility());

        main.onBackPressed();
        // A wrong code leaves the popup open, the drawer locked and the closing screen in place.
        typeCode("1111");
        assertTrue(popup().isShowing());
        assertTrue(drawerLocked());
        assertTrue(screen(main) instanceof CloseTableFragment);

        // The right code, after erasing the wrong one, lets the user go.
        View keypad = popup().getContentView();
        // Four erase taps clear the four digits typed before, so 2222 is entered into an empty
        // code.
        for (int i = 0; i < 4; i++) {
            keypad.findViewById(R.id.ivApagar).performClick();
        }
        typeCode("2222");
        assertFalse(drawerLocked());
    }
}
