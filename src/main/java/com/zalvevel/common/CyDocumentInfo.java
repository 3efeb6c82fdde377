/*
 * Shows one document's title, priority and note read-only from intent extras, and opens its
 * attachment in an external viewer when the attachment button is tapped. The attachment is located
 * by file name under GlobalDataStore.storagePath. On API 24 and later it is handed over through a
 * FileProvider content URI instead of a file URI. Result code 999 is passed back to the caller
 * both when a child screen returns it and on back when GlobalDataStore.pendingCount is 999.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util2.CyBaseActivity;
import app.util2.Logger;

public class CyDocumentInfo extends CyBaseActivity{
    private Activity activity;
    private String title = "";
    private String attachment = "";
    private String note = "";
    private String attachmentName = "";
    private String priority = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Logger.log("CyDocumentInfo onActivityResult " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;

        // A child returning 999 closes this screen with the same code, so 999 travels back through
        // each screen in turn.
        if (resultCode == 999)
        {
            activity.setResult(999);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyDocumentInfo onCreate " );

        setContentView(R.layout.cy_document_info);
        activity = this;
        GlobalDataStore.currentActivity2 = this;

        Bundle extras = getIntent().getExtras();
        title = extras.getString("Title");
        attachment = extras.getString("Attachment");
        note = extras.getString("Note");
        attachmentName = extras.getString("AttachmentName");
        priority = extras.getString("Priority");

        EditText titleBox = (EditText) this.findViewById(R.id.title);
        titleBox.setText(title);
        // Disabling touch focus stops the box from being edited or raising the keyboard while it
        // still shows the text.
        titleBox.setFocusableInTouchMode(false);

        EditText priorityBox = (EditText) this.findViewById(R.id.priority);
        priorityBox.setText(priority);
        priorityBox.setFocusableInTouchMode(false);

        Button btnAttachment = (Button) this.findViewById(R.id.btnAttachment);
        btnAttachment.setText(attachmentName);
        EditText noteBox = (EditText) this.findViewById(R.id.note);
        noteBox.setText(note);
        noteBox.setFocusableInTouchMode(false);

        btnAttachment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Logger.log("CyDocumentInfo onCreate btnAttachment");
                try{
                    // Attachments are resolved under storagePath/ZalvevelImages by the stored file
                    // name.
                    String url = GlobalDataStore.storagePath + "/ZalvevelImages/"+ attachment;
                    File newFile = new File(url);
                    Uri selectedUri = Uri.fromFile(newFile);
                    // The type comes from the file name's extension; an unknown extension leaves
                    // mimeType null, and the intent then carries no type.
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                    Log.v("ZalvevelSQM", "URL - " + url + ": " + mimeType);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Uri apkURI = FileProvider.getUriForFile(activity,
                                activity.getApplicationContext()
                                        .getPackageName() + ".provider", newFile);
                        intent.setDataAndType(apkURI, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else{
                        intent.setDataAndType(selectedUri, mimeType);
                    }

                    startActivity(intent);

                }catch(Exception err){
                    // Any failure, including no app able to handle the intent, is logged and
                    // reported with a toast instead of propagating.
                    Log.v("ZalvevelSQM", "ShowDocument - " + err.getMessage());
                    Toast.makeText(activity, "Unable to open the attachment", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        Logger.log("CyDocumentInfo onKeyDown " );

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification with id 1234 when leaving through the back key.
            mNotificationManager.cancel(1234);
            // The 999 code is set only when pendingCount is 999; finish runs in both cases.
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
