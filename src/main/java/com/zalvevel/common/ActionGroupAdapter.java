/*
 * Feeds an ExpandableListView from a list of ActionGroup objects, each holding an actions list.
 * Group rows show the group title, and child rows show one action's title, creator, date, notes
 * and image flag. Row views are recycled through holder objects kept in each view's tag. Binding a
 * child attaches an ActionOptionsClickListener, which opens a popup built from the shared
 * editAction and deleteAction items. That listener and the edit and delete listeners behind it use
 * this adapter's popup, groups, activity and isRepair fields.
 */
package com.zalvevel.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.util2.Action;
import app.util2.ActionGroup;
import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;
import app.util2.Logger;

public class ActionGroupAdapter extends BaseExpandableListAdapter {

    /**
     * A single shared instance, so removeCallbacks in ActionOptionsClickListener can cancel the
     * previous pending auto-hide before it posts a new one.
     */
    HidePopupRunnable hidePopupRunnable = new HidePopupRunnable();
    public String filter = "";
    public String title = "";
    public String prefix = "Action ";
    /**
     * Raw list whose elements are cast to ActionGroup; the delete listener removes actions and
     * empty groups from it directly.
     */
    public ArrayList groups;
    Boolean isRepair = false;
    CyActionList activity;
    // inflates the group and child row layouts
    private LayoutInflater inflater;
    /**
     * Replaced on every row click and null until the first one, which is why HidePopupRunnable
     * checks it.
     */
    ActionPopup popup;
    /**
     * Built once with their icons and reused by every popup; each row click sets fresh click
     * listeners on them.
     */
    ActionItem editAction;
    ActionItem deleteAction;
    //constructor


    public ActionGroupAdapter(CyActionList activity, ArrayList groups, String filter, String title, Boolean isRepair) {
        Logger.log("ActionGroupArrayAdapter ActionGroupArrayAdapter ");

        this.filter = filter;
        this.title = title;
        this.activity = activity;
        this.groups = groups;
        inflater = LayoutInflater.from(activity);
        this.isRepair = isRepair;

        if (isRepair) {
            prefix = "Repair ";
        } else {
            prefix = "Action ";
        }

        editAction = new ActionItem();
        editAction.setTitle("Edit");
        editAction.setIcon(activity.getResources().getDrawable(R.drawable.baseline_edit_blue_18));

        deleteAction = new ActionItem();
        deleteAction.setTitle("Delete");
        deleteAction.setIcon(activity.getResources().getDrawable(R.drawable.baseline_delete_forever_red_18));

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ActionGroup group = (ActionGroup) groups.get(groupPosition);
        return group.actions.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ActionGroup actionGroup = (ActionGroup) groups.get(groupPosition);
        return actionGroup.actions.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, in line with hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false leaves row clicks to the OnClickListener that getChildView sets on each
        // child view.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        GroupViewHolder groupViewHolder;

        if (view == null) {
            // The card setting is read only when a new view is inflated, so recycled views keep
            // the layout chosen earlier.
            if (GlobalDataStore.useCardLayout) {
                view = inflater.inflate(R.layout.custom_listview_parent_card, null, false);
            } else {
                view = inflater.inflate(R.layout.custom_listview_parent, null, false);
            }

            groupViewHolder = new GroupViewHolder();
            groupViewHolder.groupTitle = (TextView) view.findViewById(R.id.ua);

            view.setTag(groupViewHolder);
        } else {
            // view already defined, retrieve view holder
            groupViewHolder = (GroupViewHolder) view.getTag();
        }

        ActionGroup thegroup = (ActionGroup) groups.get(groupPosition);
        groupViewHolder.groupTitle.setText(thegroup.title);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        ChildViewHolder childViewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.custom_listview_child, parent, false);

            childViewHolder = new ChildViewHolder();

