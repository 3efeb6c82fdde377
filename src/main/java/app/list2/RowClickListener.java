/*
 * Handles a tap on a question row, stepping its answer and icon or opening the matching popup,
 * dialog or screen. The tap is ignored unless activityReady is false or the row is type 11. It
 * first records the row's section, question and holder on the adapter, because every popup and
 * dialog listener it creates reads them from there. Type 51 rows get a four-item popup, while
 * other rows move their answer one step in place. After any handled tap, the section, the open
 * questionnaire and CyKitMonitor are all marked as changed.
 */
package app.list2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util2.ActionMenuPopup;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.PopupMenuItem;

import com.zalvevel.common.CyActionDetails;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitMonitor;

import java.util.ArrayList;

class RowClickListener implements View.OnClickListener {
    final QuestionAdapter adapter;
    final QuestionItem question;
    final QuestionSection section;
    final QuestionAdapter.RowHolder holder;

    RowClickListener(QuestionAdapter adapter, QuestionItem question, QuestionSection section, QuestionAdapter.RowHolder holder) {
        this.adapter = adapter;
        this.question = question;
        this.section = section;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (!GlobalDataStore.activityReady || question.type == 11) {
            adapter.currentSection = section;
            adapter.currentQuestion = question;
            adapter.currentHolder = holder;
            // The four popup items set "1", "0" (possibly through a confirm dialog), "-1" or
            // empty; the answer changes only once an item is picked.
            if (question.type == 51) {
                question.changed = false;
                ActionMenuPopup popup = new ActionMenuPopup(v);
                PopupMenuItem yes = new PopupMenuItem();
                yes.setLabel(null);
                yes.setIcon(this.adapter.context.getResources().getDrawable(R.drawable.redflaganiconv));
                yes.setListener(new YesRowListener(this, popup));
                PopupMenuItem option = new PopupMenuItem();
                option.setLabel(null);
                option.setIcon(this.adapter.context.getResources().getDrawable(R.drawable.nored));
                option.setListener(new RowOptionClickListener(this, popup));
                PopupMenuItem minus = new PopupMenuItem();
                minus.setLabel(null);
                minus.setIcon(this.adapter.context.getResources().getDrawable(R.drawable.translucentredminusv));
                minus.setListener(new MinusClickListener(this, popup));
                PopupMenuItem none = new PopupMenuItem();
                none.setLabel("blank");
                none.setIcon(null);
                none.setListener(new RowClearClickListener(this, popup));
                popup.addItem(yes);
                popup.addItem(option);
                popup.addItem(minus);
                popup.addItem(none);
                popup.show();
            } else {
                // For a filled answer on a row that is not type 11, "1" steps to "0" (or opens the
                // phrase picker when phrases exist), "0" steps to "-1" and "-1" steps to empty.
                // Any other value, such as "2", is left unchanged.
                if ((question.answer).length() > 0) {
                    adapter.currentQuestion.changed = false;
                    if (adapter.currentQuestion.type == 11) {
                        // Clear is offered only while activityReady is false, because type 11 rows
                        // also pass the entry check when it is true.
                        if ((adapter.currentQuestion.pendingValue).length() > 0) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.context);
                            dialog.setTitle(R.string.reset_values_title);
                            dialog.setMessage(R.string.reset_values_message);
                            dialog.setPositiveButton(R.string.reset_values_label, new ResetDialogListener(this));
                            if (!GlobalDataStore.activityReady) {
                                dialog.setNeutralButton(R.string.clear_label, new ClearValuesListener(this));
                            }
                            dialog.setNegativeButton(R.string.cancel_label, new NoopListener(this));
                            dialog.show();
                        } else {
                            // With no pending value, the type 11 row is cleared at once: answer,
                            // comment and both pending fields.
                            QuestionItem current = adapter.currentQuestion;
                            current.answer ="";
                            current.comment ="";
                            current.pendingValue = "";
                            current.pendingComment = "";
                            holder.image.setImageDrawable(null);
                            adapter.refreshSection(adapter.currentSection);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (adapter.currentQuestion.answer.equalsIgnoreCase("1")) {
                            ArrayList choices= adapter.currentQuestion.getPhrases();
                            ArrayList options= adapter.currentQuestion.getAlternateOptions();
                            // With phrases, the picker decides the final answer; without them, the
                            // answer becomes "0" here.
                            if (choices.size() > 0) {
                                adapter.showChoices(v, choices, options);
                            } else {
                                adapter.currentQuestion.answer = "0";
                                if (GlobalDataStore.useAltIcons) {
                                    holder.image.setImageResource(R.drawable.translucentgrayandroidpawv);
                                } else {
                                    holder.image.setImageResource(R.drawable.nored);
                                }
                            }
                            // The label reads No on both branches, even when the picker has opened
                            // and no answer has been set yet.
                            holder.valueText.setText("No");
                            // With enabledFlag set, the question, section and value view are
                            // placed in GlobalDataStore before CyActionDetails starts with request
                            // code 6. PackageLocationGuid takes the package location only when
                            // usePackageLocation is set, and the current record guid otherwise.
                            if((adapter.currentQuestion).enabledFlag) {
                                GlobalDataStore.dbLoaded=true;
                                GlobalDataStore.selectedQuestion = adapter.currentQuestion;
                                GlobalDataStore.activeSection = adapter.currentSection;
                                GlobalDataStore.lastValueView = holder.valueText;
                                Bundle args = new Bundle();
                                args.putString("ActionGuid", "");
                                args.putString("PackageLocationGuid", GlobalDataStore.usePackageLocation ? GlobalDataStore.packageLocationGuid : GlobalDataStore.currentRecordGuid);
                                args.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                                args.putString("QuestionGuid", adapter.currentQuestion.questionGuid);
                                args.putString("Question", adapter.currentQuestion.questionPrompt);
                                args.putBoolean("ThisIsForRepairs", false);
                                args.putInt("Module", 21);
                                Intent intent = new Intent(adapter.context, CyActionDetails.class);
                                intent.putExtras(args);
                                adapter.context.startActivityForResult(intent, 6);
                            }
                        } else if (adapter.currentQuestion.answer.equalsIgnoreCase("0")) {
                            QuestionItem current = adapter.currentQuestion;
                            current.answer = "-1";
                            current.comment = "";
                            if (GlobalDataStore.useAltIcons) {
                                holder.image.setImageResource(R.drawable.redminuswithpeak20);
                            } else {
                                holder.image.setImageResource(R.drawable.translucentredminusv);
                            }
                            holder.valueText.setText("n/a");
                        } else if (adapter.currentQuestion.answer.equalsIgnoreCase("-1")) {
                            QuestionItem current = adapter.currentQuestion;
                            current.answer = "";
                            current.comment = "";
                            holder.image.setImageDrawable(null);
                            holder.valueText.setText("");
                        }
                    }
                } else {
                    QuestionItem current = adapter.currentQuestion;
                    // An empty type 11 row starts editing only while activityReady is false; when
                    // it is true, the tap changes nothing here, but the row is still marked
                    // changed below.
                    if (current.type == 11) {
                        if (!GlobalDataStore.activityReady) {
                            current = adapter.currentQuestion;
                            current.answer ="1";
                            if (GlobalDataStore.useAltIcons) {
                                holder.image.setImageResource(R.drawable.checkdarkgreen);
                            } else {
                                holder.image.setImageResource(R.drawable.redflaganiconv);
                            }
                            GlobalDataStore.activeSection = section;
                            adapter.editQuestion(adapter.currentQuestion);
                        }
                    } else {
                        ArrayList choices= adapter.currentQuestion.getPhrases();
                        ArrayList options= adapter.currentQuestion.getAlternateOptions();
                        // The picker is used only when alternate options exist and
                        // multipleYesPhrases is set; phrases alone don't open it.
                        if (options.size() > 0 && GlobalDataStore.multipleYesPhrases) {
                            adapter.showChoices(v, choices, options);
                        } else {
                            current = adapter.currentQuestion;
                            current.answer ="1";
                            current.comment = "";
                            // defaultValue fills the comment only when multipleYesPhrases is off;
                            // for example, defaultValue "OK" gives answer "1" with comment "OK".
                            if ((!GlobalDataStore.multipleYesPhrases) && ((adapter.currentQuestion.defaultValue).length() > 0)) {
                                adapter.currentQuestion.comment = adapter.currentQuestion.defaultValue;
                            }
                            if (GlobalDataStore.useAltIcons) {
                                holder.image.setImageResource(R.drawable.checkdarkgreen);
                            } else {
                                holder.image.setImageResource(R.drawable.redflaganiconv);
                            }
                            holder.valueText.setText("Yes");
                        }
                    }
                }
                // The redraw runs on every path except type 51, including paths that only opened a
                // dialog or picker.
                adapter.refreshSection(adapter.currentSection);
                adapter.notifyDataSetChanged();
            }
            // This also runs for type 51, so the row counts as changed as soon as the popup opens,
            // before any item is picked. The timestamp is reset to now on every handled tap.
            QuestionAdapter current = adapter;
            current.currentSection.dirtyFlag = 1;
            current.currentQuestion.flags = CommonUtils.normalizeType(current.currentQuestion.flags);
            current.currentQuestion.timestamp = DateUtils.getNowIso();
            GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
            CyKitMonitor.anyChanges = true;
        }
    }
}
