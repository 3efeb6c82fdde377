/*
 * Handles the cross entry of a question row's popup: it reaches the adapter's current question and
 * answer and the row's icon through the ChildClickListener it was built with, and passes itself to
 * both confirmation listeners so they act on the same question and row.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

/**
 * Cross choice for type 51. With responseType 4 and confirmNoAnswer set, only the confirmation
 * buttons change the answer. Otherwise "0" is stored at once.
 */
class ChildNoClickListener implements View.OnClickListener {

    final ChildClickListener childListener;
    final ActionMenuPopup popup;

    ChildNoClickListener(ChildClickListener s_,ActionMenuPopup u_){
        childListener = s_;
        popup = u_;
    }

    @Override
    public void onClick(View v) {
        // responseType 4 is the only type that can ask for confirmation; with confirmNoAnswer off
        // it behaves like every other type.
        if(childListener.adapter.currentQuestion.responseType == 4) {

            if (GlobalDataStore.confirmNoAnswer) {
                AlertDialog.Builder builder = new AlertDialog.Builder(childListener.adapter.activity);
                builder.setTitle(app.util.R.string.cy_are_you_sure);
                builder.setMessage(app.util.R.string.you_have_entered_no_report_on_closing_ticket);
                // show() returns at once, so nothing is stored here; the pressed button sets the
                // answer later, and Submit also opens the action list.
                builder.setPositiveButton(app.util.R.string.cyButton_Submit, new ChildConfirmYesListener(this));
                builder.setNegativeButton(app.util.R.string.cyCancel, new ChildConfirmNoListener(this));
                builder.show();

            } else {
                childListener.adapter.currentAnswer.answer = "0";

                if (GlobalDataStore.darkIcons) {
                    childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
                } else {
                    childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
                }
            }

        } else {
            // Here changed is left untouched, unlike in both confirmation buttons.
            childListener.adapter.currentAnswer.answer = "0";

            if (GlobalDataStore.darkIcons) {
                childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
            } else {
                childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
            }
        }

        // The popup closes immediately, before any confirmation button is pressed.
        popup.dismiss();
    }
}
