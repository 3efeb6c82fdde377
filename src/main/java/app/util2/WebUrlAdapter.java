/*
 * List adapter that shows Row items as a title with an optional Base64 icon, and turns a tap on a
 * row into opening a web address or downloading and installing an APK. A Note containing ".apk"
 * asks for confirmation, then goes through downloadHandler to a background download thread. That
 * thread reports back through progressStartHandler, progressUpdateHandler, installHandler or
 * dismissHandler. Each handler runs on the main looper, so the shared ProgressDialog is touched
 * only on the UI thread. The download is saved under a fixed name in the external files directory
 * of GlobalDataStore.currentActivity2, and installHandler rebuilds that path to start the
 * installer.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class WebUrlAdapter extends BaseAdapter {

    /**
     * Raw list whose elements are cast to Row when read; getCount, getItem and getView read it
     * directly.
     */
    public ArrayList items = null;
    private LayoutInflater inflater;
    public Activity activity;

    /**
     * Created once in the constructor and reused for every download, so each adapter has a single
     * progress display.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Keeps the activity for inflating rows, building dialogs and starting intents; the inflater
     * and the ProgressDialog are both bound to it.
     */
    public WebUrlAdapter(Activity activity, ArrayList items) {
        // -- Centralized Logging --
        Logger.log("WebURLArrayAdapter WebURLArrayAdapter");
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        progressDialog = new ProgressDialog(activity);
    }

    // source of download
    public Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        // Receives the address posted by a row's confirmation dialog and starts the download; an
        // empty address is ignored.
        public void handleMessage(Message msg) {
            // ---get the incoming message ---
            Bundle b = msg.getData();
            String downloadURL = b.getString("DownloadURL");
            if (downloadURL.length() > 0) {
                startDownload(downloadURL);
            }
        }
    };

    /**
     * Downloads downloadURL on a new thread named DownloadApkAndInstall, writing it to
     * NewInstallation.apk and overwriting any earlier file with that name. Success queues
     * installHandler. Any exception dismisses the dialog, deletes the partial file and shows a
     * "Download failed" toast through runOnUiThread, because a Toast needs the UI thread.
     */
    private void startDownload(final String downloadURL) {
        final Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                File file = null;
                try {
                    // Shows the dialog first, then a 0 message sets the reused bar back to zero
                    // for a repeated download.
                    progressStartHandler.sendEmptyMessage(0);
                    // ---start update of progress bar- --
                    Message msg = progressUpdateHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("total", 0);
                    msg.setData(b);
                    progressUpdateHandler.sendMessage(msg);
                    // ---file location----
                    URL url = new URL(downloadURL);
                    file = new File(GlobalDataStore.currentActivity2.getExternalFilesDir("/ZalvevelData/ExternalApps/"), "NewInstallation.apk");
                    URLConnection ucon = null;
                    ucon = url.openConnection();
                    ucon.setConnectTimeout(20000); //wait 20 seconds
                    int contentLength = ucon.getContentLength();
                    // ---get the input stream object connected to the
                    // installation---
                    try (InputStream inputStream = ucon.getInputStream();
                         FileOutputStream fileOutStream = new FileOutputStream(file)) {
                    // ---buffer where the data sent is temporary stored- --
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    long currentPoint = 0L;
                    // ---read from the inputstream and then write into the file
                    // there---
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutStream.write(buffer, 0, bufferLength);
                        currentPoint = currentPoint + bufferLength;

                        // Percentage of bytes received. It is computed in long so currentPoint *
                        // 100 cannot overflow an int on large files; 524,288 of 2,097,152 bytes
                        // gives 25.
                        int total = (int) (currentPoint * 100 / contentLength);

                        msg = progressUpdateHandler.obtainMessage();
                        b = new Bundle();
                        b.putInt("total", total);
                        msg.setData(b);
                        progressUpdateHandler.sendMessage(msg);
                    }
                    // ---close the output stream when done---
                    fileOutStream.close();
                    }
                    // Reached only after the whole stream is written and the try-with-resources
                    // block has closed both streams.
                    installHandler.sendEmptyMessage(0);
                } catch (Exception ex) {
                    dismissHandler.sendEmptyMessage(0);
                    if (file != null) {
                        file.delete();
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        try {
            downloadThread.setName("DownloadApkAndInstall");
            downloadThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up and shows the horizontal, non-cancelable progress dialog; it is sent once at the
     * start of each download.
     */
    public Handler progressStartHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Downloading installation");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    };

    /**
     * Moves the bar to the percentage in the "total" extra and replaces the message text on every
     * update.
     */
    public Handler progressUpdateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // ---get the current value of the variable total=
            // from the message data and update the progress bar---
            int total = msg.getData().getInt("total");
            progressDialog.setProgress(total);
            progressDialog.setMessage("Downloading please wait ...");
        }
    };
    // hides the progress dialog
    final Handler dismissHandler = new Handler(Looper.getMainLooper()) {
        // Closes the progress dialog; it is used both on failure and before installing.
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };

    /**
     * Starts the system package installer for the downloaded file. The dismiss request is only
     * queued, so it runs after this handler returns.
     */
    public Handler installHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            dismissHandler.sendEmptyMessage(0);
            File file = new File(GlobalDataStore.currentActivity2.getExternalFilesDir("/ZalvevelData/ExternalApps/"), "NewInstallation.apk");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        }

    };

    /**
     * Casts the raw element to Row; an index outside the list throws.
     */
    @Override
    public Row getItem(int index) {
        return (Row) items.get(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row. A layout, web_url or web_url2 chosen by GlobalDataStore.alternateLayout, is
     * inflated only when no recycled view is passed in. Its child views are cached in a ViewHolder
     * tag so later binds skip findViewById, and a recycled view keeps the layout it was first
     * inflated with.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (GlobalDataStore.alternateLayout) {
                convertView = inflater.inflate(R.layout.web_url, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.web_url2, parent, false);
            }
            holder = new ViewHolder();
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.weburl_url_row);
            holder.icon = (ImageView) convertView.findViewById(R.id.weburlicon);
            holder.title = (TextView) convertView.findViewById(R.id.weburltitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Row row = (Row) items.get(index);
        holder.title.setText(row.getValue("Title"));

        String documentIcon = row.getValue("DocumentIcon");
        if (documentIcon != null && documentIcon.length() > 0) {

            try {
                byte[] decodedString = Base64.decode(documentIcon.getBytes(), Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                // The title's text size in pixels sets the icon size: 22 gives a 60x60 bitmap, 21
                // gives 150x150, and any other size gives 250x250.
                float size = holder.title.getTextSize();
                if (bm != null) {
                    BitmapDrawable drawable;
                    if (size == 22) {
                        drawable = new BitmapDrawable(this.activity.getResources(), Bitmap.createScaledBitmap(bm, 60, 60, true));
                    } else if (size == 21) {
                        drawable = new BitmapDrawable(this.activity.getResources(), Bitmap.createScaledBitmap(bm, 150, 150, true));
                    } else {
                        drawable = new BitmapDrawable(this.activity.getResources(), Bitmap.createScaledBitmap(bm, 250, 250, true));
                    }

                    // createScaledBitmap can return the source bitmap when no scaling is needed.
                    // The original is therefore recycled only when a new bitmap was made, and
                    // never the one about to be displayed.
                    if (drawable.getBitmap() != bm) {
                        bm.recycle();
                    }

                    holder.icon.setImageDrawable(drawable);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_default_app);
                }
            } catch (OutOfMemoryError ex) {
                // Bad Base64, undecodable image data and running out of memory all fall back to
                // the default icon, as a null bitmap does above.
                holder.icon.setImageResource(R.drawable.icon_default_app);
            } catch (Exception ex) {
                holder.icon.setImageResource(R.drawable.icon_default_app);
            }
        } else {
            holder.icon.setImageResource(R.drawable.icon_default_app);
        }

        // The listener is replaced on every bind and captures this row, so a recycled view acts on
        // the item it currently shows.
        holder.rowLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String note = row.getValue("Note");
                // The ".apk" test ignores case and matches anywhere in the note, not only at the
                // end.
                if (note != null && note.length() > 0 && note.toLowerCase().contains(".apk")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("Install");
                    alertDialog.setMessage("Do you want to download and install this application ?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = downloadHandler.obtainMessage();
                            Bundle b = new Bundle();
                            // Trimmed so spaces around the stored address do not reach URL
                            // parsing.
                            b.putString("DownloadURL", note.trim());
                            msg.setData(b);
                            downloadHandler.sendMessage(msg);
                        }
                    });
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else if (note != null && note.length() > 0) {

                    try {
                        Intent intent;
                        String launchURL;
                        if (note.toLowerCase().startsWith("http://")) {
                            String[] sArr = note.split("://");
                            launchURL = "http://" + sArr[1];
                        } else if (note.toLowerCase().startsWith("https://")) {
                            String[] sArr = note.split("://");
                            launchURL = "https://" + sArr[1];
                        } else {
                            launchURL = "http://" + note;
                        }

                        // Opens the address in an external app through ACTION_VIEW, or otherwise
                        // in CyWebView with the address in the "URL" extra; both paths use request
                        // code 1101.
                        if (GlobalDataStore.defaultBrowserForWeb) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(launchURL.trim()));
                                activity.startActivityForResult(intent, 1101);
                            } catch (Exception ex) {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(launchURL.trim()));
                                activity.startActivityForResult(intent, 1101);
                            }
                        } else {
                            Bundle b = new Bundle();
                            b.putString("URL", launchURL.trim());
                            intent = new Intent(activity, CyWebView.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1101);
                        }
                    } catch (Exception ex) {
                        // Any failure here, such as no app able to handle the intent, ends in an
                        // "Invalid URL" toast.
                        Toast.makeText(activity, "Invalid URL", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the three child views found when a row view is inflated; it is stored as that view's
     * tag.
     */
    public static class ViewHolder {

        public RelativeLayout rowLayout;
        public ImageView icon;
        public TextView title;
    }
}
