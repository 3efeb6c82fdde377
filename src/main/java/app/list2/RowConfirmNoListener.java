/*
 * No button of the confirm dialog shown when a type 51 row is answered "0" with responseType 4 and
 * atRiskAsRedFlag set. It records answer "0" with changed false, shows the grey icon and redraws
 * the rows, without opening any further screen.
 */
package app.list2;

import android.content.DialogInterface;

import com.zalvevel.common.GlobalDataStore;

class RowConfirmNoListener implements DialogInterface.OnClickListener {
    final RowOptionClickListener parent;

    RowConfirmNoListener(RowOptionClickListener c) {
        this.parent = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QuestionItem item = parent.parent.adapter.currentQuestion;
        item.changed = false;
        item.answer = "0";
        if (GlobalDataStore.useAltIcons) {
            parent.parent.holder.image.setImageResource(R.drawable.translucentgrayandroidpawv);
        } else {
            parent.parent.holder.image.setImageResource(R.drawable.nored);
        }
        parent.parent.adapter.refreshRows();
    }
}
