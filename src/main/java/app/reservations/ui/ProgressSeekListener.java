package app.reservations.ui;

import android.widget.SeekBar;

/**
 * Updates the owner's shown time on every progress change. The static selectedTimeSlot is stored
 * only when the thumb is released.
 */
class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ReservationsFragment owner;

    ProgressSeekListener(ReservationsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.owner.updateTime(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        this.owner.updateTime(progress);
        ReservationsFragment.selectedTimeSlot = progress;
    }
}
