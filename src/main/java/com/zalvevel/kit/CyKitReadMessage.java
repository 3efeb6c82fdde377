/*
 * Shows a single message and its note. On OK it cancels the notification whose id came in the
 * extras and records the message as looked at for its location. The window flags let the screen
 * turn on and appear above the lock screen. Snooze only cancels notification 1234 and closes. A
 * 999 result from a child, or a pendingCount of 999 on Back, closes the screen with 999 so callers
 * close in turn.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.zalvevel.common.GlobalDataStore;

import app.util2.DateUtils;

public class CyKitReadMessage extends Activity {

   private Activity activity;

   private String message = "";
   private String note = "";
   private String documentGuid = "";
   private String lookedAt = "false";
   private int notificationId = 0;
   private String locationGuid = "";

   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.read_message);

      // These flags turn the screen on, keep it on and show this activity over the keyguard while
      // it is in front.
      getWindow().addFlags(
         WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
      );

      activity = this;

      // Must be set before OK is pressed, because that listener uses currentActivity2 as the
      // context for NotificationManagerCompat.
      GlobalDataStore.currentActivity2 = this;

      Bundle bundle = this.getIntent().getExtras();

      message = bundle.getString("Message");
      note = bundle.getString("Note");

      if (note == null) {
         note = "";
      }

      documentGuid = bundle.getString("DocumentGuid");
      lookedAt = bundle.getString("LookedAt");
      notificationId = bundle.getInt("NotificationId", 0);
      locationGuid = bundle.getString("LocationGuid", "");

      TextView messageTextView = (TextView) findViewById(R.id.tv_Message);
      messageTextView.setText(message);

      TextView noteTextView = (TextView) findViewById(R.id.tv_Note);

      // Notes longer than 501 characters are cut to their first 500; a note of exactly 501
      // characters is shown whole.
      if (note.length() > 501) {
         note = note.substring(0, 500);
      }

      noteTextView.setText(note);

      Button okButton = (Button) findViewById(R.id.but_MessageOk);
      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(GlobalDataStore.currentActivity2);
            notificationManagerCompat.cancel(notificationId);

            // The update runs only when LookedAt arrives as "false" in any letter case. A null or
            // any other value just closes the screen without a result.
            if (lookedAt != null && lookedAt.equalsIgnoreCase("false")) {
               try {

                  // Marks this document as read for this location, with the current time and
                  // Rec_Status '4'. The status-table update below changes Rec_Status '-1' to '4'
                  // and keeps any other value.
                  String updateStatement = "UPDATE DocumentsForSite SET LookedAt = 'true', LookedAtOnDateTime = ?, Rec_Status = '4' WHERE DocumentGuid = ? AND LocationGuid = ?";
                  GlobalDataStore.database.database.execSQL(updateStatement, new Object[] { DateUtils.getNowIso(), documentGuid, locationGuid });

                  updateStatement = "UPDATE DocumentsForSiteStatus SET Status = 2, ModifiedDateTime = ?, Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE DocumentGuid = ? AND LocationGuid = ?";
                  GlobalDataStore.database.database.execSQL(updateStatement, new Object[] { DateUtils.getNowIso(), documentGuid, locationGuid });

                  // Result 13 is set only after both updates succeed. Any exception is swallowed,
                  // and the screen still closes without that result.
                  activity.setResult(13);

               } catch (Exception e) {
               }
            }
            activity.finish();
         }
      });

      Button snoozeButton = (Button) findViewById(R.id.but_Snooze);
      snoozeButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification id 1234 through the system NotificationManager and closes
            // without setting a result.
            notificationManager.cancel(1234);
            activity.finish();
         }
      });

   }

   @SuppressWarnings("deprecation")
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);

      GlobalDataStore.currentActivity2 = this;

      switch (resultCode) {
         case 999:
            activity.setResult(999);
            activity.finish();
            break;
      }
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {

      // With pendingCount 999, Back closes the screen with result 999. Otherwise the method
      // returns false without calling super or finish().
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (GlobalDataStore.pendingCount == 999) {
            activity.setResult(999);
            this.finish();
            return true;
         }
         return false;
      }
      return super.onKeyDown(keyCode, event);
   }
}
