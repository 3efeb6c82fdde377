/*
 * Shows assigned items as table rows built in code. The first cell is the assigned date, followed
 * by one cell per entry in AppSettings.questionRows. Each cell's tag names the Row key it
 * displays, and binding fills every cell with row.getValue(tag). The column set is fixed when a
 * row view is first built, so recycled views keep the columns that questionRows had then. A tap
 * stores the row's ids and status in AppSettings and opens CyKitMonitor.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.AppSettings;
import com.zalvevel.kit.CyKitMonitor;
import com.zalvevel.kit.R;

import java.util.ArrayList;

public class AssignedItemAdapter extends BaseAdapter {
    public ArrayList<Row> items;

    public Activity activity;

    public AssignedItemAdapter(Activity activity, ArrayList<Row> items) {
        this.activity = activity;
        this.items = items;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        ArrayList<TextView> viewHolder;
        if (convertView == null) {
            // inflate the layout
            viewHolder = new ArrayList<TextView>();

            layout = new LinearLayout(activity);

            layout.setBackgroundResource(R.drawable.listrow_colz);

            TextView datetext = new TextView(activity);

            // The date cell is 200 by 55 pixels, since LayoutParams sizes are in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 55);

            datetext.setTextAppearance(activity, R.style.ReportListWhiteText);
            datetext.setLayoutParams(layoutParams);
            datetext.setGravity(Gravity.CENTER);
            datetext.setSingleLine(true);

            // The tag is the Row key to read, so binding needs no separate column mapping.
            datetext.setTag("AssignedDateTime");
            viewHolder.add(datetext);
            layout.addView(datetext);

            // questionRows is read only while building a new row view, not on each bind.
            for (Row columnRow : AppSettings.questionRows) {
                TextView newview = new TextView(activity);
                newview.setTextAppearance(activity, R.style.ReportListWhiteText);
                // QuestionTypeId "5" gets a 200-pixel column; every other type gets 400 pixels.
                if (columnRow.getValue("QuestionTypeId").equalsIgnoreCase("5"))
                    layoutParams = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT);
                else
                    layoutParams = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.MATCH_PARENT);

                layoutParams.setMargins(0, 0, 10, 0);

                newview.setLayoutParams(layoutParams);

                // Types "1" and "3" are left-aligned; all other types are right-aligned.
                if (columnRow.getValue("QuestionTypeId").equalsIgnoreCase("1") ||
                        columnRow.getValue("QuestionTypeId").equalsIgnoreCase("3"))
                    newview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                else
                    newview.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                newview.setSingleLine(true);

                // The cell is keyed by QuestionGuid, so the row must hold the answer under that
                // guid as its key.
                newview.setTag(columnRow.getValue("QuestionGuid"));
                layout.addView(newview);

                viewHolder.add(newview);
            }
            layout.setTag(viewHolder);
        } else {
            // recycle the already inflated view
            layout = (LinearLayout) convertView;
            // Unchecked cast; the tag is only ever set to the cell list built above.
            viewHolder = (ArrayList<TextView>) layout.getTag();
        }

        final Row row = items.get(position);

        // update the item view
        for (TextView textView : viewHolder) {
            // Each cell's text becomes the row value stored under the key in its tag.
            textView.setText(row.getValue((String) textView.getTag()));
        }

        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.selectedSetGuid = row.getValue("SetGuid");
                AppSettings.currentRecordGuid = row.getValue("SetGuid");

                AppSettings.activityReady = false;
                // parseInt throws NumberFormatException on a missing or non-numeric
                // ActivityStatusId or Rec_Status.
                AppSettings.activityStatusId = Integer.parseInt(row.getValue("ActivityStatusId"));
                AppSettings.selectedRecStatus = Integer.parseInt(row.getValue("Rec_Status"));

                // signed off forms (status 3 or 4)
                if (AppSettings.activityStatusId == 4 || AppSettings.activityStatusId == 3)
                    AppSettings.activityReady = true;

                AppSettings.selectedIndex = 0;
                CyKitMonitor.assignedDateTime = DateUtils.getNowIso();

                Intent intent;
                intent = new Intent(activity, CyKitMonitor.class);
                // The result returns with request code 1111.
                activity.startActivityForResult(intent, 1111);
            }
        });


        return layout;
    }
}
