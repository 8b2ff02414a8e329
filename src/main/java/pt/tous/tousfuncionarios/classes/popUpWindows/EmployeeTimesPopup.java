package pt.tous.tousfuncionarios.classes.popUpWindows;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import de.hdodenhof.circleimageview.CircleImageView;

import app.models.Change;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

/**
 * Classe para criar a janela pop-up com os detalhes dos tempos de cada estado
 */
public class EmployeeTimesPopup {
    //Declaração de variáveis globais
    private PopupWindow popup;
    /**
     * Only show() and dismiss() change this flag. If the window closes any other way, it stays
     * true.
     */
    private boolean showing = false;

    /**
     * Método privado de formatação do tempo decorrido
     * @param destino - calendário representativo do estado final (ex: Terminado)
     * @param origem - calendário representativo do estado anterior (ex: Pronto)
     * @return String formatada
     */
    private String formatElapsed(Calendar destino, Calendar origem) {
        //Diferença entre os dois calendários
        long dif = destino.getTimeInMillis() - origem.getTimeInMillis();

        //Cálculo dos minutos e seg decorridos
        int mins = Integer.parseInt(String.valueOf(TimeUnit.MINUTES.convert(dif, TimeUnit.MILLISECONDS) -
                TimeUnit.HOURS.convert(dif, TimeUnit.MILLISECONDS)*60));
        // Hours are never wrapped at 24 and never padded, while minutes and seconds keep two
        // digits. For example, 3 725 000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so
        // "1:02:05". 90 000 000 ms gives "25:00:00".
        int segs = Integer.parseInt(String.valueOf(TimeUnit.SECONDS.convert(dif, TimeUnit.MILLISECONDS) -
                TimeUnit.MINUTES.convert(dif, TimeUnit.MILLISECONDS)*60));

        //Concatenação das strings
        return String.valueOf(TimeUnit.HOURS.convert(dif, TimeUnit.MILLISECONDS)) + ":" +
                (mins < 10 ? "0" + String.valueOf(mins) : String.valueOf(mins)) + ":" +
                (segs < 10 ? "0" + String.valueOf(segs) : String.valueOf(segs));
    }

    /**
     * Método para fechar a popup window
     */
    public void dismiss() {
        // show() must have created the popup before this is called, otherwise popup is null here.
        popup.dismiss();
        showing = false;
    }

