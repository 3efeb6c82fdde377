/*
 * Backs a scrolling list of asset rows with card views, a text filter and a popup of actions for
 * each row. The allAssets field holds every row and visibleAssets holds the rows shown. They start
 * as the same list, and they differ only while the filter has published a subset. Tapping a card
 * records the row's AssetGuid in GlobalDataStore and opens a popup. Its actions open an edit
 * screen, remove or mark the asset in the database, open a repair action list, or toggle the row's
 * relocating mark. The activity title is rewritten with shown and total counts after construction,
 * filtering and deletion. A five-second timer clears the selection highlight kept in prev_sel_rl.
 */
package asset.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.R;
import com.zalvevel.asset.CyAssetInfo;
import com.zalvevel.asset.CyAssetList;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * List adapter whose filter swaps visibleAssets and whose click listeners share the popup, action
 * items and highlight fields below.
 */
public class AssetArrayAdapter extends BaseAdapter implements Filterable {

    /**
     * Replaced on every card tap; the action listeners and dismiss_task always dismiss whichever
     * popup is current.
     */
    ActionPopup popup = null;
    /**
     * One runnable is reused for every tap, so removeCallbacks on the tapped view can cancel its
     * earlier pending dismissal before a new one is posted.
     */
    DismissPopupTask dismiss_task = new DismissPopupTask();
    /**
     * Layout of the last card drawn with the selection highlight; cleared by mRunnable and by the
     * next card tap.
     */
    RelativeLayout prev_sel_rl = null;

    /**
     * Rows read by getCount, getItem and getView; replaced whenever the filter publishes results.
     */
    public ArrayList visibleAssets;
    /**
     * The full list the filter searches; it is the same object as visibleAssets until a non-empty
     * filter publishes a new list.
     */
    public ArrayList allAssets;
    CyAssetList ActivityInstance;
    private LayoutInflater inflater;

    /**
     * Built once and reused by every popup; each tap rebinds their click listeners to the tapped
     * row.
     */
    ActionItem editAction;
    ActionItem deleteAction;
    ActionItem repairAction;
    ActionItem relocateAction;

    /**
     * Both list fields are assigned the passed list itself, so they alias it; with 12 rows the
     * title becomes "<address>: Assets (12)".
     */
    public AssetArrayAdapter(CyAssetList ai, ArrayList list) {
       
        Logger.log("AssetArrayAdapter AssetArrayAdapter ");

        this.ActivityInstance = ai;
        this.visibleAssets = list;
        this.allAssets = list;
        inflater         = LayoutInflater.from(ActivityInstance);

        ActivityInstance.setTitle(GlobalDataStore.locationAddress + ": Assets (" + list.size() + ")");
        
        editAction = new ActionItem();
        editAction.setTitle(ai.getString(R.string.edit));
        editAction.setIcon(ActivityInstance.getResources().getDrawable(R.drawable.ic_edit));

        deleteAction = new ActionItem();
        deleteAction.setTitle(ai.getString(R.string.delete));
        deleteAction.setIcon(ActivityInstance.getResources().getDrawable(R.drawable.ic_delete));

        repairAction = new ActionItem();
        repairAction.setTitle(ai.getString(R.string.repair));
        repairAction.setIcon(ActivityInstance.getResources().getDrawable(R.drawable.ic_repair));

        relocateAction = new ActionItem();
        relocateAction.setTitle(ai.getString(R.string.relocate));
        relocateAction.setIcon(ActivityInstance.getResources().getDrawable(R.drawable.ic_relocate));
    }
    
    /**
     * Caches a card's child views in the card's tag so a recycled card skips the findViewById
     * lookups.
     */
    public static class ViewHolder {

        public TextView codeView;
        public TextView descriptionView;
        public TextView quantityView;
        public TextView typeView;
        public RelativeLayout rl;
    }

    // removes the selection highlight unless assets are being relocated
    private Runnable mRunnable = new Runnable() {
        public void run() {
            if (prev_sel_rl != null && GlobalDataStore.isRelocating == false)
                prev_sel_rl.setBackgroundResource(android.R.color.transparent);
        }
    };

