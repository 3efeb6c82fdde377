/*
 * Closes only the overtime PIN dialog; the day editor behind it stays open for another value.
 */
package com.zalvevel.kit;

import android.view.View;

// Cancel handler inside PIN picker
class PinCancelListener implements View.OnClickListener {
    final DayTapListener tapListener;

    PinCancelListener(DayTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public void onClick(View view) {
        tapListener.adapter.pinDialog.cancel();
    }
}
