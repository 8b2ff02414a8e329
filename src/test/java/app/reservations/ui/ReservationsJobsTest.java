/*
 * Holds the helpers that the reservation tests share, together with tests of the floors screen
 * itself. The helpers poll the Robolectric main looper until a condition holds, go from the main
 * menu tile to the floors or the list, and pick a June 2030 day and an hour slot. They also find
 * the FloorFragment page whose arguments match a time, floor and pax filter, and name a table's
 * state by the drawable resource it was built from. newProcess and endProcess bracket a test with
 * a reset of the static selections, the locale and the spinner property. Tests that change the
 * service's schedule or reservation step put it back in finally.
 */
package app.reservations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.FloorFragment;
import app.orders.articles.OrderEntryJobsTest;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** The restaurant's reservation floors, from the main menu's reservations tile. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsJobsTest {

    /**
     * The locale newProcess replaced, restored in tearDown.
     */
    private Locale locale;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        locale = newProcess();
        main = WebServiceTestSupport.loginAs("rita.mendes@example.com", "rita1234");
    }

    @After
    public void tearDown() throws InterruptedException {
        endProcess(locale);
    }

    /**
     * Polls the condition until it holds, failing with an AssertionError after 90 seconds of
     * wall-clock time. The condition is checked first, so a condition that already holds returns
     * at once. Each round advances the main looper by 50 ms of virtual time and also sleeps 20 ms,
     * so replies from background threads have real time to arrive and post their work.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The screen's remembered choices start blank in a new process; tests share one. Gives the language it replaced. */
    static Locale newProcess() {
        // A spinner tells its listener of a selection only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // These statics keep their values between tests in the same JVM, so each test starts on
        // the first filter and the first day page.
        ReservationsFragment.selectedFilter = 0;
        ReservationsFragment.selectedDayPage = 0;
        // A device in Portuguese, the language of the weekday names of the opening hours.
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "PT"));
        return previous;
    }

    /** Ends what newProcess began, once the replies still on their way have arrived. */
    static void endProcess(Locale previous) throws InterruptedException {
        // The property is cleared only after settle, so screens still reacting to late replies
        // keep the real spinner behaviour until then.
        Locale.setDefault(previous);
        settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Runs 100 ms of virtual time on the main looper without sleeping. It flushes work already
     * queued there, but gives background replies no time to arrive.
     */
    static void settleLayout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the replies still on their way arrive before the next test starts. */
    static void settle() throws InterruptedException {
        // Sixty rounds of 100 ms virtual time plus 100 ms of sleep: about six seconds for late
        // replies to land and be handled.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static Fragment shown(MainActivity main) {
        // The fragment currently in frameMain, which can be null before the first screen is
        // placed.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    static void openReservations(MainActivity main) {
        ((View) main.findViewById(R.id.ivGestaoReservas).getParent()).performClick();
    }

    /** Picks a day in the date dialog the day text opens, as a user does. */
    static void pickDay(View dayText, int year, int month, int day) {
        dayText.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the date's OK posted, so the new day's reload has started by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every ImageView in the plan except SelectBarImageView, in child order. An index
     * into this list is the table index the tests use: index 1 is the table whose bubble shows
     * number 2.
     */
    static List<ImageView> tables(FloorFragment floor) {
        List<ImageView> tables = new ArrayList<>();
        ViewGroup plan = floor.getView().findViewById(R.id.SelectBarConstraintLayout);
        for (int i = 0; i < plan.getChildCount(); i++) {
            View child = plan.getChildAt(i);
            if (child instanceof ImageView && child.getId() != R.id.SelectBarImageView) {
                tables.add((ImageView) child);
            }
        }
        return tables;
    }

    /** The floor tab shown for that floor at that day, time and pax filter, once its tables are placed. */
    static FloorFragment floor(MainActivity main, String time, int floorId, String filter) throws InterruptedException {
        // A one-element array lets the lambda hand back the page it found, since a captured local
        // must be effectively final.
        FloorFragment[] found = new FloorFragment[1];
        waitFor(() -> {
            for (Fragment page : shown(main).getChildFragmentManager().getFragments()) {
                if (page instanceof FloorFragment && page.getView() != null
                        && time.equals(page.getArguments().getString("Calendar"))
                        && filter.equals(page.getArguments().getString("Filtro"))
                        && page.getArguments().getInt("Id_Piso") == floorId && !tables((FloorFragment) page).isEmpty()) {
                    found[0] = (FloorFragment) page;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static String drawable(ImageView view) {
        // Gives the entry name of the resource the drawable was created from, such as
        // "ic_mesa_planta_vermelho", so a table's state is checked by name and not by pixels.
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withNoFloorsStoredTheTileOpensTheReservationListByDay() throws Exception {
        openReservations(main);

        waitFor(() -> shown(main) instanceof ListReservationsFragment);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvListaReservas);
        waitFor(() -> list.getChildCount() > 0);
        // The first child is the day header with tvDia, and the second is the first reservation of
        // that day.
        assertEquals("2030-06-15", ((TextView) list.getChildAt(0).findViewById(R.id.tvDia)).getText().toString());
        assertEquals("Marta Silva", ((TextView) list.getChildAt(1).findViewById(R.id.tvNome)).getText().toString());
        assertEquals("20:00", ((TextView) list.getChildAt(1).findViewById(R.id.tvHora)).getText().toString());
    }

    @Test
    public void withFloorsStoredTheTileOpensAFloorTabEachWithTablesColouredAtTheChosenDayAndTime() throws Exception {
        // Day 15 at slot 8, which is 20:00.
        FloorFragment sala = openFloor(main, 15, 8, "20:00");
        TabLayout tabs = shown(main).getView().findViewById(R.id.tabSelectBar);
        assertEquals("Sala", tabs.getTabAt(0).getText().toString());
        assertEquals("Esplanada", tabs.getTabAt(1).getText().toString());
        assertEquals("20:00", ((TextView) shown(main).getView().findViewById(R.id.tvHoraReserva)).getText().toString());
        List<ImageView> mesas = tables(sala);
        // table 1 open since 19:30, table 2 reserved at 20:00, 3 at 22:00, 4 free
        assertEquals("ic_mesa_planta_preto", drawable(mesas.get(0)));
        assertEquals("ic_mesa_planta_vermelho", drawable(mesas.get(1)));
        assertEquals("ic_mesa_planta_verde", drawable(mesas.get(3)));

        // the bubble of the reserved table
        mesas.get(1).performClick();
        // The bubble is the latest popup window the application showed.
        View bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("2", ((TextView) bubble.findViewById(R.id.tvNumeroMesa)).getText().toString());
        assertEquals("20:00", ((TextView) bubble.findViewById(R.id.tvHoraReserva)).getText().toString());
        assertEquals(main.getString(R.string.contador, "3", "4"), ((TextView) bubble.findViewById(R.id.tvMaximoPessoas)).getText().toString());
    }

    /** Moves the time slider to a slot, from another one so that the move is seen whatever the clock says. */
    static void slide(View screen, int slot) {
        AppCompatSeekBar seek = screen.findViewById(R.id.seekHoraReserva);
        // Setting the bar to the value it already has notifies no listener, so it first moves to
        // another value. For slot 0 that is 1 and then 0; for any other slot it is 0 and then the
        // slot.
        seek.setProgress(slot == 0 ? 1 : 0);
        seek.setProgress(slot);
    }

    /** Opens the floors of a day at a time slot (an hour a slot from 12:00). */
    static FloorFragment openFloor(MainActivity main, int day, int slot, String time) throws Exception {
        OrderEntryJobsTest.loadCatalogue(600);
        openReservations(main);
        waitFor(() -> shown(main) instanceof ReservationsFragment && shown(main).getView() != null);
        return showFloor(main, day, slot, time);
    }

    /** On the floors screen, picks a day of June 2030 and a time slot; returns the first floor, unfiltered. */
    static FloorFragment showFloor(MainActivity main, int day, int slot, String time) throws Exception {
        View screen = shown(main).getView();
        TabLayout tabs = screen.findViewById(R.id.tabSelectBar);
        waitFor(() -> tabs.getTabCount() == 2);
        // Month 5 is June, since DatePickerDialog months are zero-based.
        pickDay(screen.findViewById(R.id.tvDataReserva), 2030, 5, day);
        // %02d pads the day, so day 5 gives "2030-06-05", matching the Calendar argument prefix.
        String date = String.format("2030-06-%02d", day);
        // Waits until a page for the new day exists, so that the slide that follows applies to
        // that day's pages.
        waitFor(() -> shown(main).getChildFragmentManager().getFragments().stream().anyMatch(page ->
                page.getArguments() != null && page.getArguments().getString("Calendar", "").startsWith(date)));
        slide(screen, slot);
        return floor(main, date + " " + time, 600, main.getString(R.string.todos));
    }

    /** Taps a table of the floor and then its bubble's indicator. */
    static void tapBubble(FloorFragment floor, int table) {
        tables(floor).get(table).performClick();
        // Tapping viewMesa in the bubble is what moves on from the table. On a free table it opens
        // the add form; on a reserved one the tests below see a snackbar instead.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.viewMesa).performClick();
    }

    @Test
    public void aReservationTheTableHoldsNowIsRemovedFromItsBubble() throws Exception {
        // Slot 10 is 22:00, the time at which table index 2 holds a reservation.
        FloorFragment sala = openFloor(main, 15, 10, "22:00");
        assertEquals("ic_mesa_planta_vermelho", drawable(tables(sala).get(2)));

        tapBubble(sala, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's action offers to remove the reservation, and the dialog it opens confirms
        // this.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the table is then free to take a new reservation
        waitFor(() -> shown(main) instanceof AddReservationFragment);
        // After the removal the held reservation is missing from the service's reply, while the
        // other one on that floor is still there.
        String reply = WebServiceTestSupport.askAsEmployee(main, "http://staff.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
        assertFalse(reply.contains("<Id_Reserva>601</Id_Reserva>"));
        assertTrue(reply.contains("<Id_Reserva>600</Id_Reserva>"));
    }

    @Test
    public void aClosedWeekdayOrClosingDayShowsTheOverlayAndThePaxFilterLeavesTheTablesOfThatSize() throws Exception {
        FloorFragment sala = openFloor(main, 15, 0, "12:00");
        // Unfiltered, the first floor has four tables.
        assertEquals(4, tables(sala).size());
        View screen = shown(main).getView();

        // Monday 17 June: closed all day; Tuesday 18: open
        pickDay(screen.findViewById(R.id.tvDataReserva), 2030, 5, 17);
        waitFor(() -> screen.findViewById(R.id.viewFechado).getVisibility() == View.VISIBLE);
        // The right arrow moves forward one day, to the 18th, which is open, so the overlay is
        // hidden again.
        screen.findViewById(R.id.imgDataDireita).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.viewFechado).getVisibility());

        // the pax filter, once the floors of that day are in
        String time = ((TextView) screen.findViewById(R.id.tvHoraReserva)).getText().toString();
        floor(main, "2030-06-18 " + time, 600, main.getString(R.string.todos));
        // Lets the pax spinner's options arrive before their positions are read.
        settle();
        android.widget.Spinner pax = screen.findViewById(R.id.spnPax);
        assertEquals(main.getString(R.string.todos), pax.getItemAtPosition(0).toString());
        assertEquals("Máx: 6pax", pax.getItemAtPosition(3).toString());
        pax.setSelection(3);
        // Selecting position 3 makes the filter argument "6", and the page for that filter holds
        // one table.
        assertEquals(1, tables(floor(main, "2030-06-18 " + time, 600, "6")).size());

        // Thursday 20 June: a day the restaurant closes
        pickDay(screen.findViewById(R.id.tvDataReserva), 2030, 5, 20);
        waitFor(() -> screen.findViewById(R.id.viewFechado).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTableReservedNowThatWasOpenAnotherDayOffersToRemoveItsReservation() throws Exception {
        // table 1: open on the 15th from 19:30, reserved on the 18th at 13:00
        FloorFragment sala = openFloor(main, 18, 1, "13:00");
        assertEquals("ic_mesa_planta_vermelho", drawable(tables(sala).get(0)));

        tapBubble(sala, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The screen stays on the floors with a snackbar instead of opening the add form.
        assertTrue(shown(main) instanceof ReservationsFragment);
        assertEquals("Esta mesa já contém uma reserva. Deseja remover a atual?",
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void withHalfHourReservationsATableOpenedMinutesAfterTheTimeShownIsShownOpen() throws Exception {
        // table 4 open on the 19th from 13:10: with a half hour step it counts from 13:00
        reservationTimes(main, "1");
        try {
            FloorFragment sala = openFloor(main, 19, 2, "13:00");
            assertEquals("ic_mesa_planta_preto", drawable(tables(sala).get(3)));
        } finally {
            reservationTimes(main, "2");
        }
    }

    @Test
    public void theOpeningHoursMatchThePickedDayWhateverTheDevicesLanguage() throws Exception {
        // A UK locale, while the weekday names of the opening hours are Portuguese. The slider
        // maximum of 10 (12:00 to 22:00) and the closed overlay on the 17th must still come out
        // right.
        Locale.setDefault(Locale.UK);
        openFloor(main, 15, 8, "20:00");
        View screen = shown(main).getView();
        assertEquals(10, ((AppCompatSeekBar) screen.findViewById(R.id.seekHoraReserva)).getMax());
        pickDay(screen.findViewById(R.id.tvDataReserva), 2030, 5, 17);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewFechado).getVisibility());
    }

    @Test
    public void aDayChangedBeforeTheFloorsArriveStillShowsThemAndEndsTheLoading() throws Exception {
        OrderEntryJobsTest.loadCatalogue(600);
        openReservations(main);
        waitFor(() -> shown(main) instanceof ReservationsFragment && shown(main).getView() != null);
        View screen = shown(main).getView();
        // The day is changed at once, before the first floors reply. The wait then needs both the
        // tabs and the hidden progress bar, showing that the loading ended.
        screen.findViewById(R.id.imgDataDireita).performClick();
        TabLayout tabs = screen.findViewById(R.id.tabSelectBar);
        waitFor(() -> tabs.getTabCount() == 2 && screen.findViewById(R.id.pbReservas).getVisibility() == View.GONE);
    }

    /** Rita's Sundays as the schedule screen would save them: a break from 15:00 to 19:00 or none, and the closing hour. */
    static void sunday(MainActivity main, String pausa, String fecho) throws InterruptedException {
        WebServiceTestSupport.askAsEmployee(main, "http://staff.example/WebServiceFuncionario.asmx/AdicionarHorario", "Id_Dia_Semana", "1",
                "Pausa", pausa, "Fechado", "false", "HoraAbertura", "12:00", "HoraFecho", fecho, "InicioPausa", "15:00", "FimPausa", "19:00");
    }

    // The partner's reservation step at lunch and dinner (1 half an hour, 2 an hour, 3 two hours), as its manager sets it.
    static void reservationTimes(MainActivity main, String step) throws InterruptedException {
        WebServiceTestSupport.askAsEmployee(main, "http://staff.example/WebServiceFuncionario.asmx/SetTempos",
                "ReservaAlmoco", step, "ReservaJantar", step, "OcupacaoAlmoco", "2", "OcupacaoJantar", "2");
    }

    @Test
    public void closingsAfterMidnightKeepEveryTwoHourSlot() throws Exception {
        // Two-hour slots from 12:00 to a 02:00 close give 12:00, 14:00, 16:00, 18:00, 20:00, 22:00
        // and 00:00: seven positions, so the maximum is 6.
        reservationTimes(main, "3");
        try {
            // Sunday 23 June 2030 open from 12:00 to 02:00: 12:00 to 00:00
            sunday(main, "false", "02:00");
            openFloor(main, 23, 0, "12:00");
            View screen = shown(main).getView();
            AppCompatSeekBar seek = screen.findViewById(R.id.seekHoraReserva);
            assertEquals(6, seek.getMax());
            slide(screen, 6);
            assertEquals("00:00", ((TextView) screen.findViewById(R.id.tvHoraReserva)).getText().toString());

            // with a break from 15:00 to 19:00 and closing at 01:00: 12:00 and 14:00, then 19:00 to 23:00
            sunday(main, "true", "01:00");
            // Leaving the floors screen first means reopening it builds the slots again from the
            // schedule just saved.
            main.onBackPressed();
            waitFor(() -> !(shown(main) instanceof ReservationsFragment));
            openFloor(main, 23, 0, "12:00");
            View again = shown(main).getView();
            assertEquals(4, ((AppCompatSeekBar) again.findViewById(R.id.seekHoraReserva)).getMax());
            slide(again, 4);
            assertEquals("23:00", ((TextView) again.findViewById(R.id.tvHoraReserva)).getText().toString());
        } finally {
            // Restores the one-hour step and a plain Sunday closing at 23:00 with no break, so
            // later tests don't inherit this schedule.
            reservationTimes(main, "2");
            sunday(main, "false", "23:00");
        }
    }
}
