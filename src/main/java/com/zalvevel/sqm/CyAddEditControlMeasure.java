/*
 * Loads a control measure of the selected risk item into the form and writes it back on Back.
 * loadData fills the text and status from selectedMonitorItem, and reads the Whom and When answers
 * from RiskAssessmentData rows with QuestionId 9 and 10. The text watcher, status clicks and date
 * picker set changed. updateData always writes the measure text to RiskControlMeasureData, and
 * touches status, Whom and When only when they differ from the loaded values. A status change
 * updates the shared objects in memory and sets CyMonitor.dirty.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.list.BaseQuestionTask;
import app.util2.AttendanceState;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

/**
 * Edits one control measure of GlobalDataStore.selectedSection: its text, status, whom and when. Back
 * saves only if something changed, then returns 30 for a new measure, 31 for an edit, or 999 on
 * forced logout.
 */
public class CyAddEditControlMeasure extends BaseQuestionTask
{
	private Activity activity;
	private RelativeLayout layout;
	private TextView riskItemView;
	private TextView controlMeasureView;
	private TextView statusView;
	private TextView whomView;
	private TextView whenView;
	/**
	 * Clicks on the status view cycle this as "" → "1" → "0" → "-1" → "". Any other value jumps to
	 * "1".
	 */
	private String status = "";
	/**
	 * Compared with status in updateData to decide whether the status step runs.
	 */
	private String originalStatus = "";
	private String whom = "";
	private String originalWhom = "";
	/**
	 * A fresh UUID unless loadData finds an existing Whom row, whose Rec_Id then replaces it.
	 */
	private String whomRecId = "";
	/**
	 * Stays 0 when no row was found, so updateData inserts a row instead of updating one.
	 */
	private int whomRecStatus = 0;
	private String whenRecId = "";
	private int whenRecStatus = 0;
	/**
	 * ISO date string as stored in the When answer; empty until it is loaded or picked.
	 */
	private String whenDate = "";
	private String originalWhen = "";
	private DatePickerDialog datePickerDialog;
	/**
	 * Set by any edit. onCreate resets it to false at the end, so the setText calls in loadData,
	 * which fire the text watcher, are not counted as edits.
	 */
	private Boolean changed = false;
	private Boolean isInsert = false;
	private Boolean saveFailed = false;

