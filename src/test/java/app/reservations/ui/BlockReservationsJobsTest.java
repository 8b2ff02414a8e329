/*
 * Exercises the screen that lists periods in which reservations are blocked, reached from the
 * drawer item nav_reservas_2us; setUp first checks that this login can see that item. Tests add a
 * block for the next hours through btnAgora and one between two chosen days and hours through
 * btnMaisTarde, each after a confirmation dialog. They read the rows' tvData texts back, and one
 * block is then deleted through its row's delete icon. Every step idles the main looper through
 * settleLayout so dialogs and adapter changes are in place before the next read.
 */
package app.reservations.ui;

import static app.reservations.ui.ReservationsJobsTest.shown;
import static app.reservations.ui.ReservationsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Periods without reservations, from the drawer of a restaurant's administrator. */
@RunWith(RobolectricTestRunner.class)
public class BlockReservationsJobsTest {

    private MainActivity main;
    /**
     * The periods RecyclerView. It is set in setUp once its adapter exists, and periods() and the
     * row clicks read it.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        main = WebServiceTestSupport.loginAs("rita.mendes@example.com", "rita1234");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_reservas_2us).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_reservas_2us, 0);
        waitFor(() -> shown(main) instanceof BlockReservationsFragment && shown(main).getView() != null);
        list = shown(main).getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null);
        // Lets the first rows be laid out, so periods() finds child views to read.
        ReservationsJobsTest.settleLayout();
    }

    @After
    public void tearDown() throws InterruptedException {
        ReservationsJobsTest.settle();
    }

    /**
     * Reads the tvData text of each row that is laid out, in child order. A period scrolled off
     * screen is not in the result, and an index in the result is also the child index used with
     * getChildAt.
     */
    private List<String> periods() {
        ReservationsJobsTest.settleLayout();
        List<String> periods = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            periods.add(((TextView) list.getChildAt(i).findViewById(R.id.tvData)).getText().toString());
        }
        return periods;
    }

    /**
     * Clicks the given button of the latest appcompat AlertDialog, then settles so the dialog that
     * this opens, or the change it makes to the list, is in place.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ReservationsJobsTest.settleLayout();
    }

    /**
     * Sets a date, then a time, through the two dialogs a date text opens. The time dialog is
     * taken as the latest dialog after the date's OK, so this relies on that OK opening it. Month
     * 7 is August since months are zero-based, and minutes are always 0; for example pick(text,
     * 10, 18) gives 10 August 2030 at 18:00.
     */
    private static void pick(View dateText, int day, int hour) {
        dateText.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 7, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
    }

    @Test
    public void aBlockForTheNextHoursIsListedAndThenDeleted() throws Exception {
        // A block that exists before the test; it must stay listed throughout.
        assertTrue(periods().contains("de: 2030-07-01 12:00 a: 2030-07-01 16:00"));
        int before = list.getAdapter().getItemCount();

        shown(main).getView().findViewById(R.id.btnAgora).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new block starts at the current time, so today's date from the device clock is what
        // its text must begin with after "de: ".
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        hours.findViewById(R.id.ivMaisHorasAlertDesativar).performClick();
        // After one tap on the plus, the dialog's text is the alertHoras string formatted with 2.
        assertEquals(main.getString(R.string.alertHoras, 2), ((TextView) hours.findViewById(R.id.tvHorasAlertDesativarBar)).getText().toString());
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        // The add is answered asynchronously, so the test waits for exactly one more item.
        waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        String added = periods().stream().filter(p -> p.startsWith("de: " + today)).findFirst().orElse(null);
        assertTrue(periods().toString(), added != null);

        // The index in periods() is also the child position, so the delete icon clicked belongs to
        // the row just added.
        int row = periods().indexOf(added);
        list.getChildAt(row).findViewById(R.id.imgApagar).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The count going back to its earlier value, and the text disappearing, show that the
        // delete reached the list.
        waitFor(() -> list.getAdapter().getItemCount() == before);
        assertFalse(periods().contains(added));
    }

    @Test
    public void aBlockFromADayAndHourToAnotherIsAddedAndAnEndBeforeTheStartIsRefused() throws Exception {
        View screen = shown(main).getView();
        screen.findViewById(R.id.btnMaisTarde).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        AlertDialog period = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a start is picked; confirming with no end gives the same toast as an end earlier
        // than the start.
        pick(period.findViewById(R.id.tvDataInicio), 10, 18);
        // only a start: refused
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        assertEquals(main.getString(R.string.dataInicialMaiorDataFinal), ShadowToast.getTextOfLatestToast());
        // only an end, in a new dialog: refused too, the earlier start is not sent
        int before = list.getAdapter().getItemCount();
        screen.findViewById(R.id.btnMaisTarde).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Clears the last toast so the next assert can't pass on the identical message from the
        // first refusal.
        ShadowToast.reset();
        period = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only an end, in a fresh dialog; the refusal shows that the start chosen in the earlier
        // dialog was not carried over.
        pick(period.findViewById(R.id.tvDataFim), 12, 20);
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        assertEquals(main.getString(R.string.dataInicialMaiorDataFinal), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnMaisTarde).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        period = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(period.findViewById(R.id.tvDataInicio), 10, 18);
        // The end, 11 August at 02:00, is on the next day, so it comes after the 18:00 start even
        // though its hour is smaller.
        pick(period.findViewById(R.id.tvDataFim), 11, 2);
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        // Both values are shown as "yyyy-MM-dd HH:mm", in the form "de: start a: end".
        waitFor(() -> periods().contains("de: 2030-08-10 18:00 a: 2030-08-11 02:00"));
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }
}
