/*
 * Adapts a list of QuestionSection objects for an ExpandableListView, with each section's title as
 * a group row and each QuestionItem's question text as a child row. Both row kinds reuse recycled
 * views through holders stored in the view tag, and each bind resets everything it shows. Drawing
 * a group header also records that section and its position in the public currentGroup field. The
 * constructor also prepares three titled action items, and a Refresher runnable shows the popup
 * held in callback when one is set.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionItem;
import app.util2.ActionPopup;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.R;

import java.util.ArrayList;

public class EventFormAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Raw list; each element is cast to QuestionSection, so any other element type fails at bind
	 * time with a ClassCastException.
	 */
	public ArrayList groups;
	/**
	 * Holds the section whose header was drawn most recently, which is not necessarily the one the
	 * user touched; it stays null until the first getGroupView call.
	 */
	public QuestionSection currentGroup = null;
	private ActionItem actionsItem;
	private ActionItem photoItem;
	private ActionItem noteItem;


	public static class GroupViewHolder {
		public TextView titleText;
		public ImageView icon;
	}

	public static class ChildViewHolder {
		public TextView labelText;
		public RelativeLayout detailPanel;
		public LinearLayout photoPanel;
		public View divider;
		public RelativeLayout rowLayout;
	}

	/**
	 * The activity is needed both for its resources, to load the icons, and to obtain the
	 * inflater.
	 */
	public EventFormAdapter(Activity activity, ArrayList groups) {
		this.activity = activity;
		this.groups = groups;

		actionsItem = new ActionItem();
		actionsItem.setTitle("Actions");
		actionsItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_gesture_black_24dp));

		photoItem = new ActionItem();
		photoItem.setTitle("Photo");
		photoItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_photo_camera_black_24dp));

		noteItem = new ActionItem();
		noteItem.setTitle("Note");
		noteItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_edit_black_24dp));
		
		inflater = LayoutInflater.from(activity);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return ((QuestionSection) groups.get(groupPosition)).items.get(childPosition);
	}

	/**
	 * Every child gets id 0, and hasStableIds returns false, so the list cannot rely on ids to
	 * track rows.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		final ChildViewHolder holder;

		// A new row is inflated only when there is no recycled view; otherwise the holder saved in
		// the view's tag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.child_row, null, false);
			holder = new ChildViewHolder();

			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.childRowLayout);
			holder.labelText = (TextView) convertView.findViewById(R.id.txtLabel);
			holder.divider = convertView.findViewById(R.id.divider);

			holder.photoPanel = (LinearLayout) convertView.findViewById(R.id.photoPanel);
			holder.detailPanel = (RelativeLayout) convertView.findViewById(R.id.detailPanel);			

			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		// Both panels are hidden on every bind, so a recycled row never shows panels left over
		// from its previous use.
		holder.photoPanel.setVisibility(View.GONE);
		holder.detailPanel.setVisibility(View.GONE);
		

		QuestionItem record = (QuestionItem) ((QuestionSection) groups.get(groupPosition)).items.get(childPosition);
		String label = record.questionText;
		holder.labelText.setText(label);
		// The divider and background are reset on every bind for the same reason, because recycled
		// rows carry over their old state.
		holder.divider.setVisibility(View.GONE);
		holder.rowLayout.setBackgroundResource(android.R.color.transparent);		
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return ((QuestionSection) groups.get(groupPosition)).items.size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		GroupViewHolder holder;

		if (convertView == null) {
			
			// The layout is picked only when a view is inflated, so a change to useNewLayout
			// affects only headers created afterwards, not recycled ones.
			if (GlobalDataStore.useNewLayout) {
				convertView = inflater.inflate(R.layout.section_header_c, null);
			} else {
				convertView = inflater.inflate(R.layout.section_header, null);
			}

			holder = new GroupViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.header_icon);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		final QuestionSection section = (QuestionSection) groups.get(groupPosition);
		// Because the list calls this for each visible header, currentGroup ends up holding the
		// last header drawn; its position is overwritten on every bind.
		currentGroup = section;
		currentGroup.position = groupPosition;
		
		String title = section.title;
		holder.titleText.setText(title);
		// The icon is cleared so a recycled header does not keep an earlier image.
		holder.icon.setImageDrawable(null);

		return convertView;
	}

	/**
	 * Children are never selectable, so rows cannot be selected through the list.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private ActionPopup callback;
	private Refresher refresher = new Refresher();

	/**
	 * Does nothing while callback is null.
	 */
	class Refresher implements Runnable {
		public void run() {
			if (callback != null)
				callback.show();
		}
	}

}
