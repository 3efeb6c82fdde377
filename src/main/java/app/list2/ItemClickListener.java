/*
 * Handles a tap on a question row. It copies the row's item, section and holder into the adapter's
 * selection, which the menu and dialog listeners read later. For type 51 it shows a four-entry
 * action menu; otherwise it moves the answer on in place: blank to yes or a phrase menu, yes to no
 * with an optional CyActionDetails screen, no to n/a, n/a to blank. Type 11 items use
 * openItemDetails or a pending-data dialog instead. Every tap that passes the first check ends by
 * marking the section and the open questionnaire dirty and stamping the item.
 */
package app.list2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util2.ActionMenuPopup;
import app.util2.CommonUtils;
import app.util2.PopupMenuItem;
import app.util2.DateUtils;

import com.zalvevel.common.AppSettings;
import com.zalvevel.common.CyActionDetails;
import com.zalvevel.kit.CyKitMonitor;

import java.util.ArrayList;

class ItemClickListener implements View.OnClickListener {
    /**
     * Shared adapter whose selection fields this listener overwrites on each tap.
     */
    final QuestionAdapter adapter;
    /**
     * Item, holder and section of the tapped row, copied into the adapter's selection on each
     * click.
     */
    final QuestionItem item;
    final QuestionAdapter.ItemViewHolder holder;
    final QuestionSection section;