    /**
     * Método para carregar e mostrar a janela de detalhes dos tempos
     * @param anchorView - view que servirá de âncora para a popup window
     * @param context - o contexto atual
     * @param data - string com a data inicial
     * @param label - texto mostrado junto da data inicial
     * @param foto - url da foto de perfil do funcionário
     * @param signature - valor usado como assinatura de cache da foto de perfil
     * @param changes - lista das alterações de estado
     * @param nomeF - nome do funcionário
     */
    public void show(View anchorView, Context context, String data, String label, String foto, String signature, ArrayList<Change> changes, String nomeF) {
        //Objeto de carregamento de views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Without an inflater nothing is built or shown, so showing stays false.
        if(inflater != null) {
            //Criação da view personalizada
            View view = inflater.inflate(R.layout.popup_detalhe_funcionario,
                    (ViewGroup) anchorView.getParent(), false);

            //Atribuição de variáveis às views
            CircleImageView civFoto = view.findViewById(R.id.civFoto);
            TextView tvName = view.findViewById(R.id.tvNome);
            TextView tvData = view.findViewById(R.id.tvData);
            TextView tvPedido = view.findViewById(R.id.tvPedido);
            TextView tvIniciado = view.findViewById(R.id.tvIniciado);
            TextView tvPronto = view.findViewById(R.id.tvPronto);
            TextView tvTerminado = view.findViewById(R.id.tvTermidado);
            TextView tvPedidoTempo = view.findViewById(R.id.tvTempoPedido);
            TextView tvIniciadoTempo = view.findViewById(R.id.tvTempoIniciado);
            TextView tvProntoTempo = view.findViewById(R.id.tvTempoPronto);
            TextView tvTerminadoTempo = view.findViewById(R.id.tvTempoTerminado);
            TextView tvTempoTotal = view.findViewById(R.id.tvTempoTotal);

            //Atribuição do nome do funcionário
            tvName.setText(nomeF);

            //Carregamento da foto de perfil e aplicação da assinatura para suprimir problemas de cache
            try {
                // A different signature value gives Glide a different cache key, so a changed
                // photo behind the same url is fetched again instead of served from cache.
                Glide.with(context)
                        .load(foto)
                        .apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(signature), 0)))
                        .into(civFoto);
            } catch (Exception e) {
                // Any exception from building the photo request is only logged, and the popup is
                // still shown without the photo.
                Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
            }

            //Formatadores de data
            SimpleDateFormat formmater, formmaterOutro;
            // Dates containing "T" are read with this pattern, which expects a numeric zone offset
            // such as +0000.
            formmater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            // Used for every date when the initial date has no "T". The initial date alone picks
            // the format for all changes.
            formmaterOutro = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            try {
                //Calendários
                Calendar calInicial, calPedido, calIniciado, calPronto, calTerminado;
                // Each calendar starts at the current time and keeps it until its own status is
                // parsed.
                calInicial = Calendar.getInstance();
                calPedido = Calendar.getInstance();
                calIniciado = Calendar.getInstance();
                calPronto = Calendar.getInstance();
                calTerminado = Calendar.getInstance();

                //Tratamento de datas por formato
                calInicial.setTime(data.contains("T") ? formmater.parse(data) : formmaterOutro.parse(data));
                // The first 16 characters keep date and time to the minute in either format. The
                // string must be at least that long, since only ParseException is caught below.
                tvData.setText(context.getString(R.string.doisDados, label, data.substring
                        (0, 16).replace("T", " ")));

                //Loop por todas as alterações de estados dos funcionários
                for (Change c : changes) {
                    // Status names must match exactly. Other values are skipped, and the changes
                    // are read in list order.
                    switch (c.getState()) {
                        case "Pedido":
                            tvPedido.setText(context.getString(R.string.doisDados,
                                    c.getName(), c.getDate().substring(0, 16).replace("T", " ")));

                            //Cálculo da diferença entre o tempo inicial e do pedido
                            calPedido.setTime(data.contains("T") ? formmater.parse(c.getDate()) :
                                    formmaterOutro.parse(c.getDate()));
                            // The total is overwritten by every status, so it ends up showing the
                            // last change in the list.
                            tvPedidoTempo.setText(formatElapsed(calPedido, calInicial));
                            tvTempoTotal.setText(formatElapsed(calPedido, calInicial));
                            break;
                        case "Iniciado":
                            tvIniciado.setText(context.getString(R.string.doisDados,
                                    c.getName(), c.getDate().substring(0, 16).replace("T", " ")));

                            //Cálculo da diferença entre o tempo do pedido e do início do pedido
                            calIniciado.setTime(data.contains("T") ? formmater.parse(c.getDate()) :
                                    formmaterOutro.parse(c.getDate()));
                            // calPedido holds the "Pedido" time only if that change came earlier
                            // in the list. Otherwise it still holds the time show() ran.
                            tvIniciadoTempo.setText(formatElapsed(calIniciado, calPedido));
                            tvTempoTotal.setText(formatElapsed(calIniciado, calInicial));
                            break;
                        case "Pronto":
                            tvPronto.setText(context.getString(R.string.doisDados,
                                    c.getName(), c.getDate().substring(0, 16).replace("T", " ")));

                            //Cálculo da diferença entre o tempo do fim do pedido e o tempo do
                            //início
                            calPronto.setTime(data.contains("T") ? formmater.parse(c.getDate()) :
                                    formmaterOutro.parse(c.getDate()));
                            // calIniciado likewise depends on "Iniciado" having come earlier in
                            // the list.
                            tvProntoTempo.setText(formatElapsed(calPronto, calIniciado));
                            tvTempoTotal.setText(formatElapsed(calPronto, calInicial));
                            break;
                        case "Terminado":
                            tvTerminado.setText(context.getString(R.string.doisDados,
                                    c.getName(), c.getDate().substring(0, 16).replace("T", " ")));

                            //Cálculo da diferença entre o tempo em que ficou pronto e o tempo
                            //de término
                            calTerminado.setTime(data.contains("T") ? formmater.parse(c.getDate()) :
                                    formmaterOutro.parse(c.getDate()));
                            // calPronto likewise depends on "Pronto" having come earlier in the
                            // list.
                            tvTerminadoTempo.setText(formatElapsed(calTerminado, calPronto));
                            tvTempoTotal.setText(formatElapsed(calTerminado, calInicial));
                            break;
                    }
                }
            } catch (ParseException e) {
                // A parse failure stops the loop, so later fields keep their layout text, but the
                // popup is still created and shown.
                e.printStackTrace();
            }

            //Objeto da popup window
            popup = new PopupWindow(view, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);

            //Para versões mais antigas do Android, utilizar o método "showAsDropDown"
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                //Coordenadas no ecrã da view de referência
                int[] loc = new int[2];
                anchorView.getLocationInWindow(loc);
                // The context must be an Activity. The window is placed at the anchor's left edge,
                // right below it.
                popup.showAtLocation((((Activity) context).getWindow().getDecorView()), Gravity.NO_GRAVITY, loc[0], loc[1] + anchorView.getHeight());
            } else {
                popup.showAsDropDown(anchorView);
            }

            //Janela a mostrar
            showing = true;
        }
    }

    //Getters
    public boolean isShowing() {
        return showing && popup.isShowing();
    }
}
