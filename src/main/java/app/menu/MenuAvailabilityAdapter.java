/*
 * Shows menu items grouped by "menuType" in an expandable list, each child row carrying a name, an
 * available-portions count, minus and plus buttons and an enabled switch. Edits go straight into
 * the JSON objects of the shared groups array: a toggle or step sets "isDirty" and, on the first
 * change, saves the starting count in "availablePortionsOld", so the caller can find changed items
 * and their earlier counts. Each row hides its "row" layout when the item has no "portions" or is
 * disabled. Every group header expands its own group whenever it is drawn.
 */
package app.menu;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  MenuAvailabilityAdapter extends BaseExpandableListAdapter {

    /**
     * Used only by getGroupView, which expands each group as its header is drawn.
     */
    public ExpandableListView listView = null;
    public JSONArray groups;
    public Activity activity;

    /**
     * Hold the last views returned by getChildView and getGroupView; each call overwrites them.
     */
    public View childView;
    public View groupView;
    private LayoutInflater inflater;

    public MenuAvailabilityAdapter(Activity act, JSONArray m, ExpandableListView lv) {
        groups = m;
        inflater = LayoutInflater.from(act);
        listView = lv;
        activity = act;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        JSONObject c = null;
        try {
            // Groups are expected to hold a "menuItems" array; a missing key or bad index yields
            // null.
            c = groups.getJSONObject(groupPosition).getJSONArray("menuItems").getJSONObject(childPosition);
        } catch (Exception ex) {
        }
        return c;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int iCount = 0;
        try {
            // A group without a "menuItems" array counts as having no children instead of
            // throwing.
            iCount = groups.getJSONObject(groupPosition).getJSONArray("menuItems").length();
        } catch (Exception ex) {
        }
        return iCount;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        childView = convertView;
        ChildHolder holder;

        if (convertView == null) {
            childView = inflater.inflate(R.layout.menu_availability_item_row, null);

            holder = new ChildHolder();
            holder.row = childView.findViewById(R.id.row);
            holder.decrementButton = childView.findViewById(R.id.decrementButton);
            holder.incrementButton = childView.findViewById(R.id.incrementButton);
            holder.availableText = childView.findViewById(R.id.availableText);
            holder.nameText = childView.findViewById(R.id.nameText);
            holder.enabledSwitch = childView.findViewById(R.id.enabledSwitch);
            childView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        // Reset before binding so a recycled row doesn't carry the previous item's check state or
        // hidden row.
        holder.enabledSwitch.setChecked(false);
        holder.row.setVisibility(View.VISIBLE);

        final JSONObject item = getChild(groupPosition, childPosition);
        try {
            // isNull is true for a missing key as well as JSON null, so such an item gets its row
            // hidden and its count forced to 0, which also lets the getString below read "0".
            if (item.isNull("portions")) {
                holder.row.setVisibility(View.GONE);
                item.put("availablePortions", 0);
            }

            holder.nameText.setText(item.getString("name"));
            holder.availableText.setText(item.getString("availablePortions"));
            // getBoolean throws when "isEnabled" is missing; the catch then leaves the switch
            // unchecked and the row visible.
            holder.enabledSwitch.setChecked(item.getBoolean("isEnabled"));

            if (!holder.enabledSwitch.isChecked()) {
                holder.row.setVisibility(View.GONE);
            }
        } catch (Exception ex) {

        }

        final ChildHolder capturedHolder = holder;

        // onClick runs after the switch toggles, so isChecked already holds the new state that is
        // written back.
        holder.enabledSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    item.put("isEnabled", capturedHolder.enabledSwitch.isChecked());
                    item.put("isDirty", true);

                    // Only the first change records the old count; later toggles or steps never
                    // overwrite it. A missing "availablePortions" makes getInt throw, and the
                    // exception is printed.
                    if (!item.has("availablePortionsOld")) {
                        item.put("availablePortionsOld", item.getInt("availablePortions"));
                    }

                    // Applies the same visibility rules as the bind, directly on this row, without
                    // a full redraw.
                    if (item.isNull("portions")) {
                        capturedHolder.row.setVisibility(View.GONE);
                    } else {
                        capturedHolder.row.setVisibility(View.VISIBLE);
                    }

                    if (!capturedHolder.enabledSwitch.isChecked()) {
                        capturedHolder.row.setVisibility(View.GONE);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Both buttons capture this bind's item; rebinding the recycled row replaces the
        // listeners.
        holder.decrementButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          adjustAvailablePortions(item, -1);
                                                      }
                                                  }
        );

        holder.incrementButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          adjustAvailablePortions(item, 1);
                                                      }
                                                  }
        );

        return childView;
    }

    /**
     * Steps the count by inc within 0..999: a decrement at 0 or an increment at 999 returns early
     * with nothing changed. For example p = 998 and inc = 1 stores 999, and the next increment is
     * ignored. The callers pass only -1 or +1, so the equality checks are enough to hold the
     * range.
     */
    private void adjustAvailablePortions(JSONObject item, int inc) {
        try {
            int p = item.getInt("availablePortions");

            if (inc < 0 && p == 0) {
                return;
            } else if (inc > 0 && p == 999) {
                return;
            }

            // Saved before the put, so the old value is the count before the first change.
            if (!item.has("availablePortionsOld")) {
                item.put("availablePortionsOld", p);
            }

            item.put("availablePortions", p + inc);
            item.put("isDirty", true);
            // Redraws the rows so availableText shows the new count.
            this.notifyDataSetChanged();
        } catch (Exception ex) {
            // A missing or non-numeric count lands here and is logged; the item stays unchanged.
            Log.v("KitchenApp", "Update Portions: " + ex.getMessage());
        }
    }

    @Override
    public JSONObject getGroup(int groupPosition) {
        JSONObject c = null;
        try {
            c = groups.getJSONObject(groupPosition);
        } catch (Exception ex) {
        }
        return c;
    }

    @Override
    public int getGroupCount() {
        return groups.length();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        groupView = convertView;

        GroupHolder holder;

        if (convertView == null) {
            groupView = inflater.inflate(R.layout.menu_availability_item_header, null);

            holder = new GroupHolder();
            holder.titleText = groupView.findViewById(R.id.titleText);
            groupView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        try {
            holder.titleText.setText(getGroup(groupPosition).getString("menuType"));
        } catch (Exception ex) {

        }
        // Expanding while the header binds keeps every group open, and a group reopens the next
        // time its header is drawn.
        listView.expandGroup(groupPosition);

        return groupView;
    }

    static public class GroupHolder {
        public TextView titleText;
    }


    static public class ChildHolder {
        public ImageView incrementButton;
        public ImageView decrementButton;
        public TextView availableText;
        public TextView nameText;
        public RelativeLayout row;
        public SwitchCompat enabledSwitch;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows can't be selected; all interaction goes through the switch and the buttons.
        return false;
    }
}
