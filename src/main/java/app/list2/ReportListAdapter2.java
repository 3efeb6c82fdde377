/*
 * Adapts CategoryData groups, each holding ReportEntry children, for an ExpandableListView. Each
 * child row shows a status label worked out from the entry's typeCode and priority together with
 * shared flags in GlobalDataStore. Tapping a row copies the entry's id, dates and codes into
 * GlobalDataStore and then starts a screen chosen by GlobalDataStore.flowType with request code
 * 1111. Group rows show only the category title.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitEventForm;
import com.zalvevel.kit.CyKitListFlavours;
import com.zalvevel.kit.CyKitMonitor;
import com.zalvevel.kit.CyKitStaffReport;
import com.zalvevel.kit.CyKitTransportForm;
import com.zalvevel.kit.R;

import java.util.ArrayList;

public class ReportListAdapter2 extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	public Activity activity;
	/**
	 * Elements must be CategoryData, and their own items must be ReportEntry.
	 */
	public ArrayList items;

	public static class RowViewHolder {

		public RelativeLayout rowLayout;
		public TextView dateText;
		public TextView statusText;
		public TextView detailText;
	}

	public static class SectionViewHolder {

		public TextView titleText;
	}
 
	public ReportListAdapter2(Activity activity, ArrayList data) {

		this.activity = activity;
		this.items = data;

		inflater = LayoutInflater.from(activity);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((CategoryData) items.get(groupPosition)).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		RowViewHolder holder;

		if (convertView == null) {

			// The layout is fixed when a view is inflated; recycled rows keep whichever layout
			// they were created with.
			if(GlobalDataStore.useNewLayout){
				convertView = inflater.inflate(R.layout.report_row_c2, null, false);
			}else{
				convertView = inflater.inflate(R.layout.report_row, null, false);
			}

			holder = new RowViewHolder();
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.reportRowLayout);
			holder.dateText = (TextView) convertView.findViewById(R.id.txtDate);
			holder.statusText = (TextView) convertView.findViewById(R.id.txtStatus);
			holder.detailText = (TextView) convertView.findViewById(R.id.txtDetail);

			convertView.setTag(holder);
		} else {

			holder = (RowViewHolder) convertView.getTag();
		}

		final ReportEntry item = (ReportEntry) ((CategoryData) items.get(groupPosition)).items.get(childPosition);
		// typeCode and priority must be integer strings, because parseInt throws
		// NumberFormatException on anything else, including null.
		final int typeCode = Integer.parseInt(item.typeCode);
		final int priority = Integer.parseInt(item.priority);

		// Both texts are cleared first, so typeCodes that no case handles, such as 1, show blank
		// status and detail.
		holder.statusText.setText("");
		holder.detailText.setText("");
		// Later checks in a case override earlier ones. For example, typeCode 3 with priority -1
		// first sets "Signed off", then "Sent", and finally "Check" if flowType is 120.
		switch (typeCode) {

		case 2:
			holder.statusText.setText("In Progress");
			holder.detailText.setText(DateUtils.formatTimeOrDate(item.timestamp));
			break;

		case 3:

			holder.statusText.setText("Signed off");
			holder.detailText.setText(DateUtils.formatTimeOrDate(item.timestamp));

			if(priority < 0){
				holder.statusText.setText("Sent");
			}
			
			if(GlobalDataStore.flowType == 120){
				holder.statusText.setText("Check");
			}
			break;

		case 4:

			holder.statusText.setText("Signed off");
			holder.detailText.setText(DateUtils.formatTimeOrDate(item.timestamp));

			if(priority < 0){
				holder.statusText.setText("Closed");
			}
			
			// With approvalLevel 4 the status becomes "Approved" even when priority is negative,
			// except in flow 115, where "Signed off" or "Closed" is kept.
			if(GlobalDataStore.approvalLevel == 4 && GlobalDataStore.flowType != 115){
				holder.statusText.setText("Approved");
			}
			break;
		case 5:
			holder.statusText.setText("Submitted");
			break;
		case -1:
			holder.statusText.setText("Rejected");
			break;

		}

		holder.dateText.setText(item.modifiedDate);

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// currentRecordGuid and selectedRecordId both receive item.id.
				GlobalDataStore.currentRecordGuid = GlobalDataStore.selectedRecordId = item.id;
				GlobalDataStore.lastModifiedDate = item.modifiedDate;
				GlobalDataStore.activityReady = false;
				GlobalDataStore.selectedTypeCode = typeCode;
				GlobalDataStore.selectedPriority = Integer.parseInt(item.priority);

				// activityReady ends up true only for typeCodes 4, 3, 5 and -1; for example, an
				// entry with typeCode 2 leaves it false.
				if (GlobalDataStore.selectedTypeCode == 4 || GlobalDataStore.selectedTypeCode == 3 
						|| GlobalDataStore.selectedTypeCode == 5  || GlobalDataStore.selectedTypeCode == -1) {
					GlobalDataStore.activityReady = true;
				}
								
				GlobalDataStore.selectedRow = 0;
				CyKitMonitor.assignedDateTime = DateUtils.getNowIso();
				Intent intent = null;

				switch (GlobalDataStore.flowType) {
				case 115:
					// Flow 115 reverses the flag for typeCode 3, so only 4, 5 and -1 open the
					// event form with activityReady set.
					if (GlobalDataStore.selectedTypeCode == 3) {
						GlobalDataStore.activityReady = false;
					}
					intent = new Intent(activity, CyKitEventForm.class);
					break;
	
				case 120:
					intent = new Intent(activity, CyKitTransportForm.class);
					break;
				
				case 105:
					intent = new Intent(activity, CyKitListFlavours.class);
					break;
					
				case 100:
					// Only the staff report flow also passes the entry's user, label and timestamp
					// through the store.
					GlobalDataStore.alternateUserGuid = item.userGuid;
					GlobalDataStore.selectedLabel = item.modifiedDate;
					GlobalDataStore.reportDate = item.timestamp;
					intent = new Intent(activity, CyKitStaffReport.class);
					break;
				// The default branch means intent is always set, so startActivityForResult never
				// receives null.
				default:
					intent = new Intent(activity, CyKitMonitor.class);
					break;

				}

				activity.startActivityForResult(intent, 1111);

			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((CategoryData) items.get(groupPosition)).items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		SectionViewHolder holder;

		if (convertView == null) {

			if(GlobalDataStore.useNewLayout){
				convertView = inflater.inflate(R.layout.section_header_c2, null, false);
			}else{
				convertView = inflater.inflate(R.layout.section_header2, null, false);
			}

			holder = new SectionViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.txtTitle);

			convertView.setTag(holder);
		} else {

			holder = (SectionViewHolder) convertView.getTag();
		}

		// Only the title is shown; the expanded state does not change the header.
		final CategoryData item = (CategoryData) items.get(groupPosition);

		holder.titleText.setText(item.title);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
