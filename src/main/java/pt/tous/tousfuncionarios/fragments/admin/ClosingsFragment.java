/*
 * Lists a client's closing dates and lets the administrator add or remove them through the web
 * service. The list is requested when the view is created, and loadCallback replaces the whole
 * list and adapter from the parsed XML. Adding picks a date and, if the server answers 1, reloads
 * the list the same way. Deleting asks for confirmation, sends the closing id and removes the row
 * at the position stored in the reference bundle. Every request shows the progress bar and its
 * callback hides it, and all requests carry the employee id, token and client id read from
 * preferences.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClosingAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Cancellation;
import app.xml.parser.ClosingParser;

import java.util.ArrayList;
import java.util.Calendar;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class ClosingsFragment extends Fragment {

    /* Views */
    private RecyclerView closingsList;
    private ProgressBar progressBar;
    private View rootView;

    /* Dados */
    private ArrayList<Cancellation> closings = new ArrayList<>();
    private ClosingAdapter adapter;
    private int employeeId, clientId;
    private String token;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        rootView = aInflater.inflate(R.layout.fragment_encerramento, aContainer, false);

        // Obter as vistas
        closingsList = rootView.findViewById(R.id.rvEncerramentos);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Obter o id do utilizador e do cliente
        SharedPreferences mainPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        employeeId = mainPreferences.getInt("Id_Funcionario", 0);
        token = mainPreferences.getString("Token", "");
        clientId = mainPreferences.getInt("Id_Cliente", 0);

        // Preparar a lista
        closingsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        closingsList.setHasFixedSize(true);

        // Mostrar a barra de progresso
        progressBar.setVisibility(View.VISIBLE);

        // Fazer pedido para obter os encerramentos
        final RequestPackage selectPackage = new RequestPackage();
        selectPackage.setUri("https://funcionario.empresa.example/WebServiceFuncionario.asmx/ObterEncerramentos");
        selectPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
        selectPackage.putParam("Token", token);
        selectPackage.putParam("Id_Cliente", String.valueOf(clientId));

        // Passes rootView as the view for the connection manager; the delete path passes the
        // tapped row's view instead.
        ConnectionTokenManager.getInstance().start(getActivity(), selectPackage, loadCallback, null, rootView, false);

        // Listener do botão adicionar
        rootView.findViewById(R.id.btnAdicionar).setOnClickListener(aView -> {
            // Obter a data de hoje
            Calendar calendar = Calendar.getInstance();

            // Mostrar dialog para escolher a data
            new DatePickerDialog(getActivity(), (aDatePicker, aYear, aMonth, aDay) -> {
                // Mostrar a barra de progresso
                progressBar.setVisibility(View.VISIBLE);

                // Inserir um novo encerramento
                final RequestPackage requestPackage = new RequestPackage();
                requestPackage.setUri("https://funcionario.empresa.example/WebServiceFuncionario.asmx/InserirEncerramento");
                requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
                requestPackage.putParam("Token", token);
                requestPackage.putParam("Id_Cliente", String.valueOf(clientId));
                // DatePicker months are zero-based, hence the +1. No zero padding is added, so
                // month index 2 and day 5 end the value with "-3-5".
                requestPackage.putParam("DataEncerramento", aYear + "-" + (aMonth + 1) + "-" + aDay);

                ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, insertCallback, null, rootView, false);
            },  calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                    .show();
        });

        return rootView;
    }

    /* Callbacks */

    private final ResponseCallback removeCallback = (aResult, aReferenceData) -> {
        // Remover o encerramento
        int position = aReferenceData.getInt("Posicao");
        // The position was captured when the delete was confirmed; removing by index and notifying
        // only that item keeps the rows in step with the list without a reload.
        closings.remove(position);
        adapter.notifyItemRemoved(position);

        // Esconder a barra de progresso
        progressBar.setVisibility(View.GONE);
    };

    private final ItemClickListener deleteClickListener = (aView, aPosition) -> {
        // Construir o dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.aviso);
        builder.setMessage(R.string.mensagemEliminar);
        builder.setPositiveButton(R.string.sim, (aDialog, aI) -> {
            // Apresentar a barra de progresso
            progressBar.setVisibility(View.VISIBLE);

            // Pedido de remover encerramento
            final RequestPackage requestPackage = new RequestPackage();
            requestPackage.setUri("https://funcionario.empresa.example/WebServiceFuncionario.asmx/RemoverEncerramento");
            requestPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            requestPackage.putParam("Token", token);
            // The id is read at confirmation time from the current list, at the position the
            // adapter reported.
            requestPackage.putParam("Id_Encerramento", String.valueOf(closings.get(aPosition).getId()));

            // The position travels in the reference bundle so that removeCallback knows which row
            // to drop once the server answers.
            Bundle referenceData = new Bundle();
            referenceData.putInt("Posicao", aPosition);

            ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, removeCallback, referenceData, aView, false);
        });
        builder.setNegativeButton(R.string.nao, (aDialog, aI) -> aDialog.dismiss());

        // Mostrar o dialog
        builder.create().show();
    };

    private final ResponseCallback loadCallback = (aResult, aReferenceData) -> {
        // Limpar os encerramentos
        closings.clear();

        // Parse
        ClosingParser cpar = new ClosingParser();
        // clear() empties the previous list, then the field is pointed at the parser's new list,
        // and a new adapter is built around it on every load.
        closings = cpar.parseClosings(aResult);

        // Adapter
        adapter = new ClosingAdapter(getActivity(), deleteClickListener, closings);
        closingsList.setAdapter(adapter);

        // Esconder a barra de progresso
        progressBar.setVisibility(View.GONE);
    };

    private final ResponseCallback insertCallback = (aResult, aReferenceData) -> {
        // Extrair o resultado da resposta XML
        int startIndex = aResult.indexOf("http://2us.pt/") + 16;
        int stopIndex = aResult.lastIndexOf("</int>");
        // 16 characters are skipped from the start of the fixed marker, and the text up to the
        // last closing int tag must parse as an integer, or parseInt throws.
        int insertResult = Integer.parseInt(aResult.substring(startIndex, stopIndex));

        // Only 1 counts as inserted; any other value shows the dataJaInserida message and keeps
        // the current list.
        if (insertResult == 1) {
            // Recarregar os encerramentos
            final RequestPackage selectPackage = new RequestPackage();
            selectPackage.setUri("https://funcionario.empresa.example/WebServiceFuncionario.asmx/ObterEncerramentos");
            selectPackage.putParam("Id_Funcionario", String.valueOf(employeeId));
            selectPackage.putParam("Token", token);
            selectPackage.putParam("Id_Cliente", String.valueOf(clientId));

            ConnectionTokenManager.getInstance().start(getActivity(), selectPackage, loadCallback, null, rootView, false);
        } else {
            // mostrar mensagem de erro
            Toast.makeText(getActivity(), getString(R.string.dataJaInserida), Toast.LENGTH_LONG)
                    .show();

            // The bar is hidden here only on failure; on success loadCallback hides it after the
            // reload.
            progressBar.setVisibility(View.GONE);
        }
    };

}
