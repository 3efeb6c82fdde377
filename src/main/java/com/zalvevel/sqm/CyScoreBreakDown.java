/*
 * Builds a score breakdown list for the current record from stored survey answers. loadScores
 * picks one of two SQL queries depending on GlobalDataStore.packageTypeId and walks the ordered
 * results. It writes a header row for each questionnaire, a score row for each group through
 * addGroupScoreRow, and a final total row taken from GlobalDataStore text fields. The rows then go
 * to a ScoreArrayAdapter on listView. onCreate must set the layout and find the list before
 * loadScores runs, and the back key closes the screen, passing result 999 on when pendingCount is
 * 999.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;

import app.list.BaseQuestionTask;
import app.list.ScoreArrayAdapter;
import app.util2.Logger;
import app.util2.Row;
import app.util2.TextPair;
import com.zalvevel.common.GlobalDataStore;

public class CyScoreBreakDown extends BaseQuestionTask {

/**
 * Assigned in onCreate before loadScores runs, because loadScores attaches the adapter to it.
 */
private ListView listView;
/**
 * The same object as this; onKeyDown sets the result through it.
 */
private Activity activity;

private void loadScores() 
{
    Logger.log("CyScoreBreakDown LoadScores ");
    Row row;
    // Default query: weighted answers of question types 3, 4, 7 and 51 for the current package and
    // record, with empty ItemData left out. The ORDER BY keeps each questionnaire's groups
    // together in display order, which the grouping loop below relies on, since a group that came
    // back split would produce two group lines.
    String sql = "SELECT "
    				+ "SurveyResults.ItemData, "
    				+ "SurveyResults.SpareInt2, "
    				+ "SurveyQuestions.QuestionTypeId, "
    				+ "SurveyQuestions.Weighting, "
                    + "SurveyQuestions.SpareString1, "
    				+ "Questionnaires.ShortDescription AS QuestionnaireName, "
    				+ "SurveyQuestionGroups.ShortDescription AS GroupName " 
    				+ "FROM SurveyResults " 
    				+ "INNER JOIN SurveyQuestions ON SurveyResults.SurveyQuestionGuid = SurveyQuestions.SurveyQuestionGuid "
                    + "INNER JOIN SurveyQuestionGroups ON SurveyQuestions.GroupGuid = SurveyQuestionGroups.GroupGuid "
                    + "INNER JOIN Questionnaires ON SurveyQuestionGroups.QuestionnaireGuid = Questionnaires.QuestionnaireGuid "
                    + "WHERE (SurveyResults.PackageGuid = '" + GlobalDataStore.packageGuid + "') " 
    				+ "AND (SurveyResults.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "') " 
    				+ "AND (SurveyResults.ActionGuid = '00000000-0000-0000-0000-000000000000') "
                    + "AND (SurveyQuestions.Weighting > 0) "
    				+ "AND (SurveyQuestions.QuestionTypeId IN (3, 4, 7, 51)) "
    				+ "AND SurveyResults.ItemData <> '' "
    				+ "ORDER BY Questionnaires.ZOrder, SurveyQuestionGroups.ZOrder";

    // When packageTypeId is 15 the scores come from the CL tables. The aliases map Multiplier to
    // SpareInt2, and block and room names to QuestionnaireName and GroupName, so the loop below
    // reads the same columns either way.
    if (GlobalDataStore.packageTypeId == 15)
    	sql = "SELECT " 
    				+ "CLResults.ItemData, "
    				+ "CLResults.Multiplier AS SpareInt2, "
    				+ "SurveyQuestions.QuestionTypeId, "
    				+ "SurveyQuestions.Weighting, "
    				+ "CLBlocks.BlockName AS QuestionnaireName, " 
    				+ "CLRooms.RoomName AS GroupName " 
    				+ "FROM CLResults " 
    				+ "INNER JOIN SurveyQuestions ON SurveyQuestions.SurveyQuestionGuid = CLResults.SurveyQuestionGuid "
    				+ "INNER JOIN CLRooms ON CLRooms.RoomGuid = CLResults.RoomGuid AND CLRooms.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' " 
    				+ "INNER JOIN CLBlocks ON CLBlocks.BlockGuid = CLResults.BlockGuid AND CLBlocks.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "' " 
    				+ "WHERE (CLResults.PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "') " 
    				+ "AND (SurveyQuestions.Weighting > 0) " 
    				+ "AND (SurveyQuestions.QuestionTypeId IN (3, 4, 7, 51)) " 
    				+ "AND CLResults.ItemData <> '' " 
    				+ "ORDER BY CLBlocks.ZOrder, CLRooms.ZOrder";

    // Each Row holds its columns under the aliases above, read back with getValue.
    ArrayList<Row> results = GlobalDataStore.database.query(sql);
    
    ArrayList<Row> rows = new ArrayList<Row>();
       
    // With no results no adapter is set at all, so not even the total line is added.
    if (!results.isEmpty()) 
    {
        // index counts the rows processed so far, which lets the loop recognise the last result.
        int index = 0;
        int itemData = 0;
        int weight = 0;
        double maxScore = 0;
        int itemScore = 0;
        double gScore = 0;
        TextPair textPair = null;
        String currentQuest = "";
        String currentGroup = "";
        // Set only when the last result starts a new questionnaire, so that group's line is
        // written after the loop.
        boolean lastGroupOpen = false;

        for (Row result : results)
        {
        	// On the first row currentQuest is still empty, so the first questionnaire header
        	// (IsQuestionnaire 1) is written and both totals start at zero.
        	if (currentQuest.length() == 0)
        	{
	        	currentQuest = result.getValue("QuestionnaireName");
	        	currentGroup = result.getValue("GroupName");

	            row = new Row();
	            textPair = new TextPair();
	            textPair.label = "GroupName";
	            textPair.value = currentQuest;
	            row.addField(textPair);
	
	            textPair = new TextPair();
	            textPair.label = "IsQuestionnaire";
	            textPair.value = "1";
	            row.addField(textPair);
	            rows.add(row);
	
	        	maxScore = 0;
	        	gScore = 0;
        	}

        	// Close the current group when the questionnaire or group changes, or at the last row
        	if (currentQuest.equalsIgnoreCase(result.getValue("QuestionnaireName")) && 
                currentGroup.equalsIgnoreCase(result.getValue("GroupName")) && 
                index != results.size() - 1)
        	{
        	}
        	else
        	{
	        	// A new questionnaire: the group built so far is written under the old header
	        	// before the new header is added. maxScore is reset here and gScore by the shared
	        	// reset at the end of the branch.
	        	if (!currentQuest.equalsIgnoreCase(result.getValue("QuestionnaireName")))
	        	{
                    addGroupScoreRow(rows, currentGroup, gScore, maxScore);
	
	            	currentQuest = result.getValue("QuestionnaireName");
	            	currentGroup = result.getValue("GroupName");

		            row = new Row();
		            textPair = new TextPair();
		            textPair.label = "GroupName";
		            textPair.value = currentQuest;
		            row.addField(textPair);
		
		            textPair = new TextPair();
		            textPair.label = "IsQuestionnaire";
		            textPair.value = "1";
		            row.addField(textPair);
		            rows.add(row);

		        	maxScore = 0;
		        	// Records whether this questionnaire change happened on the last result, since
		        	// no later row will close the group it opens.
		        	lastGroupOpen = (index == results.size() - 1);
	        	}
	        	else
	        	{
		        	// Same questionnaire, so either the group changed or this is the last row. On
		        	// the last row, that row's score has to be counted before its group line is
		        	// written, because no later row will close it. If its group also changed, the
		        	// old group is written first so the last row forms a group of its own.
		        	if (index == results.size()-1)
		        	{
			        	if (!currentGroup.equalsIgnoreCase(result.getValue("GroupName")))
			        	{
		                    addGroupScoreRow(rows, currentGroup, gScore, maxScore);
		
		                    currentGroup = result.getValue("GroupName");
		                    maxScore = 0;
		                    gScore = 0;
			        	}

	                    // ItemData must parse as an int; the query only rules out empty text. The
	                    // scoring below is the same as in the accumulation after this branch.
	                    itemData = Integer.parseInt(result.getValue("ItemData"));

	                    weight = 0;
	                    if (result.getValue("Weighting") != null)
	                        weight = Integer.parseInt(result.getValue("Weighting"));

	                    itemScore = 0;

	                    if (result.getValue("SpareInt2") != null)
	                        itemScore = Integer.parseInt(result.getValue("SpareInt2"));

		                if (itemData != -1)
		                {
		                    if (result.getValue("QuestionTypeId").equalsIgnoreCase("4") ||
		                        result.getValue("QuestionTypeId").equalsIgnoreCase("51"))
		                	{
		                        maxScore = maxScore + ((itemData == 0 ? 1 : itemData) * weight);
		
		                        gScore = gScore + (itemData * weight * itemScore);
		                    }
		                    else
		                    {
		                        maxScore = maxScore + weight;

		                        gScore = gScore + (itemData * itemScore);
		                    }
		                }
		        	}

                    // Writes the group that just ended. On the last row that line already includes
                    // the row's own score.
                    addGroupScoreRow(rows, currentGroup, gScore, maxScore);

                    currentGroup = result.getValue("GroupName");
                    maxScore = 0;
	        	}

	        	// gScore is reset for the next group in every branch; maxScore is reset inside
	        	// each branch.
	        	gScore = 0;
        	}

            // Every row, including one that has just opened a group, adds to the running totals
            // here. On the last row these additions come after the final group line and are
            // written only when lastGroupOpen is set.
            itemData = Integer.parseInt(result.getValue("ItemData"));

            weight = 0;
            // A null Weighting counts as 0, and so does a null SpareInt2, which for package type
            // 15 carries CLResults.Multiplier.
            if (result.getValue("Weighting") != null)
                weight = Integer.parseInt(result.getValue("Weighting"));

            itemScore = 0;
            if (result.getValue("SpareInt2") != null)
                itemScore = Integer.parseInt(result.getValue("SpareInt2"));

            // ItemData -1 adds to neither total.
            if (itemData != -1)
            {
                // Types 4 and 51 scale the maximum by the answer, counting an answer of 0 as 1.
                // ItemData 2, Weighting 3 and SpareInt2 1 add 6 to maxScore and 6 to gScore, while
                // ItemData 0 adds 3 and 0. Types 3 and 7 add the weight to the maximum and
                // ItemData times SpareInt2 to the score, so ItemData 1, SpareInt2 4 and Weighting
                // 5 add 5 and 4.
                if (result.getValue("QuestionTypeId").equalsIgnoreCase("4") ||
                    result.getValue("QuestionTypeId").equalsIgnoreCase("51"))
                {
                    maxScore = maxScore + ((itemData == 0 ? 1 : itemData) * weight);

                    gScore = gScore + (itemData * weight * itemScore);
                } 
                else
                {
                    maxScore = maxScore + weight;

                    gScore = gScore + (itemData * itemScore);

                }
            }

            ++index;
        }

        // The last result opened a new questionnaire, so its group line is written here.
        if (lastGroupOpen)
        {
            addGroupScoreRow(rows, currentGroup, gScore, maxScore);
        }

        // Quest total
        row = new Row();
        // The total line takes its three values from GlobalDataStore text fields, not from the
        // sums built above, and is marked IsQuestionnaire 2.
        textPair = new TextPair();
        textPair.label = "GroupName";
        textPair.value = "Total";
        row.addField(textPair);

        textPair = new TextPair();
        textPair.label = "IsQuestionnaire";
        textPair.value = "2";
        row.addField(textPair);

        textPair = new TextPair();
        textPair.label = "GScore";
        textPair.value = GlobalDataStore.scoreText;
        row.addField(textPair);

        textPair = new TextPair();
        textPair.label = "MaxScore";
        textPair.value = GlobalDataStore.weightText;
        row.addField(textPair);

        textPair = new TextPair();
        textPair.label = "GPercent";
        // Only the total's percentage gets a % sign; group lines carry the bare number.
        textPair.value = GlobalDataStore.percentageText + "%";
        row.addField(textPair);
        rows.add(row);
        
        // The adapter receives the rows in build order: questionnaire headers, each followed by
        // its group lines, then the total.
        ScoreArrayAdapter dataAdapter = new ScoreArrayAdapter(this, rows);
        listView.setAdapter(dataAdapter);
    }

}

