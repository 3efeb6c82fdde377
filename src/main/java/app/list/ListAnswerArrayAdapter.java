/*
 * Shows a list of answer strings as rows, each with an optional indicator icon, and highlights the
 * row at selectedPosition. Tapping a row moves the highlight there and rebinds the list, but only
 * while GlobalDataStore.activityReady is false.
 */
package app.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;

public class ListAnswerArrayAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	public ArrayList items;
	/**
	 * -1 means no row is highlighted. Any other value is compared with each bound position in
	 * getView.
	 */
	public int selectedPosition = -1;
	private Boolean showIndicator = false;
	/**
	 * Rows at positions 0 through topCount inclusive get the "yes" icon when indicators are shown.
	 */
	public int topCount = 0;
	
	public ListAnswerArrayAdapter(Activity context, ArrayList optionArray, Boolean showicon, int currentIndex, int indexed) {

		Logger.log("ListAnswerArrayAdapter ListAnswerArrayAdapter");
		
		items = optionArray;
		inflater = LayoutInflater.from(context);
		showIndicator = showicon;
		selectedPosition = currentIndex;
		topCount = indexed;
	} 

	public final long getItemId(int position) {
		return position;
	}

	public final int getCount() {

		return items.size();
	}

	public final String getItem(int position) {

		return (String) items.get(position);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;

		if (v == null) {
			v = inflater.inflate(R.layout.row_list_answer, null, true);

			holder = new ViewHolder();

			holder.icon = (ImageView) v.findViewById(R.id.rl_row_list_answer_iv_imgview);
			holder.text = (TextView) v.findViewById(R.id.rl_row_list_answer_tv_listtext);
			holder.container = (LinearLayout) v.findViewById(R.id.rl_row_list_answer_ll_container);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Recycled rows keep their last visibility, so the icon is hidden first and shown again
		// only when indicators are on.
		holder.icon.setVisibility(View.GONE);

		if (showIndicator) {

			holder.icon.setVisibility(View.VISIBLE);

			// The checks run in this order, so "yes" wins over the last two slots. With 6 items
			// and topCount 1, positions 0–1 get yes, 2–3 no, 4 na, and 5 no image.
			if (position <= topCount) {
				holder.icon.setImageResource(R.drawable.ic_answer_yes);
			} else if (position == (items.size() - 1)) {
				holder.icon.setImageResource(0);
			} else if (position == (items.size() - 2)) {
				holder.icon.setImageResource(R.drawable.ic_answer_na);
			} else {
				holder.icon.setImageResource(R.drawable.ic_answer_no);
			}
		}

		final String entry = (String) items.get(position);
		holder.text.setText(entry);

		// The background is reset to transparent because a recycled view may still carry another
		// row's highlight.
		holder.container.setBackgroundResource(android.R.color.transparent);
		if(selectedPosition > -1  && selectedPosition == position) {
			holder.container.setBackgroundResource(R.color.row_highlight);
		}

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Answers can be changed only while activityReady is false. notifyDataSetChanged
				// rebinds every visible row, which clears the old highlight.
				if(!GlobalDataStore.activityReady) {
					selectedPosition = position;
					notifyDataSetChanged();
				}
			}
		});
		return v;

	}

	public static class ViewHolder {
		public ImageView icon;
		public TextView text;
		public LinearLayout container;
	}
}
