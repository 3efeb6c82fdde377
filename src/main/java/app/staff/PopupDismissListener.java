/*
 * Dismiss listener for the staff row popup. It holds the row listener but does nothing when the
 * popup closes.
 */
package app.staff;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {

    final ItemClickListener itemListener;

    PopupDismissListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onDismiss() {

    }
}