/**
 * Adds the score line of one group. A group with no maximum reports 0. Example: gScore 6 of
 * maxScore 8 gives 75. "%1.0f" prints whole numbers rounding half up, so 62.5 shows as "63".
 */
private static void addGroupScoreRow(ArrayList<Row> rows, String group, double gScore, double maxScore)
{
    // A group whose rows all had ItemData -1 reaches here with maxScore 0 and reports 0 percent.
    double gPercent = 0;
    if (maxScore != 0)
        gPercent = (gScore / maxScore) * 100;

    Row row = new Row();
    TextPair textPair = new TextPair();
    textPair.label = "GroupName";
    textPair.value = group;
    row.addField(textPair);

    textPair = new TextPair();
    textPair.label = "GScore";
    textPair.value = String.format("%1.0f", gScore);
    row.addField(textPair);

    textPair = new TextPair();
    textPair.label = "MaxScore";
    textPair.value = String.format("%1.0f", maxScore);
    row.addField(textPair);

    textPair = new TextPair();
    textPair.label = "GPercent";
    textPair.value = String.format("%1.0f", gPercent);
    row.addField(textPair);

    textPair = new TextPair();
    textPair.label = "IsQuestionnaire";
    // 0 marks a group line, against 1 for questionnaire headers and 2 for the total line.
    textPair.value = "0";
    row.addField(textPair);
    rows.add(row);
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);        
    
    Logger.log("CyScoreBreakDown onCreate ");
    // The layout has to be set before findViewById, and listView assigned before loadScores, which
    // sets its adapter.
    setContentView(R.layout.cyscorebreakdown);
    
    listView = (ListView) findViewById(R.id.lstScores);
    activity = this;
    
    // The title is the breakdown label followed directly by the location address.
    setTitle(getString(R.string.str_score_breakdown) + GlobalDataStore.locationAddress);

    loadScores();
    // Registered as currentActivity2 only after the list has been filled.
    GlobalDataStore.currentActivity2 = this;
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
    Logger.log("CyScoreBreakDown onKeyDown ");
    if (keyCode == KeyEvent.KEYCODE_BACK) 
    {
    	// pendingCount 999 is passed back as result code 999; otherwise no result is set here
    	// before finishing.
    	if (GlobalDataStore.pendingCount == 999)
    		activity.setResult(999);

        finish();
    	
    	// Returning true consumes the back key, so the default handling does not run as well.
    	return true;
    }
    
    return super.onKeyDown(keyCode, event);
}

}
