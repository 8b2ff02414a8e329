/*
 * Robolectric tests that sign in as the manager and open the schedule card, whose list shows a
 * header row with the lunch and dinner reservation spinners at position 0 and one row per weekday
 * from position 1, starting on Sunday. The save() helper waits for the save button, clicks it and
 * waits for the success toast. onServer() then reads the week again through ScheduleParser, whose
 * list is zero-based, so screen row n matches week.get(n - 1). The closings tests move to
 * ClosingsFragment through btnEncerramento, add a date with a DatePickerDialog and remove one with
 * a confirmation dialog, checking both the list and the service.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.fragments.WaiterScreens;
import app.models.Cancellation;
import app.models.Schedule;
import app.xml.parser.ScheduleParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** Schedule and closings: the admin menu's schedule card, as the restaurant's manager. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * These fields are reset for each test by openSchedule, which the recycling test also calls
     * again to reload the screen.
     */
    private MainActivity main;
    private View screen;

    @Before
    public void openSchedule() throws Exception {
        main = AdminScreens.openFromAdminMenu("marta.gestora@example.com", "marta1100", R.id.cardHorario);
        screen = WaiterScreens.screen(main).getView();
        // The adapter appears only after the week has been loaded, so every row read afterwards
        // shows the service's data.
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rvHorario)).getAdapter() != null);
    }

    /**
     * The weekday number doubles as the adapter position because the header takes position 0; for
     * example, day(1) is the row asserted below to read Domingo.
     */
    private View day(int weekday) throws InterruptedException {
        return WaiterScreens.row(screen.findViewById(R.id.rvHorario), weekday);
    }

    /** The week as the service now gives it (ScheduleParser also keeps the times in Dados). */
    private ArrayList<Schedule> onServer() throws InterruptedException {
        String reply = WebServiceTestSupport.askAsEmployee(main,
                "http://staff.example/WebServiceFuncionario.asmx/ObterHorarioCliente");
        // The activity is passed to the parser so that it can write into the Dados preferences,
        // which the test reads for ReservaAlmoco.
        return new ScheduleParser().parseSchedule(reply, main);
    }

    private void save() throws InterruptedException {
        // Every save shows the same toast text, so the reset keeps the wait from passing on an
        // earlier save's toast.
        ShadowToast.reset();
        View saveButton = screen.findViewById(R.id.btnTerminarParceiro);
        // The save button becomes visible only after an edit, as the pause/resume test shows, so
        // clicking it any earlier could miss it.
        WebServiceTestSupport.waitFor(() -> saveButton.getVisibility() == View.VISIBLE);
        saveButton.performClick();
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dadosAtualizadosComSucesso).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theWeekAndTheTimesAreShownAndEachSaveSavesTheWholeWeek() throws Exception {
        View sunday = day(1);
        assertEquals("Domingo", ((TextView) sunday.findViewById(R.id.tvDiaSemana)).getText().toString());
        assertTrue(((CheckBox) sunday.findViewById(R.id.cbFechado)).isChecked());
        assertTrue(((CheckBox) day(2).findViewById(R.id.cbPausa)).isChecked());
        assertEquals("15:00", ((TextView) day(2).findViewById(R.id.tvInicioPausa)).getText().toString());
        View header = WaiterScreens.row(screen.findViewById(R.id.rvHorario), 0);
        // The dinner spinner of the header starts at position 3, taken from the loaded data.
        assertEquals(3, ((Spinner) header.findViewById(R.id.spnReservaJantar)).getSelectedItemPosition());

        ((Spinner) header.findViewById(R.id.spnReservaAlmoco)).setSelection(1);
        ((CheckBox) day(2).findViewById(R.id.cbFechado)).performClick();
        save();
        ArrayList<Schedule> week = onServer();
        // week.get(1) is Monday, which is day(2); ticking closed also clears its break on the
        // service, even though the row showed a break before.
        assertTrue(week.get(1).isClosed());
        assertFalse(week.get(1).hasBreak());
        // Sunday was not touched but is still closed, which shows that the save sends every day
        // and not only the edited one.
        assertTrue(week.get(0).isClosed());
        assertEquals("12:00", week.get(2).getOpeningTime());
        // Lunch spinner position 1 ends up in the Dados preferences under ReservaAlmoco as well as
        // on the service.
        assertEquals(1, main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getInt("ReservaAlmoco", 0));

        // A second save in the same screen again sends every day
        ((CheckBox) day(3).findViewById(R.id.cbFechado)).performClick();
        save();
        week = onServer();
        // week.get(2) is the Tuesday closed just now, and week.get(1) staying closed proves that
        // the first save's edit is sent again.
        assertTrue(week.get(2).isClosed());
        assertTrue(week.get(1).isClosed());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEncerramento).getVisibility());
    }

    @Test
    public void editsAfterTheAppComesBackStillShowTheSaveButton() throws Exception {
        // The pause and resume calls simulate the app leaving and coming back; the edits after
        // them must still reveal the save button.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        View header = WaiterScreens.row(screen.findViewById(R.id.rvHorario), 0);
        ((Spinner) header.findViewById(R.id.spnReservaAlmoco)).setSelection(2);
        ((CheckBox) day(4).findViewById(R.id.cbFechado)).performClick();
        WebServiceTestSupport.waitFor(() -> screen.findViewById(R.id.btnTerminarParceiro).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDayRowKeepsItsOwnFlagsWhenRecycledAndUntickingClosedKeepsTheBreakItShows() throws Exception {
        // Sunday kept closed with its break on the service
        WebServiceTestSupport.askAsEmployee(main, "http://staff.example/WebServiceFuncionario.asmx/AdicionarHorario",
                "Id_Dia_Semana", "1", "Pausa", "true", "Fechado", "true", "HoraAbertura", "12:00", "HoraFecho", "23:00",
                "InicioPausa", "15:00", "FimPausa", "19:00");
        // The screen is reopened so that it loads the Sunday that was just written to the service
        // as both closed and with a break.
        openSchedule();
        RecyclerView list = screen.findViewById(R.id.rvHorario);
        View sunday = day(1);
        // Sunday's row bound to Monday (open) and back again leaves Sunday closed
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding Sunday's holder to Monday (position 2, open) and back to 1 checks that each bind
        // takes its flags from that day's data rather than keeping the view's last state.
        adapter.onBindViewHolder(list.getChildViewHolder(sunday), 2);
        adapter.onBindViewHolder(list.getChildViewHolder(sunday), 1);
        assertTrue(((CheckBox) sunday.findViewById(R.id.cbFechado)).isChecked());

        ((CheckBox) sunday.findViewById(R.id.cbFechado)).performClick();
        // Unticking closed leaves the break ticked, because Sunday's stored break was true, and
        // the save must keep that break.
        assertTrue(((CheckBox) sunday.findViewById(R.id.cbPausa)).isChecked());
        save();
        // Index 0 of the service's week is Sunday.
        assertFalse(onServer().get(0).isClosed());
        assertTrue(onServer().get(0).hasBreak());
    }

    private View openClosings() throws InterruptedException {
        screen.findViewById(R.id.btnEncerramento).performClick();
        // The button replaces the current fragment, so the test waits until WaiterScreens reports
        // a ClosingsFragment before it takes its view.
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof ClosingsFragment);
        View closings = WaiterScreens.screen(main).getView();
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) closings.findViewById(R.id.rvEncerramentos)).getAdapter() != null);
        return closings;
    }

    private ArrayList<String> dates(View closings) throws InterruptedException {
        RecyclerView list = closings.findViewById(R.id.rvEncerramentos);
        ArrayList<String> dates = new ArrayList<>();
        // getItemCount counts every item, not just the visible ones, and WaiterScreens.row is
        // relied on to bring each position into view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            dates.add(((TextView) WaiterScreens.row(list, i).findViewById(R.id.tvData)).getText().toString());
        }
        return dates;
    }

    private void pickDate(View closings, int year, int month, int day) {
        closings.findViewById(R.id.btnAdicionar).performClick();
        // The add button opens a DatePickerDialog; updateDate sets the date as if the user had
        // picked it, with a zero-based month argument.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void closingsAreListedAddedAndRemoved() throws Exception {
        View closings = openClosings();
        assertTrue(dates(closings).contains("2026-12-25"));

        // Month 3 is zero-based, so the row text shows the month as 04.
        pickDate(closings, 2027, 3, 25);
        WebServiceTestSupport.waitFor(() -> {
            // waitFor's condition cannot throw the checked InterruptedException, so it is rethrown
            // as an AssertionError that fails the test.
            try {
                return dates(closings).contains("2027-04-25");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        RecyclerView list = closings.findViewById(R.id.rvEncerramentos);
        // indexOf returns -1 when the date is missing, and the row lookup below then fails.
        int newYear = dates(closings).indexOf("2027-01-01");
        WaiterScreens.row(list, newYear).findViewById(R.id.imgApagar).performClick();
        AdminScreens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A count of 2 marks the removal as applied in the list before the service is read.
        WebServiceTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        ArrayList<String> onServer = new ArrayList<>();
        // The closings arrive on the first Schedule of the week, and substring(0, 10) keeps just
        // the leading yyyy-MM-dd part so that it matches the listed text.
        for (Cancellation closing : onServer().get(0).getBlockedDates()) {
            onServer.add(closing.getDate().substring(0, 10));
        }
        assertFalse(onServer.contains("2027-01-01"));
        assertTrue(onServer.contains("2027-04-25"));
    }

    @Test
    public void aDateThatIsAlreadyAClosingIsTold() throws Exception {
        View closings = openClosings();
        // Month 11 is zero-based December, which picks a date already present among the closings.
        pickDate(closings, 2026, 11, 25);

        WebServiceTestSupport.waitFor(() -> main.getString(R.string.dataJaInserida).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the progress bar must be gone again, so the screen is not left looking
        // busy.
        assertEquals(View.GONE, closings.findViewById(R.id.progressBar).getVisibility());
    }
}
