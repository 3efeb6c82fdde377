/*
 * Holds one staff time record in public fields and formats its minute counts as H:MM strings for
 * display. formatWorkedTime renders workedMinutes and formatMinutes renders minutes. Both show
 * negatives with a leading minus and, unless AppSettings.exactMinuteTimesheet is set, limit the
 * minute part to quarter hours.
 */
package app.list2;

import com.zalvevel.common.AppSettings;

import java.util.Date;

public class TimeEntry {
    public String name = "";
    public String guid;
    public String sourceGuid;
    public String note = "";
    public int minutes = 0;
    public String role = "";
    public Date date = null;
    public String startTime = "";
    public String endTime = "";
    public boolean checkedIn = false;
    public String timeSheetGuid = "";
    public String staffGuid = "";
    /**
     * -100 means no pending value; any other value makes formatMinutes show "0.00" for zero
     * minutes.
     */
    public int pendingMinutes = -100;
    public int breakMinutes = 0;
    public int overtimeMinutes = 0;
    public boolean highlighted = false;

    public int contractedMinutes = 0;
    public int workedMinutes = 0;
    public int paidMinutes = 0;
    public int roundedMinutes = 0;

    public String payPerHour = "0";

    public boolean blankIfZero = true;
    public boolean locked = false;

    public int adjustment = 0;

    public int lastMinutes = -100;

    /**
     * Works on the absolute value and adds the sign back. In quarter mode the remainder is not
     * rounded: anything other than 0, 15, 30 or 45 shows as :00. So 130 gives 2:10 in exact mode
     * but 2:00 otherwise, and -75 gives -1:15.
     */
    public String formatWorkedTime() {
        int min = this.workedMinutes;
        String value = "";
        // Zero shows as empty, or as "0.00" when blankIfZero is false.
        if (min == 0) {
            value = "";
           if (!blankIfZero) value = "0.00";
        }
        else {
            if (min < 0) min *= -1;
            int hour = min / 60;
            min = min % 60;

            value = String.valueOf(hour);
            if (this.workedMinutes < 0) {
                value = "-" + String.valueOf(hour);
            }

            if (AppSettings.exactMinuteTimesheet) {
                value = value + ":" + String.format("%02d", min);
            }
            else {
                if (min == 0) {
                    value = value + ":00";
                } else if (min == 15) {
                    value = value + ":15";
                } else if (min == 30) {
                    value = value + ":30";
                } else if (min == 45) {
                    value = value + ":45";
                } else {
                    value = value + ":00";
                }
            }
        }
        return value;
    }


    public String formatMinutes() {
        int min = this.minutes;
        String value = "";
        if (min == 0) {
            // Zero is blank only when blankIfZero holds and no pending value is set; otherwise it
            // shows "0.00".
            if (!blankIfZero || pendingMinutes != -100) {
                value = "0.00";
            }
        }
        else {
            if (min < 0) min *= -1;
            int hour = min / 60;
            min = min % 60;

            value = String.valueOf(hour);
            if (this.minutes < 0) {
                value = "-" + String.valueOf(hour);
            }

            if (AppSettings.exactMinuteTimesheet) {
                value = value + ":" + String.format("%02d", min);
            }
            else {
                // Round to nearest 15 minutes
                min = (int) (15 * Math.round((double) min / (double) 15));
                // A remainder of 53 or more rounds to 60, so the hour goes up by one and the
                // minutes fall through to :00. For example, 119 gives hour 1 and remainder 59,
                // which rounds to 60, so the result is 2:00. Math.round rounds up from the
                // midpoint, so a remainder of 8 becomes 15 while 7 becomes 0.
                if (min == 60) value = (this.minutes < 0 ? "-" : "") + String.valueOf(hour + 1);

                if (min == 0) {
                    value = value + ":00";
                } else if (min == 15) {
                    value = value + ":15";
                } else if (min == 30) {
                    value = value + ":30";
                } else if (min == 45) {
                    value = value + ":45";
                } else {
                    value = value + ":00";
                }
            }
        }
        return value;
    }
}
