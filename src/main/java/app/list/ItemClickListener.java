/*
 * Handles a tap on one question row. It records the row's question, group and view holder on the
 * adapter as the current selection, then changes the answer according to the question's index and
 * its current groupName. Index 51 opens a four-icon popup whose items finish the change later,
 * index 11 treats the answer as a document, and other questions either step through answers or
 * open an option menu. The popup and dialog listeners read the adapter's selection fields when
 * clicked, so those fields must be set before anything is shown. Writable clicks end by stamping
 * the question and marking the monitor dirty.
 */
package app.list;

import com.zalvevel.sqm.R;
import android.app.AlertDialog;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyMonitor;

import java.util.ArrayList;

import app.util2.AttendanceState;
import app.util2.ControlSection;
import app.util2.ActionMenuPopup;
import app.util2.PopupMenuItem;
import app.util2.CommonUtils;
import app.util2.DateUtils;

class ItemClickListener implements View.OnClickListener {
    /**
     * The adapter holds the shared selection fields and the helpers that every branch below calls.
     */
    final MonitorArrayAdapter adapter;
    /**
     * The question this row shows; it is copied into adapter.selectedQuestion on click.
     */
    final AttendanceState item;
    final ControlSection group;
    /**
     * Holder for this row's views; answerIcon is updated directly so the row changes before the
     * list redraws.
     */
    final MonitorArrayAdapter.ChildViewHolder holder;

    ItemClickListener(MonitorArrayAdapter adapter, AttendanceState item, ControlSection group, MonitorArrayAdapter.ChildViewHolder holder)
    {
        this.adapter = adapter;
        this.item = item;
        this.group = group;
        this.holder = holder;
    }

