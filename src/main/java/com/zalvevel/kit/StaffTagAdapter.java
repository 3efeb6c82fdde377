/*
 * Lists staff rows by Name for the staff tag creation screen. Tapping a row opens a confirmation
 * dialog; choosing yes builds a colon-separated text record for that staff member. The record is
 * passed to the creator activity's showDialogHandler in a Bundle under "Message". The adapter
 * writes no tag itself; it only hands the record over.
 */
package com.zalvevel.kit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import app.util2.Row;

public class StaffTagAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Every element must be a Row, since getItem and getView cast each one.
     */
    public ArrayList staffList; // getItem()

    private CyNFCStaffTagCreator creator;

    public StaffTagAdapter(
            CyNFCStaffTagCreator creator,
            ArrayList staffList)
    {
        this.creator = creator;
        this.staffList = staffList;
        // The inflater comes from the creator activity, so item layouts use its theme.
        this.inflater = LayoutInflater.from(creator);
    }

    public Row getItem(int i)
    {
        return ((Row)staffList.get(i));
    }

    public long getItemId(int i)
    {
        // Every item reports id 0, so the list has no stable ids.
        return 0L;
    }

    public int getCount()
    {
        return(staffList.size());
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        StaffTagViewHolder viewHolder = null;

        if (convertView == null)
        {
            // Inflating with the parent but without attaching applies the parent's layout
            // parameters while leaving the adding of the view to the list.
            view = inflater.inflate(R.layout.listview_staff_tag_create_item, parent, false);
            viewHolder = new StaffTagViewHolder();
            viewHolder.nameView = (TextView)view.findViewById(R.id.staff_name);
            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (StaffTagViewHolder)view.getTag();
        }

        final Row row = (Row)staffList.get(position);

        String name = row.getValue("Name");
        viewHolder.nameView.setText(name);

        // The click listener is set on the whole item view and replaced on every bind, so it
        // always refers to the row currently shown.
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(creator);
                builder.setTitle(R.string.title_clear_staff_nfc_tag);
                builder.setMessage(creator.getString(R.string.are_you_sure_you_want_to_touch_the_tag_for_2) + " " + row.getValue("Name") + " ?");
                builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                String message = "";
                                // The record is a fixed prefix followed by the StaffGuid, the Name
                                // and a random UUID, separated by colons. For StaffGuid "g1" and
                                // Name "Ann" it is the prefix then "g1:Ann:" and a fresh UUID.
                                message = "ZalvevelNFCrec:3:";
                                message += row.getValue("StaffGuid");
                                message += ":";
                                message += row.getValue("Name");
                                message += ":";
                                // The random UUID makes each record different, even when it is
                                // built again for the same staff member.
                                message += UUID.randomUUID().toString();

                                // obtainMessage takes a message from the handler, and sendMessage
                                // queues it so the creator shows its dialog on the handler's
                                // thread.
                                Message showDialogMessage = creator.showDialogHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("Message", message);
                                showDialogMessage.setData(bundle);
                                creator.showDialogHandler.sendMessage(showDialogMessage);
                            }
                        });
                // The negative button does nothing beyond the dialog closing itself.
                builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                    }
                });
                AlertDialog optionsDialog = builder.create();
                optionsDialog.show();
            }
        });

        return view;
    }

    public static class StaffTagViewHolder
    {
        public TextView nameView;
    }

}
