/*
 * Binds package rows, shown by their Description, for CyPackageList, with a tablet or phone layout
 * chosen by GlobalDataStore.tabletLayout. The row whose PackageGuid matches
 * GlobalDataStore.packageGuid gets a success background. A task on GlobalDataStore.syncTimer later
 * clears that background, handing the work to the UI thread through clearHighlightTask.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyPackageList;
import com.zalvevel.sqm.R;

import java.util.ArrayList;
import java.util.TimerTask;

import app.util2.Logger;
import app.util2.Row;

/**
 * Lists packages and briefly highlights the row whose PackageGuid matches packageGuid.
 */
public class PackageArrayAdapter extends BaseAdapter {
    private CyPackageList activity;
    public ArrayList items;
    /**
     * Holds only the most recently highlighted row view, and each matching bind overwrites it.
     */
    private RelativeLayout highlightedView = null;
    private LayoutInflater inflater;
    /**
     * Resets whatever view highlightedView holds when it runs, not the view that was highlighted
     * when the task was scheduled.
     */
    private Runnable clearHighlightTask = new Runnable() {
        public void run() {
            if (PackageArrayAdapter.this.highlightedView != null) {
                PackageArrayAdapter.this.highlightedView.setBackgroundResource(android.R.color.transparent);
            }
        }
    };

    public static class PackageViewHolder {
        public TextView nameView;
    }

    public PackageArrayAdapter(CyPackageList cyPackageList, ArrayList items) {
        Logger.log("PackageArrayAdapter PackageArrayAdapter");
        this.activity = cyPackageList;
        this.items = items;
        this.inflater = LayoutInflater.from(cyPackageList);
    }

    /**
     * syncTimer is a java.util.Timer, which runs tasks on its own thread, so view changes are
     * posted to the UI thread here.
     */
    private void clearHighlight() {
        this.activity.runOnUiThread(this.clearHighlightTask);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public final Row getItem(int position) {
        return (Row) this.items.get(position);
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    public final int getCount() {
        return this.items.size();
    }

    /**
     * Recycles rows through the view holder stored in the view's tag. A new row's layout is picked
     * by tabletLayout at inflation, and recycled rows keep their layout.
     */
    public View getView(int position, View convertView, ViewGroup arg2) {
        PackageViewHolder holder;
        View view;
        if (convertView == null) {
            if (GlobalDataStore.tabletLayout) {
                convertView = this.inflater.inflate(R.layout.list_item_package_tab, null, false);
            } else {
                convertView = this.inflater.inflate(R.layout.list_item_package, null, false);
            }
            holder = new PackageViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.package_Description);
            view = convertView;
            convertView.setTag(holder);
        } else {
            view = convertView;
            holder = (PackageViewHolder) convertView.getTag();
        }
        Row row = (Row) this.items.get(position);
        holder.nameView.setText(row.getValue("Description"));
        ((RelativeLayout) convertView.findViewById(R.id.package_historical)).setBackgroundResource(android.R.color.transparent);
        String lastRevision = GlobalDataStore.packageGuid;
        // Compared ignoring case; a null packageGuid means no row is highlighted.
        if (lastRevision != null && lastRevision.equalsIgnoreCase(row.getValue("PackageGuid"))) {
            this.highlightedView = (RelativeLayout) convertView.findViewById(R.id.package_historical);
            this.highlightedView.setBackgroundResource(R.drawable.success_selector);
            // Each bind of the matching row schedules another clear, for example on every scroll
            // back into view. Any of these tasks clears the current highlightedView, so the
            // highlight can end 5 s after the first bind rather than the last.
            GlobalDataStore.syncTimer.schedule(new TimerTask() {
                public void run() {
                    PackageArrayAdapter.this.clearHighlight();
                }
            }, 5000);
        }
        return view;
    }

    public boolean isEnabled(int position) {
        return position >= 0 && position <= this.items.size();
    }
}
