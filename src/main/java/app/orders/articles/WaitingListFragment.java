/*
 * Keeps a waiting list of names and party sizes, stored in the catalog database and shown in a
 * RecyclerView. When the view is created, the stored rows are copied into the entries list, which
 * the adapter displays. Adding checks that both fields are filled, inserts a timestamped row and
 * appends it to the list. Deleting asks for confirmation, then removes the row by id and drops the
 * item at that position. Each change to entries is followed by the adapter notification for the
 * same index, which keeps the list and the display in step.
 */
package app.orders.articles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.adapters.WaitingListAdapter;
import app.listeners.ItemClickListener;
import app.models.WaitingEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;

public class WaitingListFragment extends Fragment {

    private TextInputLayout nameLayout, paxLayout;
    private EditText nameInput, paxInput;

    /**
     * The list belongs to the fragment instance and outlives its views, which is why it is cleared
     * before being reloaded.
     */
    private ArrayList<WaitingEntry> entries = new ArrayList<>();
    private WaitingListAdapter adapter;
    /**
     * The helper is recreated on each onCreateView. addEntry and the delete dialog both use the
     * current one.
     */
    private CatalogDatabaseHelper dbHelper;

    /** Dá foco ao campo e mostra o teclado. */
    private void focusField(View view) {
        // Asks the field's parent to move focus to the field, so the following keyboard request
        // applies to it.
        view.getParent().requestChildFocus(view, view);

        // The soft input mode is set on the whole activity window, not only on this field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lista_espera, container, false);

        MainActivity.toolbar.setTitle(R.string.listaDeEspera);

        nameLayout = view.findViewById(R.id.tilNome);
        paxLayout = view.findViewById(R.id.tilPax);
        nameInput = view.findViewById(R.id.etNome);
        paxInput = view.findViewById(R.id.etPax);

        RecyclerView recyclerView = view.findViewById(R.id.rvListaEspera);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        dbHelper = new CatalogDatabaseHelper(getActivity());

        // Carregar entradas da base de dados para a lista
        Cursor cursor = dbHelper.getWaitingList();
        // A view created again on this fragment reads the stored rows anew, not after the old ones
        entries.clear();
        // A fresh cursor starts before the first row, so moveToNext visits every row, or none when
        // the table is empty.
        while (cursor.moveToNext()) {
            // Colunas: 0=id, 1=nome, 2=número de pessoas
            entries.add(new WaitingEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
        }
        // The cursor can be closed right away because the adapter works from the copied list, not
        // from the cursor.
        cursor.close();

        adapter = new WaitingListAdapter(getActivity(), entries, deleteListener);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnAdicionar).setOnClickListener(v -> addEntry());

        // The keyboard's Done action on the party-size field works like the add button. Returning
        // true consumes it, while any other action returns false and gets the default handling.
        paxInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addEntry();
                return true;
            }
            return false;
        });

        // Limpar erro ao digitar
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the name field removes its error at once, even before the text is
                // valid.
                nameLayout.setErrorEnabled(false);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        paxInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                paxLayout.setErrorEnabled(false);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        return view;
    }

    private void addEntry() {

        // Esconder teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because addEntry is reached only from listeners on this
        // fragment's own view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String nome = nameInput.getText().toString();
        String pax = paxInput.getText().toString();

        // Verificar se o nome está vazio
        if (nome.trim().isEmpty()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.nomeMalPreenchido));
            nameInput.setError(getString(R.string.nomeMalPreenchido));
            focusField(nameInput);
        }

        // Verificar se o número de pessoas está vazio
        if (pax.trim().isEmpty()) {
            // This check runs even when the name check failed, so both errors can show together.
            // With both fields blank, focusField runs last for this field, so focus ends on the
            // party size.
            paxLayout.setErrorEnabled(true);
            paxLayout.setError(getString(R.string.paxMalPreenchido));
            paxInput.setError(getString(R.string.paxMalPreenchido));
            focusField(paxInput);
        }

        // Adicionar a entrada à lista e limpar os campos
        if (!nome.trim().isEmpty() && !pax.trim().isEmpty()) {
            // The text is parsed as an int directly after the emptiness check. For example, "4"
            // gives 4.
            int numPax = Integer.parseInt(paxInput.getText().toString());

            // Data/hora de registo automático
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // The pattern keeps minutes but drops seconds, and uses the device's default locale.
            String data = sdf.format(Calendar.getInstance().getTime());

            // Guardar na base de dados e obter o id gerado
            int id = dbHelper.insertWaitingEntry(nome, numPax, data);

            // The generated id is stored in the entry so the delete dialog can remove the matching
            // database row later.
            entries.add(new WaitingEntry(id, nome, numPax));
            // The new entry sits at the last index: with 3 entries before, index 3.
            adapter.notifyItemInserted(entries.size() - 1);
            // Clearing the fields fires both text watchers, which also turn off any error still
            // shown.
            nameInput.setText("");
            paxInput.setText("");
        }

    }

    /**
     * The adapter supplies the position at tap time. The dialog buttons use that same position
     * when pressed later.
     */
    private ItemClickListener deleteListener = (view, position) -> {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.aviso);
        builder.setMessage(R.string.mensagemEliminar);
        builder.setPositiveButton(R.string.sim, (dialog, which) -> {
            // Remover da base de dados também
            WaitingEntry entry = entries.get(position);
            dbHelper.deleteWaitingEntry(entry.getId());

            entries.remove(position);
            // After this, the items that followed the removed one move up one index. For example,
            // removing index 1 from three entries leaves the old index 2 at index 1.
            adapter.notifyItemRemoved(position);
        });
        // Dismissing changes nothing: the database row and the list entry both stay.
        builder.setNegativeButton(R.string.nao, (dialog, which) -> dialog.dismiss());
        builder.create().show();

    };

}
