/*
 * Turns the cart's selected article ids into one InserirArtigoMesa request per distinct article
 * and queues them on the CartFragment for sending. onPreExecute disables the finish button and
 * shows progress. doInBackground counts each id, looks up price and category in the local
 * catalogue and fills fragment.requests. onPostExecute sets the progress maximum to the number of
 * requests and starts sending through sendCurrentRequest. The task reads and writes CartFragment
 * fields directly, including its static selections and its cursor.
 */
package app.orders.articles;

import android.os.AsyncTask;
import android.util.SparseIntArray;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

class InsertArticlesTask extends AsyncTask<Void, Void, Void> {

    final int employeeId;
    final String token;
    final int cardId;
    final int barId;
    final int userId;
    final CartFragment fragment;

    InsertArticlesTask(CartFragment fragment, int employeeId, String token, int cardId, int barId, int userId) {
        this.fragment = fragment;
        this.employeeId = employeeId;
        this.token = token;
        this.cardId = cardId;
        this.barId = barId;
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Don't let the button be pressed while sending data
        CartFragment.finishButton.setClickable(false);
        CartFragment.finishButton.setEnabled(false);

        fragment.progressDialog.show(fragment.getActivity(), fragment.rootView, 1, fragment.getString(R.string.carregandoDados));
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SparseIntArray quants = new SparseIntArray();

        // Count the number of items of each type
        for (int id : CartFragment.selectedIds) {
            // get with a default of 0 makes an id's first occurrence count 1; for example ids 5,
            // 5, 8 give 5→2 and 8→1, so two requests are built.
            int count = quants.get(id, 0);
            ++count;

            if (quants.indexOfKey(id) > 0) quants.removeAt(quants.indexOfKey(id));
            quants.append(id, count);
        }

        // This is run for each row in the quants SparseArray
        for (int i = 0; i < quants.size(); i++) {
            String totalField = "0";

            // We need to find the article in the DB to extract the category and the price
            fragment.cursor = new CatalogDatabaseHelper(fragment.getActivity()).getArticlesByBrandCategoryLevel(fragment.clientId, fragment.categoryType);
            int idCategoria = 0;

            while (fragment.cursor.moveToNext())
                if (fragment.cursor.getInt(0) == quants.keyAt(i)) {
                    // Articles whose column 12 is 3 keep a value of "0"
                    if (fragment.cursor.getInt(12) != 3) {
                        // Value is unit price * quantity
                        totalField = String.valueOf(fragment.cursor.getDouble(10) * quants.valueAt(i));
                    }

                    // The category is kept to decide the Cozinha flag below.
                    idCategoria = fragment.cursor.getInt(9);
                }

            // Closed here because the next iteration replaces the fragment's cursor with a fresh
            // query.
            fragment.cursor.close();

            // Prepare the RequestPackage with all the article's information
            RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri("https://api.example/WebServiceFuncionario.asmx/InserirArtigoMesa");
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Token", token);
            requestPackage.putParam("Id_Cartao", String.valueOf(cardId));
            requestPackage.putParam("Id_Artigo", String.valueOf(quants.keyAt(i)));
            requestPackage.putParam("Quantidade", String.valueOf(quants.valueAt(i)));
            requestPackage.putParam("Id_Cliente", String.valueOf(fragment.clientId));
            requestPackage.putParam("Valor", totalField);
            requestPackage.putParam("Id_Bar", String.valueOf(barId));
            // Observations come from selectedNames for that id when present and non-null, else an
            // empty string.
            requestPackage.putParam("Observacoes", CartFragment.selectedNames.indexOfKey(quants.keyAt(i)) != -1 && CartFragment.selectedNames.get(quants.keyAt(i)) != null ? CartFragment.selectedNames.get(quants.keyAt(i)) : "");
            requestPackage.putParam("Id_Utilizador", String.valueOf(userId));
            // Cozinha is "1" only when the fragment's type is 3 and the category is none of 72, 77
            // or 75; an unmatched id has category 0, so it is sent as "1" when type is 3.
            requestPackage.putParam("Cozinha", fragment.type == 3 && idCategoria != 72 && idCategoria != 77 && idCategoria != 75 ? "1" : "0");

            // Add the request package to the list
            fragment.requests.add(requestPackage);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // When the AsyncTask is done, start sending the queued requests
        fragment.progressDialog.setMaxProgress(fragment.requests.size());
        fragment.sendCurrentRequest();
    }
}
