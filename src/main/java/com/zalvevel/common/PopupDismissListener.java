/*
 * Set on every action popup. onDismiss is empty, so closing a popup by hand or by the five-second
 * runnable triggers nothing more.
 */
package com.zalvevel.common;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final ActionOptionsClickListener optionsListener;

    PopupDismissListener(ActionOptionsClickListener actionOptionsClickListener) {
        this.optionsListener = actionOptionsClickListener;
    }

    @Override
    public void onDismiss() {

    }
}
