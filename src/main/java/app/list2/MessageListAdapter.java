/*
 * Lists messages and filters them by title. getView shows the time for messages added today and
 * the month and day for older ones. It also bolds titles whose LookedAt value isn't "true" and
 * shows a warning icon for Priority 2. A tap passes the message fields in a Bundle to
 * CyKitReadMessage with request code 99. filteredItems keeps the list given to the constructor,
 * and MessageFilter always searches that list. publishResults swaps the results into items, which
 * getCount, getItem and getView read.
 */
package app.list2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.AppSettings;
import com.zalvevel.kit.CyKitReadMessage;
import com.zalvevel.kit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessageListAdapter extends BaseAdapter implements Filterable
{
    /**
     * The rows currently shown; publishResults replaces this reference.
     */
    public ArrayList<Row> items;
    /**
     * Keeps the constructor's list so every query starts from all messages. Example: with titles
     * "Stock" and "Staff", "st" keeps both, "sto" keeps "Stock", and clearing the query brings
     * back both.
     */
    public ArrayList<Row> filteredItems;
    public Activity activity;

    private MessageFilter filter;
    private LayoutInflater inflater;

    public MessageListAdapter(Activity activity, ArrayList<Row> items)
    {
        this.activity = activity;
        this.items = items;
        this.filteredItems = items;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public Row getItem(int index)
    {
        // Indexes the shown rows, so positions refer to the filtered list.
        return items.get(index);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Filter getFilter()
    {
        // Created on first request and reused afterwards.
        if (filter == null)
            filter = new MessageFilter();
        return filter;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint({"SimpleDateFormat", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MessageViewHolder viewHolder;
        if (convertView == null)
        {
            // inflate the layout
            if (AppSettings.largeLayout)
                convertView = inflater.inflate(R.layout.list_message_tab, null, false);
            else
                convertView = inflater.inflate(R.layout.list_message, null, false);

            viewHolder = new MessageViewHolder();
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.message_layout);

            viewHolder.titleView = convertView.findViewById(R.id.txtMessage);
            viewHolder.priorityIcon = convertView.findViewById(R.id.imgImportant);
            viewHolder.dateView = convertView.findViewById(R.id.txtDate);

            convertView.setTag(viewHolder);
        }
        else
        {
            // recycle the already inflated view
            viewHolder = (MessageViewHolder) convertView.getTag();
        }

        // update the item view
        final Row row = items.get(position);

        String messageDateTime = row.getValue("AddedDate");
        String nowDateTime = DateUtils.getNowIso();

        Boolean dateIsToday = false;

        // Older messages show abbreviated month and day; messages from today switch to hour,
        // minutes and AM/PM marker, using the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d");
        if (DateUtils.isSameDayOf(nowDateTime, messageDateTime))
        {
            dateIsToday = true;

            simpleDateFormat = new SimpleDateFormat("h:mm aa");
        }

        try
        {
            // The time text is lowercased, giving for example "3:05 pm"; if parsing fails, the raw
            // AddedDate string is shown instead.
            String dateString = simpleDateFormat.format(DateUtils.parseDate(messageDateTime));
            if (dateIsToday)
                dateString = dateString.toLowerCase();

            messageDateTime = dateString;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        boolean lookedAt = false;
        try {

            // parseBoolean is true only for "true" in any case; any other value, including null,
            // leaves the title bold.
            lookedAt = Boolean.parseBoolean(row.getValue("LookedAt"));
        }
        catch (Exception ex)
        {

        }

        // The typeface is reset first because a recycled view may still be bold.
        viewHolder.titleView.setTypeface(Typeface.DEFAULT);
        if (!lookedAt)
            viewHolder.titleView.setTypeface(null, Typeface.BOLD);


        viewHolder.dateView.setText(messageDateTime);
        viewHolder.titleView.setText(row.getValue("Title"));

        int priority = 0;
        try
        {
            // A missing or non-numeric Priority stays 0, so no icon is shown.
            priority = Integer.parseInt(row.getValue("Priority"));
        }
        catch (Exception ex)
        {

        }

        // The icon is hidden by default; only priority 2 shows the orange warning.
        viewHolder.priorityIcon.setVisibility(View.GONE);
        if (priority == 2)
        {
            viewHolder.priorityIcon.setImageResource(R.drawable.ic_warning_orange);
            viewHolder.priorityIcon.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // open message details
                Bundle bundle = new Bundle();
                bundle.putString("Message", row.getValue("Title"));
                bundle.putString("Note", row.getValue("Note"));
                bundle.putString("DocumentGuid", row.getValue("DocumentGuid"));
                bundle.putString("LookedAt", row.getValue("LookedAt"));
                bundle.putString("LocationGuid", row.getValue("LocationGuid"));

                Intent intent = new Intent(activity, CyKitReadMessage.class);
                intent.putExtras(bundle);
                // The result returns with request code 99.
                activity.startActivityForResult(intent, 99);
            }
        });


        return convertView;
    }


    public static class MessageViewHolder
    {
        public RelativeLayout layout;

        public TextView dateView;
        public TextView titleView;
        public ImageView priorityIcon;
    }

    private class MessageFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence filter)
        {
            FilterResults results = new FilterResults();
            ArrayList<Row> filterList = new ArrayList<>();

            // A null or empty query returns the full list unchanged.
            if (filter != null && filter.toString().length() > 0)
            {
                for (int i = 0; i < filteredItems.size(); i++)
                {
                    Row item = filteredItems.get(i);
                    // Matching is a case-insensitive substring test on Title, using the default
                    // locale on both sides.
                    if (item.getValue("Title").toLowerCase(Locale.getDefault()).contains(filter.toString().toLowerCase(Locale.getDefault())))
                        filterList.add(item);
                }

                results.values = filterList;
                results.count = filterList.size();
            }
            else
            {
                synchronized (filteredItems)
                {
                    results.values = filteredItems;
                    results.count = filteredItems.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // For an empty query the result is the filteredItems object itself, so items and
            // filteredItems become the same list again.
            items = (ArrayList<Row>) results.values;
            notifyDataSetChanged();
        }
    }
}
