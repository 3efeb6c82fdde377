/*
 * Drives the document and web-link screens in Robolectric over the database that ScreensData.open
 * loads, then checks what each tap starts, shows or writes back. The folder grid leads to a
 * document list. A document row opens its file only once the file exists under the storage path,
 * and opening it marks the document as looked at. The web-link grid opens the in-app browser on
 * the link's address. GlobalDataStore's static fields carry the site and the settings between
 * screens, so setUp resets the ones these screens read.
 */
package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Documents and forms (folders, subfolders, opening a document) and web links with the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Before
    public void setUp() throws Exception {
        // Runs the screens.sql script into the database and sets the signed-in user and the
        // storage folder before every test.
        ScreensData.open();
        // GlobalDataStore fields are static and outlive a single test, so each field these screens
        // read is set here rather than left over from an earlier test.
        GlobalDataStore.currentLocationGuid = "L1";
        GlobalDataStore.filterDocumentsBySite = false;
        GlobalDataStore.siteDocumentsOnly = false;
    }

    /**
     * Builds the row at a position straight from the adapter, with no view to recycle, so a row
     * can be read or clicked without the list being laid out.
     */
    private static View row(android.widget.AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aFolderOpensItsSubfoldersAndDocumentsAndADocumentOpensItsFile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyFolderView.class).putExtra("FolderViewType", 1);
        CyFolderView folders = Robolectric.buildActivity(CyFolderView.class, intent).setup().get();
        GridView grid = folders.findViewById(R.id.gridView);
        // The grid lists two folders, and a click on the first one's container is what starts the
        // document list.
        assertEquals(2, grid.getAdapter().getCount());
        row(grid, 0).findViewById(R.id.row_foldercontainer).performClick();

        // next takes the intent the folder screen started and builds CyDocuments with it; it fails
        // if another screen was started or none was.
        CyDocuments documents = next(folders, CyDocuments.class);
        ListView list = documents.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The first row is a subfolder whose label carries a count in brackets; the second is the
        // document itself.
        assertEquals("Allergens ( 1 )", ((TextView) row(list, 0).findViewById(R.id.recordDisplay)).getText().toString());
        View hygiene = row(list, 1);
        assertEquals("Hygiene policy", ((TextView) hygiene.findViewById(R.id.recordDisplay)).getText().toString());

        // Nothing exists yet at ZalvevelImages/hygiene.pdf, so this tap only shows the sync toast
        // and starts no viewer.
        hygiene.performClick();
        assertEquals("The document is not on this tablet yet. Please sync.", ShadowToast.getTextOfLatestToast());

        File file = new File(GlobalDataStore.storagePath, "ZalvevelImages/hygiene.pdf");
        // Writing the four bytes %PDF at that path is enough for the second tap to open the file
        // with an ACTION_VIEW intent of PDF type and to set the document's LookedAt to true.
        Files.write(file.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        hygiene.performClick();
        Intent view = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("true", ScreensData.row("SELECT LookedAt FROM DocumentsForSite WHERE DocumentGuid = 'D1'").getValue("LookedAt"));
    }

    @Test
    public void aWebLinkOpensInTheAppsBrowser() throws Exception {
        // With both flags false the link grid shows one link, and a tap opens CyWebView rather
        // than another browser.
        GlobalDataStore.showAllSites = false;
        GlobalDataStore.defaultBrowserForWeb = false;
        CyWebURLs links = Robolectric.buildActivity(CyWebURLs.class).setup().get();
        GridView grid = links.findViewById(R.id.URLGrid);
        assertEquals(1, grid.getAdapter().getCount());
        row(grid, 0).findViewById(R.id.weburl_url_row).performClick();

        CyWebView browser = next(links, CyWebView.class);
        // The browser's WebView is found by walking the window's views, and its Robolectric shadow
        // reports the address it last loaded.
        WebView page = (WebView) findWebView(browser.getWindow().getDecorView());
        assertEquals("https://supplier.example/portal", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, otherwise the first match
     * among its children in order, or null when the tree holds none.
     */
    private static View findWebView(View view) {
        if (view instanceof WebView) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aDocumentNotYetDownloadedStaysUnreadWhenTapped() throws Exception {
        // Blanking D2's attachment leaves a document with no file to fetch; its row then reads Not
        // downloaded, and a tap leaves LookedAt false, unlike D1 above.
        GlobalDataStore.database.executeNonQueryAutoSync("UPDATE Documents SET Attachment = '' WHERE DocumentGuid = 'D2'");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyDocuments.class).putExtra("folderGuid", "F2").putExtra("folderName", "Recipes");
        ListView list = Robolectric.buildActivity(CyDocuments.class, intent).setup().get().findViewById(R.id.list);
        View menu = row(list, 0);
        assertEquals("Not downloaded", ((TextView) menu.findViewById(R.id.statusField)).getText().toString());
        menu.performClick();
        assertEquals("false", ScreensData.row("SELECT LookedAt FROM DocumentsForSite WHERE DocumentGuid = 'D2'").getValue("LookedAt"));
    }
}
