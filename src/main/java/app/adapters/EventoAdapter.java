/*
 * Shows Evento objects as cards with a date, author name, title, message, dress code, event image
 * and profile photo. The delete button asks for confirmation, then sends a removal request through
 * ConnectionTokenManager with the event packed in a Bundle; the reply callback finds that event in
 * the shared list and removes its row. The edit button opens AdicionarEventoFragment in frameMain,
 * with the event as its argument, through the FragmentManager passed in. The list is held by
 * reference and is changed here only inside that removal callback.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.listeners.ResponseCallback;
import app.models.Evento;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;
import pt.tous.tousfuncionarios.fragments.admin.AdicionarEventoFragment;

public class EventoAdapter extends RecyclerView.Adapter<EventoAdapter.EventoHolder>{
    private Context context;
    /**
     * This is the caller's own list; the removal callback edits it directly before notifying.
     */
    private ArrayList<Evento> eventos;
    private FragmentManager fragmentManager;

    public EventoAdapter(Context context, ArrayList<Evento> eventos, FragmentManager fragmentManager) {
        this.context = context;
        this.eventos = eventos;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return eventos.size();
    }

    @Override
    public void onBindViewHolder(@NonNull EventoHolder holder, int position) {
        Evento eventoAtual = eventos.get(position);

        // The 'T' separator of the timestamp becomes a space, and only the first 16 characters
        // (date, hours and minutes) are kept; a value shorter than 16 characters makes substring
        // throw.
        holder.data.setText(eventoAtual.getDate().replace("T", " ")
                .substring(0, 16));
        holder.nome.setText(eventoAtual.getName());
        holder.titulo.setText(eventoAtual.getTitle());
        holder.mensagem.setText(eventoAtual.getMessage());
        holder.dressCode.setText(eventoAtual.getDressCode());

        // Both loads share one try block, so an exception from the first skips the second; the
        // exception is only logged.
        try{
            Glide.with(context).load(eventoAtual.getImage()).into(holder.imagem);
            Glide.with(context).load(eventoAtual.getProfilePhoto()).into(holder.fotoPerfil);

        }catch (Exception e){
            Log.e("GlideError", AppHelper.getInstance().getStackTraceString(e));
        }

    }

    @NonNull
    @Override
    public EventoHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new EventoHolder(LayoutInflater.from(context)
                .inflate(R.layout.single_evento_deitado, viewGroup, false));
    }

    class EventoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imagem, fotoPerfil;
        private TextView nome, titulo, mensagem, dressCode, data;
        private ImageButton botaoApagar, botaoEditar;

        EventoHolder(View view){
            super(view);

            imagem = view.findViewById(R.id.ImagemPostCardView);
            fotoPerfil = view.findViewById(R.id.FotoPerfilPostCardView);
            final ProgressBar progresso = view.findViewById(R.id.pbImagem);
            nome = view.findViewById(R.id.NomePostCardView);
            titulo= view.findViewById(R.id.tvTituloEvento);
            mensagem = view.findViewById(R.id.MensagemPostCardView);
            dressCode = view.findViewById(R.id.tvDressCode);
            data = view.findViewById(R.id.tvDataEvento);
            botaoApagar = view.findViewById(R.id.imgApagarEvento);
            botaoEditar = view.findViewById(R.id.imgEditarEvento);

            botaoApagar.setOnClickListener(this);
            botaoEditar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks on a holder with no adapter position, such as a row that is being removed,
            // are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The event is captured here, so the dialog, the request and the Bundle refer to it
            // even if rows move before the user answers.
            final Evento evento = eventos.get(getAdapterPosition());

            switch(v.getId()){
                case R.id.imgApagarEvento:
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.aviso);
                    alertDialog.setMessage(R.string.mensagemEliminarEvento);
                    alertDialog.setPositiveButton(R.string.sim, (dialogInterface, i) -> {
                        // The employee id and token are read from the "Dados" preferences when the
                        // user confirms; missing values fall back to 0 and an empty string.
                        SharedPreferences preferences = context.getSharedPreferences("Dados", Context.MODE_PRIVATE);

                        RequestPackage rp = new RequestPackage();
                        rp.setUrl("https://api.example/WebServiceFuncionario.asmx/RemoverEvento");

                        rp.setParam("Id_Funcionario", String.valueOf(preferences.getInt("Id_Funcionario", 0)));
                        rp.setParam("Token", preferences.getString("Token", ""));
                        rp.setParam("Id_Evento", String.valueOf(evento.getId()));
                        // The event travels with the request, so the reply removes this event wherever its row now is
                        Bundle apagar = new Bundle();
                        // This Bundle comes back to confirmListener as args together with the
                        // reply.
                        apagar.putParcelable("Evento", evento);

                        ConnectionTokenManager.getInstance().start(context, rp, confirmListener, apagar,
                                itemView, false);
                    });
                    alertDialog.setNegativeButton(R.string.nao, (dialogInterface, i) -> dialogInterface.dismiss());
                    alertDialog.create().show();
                    break;
                case R.id.imgEditarEvento:
                    Bundle args = new Bundle();
                    // The edit screen gets the event as a Parcelable under "Evento", the same key
                    // the removal callback reads.
                    args.putParcelable("Evento", evento);

                    AdicionarEventoFragment fragment = new AdicionarEventoFragment();
                    fragment.setArguments(args);
                    // Added into frameMain and tagged with the fragment's class name.
                    AppHelper.getInstance().addFragment(fragmentManager, fragment, R.id.frameMain, AdicionarEventoFragment.class.getName(), true);
                    break;
            }
        }

        /**
         * The callback lives in the holder but edits the adapter's list, so it removes the event
         * named in args rather than whatever event the holder shows by then.
         */
        private ResponseCallback confirmListener = ((response, args) -> {
            // indexOf matches the Bundle's event through Evento's equals; a result of -1, when the
            // event is no longer listed, leaves the list and the rows unchanged.
            int position = eventos.indexOf(args.getParcelable("Evento"));
            if (position >= 0) {
                eventos.remove(position);
                EventoAdapter.this.notifyItemRemoved(position);
            }
        });
    }

}
