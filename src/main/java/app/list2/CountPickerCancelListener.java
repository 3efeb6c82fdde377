/*
 * Closes the shared count dialog without changing the entry when Cancel is tapped.
 */
package app.list2;

import android.view.View;

class CountPickerCancelListener implements View.OnClickListener {

    final CountDialogListener listener;

    CountPickerCancelListener(CountDialogListener listener) {
        this.listener = listener;
    }

    public void onClick(View v) {
        listener.adapter.dialog.cancel();
    }
}
