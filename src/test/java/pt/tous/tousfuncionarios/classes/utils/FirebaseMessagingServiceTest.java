/*
 * Robolectric tests that feed push data maps to the app's FirebaseMessagingService and check what
 * each message changes: the static id sets and table objects of the tables screen, the projection
 * alert, counter and notification, the local catalogue database, the orders of an open table,
 * local broadcasts and the stored push token. Each test logs in through WebServiceTestSupport and
 * builds a map whose "ID" key picks the message, using message or projection. It then calls push,
 * which delivers the map to a freshly built service and drains the main looper, so assertions
 * placed right after a push see its finished effects. setUp clears static state that a new
 * activity does not reset, so one test's pushes cannot leak into the next. The reflective helpers
 * field and tables read private lists the screens hold, and later assertions see those same list
 * objects change in place.
 */
package pt.tous.tousfuncionarios.classes.utils;

import static app.fragments.WaiterScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.fragments.EmployeeTableFragment;
import app.projection.gallery.GalleryFragment;
import app.projection.gallery.ProjectionsFragment;
import app.projection.gallery.ProjectionsJobsTest;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;

/**
 * Runs on Robolectric's simulated Android with native graphics, so views and bitmaps are drawn as
 * on a device rather than stubbed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirebaseMessagingServiceTest {

    // A club's employee who sees projections (seed 12-promocoes.xml)
    private static final String EMAIL = "andre.estrela@example.com";
    /**
     * Paired with EMAIL in loginAs; as the token test shows, this account is employee 1207 on the
     * service.
     */
    private static final String PASSWORD = "andre1207";

    /**
     * Runs before every test in this class.
     */
    @Before
    public void setUp() throws Exception {
        // Delegates to the projections tests' helper so the broadcast state used by projection
        // pushes starts fresh here too.
        ProjectionsJobsTest.freshBroadcasts();
        // A new process: no projections screen shown yet
        ProjectionsFragment.visible = false;
        // Both sets are static, so ids pushed in an earlier test would still be there; clearing
        // them means each contains assertion reflects only this test's pushes.
        EmployeeTableFragment.idBaresChamada.clear();
        EmployeeTableFragment.idBaresPedidoAberto.clear();
    }

    @Test
    public void theTablesScreenMarksCallsOrdersAndDoNotDisturbOfItsTables() throws Exception {
        // A restaurant's employee with an open card at table 1 (Id_Bar 1290, order 1290)
        MainActivity activity = WebServiceTestSupport.loginAs("rita.prazeres@example.com", "rita1200");
        ((View) activity.findViewById(R.id.tvBar).getParent()).performClick();
        // Waits until frameMain holds the tables fragment and its private mesas list has exactly
        // the one seeded table; the instanceof check comes first because tables reads mesas only
        // from an EmployeeTableFragment.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof EmployeeTableFragment && tables(activity).size() == 1);

        // A PRO10 message carries only Id_Bar; afterwards the static call set must hold that bar,
        // 1290.
        Map<String, String> call = message("PRO10");
        call.put("Id_Bar", "1290");
        push(call);
        assertTrue(EmployeeTableFragment.idBaresChamada.contains(1290));

        // PRO4 is keyed by order (Id_Pedido) and employee, yet the assertion reads the open-order
        // set of bar ids, which for the seeded card is also 1290.
        Map<String, String> started = message("PRO4");
        started.put("Id_Pedido", "1290");
        started.put("Id_Funcionario", "1200");
        push(started);
        assertTrue(EmployeeTableFragment.idBaresPedidoAberto.contains(1290));

        // PRO1 names its bar directly through Id_Bar, so 1291 enters the open-order set even
        // though the screen lists only one table.
        Map<String, String> opened = message("PRO1");
        opened.put("Id_Bar", "1291");
        opened.put("Id_Funcionario", "1200");
        push(opened);
        assertTrue(EmployeeTableFragment.idBaresPedidoAberto.contains(1291));

        // PRO15 is keyed by Id_Mesa with NaoIncomodar "1"; the flag is checked on the same
        // TableDiner object the fragment already holds, so the message updates the listed table in
        // place.
        Map<String, String> quiet = message("PRO15");
        quiet.put("Id_Mesa", "1290");
        quiet.put("NaoIncomodar", "1");
        push(quiet);
        assertTrue(tables(activity).get(0).isDoNotDisturb());
    }

    @Test
    public void aNewProjectionShowsTheMenuAlertAndANotificationThatOpensTheProjections() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        // The alert view is taken before the push and the same object is checked after it, so the
        // push must change the shown menu rather than build a new one.
        View alert = current(activity).getView().findViewById(R.id.tvNotificacaoProjecao);
        assertEquals(View.GONE, alert.getVisibility());

        // setUp leaves ProjectionsFragment.visible false, so no projections screen is open when
        // this push arrives.
        push(projection(1290, "Marta Lima"));

        assertEquals(View.VISIBLE, alert.getVisibility());
        // The counter under "ProjecoesNovas" in the "Dados" preferences goes from its default 0 to
        // 1 after one projection.
        assertEquals(1, activity.getSharedPreferences("Dados", Context.MODE_PRIVATE).getInt("ProjecoesNovas", 0));
        // Looks the notification up by the fixed id the service posts it under; getNotification
        // returns null for any other id, so the next line would fail.
        Notification notification = shadowOf(notifications()).getNotification(19869);
        assertEquals(activity.getString(R.string.novaProjecao), shadowOf(notification).getContentTitle().toString());
        // The content PendingIntent's saved intent is the one a tap on the notification would
        // send.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();

        // Starting a second MainActivity with that intent stands in for the tap; it must land on
        // the projections fragment and set the static MainActivity.currentFragment to Projecoes.
        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        WebServiceTestSupport.waitFor(() -> current(fromNotification) instanceof ProjectionsFragment);
        assertEquals(MainActivity.FragmentoVisivel.Projecoes, MainActivity.currentFragment);
    }

    @Test
    public void aNewProjectionJoinsTheOpenUsersGalleryWithoutANotification() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        // The helper opens the projections and returns the gallery of users that is then showing,
        // so the push below arrives while that gallery is open.
        GalleryFragment users = ProjectionsJobsTest.openProjections(activity, 2);
        RecyclerView list = users.getView().findViewById(R.id.recyclerView);
        // The count is taken before the push so the assertion is relative to however many seeded
        // items the gallery already shows.
        int before = list.getAdapter().getItemCount();

        push(projection(1291, "Rita Gomes"));

        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The new entry is expected at index before, that is, appended after every existing row.
        View row = row(list, before);
        assertEquals("Rita Gomes", ((TextView) row.findViewById(R.id.tvNome)).getText().toString());
        // Reads the adapter's private items list to check that the stored date is the push's
        // "Data" field (22:30), not its "DataAtualizacao" (21:00).
        java.util.List<app.models.GalleryItem> items = field(list.getAdapter(), "items");
        assertEquals("2024-06-01T22:30:00+0000", items.get(before).getDate());
        assertTrue(users.getView().findViewById(R.id.btnTodas).isEnabled());
        // Because the gallery is open, the push adds to it and posts no notification at all.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void catalogueMessagesChangeTheLocalCatalogueAndAreShownOnTheTablesScreen() throws Exception {
        // A restaurant's employee on the tables screen ("Sala")
        MainActivity activity = WebServiceTestSupport.loginAs("rita.prazeres@example.com", "rita1200");
        ((View) activity.findViewById(R.id.tvBar).getParent()).performClick();
        // Unlike the first test, this waits only for the fragment, since the catalogue notices do
        // not depend on its table list.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof EmployeeTableFragment);
        // The tables screen's root view is kept so assertNotice can read its notice card after
        // each push.
        View tables = current(activity).getView();
        // A second helper over the same context reads what the service wrote to the local
        // catalogue.
        CatalogDatabaseHelper catalogue = new CatalogDatabaseHelper(activity);

        // PRO12 carries a whole article together with its relation and brand fields, and every key
        // is filled in, including an empty Site.
        Map<String, String> added = message("PRO12");
        added.put("Id_Artigo", "1280");
        added.put("Alcool", "0");
        added.put("imagem", "http://service.example/Imagens/Artigos/1280.png");
        added.put("Nome", "Limonada da casa");
        added.put("Descricao", "Limão, hortelã e gelo");
        added.put("Site", "");
        added.put("DataAtualizacaoArtigo", "2024-06-01T12:00:00+0000");
        added.put("idRelacao", "1280");
        added.put("Id_Cliente", "1200");
        added.put("UnidadeMedida", "0.33");
        added.put("Valor", "2.5");
        added.put("TipoUnidadeMedida", "1");
        added.put("Referencia", "LIM-1280");
        added.put("idRelacaoArtigoMarca", "1280");
        added.put("Id_Marca", "1280");
        added.put("IVA", "23");
        push(added);
        // Columns 3 and 8 are positions in getRelationDetails' cursor (name and value here); a
        // change to that query's column order breaks these reads.
        try (Cursor relation = catalogue.getRelationDetails(1280)) {
            assertTrue(relation.moveToFirst());
            assertEquals("Limonada da casa", relation.getString(3));
            assertEquals(2.5, relation.getDouble(8), 0.001);
        }
        assertNotice(tables, "Adicionado: Limonada da casa");

        // PRO13 adds one translation row for article 1280; exactly one must exist afterwards.
        Map<String, String> translation = message("PRO13");
        translation.put("idTraducao", "1280");
        translation.put("Id_Artigo", "1280");
        translation.put("Traducao", "Homemade lemonade");
        translation.put("Linguagem", "en");
        push(translation);
        try (Cursor translations = catalogue.getTranslationsByArticle(1280)) {
            assertEquals(1, translations.getCount());
        }

        // PRO11 pauses relation 1280 for "Horas" hours; its "Mensagem" text is what the card
        // shows, word for word.
        Map<String, String> paused = message("PRO11");
        paused.put("Id_Relacao", "1280");
        paused.put("Horas", "8");
        paused.put("Mensagem", "Limonada indisponível por 8 horas");
        push(paused);
        // Reads the Ativo column straight from the relacao table; 0 means the relation was
        // switched off.
        try (Cursor active = catalogue.getReadableDatabase().rawQuery("SELECT Ativo FROM relacao WHERE Id_Relacao = 1280", null)) {
            assertTrue(active.moveToFirst());
            assertEquals(0, active.getInt(0));
        }
        assertNotice(tables, "Limonada indisponível por 8 horas");

        // PRO14 deletes the relation; the card text is "Removido: " followed by Nome, and that
        // same text becomes the newest stored notification row.
        Map<String, String> removed = message("PRO14");
        removed.put("Id_Relacao", "1280");
        removed.put("Nome", "Limonada da casa");
        push(removed);
        try (Cursor relation = catalogue.getRelationDetails(1280)) {
            assertEquals(0, relation.getCount());
        }
        assertNotice(tables, "Removido: Limonada da casa");
        try (Cursor recent = catalogue.getRecentNotification()) {
            assertTrue(recent.moveToFirst());
            assertEquals("Removido: Limonada da casa", recent.getString(recent.getColumnIndexOrThrow("Mensagem")));
        }
    }

    @Test
    public void aCancelledReservationIsNotifiedOnlyToItsEmployee() throws Exception {
        // The logged-in account is employee 1207, which decides which PRO16 messages raise a
        // notification.
        WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        Map<String, String> other = message("PRO16");
        other.put("Id_Reserva", "1290");
        // The cancellation names employee 1, not the logged-in 1207, so nothing is posted.
        other.put("Id_Funcionario", "1");
        push(other);
        assertEquals(0, shadowOf(notifications()).size());

        Map<String, String> mine = message("PRO16");
        mine.put("Id_Reserva", "1291");
        mine.put("Id_Funcionario", "1207");
        push(mine);
        // Only the second message, which names 1207, posts a notification, under its own fixed id
        // and titled "Reserva cancelada".
        assertEquals("Reserva cancelada", shadowOf(shadowOf(notifications()).getNotification(198616)).getContentTitle().toString());
    }

    @Test
    public void aNewPushTokenIsKeptAndSentToTheService() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);

        // onNewToken is called directly on a newly created service, as the push library would call
        // it.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("token-push-1207");

        // The token is kept under "FirebaseToken" in the "Dados" preferences.
        assertEquals("token-push-1207", activity.getSharedPreferences("Dados", Context.MODE_PRIVATE).getString("FirebaseToken", ""));
        // Reading the employee's row back from the service shows that the token was sent there,
        // not only stored on the device.
        assertEquals("token-push-1207", WebServiceTestSupport.rowOnTheService("funcionario", "Id_Funcionario", "1207").get("FirebaseToken"));
    }

    // A push delivered as the push service does: to the app's service, with its data.
    private static void push(Map<String, String> data) {
        // Each push uses a new service instance, so every effect a test checks must live outside
        // the service object (statics, preferences, database, views).
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs the tasks posted to the main looper, such as UI updates and LocalBroadcastManager
        // deliveries, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every message map starts with the "ID" key; callers add the fields that message needs.
     */
    private static Map<String, String> message(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("ID", id);
        return data;
    }

    /**
     * Builds a PRO9 message whose image and profile URLs contain the id, with a later "Data" than
     * "DataAtualizacao" so tests can tell which of the two was stored.
     */
    private static Map<String, String> projection(int id, String name) {
        Map<String, String> data = message("PRO9");
        data.put("Id_Projecao", String.valueOf(id));
        data.put("Projecao", "http://staff.ws.example/Imagens/Projecoes/" + id + ".png");
        data.put("Nome", name);
        data.put("FotoPerfil", "http://staff.ws.example/Imagens/Utilizadores/" + id + ".png");
        data.put("DataAtualizacao", "2024-06-01T21:00:00+0000");
        data.put("Data", "2024-06-01T22:30:00+0000");
        return data;
    }

    // The tables screen's card shows the message once its slide has run.
    private static void assertNotice(View tables, String text) {
        // Advances simulated time by 2 seconds so the card's slide has finished; with less time
        // the card may not be visible yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, tables.findViewById(R.id.cardNotificacao).getVisibility());
        assertEquals(text, ((TextView) tables.findViewById(R.id.tvNotificacao)).getText().toString());
    }

    @Test
    public void anOpenTableFollowsItsOrdersFromTheKitchen() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs("rita.prazeres@example.com", "rita1200");
        ((View) activity.findViewById(R.id.tvBar).getParent()).performClick();
        // Waits until the tables fragment's group list has an adapter with at least one group,
        // since the row lookup below needs a bound group.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof EmployeeTableFragment
                && groups(activity).getAdapter() != null && groups(activity).getAdapter().getItemCount() > 0);
        // Each group row holds a nested list of tables; the first table of the first group is the
        // seeded open table.
        RecyclerView tables = row(groups(activity), 0).findViewById(R.id.rvMesasEmpregadoMesa);
        row(tables, 0).performClick();
        // The detail fragment's list must have an adapter before its private orders list can be
        // read.
        WebServiceTestSupport.waitFor(() -> current(activity) instanceof app.orders.articles.TableDetailFragment
                && current(activity).getView() != null
                && ((RecyclerView) current(activity).getView().findViewById(R.id.rvDetalheMesa)).getAdapter() != null);
        // The fragment's own list object is read once; later assertions see pushes change its
        // entries in place.
        java.util.List<app.models.Order> orders = field(current(activity), "orders");
        assertEquals(1, orders.size());

        Map<String, String> started = message("PRO4");
        started.put("Id_Pedido", "1290");
        started.put("Id_Funcionario", "1200");
        push(started);
        // PRO4 for order 1290 turns its status to "Iniciado", and PRO5 below turns it to "Pronto".
        assertEquals("Iniciado", orders.get(0).getStatus());

        Map<String, String> ready = message("PRO5");
        ready.put("Id_Pedido", "1290");
        ready.put("Id_Funcionario", "1200");
        push(ready);
        assertEquals("Pronto", orders.get(0).getStatus());

        Map<String, String> order = message("PRO8");
        // PRO8 carries a full order row for card 1290; the new order must be appended to the open
        // table's list and shown by its adapter.
        String[][] fields = {{"Id_Pedido", "1292"}, {"Id_Pedido_Sequencial", "1292"}, {"Id_Cartao", "1290"}, {"Id_Artigo", "0"},
                {"Quantidade", "1"}, {"Valor", "2"}, {"Bar", "1290"}, {"Id_Funcionario", "0"}, {"Id_Utilizador", "0"},
                {"Id_Evento", "0"}, {"TipoUnidadeMedida", "0"}, {"UnidadeMedida", "0"}, {"Estado", "Pedido"}, {"Nome_Artigo", "Café"}};
        for (String[] field : fields) {
            order.put(field[0], field[1]);
        }
        push(order);
        assertEquals(2, orders.size());
        assertEquals(2, ((RecyclerView) current(activity).getView().findViewById(R.id.rvDetalheMesa)).getAdapter().getItemCount());

        // The started map is reused with the new order's id; then PRO6, keyed by the card
        // (Id_Cartao) rather than an order, must make the second order "Pronto".
        started.put("Id_Pedido", "1292");
        push(started);
        Map<String, String> cardReady = message("PRO6");
        cardReady.put("Id_Cartao", "1290");
        cardReady.put("Id_Funcionario", "1200");
        push(cardReady);
        assertEquals("Pronto", orders.get(1).getStatus());
    }

    @Test
    public void kitchenMessagesGoOutAsTheirBroadcasts() throws Exception {
        MainActivity activity = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        java.util.List<Intent> received = new java.util.ArrayList<>();
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver listens for both actions, so the list records them in the order they
        // arrive.
        android.content.IntentFilter filter = new android.content.IntentFilter("pt.tous.tousfuncionarios.removerCozinha");
        filter.addAction("pt.tous.tousfuncionarios.MesaTerminada");
        // LocalBroadcastManager delivers through the main looper, which push drains, so received
        // is filled by the time of the asserts.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        // PRO3's Id_Pedido and Id_Funcionario must reach the removerCozinha broadcast as int
        // extras, while PRO7 with no fields must send MesaTerminada.
        Map<String, String> removed = message("PRO3");
        removed.put("Id_Pedido", "1293");
        removed.put("Id_Funcionario", "1207");
        push(removed);
        push(message("PRO7"));

        assertEquals(2, received.size());
        assertEquals(1293, received.get(0).getIntExtra("Id_Pedido", 0));
        assertEquals(1207, received.get(0).getIntExtra("Id_Funcionario", 0));
        assertEquals("pt.tous.tousfuncionarios.MesaTerminada", received.get(1).getAction());
    }

    private static RecyclerView groups(MainActivity activity) {
        // The recycler of table groups on the tables screen; it is valid only while frameMain
        // shows that fragment.
        return current(activity).getView().findViewById(R.id.rvMesasEmpregadoMesa);
    }

    /**
     * Looks the field up only on the owner's runtime class (getDeclaredField does not search
     * superclasses) and casts it unchecked to whatever type the caller expects.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * current(activity) must be an EmployeeTableFragment; Field.get throws
     * IllegalArgumentException otherwise, which is not caught here.
     */
    @SuppressWarnings("unchecked")
    private static java.util.List<app.models.TableDiner> tables(MainActivity activity) {
        try {
            java.lang.reflect.Field mesas = EmployeeTableFragment.class.getDeclaredField("mesas");
            mesas.setAccessible(true);
            return (java.util.List<app.models.TableDiner>) mesas.get(current(activity));
        } catch (ReflectiveOperationException e) {
            // Reflective failures are rethrown unchecked so the helper can be called inside
            // waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The fragment now in frameMain, or null while none has been added.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameMain);
    }
}
