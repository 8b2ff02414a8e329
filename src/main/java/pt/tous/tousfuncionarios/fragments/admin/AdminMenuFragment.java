/*
 * Shows the administration menu and adapts it to the client type saved in the "Dados" preferences.
 * Type 3 gets the tables title and icon with only the articles card visible, and every other type
 * gets the bars title and icon with only the events card visible. The events card opens
 * GerirEventosFragment through this fragment's onClick. The articles card opens
 * GerirArtigosFragment with an Administrador flag and records the change in
 * MainActivity.currentFragment.
 */
package pt.tous.tousfuncionarios.fragments.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Fragmento que mostra as opções de administração
 */
public class AdminMenuFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View rootView = aInflater.inflate(R.layout.fragment_administrador, aContainer, false);

        // Vistas
        ImageView managementIcon = rootView.findViewById(R.id.ivIconGestaoBar);
        TextView managementTitle = rootView.findViewById(R.id.tvGestaoBar);
        CardView eventsCard = rootView.findViewById(R.id.cardEventos);
        CardView articlesCard =  rootView.findViewById(R.id.cardArtigos);

        // Dados
        SharedPreferences mainPreferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        // Defaults to 0 when unset, which falls into the bars branch below.
        int type = mainPreferences.getInt("TipoCliente", 0);

        // Adicionar os listeners
        eventsCard.setOnClickListener(this);
        // Unlike the events path, this one passes the Administrador argument, updates
        // MainActivity's current fragment and gives false as the last addFragment flag where
        // onClick gives true.
        rootView.findViewById(R.id.cardArtigos).setOnClickListener(aView -> {
            // Preparar os argumentos
            Bundle arguments = new Bundle();
            arguments.putBoolean("Administrador", true);

            // Criar o fragmento
            Fragment adminProducts = new GerirArtigosFragment();
            adminProducts.setArguments(arguments);

            // Alterar o estado da aplicação
            MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoAdmin;

            // Adicionar o fragmento
            AppHelper.getInstance().addFragment(getActivity().getSupportFragmentManager(), adminProducts,
                    R.id.frameMain, GerirArtigosFragment.class.getName(), false);
        });

        // Cliente do tipo restaurante com mesas
        if (type == 3) {
            // Mudar o ícone
            managementIcon.setImageResource(R.drawable.ic_mesa_dourado);

            // Mudar o texto
            managementTitle.setText(getString(R.string.gestaoMesas));

            // Esconder o botão de eventos
            eventsCard.setVisibility(View.GONE);
        } else { // Esconder o botão artigos
            // Mudar o ícone
            managementIcon.setImageResource(R.drawable.ic_bar_dourado);

            // Mudar o texto
            managementTitle.setText(getString(R.string.gestaoBares));

            // Exactly one card stays visible, so each client type sees a single management option.
            articlesCard.setVisibility(View.GONE);
        }

        return rootView;
    }

    /* Funções dos Listeners */

    @Override
    public void onClick(View aView) {
        // Adicionar o fragmento
        AppHelper.getInstance().addFragment(getActivity().getSupportFragmentManager(), new GerirEventosFragment(),
                R.id.frameMain, GerirEventosFragment.class.getName(), true);
    }

}
