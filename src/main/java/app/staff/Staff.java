/*
 * Holds one staff member's record as public fields, fills them from the local database and writes
 * them back. A new instance gets a random guid, a creation time and default status values.
 * loadStaff() replaces these with the stored row, turning minute counts into two-decimal hour
 * strings and money into currency text, and clears the new flag. save() then either inserts Staff,
 * Lnk_StaffRoles and StaffLocationTrace rows or updates the existing ones, turning hours back into
 * minutes. Static helpers keep a device-side list of staff guids added here, tagged by location,
 * in shared preferences; a separate helper empties that list when it is first called on a new day.
 */
package app.staff;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

/**
 * A mutable record with no validation: callers set the public fields directly, and save() reads
 * them as they stand.
 */
public class Staff {

    // staff details
    public String staffGuid = "";

    /**
     * Starts at -1; the constructor sets 3, the same value save() writes on insert, and
     * loadStaff() reads Staff.Rec_Status.
     */
    public int recStatus = -1;
    /**
     * Read from the role link row through the lnkRole_Status alias in selectQuery; save() never
     * writes this field.
     */
    public int roleRecStatus = -1;
    public String locationGuid = "";
    public String name = "";
    public String statusId = "";
    public String deptGuid = "";
    public String position = "";
    public String grade = "";
    public String qualifications = "";
    public String dob = "";
    public String homePhone = "";
    public String mobile = "";
    public String niNumber = "";
    public String employeeNumber = "";
    public String employmentStarted = "";
    public String employmentEnded = "";
    public int contractHoursPerWeek = 0;
    public int contractHoursPerMonth = 0;
    public String startTime = "";
    public String endTime = "";
    public int breakLengthMins = 0;
    /**
     * After loadStaff() this holds default-locale currency text, and save() writes that text
     * unchanged to CostPerHour.
     */
    public String costPerHour = "";
    public String payPerHour = "";
    public String address1 = "";
    public String address2 = "";
    public String address3 = "";
    public String city = "";
    public String county = "";
    public String postcode = "";
    public String email = "";
    public String notes = "";
    public String created = "";
    public String lastModified = "";
    public String emergencyInformation = "";
    public String spareString1 = "";
    public String spareBinary1 = "";
    /**
     * save() writes this both to Staff.SpareGUID2 and to Lnk_StaffRoles.RoleGuid.
     */
    public String roleGuid = "";
    /**
     * save() runs Double.parseDouble on this, so it must hold a number before saving: an empty
     * value throws, and save() returns false before anything is written.
     */
    public String weeklyHours = "";
    public String crbNumber = "";
    public String crbExpiry = "";

    /**
     * Hours as two-decimal strings such as "7.50" after loadStaff(); save() multiplies each by 60.
     * Like weeklyHours, each must be numeric before save(), which the empty defaults of a new
     * object are not.
     */
    public String mondayHours = "";
    public String tuesdayHours = "";
    public String wednesdayHours = "";
    public String thursdayHours = "";
    public String fridayHours = "";
    public String saturdayHours = "";
    public String sundayHours = "";

    public String staffTypeId = "";

    /**
     * Comes from StaffImages.Data for the Type 0 image; stays empty when the outer join finds no
     * image row.
     */
    public String imageUrl = "";

    /**
     * Chooses between the insert and update branches of save(); only the constructor, a successful
     * loadStaff() and a completed insert change it.
     */
    private Boolean isNew = false;

