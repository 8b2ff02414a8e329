/*
 * Binds each promotion in the list to a row that shows its discount, its start and end dates, the
 * categories it covers, the meals each weekday excludes, and the whole days left until it ends.
 * Categories and exceptions are built as newline-separated text from the promotion's boolean
 * flags. The countdown runs on a CountDownTimer kept on the row's holder. Each bind cancels that
 * timer and starts a new one, because a recycled row must not keep showing the days of the
 * promotion it held before.
 */
package app.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.models.Promocao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pt.tous.tousfuncionarios.R;

/**
 * Classe que mantém uma lista de items que representam as promoções
 */
public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.PromotionHolder> {
    /**
     * Used both to inflate rows and to resolve every string resource shown in them.
     */
    private Context context;
    /**
     * The list passed in by the caller is kept as is, so getItemCount reads its current size and
     * any change to it needs a matching notify call.
     */
    private ArrayList<Promocao> items;

    /**
     * Construtor do adaptador
     * @param context Contexto da classe que fez a chamada
     * @param items Lista de promoções que constituem o adaptador
     */
    public PromotionAdapter(Context context, ArrayList<Promocao> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Conta o número de items existentes no adaptador
     * @return Número de items
     */
    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return items.size();
    }

    /**
     * Dá bind aos elementos do item ao ViewHolder que o contém, para no final ser exibido
     * graficamente
     * @param holder ViewHolder que contém o item que será mostrado
     * @param position Posição do item na lista
     */
    @Override
    public void onBindViewHolder(PromotionHolder holder, int position) {
        // Preenche os campos do ViewHolder com os dados de uma promoção específica
        final Promocao promocao = items.get(position);

        // The discount is placed into the desconto string resource as text, with no formatting of
        // its own.
        holder.percentageText.setText(context.getString(R.string.desconto, String.valueOf(promocao.getDiscount())));
        // Keeps only the first ten characters, the yyyy-MM-dd part of a value in the
        // yyyy-MM-ddTHH:mm:ssZ form parsed below; a string shorter than ten characters throws
        // StringIndexOutOfBoundsException.
        holder.startDateText.setText(context.getString(R.string.de, promocao.getStartDate().substring(0, 10)));
        holder.endDateText.setText(context.getString(R.string.a, promocao.getEndDate().substring(0, 10)));

        // Categoria da promoção
        StringBuilder buffer = new StringBuilder();
        // Each true flag adds one line, in this fixed order, each ending in a newline; a promotion
        // with no flags gets empty text.
        if (promocao.isALaCarte())
            buffer.append(context.getString(R.string.aLaCarte)).append("\n");
        if (promocao.isDrink())
            buffer.append(context.getString(R.string.bebida)).append("\n");
        if (promocao.isDessert())
            buffer.append(context.getString(R.string.sobremesa)).append("\n");
        if (promocao.isCoffee())
            buffer.append(context.getString(R.string.cafe)).append("\n");
        if (promocao.isWineList())
            buffer.append(context.getString(R.string.cartaVinhos)).append("\n");
        if (promocao.isMenu())
            buffer.append(context.getString(R.string.menu)).append("\n");
        holder.categoryText.setText(buffer.toString());

        // Exceções à promoção
        buffer = new StringBuilder();

        // A false flag marks a meal the promotion does not cover. With lunch false and dinner
        // true, the line reads domingo ao almoco; with lunch true and dinner false, it names
        // dinner; with both false, it names both meals. With both true, no line is added.
        if (!promocao.isSundayLunch() && promocao.isSundayDinner()) {
            buffer.append(context.getString(R.string.domingo))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isSundayLunch() && !promocao.isSundayDinner()) {
            buffer.append(context.getString(R.string.domingo))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isSundayLunch() && !promocao.isSundayDinner()) {
            buffer.append(context.getString(R.string.domingo))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        // The same three cases repeat for each weekday, so lines appear in order from Sunday to
        // Saturday and only for days with at least one excluded meal.
        if (!promocao.isMondayLunch() && promocao.isMondayDinner()) {
            buffer.append(context.getString(R.string.segunda))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isMondayLunch() && !promocao.isMondayDinner()) {
            buffer.append(context.getString(R.string.segunda))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isMondayLunch() && !promocao.isMondayDinner()) {
            buffer.append(context.getString(R.string.segunda))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        if (!promocao.isTuesdayLunch() && promocao.isTuesdayDinner()) {
            buffer.append(context.getString(R.string.terca))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isTuesdayLunch() && !promocao.isTuesdayDinner()) {
            buffer.append(context.getString(R.string.terca))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isTuesdayLunch() && !promocao.isTuesdayDinner()) {
            buffer.append(context.getString(R.string.terca))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        if (!promocao.isWednesdayLunch() && promocao.isWednesdayDinner()) {
            buffer.append(context.getString(R.string.quarta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isWednesdayLunch() && !promocao.isWednesdayDinner()) {
            buffer.append(context.getString(R.string.quarta))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isWednesdayLunch() && !promocao.isWednesdayDinner()) {
            buffer.append(context.getString(R.string.quarta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        if (!promocao.isThursdayLunch() && promocao.isThursdayDinner()) {
            buffer.append(context.getString(R.string.quinta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isThursdayLunch() && !promocao.isThursdayDinner()) {
            buffer.append(context.getString(R.string.quinta))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isThursdayLunch() && !promocao.isThursdayDinner()) {
            buffer.append(context.getString(R.string.quinta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        // As with the other days, Friday adds no line when both meals are covered.
        if (!promocao.isFridayLunch() && promocao.isFridayDinner()){
            buffer.append(context.getString(R.string.sexta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isFridayLunch() && !promocao.isFridayDinner()){
            buffer.append(context.getString(R.string.sexta))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isFridayLunch() && !promocao.isFridayDinner()) {
            buffer.append(context.getString(R.string.sexta))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        if (!promocao.isSaturdayLunch() && promocao.isSaturdayDinner()) {
            buffer.append(context.getString(R.string.sabado))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append("\n");
        } else if (promocao.isSaturdayLunch() && !promocao.isSaturdayDinner()) {
            buffer.append(context.getString(R.string.sabado))
                    .append(" ao ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        } else if (!promocao.isSaturdayLunch() && !promocao.isSaturdayDinner()) {
            buffer.append(context.getString(R.string.sabado))
                    .append(" ao ")
                    .append(context.getString(R.string.almoco))
                    .append(" e ")
                    .append(context.getString(R.string.jantar))
                    .append("\n");
        }

        // Stays empty when every meal of every day is covered.
        holder.exceptionsText.setText(buffer.toString());

        // Cronómetro
        Calendar now = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        // The Z pattern letter expects a numeric offset such as +0000. A date without one throws
        // ParseException, which is caught below, so the row keeps its cleared countdown text and
        // gets no timer.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        // Holders are reused across positions. Without this cancel, the timer of the previously
        // bound promotion would keep writing its own day count into this row's text.
        if (holder.countdown != null)
            holder.countdown.cancel();
        // Cleared before parsing, so a failed parse or an already expired promotion never shows a
        // count left over from another row.
        holder.countdownText.setText("");
        try {
            // The parsed end instant fixes the duration of the timer created just after.
            endTime.setTime(dateFormat.parse(promocao.getEndDate()));

            // The duration is the time left until the end date, checked once a minute. If the end
            // date has already passed, onFinish runs right away and the countdown text keeps its
            // value cleared above.
            holder.countdown = new CountDownTimer(endTime.getTimeInMillis() - now.getTimeInMillis(), 60000) {
                // The first tick comes as soon as the timer starts, so the count appears at once
                // instead of after a minute.
                @Override
                public void onTick(long millisUntilFinished) {
                    // toDays truncates. For 36 hours left, 129600000 ms gives 1, and under 24
                    // hours left shows 0 days.
                    long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);

                    // The text is assembled here and not taken from a string resource, unlike the
                    // other fields of the row.
                    holder.countdownText.setText(String.format("Faltam: %s Dias", String.valueOf(days)));
                }

                // Nothing is done at the end, so after the end date passes the row keeps the last
                // count it showed until it is bound again.
                @Override
                public void onFinish() {
                }
            }.start();
        }catch(ParseException e){
            // A date that cannot be parsed is only logged; the rest of the row is still filled in.
            e.printStackTrace();
        }
    }

    /**
     * Cria um ViewHolder que conterá o item posteriormente
     * @param parent ViewGroup que contem o ViewHolder
     * @param viewType Tipo de view, para o caso de existir views diferentes no mesmo ViewGroup
     * @return ViewHolder criado
     */
    @Override
    public PromotionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Infla o layout deste item
        View view = LayoutInflater.from(context).inflate(R.layout.single_promocao, parent, false);
        // Each new holder starts with no timer, so the first bind skips the cancel.
        return new PromotionHolder(view);
    }

    /**
     * Classe que contem todos os elementos de views existentes num item
     */
    class PromotionHolder extends RecyclerView.ViewHolder {
        /**
         * The holder keeps these references so that each bind can fill the row without looking up
         * its views again.
         */
        private TextView percentageText;
        private TextView startDateText;
        private TextView endDateText;
        private TextView countdownText;
        private TextView categoryText;
        private TextView exceptionsText;
        /**
         * The timer currently updating this row, or null until a bind parses an end date
         * successfully; it belongs to the row and is replaced on every bind.
         */
        private CountDownTimer countdown;

        /**
         * Construtor
         * @param v View do item
         */
        PromotionHolder(View v) {
            // The view lookups run once per holder, not on every bind.
            super(v);

            // Referência dos elementos visuais
            this.percentageText = v.findViewById(R.id.tvPercentagem);
            this.startDateText = v.findViewById(R.id.tvDataInicio);
            this.endDateText = v.findViewById(R.id.tvDataFim);
            this.countdownText = v.findViewById(R.id.tvCronometro);
            this.categoryText = v.findViewById(R.id.tvCategoria);
            // The id is used exactly as the layout declares it.
            this.exceptionsText = v.findViewById(R.id.tvExepcoes);
        }
    }
}
