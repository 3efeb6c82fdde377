/*
 * When the root-cause field of the note dialog gains focus and activityReady is false, forces the
 * soft keyboard visible on the dialog's window.
 */
package app.list;

import android.view.View;
import android.view.WindowManager;

import com.zalvevel.common.GlobalDataStore;

class CauseTextFocusListener implements View.OnFocusChangeListener {
    final NoteClickListener noteListener;

    CauseTextFocusListener(NoteClickListener listener) {
        this.noteListener = listener;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // The dialog is reached through the adapter, so it must already have been created by
        // NoteClickListener.
        if (hasFocus && !GlobalDataStore.activityReady) {
            this.noteListener.questionListener.adapter.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
