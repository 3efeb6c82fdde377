/*
 * Holds one questionnaire row as public fields that the row and section listeners read and write
 * directly: its identity, text, type codes, the answer and comment being edited, pending values
 * and display state. The listeners store answers as strings such as "1", "0", "-1" or empty. Two
 * option lists are loaded on demand from the Phrases table by question guid and cached on the
 * item.
 */
package app.list2;

import android.view.View;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

public class QuestionItem {
	public String key = "";
	public int index;
	public boolean enabled;
	public String code;
	public String questionGuid;
	public String questionText;
	public String questionPrompt;
	/**
	 * For type 3 items, a ";"-separated choice list whose entries may be written label*value;
	 * ChoiceClickListener compares it case-insensitively across a section.
	 */
	public String value;
	public String hint;
	public String note;
	public String answer;
	public String comment;
	public String remarks;
	/**
	 * Row kind; the listeners branch on 3 (choice list in value), 4 (yes/no), 11, 50 and 51
	 * (four-item popup).
	 */
	public int type;
	public int sequence;
	public int rank;
	public int level;
	public int category;
	public int flags;
	public int position;
	public int priority;
	public boolean checkLimits;
	public boolean changed;
	public View view;
	public Boolean enabledFlag;
	public ArrayList choices;
	public Boolean checked;
	public String title;
	public String subtitle;
	public String label;
	public int version;
	public String timestamp;
	public int responseType;
	// Not a position. latitude holds MaxVal (the upper limit; for text, the maximum length) and
	// longitude MinVal (the lower limit), but for a flavour on the event form's Items tab they
	// hold its SalePrice and CostPrice.
	public double latitude;
	public double longitude;
	public String defaultValue;
	public boolean required;
	public boolean hasImage;
	public String history;
	public int depth;

	/**
	 * For a type 11 row, a non-empty pendingValue makes a tap ask to reset or clear instead of
	 * clearing at once.
	 */
	public String pendingValue;
	public String pendingComment;
	public String tag;
	public String extraOne;
	public boolean visible;
	public boolean locked;

	public ArrayList phraseOptions;
	public ArrayList alternateOptions;

	/**
	 * Loads the SpareString1 texts of Phrases rows in category 500 for this question's guid, in
	 * ZOrder, but only while the cached list is empty; single quotes in the guid are doubled for
	 * the SQL literal. A question with no such rows queries the database again on every call.
	 */
	public ArrayList getPhrases() {
		if(phraseOptions.size() == 0) {
			String cmd = "SELECT SpareString1 FROM Phrases WHERE SpareGuid1 = '" + String.valueOf(questionGuid).replace("'", "''") + "' AND Category = 500 ORDER BY ZOrder";
			ArrayList rows = GlobalDataStore.database.query(cmd);
			if(!rows.isEmpty()) {
				for(Row row : (ArrayList<Row>)rows) {
					phraseOptions.add(row.getValue("SpareString1"));
				}
			}
		}
		return phraseOptions;
	}

	/**
	 * Same on-demand load as getPhrases, but for category 540. RowClickListener opens the picker
	 * for an empty answer only when this list is non-empty and multipleYesPhrases is set.
	 */
	public ArrayList getAlternateOptions() {
		if(alternateOptions.size() == 0) {
			String cmd = "SELECT SpareString1 FROM Phrases WHERE SpareGuid1 = '" + String.valueOf(questionGuid).replace("'", "''") + "' AND Category = 540 ORDER BY ZOrder";
			ArrayList rows = GlobalDataStore.database.query(cmd);
			if(!rows.isEmpty()) {
				for(Row row : (ArrayList<Row>)rows) {
					alternateOptions.add(row.getValue("SpareString1"));
				}
			}
		}
		return alternateOptions;
	}

	/**
	 * Sets every string that the listeners call length() or equalsIgnoreCase on to empty, priority
	 * to 4, version to 1 and timestamp to the current time; type and flags stay 0.
	 */
	public QuestionItem() {
		label = "";
		subtitle = "";
		title = "";
		enabledFlag = false;
		subtitle = "";
		priority = 4;
		index = 0;
		choices = new ArrayList();
		checked = false;
		code = "";
		questionGuid = "";
		questionText = "";
		questionPrompt = "";
		sequence = 0;
		rank = 0;
		level = 0;
		pendingValue = "";
		pendingComment = "";
		note = "";
		answer = "";
		comment = "";
		value = "";
		category = 0;
		responseType = 0;
		timestamp = DateUtils.getNowIso();
		required = false;
		changed = false;
		version = 1;
		depth = 0;
		remarks = "";
		hint = "";
		tag = "";
		history = "";
		extraOne = "";
		view = null;
		visible = false;
		enabled = false;
		defaultValue = "";
		phraseOptions = new ArrayList();
		alternateOptions = new ArrayList();
		latitude = 0;
		longitude = 0;
		checkLimits = false;
		locked = false;
		position = 0;
	}

	/**
	 * Copies the source's fields but shares its choices, phraseOptions and alternateOptions lists
	 * and its view, so phrases loaded through either item fill both. Label, title, checked,
	 * history, extraOne and the pending value and comment start empty, and hasImage stays false.
	 */
	public QuestionItem(QuestionItem item) {
		label = "";
		title = "";
		checked = false;
		history = "";
		extraOne = "";
		pendingValue = "";
		pendingComment = "";
		key = item.key;
		subtitle = item.subtitle;
		priority = item.priority;
		choices = item.choices;
		index = item.index;
		enabledFlag = item.enabledFlag;
		code = item.code;
		questionGuid = item.questionGuid;
		questionText = item.questionText;
		questionPrompt = item.questionPrompt;
		flags = item.flags;
		sequence = item.sequence;
		rank = item.rank;
		level = item.level;
		note = item.note;
		answer = item.answer;
		comment = item.comment;
		value = item.value;
		category = item.category;
		responseType = item.responseType;
		type = item.type;
		timestamp = item.timestamp;
		required = item.required;
		changed = item.changed;
		version = item.version;
		depth = item.depth;
		remarks = item.remarks;
		hint = item.hint;
		tag = item.tag;
		view = item.view;
		visible = item.visible;
		enabled = item.enabled;
		defaultValue = item.defaultValue;
		phraseOptions = item.phraseOptions;
		alternateOptions = item.alternateOptions;
		latitude =item.latitude;
		longitude =item.longitude;
		checkLimits = item.checkLimits;
		locked = item.locked;
		position = item.position;
	}
}
