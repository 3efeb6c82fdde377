/*
 * Handles taps on a flavour cell whose question is type 4 or 51, as attached by
 * QuestionAdapter2.getChildView. A tap first records the cell's section, question, answer and
 * holder in the adapter's current fields, then acts only when the answer is checked and has
 * priority 2. Type 51 opens an ActionMenuPopup whose item listeners (ChildYesClickListener,
 * ChildNoClickListener, NotApplicableListener, ClearListener) later write through those adapter
 * fields. Every other type advances the stored value in place and redraws the list. In both cases
 * the section is then marked for saving and CyKitListFlavours.savePending is raised.
 */
package app.list2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util2.ActionMenuPopup;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.PopupMenuItem;

import com.zalvevel.common.CyActionDetails;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitListFlavours;

/**
 * Holds one cell's context captured at bind time; the popup item listeners reach the adapter and
 * the row's image view through these fields.
 */
class ChildClickListener implements View.OnClickListener {

    final QuestionAdapter2 adapter;
    final QuestionItem question;
    final QuestionSection group;
    final QuestionItem answer;
    final QuestionAdapter2.ChildHolder holder;

    /**
     * Arguments in order: the adapter, the question, its section, this flavour's answer to it, and
     * the cell's view holder.
     */
    ChildClickListener(QuestionAdapter2 a_,QuestionItem b_,QuestionSection c_,QuestionItem d_,QuestionAdapter2.ChildHolder f_) {
        adapter = a_;
        question = b_;
        group = c_;
        answer = d_;
        holder = f_;
    }

    public void onClick(final View v) {

        // While GlobalDataStore.activityReady is set, the tap is ignored unless the question is
        // type 11, and the adapter's current fields are left as they were.
        if (!(question.type == 11) && GlobalDataStore.activityReady) {
            return;
        }

        // These are set before the checked/priority test, so a tap that changes nothing still
        // makes this cell the adapter's current one, which the popup listeners read later.
        adapter.currentGroup = group;
        adapter.currentQuestion = question;
        adapter.currentAnswer = answer;
        adapter.currentHolder = holder;

        // Only checked answers with priority 2 are editable; while activityReady is off,
        // getChildView draws exactly these cells with a white background instead of grey or
        // transparent.
        if (adapter.currentAnswer.checked && answer.priority == 2) {

            switch (adapter.currentQuestion.type) {

                // Yes No
                case 51:

                    adapter.currentQuestion.changed = false;

                    // The popup is anchored to the tapped view; each item listener gets this
                    // listener and the popup so it can write the choice and then dismiss the
                    // popup.
                    ActionMenuPopup popup = new ActionMenuPopup(v);

                    PopupMenuItem yesclick = new PopupMenuItem();
                    yesclick.setLabel(null);
                    yesclick.setIcon(adapter.activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_tick_w));
                    yesclick.setListener(new ChildYesClickListener(this,popup));

                    PopupMenuItem noclick = new PopupMenuItem();
                    noclick.setLabel(null);
                    noclick.setIcon(adapter.activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_cross_w));
                    noclick.setListener(new ChildNoClickListener(this,popup));

                    PopupMenuItem naclick = new PopupMenuItem();
                    naclick.setLabel(null);
                    naclick.setIcon(adapter.activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_na_w));
                    naclick.setListener(new NotApplicableListener(this,popup));

                    PopupMenuItem clearClick = new PopupMenuItem();
                    clearClick.setLabel("blank");
                    clearClick.setIcon(null);
                    clearClick.setListener(new ClearListener(this,popup));

                    popup.addItem(yesclick);
                    popup.addItem(noclick);
                    popup.addItem(naclick);
                    popup.addItem(clearClick);

                    // show returns straight away, so the bookkeeping after the switch runs now,
                    // before any item is picked; the item listeners mark nothing dirty themselves.
                    popup.show();

                    break;

                default:

