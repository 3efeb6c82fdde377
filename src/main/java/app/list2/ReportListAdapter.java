/*
 * Turns a list of Row objects into one list row per day for a BaseAdapter-backed list. getView
 * reuses each row view through a ReportViewHolder kept in the view's tag. It reads the day,
 * worked, contract and sick minutes, the absence reason and the check-in/out times from the Row,
 * converts minute counts to hour-plus-minute text, and then shows or hides the optional lines. The
 * items list is held by reference and cast to Row on each access, so every element must be a Row.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.kit.CyKitStaffReport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReportListAdapter extends BaseAdapter {

	/**
	 * Raw list held by reference. getItem casts each element to Row, so a non-Row element fails
	 * with ClassCastException once its row is drawn.
	 */
	public ArrayList items;
	private LayoutInflater inflater;

	public ReportListAdapter(Activity activity, ArrayList items) {
		this.items = items;
		this.inflater = LayoutInflater.from(activity);
	}

	/**
	 * Caches the five TextViews looked up once per inflated view, so recycled views skip
	 * findViewById.
	 */
	public static class ReportViewHolder {
		public TextView dayText;
		public TextView workedText;
		public TextView absenceText;
		public TextView reasonText;
		public TextView checkText;
	}

	@Override
	public Row getItem(int position) {

		return (Row) this.items.get(position);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ReportViewHolder viewHolder = null;

		if (view == null) {
			// No view in list to re-use, inflate it.
			view = inflater.inflate(R.layout.list_state_item, null, false);
			viewHolder = new ReportViewHolder();
			viewHolder.dayText = (TextView) view.findViewById(R.id.dayText);
			viewHolder.workedText = (TextView) view.findViewById(R.id.workedText);
			viewHolder.absenceText = (TextView) view.findViewById(R.id.absenceText);
			viewHolder.reasonText = (TextView) view.findViewById(R.id.reasonText);
			viewHolder.checkText = (TextView) view.findViewById(R.id.checkText);
			view.setTag(viewHolder);
		} else {
			// Views inflated here always carry a ReportViewHolder tag, which makes this cast hold
			// for recycled views.
			viewHolder = (ReportViewHolder) view.getTag();
		}
		
		Row row = getItem(position);

		String day = row.getValue("DayOfweek");
		String minsWorked = row.getValue("HoursWorked");
		String minsContract = row.getValue("ContractHoursPerDay");
		String minsOffSick = row.getValue("HoursOffSick");
		String absentReason = row.getValue("AbsentReason");
		String startTime = row.getValue("StartTime");
		String endTime = row.getValue("EndTime");
		
		// Missing times become empty strings so the length checks below can decide whether the
		// check line is shown.
		if (startTime == null) {
			startTime = "";
		}
		if (endTime == null) {
			endTime = "";
		}
		
		String hoursWorked = "";
		String hoursOffSick = "";
		String hoursContract = "";
		try {
			// The worked conversion has its own try block. If HoursWorked is null or not a number,
			// only the worked string stays empty. A value of 450 is meant to read
			// back as hour 7 and minute 30, shown as "7" followed by formatMinutes(30).
			Date workedDate = CommonUtils.getDateFromMinutes(Integer.parseInt(minsWorked));
			hoursWorked = String.valueOf(workedDate.getHours()) + CyKitStaffReport.formatMinutes(workedDate.getMinutes());
			Integer.parseInt(minsWorked);
		} catch (Exception ex) {
		}
		// Absence and contract conversions share one try block. If the sick minutes fail to parse,
		// for example a reason with no HoursOffSick, the contract text is skipped too and stays
		// empty.
		try {
			// Sick minutes are converted only when an absence reason exists, the same condition
			// that later shows the absence lines.
			if (absentReason != null && absentReason.length() > 0) {
				Date offSickDate = CommonUtils.getDateFromMinutes(Integer.parseInt(minsOffSick));
				hoursOffSick = String.valueOf(offSickDate.getHours()) + CyKitStaffReport.formatMinutes(offSickDate.getMinutes());	
			}
			if (minsContract != null && minsContract.length() > 0) {
				Date contractDate = CommonUtils.getDateFromMinutes(Integer.parseInt(minsContract));
				int contractMins = Integer.parseInt(minsContract);
				hoursContract = String.valueOf(contractDate.getHours()) + CyKitStaffReport.formatMinutes(contractDate.getMinutes());
			}
		} catch (Exception ex) {
		}
		
		// Optional lines are hidden first because a recycled view may still show them from an
		// earlier row.
		viewHolder.absenceText.setVisibility(View.GONE);
		viewHolder.reasonText.setVisibility(View.GONE);
		viewHolder.checkText.setVisibility(View.GONE);
		
		viewHolder.dayText.setText(day);
		// The worked line is always shown. When conversion failed, nothing follows the label.
		viewHolder.workedText.setText("Worked hours: " + hoursWorked);
		if (absentReason != null && absentReason.length() > 0) {
			viewHolder.absenceText.setText("Absence hours: " + hoursOffSick);
			viewHolder.reasonText.setText("Reason: " + absentReason);
			viewHolder.absenceText.setVisibility(View.VISIBLE);
			viewHolder.reasonText.setVisibility(View.VISIBLE);
		}		
			
		// Each non-empty time is parsed by DateUtils.parseDate and reformatted as 24-hour HH:mm.
		// If either parse throws, setText is never reached and the check line stays hidden. With
		// only a start time, the text ends with an empty "Checked out: ".
		if (startTime.length() > 0 || endTime.length() > 0) {
			try {
				DateFormat dft = new SimpleDateFormat("HH:mm");
				if (startTime.length() > 0) {
					startTime = dft.format(DateUtils.parseDate(startTime));
				}
				if (endTime.length() > 0) {
					endTime = dft.format(DateUtils.parseDate(endTime));
				}
				viewHolder.checkText.setText("Checked in: " + startTime + " Checked out: " + endTime);
				viewHolder.checkText.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}
		}
		
		return view;
	}
	
}
