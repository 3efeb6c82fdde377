/*
 * Shows the saved order favourites, grouped by supplier, in a list loaded once when the screen is
 * created. On Back the screen reports 999 when GlobalDataStore.pendingCount is 999, or otherwise
 * 13 if favouritesChanged is true. A 999 result from a child screen is passed straight up and this
 * screen closes.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import app.list2.FavouriteListAdapter;
import app.list2.BaseActivity;

public class CyKitOrderFavourites extends BaseActivity {

   private Activity activity;

   private ArrayList favourites = null;
   private FavouriteListAdapter adapter = null;
   private ListView listView;
   public boolean favouritesChanged = false;

   public void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.list_order_favourites);

      this.activity = this;

      listView = (ListView) findViewById(R.id.lv_Favourites);

      loadFavourites();

      // Reset after loading, so the initial load itself never counts as a change for the Back
      // result.
      favouritesChanged = false;

      com.zalvevel.common.GlobalDataStore.currentActivity2 = this;

   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         if (com.zalvevel.common.GlobalDataStore.pendingCount == 999)
         {
            activity.setResult(999);
         }
         else if (favouritesChanged)
         {
            activity.setResult(13);
         }

         this.finish();
         return true;
      }

      return super.onKeyDown(keyCode, event);

   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == 999)
      {
         activity.setResult(999);
         activity.finish();
      }

   }

   private void loadFavourites() {

      // Try to get items from SQLite
      try {

         // The inner join leaves out favourites whose SupplierGuid has no Ref_Manufacturer row.
         // Rows sort by manufacturer description, then by favourite name.
         String findStatement = "SELECT DISTINCT FavouriteGuid, Name, SupplierGuid, Ref_Manufacturer.Description FROM OrderFavourites INNER JOIN Ref_Manufacturer ON Ref_Manufacturer.ManufacturerGuid = OrderFavourites.SupplierGuid ORDER BY Ref_Manufacturer.Description, OrderFavourites.Name";

         favourites = com.zalvevel.common.GlobalDataStore.database.query(findStatement);

         // An empty result sets no adapter, so the list stays blank.
         if (!favourites.isEmpty()) {

            adapter = new FavouriteListAdapter(this, favourites);
            listView.setAdapter(adapter);

         }

      }
      catch (Exception e)
      {
         // The full exception goes to the error log and the user gets a long toast; any list
         // already shown is left as it was.
         Log.e("ZalvevelSQM", "Load Favourites - " + e.getMessage(), e);
         Toast.makeText(this, "Unable to load favourites", Toast.LENGTH_LONG).show();
      }

   }

}
