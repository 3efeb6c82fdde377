package com.zalvevel.kit;

import android.content.DialogInterface;

// Generic error OK handler used in day editor
class DayErrorOkListener implements DialogInterface.OnClickListener {
    /**
     * OK does nothing; the alert closes itself and the day editor stays open.
     */
    final DayTapListener tapListener;

    DayErrorOkListener(DayTapListener tapListener) {
        this.tapListener = tapListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op; dialog just closes
    }
}
