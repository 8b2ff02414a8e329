/*
 * Drives the add-reservation form end to end. Each test opens the floors at a day and hour slot
 * and taps a free table's bubble to reach AddReservationFragment. It then fills in the fields or
 * leaves some empty, and checks the toasts, the floor colours, the reservation list and the rows
 * the service stores. setUp resets the shared static state and the locale before logging in, and
 * tearDown undoes this once late replies have landed, so no test inherits another's selections.
 * The helpers come from ReservationsJobsTest, so the days are in June 2030 and slot n is the hour
 * 12:00 plus n.
 */
package app.reservations.ui;

import static app.fragments.WaiterScreens.text;
import static app.reservations.ui.ReservationsJobsTest.openFloor;
import static app.reservations.ui.ReservationsJobsTest.shown;
import static app.reservations.ui.ReservationsJobsTest.tables;
import static app.reservations.ui.ReservationsJobsTest.waitFor;
import static app.reservations.ui.ReservationsJobsTest.drawable;
import static app.reservations.ui.ReservationsJobsTest.showFloor;
import static app.reservations.ui.ReservationsJobsTest.tapBubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.fragments.FloorFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Adding a reservation from a free table's bubble on the floor. */
@RunWith(RobolectricTestRunner.class)
public class AddReservationJobsTest {

