/*
 * Loads one location's record, its uptake details and its per-question answers from the local
 * database into public fields, and writes edits back. A static question list is shared by all
 * instances: the first constructor fills it from LocationQuestions, and later constructors reset
 * each entry's answer state. loadLocation fills the location fields, then calls loadUptakeDetails
 * and, when questions exist, loadQuestionData to mark and fill matching entries. saveLocation
 * issues two UPDATE statements, and saveQuestionData writes the question answers inside one
 * transaction. saveLocation writes nothing until a successful loadLocation has set locationGuid
 * and recStatus.
 */
package com.zalvevel.common;

import java.util.ArrayList;
import java.util.UUID;

import com.zalvevel.common.CypDatabase.DatabaseException;

import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

public class LocationDetailStore
{
	/**
	 * Empty until loadLocation finds a row; saveLocation treats an empty value as nothing loaded
	 * and returns without writing.
	 */
	public String locationGuid;

	public String identifier;
	public String locationType;
	public String areaDescription;
	public String addressLine1;
	public String addressLine2;
	public String addressLine3;
	public String city;
	public String postCode;
	public String contact;
	public String contactPosition;
	public String contactPhone;
	public String contactMobile;
	public String contactEmail;
	public String contactNote;
	public String contact2;
	public String contactPosition2;
	public String contactPhone2;
	public String contactMobile2;
	public String contactEmail2;
	public String contactNote2;
	public String contact3;
	public String contactPosition3;
	public String contactPhone3;
	public String contactMobile3;
	public String contactEmail3;
	public String contactNote3;
	public String note;
	
	/**
	 * Copied from Locations.Rec_Status on load and written back to both tables by saveLocation;
	 * while it is null, saveLocation returns early.
	 */
	private String recStatus;

	/**
	 * Static, so every instance shares these objects and the database is read for them only once
	 * per process; constructing another instance resets the same objects, which also wipes the
	 * answers held for an earlier instance.
	 */
	public static ArrayList questions;

	/**
	 * Holds the result of the last location query; only its first row is read.
	 */
	private ArrayList queryRows;
	/**
	 * The caller appends the quoted guid after the trailing "=". Because both joins are INNER, a
	 * location whose area or type guid has no matching reference row returns no row, and
	 * loadLocation then reports false for it.
	 */
	private String locationQuery = "SELECT Locations.Rec_Status, Locations.LocationGuid, Locations.AreaGuid, Ref_Area.Description AS AreaDesc, " +
			"Locations.UserGuid, Locations.LocationTypeGuid, Ref_LocationType.Description AS TypeDesc, Locations.Identifier, " +
			"Locations.Address1, Locations.Address2, Locations.Address3, Locations.City, Locations.PostCode, Locations.Contact, " +
			"Locations.ContactPosition, Locations.ContactPhone, Locations.ContactMobile, Locations.Contactemail, Locations.ContactNote, " +
			"Locations.Contact2, Locations.ContactPosition2, Locations.ContactPhone2, Locations.ContactMobile2, Locations.Contactemail2, " +
			"Locations.ContactNote2, Locations.Contact3, Locations.ContactPosition3, Locations.ContactPhone3, Locations.ContactMobile3, " +
			"Locations.Contactemail3, Locations.ContactNote3, Locations.LocationStatusId, Locations.FrequencyId, Locations.Note " +
			"FROM Locations " +
			"INNER JOIN Ref_Area ON Ref_Area.AreaGuid = Locations.AreaGuid " +
			"INNER JOIN Ref_LocationType ON Ref_LocationType.LocationTypeGuid = Locations.LocationTypeGuid " +
			"WHERE Locations.LocationGuid = ";


