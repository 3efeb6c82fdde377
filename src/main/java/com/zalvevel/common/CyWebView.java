/*
 * Opens a browser screen for the URL passed in the "URL" extra, with JavaScript, DOM storage and
 * zoom enabled. Load progress is shown in the window title and progress bar, and downloads are
 * queued to the system DownloadManager. The options menu offers Close, which pauses the WebView
 * and finishes, and a reload item that loads GlobalDataStore.webViewUrl. Back moves through page
 * history before the default handling, and a pendingCount of 999 ends the screen on any key.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.util2.Logger;

public class CyWebView extends AppCompatActivity {

    private Activity activity;
    private WebView webView;
    private String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        Logger.log("CyWebView onCreate");
        // This class extends AppCompatActivity, not CyBaseActivity, and calls these
        // GlobalDataStore start-up hooks itself.
        GlobalDataStore.releaseActivity(this);
        GlobalDataStore.checkRootAccess(this);
        GlobalDataStore.warnUsbDebugging(this);
        try {
            // If the hardware acceleration flag cannot be set, the failure is ignored and the page
            // loads without it.
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {

        }
        setContentView(R.layout.webviewholder);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        activity = this;
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        Bundle b = getIntent().getExtras();
        // The starting Intent must carry a "URL" string extra.
        url = b.getString("URL");
        webView.loadUrl(url);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        final Activity host = this;

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                host.setTitle(getString(R.string.loading));
                // The window progress bar runs from 0 to 10000, so the page's 0 to 100 is
                // multiplied by 100. For example, 42 becomes 4200. The title shows the loading
                // text until progress reaches 100.
                host.setProgress(progress * 100);
                if (progress == 100)
                    host.setTitle(R.string.app_name);
            }
        });


        /*
         * Save downloaded files to the public Downloads folder
         */
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // "FileName" remains only if the split throws.
                String fileName = "FileName";
                try {
                    String filenameArray[] = url.split("/");
                    // The file name is the last segment after '/'. A URL ending in /x/report.pdf
                    // gives report.pdf, and any query string stays part of the name.
                    fileName = filenameArray[filenameArray.length - 1];
                } catch (Exception e) {

                }
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);

            }
        });
        GlobalDataStore.currentActivity2 = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("CyWebView onOptionsItemSelected " + item.getItemId());
        // Returns true for every item, including unknown ids.
        switch (item.getItemId()) {
            default:
                break;
            case 3:
                try {
                    // Calls WebView.onPause by reflection to pause the page before finishing. Any
                    // failure is ignored.
                    Class.forName("android.webkit.WebView")
                            .getMethod("onPause", (Class[]) null)
                            .invoke(webView, (Object[]) null);

                } catch (Exception e) {

                }
                activity.finish();
                break;
            case 10254:
                // Reload loads GlobalDataStore.webViewUrl, not the url this screen opened with.
                webView.loadUrl(GlobalDataStore.webViewUrl);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyWebView onCreateOptionsMenu");
        // Ids 3 and 10254 must match the cases in onOptionsItemSelected. Item 10254 is titled
        // "Help" but always shows as an action with the reload icon.
        menu.add(0, 3, 0, R.string.close);
        MenuItem mi = menu.add(0, 10254, 0, "Help");
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mi.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.reload, null));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        Logger.log("CyWebView onKeyDown");
        // Checked before the key code, so any key, not only Back, sets 999 and finishes while
        // pendingCount is 999.
        if (GlobalDataStore.pendingCount == 999) {
            activity.setResult(999);
            finish();
            return true;
        }

        // Back walks the page history first. Once there is no history left, the page is paused and
        // the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch (Exception e) {

            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
