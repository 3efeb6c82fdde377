/*
 * Binds each form activity Row to a recycled list item and turns a tap into a screen launch.
 * getView builds or reuses a view holder, then fills title, status and date from the row and the
 * static AppSettings fields largeLayout, formKind and approvalState. The click listener first
 * writes the row's SetGuid, status and Rec_Status into AppSettings static fields. It then starts
 * the target activity with request code 1111, so every write happens before the launch. The row
 * list is used by reference, so callers change it and then call notifyDataSetChanged.
 */
package app.list2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionItem;
import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.AppSettings;
import com.zalvevel.kit.CyKitEventForm;
import com.zalvevel.kit.CyKitListFlavours;
import com.zalvevel.kit.CyKitMonitor;
import com.zalvevel.kit.CyKitStaffReport;
import com.zalvevel.kit.CyKitTransportForm;
import com.zalvevel.kit.R;

import java.util.ArrayList;

/**
 * Lists form activities. Status text depends on ActivityStatusId, Rec_Status and the global
 * formKind and approvalState. A tap opens the screen chosen by formKind.
 */
public class ActivityListAdapter extends BaseAdapter {
    /**
     * Same list object the caller passed in; getCount, getItem and getView all read it directly.
     */
    public ArrayList<Row> items;
    public Activity activity;
    private ActionItem editItem;
    private ActionItem deleteItem;
    private LayoutInflater inflater;

    public ActivityListAdapter(Activity activity, ArrayList<Row> items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);

