package com.zalvevel.kit;

import android.content.DialogInterface;

// Error handler after a failed PIN entry
class PinErrorOkListener implements DialogInterface.OnClickListener {
    /**
     * OK does nothing; the alert closes and the PIN dialog stays open for retry.
     */
    final PinCheckListener pinCheck;

    PinErrorOkListener(PinCheckListener pinCheck) {
        this.pinCheck = pinCheck;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no-op; dialog closes
    }
}
