/*
 * Popup item handler that stores "1" in the adapter's current answer, which ChildClickListener set
 * to this row's answer, then shows the tick icon in the row's image and dismisses the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

class ChildYesClickListener implements View.OnClickListener {

    final ActionMenuPopup popup;
    final ChildClickListener childListener;

    ChildYesClickListener(ChildClickListener childListener,ActionMenuPopup popup){
        this.childListener = childListener;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        childListener.adapter.currentAnswer.answer = "1";
        if(GlobalDataStore.darkIcons) {
            childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick);
        } else {
            childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick_w);
        }
        popup.dismiss();
    }
}