                    // Type 4 cycles on each tap: "1" to "0", "0" to "-1", "-1" to empty. When the
                    // answer's enabledFlag is set, "1" to "0" also opens CyActionDetails, and any
                    // other value is cleared straight away.
                    if (adapter.currentAnswer.answer.length() > 0) {

                        adapter.currentAnswer.changed = false;

                        if (adapter.currentAnswer.answer.equalsIgnoreCase("1")) {

                            adapter.currentQuestion.getPhrases();
                            adapter.currentQuestion.getAlternateOptions();

                            adapter.currentAnswer.answer = "0";
                            // darkIcons picks the dark drawable and otherwise the _w one, matching
                            // how getChildView draws the same value.
                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
                            }

                            // When enabledFlag is set, the step to "0" also records the selection
                            // and this row's image view in GlobalDataStore and starts
                            // CyActionDetails for result with request code 6. It passes an empty
                            // ActionGuid and, as the package location guid, either the package
                            // location or the current record guid, chosen by usePackageLocation.
                            if (adapter.currentAnswer.enabledFlag) {
                                GlobalDataStore.actionStarted = true;
                                GlobalDataStore.selectedQuestion = adapter.currentQuestion;
                                GlobalDataStore.selectedAnswer = adapter.currentAnswer;
                                GlobalDataStore.selectedQuestionGroup = adapter.currentGroup;
                                GlobalDataStore.actionImageView = holder.valueImage;

                                Bundle bundle = new Bundle();
                                bundle.putString("ActionGuid", "");
                                bundle.putString("PackageLocationGuid", (GlobalDataStore.usePackageLocation ? GlobalDataStore.packageLocationGuid : GlobalDataStore.currentRecordGuid));
                                bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                                bundle.putString("QuestionGuid", adapter.currentQuestion.questionGuid);
                                bundle.putString("Question", adapter.currentQuestion.questionPrompt);
                                bundle.putBoolean("ThisIsForRepairs", false);
                                bundle.putInt("Module", 21);
                                Intent nextIntent = new Intent(adapter.activity, CyActionDetails.class);
                                nextIntent.putExtras(bundle);
                                adapter.activity.startActivityForResult(nextIntent, 6);
                            }

                        } else if (adapter.currentAnswer.answer.equalsIgnoreCase("0") && !adapter.currentAnswer.enabledFlag) {
                            // Moving to "-1" also wipes the comment, so the note icon is gone on
                            // the next redraw.
                            adapter.currentAnswer.answer = "-1";
                            adapter.currentAnswer.comment = "";

                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na_w);
                            }

                        } else if (adapter.currentAnswer.answer.equalsIgnoreCase("-1") && !adapter.currentAnswer.enabledFlag) {
                            adapter.currentAnswer.answer = "";
                            adapter.currentAnswer.comment = "";

                            holder.valueImage.setImageDrawable(null);

                        } else if (adapter.currentAnswer.enabledFlag) {
                            adapter.currentAnswer.answer = "";
                            adapter.currentAnswer.comment = "";

                            holder.valueImage.setImageDrawable(null);
                        }

                    } else {

                        adapter.currentQuestion.getPhrases();

                        // An empty answer becomes "1" when the question has no alternate options
                        // or multipleYesPhrases is off; with options present and the setting on,
                        // the answer stays empty and only the bookkeeping below runs.
                        if (adapter.currentQuestion.getAlternateOptions().size() <= 0 || !GlobalDataStore.multipleYesPhrases) {
                            adapter.currentAnswer.answer = "1";
                            adapter.currentAnswer.comment = "";
                            // defaultValue becomes the comment only when multipleYesPhrases is
                            // off; with no alternate options, multipleYesPhrases on and
                            // defaultValue "OK", the comment still ends empty.
                            if (!GlobalDataStore.multipleYesPhrases) {
                                if (adapter.currentQuestion.defaultValue.length() > 0) {
                                    adapter.currentAnswer.comment = adapter.currentQuestion.defaultValue;
                                }
                            }

                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick_w);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();

                    break;
            }

            // Runs after both branches of the switch: dirtyFlag 1 on the section, normalised
            // answer flags, a fresh ISO timestamp on the question, and the shared savePending
            // flag.
            adapter.currentGroup.dirtyFlag = 1;
            adapter.currentAnswer.flags = CommonUtils.normalizeType(adapter.currentAnswer.flags);
            adapter.currentQuestion.timestamp = DateUtils.getNowIso();
            CyKitListFlavours.savePending = true;

        }
    }
}
