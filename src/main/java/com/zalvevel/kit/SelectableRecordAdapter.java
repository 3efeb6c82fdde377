/*
 * Adapts a list of Row objects to checkbox items labelled with each row's Name. The checked state
 * lives in the row itself as the string "IsSelected" and is written back on every click. That lets
 * the selection survive view recycling and lets the caller read it from items afterwards. Whether
 * a checkbox can be changed depends on IsSelected, Rec_Status and Reading.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

import app.util2.Row;

public class SelectableRecordAdapter extends BaseAdapter
{
    /**
     * Every element must be a Row, because getItem and getView cast each one without checking.
     */
    public ArrayList items;
    private Activity activity;
    private LayoutInflater inflater;

    SelectableRecordAdapter(Activity a, ArrayList items)
    {
        activity = a;
        this.items = items;
        inflater = LayoutInflater.from(a);
    }

    public Row getItem(int i)
    {
        return((Row)items.get(i));
    }

    public long getItemId(int i)
    {
        // Every item reports id 0, so the list has no stable ids.
        return 0;
    }

    public int getCount()
    {
        return(items.size());
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        SelectableRecordViewHolder holder;

        // A new view is inflated only when there is none to recycle; a recycled view keeps its
        // holder in its tag.
        if (convertView == null)
        {
            vi = inflater.inflate(R.layout.listview_selectable_records_item, null, false);
            holder = new SelectableRecordViewHolder();
            holder.checkBox  = (CheckBox)vi.findViewById(R.id.checkbox);
            vi.setTag(holder);
        }
        else
        {
            holder = (SelectableRecordViewHolder)vi.getTag();
        }
        final SelectableRecordViewHolder finalHolder = holder;

        final Row row = (Row)items.get(position);

        holder.checkBox.setText(row.getValue("Name"));
        // parseBoolean returns true only for "true" in any letter case; a null or any other value
        // gives false.
        boolean checked = Boolean.parseBoolean(row.getValue("IsSelected"));
        boolean isAdded = Boolean.parseBoolean(row.getValue("IsAdded"));
        String reading = row.getValue("Reading");
        int status = -1;
        try {
            status = Integer.parseInt(row.getValue("Rec_Status"));
        } catch (Exception exc) {
            // Status missing or not a number; keep -1

        }
        holder.checkBox.setChecked(checked);
        // A checked row is locked when its status is missing (-1), or when its status is 3 and it
        // has a reading. Every unchecked row, and every other checked row, stays enabled.
        if (status == -1 && checked == true) {
            holder.checkBox.setEnabled(false);
        } else if (status == 3 && checked == true && reading != null) {
            // Already has a reading. Disable checkbox.
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }
        // The listener is replaced on every bind, so it always writes to the row now shown at this
        // position. After a click it stores "true" or "false" in IsSelected.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                boolean checked = finalHolder.checkBox.isChecked();

                if (checked)
                {
                    finalHolder.checkBox.setChecked(true);
                }
                else
                {
                    finalHolder.checkBox.setChecked(false);
                }

                row.setValue("IsSelected", String.valueOf(checked));
            }
        });



        return vi;
    }

    public static class SelectableRecordViewHolder
    {
        CheckBox checkBox;
    }

}
