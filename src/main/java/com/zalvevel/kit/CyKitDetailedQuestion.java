/*
 * Shows and edits one question taken from the shared GlobalDataStore navigation state, and chooses
 * the answer widget from question.type. bindQuestion resets every reused widget, then reveals and
 * fills the ones for the current type from the stored answer. saveAnswer reads those widgets back
 * into the QuestionItem and, when the input is accepted, marks the section and questionnaire
 * dirty. The previous and next buttons and the back key call saveAnswer before leaving the
 * question and do not move when it returns false; the options menu saves first too but ignores the
 * result. Results from request codes 6, 7 and 8 update the lock or image state, and codes 7 and 8
 * also write through GlobalDataStore.database.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.list.ListAnswerArrayAdapter;
import app.list2.BaseActivity;
import app.list2.QuestionItem;
import app.list2.QuestionSection;
import app.util2.CommonUtils;
import app.util2.DateUtils;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

/**
 * Screen for one question: the item at GlobalDataStore.currentItemIndex in currentSection, where
 * sectionIndex is the index of that section in sectionList. Answers are written back into the
 * QuestionItem, and the section and config are marked dirty. When GlobalDataStore.activityReady is
 * set, the screen is read-only.
 */
public class CyKitDetailedQuestion extends BaseActivity {

	/**
	 * Holds this instance so the anonymous listeners can reach it; it is set in onCreate before
	 * any view is bound.
	 */
	private Activity activity;
	private EditText answerEdit;
	private ListView optionList;
	private TextView promptView, weightingView;
	private TextView dateText, commentText;
	private Button setDateButton, infoButton;
	private DatePicker datePicker;
	private ScrollView scrollView;
	private ImageButton prevButton, nextButton;
	/**
	 * Raw list of TimerRow in display order, rebuilt by setupTimers for type 12 questions and read
	 * by saveAnswer and by the total timer's tick handler.
	 */
	private ArrayList timers;
	private Chronometer totalTimer;

	private Dialog dialog;
	private View imageIndicator, commentIndicator, noteIndicator;
	private QuestionItem question;
	private LinearLayout commentLayout, answerLayout;

	/**
	 * Height used for the answer area of a value list that has remarks; onCreate replaces the 200
	 * default with three quarters of the display width before the first bind.
	 */
	private int layoutHeight = 200;
	/**
	 * Only the set-date button sets this, and saveAnswer writes a date answer only when it is
	 * true, so moving the picker without pressing the button leaves the stored answer unchanged.
	 */
	private boolean dateChanged = false;

	/**
	 * For value lists these are parallel: options holds the labels shown and values holds what is
	 * stored, so index i in one matches index i in the other. Both are reused across binds and
	 * cleared rather than replaced.
	 */
	private ArrayList options = null, values = null;
	/**
	 * The adapter last set on optionList; saveAnswer reads its selectedPosition, items and
	 * topCount, so it has to belong to the question currently bound.
	 */
	private ListAnswerArrayAdapter adapter = null;

	/**
	 * Resets every answer widget to hidden with default input type, filters and size, then shows
	 * and fills only those for the current question's type. The reset is needed because the same
	 * views serve every question as the user pages through, so settings left by the previous
	 * question would otherwise carry over. It also sets the indicators and hides the previous or
	 * next button at the first or last question of the whole questionnaire.
	 */
	private void bindQuestion() {

		imageIndicator.setVisibility(View.GONE);
		commentIndicator.setVisibility(View.GONE);
		noteIndicator.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);

		LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		answerLayout.setLayoutParams(a);
		commentLayout.setVisibility(View.GONE);

		answerEdit.setVisibility(View.GONE);
		answerEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Removes any length filter that an earlier single-line text question installed.
		answerEdit.setFilters(new InputFilter[0]);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// The same side margin is applied in each branch that rebuilds the edit box's layout
		// parameters.
		p.leftMargin = (int) activity.getResources().getDimension(
				R.dimen.cy_item_margin);
		p.rightMargin = (int) activity.getResources().getDimension(
				R.dimen.cy_item_margin);
		answerEdit.setLayoutParams(p);

