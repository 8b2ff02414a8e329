/*
 * Robolectric tests of the waiter's tables screen, reached through WaiterScreens.openTables, using
 * the WaiterScreens helpers to find staff-strip rows, table groups, popups and rows by text.
 * withColleague adds a second employee to the staff strip. typeCode presses keypad buttons by
 * resource name, and a long press followed by a tap on the tooltip logs a colleague out. Tests
 * share static state in EmployeeTableFragment (funcionarioSelecionado, funcionarios) and the
 * "ListaFuncionarios" preferences. Other tests cover seating a reservation, the device-stored
 * waiting list, a staff push message after a pause and resume, and restoring the staff list in a
 * new activity.
 */
package app.fragments;

import static app.fragments.WaiterScreens.groupName;
import static app.fragments.WaiterScreens.popup;
import static app.fragments.WaiterScreens.row;
import static app.fragments.WaiterScreens.rowWithText;
import static app.fragments.WaiterScreens.screen;
import static app.fragments.WaiterScreens.staff;
import static app.fragments.WaiterScreens.table;
import static app.fragments.WaiterScreens.tableGroups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.FirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class EmployeeTableJobsTest {

    @Test
    public void theSalaTileOpensTheOpenTablesGroupedByWaiterWithTheOwnGroupFirst() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        assertEquals(main.getString(R.string.sala), MainActivity.toolbar.getTitle().toString());
        // The logged-in waiter is row 0 of the staff strip and also the first table group.
        assertEquals("Helena Sousa", ((TextView) row(staff(main), 0).findViewById(R.id.tvNome)).getText().toString());
        assertEquals("Helena Sousa", groupName(main, 0));
        assertNotNull(table(main, 0, "1"));
        // Walks back from the last group until it reaches the colleague's group.
        int diogo = tableGroups(main).getAdapter().getItemCount() - 1;
        while (!groupName(main, diogo).equals("Diogo Lima")) {
            diogo--;
        }
        // Table 2 appears in the colleague's group and table 1 does not, so each table sits only
        // in its waiter's group.
        assertNotNull(table(main, diogo, "2"));
        assertNull(table(main, diogo, "1"));
    }

    @Test
    public void aFreeTableIsOpenedFromThePopupAndJoinsTheWaitersGroup() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        screen(main).getView().findViewById(R.id.fabAdicionarEmpregadoMesa).performClick();
        // The free-table popup appears asynchronously.
        WebServiceTestSupport.waitFor(() -> popup() != null && popup().isShowing());
        RecyclerView free = popup().getContentView().findViewById(R.id.rvSelecaoMesa);
        // Table 1 is already open, so it is not offered among the free tables. rowWithText gives
        // null when no row matches.
        assertNull(rowWithText(free, R.id.tvNumeroMesa, "1"));
        rowWithText(free, R.id.tvNumeroMesa, "4").performClick();

        WebServiceTestSupport.waitFor(() -> !popup().isShowing());
        // table declares InterruptedException, which the condition lambda cannot throw. It is
        // rethrown unchecked as an AssertionError.
        WebServiceTestSupport.waitFor(() -> {
            try {
                // Group 0 is the active waiter's own group, so the new table must land there.
                return table(main, 0, "4") != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Fills and submits the add-colleague popup. The service's answer arrives later, so callers
     * wait for its effect.
     */
    private static void addColleague(MainActivity main, String email, String password) {
        screen(main).getView().findViewById(R.id.ivAdicionarEmpregadoMesa).performClick();
        View form = popup().getContentView();
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etPassword)).setText(password);
        form.findViewById(R.id.btnAdicionarFuncionario).performClick();
    }

    private static void typeCode(String code) {
        View keypad = popup().getContentView();
        for (char digit : code.toCharArray()) {
            // Each digit resolves a button id by name, e.g. "7171" presses btn7, btn1, btn7, btn1.
            // getIdentifier returns 0 for a name it does not know, and findViewById then gives
            // null.
            keypad.findViewById(keypad.getResources().getIdentifier("btn" + digit, "id", keypad.getContext().getPackageName())).performClick();
        }
    }

    private static MainActivity withColleague() throws Exception {
        MainActivity main = WaiterScreens.openTables();
        addColleague(main, "diogo.lima@example.com", "diogo701");
        // The strip grows from one row to two once the service accepts the colleague.
        WebServiceTestSupport.waitFor(() -> staff(main).getAdapter().getItemCount() == 2);
        return main;
    }

    @Test
    public void aColleagueSignsInToTheStaffStripAndIsKeptForTheShift() throws Exception {
        MainActivity main = withColleague();

        assertEquals("Diogo Lima", ((TextView) row(staff(main), 1).findViewById(R.id.tvNome)).getText().toString());
        // The colleague is stored as a string in slot "Funcionario1" and parsed back with
        // Employee.fromString.
        String stored = main.getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE).getString("Funcionario1", "");
        assertEquals(701, new app.models.Employee().fromString(stored).getEmployeeId());
    }

    @Test
    public void aWrongPasswordOrAnEmployeeOfAnotherPartnerIsNotAdded() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        addColleague(main, "diogo.lima@example.com", "wrong");
        // Each attempt waits for its own toast: wrong credentials first, then an employee of
        // another partner. The strip must still hold only the logged-in waiter.
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.emailPasswordErradas).equals(ShadowToast.getTextOfLatestToast()));
        addColleague(main, "ana.lopes@example.com", "ana12345");
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.funcionarioNaoPertenceParceiro).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, staff(main).getAdapter().getItemCount());
    }

    @Test
    public void theColleaguesQuickCodeMakesHimTheActiveWaiterWithHisTablesFirst() throws Exception {
        MainActivity main = withColleague();

        row(staff(main), 1).performClick();
        typeCode("7171");

        assertFalse(popup().isShowing());
        // funcionarioSelecionado is the staff-strip index of the active waiter, and 1 is the
        // colleague's row.
        assertEquals(1, EmployeeTableFragment.funcionarioSelecionado);
        assertEquals(View.VISIBLE, row(staff(main), 1).findViewById(R.id.ivCheckFuncionario).getVisibility());
        // The active waiter's group moves to first place.
        assertEquals("Diogo Lima", groupName(main, 0));
    }

    @Test
    public void aWrongQuickCodeIsRefused() throws Exception {
        MainActivity main = withColleague();

        row(staff(main), 1).performClick();
        typeCode("7070");

        // A wrong code keeps the keypad open for another try and leaves row 0 active.
        assertTrue(popup().isShowing());
        assertEquals(0, EmployeeTableFragment.funcionarioSelecionado);
        assertEquals("Helena Sousa", groupName(main, 0));
    }

    @Test
    public void theLongPressTooltipLogsTheColleagueOut() throws Exception {
        MainActivity main = withColleague();

        // A long press opens a tooltip popup. Tapping its content logs the colleague out.
        row(staff(main), 1).performLongClick();
        popup().getContentView().performClick();

        WebServiceTestSupport.waitFor(() -> staff(main).getAdapter().getItemCount() == 1);
        // The slot is not removed but set to the literal "nulo".
        assertEquals("nulo", main.getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE).getString("Funcionario1", ""));
        // The selection falls back to the first row.
        assertEquals(0, EmployeeTableFragment.funcionarioSelecionado);
    }

    @Test
    public void loggingOutTheActiveColleagueMovesTheCheckMarkToTheFirstRow() throws Exception {
        MainActivity main = withColleague();
        row(staff(main), 1).performClick();
        typeCode("7171");

        row(staff(main), 1).performLongClick();
        popup().getContentView().performClick();

        WebServiceTestSupport.waitFor(() -> staff(main).getAdapter().getItemCount() == 1);
        // the list lays out on the next frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The check mark moves to the one remaining row.
        assertEquals(View.VISIBLE, row(staff(main), 0).findViewById(R.id.ivCheckFuncionario).getVisibility());
    }

    @Test
    public void aReservationOfTheListIsSeatedAtTheTableChosenForIt() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        screen(main).getView().findViewById(R.id.viewListaReservas).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof app.reservations.ui.ListReservationsFragment);
        RecyclerView reservations = screen(main).getView().findViewById(R.id.rvListaReservas);
        WebServiceTestSupport.waitFor(() -> reservations.getAdapter() != null);
        rowWithText(reservations, "Rui Teixeira").performClick();
        WebServiceTestSupport.waitFor(() -> popup() != null && popup().isShowing());
        // Picks table 6 in the table popup for the reservation.
        rowWithText(popup().getContentView().findViewById(R.id.rvSelecaoMesa), R.id.tvNumeroMesa, "6").performClick();

        // Seating returns to the tables screen, where table 6 must appear in the active waiter's
        // group.
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment);
        WebServiceTestSupport.waitFor(() -> {
            try {
                return tableGroups(main).getAdapter() != null && table(main, 0, "6") != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theWaitingListAddsListsAndDeletesEntriesOnTheDevice() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        screen(main).getView().findViewById(R.id.viewListaEspera).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof app.orders.articles.WaitingListFragment);
        View list = screen(main).getView();
        ((EditText) list.findViewById(R.id.etNome)).setText("Família Nunes");
        ((EditText) list.findViewById(R.id.etPax)).setText("5");
        list.findViewById(R.id.btnAdicionar).performClick();
        ((EditText) list.findViewById(R.id.etNome)).setText("Rosa Lopes");
        ((EditText) list.findViewById(R.id.etPax)).setText("2");
        list.findViewById(R.id.btnAdicionar).performClick();
        RecyclerView entries = list.findViewById(R.id.rvListaEspera);
        assertEquals(2, entries.getAdapter().getItemCount());
        // Entries are listed in the order added: the second one sits at index 1.
        assertEquals("Rosa Lopes", ((TextView) row(entries, 1).findViewById(R.id.tvNome)).getText().toString());
        View entry = row(entries, 0);
        assertEquals("Família Nunes", ((TextView) entry.findViewById(R.id.tvNome)).getText().toString());

        // Deleting asks for confirmation, and only the positive button removes the entry.
        entry.findViewById(R.id.imgApagar).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceTestSupport.waitFor(() -> entries.getAdapter().getItemCount() == 1);
        assertEquals("Rosa Lopes", ((TextView) row(entries, 0).findViewById(R.id.tvNome)).getText().toString());
        // The waiting list lives in the device database, so the check reads it through
        // CatalogDatabaseHelper and closes the cursor afterwards.
        android.database.Cursor stored = new pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper(main).getWaitingList();
        assertEquals(1, stored.getCount());
        stored.close();
    }

    @Test
    public void aWaitingEntryWithoutNameIsRefused() throws Exception {
        MainActivity main = WaiterScreens.openTables();

        screen(main).getView().findViewById(R.id.viewListaEspera).performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof app.orders.articles.WaitingListFragment);
        View list = screen(main).getView();
        ((EditText) list.findViewById(R.id.etPax)).setText("2");
        // Pressing add with a party size but no name shows an error on the name field and adds
        // nothing.
        list.findViewById(R.id.btnAdicionar).performClick();

        assertEquals(main.getString(R.string.nomeMalPreenchido),
                ((com.google.android.material.textfield.TextInputLayout) list.findViewById(R.id.tilNome)).getError().toString());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.rvListaEspera)).getAdapter().getItemCount());
    }

    @Test
    public void aStaffMessageStillShowsOnTheTablesAfterTheAppCameBackFromTheBackground() throws Exception {
        MainActivity main = WaiterScreens.openTables();
        Instrumentation instrumentation = new Instrumentation();
        // A pause and resume before the push reproduces the app coming back from the background.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);

        Map<String, String> message = new HashMap<>();
        // The payload carries only string pairs, and the message text is what the tables screen
        // must show.
        message.put("ID", "PRO11");
        message.put("Id_Relacao", "0");
        message.put("Horas", "0");
        message.put("Mensagem", "Reunião às 18h");
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        // Idling the main looper for two seconds lets work the service posted run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Reunião às 18h", WaiterScreens.text(screen(main).getView(), R.id.tvNotificacao));
    }

    @Test
    public void theStaffOfLastEveningsShiftIsBackWhenTheAppReturnsInANewProcess() throws Exception {
        MainActivity main = withColleague();
        // the list was saved yesterday at 23:30; the app's process then ended and its menu comes back
        Calendar lastEvening = Calendar.getInstance();
        // e.g. a test run on any day uses 23:30 of the previous calendar day.
        lastEvening.add(Calendar.DAY_OF_MONTH, -1);
        lastEvening.set(Calendar.HOUR_OF_DAY, 23);
        lastEvening.set(Calendar.MINUTE, 30);
        // commit writes synchronously, so the new activity reads the changed date.
        main.getSharedPreferences("ListaFuncionarios", Context.MODE_PRIVATE).edit().putString("DataLogin",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(lastEvening.getTime())).commit();
        // Clearing the static list means the two rows can only come back from the stored
        // preferences.
        EmployeeTableFragment.funcionarios.clear();
        // A fresh MainActivity built from the same intent stands in for the app's new process.
        MainActivity back = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();

        ((View) back.findViewById(R.id.ivBar).getParent()).performClick();
        WebServiceTestSupport.waitFor(() -> screen(back) instanceof EmployeeTableFragment);
        // Both the waiter and the colleague must be restored.
        assertEquals(2, staff(back).getAdapter().getItemCount());
    }
}
