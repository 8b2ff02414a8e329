package app.reservations.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/** The restaurant's reservations, from the main menu's reservations tile. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsJobsTest {

    private Locale locale;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The weekday names of the opening hours are compared in the device's language.
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "PT"));
        main = WebServiceTestSupport.loginAs("rita.mendes@example.com", "rita1234");
    }

    @After
    public void tearDown() throws InterruptedException {
        Locale.setDefault(locale);
        settle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void settleLayout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the replies still on their way arrive before the next test starts. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    static void openReservations(MainActivity main) {
        ((View) main.findViewById(R.id.ivGestaoReservas).getParent()).performClick();
    }

    @Test
    public void withNoFloorsStoredTheTileOpensTheReservationListByDay() throws Exception {
        openReservations(main);

        waitFor(() -> shown(main) instanceof ListReservationsFragment);
        RecyclerView list = shown(main).getView().findViewById(R.id.rvListaReservas);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("2030-06-15", ((TextView) list.getChildAt(0).findViewById(R.id.tvDia)).getText().toString());
        assertEquals("Marta Silva", ((TextView) list.getChildAt(1).findViewById(R.id.tvNome)).getText().toString());
        assertEquals("20:00", ((TextView) list.getChildAt(1).findViewById(R.id.tvHora)).getText().toString());
    }
}
