/*
 * Backs the staff list. Each row shows a staff member's name and role, and a tap opens the
 * Edit/Training/Documents popup through ItemClickListener. When the row whose StaffGuid equals
 * GlobalDataStore.alternateUserGuid is bound, it is highlighted for 5 seconds. items is the list
 * being shown and allItems the full list; they start as the same list, and StaffFilter swaps items
 * for a filtered list and updates the title count. requestPinChange, called by the Documents
 * action, decides whether the document list opens at once, asks for a PIN, or forces a default PIN
 * to be changed.
 */
package app.staff;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.R;
import com.zalvevel.common.CyChangePin;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.staff.CyStaffDocumentList;
import com.zalvevel.staff.CyStaffList;

import java.util.ArrayList;
import java.util.TimerTask;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.Logger;
import app.util2.Row;

public class StaffArrayAdapter extends BaseAdapter implements Filterable {
    CyStaffList activity;
    /**
     * Popup of the latest row tap, replaced on every tap and dismissed by the action listeners or
     * by clearTask.
     */
    ActionPopup popup;
    public ArrayList items;
    public ArrayList allItems;
    private LayoutInflater inflater;
    private StaffFilter filter;
    ActionItem editAction, trainingAction, documentsAction;
    private Dialog dialog;

    /**
     * Posted on the tapped row view 5 seconds after a tap; it dismisses the popup and does not
     * touch the highlight.
     */
    ClearHighlightTask clearTask = new ClearHighlightTask();
    /**
     * Row layout that getView last highlighted; cleared by clearHighlightRunnable or by the next
     * row tap.
     */
    RelativeLayout highlightedView = null;
    /**
     * Reached only through postClearHighlight, because the 5 second reset fires on
     * GlobalDataStore.timer's thread and views must be changed on the UI thread.
     */
    private Runnable clearHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            if (highlightedView != null)
                highlightedView.setBackgroundResource(android.R.color.transparent);
        }
    };

    /**
     * The title shows the unfiltered count, e.g. locationAddress + ": Staff (12)". The three action
     * items are built once and reused by every popup; each row click only replaces their click
     * listeners.
     */
    public StaffArrayAdapter(final CyStaffList activity, final ArrayList items) {
        Logger.log("StaffArrayAdapter StaffArrayAdapter ");
        this.activity = activity;
        this.items = items;
        this.allItems = items;
        this.inflater = LayoutInflater.from(activity);

        this.activity.setTitle(GlobalDataStore.locationAddress + ": Staff (" + items.size() + ")");

        editAction = new ActionItem();
        // The flag switches only the label and icon between Edit and View; EditClickListener opens
        // CyStaffInfo in both cases.
        if (GlobalDataStore.editStaffOnTablet) {
            editAction.setTitle(this.activity.getString(R.string.btnEdit));
            editAction.setIcon(this.activity.getResources().getDrawable(R.drawable.edit));
        } else {
            editAction.setTitle(this.activity.getString(R.string.btnView));
            editAction.setIcon(this.activity.getResources().getDrawable(R.drawable.info));
        }

        trainingAction = new ActionItem();
        trainingAction.setTitle(this.activity.getString(R.string.stTraining));
        trainingAction.setIcon(this.activity.getResources().getDrawable(R.drawable.staff_list_training_icon));

        documentsAction = new ActionItem();
        documentsAction.setTitle(this.activity.getString(R.string.stDocuments));
        documentsAction.setIcon(this.activity.getResources().getDrawable(R.drawable.staff_list_documents_icon));

    }

    private void postClearHighlight() {
        activity.runOnUiThread(clearHighlightRunnable);
    }

    /**
     * Passes no extras. The document adapter builds its title from
     * GlobalDataStore.selectedStaffName, which the row tap set.
     */
    private void openDocumentList() {
        Intent i = new Intent(this.activity, CyStaffDocumentList.class);
        this.activity.startActivityForResult(i, 333);
    }

    /**
     * When staffPinForDocuments is off, or the PIN is null or empty, the document list opens at
     * once. A PIN of 1234 or 12345 starts CyChangePin with request code 2111. Any other PIN shows
     * a dialog, and the list opens only when the entered value equals the stored PIN, ignoring
     * case.
     */
    final void requestPinChange(final String pinCode, final String staffGuid, final String staffName) {
        if (GlobalDataStore.staffPinForDocuments) {
            if (pinCode == null || pinCode.length() == 0) {
                openDocumentList();
            } else if (pinCode.equalsIgnoreCase("1234") || pinCode.equalsIgnoreCase("12345")) {
                // a default PIN has to be changed before the documents can be opened
                Bundle b = new Bundle();
                // The current PIN is sent with ShowOld false; the Change PIN button below sends
                // true.
                b.putString("OldPin", pinCode);
                b.putString("Guid", staffGuid);
                b.putBoolean("ShowOld", false);
                Intent i = new Intent(this.activity, CyChangePin.class);
                i.putExtras(b);
                this.activity.startActivityForResult(i, 2111);
            } else {
                // Kept in a field so the button listeners below can cancel it; each call replaces
                // it.
                dialog = new Dialog(this.activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                final View layout = inflater.inflate(R.layout.vw_pin_code, null);
                final CyNumberPicker pinPicker = (CyNumberPicker) layout.findViewById(R.id.npPinCode);
                Button btnOK = (Button) layout.findViewById(R.id.btnOK);
                Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
                Button btnPin = (Button) layout.findViewById(R.id.btnChangePin);
                btnPin.setText("Change PIN");

                pinPicker.setPasswordMode();
                // Built from the configured PIN length plus ",2", e.g. "4,2" when staffPinLength
                // is 4.
                pinPicker.setLength(String.valueOf(GlobalDataStore.staffPinLength) + ",2");
                pinPicker.setType(false);
                pinPicker.setValue("");

                final TextView tvPin = (TextView) layout.findViewById(R.id.tvPinMsg);
                tvPin.setText(staffName + "; Enter PIN Code:");

                dialog.setContentView(layout);

                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pinCode is non-empty here because the empty case was handled earlier. On
                        // a mismatch the PIN dialog stays open behind the error alert, so the user
                        // can try again.
                        if (pinCode.equalsIgnoreCase(pinPicker.getValue())) {
                            dialog.cancel();
                            openDocumentList();
                        } else {
                            AlertDialog.Builder alertADialog = new AlertDialog.Builder(activity);
                            alertADialog.setTitle(R.string.dlgInvalidPinTitle);
                            alertADialog.setMessage(R.string.dlgInvalidPin);
                            alertADialog.setPositiveButton(R.string.btnOK, new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alertADialog.show();
                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Starts CyChangePin with request code 1000 and ShowOld true, then closes the PIN
                // dialog.
                btnPin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putString("OldPin", pinCode);
                        b.putString("Guid", staffGuid);
                        b.putBoolean("ShowOld", true);
                        Intent i = new Intent(activity, CyChangePin.class);
                        i.putExtras(b);
                        activity.startActivityForResult(i, 1000);
                        dialog.cancel();
                    }
                });

                dialog.show();

            }
        } else {
            openDocumentList();
        }
    }

    public final int getCount() {
        return this.items.size();
    }

    /**
     * Indexes the filtered items, not allItems.
     */
    public final Row getItem(final int arg0) {
        return ((Row) this.items.get(arg0));
    }

    /**
     * The position doubles as the id, so ids shift whenever the filter changes.
     */
    public final long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View cview = convertView;
        StaffViewHolder holder;

        if (cview == null) {
            cview = this.inflater.inflate(R.layout.row_staff, parent, false);

            holder = new StaffViewHolder();
            holder.nameView = cview.findViewById(R.id.tvStaffRowTitle);
            holder.roleView = cview.findViewById(R.id.tvStaffRowSubTitle);
            holder.rowLayout = cview.findViewById(R.id.rlStaffRow);
            cview.setTag(holder);
        } else {
            holder = (StaffViewHolder) cview.getTag();
        }

        // A position outside items leaves the view as it was.
        if ((this.items.size() > 0) && (this.items.size() > position)) {
            final Row dict = (Row) this.items.get(position);
            String staffName = dict.getValue("Name");
            // Reset first, because a recycled view may still carry the highlight of the row it
            // showed before.
            holder.rowLayout.setBackgroundResource(android.R.color.transparent);

            // Every bind of the chosen staff's row schedules another 5 second reset.
            if ((GlobalDataStore.alternateUserGuid != null) && (GlobalDataStore.alternateUserGuid.equalsIgnoreCase(dict.getValue("StaffGuid")))) {
                highlightedView = cview.findViewById(R.id.rlStaffRow);
                highlightedView.setBackgroundResource(R.color.highlight);

                GlobalDataStore.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        postClearHighlight();
                    }
                }, 5000);
            }

            holder.roleView.setText(dict.getValue("Role"));
            holder.nameView.setText(staffName);

            // A new listener on each bind ties the tap to this row's data, since recycled views
            // show different rows.
            cview.setOnClickListener(new ItemClickListener(StaffArrayAdapter.this, dict));
        }

        return cview;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new StaffFilter();

        return filter;
    }

    public static class StaffViewHolder {
        public TextView nameView;
        public TextView roleView;
        public RelativeLayout rowLayout;
    }

    private class StaffFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            final ArrayList<Row> nList = new ArrayList();
            Row dict;

            if ((constraint != null) && (constraint.toString().length() > 0)) {
                for (int i = 0; i < allItems.size(); i++) {
                    dict = (Row) allItems.get(i);
                    final String name = dict.getValue("Name") == null ? "" : dict.getValue("Name").toLowerCase();
                    final String role = dict.getValue("Role") == null ? "" : dict.getValue("Role").toLowerCase();

                    if ((name + role).contains(constraint.toString().toLowerCase())) {
                        nList.add(dict);
                    }
                }

                results.values = nList;
                results.count = nList.size();
            } else {
                synchronized (allItems) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (ArrayList<Row>) results.values;

            if (items.size() == allItems.size()) {
                activity.setTitle(GlobalDataStore.locationAddress + ": Staff (" + allItems.size() + ")");
            } else {
                activity.setTitle(GlobalDataStore.locationAddress + ": Staff (" + items.size() + "/" + allItems.size() + ")");
            }

            notifyDataSetChanged();
        }
    }

    class ClearHighlightTask implements Runnable {
        public void run() {
            if (popup != null)
                popup.dismiss();
        }
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Negative positions and positions beyond items.size() report disabled.
     */
    public boolean isEnabled(int position) {
        if ((position < 0) || (position > items.size()))
            return false;

        return true;
    }
}
