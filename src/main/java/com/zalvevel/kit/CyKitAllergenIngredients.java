/*
 * Shows a list of rows read from the local database for the values passed in the starting Intent's
 * extras. onCreate fills the two header texts and stores the ids, then loadIngredients picks one
 * of two queries. With a StockGuid it lists the allergens linked to that stock item. Otherwise,
 * with an AllergenId, it lists the menu item's ingredients that carry that allergen. The chosen
 * query's rows and a mode number go to ItemCodeListAdapter.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;

import app.list2.ItemCodeListAdapter;

public class CyKitAllergenIngredients extends Activity {

	private ListView listView;
	private String allergenId = "";
	private String stockGuid = "";
	private String menuItemGuid = "";
	private ItemCodeListAdapter adapter = null;
	
	private static String sqlText(String value)
	{
		// Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. O'Brien
		// becomes O''Brien; a null input becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	private void loadIngredients() 
	{
		String query = "";
		// Mode 1 marks the ingredients-by-allergen query and 2 the allergens-of-stock query; the
		// adapter receives it to tell the row layouts apart.
		int mode = 1;
		
		// stockGuid takes precedence, so when both ids are passed the allergenId and menuItemGuid
		// are ignored.
		if ((stockGuid != null) && (!stockGuid.isEmpty())) {
			query = "SELECT R.ShortDescription AS Item, L.MayContain, '' AS Code FROM Lnk_StockAllergens L INNER JOIN Ref_Allergens AS R ON L.AllergenId = R.AllergenId WHERE L.StockGuid = '" + sqlText(stockGuid) + "' ORDER BY R.ShortDescription";
			mode = 2;
		} else if ((allergenId != null) && (!allergenId.isEmpty()))
			query = "SELECT DISTINCT I.Name AS Item, L.MayContain, I.Code FROM Lnk_StockAllergens L INNER JOIN MenuIngredients I ON L.StockGuid = I.StockGuid WHERE L.AllergenID = '" + sqlText(allergenId) + "' AND I.MenuItemGuid = '" + sqlText(menuItemGuid) + "' ORDER By I.ZOrder";
		
		adapter = new ItemCodeListAdapter(this, GlobalDataStore.database.query(query), mode);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Let's get access to controls			
		setContentView(R.layout.cy_kit_allergen_ingredients);
		listView = (ListView) (findViewById(R.id.aiListView));
		listView.setScrollContainer(false);
		
		TextView txtViewCIDesc = (TextView) findViewById(R.id.cidesc);
		TextView txtViewCIInfo = (TextView) findViewById(R.id.ciinfo);
				
		// Retrieve data
		Bundle objBundle = getIntent().getExtras();			
		
		txtViewCIDesc.setText(objBundle.getString("HeaderText"));
		txtViewCIInfo.setText(objBundle.getString("SubHeaderText"));		
		menuItemGuid = objBundle.getString("MenuItemGuid");
		stockGuid = objBundle.getString("StockGuid");
		// These fields must be filled before loadIngredients, which builds its query from them.
		allergenId = objBundle.getString("AllergenId");
		
		// Let's load ingredients
		loadIngredients();
	}
}
