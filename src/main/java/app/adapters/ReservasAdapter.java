/*
 * Supplies one section of a sectioned RecyclerView: a header showing a day and one row per
 * reservation in the given list. The header text is the date part of the first reservation's date,
 * up to the 'T'. Each row maps numeric codes for intolerance, dietary ideology and contact origin
 * to icons and string resources. It also shows a cancelled label for negative states and loads the
 * guest photo with Glide. Both attendance buttons report the reservation id, not the row position,
 * so the listener identifies the reservation directly and tells the buttons apart by the clicked
 * view.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;
import app.listeners.ResponseCallback;
import app.models.Reservation;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ReservasAdapter extends Section {
    private Context context;
    private ArrayList<Reservation> reservas;
    private ItemClickListener listener;

    public ReservasAdapter(Context context, ArrayList<Reservation> reservas, ItemClickListener listener) {
        // The section inflates the row and header layouts by resource id and hands each inflated
        // view to the matching view holder factory below.
        super(SectionParameters.builder().itemResourceId(R.layout.single_lista_reserva).headerResourceId(R.layout.header_dia).build());
        // Broadcasts a list refresh for the reservation id found in the bundle; the callback is never used
        ResponseCallback refreshCallback = (response, bundle) -> {
            Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.AtualizarLista");
            intent.putExtra("Id_Reserva", bundle.getInt("Id_Reserva"));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        };
        this.context = context;
        this.reservas = reservas;
        this.listener = listener;
    }

    /**
     * Codes 1 to 5 each pick an origin icon. Any other code sets no image.
     */
    private void setContactIcon(int contacto, ImageView origem) {
        switch (contacto) {
            case 1:
                origem.setImageResource(R.drawable.logoapp);
                break;
            case 2:
                origem.setImageResource(R.drawable.ic_telefone_dourado);
                break;
            case 3:
                origem.setImageResource(R.drawable.ic_email_dourado);
                break;
            case 4:
                origem.setImageResource(R.drawable.ic_site_dourado);
                break;
            case 5:
                origem.setImageResource(R.drawable.ic_outro_dourado);
                break;
        }
    }

    private void setIntoleranceIcon(int intolerancia, ImageView ivIntolerancia, TextView tvIntolerancia) {
        // Only code 17 adds padding, so padding and visibility are reset first so that a reused
        // row does not keep them from an earlier bind.
        ivIntolerancia.setPadding(0,0,0,0);
        ivIntolerancia.setVisibility(View.VISIBLE);
        switch (intolerancia) {
            case 1:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_aipo);
                tvIntolerancia.setText(R.string.aipo);
                break;
            case 2:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_amendoins_preto);
                tvIntolerancia.setText(R.string.amendoins);
                break;
            case 3:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_cogumelos_preto);
                tvIntolerancia.setText(R.string.cogumelos);
                break;
            case 4:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_crustaceo_preto);
                tvIntolerancia.setText(R.string.crustaceo);
                break;
            case 5:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_gluten_preto);
                tvIntolerancia.setText(R.string.gluten);
                break;
            case 6:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_leite_preto);
                tvIntolerancia.setText(R.string.leite);
                break;
            case 7:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_milho_preto);
                tvIntolerancia.setText(R.string.milho);
                break;
            case 8:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_moluscos_preto);
                tvIntolerancia.setText(R.string.moluscos);
                break;
            case 9:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_mostarda_preto);
                tvIntolerancia.setText(R.string.mostarda);
                break;
            case 10:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_nozes_preto);
                tvIntolerancia.setText(R.string.nozes);
                break;
            case 11:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_ovo_preto);
                tvIntolerancia.setText(R.string.ovo);
                break;
            case 12:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_peixe);
                tvIntolerancia.setText(R.string.peixe);
                break;
            case 13:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_soja_preto);
                tvIntolerancia.setText(R.string.soja);
                break;
            case 14:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_sulfito_preto);
                tvIntolerancia.setText(R.string.sulfito);
                break;
            case 15:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_sesamo_preto);
                tvIntolerancia.setText(R.string.sesamo);
                break;
            case 16:
                ivIntolerancia.setImageResource(R.drawable.ic_intolerancia_tremocos_preto);
                tvIntolerancia.setText(R.string.tremocos);
                break;
            case 17:
                ivIntolerancia.setImageResource(R.drawable.ic_ponto_exclamacao_preto);
                tvIntolerancia.setText(R.string.outro);
                ivIntolerancia.setPadding(10,10,10,10);
                break;
            default:
                // INVISIBLE rather than GONE keeps the icon's space in the layout, so the row does
                // not shift when there is no intolerance.
                ivIntolerancia.setVisibility(View.INVISIBLE);
                tvIntolerancia.setText("");
                break;
        }
    }

    private void setIdeologyLabel(int ideologia, TextView tvIdeologia, ImageView ivIdeologia) {
        // For codes 1 to 10, only the text changes. The icon is shown but its image is never set
        // here.
        ivIdeologia.setVisibility(View.VISIBLE);
        switch (ideologia) {
            case 1:
                tvIdeologia.setText(R.string.fitness);
                break;
            case 2:
                tvIdeologia.setText(R.string.kosher);
                break;
            case 3:
                tvIdeologia.setText(R.string.lowCarb);
                break;
            case 4:
                tvIdeologia.setText(R.string.macrobiotica);
                break;
            case 5:
                tvIdeologia.setText(R.string.natural);
                break;
            case 6:
                tvIdeologia.setText(R.string.paleo);
                break;
            case 7:
                tvIdeologia.setText(R.string.pescetariana);
                break;
            case 8:
                tvIdeologia.setText(R.string.semi_vegetariana);
                break;
            case 9:
                tvIdeologia.setText(R.string.vegan);
                break;
            case 10:
                tvIdeologia.setText(R.string.vegetariana);
                break;
            default:
                ivIdeologia.setVisibility(View.INVISIBLE);
                tvIdeologia.setText("");
                break;
        }
    }

    @Override
    public int getContentItemsTotal() {
        // The section's item count. Positions given to onBindItemViewHolder index this list
        // directly.
        return reservas.size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Reservation reserva = reservas.get(position);
        ReservaViewHolder viewHolder = (ReservaViewHolder) holder;
        viewHolder.nameView.setText(reserva.getName());
        // Assumes a date of the form yyyy-MM-ddTHH:mm..., where characters 11 to 15 are the HH:mm
        // time.
        viewHolder.timeView.setText(reserva.getDate().substring(11,16));
        viewHolder.paxView.setText(String.valueOf(reserva.getPax()));
        viewHolder.tableView.setText(String.valueOf(reserva.getTableNumber()));
        viewHolder.contactView.setText(String.valueOf(reserva.getContact()));
        // Any state of -1 or lower counts as cancelled and shows the label. States of 0 and above
        // hide it.
        viewHolder.cancelledView.setVisibility(reserva.getState() > -1 ? View.GONE : View.VISIBLE);

        setIntoleranceIcon(reserva.getIntolerance(), viewHolder.intoleranceIcon, viewHolder.intoleranceView);
        setIdeologyLabel(reserva.getIdeology(), viewHolder.ideologyView, viewHolder.ideologyIcon);
        // A null note becomes an empty string, so the formatted text shows no literal "null".
        String observacoes = reserva.getObservations() == null ? "" : reserva.getObservations();
        viewHolder.notesView.setText(context.getString(R.string.observacoesTexto, observacoes));
        setContactIcon(reserva.getOrigin(), viewHolder.originIcon);

        // Listeners are set again on every bind, because a recycled holder would otherwise report
        // the id of the reservation it showed before.
        viewHolder.comeButton.setOnClickListener(v -> listener.onItemClick(v, reserva.getId()));
        viewHolder.notComeButton.setOnClickListener(v -> listener.onItemClick(v, reserva.getId()));

        // With no image the view is cleared, so a recycled row shows no other reservation's photo.
        if (reserva.getUserImage() != null) {
            try {
                // The signature is built from the image date's timestamp, so Glide's cache key
                // changes whenever that date changes and a new image is fetched instead of the
                // cached one.
                Glide.with(context).load(reserva.getUserImage())
                        .apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(reserva.getImageDate()), 0)))
                        .into(viewHolder.userImage);
            } catch (Exception ex){
                // A failure to parse the timestamp or start the load is logged, and the row is
                // shown without a new image.
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(ex));
            }
        } else {
            Glide.with(context).clear(viewHolder.userImage);
        }
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new DiaViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final DiaViewHolder headerHolder = (DiaViewHolder) holder;

        // An empty list hides the day label, since there is no reservation to take a date from.
        if (reservas.size() == 0)
            headerHolder.dayView.setVisibility(View.GONE);
        else {
            Reservation reserva = reservas.get(0);
            // Every row in the section is assumed to share the first reservation's day, so the
            // header shows the date part before the 'T'.
            headerHolder.dayView.setText(reserva.getDate().substring(0,reserva.getDate().indexOf("T")));
        }
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ReservaViewHolder(view);
    }

    class DiaViewHolder extends RecyclerView.ViewHolder {
        private TextView dayView;

        DiaViewHolder(View view) {
            super(view);

            dayView = view.findViewById(R.id.tvDia);
        }
    }

    /**
     * Looks up every row widget once, when the holder is created, so that binds only set values.
     */
    class ReservaViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, timeView, paxView, tableView, contactView, intoleranceView,
                ideologyView, notesView, cancelledView;
        private ImageView userImage, intoleranceIcon, originIcon, ideologyIcon;
        private ImageButton notComeButton, comeButton;

        ReservaViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.tvNome);
            timeView = view.findViewById(R.id.tvHora);
            paxView = view.findViewById(R.id.tvPax);
            tableView = view.findViewById(R.id.tvNumeroMesa);
            contactView = view.findViewById(R.id.tvContato);
            intoleranceView = view.findViewById(R.id.tvIntolerancia);
            ideologyView = view.findViewById(R.id.tvIdeologia);
            notesView = view.findViewById(R.id.tvObservacoes);
            userImage = view.findViewById(R.id.civUtilizador);
            intoleranceIcon = view.findViewById(R.id.ivIntolerancia);
            originIcon = view.findViewById(R.id.ivOrigem);
            notComeButton = view.findViewById(R.id.ibNaoVeio);
            comeButton = view.findViewById(R.id.ibVeio);
            ideologyIcon = view.findViewById(R.id.ivIdeologia);
            cancelledView = view.findViewById(R.id.tvCancelada);
        }
    }
}
