/*
 * Binds a list of Row records into activity rows and turns a tap on a row into a launch of the
 * questionnaire screen. Each row shows a formatted assigned date, a total value and a status
 * label. getView reuses recycled views through a holder kept in the view's tag and maps
 * ActivityStatusId to a label. It also sets a click handler that copies the row's SetGuid and
 * status id into GlobalDataStore and then starts CyKitQuestionnaireActivities for a result. The
 * launched screen therefore relies on those shared static fields being written first.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitQuestionnaireActivities;

import java.util.ArrayList;

public class ActivityListAdapter2 extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Raw list whose elements must all be Row; getItem and getView cast each element and throw
     * ClassCastException otherwise.
     */
    public ArrayList items;

    public static class ActivityViewHolder {
        public RelativeLayout container;
        public TextView dateText, statusText, totalText;

    }

    public ActivityListAdapter2(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    public Row getItem(int i) {
        return (Row)items.get(i);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Every row reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {

        final ActivityViewHolder holder;

        // Try to recycle first
        if (null == view) {
            // Inflated without a parent, so the list does not apply layout parameters to the row's
            // root.
            view = inflater.inflate(R.layout.list_row_activity, null, false);


            holder = new ActivityViewHolder();

            holder.container = view.findViewById(R.id.container);

            holder.dateText = (TextView) view.findViewById(R.id.date_text);
            holder.statusText = (TextView) view.findViewById(R.id.status_text);
            holder.totalText = (TextView) view.findViewById(R.id.totalvalue_text);

            view.setTag(holder);

        } else
            holder = (ActivityViewHolder) view.getTag();

        // Set info
        final Row row = (Row)items.get(i);

        holder.dateText.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
        holder.totalText.setText(row.getValue("TotalValue"));

        // Set status
        {
            // Closed is the label left when ActivityStatusId is null or matches no case below. For
            // status 4 it becomes Approved only when the shared GlobalDataStore.approvalStatusId
            // is also 4, which is a value independent of this row.
            holder.statusText.setText("Closed");
            if (row.getValue("ActivityStatusId") != null) {
                // A non-numeric id throws NumberFormatException out of getView.
                int statusId = Integer.parseInt(row.getValue("ActivityStatusId"));

                switch (statusId) {

                    case -1:
                        holder.dateText.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
                        holder.statusText.setText("Rejected");
                        break;
                    case 2:
                        holder.statusText.setText("In Progress");
                        break;
                    case 3:
                        holder.statusText.setText("Signed off");
                        break;
                    case 4:
                        holder.statusText.setText("Closed");

                        if (GlobalDataStore.approvalStatusId == 4) {
                            holder.statusText.setText("Approved");
                        }

                        break;
                    case 5:
                        holder.dateText.setText(DateUtils.formatTimeOrDate(row.getValue("AssignedDateTime")));
                        holder.statusText.setText("Submitted");
                }
            }
        }

        // A new listener is set on every bind, so a recycled view always acts on the row it now
        // shows.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A SetGuid equal to the fixed all-zero GUID, compared ignoring case,
                        // clears both shared GUID fields to empty; any other value is copied into
                        // both.
                        if (row.getValue("SetGuid").equalsIgnoreCase( "00000000-0000-0000-0000-000000000000" )) {
                            GlobalDataStore.setGuid = "";
                            GlobalDataStore.currentRecordGuid = "";
                        } else {
                            GlobalDataStore.setGuid = row.getValue("SetGuid");
                            GlobalDataStore.currentRecordGuid = row.getValue("SetGuid");
                        }

                        // When the row has no status id, activityStatusId keeps whatever an
                        // earlier tap stored.
                        if (row.getValue("ActivityStatusId")!=null) {
                            GlobalDataStore.activityStatusId = Integer.parseInt(row.getValue("ActivityStatusId"));
                        }

                        Intent resultIntent = new Intent(activity, CyKitQuestionnaireActivities.class);
                        // The result comes back to the hosting activity's onActivityResult under
                        // request code 1000.
                        activity.startActivityForResult(resultIntent, 1000);

                    }
                }
        );

        return view;
    }
}