    public void onClick(View view)
    {
        // In read-only mode only index-11 (document) questions pass, so documents can still be
        // viewed while every other question ignores taps.
        if (GlobalDataStore.readOnly)
            if (item.index != 11)
                return;
        // These three must be set before any popup or dialog, since their listeners read
        // adapter.selectedQuestion, selectedGroup and selectedHolder rather than this row.
        adapter.selectedGroup = group;
        adapter.selectedQuestion = item;
        adapter.selectedHolder = holder;

        // For index 51 the answer is picked from an icon popup; this branch does not call
        // updateGroupStatus or notifyDataSetChanged.
        if (adapter.selectedQuestion.index == 51)
        {
            adapter.selectedQuestion.isLocked = false;

            ActionMenuPopup popup = new ActionMenuPopup(view);
            PopupMenuItem yesItem = new PopupMenuItem();
            yesItem.setLabel(null);
            yesItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_yes));
            yesItem.setListener(new OkScoreOneClickListener(this, popup));
            PopupMenuItem noItem = new PopupMenuItem();
            noItem.setLabel(null);
            noItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_no));
            noItem.setListener(new ScoreZeroClickListener(this, popup));
            PopupMenuItem naItem = new PopupMenuItem();
            naItem.setLabel(null);
            naItem.setIcon(adapter.activity.getResources().getDrawable(R.drawable.ic_answer_na));
            naItem.setListener(new ScoreMinusOneSetListener(this, popup));
            PopupMenuItem blankItem = new PopupMenuItem();
            blankItem.setLabel("blank");
            blankItem.setIcon(null);
            blankItem.setListener(new ClearScoreClickListener(this, popup));
            popup.addItem(yesItem);
            popup.addItem(noItem);
            popup.addItem(naItem);
            popup.addItem(blankItem);
            // The popup items are yes, no, n/a and blank, in that order.
            popup.show();
        }
        else
        {
            // A non-empty groupName means the question is already answered; the branches below
            // move it to its next state.
            if (adapter.selectedQuestion.groupName.length() > 0)
            {
                adapter.selectedQuestion.isLocked = false;
                // Document question with an answer: if a document is attached a dialog offers it,
                // otherwise the answer is wiped when writable.
                if (adapter.selectedQuestion.index == 11)
                {
                    if (adapter.selectedQuestion.extra.length() > 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                        builder.setTitle("Document");
                        builder.setMessage("Document present what do you want to do?");
                        builder.setPositiveButton("View", new ViewDocumentClickListener(this));
                        // Remove is offered only when writable, so read-only users can view or
                        // cancel.
                        if (!GlobalDataStore.readOnly) {
                            builder.setNeutralButton("Remove", new RemoveDocumentClickListener(this));
                        }
                        builder.setNegativeButton("Cancel", new CancelDocumentClickListener(this));
                        builder.show();
                    }
                    else if (!GlobalDataStore.readOnly)
                    {
                        // All four answer fields are cleared together, as
                        // RemoveDocumentClickListener also does.
                        adapter.selectedQuestion.groupName = "";
                        adapter.selectedQuestion.header = "";
                        adapter.selectedQuestion.extra = "";
                        adapter.selectedQuestion.footer = "";
                        holder.answerIcon.setImageDrawable(null);
                        adapter.updateGroupStatus(adapter.selectedGroup);
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (adapter.selectedQuestion.groupName.equalsIgnoreCase("1"))
                {
                    // A "1" answer goes to the option menu when phrases500 has entries; otherwise
                    // it steps to "0".
                    ArrayList phrases500 = adapter.selectedQuestion.getPhrases500();
                    ArrayList phrases540 = adapter.selectedQuestion.getPhrases540();

                    if (phrases500.size() > 0)
                        adapter.buildOptionMenu(view,phrases500,phrases540);
                    else
                    {
                        // Stepping answers cycle on each tap: "1" becomes "0", "0" becomes "-1",
                        // and "-1" becomes "". The next tap on the blank question sets "1" again,
                        // unless the option menu opens instead.
                        adapter.selectedQuestion.groupName = "0";
                        if (GlobalDataStore.compactIcons) holder.answerIcon.setImageResource(R.drawable.ic_answer_no_compact);
                        else holder.answerIcon.setImageResource(R.drawable.ic_answer_no);
                        // Only offset 4 with atRiskAsRedFlag on asks whether the failure is At
                        // Risk; the "0" answer and icon are already set before the dialog shows.
                        if (adapter.selectedQuestion.offset == 4 && GlobalDataStore.atRiskAsRedFlag)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                            builder.setTitle("Failure");
                            builder.setMessage("Is this At Risk ? (If not, then it will be Red Flag)");
                            builder.setPositiveButton("Yes", new RiskYesActionListener(this));
                            builder.setNegativeButton("No", new RiskNoActionListener(this));
                            builder.show();
                        }
                    }
                }
                else if (adapter.selectedQuestion.groupName.equalsIgnoreCase("0"))
                {
                    // Other groupName values that are not "1", "0" or "-1" fall through unchanged
                    // except for the isLocked reset above.
                    adapter.selectedQuestion.groupName = "-1";
                    if (GlobalDataStore.compactIcons) holder.answerIcon.setImageResource(R.drawable.ic_answer_na_compact);
                    else holder.answerIcon.setImageResource(R.drawable.ic_answer_na);
                }
                else if (adapter.selectedQuestion.groupName.equalsIgnoreCase("-1"))
                {
                    // Clearing back to blank also empties header, but not extra or footer.
                    adapter.selectedQuestion.groupName = "";
                    adapter.selectedQuestion.header ="";
                    holder.answerIcon.setImageDrawable(null);
                }
            }
            else
            {
                // Unanswered questions: documents start a new document, and other questions get a
                // yes answer or an option menu.
                if (adapter.selectedQuestion.index == 11)
                {
                    // Starts a document answer as "1" and opens it. selectedSection is set first so
                    // the group is known afterwards.
                    if (!GlobalDataStore.readOnly) {
                        adapter.selectedQuestion.groupName = "1";
                        if (GlobalDataStore.compactIcons)
                            holder.answerIcon.setImageResource(R.drawable.ic_answer_document_compact);
                        else
                            holder.answerIcon.setImageResource(R.drawable.ic_answer_document);
                        GlobalDataStore.selectedSection = group;
                        adapter.openDocument(adapter.selectedQuestion);
                    }
                }
                else
                {
                    // Both phrase lists are fetched, but only phrases540 decides whether the menu
                    // opens here.
                    ArrayList phrases500 = adapter.selectedQuestion.getPhrases500();
                    ArrayList phrases540 = adapter.selectedQuestion.getPhrases540();
                    // The menu opens only when multipleYesPhrases is on and phrases540 is not
                    // empty; otherwise the answer becomes yes directly.
                    if (phrases540.size()>0 && GlobalDataStore.multipleYesPhrases)
                        adapter.buildOptionMenu(view,phrases500,phrases540);
                    else
                    {
                        adapter.selectedQuestion.groupName = "1";
                        adapter.selectedQuestion.header ="";
                        // spareGuid is copied into header only when multipleYesPhrases is off and
                        // spareGuid is not empty, so header stays "" otherwise.
                        if (!GlobalDataStore.multipleYesPhrases)
                            if (adapter.selectedQuestion.spareGuid.length()>0)
                                adapter.selectedQuestion.header = adapter.selectedQuestion.spareGuid;
                        if (GlobalDataStore.compactIcons) holder.answerIcon.setImageResource(R.drawable.ic_answer_yes_compact);
                        else holder.answerIcon.setImageResource(R.drawable.ic_answer_yes);
                    }
                }
            }
            // Both stepping branches end here so the group status and the list match the new
            // answer.
            adapter.updateGroupStatus(adapter.selectedGroup);
            adapter.notifyDataSetChanged();
        }
        // This runs for every click when writable, including the 51 popup before a
        // choice is made. It marks the group, the data store and the monitor dirty.
        if (GlobalDataStore.readOnly)
            return;
        // selQn is the same object as adapter.selectedQuestion; count is passed through
        // CommonUtils.normalizeType before the timestamp is set.
        AttendanceState selQn = adapter.selectedQuestion;
        adapter.selectedGroup.state = 1;
        selQn.count = CommonUtils.normalizeType(selQn.count);
        adapter.selectedQuestion.updatedOn = DateUtils.getNowIso();
        GlobalDataStore.monitorTab.childCount = 1;
        CyMonitor.dirty = true;
    }
}
