/*
 * Backs one staff member's document list. Rows show the title and note, and the row whose
 * StaffImageGuid equals GlobalDataStore.selectedImageGuid is highlighted for 5 seconds when bound.
 * A tap opens a popup with View and Edit. View finds the document's file, copying it from the
 * backup folder into the image store when needed, and hands it to an external viewer through an
 * ACTION_VIEW intent. Edit opens CyStaffDocumentInfo for the row. items and allItems start as the
 * same list, and DocumentFilter narrows items by title and updates the title count.
 */
package app.staff;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvevel.R;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.staff.CyStaffDocumentInfo;
import com.zalvevel.staff.CyStaffDocumentList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.TimerTask;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.Logger;
import app.util2.Row;

public class StaffDocumentArrayAdapter extends BaseAdapter implements Filterable {
    private CyStaffDocumentList activity;
    /**
     * List being shown; DocumentFilter replaces it, while allItems keeps the full set.
     */
    public ArrayList items;
    public ArrayList allItems;
    private LayoutInflater inflater;
    private ContextWrapper contextWrapper;
    private DocumentFilter filter;
    private ActionPopup popup;
    /**
     * Created once and reused by every popup. Each row tap replaces their listeners, so they act
     * on the last tapped row.
     */
    private ActionItem editAction, deleteAction, viewAction;

    /**
     * Row of the latest tap, set before its popup is shown.
     */
    public Row selectedItem = null;

