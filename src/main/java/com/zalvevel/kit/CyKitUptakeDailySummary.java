/*
 * Shows a week of daily uptake figures for the current location as an expandable list, one section
 * per run of QuestionGroup, with one column per weekday from Saturday to Friday counted back from
 * todayDate. refreshDates resets the closed flags, labels the seven day headers, marks days on or
 * before closePeriodDate as closed and works out isPastDeadline, then queryDailyRows and
 * loadDailyData rebuild the records. applyLayout shows all seven columns in landscape, or one
 * column in portrait that swipes move through updateDayVisibility. Tapping a day header opens a
 * note dialog bound to the first record of the first section. Switching collection step, by menu
 * or landscape swipe, saves every record with commitRows before reloading from a different
 * todayDate.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.zalvevel.common.GlobalDataStore;

import app.util2.DateUtils;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.SectionData;
import app.list2.UptakeAdapter;
import app.list2.UptakeDailyRecord;

@SuppressWarnings("rawtypes")
public class CyKitUptakeDailySummary extends BaseActivity {
	/**
	 * Each day flag is set true in refreshDates when that column's date is on or before
	 * closePeriodDate. They are public static, so they keep their value across instances until the
	 * next refresh.
	 */
	public static Boolean satClosed = false;
	public static Boolean sunClosed = false;
	public static Boolean monClosed = false;
	public static Boolean tueClosed = false;
	public static Boolean wedClosed = false;
	public static Boolean thuClosed = false;
	public static Boolean friClosed = false;
	/**
	 * Within this class these are only reset to false, at the start of every refreshDates.
	 */
	public static Boolean weekLockA = false;
	public static Boolean weekLockB = false;
	public static Boolean weekLockC = false;
	public static Boolean weekLockD = false;
	public static Boolean weekLockE = false;
	public static Boolean weekLockF = false;
	public static Boolean weekLockG = false;
	private Activity activity;
	private ExpandableListView expandableList;
	/**
	 * SectionData list built by loadDailyData, one entry per consecutive QuestionGroup run. Its
	 * first record in the first section carries the per-day notes (see getSelectedDay).
	 */
	private ArrayList groups;
	/**
	 * Stored UptakeDailyData rows for this location and week. They must be fetched before
	 * loadDailyData, which matches them to categories.
	 */
	private ArrayList dailyRows;
	/**
	 * Set to 300 wide in portrait and 0 in landscape by applyLayout.
	 */
	private TextView sidePanel;
	private TextView sunLabel;
	private TextView monLabel;
	private TextView tueLabel;
	private TextView wedLabel;
	private TextView thuLabel;
	private TextView friLabel;
	private TextView satLabel;
	/**
	 * Only one note dialog is open at a time; the click handler returns early while this one is
	 * showing.
	 */
	private Dialog noteDialog;
	private GestureLibrary gestureLibrary;
	private GestureOverlayView gestureOverlay;
	private TextView hintText;
	private UptakeAdapter adapter = null;
	private TextView titleText = null;
	/**
	 * Set when a note is saved and cleared on each refresh, so pressing back commits only edits
	 * made since the last reload.
	 */
	public Boolean notesChanged = false;
	/**
	 * Per-day markers, made visible only when that day's note text is non-empty.
	 */
	private View sunNoteView;
	private View monNoteView;
	private View tueNoteView;
	private View wedNoteView;
	private View thuNoteView;
	private View friNoteView;
	private View satNoteView;
	/**
	 * Per-day column containers; their visibility always changes together with the matching day
	 * label.
	 */
	private RelativeLayout satRow;
	private RelativeLayout sunRow;
	private RelativeLayout monRow;
	private RelativeLayout tueRow;
	private RelativeLayout wedRow;
	private RelativeLayout thuRow;
	private RelativeLayout friRow;
	/**
	 * Created in onCreate before anything calls scheduleHighlight, which depends on it.
	 */
	private Timer timer = null;
	/**
	 * Worked out in refreshDates; while true the note dialog's save button is disabled.
	 */
	public static Boolean isPastDeadline = false;

	/**
	 * Fills the preset spinner from Ref_TradingDayComment in ZOrder, with a placeholder at index
	 * 0, so database row i sits at index i + 1. For example, rows "A" and "B" give items
	 * placeholder, "A", "B", and choosing position 2 replaces the note with "B " and moves the
	 * cursor after the space.
	 */
	private void populateNoteSpinner(Spinner spinner, final EditText txtNote) {
		ArrayList rows = GlobalDataStore.database.query("SELECT Comment FROM Ref_TradingDayComment ORDER BY ZOrder");
		if (!rows.isEmpty()) {
			String items[] = new String[rows.size() + 1];
			items[0] = "-- Select Note --";
			for (int i = 0; i < rows.size(); i++) {
				items[i + 1] = ((Row) rows.get(i)).getValue("Comment");
			}
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_tight, items);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_tight);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					// Skipping position 0 stops the placeholder, which the spinner selects when
					// the adapter is set, from overwriting the existing note text.
					if (position != 0) {
						txtNote.setText(items[position] + " ");
						txtNote.setSelection(txtNote.getText().length());
					}
				}

				public void onNothingSelected(AdapterView arg0) {
				}
			});
		} else {
			// With no preset rows, the spinner is hidden.
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Bound to the main looper because scheduleHighlight posts to it from the Timer's own thread,
	 * and views may only be changed on the UI thread. 8 is View.GONE, so only visible labels get
	 * their background cleared, while all seven get black text.
	 */
	final Handler unhighlightHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (satLabel.getVisibility() != 8) {
				satLabel.setBackgroundColor(Color.TRANSPARENT);
				// Clearing the resource as well removes any drawable background, not just a
				// colour.
				satLabel.setBackgroundResource(0);
			}
			if (sunLabel.getVisibility() != 8) {
				sunLabel.setBackgroundColor(Color.TRANSPARENT);
				sunLabel.setBackgroundResource(0);
			}
			if (monLabel.getVisibility() != 8) {
				monLabel.setBackgroundColor(Color.TRANSPARENT);
				monLabel.setBackgroundResource(0);
			}
			if (tueLabel.getVisibility() != 8) {
				tueLabel.setBackgroundColor(Color.TRANSPARENT);
				tueLabel.setBackgroundResource(0);
			}
			if (wedLabel.getVisibility() != 8) {
				wedLabel.setBackgroundColor(Color.TRANSPARENT);
				wedLabel.setBackgroundResource(0);
			}
			if (thuLabel.getVisibility() != 8) {
				thuLabel.setBackgroundColor(Color.TRANSPARENT);
				thuLabel.setBackgroundResource(0);
			}
			if (friLabel.getVisibility() != 8) {
				friLabel.setBackgroundColor(Color.TRANSPARENT);
				friLabel.setBackgroundResource(0);
			}
			satLabel.setTextColor(Color.BLACK);
			sunLabel.setTextColor(Color.BLACK);
			monLabel.setTextColor(Color.BLACK);
			tueLabel.setTextColor(Color.BLACK);
			wedLabel.setTextColor(Color.BLACK);
			thuLabel.setTextColor(Color.BLACK);
			friLabel.setTextColor(Color.BLACK);
		}
	};
	/**
	 * Paints each visible day label with the ActiveHeading colour. Text colour is left alone;
	 * unhighlightHandler restores it.
	 */
	final Handler highlightHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (satLabel.getVisibility() != 8) {
				satLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (sunLabel.getVisibility() != 8) {
				sunLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (monLabel.getVisibility() != 8) {
				monLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (tueLabel.getVisibility() != 8) {
				tueLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (wedLabel.getVisibility() != 8) {
				wedLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (thuLabel.getVisibility() != 8) {
				thuLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
			if (friLabel.getVisibility() != 8) {
				friLabel.setBackgroundColor(getResources().getColor(R.color.ActiveHeading));
			}
		}
	};

	/**
	 * Returns the first record of the first section, or null when groups is null, empty or has an
	 * empty first section. Every note read and write on this screen goes through this single
	 * record.
	 */
	private UptakeDailyRecord getSelectedDay() {
		if (groups != null && groups.size() > 0) {
			SectionData group = (SectionData) groups.get(0);
			if (group.entries != null && group.entries.size() > 0) {
				return (UptakeDailyRecord) group.entries.get(0);
			}
		}
		return null;
	}

	/**
	 * Sends the highlight at once and queues the unhighlight 1000 ms later on the timer thread,
	 * which then hops back to the UI thread. Each call queues its own task, so quick repeated
	 * calls each clear the highlight a second after they ran.
	 */
	private void scheduleHighlight() {
		timer.schedule(new TimerTask() {
			public void run() {
				unhighlightHandler.sendEmptyMessage(0);
			}
		}, 1000L);
		highlightHandler.sendEmptyMessage(0);
	}

	private void refreshDates() {
		// All flags are cleared first so that days closed for an earlier week do not stay closed
		// after todayDate moves.
		satClosed = false;
		sunClosed = false;
		monClosed = false;
		tueClosed = false;
		wedClosed = false;
		thuClosed = false;
		friClosed = false;
		weekLockA = false;
		weekLockB = false;
		weekLockC = false;
		weekLockD = false;
		weekLockE = false;
		weekLockF = false;
		weekLockG = false;
		try {
			SimpleDateFormat d1b = new SimpleDateFormat("dd MMM", Locale.getDefault());
			// The heading shows the day and month of todayDate, for example "Week Ending 14 Jun".
			titleText.setText("Daily Data Collection for Week Ending " + d1b.format(DateUtils.parseDate(GlobalDataStore.todayDate)));
			Date dfr = DateUtils.parseDateOnly(GlobalDataStore.todayDate);
			// Friday is todayDate itself; each column to its left goes one more day back, ending
			// with Saturday at -6. The weekday names are fixed text, and only the two-digit day of
			// the month comes from the date, so the 7th shows as "07". A null closePeriodDate
			// leaves every day open.
			friLabel.setText("Fri " + String.format("%02d", new Object[] { Integer.valueOf(dfr.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dfr.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				friClosed = true;
			}
			Date dfr1 = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -1));
			thuLabel.setText("Thu " + String.format("%02d", new Object[] { Integer.valueOf(dfr1.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dfr1.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				thuClosed = true;
			}
			Date dwe = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -2));
			wedLabel.setText("Wed " + String.format("%02d", new Object[] { Integer.valueOf(dwe.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dwe.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				wedClosed = true;
			}
			Date dtu = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -3));
			tueLabel.setText("Tue " + String.format("%02d", new Object[] { Integer.valueOf(dtu.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dtu.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				tueClosed = true;
			}
			Date dmo = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -4));
			monLabel.setText("Mon " + String.format("%02d", new Object[] { Integer.valueOf(dmo.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dmo.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				monClosed = true;
			}
			Date dsu = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -5));
			sunLabel.setText("Sun " + String.format("%02d", new Object[] { Integer.valueOf(dsu.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dsu.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				sunClosed = true;
			}
			Date dsa = DateUtils.parseDateOnly(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -6));
			satLabel.setText("Sat " + String.format("%02d", new Object[] { Integer.valueOf(dsa.getDate()) }));
			if (GlobalDataStore.closePeriodDate != null && dsa.compareTo(GlobalDataStore.closePeriodDate) <= 0) {
				satClosed = true;
			}
			// The window title joins the screen's string resource with the location address.
			setTitle(getString(R.string.a_title_cykit_uptake_daily) + " - " + GlobalDataStore.locationAddress);
		} catch (ParseException e) {
			// After a parse failure the remaining labels keep their old text and the remaining
			// flags stay false. The method still goes on to the deadline check and the reload.
			e.printStackTrace();
		}
		// Past the configured cut-off weekday (and time on that day)
		isPastDeadline = false;
		// The deadline only applies in collection step 0 with a positive retryCount; in every
		// other case isPastDeadline stays false.
		if (GlobalDataStore.collectionStep == 0 && GlobalDataStore.retryCount > 0) {
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so retryCount acts
			// as the cut-off weekday. For example, with retryCount 3 and currentTime "14:30", any
			// Wednesday or later day is past the deadline. On Tuesday itself, the time of day
			// decides.
			int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			if (weekday > GlobalDataStore.retryCount) {
				isPastDeadline = true;
			} else if (weekday == GlobalDataStore.retryCount && GlobalDataStore.currentTime.length() > 0) {
				String[] timeParts = GlobalDataStore.currentTime.split(":");
				int hour = 0;
				int minute = 0;
				// A malformed time falls back to zeros for the parts that did not parse. For
				// example, "14" sets hour 14, then indexing the missing minute throws, so the
				// cut-off becomes 14:00.
				try {
					hour = Integer.parseInt(timeParts[0]);
					minute = Integer.parseInt(timeParts[1]);
				} catch (Exception e) {
				}
				java.util.Date now = new java.util.Date();
				Calendar cal = new GregorianCalendar();
				cal.setTime(now);
				// This makes cal
				// today at the cut-off time, and a negative difference from now sets the flag.
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long differ = DateUtils.millisBetween(cal.getTime(), now);
				if (differ < 0L) {
					isPastDeadline = true;
				}
			}
		}
		if (isPastDeadline) {
			Toast.makeText(activity, R.string.msg_uptake_daily_past_deadline, Toast.LENGTH_LONG).show();
		}
		// The records are rebuilt from the database, so no unsaved note edits remain. dailyRows is
		// loaded first because loadDailyData reads it.
		notesChanged = false;
		dailyRows = queryDailyRows();
		loadDailyData();
	}

	/**
	 * Builds one UptakeDailyRecord per enabled category of this site type. Each record gets its
	 * value limits, a clamped default, and the seven stored day values from dailyRows. Consecutive
	 * rows with the same QuestionGroup form one SectionData. When the query returns no rows,
	 * groups and the list adapter keep whatever the previous load left.
	 */
	private void loadDailyData() {
		// UptakeGuid, Answer and RecStatus are fixed literals. The location-details join matches
		// on LocationGuid alone, so every category row carries that location's SpareInt2 as
		// TargetDailyMeals.
		String sql = "SELECT '' AS UptakeGuid, '' AS Answer, '0' AS RecStatus, UptakeCategory.UptakeCategoryId, UptakeCategory.IVRPrompt, UptakeCategory.Description, QuestionGroup, ForceDaily, ForceMonthly, CategoryRate, DataType, UptakeCategory.IVRCategoryTypeGroupId, UptakeCategory.UptakeCategoryTypeId, Ref_UptakeLocationDetails.SpareInt2 AS TargetDailyMeals, UptakeCategory.DefaultValue FROM UptakeCategory INNER JOIN SiteTypeIVRQuestions ON UptakeCategory.UptakeCategoryId = SiteTypeIVRQuestions.UptakeCategoryId INNER JOIN Ref_UptakeLocationDetails ON Ref_UptakeLocationDetails.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' WHERE (UptakeCategory.Enabled = 'true') AND (SiteTypeIVRQuestions.SiteTypeGuid = '" + GlobalDataStore.locationTypeGuid + "') ORDER BY ZOrder";
		ArrayList rows = GlobalDataStore.database.query(sql);
		if (!rows.isEmpty()) {
			UptakeDailyRecord qc = null;
			String group = "";
			String gold = "";
			groups = new ArrayList();
			SectionData data = new SectionData();
			data.entries = new ArrayList();
			// Seeding gold with the first row's group stops the first row from closing an empty
			// section.
			group = ((Row) rows.get(0)).getValue("QuestionGroup");
			gold = group;
			for (Object object : rows) {
				Row itm = (Row) object;
				group = itm.getValue("QuestionGroup");
				qc = new UptakeDailyRecord(GlobalDataStore.todayDate);
				qc.uptakeGuid = itm.getValue("UptakeGuid");
				qc.dataEntryMethod = itm.getValue("DataType");
				qc.dataTypeId = itm.getValue("UptakeCategoryTypeId");
				qc.numberOnSchoolRole = itm.getValue("TargetDailyMeals");
				qc.categoryGuid = itm.getValue("UptakeCategoryId");
				// If UptakeCategoryId is not an integer, the throw skips forceDaily, forceMonthly
				// and the limits, which then stay as the constructor set them.
				try {
					qc.categoryIndex = Integer.parseInt(itm.getValue("UptakeCategoryId"));
					// ForceDaily is true only for the text "true" in any case; ForceMonthly only
					// for "1".
					qc.forceDaily = Boolean.valueOf(Boolean.parseBoolean(itm.getValue("ForceDaily")));
					if (itm.getValue("ForceMonthly").equalsIgnoreCase("1")) {
						qc.forceMonthly = true;
					}
					// 0 to 30000 is the range for any type that no case below changes.
					qc.minValue = 0.0d;
					qc.maxValue = 30000.0d;
					// Upper and lower limits per category type
					if (GlobalDataStore.validateUptakeData) {
						try {
							switch (Integer.parseInt(qc.dataTypeId)) {
								case 11:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 16:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 50:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 1:
									qc.maxValue = 1.0d;
									qc.minValue = 0.0d;
									if (GlobalDataStore.isDataCollectionEnabled.booleanValue()) {
										break;
									}
									break;
								case 2:
									// This cap has no margin; for example, 300 on roll times a
									// validationState of 2 gives 600.
									qc.maxValue = GlobalDataStore.numberOnSchoolRole * GlobalDataStore.validationState;
									break;
								case 4:
									// For example, 300 on roll minus 40 eligible plus 20 gives a
									// cap of 280.
									qc.maxValue = GlobalDataStore.numberOnSchoolRole - GlobalDataStore.freeSchoolMealEligibility + 20;
									break;
								case 3:
									// For example, 40 eligible times a validationState of 2 plus
									// 20 gives 100.
									qc.maxValue = GlobalDataStore.freeSchoolMealEligibility * GlobalDataStore.validationState + 20;
									break;
								case 6:
									qc.maxValue = GlobalDataStore.adultFree + 20;
									break;
								case 5:
									qc.maxValue = GlobalDataStore.adultTotal + 20;
									break;
								case 7:
									qc.maxValue = GlobalDataStore.adultPaid + 20;
									break;
								case 101:
									qc.maxValue = GlobalDataStore.categoryTotalH + 20;
									break;
								case 100:
									qc.maxValue = GlobalDataStore.categoryTotalG + 20;
									break;
								case 102:
									qc.maxValue = GlobalDataStore.categoryTotalI + 20;
									break;
								case 103:
									qc.maxValue = GlobalDataStore.categoryTotalJ + 20;
									break;
								case 60:
									qc.maxValue = GlobalDataStore.categoryTotalD + 20;
									break;
								case 61:
									qc.maxValue = GlobalDataStore.categoryTotalE + 20;
									break;
								case 62:
									qc.maxValue = GlobalDataStore.categoryTotalF + 20;
									break;
								case 55:
									qc.maxValue = GlobalDataStore.categoryTotalA + 20;
									break;
								case 56:
									qc.maxValue = GlobalDataStore.categoryTotalB + 20;
									break;
								case 57:
									qc.maxValue = GlobalDataStore.categoryTotalC + 20;
									break;
								default:
									// Any type not listed gets 30000, except 8, 9 and 19, which
									// are capped at 700.
									qc.maxValue = 30000.0d;
									switch (Integer.parseInt(qc.dataTypeId)) {
										case 8:
										case 9:
										case 19:
											qc.maxValue = 700.0d;
											break;
									}
									break;
							}
						} catch (Exception e) {
						}
					} else {
						// With validation off, only the signed types and type 1 get special
						// ranges; all others keep 0 to 30000.
						try {
							switch (Integer.parseInt(qc.dataTypeId)) {
								case 11:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 16:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 50:
									qc.maxValue = 30000.0d;
									qc.minValue = -10000.0d;
									break;
								case 1:
									qc.maxValue = 1.0d;
									qc.minValue = 0.0d;
									if (GlobalDataStore.isDataCollectionEnabled.booleanValue()) {
										break;
									}
									break;
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
				// The default is clamped into [minValue, maxValue] before formatting. With
				// DataType "Integer", 35000 under a 30000 cap gives "30000" and 12.9 is truncated
				// to "12". Other types get two decimals in the default locale, so 2.5 gives
				// "2.50". An unparseable default leaves fallbackValue unset.
				try {
					if (itm.getValue("DefaultValue") != null && itm.getValue("DefaultValue").length() != 0) {
						double dx = Double.parseDouble(itm.getValue("DefaultValue"));
						if (itm.getValue("DataType").equalsIgnoreCase("Integer")) {
							if (dx > qc.maxValue) {
								dx = qc.maxValue;
							} else if (dx < qc.minValue) {
								dx = qc.minValue;
							}
							qc.fallbackValue = String.valueOf((int) dx);
						} else {
							if (dx > qc.maxValue) {
								dx = qc.maxValue;
							} else if (dx < qc.minValue) {
								dx = qc.minValue;
							}
							qc.fallbackValue = String.format("%1.2f", new Object[] { Double.valueOf(dx) });
						}
					}
				} catch (Exception e) {
				}
				qc.dataValue = itm.getValue("CategoryRate");
				qc.categoryTypeId = itm.getValue("IVRCategoryTypeGroupId");
				qc.description = itm.getValue("Description");
				// A stored row belongs to this record when its UptakeCategoryId matches ignoring
				// case. The weekday of its AssignedDate picks the slot: Friday goes to Day0,
				// Thursday to Day1, on back to Sunday in Day5, and Saturday goes to Day6. An
				// unparseable date leaves dx at 0, which matches no case, so that row is ignored.
				// If two rows fall on the same weekday, the later AssignedDate wins because of the
				// query order.
				for (Object item : dailyRows) {
					Row itmx = (Row) item;
					if (itmx.getValue("UptakeCategoryId").equalsIgnoreCase(qc.categoryGuid)) {
						int dx = 0;
						try {
							Calendar cl = Calendar.getInstance();
							cl.setTime(DateUtils.parseDate(itmx.getValue("AssignedDate")));
							dx = cl.get(Calendar.DAY_OF_WEEK);
						} catch (Exception e2) {
						}
						String nt = itmx.getValue("Note");
						String ds = itmx.getValue("DataValue");
						// A blank stored value counts as 0 and a null note as empty text, so later
						// length checks on the notes do not fail.
						if (ds == null || ds.length() == 0) {
							ds = "0";
						}
						if (nt == null) {
							nt = "";
						}
						switch (dx) {
							case 1:
								qc.guidDay5 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay5 = Double.parseDouble(ds);
								qc.noteDay5 = nt;
								break;
							case 2:
								qc.guidDay4 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay4 = Double.parseDouble(ds);
								qc.noteDay4 = nt;
								break;
							case 3:
								qc.guidDay3 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay3 = Double.parseDouble(ds);
								qc.noteDay3 = nt;
								break;
							case 4:
								qc.guidDay2 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay2 = Double.parseDouble(ds);
								qc.noteDay2 = nt;
								break;
							case 5:
								qc.guidDay1 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay1 = Double.parseDouble(ds);
								qc.noteDay1 = nt;
								break;
							case 6:
								qc.guidDay0 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay0 = Double.parseDouble(ds);
								qc.noteDay0 = nt;
								break;
							case 7:
								qc.guidDay6 = itmx.getValue("UptakeDailyDataGuid");
								qc.valueDay6 = Double.parseDouble(ds);
								qc.noteDay6 = nt;
								break;
						}
					}
				}
				// A section closes only when the group changes from the previous row, so a group
				// that comes back later starts a second section. For example, groups A, A, B give
				// section A with two records plus a total, then section B. The total record is
				// added only with uptakeCategoryTotals set and more than one entry.
				if (!group.equalsIgnoreCase(gold)) {
					data.title = gold;
					if (GlobalDataStore.uptakeCategoryTotals && data.entries.size() > 1) {
						UptakeDailyRecord qcx = new UptakeDailyRecord(GlobalDataStore.todayDate);
						qcx.isTotal = true;
						qcx.dataEntryMethod = "Double";
						data.entries.add(qcx);
					}
					groups.add(data);
					data = new SectionData();
					data.entries = new ArrayList();
					gold = group;
				}
				data.entries.add(qc);
			}
			// This closes the last run, which the loop never closes; at this point group equals
			// gold.
			data.title = group;
			if (GlobalDataStore.uptakeCategoryTotals && data.entries.size() > 1) {
				UptakeDailyRecord qcx = new UptakeDailyRecord(GlobalDataStore.todayDate);
				qcx.isTotal = true;
				qcx.dataEntryMethod = "Double";
				data.entries.add(qcx);
			}
			groups.add(data);
			// Each load builds a new adapter and expands every section.
			adapter = new UptakeAdapter(this, groups);
			expandableList.setAdapter(adapter);
			for (int i = 0; i < groups.size(); i++) {
				expandableList.expandGroup(i);
			}
		}
	}
	/**
	 * Fetches stored rows whose WeekEnding starts with the same ten characters as todayDate.
	 * SQLite's SUBSTR from position 0 with length 11 returns the first 10 characters. If todayDate
	 * is shorter than ten characters, wweek stays empty.
	 */
	public static ArrayList queryDailyRows() {
		String wweek = "";
		try {
			wweek = GlobalDataStore.todayDate.substring(0, 10);
		} catch (Exception e) {
		}
		// Ordering by category then AssignedDate decides which row wins when loadDailyData finds
		// two rows for one weekday.
		String sqx = "SELECT UptakeDailyDataGuid, AssignedDate, UptakeCategoryId, DataValue, CreatedDateTime, Rec_Status, Note FROM UptakeDailyData WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND (SUBSTR(WeekEnding, 0, 11) =  '" + wweek + "') ORDER BY UptakeCategoryId, AssignedDate";
		return GlobalDataStore.database.query(sqx);
	}
	/**
	 * Plays a 100 ms tone and flashes the headers. It then moves todayDate to currentDate for step
	 * 1 or weekAgoDate for step 0, and rebuilds everything. Callers run commitRows first, because
	 * refreshDates replaces every record.
	 */
	private void reloadForDayToggle() {
		ToneGenerator generator = new ToneGenerator(5, 100);
		generator.startTone(33, 100);
		generator.release();
		scheduleHighlight();
		// Any other step value leaves todayDate unchanged, so the reload shows the same week
		// again.
		switch (GlobalDataStore.collectionStep) {
			case 1:
				GlobalDataStore.todayDate = GlobalDataStore.currentDate;
				break;
			case 0:
				GlobalDataStore.todayDate = GlobalDataStore.weekAgoDate;
				break;
		}
		refreshDates();
		applyLayout();
	}
	/**
	 * Calls saveUptake on every record in every section, total records included. It does nothing
	 * while groups is null.
	 */
	private void commitRows() {
		if (groups != null) {
			Iterator groupIterator = groups.iterator();
			while (groupIterator.hasNext()) {
				SectionData group = (SectionData) groupIterator.next();
				Iterator recordIterator = group.entries.iterator();
				while (recordIterator.hasNext()) {
					UptakeDailyRecord qc = (UptakeDailyRecord) recordIterator.next();
					qc.saveUptake();
				}
			}
		}
	}

	/**
	 * Hides every column and marker, then shows only the column for selectedDayIndex (-1 Saturday
	 * through 5 Friday) and its marker if that day has a note. The note slot is Day(5 - index), so
	 * index 2, Tuesday, reads noteDay3. An index outside -1..5 leaves every column hidden.
	 */
	private void updateDayVisibility(boolean refreshAdapter) {
		UptakeDailyRecord row = getSelectedDay();
		satLabel.setVisibility(View.GONE);
		sunLabel.setVisibility(View.GONE);
		monLabel.setVisibility(View.GONE);
		tueLabel.setVisibility(View.GONE);
		wedLabel.setVisibility(View.GONE);
		thuLabel.setVisibility(View.GONE);
		friLabel.setVisibility(View.GONE);
		satRow.setVisibility(View.GONE);
		sunRow.setVisibility(View.GONE);
		monRow.setVisibility(View.GONE);
		tueRow.setVisibility(View.GONE);
		wedRow.setVisibility(View.GONE);
		thuRow.setVisibility(View.GONE);
		friRow.setVisibility(View.GONE);
		satNoteView.setVisibility(View.GONE);
		sunNoteView.setVisibility(View.GONE);
		monNoteView.setVisibility(View.GONE);
		tueNoteView.setVisibility(View.GONE);
		wedNoteView.setVisibility(View.GONE);
		thuNoteView.setVisibility(View.GONE);
		friNoteView.setVisibility(View.GONE);
		if (row != null) {
			switch (GlobalDataStore.selectedDayIndex) {
				case -1:
					if (row.noteDay6.length() > 0) {
						satNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 0:
					if (row.noteDay5.length() > 0) {
						sunNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					if (row.noteDay4.length() > 0) {
						monNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					if (row.noteDay3.length() > 0) {
						tueNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					if (row.noteDay2.length() > 0) {
						wedNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
					if (row.noteDay1.length() > 0) {
						thuNoteView.setVisibility(View.VISIBLE);
					}
					break;
				case 5:
					if (row.noteDay0.length() > 0) {
						friNoteView.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
		switch (GlobalDataStore.selectedDayIndex) {
			case -1:
				satLabel.setVisibility(View.VISIBLE);
				satRow.setVisibility(View.VISIBLE);
				break;
			case 0:
				sunLabel.setVisibility(View.VISIBLE);
				sunRow.setVisibility(View.VISIBLE);
				break;
			case 1:
				monLabel.setVisibility(View.VISIBLE);
				monRow.setVisibility(View.VISIBLE);
				break;
			case 2:
				tueLabel.setVisibility(View.VISIBLE);
				tueRow.setVisibility(View.VISIBLE);
				break;
			case 3:
				wedLabel.setVisibility(View.VISIBLE);
				wedRow.setVisibility(View.VISIBLE);
				break;
			case 4:
				thuLabel.setVisibility(View.VISIBLE);
				thuRow.setVisibility(View.VISIBLE);
				break;
			case 5:
				friLabel.setVisibility(View.VISIBLE);
				friRow.setVisibility(View.VISIBLE);
				break;
		}
		// A swipe passes true so the adapter redraws for the new day and the header flashes.
		// applyLayout passes false.
		if (refreshAdapter) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			scheduleHighlight();
		}
	}

	/**
	 * Landscape shows all seven columns and every marker whose note is non-empty, and collapses
	 * the side panel. Portrait shows one column picked from validatedAt, falling back to Friday.
	 * Either way, the weekend is then hidden unless uptakeSevenDays is set.
	 */
	private void applyLayout() {
		UptakeDailyRecord row = getSelectedDay();
		satNoteView.setVisibility(View.GONE);
		sunNoteView.setVisibility(View.GONE);
		monNoteView.setVisibility(View.GONE);
		tueNoteView.setVisibility(View.GONE);
		wedNoteView.setVisibility(View.GONE);
		thuNoteView.setVisibility(View.GONE);
		friNoteView.setVisibility(View.GONE);
		if (!GlobalDataStore.landscapeMode) {
			sidePanel.getLayoutParams().width = 300;
			satLabel.setVisibility(View.GONE);
			sunLabel.setVisibility(View.GONE);
			monLabel.setVisibility(View.GONE);
			tueLabel.setVisibility(View.GONE);
			wedLabel.setVisibility(View.GONE);
			thuLabel.setVisibility(View.GONE);
			friLabel.setVisibility(View.GONE);
			satRow.setVisibility(View.GONE);
			sunRow.setVisibility(View.GONE);
			monRow.setVisibility(View.GONE);
			tueRow.setVisibility(View.GONE);
			wedRow.setVisibility(View.GONE);
			thuRow.setVisibility(View.GONE);
			friRow.setVisibility(View.GONE);
			// This record is built only for its assignedDate fields, which follow the same
			// Day-suffix order as the note slots. The checks run Saturday to Friday, and a later
			// match overwrites an earlier one.
			UptakeDailyRecord urx = new UptakeDailyRecord(GlobalDataStore.todayDate);
			// 10 marks "no day matched"; falls back to Friday below
			GlobalDataStore.selectedDayIndex = 10;
			// Picks the day of the week built from todayDate that falls on validatedAt; Saturday and
			// Sunday only with uptakeSevenDays, as they are hidden without it.
			if (GlobalDataStore.uptakeSevenDays && DateUtils.isSameDate(urx.assignedDateDay6, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = -1;
				satLabel.setVisibility(View.VISIBLE);
				satRow.setVisibility(View.VISIBLE);
			}
			if (GlobalDataStore.uptakeSevenDays && DateUtils.isSameDate(urx.assignedDateDay5, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 0;
				sunLabel.setVisibility(View.VISIBLE);
				sunRow.setVisibility(View.VISIBLE);
			}
			if (DateUtils.isSameDate(urx.assignedDateDay4, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 1;
				monLabel.setVisibility(View.VISIBLE);
				monRow.setVisibility(View.VISIBLE);
			}
			if (DateUtils.isSameDate(urx.assignedDateDay3, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 2;
				tueLabel.setVisibility(View.VISIBLE);
				tueRow.setVisibility(View.VISIBLE);
			}
			if (DateUtils.isSameDate(urx.assignedDateDay2, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 3;
				wedLabel.setVisibility(View.VISIBLE);
				wedRow.setVisibility(View.VISIBLE);
			}
			if (DateUtils.isSameDate(urx.assignedDateDay1, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 4;
				thuLabel.setVisibility(View.VISIBLE);
				thuRow.setVisibility(View.VISIBLE);
			}
			if (DateUtils.isSameDate(urx.assignedDate, GlobalDataStore.validatedAt)) {
				GlobalDataStore.selectedDayIndex = 5;
				friLabel.setVisibility(View.VISIBLE);
				friRow.setVisibility(View.VISIBLE);
			}
			if (GlobalDataStore.selectedDayIndex == 10) {
				GlobalDataStore.selectedDayIndex = 5;
				friLabel.setVisibility(View.VISIBLE);
				friRow.setVisibility(View.VISIBLE);
			}
			// Re-running the single-column logic adds the chosen day's note marker without
			// refreshing the adapter or flashing.
			updateDayVisibility(false);
		} else {
			sidePanel.getLayoutParams().width = 0;
			satLabel.setVisibility(View.VISIBLE);
			sunLabel.setVisibility(View.VISIBLE);
			monLabel.setVisibility(View.VISIBLE);
			tueLabel.setVisibility(View.VISIBLE);
			wedLabel.setVisibility(View.VISIBLE);
			thuLabel.setVisibility(View.VISIBLE);
			friLabel.setVisibility(View.VISIBLE);
			satRow.setVisibility(View.VISIBLE);
			sunRow.setVisibility(View.VISIBLE);
			monRow.setVisibility(View.VISIBLE);
			tueRow.setVisibility(View.VISIBLE);
			wedRow.setVisibility(View.VISIBLE);
			thuRow.setVisibility(View.VISIBLE);
			friRow.setVisibility(View.VISIBLE);
			if (row != null) {
				if (row.noteDay6.length() > 0) {
					satNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay5.length() > 0) {
					sunNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay4.length() > 0) {
					monNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay3.length() > 0) {
					tueNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay2.length() > 0) {
					wedNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay1.length() > 0) {
					thuNoteView.setVisibility(View.VISIBLE);
				}
				if (row.noteDay0.length() > 0) {
					friNoteView.setVisibility(View.VISIBLE);
				}
			}
		}
		if (!GlobalDataStore.uptakeSevenDays) {
			satLabel.setVisibility(View.GONE);
			sunLabel.setVisibility(View.GONE);
			satRow.setVisibility(View.GONE);
			sunRow.setVisibility(View.GONE);
			satNoteView.setVisibility(View.GONE);
			sunNoteView.setVisibility(View.GONE);
		} else {
			// The hint is only rewritten when all seven days are on; otherwise it keeps the text
			// set in onCreate.
			hintText.setText("Rotate display to see all 7 days" + '\n' + "Swipe screen to scroll");
		}
	}

	/**
	 * True when the date four days before todayDate and the one two days after are in different
	 * months. For example, todayDate 31 January compares 27 January with 2 February. A parse
	 * failure returns false.
	 */
	public boolean isMonthBoundary() {
		boolean result = false;
		try {
			Date mon = DateUtils.parseDate(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, -4));
			Date tue = DateUtils.parseDate(DateUtils.addDaysFormatted(GlobalDataStore.todayDate, 2));
			if (mon.getMonth() != tue.getMonth()) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Registers this screen again as currentActivity2. A child result of 999 is passed on to this
	 * screen's caller, and this screen closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}
	/**
	 * Recomputes landscapeMode and the hint from the new orientation, then re-runs applyLayout and
	 * redraws the list for the new column set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (GlobalDataStore.isLandscapeOrientation(activity)) {
			GlobalDataStore.landscapeMode = true;
			hintText.setVisibility(View.GONE);
		} else {
			GlobalDataStore.landscapeMode = false;
			hintText.setVisibility(View.VISIBLE);
		}
		applyLayout();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Order matters here: the timer must exist before any highlight, and every view must be bound
	 * before refreshDates and applyLayout use them. expandableList is found just before
	 * refreshDates because loadDailyData sets its adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_uptake_daily1);
		timer = new Timer();
		activity = this;
		try {
			// When todayDate falls in a different week from now, judged by the first ten
			// characters of each Monday, the screen starts in collection step 0.
			String x = DateUtils.getMondayOf(DateUtils.getNowIso());
			String y = DateUtils.getMondayOf(GlobalDataStore.todayDate);
			if (!x.substring(0, 10).equals(y.substring(0, 10))) {
				GlobalDataStore.collectionStep = 0;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		GlobalDataStore.checkInModuleUsage(106);
		titleText = (TextView) findViewById(R.id.txtTitle);
		sidePanel = (TextView) findViewById(R.id.txtSidePanel);
		// One handler serves all seven day labels; the label's tag gives the day index, from -1
		// for Saturday to 5 for Friday.
		View.OnClickListener dayClickHandler = new View.OnClickListener() {
			public void onClick(View view) {
				Button btnSaveNote;
				Button btnCancel;
				if (noteDialog != null && noteDialog.isShowing()) {
					return;
				}
				noteDialog = null;
				final TextView textView = (TextView) view;
				final int dayIndex = Integer.parseInt(view.getTag().toString());
				final UptakeDailyRecord row = getSelectedDay();
				LayoutInflater factory = LayoutInflater.from(activity);
				View noteDialogView = factory.inflate(R.layout.daily_capture_note, null);
				final EditText txtNote = (EditText) noteDialogView.findViewById(R.id.txtNote);
				TextView lblForCategory = (TextView) noteDialogView.findViewById(R.id.lblForCategory);
				btnSaveNote = (Button) noteDialogView.findViewById(R.id.btnSave);
				btnCancel = (Button) noteDialogView.findViewById(R.id.btnCancel);
				Spinner spnPresets = (Spinner) noteDialogView.findViewById(R.id.spnPresets);
				populateNoteSpinner(spnPresets, txtNote);

				// Past the deadline the note can be viewed but not saved; cancel still works.
				btnSaveNote.setEnabled(!isPastDeadline);
				// Loads the existing note for the tapped day using the same index-to-slot mapping
				// as updateDayVisibility. With no record, the field starts empty.
				if (row != null) {
					switch (dayIndex) {
						case -1:
							txtNote.setText(row.noteDay6);
							break;
						case 0:
							txtNote.setText(row.noteDay5);
							break;
						case 1:
							txtNote.setText(row.noteDay4);
							break;
						case 2:
							txtNote.setText(row.noteDay3);
							break;
						case 3:
							txtNote.setText(row.noteDay2);
							break;
						case 4:
							txtNote.setText(row.noteDay1);
							break;
						case 5:
							txtNote.setText(row.noteDay0);
							break;
					}
				}
				txtNote.setSelection(txtNote.getText().length());
				// Uses the header text, so the dialog reads, for example, "For Tue 03".
				lblForCategory.setText("For " + textView.getText().toString());
				noteDialog = new Dialog(activity);
				// FEATURE_NO_TITLE must be requested before setContentView.
				noteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				((TextView) noteDialogView.findViewById(R.id.lblEnterDailyNote)).setText(R.string.msg_enter_daily_note);
				noteDialog.setContentView(noteDialogView);
				txtNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && !GlobalDataStore.activityReady) {
							try {
								// SOFT_INPUT_STATE_ALWAYS_VISIBLE is applied only when
								// the field gains focus while activityReady is false.
								noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							} catch (Exception e) {
							}
						}
					}
				});
				btnSaveNote.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The note is trimmed. Saving an empty note clears it and leaves its
						// marker hidden, because each marker is hidden first and shown again only
						// for non-empty text.
						String nt = txtNote.getText().toString().trim();
						try {
							switch (dayIndex) {
								case -1:
									row.noteDay6 = nt;
									satNoteView.setVisibility(View.GONE);
									break;
								case 0:
									row.noteDay5 = nt;
									sunNoteView.setVisibility(View.GONE);
									break;
								case 1:
									row.noteDay4 = nt;
									monNoteView.setVisibility(View.GONE);
									break;
								case 2:
									row.noteDay3 = nt;
									tueNoteView.setVisibility(View.GONE);
									break;
								case 3:
									row.noteDay2 = nt;
									wedNoteView.setVisibility(View.GONE);
									break;
								case 4:
									row.noteDay1 = nt;
									thuNoteView.setVisibility(View.GONE);
									break;
								case 5:
									row.noteDay0 = nt;
									friNoteView.setVisibility(View.GONE);
									break;
							}
						} catch (Exception ex) {
						}
						if (nt.length() > 0) {
							switch (dayIndex) {
								case -1:
									satNoteView.setVisibility(View.VISIBLE);
									break;
								case 0:
									sunNoteView.setVisibility(View.VISIBLE);
									break;
								case 1:
									monNoteView.setVisibility(View.VISIBLE);
									break;
								case 2:
									tueNoteView.setVisibility(View.VISIBLE);
									break;
								case 3:
									wedNoteView.setVisibility(View.VISIBLE);
									break;
								case 4:
									thuNoteView.setVisibility(View.VISIBLE);
									break;
								case 5:
									friNoteView.setVisibility(View.VISIBLE);
									break;
							}
						}
						// This makes the back key commit the edit.
						notesChanged = true;
						// A null groups gives an empty iterator. The break below leaves only the
						// inner loop, so every section's leading category-1 records are stamped
						// with the current time for the tapped day.
						Iterator groupIterator = groups != null ? groups.iterator() : new ArrayList().iterator();
						while (groupIterator.hasNext()) {
							SectionData section = (SectionData) groupIterator.next();
							Iterator recordIterator = section.entries.iterator();
							while (recordIterator.hasNext()) {
								UptakeDailyRecord urow = (UptakeDailyRecord) recordIterator.next();
								// Stamps the leading category-1 records; stops at the first other one
								if (urow.categoryIndex == 1) {
									switch (dayIndex) {
										case -1:
											urow.creatorGuidDay6 = DateUtils.getNowIso();
											break;
										case 0:
											urow.creatorGuidDay5 = DateUtils.getNowIso();
											break;
										case 1:
											urow.creatorGuidDay4 = DateUtils.getNowIso();
											break;
										case 2:
											urow.creatorGuidDay3 = DateUtils.getNowIso();
											break;
										case 3:
											urow.creatorGuidDay2 = DateUtils.getNowIso();
											break;
										case 4:
											urow.creatorGuidDay1 = DateUtils.getNowIso();
											break;
										case 5:
											urow.creatorGuidDay0 = DateUtils.getNowIso();
											break;
									}
								} else {
									break;
								}
							}
						}
						noteDialog.cancel();
					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						noteDialog.cancel();
					}
				});
				noteDialog.show();
			}
		};
		satRow = (RelativeLayout) findViewById(R.id.layoutSat);
		sunRow = (RelativeLayout) findViewById(R.id.layoutSun);
		monRow = (RelativeLayout) findViewById(R.id.layoutMon);
		tueRow = (RelativeLayout) findViewById(R.id.layoutTue);
		wedRow = (RelativeLayout) findViewById(R.id.layoutWed);
		thuRow = (RelativeLayout) findViewById(R.id.layoutThu);
		friRow = (RelativeLayout) findViewById(R.id.layoutFri);
		satNoteView = findViewById(R.id.viewHasSatNote);
		satLabel = (TextView) findViewById(R.id.lblSat);
		// The tags use the same -1..5 values as GlobalDataStore.selectedDayIndex.
		satLabel.setTag(Integer.valueOf(-1));
		satLabel.setOnClickListener(dayClickHandler);
		sunNoteView = findViewById(R.id.viewHasSunNote);
		sunLabel = (TextView) findViewById(R.id.lblSun);
		sunLabel.setTag(Integer.valueOf(0));
		sunLabel.setOnClickListener(dayClickHandler);
		monNoteView = findViewById(R.id.viewHasMonNote);
		monLabel = (TextView) findViewById(R.id.lblMon);
		monLabel.setTag(Integer.valueOf(1));
		monLabel.setOnClickListener(dayClickHandler);
		tueNoteView = findViewById(R.id.viewHasTueNote);
		tueLabel = (TextView) findViewById(R.id.lblTue);
		tueLabel.setTag(Integer.valueOf(2));
		tueLabel.setOnClickListener(dayClickHandler);
		wedNoteView = findViewById(R.id.viewHasWedNote);
		wedLabel = (TextView) findViewById(R.id.lblWed);
		wedLabel.setTag(Integer.valueOf(3));
		wedLabel.setOnClickListener(dayClickHandler);
		thuNoteView = findViewById(R.id.viewHasThuNote);
		thuLabel = (TextView) findViewById(R.id.lblThu);
		thuLabel.setTag(Integer.valueOf(4));
		thuLabel.setOnClickListener(dayClickHandler);
		friNoteView = findViewById(R.id.viewHasFriNote);
		friLabel = (TextView) findViewById(R.id.lblFri);
		friLabel.setTag(Integer.valueOf(5));
		friLabel.setOnClickListener(dayClickHandler);
		satNoteView.setVisibility(View.GONE);
		sunNoteView.setVisibility(View.GONE);
		monNoteView.setVisibility(View.GONE);
		tueNoteView.setVisibility(View.GONE);
		wedNoteView.setVisibility(View.GONE);
		thuNoteView.setVisibility(View.GONE);
		friNoteView.setVisibility(View.GONE);
		hintText = (TextView) findViewById(R.id.txtHint);
		// The starting orientation sets landscapeMode before applyLayout reads it.
		if (GlobalDataStore.isLandscapeOrientation(activity)) {
			GlobalDataStore.landscapeMode = true;
			hintText.setVisibility(View.GONE);
		} else {
			GlobalDataStore.landscapeMode = false;
			hintText.setVisibility(View.VISIBLE);
		}
		try {
			// Only layouts that contain lblTime lock to portrait
			// and show the rotate hint.
			TextView lblTime = (TextView) findViewById(R.id.lblTime);
			if (lblTime != null) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				hintText.setText(R.string.msg_please_rotate_phone_to_landscape_mode);
			}
		} catch (Exception e1) {
		}
		// If the gesture file does not load, no swipe listener is added and only the menu can
		// switch the collection step.
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		GlobalDataStore.currentActivity2 = this;
		if (gestureLibrary.load()) {
			gestureOverlay = (GestureOverlayView) findViewById(R.id.gestureOverlay);
			gestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {

				public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
					ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
					if (predictions.size() > 0) {
						Prediction prediction = predictions.get(0);
						// Only the best prediction counts, and only when its score is above 1.0.
						if (prediction.score > 1.0) {
							// In landscape a swipe switches the collection step: left-right moves
							// to step 0 only from step 1, and right-left moves to step 1 from any
							// other step. Both commit before reloading.
							if (GlobalDataStore.landscapeMode) {
								if (prediction.name.equalsIgnoreCase("left-right") && GlobalDataStore.collectionStep == 1) {
									GlobalDataStore.collectionStep = 0;
									commitRows();
									reloadForDayToggle();
								}
								if (prediction.name.equalsIgnoreCase("right-left") && GlobalDataStore.collectionStep != 1) {
									GlobalDataStore.collectionStep = 1;
									commitRows();
									reloadForDayToggle();
								}
							} else {
								if (prediction.name.equalsIgnoreCase("left-right")) {
									Log.v("DailySummary", "left-right");
									// In portrait, left-right moves one day earlier, down to
									// Saturday (-1) with seven days or Monday (1) without. For
									// example, Wednesday (3) goes to Tuesday (2). Right-left moves
									// later, up to Friday (5).
									if ((GlobalDataStore.uptakeSevenDays && GlobalDataStore.selectedDayIndex != -1) || (!GlobalDataStore.uptakeSevenDays && GlobalDataStore.selectedDayIndex != 1)) {
										GlobalDataStore.selectedDayIndex--;
										ToneGenerator generator = new ToneGenerator(5, 100);
										generator.startTone(33, 100);
										generator.release();
										updateDayVisibility(true);
									}
								}
								if (prediction.name.equalsIgnoreCase("right-left")) {
									Log.v("DailySummary", "right-left");
									if (GlobalDataStore.selectedDayIndex != 5) {
										GlobalDataStore.selectedDayIndex++;
										ToneGenerator generator = new ToneGenerator(5, 100);
										generator.startTone(33, 100);
										generator.release();
										updateDayVisibility(true);
									}
								}
							}
						}
					}
				}
			});
		}
		expandableList = (ExpandableListView) findViewById(R.id.lstData);
		refreshDates();
		applyLayout();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the one onOptionsItemSelected and onPrepareOptionsMenu look up.
		menu.add(0, 2, 0, R.string.menu_switch_day_collection);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A pendingCount of 999 passes result 999 back without committing.
		// Otherwise rows are committed only after a note was saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			} else if (notesChanged) {
				notesChanged = false;
				commitRows();
			}
			// Returning true consumes the key, so the default back handling does not run as well.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles between steps 0 and 1; any other step becomes 1. Records are committed before
		// the reload replaces them.
		switch (item.getItemId()) {
			case 2:
				if (GlobalDataStore.collectionStep == 1) {
					GlobalDataStore.collectionStep = 0;
				} else {
					GlobalDataStore.collectionStep = 1;
				}
				commitRows();
				reloadForDayToggle();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item's title depends on the current collectionStep each time the menu opens.
		MenuItem item = menu.findItem(2);
		if (GlobalDataStore.collectionStep == 1) {
			item.setTitle(R.string.menu_switch_day_collection);
		} else {
			item.setTitle(R.string.menu_switch_week_collection);
		}
		return true;
	}
}
