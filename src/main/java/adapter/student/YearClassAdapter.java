/*
 * Feeds an expandable list of school years, each a YearGroup whose children are ClassStats, one
 * per class. Group and child rows reuse convertView through view holders and show counts in the
 * title. In cash-collection mode they change the title format and show cash and cheque totals,
 * plus a tick when every meal is marked. Tapping a row stores the selection in GlobalDataStore
 * static fields, sends a message through CyMRegStdYear.sendBtMessage when device status is 1, and
 * opens one of two student-list activities. Drawing and clicks depend on shared static state:
 * cashCollectionMode, transactionsMode, restricted, yearClassView and the CyMRegStdYear status
 * fields.
 */
package adapter.student;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegCshStudentList;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentListFA;

import java.util.ArrayList;

public class YearClassAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    /**
     * Each element is a YearGroup; its classes list holds ClassStats objects, indexed by child
     * position.
     */
    public ArrayList years;
    public Activity activity;
    /**
     * Hold only the view most recently returned, overwritten on each call; they carry no state for
     * any particular row.
     */
    public View groupView;
    public View childView;

    public YearClassAdapter(Activity activity, ArrayList years) {
        Logger.log("YearClassArrayAdapter YearClassArrayAdapter ");
        this.activity = activity;
        this.years = years;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Caches a child row's subviews; it is stored as the view's tag when the row is inflated, so
     * recycled rows skip findViewById.
     */
    public static class ChildViewHolder {
            public TextView title;
            public RelativeLayout row;
            public LinearLayout cashRowContainer;
            public RelativeLayout cashRow;
            public TextView cashAmount;
            public RelativeLayout chequeRow;
            public TextView chequeAmount;
            public ImageView tickIcon;
            public TextView cashCountText;
            public TextView chequeCountText;
    }

    public Object getChild(int groupPosition, int childPosition) {
        YearGroup year = (YearGroup) years.get(groupPosition);
        // Positions must be valid; an out-of-range index throws IndexOutOfBoundsException from the
        // list.
        return (ClassStats) year.classes.get(childPosition);
    }

    public int getChildrenCount(int groupPosition) {
        YearGroup year = (YearGroup) years.get(groupPosition);
        return year.classes.size();
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder holder;
        childView = view;

        // Text sizes are scaled only when a row is inflated, so a later change to
        // GlobalDataStore.textScale affects only rows inflated after it.
        if (childView == null) {
            childView = inflater.inflate(R.layout.year_class_list_item, null, false);
            holder = new ChildViewHolder();
            holder.title = (TextView) childView.findViewById(R.id.classText);
            holder.title.setTextSize(GlobalDataStore.textScale * 22f);
            holder.row = (RelativeLayout) childView.findViewById(R.id.classRow);
            holder.cashRowContainer = (LinearLayout) childView.findViewById(R.id.row4);
            holder.cashRow = (RelativeLayout) childView.findViewById(R.id.row2);
            holder.cashAmount = (TextView) childView.findViewById(R.id.cashAmount);
            holder.chequeRow = (RelativeLayout) childView.findViewById(R.id.row3);
            holder.chequeAmount = (TextView) childView.findViewById(R.id.chequeAmount);
            holder.tickIcon = (ImageView) childView.findViewById(R.id.tick);
            holder.cashCountText = (TextView) childView.findViewById(R.id.cashCountText);
            holder.cashCountText.setTextSize(GlobalDataStore.textScale * 17f);
            holder.chequeCountText = (TextView) childView.findViewById(R.id.chequeCountText);
            holder.chequeCountText.setTextSize(GlobalDataStore.textScale * 17f);
            childView.setTag(holder);
        } else {
            holder = (ChildViewHolder) childView.getTag();
        }

        ClassStats stats;

        try {
            // On a bad position the exception is caught and the row is returned still showing
            // whatever it held before, rather than crashing the list.
            stats = (ClassStats) ((YearGroup) years.get(groupPosition)).classes.get(childPosition);
        } catch (Exception e) {
            e.printStackTrace();
            return childView;
        }

        // Default title is name (studentCount/totalCount), e.g. class "B" with 12 of 28 gives "B
        // (12/28)".
        holder.title.setText(stats.className + " (" + stats.studentCount + "/" + stats.totalCount + ")");
        // Hiding both first resets a recycled row, so it cannot keep a cash block or tick from the
        // class it showed before.
        holder.cashRowContainer.setVisibility(View.GONE);
        holder.tickIcon.setVisibility(View.GONE);

        if (GlobalDataStore.cashCollectionMode) {
            // In cash mode the title drops studentCount: the same class shows "B (28)".
            holder.title.setText(stats.className + " (" + stats.totalCount + ")");

            // The block appears only when either total is positive, and inside it any zero total
            // hides its own row. E.g. cash 12.5 and cheque 0 shows "£12.50" with the cheque row
            // hidden.
            if (stats.cashTotal > 0 || stats.chequeTotal > 0) {
                holder.cashRowContainer.setVisibility(View.VISIBLE);
                // "%1.2f" rounds to two decimals, e.g. 3.456 gives "3.46"; String.format uses the
                // default locale, so the decimal separator can differ.
                holder.cashAmount.setText("£" + String.format("%1.2f", stats.cashTotal));
                holder.chequeAmount.setText("£" + String.format("%1.2f", stats.chequeTotal));
                holder.cashCountText.setText("Cash (" + String.valueOf(stats.cashCount) + ")");
                holder.chequeCountText.setText("Cheques (" + String.valueOf(stats.chequeCount) + ")");

                if (stats.cashTotal == 0) {
                    holder.cashRow.setVisibility(View.GONE);
                } else {
                    holder.cashRow.setVisibility(View.VISIBLE);
                }
                if (stats.chequeTotal == 0) {
                    holder.chequeRow.setVisibility(View.GONE);

                } else {
                    holder.chequeRow.setVisibility(View.VISIBLE);
                }
            }

            // Needs at least one mark and as many marks as meals: 5 of 5 shows the tick, while 0
            // of 0 does not.
            if (stats.markedCount > 0 && stats.markedCount == stats.mealCount) {
                holder.tickIcon.setVisibility(View.VISIBLE);
            }
        }

        // A new listener is attached on every bind to capture the current positions; the year and
        // class are read again from years when the tap happens.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while connected with device status 2
                if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
                    return;
                }
                // In restricted mode, taps work only while transactionsMode is on.
                if (GlobalDataStore.restricted && !GlobalDataStore.transactionsMode) {
                    return;
                }
                YearGroup year = (YearGroup) years.get(groupPosition);
                ClassStats stats = (ClassStats) year.classes.get(childPosition);

                // The selection goes into GlobalDataStore statics rather than Intent extras, and
                // is written before the activity starts.
                GlobalDataStore.selectedGuId = year.guId;
                // E.g. year "Year 3" and class "B" give the title "Year 3 Class B".
                GlobalDataStore.selectedTitle = year.name + " Class " + stats.className;
                GlobalDataStore.classFilter = stats.className;

                Intent intent;
                // Cash mode opens the cash student list; otherwise the general student list opens,
                // both with request code 0.
                if (GlobalDataStore.cashCollectionMode) {
                    intent = new Intent(activity, CyMRegCshStudentList.class);
                } else {
                    intent = new Intent(activity, CyMRegStudentListFA.class);
                }

                // Device status 1 forwards the selection to the connected device
                if (CyMRegStdYear.btDeviceStatus == 1) {
                    // Positions are zero-based: the first class of the third year sends "1:2,0".
                    CyMRegStdYear.sendBtMessage("1:" + groupPosition + "," + childPosition);
                }

                activity.startActivityForResult(intent, 0);
            }
        });

        return childView;
    }

    /**
     * Every child and group id is 0, so ids cannot tell rows apart; hasStableIds reports false.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Same shape as the child holder, but the group path does not scale the two count texts.
     */
    public static class GroupViewHolder {
        public TextView title;
        public RelativeLayout row;
        public LinearLayout cashRowContainer;
        public RelativeLayout cashRow;
        public TextView cashAmount;
        public RelativeLayout chequeRow;
        public TextView chequeAmount;
        public ImageView tickIcon;
        public TextView cashCountText;
        public TextView chequeCountText;
    }

    public Object getGroup(int groupPosition) {
        return years.get(groupPosition);
    }

    public int getGroupCount() {
        return years.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder holder;
        groupView = view;

        if (groupView == null) {
            groupView = inflater.inflate(R.layout.mreg_year_main_list_item, null);
            holder = new GroupViewHolder();
            holder.title = (TextView) groupView.findViewById(R.id.yearText);
            holder.title.setTextSize(GlobalDataStore.textScale * 22f);
            holder.row = (RelativeLayout) groupView.findViewById(R.id.row);
            holder.cashRowContainer = (LinearLayout) groupView.findViewById(R.id.row4);
            holder.cashRow = (RelativeLayout) groupView.findViewById(R.id.row2);
            holder.cashAmount = (TextView) groupView.findViewById(R.id.cashAmount);
            holder.chequeRow = (RelativeLayout) groupView.findViewById(R.id.row3);
            holder.chequeAmount = (TextView) groupView.findViewById(R.id.chequeAmount);
            holder.tickIcon = (ImageView) groupView.findViewById(R.id.tick);
            holder.cashCountText = (TextView) groupView.findViewById(R.id.cashCountText);
            holder.chequeCountText = (TextView) groupView.findViewById(R.id.chequeCountText);
            groupView.setTag(holder);
        } else {
            // view and groupView are the same object here, so the tag comes from the recycled row.
            holder = (GroupViewHolder) view.getTag();
        }

        // getDimension returns pixels as a float; the value is truncated and used as the row
        // height, while the insets below set only the left margin.
        int marginDp = (int) activity.getResources().getDimension(R.dimen.year_list_margin);
        RelativeLayout.LayoutParams marginLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marginDp);

        // yearClassView 0 uses one left inset; every other value uses the alternative inset.
        if (GlobalDataStore.yearClassView == 0) {
            marginLayout.setMargins((int) activity.getResources().getDimension(R.dimen.year_list_inset), 0, 0, 0);
        } else {
            marginLayout.setMargins((int) activity.getResources().getDimension(R.dimen.year_list_inset_alt), 0, 0, 0);
        }

        holder.row.setLayoutParams(marginLayout);

        YearGroup year;

        try {
            // As with child rows, a bad position returns the recycled row unchanged instead of
            // throwing.
            year = (YearGroup) years.get(groupPosition);
        } catch (Exception e) {
            e.printStackTrace();
            return groupView;
        }

        // E.g. "Year 3" with 40 of 90 students gives "Year 3 (40/90)".
        holder.title.setText(year.name + " (" + year.studentCount + "/" + year.totalCount + ")");
        holder.cashRowContainer.setVisibility(View.GONE);
        holder.tickIcon.setVisibility(View.GONE);

        if (GlobalDataStore.cashCollectionMode) {
            holder.title.setText(year.name + " (" + year.totalCount + ")");

            // Unlike class rows, year rows hide the totals and the tick whenever transactionsMode
            // is on, even in cash mode.
            if (!GlobalDataStore.transactionsMode) {
                if (year.cashTotal > 0 || year.chequeTotal > 0) {
                    holder.cashRowContainer.setVisibility(View.VISIBLE);
                    holder.cashAmount.setText("£" + String.format("%1.2f", year.cashTotal));
                    holder.chequeAmount.setText("£" + String.format("%1.2f", year.chequeTotal));
                    holder.cashCountText.setText("Cash (" + String.valueOf(year.cashCount) + ")");
                    holder.chequeCountText.setText("Cheques (" + String.valueOf(year.chequeCount) + ")");

                    if (year.cashTotal == 0) {
                        holder.cashRow.setVisibility(View.GONE);
                    } else {
                        holder.cashRow.setVisibility(View.VISIBLE);
                    }
                    if (year.chequeTotal == 0) {
                        holder.chequeRow.setVisibility(View.GONE);
                    } else {
                        holder.chequeRow.setVisibility(View.VISIBLE);
                    }
                }

                // Same rule as for classes: at least one mark, and marks equal to meals.
                if (year.markedCount > 0 && year.markedCount == year.mealCount) {
                    holder.tickIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while connected with device status 2
                if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
                    return;
                }
                if (GlobalDataStore.restricted && !GlobalDataStore.transactionsMode) {
                    return;
                }
                YearGroup year = (YearGroup) years.get(groupPosition);

                // yearClassView decides how the group is chosen: 0 selects by guId and clears the
                // class filter, 3 selects by yearId, and any other value uses the group name as a
                // class filter. Branches other than 0 leave selectedGuId as an earlier tap set it.
                if (GlobalDataStore.yearClassView == 0) {
                    GlobalDataStore.selectedGuId = year.guId;
                    GlobalDataStore.selectedTitle = year.name;
                    GlobalDataStore.classFilter = "";
                } else if (GlobalDataStore.yearClassView == 3) {
                    GlobalDataStore.selectedYearId = year.yearId;
                    GlobalDataStore.selectedTitle = year.name;
                } else {
                    GlobalDataStore.classFilter = year.name;
                    GlobalDataStore.selectedTitle = year.name;
                }

                Intent intent;
                if (GlobalDataStore.cashCollectionMode) {
                    intent = new Intent(activity, CyMRegCshStudentList.class);
                } else {
                    intent = new Intent(activity, CyMRegStudentListFA.class);
                }

                // Device status 1 forwards the selection to the connected device
                if (CyMRegStdYear.btDeviceStatus == 1) {
                    // Group taps send "11:" with the group position and a fixed 0, e.g. "11:2,0"
                    // for the third year.
                    CyMRegStdYear.sendBtMessage("11:" + groupPosition + "," + 0);
                }

                activity.startActivityForResult(intent, 0);
            }
        });

        return groupView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report not selectable; their taps reach the click listener attached to each
        // row's view.
        return false;
    }
}
