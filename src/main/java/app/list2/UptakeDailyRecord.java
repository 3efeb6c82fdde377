/*
 * Holds one uptake category's data for seven consecutive days and writes it to the UptakeDailyData
 * table. The constructor takes day 0's date and derives days 1 to 6 by stepping back one day at a
 * time. saveUptake opens one database transaction and visits days 6 down to 0. It passes each day
 * to saveRecord if that day has a creator guid, or if it falls back to fallbackValue under its
 * week lock. saveRecord inserts when the day's guid is empty and stores the new UUID back into
 * that day's guid field; otherwise it updates. The SQL text comes from buildInsertSql or
 * buildUpdateSql, built from this record's fields and static GlobalDataStore values.
 */
package app.list2;

import android.util.Log;

import app.util2.CommonUtils;
import app.util2.DateUtils;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitUptakeDailySummary;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class UptakeDailyRecord {
    public String guidDay0 = "";
    public String guidDay1 = "";
    public String guidDay2 = "";
    public String guidDay3 = "";
    public String guidDay4 = "";
    public String guidDay5 = "";
    public String guidDay6 = "";
    public String locationName = "";
    /**
     * The value written for a day that has no creator guid, when that day's week lock is set and
     * the day has no record yet; an empty string turns the fallback off.
     */
    public String fallbackValue = "";
    public boolean isLoaded;
    public String categoryGuid = "";
    public String noteText = "";
    /**
     * Parsed as a double by buildInsertSql; zero or unparseable text triggers the stored-rate and
     * meal-price fallbacks there.
     */
    public String dataValue = "0";
    public String categoryTypeId = "0";
    public String dataTypeId = "0";
    public String dataEntryMethod = "Integer";
    /**
     * Passed, together with the current location, to GlobalDataStore.getUptakeRate when dataValue
     * gives zero.
     */
    public int categoryIndex = 0;
    public Date assignedDate;
    public Date assignedDateDay1;
    public Date assignedDateDay2;
    public Date assignedDateDay3;
    public Date assignedDateDay4;
    public Date assignedDateDay5;
    public Date assignedDateDay6;
    public Boolean isDirty = Boolean.FALSE;
    public Boolean isLocked = Boolean.FALSE;
    public String numberOnSchoolRole = "0";
    public double rate = 0;
    public double categoryRate = 0;
    public boolean isValid = false;
    // Day 0
    public double valueDay0;
    /**
     * A non-empty creator guid makes saveUptake write valueDay0 for this day whatever the week
     * lock says; the same holds for each later day's fields.
     */
    public String creatorGuidDay0 = "";
    public String noteDay0 = "";
    public Boolean enabledDay0 = Boolean.FALSE;
    // Day 1
    public double valueDay1;
    public String creatorGuidDay1 = "";
    public String noteDay1 = "";
    public Boolean enabledDay1 = Boolean.FALSE;
    // Day 2
    public double valueDay2;
    public String creatorGuidDay2 = "";
    public String noteDay2 = "";
    public Boolean enabledDay2 = Boolean.FALSE;
    // Day 3
    public double valueDay3;
    public String creatorGuidDay3 = "";
    public String noteDay3 = "";
    public Boolean enabledDay3 = Boolean.FALSE;
    // Day 4
    public double valueDay4;
    public String creatorGuidDay4 = "";
    public String noteDay4 = "";
    public Boolean enabledDay4 = Boolean.FALSE;
    // Day 5
    public double valueDay5;
    public String creatorGuidDay5 = "";
    public String noteDay5 = "";
    public Boolean enabledDay5 = Boolean.FALSE;
    // Day 6
    public double valueDay6;
    public String creatorGuidDay6 = "";
    public String noteDay6 = "";
    public Boolean enabledDay6 = Boolean.FALSE;
    public double amountDefault = 0;
    // The daily summary's category row: its description, value limits, daily/monthly forcing and
    // whether it is a section's total row; total is the week's sum, recordType 1 a trading-day row.
    public String uptakeGuid = "";
    public String description = "";
    public double minValue = 0;
    public double maxValue = 30000;
    public Boolean forceDaily = Boolean.FALSE;
    public boolean forceMonthly;
    public boolean isTotal;
    public int recordType;
    public double total;
    // Per-day edit locks of the summary grid, by column (0 Saturday .. 6 Friday).
    public Boolean readOnly0 = Boolean.FALSE, readOnly1 = Boolean.FALSE, readOnly2 = Boolean.FALSE, readOnly3 = Boolean.FALSE,
            readOnly4 = Boolean.FALSE, readOnly5 = Boolean.FALSE, readOnly6 = Boolean.FALSE;

    // Constructor
    public UptakeDailyRecord(String date) {
        // If a parse fails, the exception is printed and any dates not yet set stay null; an
        // unparseable date argument leaves every date null.
        try {
            this.isLoaded = false;

            this.assignedDate = DateUtils.parseDate(date);

            this.guidDay0 = "";

            // Each day is built from the one before it: format it as ISO text, shift it by -1 day
            // with addDaysFormatted, parse it back and truncate it to the day, so these steps must
            // stay in this order. Day 0 itself never goes through truncateToDay and keeps any time
            // of day it was parsed with.
            this.assignedDateDay1 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDate), -1))); // minus 1 day
            this.guidDay1 = "";

            this.assignedDateDay2 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDateDay1), -1))); // minus 1 day
            this.guidDay2 = "";

            this.assignedDateDay3 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDateDay2), -1))); // minus 1 day
            this.guidDay3 = "";

            this.assignedDateDay4 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDateDay3), -1))); // minus 1 day
            this.guidDay4 = "";

            this.assignedDateDay5 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDateDay4), -1))); // minus 1 day
            this.guidDay5 = "";

            this.assignedDateDay6 = DateUtils.truncateToDay(DateUtils.parseDate(DateUtils.addDaysFormatted(DateUtils.formatIso(this.assignedDateDay5), -1))); // minus 1 day
            this.guidDay6 = "";
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    public void saveUptake() {
        try {
            // All seven writes share this transaction. An exception that escapes the block skips
            // setTransactionSuccessful, so endTransaction in finally rolls every day back.
            // saveRecord catches CypDatabase.DatabaseException itself, so those failures neither
            // stop later days nor prevent the commit.
            GlobalDataStore.database.database.beginTransaction();

            // Save last week date first
            if (this.creatorGuidDay6.length() > 0) {
                // For example, an empty creatorGuidDay6 with weekLockA set, fallbackValue "5" and
                // an empty guidDay6 inserts a day 6 record with value "5". If guidDay6 is already
                // set, nothing is written for day 6. With a creator guid, a valueDay6 of 3.0 is
                // saved as the text "3.0".
                this.guidDay6 = saveRecord(this.guidDay6, this.assignedDateDay6, String.valueOf(this.valueDay6), this.creatorGuidDay6, this.noteDay6);
            } else if (CyKitUptakeDailySummary.weekLockA && this.fallbackValue.length() > 0) {
                if (this.guidDay6.length() == 0) {
                    this.guidDay6 = saveRecord(this.guidDay6, this.assignedDateDay6, String.valueOf(this.fallbackValue), this.creatorGuidDay6, this.noteDay6);
                }
            }

            // Days 5 down to 0 follow the same rule, using locks B to G in turn.
            if (this.creatorGuidDay5.length() > 0) {
                this.guidDay5 = saveRecord(this.guidDay5, this.assignedDateDay5, String.valueOf(this.valueDay5), this.creatorGuidDay5, this.noteDay5);
            } else if (CyKitUptakeDailySummary.weekLockB && this.fallbackValue.length() > 0) {
                if (this.guidDay5.length() == 0) {
                    this.guidDay5 = saveRecord(this.guidDay5, this.assignedDateDay5, String.valueOf(this.fallbackValue), this.creatorGuidDay5, this.noteDay5);
                }
            }

            if (this.creatorGuidDay4.length() > 0) {
                this.guidDay4 = saveRecord(this.guidDay4, this.assignedDateDay4, String.valueOf(this.valueDay4), this.creatorGuidDay4, this.noteDay4);
            } else if (CyKitUptakeDailySummary.weekLockC && this.fallbackValue.length() > 0) {
                if (this.guidDay4.length() == 0) {
                    this.guidDay4 = saveRecord(this.guidDay4, this.assignedDateDay4, String.valueOf(this.fallbackValue), this.creatorGuidDay4, this.noteDay4);
                }
            }

            if (this.creatorGuidDay3.length() > 0) {
                this.guidDay3 = saveRecord(this.guidDay3, this.assignedDateDay3, String.valueOf(this.valueDay3), this.creatorGuidDay3, this.noteDay3);
            } else if (CyKitUptakeDailySummary.weekLockD && this.fallbackValue.length() > 0) {
                if (this.guidDay3.length() == 0) {
                    this.guidDay3 = saveRecord(this.guidDay3, this.assignedDateDay3, String.valueOf(this.fallbackValue), this.creatorGuidDay3, this.noteDay3);
                }
            }

            if (this.creatorGuidDay2.length() > 0) {
                this.guidDay2 = saveRecord(this.guidDay2, this.assignedDateDay2, String.valueOf(this.valueDay2), this.creatorGuidDay2, this.noteDay2);
            } else if (CyKitUptakeDailySummary.weekLockE && this.fallbackValue.length() > 0) {
                if (this.guidDay2.length() == 0) {
                    this.guidDay2 = saveRecord(this.guidDay2, this.assignedDateDay2, String.valueOf(this.fallbackValue), this.creatorGuidDay2, this.noteDay2);
                }
            }

            if (this.creatorGuidDay1.length() > 0) {
                this.guidDay1 = saveRecord(this.guidDay1, this.assignedDateDay1, String.valueOf(this.valueDay1), this.creatorGuidDay1, this.noteDay1);
            } else if (CyKitUptakeDailySummary.weekLockF && this.fallbackValue.length() > 0) {
                if (this.guidDay1.length() == 0) {
                    this.guidDay1 = saveRecord(this.guidDay1, this.assignedDateDay1, String.valueOf(this.fallbackValue), this.creatorGuidDay1, this.noteDay1);
                }
            }

            if (this.creatorGuidDay0.length() > 0) {
                // Day 0 uses assignedDate rather than a derived day field.
                this.guidDay0 = saveRecord(this.guidDay0, this.assignedDate, String.valueOf(this.valueDay0), this.creatorGuidDay0, this.noteDay0);
            } else if (CyKitUptakeDailySummary.weekLockG && this.fallbackValue.length() > 0) {
                if (this.guidDay0.length() == 0) {
                    this.guidDay0 = saveRecord(this.guidDay0, this.assignedDate, String.valueOf(this.fallbackValue), this.creatorGuidDay0, this.noteDay0);
                }
            }

            GlobalDataStore.database.database.setTransactionSuccessful();
        } catch (Exception e) {
            // Only exceptions that escape saveRecord reach here. The message is logged at verbose
            // level, and the transaction then ends without being marked successful.
            Log.v("ZalvevelSQM", "Save UptakeDailyData - " + e.getMessage());
        } finally {
            GlobalDataStore.database.database.endTransaction();
        }

    }

    /**
     * Builds an UPDATE for the row whose UptakeDailyDataGuid equals deviceGuid. Rec_Status -1
     * becomes 4 and any other status is kept, while DataValue, Note and the modifier guid and time
     * are replaced. The modifier is alternateUserGuid when pinChangeAllowed is set, otherwise
     * userGuid. Each value is escaped with CommonUtils.escapeSql and placed in single quotes, and
     * a null note becomes an empty string.
     */
    private String buildUpdateSql(String deviceGuid, String value, String createdBy, String note) {
        if (note == null) note = "";

        String sql = "";
        sql = "UPDATE UptakeDailyData SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, DataValue = '" + esc(value) + "', ModifiedByGuid = '" + esc(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', ModifiedDateTime = '" + esc(DateUtils.getNowIso()) + "', Note = '" + CommonUtils.escapeSql(note) + "' WHERE UptakeDailyDataGuid = '" + esc(deviceGuid) + "'";

        return sql;
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is stored as that
     * four-letter text rather than as SQL NULL.
     */
    private static String esc(Object value) {
        return CommonUtils.escapeSql(String.valueOf(value));
    }

    private String buildInsertSql(String deviceGuid, Date date, String value, String createdBy, String note) {
        if (note == null) note = "";

        // Set to empty text so a null categoryTypeId is not written through esc as the text
        // "null".
        if (this.categoryTypeId == null) this.categoryTypeId = "";

        String sql = "";
        double dblDataValue = 0;
        try {
            dblDataValue = Double.parseDouble(this.dataValue);
        } catch (Exception exProduct) {
        }

        // When dataValue parses to a nonzero number, it is the rate. Zero or unparseable text,
        // such as "abc", takes the stored rate for categoryIndex at the current location instead.
        // If that result is also unparseable, dblDataValue stays 0.
        String uptakeRate = this.dataValue;
        if (dblDataValue == 0) {
            uptakeRate = GlobalDataStore.getUptakeRate(this.categoryIndex, GlobalDataStore.currentLocationGuid);

            try {
                dblDataValue = Double.parseDouble(uptakeRate);
            } catch (Exception exProduct) {
            }
        }

        // Without a stored rate, fall back to the location's meal prices
        String sdata = uptakeRate;
        // dataTypeId is compared as text, so a value such as "05" matches none of these types.
        if (this.dataTypeId.equalsIgnoreCase("5") || this.dataTypeId.equalsIgnoreCase("6") || this.dataTypeId.equalsIgnoreCase("7")) {
            if (dblDataValue == 0) {
                sdata = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, 2, "", "");
            }
        }

        // When the value is still zero, CategoryRate falls back to meal price kind 1 for data
        // types 2, 3, 4, 100, 101 and 102. Example: dataTypeId "3", dataValue "0" and a stored
        // rate of "0" give getMealPrice(currentLocationGuid, 1, "", ""). Types 5 to 7 use the kind 2 price
        // chosen above, and other types keep the stored rate. The Rate column always receives
        // this.dataValue unchanged.
        String srate = sdata;
        if (this.dataTypeId.equalsIgnoreCase("2") || this.dataTypeId.equalsIgnoreCase("3") || this.dataTypeId.equalsIgnoreCase("4") || this.dataTypeId.equalsIgnoreCase("100") || this.dataTypeId.equalsIgnoreCase("101") || this.dataTypeId.equalsIgnoreCase("102")) {
            if (dblDataValue == 0) {
                srate = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, 1, "", "");
            }
        }

        try {
            String sd = DateUtils.formatIso(date);
            // Rec_Id and UptakeDailyDataGuid both take deviceGuid, Rec_Status is '3' and DataType
            // is '1'. ChildMealPrice and AdultMealPrice come from meal price kinds 1 and 4 at the
            // current location, and several later columns copy GlobalDataStore values. If anything
            // here throws, sql stays the empty string, and that is what is returned.
            sql = "INSERT INTO UptakeDailyData (Rec_Id, UptakeDailyDataGuid, Rec_Status, ModifiedOn, UptakeCategoryId, LocationGuid, AssignedDate, DataValue, Rate, CategoryRate, IVRCategoryTypeGroupId, UptakeCategoryTypeId, DataType, DataEntryMethod, ChildMealPrice, AdultMealPrice, NominalStaffHourlyRate, NominalAgencyHourlyRate, NumberOnSchoolRole, FreeSchoolMealEligibility, ContractStaffHours, FurnitureHours, TargetDailyMeals, CreatedByGuid, WeekEnding, CreatedDateTime, Note) VALUES (" + "'" + esc(deviceGuid) + "', '" + esc(deviceGuid) + "', '3', '" + esc(DateUtils.getNowIso()) + "', '" + esc(categoryGuid) + "', '" + esc(GlobalDataStore.currentLocationGuid) + "', '" + esc(sd) + "', '" + esc(value) + "', '" + esc(this.dataValue) + "', '" + esc(srate) + "', '" + esc(this.categoryTypeId) + "', '" + esc(this.dataTypeId) + "', '" + esc(this.dataEntryMethod) + "', '1', '" + esc(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, 1, "", "")) + "', '" + esc(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, 4, "", "")) + "', '" + esc(GlobalDataStore.nominalStaffHourlyRate) + "', '" + esc(GlobalDataStore.nominalAgencyHourlyRate) + "', '" + esc(GlobalDataStore.numberOnSchoolRole) + "', '" + esc(GlobalDataStore.freeSchoolMealEligibility) + "', '" + esc(GlobalDataStore.contractHours) + "', '" + esc(GlobalDataStore.furnitureHours) + "', '" + esc(this.numberOnSchoolRole) + "', '" + esc(GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid) + "', '" + esc(GlobalDataStore.todayDate) + "', '" + esc(createdBy) + "', '" + CommonUtils.escapeSql(note) + "'" + ")";
        } catch (Exception exProduct) {
        }

        return sql;
    }

    /**
     * Returns the guid the day's record now has: a new random UUID after an insert, or deviceGuid
     * unchanged after an update. If the insert throws CypDatabase.DatabaseException, result is
     * still the empty input. The day then stays unsaved, and the next save tries a fresh insert
     * with a new UUID.
     */
    private String saveRecord(String deviceGuid, Date date, String value, String createdBy, String note) {
        String result = deviceGuid;

        try {
            if (deviceGuid.length() == 0) {
                // Insert new record
                deviceGuid = UUID.randomUUID().toString();

                // Execute save command
                GlobalDataStore.database.executeNonQuery(buildInsertSql(deviceGuid, date, value, createdBy, note));
                result = deviceGuid;
            } else {
                // Execute save command
                GlobalDataStore.database.executeNonQuery(buildUpdateSql(deviceGuid, value, createdBy, note));
            }
        } catch (CypDatabase.DatabaseException exProduct) {
            exProduct.printStackTrace();
        }

        return result;
    }

}
