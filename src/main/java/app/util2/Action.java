package app.util2;

/**
 * One row of the action list (CyActionList): an Actions row with its type, site and notes.
 */
public class Action {
    public String guid;
    public String locationGuid;
    public String actionFor;
    public String createdDate;
    public String createdByName;
    public String groupText;
    public String notes;
    public String site;
    public String type;
    public boolean imagePresent;
    public int module;
}
