/*
 * Checks that CyWebView loads the URL extra it is started with, and that a download offered by the
 * page becomes one DownloadManager request for that URL, saved under Download with the file's own
 * name.
 */
package com.zalvevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser: it opens the link it is given and hands a file the page offers to the download manager. */
@RunWith(RobolectricTestRunner.class)
public class CyWebViewTest {

    @Test
    public void theBrowserOpensItsLinkAndDownloadsAnOfferedFile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyWebView.class).putExtra("URL", "https://supplier.example/portal");
        CyWebView browser = Robolectric.buildActivity(CyWebView.class, intent).setup().get();
        WebView page = browser.findViewById(R.id.webView1);
        assertEquals("https://supplier.example/portal", shadowOf(page).getLastLoadedUrl());

        // Calls the page's download listener directly, as the WebView would, with a PDF MIME type
        // and a length of 2048.
        shadowOf(page).getDownloadListener().onDownloadStart("https://supplier.example/files/price-list.pdf", "", "", "application/pdf", 2048);
        DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = null;
        // Scans ids 0 to 3 because the id the shadow gave the single request is not fixed by the
        // test.
        for (long id = 0; request == null && id < 4; id++) request = shadowOf(downloads).getRequest(id);
        assertEquals("https://supplier.example/files/price-list.pdf", shadowOf(request).getUri().toString());
        // The destination keeps the name price-list.pdf from the URL, inside a Download folder.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/price-list.pdf"));
    }
}