    /**
     * Posted on the tapped row view 5 seconds after a tap to dismiss the popup.
     */
    private ClearHighlightTask clearTask = new ClearHighlightTask();
    private RelativeLayout highlightedView = null;
    /**
     * Reached only through postClearHighlight, because the reset is scheduled on
     * GlobalDataStore.timer, whose tasks run off the UI thread.
     */
    private Runnable clearHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            if (highlightedView != null)
                highlightedView.setBackgroundResource(android.R.color.transparent);
        }
    };

    public StaffDocumentArrayAdapter(final CyStaffDocumentList activity, final ArrayList items) {
        Logger.log("StaffDocumentArrayAdapter StaffDocumentArrayAdapter ");
        this.activity = activity;
        this.items = items;
        this.allItems = items;
        this.inflater = LayoutInflater.from(activity);

        // The staff name was stored by the staff list's row tap, e.g. "Ann Lee: Documents (5)".
        this.activity.setTitle(GlobalDataStore.selectedStaffName + ": Documents (" + items.size() + ")");

        //region editAction
        editAction = new ActionItem();
        editAction.setTitle(this.activity.getString(R.string.btnEdit));
        editAction.setIcon(this.activity.getResources().getDrawable(R.drawable.edit));
        //endregion

        //region deleteAction
        deleteAction = new ActionItem();
        deleteAction.setTitle(this.activity.getString(R.string.btnDelete));
        deleteAction.setIcon(this.activity.getResources().getDrawable(R.drawable.delete));
        //endregion

        viewAction = new ActionItem();
        viewAction.setTitle(this.activity.getString(R.string.btnView));
        viewAction.setIcon(this.activity.getResources().getDrawable(R.drawable.info));

        contextWrapper = new ContextWrapper(activity);
    }

    /**
     * Called from a TimerTask; moves the highlight reset onto the UI thread.
     */
    private void postClearHighlight() {
        this.activity.runOnUiThread(clearHighlightRunnable);
    }

    /**
     * Looks in the image store first. If the file is missing there, it is copied from the backup
     * folder and the copy is opened. For name "a.pdf" that means storagePath +
     * "/ZalvevelImages/Staff/a.pdf", then backupPath + "/Staff/a.pdf". A failed copy, or a file
     * missing from both places, only shows a toast.
     */
    private void openDocument(final String name) {
        String filepath = GlobalDataStore.storagePath + "/ZalvevelImages/Staff/" + name;
        final File storedFile = new File(filepath);

        if (storedFile.exists()) {
            launchViewer(filepath);
        } else {
            File dir = new File(GlobalDataStore.backupPath + "/Staff/");
            final File backupFile = new File(dir, name);

            if (backupFile.exists()) {
                try {
                    // On success copyFile opens the copy itself, so no launchViewer call follows
                    // here.
                    copyFile(backupFile, storedFile);
                } catch (IOException e) {
                    Toast.makeText(this.activity, "Can not open this document", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this.activity, "Can not open this document", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void launchViewer(final String filepath) {
        File file = new File(filepath);
        Uri path;

        path = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri value = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(value, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(path, type);
        }

        // When no installed app handles the type, it shows the same toast as for a missing file.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.activity, "Can not open this document", Toast.LENGTH_SHORT).show();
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

    /**
     * The DocumentViewHolder tag means findViewById runs only when a row view is first inflated.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View cview = convertView;
        DocumentViewHolder holder;

        if (cview == null) {
            cview = this.inflater.inflate(R.layout.row_staff_document, parent, false);

            holder = new DocumentViewHolder();
            holder.titleView = cview.findViewById(R.id.tvDocumentRowTitle);
            holder.noteView = cview.findViewById(R.id.tvDocumentRowSubTitle);
            holder.rowLayout = cview.findViewById(R.id.rlDocumentRow);
            cview.setTag(holder);
        } else {
            holder = (DocumentViewHolder) cview.getTag();
        }

        // A position outside items leaves the view as it was.
        if ((this.items.size() > 0) && (this.items.size() > position)) {
            final Row row = (Row) this.items.get(position);
            final String title = row.getValue("Title");
            String note = row.getValue("Note");
            note = note == null ? "" : note;
            holder.titleView.setText(title);
            holder.noteView.setText(note);
            // Reset first, because a recycled view may still carry an earlier highlight.
            holder.rowLayout.setBackgroundResource(android.R.color.transparent);

            // Every bind of the selected document's row schedules another 5 second reset.
            if ((GlobalDataStore.selectedImageGuid != null) && (GlobalDataStore.selectedImageGuid.equalsIgnoreCase(row.getValue("StaffImageGuid")))) {
                highlightedView = cview.findViewById(R.id.rlDocumentRow);
                highlightedView.setBackgroundResource(R.color.highlight);

                GlobalDataStore.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        postClearHighlight();
                    }
                }, 5000);
            }

            // Ignored while auto-sync runs. Otherwise the row becomes selectedItem and its
            // StaffImageGuid becomes selectedImageGuid, so this row is highlighted the next time
            // it is bound. Then the popup is built for this row.
            cview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GlobalDataStore.isAutoSync)
                        return;

                    if (highlightedView != null)
                        highlightedView.setBackgroundResource(android.R.color.transparent);

                    selectedItem = row;
                    GlobalDataStore.selectedImageGuid = selectedItem.getValue("StaffImageGuid");
                    popup = new ActionPopup(v);

                    // Sends the row's StaffImageGuid to CyStaffDocumentInfo with request code 333.
                    editAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            Logger.log("StaffDocumentArrayAdapter StaffDocumentArrayAdapter btnEdit");

                            Bundle b = new Bundle();
                            b.putString("StaffImageGuid", row.getValue("StaffImageGuid"));
                            Intent i = new Intent(activity, CyStaffDocumentInfo.class);
                            i.putExtras(b);
                            activity.startActivityForResult(i, 333);
                        }
                    });

                    deleteAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            Logger.log("StaffDocumentArrayAdapter StaffDocumentArrayAdapter btnDelete");
                        }
                    });

                    // Opens the file named by the row's Data value.
                    viewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            Logger.log("StaffDocumentArrayAdapter StaffDocumentArrayAdapter btnView");

                            final String name = row.getValue("Data");
                            openDocument(name);
                        }
                    });

                    popup.addItem(viewAction);
                    popup.addItem(editAction);
                    popup.setDirection(4);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });

                    popup.show();

                    // Removing the pending task first means repeated taps on the same row restart
                    // the 5 second countdown instead of stacking dismissals.
                    v.removeCallbacks(clearTask);
                    v.postDelayed(clearTask, 5000);
                }
            });
        }

        return cview;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so all filtering goes through one DocumentFilter.
        if (filter == null)
            filter = new DocumentFilter();

        return filter;
    }

    public static class DocumentViewHolder {
        public TextView titleView;
        public TextView noteView;
        public RelativeLayout rowLayout;

        public DocumentViewHolder() {
        }
    }

    private class DocumentFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            final ArrayList<Row> nList = new ArrayList();
            Row row;
            String title;

            if ((constraint != null) && (constraint.toString().length() > 0)) {
                for (int i = 0; i < allItems.size(); i++) {
                    row = (Row) allItems.get(i);
                    title = row.getValue("Title");

                    if (title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        nList.add(row);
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
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            items = (ArrayList<Row>) filterResults.values;

            if (items.size() == allItems.size()) {
                activity.setTitle(GlobalDataStore.selectedStaffName + ": Documents (" + allItems.size() + ")");
            } else {
                activity.setTitle(GlobalDataStore.selectedStaffName + ": Documents (" + items.size() + "/" + allItems.size() + ")");
            }

            notifyDataSetChanged();
        }
    }

    class ClearHighlightTask implements Runnable {
        @Override
        public void run() {
            // Dismisses the popup if a row has been tapped since the adapter was built.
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
        return (position < 0) || (position > items.size()) ? false : true;
    }

    /**
     * Creates destFile's folders and the empty file when they are absent, copies sourceFile into
     * it, and then opens the copy with launchViewer. Both channels are closed in every case. If
     * opening a stream or the transfer throws, destFile is deleted so a failed copy is not left
     * behind for openDocument's existence check, and the IOException passes to the caller.
     */
    public void copyFile(final File sourceFile, final File destFile) throws IOException {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        boolean copied = false;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Transfers source.size() bytes, writing from position 0 of destFile.
            destination.transferFrom(source, 0, source.size());
            // Set before launchViewer runs, so the finally block keeps the copied file even if
            // opening it throws.
            copied = true;
            launchViewer(destFile.getAbsolutePath());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
            if (!copied) {
                destFile.delete();
            }
        }
    }
}
