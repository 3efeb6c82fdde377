/*
 * Data holder for one questionnaire entry. The constructor sets strings to empty and numbers to
 * zero, except signoffOption 1, weeksKeptOnPda 10 and typeId 1. setGuid, assignedDate and unit
 * stay null.
 */
package app.list2;

public class QuestionnaireItem {
	public String icon;
	public int priority, displayStyle, accessLevel, kind;
	
	public String questionnaireGuid, description, documentGuid;
	public int signoffOption, styleId, weeksKeptOnPda;
	public String flavourSignoffOption;
	public int sortOrder;
	public String note;
	public int viewCount;
	public int status;
	public int typeId;
	public String setGuid, assignedDate, unit; public int activeSetCount, activityStatusId, kitFreqId, freqVariance;
	
	public QuestionnaireItem() {
		icon = "";
		priority = 0;
		displayStyle = 0;
		accessLevel = 0;
		kind = 0;
		questionnaireGuid = "";
		description = "";
		documentGuid = "";
		signoffOption = 1;
		flavourSignoffOption = "";
		styleId = 0;
		weeksKeptOnPda = 10;
		sortOrder = 0;
		note = "";
		viewCount = 0;
		status = 0;
		typeId = 1;
	}
}
