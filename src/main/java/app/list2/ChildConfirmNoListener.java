package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

/**
 * Cancel on the confirmation still stores "0" and shows the cross. changed stays false and
 * no action list opens.
 */
class ChildConfirmNoListener implements DialogInterface.OnClickListener {

    final ChildNoClickListener noListener;

    ChildConfirmNoListener(ChildNoClickListener s_) {
        noListener = s_;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        noListener.childListener.adapter.currentAnswer.changed = false;
        noListener.childListener.adapter.currentAnswer.answer = "0";

        if (GlobalDataStore.darkIcons) {
            noListener.childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
        } else {
            noListener.childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
        }
    }
}