    /**
     * Ends with "WHERE Staff.StaffGuid = " so loadStaff() appends the escaped guid. The inner join
     * means a staff row with no Lnk_StaffRoles row returns nothing. With several link rows,
     * loadStaff() reads only the first.
     */
    private String     selectQuery = "SELECT Staff.Rec_Status, LocationGuid, Name, StatusId, DeptGuid, Position, Grade, " +
            "Qualifications, Mo, Tu, We, Th, Fr, Sa, Su " +
            ", DOB, HomePhone, Mobile, NINumber, EmployeeNumber, " +
            "DateEmploymentStarted, DateEmploymentEnded " +
            ", ContractHoursPerWeek, ContractHoursPerMonth, StartTime, EndTime, BreakLengthMins, CostPerHour " +
            ", PayPerHour, Address1, Address2, Address3, City, County, Postcode, Email, Staff.Notes, Staff.StaffTypeId " +
            ", Created, LastModified, EmergencyInformation, SpareString1, SpareBinary1, Lnk_StaffRoles.RoleGuid " +
            ", WeeklyHours, CRBNumber, CRBExpiry, StaffImages.Data AS ImageURL, Lnk_StaffRoles.Rec_Status AS lnkRole_Status " +
            "FROM Staff " +
            "INNER JOIN Lnk_StaffRoles ON Lnk_StaffRoles.StaffGuid = Staff.StaffGuid " +
                "LEFT OUTER JOIN StaffImages ON StaffImages.Type = 0 AND StaffImages.StaffGuid = Staff.StaffGuid " +
            "WHERE Staff.StaffGuid = ";

    /**
     * The defaults here match the fallbacks in loadStaff(): staffTypeId "0", and recStatus 3 as
     * written by save() on insert.
     */
    public Staff() {
        staffGuid = UUID.randomUUID().toString();
        created = DateUtils.getNowIso();
        isNew = true;
        recStatus = 3;
        statusId = "1";
        staffTypeId = "0";
    }

    // remembers a staff member added on this device for the current location
    public static void addMobileStaff(String staffGuid) {

        // All three mobile-staff helpers share this preferences file and its Mobile_Staff_* keys.
        SharedPreferences preferences = GlobalDataStore.currentActivity2.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Entries are indexed 0 to count-1, and the new one takes index count. With a count of 2
        // this writes Mobile_Staff_2 and sets the count to 3. Adding the same guid twice stores it
        // twice.
        int mobileStaffCount = preferences.getInt("Mobile_Staff_Count", 0);
        editor.putInt("Mobile_Staff_Count", mobileStaffCount + 1);
        // The guid is stored already SQL-quoted, so getMobileStaff() joins ready-quoted literals.
        editor.putString("Mobile_Staff_" + String.valueOf(mobileStaffCount), DatabaseUtils.sqlEscapeString(staffGuid));
        // The entry is tagged with GlobalDataStore.currentLocationGuid, and getMobileStaff() compares
        // against that same value.
        editor.putString("Mobile_Staff_" + String.valueOf(mobileStaffCount) + "_locationGuid", GlobalDataStore.currentLocationGuid);
        // apply() updates the in-memory preferences at once, so a later getMobileStaff() in the
        // same process sees the entry while the disk write runs in the background.
        editor.apply();
    }

    // comma separated, quoted guids of the mobile staff stored for the current location
    public static String getMobileStaff() {

        SharedPreferences preferences = GlobalDataStore.currentActivity2.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
        int     mobileStaffCount = preferences.getInt("Mobile_Staff_Count", 0);
        String  result = "";
        String  locationGuid = "";

        // Entries from other locations are skipped. With 'a' at L1, 'b' at L2 and 'c' at L1, and
        // L1 current, the result is "'a', 'c'". With no match the result is empty.
        for (int i = 0; i < mobileStaffCount; i++) {
            locationGuid = preferences.getString("Mobile_Staff_" + String.valueOf(i) + "_locationGuid", "");

            if (locationGuid.equals(GlobalDataStore.currentLocationGuid)) {
                if (result.length() == 0) {
                    result += preferences.getString("Mobile_Staff_" + String.valueOf(i), "");
                }
                else {
                    result += ", " + preferences.getString("Mobile_Staff_" + String.valueOf(i), "");
                }
            }
        }
        return result;
    }

