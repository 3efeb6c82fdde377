/*
 * An activity for editing one staff member's day in the timesheet entry held in
 * GlobalDataStore.pendingTimeEntry. The day has worked minutes, absent minutes with an absent type
 * and note, and non-productive minutes with their own type. onCreate reads the intent extras and
 * fills both spinners through loadSpinners, then loadStaff works out the absent and carried
 * minutes and calls updateHoursControls. Two picker dialogs change the worked and non-productive
 * minutes, and all of these methods share the fields as state. On Back, computeChangeState
 * compares the screen with what was loaded, and the activity then finishes, warns, or writes the
 * values into the entry, the roster's extra minutes and the timesheet.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.util2.CommonUtils;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.StaffRoster;
import app.list2.TimeEntry;

public class CyKitStaffHours extends BaseActivity {

	private Activity act;
	private LayoutInflater inflater;
	private Dialog dialog;

	private TextView dateLabel;
	private TextView roleLabel;
	private TextView workedLabel;
	private TextView headerLabel;
	private TextView detailLabel;
	private TextView summaryLabel;
	private TextView infoLabel;
	private RelativeLayout layoutContainer;
	private TextView hoursButton;

	/**
	 * Worked minutes from the "MinutesWorked" extra, kept unchanged so computeChangeState can tell
	 * whether minutes was edited.
	 */
	private int originalMinutes = 0;
	private int minutes = 0;
	/**
	 * Non-productive minutes as loaded from staff.adjustment, compared with nonProductiveMinutes
	 * on Back.
	 */
	private int savedMinutes = 0;
	private int nonProductiveMinutes = 0;
	/**
	 * The gap between the entry's workedMinutes and the edited minutes that carried extra minutes
	 * do not cover; shown in absentHoursLabel.
	 */
	private int absentMinutes = 0;
	private String staffName = "";
	private TimeEntry staff = null;

	private Spinner absentSpinner;
	private EditText absentNote;
	private TextView absentHoursLabel;
	private Spinner nonProductiveSpinner;

	private String originalNote = "";
	private ArrayList absentTypes;
	private ArrayList nonProductiveTypes;
	private int absentTypeId = -1;
	/**
	 * Spinner positions are one above list indexes, because position 0 means no type is chosen:
	 * onKeyDown maps position 0 to -100 and position n to list row n-1.
	 */
	private int absentPosition = -1;
	private int nonProductivePosition = 0;
	/**
	 * Picks the SubtypeId 1 absent types and the st_sbook_03 header texts instead of SubtypeId 0
	 * and st_sbook_01; the worked-hours picker switches it when minutes move above or below
	 * workedMinutes.
	 */
	private boolean orderTimeHours = false;

	private boolean loadDiffs = false;
	/**
	 * Minutes taken from the roster's extra pool and staff.roundedMinutes to cover time above
	 * workedMinutes; on save they are taken out of currentRoster.extraMinutes and stored as
	 * staff.roundedMinutes.
	 */
	private int carriedMinutes = 0;

	/**
	 * While true, picking a positive worked time sets absentTypeId to -100 instead of the entry's
	 * stored type; only loadStaff changes it, and only when non-productive hours are allowed.
	 */
	private boolean autoAbsent = true;

	/**
	 * Brings the non-productive hours button and spinner into line with minutes and
	 * nonProductiveMinutes, then attaches the button's picker listener. When the feature is off,
	 * it hides the container and returns without attaching a listener. Non-productive time may not
	 * exceed worked time: a larger value is reset to 0 and the spinner is disabled.
	 */
	private void updateHoursControls() {

		if (!GlobalDataStore.allowNonProductiveHours) {
			layoutContainer.setVisibility(View.GONE);
			return;
		}

		if (minutes <= 0) {
			nonProductiveMinutes = 0;
			hoursButton.setText(StaffHoursAdapter.formatHours(0));
			hoursButton.setEnabled(false);
			nonProductiveSpinner.setSelection(0);
			nonProductiveSpinner.setEnabled(false);
		} else if (minutes < nonProductiveMinutes) {
			nonProductiveMinutes = 0;
			hoursButton.setEnabled(true);
			hoursButton.setText(StaffHoursAdapter.formatHours(nonProductiveMinutes));
			nonProductiveSpinner.setSelection(0);
			nonProductiveSpinner.setEnabled(false);
		} else {

			hoursButton.setEnabled(true);

			if (nonProductiveMinutes > 0) {
				nonProductiveSpinner.setEnabled(true);

				// Looks for the row whose NonProductiveTypeId equals staff.lastMinutes. If none
				// matches, pos ends at the list size, becomes -1 and then 0, the blank entry; a
				// match at index 2 gives spinner position 3.
				int pos = 0;
				for (Object item : nonProductiveTypes) {
					if ( ((Row) item).getValue("NonProductiveTypeId").equalsIgnoreCase(String.valueOf(staff.lastMinutes)) )
						break;
					pos++;
				}

				nonProductivePosition = pos == nonProductiveTypes.size() ? -1 : pos;
				nonProductivePosition++;

				nonProductiveSpinner.setSelection(nonProductivePosition);

			} else {
				nonProductiveSpinner.setSelection(0);
				nonProductiveSpinner.setEnabled(false);
			}

			hoursButton.setText(StaffHoursAdapter.formatHours(nonProductiveMinutes));

		}

		// Every call replaces the listener; each click builds a new dialog and stores it in the
		// shared dialog field, which the button handlers cancel.
		hoursButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View dv = inflater.inflate(R.layout.time_picker, null);
				final CyNumberPicker picker = (CyNumberPicker) dv
						.findViewById(R.id.time_picker);
				final Button btn_1 = (Button) dv
						.findViewById(R.id.roster_timePicker1);
				final Button btn_2 = (Button) dv
						.findViewById(R.id.roster_timePicker2);
				final Button btn_3 = (Button) dv
						.findViewById(R.id.roster_timePicker_btn_add_extra);
				btn_3.setVisibility(View.GONE);

				dialog = new Dialog(act);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				final TextView sfPickerTitle = (TextView) dv
						.findViewById(R.id.timepicker_header);
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM",
						Locale.getDefault());
				sfPickerTitle.setText(act.getString(
						R.string.st_sbook_01_title3, staffName, sdf
								.format(staff.date)));
				picker.setHeader("");
				dialog.setContentView(dv);
		        picker.setLength("2,2");
		        picker.setType(true);
		        picker.setTimeFormat(true);
		        if (GlobalDataStore.exactMinuteTimesheet) {
		        	picker.setTimeEntry(true);
		        }
				// The picker starts from whole hours and the rest, so 100 minutes gives hour 1 and
				// 40. Unless exactMinuteTimesheet is set, the rest rounds to a quarter hour: 40/15
				// = 2.67 rounds to 3, giving 45.
				picker.setHour(nonProductiveMinutes / 60);
				int rem = nonProductiveMinutes % 60;

				if (!GlobalDataStore.exactMinuteTimesheet) {
					rem = (int) (Math.round(rem / 15.0) * 15);
				}
				picker.setMinute(rem);

				btn_1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						picker.clearFocus();
						nonProductiveMinutes = picker.getHour() * 60
								+ picker.getMinute();
						// A value above the worked minutes is reset to 0 with a toast, but the
						// dialog stays open and the button text is left as it was.
						if (minutes < nonProductiveMinutes) {
							nonProductiveMinutes = 0;
							Toast
							.makeText(
							getApplicationContext(),
							R.string.st_offsite_04_mess1,
							Toast.LENGTH_SHORT).show();
						} else {

							hoursButton.setText(StaffHoursAdapter
							.formatHours(nonProductiveMinutes));

							if (nonProductiveMinutes > 0) {
								nonProductiveSpinner.setEnabled(true);

								// A positive value with no type chosen preselects the first real
								// type at position 1, if the list has any.
								if (nonProductiveSpinner
										.getSelectedItemPosition() == 0 &&
									nonProductiveTypes.size() > 0) {
									nonProductiveSpinner.setSelection(1);
								}

							} else {
								nonProductiveSpinner.setSelection(0);
								nonProductiveSpinner.setEnabled(false);
							}

							dialog.cancel();
						}
					}
				});

				btn_2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});

				dialog.show();

			}
		});

	}

	/**
	 * Selects the absent spinner entry whose AbsentTypeId equals absentTypeId, using the same
	 * offset as the non-productive search, so an unknown id selects position 0. It also enables
	 * the note and fills it with staff.role. absentTypes and staff must already be loaded.
	 */
	private void selectAbsentType() {
		int jj = 0;
		for ( Object item : absentTypes ) {
			if ( ((Row) item).getValue("AbsentTypeId").equalsIgnoreCase(String.valueOf(absentTypeId)) )
				break;
			jj++;
		}

		absentPosition = jj == absentTypes.size() ? -1 : jj;
		absentPosition++;
			
		absentSpinner
				.setSelection(absentPosition);
		absentNote.setEnabled(true);
		absentNote.setText(staff.role);
	}

	// 0: nothing changed, 3: absent hours without an absent type, 4: changes to save
	private int computeChangeState() {
		// Every edited value is checked against its loaded value. The note is compared ignoring
		// case, so a change only in letter case counts as unchanged.
		if ( originalMinutes == minutes && savedMinutes == nonProductiveMinutes &&
			 nonProductivePosition == nonProductiveSpinner.getSelectedItemPosition() &&
			 absentPosition == absentSpinner.getSelectedItemPosition() &&
			 absentTypeId == staff.pendingMinutes && minutes == staff.workedMinutes &&
			 originalNote.equalsIgnoreCase(absentNote.getText().toString())) {
			return 0;
		}

		// Position 0 means no absent type; with absent minutes other than zero, this state cannot
		// be saved.
		if (absentSpinner.getSelectedItemPosition() == 0 && absentMinutes != 0) {
			return 3;
		}

		return 4;
	}

	/**
	 * Reads the pending entry, shows its role, its date and the worked minutes, and derives
	 * absentMinutes and carriedMinutes by comparing the entry's workedMinutes with minutes. With
	 * no entry the date is today and the method returns after setting the labels, leaving the
	 * spinners and hours controls as they were.
	 */
	private void loadStaff() {
		Date dt = new Date();
		SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMM",
				Locale.getDefault());


        staff = GlobalDataStore.pendingTimeEntry;
        if ( staff != null ) {
            roleLabel.setText("Role : "+staff.sourceGuid);
    		dt = staff.date;
        }
        
		dateLabel.setText(staffName + ": " + format.format(dt));
		carriedMinutes = 0;
		workedLabel.setText(StaffHoursAdapter.formatHours(minutes));

		if ( staff == null )
			return;

		if (GlobalDataStore.enableStaffExtraHours) {

			if (staff.workedMinutes < minutes) {

				// Example with extra hours on: workedMinutes 420, roundedMinutes 30 and minutes
				// 480 give 450 < 480, so absent is 30 and carried is 30. With minutes 440, absent
				// is 0 and carried is still 30.
				if (staff.workedMinutes + staff.roundedMinutes < minutes) {
					absentMinutes = minutes - (staff.workedMinutes + staff.roundedMinutes);
				} else {
					absentMinutes = 0;
				}
				carriedMinutes = staff.roundedMinutes;

			} else {
				// With minutes at or below workedMinutes, the absent minutes are the shortfall,
				// such as 420 - 360 = 60, and nothing is carried.
				absentMinutes = staff.workedMinutes - minutes;
			}

		} else {
		
			if (staff.workedMinutes < minutes) {
				absentMinutes = minutes - staff.workedMinutes;
				carriedMinutes = staff.roundedMinutes;
			} else {
				absentMinutes = staff.workedMinutes - minutes;
			}

		}
		
		absentHoursLabel.setText(StaffHoursAdapter.formatHours(absentMinutes));

		absentPosition = 0;
		originalNote = staff.role;
		absentTypeId = staff.pendingMinutes;

		// Equal values leave nothing to explain, so the absent controls are disabled and
		// absentPosition stays 0.
		if (staff.workedMinutes == minutes) {
			absentSpinner.setEnabled(false);
			absentNote.setEnabled(false);
		} else {

			if (GlobalDataStore.allowNonProductiveHours) {
				// autoAbsent stays true only if the stored type is -100 and the worked minutes are
				// zero or less.
				autoAbsent = absentTypeId == -100 && minutes <= 0;
			} else {
				if (absentTypeId == -100) {
					absentTypeId = -100;
				}
			}
			
			selectAbsentType();

		}

		// Both start from staff.adjustment so the screen loads as unchanged; they must be set
		// before updateHoursControls reads nonProductiveMinutes.
		savedMinutes = staff.adjustment;
		nonProductiveMinutes = staff.adjustment;

		updateHoursControls();

	}

	/**
	 * Queries the absent types for the current orderTimeHours subtype, sorted by description, and
	 * all non-productive types, and loads each into its spinner. Reloading replaces absentTypes
	 * and can shift positions, so callers run selectAbsentType afterwards.
	 */
	private void loadSpinners() {
		
		String srt = "";
		if (orderTimeHours) {
			srt = "SELECT AbsentTypeId, Description FROM Ref_AbsentType WHERE SubtypeId = 1 ORDER BY Description";
		} else {
			srt = "SELECT AbsentTypeId, Description FROM Ref_AbsentType WHERE SubtypeId = 0 ORDER BY Description";
		}

		absentTypes = GlobalDataStore.database.query(srt);
		CommonUtils.loadSpinner(act, absentSpinner, absentTypes, true);

		nonProductiveTypes = GlobalDataStore.database
				.query("SELECT NonProductiveTypeId, Description FROM Ref_NonProductiveType");
		CommonUtils.loadSpinner(act, nonProductiveSpinner, nonProductiveTypes, true);

	}

	/**
	 * Registers this activity again as currentActivity2 when a child returns; a 999 result is
	 * passed on and this screen closes too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		if ( resultCode == 999 ) {
			act.setResult(999);
            act.finish();
		}
	}

	/**
	 * Binds the views and wires the worked-hours picker and the absent spinner. It then reads the
	 * extras and calls loadSpinners before loadStaff, because loadStaff searches the lists that
	 * loadSpinners fills.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_hours);

        act = this;
        inflater = LayoutInflater.from(this);
        GlobalDataStore.currentActivity2 = this;

		dateLabel = (TextView) findViewById(R.id.staffhrs_TextView_DateRange);
		roleLabel = (TextView) findViewById(R.id.staffhrs_TextView_Role);
		TextView workedHeader = (TextView) findViewById(R.id.staffhrs_TextView_WorkedHdr);
		workedLabel = (TextView) findViewById(R.id.staffhrs_TextView_Worked);
		headerLabel = (TextView) findViewById(R.id.staffhrs_TextView1);
		detailLabel = (TextView) findViewById(R.id.staffhrs_TextView_TopicHeader1);
		summaryLabel = (TextView) findViewById(R.id.staffhrs_TextView_TopicHeader2);
		infoLabel = (TextView) findViewById(R.id.staffhrs_TextView2);
		layoutContainer = (RelativeLayout) findViewById(R.id.roster_RLayout11);
		hoursButton = (TextView) findViewById(R.id.staffhrs_TextView_Hours);
		nonProductiveSpinner = (Spinner) findViewById(R.id.staffhrs_Spinner_NonProductiveTypes);

		// Worked minutes cannot be edited when hours are filled from attendance.
		workedLabel.setEnabled(!GlobalDataStore.populateHoursFromAttendance);

		workedLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				View dv = inflater.inflate(R.layout.time_picker, null);
				final CyNumberPicker picker = (CyNumberPicker) dv
						.findViewById(R.id.time_picker);
				final Button btn_1 = (Button) dv
						.findViewById(R.id.roster_timePicker1);
				final Button btn_2 = (Button) dv
						.findViewById(R.id.roster_timePicker2);
				final Button btn_3 = (Button) dv
						.findViewById(R.id.roster_timePicker_btn_add_extra);
				btn_3.setVisibility(View.GONE);

				// When a pending entry exists, the dialog also shows the role cell, the timesheet
				// rows and the hours cell built by CyKitStaffMain.
				TimeEntry s = GlobalDataStore.pendingTimeEntry;

				if ( s != null ) {
					CyKitStaffMain.bindRoleCell(dv, s, act);

					LinearLayout layoutRows = (LinearLayout) dv.findViewById(R.id.st_sbook_01_layoutRows);
					s = GlobalDataStore.pendingTimeEntry;
					CyKitStaffMain.addTimesheetRows(layoutRows, s.name, s.date, act);

					CyKitStaffMain.bindHoursCell(dv, GlobalDataStore.pendingTimeEntry, GlobalDataStore.currentRoster.staffTypeId, act);

				}

				SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM", Locale
						.getDefault());

				dialog = new Dialog(act);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				final TextView sfPickerTitle = (TextView) dv
						.findViewById(R.id.timepicker_header);
				if (GlobalDataStore.allowNonProductiveHours)
					sfPickerTitle.setText(act.getString(
							R.string.st_offsite_01_title3, staffName, sdf
									.format(staff.date)));
				else
					sfPickerTitle.setText(act.getString(
							R.string.st_offsite_01_title2, staffName, sdf
									.format(staff.date)));
				picker.setHeader("");
				dialog.setContentView(dv);

		        picker.setLength("2,2");
		        picker.setType(true);
		        picker.setTimeFormat(true);
		        if (GlobalDataStore.exactMinuteTimesheet) {
		        	picker.setTimeEntry(true);
		        }
				picker.setHour(minutes / 60);
				int rem = minutes % 60;

				if (!GlobalDataStore.exactMinuteTimesheet) {
					rem = (int) (Math.round(rem / 15.0) * 15);
				}
				
				picker.setMinute(rem);

				btn_1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						picker.clearFocus();
						// Keeps the previous value so it can be restored if the pick is rejected.
						int newMinutes = minutes;
						minutes = picker.getHour() * 60 + picker.getMinute();
						carriedMinutes = 0;
						
						// Under these settings the entry's workedMinutes is replaced by
						// CyKitStaffMain.pickedTotalMinutes before any comparison, so the
						// differences below are measured against that total.
						if ( GlobalDataStore.currentRoster.staffTypeId == 1 && ! GlobalDataStore.populateHoursFromAttendance && GlobalDataStore.mobileStaffContractHours )
							staff.workedMinutes = CyKitStaffMain.pickedTotalMinutes;
						
						// More than 720 minutes (12 hours) is refused with an alert; minutes goes
						// back to its old value and the picker stays open.
						if ( minutes > 720 ) {

							AlertDialog.Builder builder = new AlertDialog.Builder(act);
							builder.setTitle(act.getString(R.string.staff_hrs_dialog_title));
							builder.setMessage(act.getString(R.string.staff_hrs_dialog_message));
							builder.setPositiveButton(act
									.getString(R.string.alert_dialog_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							builder.show();
							
							minutes = newMinutes;
							return;
						}

						absentSpinner.setEnabled(true);
						absentNote.setEnabled(true);
						
						// There are three cases: equal clears the absence; below workedMinutes is
						// a shortfall that uses the SubtypeId 0 list; above workedMinutes is extra
						// time.
						if ( staff.workedMinutes == minutes ) {
							absentMinutes = 0;
							absentSpinner.setSelection(0);
							absentSpinner.setEnabled(false);
							absentNote.setEnabled(false);
							absentNote.setText("");
						} else {
							
							if ( staff.workedMinutes > minutes ) {
								absentMinutes = staff.workedMinutes - minutes;

								if (orderTimeHours) {
									orderTimeHours = false;
									loadSpinners();
								}
								
								if (autoAbsent && minutes > 0) {
									absentTypeId = -100;
								} else {
									absentTypeId = staff.pendingMinutes;
								}

								selectAbsentType();
								
							} else {

								if (GlobalDataStore.enableStaffExtraHours) {
									
									// Example: workedMinutes 420, roster extraMinutes 60,
									// roundedMinutes 30 and minutes 540 give 510 < 540, so absent
									// is 30 and carried is 90.
									if ( (staff.workedMinutes + GlobalDataStore.currentRoster.extraMinutes + staff.roundedMinutes) < minutes ) {
										absentMinutes = minutes - 
															(staff.workedMinutes + 
																GlobalDataStore.currentRoster.extraMinutes +
																staff.roundedMinutes);
										carriedMinutes = GlobalDataStore.currentRoster.extraMinutes + staff.roundedMinutes;
										
										if (!orderTimeHours) {
											orderTimeHours = true;
											loadSpinners();
										}
										
										if (autoAbsent && minutes > 0) {
											absentTypeId = -100;
										} else {
											absentTypeId = staff.pendingMinutes;
										}

										selectAbsentType();

									} else {

										absentMinutes = 0;
										// The extra pool covers the whole excess, so it is all
										// carried; for example, 500 - 420 = 80.
										carriedMinutes = minutes - staff.workedMinutes;
										absentSpinner.setSelection(0);
										
									}
									
								} else {

									absentMinutes = minutes - staff.workedMinutes;

									if (!orderTimeHours) {
										orderTimeHours = true;
										loadSpinners();
									}
									
									if (autoAbsent && minutes > 0) {
										absentTypeId = -100;
									} else {
										absentTypeId = staff.pendingMinutes;
									}

									selectAbsentType();

								}
								
							}
							
						}

						// The headers follow whichever absent type list is loaded now.
						if (orderTimeHours) {
							headerLabel.setText(act.getString(R.string.st_sbook_03_header));
							detailLabel.setText(act.getString(R.string.st_sbook_03_topic1));
							summaryLabel.setText(act.getString(R.string.st_sbook_03_topic2));
						} else {
							headerLabel.setText(act.getString(R.string.st_sbook_01_header));
							detailLabel.setText(act.getString(R.string.st_sbook_01_topic1));
							summaryLabel.setText(act.getString(R.string.st_sbook_01_topic2));
						}

						absentHoursLabel.setText(StaffHoursAdapter.formatHours(absentMinutes));
						workedLabel.setText(StaffHoursAdapter.formatHours(minutes));

						updateHoursControls();

						
						// A role picked in the dialog's role cell is copied into the entry and
						// shown.
						if ( staff != null && CyKitStaffMain.selectedRoleGuid != null ) {
							staff.sourceGuid = CyKitStaffMain.selectedRoleDescription;
							staff.guid = CyKitStaffMain.selectedRoleGuid;
			                roleLabel.setText("Role : "+staff.sourceGuid);
						}
						
						dialog.cancel();
						
					}
				});

				btn_2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});

				dialog.show();
			}
		});

		absentHoursLabel = (TextView) findViewById(R.id.staffhrs_TextView_AbsentHours);
		absentNote = (EditText) findViewById(R.id.staffhrs_EditText_AbsentNote);
		InputFilter[] FilterArray = new InputFilter[1];
		// Limits the absent note to 250 characters.
		FilterArray[0] = new InputFilter.LengthFilter(250);
		absentNote.setFilters(FilterArray);
		absentSpinner = (Spinner) findViewById(R.id.staffhrs_Spinner_AbsentTypes);
		absentSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Picking the blank entry sets absentTypeId to -100 and clears the entry's
						// stored note at once.
						if (position == 0) {

							if ( staff != null ) {
								absentTypeId = -100;
								staff.role = "";
							}
	                        
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Bundle bundle = getIntent().getExtras();
		staffName = bundle.getString("Name");
		minutes = bundle.getInt("MinutesWorked");
		// This snapshot is the baseline computeChangeState uses for worked minutes.
		originalMinutes = minutes;
		
		boolean showWorked = bundle.getBoolean("ShowWorkedHrs");
		loadDiffs = bundle.getBoolean("LoadDiffs");
		orderTimeHours = bundle.getBoolean("OrderTimeHours");
		carriedMinutes = 0;
		
		// Creates an empty roster if none exists, because later code reads
		// currentRoster.extraMinutes and staffTypeId.
		if (GlobalDataStore.currentRoster == null)
			GlobalDataStore.currentRoster = new StaffRoster();
		
		if (orderTimeHours) {
			headerLabel.setText(act.getString(R.string.st_sbook_03_header));
			detailLabel.setText(act.getString(R.string.st_sbook_03_topic1));
			summaryLabel.setText(act.getString(R.string.st_sbook_03_topic2));
			carriedMinutes = GlobalDataStore.currentRoster.extraMinutes;
		} else {
			headerLabel.setText(act.getString(R.string.st_sbook_01_header));
			detailLabel.setText(act.getString(R.string.st_sbook_01_topic1));
			summaryLabel.setText(act.getString(R.string.st_sbook_01_topic2));
		}

		if (!showWorked) {
			workedHeader.setVisibility(View.GONE);
			workedLabel.setVisibility(View.GONE);
		}

		if (GlobalDataStore.allowNonProductiveHours) {
			workedHeader.setText(R.string.hrs_worked);
			infoLabel.setVisibility(View.VISIBLE);
			infoLabel.setText(R.string.st_offsite_03_header);
		}

		loadSpinners();
		loadStaff();

        // The timesheet rows for the entry's name and date are also listed on the main screen.
        TimeEntry s = GlobalDataStore.pendingTimeEntry;
        if ( s != null ) {
        	LinearLayout layoutRows = (LinearLayout) findViewById(R.id.st_sbook_01_layoutRows);
        	s = GlobalDataStore.pendingTimeEntry;
        	CyKitStaffMain.addTimesheetRows(layoutRows, s.name, s.date, getApplicationContext());
        }

	}

	/**
	 * Back is handled here. When pendingCount is 999, result 999 is set first so the caller sees
	 * it whichever branch runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ( GlobalDataStore.pendingCount == 999 ) {
				act.setResult(999);
			}
			
			switch (computeChangeState()) {
			case 0:
				finish();
				break;

			// Absent minutes without a type: a dialog titled for the current mode offers to
			// finish, which closes the screen and overwrites workedMinutes, guid and sourceGuid
			// from CyKitStaffMain values, or to cancel, which stays on the screen.
			case 3 : 
				
				if ( GlobalDataStore.pendingCount == 999 ) {
					finish();
				}
				
				Toast
				.makeText(this, "Timesheet not updated", Toast.LENGTH_SHORT)
				.show();
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				if (orderTimeHours) {
					builder
					.setTitle(act.getString(R.string.rf_reconcile_oob_title));
					builder
					.setMessage(act.getString(R.string.rf_reconcile_oob_dialogbox));
				} else {
					builder
					.setTitle(act.getString(R.string.rf_adjust_oob_title));
					builder
					.setMessage(act.getString(R.string.rf_adjust_oob_dialogbox));
				}
				builder
				.setPositiveButton(
						act
								.getString(R.string.reconcile_finish),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								act.finish();
								staff.workedMinutes = CyKitStaffMain.pendingCount;
								staff.guid = CyKitStaffMain.staffNameFilter;
								staff.sourceGuid = CyKitStaffMain.staffCodeFilter;
							}
						});
				builder
				.setNegativeButton(
						act
								.getString(R.string.reconcile_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
				break;

			case 4 : 
			
				staff.minutes = minutes;
				// Absent minutes go to contractedMinutes, but are zeroed when the edited minutes
				// reach or pass workedMinutes.
				staff.contractedMinutes = absentMinutes;
				if ( staff.workedMinutes <= staff.minutes )
					staff.contractedMinutes = 0;

				String srt = absentNote.getText().toString();
				staff.role = CommonUtils.escapeSql(srt);

				// Spinner position minus one is the list index; position 0 stores -100.
				int pos = absentSpinner.getSelectedItemPosition() - 1;
				if ( pos < 0 )
					staff.pendingMinutes = -100;
				else
					staff.pendingMinutes = Integer
							.parseInt(((Row) absentTypes
									.get(pos))
									.getValue("AbsentTypeId"));

				// The non-productive type id is stored in staff.lastMinutes, and -100 again means
				// none.
				staff.adjustment = nonProductiveMinutes;

				pos = nonProductiveSpinner.getSelectedItemPosition() - 1;

				if ( pos < 0 )
					staff.lastMinutes = -100;
				else
					staff.lastMinutes = Integer.parseInt(((Row) nonProductiveTypes
							.get(pos)).getValue("NonProductiveTypeID"));
				
				staff.overtimeMinutes = CommonUtils.normalizeType(staff.overtimeMinutes);

				// The roster pool gives up the newly carried minutes and gets back what the entry
				// carried before. For example, extraMinutes 60, roundedMinutes 30 and carried 90
				// give 60 - 90 + 30 = 0, and roundedMinutes becomes 90. Adding roundedMinutes back
				// must come before it is overwritten.
				GlobalDataStore.currentRoster.extraMinutes -= carriedMinutes;

				GlobalDataStore.currentRoster.extraMinutes += staff.roundedMinutes;
				staff.roundedMinutes = carriedMinutes;
				GlobalDataStore.currentRoster.saveExtraHours();
				CyKitStaffMain.saveTimesheet(staff, false, carriedMinutes);

				// The screen finishes either way; result 13 is set only when pendingCount is not
				// 999.
				if ( GlobalDataStore.pendingCount == 999 ) {
					finish();
				} else {
					setResult(13);
				}
				finish();

				break;

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
