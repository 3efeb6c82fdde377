/*
 * Binds Row records to row_shifts views that show a role description and the shift's start and end
 * times as HH:mm. Each time string longer than five characters first has any trailing UTC offset
 * cut off by offsetStart. The device's current offset is then appended, and DateUtils.parseDate
 * parses the result. Views are recycled through a ShiftRowHolder kept in the view tag.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ShiftListAdapter extends BaseAdapter
{
	private Activity activity;
	public ArrayList rows;
	private LayoutInflater inflater;

	public ShiftListAdapter(Activity a, ArrayList rows)
	{
		activity = a;
		this.rows = rows;
		inflater = LayoutInflater.from(a);	
	}
 
	
	public int getCount()
	{
		return rows.size();
	}
	
	public Row getItem(int position)
	{
		return (Row) rows.get(position);
	}
	
	public long getItemId(int position) 
	{
		return 0;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ShiftRowHolder holder;

		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.row_shifts, parent, false);
			holder = new ShiftRowHolder();

			holder.roleText = (TextView) convertView.findViewById(R.id.shiftsRoleText);
			holder.startText = (TextView) convertView.findViewById(R.id.shiftsStartText);
			holder.endText = (TextView) convertView.findViewById(R.id.shiftsEndText);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ShiftRowHolder) convertView.getTag();
		}
		
		Row row = (Row) rows.get(position);

        // The GMT calendar only supplies the current instant. The "Z" pattern formats that instant
        // in the default time zone, so timeZone holds the device's current offset, such as +0100.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
        Date localTime = cal.getTime();
		DateFormat dateFormat = new SimpleDateFormat("Z");
		String timeZone = dateFormat.format(localTime);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());



		String roleDescription = row.getValue("RoleDescription");
		String startTimeFull = row.getValue("StartTime");
        if (startTimeFull != null) {
            // Strings of five characters or fewer, such as "10:05", are left as they are and get
            // no offset added.
            if (startTimeFull.length() > 5){
                // For "10:05:00+01:00" the sign is at index 8, so the text becomes "10:05:00"
                // followed by the device offset. A string with no sign keeps all its characters
                // and just gains the offset.
                int signPos = offsetStart(startTimeFull);
                startTimeFull = startTimeFull.substring(0, signPos) + timeZone;
            }
        }
		String endTimeFull = row.getValue("EndTime");
        if (endTimeFull != null) {
            if (endTimeFull.length() > 5){
                int signPos = offsetStart(endTimeFull);
                endTimeFull = endTimeFull.substring(0, signPos) + timeZone;
            }
        }

		holder.roleText.setText(roleDescription);

		// Format times to 10:05 and set
		holder.startText.setText("");
		holder.endText.setText("");
		// Both fields were cleared above, so a missing or unparseable time shows blank. A
		// ParseException on the start time also skips the end time.
		try {
			if (startTimeFull != null && startTimeFull.length() > 0) {
				Date hours = DateUtils.parseDate(startTimeFull);
				holder.startText.setText(timeFormat.format(hours));
			}
			if (endTimeFull != null && endTimeFull.length() > 0) {
				Date hours = DateUtils.parseDate(endTimeFull);
				holder.endText.setText(timeFormat.format(hours));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	// Position of the offset sign after the time part, or the string length if there is none.
	private static int offsetStart(String time)
	{
		// Only a sign after the first ':' or 'T' counts, so hyphens in a date part before the time
		// are not taken as an offset.
		int timeStart = Math.max(time.indexOf(':'), time.indexOf('T'));
		int sign = Math.max(time.lastIndexOf('+'), time.lastIndexOf('-'));
		return sign > timeStart ? sign : time.length();
	}

	public static class ShiftRowHolder
	{
		public TextView roleText, startText, endText;
	}
}
