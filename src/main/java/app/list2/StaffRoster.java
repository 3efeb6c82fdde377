/*
 * Builds one staff member's TimeEntry days from a database row and saves that member's extra
 * hours. The constructor reads the staff fields, then calls buildDay for Monday to Sunday and two
 * further days, making up to nine entries. buildDay queries GlobalDataStore.database for the
 * member's timesheet record on that date at the current location. formatExtraHours and
 * saveExtraHours use extraMinutes and extraHoursRecId, which the constructor loads only when extra
 * hours are enabled.
 */
package app.list2;

import android.util.Log;

import app.util2.DateUtils;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class StaffRoster {
	public String staffGuid = "";
	public String staffName = "";
	private String payPerHour = "";
	private String roleGuid = "";
	public String roleDescription = "";
	public int mobileStaff = 0;
	public int staffTypeId = 0;
	
	public String extraHoursRecId = "";
	public String pinCode = "";
	
	public ArrayList<TimeEntry> days = null;
	public int extraMinutes = 0;
	
	public Date durationEnd;
	public String durationEndText;
	public Date durationStart;
			
	public StaffRoster() {
	}
	
	
	/**
	 * Seeds the day from the member's fields and pMinutes. If pMinutes is not an integer,
	 * workedMinutes and paidMinutes keep their defaults.
	 */
	private TimeEntry buildDay(Date pDate, String pMinutes, String pAdjust){
		String ls = "";
		TimeEntry lDay = new TimeEntry();
		lDay.name = this.staffGuid;
		lDay.date = pDate;
		lDay.payPerHour = this.payPerHour;
		lDay.timeSheetGuid = this.roleGuid;
		lDay.staffGuid = this.roleDescription;
		lDay.guid = this.roleGuid;
		lDay.sourceGuid = this.roleDescription;
		
		try{
			lDay.workedMinutes = Integer.parseInt(pMinutes);
			lDay.paidMinutes = Integer.parseInt(pMinutes);
		}catch(Exception e){}
		
		if (DateUtils.isSameDate(pDate, GlobalDataStore.validatedAt))
			lDay.highlighted = true;
		
		// Keeps the first ten characters of the formatted date to match CreatedFor. If formatting
		// fails the key stays empty and the day is returned without a lookup.
		String lCreatedFor = "";
		try {
			lCreatedFor = DateUtils.formatIsoTimezone(pDate);
			lCreatedFor = lCreatedFor.substring(0,10);
		} catch (Exception e) {
		}
		
		// A day is locked when it falls before durationStart or after durationEnd; a null bound
		// leaves that side open.
		lDay.locked = false;
		if (this.durationStart != null && this.durationStart.compareTo(pDate) > 0)
			lDay.locked = true;
		else if (this.durationEnd !=null && this.durationEnd.compareTo(pDate) < 0 )
			lDay.locked = true;
		
		// Days on or before GlobalDataStore.closePeriodDate are marked checked in.
		lDay.checkedIn = false;
		if (GlobalDataStore.closePeriodDate != null)
			if (pDate.compareTo(GlobalDataStore.closePeriodDate) <= 0)
				lDay.checkedIn = true;
		
		if (lCreatedFor.length() == 0 )
			return lDay;
			
		// The subquery sums HoursWorked over all of the member's records for the date and
		// location, including status 5. The outer query excludes status 5 and rows without
		// ContractHoursPerDay.
		String lSQL = "SELECT StaffTimeSheet.TimeSheetGuid, " +
				"StaffTimeSheet.HoursOffSick, " +
				"StaffTimeSheet.ContractHoursPerDayEx, " + 
				"StaffTimeSheet.ContractHoursPerDay, " +
				"StaffTimeSheet.AbsentTypeId, " +
				"StaffTimeSheet.AbsentNote, " +
				"StaffTimeSheet.Rec_Status, " +
				"StaffTimeSheet.StartTime, " +
				"StaffTimeSheet.EndTime, " +
				"StaffTimeSheet.NonProductiveTypeID, " +
				"StaffTimeSheet.NonProductiveHours, " +
				"RoleGuid, RoleDescription, " +
				
				"(SELECT SUM(HoursWorked) " +
				"FROM StaffTimeSheet " +
				"WHERE StaffGuid = '" + this.staffGuid + "' " +
				"AND SUBSTR(CreatedFor,0,11) = '" + lCreatedFor + "' " +
				"AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' ) " +
				"AS HoursWorked " +
				

				"FROM StaffTimeSheet " +
				
				"WHERE StaffTimeSheet.Rec_Status <> '5' AND StaffTimeSheet.StaffGuid = '" + this.staffGuid + "' " +
				"AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = '" + lCreatedFor + "' " + 
				"AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' " +
				"AND (ContractHoursPerDay IS NOT NULL AND ContractHoursPerDay != '')";
		
		ArrayList lRecords  = GlobalDataStore.database.query(lSQL);
		
		// Only the first row is read, and breakMinutes is set to 1 whenever a row is found.
		if (lRecords.isEmpty() == false){
			lDay.breakMinutes = 1;
			
			Row lItem = (Row) lRecords.get(0);
			lDay.note = lItem.getValue("TimeSheetGuid");
			
			// Missing values default to "0". A non-integer value leaves the field at its default
			// because the exception is swallowed. blankIfZero is set when the summed minutes come
			// out 0.
			ls = lItem.getValue("HoursWorked");
			if (ls == null) ls = "0";
			try{ lDay.minutes = Integer.parseInt(ls);}catch(Exception e){}
			
			ls = lItem.getValue("NonProductiveHours");
			if (ls == null) ls = "0";
			try{ lDay.adjustment = Integer.parseInt(ls);}catch(Exception e){}
			lDay.blankIfZero = false;
			if (lDay.minutes == 0) lDay.blankIfZero = true;
			
			ls = lItem.getValue("HoursOffSick");
			if (ls == null) ls = "0";
			try{ lDay.contractedMinutes = Integer.parseInt(ls);}catch(Exception e){}
			
			ls = lItem.getValue("ContractHoursPerDayEx");
			if (ls == null) ls = "0";
			try{ lDay.roundedMinutes = Integer.parseInt(ls);}catch(Exception e){}
			
			ls = lItem.getValue("AbsentNote");
			if (ls == null) ls = "";
			lDay.role = ls;
			
			// Empty values default to -100, -100 and -1. These parses are unguarded, so a
			// non-integer value throws out of buildDay and out of the constructor.
			ls = lItem.getValue("AbsentTypeId");
			if (ls == null || ls.length() == 0) ls = "-100";
			lDay.pendingMinutes = Integer.parseInt(ls);
			
			ls = lItem.getValue("NonProductiveTypeID");
			if (ls == null || ls.length() == 0) ls = "-100";
			lDay.lastMinutes = Integer.parseInt(ls);
			
			ls = lItem.getValue("Rec_Status");
			if (ls == null || ls.length() == 0) ls = "-1";
			lDay.overtimeMinutes = Integer.parseInt(ls);
			

			ls = lItem.getValue("StartTime");
			if (ls == null) ls = "";
			lDay.startTime = ls;
			
			ls = lItem.getValue("EndTime");
			if (ls == null) ls = "";
			lDay.endTime = ls;
			

			// Role values from the record replace the ones copied from the roster when present.
			ls = lItem.getValue("RoleGuid");
			if (ls != null) lDay.guid = ls;
			
			ls = lItem.getValue("RoleDescription");
			if (ls != null) lDay.sourceGuid = ls;
			
			// For staff type 1, ContractHoursPerDay overrides workedMinutes, again with an
			// unguarded parse.
			if (this.staffTypeId == 1){
				ls = lItem.getValue("ContractHoursPerDay");
				if (ls != null && ls.length() > 0)
					lDay.workedMinutes = Integer.parseInt(ls);
				
			}
			
			
			

		}
		
		return lDay;
	}
	
	/**
	 * Splits the absolute minutes into hours and remainder and restores the sign on the hours.
	 * Example: -135 gives "-2:15", and -30 gives "-0:30". Unless minutes are exact, a remainder
	 * other than 0, 15, 30 or 45 shows as ":00", so 80 gives "1:00" instead of "1:20".
	 */
	public String formatExtraHours(){
		String ls = "0:00";
		if (this.extraMinutes == 0) return ls;
		
		int oo = this.extraMinutes;
		if (this.extraMinutes < 0) oo = oo * -1;
		
		int lh = oo / 60;
		int lm = oo % 60;
		
		ls = String.valueOf(lh);
		if (this.extraMinutes < 0)
			ls = "-" + String.valueOf(lh);
		
		if (GlobalDataStore.exactMinuteTimesheet == true)
			ls = ls + ":" + String.format("%02d", lm); 
		else
			switch (lm){
				case 0: ls = ls + ":00"; break;
				case 15: ls = ls + ":15"; break;
				case 30: ls = ls + ":30"; break;
				case 45: ls = ls + ":45"; break;
				default: ls = ls + ":00"; break;
		}

		return ls;
		
	}
	
/**
 * Does nothing when extra hours are disabled. It inserts only when there is no record id and the
 * minutes are positive, assigning a fresh UUID first. Every other case, including an empty id with
 * zero minutes, runs the update, which turns Rec_Status -1 into 4 and keeps other statuses.
 */
public void saveExtraHours(){
		
		if (GlobalDataStore.enableStaffExtraHours == false){
			return;
		}
			
		
		String sql;
		if (this.extraHoursRecId.length() == 0 && this.extraMinutes > 0){
			this.extraHoursRecId = java.util.UUID.randomUUID().toString();
			sql = "";
			
			if (this.staffGuid != null && this.staffGuid .length() > 0){
				sql = "INSERT INTO Lnk_StaffLocationExtraHours " +
					"(StaffGuid, LocationGuid, Hours, Rec_Id, ModifiedOn, Rec_Status) VALUES(" + 
					"'" + this.staffGuid + "', " +
					"'" + GlobalDataStore.currentLocationGuid + "', " +
					"'" + String.valueOf(this.extraMinutes) + "', " +
					"'" + this.extraHoursRecId + "', " +
					"'" + DateUtils.getNowIso() + "', " +
					"3)" ;
			}
		}else{
			sql = "UPDATE Lnk_StaffLocationExtraHours SET " +
					"Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
					"Hours = '" + String.valueOf(this.extraMinutes) + "' " +
					"WHERE Rec_id = '" + this.extraHoursRecId + "'" ;
			
		}
		
		// Failures are only logged. A failed insert clears the id assigned above.
		try{
			GlobalDataStore.database.execute(sql);
		}catch (Exception e){
			Log.v("ZalvevelSQM", "Save Extra Hours - " + e.getMessage());
			if (sql.startsWith("INSERT")) this.extraHoursRecId = "";
		}
		
	}
	
	public  StaffRoster(Row pRow, Date pStart, Date pHours) {
		String ls = "";
		
		this.staffGuid = pRow.getValue("StaffGuid");
		
		this.staffName = pRow.getValue("Name");
		this.payPerHour = pRow.getValue("PayPerHour");
		this.roleGuid = pRow.getValue("RoleGuid");
		
		this.roleDescription = pRow.getValue("RoleDescription");
		
	
		
		if (pRow.getValue("PinCode") != null)
			this.pinCode = pRow.getValue("PinCode");
			
		// A missing or non-numeric StaffTypeId leaves staffTypeId at 0 after printing the stack
		// trace.
		try{
			this.staffTypeId = Integer.parseInt(pRow.getValue("StaffTypeId"));
		}catch (Exception e){
			e.printStackTrace();
		}
		
		if (GlobalDataStore.enableStaffExtraHours == true){
			this.extraHoursRecId = pRow.getValue("ExtraHrRecId");
			if (this.extraHoursRecId == null) this.extraHoursRecId = "";
			
			try{
				ls = pRow.getValue("ExtraHours");
				// ExtraHours is parsed as a double and truncated toward zero. Example: "90.7"
				// gives 90 minutes.
				if ((ls != "") & (ls != null)){
					this.extraMinutes = (int) Double.parseDouble(ls); 
				}
			}catch (Exception e){
				
			}
			
		}
		
		// Defaulted before the days are built, because buildDay copies payPerHour into each day.
		if (this.payPerHour == null) this.payPerHour = "0";
		
		// If DurationStart fails to parse, durationEndText and durationEnd are left unset.
		try {
			this.durationStart = DateUtils.parseDate(pRow.getValue("DurationStart"));
			this.durationEndText = pRow.getValue("DurationEnd");
			this.durationEnd = DateUtils.parseDate(pRow.getValue("DurationEnd"));
		} catch (Exception e) {	}
			
		try{
			this.mobileStaff = Integer.parseInt(pRow.getValue("MobileStaff"));
		}catch (Exception e){
			
		}
		
		// Monday is built from pStart without truncation, while every later day is truncated;
		// lDate carries the untruncated date forward.
		this.days = new ArrayList();
		Date lDate;
		try{
			this.days.add(buildDay(pStart, pRow.getValue("Mo"), "0"));
			
			// each next day is derived from the untruncated previous date
			String lt = DateUtils.formatIso(pStart) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			
			lDate = DateUtils.parseDate(lt);
			
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Tu"), "0"));
			
			lt = DateUtils.formatIso(lDate) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("We"), "0"));

			
			lt = DateUtils.formatIso(lDate) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Th"), "0"));
			
			
			lt = DateUtils.formatIso(lDate) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Fr"), "0"));
			
			
			lt = DateUtils.formatIso(lDate) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Sa"), "0"));
			
			
			lt = DateUtils.formatIso(lDate) ;
			lt = DateUtils.addDaysFormatted(lt, 1);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Su"), "0"));
			
			
			lt = DateUtils.formatIso(lDate) ;
			// Stepping back seven days from Sunday gives the day before pStart's date, built with
			// the Fr column.
			lt = DateUtils.addDaysFormatted(lt, -7);
			lDate = DateUtils.parseDate(lt); 
			this.days.add(buildDay(DateUtils.truncateToDay(lDate), pRow.getValue("Fr"), "0"));
			
			
			// When pHours is null it becomes fourteen days before Sunday, eight days before
			// pStart, and its value comes from the column named after its weekday.
			if (pHours == null){
				lt = DateUtils.formatIso(lDate) ;
				lt = DateUtils.addDaysFormatted(lt, -7);
				pHours = DateUtils.parseDate(lt); 
			}
			
			this.days.add(buildDay(DateUtils.truncateToDay(pHours), 
					pRow.getValue(DateUtils.getDayNameOf(DateUtils.formatIso(pHours), false)),"0"));
			
		}catch (ParseException e) {
			e.printStackTrace();
		}

		

	}	// end constructor

	
}
