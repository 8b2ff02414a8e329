/*
 * Ties two labels, a Calendar and a formatter to a click, and on every click passes all of them
 * plus the clicked view to TableAdapter.decrementHours. All fields are final and set at
 * construction, so each click passes the same Calendar object, not a copy, and any change
 * decrementHours makes to it carries over to the next click.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateClickListener implements View.OnClickListener {
    private final TableAdapter dateHandler;

    private final Calendar calendar;

    private final TextView dateLabel;

    private final TextView timeLabel;

    private final SimpleDateFormat formatter;

    public DateClickListener(
            TableAdapter dateHandler,
            Calendar calendar,
            TextView dateLabel,
            TextView timeLabel,
            SimpleDateFormat formatter
    ) {
        this.dateHandler = dateHandler;
        this.calendar = calendar;
        this.dateLabel = dateLabel;
        this.timeLabel = timeLabel;
        this.formatter = formatter;
    }

    @Override
    public final void onClick(View view) {
        dateHandler.decrementHours(
                this.calendar,
                this.dateLabel,
                this.timeLabel,
                this.formatter,
                view
        );
    }
}
