package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists folders for a ListView, with each row showing the name and a button that opens an options
 * popup.
 */
public class GroupArrayAdapter extends BaseAdapter {

    public ArrayList items;

    // -- faster index lookup! don't need to loop!
    final int noSelection = -1;
    /**
     * Maps a folder guid to its position in GlobalDataStore.folders, not its position in items.
     */
    HashMap idIndex = new HashMap();
    Activity activity;
    LayoutInflater inflater;
    Dialog dialog;

    public GroupArrayAdapter(Activity act, ArrayList itms){
        Logger.log("CyDynGroupArrayAdapter CyDynGroupArrayAdapter ");
        items = itms;
        activity = act;
        inflater = LayoutInflater.from(activity);
        rebuildIndex();
    }

    /**
     * Must be rerun whenever the global folder list changes. If a guid appears twice, it keeps the
     * last position.
     */
    public void rebuildIndex(){
        idIndex = new HashMap();
        for (int x=0; x<com.zalvevel.common.GlobalDataStore.dynamicGroups.size(); x++){
            idIndex.put(com.zalvevel.common.GlobalDataStore.dynamicGroups.get(x).guid, x);
        }
    }

    // Counts the items in the items list
    @Override
    public final int getCount() {
        return items.size();
    }

    // Gets an item (Folder record) at a particular index in the items list
    @Override
    public final Folder getItem(int position){
        return (Folder) this.items.get(position); // cast to Folder item type
    }

    @Override
    public long getItemId(int position) {
        // The returned id is the folder's position in the global list. Positions outside the index
        // size give -1.
        if ((position<0) || (position >= idIndex.size())){
            return -1;
        }else {
            Folder item = getItem(position);
            return (int) idIndex.get(item.guid);
        }
    }

    // ----------------------------------------------------------------------------------
    // Create a new View for each row (if recycled View is null) with LayoutInflater and
    // assign the views to the holder
    // Return the row view for the data item to be displayed
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // viewholder pattern for recycling items in a ListView
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cydyngroup_child_row, null, false);
            viewHolder = new ViewHolder();
            // Store fields in our viewHolder
            viewHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rowLayout);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.thisDynGroupName);
            viewHolder.menuButton = (TextView) convertView.findViewById(R.id.imgPopup);
            // Assign the ViewHolder to the convertView row
            convertView.setTag(viewHolder);
        }else{
            // We have already inflated, just retrieve the view holder and modify the fields
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // -- reset highlight, android recycles views!
        viewHolder.rowLayout.setBackgroundResource(android.R.color.transparent); // make transparent
        // ---------------------------------------------------------------------------------------

        Folder item = (Folder) items.get(i);
        final String sName = item.name;

        // A recycled row was already reset to transparent above, so only expanded folders keep the
        // highlight.
        if (item.expanded){
            viewHolder.rowLayout.setBackgroundResource(R.color.listfindcolor); // highlight selection
        }

        // set the text for the values
        viewHolder.nameText.setText(sName.toString());

        // A new listener is bound on every call, so a recycled row's button acts on the folder it
        // now shows.
        final GroupArrayAdapter adapter = this;
        // show the popup menu for modifying entries
        viewHolder.menuButton.setOnClickListener(new PopupClickListener(adapter, item, viewHolder));

        return convertView;
    } // end getView

    /**
     * Holds the row's looked-up child views, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView menuButton;
        public RelativeLayout rowLayout;
    }

} // end class GroupArrayAdapter
