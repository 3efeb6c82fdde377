/*
 * Dialog button listener that cancels the dialog held by the adapter it reaches through
 * menuListener.popupListener.
 */
package app.util2;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final MenuItemListener menuListener;
    CancelClickListener(MenuItemListener menuListener){
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View v) {
        // Closes the dialog without changing the folder.
        menuListener.popupListener.adapter.dialog.cancel();
    }
}
