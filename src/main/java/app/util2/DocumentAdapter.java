/*
 * Binds a list of Row records to list items, drawing each row either as a folder (viewType 1) or
 * as a document, and opening the matching screen or file when an item is tapped. Each call to
 * getView picks a layout once per new view and caches its children in a ViewHolder, then resets
 * every visual property on each bind, because recycled views keep the state of the row they last
 * showed. Tapping a document marks it looked at in the database, updates the in-memory Row, opens
 * the attachment with an ACTION_VIEW intent and schedules a redraw five seconds later. Title
 * filtering replaces the displayed list while keeping the unfiltered list.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalvevel.common.CyDocuments;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DocumentAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    /**
     * items is the list currently shown and allItems is the unfiltered source. Both start as the
     * same list object passed to the constructor, and only publishResults later points items at a
     * different list.
     */
    public ArrayList items;
    public ArrayList allItems;
    private Activity activity;
    /**
     * A single instance is reused so that removeCallbacks can find and cancel a refresh that is
     * still pending before a new one is posted.
     */
    private RefreshTask refreshTask = new RefreshTask();
    private ItemFilter filter;

    public DocumentAdapter(Activity activity, ArrayList items) {
        Logger.log("DocumentArrayAdapter DocumentArrayAdapter");
        this.activity = activity;
        this.items = items;
        this.allItems = items;

        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Row getItem(int i) {
        return (Row) items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The layout is chosen only when a view is first inflated, so a recycled view keeps the
        // layout it was inflated with.
        if (convertView == null) {
            if (GlobalDataStore.isSmartPanel)
                convertView = inflater.inflate(R.layout.row_document_smart_panel, parent, false);
            else
                convertView = inflater.inflate(R.layout.row_document, parent, false);

            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.mainLayout);
            holder.titleView = (TextView) convertView.findViewById(R.id.recordDisplay);
            holder.priorityIcon = (ImageView) convertView.findViewById(R.id.priorityIcon);
            holder.statusView = (TextView) convertView.findViewById(R.id.statusField);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iconView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // viewType is parsed on every bind, so each row must carry a numeric viewType. A value of
        // 1 takes the folder branch and any other number takes the document branch.
        final Row row = (Row) items.get(position);
        int viewType = Integer.parseInt(row.getValue("viewType"));
        // The green default is set before branching so a document row never inherits the red of a
        // recycled folder view with unread items.
        holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.zalvevel_green_font));

        if (viewType == 1) {
            // folder row background colour
            holder.layout.setBackgroundResource(R.color.folder_row_background);
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            int unReadCount = Integer.parseInt(row.getValue("UnReadCount"));

            // With Name "Reports" and UnReadCount 3 the title reads "Reports ( 3 )" in red. A
            // count of 0 or less shows only the name in green.
            if (unReadCount > 0) {
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.zalvevel_red_font));
                holder.titleView.setText(row.getValue("Name") + " ( " + unReadCount + " )");
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.zalvevel_green_font));
                holder.titleView.setText(row.getValue("Name"));
            }

            holder.statusView.setText("");
            holder.priorityIcon.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            String base64Icon = row.getValue("Icon");

            // The icon is Base64 image data. A decode failure, an unreadable image, an
            // OutOfMemoryError or any other exception all fall back to the folder drawable, so the
            // icon slot is never left with a stale bitmap.
            if (base64Icon != null && base64Icon.length() > 0) {
                try {
                    byte[] decodedString = android.util.Base64.decode(base64Icon.getBytes(), android.util.Base64.DEFAULT);
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    if (decodedBitmap != null) {
                        // Decoded icons are scaled to 50 by 50 pixels, with filtering, whatever
                        // their source size.
                        Bitmap resized = Bitmap.createScaledBitmap(decodedBitmap, 50, 50, true);
                        holder.iconView.setImageBitmap(resized);
                    } else {
                        holder.iconView.setImageResource(R.drawable.folder);
                    }
                } catch (OutOfMemoryError e) {
                    holder.iconView.setImageResource(R.drawable.folder);
                } catch (Exception e) {
                    holder.iconView.setImageResource(R.drawable.folder);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.folder);
            }

            // The listener is replaced on every bind, so a recycled view always acts for the row
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The folder is published through GlobalDataStore and also passed as intent
                    // extras before CyDocuments starts with request code 2101.
                    GlobalDataStore.selectedFolderGuid = row.getValue("FolderGuid");
                    GlobalDataStore.currentFolderName = row.getValue("Name");
                    Intent intent = new Intent(activity, CyDocuments.class);
                    intent.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
                    intent.putExtra("folderName", GlobalDataStore.currentFolderName);
                    activity.startActivityForResult(intent, 2101);
                }
            });
        } else {
            // The folder icon is hidden here because a recycled folder view would otherwise still
            // show it.
            holder.iconView.setVisibility(View.GONE);
            String modifiedDate = row.getValue("AddedDate");
            String todayDate = DateUtils.getNowIso();

            // Older dates show as month and day, for example "Mar 4". Dates on the current day
            // show the time instead, lowercased after formatting, for example "3:05 PM" becomes
            // "3:05 pm".
            DateFormat df = new SimpleDateFormat("MMM d");
            boolean isToday = false;

            if (DateUtils.isSameDayOf(todayDate, modifiedDate)) {
                df = new SimpleDateFormat("h:mm aa");
                isToday = true;
            }

            // If AddedDate cannot be parsed, the raw AddedDate string is shown unchanged.
            try {
                Date parsedDate = DateUtils.parseDate(modifiedDate);
                modifiedDate = df.format(parsedDate);

                if (isToday)
                    modifiedDate = modifiedDate.toLowerCase();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A LookedAt value other than "true", ignoring case, counts as not looked at, so the
            // title is drawn bold.
            boolean lookedAt = false;

            try {
                lookedAt = Boolean.parseBoolean(row.getValue("LookedAt"));
            } catch (Exception ex) {
            }

            holder.titleView.setTypeface(Typeface.DEFAULT);

            if (!lookedAt)
                holder.titleView.setTypeface(null, Typeface.BOLD);
            else
                holder.titleView.setTypeface(null, Typeface.NORMAL);

            // The date is shown only when an attachment name is present. Otherwise the status
            // reads "Not downloaded", matching the click handler, which ignores rows without an
            // attachment.
            if (row.getValue("Attachment") != null && row.getValue("Attachment").length() > 0)
                holder.statusView.setText(modifiedDate);
            else
                holder.statusView.setText("Not downloaded");

            holder.titleView.setText(row.getValue("Title"));
            int priority = 0;

            try {
                priority = Integer.parseInt(row.getValue("Priority"));
            } catch (Exception ex) {
            }

            holder.priorityIcon.setVisibility(View.GONE);

            // Only priority 2 shows the red exclamation. Any other value, including one that fails
            // to parse and stays 0, leaves the icon hidden.
            if (priority == 2) {
                holder.priorityIcon.setImageResource(R.drawable.red_exclamation);
                holder.priorityIcon.setVisibility(View.VISIBLE);
            }

            // The background is reset on each bind, which also clears the highlight set when a
            // document is opened once the list is redrawn.
            holder.layout.setBackgroundResource(android.R.color.transparent);

            // holder is assigned in two branches and so is not effectively final. This copy lets
            // the click listener capture it.
            ViewHolder finalHolder = holder;

            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // A missing attachment, null or "", stops here.
                    if (row.getValue("Attachment") == null || row.getValue("Attachment").length() == 0) {
                        return;
                    }

                    // The flag is read again at click time because an earlier click may already
                    // have set it on this Row.
                    boolean lookedAt = false;

                    try {
                        lookedAt = Boolean.parseBoolean(row.getValue("LookedAt"));
                    } catch (Exception ex) {
                    }

                    if (!lookedAt) {
                        try {
                            // Marks the document as looked at with the current time and Rec_Status
                            // '4'. Guid values have single quotes doubled before being placed in
                            // the SQL literal.
                            String query = "UPDATE DocumentsForSite SET LookedAt = 'true', LookedAtOnDateTime = '" + DateUtils.getNowIso() + "', Rec_Status = '4' WHERE DocumentGuid = '" + escapeLiteral(row.getValue("DocumentGuid")) + "' AND LocationGuid = '" + escapeLiteral(row.getValue("LocationGuid")) + "'";
                            GlobalDataStore.database.executeSql(query);
                            // The Row is updated in memory as well so the redraw shows the title
                            // in normal weight without reloading from the database.
                            row.setValue("LookedAt", "true");
                            notifyDataSetChanged();

                            // The status table is updated only when a matching status row already
                            // exists, so no status row is created here.
                            query = "SELECT Rec_Status FROM DocumentsForSiteStatus WHERE DocumentGuid = '" + escapeLiteral(row.getValue("DocumentGuid")) + "' AND LocationGuid = '" + escapeLiteral(row.getValue("LocationGuid")) + "'";
                            ArrayList data = GlobalDataStore.database.selectRows(query);

                            if (!data.isEmpty()) {
                                Row firstRecord = (Row) data.get(0);

                                try {
                                    CommonUtils.normalizeType(Integer.parseInt(firstRecord.getValue("Rec_Status")));
                                } catch (Exception eee) { }

                                // Sets Status to 2 and changes Rec_Status from '-1' to '4'. Any
                                // other Rec_Status is kept as it is.
                                query = "UPDATE DocumentsForSiteStatus SET Status = 2, ModifiedDateTime = '" + DateUtils.getNowIso() + "', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE DocumentGuid = '" + escapeLiteral(row.getValue("DocumentGuid")) + "' AND LocationGuid = '" + escapeLiteral(row.getValue("LocationGuid")) + "'";

                                GlobalDataStore.database.executeSql(query);
                            }
                        } catch (Exception exx) {
                            // Database errors are logged and do not stop the document from opening
                            // below.
                            Log.v("ZalvevelSQM", "Change Document LookedAt - " + exx.getMessage());
                        }
                    }

                    try {
                        // Attachments are resolved under storagePath/ZalvevelImages.
                        final File file = new File(GlobalDataStore.storagePath + "/" + "ZalvevelImages/" + row.getValue("Attachment"));

                        if (file.exists()) {
                            Uri path = Uri.fromFile(file);

                            String fileURL = GlobalDataStore.storagePath + "/" + "ZalvevelImages/" + row.getValue("Attachment");
                            // The MIME type is looked up from the lowercased file extension and
                            // may be null for an unknown extension.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileURL.toLowerCase()));

                            Log.v("ZalvevelSQM", "URL - " + fileURL + ": " + mimeType);

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // From Android N, file URIs cannot be passed to other apps, so a
                            // FileProvider content URI under the package name plus ".provider" is
                            // used with a temporary read grant. Older versions pass the file URI
                            // directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                                intent.setDataAndType(contentUri, mimeType);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else
                                intent.setDataAndType(path, mimeType);

                            // The highlight is set only after startActivity returns. If no app can
                            // open the file, the exception goes to the outer catch and the row is
                            // not highlighted.
                            activity.startActivity(intent);
                            // highlight colour for an opened document
                            finalHolder.layout.setBackgroundResource(R.color.row_highlight);
                        } else {
                            // When the attachment file is not on disk, handling is passed to
                            // GlobalDataStore and no intent is sent.
                            GlobalDataStore.onDocumentMissing();
                        }

                        // Refresh the list shortly after opening a document.
                        view.removeCallbacks(refreshTask);
                        // The refresh is posted whether or not the file existed. After five
                        // seconds it redraws every row, and getView then sets the opened row's
                        // background back to transparent.
                        view.postDelayed(refreshTask, 5000);
                    } catch (Exception ex) {
                        Log.v("ZalvevelSQM", "ShowDocument - " + ex.getMessage());
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Doubles each single quote so the value stays inside a SQL string literal, for example O'Neil
     * becomes O''Neil. A null value stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public Filter getFilter() {
        // Created lazily, so every caller shares one filter instance.
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            ArrayList matches = new ArrayList();

            // A null or empty constraint returns allItems itself rather than a copy, which
            // restores the full list.
            if (constraint == null || constraint.toString().length() <= 0) {
                synchronized (allItems) {
                    ArrayList list = allItems;
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
            } else {
                // Matching is a case-insensitive substring test on Title using the default locale,
                // so "rep" matches "Monthly Report".
                for (int a = 0; a < allItems.size(); a++) {
                    Row row = (Row) allItems.get(a);

                    if (row.getValue("Title").toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        matches.add(row);
                    }
                }

                filterResults.values = matches;
                filterResults.count = matches.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only items is replaced. allItems keeps the full list, so each new constraint filters
            // from all rows rather than from the previous result.
            items = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the child views found once at inflation and stored as the row view's tag, so later
     * binds skip findViewById.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public ImageView priorityIcon;
        public RelativeLayout layout;
        public ImageView iconView;
    }

    /**
     * Redraws the whole list from the current items.
     */
    class RefreshTask implements Runnable {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    }
}