    /**
     * The default locale that newProcess replaced, kept so tearDown can hand it back to
     * endProcess.
     */
    private Locale locale;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // newProcess must run before the login, so the static day and filter selections are zero
        // and the locale is Portuguese before any screen is built.
        locale = ReservationsJobsTest.newProcess();
        main = WebServiceTestSupport.loginAs("rita.mendes@example.com", "rita1234");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Restores the locale, then runs about six seconds of looper time and real sleeps, so
        // replies still in flight land here and not in the next test.
        ReservationsJobsTest.endProcess(locale);
    }

    /**
     * Opens the form for the table at a zero-based index on the floor at that day, slot and time,
     * then waits until the form has a view. It runs the looper half a second more so that values
     * filled in after the view appears are in place before the test reads them. For example,
     * openForm(26, 9, "21:00", 3) opens the fourth table at 21:00 on 26 June.
     */
    private View openForm(int day, int slot, String time, int table) throws Exception {
        tapBubble(openFloor(main, day, slot, time), table);
        waitFor(() -> shown(main) instanceof AddReservationFragment && shown(main).getView() != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return shown(main).getView();
    }

    @Test
    public void aReservationFilledFromAFoundContactShowsOnTheFloorAndInTheList() throws Exception {
        View form = openForm(26, 9, "21:00", 3);
        // Table index 3 is shown as table number 4, because indices into the plan are zero-based
        // and the printed numbers start at 1.
        assertEquals("4", text(form, R.id.tvNumeroMesa));

        ((EditText) form.findViewById(R.id.etPax)).setText("5");
        ((EditText) form.findViewById(R.id.etContato)).setText("918765");
        // Typing part of a number fills this list with matching contacts; waiting for exactly one
        // row makes sure the search reply has arrived before its single match is clicked.
        RecyclerView contacts = form.findViewById(R.id.rvListaContatos);
        waitFor(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();
        // Picking the contact fills in the name, completes the typed digits to the full number,
        // and copies the contact's diet preference into the form.
        assertEquals("Pedro Alves", text(form, R.id.etNomeFuncionario));
        assertEquals("918765432", text(form, R.id.etContato));
        assertEquals(main.getString(R.string.kosher), text(form, R.id.tvIdeologia));

        // The intolerance and diet dialogs each set their text from the tapped icon; choosing
        // vegan replaces the diet that came from the contact.
        form.findViewById(R.id.ivIntolerancia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivOvo).performClick();
        assertEquals(main.getString(R.string.ovo), text(form, R.id.tvIntolerancia));
        form.findViewById(R.id.ivIdeologia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvVegan).performClick();
        assertEquals(main.getString(R.string.vegan), text(form, R.id.tvIdeologia));
        // ivTelefone is clicked in both tests here whose reservation is accepted, and not in the
        // test refused for missing origin.
        form.findViewById(R.id.ivTelefone).performClick();
        ((Spinner) form.findViewById(R.id.spnHoraReserva)).setSelection(8);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.etObs)).setText("Aniversário");
        form.findViewById(R.id.tvDiaReserva).performClick();
        // DatePickerDialog months are zero-based, so updateDate(2030, 5, 25) is 25 June 2030.
        android.app.DatePickerDialog day = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(2030, 5, 25);
        day.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the employee's own photo stays his
        SharedPreferences dados = main.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Selecting a contact with its own picture must leave the logged-in employee's FotoPerfil
        // entry in the "Dados" preferences untouched.
        assertEquals("http://service.example/Imagens/Funcionarios/600.png", dados.getString("FotoPerfil", ""));

        form.findViewById(R.id.btnAdicionarReserva).performClick();
        // The save is answered asynchronously, so the test polls for the success toast instead of
        // reading it right after the click.
        waitFor(() -> main.getString(R.string.reservaAdicionadaSucesso).equals(ShadowToast.getTextOfLatestToast()));

        // on the floor at 20:00 on the day picked
        waitFor(() -> shown(main) instanceof ReservationsFragment && shown(main).getView() != null);
        // Day 25 at slot 8 is the date and hour picked in the form. Table index 3 turning red
        // shows that the new reservation now holds it.
        FloorFragment sala = showFloor(main, 25, 8, "20:00");
        assertEquals("ic_mesa_planta_vermelho", drawable(tables(sala).get(3)));
        // and in the list
        shown(main).getView().findViewById(R.id.imgListaReserva).performClick();
        waitFor(() -> shown(main) instanceof ListReservationsFragment && shown(main).getView() != null);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvListaReservas);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Scrolling to the last item gets the last rows laid out. The poll below only looks at
        // rows that have child views, for one whose name, hour 20:00 and pax 5 all match.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tvNome);
                if (name != null && name.getText().toString().equals("Pedro Alves")
                        && text(list.getChildAt(i), R.id.tvHora).equals("20:00")
                        && text(list.getChildAt(i), R.id.tvPax).equals("5")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aReservationWithoutPaxNameOrOriginIsRefusedAndTheDraftIsKeptForTheNextVisit() throws Exception {
        // The first table at 12:00 on 27 June, with every field left empty.
        View form = openForm(27, 0, "12:00", 0);
        View add = form.findViewById(R.id.btnAdicionarReserva);

        // Each tap stops at the first invalid field, in the order pax, contact, name, origin; each
        // assert checks the toast for that step after the earlier field is filled.
        add.performClick();
        assertEquals(main.getString(R.string.paxMalPreenchido), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etPax)).setText("2");
        add.performClick();
        assertEquals(main.getString(R.string.contatoMalPreenchido), ShadowToast.getTextOfLatestToast());
        // Ticking cbSemContato lets the reservation go without a contact, so the next refusal
        // moves on to the name.
        form.findViewById(R.id.cbSemContato).performClick();
        add.performClick();
        assertEquals(main.getString(R.string.nomeMalPreenchido), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etNomeFuncionario)).setText("Ana Rocha");
        add.performClick();
        assertEquals(main.getString(R.string.origemMalPreenchida), ShadowToast.getTextOfLatestToast());
        // After four refusals the add button still accepts taps, since no request was sent.
        assertTrue(add.isEnabled());

        // leaving by the table keeps the draft
        form.findViewById(R.id.ivMesa).performClick();
        waitFor(() -> shown(main) instanceof ReservationsFragment && shown(main).getView() != null);
        tapBubble(showFloor(main, 27, 0, "12:00"), 0);
        waitFor(() -> shown(main) instanceof AddReservationFragment && shown(main).getView() != null);
        View again = shown(main).getView();
        assertEquals("2", text(again, R.id.etPax));
        assertEquals("Ana Rocha", text(again, R.id.etNomeFuncionario));
        again.findViewById(R.id.btnCancelar).performClick();
        // Cancel clears the stored draft: "Pax" in "Dados" reads 0, not the -1 default that an
        // absent key would give.
        assertEquals(0, main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getInt("Pax", -1));
    }

    @Test
    public void aContactTypedOverAPickedOneIsNotLinkedToThatUserAfterLeavingAndComingBack() throws Exception {
        View form = openForm(28, 1, "13:00", 1);
        ((EditText) form.findViewById(R.id.etPax)).setText("2");
        ((EditText) form.findViewById(R.id.etContato)).setText("918765");
        RecyclerView contacts = form.findViewById(R.id.rvListaContatos);
        waitFor(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();
        ((EditText) form.findViewById(R.id.etContato)).setText("919000045");
        form.findViewById(R.id.ivTelefone).performClick();

        form.findViewById(R.id.ivMesa).performClick();
        waitFor(() -> shown(main) instanceof ReservationsFragment && shown(main).getView() != null);
        tapBubble(showFloor(main, 28, 1, "13:00"), 1);
        waitFor(() -> shown(main) instanceof AddReservationFragment && shown(main).getView() != null);
        // The reopened form is added as restored, with the overwritten number still in it.
        shown(main).getView().findViewById(R.id.btnAdicionarReserva).performClick();
        waitFor(() -> main.getString(R.string.reservaAdicionadaSucesso).equals(ShadowToast.getTextOfLatestToast()));
        // An Id_Utilizador of "0" on the stored row shows the typed number is not tied to the user
        // of the contact picked earlier.
        assertEquals("0", WebServiceTestSupport.rowOnTheService("reserva", "Contato", "919000045").get("Id_Utilizador"));
    }
}
