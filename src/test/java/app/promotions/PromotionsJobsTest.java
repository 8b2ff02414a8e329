/*
 * Robolectric tests of a restaurant administrator's promotions, reached from the drawer or the
 * menu tile. A promotion is added through the add form with its date pickers, percentage and
 * category boxes, then sought in the reloaded list. Tests also check that the form rejects missing
 * categories and out-of-range percentages before sending. The helpers wait for each screen to
 * become current and for its list to load before returning.
 */
package app.promotions;

import static app.fragments.WaiterScreens.row;
import static app.fragments.WaiterScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PromotionsJobsTest {

    // A restaurant's administrator (seed 12-promocoes.xml), whose restaurant has one promotion.
    private static final String EMAIL = "rita.prazeres@example.com";
    private static final String PASSWORD = "rita1200";

    @Test
    public void theDrawerOpensTheRestaurantsPromotionsWithTheirCountdown() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The promotions entry is visible in the drawer for this user.
        assertTrue(drawer.getMenu().findItem(R.id.nav_promocoes).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.nav_promocoes, 0);

        RecyclerView list = promotions(activity);
        View row = row(list, 0);
        assertEquals(activity.getString(R.string.desconto, "15"), text(row, R.id.tvPercentagem));
        assertEquals(activity.getString(R.string.de, "2024-05-01"), text(row, R.id.tvDataInicio));
        assertEquals(activity.getString(R.string.a, "2099-05-31"), text(row, R.id.tvDataFim));
        assertTrue(text(row, R.id.tvCategoria).contains(activity.getString(R.string.sobremesa)));
        // The countdown shows a whole number of days left.
        assertTrue(text(row, R.id.tvCronometro).matches("Faltam: \\d+ Dias"));
    }

    @Test
    public void aPromotionAddedFromTheMenuTileIsListed() throws Exception {
        MainActivity activity = openPromotionsTile();
        // Counts the rows before adding, so the new promotion is expected at that position once it
        // is listed.
        int before = promotions(activity).getAdapter().getItemCount();

        View form = addForm(activity);
        // Both pickers are accepted at the dates they offer, so the start falls on today.
        pickDate(form.findViewById(R.id.tvDataInicio));
        pickDate(form.findViewById(R.id.tvDataFim));
        ((EditText) form.findViewById(R.id.etPromocao)).setText("25");
        ((CheckBox) form.findViewById(R.id.cbBebidas)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.cbSegunda2)).setChecked(true);
        form.findViewById(R.id.btnAdicionar).performClick();

        WebServiceTestSupport.waitFor(() -> current(activity) instanceof PromotionsFragment);
        RecyclerView list = promotions(activity);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        View row = row(list, before);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
        assertEquals(activity.getString(R.string.desconto, "25"), text(row, R.id.tvPercentagem));
        assertEquals(activity.getString(R.string.de, today), text(row, R.id.tvDataInicio));
        // The category text ends with a line break, one line per category.
        assertEquals(activity.getString(R.string.bebida) + "\n", text(row, R.id.tvCategoria));
        assertTrue(text(row, R.id.tvExepcoes).contains(activity.getString(R.string.segunda) + " ao " + activity.getString(R.string.almoco) + "\n"));
        // The pattern accepts 13 or 14 days left from the end date the picker offers.
        assertTrue(text(row, R.id.tvCronometro).matches("Faltam: 1[34] Dias"));
    }

    @Test
    public void aPromotionWithoutCategoryIsNotSent() throws Exception {
        MainActivity activity = openPromotionsTile();
        View form = addForm(activity);
        pickDate(form.findViewById(R.id.tvDataInicio));
        pickDate(form.findViewById(R.id.tvDataFim));
        ((EditText) form.findViewById(R.id.etPromocao)).setText("10");

        form.findViewById(R.id.btnAdicionar).performClick();

        // A toast reports the missing category, the progress bar stays hidden and the form stays
        // current, so nothing was sent.
        assertEquals(activity.getString(R.string.selecioneCategoria), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
        assertTrue(current(activity) instanceof AddPromotionFragment);
    }

    @Test
    public void aStartCanBeMovedEarlierAndAPercentageOutsideOneToAHundredIsNotSent() throws Exception {
        MainActivity activity = openPromotionsTile();
        View form = addForm(activity);
        pickDate(form.findViewById(R.id.tvDataInicio), 20);
        // Choosing day 10 after day 20 must be accepted, and the picker's earliest date must not
        // be later than day 10; the start is then shown at midnight.
        assertTrue(pickDate(form.findViewById(R.id.tvDataInicio), 10) <= new java.util.GregorianCalendar(2031, 0, 10).getTimeInMillis());
        assertEquals("2031-01-10 00:00", text(form, R.id.tvDataInicio));
        pickDate(form.findViewById(R.id.tvDataFim));
        ((CheckBox) form.findViewById(R.id.cbBebidas)).setChecked(true);

        // Both a percentage below one and one above a hundred are refused with the error set on
        // the field, and the progress bar stays hidden.
        for (String percentage : new String[]{"0", "150"}) {
            ((EditText) form.findViewById(R.id.etPromocao)).setText(percentage);
            form.findViewById(R.id.btnAdicionar).performClick();
            assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
            assertEquals(activity.getString(R.string.erroPromocao), ((EditText) form.findViewById(R.id.etPromocao)).getError().toString());
        }
    }

    // The start picker set at a day of January 2031 and accepted; gives its earliest day.
    private static long pickDate(View dateView, int day) {
        dateView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 0 is January.
        picker.updateDate(2031, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reads the earliest date after acceptance, so a caller can check how far back the start
        // may still be moved.
        return picker.getDatePicker().getMinDate();
    }

    private static androidx.fragment.app.Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    // The promotions screen once its list has come.
    private static RecyclerView promotions(MainActivity activity) throws InterruptedException {
        // The list is ready once the screen is current and its list has an adapter; the progress
        // bar must be hidden by then too.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof PromotionsFragment
                && ((RecyclerView) current(activity).getView().findViewById(R.id.rvPromocoes)).getAdapter() != null);
        assertFalse(current(activity).getView().findViewById(R.id.progressBar).isShown());
        return current(activity).getView().findViewById(R.id.rvPromocoes);
    }

    // The manager logged in, with the promotions screen his menu tile opens and its list.
    private static MainActivity openPromotionsTile() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        ((View) activity.findViewById(R.id.tvGestaoBar).getParent()).performClick();
        // Called only to wait until the promotions list has loaded.
        promotions(activity);
        return activity;
    }

    // The add form the promotions screen's button opens.
    private static View addForm(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.fabAdicionar).performClick();
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof AddPromotionFragment);
        return current(activity).getView();
    }

    // The date picker the view opens, accepted at the date it offers.
    private static void pickDate(View dateView) {
        dateView.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the accepted date is shown on the form before the caller reads
        // it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
