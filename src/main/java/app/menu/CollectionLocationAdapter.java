/*
 * Binds a JSON array of location objects to list rows, each row showing the "collectionLocation"
 * text and a switch that mirrors the item's "selected" flag. Rows are recycled through a
 * ViewHolder stored as the row view's tag. Toggling a switch writes the new state straight back
 * into the same JSONObject in the array, so the caller reads the user's choices from items
 * afterwards.
 */
package app.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionLocationAdapter extends BaseAdapter {
    /**
     * Shared with the caller by reference; the adapter edits these objects in place.
     */
    public JSONArray items;
    public Activity activity;
    private LayoutInflater inflater;

    /**
     * Caches a row's two child views so a recycled row skips the findViewById lookups.
     */
    static public class ViewHolder {
        public SwitchCompat selectedSwitch;
        public TextView locationText;
    }

    public CollectionLocationAdapter(Activity context, JSONArray originalList) {
        activity = context;
        items = originalList;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null when the position is out of range or the entry is not an object; getView's
        // catch then leaves that row blank and unchecked.
        JSONObject v = null;

        try {
            v = items.getJSONObject(position);
        } catch (Exception ex) {

        }
        return v;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, which works because BaseAdapter's hasStableIds returns false.
        return 0;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        ViewHolder holder;

        if (vi == null) {
            vi = inflater.inflate(R.layout.collection_location_item, null, false);

            holder = new ViewHolder();

            holder.locationText = vi.findViewById(R.id.locationText);
            holder.selectedSwitch = vi.findViewById(R.id.enabledSwitch);

            vi.setTag(holder);
        } else {
            holder = (CollectionLocationAdapter.ViewHolder) vi.getTag();
        }

        // Reset before binding so a recycled row doesn't keep the previous location's text or
        // check state if this item's lookup throws.
        holder.locationText.setText("");
        holder.selectedSwitch.setChecked(false);

        try {
            JSONObject item = getItem(position);

            holder.locationText.setText(item.getString("collectionLocation"));
            // A missing "selected" reads as false, which leaves the row unchecked.
            holder.selectedSwitch.setChecked(item.optBoolean("selected", false));
            final ViewHolder holder2 = holder;

            // Set on every bind, replacing the recycled row's old listener; onClick runs after the
            // switch toggles, so isChecked already gives the new state.
            holder.selectedSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        item.put("selected", holder2.selectedSwitch.isChecked());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {

        }

        return vi;
    }
}
