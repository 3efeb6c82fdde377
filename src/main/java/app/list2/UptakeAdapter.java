/*
 * Binds an expandable list of sections of daily uptake records. Each record is drawn as a row of
 * seven value cells and a row total, and tapping an editable cell opens a number-picker dialog.
 * getChildView works out each cell's visibility, background and read-only flag from static
 * settings, lock state, the month-boundary open date, holidays and closed days. It also writes
 * derived values back into the records: section totals, holiday zeros and the row total.
 * showEditDialog scans the groups list to enforce the rule between type-1 trading-days records and
 * the other records in the same column, then stores the value and calls notifyDataSetChanged so
 * every row is redrawn. Cell N is tapped with column index N-1 and displays valueDay(6-N), so
 * cell0 shows valueDay6 and cell6 shows valueDay0.
 */
package app.list2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitUptakeDailySummary;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.CalendarEvents;
import app.util2.DateUtils;

/**
 * Backs an expandable list whose groups are SectionData and whose child rows are the
 * UptakeDailyRecords in each section's entries. Each record holds seven day slots,
 * value0..value6, shown in cell0..cell6. Code addresses a slot by a column index from -1 to 5, so
 * slot N is index N-1.
 */
public class UptakeAdapter extends BaseExpandableListAdapter {

    /**
     * View holder cached as the tag of each inflated row, so a recycled row skips findViewById.
     * cellN is tapped with column index N-1 and shows valueDay(6-N).
     */
    public static class ChildHolder {
        public LinearLayout row;
        public TextView description;
        public TextView cell0;
        public TextView cell1;
        public TextView cell2;
        public TextView cell3;
        public TextView cell4;
        public TextView cell5;
        public TextView cell6;
        public TextView total;
    }

    /**
     * Holder cached as the tag of each section header view; it holds only the title.
     */
    public static class GroupHolder {
        public TextView title;
    }

    /**
     * Owning activity. It is the Context for the inflater and dialogs, it answers
     * isMonthBoundary(), and it receives notesChanged after an edit.
     */
    private CyKitUptakeDailySummary activity;
    /**
     * Section list held by reference. getChildView and showEditDialog both read and change the
     * records inside it, and changes show only after notifyDataSetChanged.
     */
    public ArrayList groups;
    private LayoutInflater inflater;
    /**
     * The single edit dialog, null until the first edit. showEditDialog refuses to open another
     * while this one is showing.
     */
    private Dialog editDialog;

