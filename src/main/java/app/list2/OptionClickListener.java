/*
 * Answers a whole section from a tap on its header, and only when
 * AppSettings.kitAnswerWholeGroupHeader is set. It scans the items: if one has type 4, a
 * yes/n/a/blank popup is shown. If all are type 3 or 50 and every type 3 item shares one option
 * string, that string is split into a choice dialog. Otherwise the tap does nothing; the chosen
 * answer reaches the items through the adapter's setAnswer.
 */
package app.list2;

import android.app.AlertDialog;
import android.view.View;

import app.util2.ActionMenuPopup;
import app.util2.PopupMenuItem;

import com.zalvevel.common.AppSettings;

import java.util.Iterator;

class OptionClickListener implements View.OnClickListener {
    final QuestionAdapter adapter;
    final QuestionSection section;

    OptionClickListener(QuestionAdapter questionAdapter, QuestionSection questionSection) {
        this.adapter = questionAdapter;
        this.section = questionSection;
    }

    @Override
    public void onClick(View v) {
        // Stays true only while every item seen is type 3 or 50 and all type 3 values match.
        boolean allOptions = true;
        boolean haveBlanks;
        if (!AppSettings.kitAnswerWholeGroupHeader) {
            return;
        }
        String firstOption = "";
        // The scan stops at the first type 4 item, so allOptions may cover only the items before
        // it; this does not matter because the blank branch is checked first.
        Iterator it = this.section.items.iterator();
        while (true) {
            if (!it.hasNext()) {
                haveBlanks = false;
                break;
            }
            QuestionItem data = (QuestionItem) it.next();
            if (data.type != 3 && data.type != 50) {
                allOptions = false;
            }
            if (data.type == 4) {
                haveBlanks = true;
                break;
            } else if (data.type == 3) {
                // The first non-empty value becomes the reference; later type 3 values must equal
                // it, ignoring case.
                if (firstOption.length() == 0) {
                    firstOption = data.value;
                } else if (!firstOption.equalsIgnoreCase(data.value)) {
                    allOptions = false;
                }
            }
        }
        if (haveBlanks) {
            ActionMenuPopup actionMenuPopup = new ActionMenuPopup(v);
            PopupMenuItem action1 = new PopupMenuItem();
            action1.setLabel(null);
            action1.setIcon(this.adapter.activity.getResources().getDrawable(R.drawable.ic_answer_yes));
            action1.setListener(new ChoicePositiveClickListener(this, actionMenuPopup));
            PopupMenuItem action2 = new PopupMenuItem();
            action2.setLabel(null);
            action2.setIcon(this.adapter.activity.getResources().getDrawable(R.drawable.ic_answer_na));
            action2.setListener(new ChoiceNegativeClickListener(this, actionMenuPopup));
            PopupMenuItem action3 = new PopupMenuItem();
            action3.setLabel("blank");
            action3.setIcon(null);
            action3.setListener(new ChoiceBlankClickListener(this, actionMenuPopup));
            actionMenuPopup.addItem(action1);
            actionMenuPopup.addItem(action2);
            actionMenuPopup.addItem(action3);
            actionMenuPopup.show();
        } else if (allOptions && firstOption != null) {
            // Each ';'-separated choice is either plain, used as both label and value, or
            // "label*value". Example: "Good*1;Poor*0;Unknown" gives labels Good, Poor, Unknown and
            // values 1, 0, Unknown, plus a final "blank" entry with value "".
            String[] choices = firstOption.split(";");
            // One extra slot in each array holds the trailing "blank" entry.
            String[] labels = new String[(choices.length + 1)];
            String[] values = new String[(choices.length + 1)];
            try {
                int count = 0;
                for (String choice : choices) {
                    if (choice.indexOf(42) < 0) {
                        labels[count] = choice;
                        values[count] = choice;
                    } else {
                        // Turning '*' into ';' lets split separate label from value; the -1 limit
                        // keeps an empty value, so "Yes*" gives label "Yes" and value "".
                        String pair = choice.replace("*", ";");
                        labels[count] = pair.split(";")[0];
                        values[count] = pair.split(";", -1)[1];
                    }
                    count++;
                }
            } catch (Exception e) {
                // If any choice cannot be split, no dialog is shown at all.
                return;
            }
            labels[choices.length] = "blank";
            values[choices.length] = "";
            // The builder is kept on the adapter's dialogBuilder field.
            this.adapter.dialogBuilder = new AlertDialog.Builder(this.adapter.activity);
            this.adapter.dialogBuilder.setTitle(this.section.title);
            this.adapter.dialogBuilder.setItems(labels, new ChoiceItemSelectListener(this, values));
            this.adapter.dialogBuilder.create().show();
        }
    }
}
