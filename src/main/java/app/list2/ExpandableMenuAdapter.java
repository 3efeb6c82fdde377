/*
 * Feeds an expandable list from a list of ExpandableGroup2 groups whose children are ActivityItem
 * entries. Group rows show the group title, and child rows show an item's title, status and date
 * text. Both row kinds reuse recycled views through holders kept in the view tag, and pick a plain
 * or standard layout from GlobalDataStore.usePlainLayout. Tapping a child chooses a screen by the
 * item's type. It first writes selection and date-range values into GlobalDataStore, then starts
 * that screen with startActivityForResult on the owning activity.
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

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitInTransfer;
import com.zalvevel.kit.CyKitMonitor;
import com.zalvevel.kit.CyKitQuestionnaireActivities;
import com.zalvevel.kit.CyKitReadMessage;
import com.zalvevel.kit.CyKitStaffMain;
import com.zalvevel.kit.CyKitStaffReport;
import com.zalvevel.kit.CyKitStockTake;
import com.zalvevel.kit.CyKitUptake;
import com.zalvevel.kit.CyKitUptakeDailySummary;

import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {
	/**
	 * Each element must be an ExpandableGroup2, and each child in those groups an ActivityItem,
	 * because getChild, getChildView and getGroupView cast without checking.
	 */
	public ArrayList groups;
	
	public Activity activity;
	private LayoutInflater inflater;
	
	public ExpandableMenuAdapter(Activity a, ArrayList groups) {
		activity = a;
		this.groups = groups;
		inflater = LayoutInflater.from(a);
	}
	
	/**
	 * cpos indexes the group and ipos the child within it; an index out of range throws from
	 * ArrayList.get.
	 */
	public Object getChild(int cpos, int ipos) {
		ExpandableGroup2 g = (ExpandableGroup2) groups.get(cpos);
		return g.children.get(ipos);
	}
	
	/**
	 * Every child and group id is 0, which matches hasStableIds returning false.
	 */
	public long getChildId(int cpos, int ipos) {
		return 0;
	}
	
	
	public static class ChildViewHolder {
		public RelativeLayout container;
		public TextView titleView;
		public TextView subtitleView;
		public TextView detailView;
	}
	
	public View getChildView(int cpos, final int ipos, boolean arg2, View cv, ViewGroup arg4) {
		View v = cv;
	    ChildViewHolder holder;
	    
	    // A layout is inflated only when no recycled view is passed in, so the usePlainLayout
	    // choice applies at inflation time. A recycled view keeps whichever layout it was built
	    // with.
	    if (v == null) {
	         if (GlobalDataStore.usePlainLayout)
	        	 v = inflater.inflate(R.layout.expandable_menu_child_plain, null, false);
	         else
	        	 v = inflater.inflate(R.layout.expandable_menu_child, null, false);
	         holder = new ChildViewHolder();
	         holder.container = (RelativeLayout)v.findViewById(R.id.menu_child_container);
	         
	         holder.titleView = (TextView)v.findViewById(R.id.menu_child_title);
	         holder.subtitleView = (TextView)v.findViewById(R.id.menu_child_subtitle);
	         holder.detailView = (TextView)v.findViewById(R.id.menu_child_detail);

	         v.setTag(holder);
	    }
	    else
	         holder = (ChildViewHolder) v.getTag();
	   
		ExpandableGroup2 g = (ExpandableGroup2) groups.get(cpos);
		
		final ActivityItem item = (ActivityItem)g.children.get(ipos);
		
		holder.titleView.setText(item.title);
		holder.subtitleView.setText(item.status);
		// The default subtitle colour is set on every bind before the overdue check. Without it, a
		// recycled row that showed an overdue item would keep the highlight colour.
		holder.subtitleView.setTextColor(activity.getResources().getColor(R.color.menu_subtitle));
		if (item.overdueFlag == 1)
			holder.subtitleView.setTextColor(activity.getResources().getColor(R.color.menu_subtitle_highlight));
		holder.detailView.setText(item.dateText);
		
		// Each bind installs a new listener capturing this row's item, replacing the one from the
		// view's previous use. Types other than 1 to 6 match no case, so the tap does nothing.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				
				switch (item.type) {
				case 1://Messages
					Bundle bundle = new Bundle();
					
					bundle.putString("Message", item.title);
			        bundle.putString("Note", item.note);
			        bundle.putString("DocumentGuid", item.guid);
			        bundle.putString("LookedAt", item.lookedAt);

            		intent = new Intent(activity, CyKitReadMessage.class);
            		intent.putExtras(bundle);
        			activity.startActivityForResult(intent, 1011);
        			
					break;
				case 2://Uptake
					// With data collection enabled, the uptake date range is computed into
					// GlobalDataStore before the daily summary opens; otherwise the plain uptake
					// screen opens with no date setup.
					if (GlobalDataStore.isDataCollectionEnabled) {
						GlobalDataStore.uptakeViewMode = 1;
						// A null or empty sortDate falls back to the current date string, so the
						// range is always anchored on some day.
						if ((item.sortDate == null) || (item.sortDate.equals("") ))
							GlobalDataStore.uptakeFromDate = DateUtils.normalizeDateString(DateUtils.currentDateString());
						else
							GlobalDataStore.uptakeFromDate = DateUtils.normalizeDateString(item.sortDate);
						// Any exception while parsing or formatting is swallowed. uptakeFromDate
						// then keeps its normalized value, uptakeToDate and uptakeCurrentDate keep
						// whatever they held before, and the screen still opens.
						try {
							Date dFrom = DateUtils.truncateToDay(DateUtils.parseDate(GlobalDataStore.uptakeFromDate));

							GlobalDataStore.uptakeFromDate = DateUtils.formatDate(dFrom);
							// The date returned by addMonths with -4 seeds the calendar, and the
							// next step moves it forward one month.
							Date d = DateUtils.parseDate(DateUtils.addMonths(GlobalDataStore.uptakeFromDate, -4));
							
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
							
							
							int mon = cal.get(Calendar.MONTH);
							int year = cal.get(Calendar.YEAR);
							if (mon ==12) {
								year = year + 1;
								mon = 1;
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, mon);
		    				}
							else {
								// Calendar months run 0 to 11; setting month 11 plus one is
								// normalised by the lenient Calendar into January of the following
								// year when the time is read.
								cal.set(Calendar.MONTH, mon + 1);
		    				}
							
							d = DateUtils.parseDate(DateUtils.addMonths(DateUtils.formatDate(dFrom), -1));
							// The end of the range is the adjusted calendar time cut to the day,
							// and the current date is today cut to the day.
							GlobalDataStore.uptakeToDate = DateUtils.truncateToDay(DateUtils.truncateToDay(cal.getTime()));
							GlobalDataStore.uptakeCurrentDate = DateUtils.truncateToDay(new Date());
						} catch (Exception e) {
						
						}
						
						intent = new Intent(activity, CyKitUptakeDailySummary.class);
					}
					else
						intent = new Intent(activity, CyKitUptake.class);

					// Uptake shares request code 1011 with messages; tasks use 1111, and staff,
					// stocktake and transfer use 1101.
					activity.startActivityForResult(intent, 1011);
					break;
				case 3://task
					GlobalDataStore.questionnaireGuid = item.questionnaireGuid;
					GlobalDataStore.formTitle = item.shortDescription;
					GlobalDataStore.formKind = item.questionnaireType;
					GlobalDataStore.signoffOption = item.signoffOption;
					GlobalDataStore.flavourSignoffOption = item.flavourSignoffOption;
					GlobalDataStore.storeOnPdaDays = item.keepDays;
					GlobalDataStore.styleId = item.styleId;
					// activeTaskGuid copies currentRecordGuid, so it must be assigned after
					// currentRecordGuid.
					GlobalDataStore.currentRecordGuid = item.guid;
					GlobalDataStore.activeTaskGuid = GlobalDataStore.currentRecordGuid;
					GlobalDataStore.activityReady = false;
					GlobalDataStore.activityStatusId = item.activityStatusId;
					GlobalDataStore.taskStyleId = item.taskStyleId;
					// activityStatusId 4, 5 or -1 opens the task as already performed (read-only). Any
					// other value leaves activityReady false.
					if ( (GlobalDataStore.activityStatusId == 4) || (GlobalDataStore.activityStatusId == -1) || (GlobalDataStore.activityStatusId == 5)) {
						GlobalDataStore.activityReady = true;
					}
					// Each opened task starts again at step 0, whatever step a previous task
					// reached.
					GlobalDataStore.taskStepIndex = 0;

					// This static field on CyKitMonitor is set even when type 100 sends the user
					// to a different screen.
					CyKitMonitor.assignedDateTime = item.sortDate;
					
					// Type 100 opens the staff report when alternateUserGuid is non-empty, otherwise
					// the questionnaire list. alternateUserGuid must not be null here.
					if (GlobalDataStore.formKind == 100) {
						GlobalDataStore.alternateUserGuid = item.staffGuid;
						GlobalDataStore.reportTitle = item.status;
						GlobalDataStore.reportDate = item.sortDate;
						if (GlobalDataStore.alternateUserGuid.length() == 0)
							intent = new Intent(activity, CyKitQuestionnaireActivities.class);
						else
							intent = new Intent(activity, CyKitStaffReport.class);
					}
					else
						intent = new Intent(activity, CyKitMonitor.class);
					
					activity.startActivityForResult(intent, 1111);									
					break;
				case 4://staff main
					intent = new Intent(activity, CyKitStaffMain.class);
					activity.startActivityForResult(intent, 1101);
					break;
				case 5://to stocktake
					 // Stocktake opens with an empty SupplierGuid extra.
					 Bundle extras = new Bundle();
					    extras.putString("SupplierGuid", "");
					    intent = new Intent(activity,CyKitStockTake.class);
					    intent.putExtras(extras);
					    activity.startActivityForResult(intent, 1101);
						break;
				case 6: //StockTransfer
					
					// The extras variable declared in case 5 is reused, but it holds a new
					// Bundle, so no extras carry over.
					extras = new Bundle();
					
					extras.putString("StockTransferGuid", item.stockTransferGuid);
					extras.putString("LocationInId", item.locationInId);
					extras.putString("LocationInAddress", item.locationInAddress);
					extras.putString("LocationOutId", item.locationOutId);
					extras.putString("LocationOutAddress", item.locationOutAddress);
					extras.putString("NoteOut", item.transferNote);
					// StatusId is the only integer extra; the rest are strings copied from the
					// item.
					extras.putInt("StatusId", item.statusId);

            		intent = new Intent(activity, CyKitInTransfer.class);
            		intent.putExtras(extras);
        			activity.startActivityForResult(intent, 1101);					
					
					break;
				}
			}
		});
		
		return v;
	}

    @Override
	public int getChildrenCount(int cpos) {
		ExpandableGroup2 g = (ExpandableGroup2)groups.get(cpos);
		return g.children.size();
	}

	public Object getGroup(int arg0) {
		return groups.get(arg0);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int arg0) {
		return 0;
	}
	
	public static class GroupViewHolder {
		public TextView titleView;
	}

	/**
	 * Recycles views in the same way as getChildView, and sets only the title on each bind.
	 */
	public View getGroupView(int arg0, boolean arg1, View cv, ViewGroup arg3) {
		View v = cv;
		GroupViewHolder holder;
		
	    if (v == null) {
	         if (GlobalDataStore.usePlainLayout)
	        	 v = inflater.inflate(R.layout.expandable_menu_group_plain, null, false);
	         else
	        	 v = inflater.inflate(R.layout.expandable_menu_group, null, false);
	         
	         holder = new GroupViewHolder();
	         holder.titleView = (TextView)v.findViewById(R.id.menu_group_title);
	         v.setTag(holder);
	    }
	    else
	         holder = (GroupViewHolder) v.getTag();
	    
		ExpandableGroup2 g = (ExpandableGroup2)groups.get(arg0);
		
		holder.titleView.setText(g.title);

		return v;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children report as not selectable; taps are handled by the click listener that getChildView
	 * sets on each child view.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