	/**
	 * Same forced-logout relay as in the other add/edit screens: a child result of 999 is passed
	 * on and this screen closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    GlobalDataStore.currentActivity2 = this;
	    if (resultCode == 999)
		{
	    	activity.setResult(999);
			activity.finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("CyAddEditControlMeasure onCreate");
		setContentView(R.layout.cy_add_edit_control_measure);

		activity = this;
		GlobalDataStore.currentActivity2 = this;

		final Bundle extras = getIntent().getExtras();
		// With Insert true a new selectedMonitorItem is created; otherwise selectedMonitorItem must already hold
		// the measure being edited.
		isInsert = extras.getBoolean("Insert");

		final TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				changed = true;
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};

		// The views start not focusable in touch mode. The first touch makes the touched view
		// focusable, and returning false lets that touch go on to normal handling.
		final View.OnTouchListener touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				v.setFocusableInTouchMode(true);
				return false;
			}
		};

		this.riskItemView = (TextView) findViewById(R.id.txtCMRiskItem);
		
		this.controlMeasureView = (TextView) findViewById(R.id.txtCMControl);
		this.controlMeasureView.setFocusableInTouchMode(false);
		this.controlMeasureView.setOnTouchListener(touchListener);
		this.controlMeasureView.addTextChangedListener(textWatcher);

		this.statusView = (TextView) findViewById(R.id.txtCMStatus);
		this.statusView.setFocusableInTouchMode(false);

		this.statusView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.log("CyAddEditControlMeasure onCreate txtCMStatus");
				changed = true;
				// Example: a status of "1" becomes "0" with the "no" text, and a second click
				// gives "-1" with "n/a".
				if (status.equalsIgnoreCase("1"))
				{
					statusView.setText(getString(R.string.risk_status_no));
					status = "0";
				}
				else if (status.equalsIgnoreCase("0"))
				{
					statusView.setText("n/a");
					status = "-1";
				}
				else if (status.equalsIgnoreCase("-1"))
				{
					statusView.setText("");
					status = "";
				}
				else
				{
					statusView.setText(getString(R.string.risk_status_yes));
					status = "1";
				}
			}
		});

		this.whomView = (TextView) findViewById(R.id.txtCMWhom);
		this.whomView.setFocusableInTouchMode(false);
		this.whomView.setOnTouchListener(touchListener);
		this.whomView.addTextChangedListener(textWatcher);
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The picker starts on today's date; the When click below moves it to the saved date
		// first.
		datePickerDialog = new DatePickerDialog(activity, this.mDateSetListener, year, month, day);

		this.whenView = (TextView) findViewById(R.id.txtCMWhen);
		this.whenView.setFocusableInTouchMode(false);
		this.whenView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Logger.log("CyAddEditControlMeasure onCreate txtCMWhen");
					Date aDate = DateUtils.parseDate(whenDate);
					// Date.getYear counts from 1900 and getMonth is 0-based like DatePicker, so a
					// date in 2021 gives 121 + 1900. If parsing throws, the picker opens on its
					// current date.
					datePickerDialog.updateDate(aDate.getYear() + 1900, aDate.getMonth(), aDate.getDate());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				datePickerDialog.show();

			}
		});
		
		layout = (RelativeLayout) findViewById(R.id.layoutMeasure);
		
		loadData();
		// When risk assessments are not editable, the measure text is disabled and layoutMeasure
		// is hidden.
		controlMeasureView.setEnabled(GlobalDataStore.riskAssessmentsEditable);
		if (GlobalDataStore.riskAssessmentsEditable == false)
			layout.setVisibility(View.GONE);

		changed = false;
		
	}

	/**
	 * The Whom and When ids get fresh UUIDs and status 0 up front. If no existing rows are found,
	 * updateData inserts with those ids.
	 */
	private void loadData()
	{
		Logger.log("CyAddEditControlMeasure LoadData");
		riskItemView.setText(GlobalDataStore.selectedSection.name);
		whomRecStatus = 0;
		whomRecId = UUID.randomUUID().toString();
		
		whenRecStatus = 0;
		whenRecId = UUID.randomUUID().toString();
		if (isInsert)
		{
			GlobalDataStore.selectedMonitorItem = new AttendanceState();
			GlobalDataStore.selectedMonitorItem.index = 4;
			// This guid becomes CMDataGuid and Rec_Id of the measure row, and the DataGuid of its
			// Whom and When answers.
			GlobalDataStore.selectedMonitorItem.guid = UUID.randomUUID().toString();
		}
		else
		{
			// risk details
			this.controlMeasureView.setText(GlobalDataStore.selectedMonitorItem.category);

			
			// groupName carries the status code; original copies are kept so updateData can tell
			// what changed.
			status = GlobalDataStore.selectedMonitorItem.groupName;
			originalStatus = status;

			// The three checks are independent. Any other code, such as "", leaves the status view
			// blank.
			if (status.equalsIgnoreCase("1"))
			{
				statusView.setText(getString(R.string.risk_status_yes));
			}
			if (status.equalsIgnoreCase("0"))
			{
				statusView.setText(getString(R.string.risk_status_no));
			}
			if (status.equalsIgnoreCase("-1"))
			{
				statusView.setText("n/a");
			}

			// Selects the Whom answer for this risk item, measure and record; only the first
			// returned row is used.
			String sqlString = "SELECT Rec_Id, Answer, Rec_Status "
					+ "FROM RiskAssessmentData "
					+ "WHERE RiskItemGuid = '" + GlobalDataStore.selectedSection.guid  + "' AND "
					+ "DataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "' AND QuestionId = 9 AND IsHazard = 2 AND "
					+ "PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
			ArrayList<Row> arrayList = GlobalDataStore.database.executeQuery(sqlString);

			if (!arrayList.isEmpty())
			{
				Row row = arrayList.get(0);
				whomRecId = row.getValue("Rec_Id");
				// Rec_Status must be numeric, or Integer.parseInt throws.
				this.whomRecStatus = Integer.parseInt(row.getValue("Rec_Status"));
				
				String whom = row.getValue("Answer");

				this.whom = whom;
				this.originalWhom = whom;
				this.whomView.setText(whom);
			}
			
			sqlString = "SELECT Rec_Id, Answer, Rec_Status "
					+ "FROM RiskAssessmentData "
					+ "WHERE RiskItemGuid = '" + GlobalDataStore.selectedSection.guid  + "' AND "
					+ "DataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "' AND QuestionId = 10 AND IsHazard = 2 AND "
					+ "PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
			arrayList = GlobalDataStore.database.executeQuery(sqlString);
			
			if (!arrayList.isEmpty())
			{
				Row row = arrayList.get(0);
				whenRecId = row.getValue("Rec_Id");
				this.whenRecStatus = Integer.parseInt(row.getValue("Rec_Status"));

				String whenDate = row.getValue("Answer");
				this.whenDate = whenDate;
				this.originalWhen = whenDate;

				try
				{
					// The stored answer is ISO and is shown in short form. If parsing fails, the
					// view stays empty while whenDate keeps the raw stored text.
					Date aDate = DateUtils.parseDate(whenDate);
					this.whenView.setText(DateUtils.formatDateShort(aDate, false));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any exception stops the remaining steps and sets saveFailed, which onKeyDown reads after the
	 * call.
	 */
	private void updateData()
	{
		try
		{
			Logger.log("CyAddEditControlMeasure UpdateData");

			//
			// 1. Risk Control Measure
			//
			GlobalDataStore.selectedMonitorItem.category = controlMeasureView.getText().toString();
			GlobalDataStore.selectedMonitorItem.detail = controlMeasureView.getText().toString();
			String sqlString;
			// A maximum of 0 selects an insert, in which the measure guid serves as both
			// CMDataGuid and Rec_Id.
			if (GlobalDataStore.selectedMonitorItem.maximum == 0)
			{
				sqlString = "INSERT INTO RiskControlMeasureData (CMDataGuid, RiskItemGuid, ControlMeasure, Rec_Id, ModifiedOn, Rec_Status) "
						+ "VALUES('" + GlobalDataStore.selectedMonitorItem.guid + "', '" + GlobalDataStore.selectedSection.guid + "', '" + CommonUtils.escapeSql(controlMeasureView.getText().toString()) + "', '" + GlobalDataStore.selectedMonitorItem.guid + "', '" + DateUtils.getNowIso() + "', 3)";
			}
			else
			{
				GlobalDataStore.selectedMonitorItem.maximum = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.maximum);
				sqlString = "UPDATE RiskControlMeasureData "
						+ "SET ControlMeasure = '" + CommonUtils.escapeSql(controlMeasureView.getText().toString()) + "' , "					
						+ "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END "
						+ "WHERE CMDataGuid = '" + GlobalDataStore.selectedMonitorItem.guid + "'";
			}
			
			GlobalDataStore.database.executeNonQuery(sqlString);

			//
			// 2. Risk Status
			//
			if (!originalStatus.equalsIgnoreCase(status))
			{
				GlobalDataStore.selectedMonitorItem.groupName = status;
				GlobalDataStore.selectedMonitorItem.count = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.count);
				
				CyMonitor.dirty = true;
				GlobalDataStore.monitorTab.childCount = 1;
				GlobalDataStore.selectedSection.state = 1;
			}

			//
			// 3. Whom
			//
			whom = whomView.getText().toString();
			
			// The comparison ignores case, so changing only the capitals, for example "bob" to
			// "Bob", writes nothing.
			if (!originalWhom.equalsIgnoreCase(whom))
			{
				// A status of 0 means no row was loaded, so a new row is inserted with whomRecId
				// and the normalized status.
				if (this.whomRecStatus == 0)
				{
					this.whomRecStatus = CommonUtils.normalizeType(this.whomRecStatus);
					sqlString = "INSERT INTO RiskAssessmentData (Rec_Id, ModifiedOn, Rec_Status, PackageLocationGuid, RiskItemGuid, DataGuid, QuestionId, IsHazard, Answer, DataType, ColumnName) "
							+ "VALUES('"
							+ whomRecId
							+ "', '"
							+ DateUtils.getNowIso()
							+ "', '"
							+ String.valueOf(whomRecStatus)
							+ "', '"
							+ GlobalDataStore.currentRecordGuid
							+ "', '"
							+ GlobalDataStore.selectedSection.guid 
							+ "', '"
							+ GlobalDataStore.selectedMonitorItem.guid
							+ "', "
							+ "9, "
							+ "2, "
							+ "'"
							+ CommonUtils.escapeSql(whom)
							+ "', "
							+ "1, "
							+ "'Whom')";
				}
				else
				{
					whomRecStatus = CommonUtils.normalizeType(whomRecStatus);
					sqlString = "UPDATE RiskAssessmentData "
							+ "SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, "
							+ "Answer = '" + CommonUtils.escapeSql(whom) + "' "
							+ "WHERE Rec_Id = '" + whomRecId + "'";
				}
				
				GlobalDataStore.database.executeNonQuery(sqlString);
			}

			//
			// 4. When
			//
			if (!originalWhen.equalsIgnoreCase(whenDate))
			{
				if (this.whenRecStatus == 0)
				{
					this.whenRecStatus = CommonUtils.normalizeType(whenRecStatus);
					sqlString = "INSERT INTO RiskAssessmentData (Rec_Id, ModifiedOn, Rec_Status, PackageLocationGuid, RiskItemGuid, DataGuid, QuestionId, IsHazard, Answer, DataType, ColumnName) "
							+ "VALUES('"
							+ whenRecId
							+ "', "
							+ "'" + DateUtils.getNowIso() + "', "
							+ "'" + String.valueOf(whenRecStatus) + "', "
							+ "'" + GlobalDataStore.currentRecordGuid + "', "
							+ "'" + GlobalDataStore.selectedSection.guid + "', "
							+ "'" + GlobalDataStore.selectedMonitorItem.guid + "', "
							+ "10, "
							+ "2, "
							+ "'" + whenDate + "', "
							+ "5, "
							+ "'When')";
				}
				else
				{
					this.whenRecStatus = CommonUtils.normalizeType(whenRecStatus);
					sqlString = "UPDATE RiskAssessmentData "
							+ "SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, "
							+ "Answer = '" + whenDate + "' "
							+ "WHERE Rec_Id = '" + whenRecId + "'";
				}
				
				GlobalDataStore.database.executeNonQuery(sqlString);
			}
		}
		catch (Exception e)
		{
			Log.v("ZalvevelSQM", "Update CM Data- " + e.getMessage());
			saveFailed = true;
		}
	}

	/**
	 * With pendingCount 999, Back returns 999 without saving. Otherwise it saves only when
	 * changed; if the save fails a toast is shown and no result is set. The screen finishes in
	 * every Back case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.log("CyAddEditControlMeasure onKeyDown " + changed);
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (GlobalDataStore.pendingCount == 999)
			{
				this.activity.setResult(999);
			}
			else
			{
			if (changed)
			{
				// saveFailed is a field, so it is cleared before each attempt.
				saveFailed = false;
				updateData();

				if (saveFailed)
					Toast.makeText(activity, "Unable to save changes", Toast.LENGTH_LONG).show();
				else if (isInsert)
					this.setResult(30);
				else
					this.setResult(31);
			}
			}
			this.activity.finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Initialised with the object, so it already exists when onCreate passes it to the
	 * DatePickerDialog. It starts from the current moment, parsed back from getNowIso, and sets
	 * the picked year, 0-based month and day, keeping the time of day. Picking 5 March at 10:15
	 * gives 5 March, 10:15, stored as ISO and shown in short form.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			Logger.log("CyAddEditControlMeasure mDateSetListener");
			try
			{
				Date aDate = DateUtils.parseDate(DateUtils.getNowIso());
				Calendar cal = Calendar.getInstance();
				cal.setTime(aDate);

				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				whenDate = DateUtils.formatIso(cal.getTime());
				whenView.setText(DateUtils.formatDateShort(cal.getTime(), false));
				changed = true;
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	};
}
