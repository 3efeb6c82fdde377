/*
 * Edits one staff training record: a course type from a spinner, a start date and a valid-until
 * date from date pickers, and a note. onCreate builds the widgets and loads the cached course
 * types. It then either starts a new StaffTrainingRecord for alternateUserGuid when Rec_Id is
 * empty, or loads the record and fills the fields. Touches, date picks and note edits set dirty,
 * and the back key then saves, sets result 13 and finishes. While CyStaffTrainingList.menuDisabled
 * is set, no edit listeners are attached and the spinner and note are disabled.
 */
package com.zalvevel.staff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.staff.StaffTrainingRecord;
import app.util2.CommonUtils;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class CyStaffTrainingInfo extends CyBaseActivity {
	private Activity activity;
	/**
	 * Set by a spinner touch, a note change or any date pick, including one that is rejected. It
	 * decides whether the back key saves.
	 */
	private Boolean dirty = false;
	private Boolean isNewCourse = false;
	/**
	 * An empty value marks a new record.
	 */
	private String recordId = "";
	private Spinner courseSpinner = null;
	private EditText notesInput = null;

	private EditText startDateInput = null;
	private DatePickerDialog startDatePicker = null;
	/**
	 * ISO string, defaulted to now in onCreate and replaced by the stored value for existing
	 * records. It is emptied when a pick is rejected.
	 */
	private String startDate = "";

	private EditText validUntilInput = null;
	private DatePickerDialog validUntilPicker = null;
	/**
	 * Stays empty until loaded or picked. The picker then opens on today's date.
	 */
	private String validUntil = "";

	public StaffTrainingRecord course = null;

	/**
	 * A touch, rather than a selection event, marks the record dirty, so the setSelection call in
	 * populateFields does not count as an edit. Returning false lets the spinner still open.
	 */
	private void addListeners(Spinner spinner) {
		Logger.log("CyStaffTrainingInfo AddListners ");
		spinner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				dirty = true;
				return false;
			}
		});
	}

	private void loadComboItems() {
		Logger.log("CyStaffTrainingInfo LoadComboItems ");
		// Cached globally after the first query, so other screens and later visits reuse it.
		if (GlobalDataStore.courseTypes == null)
			GlobalDataStore.courseTypes = GlobalDataStore.database.query("SELECT CourseTypeGuid, Description, ValidForMonths FROM Ref_StaffCourseType ORDER BY Description");
		CommonUtils.loadSpinner(activity, courseSpinner, GlobalDataStore.courseTypes, false);
	}

	private void loadCourse() {
		Logger.log("CyStaffTrainingInfo LoadCourse ");
		course = new StaffTrainingRecord();
		if (recordId.length() == 0) {
			isNewCourse = true;
			course.staffGuid = GlobalDataStore.alternateUserGuid;
		} else {
			isNewCourse = false;
			course.load(recordId);
		}
		if (!isNewCourse)
			populateFields();
	}

	/**
	 * Finds the course type by guid, ignoring case. If none matches, index ends equal to the list
	 * size and falls back to the first entry. Example: with three types and no match, index
	 * reaches 3 and becomes 0.
	 */
	private void populateFields() {
		Logger.log("CyStaffTrainingInfo LoadUI ");
		int index = 0;
		for (Object row : GlobalDataStore.courseTypes) {
			if (((Row) row).getValue("CourseTypeGuid").equalsIgnoreCase(course.courseTypeGuid)) {
				break;
			}
			index++;
		}
		if (index == GlobalDataStore.courseTypes.size())
			index = 0;
		courseSpinner.setSelection(index);
		// The start date is shown only when non-empty, while the valid-until date is parsed
		// unconditionally. A parse failure skips the remaining date steps, but the note below is
		// still filled.
		try {
			startDate = course.firstDateAttended;
			if (startDate.length() > 0) {
				Date startDateD = DateUtils.parseDate(startDate);
				startDateInput.setText(DateUtils.formatDateShort(startDateD, false));
			}
			validUntil = course.lastDateAttended;
			Date validUntilD = DateUtils.parseDate(validUntil);
			validUntilInput.setText(DateUtils.formatDateShort(validUntilD, false));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		notesInput.setText(course.note);
	}

	/**
	 * Reads the courseTypes row at the spinner's position, the same list loadComboItems gave the
	 * spinner. The two date strings are copied as they are, so either may be empty.
	 */
	public void saveTraining() {
		Logger.log("CyStaffTrainingInfo SaveTraining ");
		int position = courseSpinner.getSelectedItemPosition();
		course.courseTypeGuid = ((Row) GlobalDataStore.courseTypes.get(position)).getValue("CourseTypeGuid");
		course.firstDateAttended = startDate;
		course.lastDateAttended = validUntil;
		course.note = notesInput.getText().toString();
		course.save();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("CyStaffTrainingInfo onActivityResult " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// Result 999 is passed up so each screen in the chain closes.
		if (resultCode == 999) {
			activity.setResult(resultCode);
			activity.finish();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyStaffTrainingInfo onCreate ");
		this.setContentView(R.layout.cy_staff_tab_course_info);
		activity = this;
		GlobalDataStore.currentActivity2 = this;
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				view.setFocusableInTouchMode(true);
				return false;
			}
		};
		courseSpinner = (Spinner) this.findViewById(R.id.cmbCourses);
		startDateInput = (EditText) this.findViewById(R.id.txtStartDate);
		startDateInput.setFocusableInTouchMode(false);
		// Holds the current date, so both pickers first open on today.
		final Calendar yesterdayCal = Calendar.getInstance();
		int yesterdayYear = yesterdayCal.get(Calendar.YEAR);
		int yesterdayMonth = yesterdayCal.get(Calendar.MONTH);
		int yesterdayDay = yesterdayCal.get(Calendar.DAY_OF_MONTH);
		// A new record starts today unless changed; loadCourse overwrites this for an existing
		// record.
		startDate = DateUtils.getNowIso();
		startDatePicker = new DatePickerDialog(activity, startDateListener, yesterdayYear, yesterdayMonth, yesterdayDay);
		if (!CyStaffTrainingList.menuDisabled) {
			startDateInput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						Logger.log("CyStaffTrainingInfo onCreate txtStartDate");
						Date parsedStartDate = DateUtils.parseDate(startDate);
						// Date.getYear counts years from 1900, hence the offset, and its
						// zero-based month matches the picker's. If parsing fails, the picker
						// still opens at its last date.
						startDatePicker.updateDate(parsedStartDate.getYear() + 1900, parsedStartDate.getMonth(), parsedStartDate.getDate());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					startDatePicker.show();
				}
			});
		}
		validUntilInput = (EditText) this.findViewById(R.id.txtValidUntil);
		validUntilInput.setFocusableInTouchMode(false);
		validUntilPicker = new DatePickerDialog(activity, validUntilListener, yesterdayYear, yesterdayMonth, yesterdayDay);
		if (!CyStaffTrainingList.menuDisabled) {
			validUntilInput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						Logger.log("CyStaffTrainingInfo onCreate txtValidUntill");
						String validUntilIso = validUntil;
						if (validUntilIso.length() == 0)
							validUntilIso = DateUtils.getNowIso();
						Date parsedValidUntil = DateUtils.parseDate(validUntilIso);
						validUntilPicker.updateDate(parsedValidUntil.getYear() + 1900, parsedValidUntil.getMonth(), parsedValidUntil.getDate());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					validUntilPicker.show();
				}
			});
		}
		notesInput = (EditText) this.findViewById(R.id.txtNotes);
		notesInput.setFocusableInTouchMode(false);
		if (!CyStaffTrainingList.menuDisabled) {
			notesInput.setOnTouchListener(touchListener);
		}
		// Must be read before loadCourse, which uses it to choose new or existing.
		recordId = this.getIntent().getExtras().getString("Rec_Id");
		// Must run before loadCourse, because populateFields iterates courseTypes.
		loadComboItems();
		loadCourse();
		// Listeners are added after loadCourse, so filling the note through setText does not
		// trigger notesWatcher and mark the record dirty.
		if (!CyStaffTrainingList.menuDisabled) {
			addListeners(courseSpinner);
			notesInput.addTextChangedListener(notesWatcher);
		}
		courseSpinner.setEnabled(!CyStaffTrainingList.menuDisabled);
		notesInput.setEnabled(!CyStaffTrainingList.menuDisabled);
	}

	/**
	 * Back always finishes and is consumed. With pendingCount 999 it only passes 999 up. Otherwise
	 * it saves only when dirty, shows a toast for a new or an existing record, and sets result 13,
	 * which CyStaffLocationList treats as a reason to reload.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyStaffTrainingInfo onKeyDown ");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(GlobalDataStore.pendingCount);
			} else {
				if (dirty) {
					saveTraining();
					if (isNewCourse) {
						Toast.makeText(this, R.string.saving_staffcourse, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, R.string.saving_staffcourse2, Toast.LENGTH_SHORT).show();
					}
					this.setResult(13);
				}
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the picked day with the current time of day and stores it as ISO. If validUntil is
	 * set and millisBetween(validUntil, picked) is negative, the pick is dropped and an alert is
	 * shown. The field is cleared and refilled only when the pick is kept.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				Logger.log("CyStaffTrainingInfo mDateSetListenerStartDate");
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date new_mDateStart = cal.getTime();
				startDate = DateUtils.formatIso(new_mDateStart);
				if (validUntil.length() > 0) {
					Date maDateUntil = DateUtils.parseDate(validUntil);
					long floor_minutes = DateUtils.millisBetween(maDateUntil, new_mDateStart);
					if (floor_minutes < 0) {
						startDate = "";
						AlertDialog.Builder alert =
								new AlertDialog.Builder(activity);
						alert.setTitle(R.string.invalid_start_date_caption);
						alert.setMessage(R.string.invalid_start_date2);
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						alert.show();
					}
				}
				startDateInput.setText("");
				if (startDate.length() > 0) {
					startDateInput.setText(DateUtils.formatDateShort(new_mDateStart, false));
				}
				dirty = true;
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Mirrors the start listener with the arguments reversed. A pick is dropped when
	 * millisBetween(startDate, picked) is zero or more, and is checked only when startDate is
	 * non-empty.
	 */
	private DatePickerDialog.OnDateSetListener validUntilListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				Logger.log("CyStaffTrainingInfo mDateSetListenerValidUntill");
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date new_mDateUntill = cal.getTime();
				validUntil = DateUtils.formatIso(new_mDateUntill);
				if (startDate.length() > 0) {
					Date maDateStart = DateUtils.parseDate(startDate);
					long floor_minutes = DateUtils.millisBetween(maDateStart, new_mDateUntill);
					if (floor_minutes >= 0) {
						validUntil = "";
						AlertDialog.Builder alert =
								new AlertDialog.Builder(activity);
						alert.setTitle(R.string.invalid_start_date_caption);
						alert.setMessage(R.string.invalid_start_date2);
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						alert.show();
					}
				}
				validUntilInput.setText("");
				if (validUntil.length() > 0) {
					validUntilInput.setText(DateUtils.formatDateShort(new_mDateUntill, false));
				}
				dirty = true;
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Any change to the note, including clearing it, marks the record for saving.
	 */
	TextWatcher notesWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dirty = true;
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};
}
