package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProfileEditPopup;

//Esta classe representa o menu principal, que contem as várias opções que o utilizador tem disponíveis
public class MainFragment extends Fragment {

    private TextView tvProjecao;
    private SharedPreferences sharedPreferences;

    //Função executada sempre que um Broadcast relacionado com a Projeção de fluxos seja recebido
    private BroadcastReceiver NovaProjecao = new BroadcastReceiver() {
        // Only makes the alert visible; nothing in this class hides it again. It fires only for
        // broadcasts whose action matches the filter registered in onCreateView.
        @Override
        public void onReceive(Context context, Intent intent) {
            //Mostrar o alerta de projeção de fluxos
            tvProjecao.setVisibility(View.VISIBLE);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads the same "Dados" preferences file that HappyHourFragment uses for the employee id
        // and token.
        View view = inflater.inflate(R.layout.fragment_main,container,false);
        //Ir buscar as preferências
        sharedPreferences = getActivity().getSharedPreferences("Dados",Context.MODE_PRIVATE);
        // A missing key reads as 0, which keeps the default labels. Only the value 3 switches to
        // the hosting terms below.
        int TipoCliente = sharedPreferences.getInt("TipoCliente",0);//Indicar o tipo de cliente do utilizador
        String Password = sharedPreferences.getString("Password","");
        // The check runs 500 ms after the view is created, using the password read at this point.
        // A matching stored value opens the profile edit popup filled with the stored profile
        // fields.
        new Handler().postDelayed(() -> {

            if(Password != null && Password.equals("DEFAULT_PASSWORD_PLACEHOLDER")){
                ProfileEditPopup profileEditPopup = new ProfileEditPopup();
                profileEditPopup.show(view,getActivity(),sharedPreferences.getString("FotoPerfil",""),sharedPreferences.getString("Nome",""),Password,sharedPreferences.getString("Email",""),sharedPreferences.getInt("Id_Funcionario",0),sharedPreferences.getString("Token",""),sharedPreferences.getString("DataAtualizacaoFotoFuncionario",""),true,getActivity().getSupportFragmentManager());
            }

        },500);
        //Registar o BroadcastReceiver da projeção de fluxos
        if(getActivity() != null){
            // Local broadcasts only reach receivers in this app process, and the sender must use
            // exactly this action string. Registration is skipped when getActivity() returns null.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(NovaProjecao,new IntentFilter("pt.tous.tousfuncionarios.NovaProjecao"));
        }
        //Ir buscar todas as Text Views que poderam ser traduzidas caso o tipo de cliente seja Hosting
        final TextView tvGestaoReservas = view.findViewById(R.id.tvGestaoReservas);
        final TextView tvBar = view.findViewById(R.id.tvBar);
        final TextView tvCaixa = view.findViewById(R.id.tvCaixa);
        final TextView tvPorteiro = view.findViewById(R.id.tvPorteiro);
        //Ir buscar todas as imagens que poderão ser alteradas caso o tipo de cliente seja hosting
        final ImageView ivGestaoReservas = view.findViewById(R.id.ivGestaoReservas);
        final ImageView ivPorteiro = view.findViewById(R.id.ivPorteiro);
        final ImageView ivBar = view.findViewById(R.id.ivBar);
        final ImageView ivGestaoBar  = view.findViewById(R.id.ivGestaoBar);
        //Ir buscar o texto que será alterado caso o tipo de cliente seja hosting
        final TextView tvGestaoBar  = view.findViewById(R.id.tvGestaoBar);
        //Ir buscar alerta de projeção de fluxos
        tvProjecao = view.findViewById(R.id.tvNotificacaoProjecao);
        // The value 3 replaces the menu labels and icons. Any other value keeps the layout's own
        // text and images.
        if(TipoCliente == 3){//Modificar para os termos hosting
            tvBar.setText(getString(R.string.sala));
            tvCaixa.setText(getString(R.string.consultarCaixa));
            tvPorteiro.setText(getString(R.string.cozinha));
            tvGestaoReservas.setText(getString(R.string.gestao_de_reservas));
            ivGestaoReservas.setImageResource(R.drawable.ic_reservas_preto);
            ivPorteiro.setImageResource(R.drawable.ic_cozinha_menu_inicial);
            ivBar.setImageResource(R.drawable.ic_pronto);
            ivGestaoBar.setImageResource(R.drawable.ic_oferta_dourado);
            tvGestaoBar.setText(getString(R.string.gestao_de_promocoes));
        }

        return view;
    }

    //Anular o registo do BroadcastReceiver feito em onCreateView, que corre de novo quando se volta ao menu
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(NovaProjecao);
        super.onDestroyView();
    }
}
