/*
 * Expandable list adapter that shows question sections as groups and each question as a child row
 * holding one cell per entry in CyKitListFlavours.flavourRows. Each cell looks up the question's
 * answer whose key matches the cell's flavour guid and draws it according to the question's type.
 * A long press opens CyActionList. A tap opens an editor picked by type: a number picker, text
 * dialog, option list, date picker or rating list, or a ChildClickListener for types 4 and 51.
 * Editors write into the answer, mark the section dirty, normalise flags, stamp the time, raise
 * CyKitListFlavours.savePending and redraw. The currentGroup, currentQuestion, currentAnswer and
 * currentHolder fields carry the tapped cell to later callbacks, so each tap sets them before any
 * dialog opens.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionMenuPopup;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.PopupMenuItem;
import app.util2.Row;

import com.zalvevel.common.CyActionDetails;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitListFlavours;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Groups are the QuestionSection objects in groups; children are the QuestionItem entries of a
 * section's items list.
 */
public class QuestionAdapter2 extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
	/**
	 * Context for every dialog and popup, and the activity that receives results for request code
	 * 6 from CyActionList and CyActionDetails.
	 */
	Activity activity;
    /**
     * Holds the number or text dialog opened most recently; its Set and Cancel handlers call
     * cancel on this field rather than on a local.
     */
    private Dialog dialog;
    /**
     * Built once in the constructor and shared by every date cell; dateSetListener chooses where
     * to write from currentAnswer and currentHolder at the moment a date is set.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Raw list of QuestionSection objects; group positions index it directly, and every accessor
     * casts its entries.
     */
    public ArrayList groups;
    public QuestionSection previousGroup = null;
    /**
     * Set by every tap and long press on a cell, and read later by dialog callbacks,
     * dateSetListener and the popup item listeners.
     */
    public QuestionSection currentGroup = null;
    public QuestionItem currentQuestion = null;
    public QuestionItem currentAnswer = null;
    public ChildHolder currentHolder = null;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Field initialisers run before the constructor body, so dateSetListener already exists when
     * the date picker is built. The picker starts on today, with Calendar's month counted from 0
     * as DatePickerDialog expects.
     */
    public QuestionAdapter2(Activity a, ArrayList groups) {

        activity = a;
        this.groups = groups;
        this.inflater = LayoutInflater.from(a);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        this.datePickerDialog = new DatePickerDialog(this.activity, this.dateSetListener, year, month, day);

    }

    /**
     * Casts the section at groupPosition and returns its item at childPosition; an index outside
     * either list throws IndexOutOfBoundsException.
     */
    public Object getChild(int groupPosition, int childPosition) {
        QuestionSection groupItem = (QuestionSection) groups.get(groupPosition);
        return (QuestionItem) groupItem.items.get(childPosition);
    }

    /**
     * Every child gets id 0, which goes with hasStableIds returning false.
     */
    public long getChildId(int arg0, int arg1) {
        return 0;
    }

    /**
     * Views of one flavour cell in a child row; flavourGuid ties the cell to the answer whose key
     * matches it and stays empty until getChildView fills it from the flavour row.
     */
    public static class ChildHolder {
        public RelativeLayout row;
        public TextView valueText;
        public LinearLayout buttonBar;
        public LinearLayout leftButton;
        public LinearLayout rightButton;
        public ImageView valueImage;
        public View flagIcon;
        public View noteIcon;
        public View attachIcon;
        public String flavourGuid = "";
    }

    /**
     * Builds a row on first use or rebinds a recycled one. For each cell it then finds the answer,
     * resets the views, draws them by question type, and attaches fresh long-press and tap
     * listeners.
     */
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View view;
        ArrayList<ChildHolder> holders;

        // A new row gets one question_child2 cell for each entry in CyKitListFlavours.flavourRows,
        // in that order; with no flavour rows the holder list stays empty and the row has no
        // cells. The list is kept as the row's tag.
        if (convertView == null) {

            holders = new ArrayList<ChildHolder>();

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
            layout.setLongClickable(true);

            view = layout;

            if(CyKitListFlavours.flavourRows != null) {
                for (Object o : CyKitListFlavours.flavourRows) {
                    Row r = (Row) o;

                    View row = inflater.inflate(app.util.R.layout.question_child2, null, false);
                    layout.addView(row);

                    ChildHolder holder = new ChildHolder();
                    holder.flavourGuid = r.getValue("FlavourGuid");
                    holder.row = (RelativeLayout) row.findViewById(app.util.R.id.question_row_relative);
                    holder.valueText = (TextView) row.findViewById(app.util.R.id.question_row_text);
                    holder.valueImage = (ImageView) row.findViewById(app.util.R.id.question_row_image);
                    holder.flagIcon = row.findViewById(app.util.R.id.question_row_flag_icon);
                    holder.noteIcon = row.findViewById(app.util.R.id.question_row_note_icon);
                    holder.attachIcon = row.findViewById(app.util.R.id.question_row_attachment_icon);
                    holder.buttonBar = (LinearLayout) row.findViewById(app.util.R.id.question_row_button_bar);
                    holder.leftButton = (LinearLayout) row.findViewById(app.util.R.id.question_row_button_left);
                    holder.rightButton = (LinearLayout) row.findViewById(app.util.R.id.question_row_button_right);
                    holders.add(holder);
                }
            }
            view.setTag(holders);
        } else {
            // A recycled row keeps the cells it was built with, so its cell count matches
            // flavourRows as it stood when the row was created.
            view = convertView;
            holders = (ArrayList<ChildHolder>) view.getTag();
        }

        // Reset on each bind because a recycled row may last have shown a type 50 question, which
        // is greyed just below.
        view.setBackgroundResource(app.util.R.color.white);

        final QuestionSection group = (QuestionSection) groups.get(groupPosition);
        final QuestionItem child = (QuestionItem) group.items.get(childPosition);

        if(child.type==50) view.setBackgroundResource(app.util.R.color.lightgrey);

        for(final ChildHolder holder : holders) {

            // answer of this question for the holder's flavour
            QuestionItem match = null;
            // Finds this flavour's answer among the question's choices by comparing key with
            // flavourGuid, ignoring case; the first match wins.
            for (Object o : child.choices) {
                QuestionItem item = (QuestionItem) o;
                if (item.key.equalsIgnoreCase(holder.flavourGuid)) {
                    match = item;
                    break;
                }
            }
            final QuestionItem answer = match;

            // Every cell property is reset before drawing because holders are reused across
            // questions; without this, icons, images or grey backgrounds from the previous
            // question would stay visible.
            holder.valueText.setVisibility(View.VISIBLE);
            holder.valueImage.setVisibility(View.GONE);
            holder.valueImage.setImageResource(0);
            holder.flagIcon.setVisibility(View.GONE);
            holder.noteIcon.setVisibility(View.GONE);
            holder.attachIcon.setVisibility(View.GONE);
            holder.row.setBackgroundResource(app.util.R.color.white);
            holder.valueText.setBackgroundResource(app.util.R.color.white);
            holder.valueImage.setBackgroundResource(app.util.R.color.white);
            holder.buttonBar.setBackgroundResource(app.util.R.color.white);

            // Indicators: locked answers show the attachment icon, required ones the flag icon,
            // and a non-empty comment the note icon.
            if(answer.locked) {
                holder.attachIcon.setVisibility(View.VISIBLE);
            }

            // The background shows edit state. Unchecked answers are grey. Checked answers with
            // priority 2 stay white while activityReady is off; these are the only cells the tap
            // handlers edit. All others are transparent.
            if(!answer.checked) {
                holder.valueText.setBackgroundResource(app.util.R.color.lightgrey);
                holder.valueImage.setBackgroundResource(app.util.R.color.lightgrey);
                holder.buttonBar.setBackgroundResource(app.util.R.color.lightgrey);
            } else {
                if(answer.priority != 2 || GlobalDataStore.activityReady) {
                    holder.valueText.setBackgroundResource(app.util.R.color.transparent100);
                    holder.valueImage.setBackgroundResource(app.util.R.color.transparent100);
                    holder.buttonBar.setBackgroundResource(app.util.R.color.transparent100);
                }
            }

            if(answer.required) {
                holder.flagIcon.setVisibility(View.VISIBLE);
            }

            if(answer.comment.length()>0) {
                holder.noteIcon.setVisibility(View.VISIBLE);
            }

            holder.valueText.setText("");

            switch (child.type) {

                case 1:
                case 2:
                case 8:
                case 9:
                case 10:

                    // Types 1, 2, 8, 9 and 10 show their stored text; an empty answer leaves the
                    // cell blank.
                    if (answer.answer.length() > 0) {

                        holder.valueText.setText(answer.answer);

                        if(child.type == 8) {
                            try {
                                holder.valueText.setText(String.format("£%1.2f", Double.parseDouble(answer.answer)));
                            } catch (Exception e) { }
                        }

                        // This assignment decides the final text: the raw answer plus a space,
                        // with a "£" prefix for type 8, so "12.5" on type 8 shows "£12.5 ".
                        if(child.type == 8) {
                            holder.valueText.setText("£" + answer.answer + " ");
                        } else {
                            holder.valueText.setText(answer.answer + " ");
                        }
                    }

                    break;

                case 3:

                    // value is a ";"-separated option list in which each entry is "label*value" or
                    // a bare text that serves as both. The cell shows the label whose value equals
                    // the answer, ignoring case, and stays blank if none matches.
                    String t = child.value;
                    if (t != null) {
                        if (answer.answer.length() > 0) {
                            for (String s : t.split(";")) {
                                // A bare entry is doubled so that both forms split into two parts:
                                // "Red" becomes "Red*Red" and then "Red;Red", and "Large*L"
                                // becomes "Large;L", giving label "Large" for answer "l".
                                if (s.indexOf('*') < 0)
                                    s += "*" + s;
                                s = s.replace("*", ";");
                                String v = TextUtils.split(s, ";")[1];
                                if (v.equalsIgnoreCase(answer.answer)) {
                                    holder.valueText.setText(TextUtils.split(s, ";")[0]);
                                    break;
                                }
                            }
                        }
                    }

                    break;

                case 4:
                case 51:

                    // Types 4 and 51 show an icon instead of text: "1" a tick, "0" a cross and
                    // "-1" the n/a icon, each in the dark or _w variant. Any other value,
                    // including empty, shows no image because the image was cleared above.
                    holder.buttonBar.setVisibility(View.VISIBLE);
                    holder.valueImage.setVisibility(View.VISIBLE);
                    holder.valueText.setVisibility(View.GONE);

                    if (answer.answer.length() > 0) {

                        if (answer.answer.equalsIgnoreCase("1")) {
                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_tick_w);
                            }
                        }
                        if (answer.answer.equalsIgnoreCase("0")) {
                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_cross_w);
                            }
                        }
                        if (answer.answer.equalsIgnoreCase("-1")) {
                            if (GlobalDataStore.darkIcons) {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na);
                            } else {
                                holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_na_w);
                            }
                        }
                    }

                    break;

                case 5:

                    // The stored date is parsed with DateUtils.parseDate and shown in short form;
                    // a parse failure prints the stack trace and leaves the cell blank.
                    if (answer.answer.length() > 0) {
                        try {
                            Date d = DateUtils.parseDate(answer.answer);
                            holder.valueText.setText(DateUtils.formatDateShort(d, false));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                case 50:

                    // Type 50 shows only a grey text area; the outer row was greyed above.
                    holder.valueImage.setVisibility(View.GONE);
                    holder.valueText.setBackgroundResource(app.util.R.color.lightgrey);

                    break;

                case 6:
                case 11:

                    // Types 6 and 11 show a pen icon whenever the answer is non-empty; the
                    // answer's content itself is not drawn.
                    holder.buttonBar.setVisibility(View.VISIBLE);
                    holder.valueImage.setVisibility(View.VISIBLE);
                    holder.valueText.setVisibility(View.GONE);

                    if (answer.answer.length() > 0) {
                        if (GlobalDataStore.darkIcons) {
                            holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_pen);
                        } else {
                            holder.valueImage.setImageResource(app.util.R.drawable.ic_aciis_pen_w);
                        }
                    }

                    break;

                case 12:

                    // note is rebuilt from the answer on every bind. Only answers longer than 6
                    // characters are split, on either "|" or ";", and the first part is shown:
                    // "Alpha|x;y" shows "Alpha", while "abc" shows nothing.
                    answer.note = "";
                    if(answer.answer.length()>6) {
                        try {
                            String[] elements = answer.answer.replace("|",";").split(";");
                            answer.note = elements[0];
                        } catch(Exception ex) {
                        }

                    }

                    holder.valueText.setText(answer.note);

                    break;

                case 7:

                    // Rating answers show as stored, except "-1", which shows "n/a", the value the
                    // rating dialog stores for its n/a item.
                    holder.valueText.setText(answer.answer);
                    if (answer.answer.equalsIgnoreCase("-1")) {
                        holder.valueText.setText("n/a");
                    }

                    break;
            }

            // A long press works whatever the answer's checked, priority or activityReady state.
            // It makes this cell current, records the selection in GlobalDataStore and starts
            // CyActionList for request code 6. Returning true consumes the press, so the tap
            // listener does not also fire.
            holder.row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Log.v("ZalvevelSQM","long clicked " );

                    currentGroup = group;
                    currentQuestion = child;
                    currentAnswer = answer;
                    currentHolder = holder;

                    GlobalDataStore.actionStarted = true;
                    GlobalDataStore.selectedQuestion = child;
                    GlobalDataStore.selectedAnswer = answer;
                    GlobalDataStore.selectedQuestionGroup = group;

                    Bundle bundle = new Bundle();
                    bundle.putString("QuestionGuid", currentQuestion.questionGuid);
                    bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                    bundle.putString("Question", currentQuestion.questionPrompt);
                    bundle.putBoolean("ThisIsForRepairs",false);

                    Intent nextIntent = new Intent(activity, CyActionList.class);
                    nextIntent.putExtras(bundle);
                    activity.startActivityForResult(nextIntent, 6);

                    return true;
                }
            });

            // One tap listener per cell, closing over this cell's section, question, answer and
            // holder; it is attached only when the question is not type 4 or 51.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The current fields change before the guard, so even an ignored tap makes
                    // this cell the one that later callbacks write to.
                    currentGroup = group;
                    currentQuestion = child;
                    currentAnswer = answer;
                    currentHolder = holder;

                    // While activityReady is set, only taps on type 6 and 11 questions get past
                    // this point.
                    if (!(currentQuestion.type == 6 || currentQuestion.type == 11) && GlobalDataStore.activityReady) {
                        return;
                    }

                    // Editing needs a checked answer with priority 2, the same cells that
                    // getChildView leaves white.
                    if (currentAnswer.checked && answer.priority == 2) {
                        switch (currentQuestion.type) {
                            case 1:
                            case 2:
                            case 8:
                            case 9:
                            case 10:

                                // Types 2, 8 and 10 are edited with a number picker; types 1 and 9
                                // with a text dialog.
                                if ((currentQuestion.type == 2) || (currentQuestion.type == 8)
                                        || (currentQuestion.type == 10)) {

                                    // latitude and longitude double as the upper and lower limits
                                    // checked below. mask is the digit count of the larger of
                                    // their whole parts, with signs dropped: latitude 150.0 and
                                    // longitude -20.0 give 3 and 2 digits, so mask is 3 and the
                                    // picker length is "3,2".
                                    int intLat = (int) currentQuestion.latitude;
                                    if (intLat < 0) {
                                        intLat *= -1;
                                    }
                                    int mask = String.valueOf(intLat).length();

                                    int intLon = (int) currentQuestion.longitude;
                                    if (intLon < 0) {
                                        intLon *= -1;
                                    }

                                    if (String.valueOf(intLon).length() > mask) {
                                        mask = String.valueOf(intLon).length();
                                    }

                                    LayoutInflater inflater = LayoutInflater.from(activity);
                                    View childview = inflater.inflate(app.util.R.layout.dialog_child_edit_number, null);
                                    final CyNumberPicker picker = (CyNumberPicker) childview.findViewById(app.util.R.id.cyNumberPicker);
                                    Button setButton = (Button) childview.findViewById(app.util.R.id.button_set);
                                    Button cancelButton = (Button) childview.findViewById(app.util.R.id.button_cancel);

                                    picker.setLength(String.valueOf(mask) + ",2");
                                    picker.setType(true);

                                    // Type 2 takes its settings from value. Value "0" calls
                                    // setType(false). Any non-empty value replaces the part after
                                    // the comma, with the digit count taken from a positive
                                    // latitude or else 4, so latitude 99 and value "1" give "2,1".
                                    // Negative entry is allowed only when longitude is below zero;
                                    // types 8 and 10 always allow it.
                                    if( currentQuestion.type == 2) {
                                        if (currentQuestion.value != null) {
                                            if (currentQuestion.value.length() > 0) {
                                                try {
                                                    if (Integer.parseInt(currentQuestion.value) == 0) {
                                                        picker.setType(false);
                                                    }
                                                } catch (Exception ex) { }
                                                if (currentQuestion.latitude > 0) {
                                                    mask = String.valueOf((int) currentQuestion.latitude).length();
                                                    picker.setLength(String.valueOf(mask) + "," + currentQuestion.value);
                                                } else {
                                                    picker.setLength("4," + currentQuestion.value);
                                                }
                                            }
                                        }
                                        if (currentQuestion.longitude < 0) {
                                            picker.setNegativeAllowed(true);
                                        }
                                    } else {
                                        picker.setNegativeAllowed(true);
                                    }

                                    // The picker starts at the stored answer with any "£" removed.
                                    // A whole number loses its decimals and anything else gets two
                                    // places, so "7.0" gives "7" and "£12.5" gives "12.50". An
                                    // empty or unparseable answer starts at "0".
                                    String t = "0";
                                    if (currentAnswer.answer.length() > 0) {
                                        try {
                                            Double d = Double.parseDouble(currentAnswer.answer.replace("£",""));
                                            if (Math.rint(d) != d) {
                                                t = String.format("%1.2f", d);
                                            } else {
                                                t = String.valueOf(((int) (double) d));
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    picker.setValue(t);

                                    // A new Dialog is built on every tap and stored in the dialog
                                    // field, which the Set and Cancel handlers close.
                                    dialog = new Dialog(activity);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    TextView titleTextView = (TextView) childview.findViewById(app.util.R.id.cyNumberPicker_title);
                                    titleTextView.setText(currentQuestion.questionText);

                                    dialog.setContentView(childview);

                                    setButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            // An empty picker gives an empty result; otherwise the
                                            // result is the decimal value as text. When value is
                                            // "0", the text ".0" is removed, so "5.0" becomes "5".
                                            String result = "";
                                            if (!picker.isEmpty()) {
                                                result = String.valueOf(picker.getDecimal());
                                                if (currentQuestion.value != null) {
                                                    if (currentQuestion.value.length() > 0) {
                                                        try {
                                                            if (Integer.parseInt(currentQuestion.value) == 0) {
                                                                result = result.replace(".0", "");
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            }

                                            boolean showAction = false;
                                            boolean isInRangeLimits = false;

                                            // Limits are checked only when currentQuestion.checkLimits
                                            // is true. Otherwise, and for an empty result, neither
                                            // flag is set and the out-of-range alert is shown.
                                            // Example with limits 0..100: 50 is in range, 110 is
                                            // within the 20 tolerance, and 130 is outside both.
                                            if (currentQuestion.checkLimits && result.length() > 0) {
                                                try {
                                                    Double d = Double.parseDouble(result);
                                                    if (d >= currentQuestion.longitude && d <= currentQuestion.latitude) {
                                                        isInRangeLimits = true;
                                                    } else {
                                                        if (d >= (currentQuestion.longitude - 20.0) && d <= (currentQuestion.latitude + 20.0)) {
                                                            showAction = true;
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }

                                            // An in-range value is stored as two-decimal text for
                                            // type 8 ("12.5" becomes "12.50"; unparseable input
                                            // becomes empty) and as the picker text otherwise. The
                                            // section is then marked for saving and the dialog
                                            // closed.
                                            if (isInRangeLimits) {

                                                if (currentQuestion.type == 8) {
                                                    try {
                                                        currentAnswer.answer = String.format("%1.2f", Double.parseDouble(result));
                                                    } catch (Exception ex) {
                                                        currentAnswer.answer = "";
                                                    }
                                                } else {
                                                    currentAnswer.answer = result;
                                                }

                                                currentGroup.dirtyFlag = 1;
                                                currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                                                currentAnswer.timestamp = DateUtils.getNowIso();
                                                CyKitListFlavours.savePending = true;

                                                holder.valueText.setText(result);
                                                notifyDataSetChanged();
                                                dialog.cancel();

                                            } else {
                                                // Type 10 values within the 20 tolerance are stored
                                                // the same way and then open CyActionDetails for
                                                // request code 6 with the same extras
                                                // ChildClickListener sends. Other types, and values
                                                // past the tolerance, get only the alert, and the
                                                // picker stays open for another try.
                                                if (currentQuestion.type == 10 && showAction) {
                                                    currentAnswer.answer = result;

                                                    currentGroup.dirtyFlag = 1;
                                                    currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                                                    currentAnswer.timestamp = DateUtils.getNowIso();
                                                    CyKitListFlavours.savePending = true;

                                                    holder.valueText.setText(result);
                                                    notifyDataSetChanged();
                                                    GlobalDataStore.actionStarted = true;

                                                    GlobalDataStore.selectedQuestion = currentQuestion;
                                                    GlobalDataStore.selectedAnswer = currentAnswer;
                                                    GlobalDataStore.selectedQuestionGroup = currentGroup;

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ActionGuid", "");
                                                    bundle.putString("PackageLocationGuid", (GlobalDataStore.usePackageLocation ? GlobalDataStore.packageLocationGuid : GlobalDataStore.currentRecordGuid));
                                                    bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                                                    bundle.putString("QuestionGuid", currentQuestion.questionGuid);
                                                    bundle.putString("Question", currentQuestion.questionPrompt);
                                                    bundle.putBoolean("ThisIsForRepairs", false);
                                                    bundle.putInt("Module", 21);
                                                    Intent nextIntent = new Intent(activity, CyActionDetails.class);
                                                    nextIntent.putExtras(bundle);
                                                    activity.startActivityForResult(nextIntent, 6);

                                                    dialog.cancel();

                                                } else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                    builder.setTitle(app.util.R.string.cy_need_further_action);
                                                    // The message ends with the limits rounded to whole
                                                    // numbers, lower first, so limits -5.4 and 100 read
                                                    // "-5 and 100".
                                                    builder.setMessage(activity.getString(app.util.R.string.number_entered_is_not_within) + " " + String.format("%1.0f", currentQuestion.longitude) + " and " + String.format("%1.0f", currentQuestion.latitude));
                                                    builder.setPositiveButton(app.util.R.string.cy_OK,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                }
                                                            });
                                                    builder.show();
                                                }
                                            }
                                        }
                                    });


                                    // Cancel closes the picker and keeps the stored answer.
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                    dialog.show();

                                } else {

                                    LayoutInflater inflater = LayoutInflater.from(activity);
                                    View childview = inflater.inflate(app.util.R.layout.dialog_child_edit_text, null);
                                    final EditText text = (EditText) childview.findViewById(app.util.R.id.editTextBox);
                                    Button setButton = (Button) childview.findViewById(app.util.R.id.button_set);
                                    Button cancelButton = (Button) childview.findViewById(app.util.R.id.button_cancel);

                                    // Type 1 gets a single-line, sentence-capitalised field
                                    // limited to latitude characters, truncated to a whole number
                                    // (50.7 allows 50), or to 20 when latitude is negative. A
                                    // limit of 0 returns before any dialog is built. Type 9 gets
                                    // six lines with no length limit.
                                    if (currentQuestion.type == 1) {
                                        int len = 20;
                                        if (currentQuestion.latitude >= 0) {
                                            len = (int) currentQuestion.latitude;
                                        }
                                        if (len == 0) {
                                            return;
                                        }
                                        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
                                        text.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                    } else {
                                        text.setLines(6);
                                    }

                                    // An existing answer is prefilled, with the cursor placed
                                    // after its last character.
                                    if (currentAnswer.answer.length() > 0) {
                                        text.setText(currentAnswer.answer);
                                        text.setSelection(currentAnswer.answer.length());
                                    }

                                    dialog = new Dialog(activity);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    TextView titleTextView = (TextView) childview.findViewById(app.util.R.id.cyNumberPicker_title);
                                    titleTextView.setText(currentQuestion.questionText);

                                    dialog.setContentView(childview);
                                    // Asks for the soft keyboard to stay visible as soon as the
                                    // field gains focus.
                                    text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                            }
                                        }
                                    });

                                    setButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The trimmed text is stored even when it is empty,
                                            // which clears the answer.
                                            String result = text.getText().toString().trim();
                                            currentAnswer.answer = result;

                                            currentGroup.dirtyFlag = 1;
                                            currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                                            currentAnswer.timestamp = DateUtils.getNowIso();
                                            CyKitListFlavours.savePending = true;

                                            holder.valueText.setText(result);
                                            notifyDataSetChanged();
                                            dialog.cancel();
                                        }
                                    });


                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                    dialog.show();
                                }

                                break;

                            case 3:
                                // Uses the same option format as the cell drawing: "Large*L;Small"
                                // gives labels Large and Small with values L and Small, plus a
                                // last "blank" item whose value is empty so the answer can be
                                // cleared. A null value shows nothing, and any exception while
                                // splitting leaves the switch without a dialog.
                                String t = currentQuestion.value;

                                if (t != null) {

                                    String[] res = t.split(";");
                                    final String[] options = new String[res.length + 1];
                                    final String[] values = new String[res.length + 1];

                                    try {
                                        int i = 0;
                                        for (String s : res) {
                                            if (s.indexOf('*') < 0) {
                                                options[i] = s;
                                                values[i] = s;
                                            } else {
                                                s = s.replace("*", ";");
                                                options[i] = s.split(";")[0];
                                                // split with limit -1 keeps a trailing empty part,
                                                // so "Other*" yields label "Other" and an empty
                                                // value.
                                                values[i] = s.split(";", -1)[1];
                                            }
                                            i++;
                                        }
                                    } catch (Exception e) {
                                        break;
                                    }

                                    options[res.length] = "blank";
                                    values[res.length] = "";

                                    dialogBuilder = new AlertDialog.Builder(activity);
                                    dialogBuilder.setTitle(currentQuestion.questionText);

                                    dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int index) {

                                            // Picking an item stores its value, marks the section
                                            // for saving and shows the label straight away.
                                            currentAnswer.answer = values[index];
                                            currentGroup.dirtyFlag = 1;
                                            currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                                            currentAnswer.timestamp = DateUtils.getNowIso();
                                            CyKitListFlavours.savePending = true;

                                            holder.valueText.setText(options[index]);
                                            notifyDataSetChanged();
                                        }
                                    });

                                    AlertDialog alert = dialogBuilder.create();
                                    alert.show();

                                }
                                break;

                            // Date
                            case 5:

                                // Date.getYear counts from 1900 and getMonth from 0, which matches
                                // DatePickerDialog. An empty answer leaves the picker on whatever
                                // date it last showed, starting with the day the adapter was
                                // created. The chosen date is written by dateSetListener through
                                // the current fields.
                                if (currentAnswer.answer.length() > 0) {
                                    try {
                                        Date d = DateUtils.parseDate(currentAnswer.answer);
                                        datePickerDialog.updateDate(d.getYear() + 1900, d.getMonth(), d.getDate());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                datePickerDialog.show();

                                break;

                            case 7:

                                // category is the highest rating. The list counts down to 1 and
                                // then offers "0", "n/a" and "blank", so category 3 gives 3, 2, 1,
                                // 0, n/a and blank in category + 3 slots. A category of 0 or less
                                // shows nothing.
                                if (currentQuestion.category > 0) {
                                    final String[] id = new String[currentQuestion.category + 3];
                                    final String[] names = new String[currentQuestion.category + 3];
                                    for (int i = 0; i < currentQuestion.category; i++) {
                                        id[i] = Integer.toString(currentQuestion.category - i);
                                        names[i] = Integer.toString(currentQuestion.category - i);
                                    }
                                    id[currentQuestion.category] = "0";
                                    names[currentQuestion.category] = "0";
                                    id[currentQuestion.category + 1] = "n/a";
                                    names[currentQuestion.category + 1] = "n/a";
                                    id[currentQuestion.category + 2] = "blank";
                                    names[currentQuestion.category + 2] = "blank";

                                    dialogBuilder = new AlertDialog.Builder(activity);
                                    dialogBuilder.setTitle(currentQuestion.questionText);

                                    dialogBuilder.setItems(id, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int index) {
                                            // "blank" stores an empty answer and "n/a" stores
                                            // "-1"; the number items store their own text.
                                            currentAnswer.answer = names[index];
                                            if (currentAnswer.answer.equalsIgnoreCase("blank")) {
                                                currentAnswer.answer = "";
                                            }
                                            if (names[index].equalsIgnoreCase("n/a")) {
                                                currentAnswer.answer = "-1";
                                            }

                                            currentGroup.dirtyFlag = 1;
                                            currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                                            currentAnswer.timestamp = DateUtils.getNowIso();
                                            CyKitListFlavours.savePending = true;

                                            holder.valueText.setText(id[index]);
                                            notifyDataSetChanged();
                                        }
                                    });

                                    AlertDialog alert = dialogBuilder.create();
                                    alert.show();
                                }

                                break;

                            // Type 50 heads the questions in the same section whose extraOne
                            // equals its questionGuid. linkGuid takes the option string of the
                            // first linked type 3 question, and later type 3 questions must repeat
                            // it, ignoring case, for sameList to stay true.
                            case 50:
                                String linkGuid = "";
                                // true while all linked questions are option lists sharing the same options
                                boolean sameList = true;
                                boolean containYesNo = false;

                                for (Object o : currentGroup.items) {
                                    QuestionItem boo = (QuestionItem) o;

                                    if(!boo.extraOne.equalsIgnoreCase(currentQuestion.questionGuid)) {
                                        continue;
                                    }

                                    if(boo.type!=3 && boo.type!=50) sameList = false;
                                    // The first linked type 4 or 51 question ends the scan.
                                    if(boo.type==4 || boo.type==51) {
                                        containYesNo = true;
                                        break;
                                    }

                                    if(boo.type==3) {
                                        if(linkGuid.length()==0) {
                                            linkGuid = boo.value;
                                            continue;
                                        }
                                        if(!linkGuid.equalsIgnoreCase(boo.value)) sameList = false;
                                    }
                                }

                                // With a linked yes/no question, a popup with tick, cross and n/a
                                // items is anchored at the tapped row instead of any list dialog.
                                if(containYesNo) {
                                    final ActionMenuPopup popup = new ActionMenuPopup(v);

                                    PopupMenuItem yesclick = new PopupMenuItem();
                                    yesclick.setLabel(null);
                                    yesclick.setIcon(activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_tick_w));
                                    yesclick.setListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popup.dismiss();
                                        }
                                    });

                                    PopupMenuItem noclick = new PopupMenuItem();
                                    noclick.setLabel(null);
                                    noclick.setIcon(activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_cross_w));
                                    noclick.setListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popup.dismiss();
                                        }
                                    });

                                    PopupMenuItem naclick = new PopupMenuItem();
                                    naclick.setLabel(null);
                                    naclick.setIcon(activity.getResources().getDrawable(app.util.R.drawable.ic_aciis_na_w));
                                    naclick.setListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            popup.dismiss();
                                        }
                                    });

                                    popup.addItem(yesclick);
                                    popup.addItem(noclick);
                                    popup.addItem(naclick);

                                    popup.show();
                                    break;
                                }

                                // Otherwise, when every linked question is type 3 or 50 and the
                                // type 3 ones share one non-empty option string, that string is
                                // parsed as in case 3, with a trailing blank, and listed in a
                                // dialog titled with this question's text.
                                if(sameList && linkGuid != null) {

                                    if (linkGuid.length() > 0) {
                                        final String[] res = linkGuid.split(";");
                                        final String[] options = new String[res.length + 1];
                                        final String[] values = new String[res.length + 1];

                                        try {
                                            int i = 0;
                                            for (String s : res) {
                                                if (s.indexOf('*') < 0) {
                                                    options[i] = s;
                                                    values[i] = s;
                                                } else {
                                                    s = s.replace("*", ";");
                                                    options[i] = s.split(";")[0];
                                                    values[i] = s.split(";", -1)[1];
                                                }
                                                i++;
                                            }
                                        } catch (Exception e) {
                                            break;
                                        }

                                        options[res.length] = "blank";
                                        values[res.length] = "";

                                        dialogBuilder = new AlertDialog.Builder(activity);
                                        dialogBuilder.setTitle(currentQuestion.questionText);

                                        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int index) {
                                            }
                                        });

                                        AlertDialog alert = dialogBuilder.create();
                                        alert.show();
                                    }

                                }
                                break;
                        }

                    }
                }
            };

            // Types 4 and 51 get a ChildClickListener and all others the listener above; both are
            // replaced on every bind, so a recycled row always acts on the question it now shows.
            holder.row.setOnClickListener( (child.type == 4 || child.type == 51)? new ChildClickListener(this, child, group, answer, holder) : onClickListener );

        }
        return view;
    }

    /**
     * Writes the picked date through currentAnswer and currentHolder, so these must point at the
     * cell that opened the picker. The Calendar starts from now, so the stored value keeps the
     * current time of day with the picked year, month and day. It is stored in ISO form, shown in
     * short form, and the section is marked for saving; any exception is printed and the remaining
     * steps are skipped.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int mYear, int mMonth, int mDay) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR,mYear);
                cal.set(Calendar.MONTH,mMonth);
                cal.set(Calendar.DAY_OF_MONTH, mDay);
                Date d = cal.getTime();

                currentAnswer.answer = DateUtils.formatIso(d);
                currentHolder.valueText.setText(DateUtils.formatDateShort(d,false));

                currentGroup.dirtyFlag = 1;
                currentAnswer.flags = CommonUtils.normalizeType(currentAnswer.flags);
                currentAnswer.timestamp = DateUtils.getNowIso();
                CyKitListFlavours.savePending = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Counts the items of the section; groups must hold QuestionSection objects or the cast throws
     * ClassCastException.
     */
    public int getChildrenCount(int groupPosition) {
        QuestionSection uberGroup = (QuestionSection) groups.get(groupPosition);
        return uberGroup.items.size();
    }

    public static class GroupHolder {
        public TextView titleText;
        public ImageView groupIcon;
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Reuses the holder kept in the view's tag and clears the title text and icon on each bind.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(app.util.R.layout.question_group, null, false);
            holder = new GroupHolder();

            holder.titleText = (TextView) convertView.findViewById(app.util.R.id.header_group_text);
            holder.groupIcon = (ImageView) convertView.findViewById(app.util.R.id.header_group_icon);

            convertView.setTag(holder);

        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.titleText.setText("");
        holder.groupIcon.setImageDrawable(null);

        return convertView;
    }

    /**
     * Returning false leaves child taps to the listeners set on each cell's row view.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public boolean hasStableIds() {
        return false;
    }

}