    /**
     * Removes every entry, whatever its location, but only when the stored day differs from
     * today's short date. The first call each day clears the list and later calls that day do
     * nothing. A first-ever call finds an empty stored date, so it also clears. Any exception is
     * swallowed.
     */
    public static void clearMobileStaff() {
        try {
            SharedPreferences preferences = GlobalDataStore.currentActivity2.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor     = preferences.edit();

            String storedNow = DateUtils.formatDateShort(new Date(), false);
            String storedDate = preferences.getString("Mobile_Staff_Date", "");

            if (!storedNow.equalsIgnoreCase(storedDate)) {
                editor.putString("Mobile_Staff_Date", storedNow);

                int mobileStaffCount = preferences.getInt("Mobile_Staff_Count", 0);

                // first clear out old records
                if (mobileStaffCount > 0) {
                    for (int i = 0; i < mobileStaffCount; i++) {
                        editor.remove("Mobile_Staff_" + i);
                        editor.remove("Mobile_Staff_" + i + "_locationGuid");
                    }
                }

                // The date, the removals and the zero count share one editor, so the single
                // apply() commits them together.
                editor.putInt("Mobile_Staff_Count", 0);
                editor.apply();
            }
        }
        catch (Exception ignored) { }
    }

    // converts quarter-hour decimals such as 7.25 to 7:15
    public String decimalToTime(String decimal)
    {
        String res;
        // An empty string is treated as zero hours.
        if (decimal.length() == 0) {
            decimal = "0.00";
        }

        if (!decimal.equalsIgnoreCase("0.00")) {
            res = decimal.replace(".", ":");
            // The part after the dot picks the minutes: 25 gives :15, 50 gives :30, 75 gives :45,
            // and anything else gives :00. "7.25" becomes "7:15" and "7.10" becomes "7:00". Any
            // input other than empty or "0.00" must contain a dot, because the second split
            // element is read.
            res = res.split(":")[0] + (Integer.parseInt(res.split(":")[1]) == 25 ? ":15" : (Integer.parseInt(res.split(":")[1]) == 50 ? ":30" : (Integer.parseInt(res.split(":")[1]) == 75 ? ":45" : ":00")));
        } else {
            res = "0:00";
        }
        return res;
    }

    // converts quarter-hour times such as 7:15 to 7.25
    public String timeToDecimal(String time)
    {
        String res = "0.00";
        // Empty input and "0.00" both count as zero, so the method returns "0.00" for them.
        if (time.length() == 0 || time.equals("0.00")) {
            time = "0:00";
        }

        if (!time.equalsIgnoreCase("0:00")) {
            // Minutes 15, 30 and 45 map to .25, .50 and .75, and any other value maps to .00:
            // "8:30" gives "8.50" and "8:20" gives "8.00". Input other than zero must contain a
            // colon.
            res = time.split(":")[0] + (Integer.parseInt(time.split(":")[1]) == 15 ? ".25" : (Integer.parseInt(time.split(":")[1]) == 30 ? ".50" : (Integer.parseInt(time.split(":")[1]) == 45 ? ".75" : ".00")));
        }

        return res;
    }

