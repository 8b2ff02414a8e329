/*
 * Passes a dialog button press on to TableDetailFragment.cancelOrder, handing it the two radio
 * buttons, the text input, preferences, order, arguments and view that were captured when the
 * listener was built.
 */
package app.orders.articles;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import app.models.Order;

/**
 * All eight values are fixed by the constructor, and cancelOrder gets the same widget objects, so
 * it reads their state at click time.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final TableDetailFragment fragment;
    private final RadioButton firstRadio;
    private final RadioButton secondRadio;
    private final EditText input;
    private final SharedPreferences prefs;
    private final Order orderItem;
    private final Bundle args;
    private final View view;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any dialog button this listener is attached to
        // triggers the cancellation.
        fragment.cancelOrder(firstRadio, secondRadio, input, prefs, orderItem, args, view);
    }

    public ConfirmClickListener(TableDetailFragment fragment, RadioButton firstRadio, RadioButton secondRadio, EditText input, SharedPreferences prefs, Order orderItem, Bundle args, View view) {
        this.fragment = fragment;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.input = input;
        this.prefs = prefs;
        this.orderItem = orderItem;
        this.args = args;
        this.view = view;
    }
}
