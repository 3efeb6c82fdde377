/*
 * Shows one menu item's recipe. It reads the item's GUID from the launching intent, queries the
 * shared database for ingredients, the item header, allergens and nutrition, and fills three list
 * views plus the method text, title and photo. loadRecipe is the only loading path; onCreate, a
 * child result of 13 and refresh all call it. The portions count lives in a field that a dialog
 * edits, and the dialog opens from an options-menu entry labelled with portionsText. Result code
 * 999 is passed back to the caller when the screen closes with the back key or when a child
 * returns it.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

import app.util2.Refreshable;
import app.util2.Row;

import app.list2.IngredientAdapter;
import app.list2.BaseActivity;

public class CyKitRecipeDetails extends BaseActivity implements Refreshable
{
	private LayoutInflater inflater;
	private ListView ingredientsList, allergensList, nutritionList;
	private Dialog dialog;

	private IngredientAdapter ingredientsAdapter = null;
	private IngredientAdapter allergensAdapter = null;
	private IngredientAdapter nutritionAdapter = null;

	/**
	 * Rows from the ingredients query; a null or empty list also stops the portions dialog from
	 * opening.
	 */
	private ArrayList ingredients = null;
	private ArrayList menuItemRows = null;

	private ImageView photoView = null;
	private RelativeLayout photoContainer;
	private TextView methodText = null;

	private Activity activity;

	private String menuItemGuid = "";
	/**
	 * Stays empty, so the menu label is blank, until a Portions value parses.
	 */
	private String portionsText = "";

	/**
	 * Both start at 1 and take the stored Portions value on each load; the dialog changes only
	 * portions, so defaultPortions keeps the stored count.
	 */
	public int portions=1, defaultPortions=1;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipe_details);

		activity = this;

		ingredientsList = (ListView) findViewById(R.id.ingredients_list);
		// The lists do not scroll; loadRecipe sets each list's height to fit all its rows.
		ingredientsList.setScrollContainer(false);

		allergensList = (ListView) findViewById(R.id.allergens_list);
		allergensList.setScrollContainer(false);

		nutritionList = (ListView) findViewById(R.id.nutrition_list);
		nutritionList.setScrollContainer(false);

		photoView = (ImageView) findViewById(R.id.photo_view);
		methodText = (TextView) findViewById(R.id.method);
		photoContainer = (RelativeLayout) findViewById(R.id.photo_container);


		// The intent must carry extras. If the key is missing, the GUID is null and is
		// concatenated into the queries as the text null.
		menuItemGuid = getIntent().getExtras().getString("MenuItemGuid");

		inflater = LayoutInflater.from(activity);

		loadRecipe();

		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// If the global pendingCount equals 999, the caller receives result 999 before this
			// screen finishes.
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);
			finish();
			return true;
		} 

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;

		// Results for request 555 are ignored. For any other request, 13 reloads the recipe and
		// 999 is passed on and closes this screen too.
		if (requestCode != 555)
		{
			if (resultCode == 13)
				loadRecipe();
			else if (resultCode == 999)
			{
				activity.setResult(999);
				activity.finish();
			}
		}
	}



	private void loadRecipe()
	{

		String sql;

		// Escape quotes so the GUID cannot break out of the SQL literals
		String guid = menuItemGuid == null ? null : menuItemGuid.replace("'", "''");

		try
		{
			// Three unioned parts: ingredients that have a section, one header row per section
			// (empty Item, Amount -1, ItemOrder 0), and ingredients without a section (Section
			// null, SectionOrder 0). Sorting on SectionOrder then ItemOrder puts each header
			// before its items when item orders are above 0. Allergens is the lowest MayContain
			// flag across the stock item's allergen links.
			sql = "SELECT * FROM "
					+ "(SELECT I.Name AS Item, I.Code AS ItemId, S.Name AS Section, I.Amount, I.ZOrder AS ItemOrder, S.ZOrder AS SectionOrder, S.SectionColour, R.Name AS UOM"
					+ ", (SELECT MIN(CAST(L.MayContain AS TINYINT)) FROM Lnk_StockAllergens L WHERE L.StockGuid = I.StockGuid) AS Allergens"
					+ ", I.StockGuid "
					+ "FROM MenuIngredients I INNER JOIN MenuIngredientSections S ON I.SectionId = S.SectionId "
					+ "INNER JOIN Ref_MenuIngredientsUOM AS R ON I.UOM = R.UOMID "
					+ "WHERE I.MenuItemGuid = '" + guid + "' AND I.Name IS NOT NULL "
					+ "UNION "
					+ "SELECT '' AS Item, '' AS ItemId, Name AS Section, -1 AS Amount, 0 AS ItemOrder, ZOrder AS SectionOrder, SectionColour, '' AS UOM, 0 AS Allergens, '' AS StockGuid "
					+ "FROM MenuIngredientSections WHERE MenuItemGuid = '" + guid + "' "
					+ "UNION "
					+ "SELECT I.Name AS Item, I.Code AS ItemId, NULL AS Section, I.Amount, I.ZOrder AS ItemOrder, 0 AS SectionOrder, '' AS SectionColour, R.Name AS UOM"
					+ ", (SELECT MIN(CAST(L.MayContain AS TINYINT)) FROM Lnk_StockAllergens L WHERE L.StockGuid = I.StockGuid) AS Allergens"
					+ ", I.StockGuid "
					+ "FROM MenuIngredients I INNER JOIN Ref_MenuIngredientsUOM AS R ON I.UOM = R.UOMID "
					+ "WHERE I.MenuItemGuid = '" + guid + "' "
					+ "AND (I.SectionId IS NULL OR I.SectionId = '') AND I.Name IS NOT NULL "
					+ ") A "
					+ "ORDER BY A.SectionOrder, A.ItemOrder";


			ingredients = GlobalDataStore.database.query(sql);

			if (!ingredients.isEmpty())
			{
				ingredientsAdapter = new IngredientAdapter(this, ingredients, 1, menuItemGuid);
				ingredientsList.setAdapter(ingredientsAdapter);

				// Size the list so that all rows show without scrolling
				View recipeView = ingredientsAdapter.getView(0, null, ingredientsList);
				// measure(0, 0) asks for the unspecified size. The height assumes every row
				// matches row 0: for example, 8 rows of 60 px give 8 × 60 + 10 = 490 px.
				recipeView.measure(0, 0);
				ingredientsList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ingredients.size() * recipeView.getMeasuredHeight()) + 10));
			}

			sql = "SELECT ShortName, MenuId, Photo, Portions, Method FROM MenuItem WHERE MenuItemGuid = '" + guid + "' ";
			menuItemRows = GlobalDataStore.database.query(sql);

			if (!menuItemRows.isEmpty())
			{
				Row r = (Row) menuItemRows.get(0);

				String method = r.getValue("Method");
				if (method != null && method.length() > 0)
					methodText.setText(method.toString());

				try
				{
					// If Portions does not parse, portions and the label keep their earlier
					// values. A successful reload resets any portions chosen in the dialog to the
					// stored count.
					portions = Integer.parseInt(r.getValue("Portions"));
					defaultPortions = portions;
					portionsText = "Portions: " + r.getValue("Portions");
				}
				catch (Exception ex)
				{

				}

				this.setTitle(r.getValue("MenuId") + " - " + r.getValue("ShortName"));

				String photo = r.getValue("Photo");
				// A value of one character or less counts as no photo. The file is read from the
				// Menu images folder under the storage path; if decoding fails, the view gets a
				// null bitmap but the container stays visible.
				if (photo != null && photo.length() > 1)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;

					Bitmap bm = BitmapFactory.decodeFile(GlobalDataStore.getSdPath() + "/ZalvevelImages/Menu/" + photo, options);
					photoView.setImageBitmap(bm);
					photoContainer.setVisibility(View.VISIBLE);
				}
				else
					photoContainer.setVisibility(View.GONE);
			}

			// Allergens linked directly to the item, each with the number of distinct ingredient
			// stock items that share that allergen and flag, unioned with allergens found through
			// the ingredients' stock at count 1. UNION drops only identical rows, so one allergen
			// can appear twice when the counts differ.
			sql = "SELECT R.ShortDescription AS Item, L.MayContain, L.AllergenId, (SELECT COUNT(DISTINCT I.StockGuid) FROM MenuIngredients I "
					+ "INNER JOIN Lnk_StockAllergens S ON I.StockGuid = S.StockGuid AND S.AllergenID = L.AllergenId AND L.MayContain = S.MayContain "
					+ "WHERE I.MenuItemGuid = L.MenuItemGuid ) AS StockCount "
					+ "FROM lnk_MenuItemAllergens AS L INNER JOIN Ref_Allergens AS R ON L.AllergenId = R.AllergenId "
					+ "WHERE L.MenuItemGuid = '" + guid + "' "
					+ "UNION "
					+ "SELECT DISTINCT R.ShortDescription AS Item, S.MayContain, S.AllergenId, 1 FROM MenuIngredients M "
					+ "INNER JOIN Lnk_StockAllergens S ON M.StockGuid = S.StockGuid "
					+ "INNER JOIN Ref_Allergens AS R ON S.AllergenId = R.AllergenId "
					+ "WHERE M.MenuItemGuid = '" + guid + "' "
					+ "ORDER BY R.ShortDescription";
			ArrayList allergens = GlobalDataStore.database.query(sql);

			if (!allergens.isEmpty())
			{
				allergensAdapter = new IngredientAdapter(this, allergens, 2, menuItemGuid);
				allergensList.setAdapter(allergensAdapter);

				View allergensView = allergensAdapter.getView(0, null, allergensList);
				allergensView.measure(0, 0);
				allergensList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (allergens.size() * allergensView.getMeasuredHeight()) + 10));
			}

			// The LEFT JOIN lists every nutrition reference row, with a null Value where the item
			// has none. This list is therefore filled whenever the reference table has rows.
			sql = "SELECT R.Description AS Item, R.Units, L.Value FROM Ref_NutritionItems AS R "
					+ "LEFT JOIN lnk_MenuItemNutritionInfo AS L ON R.NutritionInfoId = L.NutritionId AND L.MenuItemGuid = '" + guid + "' "
					+ "ORDER BY R.ZOrder ASC";
			ArrayList nutrition = GlobalDataStore.database.query(sql);

			if (!nutrition.isEmpty())
			{
				nutritionAdapter = new IngredientAdapter(this, nutrition, 3, menuItemGuid);
				nutritionList.setAdapter(nutritionAdapter);

				View nutritionView = nutritionAdapter.getView(0, null, nutritionList);
				nutritionView.measure(0, 0);
				// The padding here is 30 px against 10 px for the other two lists.
				nutritionList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (nutrition.size() * nutritionView.getMeasuredHeight()) + 30));
			}

		}

		catch (Exception ex)
		{
			// An exception skips every later section; sections already filled stay on screen and
			// the error is only logged.
			Log.v("KitchenApp", "Load Recipe - " + ex.getMessage());
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Id 7 is matched in onOptionsItemSelected. invalidateOptionsMenu rebuilds the menu, and
		// that rebuild updates the label.
		MenuItem item = menu.add(Menu.NONE, 7, Menu.NONE, portionsText);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 7:
			// Ingredients being non-empty means loadRecipe created ingredientsAdapter, which the
			// dialog's OK handler uses.
			if (ingredients != null && !ingredients.isEmpty())
			{
				showPortionsDialog();
			} 
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showPortionsDialog()
	{
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.dialog_portions, null);
		final CyNumberPicker picker = (CyNumberPicker) view.findViewById(R.id.numberPicker3);
		Button okButton = (Button) view.findViewById(R.id.btnOK);
		Button cancelButton = (Button) view.findViewById(R.id.btnCancel);

		dialog.setContentView(view);
		TextView title = (TextView) view.findViewById(R.id.lbl_DialogHeader);
		title.setText(R.string.portions);

		picker.setHeader("");
		picker.setValue(String.valueOf(portions));
		picker.setLength("3,2");
		picker.setType(false);

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The decimal is cut to an int (2.7 gives 2), and 0 becomes 1.
				portions = (int) picker.getDecimal();
				if (portions == 0)
					portions = 1;

				portionsText = "Portions: " + String.valueOf(portions);
				// The menu label and the ingredient rows are then redrawn for the new count.
				activity.invalidateOptionsMenu();
				ingredientsAdapter.notifyDataSetInvalidated();
				dialog.cancel();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{	
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	public void refresh()
	{
		// refresh can be called from any thread; loadRecipe touches views, so it is posted to the
		// UI thread.
		runOnUiThread(new Runnable()  
		{

			@Override
			public void run() 
			{
				loadRecipe();
			}
		});

	}

}