            childViewHolder.title = (TextView) view.findViewById(R.id.uat);
            childViewHolder.subtitle = (TextView) view.findViewById(R.id.uas);
            childViewHolder.dateText = (TextView) view.findViewById(R.id.uaDate);
            childViewHolder.detailText = (TextView) view.findViewById(R.id.uaDetail);
            childViewHolder.statusIcon = view.findViewById(R.id.item_status_icon);

            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        Action action;
        // The row is filled only when childPosition falls inside the group's actions; otherwise
        // the recycled view is returned as it was, with its earlier text and listener.
        if (((ActionGroup) groups.get(groupPosition)).actions.size() > 0 && ((ActionGroup) groups.get(groupPosition)).actions.size() > childPosition) {
            // Hidden first and shown again only for actions with an image, so a recycled row does
            // not keep the icon of another action.
            childViewHolder.statusIcon.setVisibility(View.GONE);
            action = ((ActionGroup) groups.get(groupPosition)).actions.get(childPosition);

            String actionTitle = action.actionFor;
            String locationTitle = action.site;
            String disciplineGuid = action.type;
            if (disciplineGuid == null) disciplineGuid = "";
            String detail = action.notes;
            if (action.imagePresent) childViewHolder.statusIcon.setVisibility(View.VISIBLE);

            String dateNotified = "";
            try {
                // The output is the day without padding, the short month name and a four-digit
                // year; a ParseException leaves the date empty and is only printed.
                SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM yyyy");
                Date formattedDate = DateUtils.parseDate(action.createdDate);
                String formattedDateString = outputFormat.format(formattedDate);
                dateNotified = formattedDateString;
            } catch (ParseException e2) {
                e2.printStackTrace();
            }

            String notifiedBy = "";
            // notifiedBy is either empty or " by " plus the creator's name, and it is appended to
            // whichever line is shown.
            if (action.createdByName != null && action.createdByName.length() > 0)
                notifiedBy = " by " + action.createdByName;

            childViewHolder.subtitle.setText(locationTitle + (notifiedBy.length() > 0 ? notifiedBy : ""));

            // With a filter only the title line is visible; without one only the subtitle is
            // visible, and it then holds the type and the creator.
            if (filter.length() > 0) {
                childViewHolder.subtitle.setVisibility(View.GONE);
                childViewHolder.title.setVisibility(View.VISIBLE);
            } else {
                childViewHolder.subtitle.setVisibility(View.VISIBLE);
                childViewHolder.title.setVisibility(View.GONE);
                childViewHolder.subtitle.setText(disciplineGuid + (notifiedBy.length() > 0 ? notifiedBy : ""));
            }

            // Example: with a filter set, showGroupNameInFilter true, actionFor Leak, type Roof
            // and no creator, the title is "Leak (Roof) "; with showGroupNameInFilter false it is
            // just "Leak".
            if (filter.length() > 0 && GlobalDataStore.showGroupNameInFilter && disciplineGuid.length() > 0) {
                childViewHolder.title.setText(actionTitle + " (" + disciplineGuid + ") " + (notifiedBy.length() > 0 ? notifiedBy : ""));
            } else {
                childViewHolder.title.setText(actionTitle + (notifiedBy.length() > 0 ? notifiedBy : ""));
            }
            childViewHolder.dateText.setText(dateNotified);

            childViewHolder.detailText.setText(detail);

            // A new listener per bind captures this action and its group position, which the
            // delete step later uses to find the group.
            view.setOnClickListener(new ActionOptionsClickListener(this, action, groupPosition));
        }//if the size of the array is greater than the index
        return view;
    }

    /**
     * Posted by ActionOptionsClickListener to run five seconds after a popup opens; it dismisses
     * whatever popup the adapter holds at that moment.
     */
    class HidePopupRunnable implements Runnable {

        @Override
        public void run() {
            if (popup != null) popup.dismiss();
        }
    }

    /**
     * Views are found once when a child row is inflated and kept in the row's tag, so recycling
     * skips findViewById.
     */
    public static class ChildViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView dateText;
        public TextView detailText;
        public ImageView statusIcon;
    }

    public static class GroupViewHolder {
        public TextView groupTitle;
    }

}//class
