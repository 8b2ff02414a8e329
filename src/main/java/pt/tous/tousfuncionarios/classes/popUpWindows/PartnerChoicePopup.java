package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClientPhotoAdapter;
import app.listeners.ItemClickListener;
import app.models.Partner;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.services.CarregamentoParceiro;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Full-screen picker of partners. Choosing one saves its data, starts loading it and restarts the
 * app at MainActivity.
 */
public class PartnerChoicePopup {
    private PopupWindow popup;
    private Context context;
    private ProgressBar progressBar;
    private ArrayList<Partner> clients;

    /**
     * Listener do clique na view de um estabelecimento / parceiro em específico
     */
    private ItemClickListener clickListener = (view, position) -> {
        // Uses progressBar, clients, context and popup, which only show() sets, so this runs only
        // after show().
        progressBar.setVisibility(View.VISIBLE);

        //Obtenção do objeto parceiro e posterior mudança de dados gravados na memória interna
        Partner bar = clients.get(position);

        SharedPreferences.Editor editor;
        @SuppressLint("CommitPrefEdits") SharedPreferences prefs = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The keys in "Dados" are overwritten in place. apply() updates the in-memory values at
        // once and writes to disk in the background.
        editor.putInt("Id_Cliente", bar.getIdCliente());
        editor.putInt("Administrador", bar.getAdministrador());
        editor.putInt("Bar", bar.getBar());
        editor.putInt("Projecoes", bar.getProjecoes());
        editor.putInt("Caixa", bar.getCaixa());
        editor.putInt("Porteiro", bar.getPorteiro());
        editor.putInt("TipoCliente", bar.getTipoCliente());
        editor.putString("Logotipo", bar.getLogotipo());
        editor.putString("DataAtualizacaoLogotipo", bar.getDataAtualizacaoLogotipo());
        editor.putString("NomeParceiro", bar.getNomeParceiro());

        editor.apply();

        //Intent para carregar os dados do estabelecimento
        Intent iCliente = new Intent(context, CarregamentoParceiro.class);
        // The service also gets the client id directly as an extra, not only through the
        // preferences.
        iCliente.putExtra("Id_Cliente", bar.getIdCliente());
        context.startService(iCliente);

        //Dismiss da popup window
        popup.dismiss();

        //Intent da MainActivity
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity starts as the root of a new task, and the activities already in that task
        // are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

        //Fechar todas as activ.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((Activity) context).finishAffinity();
        }
        ((Activity) context).finish();

        progressBar.setVisibility(View.GONE);
    };

    /**
     * Método para mostrar a popup window com as opções de parceiros todos selecionáveis
     * @param anchorView - view que servirá de âncora para a popup window
     * @param context - o contexto atual
     * @param clients - a lista de clientes / estabelecimentos disponíveis
     */
    public void show(View anchorView, final Context context, ArrayList<Partner> clients) {
        //Parâmetros globais
        this.context = context;
        this.clients = clients;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            View view = inflater.inflate(R.layout.popup_escolha_cliente,
                    (ViewGroup) anchorView.getParent(), false);

            //Ícone de fechar a popup window
            view.findViewById(R.id.ivClosePopUpPagamento).setOnClickListener(v -> popup.dismiss());

            //Progressbar nativa
            progressBar = view.findViewById(R.id.progressBar);

            RecyclerView recyclerView = view.findViewById(R.id.rvEscolhaCliente);
            GridLayoutManager mLayoutManager = new GridLayoutManager(context, AppHelper.getColumnCount(context, 136));
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new ClientPhotoAdapter(clients, context, clickListener));

            //Classe popup window
            popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            //Animação de entrada
            popup.setAnimationStyle(android.R.style.Animation_InputMethod);
            //Objeto para inserir a popup window dentro de uma view
            popup.showAtLocation(anchorView, Gravity.FILL, 0, 0);
        }
    }
}