    /**
     * Called from the timer task, which runs on the java.util.Timer thread; runOnUiThread moves
     * the background change onto the UI thread where views may be touched.
     */
    private void run() {
        ActivityInstance.runOnUiThread(mRunnable);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public final int getCount() {
        return visibleAssets.size();
    }

    /**
     * Creates one AssetFilter lazily and returns that same instance on later calls.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new AssetFilter();
        }
        return filter;
    }

    public final Row getItem(int position) {

        return (Row) visibleAssets.get(position);

    }

    /**
     * The id is just the position, so ids shift whenever filtering changes the list.
     */
    public final long getItemId(int i) {
        return (long) i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.asset_card, parent, false);

            holder = new ViewHolder();
            holder.descriptionView = ((TextView) convertView.findViewById(R.id.asset_title));
            holder.quantityView = ((TextView) convertView.findViewById(R.id.quantity));
            holder.codeView = ((TextView) convertView.findViewById(R.id.comparator));
            holder.typeView = ((TextView) convertView.findViewById(R.id.asset_type));
            holder.rl = ((RelativeLayout) convertView.findViewById(R.id.asset_list_item_rl));
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }//end if/else

        // With no visible rows the inflated or recycled view is returned without binding.
        if (visibleAssets.size() <= 0)
            return convertView;

        // A position at or past the end of the current list leaves the view unbound.
        if (visibleAssets.size() > position) {

            Row asset = (Row) visibleAssets.get(position);

            String strDesc = asset.getValue("Description");

            String strQuantity = "Items " + asset.getValue("Quantity");
            holder.quantityView.setText(strQuantity);
            // A quantity of "1" hides the count; "3" shows "Items 3".
            if (asset.getValue("Quantity").equalsIgnoreCase("1")) {
                holder.quantityView.setVisibility(View.GONE);
            } else {
                holder.quantityView.setVisibility(View.VISIBLE);
            }

            // Reset first because a recycled card may still carry another row's tint.
            holder.rl.setBackgroundResource(android.R.color.transparent);
            if (asset.getValue("ReLocating").equalsIgnoreCase("1")) {
                holder.rl.setBackgroundResource(R.color.light_blue);
            }
            String selgui = GlobalDataStore.selectedAssetGuid;
            // The selected guid is compared with this row's AssetGuid ignoring case.
            if (selgui != null && selgui.equalsIgnoreCase(asset.getValue("AssetGuid"))) {
                prev_sel_rl = (RelativeLayout) convertView.findViewById(R.id.asset_list_item_rl);
                prev_sel_rl.setBackgroundResource(R.color.light_blue);

                // clear the highlight of the selected asset after five seconds
                TimerTask task = new TimerTask() {
                    public void run() {
                        AssetArrayAdapter.this.run();
                    }
                };

                // Each redraw of the selected row schedules another clear on the shared timer,
                // 5000 ms after that redraw.
                GlobalDataStore.timer.schedule(task, 5000);
            }

            holder.typeView.setText(asset.getValue("AssetType"));
            holder.descriptionView.setText(strDesc);
            holder.codeView.setText(asset.getValue("AssetCode"));
            // A new listener is attached per bind so a recycled card always acts on the row it now
            // shows.
            convertView.setOnClickListener(new AssetClickListener(this, asset));
        }//end if