	/**
	 * The LEFT OUTER joins keep the uptake row when its kitchen type or production site has no
	 * match; those two columns then carry no joined value. ProductionSite is the Address1 of the
	 * location named by ProductionSiteGuid, not of the location being loaded.
	 */
	private String uptakeQuery = "SELECT Ref_UptakeLocationDetails.NumberOnSchoolRole, Ref_UptakeLocationDetails.FreeSchoolMealEligibility, " +
            "Ref_UptakeLocationDetails.LunchStartTime, Ref_UptakeLocationDetails.AMBreakTime, Ref_UptakeLocationDetails.FurnitureHours, " +
            "Ref_UptakeLocationDetails.PMBreakTime, Locations.Address1 AS ProductionSite, Ref_KitchenType.Description AS KitType,  " +
            "Ref_UptakeLocationDetails.AgesRange, Ref_UptakeLocationDetails.UIFSMEligibility, Ref_UptakeLocationDetails.PupilPremiunEligibility, " +
            "Ref_UptakeLocationDetails.KS1PupilPremium, Ref_UptakeLocationDetails.TotalKS1, Ref_UptakeLocationDetails.KS2PupilPremium, Ref_UptakeLocationDetails.KS2Paid, " +
            "Ref_UptakeLocationDetails.TotalKS2, Ref_UptakeLocationDetails.ContractStaffHours, " +
            "Ref_UptakeLocationDetails.CateringStaff " +
            "FROM Ref_UptakeLocationDetails " +
            "LEFT OUTER JOIN Ref_KitchenType ON Ref_UptakeLocationDetails.KitchenTypeGuid = Ref_KitchenType.KitchenTypeGuid " +
            "LEFT OUTER JOIN Locations ON Ref_UptakeLocationDetails.ProductionSiteGuid = Locations.LocationGuid " +
            "WHERE Ref_UptakeLocationDetails.LocationGuid = ";
	/**
	 * Boxed, so it is null until the first successful load or save; code in this class only ever
	 * sets it to false.
	 */
	public Boolean changed;

	public String numberOnSchoolRole;
	public String freeSchoolMealEligibility;
	public String lunchStartTime;
	public String amBreakTime;
	public String pmBreakTime;
	public String furnitureHours;
	public String productionSite;
	public String kitType;
	public String agesRange;

	public String contractStaffHours;
	public String cateringStaff;

	public String uifsmEligibility;
	public String pupilPremiumEligibility;
	public String ks1PupilPremium;
	public String totalKs1;
	public String ks2PupilPremium;
	public String ks2Paid;
	public String totalKs2;
	
	/**
	 * The first construction reads the database through loadQuestions, so GlobalDataStore.database
	 * must be ready before the first instance is made. Later constructions reset each question:
	 * count back to 0 (no stored answer), text fields to "", flags to false and updatedOn to the
	 * current time.
	 */
	public LocationDetailStore()
	{		
		locationGuid = "";
		
		if (questions == null) {
			questions = new ArrayList();
			loadQuestions();
		} else {
			for (Object o : questions ) {
				AttendanceState q = (AttendanceState)o;
				q.count = 0;
				q.total = 0;
				q.formatName = "";
				q.groupName = "";
				q.header = "";
				q.updatedOn = DateUtils.getNowIso();
				q.isActive = false;
				q.isLocked = false;
				q.mode = 1;
				q.status = 0;
				q.view = null;
				q.isEnabled = false;
				q.isVisible = false;
				q.ratio = 0;
				q.scale = 0;
				q.isDirty = false;
				q.isSelected = false;
			}
		}
	}

