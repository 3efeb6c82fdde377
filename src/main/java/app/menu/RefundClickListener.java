/*
 * Popup item handler that closes the shared popup, then opens the refund confirmation or PIN
 * dialog for the position held by the originating ActionClickListener.
 */
package app.menu;

import android.view.View;

class RefundClickListener implements View.OnClickListener {
    final ActionClickListener actionClick;

    RefundClickListener(ActionClickListener actionClick) {
        this.actionClick = actionClick;
    }

    @Override
    public void onClick(View v) {
        this.actionClick.adapter.actionMenu.dismiss();
        this.actionClick.adapter.showRefundDialog(this.actionClick.position);
    }
}