        return convertView;
    }

    public boolean isEnabled(int position) {
        if (position >= 0 && position <= visibleAssets.size()) {
            return true;
        } else {
            return false;
        }

    }

    private class AssetFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults openassetsresults = new FilterResults();

            ArrayList openassets = new ArrayList();

            String filter_string = "";
            String compiled_row = null;

            if (constraint != null && constraint.toString().length() > 0) {
                 for (int i = 0; i < allAssets.size(); i++) {
                    Row s = (Row) allAssets.get(i);
                    compiled_row = "";
                    compiled_row += ((s.getValue("Description") == null) ? "" : s.getValue("Description").toLowerCase());
                    compiled_row += ((s.getValue("AssetCode") == null) ? "" : s.getValue("AssetCode").toLowerCase());
                    compiled_row += ((s.getValue("AssetType") == null) ? "" : s.getValue("AssetType").toLowerCase());
                    filter_string = constraint.toString().toLowerCase();
                    if (compiled_row.contains(filter_string)) {
                        openassets.add(s);
                    }
                }

                openassetsresults.values = openassets;
                openassetsresults.count = openassets.size();

            } else {

                // A null or empty constraint returns allAssets itself, so publishing it makes both
                // fields point to one list again.
                synchronized (allAssets) {
                    openassetsresults.values = allAssets;
                    openassetsresults.count = allAssets.size();
                }
            }

            return openassetsresults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
             // Runs on the UI thread; 12 of 12 rows gives "(12)", while 3 matches out of 12 gives
             // "(3/12)".
             visibleAssets = (ArrayList) results.values;

            // Sizes are compared, so a filter matching every row also shows the plain count.
            if (visibleAssets.size() == allAssets.size()) {
                ActivityInstance.setTitle(GlobalDataStore.locationAddress + ": Assets (" + allAssets.size() + ")");
            } else {
                ActivityInstance.setTitle(GlobalDataStore.locationAddress + ": Assets (" + visibleAssets.size() + "/" + allAssets.size() + ")");
            }
            notifyDataSetChanged();
        }
    }

    private AssetFilter filter;

    /**
     * Posted 5000 ms after a popup opens; it dismisses the current popup, if any.
     */
    class DismissPopupTask implements Runnable {
        @Override
        public void run() {

            if (popup != null) {
                popup.dismiss();
            }
        }
    }

    /**
     * Holds the row captured when the card was bound, and builds that row's popup on tap.
     */
    class AssetClickListener implements View.OnClickListener {
        final Row row;
        final AssetArrayAdapter adapter;

        AssetClickListener(AssetArrayAdapter adapter, Row row) {
            this.adapter = adapter;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored entirely while isAutoSync is set.
            if (GlobalDataStore.isAutoSync) {
                return;
            }
            if (adapter.prev_sel_rl != null) {
                adapter.prev_sel_rl.setBackgroundResource(android.R.color.transparent);
            }
            // The next getView of this row sees the guid and draws the highlight on it.
            GlobalDataStore.selectedAssetGuid = row.getValue("AssetGuid");
             
            // The new popup is anchored on the tapped card; storing it in the field lets the
            // action listeners and dismiss_task reach it.
            popup = new ActionPopup(v);

            // EDIT
            editAction.setOnClickListener(new EditClickListener(this));

            // DELETE
            deleteAction.setOnClickListener(new DeleteClickListener(this));

            // REPAIR
            repairAction.setOnClickListener(new RepairClickListener(this));

            // RELOCATE
            relocateAction.setOnClickListener(new RelocateClickListener(this));
            // Reset each time because the shared item may still carry the stop_relocating title
            // from an earlier row.
            relocateAction.setTitle(adapter.ActivityInstance.getString(R.string.relocate));
            // A row already marked gets only the relocate item, titled to stop. An unmarked row
            // outside relocating mode gets edit, delete and repair. An unmarked row during
            // relocating mode gets only relocate. In every case, relocate is added only while
            // relocateDisabled is false.
            if (row.getValue("ReLocating").equalsIgnoreCase("1")) {
                relocateAction.setTitle(adapter.ActivityInstance.getString(R.string.stop_relocating));
            } else if (GlobalDataStore.isRelocating == false) {
                adapter.popup.addAction(editAction);
                adapter.popup.addAction(deleteAction);
                adapter.popup.addAction(repairAction);
            }

            // not allowed to move !
            if (GlobalDataStore.relocateDisabled == false)
                adapter.popup.addAction(relocateAction);

            adapter.popup.setAnimationStyle(4);
            popup.setOnDismissListener(new PopupDismissListener(this));
            popup.show();
            // Removing first means reopening from the same card gets a full 5000 ms before the
            // automatic dismissal.
            v.removeCallbacks(dismiss_task);
            v.postDelayed(dismiss_task, 5000);

        }//end onClick()

        /**
         * Opens CyAssetInfo for result with the row's AssetGuid and the current location guid.
         */
        class EditClickListener implements View.OnClickListener {

            final AssetClickListener clickListener;

            EditClickListener(AssetClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(View v) {
                clickListener.adapter.popup.dismiss();

                Logger.log("AssetArrayAdapter AssetArrayAdapter btnEdit");

                Bundle bundle = new Bundle();
                bundle.putString("AssetGuid", clickListener.row.getValue("AssetGuid"));
                bundle.putString("LocationGuid", GlobalDataStore.locationGuid);
                Intent intent3 = new Intent(clickListener.adapter.ActivityInstance, CyAssetInfo.class);
                intent3.putExtras(bundle);
                clickListener.adapter.ActivityInstance.startActivityForResult(intent3, 222);

            }
        }

        /**
         * Dismisses the popup and asks for confirmation; only the yes button changes anything.
         */
        class DeleteClickListener implements View.OnClickListener {

            final AssetClickListener clickListener;

            DeleteClickListener(AssetClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(View v) {
                Logger.log("AssetArrayAdapter AssetArrayAdapter btnDelete");
                clickListener.adapter.popup.dismiss();

                AlertDialog.Builder alert = new AlertDialog.Builder(clickListener.adapter.ActivityInstance);
                alert.setTitle(R.string.ask_delete_title);
                alert.setMessage(R.string.ask_delete);
                alert.setPositiveButton(R.string.yes, new ConfirmDeleteListener(this));
                alert.setNegativeButton(R.string.no, new CancelDeleteListener(this));
                alert.show();

            }

            class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                final DeleteClickListener deleteListener;

                ConfirmDeleteListener(DeleteClickListener deleteListener) {
                    this.deleteListener = deleteListener;
                }

                /**
                 * Rows with Rec_Status '3' are deleted before the remaining rows are set to '5'.
                 * Reversing the order would set every row to '5' first, and the deletes would then
                 * match nothing. Assets are handled before their Actions rows.
                 */
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        // quotes in the guid are doubled so it stays inside the SQL literal
                        String assetGuid = deleteListener.clickListener.row.getValue("AssetGuid");
                        // A null guid stays null and is concatenated into the SQL as the text
                        // null.
                        String safeGuid = assetGuid == null ? null : assetGuid.replace("'", "''");
                        String sql = "DELETE FROM Assets WHERE AssetGuid = '" + safeGuid + "' AND Rec_Status = '3'";
                        GlobalDataStore.database.executeNonQuery(sql);
                        sql = "UPDATE Assets SET Rec_Status = '5'" +
                                "WHERE AssetGuid = '" + safeGuid + "'";
                        GlobalDataStore.database.executeNonQuery(sql);
                        sql = "DELETE FROM Actions WHERE AssetGuid = '" + safeGuid + "' AND Rec_Status = '3'";
                        GlobalDataStore.database.executeNonQuery(sql);
                        sql = "UPDATE Actions SET Rec_Status = '5'" +
                                "WHERE AssetGuid = '" + safeGuid + "'";
                        GlobalDataStore.database.executeNonQuery(sql);

                        // The row is removed from visibleAssets and, when a filter has made them
                        // different lists, from allAssets as well.
                        deleteListener.clickListener.adapter.visibleAssets.remove(deleteListener.clickListener.row);
                        // The lists are compared by reference; when both fields hold one list, the
                        // first remove has already taken the row out of it.
                        if (deleteListener.clickListener.adapter.allAssets != deleteListener.clickListener.adapter.visibleAssets)
                            deleteListener.clickListener.adapter.allAssets.remove(deleteListener.clickListener.row);
                        // Flags the activity so it knows data changed.
                        deleteListener.clickListener.adapter.ActivityInstance.hasChanges = true;
                        // The title shows the counts after removal, in the same format as the filter.
                        deleteListener.clickListener.adapter.ActivityInstance.setTitle(GlobalDataStore.locationAddress + ": Assets (" + deleteListener.clickListener.adapter.visibleAssets.size() + (deleteListener.clickListener.adapter.visibleAssets.size() == deleteListener.clickListener.adapter.allAssets.size() ? "" : "/" + deleteListener.clickListener.adapter.allAssets.size()) + ")");
                        deleteListener.clickListener.adapter.notifyDataSetChanged();
                    } catch (CypDatabase.DatabaseException ex) {
                       
                    }
                }
            }

            /**
             * The no button does nothing beyond the dialog closing itself.
             */
            class CancelDeleteListener implements DialogInterface.OnClickListener {

                final DeleteClickListener deleteListener;

                CancelDeleteListener(DeleteClickListener deleteListener) {
                    this.deleteListener = deleteListener;
                }

                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }
        }

        /**
         * Sets the global isForRepairs flag and opens CyActionList for result, passing the asset
         * guid under QuestionGuid and its description under Question.
         */
        class RepairClickListener implements View.OnClickListener {

            final AssetClickListener clickListener;

            RepairClickListener(AssetClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(View v) {
                clickListener.adapter.popup.dismiss();

                Logger.log("AssetArrayAdapter AssetArrayAdapter btnRepair");

                GlobalDataStore.isForRepairs = true;

                Bundle bundle = new Bundle();
                bundle.putString("QuestionGuid", clickListener.row.getValue("AssetGuid"));
                bundle.putString("LocationGuid", GlobalDataStore.locationGuid);
                bundle.putString("Question", clickListener.row.getValue("Description"));
                bundle.putString("PackageLocationGuid", "00000000-0000-0000-0000-000000000000");
                bundle.putBoolean("ThisIsForRepairs", true);
                Intent intent4 = new Intent(clickListener.adapter.ActivityInstance, CyActionList.class);
                intent4.putExtras(bundle);
                clickListener.adapter.ActivityInstance.startActivityForResult(intent4, 222);

            }
        }

        /**
         * Toggles the row's ReLocating mark and keeps relocatingCount in step. Marking two rows
         * gives a count of 2, and unmarking one leaves the mode on. Unmarking the other brings the
         * count to 0 and ends relocating mode.
         */
        class RelocateClickListener implements View.OnClickListener {

            final AssetClickListener clickListener;

            RelocateClickListener(AssetClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onClick(View v) {
                clickListener.adapter.popup.dismiss();

                Logger.log("AssetArrayAdapter AssetArrayAdapter btnRelocate");

                // Only the first mark switches relocating mode on and tells the activity.
                if (GlobalDataStore.isRelocating == false) {
                    GlobalDataStore.isRelocating = true;
                    clickListener.adapter.ActivityInstance.updateRelocatingState();
                }

                // relocating mode ends when no asset is marked any more
                if (clickListener.row.getValue("ReLocating").equalsIgnoreCase("1")) {
                    clickListener.row.setValue("ReLocating", "0");
                    GlobalDataStore.relocatingCount--;
                    if(GlobalDataStore.relocatingCount == 0) {
                        GlobalDataStore.isRelocating = false;
                        clickListener.adapter.ActivityInstance.updateRelocatingState();
                    }
                } else {
                    clickListener.row.setValue("ReLocating", "1");
                    GlobalDataStore.relocatingCount++;
                }
                // Redraws so marked rows show the light blue tint.
                clickListener.adapter.notifyDataSetChanged();

            }
        }

        /**
         * Attached to every popup; its onDismiss does nothing.
         */
        class PopupDismissListener implements PopupWindow.OnDismissListener {

            final AssetClickListener clickListener;

            PopupDismissListener(AssetClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onDismiss() {
            }
        }
    }
}
