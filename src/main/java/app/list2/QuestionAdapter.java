package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitDetailedQuestion;

import java.util.ArrayList;

import app.util2.ActionMenuPopup;
import app.util2.PopupMenuItem;

/**
 * The questions of a questionnaire tab (CyKitMonitor) or of the details tab (DetailsFragment): one group
 * per QuestionSection, one row per QuestionItem. The standard row (GlobalDataStore.standardQuestionRow)
 * answers through ItemClickListener and the group header through OptionClickListener; the expanded row
 * through RowClickListener and ChoiceClickListener. Each listener family keeps its selection in its own
 * fields here (selected... / current...). Answers stay in the items; the screen saves the sections
 * marked dirty.
 */
public class QuestionAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    public Activity context;
    public AlertDialog.Builder dialogBuilder;
    public QuestionItem selectedItem;
    public QuestionSection selectedSection;
    public ItemViewHolder selectedHolder;
    public QuestionItem currentQuestion;
    public QuestionSection currentSection;
    public RowHolder currentHolder;
    private final ArrayList groups;
    private final boolean editable;

    /** A standard row: the answer icon and the answer's word. */
    public static class ItemViewHolder {
        public ImageView iconView;
        public TextView answerView;
    }

    /** An expanded row: the answer icon and the answer's value. */
    public static class RowHolder {
        public ImageView image;
        public TextView valueText;
    }

    public QuestionAdapter(Activity activity, ArrayList groups, boolean editable) {
        this.activity = activity;
        this.context = activity;
        this.groups = groups == null ? new ArrayList() : groups;
        this.editable = editable;
        this.dialogBuilder = new AlertDialog.Builder(activity);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList items = ((QuestionSection) groups.get(groupPosition)).items;
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((QuestionSection) groups.get(groupPosition)).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        QuestionSection section = (QuestionSection) groups.get(groupPosition);
        TextView title = new TextView(activity);
        title.setPadding(60, 16, 16, 16);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(section.title);
        if (editable) {
            title.setOnLongClickListener(v -> {
                if (GlobalDataStore.standardQuestionRow) new OptionClickListener(this, section).onClick(v);
                else new ChoiceClickListener(this, section).onClick(v);
                return true;
            });
        }
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        QuestionSection section = (QuestionSection) groups.get(groupPosition);
        QuestionItem item = (QuestionItem) section.items.get(childPosition);
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(16, 12, 16, 12);
        TextView question = new TextView(activity);
        question.setText(item.questionText);
        question.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView icon = new ImageView(activity);
        TextView answer = new TextView(activity);
        answer.setText(answerText(item));
        row.addView(question);
        row.addView(icon);
        row.addView(answer);
        if (editable) {
            if (GlobalDataStore.standardQuestionRow) {
                ItemViewHolder holder = new ItemViewHolder();
                holder.iconView = icon;
                holder.answerView = answer;
                row.setOnClickListener(new ItemClickListener(this, item, section, holder));
            } else {
                RowHolder holder = new RowHolder();
                holder.image = icon;
                holder.valueText = answer;
                row.setOnClickListener(new RowClickListener(this, item, section, holder));
            }
        }
        return row;
    }

    /** The word a yes/no answer shows; other answers show as they are. */
    private static String answerText(QuestionItem item) {
        if (item.answer == null) return "";
        if (item.answer.equals("1")) return "Yes";
        if (item.answer.equals("0")) return "No";
        if (item.answer.equals("-1")) return "n/a";
        return item.answer;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshRows() {
        notifyDataSetChanged();
    }

    /** Marks the section changed so that the screen saves it. */
    public void saveSection(QuestionSection section) {
        section.dirtyFlag = 1;
        notifyDataSetChanged();
    }

    public void refreshSection(QuestionSection section) {
        saveSection(section);
    }

    /** Gives every question of the given type in the section the same answer (the group header's choice). */
    public void setAnswer(QuestionSection section, int type, String value) {
        for (Object entry : section.items) {
            QuestionItem item = (QuestionItem) entry;
            if (item.type == type || (type == 3 && item.type == 50)) {
                item.answer = value;
                item.changed = true;
            }
        }
        saveSection(section);
    }

    public void saveAnswer(QuestionSection section, int type, String value) {
        setAnswer(section, type, value);
    }

    public void openItemDetails(QuestionItem item) {
        openDetails(item, selectedSection);
    }

    public void editQuestion(QuestionItem item) {
        openDetails(item, currentSection);
    }

    /** Opens the one-question screen on the item, with its section and place for prev/next. */
    private void openDetails(QuestionItem item, QuestionSection section) {
        GlobalDataStore.selectedQuestion = item;
        GlobalDataStore.currentSection = section;
        GlobalDataStore.sectionList = groups;
        GlobalDataStore.sectionIndex = Math.max(0, groups.indexOf(section));
        GlobalDataStore.currentItemIndex = section == null ? 0 : Math.max(0, section.items.indexOf(item));
        activity.startActivityForResult(new Intent(activity, CyKitDetailedQuestion.class), 6);
    }

    public void showPhrasesMenu(View anchor, ArrayList<String> phrases, ArrayList<String> alternateOptions) {
        showPhrases(anchor, selectedItem, selectedSection, phrases, alternateOptions);
    }

    public void showChoices(View anchor, ArrayList<String> phrases, ArrayList<String> alternateOptions) {
        showPhrases(anchor, currentQuestion, currentSection, phrases, alternateOptions);
    }

    /**
     * The phrases menu of a question: an unanswered one offers the "yes" options and answers "1", a
     * "yes" being changed offers the "no" phrases and answers "0"; the phrase chosen becomes the comment.
     */
    private void showPhrases(View anchor, final QuestionItem item, final QuestionSection section,
            ArrayList<String> phrases, ArrayList<String> alternateOptions) {
        final boolean yes = item.answer == null || item.answer.length() == 0;
        final ActionMenuPopup popup = new ActionMenuPopup(anchor);
        for (final String phrase : yes ? alternateOptions : phrases) {
            PopupMenuItem entry = new PopupMenuItem();
            entry.setLabel(phrase);
            entry.setListener(v -> {
                item.answer = yes ? "1" : "0";
                item.comment = phrase;
                item.changed = true;
                saveSection(section);
                popup.dismiss();
            });
            popup.addItem(entry);
        }
        popup.show();
    }
}