    // query to fetch staff details from the database
    public void loadStaff(String _staffGuid)
    {
        // The guid is set even when no row is found. A fresh object then keeps isNew true, so its
        // next save() inserts under this guid.
        staffGuid = _staffGuid;

        try {
            String sql = selectQuery + DatabaseUtils.sqlEscapeString(staffGuid);

            ArrayList<Row> rows = GlobalDataStore.database.getRows(sql);
            // With no rows, every field except staffGuid keeps its previous value.
            if (!rows.isEmpty()) {
                this.isNew = false;

                Row row = rows.get(0);

                // isNew is already false here. Any exception below, such as parseInt on a null
                // status, jumps to the catch: fields set so far keep the loaded values and later
                // ones keep their old values.
                this.recStatus = Integer.parseInt(row.getValue("Rec_Status"));
                this.roleRecStatus = Integer.parseInt(row.getValue("lnkRole_Status"));
                this.locationGuid = row.getValue("LocationGuid");
                this.name = row.getValue("Name");
                this.statusId = row.getValue("StatusId");
                this.deptGuid = row.getValue("DeptGuid");
                if (this.deptGuid == null) {
                    this.deptGuid = "";
                }
                this.position = row.getValue("Position");
                if (this.position == null) {
                    this.position = "";
                }
                this.grade = row.getValue("Grade");
                if (this.grade == null) {
                    this.grade = "";
                }
                // An empty type is also replaced by "0", matching the constructor default.
                this.staffTypeId = row.getValue("StaffTypeId");
                if (this.staffTypeId == null || this.staffTypeId.length() == 0) {
                    this.staffTypeId = "0";
                }
                this.qualifications = row.getValue("Qualifications");
                if (this.qualifications == null) {
                    this.qualifications = "";
                }
                this.dob = row.getValue("DOB");
                if (this.dob == null) {
                    this.dob = "";
                }
                this.homePhone = row.getValue("HomePhone");
                if (this.homePhone == null) {
                    this.homePhone = "";
                }
                this.mobile = row.getValue("Mobile");
                if (this.mobile == null) {
                    this.mobile = "";
                }
                this.niNumber = row.getValue("NINumber");
                if (this.niNumber == null) {
                    this.niNumber = "";
                }
                this.employeeNumber = row.getValue("EmployeeNumber");
                if (this.employeeNumber == null) {
                    this.employeeNumber = "";
                }
                this.employmentStarted = row.getValue("DateEmploymentStarted");
                if (this.employmentStarted == null) {
                    this.employmentStarted = "";
                }
                this.employmentEnded = row.getValue("DateEmploymentEnded");
                if (this.employmentEnded == null) {
                    this.employmentEnded = "";
                }
                String hours = row.getValue("ContractHoursPerWeek");
                if (hours == null) {
                    hours = "0";
                }
                // A null or empty value counts as 0. A non-integer such as "37.5" throws and stops
                // the load.
                this.contractHoursPerWeek = Integer.parseInt(hours.length() == 0 ? "0" : hours);

                hours = row.getValue("ContractHoursPerMonth");
                if (hours == null) {
                    hours = "0";
                }
                this.contractHoursPerMonth = Integer.parseInt(hours.length() == 0 ? "0" : hours);
                this.startTime = row.getValue("StartTime");
                if (this.startTime == null) {
                    this.startTime = "";
                }
                this.endTime = row.getValue("EndTime");
                if (this.endTime == null) {
                    this.endTime = "";
                }
                hours = row.getValue("BreakLengthMins");
                if (hours == null) {
                    hours = "0";
                }
                this.breakLengthMins = Integer.parseInt(hours.length() == 0 ? "0" : hours);
                // A null or empty cost falls back to a zero amount, which the stripping below
                // turns into 0.00.
                this.costPerHour = row.getValue("CostPerHour");
                if (this.costPerHour == null) {
                    this.costPerHour = "£0.00";
                }
                this.costPerHour = this.costPerHour.length() == 0 ? "£0.00" : this.costPerHour;
                // Everything but digits and "-" is stripped and the result is divided by 100, so the
                // stored value must have exactly two decimals: "£12.50" becomes 1250 and then
                // 12.5, but "12.5" would become 1.25. The result uses the default locale's
                // currency format and is what save() writes back.
                this.costPerHour =  NumberFormat.getCurrencyInstance().format(Double.parseDouble(this.costPerHour.toString().replaceAll("[^0-9-]", "")) / 100);

                this.payPerHour = row.getValue("PayPerHour");
                if (this.payPerHour == null) {
                    this.payPerHour = "£0.00";
                }
                this.payPerHour = this.payPerHour.length() == 0 ? "£0.00" : this.payPerHour;
                // Same two-decimal rule as costPerHour: the stored text is stripped to digits and
                // sign, divided by 100, and formatted in the default locale's currency.
                this.payPerHour =  NumberFormat.getCurrencyInstance().format(Double.parseDouble(this.payPerHour.toString().replaceAll("[^0-9-]", "")) / 100);

                this.address1 = row.getValue("Address1");
                if (this.address1 == null) {
                    this.address1 = "";
                }
                this.address2 = row.getValue("Address2");
                if (this.address2 == null) {
                    this.address2 = "";
                }
                this.address3 = row.getValue("Address3");
                if (this.address3 == null) {
                    this.address3 = "";
                }
                this.city = row.getValue("City");
                if (this.city == null) {
                    this.city = "";
                }
                this.county = row.getValue("County");
                if (this.county == null) {
                    this.county = "";
                }
                this.postcode = row.getValue("Postcode");
                if (this.postcode == null) {
                    this.postcode = "";
                }
                this.email = row.getValue("Email");
                if (this.email == null) {
                    this.email = "";
                }
                this.notes = row.getValue("Notes");
                if (this.notes == null) {
                    this.notes = "";
                }
                this.created = row.getValue("Created");
                if (this.created == null) {
                    this.created = "";
                }
                this.lastModified = row.getValue("LastModified");
                if (this.lastModified == null) {
                    this.lastModified = "";
                }
                this.emergencyInformation = row.getValue("EmergencyInformation");
                if (this.emergencyInformation == null) {
                    this.emergencyInformation = "";
                }
                this.spareString1 = row.getValue("SpareString1");
                if (this.spareString1 == null) {
                    this.spareString1 = "";
                }
                this.spareBinary1 = row.getValue("SpareBinary1");
                if (this.spareBinary1 == null) {
                    this.spareBinary1 = "";
                }
                this.roleGuid = row.getValue("RoleGuid");
                if (this.roleGuid == null) {
                    this.roleGuid = "";
                }
                this.weeklyHours = row.getValue("WeeklyHours");
                if (this.weeklyHours == null) {
                    this.weeklyHours = "";
                }
                this.crbNumber = row.getValue("CRBNumber");
                if (this.crbNumber == null) {
                    this.crbNumber = "";
                }
                this.crbExpiry = row.getValue("CRBExpiry");
                if (this.crbExpiry == null) {
                    this.crbExpiry = "";
                }
                // Null here means the left join found no image row.
                this.imageUrl = row.getValue("ImageURL");
                if (this.imageUrl == null) {
                    this.imageUrl = "";
                }

                // day hours are stored in minutes
                this.mondayHours = row.getValue("Mo");
                if (this.mondayHours == null) {
                    this.mondayHours = "0.00";
                }
                this.mondayHours = this.mondayHours.length() == 0 ? "0.00" : this.mondayHours;
                // Minutes are converted to hours with two decimals: 450 becomes "7.50", which
                // decimalToTime shows as "7:30". The format uses Locale.US so the decimal separator
                // is a dot, and save() parses the result with Double.parseDouble.
                this.mondayHours = String.format(Locale.US, "%1.2f", (this.mondayHours == null ? 0 : Double.parseDouble(this.mondayHours) / 60));

                // The remaining days use the same null, empty and minutes-to-hours handling as
                // Monday.
                this.tuesdayHours = row.getValue("Tu");
                if (this.tuesdayHours == null) {
                    this.tuesdayHours = "0.00";
                }
                this.tuesdayHours = this.tuesdayHours.length() == 0 ? "0.00" : this.tuesdayHours;
                this.tuesdayHours = String.format(Locale.US, "%1.2f", (this.tuesdayHours == null ? 0 : Double.parseDouble(this.tuesdayHours) / 60));

                this.wednesdayHours = row.getValue("We");
                if (this.wednesdayHours == null) {
                    this.wednesdayHours = "0.00";
                }
                this.wednesdayHours = this.wednesdayHours.length() == 0 ? "0.00" : this.wednesdayHours;
                this.wednesdayHours = String.format(Locale.US, "%1.2f", (this.wednesdayHours == null ? 0 : Double.parseDouble(this.wednesdayHours) / 60));

                this.thursdayHours = row.getValue("Th");
                if (this.thursdayHours == null) {
                    this.thursdayHours = "0.00";
                }
                this.thursdayHours = this.thursdayHours.length() == 0 ? "0.00" : this.thursdayHours;
                this.thursdayHours = String.format(Locale.US, "%1.2f", (this.thursdayHours == null ? 0 : Double.parseDouble(this.thursdayHours) / 60));

                this.fridayHours = row.getValue("Fr");
                if (this.fridayHours == null) {
                    this.fridayHours = "0.00";
                }
                this.fridayHours = this.fridayHours.length() == 0 ? "0.00" : this.fridayHours;
                this.fridayHours = String.format(Locale.US, "%1.2f", (this.fridayHours == null ? 0 : Double.parseDouble(this.fridayHours) / 60));

                this.saturdayHours = row.getValue("Sa");
                if (this.saturdayHours == null) {
                    this.saturdayHours = "0.00";
                }
                this.saturdayHours = this.saturdayHours.length() == 0 ? "0.00" : this.saturdayHours;
                this.saturdayHours = String.format(Locale.US, "%1.2f", (this.saturdayHours == null ? 0 : Double.parseDouble(this.saturdayHours) / 60));

                this.sundayHours = row.getValue("Su");
                if (this.sundayHours == null) {
                    this.sundayHours = "0.00";
                }
                this.sundayHours = this.sundayHours.length() == 0 ? "0.00" : this.sundayHours;
                this.sundayHours = String.format(Locale.US, "%1.2f", (this.sundayHours == null ? 0 : Double.parseDouble(this.sundayHours) / 60));
            }
        } catch (Exception e) {
            // The failure is only logged, and the caller is not told that the load was partial.
            Log.v("AppSQM", "Load Staff - " + e.getMessage());
        }
    }

