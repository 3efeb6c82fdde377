package app.list2;

import android.view.View;

/**
 * Closes the dialog and leaves the entry unchanged.
 */
class PickerCancelListener implements View.OnClickListener {

    final CountDialogListener listener;

    PickerCancelListener(CountDialogListener listener) {
        this.listener = listener;
    }

    public void onClick(View v) {
        listener.adapter.dialog.cancel();
    }
}
