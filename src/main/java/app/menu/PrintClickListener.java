/*
 * Popup item handler that closes the shared popup, then prints the label for the row position held
 * by the ActionClickListener that built it.
 */
package app.menu;

import android.view.View;

class PrintClickListener implements View.OnClickListener {
    final ActionClickListener actionClick;

    PrintClickListener(ActionClickListener actionClick) {
        this.actionClick = actionClick;
    }

    @Override
    public void onClick(View v) {
        this.actionClick.adapter.actionMenu.dismiss();
        this.actionClick.adapter.printLabel(this.actionClick.position);
    }
}
