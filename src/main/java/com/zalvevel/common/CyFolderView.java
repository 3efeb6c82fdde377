/*
 * Shows the top-level folders of one kind in a grid: documents, forms, events or transports,
 * chosen by GlobalDataStore.folderViewType. onCreate reads the kind from the launching intent and
 * calls loadFolders, which queries root folders of the matching TypeId and passes them through
 * filterFolders. filterFolders keeps a folder only when it or a descendant folder holds matching
 * content, using the recursive helpers hasDocuments, hasQuestionnaires and countUnread against
 * GlobalDataStore.database. When exactly one folder remains, it is opened directly instead of
 * shown in the grid, and onActivityResult then closes this screen; otherwise the grid adapter is
 * replaced with the filtered list.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.FolderAdapter;
import app.util2.Refreshable;
import app.util2.Row;

import com.zalvevel.kit.CyKitTasksMain;

import java.util.ArrayList;

public class CyFolderView extends CyBaseActivity implements Refreshable {
    /**
     * Result of the latest loadFolders; onActivityResult checks its size to know whether the grid
     * was skipped.
     */
    private ArrayList folders = null;
    private FolderAdapter foldersAdapter = null;
    private Activity activity;
    private GridView gridView;
    /**
     * Running sum shared by the recursive countUnread calls; filterFolders resets it to 0 before
     * each top-level document folder, so it holds one folder tree's total at a time.
     */
    private static int unReadTotal;

    /**
     * Must run on the UI thread because it sets the title, sets the grid adapter or starts an
     * activity; refresh posts it there.
     */
    private void loadFolders() {
        Logger.log("CyFolderView LoadFolders ");

        String query = "";
        String subFoldersQuery = "";
        String displayTypes = "";

        // Each case sets the title and, for form-like kinds, the list of questionnaire TypeIds; an
        // empty displayTypes marks the document kind and makes filterFolders apply the document
        // checks instead.
        switch (GlobalDataStore.folderViewType) {

            // Document folders are TypeId 1; only root folders (null or empty parent) are fetched,
            // with UnReadCount as a 0 placeholder that filterFolders overwrites.
            case 1: // Documents

                setTitle("Document Folders");

                if (GlobalDataStore.filterDocumentsBySite)
                    query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount " +
                            " FROM KitFolders  WHERE KitFolders.TypeId = 1 AND (KitFolders.ParentFolderGuid IS NULL OR KitFolders.ParentFolderGuid = '') " +
                            "ORDER BY KitFolders.Name";
                else
                    query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount " +
                            " FROM KitFolders WHERE KitFolders.TypeId = 1 AND (KitFolders.ParentFolderGuid IS NULL OR KitFolders.ParentFolderGuid = '') " +
                            "ORDER BY KitFolders.Name";

                break;

            case 2:
                setTitle("Form Folders");

                // Forms, events and transports all read TypeId 2 root folders and differ only in
                // which questionnaire TypeIds count as content, given as a literal SQL IN list.
                displayTypes = "(1, 101, 105, 200)";

                query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount" +
                        " FROM KitFolders WHERE KitFolders.TypeId = 2 AND (KitFolders.ParentFolderGuid IS NULL OR KitFolders.ParentFolderGuid = '') " +
                        "ORDER BY KitFolders.Name";

                break;

            case 3:
                setTitle("Event Folders");

                displayTypes = "(115)";

                query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount" +
                        " FROM KitFolders WHERE KitFolders.TypeId = 2 AND (KitFolders.ParentFolderGuid IS NULL OR KitFolders.ParentFolderGuid = '') " +
                        "ORDER BY KitFolders.Name";

                break;
            case 4:
                setTitle("Transport Folders");

                displayTypes = "(120)";

                query = "SELECT KitFolders.FolderGuid, KitFolders.Name, KitFolders.Icon, KitFolders.ParentFolderGuid, 0 AS UnReadCount" +
                        " FROM KitFolders WHERE KitFolders.TypeId = 2 AND (KitFolders.ParentFolderGuid IS NULL OR KitFolders.ParentFolderGuid = '') " +
                        "ORDER BY KitFolders.Name";

                break;
        }
        // Both branches fetch the same query and filter it; displayTypes decides inside
        // filterFolders which content check applies.
        if (!displayTypes.equals("")) {
            subFoldersQuery = query;
            folders = GlobalDataStore.database.getRows(subFoldersQuery);
            folders = filterFolders(folders, displayTypes);
        } else {
            folders = GlobalDataStore.database.getRows(query);
            folders = filterFolders(folders, displayTypes);
        }

        if (folders != null && !folders.isEmpty()) {
            // A single visible folder is recorded as the selected folder in GlobalDataStore and
            // opened at once, so the user never sees a one-item grid.
            if (folders.size() == 1) {

                GlobalDataStore.selectedFolderGuid = ((Row) folders.get(0)).getValue("FolderGuid");
                GlobalDataStore.currentFolderName = ((Row) folders.get(0)).getValue("Name");

                switch (GlobalDataStore.folderViewType) {
                    case 1: // Documents

                        Intent documentsActivity = new Intent(activity, CyDocuments.class);
                        documentsActivity.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
                        documentsActivity.putExtra("folderName", GlobalDataStore.currentFolderName);
                        // Request code 2101 for documents and 1101 for task lists;
                        // onActivityResult handles both the same way.
                        activity.startActivityForResult(documentsActivity, 2101);

                        break;

                    case 2: // Forms
                    case 3: // Events
                    case 4: // Transports

                        Intent intentActivity = new Intent(activity, CyKitTasksMain.class);
                        intentActivity.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
                        activity.startActivityForResult(intentActivity, 1101);

                        break;
                }
            } else {

                // Only reached with two or more folders; if filtering leaves none, the previous
                // adapter, if any, stays in place.
                foldersAdapter = new FolderAdapter(activity, folders, GlobalDataStore.folderViewType);
                gridView.setAdapter(foldersAdapter);
            }
        }
    }

    /**
     * Counts unread documents (Category 1, LookedAt 'false') in a folder and, recursively, in its
     * TypeId 1 subfolders, adding each level into unReadTotal and returning that running sum.
     * Example: folder A with 2 unread and one child B with 3 unread: after the reset to 0, A adds
     * 2, the call for B adds 3 and returns 5, which is assigned back and returned, so A reports 5.
     * Callers must reset unReadTotal first, or earlier folders' counts carry over.
     */
    public static int countUnread(String folderId) {

        String query = "SELECT Count() AS unReadCount FROM Documents " +
                "INNER JOIN DocumentsForSite ON DocumentsForSite.DocumentGuid = Documents.DocumentGuid " +
                "WHERE Documents.Category = 1 AND DocumentsForSite.LookedAt = 'false' AND Documents.FolderGuid = '" + folderId + "';";

        // With site filtering, only unread links for GlobalDataStore.locationGuid are counted.
        if (GlobalDataStore.filterDocumentsBySite) {
            query = "SELECT Count() AS unReadCount FROM Documents " +
                    "INNER JOIN DocumentsForSite ON DocumentsForSite.DocumentGuid = Documents.DocumentGuid " +
                    "WHERE Documents.Category = 1 AND DocumentsForSite.LookedAt = 'false' AND DocumentsForSite.LocationGuid = '" + GlobalDataStore.locationGuid +
                    "' AND Documents.FolderGuid = '" + folderId + "' ";
        }

        ArrayList allData = GlobalDataStore.database.getRows(query);
        // A Count() aggregate without GROUP BY yields exactly one row, so row 0 holds the count.
        Row folder = (Row) allData.get(0);
        unReadTotal += Integer.parseInt(folder.getValue("unReadCount"));

        String subFolders = "Select * from KitFolders where ParentFolderGuid = '" + folderId + "' AND TypeId = 1";
        ArrayList subFoldersData = GlobalDataStore.database.getRows(subFolders);

        for (Row eachSubFolder : (ArrayList<Row>) subFoldersData) {
            String subFolderId = eachSubFolder.getValue("FolderGuid");
            // Assignment rather than +=, because the nested call has already added into the shared
            // total and returns that total.
            unReadTotal = countUnread(subFolderId);
        }
        return unReadTotal;
    }

    /**
     * True if the folder holds any document, or any descendant TypeId 1 folder does; with site
     * filtering, only documents linked to the current location count. The search is depth-first
     * and stops at the first hit.
     */
    public static boolean hasDocuments(String folderId) {

        String documentsInFolder = "Select 1 from Documents where FolderGuid = '" + folderId + "' ";

        if (GlobalDataStore.filterDocumentsBySite)
            documentsInFolder = "Select 1 from Documents INNER JOIN DocumentsForSite ON DocumentsForSite.DocumentGuid = Documents.DocumentGuid " +
                    "WHERE Documents.FolderGuid = '" + folderId + "' AND LocationGuid = '" + GlobalDataStore.locationGuid + "' ";

        ArrayList hasDocument = GlobalDataStore.database.getRows(documentsInFolder);

        if (hasDocument.size() > 0)
            return true;
        else {
            String subFolders = "Select FolderGuid from KitFolders where ParentFolderGuid = '" + folderId + "' AND TypeId = 1";
            ArrayList subFoldersData = GlobalDataStore.database.getRows(subFolders);
            boolean subFolderHasDoc = false;
            for (Row eachSubFolder : (ArrayList<Row>) subFoldersData) {
                subFolderHasDoc = hasDocuments(eachSubFolder.getValue("FolderGuid"));
                if (subFolderHasDoc)
                    break;
            }
            return subFolderHasDoc;
        }
    }

    /**
     * Same depth-first search over TypeId 2 folders, looking for questionnaires whose TypeId is in
     * displayTypes, for example "(115)" for events. displayTypes is spliced into the SQL as is, so
     * it must be a parenthesised list.
     */
    public static boolean hasQuestionnaires(String folderId, String displayTypes) {
        String questionnnairesInFolder = "Select 1 from KitQuestionnaires where FolderGuid = '" + folderId + "' AND TypeId IN " + displayTypes + " ";
        ArrayList hasForm = GlobalDataStore.database.getRows(questionnnairesInFolder);

        if (hasForm.size() > 0)
            return true;
        else {
            String subFolders = "Select FolderGuid from KitFolders where ParentFolderGuid = '" + folderId + "' AND TypeId = 2";
            ArrayList subFoldersData = GlobalDataStore.database.getRows(subFolders);
            boolean subFolderHasForm = false;
            for (Row eachSubFolder : (ArrayList<Row>) subFoldersData) {
                subFolderHasForm = hasQuestionnaires(eachSubFolder.getValue("FolderGuid"), displayTypes);
                if (subFolderHasForm)
                    break;
            }
            return subFolderHasForm;
        }
    }

    /**
     * Builds a new list of the folders that have content, keeping their input order. For
     * documents, each kept row is also updated in place with its unread total.
     */
    public static ArrayList filterFolders(ArrayList folders, String displayTypes) {
        ArrayList filteredFolders = new ArrayList();

        for (int jVal = 0; jVal < folders.size(); jVal++) {

            Row folder = (Row) folders.get(jVal);
            String folderId = folder.getValue("FolderGuid");

            // For Documents, only folders holding documents are shown, with their unread count
            if (displayTypes.equals("")) {

                unReadTotal = 0;
                if (hasDocuments(folderId)) {

                    folder.setValue("UnReadCount", String.valueOf(countUnread(folderId)));
                    filteredFolders.add(folder);
                }
            } else {

                if (hasQuestionnaires(folderId, displayTypes))
                    filteredFolders.add(folders.get(jVal));
            }
        }

        return filteredFolders;
    }

    /**
     * Can be called from any thread; the reload is posted to the UI thread.
     */
    @Override
    public void refresh() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadFolders();
            }
        });
    }

    /**
     * A 999 result is passed up and this screen closes, so a chain of these screens unwinds
     * together.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("CyFolderView onActivityResult " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        } else if (folders != null && folders.size()==1) {
            activity.finish();
        } else {
            // Otherwise reload, so that filtering and unread counts reflect changes made in the
            // child screen.
            loadFolders();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyFolderView onCreate ");
        setContentView(R.layout.grid_layout);
        activity = CyFolderView.this;
        gridView = (GridView) findViewById(R.id.gridView);

        try {
            // If the intent carries no extras, this throws; the catch prints the trace and the
            // screen stays with no folders loaded.
            GlobalDataStore.folderViewType = getIntent().getExtras().getInt("FolderViewType");

            // Reports use of the module that matches the folder kind before loading.
            switch (GlobalDataStore.folderViewType) {
                case 1:
                    GlobalDataStore.checkInModuleUsage(104);
                    break;
                case 2:
                    GlobalDataStore.checkInModuleUsage(103);
                    break;
                case 3:
                    GlobalDataStore.checkInModuleUsage(115);
                    break;
                case 4:
                    GlobalDataStore.checkInModuleUsage(120);
                    break;
            }

            loadFolders();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when loading failed, because the exception is caught above.
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyFolderView onKeyDown ");

        // Back ends the screen directly and consumes the key; a pendingCount of 999 is returned as
        // result 999, the code that these screens' onActivityResult handlers treat as a signal to
        // close too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999)
                activity.setResult(999);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


}