        editItem = new ActionItem();
        editItem.setTitle("Edit");
        editItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_edit));

        deleteItem = new ActionItem();
        deleteItem.setTitle("Delete");
        deleteItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_delete));
    }

    @Override
    public Row getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActivityViewHolder viewHolder;

        // largeLayout is read only when a new view is inflated; a recycled view keeps the layout
        // it was first built with.
        if (convertView == null) {
            // inflate the layout
            if (AppSettings.largeLayout)
                convertView = inflater.inflate(R.layout.list_activity_tab, null, false);
            else
                convertView = inflater.inflate(R.layout.list_activity, null, false);

            // The holder is kept in the view's tag so findViewById runs once per inflated view,
            // not on every bind.
            viewHolder = new ActivityViewHolder();
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.list_layout);

            viewHolder.titleView = convertView.findViewById(R.id.namefield);
            viewHolder.statusView = convertView.findViewById(R.id.descfield);
            viewHolder.dateView = convertView.findViewById(R.id.datefield);

            convertView.setTag(viewHolder);
        } else {
            // recycle the already inflated view
            viewHolder = (ActivityViewHolder) convertView.getTag();
        }

        // update the item view
        final Row row = items.get(position);
        // Integer.parseInt throws NumberFormatException if ActivityStatusId is null or not a
        // number, so each row needs a numeric value here and in Rec_Status.
        final int statusId = Integer.parseInt(row.getValue("ActivityStatusId"));
        // The title is reset from Heading on every bind, so the " - From: " suffix added for
        // transport rows never piles up on a recycled view.
        viewHolder.titleView.setText(row.getValue("Heading"));
        // The background is reset because a recycled view may carry one from another row.
        viewHolder.layout.setBackgroundResource(android.R.color.transparent);
        int recStatus = Integer.parseInt(row.getValue("Rec_Status"));
        // Status and date are blanked first so a status id with no case (for example 0 or 1) shows
        // empty text instead of leftovers from a recycled row.
        viewHolder.statusView.setText("");
        viewHolder.dateView.setText("");

        // Example: status 2 with formKind 115 shows "Open" and the assigned date; status 5 shows
        // "Submitted".
        switch (statusId) {
            case -1:
                // rejected
                viewHolder.dateView.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
                viewHolder.statusView.setText("Rejected");
                break;

            case 2:
                // in progress
                viewHolder.statusView.setText("In Progress");

                viewHolder.dateView.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));

                if (AppSettings.formKind == 115)
                    viewHolder.statusView.setText("Open");
                break;

            case 3:
                // signed off
                viewHolder.statusView.setText("Signed off");
                viewHolder.dateView.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));

                // Overrides apply in order. With a negative Rec_Status, approvalState sets the
                // text first, then formKind 120 replaces it. formKind 115 then wins over both:
                // Rec_Status -1 under 115 shows "Ordered".
                if (recStatus < 0) {
                    switch (AppSettings.approvalState) {
                        case 1:
                            // action required
                            viewHolder.statusView.setText("Action required");
                            break;
                        case 2:
                            viewHolder.statusView.setText("Send email");
                            break;
                    }

                    if (AppSettings.formKind == 120) // transport
                    {
                        viewHolder.statusView.setText("Action required");

                        // The suffix is added only when StaffGuid is non-empty; Heading "Order A"
                        // with StaffGuid "abc" becomes "Order A - From: abc".
                        if (AppSettings.formKind == 120 && row.getValue("StaffGuid") != null && row.getValue("StaffGuid").length() > 0) {
                            viewHolder.titleView.setText(row.getValue("Heading") + " - From: " + row.getValue("StaffGuid"));
                        }
                    }
                }

                if (AppSettings.formKind == 115) {
                    viewHolder.statusView.setText("Ordered");
                }

                break;

            case 4:
                // signed off
                viewHolder.statusView.setText("Signed off");

                // If the date can't be formatted here, the date view is left empty.
                try {

                    viewHolder.dateView.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
                } catch (final Exception ex) {

                }

                // Later checks win. "Closed" is replaced by "Supplied" under formKind 115, or by
                // "Approved" when approvalState is 4 and formKind isn't 115.
                if (recStatus < 0) {
                    viewHolder.statusView.setText("Closed");
                }

                if (AppSettings.formKind == 115)
                    viewHolder.statusView.setText("Supplied");

                // Example: Rec_Status -2, formKind 110, approvalState 4 first sets "Closed", then
                // "Approved" replaces it.
                if (AppSettings.approvalState == 4 && AppSettings.formKind != 115)
                    viewHolder.statusView.setText("Approved");

                break;

            case 5:
                // submitted
                viewHolder.dateView.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
                viewHolder.statusView.setText("Submitted");
                break;
        }

        // Runs after the switch, so formKind 100 clears the date whatever the status.
        if (AppSettings.formKind == 100)
            viewHolder.dateView.setText("");


        // A new listener is set on every bind, replacing the one a recycled view held; it captures
        // this row and its parsed statusId.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // selectedSetGuid and currentRecordGuid both receive the row's SetGuid.
                AppSettings.selectedSetGuid = row.getValue("SetGuid");
                AppSettings.currentRecordGuid = row.getValue("SetGuid");

                // activityReady starts false and becomes true only for statuses 4, 3, 5 and -1.
                AppSettings.activityReady = false;
                AppSettings.activityStatusId = statusId;
                // Rec_Status is parsed again at tap time from the same row.
                AppSettings.selectedRecStatus = Integer.parseInt(row.getValue("Rec_Status"));

                // signed off, submitted and rejected forms
                if (AppSettings.activityStatusId == 4 ||
                        AppSettings.activityStatusId == 3 ||
                        AppSettings.activityStatusId == 5 ||
                        AppSettings.activityStatusId == -1)
                    AppSettings.activityReady = true;

                AppSettings.selectedIndex = 0;

                // The current time is stored on CyKitMonitor whichever screen is opened next.
                CyKitMonitor.assignedDateTime = DateUtils.getNowIso();

                Intent intent;
                switch (AppSettings.formKind) {
                    case 100:
                        AppSettings.alternateUserGuid = row.getValue("StaffGuid");
                        AppSettings.reportTitle = row.getValue("Heading");
                        AppSettings.reportDate = row.getValue("AssignedDateTime");

                        intent = new Intent(activity, CyKitStaffReport.class);
                        break;

                    case 105:
                        intent = new Intent(activity, CyKitListFlavours.class);
                        break;

                    case 115:
                        AppSettings.lastModifiedDate = row.getValue("Heading");
                        // Under formKind 115 a status-3 form is not ready, so there only 4, 5 and
                        // -1 count as ready.
                        if (AppSettings.activityStatusId == 3)
                            AppSettings.activityReady = false;

                        intent = new Intent(activity, CyKitEventForm.class);
                        break;

                    case 120:
                        intent = new Intent(activity, CyKitTransportForm.class);
                        break;

                    default:
                        intent = new Intent(activity, CyKitMonitor.class);
                        break;
                }

                // The result comes back to this activity's onActivityResult with request code
                // 1111.
                activity.startActivityForResult(intent, 1111);
            }
        });


        return convertView;
    }

    /**
     * Holds the views looked up once per inflated item so binds can skip findViewById.
     */
    public static class ActivityViewHolder {
        public RelativeLayout layout;

        public TextView titleView;
        public TextView statusView;
        public TextView dateView;
    }
}
