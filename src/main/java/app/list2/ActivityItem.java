package app.list2;

/**
 * One entry of the kitchen's to-do list (CyKitActivityMain, shown by ExpandableMenuAdapter). type:
 * 1 message, 2 data collection, 3 form, 4 staff hours, 5 stock take, 6 incoming stock transfer.
 * status is the line under the title, dateText the date shown, overdueFlag 1 highlights it, and
 * guid is the message's DocumentGuid or the form's SetGuid.
 */
public class ActivityItem {
    public int type;
    public String guid = "";
    public String title = "";
    public String status = "";
    public String sortDate = "";
    public String dateText = "";
    public int activityStatusId;
    public int recStatus;
    public String note = "";
    public String lookedAt = "";
    public int overdueFlag;
    public String questionnaireGuid = "";
    public int questionnaireType;
    public String shortDescription = "";
    public int signoffOption;
    public int flavourSignoffOption;
    public int keepDays;
    public int styleId;
    public String taskStyleId = "";
    public String staffGuid = "";
    public String stockTransferGuid = "";
    public String locationInId = "";
    public String locationOutId = "";
    public String locationInAddress = "";
    public String locationOutAddress = "";
    public String transferNote = "";
    public int statusId;
}
