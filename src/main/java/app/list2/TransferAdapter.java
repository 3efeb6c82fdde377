/*
 * Shows stock transfers in an expandable list of TransferGroup sections, where a group's direction
 * decides how each transfer row reads and which screen a tap opens. Groups hold Row records read
 * by field name, and the adapter uses the list it is given directly instead of copying it. Rows
 * with direction 1 show the sending address and open CyKitInTransfer. All other rows show the
 * receiving address and open CyKitOutTransfer, both with the transfer's fields in a bundle.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.kit.CyKitInTransfer;
import com.zalvevel.kit.CyKitOutTransfer;

import java.util.ArrayList;

public class TransferAdapter extends BaseExpandableListAdapter {
    public ArrayList groups;
    private LayoutInflater inflater;
    public Activity activity;

    /**
     * The groups list is shared with the caller, so changes made there show up after the next
     * notifyDataSetChanged.
     */
    public TransferAdapter(Activity activity, ArrayList groups) {
        this.activity = activity;
        this.groups = groups;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children come from the group's items list, indexed the same way as in getChildView.
        ArrayList items = ((TransferGroup) groups.get(groupPosition)).items;
        return items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TransferChildHolder holder;
        View v;

        // A recycled row is reused through its tagged holder, so each bind rewrites the address
        // text and, for known status codes, the status text.
        if (convertView == null) {
            v = inflater.inflate(R.layout.adapter_stock_transfer_item, null, false);
            holder = new TransferChildHolder();
            holder.rowLayout = (RelativeLayout) v.findViewById(R.id.transferRowLayout);
            holder.addressText = (TextView) v.findViewById(R.id.addressText);
            holder.statusText = (TextView) v.findViewById(R.id.statusText);
            holder.dateText = (TextView) v.findViewById(R.id.dateText);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (TransferChildHolder) v.getTag();
        }
        final TransferGroup group = (TransferGroup) groups.get(groupPosition);
        final Row row = (Row) group.items.get(childPosition);;
        // StatusId has to parse as an integer; it selects the status text below.
        int status = Integer.parseInt(row.getValue("StatusId"));

        // Incoming rows read "From:" plus the sending address. Outgoing rows read "To:" plus the
        // receiving address, falling back to LocationInID when that address is null or empty.
        if (group.direction == 1)
            holder.addressText.setText("From: " + row.getValue("LocationOutAddress"));
        else {
            String to = row.getValue("LocationInAddress");
            if (to == null || to.length() == 0)
                to = row.getValue("LocationInID");
            holder.addressText.setText("To: " + to);
        }
        // Each code maps to one status string. Code 3 reads accepted for outgoing groups and sent
        // for incoming ones, because the second setText replaces the first.
        switch (status) {
            case 1:
                holder.statusText.setText(R.string.status_new);
                break;
            case 2:
                holder.statusText.setText(R.string.status_pending);
                break;
            case 3:
                holder.statusText.setText(R.string.status_accepted);
                if (group.direction == 1)
                    holder.statusText.setText(R.string.status_sent);
                break;
            case 4:
                holder.statusText.setText(R.string.status_voided);
                break;
            case 5:
                holder.statusText.setText(R.string.status_damaged);
                break;
            case 6:
                holder.statusText.setText(R.string.status_short);
                break;
            case 7:
                holder.statusText.setText(R.string.status_rejected);
                break;
            case 8:
                holder.statusText.setText(R.string.status_requested);
                break;
            case 9:
                holder.statusText.setText(R.string.status_created);
                break;
            case 10:
                holder.statusText.setText(R.string.status_draft);
                break;
            case -1:
                holder.statusText.setText(R.string.status_cancelled);
                break;
        }
        // The date line is written only when UpdatedOn is present, formatted by
        // DateUtils.formatTimeOrDate.
        if (row.getValue("UpdatedOn") != null)
            holder.dateText.setText(DateUtils.formatTimeOrDate(row.getValue("UpdatedOn")));
        
        // The tap passes the transfer's key, both locations, the note as NoteOut and the parsed
        // status. Direction 0 opens the outgoing screen and anything else the incoming one, with
        // request code 550.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("StockTransferGuid", row.getValue("StockTransferGuid"));
                b.putString("LocationInId", row.getValue("LocationInId"));
                b.putString("LocationInAddress", row.getValue("LocationInAddress"));
                b.putString("LocationOutId", row.getValue("LocationOutId"));
                b.putString("LocationOutAddress", row.getValue("LocationOutAddress"));
                b.putString("NoteOut", row.getValue("Note"));
                b.putInt("StatusId", Integer.parseInt(row.getValue("StatusId")));
                Intent i;
                if (group.direction == 0)
                    i = new Intent(activity, CyKitOutTransfer.class);
                else
                    i = new Intent(activity, CyKitInTransfer.class);
                i.putExtras(b);
                activity.startActivityForResult(i, 550);
            }
        });
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList items = ((TransferGroup) groups.get(groupPosition)).items;
        return items.size();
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

    /**
     * Group headers show only the group name.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TransferGroupHolder holder;
        View v;

        if (convertView == null) {
            v = inflater.inflate(R.layout.adapter_title, null, false);
            holder = new TransferGroupHolder();
            holder.titleText = (TextView) v.findViewById(R.id.titleText);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (TransferGroupHolder) v.getTag();
        }

        TransferGroup group = (TransferGroup) groups.get(groupPosition);
        holder.titleText.setText(group.name);
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Children are not selectable; each row's own click listener opens the transfer.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public static class TransferGroupHolder {
        public TextView titleText;
    }

    public static class TransferChildHolder {
        public RelativeLayout rowLayout;
        public TextView addressText;
        public TextView dateText;
        public TextView statusText;
    }
}
