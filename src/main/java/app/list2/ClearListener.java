/*
 * Popup item handler that empties the adapter's current answer, removes the row's icon and
 * dismisses the popup; the comment is left unchanged.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

class ClearListener implements View.OnClickListener {

    final ActionMenuPopup popup;
    final ChildClickListener childListener;

    ClearListener(ChildClickListener s_,ActionMenuPopup x_){
        childListener = s_;
        popup = x_;
    }

    public void onClick(View v) {
        childListener.adapter.currentAnswer.answer = "";
        childListener.holder.valueImage.setImageDrawable(null);
        popup.dismiss();
    }
}
