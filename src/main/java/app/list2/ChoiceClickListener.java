/*
 * Handles a tap on a section header and applies one answer to the whole section through
 * adapter.saveAnswer. It does nothing unless kitAnswerWholeGroupHeader is set. If any item is type
 * 4, it opens a yes, minus and blank popup. Otherwise, when every item is type 3 or 50 and all
 * type 3 items share the same choice list (ignoring case), it opens a list dialog of those choices
 * plus blank.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

import app.util2.ActionMenuPopup;
import app.util2.PopupMenuItem;

import com.zalvevel.common.GlobalDataStore;

import java.util.Iterator;

class ChoiceClickListener implements View.OnClickListener {
    final QuestionAdapter adapter;
    final QuestionSection section;

    ChoiceClickListener(QuestionAdapter adapter, QuestionSection section) {
        this.adapter = adapter;
        this.section = section;
    }

    @Override
    public void onClick(View view) {
        if (!GlobalDataStore.kitAnswerWholeGroupHeader) {return;}
        QuestionItem item;
        Iterator it;
        int yesNo=0;
        String choices = "";
        boolean consistentChoices = true;
        // A yes/no item opens the icon menu; otherwise identical choice lists open a picker
        it = section.items.iterator();
        while(it.hasNext()) {
            item = (QuestionItem) it.next();
            // A type 4 item ends the scan before later items are checked, so the popup is used
            // even in a mixed section.
            if(item.type != 3 && item.type != 50) {
                consistentChoices = false;
            }
            if(item.type == 4) {
                yesNo = 1;
                break;
            } else if(item.type == 3) {
                // Until a non-empty value is seen, each type 3 value is taken as the reference
                // list; later values must match it.
                if(choices.length() == 0) {
                    choices = item.value;
                } else {
                    if(!choices.equalsIgnoreCase(item.value)) {
                        consistentChoices = false;
                    }
                }
            }
        }
        if(yesNo != 0) {
            ActionMenuPopup popup = new ActionMenuPopup(view);
            PopupMenuItem yes = new PopupMenuItem();
            yes.setLabel(null);
            yes.setIcon(adapter.context.getResources().getDrawable(R.drawable.redflaganiconv));
            yes.setListener(new ChoiceYesClickListener(this,popup));
            PopupMenuItem no = new PopupMenuItem();
            no.setLabel(null);
            no.setIcon(adapter.context.getResources().getDrawable(R.drawable.translucentredminusv));
            no.setListener(new ChoiceNoClickListener(this, popup));
            PopupMenuItem none = new PopupMenuItem();
            none.setLabel("blank");
            none.setIcon(null);
            none.setListener(new BlankClickListener(this, popup));
            popup.addItem(yes);
            popup.addItem(no);
            popup.addItem(none);
            popup.show();
        } else if((consistentChoices) && (choices != null)){
            // With no type 3 items, choices is still empty, and splitting it gives one empty
            // entry, so the dialog lists an empty row and blank.
            String[] values = choices.split(";");
            String[] labels = new String[values.length + 1];
            String[] options = new String[values.length + 1];
            try {
                String entry;
                int index=0;
                String value;
                int limit = values.length;
                for(int i=0;i<limit;i++) {
                    entry = values[i];
                    // Entries written as label*value are split into display label and stored value
                    if(entry.indexOf(42) >= 0) {
                        value = entry.replace("*",";");
                        labels[index] = value.split(";")[0];
                        options[index] = value.split(";", -1)[1];
                    } else {
                        labels[index] = entry;
                        options[index] = entry;
                    }
                    index += 1;
                }
            } catch (Exception e) {
                return;
            }
            // The extra last row pairs the blank label with an empty stored string, which
            // ChoiceDialogListener passes to saveAnswer.
            labels[values.length] = "blank";
            options[values.length] = "";
            adapter.dialogBuilder = new AlertDialog.Builder(adapter.context);
            adapter.dialogBuilder.setTitle(this.section.title);
            adapter.dialogBuilder.setItems(labels, new ChoiceDialogListener(this, options));
            adapter.dialogBuilder.create().show();
        }
    }
}