		optionList.setVisibility(View.GONE);
		datePicker.setVisibility(View.GONE);
		setDateButton.setVisibility(View.GONE);
		dateText.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);

		// populate fields
		question = (QuestionItem) GlobalDataStore.currentSection.items
				.get(GlobalDataStore.currentItemIndex);
		// Later SQL in onActivityResult filters by selectedQuestionGuid as the SurveyQuestionGuid, so this
		// must track the question that is currently bound.
		GlobalDataStore.selectedQuestionGuid = question.questionGuid;
		promptView.setText(question.questionPrompt);
		weightingView.setText("Weighting: " + question.category);
		if (question.locked)
			noteIndicator.setVisibility(View.VISIBLE);
		if (question.required)
			imageIndicator.setVisibility(View.VISIBLE);
		if (question.comment.length() > 0)
			commentIndicator.setVisibility(View.VISIBLE);
		// For a value list with remarks, the answer area gets the fixed layoutHeight instead of
		// wrapping its content.
		if (question.remarks != null && question.remarks.length() > 0) {
			if (question.type == 3) {
				LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
				answerLayout.setLayoutParams(a2);
			}
			commentLayout.setVisibility(View.VISIBLE);
			commentText.setText(question.remarks);
		}

		// navigation buttons
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		// Prev is hidden only at item 0 of section 0, and next only at the last item of the last
		// section, so moving across a section boundary stays possible from any other position.
		if (GlobalDataStore.currentItemIndex == 0
				&& GlobalDataStore.sectionIndex == 0)
			prevButton.setVisibility(View.GONE);
		if ((GlobalDataStore.currentSection.items.size() - 1 == GlobalDataStore.currentItemIndex)
				&& (GlobalDataStore.sectionList.size() - 1 == GlobalDataStore.sectionIndex))
			nextButton.setVisibility(View.GONE);

		switch (question.type) {

		// text
		case 1:
		case 9:
			answerEdit.setVisibility(View.VISIBLE);
			answerEdit.setText(question.answer);
			// Input is switched off after the text is set, so a read-only screen still shows the
			// stored answer.
			if (GlobalDataStore.activityReady)
				answerEdit.setInputType(InputType.TYPE_NULL);
			if (question.type == 1) {
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				p2.leftMargin = (int) activity.getResources().getDimension(
						R.dimen.cy_item_margin);
				p2.rightMargin = (int) activity.getResources().getDimension(
						R.dimen.cy_item_margin);

				// For single-line text the latitude field serves as the maximum length; zero or
				// less falls back to 20 characters, and 50.7 gives a limit of 50.
				double limit = question.latitude;
				int maxLength = limit > 0 ? (int) limit : 20;

				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(maxLength);
				answerEdit.setFilters(fArray);

				answerEdit.setLayoutParams(p2);
				answerEdit.setSingleLine(true);
			}
			break;

		// numeric
		case 2:
		case 10:
			answerEdit.setVisibility(View.VISIBLE);
			answerEdit.setText(question.answer);
			LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			p2.leftMargin = (int) activity.getResources().getDimension(
					R.dimen.cy_item_margin);
			p2.rightMargin = (int) activity.getResources().getDimension(
					R.dimen.cy_item_margin);

			answerEdit.setSingleLine(true);
			answerEdit.setLayoutParams(p2);
			// Type 10 also accepts a sign and a decimal point, type 2 accepts digits only; the
			// read-only check comes after both so it overrides either.
			if (question.type == 10)
				answerEdit.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			else
				answerEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (GlobalDataStore.activityReady)
				answerEdit.setInputType(InputType.TYPE_NULL);
			break;

		// value list, entries are "label*value" or a plain value
		case 3:
			if (question.value != null) {
				optionList.setVisibility(View.VISIBLE);
				if (options == null)
					options = new ArrayList();
				else
					options.clear();
				if (values == null)
					values = new ArrayList();
				else
					values.clear();
				// An entry with '*' has it turned into ';' and is split again: 'Good*5' gives
				// label 'Good' and value '5'. The -1 limit keeps a trailing empty value, so
				// 'None*' gives value ''.
				String[] vs = question.value.split(";");
				for (String item : vs) {
					if (item.indexOf('*') < 0) {
						options.add(item);
						values.add(item);
					} else {
						item = item.replace("*", ";");
						options.add(item.split(";")[0]);
						values.add(item.split(";", -1)[1]);
					}
				}
				// The appended row lets the user clear the answer; saveAnswer treats the last row
				// of the list as this blank entry.
				options.add("blank");
				values.add("");
				// pos is the row whose stored value equals the answer, or -1 when there is no
				// answer or no value matches, and is handed to the adapter as the selection.
				int pos = -1;
				if (question.answer.length() > 0) {
					try {
						pos = values.indexOf(question.answer);
					} catch (Exception ex) {
						pos = -1;
					}
				}
				adapter = new ListAnswerArrayAdapter(this, options, false, pos,
						0);
				optionList.setAdapter(adapter);
			}
			break;

		// date
		case 5:
			// Reset on each bind so a date picked on a previous question is not saved onto this
			// one.
			dateChanged = false;
			dateText.setVisibility(View.VISIBLE);
			dateText.setText("");
			setDateButton.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.VISIBLE);
			datePicker.setEnabled(true);
			if (GlobalDataStore.activityReady)
				datePicker.setEnabled(false);
			// Date.getYear counts from 1900 and getMonth from 0, matching DatePicker's zero-based
			// month. If parsing throws ParseException, the picker keeps its current date and the
			// label stays empty.
			try {
				Date d = DateUtils.parseDate(question.answer);
				datePicker.updateDate(d.getYear() + 1900, d.getMonth(),
						d.getDate());
				dateText.setText(DateUtils.formatDateShort(d, false));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;

		// rating from the weighting down to 0
		case 7:
			if (question.category > 0) {
				optionList.setVisibility(View.VISIBLE);
				if (options == null)
					options = new ArrayList();
				else
					options.clear();
				// Rows run from the weighting down to 1, then 0, 'n/a' and 'blank'; with category
				// 3 the list is 3, 2, 1, 0, n/a, blank.
				for (int j = 0; j < question.category; j++)
					options.add(Integer.toString(question.category - j));
				options.add("0");
				options.add("n/a");
				options.add("blank");

				// Rating r sits at row category - r, so with category 3 the answer '2' selects row
				// 1. The saved n/a answer '-1' gives category + 1, which is the n/a row, and a
				// non-numeric answer falls to the same row.
				int pos = -1;
				if (question.answer.length() > 0) {
					try {
						pos = question.category - Integer
								.parseInt(question.answer);
					} catch (Exception e) {
						pos = question.category + 1;
					}
				}
				adapter = new ListAnswerArrayAdapter(this, options, false, pos,
						0);
				optionList.setAdapter(adapter);
			}
			break;

		// yes / phrases / n/a / blank
		case 4:
		case 51:

			optionList.setVisibility(View.VISIBLE);
			if (options == null)
				options = new ArrayList();
			else
				options.clear();

			// With multipleYesPhrases the list starts with an empty row followed by the alternate
			// yes phrases; otherwise alternates is emptied so its size is 0 in the position
			// arithmetic below, and the first row is defaultValue. Either way an empty row
			// follows, then the phrases, then 'n/a' and 'blank'.
			ArrayList alternates = question.getAlternateOptions();
			if(GlobalDataStore.multipleYesPhrases) {
				options.add("");
				if(alternates.size() > 0)
					for(String item: (ArrayList<String>) alternates)
						options.add(item);
			} else {
				alternates.clear();
				options.add(question.defaultValue);
			}
			options.add("");
			ArrayList phrases = question.getPhrases();
			if (phrases.size() > 0) {
				for (String item : (ArrayList<String>) phrases) {
					options.add(item);
				}
			}
			options.add("n/a");
			options.add("blank");

			// An empty answer selects nothing, and '-1' maps to the n/a row, second from the end.
			int pos = -1;
			if (question.answer.length() == 0) {
				pos = -1;
			} else if (question.answer.equalsIgnoreCase("1")) {
				// A yes answer selects the alternate whose text equals the saved comment, counting
				// from 1 because row 0 is the leading empty row; without a match it falls back to
				// row 0.
				if(GlobalDataStore.multipleYesPhrases && (alternates.size() > 0) && (question.comment.length() > 0)){
					int i = 0;
					boolean cont = false;
					// alternate phrases
					for(String item: (ArrayList<String>) alternates){
						i++;
						if (item.equalsIgnoreCase(question.comment)) {
							pos = i;
							cont = true;
							break;
						}
					}
					if (!cont)
						pos = 0;
				} else
					pos = 0;
			} else if (question.answer.equalsIgnoreCase("-1"))
				pos = options.size() - 2;
			else {
				// Any other answer, such as '0', starts at the empty row after the yes group and
				// moves to the phrase equal to the comment. With two alternates and phrases p, q
				// and comment 'q', the rows are 0 '', 1-2 alternates, 3 '', 4 p, 5 q, so pos is 5.
				pos = 1 + alternates.size();
				if (phrases.size() > 0) {
					boolean found = false;
					try {
						if (question.comment.length() > 0) {
							int i = pos;
							for (String item : (ArrayList<String>) phrases) {
								i++;
								if (item.equalsIgnoreCase(question.comment)) {
									pos = i;
									found = true;
									break;
								}
							}
							if (!found)
								pos = 1 + alternates.size();
						}
					} catch (Exception e) {
					}
				}
			}

			// The alternate count is passed alongside the list; saveAnswer uses adapter.topCount
			// to tell the yes group apart from the rest.
			ListAnswerArrayAdapter answerAdapter = new ListAnswerArrayAdapter(this,
					options, true, pos, alternates.size());
			adapter = answerAdapter;
			optionList.setAdapter(answerAdapter);
			break;
			
		// timer
		case 12:
			setupTimers();
			break;
		}
	}

	/**
	 * Copies the visible widget into question.answer, and for some types into comment or note. It
	 * returns false only when a numeric entry fails the limit check, after showing an alert, so
	 * callers stay on the question. When nothing is selected or changed, nothing is written and
	 * the dirty flags are left alone, but true is still returned.
	 */
	private boolean saveAnswer() {
		if (GlobalDataStore.activityReady)
			return true;

		boolean result = true, isValid = false;
		switch (question.type) {
		case 1: // text
		case 9:
			question.answer = answerEdit.getText().toString();
			isValid = true;
			break;

		case 2: // numeric
		case 10:
			isValid = false;
			String s = answerEdit.getText().toString();
			if (question.checkLimits && s.length() > 0) {
				double n = 0;
				try {
					n = Double.parseDouble(s);
					// longitude is the lower bound and latitude the upper bound, both inclusive.
					// An empty field, or checkLimits off, is accepted as is.
					if (n < question.longitude || n > question.latitude)
						isValid = false;
					else
						isValid = true;
				} catch (Exception e) {
					isValid = false;
				}
			} else
				isValid = true;
			if (isValid) {
				question.answer = answerEdit.getText().toString();
			} else {
				// The bounds are printed with no decimals, so limits of 0.5 and 9.5 read as
				// rounded whole numbers.
				AlertDialog.Builder a = new AlertDialog.Builder(activity);
				a.setTitle("Invalid input");
				a.setMessage("Input value should be between "
						+ String.format("%1.0f", question.longitude)
						+ " and "
						+ String.format("%1.0f", question.latitude));
				a.setPositiveButton(R.string.cy_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				a.show();
				result = false;
			}
			break;

		case 3: // value list
			// The last row is the appended blank entry; any other row maps through values to the
			// stored value, so picking 'Good' from the earlier example saves '5'.
			int pos = adapter.selectedPosition, i = -1;
			i = optionList.getCount();
			if (pos > -1) {
				if (pos == i - 1) {
					question.answer = ""; // blank
				} else {
					question.answer = (String) values.get(pos);
				}
				isValid = true;
			}
			break;

		case 5: // date
			if (dateChanged) {
				try {
					// Starts from the instant DateUtils.getNowIso gives and overwrites only year,
					// month and day, so the saved answer keeps that time of day with the picked
					// date.
					Date ts = DateUtils.parseDate(DateUtils.getNowIso());
					Calendar c = Calendar.getInstance();
					c.setTime(ts);
					c.set(Calendar.YEAR, datePicker.getYear());
					c.set(Calendar.MONTH, datePicker.getMonth());
					c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					question.answer = DateUtils.formatIso(c.getTime());
					isValid = true;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;

		case 7: // rating
			// The row label is stored as is, so row 1 with category 3 saves '2', and the n/a row
			// saves '-1'. With a category of 0 nothing is saved.
			pos = question.category > 0 ? adapter.selectedPosition : -1;
			i = optionList.getCount();
			if (pos > -1) {
				if (pos == i - 1) {
					question.answer = ""; // blank
				} else {
					question.answer = (String) adapter.items.get(pos);
					if (((String) adapter.items.get(pos)).equalsIgnoreCase("n/a"))
						question.answer = "-1";
				}
				isValid = true;
			}
			break;

		case 4: // yes / phrases
		case 51:
			
			pos = adapter.selectedPosition;
			i = optionList.getCount();
			if (pos > -1) {
				// Row 0 and, in multiple-phrase mode, rows 1 to topCount save '1' with the row
				// text as comment; the last row clears the answer, the one before it saves '-1'
				// and clears the comment, and any other row saves '0', keeping the old comment
				// when its row text is empty, as for the separator row.
				if ((pos == 0) || (GlobalDataStore.multipleYesPhrases && (adapter.topCount > 0) && (pos < (adapter.topCount + 1)))) {
					question.answer = "1";
					question.comment = (String) options.get(pos);
				} else if (pos == i - 1) {
					question.answer = ""; // blank
				} else if (pos == i - 2) {
					question.answer = "-1";
					question.comment = "";
				} else { // 0
					String text = (String) adapter.items.get(pos);
					question.answer = "0";
					if (text.length() > 0)
						question.comment = text;
				}
				isValid = true;
			}
			break;
			
		case 12: // timer
			// Saved as total|row1|row2, e.g. '01:30|01:10|01:50' for two rows; each chronometer is
			// stopped so it no longer ticks once read.
			String times = "";
			for (TimerRow tr : (ArrayList<TimerRow>) timers) {
				Chronometer c = tr.chronometer;
				c.stop();
				if (times.length() == 0)
					times = c.getText().toString();
				else
					times = times + "|" + c.getText().toString();
			}
			totalTimer.stop();
			String note = totalTimer.getText().toString();
			times = note + "|" + times;
			question.note = note;
			question.answer = times;
			isValid = true;
			break;

		default:
			isValid = true;
			break;
		}

		// mark the question and section as changed
		if (isValid) {
			GlobalDataStore.currentSection.dirtyFlag = 1;
			question.flags = CommonUtils.normalizeType(question.flags);
			question.timestamp = DateUtils.getNowIso();
			GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
			CyKitMonitor.anyChanges = true;
		}

		return result;
	}
	
	/**
	 * Builds one timer row per unit of question.depth inside cytimerpanel, plus the shared total
	 * chronometer, and restores times from a saved answer. The total panel is hidden when depth is
	 * 1. Rows stay in timers in display order, which saveAnswer and the restore step rely on to
	 * pair times with rows.
	 */
	private void setupTimers() {

		LayoutInflater inflater = LayoutInflater.from(activity);
		scrollView.setVisibility(View.VISIBLE);
		ViewGroup panel = (ViewGroup) findViewById(R.id.cytimerpanel);
		
		// Cleared so that binding a timer question again does not add a second set of rows.
		panel.removeAllViews();
		timers = new ArrayList();
		
		// total timer
		ViewGroup totalPanel = (ViewGroup) findViewById(R.id.cytotalpanel);
		totalTimer = (Chronometer) totalPanel.findViewById(R.id.cyc_total);
		// This tick ignores the total's own elapsed time and shows the mean of the rows' displayed
		// mm:ss values: rows at 01:10 and 01:50 with depth 2 give 180000 ms / 2 = 90 s, shown as
		// 01:30.
		totalTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){

			@Override
			public void onChronometerTick(Chronometer chronometer) {

				double minutes = 0;
				double seconds = 0;
				double milliseconds = 0;
				
				for (TimerRow tr : (ArrayList<TimerRow>) timers) {
					Chronometer t = tr.chronometer;
					String[] times = t.getText().toString().split(":");
					milliseconds += (60000 * Double.parseDouble(times[0]));
					milliseconds += (1000 * Double.parseDouble(times[1]));
				}
				
				// average over all timer rows
				milliseconds /= (double) question.depth;

				seconds = milliseconds / 1000;
				// The cast applies to seconds before the division, so minutes comes out whole: 90
				// s gives 1 minute and 30 seconds.
				minutes = (int) seconds / 60;
				seconds = seconds % 60;

				chronometer
						.setText(String.format("%02.0f", minutes) + ":"
								+ String.format("%02.0f", seconds));
			}
			
		});
		// Started so its tick runs each second and keeps the average current while the rows
		// change.
		totalTimer.start();
		totalPanel.setVisibility(View.VISIBLE);
		if(question.depth == 1)
			totalPanel.setVisibility(View.GONE);
		
		for (int i = 0; i < question.depth; i++) {

			// timer row
			View view = inflater.inflate(R.layout.cy_timer, null);
			final Button button = (Button) view.findViewById(R.id.cyTimerBtn);
			final Chronometer chronometer = (Chronometer) view
					.findViewById(R.id.cyTimerTxt);
			chronometer.setTextColor(Color.BLACK);
			chronometer
					.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
						@Override
						public void onChronometerTick(Chronometer arg0) {

							double minutes = 0;
							double seconds = 0;

							// Replaces the default display with mm:ss counted from the base; long
							// division makes minutes whole, and minutes do not wrap at 60, so 75
							// minutes shows as 75:00.
							minutes = (SystemClock.elapsedRealtime() - chronometer
									.getBase()) / 1000 / 60;
							seconds = ((SystemClock.elapsedRealtime() - chronometer
									.getBase()) / 1000) % 60;

							arg0.setText(String.format("%02.0f", minutes)
									+ ":" + String.format("%02.0f", seconds));
						}
					});

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The button label drives a three-step cycle: a row labelled reset starts
					// counting from zero and shows start; the next press stops it and shows stop;
					// the one after zeroes the text and shows reset.
					if (button.getText().toString()
							.equalsIgnoreCase(getString(R.string.cy_timer_reset))) {
						button.setText(R.string.cy_timer_start);
						chronometer.setBase(SystemClock.elapsedRealtime());
						chronometer.start();
					} else if (button.getText().toString()
							.equalsIgnoreCase(getString(R.string.cy_timer_start))) {
						button.setText(R.string.cy_timer_stop);
						chronometer.stop();
					} else if (button.getText().toString()
							.equalsIgnoreCase(getString(R.string.cy_timer_stop))) {
						button.setText(R.string.cy_timer_reset);
						chronometer.stop();
						chronometer.setText("00:00");
					}
				}
			});

			panel.addView(view);
			
			TimerRow tr = new TimerRow();
			tr.button = button;
			tr.chronometer = chronometer;
			timers.add(tr);
		}

		// restore saved times: total first, then one per row
		if (question.answer.length() > 0) {
			String[] times;
			try {
				// '|' becomes ';' before splitting because String.split takes a regex in which a
				// bare '|' matches the empty string. Restored rows show the stop label, so their
				// next press zeroes them, and an exception, such as fewer saved times than rows,
				// is caught after the rows reached so far are filled.
				times = question.answer.replace("|", ";").split(";");
				totalTimer.setText(times[0]);
				int i = 1;
				for (TimerRow tr : (ArrayList<TimerRow>) timers) {
					tr.chronometer.setText(times[i]);
					tr.button.setText(R.string.cy_timer_stop);
					i++;
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Request 6 locks the question unless the result is 15, request 7 with RESULT_OK records a new
	 * image for the current question, and request 8 with result 15 clears the image flag. A result
	 * of 999 then closes this screen with 999, unless a read-only return has already exited.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Points the shared current-activity reference back at this screen on return.
		GlobalDataStore.currentActivity2 = activity;
		switch (requestCode) {
		case 6:
			if (GlobalDataStore.activityReady)
				return;
			// Locked is the outcome of any request 6 result; only result code 15 unlocks.
			question.locked = true;
			noteIndicator.setVisibility(View.VISIBLE);
			if (resultCode == 15) {
				question.locked = false;
				noteIndicator.setVisibility(View.GONE);
			}
			break;

		case 7: // image
			if (resultCode == RESULT_OK) {
				if (GlobalDataStore.activityReady)
					return;
				try {
					// Links the photo named after photoGuid to the current record, location and
					// question; the user column takes alternateUserGuid when pinChangeAllowed is
					// set. A DatabaseException from either statement is caught and leaves the
					// indicator unchanged.
					String qry = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, "
							+ "Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, "
							+ "CreatedDateTime, ImageGuid) VALUES(" + "'"
							+ GlobalDataStore.currentRecordGuid + "', " + "'"
							+ GlobalDataStore.currentLocationGuid + "', " + "'"
							+ GlobalDataStore.selectedQuestionGuid + "', " + "'"
							+ ((GlobalDataStore.pinChangeAllowed) ? GlobalDataStore.alternateUserGuid
									: GlobalDataStore.userGuid)
							+ "', " + "'" + GlobalDataStore.photoGuid
							+ ".png', " + "'" + GlobalDataStore.photoGuid
							+ ".png', " + "'"
							+ GlobalDataStore.packageGuid + "', "
							+ "'00000000-0000-0000-0000-000000000000', "
							+ "'00000000-0000-0000-0000-000000000000', 0, " + "'"
							+ GlobalDataStore.photoGuid + "', " + "'3', "
							+ "1, '" + DateUtils.getNowIso() + "', '"
							+ DateUtils.getNowIso() + "', '"
							+ GlobalDataStore.photoGuid + "')";
					GlobalDataStore.database.executeNonQuery(qry);
					// SpareString2 is set to '1' here and to '0' by request 8, in step with
					// question.required; a Rec_Status of '-1' becomes '4' and any other status is
					// kept.
					qry = "UPDATE SurveyResults SET SpareString2 = '1', "
							+ "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END "
							+ "WHERE SurveyQuestionGuid = '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "' "
							+ "AND PackageLocationGuid = '"
							+ GlobalDataStore.currentRecordGuid + "'";
					GlobalDataStore.database.executeNonQuery(qry);
					// bindQuestion shows imageIndicator from required, so the flag keeps the
					// indicator right when the user pages back to this question.
					question.required = true;
					imageIndicator.setVisibility(View.VISIBLE);
				} catch (CypDatabase.DatabaseException e) {
				}
			}
			break;

		case 8: // delete image
			if (resultCode == 15) {
				if (GlobalDataStore.activityReady)
					return;
				try {
					String qry = "UPDATE SurveyResults SET SpareString2 = '0', "
							+ "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END "
							+ "WHERE SurveyQuestionGuid = '"
							+ GlobalDataStore.selectedQuestionGuid
							+ "' "
							+ "AND PackageLocationGuid = '"
							+ GlobalDataStore.currentRecordGuid + "'";
					GlobalDataStore.database.executeNonQuery(qry);
					question.required = false;
					imageIndicator.setVisibility(View.GONE);
				} catch (CypDatabase.DatabaseException e) {
				}
			}
			break;
		}

		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}

	/**
	 * Looks up every view and wires its listener before the first bindQuestion, since bindQuestion
	 * uses all of them; layoutHeight is computed first for the same reason.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.cy_detailed_question);
		setTitle(GlobalDataStore.locationAddress + " - "
				+ GlobalDataStore.currentSection.title);
		activity = this;
		answerEdit = (EditText) findViewById(R.id.cyqEditTxt);
		optionList = (ListView) findViewById(R.id.cyqListOption);
		dateText = (TextView) findViewById(R.id.cyqDateText);
		datePicker = (DatePicker) findViewById(R.id.cyqDatePick);
		setDateButton = (Button) findViewById(R.id.cySetDate);
		// Only this button marks the date as changed; it updates the label, while the answer
		// itself is written later by saveAnswer.
		setDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Date ts = DateUtils.parseDate(DateUtils.getNowIso());
					Calendar c = Calendar.getInstance();
					c.setTime(ts);
					c.set(Calendar.YEAR, datePicker.getYear());
					c.set(Calendar.MONTH, datePicker.getMonth());
					c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					dateText.setText(DateUtils.formatDateShort(c.getTime(),
							false));
					dateChanged = true;
				} catch (Exception e) {
				}
			}
		});
		scrollView = (ScrollView) findViewById(R.id.cyqScrollView);

		promptView = (TextView) findViewById(R.id.cyqPromptTxt);
		weightingView = (TextView) findViewById(R.id.cyq_txt_weighting);
		imageIndicator = findViewById(R.id.cyq_img_indicator);
		commentIndicator = findViewById(R.id.cyq_comment_indicator);
		noteIndicator = findViewById(R.id.cyq_lock_indicator);

		prevButton = (ImageButton) findViewById(R.id.cyq_btn_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Within a section this steps back one item; at a section start it moves to the
				// last item of the previous section and retitles the screen. Nothing moves when
				// saveAnswer returns false.
				if (GlobalDataStore.currentItemIndex > 0) {
					if (saveAnswer()) {
						GlobalDataStore.currentItemIndex--;
						bindQuestion();
					}
				} else {
					if (GlobalDataStore.sectionIndex != 0) {
						if (saveAnswer()) {
							GlobalDataStore.sectionIndex--;
							GlobalDataStore.currentSection = (QuestionSection) GlobalDataStore.sectionList
									.get(GlobalDataStore.sectionIndex);
							GlobalDataStore.currentItemIndex = GlobalDataStore.currentSection.items
									.size() - 1;
							activity.setTitle(GlobalDataStore.locationAddress
									+ " - "
									+ GlobalDataStore.currentSection.title);
							bindQuestion();
						}
					}
				}
			}
		});

		infoButton = (Button) findViewById(R.id.cyq_info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflator = LayoutInflater
						.from(activity);
				View v2 = layoutInflator.inflate(R.layout.cy_remarks, null);
				TextView txtRemarks = (TextView) v2
						.findViewById(R.id.cyDlg_txt_remark);
				txtRemarks.setText(question.remarks);
				dialog = new Dialog(activity);
				dialog.setTitle(R.string.cy_title_remarks);
				dialog.setContentView(v2);
				dialog.show();
			}
		});

		commentLayout = (LinearLayout) findViewById(R.id.cy_layout_comment);
		answerLayout = (LinearLayout) findViewById(R.id.cy_layout_answer);
		commentText = (TextView) findViewById(R.id.cydlg_txt_comment);

		nextButton = (ImageButton) findViewById(R.id.cyq_btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Within a section this steps forward one item; at a section end it moves to item
				// 0 of the next section and retitles the screen, again only when saveAnswer
				// returns true.
				if ((GlobalDataStore.currentSection.items.size() - 1) > GlobalDataStore.currentItemIndex) {
					if (saveAnswer()) {
						GlobalDataStore.currentItemIndex++;
						bindQuestion();
					}
				} else {
					if ((GlobalDataStore.sectionList.size() - 1) > GlobalDataStore.sectionIndex) {
						if (saveAnswer()) {
							GlobalDataStore.currentItemIndex = 0;
							GlobalDataStore.sectionIndex++;
							GlobalDataStore.currentSection = (QuestionSection) GlobalDataStore.sectionList
									.get(GlobalDataStore.sectionIndex);
							activity.setTitle(GlobalDataStore.locationAddress
									+ " - "
									+ GlobalDataStore.currentSection.title);
							bindQuestion();
						}
					}
				}
			}
		});

		// The display width in pixels; 800 gives a layoutHeight of 600.
		double width = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();
		layoutHeight = (int) (width * 0.75);

		bindQuestion();
		GlobalDataStore.currentActivity2 = activity;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cy_detailed_question, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back normally saves and returns 16 to the caller; a rejected numeric answer consumes the key
	 * and stays here. When pendingCount is 999 the screen returns 999 without saving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			} else if (!saveAnswer()) {
				return true;
			} else
				setResult(16);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves first so the comment dialog sees the latest answer, though the result is ignored here.
	 * The dialog opens only when the question has an answer; otherwise a toast asks for one,
	 * unless the screen is read-only.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		saveAnswer();
		if (item.getItemId() == R.id.menu_comment) {
			if (question.answer.length() > 0) {
				LayoutInflater layoutInflator = LayoutInflater.from(activity);
				View v2 = layoutInflator.inflate(R.layout.cy_comment, null);
				final EditText txtComment = (EditText) v2
						.findViewById(R.id.cydlg_txt_comment2);
				TextView txtLabel = (TextView) v2
						.findViewById(R.id.cydlg_txt_label);
				Button btnSave = (Button) v2.findViewById(R.id.cyBtnSaveCmnt);
				Button btnCancel = (Button) v2
						.findViewById(R.id.cyBtnCancelCmnt);

				// Read-only mode leaves the comment box without input and hides Save, so only
				// Cancel closes the dialog.
				if (GlobalDataStore.activityReady) {
					txtComment.setRawInputType(InputType.TYPE_NULL);
					btnSave.setVisibility(View.GONE);
				}
				if (question.comment.length() > 0)
					txtComment.setText(question.comment);
				txtLabel.setText(question.questionPrompt);
				dialog = new Dialog(activity, R.style.cy_darkDialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				TextView txtTitle = (TextView) v2.findViewById(R.id.dlg_title);
				txtTitle.setText(R.string.cy_title_comment);
				dialog.setContentView(v2);
				txtComment
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean hasFocus) {
								// Forces the soft keyboard open when the comment box gains focus,
								// except in read-only mode.
								if (hasFocus && !GlobalDataStore.activityReady)
									dialog.getWindow()
											.setSoftInputMode(
													WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						});

				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The trimmed text replaces the comment even when empty, which clears it
						// and hides the indicator, followed by the same dirty marking saveAnswer
						// does.
						String s = txtComment.getText().toString().trim();
						question.comment = s;
						GlobalDataStore.currentSection.dirtyFlag = 1;
						question.flags = CommonUtils
								.normalizeType(question.flags);
						question.timestamp = DateUtils.getNowIso();
						GlobalDataStore.openQuestionnaire.dirtyFlag = 1;
						CyKitMonitor.anyChanges = true;
						commentIndicator.setVisibility(View.GONE);
						if (question.comment.length() > 0)
							commentIndicator.setVisibility(View.VISIBLE);
						dialog.cancel();
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			} else {
				if (!GlobalDataStore.activityReady) {
					Toast toast = Toast.makeText(activity,
							R.string.cy_activity_enter_answer, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Pairs a row's button with its chronometer so the restore step can set the label and
	 * saveAnswer can read the time.
	 */
	private class TimerRow { 
		public Button button;
		public Chronometer chronometer;
   }
}
