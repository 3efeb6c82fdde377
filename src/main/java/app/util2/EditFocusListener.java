/*
 * Shows the soft keyboard whenever the rename field gains focus. It works through the dialog that
 * MenuItemListener stores on the adapter before attaching this listener.
 */
package app.util2;

import android.view.View;
import android.view.WindowManager;

class EditFocusListener implements View.OnFocusChangeListener {

    final MenuItemListener menuListener;
    EditFocusListener(MenuItemListener menuListener){
        this.menuListener = menuListener;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            menuListener.popupListener.adapter.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
