/*
 * Static helpers that format, parse and shift dates held as strings. Most results use one
 * ISO-style pattern with milliseconds and a numeric zone offset. Parsing goes through parseDate,
 * which tries several patterns in turn. The day-shifting and weekday helpers parse a string, copy
 * its day onto a Calendar set to the current moment, then pass the result to addDaysFormatted or a
 * SimpleDateFormat. Formatting and calendars use the default locale and time zone. Weekday and
 * month names built by switch are fixed English strings, while patterns with MMM, MMMM or EEEE
 * follow the default locale.
 */
package app.util2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Declared abstract and holds only static members, so it is used without creating instances.
 */
public abstract class DateUtils {

    public static String getNowDisplay(){
        Calendar cal = Calendar.getInstance();
        // MMM is the locale's short month name, so the text varies with the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getNowCompact(){
        Calendar cal = Calendar.getInstance();
        // Month comes first, then day, year and time, with no separators, giving a 14-digit
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String formatDateShort(Date dDate, Boolean showTime){
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy", Locale.getDefault());
        // showTime is a boxed Boolean, so passing null throws a NullPointerException when it is
        // unboxed here.
        if (showTime){
            sdf = new SimpleDateFormat("dd MMM yy HH:mm:ss", Locale.getDefault());
        }
        return sdf.format(dDate);
    }

    public static String formatDateTime(Date dDate, Boolean showTime){
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy", Locale.getDefault());
        if (showTime){
            // Unlike formatDateShort, the date part stays compact and the time has only hours and
            // minutes.
            sdf = new SimpleDateFormat("ddMMMyy HH:mm", Locale.getDefault());
        }
        return sdf.format(dDate);
    }

    public static String formatDayMonthYear(Date dDate){
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(dDate);
    }

    public static String formatIso(Date dDate){
        // Z writes the offset as a sign and four digits with no colon, which is the form
        // parseDate's first pattern reads back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        return sdf.format(dDate);
    }

    public static String formatIsoTimezone(Date dDate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.getDefault());
        // The text GMT is removed from the zone part, so a zone written as GMT plus an offset
        // keeps only the offset.
        return sdf.format(dDate).replace("GMT","");
    }

    public static String getDayAbbrev(){
        Calendar c = Calendar.getInstance();
        int weekDay = c.get(Calendar.DAY_OF_WEEK);

        String day = "";
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the cases follow that
        // order.
        switch (weekDay){
            case 1:
                day = "Su";
                break;
            case 2:
                day = "Mo";
                break;
            case 3:
                day = "Tu";
                break;
            case 4:
                day = "We";
                break;
            case 5:
                day = "Th";
                break;
            case 6:
                day = "Fr";
                break;
            case 7:
                day = "Sa";
                break;
        }
        return day;
    }

    public static String getDayName(){
        Calendar c = Calendar.getInstance();
        int weekDay = c.get(Calendar.DAY_OF_WEEK);

        String day = "";
        switch (weekDay){
            case 1:
                day = "Sunday";
                break;
            case 2:
                day = "Monday";
                break;
            case 3:
                day = "Tuesday";
                break;
            case 4:
                day = "Wednesday";
                break;
            case 5:
                day = "Thursday";
                break;
            case 6:
                day = "Friday";
                break;
            case 7:
                day = "Saturday";
                break;
        }
        return day;
    }

    public static String getDateLongDisplay(){
        Calendar cal = Calendar.getInstance();
        // EEEE and MMMM give the full weekday and month names in the default locale, unlike
        // getDayName's fixed English.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static int getDayOfWeekNumber(){
        Calendar c = Calendar.getInstance();
        // Returns 1 for Sunday through 7 for Saturday.
        return c.get(Calendar.DAY_OF_WEEK);
    }

    public static String getAdjustedDate(){
        Calendar c = Calendar.getInstance();
        int weekDay = c.get(Calendar.DAY_OF_WEEK);

        int dayAdj = 0;
        // Each offset moves today to the Friday of its week, with Saturday and Sunday counted as
        // the end of the week just passed. Sunday moves back 2, Saturday back 1, Monday forward 4
        // and Thursday forward 1. The current time of day is kept.
        switch (weekDay){
            case 1:
                dayAdj = -2;
                break;
            case 2:
                dayAdj = 4;
                break;
            case 3:
                dayAdj = 3;
                break;
            case 4:
                dayAdj = 2;
                break;
            case 5:
                dayAdj = 1;
                break;
            case 6:
                // -- keep adj 0
                break;
            case 7:
                dayAdj = -1;
                break;
        }
        return nowPlusDays(dayAdj);
    }