	/**
	 * Copies the stored answers for locationGuid into the shared questions, matching rows to
	 * questions by guid, ignoring case. A matched question gets count -1 (answer stored), header
	 * from Note, groupName and formatName both from ItemData, and total from Rec_Status. Rows that
	 * match no question are ignored.
	 */
	private void loadQuestionData() {
		String selectQuery = "SELECT QuestionGuid, ItemData, Note, ImagePresent, Rec_Status FROM LocationQuestionData WHERE LocationQuestionData.LocationGuid = '" + locationGuid + "'";

		ArrayList records =  GlobalDataStore.database.executeQuery(selectQuery);
		if(!records.isEmpty())
		{
			for (Object record : records) {
				Row row = (Row) record;
				String s =  row.getValue("QuestionGuid");
				for (Object o : questions) {
					AttendanceState q = (AttendanceState) o;
					if (q.guid.equalsIgnoreCase(s)) {
						q.count = -1;
						s = row.getValue("Note");
						if (s == null)
							s = "";
						q.header = s;
						s = row.getValue("ImagePresent");
						// isActive is only ever set to true here, for "true" in any case; any
						// other value leaves it as the constructor reset it.
						if (s != null && s.length() > 0)
							if (s.equalsIgnoreCase("true"))
								q.isActive = true;
						s = row.getValue("ItemData");
						if (s == null)
							s = "";
						q.groupName = s;
						s = row.getValue("ItemData");
						if (s == null)
							s = "";
						q.formatName = s;
						// A missing or non-numeric Rec_Status makes parseInt throw; the exception
						// is swallowed and total keeps its previous value.
						try {
							q.total = Integer.parseInt((row.getValue("Rec_Status")));
						} catch (Exception ex) {
						}
						// Only the first question with a matching guid receives the row;
						// duplicates later in the list are not filled.
						break;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the shared list in ZOrder, one entry per row. The list is cleared first so that a
	 * reload does not append duplicates. A null or non-numeric QuestionTypeId makes parseInt throw
	 * out of this method, leaving the list partly filled.
	 */
	private void loadQuestions() {
	  
		String selectQuery = 
			"SELECT LocationQuestions.ShortQuestion, LocationQuestions.LongQuestion, LocationQuestions.QuestionTypeId, QuestionGuid, Attributes FROM LocationQuestions ORDER BY LocationQuestions.ZOrder";
			
		ArrayList records =  GlobalDataStore.database.executeQuery(selectQuery);
		
		questions.clear();
			
		if(!records.isEmpty())
		{
			for (Object record : records) {
				Row row = (Row) record;
				AttendanceState question = new AttendanceState();
				question.title = row.getValue("ShortQuestion");
				question.description = row.getValue("LongQuestion");
				question.note = row.getValue("Attributes");
				question.guid = row.getValue("QuestionGuid");
				question.index = Integer.parseInt(row.getValue("QuestionTypeId"));
				questions.add(question);
			}
		}
	}

	/**
	 * Every uptake field is set to "" first, so a location without an uptake row does not keep the
	 * previous location's values. When rows exist, only the first is used, and each field takes
	 * whatever getValue returns, with no null-to-"" step.
	 */
	private void loadUptakeDetails(String guid) {

        numberOnSchoolRole = "";
        freeSchoolMealEligibility = "";
        lunchStartTime = "";
        amBreakTime = "";
        pmBreakTime = "";
        furnitureHours = "";
        productionSite = "";
        kitType = "";
        agesRange = "";

		contractStaffHours = "";
		cateringStaff = "";

        uifsmEligibility = "";
        pupilPremiumEligibility = "";
        ks1PupilPremium = "";
        totalKs1 = "";
        ks2PupilPremium = "";
        ks2Paid = "";
        totalKs2 = "";

        String selectQuery = uptakeQuery + "'" + guid + "'";
		ArrayList records =  GlobalDataStore.database.executeQuery(selectQuery);
		if(!records.isEmpty())
		{
			Row row = (Row) records.get(0);
            uifsmEligibility = row.getValue("UIFSMEligibility");
            pupilPremiumEligibility = row.getValue("PupilPremiunEligibility");
            ks1PupilPremium = row.getValue("KS1PupilPremium");
            totalKs1 = row.getValue("TotalKS1");
            ks2PupilPremium = row.getValue("KS2PupilPremium");
            ks2Paid = row.getValue("KS2Paid");
            totalKs2 = row.getValue("TotalKS2");

            numberOnSchoolRole = row.getValue("NumberOnSchoolRole");
            freeSchoolMealEligibility = row.getValue("FreeSchoolMealEligibility");
            lunchStartTime = row.getValue("LunchStartTime");
            amBreakTime = row.getValue("AMBreakTime");
            pmBreakTime = row.getValue("PMBreakTime");
            furnitureHours = row.getValue("FurnitureHours");
            productionSite = row.getValue("ProductionSite");
            kitType = row.getValue("KitType");
            agesRange = row.getValue("AgesRange");

			contractStaffHours = row.getValue("ContractStaffHours");
			cateringStaff = row.getValue("CateringStaff");
		}
	}
	
	/**
	 * Returns true only when the joined location query yields a row; on false no field changes and
	 * changed keeps its old value. On success, Address1 goes to both address1 and addressLine1.
	 * Only the three address lines turn null into "". Uptake details and question answers follow,
	 * so all three parts describe the same guid.
	 */
	public Boolean loadLocation(String guid) 
	{
		Boolean result = false;
		String selectQuery = locationQuery + "'" + guid + "'"; 
		queryRows =  GlobalDataStore.database.executeQuery(selectQuery);
		if(!queryRows.isEmpty())
		{
			Row row = (Row) queryRows.get(0);
			// Set only after a row is found, so a failed lookup leaves the previous guid in place,
			// and a later save still targets the previously loaded location.
			this.locationGuid = guid;
			result = true;
			String s;

			s = row.getValue("Address1");
			this.address1 = s;

			s = row.getValue("Identifier");
			this.identifier = s;

			s = row.getValue("AreaDesc");
			this.areaDescription = s;

			s = row.getValue("TypeDesc");
			this.locationType = s;

			s = row.getValue("Address1");
			if (s == null)
				s = "";
			addressLine1 = s;

			s = row.getValue("Address2");
			if (s == null)
				s = "";
			addressLine2 = s;

			s = row.getValue("Address3");
			if (s == null)
				s = "";
			addressLine3 = s;

			s = row.getValue("City");
			city = s;

			s = row.getValue("PostCode");
			this.postCode = s;

			s = row.getValue("Note");
			this.note = s;

			s = row.getValue("Contact");
			this.contact = s;

			s = row.getValue("ContactPosition");
			contactPosition = s;

			s = row.getValue("ContactPhone");
			contactPhone = s;

			s = row.getValue("ContactMobile");
			contactMobile = s;

			s = row.getValue("Contactemail");
			contactEmail = s;

			s = row.getValue("ContactNote");
			contactNote = s;

			s = row.getValue("Contact2");
			contact2 = s;

			s = row.getValue("ContactPosition2");
			contactPosition2 = s;

			s = row.getValue("ContactPhone2");
			contactPhone2 = s;

			s = row.getValue("ContactMobile2");
			contactMobile2 = s;

			s = row.getValue("Contactemail2");
			contactEmail2 = s;

			s = row.getValue("ContactNote2");
			contactNote2 = s;

			s = row.getValue("Contact3");
			contact3 = s;

			s = row.getValue("ContactPosition3");
			contactPosition3 = s;

			s = row.getValue("ContactPhone3");
			contactPhone3 = s;

			s = row.getValue("ContactMobile3");
			contactMobile3 = s;

			s = row.getValue("Contactemail3");
			contactEmail3 = s;

			s = row.getValue("ContactNote3");
			contactNote3 = s;

			recStatus = row.getValue("Rec_Status");

			loadUptakeDetails(guid);
			
			// Answers are merged only when the shared list has entries; the constructor's
			// loadQuestions fills it.
			if (questions != null && questions.size() > 0)
				loadQuestionData();
				
			changed = false;
		}
		
		return result;
	}
	
	/**
	 * Builds one UPDATE for Locations and another for Ref_UptakeLocationDetails, run one after the
	 * other, not in a transaction. Each text value goes through CommonUtils.escapeSql and is
	 * wrapped in single quotes. Address2, Address3, City, PostCode and the pupil and eligibility
	 * figures are written only when both pinBypass and detailsEditable are set; otherwise those
	 * columns keep their database values. Address1 is not written.
	 */
	public void saveLocation() {

		if (this.recStatus == null || this.locationGuid.length() == 0)
			return;

		// A status of "3" is kept and any other value becomes "4", matching the codes
		// saveQuestionData uses for inserted and updated rows. For example, a loaded "1" is saved
		// as "4", while a loaded "3" stays "3".
		if (!this.recStatus.equalsIgnoreCase("3"))
			this.recStatus = "4";

			String updateString = "";
			String s;

			s = CommonUtils.escapeSql(note);
			updateString = updateString + "Note = '" + s + "', ";
			s = CommonUtils.escapeSql(contact);
			updateString = updateString + "Contact = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPosition);
			updateString = updateString + "ContactPosition = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPhone);
			updateString = updateString + "ContactPhone = '" + s + "', ";
			s = CommonUtils.escapeSql(contactMobile);
			updateString = updateString + "ContactMobile = '" + s + "', ";
			s = CommonUtils.escapeSql(contactEmail);
			updateString = updateString + "Contactemail = '" + s + "', ";
			s = CommonUtils.escapeSql(contactNote);
			updateString = updateString + "ContactNote = '" + s + "', ";
			s = CommonUtils.escapeSql(contact2);
			updateString = updateString + "Contact2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPosition2);
			updateString = updateString + "ContactPosition2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPhone2);
			updateString = updateString + "ContactPhone2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactMobile2);
			updateString = updateString + "ContactMobile2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactEmail2);
			updateString = updateString + "Contactemail2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactNote2);
			updateString = updateString + "ContactNote2 = '" + s + "', ";
			s = CommonUtils.escapeSql(contact3);
			updateString = updateString + "Contact3 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPosition3);
			updateString = updateString + "ContactPosition3 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactPhone3);
			updateString = updateString + "ContactPhone3 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactMobile3);
			updateString = updateString + "ContactMobile3 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactEmail3);
			updateString = updateString + "Contactemail3 = '" + s + "', ";
			s = CommonUtils.escapeSql(contactNote3);
			updateString = updateString + "ContactNote3 = '" + s + "', ";

			if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
			{
				s = CommonUtils.escapeSql(addressLine2);
				updateString = updateString + "Address2 = '" + s + "', ";

				s = CommonUtils.escapeSql(addressLine3);
				updateString = updateString + "Address3 = '" + s + "', ";

				s = CommonUtils.escapeSql(city);
				updateString = updateString + "City = '" + s + "', ";

				s = CommonUtils.escapeSql(postCode);
				updateString = updateString + "PostCode = '" + s + "', ";
			}

			// Each earlier item ends with ", ", so the unquoted numeric status goes last to leave
			// no trailing comma before WHERE.
			s = recStatus;
			updateString = updateString + "Rec_Status = " + s + " ";

			String updateQuery = "UPDATE Locations SET " +
					updateString +
					"WHERE LocationGuid = '" + this.locationGuid + "'";

			GlobalDataStore.database.executeNonQuery(updateQuery);

			// Cleared so the second statement starts from an empty SET list.
			updateString = "";

			s = CommonUtils.escapeSql(agesRange);
			updateString = updateString + "AgesRange = '" + s + "', ";

			s = CommonUtils.escapeSql(lunchStartTime);

			updateString = updateString + "LunchStartTime = '" + s + "', ";

			s = CommonUtils.escapeSql(amBreakTime);
			updateString = updateString + "AMBreakTime = '" + s + "', ";

			s = CommonUtils.escapeSql(pmBreakTime);
			updateString = updateString + "PMBreakTime = '" + s + "', ";

			s = CommonUtils.escapeSql(contractStaffHours);
			updateString = updateString + "ContractStaffHours = '" + s + "', ";

			s = CommonUtils.escapeSql(cateringStaff);
			updateString = updateString + "CateringStaff = '" + s + "', ";

			if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
			{
				s = CommonUtils.escapeSql(uifsmEligibility);
				updateString = updateString + "UIFSMEligibility = '" + s + "', ";

				s = CommonUtils.escapeSql(pupilPremiumEligibility);
				updateString = updateString + "PupilPremiunEligibility = '" + s + "', ";

				s = CommonUtils.escapeSql(ks1PupilPremium);
				updateString = updateString + "KS1PupilPremium = '" + s + "', ";

				s = CommonUtils.escapeSql(totalKs1);
				updateString = updateString + "TotalKS1 = '" + s + "', ";

				s = CommonUtils.escapeSql(ks2PupilPremium);
				updateString = updateString + "KS2PupilPremium = '" + s + "', ";

				s = CommonUtils.escapeSql(ks2Paid);
				updateString = updateString + "KS2Paid = '" + s + "', ";

				s = CommonUtils.escapeSql(totalKs2);
				updateString = updateString + "TotalKS2 = '" + s + "', ";

				s = CommonUtils.escapeSql(numberOnSchoolRole);
				updateString = updateString + "NumberOnSchoolRole = '" + s + "', ";

				s = CommonUtils.escapeSql(freeSchoolMealEligibility);
				updateString = updateString + "FreeSchoolMealEligibility = '" + s + "', ";
			}
			// The uptake row receives the same status as the Locations row.
			s = recStatus;
			updateString = updateString + "Rec_Status = " + s + " ";

			updateQuery = "UPDATE Ref_UptakeLocationDetails SET " +
					updateString +
					"WHERE LocationGuid = '" + this.locationGuid + "'";

			// When no uptake row exists for this location, the UPDATE matches nothing and no row
			// is inserted.
			GlobalDataStore.database.executeNonQuery(updateQuery);

			// Reached only if both statements return; if either throws, changed keeps its prior
			// value.
			changed = false;
	}

	/**
	 * Walks the shared questions and builds at most one statement for each. Returns false when a
	 * DatabaseException is thrown and true otherwise, including when there are no questions or
	 * nothing to write. ItemData is written from groupName, and Note from header.
	 */
	public Boolean saveQuestionData()
	{
		if (questions != null && questions.size() > 0) {
			Boolean inTransaction = false;
			try {
				for (Object o : LocationDetailStore.questions) {
					AttendanceState q = (AttendanceState) o;
					String sql = "";
					// A stored status of 3 or 4 (held in total) means the row is updated in place
					// without changing Rec_Status. For example, a row inserted earlier with status
					// 3 stays 3 after a further edit. For any other total, count decides the
					// statement.
					if (q.total == 3 || q.total == 4) //Sync states
					{
						sql = "UPDATE LocationQuestionData SET " +
							"ItemData = '" + CommonUtils.escapeSql(q.groupName) + "', " +
							"ImagePresent = '" + ((q.isActive) ? "true" : "false") + "', " +
							"Note = '" + CommonUtils.escapeSql(q.header) + "' " +
							"WHERE LocationGuid = '" + this.locationGuid + "' " +
							"AND QuestionGuid = '" + q.guid + "'";
					} else {
						// 3 = new answer to insert, 4 = edited answer to update
						switch (q.count) {
							// A fresh random UUID becomes Rec_Id, and ModifiedOn is stamped with
							// the current ISO time.
							case 3: {
								String recId = UUID.randomUUID().toString();
								sql = "" +
										"INSERT INTO LocationQuestionData (" +
										"Rec_Id, " +
										"Rec_Status, " +
										"LocationGuid, " +
										"QuestionGuid, " +
										"ItemData, " +
										"ImagePresent, " +
										"Note, " +
										"ModifiedOn" +
										") VALUES (" +
										"'" + recId + "', " +
										"3, " +
										"'" + this.locationGuid + "', " +
										"'" + q.guid + "', " +
										"'" + CommonUtils.escapeSql(q.groupName) + "', " +
										"'" + ((q.isActive) ? "true" : "false") + "', " +
										"'" + CommonUtils.escapeSql(q.header) + "', " +
										"'" + DateUtils.getNowIso() + "')";

								break;
							}
							// Unlike the branch above, this update also sets Rec_Status to 4; any
							// count other than 3 or 4 leaves sql empty, so nothing is run.
							case 4: {
								sql = "" +
										"UPDATE LocationQuestionData SET " +
										"ItemData = '" + CommonUtils.escapeSql(q.groupName) + "', " +
										"ImagePresent = '" + ((q.isActive) ? "true" : "false") + "', " +
										"Rec_Status = 4 , " +
										"Note = '" + CommonUtils.escapeSql(q.header) + "' " +
										"WHERE LocationGuid = '" + this.locationGuid + "' " +
										"AND QuestionGuid = '" + q.guid + "'";
								break;
							}
						}
					}
					// The transaction is opened only for the first statement, so a call with
					// nothing to write opens none.
					if (sql.length() > 0) {
						if (!inTransaction) {
							inTransaction = true;
							GlobalDataStore.database.database.beginTransaction();
						}
						GlobalDataStore.database.executeNonQuery(sql);
					}
				}
				// The success mark is set only after every statement has run; a DatabaseException
				// skips it, and endTransaction in finally then rolls back every statement of this
				// call.
				if (inTransaction)
					GlobalDataStore.database.database.setTransactionSuccessful();
			} catch (DatabaseException dex) {
				// The finally block still runs after this return, so the open transaction is
				// ended.
				return false;
			}
			finally {
				if (inTransaction)
					GlobalDataStore.database.database.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Filled from Address1 alongside addressLine1 in loadLocation; saveLocation does not read it.
	 */
	public String address1;

}
