/*
 * Shows banking lines (cheque, note and coin amounts and their totals) as StockItem rows and lets
 * the user edit amounts or denomination quantities in pop-up dialogs. getView lays out each row by
 * its count field, and count also picks the editor: 1 and 2 open a number picker, 3 and above a
 * text entry, and 0 opens nothing. Saving writes back into the item's code (amount text) or unit
 * (quantity). In detailed-denomination mode it also recomputes the total rows through
 * recalculateTotals, and every save sets the owning activity's dirty flag and refreshes the list.
 * All editors share one dialog field so only one is open at a time, and nothing is editable when
 * the activity status was 3 or 4 at construction.
 */
package app.list2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitBankingDetail;

import java.util.ArrayList;
import java.util.Locale;

public class BankingDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private CyKitBankingDetail activity;
    /**
     * Raw list that must hold only StockItem; recalculateTotals and getView cast it and throw
     * ClassCastException on anything else.
     */
    public ArrayList items;

    /**
     * The one dialog every editor uses. A click while it is showing is ignored, and a dismissed
     * one is dropped and rebuilt on the next click.
     */
    private Dialog dialog;
    /**
     * Decided once in the constructor from GlobalDataStore.activityStatusId; a later change to
     * that field has no effect on an existing adapter.
     */
    private Boolean readOnly = false;

    public static class LineViewHolder {
        public RelativeLayout container;
        public TextView labelText, amountText, quantityText;
        public LinearLayout editLayout;
        public View editIcon;
    }

    public BankingDetailAdapter(CyKitBankingDetail activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);

        if ((GlobalDataStore.activityStatusId == 4)
                || (GlobalDataStore.activityStatusId == 3)) {

            readOnly = true;
        }
    }

    /**
     * Rebuilds the total rows from the amount rows in two passes. The first pass sums each item's
     * code by sortOrder group (1 cheques, 2 notes, 3 coins), skipping empty codes. The second
     * writes the sums into rows whose type is 10 (cheques), 20 (notes) or 30 (all three). Example:
     * cheque codes 10.00 and 5.50, a note code 20.00 and a coin code 0.40 give 15.50, 20.00 and
     * 35.90. A code that is not a number throws NumberFormatException.
     */
    private void recalculateTotals() {

        double cheques = 0.0;
        double notes = 0.0;
        double coins = 0.0;

        for (StockItem item :(ArrayList<StockItem>)items) {

            switch (item.sortOrder) {
                case 1:
                    if (item.code.length() > 0) {
                        cheques += Double.parseDouble(item.code);
                    }
                    break;
                case 2:
                    if (item.code.length() > 0) {
                        notes += Double.parseDouble(item.code);
                    }
                    break;
                case 3:
                    if (item.code.length() > 0) {
                        coins += Double.parseDouble(item.code);
                    }
                    break;
            }
        }

        for (StockItem item :(ArrayList<StockItem>)items) {
            switch (item.type) {
                case 10:
                    // Locale.US keeps a dot as the decimal mark, so Double.parseDouble can read
                    // these strings back on the next recalculation whatever the device locale.
                    item.code = String.format(Locale.US, "%1.2f", cheques);
                    break;
                case 20:
                    item.code = String.format(Locale.US, "%1.2f", notes);
                    break;
                case 30:
                    item.code = String.format(Locale.US, "%1.2f", cheques + notes + coins);
                    break;
            }
        }
    }

    public StockItem getItem(int i) {
        return (StockItem)items.get(i);
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {

        LineViewHolder holder;

        // Try to recycle first
        if (null == view) {
            view = inflater.inflate(R.layout.list_row_banking, null, false);

            holder = new LineViewHolder();

            holder.container = (RelativeLayout)view.findViewById(R.id.line_container);

            holder.labelText = (TextView)view.findViewById(R.id.label_text);
            holder.amountText = (TextView)view.findViewById(R.id.amount_text);

            holder.editLayout = (LinearLayout)view.findViewById(R.id.edit_label);
            holder.editIcon = view.findViewById(R.id.edit_icon);
            holder.quantityText = (TextView)view.findViewById(R.id.quantity_text);

            view.setTag(holder);

        } else
            holder = (LineViewHolder)view.getTag();

        // Set info
        final StockItem item = (StockItem)items.get(i);

        holder.labelText.setText(item.name);
        holder.amountText.setText(item.code);

        // Background, visibility, gravity and width are reset on every bind because a recycled
        // view still carries the previous row's settings. Without the reset, a selected or wide
        // style would leak onto other rows.
        holder.container.setBackgroundResource(R.drawable.menu_item);
        if (item.selected) {
            holder.container.setBackgroundResource(R.drawable.menu_item_selected);
        }

        holder.editIcon.setVisibility(View.GONE);
        holder.quantityText.setVisibility(View.GONE);

        holder.amountText.setGravity(Gravity.RIGHT  | Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams params = holder.amountText.getLayoutParams();
        params.width = (int)activity.getResources().getDimension(R.dimen.banking_amount_width);
        holder.amountText.setLayoutParams(params);
        // Text-entry rows (count 3 or 4) show their amount left-aligned in the wider column; all
        // other rows keep the right-aligned narrow one set just above.
        switch (item.count) {
                            case 3:
                case 4:
                holder.amountText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                params.width = (int) activity.getResources().getDimension(R.dimen.banking_amount_width_wide);
                holder.amountText.setLayoutParams(params);
                break;
        }

        // With detailed denominations, picker rows (count 1 or 2) also show the quantity from
        // item.unit and an edit icon. Rows in sortOrder 0 or 3 are the exception and show only the
        // amount.
        if (GlobalDataStore.detailedDenominations) {


            switch (item.count) {
                case 1:
                case 2:
                    switch (item.sortOrder) {
                        case 0:
                        case 3:
                            break;
                        default:
                            holder.editIcon.setVisibility(View.VISIBLE);
                            holder.quantityText.setVisibility(View.VISIBLE);
                            holder.quantityText.setText(item.unit);
                            break;
                    }
                    break;
            }
        }

        // Opens the quantity picker, but only for picker rows (count 1 or 2) and never while
        // readOnly. The listener is attached on every row even where the quantity view is hidden.
        holder.quantityText.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if ( (item.count != 0)
                    && (!readOnly) && item.count < 3) {


                    // Refuses to open a second dialog while one is visible; a dismissed dialog is
                    // discarded so a fresh one is built for this row.
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            return;
                        }

                        dialog = null;
                    }

                    dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    View layout = inflater.inflate(R.layout.dialog_picker, null);

                    final CyNumberPicker picker = (CyNumberPicker)layout.findViewById(R.id.picker);
                    final TextView Nametext = (TextView)layout.findViewById(R.id.nameText);
                    final Button saveBtn  = (Button)layout.findViewById(R.id.save_btn);
                    final Button cancelBtn  = (Button)layout.findViewById(R.id.cancel_btn);

                    dialog.setContentView(layout);
                    Nametext.setText(item.name);
                    picker.setHeader("");
                    picker.setValue(item.code);
                    picker.setLength("4,2");
                    picker.setValue(item.unit);
                    picker.setType(false);

                    saveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The limit applies to the value, not the count: quantity times
                            // item.increment must lie between 0 and 5000. Example: 12 at an
                            // increment of 20 gives 240 and is saved. 300 gives 6000, so a limit
                            // alert appears and the picker stays open for another try.
                            double amount = picker.getDecimal() * item.increment;

                            if (amount < 0
                                    || amount > 5000) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.limit_title);
                                builder.setMessage(R.string.limit_message);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                });
                                builder.show();

                            }
                        else {

                                // The picker value is read again as a quantity. In detailed mode
                                // it is truncated to an int for item.unit and multiplied by the
                                // increment for item.code, so 12 at 20 stores unit 12 and code
                                // 240.00. Outside detailed mode, only a zero result changes
                                // item.code, setting it to 0.
                                amount = picker.getDecimal();
                                if (GlobalDataStore.detailedDenominations) {
                                    item.unit = String.valueOf((int)amount);
                                    amount *= item.increment;
                                    item.code = String.format(Locale.US, "%1.2f", amount);
                                }

                                if (amount == 0) {
                                    item.code = "0";
                                }

                                if (GlobalDataStore.detailedDenominations) {
                                    BankingDetailAdapter.this.recalculateTotals();
                                }

                                // Marks the owning screen as changed, then rebinds every row so
                                // the edited line and any recalculated totals are redrawn before
                                // the dialog closes.
                                activity.dirty = true;
                                BankingDetailAdapter.this.notifyDataSetChanged();
                                dialog.cancel();
                            }
                        }
                    });

                    cancelBtn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            }
        }
    );


        // Opens the editor for the amount itself, only for rows with a non-zero count while not
        // readOnly; counts 1 and 2 get the number picker, higher counts a text entry.
        holder.amountText.setOnClickListener( new View.OnClickListener()
                                                 {
                                                     public void onClick(View v)
                                                     {
                                                         if ( (item.count != 0)
                                                                 && (!readOnly)) {


                                                             if (item.count < 3) {

                                                                 if (dialog != null) {
                                                                     if (dialog.isShowing()) {
                                                                         return;
                                                                     }

                                                                     dialog = null;
                                                                 }

                                                                 dialog = new Dialog(activity);
                                                                 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                                 View layout = inflater.inflate(R.layout.dialog_picker, null);

                                                                 final CyNumberPicker picker = (CyNumberPicker) layout.findViewById(R.id.picker);
                                                                 final TextView Nametext = (TextView) layout.findViewById(R.id.nameText);
                                                                 final Button saveBtn = (Button) layout.findViewById(R.id.save_btn);
                                                                 final Button cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);

                                                                 dialog.setContentView(layout);
                                                                 Nametext.setText(item.name);
                                                                 picker.setHeader("");
                                                                 picker.setValue(item.code);
                                                                 picker.setLength("4,2");
                                                                 // A count 1 row in detailed mode is edited as a
                                                                 // whole amount, so a trailing .00 is stripped from
                                                                 // the starting value and the picker gets
                                                                 // setType(false). Other picker rows get
                                                                 // setType(true).
                                                                 if ((item.count == 1) && (GlobalDataStore.detailedDenominations)) {
                                                                     picker.setValue(item.code.replace(".00", ""));
                                                                     picker.setType(false);
                                                                 } else {
                                                                     picker.setType(true);
                                                                 }
                                                                 saveBtn.setOnClickListener(new View.OnClickListener() {
                                                                                                @Override
                                                                                                public void onClick(View view) {
                                                                                                    double amount = picker.getDecimal();
                                                                                                    if (amount < 0
                                                                                                            || amount > 5000) {

                                                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                                                                        builder.setTitle(R.string.limit_title);
                                                                                                        builder.setMessage(R.string.limit_message);
                                                                                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                                // do nothing
                                                                                                            }
                                                                                                        });
                                                                                                        builder.show();

                                                                                                    } else {
                                                                                                        // Amount and increment are both rounded to whole
                                                                                                        // cents before the remainder and quotient, so float
                                                                                                        // error cannot make a true multiple look inexact.
                                                                                                        // Example: 60.00 at an increment of 20 gives 6000 %
                                                                                                        // 2000 = 0 and a quantity of 3, so code 60.00 and
                                                                                                        // unit 3 are stored. For 65.00 the remainder is 500,
                                                                                                        // so the save does nothing: no message appears and
                                                                                                        // the dialog stays open. An increment that rounds to
                                                                                                        // zero cents makes the long remainder throw
                                                                                                        // ArithmeticException.
                                                                                                        int pennies = (int) (Math.round(amount * 10 * 10) % Math.round(item.increment * 10 * 10));
                                                                                                        int otherAmount = (int) (Math.round(amount * 10 * 10) / Math.round(item.increment * 10 * 10));

                                                                                                        if (pennies == 0) {
                                                                                                            item.code = String.format(Locale.US, "%1.2f", amount);
                                                                                                            item.unit = String.format("%d", otherAmount);
                                                                                                            // Zero is stored as the bare string 0 rather than
                                                                                                            // 0.00.
                                                                                                            if (amount == 0) {
                                                                                                                item.code = "0";
                                                                                                            }

                                                                                                            if (GlobalDataStore.detailedDenominations) {
                                                                                                                BankingDetailAdapter.this.recalculateTotals();
                                                                                                            }

                                                                                                            activity.dirty = true;
                                                                                                            BankingDetailAdapter.this.notifyDataSetChanged();
                                                                                                            dialog.cancel();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }

                                                                 );

                                                                 cancelBtn.setOnClickListener(new View.OnClickListener() {
                                                                     public void onClick(View v) {
                                                                         dialog.cancel();
                                                                     }
                                                                 });

                                                                 dialog.show();

                                                             } else {

                                                                 // Counts of 3 and above edit item.code as free text;
                                                                 // this local inflater shadows the field and is built
                                                                 // from the same activity.
                                                                 LayoutInflater inflater = LayoutInflater.from(activity);
                                                                 View layout = inflater.inflate(R.layout.dialog_text_entry, null);

                                                                 final TextView nameText = (TextView) layout.findViewById(R.id.nameText);
                                                                 final EditText amountText = (EditText) layout.findViewById(R.id.amount_edit);
                                                                 final Button saveButton = (Button) layout.findViewById(R.id.save_btn);
                                                                 final Button cancelButton = (Button) layout.findViewById(R.id.cancel_btn);

                                                                 // Count 3 takes a single text value of at most 15
                                                                 // characters; higher counts keep the layout's input
                                                                 // type and show six lines.
                                                                 if (item.count == 3) {
                                                                     amountText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                                                                     amountText.setInputType(InputType.TYPE_CLASS_TEXT);
                                                                 } else {
                                                                     amountText.setLines(6);
                                                                 }
                                                                 amountText.setText(item.code);

                                                                 // The layout above is inflated before this check, so
                                                                 // a click while a dialog is showing builds views and
                                                                 // then drops them.
                                                                 if (dialog != null) {
                                                                     if (dialog.isShowing()) {
                                                                         return;
                                                                     }

                                                                     dialog = null;
                                                                 }

                                                                 dialog = new Dialog(activity);
                                                                 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                                                 nameText.setText(item.name);
                                                                 dialog.setContentView(layout);
                                                                 amountText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                                                         @Override
                                                                                                         public void onFocusChange(View view, boolean b) {
                                                                                                             if (b) {
                                                                                                                 // Once the field has focus, the dialog window asks
                                                                                                                 // for the soft keyboard to stay visible.
                                                                                                                 dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                                                                             }
                                                                                                         }
                                                                                                     }
                                                                 );
                                                                 saveButton.setOnClickListener(new View.OnClickListener() {
                                                                                                   @Override
                                                                                                   public void onClick(View view) {


                                                                                                       // Saved as typed after trimming, with no range check
                                                                                                       // and no total recalculation, unlike the picker
                                                                                                       // editors.
                                                                                                       item.code = amountText.getText().toString().trim();

                                                                                                       activity.dirty = true;
                                                                                                       BankingDetailAdapter.this.notifyDataSetChanged();
                                                                                                       dialog.cancel();
                                                                                                   }
                                                                                               }
                                                                 );
                                                                 cancelButton.setOnClickListener(new View.OnClickListener() {
                                                                     public void onClick(View v) {
                                                                         dialog.cancel();
                                                                     }
                                                                 });

                                                                 dialog.show();
                                                             }
                                                         }
                                                     }

                                                 }
        );



        return view;
    }
}
