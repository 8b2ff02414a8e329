/*
 * Loads the events for the current employee and client, shows them in a list, and offers a button
 * that leads to the screen for adding an event. onCreateView reads the credentials from the
 * "Dados" preferences and starts the request. eventosCallback then parses the reply and sets up
 * the RecyclerView, skipping everything if the fragment is no longer attached.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EventoAdapter;
import app.listeners.ResponseCallback;
import app.models.Evento;
import app.xml.parser.EventParser;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

public class GerirEventosFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private View rootView;

    //Preencher a lista de eventos
    private ResponseCallback eventosCallback = (response, bundle) -> {
        // The screen was left before the reply came
        if (getActivity() == null) return;
        //Fazer Parse do resultado e adicionar num ArrayList<Evento>
        ArrayList<Evento> listaEventos = new EventParser().parseEvents(response);

        //Preencher a lista de eventos
        recyclerView.setHasFixedSize(true);
        //set the layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //Set the adapter
        recyclerView.setAdapter(new EventoAdapter(getActivity(), listaEventos, getActivity().getSupportFragmentManager()));
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gerir_eventos, container, false);
        // The fragment itself is the click listener for the add button, so the click is handled in
        // onClick.
        rootView.findViewById(R.id.fabAdicionarEvento).setOnClickListener(this);

        // The layout manager and adapter are only set once the reply arrives, so the list stays
        // empty until then.
        recyclerView = rootView.findViewById(R.id.rvGerirEventos);
        MainActivity.toolbar.setTitle("Gerir eventos");


        //Para obter os dados de autenticação do SharedPreferences
        SharedPreferences preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        RequestPackage requestPackage = new RequestPackage();

        //Url para obter eventos
        requestPackage.setUrl("https://api.example/WebServiceFuncionario.asmx/ObterEventos");
        // Missing preference values fall back to 0 and an empty token.
        requestPackage.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
        requestPackage.setParam("Id_Cliente", String.valueOf(preferences.getInt("Id_Cliente", 0)));
        requestPackage.setParam("Token", preferences.getString("Token", ""));

        // No bundle is needed because the reply alone fills the list.
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, eventosCallback, null,rootView,false);


        return rootView;
    }

    /**
     * Replaces the content of frameMain with a new AdicionarEventoFragment through AppHelper.
     */
    @Override
    public void onClick(View v) {
        //Ir para o fragment para adicionar um novo evento
        AppHelper.getInstance().replaceFragment(getActivity().getSupportFragmentManager(), new AdicionarEventoFragment(), R.id.frameMain, EditarArtigoFragment.class.getName(), true);
    }
}
