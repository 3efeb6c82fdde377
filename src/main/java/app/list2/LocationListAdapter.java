/*
 * Lists locations as rows showing their address and tints each row by its numeric DType value.
 * Tapping a row loads that location's details through CyKitMain, then opens a screen chosen by the
 * mode passed to the constructor. Each screen is started with request code 99; unknown modes, and
 * the orders mode when no device code is set, start no screen.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Row;

import com.zalvevel.common.CyFolderView;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitAttendanceList;
import com.zalvevel.kit.CyKitMain;
import com.zalvevel.kit.CyKitOrders;
import com.zalvevel.kit.CyKitReportSummary;
import com.zalvevel.kit.CyKitStaffMain;
import com.zalvevel.kit.CyKitUptake;
import com.zalvevel.kit.CyKitUptakeDailySummary;
import com.zalvevel.kit.R;

import java.util.ArrayList;

public class LocationListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Selects the screen opened on tap; the values handled are 151, 102, 801, 120, 108 and 106.
	 */
	private int mode;
	public ArrayList items;

	public LocationListAdapter(Activity activity, ArrayList data, int mode) {
		this.activity = activity;
		this.items = data;
		this.mode = mode;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * Items must be Row objects; any other element fails the cast.
	 */
	public Row getItem(int position) {
		return (Row) items.get(position);
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return 0;
	}

	public static class ViewHolder {
		public TextView addressText;
		public RelativeLayout background;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.location_row, null, false);

			holder = new ViewHolder();

			holder.background = (RelativeLayout) convertView.findViewById(R.id.backgroundLayout);
			holder.addressText = (TextView) convertView.findViewById(R.id.txtAddress);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		final Row row = (Row) items.get(position);

		holder.addressText.setText(row.getValue("Address1"));

		// A missing or non-numeric DType makes parseInt throw, and the catch falls back to 0,
		// which means a transparent background.
		int deviceType = 0;
		try {
			String dType = row.getValue("DType");
			deviceType = Integer.parseInt(dType);
		} catch (Exception e) {
			deviceType = 0;
		}

		// The background is reset first so a recycled row never keeps an earlier tint; values
		// other than 0 and 1 fall to the default case and stay transparent.
		holder.background.setBackgroundResource(android.R.color.transparent);

		switch (deviceType) {
		case 0:
			holder.background.setBackgroundResource(android.R.color.transparent);
			break;
		case 1:
			// For example, DType "1" gives a red background, while "7" or "abc" gives none.
			holder.background.setBackgroundResource(R.color.ForceRedText);
			break;

		default:
			break;
		}

		// The listener captures this row's Row, so each recycled view gets a new listener bound to
		// its current item.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Details are loaded before the switch, so even a tap that opens no screen still
				// loads the location.
				CyKitMain.loadLocationDetails(row.getValue("LocationGuid"));
				Intent intent = null;

				switch (mode) {
				case 151:
					// An empty device code means no order account, so a notice naming the location
					// address is shown and intent stays null.
					if (GlobalDataStore.deviceCode.length() != 0) {
						intent = new Intent(activity, CyKitOrders.class);
					} else {
						// no order account set: show a notice instead of opening orders
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.no_order_account_title);
						builder.setMessage(activity.getString(R.string.no_order_account_message1) + " " + GlobalDataStore.locationAddress
								+ " " + activity.getString(R.string.no_order_account_message2));
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					break;

				case 102:
					intent = new Intent(activity, CyKitStaffMain.class);
					break;

				case 801:
					intent = new Intent(activity, CyKitReportSummary.class);
					break;

				case 120:
					Bundle bun = new Bundle();
					// The folder view receives view type 4 through the extras bundle.
					bun.putInt("FolderViewType", 4);
					intent = new Intent(activity, CyFolderView.class);
					intent.putExtras(bun);
					break;

				case 108:
					intent = new Intent(activity, CyKitAttendanceList.class);
					break;

				case 106:

					// When data collection is enabled, it is validated before the daily summary
					// opens; otherwise the plain uptake screen opens.
					if(GlobalDataStore.isDataCollectionEnabled){
						GlobalDataStore.validateDataCollection();
						intent = new Intent(activity, CyKitUptakeDailySummary.class);
					}else{
						intent = new Intent(activity, CyKitUptake.class);
					}
					break;

				}

				// Null here means either an unhandled mode or a blocked orders case, and in both
				// cases nothing is started.
				if (intent != null) {
					activity.startActivityForResult(intent, 99);
				}
			}
		});
		
		return convertView;
	}
}
