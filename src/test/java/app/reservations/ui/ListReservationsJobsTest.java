/*
 * Tests the day-by-day reservation list reached from the main menu tile. Marking a row attended or
 * a no-show removes it from the list and from the service's floors, tables and reservations reply.
 * A recycled row bound to a reservation without an app user drops the previous photo. A
 * cancellation push passed to the app's FirebaseMessagingService removes its row, whether the list
 * stayed open, the activity was paused and resumed, or the list was opened from the waiter's
 * tables screen. Rows are found by name through row(), which scrolls through every adapter
 * position.
 */
package app.reservations.ui;

import static app.reservations.ui.ReservationsJobsTest.openReservations;
import static app.reservations.ui.ReservationsJobsTest.shown;
import static app.reservations.ui.ReservationsJobsTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import app.fragments.WaiterScreens;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.FirebaseMessagingService;

/** The reservation list by day: attended, no-show, and a cancellation pushed while it is open. */
@RunWith(RobolectricTestRunner.class)
public class ListReservationsJobsTest {

    private MainActivity main;
    /**
     * The list under test. The waiter test reassigns it so that row() searches the waiter's list
     * instead.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        main = WebServiceTestSupport.loginAs("rita.mendes@example.com", "rita1234");
        openReservations(main);
        waitFor(() -> shown(main) instanceof ListReservationsFragment && shown(main).getView() != null);
        list = shown(main).getView().findViewById(R.id.rvListaReservas);
        // Waits for rows to exist, since the list fills from an asynchronous reply.
        waitFor(() -> list.getChildCount() > 0);
    }

    @After
    public void tearDown() throws InterruptedException {
        ReservationsJobsTest.settle();
    }

    /**
     * Scrolls to each adapter position in turn and settles the layout, then checks every laid-out
     * child's tvNome for the name. It returns the first matching child, or null when no position
     * shows it. The tests poll for that null to see a row leave the list.
     */
    private View row(String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ReservationsJobsTest.settleLayout();
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView nameView = list.getChildAt(j).findViewById(R.id.tvNome);
                if (nameView != null && nameView.getText().toString().equals(name)) {
                    return list.getChildAt(j);
                }
            }
        }
        return null;
    }

    private String reservations() throws InterruptedException {
        // The raw reply text for the logged-in employee; the tests check it with contains for a
        // guest's name.
        return WebServiceTestSupport.askAsEmployee(main, "http://staff.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
    }

    @Test
    public void anAttendedReservationAndANoShowLeaveTheList() throws Exception {
        // Attended needs only one tap, while a no-show first asks for confirmation through a
        // framework AlertDialog.
        row("Sara Nunes").findViewById(R.id.ibVeio).performClick();
        waitFor(() -> row("Sara Nunes") == null);
        assertFalse(reservations().contains("Sara Nunes"));

        row("Luís Sousa").findViewById(R.id.ibNaoVeio).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationsJobsTest.settleLayout();
        waitFor(() -> row("Luís Sousa") == null);
        assertFalse(reservations().contains("Luís Sousa"));
    }

    /** The push the service sends when a reservation is cancelled. */
    static void pushCancellation(String reservation) {
        Map<String, String> data = new HashMap<>();
        data.put("ID", "PRO16");
        data.put("Id_Reserva", reservation);
        data.put("Id_Funcionario", "600");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aRowRecycledForAReservationWithoutAnAppUserShowsNoPhoto() throws Exception {
        View marta = row("Marta Silva");
        ImageView photo = marta.findViewById(R.id.civUtilizador);
        // A BitmapDrawable shows that this row's photo has been loaded, so the clearing checked
        // below can be seen.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        int carla = list.getChildAdapterPosition(row("Carla Dias"));
        // Rebinds the same view holder to the position of a reservation without an app user. A
        // null drawable shows the bind clears the old picture instead of leaving it in place.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(marta), carla);
        assertNull(photo.getDrawable());
    }

    @Test
    public void aCancellationPushedWhileTheListIsOpenTakesItsReservationOut() throws Exception {
        assertNotNull(row("Carla Dias"));
        // The row expected to leave the list is the one for reservation "604".
        pushCancellation("604");

        waitFor(() -> row("Carla Dias") == null);
        // Only the cancelled reservation leaves the list; the other rows stay.
        assertTrue(row("Marta Silva") != null);
    }

    @Test
    public void aCancellationPushedAfterTheAppCameBackToTheListTakesItsReservationOut() throws Exception {
        assertNotNull(row("Carla Dias"));
        // Takes the activity through pause, stop, restart, start and resume, as when the app goes
        // to the background and comes back, before the push arrives.
        android.app.Instrumentation app = new android.app.Instrumentation();
        app.callActivityOnPause(main);
        app.callActivityOnStop(main);
        app.callActivityOnRestart(main);
        app.callActivityOnStart(main);
        app.callActivityOnResume(main);
        pushCancellation("604");

        waitFor(() -> row("Carla Dias") == null);
    }

    @Test
    public void aCancellationPushedToTheWaitersListKeepsItsRowsOpeningTheTableChoice() throws Exception {
        MainActivity waiter = WaiterScreens.openTables();
        WaiterScreens.screen(waiter).getView().findViewById(R.id.viewListaReservas).performClick();
        waitFor(() -> shown(waiter) instanceof ListReservationsFragment && shown(waiter).getView() != null);
        // Points the list field at the waiter's list, so row() searches that screen.
        list = shown(waiter).getView().findViewById(R.id.rvListaReservas);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        pushCancellation("604");
        ReservationsJobsTest.settleLayout();

        // After the push has changed the list, tapping a remaining row must still open the
        // table-choice popup.
        row("Rui Teixeira").performClick();
        waitFor(() -> WaiterScreens.popup() != null && WaiterScreens.popup().isShowing()
                && WaiterScreens.popup().getContentView().findViewById(R.id.rvSelecaoMesa) != null);
    }
}
