/*
 * Shows a category's articles from the local catalogue database as a list of sections, and posts
 * the chosen articles to the staff web service when the finish button is pressed. onCreateView
 * reads the employee, client, card, bar and user identifiers, fills the list through populateList
 * and wires up the finish button. The button turns the static selectedArticleIds into quantities
 * per article and builds one RequestPackage per distinct article into pendingRequests.
 * sendNextCallback then sends these one at a time, advancing currentIndex and the progress popup,
 * and returns to the previous screen after the last response.
 */
package app.orders.articles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CartSectionAdapter;
import app.listeners.ResponseCallback;
import app.models.Article;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class WineListFragment extends Fragment {

    /**
     * Static so that code outside this fragment can reach the finish button; the lint warning
     * about holding a view in a static field is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static Button btnFinish;

    /**
     * Article ids chosen in the list, one entry per unit, so an id listed twice means a quantity
     * of two; cleared on each onCreateView.
     */
    public static ArrayList<Integer> selectedArticleIds = new ArrayList<>();
    /**
     * Optional note for each article id, sent as Observacoes; an id with no entry sends an empty
     * string.
     */
    public static SparseArray<String> observationsByArticle = new SparseArray<>();

    private CatalogDatabaseHelper dbHelper;
    private Cursor cursor;

    private View rootView;

    private RecyclerView wineRecycler;

    private CartSectionAdapter adapter;

    /**
     * Requests built by the finish button and sent in list order; currentIndex points at the one
     * in flight.
     */
    private ArrayList<RequestPackage> pendingRequests;

    /**
     * Sections shown by the adapter, each holding consecutive catalogue rows that share the column
     * 9 value.
     */
    private ArrayList<ArrayList<Article>> groupedItems;

    private ProgressPopup loadingPopup;

    /**
     * Read from the Tipo argument and used only to set the kitchen flag on each request.
     */
    private int type;

    private int currentIndex;

    private int clientId;
    private int categoryId;

    /**
     * When true, the list comes from the catalogue by category alone, and articles are built
     * without columns 11 to 13.
     */
    private boolean addArticleAdmin;

    /**
     * Starts at the first request with empty lists; type, addArticleAdmin and categoryId keep
     * their defaults when no arguments are given.
     */
    public WineListFragment() {
        currentIndex = 0;
        categoryId = 0;
        pendingRequests = new ArrayList<>();
        groupedItems = new ArrayList<>();
        loadingPopup = new ProgressPopup();
    }

    /**
     * Runs after each request's response and ignores the response content, so every answer moves
     * the chain on; sendCurrentRequest must be called once to start it.
     */
    private ResponseCallback sendNextCallback = (response, bundle) -> {

        currentIndex++;

        loadingPopup.setProgress(currentIndex);

        // With three requests, the first two responses raise currentIndex to 1 and 2 and each
        // sends the next request; the third raises it to 3, which ends the chain.
        if (currentIndex < pendingRequests.size()) {

            sendCurrentRequest();

        } else {

            loadingPopup.dismissWhenReady();

            // Leaves this screen only after the last request has answered.
            getActivity().onBackPressed();
        }
    };

    // Consecutive rows with the same value in column 9 are placed in one group
    private void populateList(Cursor cursor) {

        groupedItems.clear();

        if (addArticleAdmin) {
            int count = 0;
            String parent = "";
            while (cursor.moveToNext()) {
                if (count == 0) {
                    ArrayList<Article> newGroup = new ArrayList<>();
                    groupedItems.add(newGroup);
                    newGroup.add(new Article(cursor.getInt(0), cursor.getInt(1) == 1, cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10)));
                    parent = cursor.getString(9);
                    count++;
                } else {
                    // Only adjacent rows are merged: column 9 values A, A, B, A give three
                    // sections, [A, A], [B] and [A], so the query's ordering decides the grouping.
                    if (parent.equals(cursor.getString(9))) {
                        groupedItems.get(groupedItems.size() - 1).add(new Article(cursor.getInt(0), cursor.getInt(1) == 1,
                                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10)));
                    } else {
                        ArrayList<Article> newGroup = new ArrayList<>();
                        groupedItems.add(newGroup);
                        newGroup.add(new Article(cursor.getInt(0), cursor.getInt(1) == 1, cursor.getString(2), cursor.getString(3),
                                cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10)));
                        parent = cursor.getString(9);
                    }
                    count++;
                }
            }
        } else {
            int count = 0;
            String parent = "";
            while (cursor.moveToNext()) {
                if (count == 0) {
                    ArrayList<Article> newGroup = new ArrayList<>();
                    groupedItems.add(newGroup);
                    // Outside admin mode each article also carries two decimal values from columns
                    // 11 and 12 and an integer from column 13.
                    newGroup.add(new Article(cursor.getInt(0), cursor.getInt(1) == 1, cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10), cursor.getDouble(11), cursor.getDouble(12), cursor.getInt(13)));
                    parent = cursor.getString(9);
                } else {
                    if (parent.equals(cursor.getString(9))) {
                        groupedItems.get(groupedItems.size() - 1).add(new Article(cursor.getInt(0), cursor.getInt(1) == 1,
                                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10), cursor.getDouble(11), cursor.getDouble(12), cursor.getInt(13)));
                    } else {
                        ArrayList<Article> newGroup = new ArrayList<>();
                        groupedItems.add(newGroup);
                        newGroup.add(new Article(cursor.getInt(0), cursor.getInt(1) == 1, cursor.getString(2), cursor.getString(3),
                                cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1, cursor.getString(9), cursor.getInt(10), cursor.getDouble(11), cursor.getDouble(12), cursor.getInt(13)));
                        parent = cursor.getString(9);
                    }
                }
                count++;
            }
        }

        // The cursor is closed here, so callers hand it over and must not use it afterwards.
        cursor.close();

        // A new adapter is built over groupedItems, and the admin flag is passed on to it.
        adapter = new CartSectionAdapter(groupedItems, getActivity(), getActivity().getSupportFragmentManager(), addArticleAdmin);

        wineRecycler.setAdapter(adapter);
    }

    private void sendCurrentRequest() {

        // Sends the request at currentIndex with sendNextCallback, so each completion triggers the
        // following request.
        ConnectionTokenManager.getInstance().start(getActivity(), pendingRequests.get(currentIndex), sendNextCallback, null, rootView, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_vinhos, container, false);

        MainActivity.toolbar.setTitle("Vinhos");

        // The static selections outlive the fragment, so they are emptied each time the view is
        // created again.
        selectedArticleIds.clear();

        observationsByArticle.clear();

        btnFinish = rootView.findViewById(R.id.btnTerminar);

        wineRecycler = rootView.findViewById(R.id.rvCarta);
        setHasOptionsMenu(true);
        wineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        wineRecycler.setHasFixedSize(true);

        SharedPreferences prefs = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);

        int employeeId;
        String token;

        // Identifiers set on TableDetailFragment take precedence; when its employee id is zero,
        // the values saved in the Dados preferences are used instead.
        if (TableDetailFragment.employeeId != 0) {
            employeeId = TableDetailFragment.employeeId;
            token = TableDetailFragment.token;
        } else {
            employeeId = prefs.getInt("Id_Funcionario", 0);
            token = prefs.getString("Token", "=");
        }

        clientId = prefs.getInt("Id_Cliente", 0);

        int cardId = prefs.getInt("Id_Cartao", 0);

        int barId = prefs.getInt("Id_Bar", 0);

        int userId = prefs.getInt("Id_Utilizador", 0);

        dbHelper = new CatalogDatabaseHelper(getActivity());

        Bundle extras = getArguments();

        if (extras != null) {

            type = extras.getInt("Tipo", 0);

            addArticleAdmin = extras.getBoolean("AdicionarArtigoAdmin", false);

            categoryId = extras.getInt("Id_Categoria", 0);
        }

        final int finalEmployeeId = employeeId;

        final String finalToken = token;

        final int finalCardId = cardId;

        final int finalBarId = barId;

        final int finalUserId = userId;

        btnFinish.setOnClickListener(v -> {

            // Counts units per article: ids [7, 7, 3] give 7 with 2 and 3 with 1, since each
            // occurrence stores the previous count plus one under its id.
            SparseIntArray quantities = new SparseIntArray();

            for (int articleId : selectedArticleIds) {

                int n = quantities.get(articleId, 0) + 1;

                if (quantities.indexOfKey(articleId) > 0) {

                    quantities.removeAt(quantities.indexOfKey(articleId));
                }

                quantities.append(articleId, n);
            }

            for (int i = 0; i < quantities.size(); i++) {

                String price = "0";

                // The catalogue is queried again for every distinct article and scanned for that
                // article's id.
                cursor = new CatalogDatabaseHelper(getActivity()).getArticlesByBrandCategoryLevel(clientId, categoryId);

                //get price
                while (cursor.moveToNext()) {

                    if (cursor.getInt(0) == quantities.keyAt(i)) {

                        // The line value is column 10 times the quantity, so 4.5 at quantity 2
                        // sends 9.0; when no row matches, the value stays 0.
                        price = String.valueOf(cursor.getDouble(10) * quantities.valueAt(i));
                    }
                }
                cursor.close();

                RequestPackage httpPackage = new RequestPackage();
                httpPackage.setUrl("https://staff.example/WebServiceFuncionario.asmx/InserirArtigoMesa");
                httpPackage.addParam("Id_Funcionario", String.valueOf(finalEmployeeId));
                httpPackage.addParam("Token", finalToken);
                httpPackage.addParam("Id_Cartao", String.valueOf(finalCardId));
                httpPackage.addParam("Id_Artigo", String.valueOf(quantities.keyAt(i)));
                httpPackage.addParam("Quantidade", String.valueOf(quantities.valueAt(i)));
                httpPackage.addParam("Id_Cliente", String.valueOf(clientId));
                httpPackage.addParam("Valor", price);
                httpPackage.addParam("Id_Bar", String.valueOf(finalBarId));
                httpPackage.addParam("Observacoes", observationsByArticle.indexOfKey(quantities.keyAt(i)) >= 0 ? observationsByArticle.get(quantities.keyAt(i)): "");
                httpPackage.addParam("Id_Utilizador", String.valueOf(finalUserId));
                // The kitchen flag is 1 only when the fragment was opened with type 3.
                httpPackage.addParam("Cozinha", type == 3 ? "1" : "0");

                pendingRequests.add(httpPackage);
            }

            // The popup's maximum equals the number of requests, which matches the one-step
            // advance in sendNextCallback.
            loadingPopup.show(getActivity(), rootView, 1, getString(R.string.carregandoDados));

            loadingPopup.setMaxProgress(pendingRequests.size());

            // Only the first request is sent here; the callback sends the rest.
            sendCurrentRequest();
        });

        // Admin mode lists the catalogue's articles of the category by brand; otherwise it lists the client's articles.
        populateList(addArticleAdmin ? dbHelper.getArticlesByCategoryLevel(categoryId) :
                dbHelper.getArticlesByBrandAndClientCategory(clientId, categoryId));

        return rootView;
    }
}
