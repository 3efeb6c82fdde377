/*
 * Records one food temperature reading for a menu item, taking the item name, limits, template and
 * any earlier value from the launching Intent's extras. The reading is shown in a colour from
 * CyKitTemperatureCheck.getReadingColor, and confirming the manual picker dialog replaces
 * temperatureValue and lastReading. saveReading inserts a new FoodTemperatureReadings row only
 * when lastReading differs from the value the screen opened with. OK saves and returns 13, Back
 * saves and returns 999 only when pendingCount is 999, and Cancel leaves without saving. Several
 * fields are static, so every instance of this class shares them and they keep their values after
 * the screen closes.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.util.UUID;

import app.util2.DateUtils;

import app.list2.MenuItemAdapter;
import app.list2.BaseActivity;

public class CyKitReadFoodTemperature extends BaseActivity {

   private Activity activity;

   private TextView itemNameView;

   private String itemName = "";
   private String sessionDescription = "";
   private String menuItemGuid = "";
   private String sessionId = "1";
   private String readingGuid = "";
   private String templateGuid = "";

   private boolean isAdded;
   /**
    * Compared with originalReading in saveReading to decide whether a new value was entered.
    * onCreate sets it from the TempValue extra, or to originalReading when that extra is missing.
    */
   static double lastReading;

   public static TextView temperatureView;
   public static Button temperatureButton;

   /**
    * Text of the displayed reading. onCreate overwrites it from the extras and the picker's OK
    * button sets it; saveReading stores this string, not lastReading.
    */
   public static String temperatureValue = "00.0";
   /**
    * Sent as EntryMode with each saved row. The picker's OK sets it to 2, and nothing in this
    * class sets it back to 1.
    */
   public static int entryMode = 1;
   public static boolean readingInProgress = false;

   private Dialog dialog = null;

   private String lowerLimitText = "";
   private String upperLimitText = "";
   /**
    * When the extras carry no limit text, -2000.0 and 2000.0 are the limits used for colouring,
    * and the saved row gets empty LowerLimit and UpperLimit.
    */
   public static double lowerLimit = -2000.0;
   public static double upperLimit = 2000.0;

   /**
    * Starting at -2000.0 means that with no TempValue extra, lastReading equals originalReading,
    * so nothing is saved unless the picker changes the value.
    */
   private double originalReading = -2000.0;

   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.temperature_reading);

      this.activity = this;

      Button cancelButton = (Button) findViewById(R.id.but_Cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {

            readingInProgress = false;
            activity.finish();

         }
      });

      Button okButton = (Button) findViewById(R.id.but_Ok);
      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {

            // saveReading runs before setResult(13). If insertOrThrow throws, the exception leaves
            // the listener before the result is set or the screen finishes.
            readingInProgress = false;
            saveReading();
            activity.setResult(13);
            activity.finish();

         }
      });

      TextView upperLimitView = (TextView) findViewById(R.id.tv_UpperLimit);
      TextView lowerLimitView = (TextView) findViewById(R.id.tv_LowerLimit);

      itemNameView = (TextView) findViewById(R.id.tv_ItemName);
      temperatureView = (TextView) findViewById(R.id.tv_Temperature);

      temperatureButton = (Button) findViewById(R.id.but_ReadManual);
      temperatureButton.setVisibility(View.VISIBLE);
      temperatureButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showTemperaturePicker();
         }
      });

      // When CyKitTemperatureCheck.connectionState is 2 the manual-entry button is hidden, so the
      // picker cannot be opened from this screen.
      if (CyKitTemperatureCheck.connectionState == 2)
      {
         temperatureButton.setVisibility(View.GONE);
      }

      // Shows whatever temperatureValue held before. The extras read below replace it, and the
      // text is set again further down.
      temperatureView.setText(temperatureValue + "\u2103");

      Bundle bundle = this.getIntent().getExtras();
      itemName = bundle.getString("TempItemName");
      sessionDescription = bundle.getString("SessionDescription");
      menuItemGuid = bundle.getString("MenuItemGuid");
      isAdded = bundle.getBoolean("IsAdded");

      readingGuid = bundle.getString("TemperatureReadingGuid");

      if (readingGuid == null) {

         readingGuid = "";

      }

      templateGuid = bundle.getString("TemperatureTemplateGuid");

      lowerLimitText = bundle.getString("LowerLimit");

      // A limit such as "5" becomes 5.0 and is shown as "5.00". Text that is not a number makes
      // Double.parseDouble throw NumberFormatException. With no text, the limit view keeps its
      // layout text.
      if (lowerLimitText != null && !lowerLimitText.equals("")) {

         lowerLimit = Double.parseDouble(lowerLimitText);
         lowerLimitView.setText(String.format("%.2f", lowerLimit));

      } else {

         lowerLimitText = "";
         lowerLimit = -2000.0;

      }

      upperLimitText = bundle.getString("UpperLimit");

      if (upperLimitText != null && !upperLimitText.equals("")) {

         upperLimit = Double.parseDouble(upperLimitText);
         upperLimitView.setText(String.format("%.2f", upperLimit));

      } else {

         upperLimitText = "";
         upperLimit = 2000.0;

      }

      temperatureValue = bundle.getString("TempValue");

      // Without a TempValue extra the display shows "0.0" in black, yet lastReading stays at
      // originalReading, so this default is never saved on its own.
      if (temperatureValue == null) {

         temperatureValue = "0.0";
         lastReading = originalReading;
         temperatureView.setTextColor(Color.BLACK);

      } else {

         // A given value such as "4.5" becomes both lastReading and originalReading, so leaving
         // without using the picker saves nothing.
         lastReading = Double.parseDouble(temperatureValue);
         originalReading = lastReading;
         temperatureView.setTextColor(CyKitTemperatureCheck.getReadingColor(lastReading, lowerLimit, upperLimit));

      }

      temperatureView.setText(temperatureValue + "\u2103");

      setTitle("Temperature reading - " + sessionDescription);

      itemNameView.setText(itemName);

      readingInProgress = true;

   }

   private void saveReading() {

      // This is an exact double comparison. Picking 4.5 again over an opening value of 4.5 counts
      // as unchanged, and no row is written.
      if (originalReading == lastReading)
      {
         return;
      }

      // A fresh GUID is generated on every save. Any TemperatureReadingGuid received in the extras
      // is replaced, and each save inserts a new row rather than updating one.
      readingGuid = UUID.randomUUID().toString();

      ContentValues cv = new ContentValues();
      cv.put("TemperatureReadingGuid", readingGuid);
      cv.put("Rec_id", readingGuid);
      cv.put("Rec_Status", 3);
      cv.put("ModifiedOn", DateUtils.getNowIso());
      cv.put("LocationGuid", GlobalDataStore.currentLocationGuid);
      cv.put("ReadingDateTime", DateUtils.getNowIso());
      cv.put("MenuItemGuid", menuItemGuid);
      cv.put("ItemType", isAdded ? 1 : 0);
      cv.put("Description", itemName);

      // Save alternate user if pin change is allowed
      String readerGuid = "";

      // With pinChangeAllowed the reading is attributed to GlobalDataStore.alternateUserGuid,
      // otherwise to GlobalDataStore.userGuid.
      if (GlobalDataStore.pinChangeAllowed) {

         readerGuid = GlobalDataStore.alternateUserGuid;

      } else {

         readerGuid = GlobalDataStore.userGuid;

      }

      cv.put("UserGuid", readerGuid);
      cv.put("SessionId", sessionId);

      //Reading
      cv.put("Reading", temperatureValue);
      cv.put("DeviceId", CyKitTemperatureCheck.deviceName);
      cv.put("EntryMode", entryMode);
      cv.put("TemperatureTemplateGuid", templateGuid);
      cv.put("CreatedDateTime", DateUtils.getNowIso());
      cv.put("ModifiedDateTime", DateUtils.getNowIso());
      cv.put("LowerLimit", lowerLimitText);
      cv.put("UpperLimit", upperLimitText);

      // Passed is "true" only when MenuItemAdapter.classifyReading returns 1 for the reading text
      // and the two limit texts; any other return stores "false".
      if (MenuItemAdapter.classifyReading(temperatureValue, lowerLimitText, upperLimitText) == 1) {

         cv.put("Passed", "true");

      } else {

         cv.put("Passed", "false");

      }

      // insertOrThrow throws SQLException on failure, and nothing in this class catches it.
      GlobalDataStore.database.database.insertOrThrow("FoodTemperatureReadings", null, cv);

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      // Add actions to the action bar

      MenuItem locationTitleItem = menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, CyKitTemperatureCheck.deviceName);
      // The device name appears as a disabled, always-visible action bar item, so it shows but
      // cannot be tapped.
      locationTitleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      locationTitleItem.setEnabled(false);

      return super.onCreateOptionsMenu(menu);

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);

      // Codes 10 and 999 from a child screen are passed straight up and this screen closes; other
      // codes are ignored.
      switch (resultCode) {

         case 10:

            activity.setResult(10);
            activity.finish();

            break;

         case 999:

            activity.setResult(999);
            activity.finish();

            break;

      }

   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {

      if (keyCode == KeyEvent.KEYCODE_BACK) {

         // Back saves just as OK does, but it sets result 999 only when pendingCount is 999 and
         // never sets 13.
         saveReading();

         if (GlobalDataStore.pendingCount == 999) {

            activity.setResult(999);

         }

         this.finish();
         return true;

      }

      return super.onKeyDown(keyCode, event);

   }

   private void showTemperaturePicker() {

      dialog = new Dialog(activity);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LayoutInflater inflater = LayoutInflater.from(activity);
      final View v = inflater.inflate(R.layout.dialog_temperature_picker, null);
      final CyNumberPicker temperaturePicker = (CyNumberPicker) v.findViewById(R.id.np_TemperaturePicker);
      Button okButton = (Button) v.findViewById(R.id.but_NumberOk);
      Button cancelButton = (Button) v.findViewById(R.id.but_NumberCancel);
      dialog.setContentView(v);

      TextView tvQuestion = (TextView) v.findViewById(R.id.tv_Question);
      tvQuestion.setText("Temperature in \u2103");
      temperaturePicker.setHeader("");
      // The picker starts from the current temperatureValue text and accepts negative values.
      temperaturePicker.setValue(temperatureValue);
      temperaturePicker.setLength("3,1");
      temperaturePicker.setType(true);
      temperaturePicker.setNegativeAllowed(true);

      okButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) {

            temperatureValue = String.valueOf(temperaturePicker.getDecimal());
            // lastReading is parsed back from the same text that is displayed and saved, so the
            // compared value and the stored value agree.
            lastReading = Double.parseDouble(temperatureValue);
            temperatureView.setText(temperatureValue + "\u2103");
            temperatureView.setTextColor(CyKitTemperatureCheck.getReadingColor(temperaturePicker.getDecimal(), lowerLimit, upperLimit));
            // Marks the saved row as a manual entry; the dialog is then dismissed with cancel.
            entryMode = 2;
            Log.v("ZalvevelSQM", "Reading - " + String.valueOf(temperaturePicker.getDecimal()));
            dialog.cancel();

         }

      });

      cancelButton.setOnClickListener(new View.OnClickListener() {

         public void onClick(View v) { dialog.cancel(); }

      });

      dialog.show();

   }

}