    /**
     * The LayoutInflater is taken from the activity once and reused for rows, headers and the edit
     * dialog.
     */
    public UptakeAdapter(CyKitUptakeDailySummary activity, ArrayList groups) {
        this.activity = activity;
        this.groups = groups;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Checks the trading-days rules first, then opens a picker for one slot of one record.
     * selectedDate is the column index, where -1 means valueDay6 (Saturday) and 5 means valueDay0 (Friday). Any other index
     * shows 0 and stores nothing on OK.
     */
    private void showEditDialog(final UptakeDailyRecord record, final int selectedDate) {
        // Holds the slot value that prefills the picker. The default branch below sets it to 0 for
        // any index outside -1..5.
        double newVal;
        // Static deadline flag on the activity. While it is set, tapping any editable cell does
        // nothing and shows no message.
        if (CyKitUptakeDailySummary.isPastDeadline) {
            return;
        }
        // Check for daily uptake restricted rules
        if(record.recordType != 1)
        {
            // List Item is not trading days.  Check the trading days column for 0
            double tradingDays = 0.0;
            // For a non-trading-days record, the column's trading-days value is summed over the
            // type-1 records. The text and timestamp keep the note and creatorGuid of the last
            // type-1 record visited; the OK handler fills creatorGuid with DateUtils.getNowIso().
            String tradingText = "";
            String tradingTimestamp = "";
            // Walks every section, but the inner loop leaves a section at its first record whose
            // recordType is not 1. Only type-1 records at the head of each section are counted,
            // and a type-1 record placed after another type is never reached.
            for (Iterator iter = groups.iterator();iter.hasNext(); ) {
                SectionData section = (SectionData) iter.next();
                ArrayList tradeRecords = section.entries;
                for (Iterator recordIter = tradeRecords.iterator();recordIter.hasNext(); ) {
                    UptakeDailyRecord rec = (UptakeDailyRecord) recordIter.next();
                    if (rec.recordType == 1) {
                        switch (selectedDate) {
                            case -1:
                                tradingDays += rec.valueDay6;
                                tradingText = rec.noteDay6;
                                tradingTimestamp = rec.creatorGuidDay6;
                                break;
                            case 0:
                                tradingDays += rec.valueDay5;
                                tradingText = rec.noteDay5;
                                tradingTimestamp = rec.creatorGuidDay5;
                                break;
                            case 1:
                                tradingDays += rec.valueDay4;
                                tradingText = rec.noteDay4;
                                tradingTimestamp = rec.creatorGuidDay4;
                                break;
                            case 2:
                                tradingDays += rec.valueDay3;
                                tradingText = rec.noteDay3;
                                tradingTimestamp = rec.creatorGuidDay3;
                                break;
                            case 3:
                                tradingDays += rec.valueDay2;
                                tradingText = rec.noteDay2;
                                tradingTimestamp = rec.creatorGuidDay2;
                                break;
                            case 4:
                                tradingDays += rec.valueDay1;
                                tradingText = rec.noteDay1;
                                tradingTimestamp = rec.creatorGuidDay1;
                                break;
                            case 5:
                                tradingDays += rec.valueDay0;
                                tradingText = rec.noteDay0;
                                tradingTimestamp = rec.creatorGuidDay0;
                                break;
                        }
                    } else {
                        break;
                    }
                }
            }
            // Blocks entry only when trading days for the column is zero and was explicitly set,
            // as shown by a non-empty note or timestamp. Example: a trading record with valueDay5
            // 0 and a stamped creatorGuidDay5 blocks index 0. With both empty, the column counts
            // as untouched and the edit goes ahead.
            if (tradingDays == 0 && (tradingText.length() > 0 || tradingTimestamp.length() > 0))
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
                alert.setTitle("Cannot enter data");
                alert.setMessage("Data cannot be entered when Trading Days is 0");
                alert.setPositiveButton(R.string.cy_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }

                });
                alert.show();

                // Returns before any dialog is built, so editDialog is left as it was.
                return;
            }
        } else {

            // Item is trading days.  Make sure other records do not already exsit.
            double otherRecordsTotal = 0.0;
            // For a trading-days record, sums this column over every record whose recordType is
            // not 1 across all sections. Unlike the other branch, this scan does not depend on
            // record order.
            for (Iterator iter = groups.iterator(); iter.hasNext(); ) {
                SectionData section = (SectionData) iter.next();
                ArrayList tradeRecords = section.entries;
                for (Iterator recordIter = tradeRecords.iterator(); recordIter.hasNext(); ) {
                    UptakeDailyRecord rec = (UptakeDailyRecord) recordIter.next();
                    if (rec.recordType != 1) {
                        switch (selectedDate) {
                            case -1:
                                otherRecordsTotal += rec.valueDay6;
                                break;
                            case 0:
                                otherRecordsTotal += rec.valueDay5;
                                break;
                            case 1:
                                otherRecordsTotal += rec.valueDay4;
                                break;
                            case 2:
                                otherRecordsTotal += rec.valueDay3;
                                break;
                            case 3:
                                otherRecordsTotal += rec.valueDay2;
                                break;
                            case 4:
                                otherRecordsTotal += rec.valueDay1;
                                break;
                            case 5:
                                otherRecordsTotal += rec.valueDay0;
                                break;
                        }
                    }
                }
                // Stops scanning further sections once a section has pushed the running total
                // above zero. Values are summed, so entries of 2 and -2 net to 0 and do not block
                // the edit.
                if (otherRecordsTotal > 0) {
                    break;
                }
            }
            // Refuses to edit trading days for a column whose other records already hold a
            // positive total.
            if (otherRecordsTotal > 0) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
                alert.setTitle(R.string.cy_title_warning);
                alert.setMessage(R.string.cy_uptake_trading_days_cleared_warning);
                alert.setPositiveButton(R.string.cy_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }

                });
                alert.show();

                return;
            }

        }

        // Prevents a second dialog, for example from a fast double tap. A dialog that is no longer
        // showing is dropped and a fresh one is built.
        if (this.editDialog != null) {
            // editDialog already exists. Test if it's visible
            if (this.editDialog.isShowing()) {
                // A dialog is already visible; do not open another one.
                return;
            } else {
                // Not visible; drop the old dialog.
                this.editDialog = null;
            }
        }
        this.editDialog = new Dialog(this.activity);
        // Must be called before setContentView. The record description appears in the layout's own
        // title view instead of a window title.
        this.editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.cy_uptake_edit, null);

        final CyNumberPicker npHours = (CyNumberPicker) v.findViewById(R.id.npHours);
        Button btnOK = (Button) v.findViewById(R.id.cy_uptake_btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.cy_uptake_btnCancel);

        this.editDialog.setContentView(v);
        TextView titleView = (TextView) v.findViewById(R.id.cy_uptake_edit_title);
        titleView.setText(record.description);
        npHours.setHeader("");
        // If anything in the try block throws, iVal stays empty and the picker is cleared below.
        String iVal = "";
        try {
            switch(selectedDate) {
                case -1:
                    newVal = record.valueDay6;
                    break;
                case 0:
                    newVal = record.valueDay5;
                    break;
                case 1:
                    newVal = record.valueDay4;
                    break;
                case 2:
                    newVal = record.valueDay3;
                    break;
                case 3:
                    newVal = record.valueDay2;
                    break;
                case 4:
                    newVal = record.valueDay1;
                    break;
                case 5:
                    newVal = record.valueDay0;
                    break;
                default:
                    newVal = 0;
                    break;
            }
            // Whole values are shown without decimals, so 3.0 becomes "3" while 2.5 stays "2.5".
            if (Math.rint(newVal) != newVal) {
                iVal = String.valueOf(newVal);
            } else {
                int valInt;
                valInt = (int) newVal;
                iVal = String.valueOf(valInt);
            }
        } catch (Exception e) {
        }

        npHours.setValue(iVal);
        if (npHours.getValue().equals("")) {
            npHours.clear();
        }

        // Negative entry is allowed only for dataTypeId "11", "16" and "50". The comparison is by
        // exact string, so "011" would not match.
        if (record.dataTypeId.equals("11") || record.dataTypeId.equals("16") || record.dataTypeId.equals("50")) {
            npHours.setNegativeAllowed(true);
        } else {
            npHours.setNegativeAllowed(false);
        }

        npHours.setLength("6,2");

        // The match ignores case, so "integer" and "INTEGER" also take the first branch.
        // setTimeFormat is only ever switched on because a fresh picker is inflated for each
        // dialog.
        if (record.dataEntryMethod.equalsIgnoreCase("Integer")) {
            npHours.setType(false);
        } else {
            npHours.setType(true);
            if(record.dataEntryMethod.equalsIgnoreCase("DateTime")) {
                npHours.setTimeFormat(true);
            }
        }
        // OK reads the picker at click time, checks the range, writes the slot, updates the
        // trading-days records, then redraws and closes.
        btnOK.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // getDecimal is read even when the picker is empty. The fallback below replaces it
                // only when fallbackValue is non-empty.
                double newVal = npHours.getDecimal();
                if(npHours.isEmpty() && record.fallbackValue.length() > 0) {
                    newVal = Double.parseDouble(record.fallbackValue);
                }
                // Both bounds are inclusive: with minValue 0 and maxValue 24, 24 is accepted and
                // 24.5 is refused. The edit dialog stays open so the value can be corrected.
                if (newVal < record.minValue || newVal > record.maxValue) {
                    // Out of range stop processing and display message.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.cy_invalid_value);
                    // The limits are cast to int for the message, so a maxValue of 7.5 is shown as
                    // 7.
                    String msg = record.description + " should be " + (int) record.minValue + " - " + (int) record.maxValue;
                    alert.setMessage(msg);
                    alert.setPositiveButton(R.string.cy_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }

                    });
                    alert.show();
                    return;
                }

                // Writes the slot for the index and stamps its creatorGuid with the current ISO
                // time. That non-empty stamp later marks the slot as explicitly set, both for
                // display and for the trading-days rule. It also sets the activity's static flag
                // for that column: weekLockA for index -1 through weekLockG for index 5.
                switch (selectedDate) {
                    case -1:
                        record.valueDay6 = newVal;
                        record.creatorGuidDay6 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockA = Boolean.TRUE;
                        break;
                    case 0:
                        record.valueDay5 = newVal;
                        record.creatorGuidDay5 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockB = Boolean.TRUE;
                        break;
                    case 1:
                        record.valueDay4 = newVal;
                        record.creatorGuidDay4 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockC = Boolean.TRUE;
                        break;
                    case 2:
                        record.valueDay3 = newVal;
                        record.creatorGuidDay3 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockD = Boolean.TRUE;
                        break;
                    case 3:
                        record.valueDay2 = newVal;
                        record.creatorGuidDay2 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockE = Boolean.TRUE;
                        break;
                    case 4:
                        record.valueDay1 = newVal;
                        record.creatorGuidDay1 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockF = Boolean.TRUE;
                        break;
                    case 5:
                        record.valueDay0 = newVal;
                        record.creatorGuidDay0 = DateUtils.getNowIso();
                        // Notify caller that data has changed.
                        CyKitUptakeDailySummary.weekLockG = Boolean.TRUE;
                        break;
                }

                // Set trading days to 1 for this column when a positive value was entered.
                for (Iterator iter = groups.iterator();iter.hasNext(); ) {
                    // Every type-1 record at the head of a section gets this column stamped, and
                    // its value becomes 1.0 when the entry is positive. If the edited record is
                    // itself type 1, an entry of 3 ends up stored as 1.0. Entering 0 on another
                    // record while trading days is an unstamped 0 stamps it, so later entries in
                    // that column hit the "Trading Days is 0" refusal.
                    SectionData section = (SectionData) iter.next();
                    ArrayList tradeRecords = section.entries;
                    for (Iterator recordIter = tradeRecords.iterator();recordIter.hasNext(); ) {
                        UptakeDailyRecord rec = (UptakeDailyRecord) recordIter.next();
                        if (rec.recordType == 1) {
                            switch (selectedDate) {
                                case -1:
                                    rec.creatorGuidDay6 = DateUtils.getNowIso();
                                    rec.valueDay6 = (newVal>0) ? 1.0 : rec.valueDay6;
                                    break;
                                case 0:
                                    rec.creatorGuidDay5 = DateUtils.getNowIso();
                                    rec.valueDay5 = (newVal>0) ? 1.0 : rec.valueDay5;
                                    break;
                                case 1:
                                    rec.creatorGuidDay4 = DateUtils.getNowIso();
                                    rec.valueDay4 = (newVal>0) ? 1.0 : rec.valueDay4;
                                    break;
                                case 2:
                                    rec.creatorGuidDay3 = DateUtils.getNowIso();
                                    rec.valueDay3 = (newVal>0) ? 1.0 : rec.valueDay3;
                                    break;
                                case 3:
                                    rec.creatorGuidDay2 = DateUtils.getNowIso();
                                    rec.valueDay2 = (newVal>0) ? 1.0 : rec.valueDay2;
                                    break;
                                case 4:
                                    rec.creatorGuidDay1 = DateUtils.getNowIso();
                                    rec.valueDay1 = (newVal>0) ? 1.0 : rec.valueDay1;
                                    break;
                                case 5:
                                    rec.creatorGuidDay0 = DateUtils.getNowIso();
                                    rec.valueDay0 = (newVal>0) ? 1.0 : rec.valueDay0;
                                    break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // notesChanged tells the activity that data changed. notifyDataSetChanged reruns
                // getChildView for visible rows, which recomputes row totals and section total
                // rows from the new values.
                activity.notesChanged = Boolean.TRUE;
                notifyDataSetChanged();
                UptakeAdapter.this.editDialog.cancel();

            }
        });
        // Cancel closes the dialog without touching the record.
        btnCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                UptakeAdapter.this.editDialog.cancel();
            }
        });

        // Shown only after both buttons are wired.
        editDialog.show();
    }

    /**
     * Shows only the cell for GlobalDataStore.selectedDayIndex, an index from -1 to 5 mapping to
     * cell0..cell6. Any other value leaves all seven hidden.
     */
    private void updateColumnVisibility(ChildHolder holder) {
        // Hide all cells, then show only the selected column.
        holder.cell0.setVisibility(View.GONE);
        // Every cell is hidden first, so a recycled row never keeps an earlier column visible.
        holder.cell1.setVisibility(View.GONE);
        holder.cell2.setVisibility(View.GONE);
        holder.cell3.setVisibility(View.GONE);
        holder.cell4.setVisibility(View.GONE);
        holder.cell5.setVisibility(View.GONE);
        holder.cell6.setVisibility(View.GONE);

        // Index -1 shows cell0 and index 5 shows cell6, so the visible cell is cell(index+1).
        switch (GlobalDataStore.selectedDayIndex) {
            case(-1):
                holder.cell0.setVisibility(View.VISIBLE);
                break;
            case(0):
                holder.cell1.setVisibility(View.VISIBLE);
                break;
            case(1):
                holder.cell2.setVisibility(View.VISIBLE);
                break;
            case(2):
                holder.cell3.setVisibility(View.VISIBLE);
                break;
            case(3):
                holder.cell4.setVisibility(View.VISIBLE);
                break;
            case(4):
                holder.cell5.setVisibility(View.VISIBLE);
                break;
            case(5):
                holder.cell6.setVisibility(View.VISIBLE);
                break;
        }

        // Applied after the switch, so with showFirstColumns off a selectedDayIndex of -1 or 0
        // leaves every cell hidden.
        if (!GlobalDataStore.showFirstColumns) {
            holder.cell0.setVisibility(View.GONE);
            holder.cell1.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the record instance itself, so callers change the same object the row draws from.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        SectionData section = (SectionData) groups.get(groupPosition);
        return section.entries.get(childPosition);
    }

    /**
     * Every child id is 0. hasStableIds returns false, so the list does not rely on these ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds a row in stages whose order matters: reset, highlight, section totals, lock and
     * reopen, holidays, text, row total, closed days, listeners. Later stages override earlier
     * ones; for example, a closed day locks a cell that the month-boundary step reopened. The
     * readOnly flags live on the record, and this method sets them FALSE only in the
     * month-boundary step. A lock applied in any earlier draw therefore persists.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        View thisView = convertView;

        // Inflates a row only when there is no recycled view, and caches its holder in the tag.
        if (thisView == null) {
            thisView = inflater.inflate(R.layout.cy_uptake_range_row, null, false);
            holder = new ChildHolder();
            holder.row = (LinearLayout) thisView.findViewById(R.id.uptakerange_row);
            holder.description = (TextView) thisView.findViewById(R.id.description);
            holder.cell0 = (TextView) thisView.findViewById(R.id.cell0);
            holder.cell1 = (TextView) thisView.findViewById(R.id.cell1);
            holder.cell2 = (TextView) thisView.findViewById(R.id.cell2);
            holder.cell3 = (TextView) thisView.findViewById(R.id.cell3);
            holder.cell4 = (TextView) thisView.findViewById(R.id.cell4);
            holder.cell5 = (TextView) thisView.findViewById(R.id.cell5);
            holder.cell6 = (TextView) thisView.findViewById(R.id.cell6);
            holder.total = (TextView) thisView.findViewById(R.id.total);
            thisView.setTag(holder);
        } else {
            holder = (ChildHolder) thisView.getTag();
        }

        SectionData section = (SectionData) groups.get(groupPosition);
        final UptakeDailyRecord record = (UptakeDailyRecord) section.entries.get(childPosition);
        holder.description.setText(record.description);

        // reset the background to default plain
        holder.row.setBackgroundResource(R.drawable.cell_bg);
        // A recycled row still carries the previous record's backgrounds, visibility and
        // description width, so all are reset before this record's state is applied.
        holder.cell0.setBackgroundResource(R.drawable.cell_bg);
        holder.cell1.setBackgroundResource(R.drawable.cell_bg);
        holder.cell2.setBackgroundResource(R.drawable.cell_bg);
        holder.cell3.setBackgroundResource(R.drawable.cell_bg);
        holder.cell4.setBackgroundResource(R.drawable.cell_bg);
        holder.cell5.setBackgroundResource(R.drawable.cell_bg);
        holder.cell6.setBackgroundResource(R.drawable.cell_bg);
        holder.total.setBackgroundResource(R.drawable.cell_bg);
        // A width of 0 undoes the fixed 300 set below when a row narrowed earlier is reused while
        // all columns are shown.
        holder.description.getLayoutParams().width=0;


        // By default show columns; some are hidden below depending on the settings.
        holder.cell0.setVisibility(View.VISIBLE);
        // All cells start visible. showFirstColumns off hides cell0 and cell1, the slots for
        // valueDay6 and valueDay5.
        holder.cell1.setVisibility(View.VISIBLE);
        holder.cell2.setVisibility(View.VISIBLE);
        holder.cell3.setVisibility(View.VISIBLE);
        holder.cell4.setVisibility(View.VISIBLE);
        holder.cell5.setVisibility(View.VISIBLE);
        holder.cell6.setVisibility(View.VISIBLE);
        if (!GlobalDataStore.showFirstColumns) {
            holder.cell0.setVisibility(View.GONE);
            holder.cell1.setVisibility(View.GONE);
        }


        // In narrow mode the description gets a fixed 300-pixel width, and only the column chosen
        // by GlobalDataStore.selectedDayIndex stays visible.
        if (!GlobalDataStore.showAllColumns) {
            // Give the description a fixed width and show only the selected column.
            holder.description.getLayoutParams().width = 300;
            holder.cell0.setVisibility(View.GONE);
            holder.cell1.setVisibility(View.GONE);
            holder.cell2.setVisibility(View.GONE);
            holder.cell3.setVisibility(View.GONE);
            holder.cell4.setVisibility(View.GONE);
            holder.cell5.setVisibility(View.GONE);
            holder.cell6.setVisibility(View.GONE);
            updateColumnVisibility(holder);

        }
        // Highlight the cells whose date matches the highlight date
        if (DateUtils.isSameDate(record.assignedDateDay6, GlobalDataStore.highlightDate)) {
            // Each cell is paired with a date: cell0 with assignedDateDay6 through cell5 with
            // assignedDateDay1. cell6 uses assignedDate, not an assignedDateDay0 field.
            holder.cell0.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDateDay5, GlobalDataStore.highlightDate)) {
            holder.cell1.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDateDay4, GlobalDataStore.highlightDate)) {
            holder.cell2.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDateDay3, GlobalDataStore.highlightDate)) {
            holder.cell3.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDateDay2, GlobalDataStore.highlightDate)) {
            holder.cell4.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDateDay1, GlobalDataStore.highlightDate)) {
            holder.cell5.setBackgroundResource(R.drawable.header_bg);
        }
        if (DateUtils.isSameDate(record.assignedDate, GlobalDataStore.highlightDate)) {
            holder.cell6.setBackgroundResource(R.drawable.header_bg);
        }

        // Row total, recomputed further down on every draw.
        double total = 0.0;

        if (GlobalDataStore.showTotals) {
            if (record.isTotal) {
                // Total row: lock all cells and sum the other records of the section.
                holder.row.setBackgroundResource(R.drawable.head_bg);
                // A total row has all seven cells locked, and its slot values are replaced by the
                // sums of the section's non-total records. Example: two records with valueDay5 of
                // 2 and 3.5 give the total row 5.5 in cell1. The sums use values as they stand in
                // memory, including holiday zeros written when those rows were drawn.
                holder.cell0.setBackgroundResource(R.drawable.head_bg);
                record.readOnly0 = Boolean.TRUE;
                holder.cell1.setBackgroundResource(R.drawable.head_bg);
                record.readOnly1 = Boolean.TRUE;
                holder.cell2.setBackgroundResource(R.drawable.head_bg);
                record.readOnly2 = Boolean.TRUE;
                holder.cell3.setBackgroundResource(R.drawable.head_bg);
                record.readOnly3 = Boolean.TRUE;
                holder.cell4.setBackgroundResource(R.drawable.head_bg);
                record.readOnly4 = Boolean.TRUE;
                holder.cell5.setBackgroundResource(R.drawable.head_bg);
                record.readOnly5 = Boolean.TRUE;
                holder.cell6.setBackgroundResource(R.drawable.head_bg);
                record.readOnly6 = Boolean.TRUE;
                holder.total.setBackgroundResource(R.drawable.head_bg);
                double totalSunday=0.0;
                double totalMonday=0.0;
                double totalTuesday=0.0;
                double totalWednesday=0.0;
                double totalThursday=0.0;
                double totalFriday=0.0;
                double totalSaturday=0.0;
                for (Iterator iter = section.entries.iterator();iter.hasNext(); ) {
                    UptakeDailyRecord rec = (UptakeDailyRecord) iter.next();
                    // The total record is skipped, so repeated draws do not add its own previous
                    // sums into itself.
                    if (!rec.isTotal) {
                        totalSunday += rec.valueDay5;
                        totalMonday += rec.valueDay4;
                        totalTuesday += rec.valueDay3;
                        totalWednesday += rec.valueDay2;
                        totalThursday += rec.valueDay1;
                        totalFriday += rec.valueDay0;
                        totalSaturday += rec.valueDay6;
                    }
                }
                record.valueDay5 = totalSunday;
                record.valueDay4 = totalMonday;
                record.valueDay3 = totalTuesday;
                record.valueDay2 = totalWednesday;
                record.valueDay1 = totalThursday;
                record.valueDay0 = totalFriday;
                record.valueDay6 = totalSaturday;
            }
        }

        if (record.isLocked) {
            // A locked record has every cell locked. The month-boundary step below may reopen some
            // of them.
            holder.cell0.setBackgroundResource(R.drawable.head_bg);
            record.readOnly0 = Boolean.TRUE;
            holder.cell1.setBackgroundResource(R.drawable.head_bg);
            record.readOnly1 = Boolean.TRUE;
            holder.cell2.setBackgroundResource(R.drawable.head_bg);
            record.readOnly2 = Boolean.TRUE;
            holder.cell3.setBackgroundResource(R.drawable.head_bg);
            record.readOnly3 = Boolean.TRUE;
            holder.cell4.setBackgroundResource(R.drawable.head_bg);
            record.readOnly4 = Boolean.TRUE;
            holder.cell5.setBackgroundResource(R.drawable.head_bg);
            record.readOnly5 = Boolean.TRUE;
            holder.cell6.setBackgroundResource(R.drawable.head_bg);
            record.readOnly6 = Boolean.TRUE;
            // Reopen the cells whose date matches the open date.
            if (activity.isMonthBoundary()) {
                // canEnableRecord tracks whether any slot date matched GlobalDataStore.openDate.
                boolean canEnableRecord = false;
                // A cell dated on openDate is reopened with the plain background, or header_bg if
                // it is also the highlight date, because the lock overwrote that highlight.
                if(DateUtils.isSameDate(record.assignedDateDay6, GlobalDataStore.openDate)) {
                    record.readOnly0 = Boolean.FALSE;
                    holder.cell0.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay6, GlobalDataStore.highlightDate)) {
                        holder.cell0.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDateDay5, GlobalDataStore.openDate)) {
                    record.readOnly1 = Boolean.FALSE;
                    holder.cell1.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay5, GlobalDataStore.highlightDate)) {
                        holder.cell1.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDateDay4, GlobalDataStore.openDate)) {
                    record.readOnly2 = Boolean.FALSE;
                    holder.cell2.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay4, GlobalDataStore.highlightDate)) {
                        holder.cell2.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDateDay3, GlobalDataStore.openDate)) {
                    record.readOnly3 = Boolean.FALSE;
                    holder.cell3.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay3, GlobalDataStore.highlightDate)) {
                        holder.cell3.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDateDay2, GlobalDataStore.openDate)) {
                    record.readOnly4 = Boolean.FALSE;
                    holder.cell4.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay2, GlobalDataStore.highlightDate)) {
                        holder.cell4.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDateDay1, GlobalDataStore.openDate)) {
                    record.readOnly5 = Boolean.FALSE;
                    holder.cell5.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDateDay1, GlobalDataStore.highlightDate)) {
                        holder.cell5.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }

                if(DateUtils.isSameDate(record.assignedDate, GlobalDataStore.openDate)) {
                    record.readOnly6 = Boolean.FALSE;
                    holder.cell6.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDate, GlobalDataStore.highlightDate)) {
                        holder.cell6.setBackgroundResource(R.drawable.header_bg);
                    }
                    canEnableRecord = true;
                }
                if (canEnableRecord == false)
                {
                    // No date matched: open the last cell.
                    record.readOnly6 = Boolean.FALSE;
                    // When no slot matched openDate, the last cell (valueDay0, dated assignedDate)
                    // is opened anyway.
                    holder.cell6.setBackgroundResource(R.drawable.cell_bg);
                    if (DateUtils.isSameDate(record.assignedDate, GlobalDataStore.highlightDate)) {
                        holder.cell6.setBackgroundResource(R.drawable.header_bg);
                    }
                }


            }
        }

        // Highlight holidays
        try {
            // Each cell date is formatted as ISO for the holiday lookup. A holiday cell is locked,
            // and for dataTypeId 1 its value is zeroed in memory. Any exception, such as
            // NumberFormatException from a non-numeric dataTypeId, ends the whole block, so later
            // cells skip the check. This runs after the month-boundary step, so a holiday locks a
            // reopened cell again.
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay6))) {
                record.readOnly0 = Boolean.TRUE;
                holder.cell0.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay6 = 0.0;
                }
            }
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay5))) {
                record.readOnly1 = Boolean.TRUE;
                holder.cell1.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay5 = 0.0;
                }
            }
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay4))) {
                record.readOnly2 = Boolean.TRUE;
                holder.cell2.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay4 = 0.0;
                }
            }
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay3))) {
                record.readOnly3 = Boolean.TRUE;
                holder.cell3.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay3 = 0.0;
                }
            }
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay2))) {
                record.readOnly4 = Boolean.TRUE;
                holder.cell4.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay2 = 0.0;
                }
            }
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDateDay1))) {
                record.readOnly5 = Boolean.TRUE;
                holder.cell5.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay1 = 0.0;
                }
            }
            // The cell6 date is assignedDate, and its zeroing applies to valueDay0.
            if(CalendarEvents.isHoliday(DateUtils.formatIso(record.assignedDate))) {
                record.readOnly6 = Boolean.TRUE;
                holder.cell6.setBackgroundResource(R.drawable.head_bg);
                if(Integer.parseInt(record.dataTypeId) == 1) {
                    record.valueDay0 = 0.0;
                }
            }
        } catch (Exception e) {

        }

        // A slot is blank only when its value is 0 and both its creatorGuid stamp and note are
        // empty, so an explicitly entered 0 shows as "0". Integer mode truncates with an int cast,
        // so 2.7 shows "2". Otherwise "%1.2f" gives two decimals in the default locale, so 2.5
        // shows "2.50".
        if (record.dataEntryMethod.equalsIgnoreCase("Integer")) {
            try {
                holder.cell0.setText((record.valueDay6 == 0 && record.creatorGuidDay6.length() <= 0 && record.noteDay6.length() <= 0) ? "" : String.valueOf((int)record.valueDay6));
                holder.cell1.setText((record.valueDay5 == 0 && record.creatorGuidDay5.length() <= 0 && record.noteDay5.length() <= 0) ? "" : String.valueOf((int)record.valueDay5));
                holder.cell2.setText((record.valueDay4 == 0 && record.creatorGuidDay4.length() <= 0 && record.noteDay4.length() <= 0) ? "" : String.valueOf((int)record.valueDay4));
                holder.cell3.setText((record.valueDay3 == 0 && record.creatorGuidDay3.length() <= 0 && record.noteDay3.length() <= 0) ? "" : String.valueOf((int)record.valueDay3));
                holder.cell4.setText((record.valueDay2 == 0 && record.creatorGuidDay2.length() <= 0 && record.noteDay2.length() <= 0) ? "" : String.valueOf((int)record.valueDay2));
                holder.cell5.setText((record.valueDay1 == 0 && record.creatorGuidDay1.length() <= 0 && record.noteDay1.length() <= 0) ? "" : String.valueOf((int)record.valueDay1));
                holder.cell6.setText((record.valueDay0 == 0 && record.creatorGuidDay0.length() <= 0 && record.noteDay0.length() <= 0) ? "" : String.valueOf((int)record.valueDay0));
            } catch (Exception e) {
            }
        } else {
            holder.cell0.setText((record.valueDay6 == 0 && record.creatorGuidDay6.length() <= 0 && record.noteDay6.length() <= 0) ? "" : String.format("%1.2f", record.valueDay6));
            holder.cell1.setText((record.valueDay5 == 0 && record.creatorGuidDay5.length() <= 0 && record.noteDay5.length() <= 0) ? "" : String.format("%1.2f", record.valueDay5));
            holder.cell2.setText((record.valueDay4 == 0 && record.creatorGuidDay4.length() <= 0 && record.noteDay4.length() <= 0) ? "" : String.format("%1.2f", record.valueDay4));
            holder.cell3.setText((record.valueDay3 == 0 && record.creatorGuidDay3.length() <= 0 && record.noteDay3.length() <= 0) ? "" : String.format("%1.2f", record.valueDay3));
            holder.cell4.setText((record.valueDay2 == 0 && record.creatorGuidDay2.length() <= 0 && record.noteDay2.length() <= 0) ? "" : String.format("%1.2f", record.valueDay2));
            holder.cell5.setText((record.valueDay1 == 0 && record.creatorGuidDay1.length() <= 0 && record.noteDay1.length() <= 0) ? "" : String.format("%1.2f", record.valueDay1));
            holder.cell6.setText((record.valueDay0 == 0 && record.creatorGuidDay0.length() <= 0 && record.noteDay0.length() <= 0) ? "" : String.format("%1.2f", record.valueDay0));
        }
        // fallbackValue becomes the hint of every cell, and a TextView shows its hint only while
        // its text is empty. It therefore appears in the blank cells.
        holder.cell0.setHint(record.fallbackValue);
        holder.cell1.setHint(record.fallbackValue);
        holder.cell2.setHint(record.fallbackValue);
        holder.cell3.setHint(record.fallbackValue);
        holder.cell4.setHint(record.fallbackValue);
        holder.cell5.setHint(record.fallbackValue);
        holder.cell6.setHint(record.fallbackValue);
        total = 0;
        // valueDay6 and valueDay5 count only when showFirstColumns is on, matching the cells
        // hidden above. Example: valueDay6 2, valueDay5 3 and the other five slots 1 each give 10
        // when shown and 5 when not. record.total is overwritten on each draw.
        if (GlobalDataStore.showFirstColumns) {
            total = record.valueDay6 + record.valueDay5;
        }

        total = total + record.valueDay4 + record.valueDay3 + record.valueDay2 + record.valueDay1 +  record.valueDay0;
        record.total = total;

        // A zero total shows blank, including totals that net to zero, such as 2 and -2.
        if (total == 0) {
            holder.total.setText("");
        } else {
            // Integer mode truncates the total, so 7.9 shows "7".
            if (record.dataEntryMethod.equalsIgnoreCase("Integer")) {
                holder.total.setText(String.valueOf((int)total));
            } else {
                holder.total.setText(String.format("%1.2f", total));
            }
        }

        // Lock the columns closed by the activity.
        if (CyKitUptakeDailySummary.satClosed) {
            // The activity's closed-day flags are applied last and lock their column regardless of
            // earlier stages: satClosed locks cell0 through friClosed for cell6.
            holder.cell0.setBackgroundResource(R.drawable.head_bg);
            record.readOnly0 = Boolean.TRUE;
        }
        if (CyKitUptakeDailySummary.sunClosed) {
            holder.cell1.setBackgroundResource(R.drawable.head_bg);
            record.readOnly1 = Boolean.TRUE;
        }

        if (CyKitUptakeDailySummary.monClosed) {
            holder.cell2.setBackgroundResource(R.drawable.head_bg);
            record.readOnly2 = Boolean.TRUE;
        }

        if (CyKitUptakeDailySummary.tueClosed) {
            holder.cell3.setBackgroundResource(R.drawable.head_bg);
            record.readOnly3 = Boolean.TRUE;
        }

        if (CyKitUptakeDailySummary.wedClosed) {
            holder.cell4.setBackgroundResource(R.drawable.head_bg);
            record.readOnly4 = Boolean.TRUE;
        }

        if (CyKitUptakeDailySummary.thuClosed) {
            holder.cell5.setBackgroundResource(R.drawable.head_bg);
            record.readOnly5 = Boolean.TRUE;
        }

        if (CyKitUptakeDailySummary.friClosed) {
            holder.cell6.setBackgroundResource(R.drawable.head_bg);
            record.readOnly6 = Boolean.TRUE;
        }

        // Listeners are replaced on every bind; otherwise a recycled view would still edit the
        // previous record. readOnly is read at tap time, so a lock set after binding still blocks
        // the edit. cell0 passes -1 through cell6, which passes 5.
        holder.cell0.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly0) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, -1);
                }
            }
        });
        holder.cell1.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly1) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 0);
                }
            }
        });
        holder.cell2.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly2) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 1);
                }
            }
        });
        holder.cell3.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly3) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 2);
                }
            }
        });
        holder.cell4.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly4) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 3);
                }
            }
        });
        holder.cell5.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly5) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 4);
                }
            }
        });
        holder.cell6.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (record.readOnly6) {
                    // read-only cell
                    return;
                } else {
                    showEditDialog(record, 5);
                }
            }
        });

        return thisView;
    }

    /**
     * Counts every entry in the section, including any total record.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        SectionData section = (SectionData) groups.get(groupPosition);
        return section.entries.size();
    }

    /**
     * Returns the SectionData at that position.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Every group id is 0, consistent with hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Section headers reuse the GroupHolder in the tag, the same way child rows do.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder;
        View thisView = convertView;

        if (thisView == null) {
            thisView = inflater.inflate(R.layout.cy_uptake_range_section, null, false);
            holder = new GroupHolder();
            holder.title = (TextView) thisView.findViewById(R.id.uptakerange_header_title);
            thisView.setTag(holder);
        } else {
            holder = (GroupHolder) thisView.getTag();
        }

        SectionData section = (SectionData) groups.get(groupPosition);
        holder.title.setText(section.title);

        return thisView;
    }

    /**
     * All ids are 0, so they cannot be stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Whole rows are not selectable. Editing goes only through the per-cell click listeners set in
     * getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