    public static String getWeekStartString(){
        String dateNow = getAdjustedDate();
        // Four days before that Friday is the same week's Monday. On a Saturday, for example, this
        // goes back one day to Friday and then four more to Monday.
        return addDaysFormatted(dateNow, -4);
    }

    // -------------------------------------------------------------------------------------------

    public static String addDaysFormatted(String dateStr, int days){
        // Only the parsed year, month and day are copied onto a Calendar holding the current
        // moment, so the result has the current time of day, not the input's. If parsing fails,
        // the current moment is returned with no days added.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        try {
            Date d = parseDate(dateStr);
            // Date.getYear returns the year minus 1900, hence the +1900; getMonth is already
            // zero-based, as Calendar expects.
            c.set(d.getYear()+1900, d.getMonth(), d.getDate());
            // Adding to DAY_OF_YEAR carries over month and year ends, so adding 1 to a year's last
            // day gives the next year's first day.
            c.add(Calendar.DAY_OF_YEAR, days);
            d = c.getTime();

        } catch (ParseException e) {
            // leave as today
        }
        return sdf.format(c.getTime());
    }

    public static String nowPlusDays(int days){
        Calendar c = Calendar.getInstance();
        // The current time of day is kept, and negative values go back.
        c.add(Calendar.DAY_OF_YEAR, days);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        return sdf.format(c.getTime());
    }

    /**
     * Patterns are tried in order: ISO with milliseconds and a numeric offset, ISO without
     * milliseconds, day/month/year with slashes, then date and time split by a space with no zone.
     * Only the last pattern's ParseException escapes, so callers see a failure only when all four
     * reject the text. Each parse reads from the start of the text and may ignore trailing
     * characters.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        Date d;
        try {
            d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(dateStr);
        } catch (ParseException e1) {
            try {
                d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(dateStr);
            } catch (ParseException e2) {
                try {
                    d =  new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(dateStr);
                } catch (ParseException e3) {
                    d =  new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault()).parse(dateStr);
                }
            }
        }
        return d;
    }

    public static Date parseDateOnly(String dateStr) throws ParseException {
        Date d;
        try {
            // Parsing reads only a leading match, so any text that starts with year-month-day,
            // even a full timestamp, succeeds here and loses its time. The fallback is reached
            // otherwise, and if it also fails its exception propagates.
            d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateStr);
        } catch (ParseException pe) {
            d =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SSSZ", Locale.getDefault()).parse(dateStr);
        }
        return d;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Each calendar is read in its own time zone with no conversion. The era is compared too,
        // so the same year number in different eras does not match.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isSameDate(Date dDate1, Date dDate2){
        // Unlike isSameDay, a null date gives false rather than an exception. Both dates are read
        // as days in the default time zone.
        if (dDate1 == null || dDate2 == null) return false;

        Calendar calendar1= Calendar.getInstance();
        calendar1.setTime(dDate1);

        Calendar calendar2= Calendar.getInstance();
        calendar2.setTime(dDate2);

        return isSameDay(calendar1, calendar2);
    }

    // ----------- date utils ---------------------------------------------------------------

    public static long millisBetween(Date d1, Date d2){
        // Positive when d1 is later than d2; a null argument throws.
        return d1.getTime() - d2.getTime();
    }

    public static Date truncateToDay(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Clearing hour, minute, second and millisecond in the default time zone gives local
        // midnight of the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static boolean isSameDayOf(String day1Str, String day2Str){
        try {
            Date d1 = parseDate(day1Str);
            Date d2 = parseDate(day2Str);
            return isSameDate(d1, d2);
        } catch (ParseException e) {
            // A string that parseDate rejects makes the result false instead of throwing.
            return false;
        }
    }

    public static int millisToDays(long millis){
        int retVal = 0;
        try {
            // A day is 86,400,000 ms, which fits in an int. Long division truncates toward zero,
            // so 129,600,000 ms (1.5 days) gives 1 and -129,600,000 ms gives -1.
            retVal = (int) (millis / (1000 * 60 * 60 * 24));
        }
        catch(Exception ex){
            // -- use the 0
        }
        return retVal;
    }

    public static String formatTimeOrDate(String dateStr){
        // Times from today show as a clock time, lower-cased to a form like 3:05 pm in an English
        // locale; other days show the month abbreviation and day. If dateStr cannot be parsed,
        // isSameDayOf returns false, parseDate then throws, and the input is returned unchanged.
        String dateNow = getNowIso();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
        try {
            boolean showTime = false;
            if (isSameDayOf(dateNow, dateStr)){
                sdf = new SimpleDateFormat("h:mm aa", Locale.getDefault());
                showTime = true;
            }

            Date date = parseDate(dateStr);
            String dt = sdf.format(date);
            if (showTime)
                dt = dt.toLowerCase(Locale.getDefault());
            return dt;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    public static String getMondayOf(String dateStr){
        Calendar c = Calendar.getInstance();
        try {
            Date d = parseDate(dateStr);
            c.set(d.getYear()+1900, d.getMonth(), d.getDate());
        } catch (ParseException e) {
            // leave as today
        }
        // If the string fails to parse, c keeps today, so the weekday below is today's.
        int weekDay = c.get(Calendar.DAY_OF_WEEK);

        int dayAdj = 0;
        // The offsets move the date to the Friday on or after it: Friday stays, Monday moves 4
        // days, Sunday 5 and Saturday 6, each landing on a Friday.
        switch (weekDay){
            case 1:
                dayAdj = 5;
                break;
            case 2:
                dayAdj = 4;
                break;
            case 3:
                dayAdj = 3;
                break;
            case 4:
                dayAdj = 2;
                break;
            case 5:
                dayAdj = 1;
                break;
            case 6:
                // -- keep adj 0
                break;
            case 7:
                dayAdj = 6;
                break;
        }
        // The input string is parsed again here. If it does not parse, addDaysFormatted returns
        // the current moment with no shift.
        return addDaysFormatted(dateStr, dayAdj);
    }

    public static String getDayNameOf(String dateStr, boolean longFormat){
        Calendar c = Calendar.getInstance();
        try {
            Date d = parseDate(dateStr);
            c.set(d.getYear()+1900, d.getMonth(), d.getDate());
        } catch (ParseException e) {
            // leave as today
        }
        // If the string fails to parse, this is today's weekday. The names below are fixed English
        // whatever the locale.
        int weekDay = c.get(Calendar.DAY_OF_WEEK);

        String day = "";

        switch (weekDay){
            case 1: // sunday
                if (longFormat) {
                    day = "Sunday";
                }else{
                    day = "Su";
                }
                break;
            case 2: // Monday
                if (longFormat) {
                    day = "Monday";
                }else{
                    day = "Mo";
                }
                break;
            case 3: // Tue
                if (longFormat) {
                    day = "Tuesday";
                }else{
                    day = "Tu";
                }
                break;
            case 4: // Wed
                if (longFormat) {
                    day = "Wednesday";
                }else{
                    day = "We";
                }
                break;
            case 5: // Thu
                if (longFormat) {
                    day = "Thursday";
                }else{
                    day = "Th";
                }
                break;
            case 6: // Fri
                if (longFormat) {
                    day = "Friday";
                }else{
                    day = "Fr";
                }
                break;
            case 7: // sat
                if (longFormat) {
                    day = "Saturday";
                }else{
                    day = "Sa";
                }
                break;
        }
        return day;
    }

    public static String getMonthName(Date d){
        String month = "";

        // Date.getMonth is zero-based, so +1 maps January to case 1.
        switch (d.getMonth()+1){
            case 1:
                month = "January";
                break;
            case 2:
                month = "February";
                break;
            case 3:
                month = "March";
                break;
            case 4:
                month = "April";
                break;
            case 5:
                month = "May";
                break;
            case 6:
                month = "June";
                break;
            case 7:
                month = "July";
                break;
            case 8:
                month = "August";
                break;
            case 9:
                month = "September";
                break;
            case 10:
                month = "October";
                break;
            case 11:
                month = "November";
                break;
            case 12:
                month = "December";
                break;
        }
        return month;
    }

    public static int getCurrentMonth(){
        Date dNow = new Date();
        return dNow.getMonth()+1;
    }

    public static int getCurrentYear(){
        Date d = new Date();
        // Date.getYear counts from 1900.
        return d.getYear()+1900;
    }

    public static int getCurrentWeekOfYear(){
        Calendar c = Calendar.getInstance();
        // Week numbers follow the default locale's first day of the week and its minimal days in
        // the first week, so the same day can get different numbers in different locales.
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    public static int getWeekOfYear(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    public static String getWeekStartOf(String dateStr){
        Calendar c = Calendar.getInstance();
        try {
            Date d = parseDate(dateStr);
            c.set(d.getYear()+1900, d.getMonth(), d.getDate());
        } catch (ParseException e) {
            // leave as today
        }
        int weekDay = c.get(Calendar.DAY_OF_WEEK);
        // GlobalDataStore.weekStartDay is compared with DAY_OF_WEEK values, and the result is how
        // many days back the week start lies, from 0 to 6. With weekStartDay 2 (Monday), a
        // Wednesday (4) gives 4-2=2, and a Sunday (1) gives 7-(2-1)=6, back to the previous
        // Monday.
        int weekStartDiff = 0;
        if (weekDay == com.zalvevel.common.GlobalDataStore.weekStartDay){
            weekStartDiff = 0;
        }else if (weekDay > com.zalvevel.common.GlobalDataStore.weekStartDay){
            weekStartDiff = weekDay-com.zalvevel.common.GlobalDataStore.weekStartDay;
        }else{
            weekStartDiff = 7-(com.zalvevel.common.GlobalDataStore.weekStartDay-weekDay);
        }

        // Negated so that addDaysFormatted moves backwards. On a parse failure, the current moment
        // is returned with no shift.
        return addDaysFormatted(dateStr, -weekStartDiff);
    }

    // ----------------------------------------------------------------------------------

    public static String getNowIso(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getNowCompactDate(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getNowFileStamp(){
        Calendar cal = Calendar.getInstance();
        // The date has no separators and a dash comes before hours and minutes, so the stamp has
        // no colons or slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-HHmm", Locale.getDefault());
        return sdf.format(cal.getTime());
    }


    // The kitchen screens' names for the helpers above.
    public static String addDays(String dateStr, int days) { return addDaysFormatted(dateStr, days); }
    public static Date startOfDay(Date date) { return truncateToDay(date); }
    public static String formatDate(Date date) { return formatIso(date); }
    public static long difference(Date d1, Date d2) { return millisBetween(d1, d2); }
    public static int toDays(long millis) { return millisToDays(millis); }
    public static String getNow() { return getNowIso(); }
    /**
     * Returns the full timestamp with time and offset, the same value as getNow.
     */
    public static String currentDateString() { return getNowIso(); }
    public static String getNowPlusDays(int days) { return nowPlusDays(days); }
    public static String getTodayName() { return getDayName(); }
    public static String getDayOfWeek(String dateStr, boolean longFormat) { return getDayNameOf(dateStr, longFormat); }
    /** The week's closing Friday (see getAdjustedDate). */
    public static String getWeekEnding() { return getAdjustedDate(); }

    /** The day (midnight) of a date and time, in the ISO form; unparseable input is returned as it is. */
    public static String toDayString(String dateStr) {
        try {
            // Parses the string, clears the time to local midnight, then formats, so a string with
            // a time becomes that day's midnight with the local offset.
            return formatIso(truncateToDay(parseDate(dateStr)));
        } catch (ParseException e) {
            return dateStr;
        }
    }

    public static String normalizeDateString(String dateStr) { return toDayString(dateStr); }

    /** The date a number of months on (or back, when negative), in the ISO form; unparseable input is returned as it is. */
    public static String addMonths(String dateStr, int months) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(parseDate(dateStr));
            // Calendar.add clamps the day to the target month's length, so day 31 plus one month
            // into a 30-day month gives day 30. The time of day is kept.
            c.add(Calendar.MONTH, months);
            return formatIso(c.getTime());
        } catch (ParseException e) {
            return dateStr;
        }
    }
}
