/*
 * Robolectric tests that drive the barman's bar screen in MainActivity against the test web
 * service. openBar must run first in every test: it logs in, picks a bar from the popup and sets
 * the shared main field that list, fragment and ordersOnTheService read. Each test then finds rows
 * by the text they show and acts on them. Outcomes are checked both in the two lists and, through
 * ordersOnTheService, in the service's own reply. waited rebuilds the waiting-time label, so
 * expected row texts can be computed from an order's time.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.orders.articles.PaymentQrFragment;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.FirebaseMessagingService;

/** Bar orders, from the main menu of a club's barman (seed 9-bar.xml: bars 900-903). */
@RunWith(RobolectricTestRunner.class)
public class BarJobsTest {

    /**
     * Set by openBar. Every helper that reads it fails with a NullPointerException if openBar has
     * not run in the test.
     */
    private MainActivity main;

    // Logs in as the club's barman, taps the bar tile, picks the bar from the popup and waits
    // for the bar screen's two lists.
    private void openBar(String barId) throws Exception {
        main = WebServiceTestSupport.loginAs("joana.prates@example.net", "joana900");
        ((View) main.findViewById(R.id.tvBar).getParent()).performClick();

        // The popup opens asynchronously, so the test waits for the application shadow to report
        // one before reading it.
        WebServiceTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView bars = popup.getContentView().findViewById(R.id.rvEscolhaCliente);
        // The popup offers one row for each of the club's bars.
        assertEquals(4, bars.getAdapter().getItemCount());
        row(bars, barId).performClick();
        // Picking a bar must also close the popup.
        assertFalse(popup.isShowing());

        // Both adapters are set only after the service replies. Reading the lists earlier would
        // find a null adapter.
        WebServiceTestSupport.waitFor(() -> fragment() instanceof BarFragment
                && list(R.id.rvPedidosPorAbrir).getAdapter() != null && list(R.id.rvPedidosBar).getAdapter() != null);
        assertEquals(MainActivity.FragmentoVisivel.Bar, MainActivity.currentFragment);
        // The picked bar must be stored under "Id_Bar" in the "Dados" preferences. The default 0
        // would mean nothing was stored.
        assertEquals(Integer.parseInt(barId), main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getInt("Id_Bar", 0));
    }

