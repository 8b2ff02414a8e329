/*
 * Lists reservations, showing the guest name, time, party size, table number, contact, dietary
 * intolerance, diet preference, notes, origin icon and avatar. onBindViewHolder fills each row and
 * passes three numeric server codes to switch-based helpers, which map each code to an icon and a
 * string resource. A negative state shows a cancelled label. A tap reaches the listener only when
 * the reservation's state is exactly 0. Each holder hides the delete button of the shared row
 * layout when it is created.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import app.listeners.ItemClickListener;
import app.models.Reservation;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;

public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ReservationHolder> {

    private Context context;
    /**
     * Also read by the holders' onClick through the enclosing adapter, to check the tapped
     * reservation's state.
     */
    private ArrayList<Reservation> items;
    private ItemClickListener listener;

    public ReservationAdapter(Context context, ArrayList<Reservation> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ReservationHolder holder, int position) {
        Reservation reservation = items.get(position);
        holder.name.setText(reservation.getName());
        // Takes characters 11 to 15 of the date-time text, so for text shaped like yyyy-MM-dd
        // HH:mm:ss it shows HH:mm. Text shorter than 16 characters makes substring throw
        // StringIndexOutOfBoundsException.
        holder.time.setText(reservation.getDateTime().substring(11, 16));
        holder.guests.setText(String.valueOf(reservation.getGuests()));
        holder.tableNumber.setText(String.valueOf(reservation.getTableNumber()));
        // States 0 and above hide the cancelled label, and -1 or lower shows it. Both branches are
        // needed because a recycled row may come from a reservation in the other state.
        if (reservation.getState() > -1) {
            holder.cancelledText.setVisibility(View.GONE);
        } else {
            holder.cancelledText.setVisibility(View.VISIBLE);
        }
        // The string "-1" stands for no contact and clears the text. A null
        // contact makes equals throw NullPointerException.
        if (!reservation.getContact().equals("-1")) {
            holder.contact.setText(String.valueOf(reservation.getContact()));
        } else {
            holder.contact.setText("");
        }
        setIntoleranceItem(reservation.getIntolerance(), holder.intoleranceIcon, holder.intoleranceText);
        setIdeologyItem(reservation.getIdeology(), holder.ideologyText, holder.ideologyIcon);
        // Null notes become an empty string; otherwise formatting the resource would insert the
        // text "null".
        holder.notes.setText(context.getString(R.string.observacoesTexto, (reservation.getNotes() != null) ? reservation.getNotes() : ""));
        setOriginIcon(reservation.getOrigin(), holder.originIcon);
        // Without a URL the avatar is cleared. The MediaStoreSignature built from the photo
        // date becomes part of Glide's cache key, so a changed photo date loads the image again
        // instead of reusing a cached one.
        if (reservation.getPhotoUrl() != null) {
            try {
                Glide.with(context).load(reservation.getPhotoUrl()).apply(new RequestOptions().signature(new MediaStoreSignature("image/png", AppHelper.getInstance().parseTimestamp(reservation.getPhotoDate()), 0))).into(holder.userAvatar);
            } catch (Exception e) {
                Log.e("AsynkTaskError", AppHelper.getInstance().getStackTraceString(e));
            }
        } else {
            // Clearing cancels any pending load for this recycled view, so a photo meant for
            // another reservation cannot appear in this row.
            Glide.with(context).clear(holder.userAvatar);
        }
    }

    @Override
    public ReservationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_lista_reserva, parent, false);
        return new ReservationHolder(view, listener);
    }

    /**
     * Procedimento para definir qual o item que representa a origem da reserva consoante a origem devolvida pelo servidor e aplicação da propriedade.
     *
     * @param origem     Origem da reserva.
     * @param originIcon {@link ImageView} que contêm o icon que representa a origem.
     */
    private void setOriginIcon(int origem, ImageView originIcon) {
        // Codes 1 to 5 each pick one icon. Any other code sets no image.
        switch (origem) {
            case 1:
                originIcon.setImageResource(R.drawable.logoapp);
                break;
            case 2:
                originIcon.setImageResource(R.drawable.ic_telefone_dourado);
                break;
            case 3:
                originIcon.setImageResource(R.drawable.ic_email_dourado);
                break;
            case 4:
                originIcon.setImageResource(R.drawable.ic_site_dourado);
                break;
            case 5:
                originIcon.setImageResource(R.drawable.ic_outro_dourado);
                break;
            default:
                break;
        }
    }

    /**
     * Procedimento para inserir a string da intolerância na célula de uma lista das reservas tal como o icon que a representa.
     *
     * @param nrIntolerancia  Número da intolerância devolvido pelo servidor.
     * @param intoleranceIcon {@link ImageView} que irá conter o icon da intolerância da reserva.
     * @param intoleranceText {@link TextView} que irá conter o nome da intolerância da reserva.
     */
    private void setIntoleranceItem(int nrIntolerancia, ImageView intoleranceIcon, TextView intoleranceText) {
        // Padding and visibility are reset first because case 17 adds padding and the default case
        // hides the icon. Without the reset, a recycled row would keep those settings for every
        // later code.
        intoleranceIcon.setPadding(0, 0, 0, 0);
        intoleranceIcon.setVisibility(View.VISIBLE);
        switch (nrIntolerancia) {
            case 1:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_aipo);
                intoleranceText.setText(R.string.aipo);
                break;
            case 2:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_amendoins_preto);
                intoleranceText.setText(R.string.amendoins);
                break;
            // The order of the cases has no effect; code 12 is matched like any other label.
            case 12:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_peixe);
                intoleranceText.setText(R.string.peixe);
                break;
            case 3:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_cogumelos_preto);
                intoleranceText.setText(R.string.cogumelos);
                break;
            case 4:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_crustaceo_preto);
                intoleranceText.setText(R.string.crustaceo);
                break;
            case 5:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_gluten_preto);
                intoleranceText.setText(R.string.gluten);
                break;
            case 6:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_leite_preto);
                intoleranceText.setText(R.string.leite);
                break;
            case 7:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_milho_preto);
                intoleranceText.setText(R.string.milho);
                break;
            case 8:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_moluscos_preto);
                intoleranceText.setText(R.string.moluscos);
                break;
            case 9:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_mostarda_preto);
                intoleranceText.setText(R.string.mostarda);
                break;
            case 10:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_nozes_preto);
                intoleranceText.setText(R.string.nozes);
                break;
            case 11:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_ovo_preto);
                intoleranceText.setText(R.string.ovo);
                break;
            case 13:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_soja_preto);
                intoleranceText.setText(R.string.soja);
                break;
            case 14:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_sulfito_preto);
                intoleranceText.setText(R.string.sulfito);
                break;
            case 15:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_sesamo_preto);
                intoleranceText.setText(R.string.sesamo);
                break;
            case 16:
                intoleranceIcon.setImageResource(R.drawable.ic_intolerancia_tremocos_preto);
                intoleranceText.setText(R.string.tremocos);
                break;
            case 17:
                intoleranceIcon.setImageResource(R.drawable.ic_ponto_exclamacao_preto);
                intoleranceText.setText(R.string.outro);
                // Only the "other" icon gets 10 pixels of padding on each side, which shrinks its
                // image inside the same bounds.
                intoleranceIcon.setPadding(10, 10, 10, 10);
                break;
            default:
                // INVISIBLE, not GONE, keeps the icon's space, so rows with unknown codes such as
                // 0 keep the same layout.
                intoleranceIcon.setVisibility(View.INVISIBLE);
                intoleranceText.setText("");
                break;
        }
    }

    /**
     * Implementação da classe RecyclerView.ViewHolder que irá conter as views da célula da lista e custom listener dos cliques.
     */
    class ReservationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ItemClickListener itemListener;
        private TextView name, time, guests, tableNumber, contact, intoleranceText, ideologyText, notes, cancelledText;
        private ImageView userAvatar, intoleranceIcon, originIcon, ideologyIcon;

        ReservationHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            this.itemListener = itemClickListener;
            name = itemView.findViewById(R.id.tvNome);
            time = itemView.findViewById(R.id.tvHora);
            guests = itemView.findViewById(R.id.tvPax);
            tableNumber = itemView.findViewById(R.id.tvNumeroMesa);
            contact = itemView.findViewById(R.id.tvContato);
            intoleranceText = itemView.findViewById(R.id.tvIntolerancia);
            ideologyText = itemView.findViewById(R.id.tvIdeologia);
            notes = itemView.findViewById(R.id.tvObservacoes);
            userAvatar = itemView.findViewById(R.id.civUtilizador);
            intoleranceIcon = itemView.findViewById(R.id.ivIntolerancia);
            originIcon = itemView.findViewById(R.id.ivOrigem);
            cancelledText = itemView.findViewById(R.id.tvCancelada);
            ideologyIcon = itemView.findViewById(R.id.ivIdeologia);
            // The row layout has a delete button that this list never shows.
            itemView.findViewById(R.id.imgApagar).setVisibility(View.GONE);
            // The whole row is clickable, not only one child view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Only state 0 forwards the tap. Cancelled reservations (negative state) and positive
            // states ignore it.
            if (items.get(getAdapterPosition()).getState() == 0) {
                itemListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Procedimento para inserir a string da ideologia na célula de uma lista das reservas tal como o icon que a representa.
     *
     * @param nrIdeologia  Número da ideologia devolvido pelo servidor.
     * @param ideologyText {@link TextView} que irá conter o nome da ideologia da reserva.
     * @param ideologyIcon {@link ImageView} que irá conter o icon da ideologia da reserva.
     */
    private void setIdeologyItem(int nrIdeologia, TextView ideologyText, ImageView ideologyIcon) {
        // The visibility is reset first because the default case hides the icon. Cases 1 to 10 set
        // only the text and leave the icon's image as it is.
        ideologyIcon.setVisibility(View.VISIBLE);
        switch (nrIdeologia) {
            case 1:
                ideologyText.setText(R.string.fitness);
                break;
            case 2:
                ideologyText.setText(R.string.kosher);
                break;
            case 3:
                ideologyText.setText(R.string.lowCarb);
                break;
            case 4:
                ideologyText.setText(R.string.macrobiotica);
                break;
            case 5:
                ideologyText.setText(R.string.natural);
                break;
            case 6:
                ideologyText.setText(R.string.paleo);
                break;
            case 7:
                ideologyText.setText(R.string.pescetariana);
                break;
            case 8:
                ideologyText.setText(R.string.semi_vegetariana);
                break;
            case 9:
                ideologyText.setText(R.string.vegan);
                break;
            case 10:
                ideologyText.setText(R.string.vegetariana);
                break;
            default:
                ideologyIcon.setVisibility(View.INVISIBLE);
                ideologyText.setText("");
                break;
        }
    }
}
