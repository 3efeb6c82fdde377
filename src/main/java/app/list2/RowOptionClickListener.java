/*
 * Middle item of the type 51 row popup, which answers "0". For responseType 4 with atRiskAsRedFlag
 * set, it asks for confirmation and leaves the answer to RowConfirmYesListener or
 * RowConfirmNoListener. In every other case it sets "0", shows the grey icon and redraws the rows
 * itself.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

import app.util2.ActionMenuPopup;

import com.zalvevel.common.GlobalDataStore;

class RowOptionClickListener implements View.OnClickListener {
    final RowClickListener parent;
    final ActionMenuPopup popup;

    RowOptionClickListener(RowClickListener owner, ActionMenuPopup m) {
        this.parent = owner;
        this.popup = m;
    }

    @Override
    public void onClick(View v) {
        if ((parent.adapter.currentQuestion).responseType == 4) {
            if(GlobalDataStore.atRiskAsRedFlag) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(parent.adapter.context);
                dialog.setTitle(R.string.no_title);
                dialog.setMessage(R.string.no_message);
                dialog.setPositiveButton(R.string.yes_label, new RowConfirmYesListener(this));
                dialog.setNegativeButton(R.string.no_label, new RowConfirmNoListener(this));
                dialog.show();
            } else {
                parent.adapter.currentQuestion.answer = "0";
                if (GlobalDataStore.useAltIcons) {
                    parent.holder.image.setImageResource(R.drawable.translucentgrayandroidpawv);
                } else {
                    parent.holder.image.setImageResource(R.drawable.nored);
                }
                parent.adapter.refreshRows();
            }
        } else {
            (parent.adapter.currentQuestion).answer = "0";
            if (GlobalDataStore.useAltIcons) {
                parent.holder.image.setImageResource(R.drawable.translucentgrayandroidpawv);
            } else {
                parent.holder.image.setImageResource(R.drawable.nored);
            }
            parent.adapter.refreshRows();
        }
        // The popup closes on every path, and on the confirm path this happens right after
        // dialog.show(), before the user answers the dialog.
        popup.dismiss();
    }
}
