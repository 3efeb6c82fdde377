package app.list2;

/**
 * One completed set of a questionnaire in CyKitQuestionnaireActivities' month groups (ReportListAdapter2):
 * id its SetGuid, typeCode its ActivityStatusId, modifiedDate when it was assigned, timestamp its
 * sign-off, title its heading, priority its Rec_Status, userGuid the staff member it is for.
 */
public class ReportEntry {
    public String id = "";
    public String typeCode = "0";
    public String modifiedDate = "";
    public String timestamp = "";
    public String title = "";
    public String priority = "0";
    public String userGuid = "";
}
