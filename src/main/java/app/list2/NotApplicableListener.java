/*
 * Popup item handler that stores "-1" in the adapter's current answer, which ChildClickListener
 * pointed at this row's answer. It then shows the n/a icon in the dark or _w variant, chosen by
 * GlobalDataStore.darkIcons, and dismisses the popup.
 */
package app.list2;

import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

class NotApplicableListener implements View.OnClickListener {

    final ActionMenuPopup popup;
    final ChildClickListener childListener;

    NotApplicableListener(ChildClickListener childListener,ActionMenuPopup popup){
        this.childListener = childListener;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        childListener.adapter.currentAnswer.answer = "-1";
        if(GlobalDataStore.darkIcons) {
            childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na);
        } else {
            childListener.holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na_w);
        }
        popup.dismiss();
    }
}
