/*
 * Lists one folder's subfolders followed by its documents in a single filterable list, for the
 * folder GUID and name passed in the intent. refreshList reloads both from the database and tags
 * each row with a viewType field of "1" for folders or "2" for documents. It then installs a new
 * DocumentAdapter, which the search box filters as its text changes. The list is rebuilt on
 * creation, on refresh(), and when the screen for request 2101 returns. Result 999 from a child,
 * or back while pendingCount is 999, passes code 999 to the caller.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;
import app.util2.DocumentAdapter;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.TextPair;

public class CyDocuments extends CyBaseActivity implements Refreshable {
    private Activity activity;
    /**
     * Folder rows from loadFolders, replaced on each refresh.
     */
    private ArrayList folders = null;
    private ArrayList documents = null;
    private DocumentAdapter adapter = null;
    private ListView listView;
    private EditText searchText = null;
    private String folderGuid = "";
    private String folderName = "";
    /**
     * Combined folder and document rows backing the current adapter, rebuilt on each refresh.
     */
    ArrayList items;

    private void loadDocuments(){
        Logger.log("CyDocuments LoadDocuments " );

        String title = "Documents for " + folderName;
        setTitle(title);

        // folderGuid goes through String.valueOf, so a missing extra becomes the text "null" in
        // the query rather than throwing; quotes are doubled to stay within the literal.
        String openPeriodQuery = "SELECT Documents.DocumentGuid, Documents.Title, Documents.Note, Documents.Attachment, DocumentsForSite.LocationGuid, Documents.AttachmentName, Documents.AddedDate, Documents.Priority, DocumentsForSite.LookedAt " +
                "FROM Documents INNER JOIN DocumentsForSite ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid " +
                "WHERE Documents.Category = 1 " +
                "AND Documents.FolderGuid = '" + String.valueOf(folderGuid).replace("'", "''") + "'" +
                " ORDER BY Documents.Title";

        // When siteDocumentsOnly is set, only documents linked to the location
        // GlobalDataStore.currentLocationGuid are listed. The open query instead returns one row per site
        // link, so a document linked to two sites appears twice.
        String closePeriodQuery = "SELECT DocumentsForSite.DocumentGuid, Title, Note, Attachment, DocumentsForSite.LocationGuid, AttachmentName, AddedDate, Priority, DocumentsForSite.LookedAt " +
                "FROM DocumentsForSite " +
                "INNER JOIN Documents ON Documents.DocumentGuid = documentsforsite.DocumentGuid AND Documents.FolderGuid = '" + String.valueOf(folderGuid).replace("'", "''") + "' " +
                "WHERE LocationGuid = '" + String.valueOf(GlobalDataStore.currentLocationGuid).replace("'", "''") + "' AND Documents.Category = 1 " +
                "ORDER BY Documents.Title";

        // The all-sites query is the default; the location-limited one is used only when
        // siteDocumentsOnly is set.
        String query = openPeriodQuery;
        if (GlobalDataStore.siteDocumentsOnly)
        {
            query = closePeriodQuery;
        }

        documents = GlobalDataStore.database.select(query);
    }

    private void loadFolders(){
        Logger.log("CyDocuments LoadFolders " );
        // Selects only type-1 folders whose parent is the current folder, sorted by name, with a
        // constant 0 in the UnReadCount column.
        String query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount  FROM KitFolders WHERE KitFolders.TypeId = 1 AND KitFolders.ParentFolderGuid = '" + String.valueOf(folderGuid).replace("'", "''") + "' ORDER BY KitFolders.Name";
        folders = GlobalDataStore.database.select(query);
        // The list returned by filterFolders, given an empty second argument, replaces the raw
        // query result.
        folders = CyFolderView.filterFolders(folders, "");
    }

    /**
     * Folders are added before documents, so subfolders always list ahead of documents. Each row
     * gains its viewType field by mutation; because both lists are freshly selected on every call,
     * the field is not added twice to the same row.
     */
    private void refreshList(){

        loadFolders();
        loadDocuments();

        items	= new ArrayList();

        if (folders != null)
        {
            for (int i = 0; i < folders.size(); i++){
                Row row = (Row) folders.get(i);
                TextPair textPair = new TextPair();
                textPair.label = "viewType";
                textPair.value = "1";

                row.addField(textPair);
                items.add(row);
            }
        }

        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++){
                Row row = (Row) documents.get(i);
                TextPair textPair = new TextPair();
                textPair.label = "viewType";
                textPair.value = "2";

                row.addField(textPair);
                items.add(row);
            }
        }

        // The adapter receives activity, so activity must already be set when this first runs from
        // onCreate.
        adapter = new DocumentAdapter(activity, items);
        listView.setAdapter(adapter);
    }

    private TextWatcher filterWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null){
                // Each text change is passed to the current adapter's filter; the null check
                // covers a change arriving before any adapter exists.
                adapter.getFilter().filter(s);
            }
        }

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    @Override
    public void refresh() {
        // Through Refreshable this may be called off the UI thread, so the reload runs on the UI
        // thread, where the list view can be updated.
        runOnUiThread(new Runnable() {
            public void run() {
                refreshList();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Logger.log("CyDocuments onActivityResult " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;

        // A 999 result takes precedence over the request code and closes this screen with the same
        // code.
        if (resultCode == 999)
        {
            activity.setResult(999);
            activity.finish();
        }
        else if (requestCode == 2101){
            refreshList();
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyDocuments onCreate " );

        setContentView(R.layout.cy_documents_view);
        searchText = (EditText) this.findViewById(R.id.filterText);
        searchText.addTextChangedListener(filterWatcher);

        folderGuid = getIntent().getStringExtra("folderGuid");
        folderName = getIntent().getStringExtra("folderName");

        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        ImageView clearButton = (ImageView) this.findViewById(R.id.imgClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("CyDocuments onCreate imgClear");
                // Clearing the text fires the watcher, which resets the filter so all rows show
                // again.
                searchText.setText("");
                inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });

        // The search box starts unable to take focus, so the keyboard does not open with the
        // screen. The touch listener enables focus on first touch and returns false, so the touch
        // is still handled normally.
        searchText.setFocusableInTouchMode(false);
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.log("CyDocuments onCreate filterText");
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Must be set before refreshList below, which hands activity to the adapter.
        activity = this;

        listView = (ListView) this.findViewById(R.id.list);
        refreshList();

        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        Logger.log("CyDocuments onKeyDown " );

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes; code 999 is set for the caller only when pendingCount is 999.
            if (GlobalDataStore.pendingCount == 999)
            {
                activity.setResult(999);
            }

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
