/*
 * Lists site messages from the local database in a filterable, sortable list and passes result
 * codes back to the calling screen. loadMessages builds its query from sortOrder and
 * GlobalDataStore.filterByLocation, runs it and puts a new MessageListAdapter on the list, while
 * the text watcher feeds typed text to that adapter's filter. The sort menu, result code 13 from a
 * child screen, handler messages and refresh() all re-run loadMessages on the UI thread. Result
 * 999 from a child, or a GlobalDataStore.pendingCount of 999 when Back is pressed, is passed up
 * with setResult(999) so the caller can close too.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import com.zalvevel.common.GlobalDataStore;

import app.util2.Logger;
import app.util2.Refreshable;

import app.list2.MessageListAdapter;
import app.list2.BaseActivity;

public class CyKitMessages extends BaseActivity implements Refreshable {

   private Activity activity;
   private InputMethodManager inputMethodManager;

   private ArrayList messages = null;
   private MessageListAdapter adapter = null;
   private ListView listView;
   private EditText filterText = null;
   private int sortOrder = 0; // 0 = by date; 1 = alphabetical

   private TextWatcher filterWatcher = new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
         // Each keystroke hands the whole text to the adapter's Filter, which filters
         // asynchronously. While no adapter is set, for example after an empty query, typing
         // changes nothing.
         if (adapter != null) { adapter.getFilter().filter(s); }
      }

      public void afterTextChanged(Editable s) { }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
   };

   public void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.list_messages);

      this.activity = this;

      // Set up the filter
      filterText = (EditText) findViewById(R.id.edt_Filter);
      filterText.addTextChangedListener(filterWatcher);
      this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

      ImageView imgClear = (ImageView) findViewById(R.id.img_ClearFilter);
      imgClear.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view)
         {
            Logger.log("CyKitMessages onCreate imgClear");
            // Clearing the text also fires the watcher with an empty string, so the adapter's
            // filter shows every loaded message again.
            filterText.setText("");
            inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
         }
      });

      // Starting unfocusable in touch mode keeps the filter box from taking focus and raising the
      // keyboard when the screen opens. The touch listener below turns focus back on at the first
      // touch.
      filterText.setFocusableInTouchMode(false);

      filterText.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            Logger.log("CyKitMessages onCreate filterText");
            v.setFocusableInTouchMode(true);
            // Returning false lets the EditText handle the same touch normally, so the first tap
            // already focuses it.
            return false;
         }
      });

      GlobalDataStore.checkInModuleUsage(105);

      listView = (ListView) findViewById(R.id.lv_Messages);

      // loadMessages uses listView, filterText and inputMethodManager, so it must run after they
      // are assigned above.
      loadMessages();

      GlobalDataStore.currentActivity2 = this;

   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         // Only a pendingCount of exactly 999 puts a result on the way out; otherwise the screen
         // finishes without calling setResult here.
         if (GlobalDataStore.pendingCount == 999)
         {
            activity.setResult(999);
         }

         this.finish();
         return true;
      }

      return super.onKeyDown(keyCode, event);

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      //Menu options
      SubMenu sortMenu = menu.addSubMenu(Menu.NONE, Menu.FIRST + 8, 0, "Sort By");
      // Group 1 with exclusive checking makes Date and Alphabetical behave as radio items, and
      // onPrepareOptionsMenu ticks the one that matches sortOrder.
      sortMenu.add(1, Menu.FIRST + 1, 0, "Date");
      sortMenu.add(1, Menu.FIRST + 2, 0, "Alphabetical");
      sortMenu.setGroupCheckable(1, true, true);

      return super.onCreateOptionsMenu(menu);

   }



   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      switch (item.getItemId()) {

         // Both cases reload at once so the new ORDER BY clause applies; when rows come back,
         // loadMessages also clears the filter text.
         case Menu.FIRST +1:
            sortOrder = 0;
            loadMessages();
            break;

         case Menu.FIRST +2:
            sortOrder = 1;
            loadMessages();
            break;

      }
      return super.onOptionsItemSelected(item);

   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      super.onPrepareOptionsMenu(menu);

      // Menu.FIRST is 1, so ids 2 and 3 are the Date and Alphabetical items added in
      // onCreateOptionsMenu.
      MenuItem sortDate = menu.findItem(2);
      MenuItem sortAlpha = menu.findItem(3);

      if (sortOrder == 1) { sortAlpha.setChecked(true); } else { sortDate.setChecked(true); }
      return true;

   }



   @SuppressWarnings("deprecation")
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);

      // Re-registers this screen as GlobalDataStore.currentActivity2, because a child screen may
      // have replaced it while it was in front.
      GlobalDataStore.currentActivity2 = this;

      switch(resultCode)
      {
         case 13:
            loadMessages();
            break;
         case 999:
            activity.setResult(999);
            activity.finish();
            break;
         // Any other result code, including a plain cancel, leaves the list as loaded but empties
         // the filter, hides the keyboard and drops focus from the filter box.
         default:
            filterText.setText("");
            inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            filterText.clearFocus();
            break;
      }

   }

   public void loadMessages() {

      String sortText = "";

      // sortOrder 1 sorts titles case-insensitively through LOWER. Any other value puts the newest
      // AddedDate first and breaks ties by ascending Priority.
      if (sortOrder == 1) {
         sortText = " ORDER BY LOWER(Documents.Title)";
      } else {
         sortText = " ORDER BY Documents.AddedDate DESC, Documents.Priority";
      }

      // Category = 0 sits in the join condition, so only documents of that category are listed.
      // DISTINCT folds identical joined rows into one.
      String findStatement = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note , DocumentsForSite.LocationGuid, Documents.Priority, DocumentsForSite.LookedAt, Documents.AddedDate, DocumentsForSite.LookedAtOnDateTime FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 0" + sortText;

      // Limits rows to the location held in GlobalDataStore.currentLocationGuid.
      if (GlobalDataStore.filterByLocation) {
         findStatement = "SELECT DISTINCT DocumentsForSite.DocumentGuid, Documents.Title, Documents.Note , DocumentsForSite.LocationGuid, Documents.Priority, DocumentsForSite.LookedAt, Documents.AddedDate, DocumentsForSite.LookedAtOnDateTime FROM DocumentsForSite INNER JOIN Documents ON Documents.DocumentGuid = DocumentsForSite.DocumentGuid AND Documents.Category = 0 " +
                 "WHERE DocumentsForSite.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" + sortText;
      }

      try {

         // If the query throws, the catch below only logs at verbose level, and the previous
         // adapter and rows stay on screen.
         messages = GlobalDataStore.database.query(findStatement);

         // An empty result clears the list but leaves the filter text in place. Setting a new
         // adapter clears the filter text and hides the keyboard.
         if (!messages.isEmpty())
         {

            adapter = new MessageListAdapter(activity, messages);
            listView.setAdapter(adapter);

            filterText.setText("");
            inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            filterText.clearFocus();

         }
         else
         {
            adapter = null;
            listView.setAdapter(null);
         }

      }
      catch (Exception e) { Log.v("ZalvevelSQM", "LoadMessages() - " + e.getMessage()); }

   }

   /**
    * Any message sent to this handler reloads the list on the main thread, whatever the message
    * contains.
    */
   public Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message inputMessage) {
         loadMessages();
      }
   };

   @Override
   public void refresh() {
      // refresh() may be called from another thread, so the reload is posted to the UI thread,
      // where views can be changed.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            loadMessages();
         }
      });
   }
}
