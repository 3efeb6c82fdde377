/*
 * Binds a list of QuestionSection groups to an expandable list: group rows show section titles and
 * child rows show question text, styled by responseType. When GlobalDataStore.allowFormActions is
 * set, tapping a question opens an ActionPopup holding one Actions item. That item saves through
 * the host activity, records the question in GlobalDataStore and starts CyActionList for a result.
 * The current popup is kept in activePopup and dismissed by one shared HideRunnable five seconds
 * after each tap. The Activity passed in must also implement CyKitListFlavours, or the cast in the
 * Actions handler throws when it is clicked.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitListFlavours;

import app.util2.ActionItem;
import app.util2.ActionPopup;

import java.util.ArrayList;

/**
 * Display section titles and question prompts.
 */
public class ExpandableActionAdapter extends BaseExpandableListAdapter {
    /**
     * Holds the popup from the latest tap; HideRunnable and the Actions handler dismiss whichever
     * popup it points to when they run.
     */
    private ActionPopup activePopup;
    private Activity activity;

    private ActionItem actionsItem;
    private ActionItem photosItem;
    private ActionItem notesItem;

    /**
     * Raw list: each element must be a QuestionSection whose items are QuestionItems, or the casts
     * in the getters throw.
     */
    public ArrayList groups;
    /**
     * Holds the group last bound by getGroupView, which need not be one the user chose.
     */
    public QuestionSection selectedGroup = null;

    /**
     * A single instance, so a pending hide can be removed before a new one is posted.
     */
    private HideRunnable hideRunnable = new HideRunnable();
    class HideRunnable implements Runnable
    {
        public void run()
        {
            if (activePopup != null)
            {
                activePopup.dismiss();
            }
        }
    }


    private LayoutInflater inflater;

    public ExpandableActionAdapter(Activity context, ArrayList groups) {
        activity = context;
        this.groups = groups;

        actionsItem = new ActionItem();
        actionsItem.setTitle("Actions");
        actionsItem.setIcon(context.getResources().getDrawable(R.drawable.ic_text));

        photosItem = new ActionItem();
        photosItem.setTitle("Photo");
        photosItem.setIcon(context.getResources().getDrawable(R.drawable.ic_photo));

        notesItem = new ActionItem();
        notesItem.setTitle("Note");
        notesItem.setIcon(context.getResources().getDrawable(R.drawable.ic_action_write));

        inflater = LayoutInflater.from(context);
    }

    public Object getChild(int groupPos, int childPos) {
        return ((QuestionSection) groups.get(groupPos)).items.get(childPos);
    }

    /**
     * Ids are always 0, and hasStableIds returns false to match.
     */
    public long getChildId(int groupPos, int childPos) {
        return 0;
    }

    public static class ChildViewHolder {
        public RelativeLayout container;
        public RelativeLayout background;
        public TextView title;
        public View divider;
        public TextView subtitle;
    }

    public View getChildView(int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;

        // Views and lookups are created only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_list2, null, false);

            holder = new ChildViewHolder();

            holder.container = (RelativeLayout)convertView.findViewById(R.id.list_item_question);
            // background and container are the same layout, so the case branches below set that
            // view's background twice.
            holder.background = holder.container;
            holder.title = ((TextView) convertView.findViewById(R.id.list_item_question_title));
            holder.divider = convertView.findViewById(R.id.list_item_question_divider);
            holder.subtitle = ((TextView) convertView.findViewById(R.id.list_item_question_subtitle));

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final QuestionItem question = (QuestionItem) ((QuestionSection) groups.get(groupPos)).items.get(childPos);
        String string = question.questionText;
        holder.title.setText(string);

        // Styling is reset on every bind because a recycled row keeps the look of the question it
        // showed before; without this, a plain question could keep an earlier accent.
        holder.divider.setVisibility(View.GONE);
        holder.subtitle.setVisibility(View.GONE);
        holder.container.setBackgroundResource(android.R.color.transparent);
        holder.title.setBackgroundResource(android.R.color.transparent);

        // Types 1, 3 and 4 apply accent backgrounds. Type 2 shows the subtitle only when answer is
        // empty, so answer must not be null there. Any other type keeps the reset defaults.
        switch(question.responseType) {
            case 1:
                holder.title.setBackgroundResource(R.drawable.color_accent_v3_holo_gradient);
                holder.background.setBackgroundResource(R.drawable.color_accent_v3_holo_gradient);
                break;
            case 2:
                if (question.answer.length() == 0) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                holder.title.setBackgroundResource(R.drawable.color_accent_v1_holo);
                holder.background.setBackgroundResource(R.drawable.color_accent_v1_holo);
                break;
            case 4:
                holder.title.setBackgroundResource(R.drawable.color_accent_v2_holo);
                holder.background.setBackgroundResource(R.drawable.color_accent_v2_holo);
                break;
        }

        if (GlobalDataStore.allowFormActions) {
            final View anchor = convertView;
            // The listener is set again on every bind so it captures this row's question and not
            // the one the recycled view showed earlier.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v("ZalvevelSQM", "Question clicked");

                    // Each tap creates a new popup and repoints activePopup without dismissing the
                    // earlier one.
                    activePopup = new ActionPopup(anchor);

                    // actionsItem is shared by all rows, so its listener is replaced on each tap
                    // and acts on the question tapped last.
                    actionsItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ((CyKitListFlavours) activity).saveInBackground("");

                            // This must come before the Bundle is filled, because QuestionGuid is
                            // read back from selectedQuestionGuid.
                            GlobalDataStore.selectedQuestionGuid = question.questionGuid;
                            GlobalDataStore.selectedQuestion = question;

                            Bundle bundle = new Bundle();
                            bundle.putString("QuestionGuid", GlobalDataStore.selectedQuestionGuid);
                            bundle.putString("LocationGuid", "");
                            bundle.putString("Question", question.questionText);
                            bundle.putBoolean("ThisIsForRepairs", false);

                            Intent i = new Intent(activity, CyActionList.class);
                            i.putExtras(bundle);
                            // Request code 6 tags this launch in the activity's result callback.
                            activity.startActivityForResult(i, 6);

                            activePopup.dismiss();
                        }
                    });

                    activePopup.addAction(actionsItem);
                    activePopup.setGravity(4);
                    activePopup.show();

                    // hide the popup again after five seconds
                    v.removeCallbacks(hideRunnable);
                    // Removing the pending HideRunnable from this view before posting it again
                    // keeps repeated taps from stacking hide calls.
                    v.postDelayed(hideRunnable, 5000);
                }
            });
        }

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return ((QuestionSection) groups.get(groupPosition)).items.size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    public static class GroupViewHolder {
        public TextView label;
        public ImageView icon;
    }

    /**
     * The layout is chosen only when a row is inflated, so recycled rows keep the layout they were
     * created with. Both layouts must contain the text and indicator ids.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder holder;

        if (convertView == null) {
            if (GlobalDataStore.useAlternateLayout) {
                convertView = inflater.inflate(R.layout.simple_expandable_list_item_activity1, null);
            } else {
                convertView = inflater.inflate(R.layout.simple_expandable_list_item_list2, null);
            }

            holder = new GroupViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.expandable_list_item_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.expandable_list_item_indicator);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        QuestionSection group = (QuestionSection) groups.get(groupPosition);
        // Every group bind overwrites selectedGroup and writes the position into that section, so
        // it ends up holding the last group drawn.
        selectedGroup = group;
        selectedGroup.position = groupPosition;

        String title = group.title;
        holder.label.setText(title);
        holder.icon.setImageDrawable(null);

        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Children are never selectable; taps are handled by the container listener set in
     * getChildView.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