    ItemClickListener(QuestionAdapter questionAdapter, QuestionItem questionItem, QuestionSection questionSection, QuestionAdapter.ItemViewHolder itemViewHolder) {
        this.adapter = questionAdapter;
        this.item = questionItem;
        this.section = questionSection;
        this.holder = itemViewHolder;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View arg0) {
        // While AppSettings.activityReady is set, only type 11 items react; any other tap returns
        // before anything changes or is marked dirty.
        if (AppSettings.activityReady && this.item.type != 11) {
            return;
        }
        // The selection must be set before a menu or dialog appears, because their listeners read
        // adapter.selectedItem and selectedHolder's peers rather than this item.
        this.adapter.selectedSection = this.section;
        this.adapter.selectedItem = this.item;
        this.adapter.selectedHolder = this.holder;
        // The menu offers yes, no (through AnswerDialogClickListener), n/a and blank; the chosen
        // entry writes the answer later, not this method.
        if (this.adapter.selectedItem.type == 51) {
            this.adapter.selectedItem.changed = false;
            ActionMenuPopup actionMenuPopup = new ActionMenuPopup(arg0);
            PopupMenuItem action1 = new PopupMenuItem();
            action1.setLabel(null);
            action1.setIcon(this.adapter.activity.getResources().getDrawable(R.drawable.ic_answer_yes));
            action1.setListener(new YesClickListener(this, actionMenuPopup));
            PopupMenuItem action2 = new PopupMenuItem();
            action2.setLabel(null);
            action2.setIcon(this.adapter.activity.getResources().getDrawable(R.drawable.ic_answer_no));
            action2.setListener(new AnswerDialogClickListener(this, actionMenuPopup));
            PopupMenuItem action3 = new PopupMenuItem();
            action3.setLabel(null);
            action3.setIcon(this.adapter.activity.getResources().getDrawable(R.drawable.ic_answer_na));
            action3.setListener(new NoClickListener(this, actionMenuPopup));
            PopupMenuItem action4 = new PopupMenuItem();
            action4.setLabel("blank");
            action4.setIcon(null);
            action4.setListener(new ClearClickListener(this, actionMenuPopup));
            actionMenuPopup.addItem(action1);
            actionMenuPopup.addItem(action2);
            actionMenuPopup.addItem(action3);
            actionMenuPopup.addItem(action4);
            actionMenuPopup.show();
        } else {
            // An answered item moves to its next state; the chain below runs "1" to "0" to "-1" to
            // "".
            if (this.adapter.selectedItem.answer.length() > 0) {
                this.adapter.selectedItem.changed = false;
                if (this.adapter.selectedItem.type == 11) {
                    // With pending data, a dialog offers apply, clear and cancel; the clear button
                    // appears only when activityReady is off.
                    if (this.adapter.selectedItem.pendingValue.length() > 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this.adapter.activity);
                        alert.setTitle(R.string.pending_data_title);
                        alert.setMessage(R.string.pending_data_message);
                        alert.setPositiveButton(R.string.apply_button, new ApplyDataListener(this));
                        if (!AppSettings.activityReady) {
                            alert.setNeutralButton(R.string.clear_button, new ClearDataListener(this));
                        }
                        alert.setNegativeButton(R.string.Cancel, new CancelListener(this));
                        alert.show();
                    } else {
                        // Without pending data, a tap on an answered type 11 item empties it and
                        // saves the section at once.
                        this.adapter.selectedItem.answer = "";
                        this.adapter.selectedItem.comment = "";
                        this.adapter.selectedItem.pendingValue = "";
                        this.adapter.selectedItem.pendingComment = "";
                        this.holder.iconView.setImageDrawable(null);
                        this.adapter.saveSection(this.adapter.selectedSection);
                        this.adapter.notifyDataSetChanged();
                    }
                } else if (this.adapter.selectedItem.answer.equalsIgnoreCase("1")) {
                    // Yes to no: with phrases, the phrase menu decides what happens next; without
                    // them "0" is written directly.
                    ArrayList<String> phrases = this.adapter.selectedItem.getPhrases();
                    ArrayList<String> alternateOptions = this.adapter.selectedItem.getAlternateOptions();
                    if (phrases.size() > 0) {
                        this.adapter.showPhrasesMenu(arg0, phrases, alternateOptions);
                    } else {
                        this.adapter.selectedItem.answer = "0";
                        if (AppSettings.altIconSet) {
                            this.holder.iconView.setImageResource(R.drawable.ic_answer_no_compact);
                        } else {
                            this.holder.iconView.setImageResource(R.drawable.ic_answer_no);
                        }
                    }
                    // The label becomes "No" in both cases, even while the phrase menu is still
                    // open.
                    this.holder.answerView.setText("No");
                    // With enabledFlag set, the item, section and label view are stored in
                    // AppSettings before CyActionDetails is started with request code 6.
                    if (this.adapter.selectedItem.enabledFlag) {
                        AppSettings.dbLoaded = true;
                        AppSettings.selectedQuestion = this.adapter.selectedItem;
                        AppSettings.currentSection = this.adapter.selectedSection;
                        AppSettings.actionStatusView = this.holder.answerView;
                        Bundle bundle = new Bundle();
                        bundle.putString("ActionGuid", "");
                        // Uses currentRecordGuid when usePackageLocation is off.
                        bundle.putString("PackageLocationGuid", AppSettings.usePackageLocation ? AppSettings.packageLocationGuid : AppSettings.currentRecordGuid);
                        bundle.putString("LocationGuid", AppSettings.currentLocationGuid);
                        bundle.putString("QuestionGuid", this.adapter.selectedItem.questionGuid);
                        bundle.putString("Question", this.adapter.selectedItem.questionPrompt);
                        bundle.putBoolean("ThisIsForRepairs", false);
                        bundle.putInt("Module", 21);
                        Intent detailsIntent = new Intent(this.adapter.activity, CyActionDetails.class);
                        detailsIntent.putExtras(bundle);
                        this.adapter.activity.startActivityForResult(detailsIntent, 6);
                    }
                } else if (this.adapter.selectedItem.answer.equalsIgnoreCase("0")) {
                    // No to n/a: the answer becomes "-1" and the comment is cleared.
                    this.adapter.selectedItem.answer = "-1";
                    this.adapter.selectedItem.comment = "";
                    if (AppSettings.altIconSet) {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_na_compact);
                    } else {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_na);
                    }
                    this.holder.answerView.setText("n/a");
                } else if (this.adapter.selectedItem.answer.equalsIgnoreCase("-1")) {
                    // n/a to blank: the answer, comment, icon and label are all cleared.
                    this.adapter.selectedItem.answer = "";
                    this.adapter.selectedItem.comment = "";
                    this.holder.iconView.setImageDrawable(null);
                    this.holder.answerView.setText("");
                }
            } else if (this.adapter.selectedItem.type == 11) {
                // Type 11 passes the first check even while activityReady is set, but only with it
                // off does the tap set "1" and open the details. With it on, nothing changes here,
                // yet the dirty marking below still runs.
                if (!AppSettings.activityReady) {
                    this.adapter.selectedItem.answer = "1";
                    if (AppSettings.altIconSet) {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_yes_compact);
                    } else {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_yes);
                    }
                    AppSettings.currentSection = this.section;
                    this.adapter.openItemDetails(this.adapter.selectedItem);
                }
            } else {
                ArrayList<String> phrases = this.adapter.selectedItem.getPhrases();
                ArrayList<String> alternateOptions = this.adapter.selectedItem.getAlternateOptions();
                // Blank to yes: answered directly when the item has no alternate options or
                // multipleYesPhrases is off; otherwise the phrase menu picks. Example: with two
                // alternate options and multipleYesPhrases off, the answer is "1" and the comment
                // takes defaultValue when that is not empty.
                if (alternateOptions.size() <= 0 || !AppSettings.multipleYesPhrases) {
                    this.adapter.selectedItem.answer = "1";
                    this.adapter.selectedItem.comment = "";
                    if (!AppSettings.multipleYesPhrases && this.adapter.selectedItem.defaultValue.length() > 0) {
                        this.adapter.selectedItem.comment = this.adapter.selectedItem.defaultValue;
                    }
                    if (AppSettings.altIconSet) {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_yes_compact);
                    } else {
                        this.holder.iconView.setImageResource(R.drawable.ic_answer_yes);
                    }
                    this.holder.answerView.setText("Yes");
                } else {
                    this.adapter.showPhrasesMenu(arg0, phrases, alternateOptions);
                }
            }
            // Runs in every non-51 branch, including those that only opened a dialog or menu, so
            // any change made above is saved and redrawn.
            this.adapter.saveSection(this.adapter.selectedSection);
            this.adapter.notifyDataSetChanged();
        }
        // Also runs for type 51 before anything is picked from the menu, so opening the menu alone
        // marks the section and questionnaire dirty and updates the timestamp.
        this.adapter.selectedSection.dirtyFlag = 1;
        this.adapter.selectedItem.flags = CommonUtils.normalizeType(this.adapter.selectedItem.flags);
        this.adapter.selectedItem.timestamp = DateUtils.getNowIso();
        AppSettings.openQuestionnaire.dirtyFlag = 1;
        CyKitMonitor.anyChanges = Boolean.valueOf(true);
    }
}
