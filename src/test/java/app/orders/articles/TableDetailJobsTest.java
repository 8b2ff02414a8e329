/*
 * Robolectric tests that drive a waiter's table detail screen through the real activity and the
 * test web service. Each test opens a table from the tables list, then works its order rows,
 * dialogs and popups as a user would. After each tap the test waits until the list or the service
 * shows the expected result. The static helpers find the order list and its rows, wait on a row's
 * state, and fetch the latest dialog. Other tests use them, so their behaviour must stay stable.
 */
package app.orders.articles;

import static app.fragments.WaiterScreens.openTable;
import static app.fragments.WaiterScreens.popup;
import static app.fragments.WaiterScreens.rowWithText;
import static app.fragments.WaiterScreens.screen;
import static app.fragments.WaiterScreens.table;
import static app.fragments.WaiterScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.EmployeeTableFragment;
import app.fragments.WaiterScreens;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TableDetailJobsTest {

    /**
     * Starts from the tables screen and opens the table whose number is given, leaving the detail
     * screen current.
     */
    static MainActivity openTableNumber(String number) throws Exception {
        MainActivity main = WaiterScreens.openTables();
        openTable(main, number);
        return main;
    }

    /**
     * Looks the list up again on each call, so it returns the detail screen's current view even
     * after that screen is rebuilt.
     */
    static RecyclerView orders(MainActivity main) {
        return screen(main).getView().findViewById(R.id.rvDetalheMesa);
    }

    /**
     * Returns the row showing the article, or null when no row has it; callers use the null to
     * check that an order left the table.
     */
    static View order(MainActivity main, String article) throws InterruptedException {
        return rowWithText(orders(main), article);
    }

    /**
     * Polls until the article's row exists and the condition holds on it. A missing row counts as
     * not yet, so the condition never sees null.
     */
    static void waitForOrder(MainActivity main, String article, java.util.function.Predicate<View> condition) throws InterruptedException {
        WebServiceTestSupport.waitFor(() -> {
            try {
                View row = order(main, article);
                return row != null && condition.test(row);
            } catch (InterruptedException e) {
                // The polling lambda cannot throw a checked exception, so an interrupt fails the
                // test instead.
                throw new AssertionError(e);
            }
        });
    }

    static AlertDialog dialog() {
        // The cast assumes the last dialog came from androidx AlertDialog; platform dialogs are
        // fetched through ShadowAlertDialog instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTappedTableShowsItsClientAndOrders() throws Exception {
        MainActivity main = openTableNumber("1");

        View detail = screen(main).getView();
        assertEquals("1", text(detail, R.id.tvNumeroMesa));
        assertEquals("Marta Pinto", text(detail, R.id.tvNomeUtilizadorDetalheMesa));
        assertEquals(main.getString(R.string.codigoMesa, "4321"), text(detail, R.id.tvCodigoMesa));
        assertEquals(main.getString(R.string.gluten), text(detail, R.id.tvIntolerancia));
        assertEquals(main.getString(R.string.vegan), text(detail, R.id.tvIdeologia));
        View polvo = order(main, "Polvo grelhado");
        assertEquals("Iniciado", text(polvo, R.id.tvEstadoPedido));
        // The delete icon stays hidden on a table that has orders; the test on table 3 shows it on
        // a table without orders.
        assertEquals(View.GONE, detail.findViewById(R.id.imgApagar).getVisibility());

        // The water's row (0.25 l) recycled for the steak, which has no unit, shows none
        RecyclerView list = orders(main);
        int bife = list.getChildAdapterPosition(order(main, "Bife da casa"));
        View agua = order(main, "Água das Pedras");
        // Rebinding the water's view holder at the steak's position makes the adapter reuse a row
        // that showed a unit; an empty text proves binding clears it.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(agua), bife);
        assertEquals("", text(agua, R.id.tvUnidadeMedida));
    }

    @Test
    public void aPendingOrderIsSentToTheKitchen() throws Exception {
        MainActivity main = openTableNumber("1");

        // On a row in state Pedido-to-be, the same confirm icon sends it on; the next test shows
        // it delivering a ready order.
        order(main, "Bife da casa").findViewById(R.id.imgConfirmarPedido).performClick();

        waitForOrder(main, "Bife da casa", row -> text(row, R.id.tvEstadoPedido).equals("Pedido"));
    }

    @Test
    public void aReadyOrderIsDelivered() throws Exception {
        MainActivity main = openTableNumber("1");

        order(main, "Pão e manteiga").findViewById(R.id.imgConfirmarPedido).performClick();

        waitForOrder(main, "Pão e manteiga", row -> text(row, R.id.tvEstadoPedido).equals(main.getString(R.string.entregue)));
    }

    @Test
    public void anOrderIsCancelledWithTheReasonTypedAndStaysOffTheTable() throws Exception {
        MainActivity main = openTableNumber("1");

        order(main, "Vinho verde").findViewById(R.id.viewCancelar).performClick();
        AlertDialog reason = dialog();
        ((RadioButton) reason.findViewById(R.id.rbOutro)).setChecked(true);
        // Appending one character at a time fires the text watchers on every keystroke, as typing
        // does; the assertion after it checks that typing leaves the radio button checked.
        for (char key : "Trocou por uma sangria".toCharArray()) {
            ((EditText) reason.findViewById(R.id.etOutro)).append(String.valueOf(key));
        }
        assertTrue(((RadioButton) reason.findViewById(R.id.rbOutro)).isChecked());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceTestSupport.waitFor(() -> {
            try {
                // Polls until the cancelled row is gone from the list; only then is the reason
                // checked on the service row.
                return order(main, "Vinho verde") == null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Trocou por uma sangria", WebServiceTestSupport.rowOnTheService("pedido", "Id_Pedido", "703").get("Motivo"));

        // Going back and reopening the table reloads it, so the cancelled order must stay absent
        // while the other orders still show.
        main.onBackPressed();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment);
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) screen(main).getView().findViewById(R.id.rvMesasEmpregadoMesa)).getAdapter() != null);
        openTable(main, "1");
        assertNotNull(order(main, "Bife da casa"));
        assertNull(order(main, "Vinho verde"));
    }

    @Test
    public void aCancellationNeedsAReasonOrOtherWithTextAndAnsweringNoKeepsTheOrderAndItsControl() throws Exception {
        MainActivity main = openTableNumber("1");

        order(main, "Polvo grelhado").findViewById(R.id.viewCancelar).performClick();
        AlertDialog reason = dialog();
        // With no reason chosen the confirm button is off, and choosing Other with an empty text
        // keeps it off.
        assertFalse(reason.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RadioButton) reason.findViewById(R.id.rbOutro)).setChecked(true);
        assertFalse(reason.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        reason.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the posted dismissal work so the row's cancel control is back before the test reads
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View cancel = order(main, "Polvo grelhado").findViewById(R.id.viewCancelar);
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        // A second tap must build a fresh dialog rather than reshow the dismissed one.
        assertNotSame(reason, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void aWeighedOrderGetsTheValueOfItsWeightAfterACancelledTry() throws Exception {
        MainActivity main = openTableNumber("1");

        order(main, "Polvo grelhado").findViewById(R.id.btnPeso).performClick();
        // Cancelling the first weighing must leave the weigh button usable for the second try.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View weigh = order(main, "Polvo grelhado").findViewById(R.id.btnPeso);
        assertTrue(weigh.isEnabled());
        weigh.performClick();
        android.app.AlertDialog weight = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(weight).getView()).setText("1,250");
        weight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A value of 31.25 for 1.250 kg works out at 25 per kilogram; the observations then carry
        // the weight as typed.
        waitForOrder(main, "Polvo grelhado", row -> text(row, R.id.tvValorListaDetalhe).equals(main.getString(R.string.valorEuro, "31.25")));
        assertEquals(main.getString(R.string.observacoesTexto2, " Peso: 1,250 kg"), text(order(main, "Polvo grelhado"), R.id.tvObservacoes));
    }

    @Test
    public void doNotDisturbIsSetFromTheTableIconAndShownOnTheTable() throws Exception {
        MainActivity main = openTableNumber("1");

        screen(main).getView().findViewById(R.id.ivSingleMesa).performClick();
        // Tapping the popup's content sets do not disturb, and the icon shows at once on the
        // detail screen.
        popup().getContentView().performClick();
        assertEquals(View.VISIBLE, screen(main).getView().findViewById(R.id.ivNaoIncomodar).getVisibility());

        main.onBackPressed();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment);
        WebServiceTestSupport.waitFor(() -> {
            try {
                // The tables list has no adapter until its data arrives, so the poll returns null
                // until then instead of looking for a row.
                View table = ((RecyclerView) screen(main).getView().findViewById(R.id.rvMesasEmpregadoMesa)).getAdapter() == null
                        ? null : table(main, 0, "1");
                return table != null && table.findViewById(R.id.ivNaoIncomodar).getVisibility() == View.VISIBLE;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aTableWithoutOrdersIsDeleted() throws Exception {
        MainActivity main = openTableNumber("3");

        View delete = screen(main).getView().findViewById(R.id.imgApagar);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Accepting the confirmation deletes the table, and the app returns to the tables list
        // without it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebServiceTestSupport.waitFor(() -> screen(main) instanceof EmployeeTableFragment);
        WebServiceTestSupport.waitFor(() -> ((RecyclerView) screen(main).getView().findViewById(R.id.rvMesasEmpregadoMesa)).getAdapter() != null);
        assertNull(table(main, 0, "3"));
    }

    @Test
    public void anOrdersRowShowsTheTimesOfItsStates() throws Exception {
        MainActivity main = openTableNumber("1");

        order(main, "Água das Pedras").performClick();

        View times = popup().getContentView();
        assertEquals("Helena Sousa", text(times, R.id.tvNome));
        assertEquals(main.getString(R.string.doisDados, "Diogo Lima", "2024-06-01 19:36"), text(times, R.id.tvData));
        // The total is the sum of the three stage times: 1:00 + 3:30 + 1:45 = 6:15.
        assertEquals("0:01:00", text(times, R.id.tvTempoPedido));
        assertEquals("0:03:30", text(times, R.id.tvTempoIniciado));
        assertEquals("0:01:45", text(times, R.id.tvTempoPronto));
        assertEquals("0:06:15", text(times, R.id.tvTempoTotal));
    }

    @Test
    public void aCategorysDiscountIsAddedWhenEverythingIsDeliveredAndTheTableGoesToValidation() throws Exception {
        MainActivity main = openTableNumber("7");

        screen(main).getView().findViewById(R.id.btnTerminarMesa).performClick();
        // Answering the dialog with its negative button is what opens the discount form here.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View form = popup().getContentView();
        // A lone separator is no value
        ((EditText) form.findViewById(R.id.etALaCarte)).setText(".");
        ((RadioButton) form.findViewById(R.id.rbPercentagem1)).setChecked(true);
        form.findViewById(R.id.btnTerminar).performClick();
        // The form is not sent, and the toast names the category whose value is wrong.
        assertEquals(main.getString(R.string.erroDescontoValor, "À La Carte"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etALaCarte)).setText("10");
        // A second discount, of a category the table has none of: both go before the form may be sent again
        ((EditText) form.findViewById(R.id.etCafe)).setText("10");
        ((RadioButton) form.findViewById(R.id.rbPercentagem4)).setChecked(true);
        android.widget.PopupWindow discounts = popup();
        View confirm = form.findViewById(R.id.btnTerminar);
        confirm.performClick();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Until the popup closes, at most 20 seconds, the confirm button must stay disabled. Runs
        // one main-looper task at a time, and sleeps 5 ms when the looper is idle so background
        // replies can post their work.
        for (long end = System.currentTimeMillis() + 20_000; discounts.isShowing() && System.currentTimeMillis() < end; ) {
            assertFalse(confirm.isEnabled());
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        assertFalse(discounts.isShowing());

        // 10 % of the a la carte dish (12 €) only, not of the wine (8 €)
        waitForOrder(main, "Desconto de 10 % em À La Carte",
                row -> text(row, R.id.tvValorListaDetalhe).equals(main.getString(R.string.valorEuro, "-1.20")));
        View detail = screen(main).getView();
        // The total is 12 + 8 − 1.20 = 18.80, and the finish button now reads as validate.
        assertEquals(main.getString(R.string.valorTotal, "18.80"), text(detail, R.id.tvValorTotalMesa));
        assertEquals(main.getString(R.string.validar), text(detail, R.id.btnTerminarMesa));

        // Leaves the validation as the user does: back, and the supervisor's code.
        main.onBackPressed();
        typeCode("2222");
    }

    @Test
    public void aTableWithOrdersNotDeliveredCannotBeClosed() throws Exception {
        MainActivity main = openTableNumber("1");

        screen(main).getView().findViewById(R.id.btnTerminarMesa).performClick();

        // Any order not yet delivered blocks closing with a toast, and no dialog opens.
        assertEquals(main.getString(R.string.validePedidos), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the keypad popup's buttons named btn plus each digit, in the order given, looking
     * their ids up by name in the app's package.
     */
    static void typeCode(String code) {
        View keypad = popup().getContentView();
        for (char digit : code.toCharArray()) {
            keypad.findViewById(keypad.getResources().getIdentifier("btn" + digit, "id", keypad.getContext().getPackageName())).performClick();
        }
    }

    @Test
    public void anOrderPushedForTheTableJoinsItsListAndItsTotal() throws Exception {
        MainActivity main = openTableNumber("1");
        View detail = screen(main).getView();
        int shown = orders(main).getAdapter().getItemCount();
        // Strips everything but digits and dots from the shown total, so the text around the
        // amount does not break the parse.
        double total = Double.parseDouble(text(detail, R.id.tvValorTotalMesa).replaceAll("[^0-9.]", ""));

        java.util.Map<String, String> data = new java.util.HashMap<>();
        // The bar comes from the open screen's arguments, so the pushed order belongs to the table
        // on screen; the value is sent with a comma as its decimal separator.
        String[][] fields = {{"ID", "PRO8"}, {"Id_Pedido", "990"}, {"Id_Pedido_Sequencial", "90"}, {"Id_Cartao", "0"},
                {"Id_Artigo", "0"}, {"Quantidade", "1"}, {"Valor", "4,5"}, {"Bar", String.valueOf(screen(main).getArguments().getInt("Id_Bar"))},
                {"Id_Funcionario", "0"}, {"Estado", "Pedido"}, {"Id_Utilizador", "0"}, {"Id_Evento", "0"},
                {"Nome_Artigo", "Limonada"}, {"TipoUnidadeMedida", "0"}, {"UnidadeMedida", "0"}};
        for (String[] field : fields) {
            data.put(field[0], field[1]);
        }
        // Builds the messaging service and hands it the message directly, as a push would arrive.
        org.robolectric.Robolectric.setupService(pt.tous.tousfuncionarios.classes.utils.FirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));

        WebServiceTestSupport.waitFor(() -> orders(main).getAdapter().getItemCount() == shown + 1);
        assertNotNull(order(main, "Limonada"));
        // The expected total is formatted with a dot as the decimal separator, as the parse above
        // read it.
        assertEquals(main.getString(R.string.valorTotal, String.format(java.util.Locale.US, "%.2f", total + 4.5)),
                text(detail, R.id.tvValorTotalMesa));
    }
}
