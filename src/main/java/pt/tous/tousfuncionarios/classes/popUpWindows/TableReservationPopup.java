package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import pt.tous.tousfuncionarios.R;

/**
 * Classe para criar a popup window com a seleção da mesa
 */
public class TableReservationPopup {
    //Declaração de variáveis objeto
    private PopupWindow popup;
    /**
     * Kept from inflate(), since show() and isOccupied() need it and receive no context.
     */
    private Context context;
    private View view;

    /**
     * Método para criar a view e a popup window, sem a mostrar
     * @param anchorView - view cujo pai serve de referência ao layout
     * @param context - o contexto atual
     * @return a view criada
     */
    public View inflate(View anchorView, Context context)  {
        //Contexto passado como parâmetro
        this.context = context;

        //Objeto de carregamento de views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // If there is no inflater, view and popup stay null and the null view is returned. show(),
        // dismiss() and isOccupied() then need them set by an earlier call.
        if(inflater != null) {
            //Criação da view personalizada
            view = inflater.inflate(R.layout.single_mesa_reserva,
                    (ViewGroup) anchorView.getParent(), false);

            //Objeto da popup window
            popup = new PopupWindow(view, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        }

        //Devolução do objeto view
        return view;
    }

    /**
     * Método para fechar a popup window
     */
    public void dismiss() {
        popup.dismiss();
    }

    /**
     * Método para carregar e mostrar a janela da seleção das mesas
     * @param anchorView - view que servirá de âncora para a popup window
     */
    public void show(View anchorView) {
        //Para versões mais antigas do Android, utilizar o método "showAsDropDown"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Coordenadas no ecrã da view de referência
            int[] loc = new int[2];
            anchorView.getLocationInWindow(loc);
            // The context stored by inflate() must be an Activity for this cast. The window opens
            // right below the anchor.
            popup.showAtLocation((((Activity) context).getWindow().getDecorView()), Gravity.NO_GRAVITY, loc[0], loc[1] + anchorView.getHeight());
        } else {
            popup.showAsDropDown(anchorView);
        }
    }

    /**
     * Método para verificar se uma mesa está ocupada
     * @return true se estiver ocupada; false, se estiver livre
     */
    public boolean isOccupied() {
        //Verifica se o texto do parâmetro ocupação tem o texto ocupado
        TextView tv = view.findViewById(R.id.tvMaximoPessoas);
        // Occupied only when the text equals the R.string.ocupada text exactly. Any other text
        // counts as free.
        return tv.getText().toString().equals(context.getString(R.string.ocupada));
    }
}
