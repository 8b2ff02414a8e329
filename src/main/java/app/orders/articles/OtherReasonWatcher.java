/*
 * Keeps the cancel dialog's other-reason radio button in step with its text box: each edit that
 * leaves text re-selects that button so that its check listener runs. beforeTextChanged and
 * onTextChanged do nothing, and all the work happens in afterTextChanged.
 */
package app.orders.articles;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Watches the free-text reason of the cancel-order dialog: typing a reason selects the "other"
 * option, so its check listener runs again and enables the confirm button once there is text.
 */
final class OtherReasonWatcher implements TextWatcher {
    /**
     * The button's direct parent must be a RadioGroup, because afterTextChanged casts getParent()
     * to one when it clears the check.
     */
    private final RadioButton otherRadio;

    OtherReasonWatcher(TableDetailFragment fragment, RadioButton otherRadio) {
        this.otherRadio = otherRadio;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text does nothing here, so clearing the box leaves the button's checked state as
        // it was.
        if (s.length() > 0) {
            // setChecked(true) on a checked button notifies no one; clear the group first so the
            // listener sees the text that is there now (unchecking the button alone leaves the
            // group holding it, and the group unchecks it again when it is checked)
            if (otherRadio.isChecked())
                ((RadioGroup) otherRadio.getParent()).clearCheck();
            otherRadio.setChecked(true);
        }
    }
}
