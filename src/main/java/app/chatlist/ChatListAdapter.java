/*
 * Backs a chat list with Contact rows and lets the rows be filtered by name. getView builds each
 * row from the contact's kind, unread and online fields. A tap stores the contact in
 * ChatService.currentChat and then starts the CyChatMessage activity. The lazily created
 * ChatFilter keeps the matches from allItems whose names contain the query, ignoring case, and
 * swaps them into items. So allItems keeps the full list while items holds what is shown.
 */
package app.chatlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevel.chat.ChatService;
import com.zalvevel.chat.CyChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Created on the first getFilter call and reused for every later filter request.
	 */
	private ChatFilter filter;
	private Activity activity;
	/**
	 * The list that getCount, getItem and getView read; the filter replaces it with each result
	 * list.
	 */
	private List items;
	/**
	 * The unfiltered source list; it starts as the same reference as items and is what every
	 * filter pass searches.
	 */
	private List allItems;

	public ChatListAdapter(Activity activity, List items)
	{
		this.activity = activity;
		this.items = items;
		this.allItems = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new ChatFilter();
		}

		return filter;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Every element must be a Contact, or this cast throws.
		Contact row = (Contact) items.get(position);
		// The final copy lets the anonymous click listener below capture this row's contact.
		final Contact chatItem = row;

		String title = row.name;

		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		View view;

		// A new row view is inflated on every call, so each row gets its own views and its own
		// click listener.
		view = mInflater.inflate(R.layout.cp_chat_row, null);

		ImageView profile = (ImageView) view.findViewById(R.id.chat_profile);
		TextView t = (TextView) view.findViewById(R.id.chat_title);
		ImageView flagged = (ImageView) view.findViewById(R.id.flagged);

		// The row starts italic with no icons, and only the branches below set the icons and the
		// bold style.
		t.setTypeface(null, Typeface.ITALIC);
		profile.setImageDrawable(null);
		flagged.setImageDrawable(null);

		t.setText(title);

		// Rows of kind 0 get the read or unread icon, with bold text when unread; every other kind
		// gets the forum icon.
		if (row.kind == 0)
		{
			if (row.unread)
			{
				profile.setImageResource(R.drawable.icon_unread);
				t.setTypeface(null, Typeface.BOLD);
			}
			else
			{
				profile.setImageResource(R.drawable.icon_read);
			}
		}
		else
		{
			profile.setImageResource(R.drawable.icon_forum);
		}

		if (row.online)
		{
			flagged.setImageResource(R.drawable.flag);
		}

		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The shared static field is set before the activity is started, so the message
				// screen starts with this contact already in place.
				ChatService.currentChat = chatItem;

				Intent intent = new Intent(activity, CyChatMessage.class);
				activity.startActivityForResult(intent, 0);
			}
		});

		return view;
	}

	private class ChatFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();

			ArrayList<Contact> filtered_items = new ArrayList<Contact>();

			Contact ci;

			// A null or empty query returns allItems itself, which restores the unfiltered list.
			if (constraint != null && constraint.toString().length() > 0)
			{
				for (int i = 0; i < allItems.size(); i++)
				{
					ci = (Contact) allItems.get(i);

					// Substring match with both sides lower-cased; for example the query "ann"
					// matches the name "Joanna".
					if (ci.name.toLowerCase().contains(constraint.toString()
							.toLowerCase()))
					{
						filtered_items.add(ci);
					}
				}

				results.values = filtered_items;
				results.count = filtered_items.size();
			}
			else
			{
				synchronized (allItems)
				{
					results.values = allItems;
					results.count = allItems.size();
				}
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results)
		{
			// Swapping items changes what getCount and getView return, and notifyDataSetChanged
			// makes the list redraw with the new rows.
			items = (ArrayList<Contact>) results.values;
			notifyDataSetChanged();
		}
	}
}
