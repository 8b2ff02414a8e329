/*
 * Walks the catalogue screens reached from a table's add button, from the menu cards through
 * categories, brands, sectioned carts and wine lists, and checks both what each screen shows and
 * what lands on the table detail. openMenu is the shared entry: it logs in, runs the catalogue
 * service directly, opens table 1 and taps the add button. tap, back and idle each flush the main
 * looper so the next fragment is current before screen() is read. orderOnTable then waits for the
 * detail list and finds the order row whose quantity, value and note are asserted.
 */
package app.orders.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.fragments.WaiterScreens.row;
import static app.fragments.WaiterScreens.rowWithText;
import static app.fragments.WaiterScreens.screen;
import static app.fragments.WaiterScreens.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;

/**
 * Order entry in the seeded restaurant 800: the waiter Carla opens her table 1 from the "Sala"
 * tile and adds articles from the catalogue CarregamentoParceiro stored after login.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryJobsTest {

    static final String EMAIL = "carla.matos@example.com";
    static final String PASSWORD = "carla800";

    @Test
    public void theAddButtonOfATableOpensTheMenuCardsOverTheStoredCatalogue() throws Exception {
        MainActivity main = openMenu();

        // Each card opens its own fragment over the same stored catalogue; the section names
        // asserted come from the seeded data of restaurant 800.
        tap(main, R.id.cardALaCarte);
        assertTrue(screen(main) instanceof CartFragment);
        RecyclerView sections = list(main, R.id.rvCarta);
        assertEquals("Petiscos da Ribeira", text(row(sections, 0), R.id.tvNome));
        assertEquals("Peixe da lota", text(row(sections, 1), R.id.tvNome));
        back(main);

        tap(main, R.id.cardSobremesa);
        assertEquals("Doces da casa", text(row(list(main, R.id.rvCarta), 0), R.id.tvNome));
        back(main);

        tap(main, R.id.cardCafe);
        assertEquals("Cafetaria", text(row(list(main, R.id.rvCarta), 0), R.id.tvNome));
        back(main);

        tap(main, R.id.cardBebida);
        // Drinks open CategoryFragment and wines open CategoriesFragment, though both fill a list
        // with the id rvCategorias.
        assertTrue(screen(main) instanceof CategoryFragment);
        assertNotNull(rowWithText(list(main, R.id.rvCategorias), "Cerveja nacional"));
        back(main);

        tap(main, R.id.cardVinho);
        assertTrue(screen(main) instanceof CategoriesFragment);
        assertNotNull(rowWithText(list(main, R.id.rvCategorias), "Douro"));
        back(main);

        // Each back undid exactly one card, so the menu is current again before the last back
        // returns to the detail.
        assertTrue(screen(main) instanceof RestaurantMenuFragment);
        back(main);
        // The detail loads its orders again; the test ends once they are shown, not with the reply under way
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof TableDetailFragment && screen(main).getView() != null
                && list(main, R.id.rvDetalheMesa).getAdapter() != null);
    }

    @Test
    public void anArticlePickedThroughCategoryBrandAndArticlesGoesOnTheTableWithQuantityAndNotes() throws Exception {
        MainActivity main = openMenu();
        tap(main, R.id.cardBebida);
        rowWithText(list(main, R.id.rvCategorias), "Cerveja nacional").performClick();
        idle();
        assertTrue(screen(main) instanceof BrandFragment);
        rowWithText(list(main, R.id.rvMarcas), "Sagres").performClick();
        idle();
        assertTrue(screen(main) instanceof ArticlesFragment);

        rowWithText(list(main, R.id.rvArtigos), "Sagres Preta").performClick();
        idle();
        // The latest dialog is the quantity dialog opened by the article tap; two plus taps and
        // one minus tap leave a quantity of 2.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.imgMais).performClick();
        dialog.findViewById(R.id.imgMais).performClick();
        dialog.findViewById(R.id.imgMenos).performClick();
        ((EditText) dialog.findViewById(R.id.etObs)).setText("Bem fresca");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads back to BrandFragment, so the wait is on that fragment type.
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof BrandFragment);

        // Three backs undo the brand, category and menu screens in turn and land on the table
        // detail.
        back(main);
        back(main);
        back(main);
        View order = orderOnTable(main, "Sagres Preta");
        // The quantity 2 comes from the dialog steps and 4.00 € is that quantity's value; the note
        // is shown with the Obs.: prefix.
        assertEquals("2", text(order, R.id.tvQuantidadListaDetalhe));
        assertEquals("4.00 €", text(order, R.id.tvValorListaDetalhe));
        assertEquals("Obs.: Bem fresca", text(order, R.id.tvObservacoes));
    }

    @Test
    public void theALaCarteCartSendsOneRequestPerArticleWithItsProgressAndNotes() throws Exception {
        MainActivity main = openMenu();
        tap(main, R.id.cardALaCarte);
        RecyclerView sections = list(main, R.id.rvCarta);

        View picaPau = article(sections, "Petiscos da Ribeira", "Pica-pau");
        // Each tap on an article row adds one unit, so two taps give a count of 2, shown by the
        // retirar label checked below.
        picaPau.performClick();
        picaPau.performClick();
        ((EditText) picaPau.findViewById(R.id.autocomplete)).setText("Sem picante");
        // A single tap adds one unit of the fish article with no note.
        article(sections, "Peixe da lota", "Dourada grelhada").performClick();
        assertEquals(main.getString(R.string.retirar, "2"), text(picaPau, R.id.tvContagem));
        // finishButton is a static field of CartFragment, so it is reached without the fragment
        // instance.
        CartFragment.finishButton.performClick();

        WebServiceTestSupport.waitFor(() -> screen(main) instanceof RestaurantMenuFragment);
        // The progress popup is read after the return to the menu; max and progress both at 2 mean
        // two requests, one per article, both counted.
        ProgressBar progress = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pbProgressoHorizontal);
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        back(main);
        View order = orderOnTable(main, "Pica-pau");
        assertEquals("2", text(order, R.id.tvQuantidadListaDetalhe));
        assertEquals("24.00 €", text(order, R.id.tvValorListaDetalhe));
        assertEquals("Obs.: Sem picante", text(order, R.id.tvObservacoes));
        // An article sent without a note hides its note view completely (GONE), not just empty.
        assertEquals(View.GONE, orderOnTable(main, "Dourada grelhada").findViewById(R.id.tvObservacoes).getVisibility());
    }

    @Test
    public void winesOfARegionAreCountedUpAndDownWithObservationsAndSentInOrder() throws Exception {
        MainActivity main = openMenu();
        tap(main, R.id.cardVinho);
        rowWithText(list(main, R.id.rvCategorias), "Douro").performClick();
        idle();
        assertTrue(screen(main) instanceof WineListFragment);
        RecyclerView brands = list(main, R.id.rvCarta);

        View tinto = article(brands, "Quinta da Pacheca", "Pacheca Tinto");
        // Three taps count 3, and the tap on viewContagem takes one off, leaving 2.
        tinto.performClick();
        tinto.performClick();
        tinto.performClick();
        tinto.findViewById(R.id.viewContagem).performClick();
        assertEquals(main.getString(R.string.retirar, "2"), text(tinto, R.id.tvContagem));
        ((EditText) tinto.findViewById(R.id.autocomplete)).setText("Decantar");
        article(brands, "Quinta do Crasto", "Crasto Tinto").performClick();
        // btnFinish is static on WineListFragment; after sending, the screen returns to
        // CategoriesFragment.
        WineListFragment.btnFinish.performClick();

        WebServiceTestSupport.waitFor(() -> screen(main) instanceof CategoriesFragment);
        // Two backs go from the categories through the menu to the table detail.
        back(main);
        back(main);
        View order = orderOnTable(main, "Pacheca Tinto");
        assertEquals("2", text(order, R.id.tvQuantidadListaDetalhe));
        // 32.00 € is the value for the two bottles; the single bottle of the other wine shows
        // 19.00 € below.
        assertEquals("32.00 €", text(order, R.id.tvValorListaDetalhe));
        assertEquals("Obs.: Decantar", text(order, R.id.tvObservacoes));
        order = orderOnTable(main, "Crasto Tinto");
        assertEquals("19.00 €", text(order, R.id.tvValorListaDetalhe));
        assertEquals(View.GONE, order.findViewById(R.id.tvObservacoes).getVisibility());
    }

    @Test
    public void aRowRecycledToAnotherArticleShowsNoneOfTheFormerArticlesNote() throws Exception {
        MainActivity main = openMenu();
        tap(main, R.id.cardALaCarte);
        View picaPau = article(list(main, R.id.rvCarta), "Petiscos da Ribeira", "Pica-pau");
        picaPau.performClick();
        ((EditText) picaPau.findViewById(R.id.autocomplete)).setText("Sem picante");
        // The holder that showed the noted article is rebound to another article of the same
        // section, and its note field must come back empty rather than keep the old note.
        assertEquals("", noteRebound(picaPau, "Amêijoas à Bulhão Pato"));

        // openMenu runs again from login so the same check can be made on the wine screens.
        main = openMenu();
        tap(main, R.id.cardVinho);
        rowWithText(list(main, R.id.rvCategorias), "Douro").performClick();
        idle();
        View tinto = article(list(main, R.id.rvCarta), "Quinta da Pacheca", "Pacheca Tinto");
        tinto.performClick();
        ((EditText) tinto.findViewById(R.id.autocomplete)).setText("Decantar");
        assertEquals("", noteRebound(tinto, "Pacheca Branco"));
    }

    /** The note an article row shows once its holder is bound to another article of its section. */
    private static String noteRebound(View row, String other) throws InterruptedException {
        // The row's parent is its section's inner list of articles, so the other article is looked
        // up in that same section.
        RecyclerView articles = (RecyclerView) row.getParent();
        int position = articles.getChildAdapterPosition(rowWithText(articles, other));
        // Calling onBindViewHolder directly reproduces recycling: the same holder and views are
        // bound to another position without any scrolling.
        articles.getAdapter().onBindViewHolder(articles.getChildViewHolder(row), position);
        return text(row, R.id.autocomplete);
    }

    @Test
    public void theLocalSearchOfTheCatalogueScreensFindsArticlesAndOneIsAddedFromTheResults() throws Exception {
        MainActivity main = openMenu();
        tap(main, R.id.cardALaCarte);
        // The query leaves one section with one article; an empty query below restores both
        // sections.
        search("pato");
        RecyclerView sections = list(main, R.id.rvCarta);
        assertEquals(1, sections.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) row(sections, 0).findViewById(R.id.rvItems)).getAdapter().getItemCount());
        search("");
        assertEquals(2, sections.getAdapter().getItemCount());
        back(main);

        tap(main, R.id.cardVinho);
        // On the wine card a search lists matching wines directly in rvCategorias instead of
        // regions.
        search("branco");
        assertEquals(1, list(main, R.id.rvCategorias).getAdapter().getItemCount());
        assertNotNull(rowWithText(list(main, R.id.rvCategorias), "Pacheca Branco"));
        back(main);

        tap(main, R.id.cardBebida);
        search("mini");
        RecyclerView results = list(main, R.id.rvCategorias);
        assertEquals(1, results.getAdapter().getItemCount());
        // The result row opens the quantity dialog, which is confirmed unchanged; the progressBar
        // turning GONE marks the end of sending.
        rowWithText(results, "Sagres Mini").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View progressBar = screen(main).getView().findViewById(R.id.progressBar);
        WebServiceTestSupport.waitFor(() -> progressBar.getVisibility() == View.GONE);
        // Clearing the query brings back the category list.
        search("");
        assertNotNull(rowWithText(list(main, R.id.rvCategorias), "Cerveja nacional"));

        // Two backs go from the drink categories through the menu to the detail, where the new
        // order shows 1.50 €.
        back(main);
        back(main);
        assertEquals("1.50 €", text(orderOnTable(main, "Sagres Mini"), R.id.tvValorListaDetalhe));
    }

    @Test
    public void anAdministratorSearchesTheServersWinesAndFiltersABrandsArticlesBothWays() throws Exception {
        // A fresh app process: no table's waiter yet, so the screens use the administrator's own login
        TableDetailFragment.employeeId = 0;
        // Logs in with an administrator account and loads the same restaurant's catalogue, as
        // openMenu does.
        MainActivity main = WebServiceTestSupport.loginAs("rui.faria@example.com", "rui80100");
        loadCatalogue(800);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_administrador, 0);
        idle();
        tap(main, R.id.cardArtigos);
        // From the administrator's articles, the add button reaches the same
        // RestaurantMenuFragment that a table reaches.
        tap(main, R.id.btnAdicionarArtigo);
        assertTrue(screen(main) instanceof RestaurantMenuFragment);

        tap(main, R.id.cardVinho);
        assertTrue(screen(main) instanceof CategoryFragment);
        search("pacheca");
        RecyclerView wines = list(main, R.id.rvCategorias);
        // The server answers this search, so the wait is for the adapter to become a
        // ProductListAdapter before rows are counted.
        WebServiceTestSupport.waitFor(() -> wines.getAdapter() instanceof app.adapters.ProductListAdapter);
        assertEquals(2, wines.getAdapter().getItemCount());
        assertNotNull(rowWithText(wines, "Pacheca Tinto"));
        assertNotNull(rowWithText(wines, "Pacheca Branco"));
        back(main);

        tap(main, R.id.cardBebida);
        rowWithText(list(main, R.id.rvCategorias), "Cerveja nacional").performClick();
        idle();
        rowWithText(list(main, R.id.rvMarcas), "Sagres").performClick();
        idle();
        RecyclerView articles = list(main, R.id.rvArtigos);
        // Waits for both articles of the brand to load before filtering, so the counts after each
        // search are compared against 2.
        WebServiceTestSupport.waitFor(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 2);
        // Filters both ways: the narrower query leaves one article, and the broader one shows both
        // again.
        search("preta");
        assertEquals(1, articles.getAdapter().getItemCount());
        assertNotNull(rowWithText(articles, "Sagres Preta"));
        search("sag");
        assertEquals(2, articles.getAdapter().getItemCount());
    }

    // ---- Taps

    /** An article row of a section (brand) of a sectioned list; the section is opened first where it is closed. */
    static View article(RecyclerView sections, String section, String article) throws InterruptedException {
        // rowWithText returns null when the section is missing, and the next line then throws
        // NullPointerException.
        View header = rowWithText(sections, section);
        RecyclerView articles = header.findViewById(R.id.rvItems);
        // A closed section's inner list is not visible; tapping the name opens it, and the header
        // is found again after the tap instead of reusing the old view, since the list can rebind
        // its rows.
        if (articles.getVisibility() != View.VISIBLE) {
            header.findViewById(R.id.tvNome).performClick();
            idle();
            articles = rowWithText(sections, section).findViewById(R.id.rvItems);
        }
        return rowWithText(articles, article);
    }

    /** Types in the search field of the screen's toolbar. */
    static void search(String text) {
        // Idles first so the toolbar menu of the newly shown screen is in place, and again after
        // setting the query so the filter has applied before callers count rows.
        idle();
        MenuItem item = MainActivity.toolbar.getMenu().findItem(R.id.pesquisa);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle();
    }

    /** Logs in as Carla, fills the catalogue, opens her table 1 and taps its add button. */
    static MainActivity openMenu() throws Exception {
        MainActivity main = WebServiceTestSupport.loginAs(EMAIL, PASSWORD);
        // Runs before the tables open so every catalogue screen reads a filled local database.
        loadCatalogue(800);
        View tile = (View) screen(main).getView().findViewById(R.id.ivBar).getParent();
        tile.performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof app.fragments.EmployeeTableFragment
                && list(main, R.id.rvMesasEmpregadoMesa).getAdapter() != null
                && list(main, R.id.rvMesasEmpregadoMesa).getAdapter().getItemCount() > 0);
        // Table 1 is looked up in the first group's nested list, which shares the outer list's id.
        RecyclerView tables = row(list(main, R.id.rvMesasEmpregadoMesa), 0).findViewById(R.id.rvMesasEmpregadoMesa);
        rowWithText(tables, "1").performClick();
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof TableDetailFragment && screen(main).getView() != null
                && list(main, R.id.rvDetalheMesa).getAdapter() != null);
        tap(main, R.id.fabAdicionarArtigoMesa);
        assertTrue(screen(main) instanceof RestaurantMenuFragment);
        return main;
    }

    /** The order of the article on the table's detail, once the detail has loaded. */
    static View orderOnTable(MainActivity main, String article) throws InterruptedException {
        // The wait matters after back presses, since reading before the adapter exists would miss
        // the row.
        WebServiceTestSupport.waitFor(() -> screen(main) instanceof TableDetailFragment && screen(main).getView() != null
                && list(main, R.id.rvDetalheMesa).getAdapter() != null);
        View order = rowWithText(list(main, R.id.rvDetalheMesa), article);
        // Fails with the article's name in the message when no row shows it.
        assertNotNull(article + " on the table", order);
        return order;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the login starts, as the system would: the partner's catalogue into the local database. */
    public static void loadCatalogue(int partner) {
        // Id_Cliente carries the partner id; handleIntent runs the service's work on the test
        // thread, so the catalogue is stored before this returns.
        Intent intent = new Intent().putExtra("Id_Cliente", partner);
        Robolectric.buildIntentService(CarregamentoParceiro.class, intent).create().handleIntent();
    }

    static RecyclerView list(MainActivity main, int id) {
        // Reads from the current screen's view on each call, so a list taken before a navigation
        // still belongs to the old screen.
        return screen(main).getView().findViewById(id);
    }

    /** Taps a view of the current screen and lets the screen it opens come up. */
    static void tap(MainActivity main, int id) {
        screen(main).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(MainActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
