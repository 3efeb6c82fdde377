package app.list2;

/**
 * One questionnaire activity set in ReportListAdapter2's month groups, filled by
 * CyKitQuestionnaireActivities from Lnk_KitActivityStatus. id is the SetGuid, typeCode the
 * ActivityStatusId, priority the Rec_Status (both integer strings), timestamp the
 * AssignedDateTime, modifiedDate the Heading, userGuid the StaffGuid.
 */
public class ReportEntry {
	public String id = "";
	public String typeCode = "";
	public String priority = "";
	public String timestamp = "";
	public String modifiedDate = "";
	public String userGuid = "";
	public String signoffDate = "";
}
