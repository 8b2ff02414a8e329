/*
 * Robolectric tests of the catalogue administration driven through the UI: listing and searching
 * articles, the plain employee's view, deactivating, removing, editing with translations, photo
 * upload, adding articles from the a la carte and wine menus, and adding a brand. Each test logs
 * in through AdminScreens or WebServiceTestSupport, taps through the screens, waits for the UI to
 * settle, then checks the result twice: in the static GerirArtigosFragment.artigos list and on the
 * service, through onServer or catalogueOnServer. Tests that open article forms first run the
 * partner catalogue load that login starts (loadCatalogue), since forms and menus read that
 * catalogue. The field main holds the activity of the latest login and is what the service-query
 * helpers use.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.Predicate;

import app.fragments.WaiterScreens;
import app.models.Article;
import app.orders.articles.ArticlesFragment;
import app.orders.articles.BrandFragment;
import app.orders.articles.CategoryFragment;
import app.orders.articles.RestaurantMenuFragment;
import app.xml.parser.ArticleListParser;
import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.WebServiceTestSupport;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;

/** The administration of the catalogue, as the restaurant's administrator (seed 10-catalogo.xml). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueAdminJobsTest {

    /**
     * Set by each login; onServer, form and catalogueOnServer read it, so they must run after
     * openArticles or a login.
     */
    private MainActivity main;

    /** Logs in and opens the admin menu's articles card (after the catalogue load, if asked). */
    private View openArticles(boolean catalogue) throws Exception {
        // Logs in as the restaurant's administrator and taps the articles card of the admin menu.
        main = AdminScreens.openFromAdminMenu("diana.sousa@example.com", "diana100", R.id.cardArtigos);
        if (catalogue) {
            loadCatalogue();
        }
        // Checked after the load, so a load that changed screens would fail here rather than
        // later.
        assertTrue(WaiterScreens.screen(main) instanceof GerirArtigosFragment);
        View screen = WaiterScreens.screen(main).getView();
        RecyclerView list = screen.findViewById(R.id.rvGerirArtigos);
        // Waits for the list to have an adapter with at least one article before rows are looked
        // up.
        WebServiceTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Runs the catalogue load the login started (the service the host would run). */
    private void loadCatalogue() throws InterruptedException {
        // Each call pops one started service; the loop discards others until the partner catalogue
        // load.
        Intent carregamento = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (carregamento != null && !CarregamentoParceiro.class.getName().equals(carregamento.getComponent().getClassName())) {
            carregamento = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // handleIntent runs the load on the calling thread; the wait then lets work it started
        // finish, until the static running flag is cleared.
        Robolectric.buildIntentService(CarregamentoParceiro.class, carregamento).create().handleIntent();
        WebServiceTestSupport.waitFor(() -> !CarregamentoParceiro.running);
    }

    /**
     * Finds the index in the static artigos list and asks for the row at that adapter position, so
     * the list and the adapter must be in the same order.
     */
    private static View row(View screen, String name) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rvGerirArtigos);
        for (int i = 0; i < GerirArtigosFragment.artigos.size(); i++) {
            if (GerirArtigosFragment.artigos.get(i).getName().equals(name)) {
                return WaiterScreens.row(list, i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static boolean listed(String name) {
        for (Article artigo : GerirArtigosFragment.artigos) {
            if (artigo.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The restaurant's articles as the service now lists them. */
    private Article onServer(Predicate<Article> which) throws InterruptedException {
        // Asks the service as the logged-in employee and parses the reply with the app's own
        // parser; returns the first matching article, or null when none matches.
        String reply = WebServiceTestSupport.askAsEmployee(main,
                "http://api.example/WebServiceFuncionario.asmx/ObterArtigosAdmin");
        for (Article artigo : new ArticleListParser().parse(reply)) {
            if (which.test(artigo)) {
                return artigo;
            }
        }
        return null;
    }

    private SearchView searchView() throws InterruptedException {
        // The toolbar fills its menu on the next frame
        WebServiceTestSupport.waitFor(() -> {
            // Each poll moves simulated time by 20 ms so the toolbar's pending menu work can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return MainActivity.toolbar.getMenu().findItem(R.id.pesquisa) != null;
        });
        return (SearchView) MainActivity.toolbar.getMenu().findItem(R.id.pesquisa).getActionView();
    }

    /**
     * Reads the whole body before taking the status; for an error status getInputStream throws
     * IOException, so failures show up as exceptions, not as a returned code.
     */
    private static int imageStatus(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void theAdministratorSeesTheRestaurantsArticlesAndSearchesThem() throws Exception {
        View screen = openArticles(false);

        View bacalhau = row(screen, "Bacalhau com natas");
        assertEquals(main.getString(R.string.ref, "B01"), ((TextView) bacalhau.findViewById(R.id.tvReferencia)).getText().toString());
        assertEquals(main.getString(R.string.valorEuro, "12.5"), ((TextView) bacalhau.findViewById(R.id.tvValorArtigo)).getText().toString());
        assertEquals(View.VISIBLE, bacalhau.findViewById(R.id.imgEditarArtigo).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAdicionarArtigo).getVisibility());
        // A quantity is shown as its number followed by " Kg" for this article's unit, here 0.4.
        assertEquals(main.getString(R.string.doisParametros, "0.4", " Kg"),
                ((TextView) row(screen, "Secretos de porco").findViewById(R.id.tvQuantidade)).getText().toString());
        // Bacalhau's row recycled for Secretos de porco, which has no reference, shows none
        bacalhau = row(screen, "Bacalhau com natas");
        RecyclerView list = screen.findViewById(R.id.rvGerirArtigos);
        int secretos = 0;
        // Finds the adapter position of Secretos de porco by scanning the static list until the
        // name matches.
        while (!GerirArtigosFragment.artigos.get(secretos).getName().equals("Secretos de porco")) {
            secretos++;
        }
        // Binds the Bacalhau row's holder to the Secretos de porco position, checking that binding
        // an item without a reference clears the text left by the earlier item.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(bacalhau), secretos);
        assertEquals("", ((TextView) bacalhau.findViewById(R.id.tvReferencia)).getText().toString());

        // Submitting the query refills artigos with the matches; only one article contains
        // "polvo".
        searchView().setQuery("polvo", true);
        WebServiceTestSupport.waitFor(() -> GerirArtigosFragment.artigos.size() == 1);
        assertEquals("Polvo a lagareiro", GerirArtigosFragment.artigos.get(0).getName());
    }

    /** The main menu's tile whose label is the text (the view naming the handler is its parent). */
    private static View tile(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anEmployeeOpensTheArticlesTileWithoutTheAdministratorsButtons() throws Exception {
        // A plain employee reaches the articles list from the main menu tile, not from the admin
        // menu.
        main = WebServiceTestSupport.loginAs("rui.pinto@example.com", "rui10010");
        tile(WaiterScreens.screen(main).getView(), main.getString(R.string.menuArtigos)).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof GerirArtigosFragment);
        View screen = WaiterScreens.screen(main).getView();
        RecyclerView list = screen.findViewById(R.id.rvGerirArtigos);
        WebServiceTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        View bacalhau = row(screen, "Bacalhau com natas");
        assertEquals(View.GONE, bacalhau.findViewById(R.id.imgEditarArtigo).getVisibility());
        assertEquals(View.GONE, bacalhau.findViewById(R.id.imgApagar).getVisibility());
        // The employee keeps the activation checkbox but loses edit, delete and the add button.
        assertEquals(View.VISIBLE, bacalhau.findViewById(R.id.cbAtivado).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnAdicionarArtigo).getVisibility());
    }

    /**
     * Null when no listed article has that relation, so the waitFor lambdas below would throw if
     * the article left the list.
     */
    private static Article listedArticle(int relation) {
        for (Article artigo : GerirArtigosFragment.artigos) {
            if (artigo.getIdRelacao() == relation) {
                return artigo;
            }
        }
        return null;
    }

    @Test
    public void anArticleIsDeactivatedForSomeHoursAndActivatedAgain() throws Exception {
        View screen = openArticles(false);

        // Tapping the checkbox of an active article opens the deactivation dialog; one tap on the
        // plus makes it read 2 hours.
        row(screen, "Arroz de pato").findViewById(R.id.cbAtivado).performClick();
        AdminScreens.dialog().findViewById(R.id.ivMaisHorasAlertDesativar).performClick();
        assertEquals(main.getString(R.string.alertHoras, 2),
                ((TextView) AdminScreens.dialog().findViewById(R.id.tvHorasAlertDesativarBar)).getText().toString());
        ((RadioButton) AdminScreens.dialog().findViewById(R.id.rbDesativarBar)).setChecked(true);
        AdminScreens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the local list to show the article inactive, then confirms the same state on
        // the service and in the checkbox.
        WebServiceTestSupport.waitFor(() -> !listedArticle(1001).isActive());
        assertFalse(onServer(a -> a.getIdRelacao() == 1001).isActive());
        assertFalse(((CheckBox) row(screen, "Arroz de pato").findViewById(R.id.cbAtivado)).isChecked());

        // Tapping again reactivates the article with no dialog step.
        row(screen, "Arroz de pato").findViewById(R.id.cbAtivado).performClick();
        WebServiceTestSupport.waitFor(() -> listedArticle(1001).isActive());
        assertTrue(onServer(a -> a.getIdRelacao() == 1001).isActive());
    }

    @Test
    public void anArticleIsRemovedFromTheRestaurantsList() throws Exception {
        View screen = openArticles(false);

        row(screen, "Sopa do dia").findViewById(R.id.imgApagar).performClick();
        AdminScreens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebServiceTestSupport.waitFor(() -> !listed("Sopa do dia"));
        // A null from onServer means relation 1005 is no longer in the service's admin list.
        assertNull(onServer(a -> a.getIdRelacao() == 1005));
    }

    /** The row of a list whose text view holds the name (scrolled into view). */
    private static View rowNamed(RecyclerView list, int textId, String name) throws InterruptedException {
        // Unlike row, this reads each row's own text, so it works for lists other than the
        // articles list.
        WebServiceTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = WaiterScreens.row(list, i);
            if (name.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private View form() throws InterruptedException {
        // The edit and add flows both end on EditarArtigoFragment; this waits for it and returns
        // its view.
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof EditarArtigoFragment);
        return WaiterScreens.screen(main).getView();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The catalogue as the service now gives it to the restaurant's app (DadosAppParceiro). */
    private String catalogueOnServer() throws InterruptedException {
        // Asks DadosAppParceiro for client 1000, the restaurant, and returns the raw reply for
        // regex checks.
        return WebServiceTestSupport.send(main, WebServiceTestSupport.request(
                "http://api.example/WebServiceFuncionario.asmx/DadosAppParceiro", "Id_Cliente", "1000"));
    }

    @Test
    public void anArticleIsEditedWithItsTranslationsAndTheListShowsTheChange() throws Exception {
        // The catalogue is loaded first because the edit form reads the article's translations and
        // units from it.
        View screen = openArticles(true);
        row(screen, "Cabrito assado").findViewById(R.id.imgEditarArtigo).performClick();
        View form = form();

        // The restaurant's article as the catalogue holds it: 4 persons, its English name
        assertEquals("Cabrito assado", ((EditText) form.findViewById(R.id.etNomeArtigo)).getText().toString());
        // Unit spinner at position 1 with quantity "4"; the test's comment reads this as 4
        // persons.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spnUnidadeMedida)).getSelectedItemPosition());
        assertEquals("4", ((TextView) form.findViewById(R.id.tvQuant)).getText().toString());
        ViewGroup translations = form.findViewById(R.id.linearContainer);
        assertEquals(1, translations.getChildCount());
        // Each translation row holds a language spinner at child 0 and the text at child 1.
        assertEquals("Roast kid", ((EditText) ((ViewGroup) translations.getChildAt(0)).getChildAt(1)).getText().toString());

        // The VAT tooltip opens and closes
        form.findViewById(R.id.ivInfoIva).performClick();
        // The VAT info icon toggles one popup: the first tap shows it, the second hides the same
        // popup.
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        form.findViewById(R.id.ivInfoIva).performClick();
        assertFalse(tooltip.isShowing());

        type(form, R.id.etNomeArtigo, "Cabrito assado no forno");
        type(form, R.id.etValor, "52.5");
        type(form, R.id.etIva, "23");
        form.findViewById(R.id.btnAdicionarTraducao).performClick();
        // The added row is appended at index 1; language position 1 is the one the service stores
        // as "es", as the regex below expects.
        ViewGroup spanish = (ViewGroup) translations.getChildAt(1);
        ((Spinner) spanish.getChildAt(0)).setSelection(1);
        ((EditText) spanish.getChildAt(1)).setText("Cabrito asado");
        form.findViewById(R.id.btnGuardar).performClick();

        // Saving returns to the articles list, which must already show the new name.
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof GerirArtigosFragment && listed("Cabrito assado no forno"));
        assertEquals(main.getString(R.string.artigoAdicionadoComSucesso), ShadowToast.getTextOfLatestToast());
        Article saved = onServer(a -> a.getIdRelacao() == 1006);
        assertEquals("Cabrito assado no forno", saved.getName());
        assertEquals(52.5, saved.getPrice(), 0);
        assertEquals(4, saved.getQuantity(), 0);
        // Editing keeps the article's existing brand, 1001, and its quantity of 4.
        assertEquals(1001, saved.getBrandId());
        String catalogue = catalogueOnServer();
        // The Spanish translation must be stored for article 1006 with its tags in this order; the
        // existing English one must survive the save.
        assertTrue(java.util.regex.Pattern.compile("<Id_Artigo>1006</Id_Artigo>\\s*<CodigoPais>es</CodigoPais>\\s*<Traducao>Cabrito asado</Traducao>")
                .matcher(catalogue).find());
        assertTrue(catalogue.contains("<Traducao>Roast kid</Traducao>"));
    }

    @Test
    public void anArticlesPhotoIsCroppedAndUploaded() throws Exception {
        View screen = openArticles(true);
        row(screen, "Pudim flan").findViewById(R.id.imgEditarArtigo).performClick();
        View form = form();

        // Permissions are granted first so the photo tap goes straight to the crop screen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.ivArtigoAdicionar).performClick();
        AdminScreens.cropPicture(main, Color.MAGENTA);

        // Waits on the upload's success toast, since the upload finishes after the crop result is
        // handled.
        WebServiceTestSupport.waitFor(() -> "Imagem atualizada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        Article saved = onServer(a -> a.getIdRelacao() == 1007);
        // The stored image URL is named by relation id 1007, and fetching it must return 200.
        assertEquals("http://site.example/Imagens/Artigos/1007.png", saved.getImage());
        assertEquals(200, imageStatus(saved.getImage()));
    }

    /** From the articles list to the form of a new article of the a la carte brand "Cozinha do Adro". */
    private View newALaCarteArticle(View screen) throws InterruptedException {
        screen.findViewById(R.id.btnAdicionarArtigo).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof RestaurantMenuFragment);
        WaiterScreens.screen(main).getView().findViewById(R.id.cardALaCarte).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof CategoryListFragment);
        rowNamed(WaiterScreens.screen(main).getView().findViewById(R.id.rvMarcas), R.id.ctvItem, "Cozinha do Adro")
                .findViewById(R.id.ctvItem).performClick();
        return form();
    }

    @Test
    public void aNewArticleIsAddedToABrandOfTheALaCarteMenu() throws Exception {
        View screen = openArticles(true);
        View form = newALaCarteArticle(screen);
        assertEquals("Cozinha do Adro", ((TextView) form.findViewById(R.id.tvMarca)).getText().toString());

        type(form, R.id.etNomeArtigo, "Açorda de marisco");
        type(form, R.id.etValor, "15.5");
        type(form, R.id.etIva, "13");
        form.findViewById(R.id.btnGuardar).performClick();
        // A first save without a unit shows the unit toast and saves nothing; the test goes on
        // from the same form.
        assertEquals(main.getString(R.string.temSelecionarUnidadeMedida), ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.spnUnidadeMedida)).setSelection(3);
        type(form, R.id.etNumeroPax, "0.5");
        form.findViewById(R.id.btnGuardar).performClick();

        WebServiceTestSupport.waitFor(() -> main.getString(R.string.artigoAdicionadoComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        Article added = onServer(a -> a.getName().equals("Açorda de marisco"));
        assertEquals(15.5, added.getPrice(), 0);
        assertEquals(0.5, added.getQuantity(), 0);
        assertEquals(3, added.getUnitType());
        // The new article gets brand 1000, the a la carte brand chosen in the list, and starts
        // active.
        assertEquals(1000, added.getBrandId());
        assertTrue(added.isActive());
    }

    @Test
    public void anArticleAddedAfterARemovalNeverGetsTheRemovedOnesId() throws Exception {
        // The first article is added after a login with catalogue load; the second login shows it
        // in the list so it can be removed.
        addALaCarteArticle(openArticles(true), "Caldo verde");
        View screen = openArticles(false);
        int removed = onServer(a -> a.getName().equals("Caldo verde")).getIdRelacao();
        row(screen, "Caldo verde").findViewById(R.id.imgApagar).performClick();
        AdminScreens.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebServiceTestSupport.waitFor(() -> !listed("Caldo verde"));

        addALaCarteArticle(screen, "Migas alentejanas");
        // The id freed by the removal must not be handed to the next new article.
        assertNotEquals(removed, onServer(a -> a.getName().equals("Migas alentejanas")).getIdRelacao());
    }

    /** Adds an article of 6 € to "Cozinha do Adro" from the articles list. */
    private void addALaCarteArticle(View screen, String name) throws InterruptedException {
        View form = newALaCarteArticle(screen);
        type(form, R.id.etNomeArtigo, name);
        type(form, R.id.etValor, "6");
        type(form, R.id.etIva, "13");
        ((Spinner) form.findViewById(R.id.spnUnidadeMedida)).setSelection(3);
        type(form, R.id.etNumeroPax, "0.5");
        // Clears earlier toasts so the wait below cannot be satisfied by the success toast of a
        // previous save.
        ShadowToast.reset();
        form.findViewById(R.id.btnGuardar).performClick();
        WebServiceTestSupport.waitFor(() -> main.getString(R.string.artigoAdicionadoComSucesso).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the menu's wine card to a brand of a region, as the administrator adds articles. */
    private View openWineBrands() throws Exception {
        // Wine path: add button, the menu's wine card, the Alentejo region among the categories,
        // then that region's brands.
        View screen = openArticles(true);
        screen.findViewById(R.id.btnAdicionarArtigo).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof RestaurantMenuFragment);
        WaiterScreens.screen(main).getView().findViewById(R.id.cardVinho).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof CategoryFragment);
        rowNamed(WaiterScreens.screen(main).getView().findViewById(R.id.rvCategorias), R.id.tvNomeItemBar, "Alentejo").performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof BrandFragment);
        return WaiterScreens.screen(main).getView();
    }

    @Test
    public void aWineOfTheCatalogueIsAddedToTheRestaurant() throws Exception {
        View brands = openWineBrands();
        rowNamed(brands.findViewById(R.id.rvMarcas), R.id.tvNomeItemBar, "Herdade do Monte").performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof ArticlesFragment);
        rowNamed(WaiterScreens.screen(main).getView().findViewById(R.id.rvArtigos), R.id.tvNomeArtigo, "Monte Tinto Reserva").performClick();
        View form = form();
        assertEquals("Monte Tinto Reserva", ((EditText) form.findViewById(R.id.etNomeArtigo)).getText().toString());

        ((Spinner) form.findViewById(R.id.spnUnidadeMedida)).setSelection(2);
        type(form, R.id.etNumeroPax, "0.75");
        type(form, R.id.etValor, "18");
        type(form, R.id.etIva, "23");
        form.findViewById(R.id.btnGuardar).performClick();

        WebServiceTestSupport.waitFor(() -> main.getString(R.string.artigoAdicionadoComSucesso).equals(ShadowToast.getTextOfLatestToast()));
        // Looked up by catalogue article id 1004, so the relation is new while the article comes
        // from the catalogue, bringing its alcohol flag.
        Article added = onServer(a -> a.getIdArtigo() == 1004);
        assertEquals(18, added.getPrice(), 0);
        assertEquals(0.75, added.getQuantity(), 0);
        assertEquals(2, added.getUnitType());
        assertTrue(added.isAlcohol());
    }

    @Test
    public void aBrandIsAddedWithItsPhoto() throws Exception {
        View brands = openWineBrands();
        brands.findViewById(R.id.btnAdicionar).performClick();
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof AddBrandFragment);
        AddBrandFragment addBrand = (AddBrandFragment) WaiterScreens.screen(main);
        View form = addBrand.getView();

        // Validation runs in order: an empty name sets an error on the name field, then a missing
        // picture shows a toast.
        form.findViewById(R.id.btnAdicionar).performClick();
        assertEquals("Tem de preencher a marca", ((TextInputLayout) form.findViewById(R.id.tilNome)).getError().toString());
        type(form, R.id.etNome, "Herdade Nova");
        form.findViewById(R.id.btnAdicionar).performClick();
        assertEquals("Tem de carregar uma imagem da marca", ShadowToast.getTextOfLatestToast());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.ivArtigoAdicionar).performClick();
        AdminScreens.cropPicture(main, Color.CYAN);
        // The private hasImage flag is polled so the save tap waits until the cropped picture has
        // been taken in.
        java.lang.reflect.Field hasImage = AddBrandFragment.class.getDeclaredField("hasImage");
        hasImage.setAccessible(true);
        WebServiceTestSupport.waitFor(() -> {
            try {
                return hasImage.getBoolean(addBrand);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        form.findViewById(R.id.btnAdicionar).performClick();

        // Saving returns to the brands list, after which the brand must be in the catalogue.
        WebServiceTestSupport.waitFor(() -> WaiterScreens.screen(main) instanceof BrandFragment);
        String catalogue = catalogueOnServer();
        // Captures the brand's image URL, whose file name is any run of digits, and requires its
        // category 1000 and name to follow it in that order.
        java.util.regex.Matcher brand = java.util.regex.Pattern.compile(
                "<Imagem>(http://empresa.example/Imagens/Marcas/\\d+.png)</Imagem>\\s*<Id_Categoria>1000</Id_Categoria>\\s*<Nome>Herdade Nova</Nome>")
                .matcher(catalogue);
        assertTrue(brand.find());
        assertEquals(200, imageStatus(brand.group(1)));
    }
}
