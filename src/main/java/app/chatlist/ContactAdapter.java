/*
 * Adapts a list of Contact objects to rows that show a title and a subtitle. Highlighted contacts
 * use the cp_contact_email layout and the others use cp_contact. Each getView call inflates a new
 * view rather than reusing convertView.
 */
package app.chatlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends BaseAdapter {
	private Context context;
	private List items;
 
	public ContactAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}
 
	@Override
	public int getCount() {
		return items.size();
	}
 
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact row = (Contact) items.get(position);
 
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Both layouts must contain the list_item_title and list_item_sub_title views, because
        // they are looked up whichever layout is chosen.
        if (((Contact) items.get(position)).isHighlighted()) {
		    view = mInflater.inflate(R.layout.cp_contact_email, null);
        }
        else {
            view = mInflater.inflate(R.layout.cp_contact, null);
        }

		TextView title = (TextView) view.findViewById(R.id.list_item_title);
		TextView subtitle = (TextView) view.findViewById(R.id.list_item_sub_title);
 
 
		subtitle.setText(row.getSubtitle());
		title.setText(row.getTitle());
 

		return view;
	}
}
