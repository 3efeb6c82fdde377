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

/**
 * Long-press menu for a whole group. It offers either a 1 / -1 / blank popup or a list of shared
 * phrases, depending on what the group's items are.
 */
class ScoreMenuClickListener implements View.OnClickListener
{

    final MonitorArrayAdapter adapter;
    final ControlSection group;

    ScoreMenuClickListener(MonitorArrayAdapter adapter, ControlSection group)
    {
        this.adapter = adapter;
        this.group = group;
    }

    public void onClick(View view)
    {
        // Group scoring must be enabled and the data writable, or the click does nothing.
        if (!GlobalDataStore.groupScoringEnabled) return;
        if (GlobalDataStore.readOnly) return;
        boolean yesOption = true;
        String commonPhrases = "";
        boolean isMinusOne = false;

        // One pass decides the menu. Any item with index 4 stops the scan and forces the popup.
        // The phrase list is offered only when every item is 3 or 50 and all index-3 notes match,
        // ignoring case.
        for (AttendanceState u : (ArrayList<AttendanceState>) group.entries)
        {
            if (u.index != 3 && u.index != 50) yesOption = false;
            if (u.index == 4)
            {
                isMinusOne = true;
                break;
            }
            if (u.index == 3)
            {
                // An empty note never becomes the reference. The next non-empty note takes its
                // place, so empty notes never block a match.
                if (commonPhrases == null || commonPhrases.length() == 0)
                    commonPhrases = u.note;
                else if (!commonPhrases.equalsIgnoreCase(u.note)) yesOption = false;
            }
        }
        if (isMinusOne)
        {
            ActionMenuPopup items = new ActionMenuPopup(view);

            PopupMenuItem item0 = new PopupMenuItem();
            item0.setLabel(null);
            item0.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_yes));
            item0.setListener(new ScoreOneClickListener(this, items));
            PopupMenuItem item1 = new PopupMenuItem();
            item1.setLabel(null);
            item1.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_na));
            item1.setListener(new ScoreMinusOneClickListener(this, items));
            PopupMenuItem item2 = new PopupMenuItem();
            item2.setLabel("blank");
            item2.setIcon(null);
            item2.setListener(new ScoreBlankClickListener(this, items));
            items.addItem(item0);
            items.addItem(item1);
            items.addItem(item2);
            items.show();
        }
        else
        {
            if (yesOption && commonPhrases != null)
            {
                // Phrases are split on ';', and "label*value" shows the label but stores the
                // value. Example: "Good;Fair*F" gives labels [Good, Fair, blank] and values [Good,
                // F, ""]. Only the first two '*' parts are used.
                String[] strings1 = commonPhrases.split(";");
                String[] strings2 = new String[strings1.length + 1];
                String[] strings3 = new String[strings1.length + 1];

                try
                {
                    int count = 0;
                    for (String s : strings1)
                    {
                        int n = s.indexOf('*');
                        if (n < 0)
                        {
                            strings2[count] = s;
                            strings3[count] = s;
                        } else
                        {
                            String s2 = s.replace("*", ";");
                            strings2[count] = s2.split(";")[0];
                            strings3[count] = s2.split(";", -1)[1];
                        }
                        count++;
                    }
                } catch (Exception ex)
                {
                    return;
                }

                // The extra last entry lets the user clear the answer; its stored value is "".
                strings2[strings1.length] = "blank";
                strings3[strings1.length] = "";

                adapter.dialogBuilder = new AlertDialog.Builder(adapter.activity);
                adapter.dialogBuilder.setTitle(group.name);

                // Labels and values are parallel arrays, so a tapped position maps straight to its
                // stored value.
                adapter.dialogBuilder.setItems(strings2, new OptionSelectListener(this, strings3));

                AlertDialog alert = adapter.dialogBuilder.create();
                alert.show();
            }
        }
    }
}
