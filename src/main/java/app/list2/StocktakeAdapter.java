/*
 * Drives an expandable stocktake list in which each group holds entries to count, and keeps the
 * money total and the counted-line title in step with user edits. Rows are bound in getChildView.
 * There, a tap on the quantity toggles a full count, a tap on the value opens the count dialog,
 * and a tap on the info area opens the item screen. Each count change writes into the shared
 * stockItems map and the removedItems string, then calls refreshGroup, which recomputes the
 * group's state and the money total and redraws. The filter swaps the visible groups for matches
 * drawn from the full list.
 */
package app.list2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.CommonUtils;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitStockItemInfo;
import com.zalvevel.kit.CyKitStockTake;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class StocktakeAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * groups is what the list shows and may be a filtered subset; allGroups keeps every group and
     * is what each filter pass searches.
     */
    public ArrayList groups = null;
    public ArrayList allGroups = null;
    LayoutInflater inflater;
    public Activity activity;
    /**
     * Shared count dialog; CountDialogListener creates it, and both picker listeners cancel it.
     */
    Dialog dialog;
    public String title;
    public ExpandableListView listView;
    private StockFilter filter;
    /**
     * Money total across the visible groups, last set by refreshGroup.
     */
    public double total = 0;

    public StocktakeAdapter(Activity activity, ArrayList groups, String title, ExpandableListView listView) {
        this.title = title;
        this.listView = listView;
        this.activity = activity;
        // Both lists are new, so clearing groups during filtering leaves allGroups and the
        // caller's list intact.
        this.groups = new ArrayList();
        this.groups.addAll(groups);
        this.allGroups = new ArrayList();
        this.allGroups.addAll(this.groups);
        inflater = LayoutInflater.from(activity);
        activity.setTitle("Stocktake (" + GlobalDataStore.countedLines + "/" + GlobalDataStore.stockTakeTotal + ")");
        // Sets checkState and the menu label for every group before the first draw.
        refreshAll();
    }

    public void refreshAll() {
        // Each refreshGroup call sums every visible group again, so this makes one full pass over
        // all groups per group.
        try {
            for (ShiftGroup group : (ArrayList<ShiftGroup>) groups)
                refreshGroup(group);
        } catch (Exception e) {
        }
    }

    private void expandAll() {
        for (int i = 0; i < groups.size(); i++)
            listView.expandGroup(i);
    }

    /**
     * Recomputes the check state of the given group only, but sums the money total over all
     * visible groups, so the label reflects whatever the current filter shows.
     */
    final void refreshGroup(ShiftGroup group) {
        int count = group.shifts.size();
        double total = 0;
        for (ShiftGroup grp : (ArrayList<ShiftGroup>) groups)
            total += grp.totalHours();
        // With 5 entries, none checked gives 0, all 5 gives 1 and 2 gives 2. An empty group has
        // checked equal to count at zero, yet takes 0 because the first test wins.
        int checked = 0;
        ArrayList<ShiftEntry> shifts = group.shifts;
        for (ShiftEntry se : shifts)
            if (se.checked)
                checked++;
        // 0 = nothing counted, 1 = everything counted, 2 = partly counted
        group.checkState = checked == 0 ? 0 : (count == checked ? 1 : 2);
        // The label uses two decimals: title "Bar" with a total of 152.5 gives "Bar (£152.50)".
        // invalidateOptionsMenu then has the options menu rebuilt after the label changes.
        CyKitStockTake.menuLabel = title + " (£" + String.format("%1.2f", total) + ")";
        activity.invalidateOptionsMenu();
        this.total = total;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<ShiftEntry> shifts = ((ShiftGroup) groups.get(groupPosition)).shifts;
        return shifts.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder holder;
        View v;

        // Views are inflated once per row and found again through the tagged holder. A recycled
        // row still carries its previous entry's text and colours, which is why the steps below
        // reset them.
        if (convertView == null) {
            if (GlobalDataStore.useTabletLayout)
                v = inflater.inflate(R.layout.adapter_child_t, parent, false);
            else
                v = inflater.inflate(R.layout.adapter_child, parent, false);
            holder = new ChildViewHolder();
            holder.rowLayout = (RelativeLayout) v.findViewById(R.id.rowLayout);
            holder.infoLayout = (RelativeLayout) v.findViewById(R.id.infoLayout);
            holder.nameText = (TextView) v.findViewById(R.id.nameText);
            holder.detailText = (TextView) v.findViewById(R.id.detailText);
            holder.unitText = (TextView) v.findViewById(R.id.unitText);
            holder.consumptionText = (TextView) v.findViewById(R.id.consumptionText);
            holder.divider = v.findViewById(R.id.divider);
            holder.qtyText = (TextView) v.findViewById(R.id.qtyText);
            holder.valueText = (TextView) v.findViewById(R.id.valueText);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ChildViewHolder) v.getTag();
        }

        final ShiftGroup group = (ShiftGroup) groups.get(groupPosition);
        final ShiftEntry entry = group.shifts.get(childPosition);

        if (GlobalDataStore.hideWholeStocktake) {
            holder.divider.setVisibility(View.GONE);
            holder.qtyText.setVisibility(View.GONE);
        }
        holder.groupPosition = groupPosition;
        holder.childPosition = childPosition;
        // The unit label is hidden first and shown only for a non-zero count; a count of 1 also
        // sets its text to "kg".
        holder.unitText.setVisibility(View.GONE);
        if (entry.count != 0) {
            holder.unitText.setVisibility(View.VISIBLE);
            if (entry.count == 1)
                holder.unitText.setText("kg");
        }
        holder.rowLayout.setBackgroundResource(android.R.color.transparent);
        holder.nameText.setText(entry.timeSheetGuid);
        // Same display rule as the dialog: 4.0 shows "4" and 4.25 shows "4.25".
        if (Math.rint(entry.units) != entry.units)
            holder.qtyText.setText(String.format("%1.2f", entry.units).replace(".00", ""));
        else
            holder.qtyText.setText(String.valueOf((int) entry.units));
        if (Math.rint(entry.extraTotal) != entry.extraTotal)
            holder.valueText.setText(String.format("%1.2f", entry.extraTotal).replace(".00", ""));
        else
            holder.valueText.setText(String.valueOf((int) entry.extraTotal));
        holder.detailText.setText("");

        // detailText is built by appending in order: the note, the "£" pay rate, the role title,
        // then the per-unit price in unit mode; each piece is skipped when it is empty.
        if (entry.note != null && entry.note.length() > 0)
            holder.detailText.setText(entry.note);
        if (entry.payRate != null && entry.payRate.length() > 0)
            holder.detailText.setText(holder.detailText.getText().toString() + "  £" + entry.payRate);
        if ((entry.roleTitle != null) && !(entry.roleTitle.length() == 0))
            holder.detailText.setText(holder.detailText.getText().toString() +
                    "    " + entry.roleTitle);
        if (GlobalDataStore.stockTakeInUnits)
            holder.detailText.setText(holder.detailText.getText().toString() +
                    "    Per unit: £" + String.format("%1.2f", entry.hourlyUnits()));
        // Later rules override earlier ones. With 10 expected, a count of 10 is Yellow, 4 is
        // YellowPale, and a checked entry with 0 counted is YellowPale. A checked entry with
        // nothing expected and nothing counted stays Yellow.
        if (entry.checked)
            holder.rowLayout.setBackgroundResource(R.color.Yellow);
        if (entry.extraTotal > 0) {
            holder.rowLayout.setBackgroundResource(R.color.YellowPale);
            if (entry.extraTotal == entry.units)
                holder.rowLayout.setBackgroundResource(R.color.Yellow);
        } else if (entry.extraTotal == 0 && entry.checked && entry.units > 0) {
            holder.rowLayout.setBackgroundResource(R.color.YellowPale);
        }
        holder.consumptionText.setText("");
        // Only counted entries show money: the total pay, plus, when line consumption is on,
        // computeAmount minus totalPay. Values of 30 and 18 give "Consumption: £12.00" followed by
        // "£18.00".
        if (entry.extraTotal > 0) {
            double pc = entry.totalPay();
            holder.consumptionText.setText("£" + String.format("%1.2f", pc));
            if (GlobalDataStore.stockTakeLineConsumption) {
                double sc = entry.computeAmount();
                double cs = sc - entry.totalPay();
                holder.consumptionText.setText("Consumption: £" + String.format("%1.2f", cs) + "              £" +
                        String.format("%1.2f", pc));
            }
        }
        final ChildViewHolder fHolder = holder;
        // Tapping the quantity toggles the whole expected amount as counted / not counted
        holder.qtyText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unchecked: the whole expected amount becomes the count, the line is added to the
                // counted tally, stored in stockItems and dropped from removedItems.
                if (!entry.checked) {
                    GlobalDataStore.countedLines++;
                    entry.extraTotal = entry.units;
                    entry.hours = entry.units;
                    entry.checked = true;
                    if (GlobalDataStore.stockTakeInUnits)
                        entry.hours /= entry.getDivisor();
                    entry.priority = CommonUtils.normalizeType(entry.priority);
                    if (Math.rint(entry.extraTotal) != entry.extraTotal)
                        fHolder.valueText.setText(String.format("%1.2f", entry.extraTotal));
                    else
                        fHolder.valueText.setText(String.valueOf((int) entry.extraTotal));
                    CyKitStockTake.stockItems.put(entry.staffGuid, entry);
                    CyKitStockTake.removedItems = CyKitStockTake.removedItems.replace(entry.staffGuid, "");
                    fHolder.rowLayout.setBackgroundResource(R.color.Yellow);
                } else if (entry.extraTotal == entry.units) {
                    GlobalDataStore.countedLines--;
                    entry.extraTotal = 0d;
                    entry.hours = 0d;
                    entry.checked = false;
                    entry.priority = CommonUtils.normalizeType(entry.priority);
                    fHolder.valueText.setText("0");
                    fHolder.rowLayout.setBackgroundResource(android.R.color.transparent);
                    CyKitStockTake.stockItems.put(entry.staffGuid, entry);
                    if (!CyKitStockTake.removedItems.contains(entry.staffGuid)) {
                        CyKitStockTake.removedItems += "," + entry.staffGuid;
                        CyKitStockTake.clearedGuids.add(entry.staffGuid);
                    }
                }
                // The title and group are refreshed after either branch, so counts and icons stay
                // in step with countedLines.
                activity.setTitle("Stocktake (" + GlobalDataStore.countedLines + "/" + GlobalDataStore.stockTakeTotal + ")");
                refreshGroup(group);
            }
        });
        // Each bind attaches fresh listeners that capture this row's entry and group, replacing
        // those left by the previous entry on a recycled view.
        holder.valueText.setOnClickListener(new CountDialogListener(this, entry, fHolder, group));
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("StockGuid", entry.staffGuid);
                // The entry is passed through GlobalDataStore.currentEntry as well as by its key
                // in the bundle; request code 9 identifies the result from the item screen.
                GlobalDataStore.currentEntry = entry;
                Intent i = new Intent(activity, CyKitStockItemInfo.class);
                i.putExtras(b);
                activity.startActivityForResult(i, 9);
            }
        });
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<ShiftEntry> shifts = ((ShiftGroup) groups.get(groupPosition)).shifts;
        return shifts.size();
    }

    /**
     * One filter is created lazily and then reused.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new StockFilter();
        }
        return filter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        View v;
        if (convertView == null) {
            if (GlobalDataStore.useTabletLayout)
                v = inflater.inflate(R.layout.adapter_group_t, parent, false);
            else
                v = inflater.inflate(R.layout.adapter_group, parent, false);
            holder = new GroupViewHolder();
            holder.label = (TextView) v.findViewById(R.id.labelText);
            holder.icon = (ImageView) v.findViewById(R.id.groupIcon);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (GroupViewHolder) convertView.getTag();
        }

        final ShiftGroup group = (ShiftGroup) groups.get(groupPosition);
        holder.label.setText(group.name + " (" + group.shifts.size() + ")");
        // checkState from refreshGroup picks the icon: 0 clears it with resource 0, 1 shows
        // complete and 2 shows partial.
        switch (group.checkState) {
            case 0:
                holder.icon.setImageResource(0);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.ic_complete);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.ic_partial);
                break;
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are not selectable; taps are handled by the listeners set on the inner views in
     * getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * As with any Android Filter, performFiltering runs the search on a background thread and
     * publishResults applies it on the UI thread.
     */
    private class StockFilter extends Filter {
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            // A null or empty query returns allGroups unchanged. Otherwise an entry is kept when
            // its timeSheetGuid or note contains the query, ignoring case, so "GIN" matches "Dry
            // Gin" or a note reading "gin base".
            if (query != null && query.toString().length() > 0) {

                final ArrayList<ShiftGroup> newGroups = new ArrayList<ShiftGroup>();
                final String q = query.toString().toLowerCase();
                for (ShiftGroup group : (ArrayList<ShiftGroup>) allGroups) {
                    ArrayList<ShiftEntry> shifts = group.shifts;
                    ArrayList<ShiftEntry> matched = new ArrayList<ShiftEntry>();
                    for (ShiftEntry se : shifts) {
                        String compare = se.timeSheetGuid.toLowerCase();
                        String note = "";
                        if (se.note != null)
                            note = se.note.toLowerCase();
                        if (compare.contains(q) || note.contains(q))
                            matched.add(se);
                    }
                    // Groups with no matches are dropped. A kept group is a new ShiftGroup holding
                    // the same entry objects, so edits made while filtered land on the originals;
                    // its checkState is left for refreshAll to set.
                    if (matched.size() > 0) {
                        ShiftGroup filtered = new ShiftGroup();
                        filtered.shifts.addAll(matched);
                        filtered.name = group.name;
                        filtered.guid = group.guid;
                        newGroups.add(filtered);
                    }
                }
                results.values = newGroups;
                results.count = newGroups.size();
            } else {
                synchronized (allGroups) {
                    results.values = allGroups;
                    results.count = allGroups.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is emptied and told so before refilling. refreshAll then sets the check
            // states and total for the new set, and every group is expanded so that matches are
            // visible.
            groups.clear();
            notifyDataSetChanged();
            groups.addAll((ArrayList<ShiftGroup>) results.values);
            refreshAll();
            notifyDataSetChanged();
            expandAll();
        }
    }

    public static class GroupViewHolder {
        public ImageView icon;
        public TextView label;
    }

    /**
     * groupPosition and childPosition are rewritten on every bind of a recycled row.
     */
    public static class ChildViewHolder {
        public RelativeLayout rowLayout;
        public RelativeLayout infoLayout;
        public TextView nameText;
        public TextView detailText;
        public TextView unitText;
        public TextView qtyText;
        public TextView valueText;
        public TextView consumptionText;
        public View divider;
        public int groupPosition;
        public int childPosition;
    }

}