    /**
     * Inserts when isNew, otherwise updates. Any exception is logged and false returned. A failure
     * after the Staff insert leaves isNew true, so the rows already written stay and the next
     * save() inserts again.
     */
    public boolean save() {
        // One value set goes to the Staff table and the other to Lnk_StaffRoles. Every Staff
        // value, including the hour parsing, is built before the first database write.
        ContentValues contentValues = new ContentValues();
        ContentValues contentValues_StaffRoles = new ContentValues();

        try {

            contentValues.put("LocationGuid", locationGuid);
            contentValues.put("Name", name);
            contentValues.put("DeptGuid", deptGuid);
            contentValues.put("Position", position);
            contentValues.put("Grade", grade);
            contentValues.put("Qualifications", qualifications);
            contentValues.put("DOB", dob);
            contentValues.put("HomePhone", homePhone);
            contentValues.put("Mobile", mobile);
            contentValues.put("NINumber", niNumber);
            contentValues.put("EmployeeNumber", employeeNumber);
            contentValues.put("DateEmploymentStarted", employmentStarted);
            contentValues.put("DateEmploymentEnded", employmentEnded);
            contentValues.put("StartTime", startTime);
            contentValues.put("EndTime", endTime);
            contentValues.put("BreakLengthMins", String.valueOf(this.breakLengthMins));
            // Cost and pay are written as the currency text that loadStaff() produced, and
            // loadStaff() strips it back to a number when reading.
            contentValues.put("CostPerHour", costPerHour);
            contentValues.put("PayPerHour", payPerHour);
            contentValues.put("Address1", address1);
            contentValues.put("Address2", address2);
            contentValues.put("Address3", address3);
            contentValues.put("City", city);
            contentValues.put("County", county);
            contentValues.put("Postcode", postcode);
            contentValues.put("Email", email);
            contentValues.put("Notes", notes);
            contentValues.put("LastModified", DateUtils.getNowIso());
            contentValues.put("EmergencyInformation", emergencyInformation);
            contentValues.put("SpareString1", spareString1);
            contentValues.put("SpareBinary1", spareBinary1);
            contentValues.put("SpareGUID2" , roleGuid);
            // Hours go back to minutes: "7.50" times 60 is 450.0. A field that is empty or not
            // numeric throws here, before any write.
            contentValues.put("WeeklyHours", Double.parseDouble(weeklyHours) * 60);
            contentValues.put("Mo", Double.parseDouble(mondayHours) * 60);
            contentValues.put("Tu", Double.parseDouble(tuesdayHours) * 60);
            contentValues.put("We", Double.parseDouble(wednesdayHours) * 60);
            contentValues.put("Th", Double.parseDouble(thursdayHours) * 60);
            contentValues.put("Fr", Double.parseDouble(fridayHours) * 60);
            contentValues.put("Sa", Double.parseDouble(saturdayHours) * 60);
            contentValues.put("Su", Double.parseDouble(sundayHours) * 60);
            contentValues.put("CRBNumber", crbNumber);
            contentValues.put("CRBExpiry", crbExpiry);
            contentValues.put("StatusId", statusId);
            contentValues.put("StaffTypeId", staffTypeId);

            if (this.isNew) {
                // Rec_Id reuses the staff guid. The link row and the trace row get their own ids
                // below.
                contentValues.put("StaffGuid", staffGuid);
                contentValues.put("Rec_Id", staffGuid);
                contentValues.put("Rec_Status", "3");
                contentValues.put("ModifiedOn", DateUtils.getNowIso());
                contentValues.put("Created", DateUtils.getNowIso());

                // insertOrThrow throws on a failed insert, for example a duplicate guid, which
                // goes to the outer catch and makes save() return false.
                GlobalDataStore.database.database.insertOrThrow("Staff", null, contentValues);

                GlobalDataStore.debugEnabled = true;

                contentValues_StaffRoles.put("StaffGuid", staffGuid);
                contentValues_StaffRoles.put("RoleGuid", roleGuid);
                contentValues_StaffRoles.put("Rec_Id", UUID.randomUUID().toString());
                contentValues_StaffRoles.put("Rec_Status", "3");
                contentValues_StaffRoles.put("ModifiedOn", DateUtils.getNowIso());
                GlobalDataStore.database.database.insertOrThrow("Lnk_StaffRoles", null, contentValues_StaffRoles);

                // The trace row uses the staff guid as its LocationTraceGuid and starts its
                // duration now at this object's locationGuid.
                String insertTime = "INSERT INTO StaffLocationTrace " +
                        "(LocationTraceGuid, StaffGuid, LocationGuid, DurationStart, Rec_Id, Rec_Status, ModifiedOn) " +
                        "VALUES(" + DatabaseUtils.sqlEscapeString(staffGuid) + ", " + DatabaseUtils.sqlEscapeString(staffGuid) + ", " + DatabaseUtils.sqlEscapeString(locationGuid) + ", '" + DateUtils.getNowIso() + "', '" + UUID.randomUUID().toString() + "', 3, '" + DateUtils.getNowIso() + "')";

                GlobalDataStore.database.execute(insertTime);

                GlobalDataStore.debugEnabled = true;

                // This is reached only after all three inserts succeed, so from here on save()
                // takes the update branch.
                isNew = false;
            } else {
                // The update branch marks the row dirty and leaves StaffGuid, Created and
                // Rec_Status unchanged. The affected-row count is not checked, so a guid with no
                // stored row still returns true.
                contentValues.put("DataDirty", "1");
                GlobalDataStore.database.database.update("Staff", contentValues, "StaffGuid = ?", new String[] { staffGuid });
                try {
                    // A status of -1 becomes 4 and any other status stays as it is. A failure here
                    // is ignored and does not fail the save.
                    String upd_status = "UPDATE Staff SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE StaffGuid = " + DatabaseUtils.sqlEscapeString(staffGuid);

                    GlobalDataStore.database.execute(upd_status);
                }
                catch (Exception ignored) { }

                GlobalDataStore.debugEnabled = true;
                contentValues_StaffRoles.put("RoleGuid", this.roleGuid);
                contentValues_StaffRoles.put("DataDirty", "1");
                // Every link row for this staff member gets the current roleGuid and is marked
                // dirty.
                GlobalDataStore.database.database.update("Lnk_StaffRoles", contentValues_StaffRoles, "StaffGuid = ?", new String[] { this.staffGuid });
                try {
                    // Same -1 to 4 status step as for the Staff row, again with any failure
                    // ignored.
                    String upd_status = "UPDATE Lnk_StaffRoles SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE StaffGuid = " + DatabaseUtils.sqlEscapeString(this.staffGuid);

                    GlobalDataStore.database.execute(upd_status);
                }
                catch (Exception ignored) { }

                GlobalDataStore.debugEnabled = true;
            }
        }
        catch (Exception ex) {
            Log.v("AppSQM", "Save Staff - " + ex.getMessage());
            return false;
        }
        // Reached only when no exception escaped; failures in the two status updates were already
        // ignored.
        return true;
    }
}
