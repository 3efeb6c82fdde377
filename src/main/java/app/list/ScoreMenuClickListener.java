/*
 * Handles a tap on a group header for group scoring. It scans the group's questions to pick one of
 * two menus: an icon popup when any question has index 4, or a list dialog of shared phrases when
 * every question is index 3 or 50 and the index-3 notes all agree. The menu items call
 * applyAnswerToGroup on the adapter with this group.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.app.AlertDialog;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.util2.ControlSection;
import app.util2.ActionMenuPopup;
import app.util2.PopupMenuItem;
import app.util2.AttendanceState;

class ScoreMenuClickListener implements View.OnClickListener
{

    /**
     * The item listeners reach the adapter and group through this instance.
     */
    final MonitorArrayAdapter adapter;
    final ControlSection group;

    ScoreMenuClickListener(MonitorArrayAdapter adapter, ControlSection group)
    {
        this.adapter = adapter;
        this.group = group;
    }

    public void onClick(View view)
    {
        // Nothing happens unless group scoring is on and the monitor is writable.
        if (!GlobalDataStore.groupScoringEnabled) return;
        if (GlobalDataStore.readOnly) return;
        // yesOption starts true and is cleared by any question that rules out the phrase dialog;
        // commonPhrases holds the first non-empty index-3 note.
        boolean yesOption = true;
        String commonPhrases = "";
        boolean isMinusOne = false;

        for (AttendanceState u : (ArrayList<AttendanceState>) group.entries)
        {
            // Any index other than 3 or 50 rules out the phrase dialog.
            if (u.index != 3 && u.index != 50) yesOption = false;
            // The first index-4 question ends the scan, since the popup choice no longer depends
            // on the rest.
            if (u.index == 4)
            {
                isMinusOne = true;
                break;
            }
            // The first index-3 note with content becomes the reference; a later note that
            // differs, ignoring case, rules out the dialog. For example, notes "A;B" and "a;b"
            // match, while "A;B" and "A" do not.
            if (u.index == 3)
            {
                if (commonPhrases == null || commonPhrases.length() == 0)
                    commonPhrases = u.note;
                else if (!commonPhrases.equalsIgnoreCase(u.note)) yesOption = false;
            }
        }
        // The popup offers yes, n/a and blank, each applying "1", "-1" or "" with mode 4.
        if (isMinusOne)
        {
            ActionMenuPopup items = new ActionMenuPopup(view);

            PopupMenuItem yesItem = new PopupMenuItem();
            yesItem.setLabel(null);
            yesItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_yes));
            yesItem.setListener(new ScoreOneClickListener(this, items));
            PopupMenuItem naItem = new PopupMenuItem();
            naItem.setLabel(null);
            naItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_na));
            naItem.setListener(new ScoreMinusOneClickListener(this, items));
            PopupMenuItem blankItem = new PopupMenuItem();
            blankItem.setLabel("blank");
            blankItem.setIcon(null);
            blankItem.setListener(new ScoreBlankClickListener(this, items));
            items.addItem(yesItem);
            items.addItem(naItem);
            items.addItem(blankItem);
            items.show();
        }
        else
        {
            // commonPhrases is null only when an index-3 note was null and no later note replaced
            // it.
            if (yesOption && commonPhrases != null)
            {
                // Arrays get one extra slot for the trailing blank option.
                String[] phraseEntries = commonPhrases.split(";");
                String[] labels = new String[phraseEntries.length + 1];
                String[] values = new String[phraseEntries.length + 1];

                try
                {
                    int count = 0;
                    for (String s : phraseEntries)
                    {
                        // A phrase without '*' is both label and value; with '*', the text before
                        // it is the label and the text after it is the value.
                        int n = s.indexOf('*');
                        if (n < 0)
                        {
                            labels[count] = s;
                            values[count] = s;
                        } else
                        {
                            // Example: "Pass*P" becomes "Pass;P", giving label "Pass" and value
                            // "P". With "A*B*C" the label is "A" and the value "B". A bare "*"
                            // becomes ";", whose split(";") is empty, so reading index 0 throws.
                            String labelAndValue = s.replace("*", ";");
                            labels[count] = labelAndValue.split(";")[0];
                            values[count] = labelAndValue.split(";", -1)[1];
                        }
                        count++;
                    }
                } catch (Exception ex)
                {
                    // Any exception while parsing abandons the dialog with no message.
                    return;
                }

                labels[phraseEntries.length] = "blank";
                values[phraseEntries.length] = "";

                // The builder is kept on the adapter rather than locally.
                adapter.dialogBuilder = new AlertDialog.Builder(adapter.activity);
                adapter.dialogBuilder.setTitle(group.name);

                adapter.dialogBuilder.setItems(labels, new OptionSelectListener(this, values));

                AlertDialog alert = adapter.dialogBuilder.create();
                alert.show();
            }
        }
    }
}
