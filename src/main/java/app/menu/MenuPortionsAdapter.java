/*
 * Lists menu items grouped by "menuType" in an expandable list, each child row showing its name
 * and its "portions" value. Tapping the portions text opens a dialog with a number picker seeded
 * from the item. Save writes the picker's value back into the item's JSON object, as JSON null
 * when empty, sets "isDirty" and redraws; Cancel closes the dialog with no change. The groups
 * array is shared with the caller, who sees the edits in place, and each header expands its group
 * whenever it is drawn.
 */
package app.menu;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuPortionsAdapter extends BaseExpandableListAdapter {

    public ExpandableListView listView = null;
    public JSONArray groups;
    public Activity activity;

    public View childView;
    public View groupView;
    private LayoutInflater inflater;
    /**
     * The Save and Cancel handlers read this field when clicked, so they close the dialog created
     * by the latest tap.
     */
    private Dialog dialog;

    public MenuPortionsAdapter(Activity act, JSONArray m, ExpandableListView lv) {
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
            childView = inflater.inflate(R.layout.menu_portions_item_row, null);

            holder = new ChildHolder();
            holder.nameText = childView.findViewById(R.id.nameText);
            holder.portionsText = childView.findViewById(R.id.portionsText);
            childView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        final JSONObject item = getChild(groupPosition, childPosition);
        try {
            // Cleared first so a recycled row doesn't show the previous item's name or portions
            // when this item has none.
            holder.nameText.setText("");
            holder.portionsText.setText("");
            holder.nameText.setText(item.getString("name"));

            // A missing key and a JSON null both leave the portions text blank.
            if (item.has("portions") && !item.isNull("portions")) {
                holder.portionsText.setText(item.getString("portions"));
            }
        } catch (Exception ex) {

        }

        // Captures this bind's item; rebinding the recycled row replaces the listener.
        holder.portionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fresh dialog view on every tap; from this layout only the picker, the
                // title, Save and Cancel are used, and the OK button is hidden.
                View dv = inflater.inflate(R.layout.settings_datetime, null);
                final CyNumberPicker layoutNumberPicker = dv.findViewById(R.id.layoutNumberPicker);
                Button saveButton = dv.findViewById(R.id.saveButton);
                Button cancelButton = dv.findViewById(R.id.cancelButton);
                Button okButton = dv.findViewById(R.id.okButton);
                okButton.setVisibility(View.GONE);

                SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM", Locale.getDefault());

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                TextView dateTimeAlertTitle = dv.findViewById(R.id.dateTimeAlertTitle);

                layoutNumberPicker.setHeader("");
                // Set before the name lookup, so a missing "name" leaves the title as the bare
                // prefix.
                dateTimeAlertTitle.setText("Portions for ");

                try {
                    dateTimeAlertTitle.setText("Portions for " + item.getString("name"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                dialog.setContentView(dv);
                layoutNumberPicker.setLength("4,0");
                layoutNumberPicker.setType(false);

                try {
                    // Cleared first so a missing or null "portions" opens an empty picker.
                    layoutNumberPicker.setValue("");

                    if (item.has("portions") && !item.isNull("portions")) {
                        layoutNumberPicker.setValue(item.getString("portions"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutNumberPicker.clearFocus();

                        try {
                            // An empty picker stores JSON null, which the next bind shows as blank
                            // text; otherwise the picker's string value is stored as is, for
                            // example "12".
                            if (layoutNumberPicker.getValue().length() == 0) {
                                item.put("portions", JSONObject.NULL);
                            } else {
                                item.put("portions", layoutNumberPicker.getValue());
                            }
                            item.put("isDirty", true);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // Redraws the rows so portionsText shows the saved value.
                        notifyDataSetChanged();
                        dialog.cancel();

                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        return childView;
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
            groupView = inflater.inflate(R.layout.portions_item_header, null);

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


    /**
     * Caches a row's name and portions views so a recycled row skips the findViewById lookups.
     */
    static public class ChildHolder {
        public TextView portionsText;
        public TextView nameText;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows can't be selected; editing starts only from a tap on the portions text.
        return false;
    }
}
