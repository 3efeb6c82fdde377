/*
 * Runs a screen for adding or editing one hazard item of a risk assessment: an item name, a hazard
 * text, and likelihood and severity spinners whose numeric values are multiplied into a score
 * shown in resultView. onCreate fills the spinners from template rows, then loadData fills the
 * fields from stored answers when editing. Text edits and spinner touches set dirty, and the back
 * key then calls updateData, which writes the item row and only the answers that changed. State
 * passes through GlobalDataStore (database, newSection, selectedSection, currentRecordGuid,
 * monitorTab), and loadCommonData must run before loadData.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.list.BaseQuestionTask;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import app.util2.TextPair;
import com.zalvevel.common.GlobalDataStore;

public class CyAddEditHazard extends BaseQuestionTask {

	private TextView titleView;
	private EditText itemNameEdit;
	private EditText hazardEdit;
	private TextView likelihoodLabel;
	private Spinner likelihoodSpinner;
	/**
	 * Rows with Description and Value fields from parseAttributes; the listeners and updateData
	 * read it by spinner position, so its order has to match the spinner's items. It stays null
	 * when no template row has QuestionId 2.
	 */
	private ArrayList likelihoodOptions;

	private TextView severityLabel;
	private Spinner severitySpinner;
	private ArrayList severityOptions;

	private TextView resultView;
	private RelativeLayout controlsLayout;
	private Activity activity;
	/**
	 * Read from the "Insert" intent extra; it picks INSERT or UPDATE for the item row and result
	 * code 40 or 41 on back.
	 */
	private Boolean isInsert = false;

	/**
	 * Answer as loaded; updateData writes the hazard only when the current text differs from it
	 * ignoring case, so in insert mode an empty hazard is never written.
	 */
	private String originalHazard = "";
	/**
	 * 0 means no stored answer row was loaded, so updateData inserts one; otherwise it holds the
	 * loaded Rec_Status and updateData updates by Rec_Id.
	 */
	private int hazardStatus = 0;
	/**
	 * A fresh UUID from loadData, replaced by the stored Rec_Id when an answer row for question 1
	 * exists.
	 */
	private String hazardRecId = "";

	private String originalLikelihood = "";
	private int likelihoodStatus = 0;
	private String likelihoodRecId = "";


	private String originalSeverity ="";
	private int severityStatus = 0;
	private String severityRecId = "";

	/**
	 * Only user input sets this; when it is false, back closes the screen without saving.
	 */
	private Boolean dirty = false;

	// Set by updateData when saving did not complete.
	private boolean saveFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("CyAddEditHazard onCreate ");
		setContentView(R.layout.riskassessment_item_details);
		activity = this;
		GlobalDataStore.currentActivity2 = this;
		Bundle b = getIntent().getExtras();
		isInsert = b.getBoolean("Insert");
		// The edit texts start non-focusable in touch mode so they take no focus until touched;
		// returning false lets the normal touch handling still run.
		View.OnTouchListener actTouchListner = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				v.setFocusableInTouchMode(true);
				return false;
			}
		};

		titleView = (TextView) findViewById(R.id.lblTitle);
		resultView = (TextView) findViewById(R.id.lblResult);
		itemNameEdit = (EditText) findViewById(R.id.txtQ2);
		itemNameEdit.setFocusableInTouchMode(false);
		itemNameEdit.setOnTouchListener(actTouchListner);

		hazardEdit = (EditText) findViewById(R.id.txtCItem);
		hazardEdit.setFocusableInTouchMode(false);
		hazardEdit.setOnTouchListener(actTouchListner);

		likelihoodLabel = (TextView) findViewById(R.id.lblHZ2Question);
		likelihoodSpinner = (Spinner) findViewById(R.id.cmbHZ2Question);

		severityLabel = (TextView) findViewById(R.id.lblHZ3Question);
		severitySpinner = (Spinner) findViewById(R.id.cmbHZ3Question);

		// Recomputes the score from both current selections: values "3" and "4" give 12. If either
		// value is not an integer, the caught exception leaves the score at 0.
		likelihoodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Logger.log("CyAddEditHazard onCreate cmbHZ2Question");
				Row likelihoodRow = (Row)likelihoodOptions.get(position);
				String LValue = likelihoodRow.getValue("Value");
				Row severityRow = (Row)severityOptions.get(severitySpinner.getSelectedItemPosition());
				String SValue = severityRow.getValue("Value");
				int EScore = 0;
				try 
				{
					int L = Integer.parseInt(LValue);
					int S = Integer.parseInt(SValue);
					EScore = L * S;
				}
				catch(Exception ex)
				{

				}

				resultView.setText(String.valueOf(EScore));

			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		// Same calculation as the likelihood listener, with the roles of the two spinners swapped.
		severitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Logger.log("CyAddEditHazard onCreate cmbHZ3Question");
				Row severityRow = (Row)severityOptions.get(position);
				String SValue = severityRow.getValue("Value");
				Row likelihoodRow = (Row)likelihoodOptions.get(likelihoodSpinner.getSelectedItemPosition());
				String LValue = likelihoodRow.getValue("Value");
				
				int EScore = 0;
				try 
				{
					int L = Integer.parseInt(LValue);
					int S = Integer.parseInt(SValue);
					EScore = L * S;
				}
				catch(Exception ex)
				{

				}

				resultView.setText(String.valueOf(EScore));

			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		controlsLayout = (RelativeLayout) findViewById(R.id.lytPanel);
		// Without edit rights the name field is disabled and the lytPanel layout is hidden.
		itemNameEdit.setEnabled(GlobalDataStore.riskAssessmentsEditable);
		if (!GlobalDataStore.riskAssessmentsEditable) {
			controlsLayout.setVisibility(View.GONE);
		}
		
		// loadData matches stored answers against the option lists, so those lists must be loaded
		// first.
		loadCommonData();
		loadData();

		// The watchers are added only after loadData, so the setText calls made while loading do
		// not mark the screen dirty.
		itemNameEdit.addTextChangedListener(textWatcher);
		hazardEdit.addTextChangedListener(textWatcher);
		attachSpinnerTouch(likelihoodSpinner);
		attachSpinnerTouch(severitySpinner);

		dirty = false;
	}

	/**
	 * Reads the hazard template columns; QuestionId 2 sets up the likelihood label and spinner, 3
	 * the severity ones, and other ids are ignored.
	 */
	private void loadCommonData()
	{
		String strQuery = "SELECT QuestionId, ColumnName, DataType, Attributes FROM Ref_RiskTemplateColumns WHERE IsHazard = 1";
		ArrayList rows = GlobalDataStore.database.query(strQuery);
		Logger.log("CyAddEditHazard LoadCommonData " + rows.isEmpty());
		if (!rows.isEmpty()) {
			Iterator iter = rows.iterator();
			while (iter.hasNext()) {
				Row item = (Row) iter.next();
				if (item.getValue("QuestionId").equalsIgnoreCase("2")) 
				{
					likelihoodLabel.setText(item.getValue("ColumnName"));
					String attrib = item.getValue("Attributes");
					likelihoodOptions = parseAttributes(attrib);
					CommonUtils.loadSpinner(activity, likelihoodSpinner, likelihoodOptions, false);
					likelihoodSpinner.setPrompt(item.getValue("ColumnName"));

				}
				if (item.getValue("QuestionId").equalsIgnoreCase("3")) 
				{
					severityLabel.setText(item.getValue("ColumnName"));
					String attrib = item.getValue("Attributes");
					severityOptions = parseAttributes(attrib);
					CommonUtils.loadSpinner(activity, severitySpinner, severityOptions, false);
					severitySpinner.setPrompt(item.getValue("ColumnName"));

				}
			}
		}
	}

	/**
	 * Every answer starts with status 0 and a new Rec_Id, so any question with no stored row is
	 * inserted on save rather than updated.
	 */
	private void loadData() {
		Logger.log("CyAddEditHazard LoadData ");
		titleView.setText(GlobalDataStore.monitorTab.code);

		hazardStatus = 0;
		hazardRecId = UUID.randomUUID().toString();


		likelihoodStatus = 0;
		likelihoodRecId = UUID.randomUUID().toString();


		severityStatus = 0;
		severityRecId = UUID.randomUUID().toString();


		if (isInsert) {
			// Insert mode builds a new section with marker 0 and its own guid; updateData uses
			// newSection.guid as RiskItemGuid for answers in both modes.
			GlobalDataStore.newSection = new ControlSection();
			GlobalDataStore.newSection.marker = 0;
			GlobalDataStore.newSection.guid = UUID.randomUUID().toString();
		} else {
			// In edit mode newSection is pointed at the selected section, so answer rows keep that
			// section's guid.
			GlobalDataStore.newSection = GlobalDataStore.selectedSection;
			itemNameEdit.setText(GlobalDataStore.selectedSection.name);

			// Answers are looked up by currentRecordGuid and item guid. QuestionId 1 is the hazard
			// text, 2 likelihood and 3 severity.
			String answerQuery = "SELECT Rec_Id, Rec_Status, QuestionId, Answer FROM RiskAssessmentData WHERE IsHazard = 1 AND PackageLocationGuid = '" + CommonUtils.escapeSql(GlobalDataStore.currentRecordGuid) + "' AND RiskItemGuid = '" + 	CommonUtils.escapeSql(GlobalDataStore.selectedSection.guid) + "'";
			ArrayList answerRows = GlobalDataStore.database.query(answerQuery);
			if (!answerRows.isEmpty()) {
				Iterator answerIter = answerRows.iterator();
				while (answerIter.hasNext()) {
					Row answerRow = (Row) answerIter.next();
					String answer = answerRow.getValue("Answer");
					if (answerRow.getValue("QuestionId").equalsIgnoreCase("1")) {
						hazardEdit.setText(answer);
						hazardStatus = Integer.parseInt(answerRow.getValue("Rec_Status"));
						hazardRecId = answerRow.getValue("Rec_Id");
						originalHazard = answer;
					}
					if (answerRow.getValue("QuestionId").equalsIgnoreCase("2")) 
					{
						likelihoodStatus = Integer.parseInt(answerRow.getValue("Rec_Status"));
						likelihoodRecId = answerRow.getValue("Rec_Id");
						// selIndex counts options until the stored answer matches a Value ignoring
						// case; with values "1","2","3" and answer "2" it stops at 1.
						int selIndex = 0;
						if (likelihoodOptions != null)
						{
						Iterator likelihoodIter = likelihoodOptions.iterator();
						while (likelihoodIter.hasNext()) {
							Row likelihoodOption = (Row) likelihoodIter.next();
							if (likelihoodOption.getValue("Value").equalsIgnoreCase(answer))
								break;
							selIndex++;
						}
						// no matching option: fall back to the first one
						if (selIndex == likelihoodOptions.size())
							selIndex = 0;
						likelihoodSpinner.setSelection(selIndex);
						}

						// This is set even when no option matched, so the fallback first option
						// differs from it and will be written on save.
						originalLikelihood = answer;
					}
					if (answerRow.getValue("QuestionId").equalsIgnoreCase("3")) {
						severityStatus = Integer.parseInt(answerRow.getValue("Rec_Status"));
						severityRecId = answerRow.getValue("Rec_Id");
						
						int selIndex = 0;
						if (severityOptions != null)
						{
						Iterator severityIter = severityOptions.iterator();
						while (severityIter.hasNext()) {
							Row severityOption = (Row) severityIter.next();
							if (severityOption.getValue("Value").equalsIgnoreCase(answer))
								break;
							selIndex++;
						}
						// no matching option: fall back to the first one
						if (selIndex == severityOptions.size())
							selIndex = 0;
						severitySpinner.setSelection(selIndex);
						}

						originalSeverity = answer;
					}
				}
			}
		}
	}

	/**
	 * Writes the item row first, then each answer only if it changed. Any exception stops the
	 * remaining statements and sets saveFailed; statements already executed are not undone here.
	 */
	private void updateData()
	{
		Logger.log("CyAddEditHazard UpdateData ");
		saveFailed = false;
		String strQuery = "";
		try
		{
			if (isInsert) 
			{
				GlobalDataStore.newSection.name = itemNameEdit.getText().toString();
				// A new item row uses its guid as both RiskItemGuid and Rec_Id, Rec_Status 3, and
				// monitorTab.title as RiskAssessmentGuid.
				strQuery = "INSERT INTO RiskAssessmentItems (RiskItemGuid, Rec_Id, Rec_Status, ModifiedOn, RiskAssessmentGuid, Hazard) VALUES(" + "'" + CommonUtils.escapeSql(GlobalDataStore.newSection.guid) + "', " + "'" + 	CommonUtils.escapeSql(GlobalDataStore.newSection.guid) + "', " + 3 + ", " + "'" + 	DateUtils.getNowIso() + "', " + "'" + CommonUtils.escapeSql(GlobalDataStore.monitorTab.title) + "', " + "'" + 	CommonUtils.escapeSql(GlobalDataStore.newSection.name) + "')";

			} else 
			{
				GlobalDataStore.selectedSection.name = itemNameEdit.getText().toString();
				GlobalDataStore.selectedSection.marker = CommonUtils.normalizeType(GlobalDataStore.selectedSection.marker);
				// Only the Hazard name changes; a Rec_Status of -1 becomes 4 and any other status
				// is kept.
				strQuery = "UPDATE RiskAssessmentItems " +
						"SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " +
						"Hazard = " + "'" + CommonUtils.escapeSql(GlobalDataStore.selectedSection.name) + "' " + 
						"WHERE RiskItemGuid = " + "'" + CommonUtils.escapeSql(GlobalDataStore.selectedSection.guid) + "'";
			}

			GlobalDataStore.database.execute(strQuery);

			String hazard = hazardEdit.getText().toString();
			if (!originalHazard.equalsIgnoreCase(hazard)) 
			{
				strQuery = "";
				// Status 0 means no stored row, so a new row is inserted with the status returned
				// by normalizeType, QuestionId 1, IsHazard 1, DataType 1 and ColumnName
				// 'Description'.
				if (hazardStatus == 0) 
				{
					hazardStatus = CommonUtils.normalizeType(hazardStatus);
					strQuery = "INSERT INTO RiskAssessmentData (Rec_Id, ModifiedOn, Rec_Status, PackageLocationGuid, RiskItemGuid, QuestionId, IsHazard, Answer, DataType, ColumnName) VALUES" +
							"(" + "'" + CommonUtils.escapeSql(hazardRecId) + "'" + ", " + 
							"'" + DateUtils.getNowIso() + "'" + ", " + 
							"'" + String.valueOf(hazardStatus) + "'" + ", " + 
							"'" + CommonUtils.escapeSql(GlobalDataStore.currentRecordGuid) + "'" + ", " + 
							"'" + CommonUtils.escapeSql(GlobalDataStore.newSection.guid) + "'" + ", " +
							"1, 1, " +
							"'" + CommonUtils.escapeSql(hazard) + "'" + ", " +
							"1, 'Description')";
				} 
				else 
				{
					hazardStatus = CommonUtils.normalizeType(hazardStatus);
					// An existing row gets the new answer, and its status moves from -1 to 4 or
					// stays as it is.
					strQuery = "UPDATE RiskAssessmentData " + "SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " + "Answer = " + "'" + CommonUtils.escapeSql(hazard) + "' WHERE Rec_Id = " + "'" + CommonUtils.escapeSql(hazardRecId) + "'";
				}
				GlobalDataStore.database.execute(strQuery);
			}

			// The stored answer is the option's Value, not its Description, which is also what
			// loadData matches against.
			int LikelihoodIndex = likelihoodSpinner.getSelectedItemPosition();
			Row likelihoodRow = (Row)(likelihoodOptions.get(LikelihoodIndex));
			String likelihood = likelihoodRow.getValue("Value");
			if (!originalLikelihood.equalsIgnoreCase(likelihood)) 
			{
				strQuery = "";
				if (likelihoodStatus == 0) 
				{
					likelihoodStatus = CommonUtils.normalizeType(likelihoodStatus);
					// Same insert as the hazard answer, with QuestionId 2, DataType 3 and
					// ColumnName 'Likelihood'.
					strQuery = "INSERT INTO RiskAssessmentData (Rec_Id, ModifiedOn, Rec_Status, PackageLocationGuid, RiskItemGuid, QuestionId, IsHazard, Answer, DataType, ColumnName) VALUES" +
							"(" + "'" + 	CommonUtils.escapeSql(likelihoodRecId) + "'" + ", " + 
							"'" + 	DateUtils.getNowIso() + "'" + ", " + 
							"'" + 	String.valueOf(likelihoodStatus) + "'" + ", " + 
							"'" + 	CommonUtils.escapeSql(GlobalDataStore.currentRecordGuid) + "'" + ", " + 
							"'" + 	CommonUtils.escapeSql(GlobalDataStore.newSection.guid) + "'" + ", " + 
							"2, 1, " + 
							"'" + 	CommonUtils.escapeSql(likelihood) + "'" + ", " + 
							"3, 'Likelihood')";
				} 
				else 
				{
					likelihoodStatus = CommonUtils.normalizeType(likelihoodStatus);
					strQuery = "UPDATE RiskAssessmentData SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Answer = '" + CommonUtils.escapeSql(likelihood) + "' WHERE Rec_Id = " + "'" + CommonUtils.escapeSql(likelihoodRecId) + "'";
				}
				GlobalDataStore.database.execute(strQuery);
			}

			int SeverityIndex = severitySpinner.getSelectedItemPosition();
			Row severityRow = (Row)(severityOptions.get(SeverityIndex));
			String severity = severityRow.getValue("Value");
			if (!originalSeverity.equalsIgnoreCase(severity)) 
			{
				strQuery = "";
				if (severityStatus == 0) 
				{
					severityStatus = CommonUtils.normalizeType(severityStatus);
					// Same insert again, with QuestionId 3, DataType 3 and ColumnName 'Severity'.
					strQuery = "INSERT INTO RiskAssessmentData (Rec_Id, ModifiedOn, Rec_Status, PackageLocationGuid, RiskItemGuid, QuestionId, IsHazard, Answer, DataType, ColumnName) VALUES" + 
					"(" + 	"'" + CommonUtils.escapeSql(severityRecId) + "'" + ", " + 
							"'" + DateUtils.getNowIso() + "'" + ", " + 
							"'" + String.valueOf(severityStatus) + "'" + ", " + 
							"'" + CommonUtils.escapeSql(GlobalDataStore.currentRecordGuid) + "'" + ", " + 
							"'" + CommonUtils.escapeSql(GlobalDataStore.newSection.guid) + "'" + ", " + 
							"3, 1, " +
							"'" + CommonUtils.escapeSql(severity) + "'" + ", " + 
							"3, 'Severity')";
				} else {
					severityStatus = CommonUtils.normalizeType(severityStatus);
					strQuery = "UPDATE RiskAssessmentData SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Answer = '" + CommonUtils.escapeSql(severity) + "' WHERE Rec_Id = " + "'" + CommonUtils.escapeSql(severityRecId) + "'";
				}
				GlobalDataStore.database.execute(strQuery);
			}
		} catch (Exception ex) {
			String msg = ex.getMessage();
			Log.v("ZalvevelSQM", "Update CM Data- " + msg);
			saveFailed = true;
		}
	}

	/**
	 * Back always finishes this screen and consumes the key. A pendingCount of 999 returns result
	 * 999 without saving; otherwise a dirty screen is saved first. A failed save only shows a
	 * toast and sets no result, and a clean screen also closes without a result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.log("CyAddEditHazard onKeyDown " + dirty + " / " + isInsert);
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);
			else if (dirty) 
			{
				updateData();
				if (saveFailed)
				{
					Toast.makeText(activity, "Save failed", Toast.LENGTH_SHORT).show();
				}
				else if (isInsert) 
				{
					setResult(40);
					Toast.makeText(activity, R.string.messageExecItemInserted, Toast.LENGTH_SHORT).show();
				} else 
				{
					setResult(41);
					Toast.makeText(activity, R.string.messageExecCmWomItemUpdated, Toast.LENGTH_SHORT).show();
				}
			} 
			activity.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Points currentActivity2 back at this screen when it regains control. A result of 999 is
	 * passed up and this screen also finishes, so each screen in the chain that handles it this
	 * way closes in turn.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent case_data)
	{
		super.onActivityResult(requestCode, resultCode, case_data);
		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) 
		{
			activity.setResult(999);
			activity.finish();
		}
	}

	/**
	 * Any change to the name or hazard text, deletions included, marks the screen dirty.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			dirty = true;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void afterTextChanged(Editable arg0)
		{

		}
	};

	/**
	 * Touching a spinner marks the screen dirty even if the same option is chosen again; returning
	 * false still lets the spinner open.
	 */
	private void attachSpinnerTouch(Spinner lpc)
	{
		Logger.log("CyAddEditHazard AddListners");
		lpc.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				dirty = true;
				return false;
			}
		});
	}

	// Parses "description*value;description*value;..." into rows with Description and Value fields
	private ArrayList parseAttributes(String attributes)
	{
		Logger.log("CyAddEditHazard GenerateAttributes ");
		// A null or empty string gives an empty list, so the spinner gets no options.
		ArrayList returnRows = new ArrayList();
		if (attributes !=null && attributes.length() > 0) 
		{
			String[] vars = attributes.split(";");
			for (String var: vars)
			{
						// "*" is turned into ";" so each entry splits into its parts. An entry
						// needs at least two parts or parts[1] throws, and parts after the second
						// are ignored. Example: "Low*1;High*5" gives rows (Low, 1) and (High, 5).
						// An empty entry between two ";" also throws, while a trailing ";" is
						// dropped by split.
						var = var.replace("*", ";");
						String[] parts = var.split(";");
					
						Row row = new Row();
						TextPair field = null;
	
						field = new TextPair();
						field.label = "Description";
						field.value = parts[0];
						row.addField(field);
	
						field = new TextPair();
						field.label = "Value";
						field.value = parts[1];
						row.addField(field);
	
						returnRows.add(row);
			}
		}
		return returnRows;
	}

}
