/*
 * Drives a weekly schedule editor in which position 0 is a header row and every later position is
 * one day from the static days list. In mode 3 the header holds four spinners for reservation and
 * occupancy choices, and their selected indices are written into slots 0 to 3 of the static
 * spinnerSelections list. Each day row lets the user tick break and closed boxes and pick opening,
 * closing and break times, and writes every change into that day's Schedule object. After every
 * change a local broadcast with the same action is sent, so whatever receives it can read the
 * edited lists. Both lists are static, so each new adapter replaces the data that every instance
 * reads.
 */
package app.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.models.Schedule;

import java.util.ArrayList;

import pt.tous.tousfuncionarios.R;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleHolder> {

    /**
     * Static and replaced by each constructor call; getItemCount and the day rows read whichever
     * list was stored last.
     */
    public static ArrayList<Schedule> days;
    /**
     * In mode 3 this list must hold at least four entries, because the header reads and writes
     * indices 0 to 3 and would throw on a shorter list.
     */
    public static ArrayList<Integer> spinnerSelections = new ArrayList();

    /**
     * There is one field per info button, so a second tap can find the tooltip that is showing and
     * dismiss it instead of opening another.
     */
    private ui.tooltip.Tooltip pauseInfoTooltip = null, lunchReservationTooltip = null, dinnerReservationTooltip = null, lunchOccupancyTooltip = null, dinnerOccupancyTooltip = null;

    private Context context;
    /**
     * Only the value 3 is tested; every other mode gets the plain header and no header binding.
     */
    private int mode;

    public ScheduleAdapter(ArrayList<Schedule> days, Context context, ArrayList<Integer> spinnerSelections, int mode) {
        ScheduleAdapter.days = days;
        this.context = context;
        this.mode = mode;
        ScheduleAdapter.spinnerSelections = spinnerSelections;
    }

    @Override
    public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view type is itself a layout resource id, so it can be inflated directly. For
        // example, in mode 1 position 0 has type header_horario and takes the else branch to
        // inflate header_dia, while day rows inflate single_dia_semana_horario in every mode.
        if (mode == 3 || viewType != R.layout.header_horario) {
            View view = LayoutInflater.from(context).inflate(viewType, parent, false);
            return new ScheduleHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.header_dia, parent, false);
            return new ScheduleHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header is always the first row, and every other row is a day.
        if (position == 0) {
            return R.layout.header_horario;
        } else {
            return R.layout.single_dia_semana_horario;
        }
    }

    @Override
    public int getItemCount() {

        // One extra row is added for the header, so an empty days list still shows the header
        // alone.
        return days.size() + 1;
    }

    @Override
    public void onBindViewHolder(ScheduleHolder holder, int position) {

        if (position == 0) {

            // Only mode 3 shows the reservation and occupancy settings in the header row
            if (mode == 3) {

                // A tap either dismisses the earlier tooltip while it is showing, or
                // builds a new one anchored to this button and overwrites the field.
                holder.lunchReservationInfoButton.setOnClickListener(view -> {
                    if(lunchReservationTooltip != null && lunchReservationTooltip.isShowing())
                        lunchReservationTooltip.dismiss();

                    else {
                        ui.tooltip.Tooltip.Builder tooltip = new ui.tooltip.Tooltip.Builder(holder.lunchReservationInfoButton);
                        tooltip.setDismissOnOutsideTouch(true);
                        tooltip.setColor(context.getResources().getColor(R.color.branco));
                        tooltip.setDismissOnInsideTouch(true);
                        tooltip.setText(R.string.infoReserva);
                        lunchReservationTooltip = tooltip.show();
                    }
                });

                holder.dinnerReservationInfoButton.setOnClickListener(view -> {

                    if(dinnerReservationTooltip != null && dinnerReservationTooltip.isShowing())
                        dinnerReservationTooltip.dismiss();

                    else {
                        ui.tooltip.Tooltip.Builder tooltip = new ui.tooltip.Tooltip.Builder(holder.dinnerReservationInfoButton);
                        tooltip.setDismissOnOutsideTouch(true);
                        tooltip.setColor(context.getResources().getColor(R.color.branco));
                        tooltip.setDismissOnInsideTouch(true);
                        tooltip.setText(R.string.infoReserva);
                        dinnerReservationTooltip = tooltip.show();
                    }
                });

                holder.lunchOccupancyInfoButton.setOnClickListener(view -> {
                    if(lunchOccupancyTooltip != null && lunchOccupancyTooltip.isShowing())
                        lunchOccupancyTooltip.dismiss();

                    else {
                        ui.tooltip.Tooltip.Builder tooltip = new ui.tooltip.Tooltip.Builder(holder.lunchOccupancyInfoButton);
                        tooltip.setDismissOnOutsideTouch(true);
                        tooltip.setColor(context.getResources().getColor(R.color.branco));
                        tooltip.setDismissOnInsideTouch(true);
                        tooltip.setText(R.string.infoOcupacao);
                        lunchOccupancyTooltip = tooltip.show();
                    }
                });

                holder.dinnerOccupancyInfoButton.setOnClickListener(view -> {
                    if(dinnerOccupancyTooltip != null && dinnerOccupancyTooltip.isShowing())
                        dinnerOccupancyTooltip.dismiss();

                    else {
                        ui.tooltip.Tooltip.Builder tooltip = new ui.tooltip.Tooltip.Builder(holder.dinnerOccupancyInfoButton);
                        tooltip.setDismissOnOutsideTouch(true);
                        tooltip.setColor(context.getResources().getColor(R.color.branco));
                        tooltip.setDismissOnInsideTouch(true);
                        tooltip.setText(R.string.infoOcupacao);
                        dinnerOccupancyTooltip = tooltip.show();
                    }
                });

                // The container is made visible only here, so outside mode 3 it keeps whatever
                // visibility the header layout gives it.
                holder.container.setVisibility(View.VISIBLE);

                // The indices stored in spinnerSelections are positions in these two arrays.
                String[] tempos = context.getResources().getStringArray(R.array.tempos);
                String[] temposOcup = context.getResources().getStringArray(R.array.temposOcupacao);

                // getDropDownView only delegates, while getView recolours the text shown on the
                // closed spinner.
                ArrayAdapter<String> reservaAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, tempos) {
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return super.getDropDownView(position, convertView, parent);
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        v.setTextColor(context.getResources().getColor(R.color.gold2us));
                        return v;
                    }
                };

                final ArrayAdapter<String> ocupAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, temposOcup) {
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return super.getDropDownView(position, convertView, parent);
                    }

                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        v.setTextColor(context.getResources().getColor(R.color.gold2us));
                        return v;
                    }
                };

                // The lunch and dinner spinners share one adapter instance for reservation and
                // another for occupancy.
                holder.lunchReservationSpinner.setAdapter(reservaAdapter);
                holder.dinnerReservationSpinner.setAdapter(reservaAdapter);

                holder.lunchOccupancySpinner.setAdapter(ocupAdapter);
                holder.dinnerOccupancySpinner.setAdapter(ocupAdapter);

                // Saved indices are restored into the spinners, and each one must fall within its
                // array or setSelection receives an out-of-range position.
                holder.lunchReservationSpinner.setSelection(spinnerSelections.get(0));
                holder.dinnerReservationSpinner.setSelection(spinnerSelections.get(1));

                holder.lunchOccupancySpinner.setSelection(spinnerSelections.get(2));
                holder.dinnerOccupancySpinner.setSelection(spinnerSelections.get(3));

                // The intent carries only an action and is reused for all four spinner broadcasts
                // of this header.
                final Intent intent = new Intent();
                intent.setAction("pt.tous.tousfuncionarios.AlteracaoHorario");

                holder.lunchReservationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The new index is stored before the broadcast, so a receiver that reads
                        // spinnerSelections sees the value just chosen.
                        spinnerSelections.set(0, position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                holder.dinnerReservationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        spinnerSelections.set(1, position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                holder.lunchOccupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        spinnerSelections.set(2, position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                holder.dinnerOccupancySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        spinnerSelections.set(3, position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
        }

        else {
            // Day rows broadcast with the same action as the header, so one receiver hears both
            // kinds of change.
            final Intent intent = new Intent();
            intent.setAction("pt.tous.tousfuncionarios.AlteracaoHorario");

            holder.infoIcon.setOnClickListener(view -> {
                // pauseInfoTooltip is a single field shared by every day row, so while one row's
                // tooltip is showing, a tap on any row's icon dismisses it instead of opening a
                // new one.
                if(pauseInfoTooltip != null && pauseInfoTooltip.isShowing())
                    pauseInfoTooltip.dismiss();

                else {
                    ui.tooltip.Tooltip.Builder tooltip = new ui.tooltip.Tooltip.Builder(holder.infoIcon);
                    tooltip.setDismissOnOutsideTouch(true);
                    tooltip.setColor(context.getResources().getColor(R.color.branco));
                    tooltip.setDismissOnInsideTouch(true);
                    tooltip.setText(R.string.infoPausa);
                    pauseInfoTooltip = tooltip.show();
                }
            });

            // The row position is shifted by one to skip the header; position 1 shows days.get(0).
            final Schedule schedule = days.get(position - 1);
            holder.dayName.setText(schedule.getDayName());

            holder.openingTime.setText(String.valueOf(schedule.getOpeningTime()));
            holder.closingTime.setText(String.valueOf(schedule.getClosingTime()));
            holder.breakStartTime.setText(String.valueOf(schedule.getBreakStart()));
            holder.breakEndTime.setText(String.valueOf(schedule.getBreakEnd()));

            // The listeners are removed before setChecked, so refilling a recycled holder does not
            // run the previous row's listeners, which would write into that row's Schedule and
            // send a broadcast.
            holder.breakCheckBox.setOnCheckedChangeListener(null);
            holder.closedCheckBox.setOnCheckedChangeListener(null);
            holder.breakCheckBox.setChecked(schedule.hasBreak());
            holder.closedCheckBox.setChecked(schedule.isClosed());

            // Break fields first follow hasBreak, and the closed check below can then hide them
            // again.
            if (schedule.hasBreak()) {
                holder.breakStartTime.setVisibility(View.VISIBLE);
                holder.breakEndTime.setVisibility(View.VISIBLE);
                holder.breakStartTitle.setVisibility(View.VISIBLE);
                holder.breakEndTitle.setVisibility(View.VISIBLE);
            }
            else {
                holder.breakStartTime.setVisibility(View.GONE);
                holder.breakEndTime.setVisibility(View.GONE);
                holder.breakStartTitle.setVisibility(View.GONE);
                holder.breakEndTitle.setVisibility(View.GONE);
            }

            // Closed hides every time field and title whatever hasBreak says; for example,
            // hasBreak true with closed true leaves all eight hidden.
            if (schedule.isClosed()) {

                holder.breakStartTime.setVisibility(View.GONE);
                holder.breakEndTime.setVisibility(View.GONE);
                holder.openingTime.setVisibility(View.GONE);
                holder.closingTime.setVisibility(View.GONE);

                holder.breakStartTitle.setVisibility(View.GONE);
                holder.breakEndTitle.setVisibility(View.GONE);
                holder.openingTitle.setVisibility(View.GONE);
                holder.closingTitle.setVisibility(View.GONE);
            }
            else {
                // This reads the box set just above, which matches schedule.hasBreak().
                if(holder.breakCheckBox.isChecked()){
                    holder.breakStartTime.setVisibility(View.VISIBLE);
                    holder.breakEndTime.setVisibility(View.VISIBLE);
                    holder.breakStartTitle.setVisibility(View.VISIBLE);
                    holder.breakEndTitle.setVisibility(View.VISIBLE);
                }
                holder.openingTime.setVisibility(View.VISIBLE);
                holder.closingTime.setVisibility(View.VISIBLE);
                holder.openingTitle.setVisibility(View.VISIBLE);
                holder.closingTitle.setVisibility(View.VISIBLE);
            }

            // The listener reads both boxes from the holder rather than the isChecked argument.
            // While closed is ticked, the break box is turned back off, and the Schedule's
            // hasBreak is left as it was.
            holder.breakCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if(!holder.closedCheckBox.isChecked()) {

                    if (holder.breakCheckBox.isChecked()) {

                        holder.breakStartTime.setVisibility(View.VISIBLE);
                        holder.breakEndTime.setVisibility(View.VISIBLE);
                        holder.breakStartTitle.setVisibility(View.VISIBLE);
                        holder.breakEndTitle.setVisibility(View.VISIBLE);
                        schedule.setHasBreak(true);
                    } else {
                        holder.breakStartTime.setVisibility(View.GONE);
                        holder.breakEndTime.setVisibility(View.GONE);
                        holder.breakStartTitle.setVisibility(View.GONE);
                        holder.breakEndTitle.setVisibility(View.GONE);
                        schedule.setHasBreak(false);
                    }
                } else
                    holder.breakCheckBox.setChecked(false);
                // A broadcast is sent on every change, including one that was turned back because
                // the day is closed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            });
            // Ticking closed hides all time fields and marks the day closed. Unticking shows
            // opening and closing again, and shows the break fields only if the break box is still
            // ticked.
            holder.closedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (holder.closedCheckBox.isChecked()) {

                    // Unticking the break box here fires the break listener; because closed is
                    // already ticked, that listener takes its turn-back branch and sends its own
                    // broadcast.
                    holder.breakCheckBox.setChecked(false);
                    holder.breakStartTime.setVisibility(View.GONE);
                    holder.breakEndTime.setVisibility(View.GONE);
                    holder.openingTime.setVisibility(View.GONE);
                    holder.closingTime.setVisibility(View.GONE);

                    holder.breakStartTitle.setVisibility(View.GONE);
                    holder.breakEndTitle.setVisibility(View.GONE);
                    holder.openingTitle.setVisibility(View.GONE);
                    holder.closingTitle.setVisibility(View.GONE);
                    schedule.setClosed(true);
                }

                else {

                    // Ticking closed unticks the break box, so after closed is ticked and then
                    // unticked the break fields stay hidden until break is ticked again.
                    if (holder.breakCheckBox.isChecked()) {
                        schedule.setHasBreak(true);
                        holder.breakStartTime.setVisibility(View.VISIBLE);
                        holder.breakEndTime.setVisibility(View.VISIBLE);
                        holder.breakStartTitle.setVisibility(View.VISIBLE);
                        holder.breakEndTitle.setVisibility(View.VISIBLE);
                    }
                    holder.openingTime.setVisibility(View.VISIBLE);
                    holder.closingTime.setVisibility(View.VISIBLE);
                    holder.openingTitle.setVisibility(View.VISIBLE);
                    holder.closingTitle.setVisibility(View.VISIBLE);
                    schedule.setClosed(false);
                }
                // Runs after both branches, so hasBreak follows the break box (ticking closed unticks it).
                schedule.setHasBreak(holder.breakCheckBox.isChecked());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            });

            // Tapping the opening time opens a 24-hour TimePickerDialog that starts at 00:00, not
            // at the time already shown.
            holder.openingTime.setOnClickListener(v -> new TimePickerDialog(context, (view, hourOfDay, minute) -> {
                // Minutes collapse to a code: 3 from half past on, else 0
                int codMin;
                if (minute >= 30)
                    codMin = 3;
                else
                    codMin = 0;
                String opening;
                // Hours below 10 are formatted with horaCedo and the rest with hora, and both get
                // the hour and the minute code; for example, 9:45 gives horaCedo with (9, 3) and
                // 14:10 gives hora with (14, 0).
                if(hourOfDay < 10) {
                    holder.openingTime.setText(context.getString(R.string.horaCedo, hourOfDay, codMin));
                    // The same string is shown in the view and stored in the Schedule, so the
                    // display and the model hold identical text.
                    opening = context.getString(R.string.horaCedo, hourOfDay, codMin);
                }

                else {
                    holder.openingTime.setText(context.getString(R.string.hora, hourOfDay, codMin));
                    opening = context.getString(R.string.hora, hourOfDay, codMin);
                }
                // The model is updated before the broadcast, so receivers read the new opening
                // time.
                schedule.setOpeningTime(opening);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }, 0, 0, true).show());

            // The closing time picker rounds minutes and picks the format like the opening picker,
            // then stores the result with setClosingTime.
            holder.closingTime.setOnClickListener(v -> new TimePickerDialog(context, (view, hourOfDay, minute) -> {

                int codMin;
                if (minute >= 30)
                    codMin = 3;
                else
                    codMin = 0;

                String closing;
                if(hourOfDay < 10) {
                    holder.closingTime.setText(context.getString(R.string.horaCedo, hourOfDay, codMin));
                    closing = context.getString(R.string.horaCedo, hourOfDay, codMin);
                }

                else {
                    holder.closingTime.setText(context.getString(R.string.hora, hourOfDay, codMin));
                    closing = context.getString(R.string.hora, hourOfDay, codMin);
                }

                schedule.setClosingTime(closing);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }, 0, 0, true).show());

            // The break start field can be tapped only while it is visible, which means the break
            // box is ticked and the day is not closed.
            holder.breakStartTime.setOnClickListener(v -> new TimePickerDialog(context, (view, hourOfDay, minute) -> {

                int codMin;
                if (minute >= 30)
                    codMin = 3;
                else
                    codMin = 0;

                String breakStart;
                if(hourOfDay < 10) {
                    holder.breakStartTime.setText(context.getString(R.string.horaCedo, hourOfDay, codMin));
                    breakStart = context.getString(R.string.horaCedo, hourOfDay, codMin);
                }
                else {
                    holder.breakStartTime.setText(context.getString(R.string.hora, hourOfDay, codMin));
                    breakStart = context.getString(R.string.hora, hourOfDay, codMin);
                }

                schedule.setBreakStart(breakStart);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }, 0, 0, true).show());

            // The break end picker follows the same rounding and format rule, then stores the
            // result with setBreakEnd and broadcasts.
            holder.breakEndTime.setOnClickListener(v -> new TimePickerDialog(context, (view, hourOfDay, minute) -> {

                int codMin;
                if (minute >= 30)
                    codMin = 3;
                else
                    codMin = 0;

                String breakEnd;
                if(hourOfDay < 10) {
                    holder.breakEndTime.setText(context.getString(R.string.horaCedo, hourOfDay, codMin));
                    breakEnd = context.getString(R.string.horaCedo, hourOfDay, codMin);
                }
                else {
                    holder.breakEndTime.setText(context.getString(R.string.hora, hourOfDay, codMin));
                    breakEnd = context.getString(R.string.hora, hourOfDay, codMin);
                }

                schedule.setBreakEnd(breakEnd);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }, 0, 0, true).show());
        }
    }

    /**
     * A single holder class serves both header layouts and the day layout. findViewById returns
     * null for ids the inflated layout lacks, so each bind path must touch only the views of its
     * own layout.
     */
    class ScheduleHolder extends RecyclerView.ViewHolder {

        private TextView dayName, openingTime, closingTime, breakStartTime, breakEndTime, openingTitle,
                closingTitle, breakStartTitle, breakEndTitle;
        private AppCompatCheckBox breakCheckBox, closedCheckBox;
        private Spinner lunchReservationSpinner, dinnerReservationSpinner, lunchOccupancySpinner, dinnerOccupancySpinner;
        private ImageView infoIcon;
        private ConstraintLayout container;
        private ImageButton lunchReservationInfoButton, dinnerReservationInfoButton, lunchOccupancyInfoButton, dinnerOccupancyInfoButton;

        ScheduleHolder(View itemView) {
            super(itemView);

            dayName = itemView.findViewById(R.id.tvDiaSemana);
            openingTime = itemView.findViewById(R.id.tvHoraAbertura);
            closingTime = itemView.findViewById(R.id.tvHoraFecho);
            breakStartTime = itemView.findViewById(R.id.tvInicioPausa);
            breakEndTime = itemView.findViewById(R.id.tvFimPausa);

            breakCheckBox = itemView.findViewById(R.id.cbPausa);
            closedCheckBox = itemView.findViewById(R.id.cbFechado);

            lunchReservationSpinner = itemView.findViewById(R.id.spnReservaAlmoco);
            dinnerReservationSpinner = itemView.findViewById(R.id.spnReservaJantar);
            lunchOccupancySpinner = itemView.findViewById(R.id.spnOcupacaoAlmoco);
            dinnerOccupancySpinner = itemView.findViewById(R.id.spnOcupacaoJantar);

            openingTitle = itemView.findViewById(R.id.tvTituloHoraAbertura);
            closingTitle = itemView.findViewById(R.id.tvTituloHoraFecho);
            breakStartTitle = itemView.findViewById(R.id.tvTituloInicioPausa);
            breakEndTitle = itemView.findViewById(R.id.tvTituloFimPausa);

            infoIcon = itemView.findViewById(R.id.ivInfo);

            container = itemView.findViewById(R.id.constraintLayout);

            lunchReservationInfoButton = itemView.findViewById(R.id.imgInfoAlmoco);
            dinnerReservationInfoButton = itemView.findViewById(R.id.imgInfoJantar);
            lunchOccupancyInfoButton = itemView.findViewById(R.id.imgOcupacaoAlmoco);
            dinnerOccupancyInfoButton = itemView.findViewById(R.id.imgOcupacaoJantar);
        }
    }
}