    private androidx.fragment.app.Fragment fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }

    private RecyclerView list(int id) {
        return main.findViewById(id);
    }

    // The row of a list whose text view shows the text.
    private static View row(RecyclerView list, String text) {
        // Measuring and laying out at a fixed 1000 by 2000 pixels makes the RecyclerView create
        // its child views. Only rows that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test here, so callers use row itself as the assertion.
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Depth-first search of the view tree. A TextView, which includes buttons and edit texts,
     * matches only when its whole text equals the given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The waiting time KitchenOrderAdapter shows for an order placed at that instant.
    private static String waited(long placedAt) {
        long millis = System.currentTimeMillis() - placedAt;
        // Hours are not wrapped and minutes are taken modulo 60 and padded, e.g. 125 minutes gives
        // "2:05". The time is measured at call time.
        return TimeUnit.MILLISECONDS.toHours(millis) + ":" + String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
    }

    @Test
    public void theBarTileListsTheClubsBarsAndThePickedBarShowsItsOrdersToStartAndUnderWay() throws Exception {
        openBar("900");

        RecyclerView toStart = list(R.id.rvPedidosPorAbrir);
        assertEquals(1, toStart.getAdapter().getItemCount());
        // The seeded order's instant, parsed as UTC. The expected row text is table "12" plus the
        // time elapsed since then.
        long placed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse("2024-05-03T23:10:00+0000").getTime();
        // Serves as the assertion, since row throws when no row shows this text.
        row(toStart, main.getString(R.string.mesaNumeroTempo, "12", waited(placed)));

        RecyclerView underWay = list(R.id.rvPedidosBar);
        assertEquals(1, underWay.getAdapter().getItemCount());
        View order = row(underWay, "Pedro Lima");
        assertEquals("Mojito", ((TextView) order.findViewById(R.id.tvNomeArtigo)).getText().toString());
        assertEquals("40", ((TextView) order.findViewById(R.id.tvNumeroPedido)).getText().toString());
        assertEquals("7.00 €", ((TextView) order.findViewById(R.id.tvValor)).getText().toString());
    }

    @Test
    public void tappingAnOrderToStartStartsItAndMovesItUnderWay() throws Exception {
        openBar("901");
        RecyclerView toStart = list(R.id.rvPedidosPorAbrir);
        RecyclerView underWay = list(R.id.rvPedidosBar);

        // Tapping the order's row in the to-start list starts it.
        row(toStart, main.getString(R.string.mesaNumeroTempo, "5",
                waited(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse("2024-05-03T23:20:00+0000").getTime()))).performClick();

        // The waiting condition is the under-way list gaining the order. The to-start list is
        // checked only after that has happened.
        WebServiceTestSupport.waitFor(() -> underWay.getAdapter().getItemCount() == 1);
        assertEquals(0, toStart.getAdapter().getItemCount());
        row(underWay, "Sara Cunha");
        // the service now has it under way, by this barman
        String reply = ordersOnTheService("901");
        // The reply is also the assertion message, so a failure prints the service's XML.
        assertTrue(reply, reply.contains("<Estado>Iniciado</Estado>") && reply.contains("<NomeFuncionario>Joana Prates</NomeFuncionario>"));
    }

    @Test
    public void theQrButtonOpensTheQrPayment() throws Exception {
        openBar("900");

        main.findViewById(R.id.imgQrCode).performClick();

        WebServiceTestSupport.waitFor(() -> fragment() instanceof PaymentQrFragment);
        assertEquals(MainActivity.FragmentoVisivel.QrCode, MainActivity.currentFragment);
    }

    @Test
    public void aNewOrderPushedToTheBarmanJoinsTheOrdersToStartWithItsWaitingTime() throws Exception {
        openBar("900");
        RecyclerView toStart = list(R.id.rvPedidosPorAbrir);
        // Placed 25 minutes ago, so waited(placed) gives "0:25" unless a minute boundary passes
        // first.
        long placed = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(25);

        // The push payload is made of plain string pairs. Its date is formatted as dd/MM/yyyy
        // HH:mm:ss from the same instant used for the expected label, and Valor uses a decimal
        // comma.
        Map<String, String> data = new HashMap<>();
        data.put("ID", "PRO2");
        data.put("Id_Cozinheiro", "900");
        data.put("Data", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(placed));
        String[][] fields = {{"Id_Pedido", "950"}, {"Id_Pedido_Sequencial", "46"}, {"Id_Cartao", "0"}, {"Id_Cliente", "900"},
                {"Id_Artigo", "906"}, {"Quantidade", "1"}, {"Valor", "4,5"}, {"Bar", "900"}, {"Observacoes", ""},
                {"Id_Funcionario", "0"}, {"Estado", "Pedido"}, {"IdUtilizadorRecebe", "906"}, {"Mesa", "15"},
                {"Nome_Artigo", "Limonada"}, {"Nome", "Ana Brito"}, {"FotoPerfil", ""}, {"DataAtualizacao", ""},
                {"Intolerancia", "0"}, {"Ideologia", "0"}, {"NomeFuncionario", ""}, {"FotoPerfilFuncionario", ""},
                {"DataAtualizacaoFuncionario", ""}, {"UnidadeMedida", "1"}, {"TipoUnidadeMedida", "1"}};
        for (String[] field : fields) {
            data.put(field[0], field[1]);
        }
        // The service is created by Robolectric and onMessageReceived is called directly, so no
        // Firebase delivery takes place.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        // The list then holds two orders: the seeded one and the pushed one.
        WebServiceTestSupport.waitFor(() -> toStart.getAdapter().getItemCount() == 2);
        row(toStart, main.getString(R.string.mesaNumeroTempo, "15", waited(placed)));
    }

    // The bar's orders as the service now lists them.
    private String ordersOnTheService(String barId) throws Exception {
        // The token saved at login in "Dados". If none was saved, an empty string is sent.
        String token = main.getSharedPreferences("Dados", Context.MODE_PRIVATE).getString("Token", "");
        // After the address, the parameters follow as name, value pairs.
        return WebServiceTestSupport.send(main, WebServiceTestSupport.request("http://api.example/WebServiceFuncionario.asmx/Pedidos",
                "Id_Funcionario", "900", "Id_Bar", barId, "Token", token));
    }

    @Test
    public void confirmingAnOrderUnderWayDeliversIt() throws Exception {
        openBar("902");
        RecyclerView underWay = list(R.id.rvPedidosBar);

        // Taps the confirm icon inside the row shown for that customer.
        row(underWay, "Tomás Reis").findViewById(R.id.imgConfirmar).performClick();

        WebServiceTestSupport.waitFor(() -> underWay.getAdapter().getItemCount() == 0);
        // "<pedido " with its trailing space matches only an opening order element. Its absence
        // means the service no longer lists any order for the bar.
        assertFalse(ordersOnTheService("902").contains("<pedido "));
    }

    @Test
    public void cancellingAnOrderUnderWayAsksItsReasonAndRemovesIt() throws Exception {
        openBar("903");
        RecyclerView underWay = list(R.id.rvPedidosBar);

        row(underWay, "Inês Faria").findViewById(R.id.imgCancelar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts disabled. Choosing the other-reason option alone still leaves
        // it disabled, and only typed reason text enables it.
        assertFalse(yes.isEnabled());
        ((RadioButton) dialog.findViewById(R.id.rbOutro)).setChecked(true);
        assertFalse(yes.isEnabled());
        ((EditText) dialog.findViewById(R.id.etOutro)).setText("Cliente saiu");
        assertTrue(yes.isEnabled());
        yes.performClick();

        WebServiceTestSupport.waitFor(() -> underWay.getAdapter().getItemCount() == 0);
        assertFalse(ordersOnTheService("903").contains("<pedido "));
    }
}
