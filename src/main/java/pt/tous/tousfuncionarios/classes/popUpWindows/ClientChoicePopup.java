package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClientAdapter;
import app.listeners.ItemClickListener;
import app.models.BarListItem;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe para criar a popup window com a seleção do cliente / estabelecimento
 */
public class ClientChoicePopup {
    //Declaração de variáveis objeto
    private PopupWindow popup;

    /**
     * Método para fechar a popup window
     */
    public void dismiss() {
        // show() must have created the popup first.
        popup.dismiss();
    }

    /**
     * Método para carregar e mostrar a janela da seleção dos clientes
     * @param anchorView - view que servirá de âncora para a popup window
     * @param context - o contexto atual
     * @param bars - lista de clientes / estabelecimentos
     * @param clickListener - listener do clique em cada cliente / estabelecimento
     */
    public void show(View anchorView, final Context context, ArrayList<BarListItem> bars, @NonNull ItemClickListener clickListener) {
        //Objeto de carregamento de views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            //Criação da view personalizada
            View view = inflater.inflate(R.layout.popup_escolha_cliente,
                    (ViewGroup) anchorView.getParent(), false);

            //Ícone de fechar a popup window
            view.findViewById(R.id.ivClosePopUpPagamento).setOnClickListener(v -> popup.dismiss());

            //Atribuição das variáveis às views do ficheiro .xml respetivo
            RecyclerView recyclerView = view.findViewById(R.id.rvEscolhaCliente);
            GridLayoutManager mLayoutManager = new GridLayoutManager(context, AppHelper.getColumnCount(context, 136));
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new ClientAdapter(clickListener, bars, context));

            //Classe popup window
            popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            //Animação de entrada
            popup.setAnimationStyle(android.R.style.Animation_InputMethod);
            //Objeto para inserir a popup window dentro de uma view
            popup.showAtLocation(anchorView, Gravity.FILL, 0, 0);
        }
    }
}
