/*
 * Shows GlobalDataStore.currentEntry as a stock item and lets the user change only its reorder
 * level. onCreate picks one of two layouts and then fills the view in order: populateFields fills
 * read-only fields and an optional image, loadAllergens lists linked allergens, and
 * loadIngredients renders the ingredients text as HTML. In every query and in the update, the
 * entry's staffGuid is used as the StockGuid, and its rowIndex is shown and saved as the reorder
 * level. The change is only written when the back key is pressed: saveReorderLevel runs just
 * before finish. The dirty flag links the text watcher to that save.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.util.ArrayList;

import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.IngredientAdapter;
import app.list2.ShiftEntry;

public class CyKitStockItemInfo extends BaseActivity {	

	private Activity activity;
	private EditText reorderLevelField;
	LinearLayout allergensLayout;
	LinearLayout ingredientsLayout;
	ListView allergensList;
	WebView ingredientsView;
	/**
	 * Set by any edit to the reorder field and never cleared. saveReorderLevel still compares
	 * values before writing.
	 */
	private Boolean dirty=false;
	
	
	private void populateFields() {
		
		TextWatcher textWatcher= new  TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)  {

	            dirty= true;

			}

		};


		// Fields only become editable once they are touched
		View.OnTouchListener touchListener= new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the same tap still focuses the
				// field and places the cursor.
				v.setFocusableInTouchMode(true);
				return false;
			}
		};

		
		reorderLevelField=findViewById(R.id.etReorderLevel);
		reorderLevelField.setText(String.valueOf(GlobalDataStore.currentEntry.rowIndex));
		// The watcher is attached after setText, so filling in the initial value does not mark the
		// screen dirty.
		reorderLevelField.addTextChangedListener(textWatcher);
		// Starts unfocusable so the field does not take focus when the screen opens; the touch
		// listener turns this on.
		reorderLevelField.setFocusableInTouchMode(false);
		reorderLevelField.setOnTouchListener(touchListener);

		
		// The fields from here on get no touch listener, so they can never be focused by touch and
		// stay read-only.
		EditText altGuidField=findViewById(R.id.etTimeSheetGuidRaw);
		altGuidField.setText(GlobalDataStore.currentEntry.timeSheetGuid);
		altGuidField.setFocusableInTouchMode(false);

		EditText etNote=findViewById(R.id.etNote);
		etNote.setText(GlobalDataStore.currentEntry.note);
		etNote.setFocusableInTouchMode(false);

		EditText etTitle=findViewById(R.id.etTitle);
		etTitle.setText(GlobalDataStore.currentEntry.title);
		etTitle.setFocusableInTouchMode(false);

		EditText etDescription=findViewById(R.id.etDescription);
		etDescription.setText(GlobalDataStore.currentEntry.roleGuidRaw);
		etDescription.setFocusableInTouchMode(false);

		EditText etRoleTitle=findViewById(R.id.etRoleTitle);
		etRoleTitle.setText(GlobalDataStore.currentEntry.roleTitle);
		etRoleTitle.setFocusableInTouchMode(false);

		EditText etHrsPerDay=findViewById(R.id.etPayRate);
		etHrsPerDay.setText(GlobalDataStore.currentEntry.payRate);
		etHrsPerDay.setFocusableInTouchMode(false);

		int countPacks=0;
		EditText etPack=findViewById(R.id.etRecordId);
		// A count of 0 labels the item "Pack". Any other count labels it "kg" and sets countPacks
		// to 1, which hides the divisor and units rows below.
		if (GlobalDataStore.currentEntry.count==0) {
			etPack.setText("Pack");
			countPacks=0;
		}
		else {
			etPack.setText("kg");
			countPacks=1;
		}
		etPack.setFocusableInTouchMode(false);

		TextView divisorlabel=findViewById(R.id.tvJobTitle);
		EditText etDivisor=findViewById(R.id.etTemplateGuid);
		etDivisor.setText(GlobalDataStore.currentEntry.divisor);
		etDivisor.setFocusableInTouchMode(false);
		
		if (countPacks!=0) {
			etDivisor.setVisibility(View.GONE);
			divisorlabel.setVisibility(View.GONE);
		}
		
		TextView lblUnitsLabel=findViewById(R.id.tvTemplateTitle);
		EditText etUnits=findViewById(R.id.etTemplateTitle);
		// Uses two decimals, so 2.5 hourly units displays as "2.50".
		etUnits.setText(String.format("%1.2f", GlobalDataStore.currentEntry.hourlyUnits()));
		etUnits.setFocusableInTouchMode(false);

		if (countPacks!=0) {
			etUnits.setVisibility(View.GONE);
			lblUnitsLabel.setVisibility(View.GONE);
		}

		EditText etAmount=findViewById(R.id.etIsFixedTimes);
		etAmount.setText(String.format("%1.2f", GlobalDataStore.currentEntry.extraAmount));
		etAmount.setFocusableInTouchMode(false);
		
		EditText etTemplateGuid=findViewById(R.id.etPersonGuid);
		etTemplateGuid.setText(GlobalDataStore.currentEntry.startTime);
		etTemplateGuid.setFocusableInTouchMode(false);

		TextView ingredientsLabel=findViewById(R.id.lblIngredients);
		ingredientsLabel.setVisibility(View.GONE);

		ImageView image=findViewById(R.id.imageView1);
		image.setVisibility(View.GONE);

		String imgGuid=GlobalDataStore.currentEntry.sourceId;
		// An image is only tried when sourceId is longer than ten characters. The label and image
		// become visible even if the file turns out to be missing, which leaves the image empty.
		if (imgGuid!=null && imgGuid.length()>10) {

			ingredientsLabel.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);

			File myImageFile= new File(GlobalDataStore.storagePath,"/ZalvevelImages/Stock/" + GlobalDataStore.currentEntry.sourceId );
			if (myImageFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(myImageFile.getAbsolutePath());
				image.setImageBitmap(myBitmap);
			}
		}

	}

	
	private void saveReorderLevel() {

		// Nothing is written unless the reorder field was edited.
		if (!dirty) return;
		
		try {
			String temp=reorderLevelField.getText().toString();
			// A cleared field is saved as a reorder level of 0.
			if (temp.length()==0) temp="0";
			
			// Text that does not parse as an int throws here and is caught below, so nothing is
			// saved.
			int newReorderLevel=Integer.parseInt(temp);
			ShiftEntry entry=GlobalDataStore.currentEntry;
			
			// The in-memory entry is updated before the database, so both hold the same value when
			// the update succeeds.
			if (entry.rowIndex !=newReorderLevel) {
					
				entry.rowIndex=newReorderLevel;
				// The reorder level is set for this stock item at the current location. A
				// Rec_Status of '-1' becomes '4', and any other status is kept.
				String updateSQL="UPDATE LocationStock SET ReorderLevel = " + String.valueOf(newReorderLevel) + " , Rec_Status = " + 
							"CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " + 
							"WHERE StockGuid = '" + GlobalDataStore.currentEntry.staffGuid + "' " +
							"AND LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'";
				
				GlobalDataStore.database.execute(updateSQL);

			}

		} catch (Exception ex) {}


	}
	
	
	void loadAllergens() {
		
		String sql="SELECT R.ShortDescription AS Item, L.MayContain, L.AllergenId, '0' as StockCount "+
					"FROM Lnk_StockAllergens AS L " +
					"INNER JOIN Ref_Allergens AS R ON L.AllergenID = R.AllergenId "+
					"WHERE L.StockGuid = '" + GlobalDataStore.currentEntry.staffGuid + "' ORDER BY R.ShortDescription";
		
		ArrayList list = GlobalDataStore.database.query(sql);

		// The layout is shown only when at least one allergen row exists, and hidden otherwise.
		if (list.size()>0) {
			
			allergensLayout.setVisibility(View.VISIBLE);

			IngredientAdapter adapter = new IngredientAdapter(this, list,2, "");
			allergensList.setAdapter(adapter); 

			// Size the list to show every row without scrolling
			View listItem = adapter.getView(0, null, allergensList);
			listItem.measure(0, 0);								
			// Assumes every row is as tall as the first one, measured unconstrained, and adds 10
			// pixels; for example, 5 rows of 48 pixels give a height of 250.
			allergensList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listItem.getMeasuredHeight() * list.size()+10));						

		}
		
		else allergensLayout.setVisibility(View.GONE);

	}
	
	
	void loadIngredients() {

		String sql="SELECT Ingredients FROM StockTemplateMain WHERE " + 
					"StockGuid = '" +  GlobalDataStore.currentEntry.staffGuid + "' ";

		ArrayList list = GlobalDataStore.database.query(sql);
		// Hidden first, then shown only when the first row has non-empty Ingredients text.
		ingredientsLayout.setVisibility(View.GONE);
		
		if (list.size()>0) {
			
			Row oneRow=(Row) list.get(0);
			String ingredients=oneRow.getValue("Ingredients");
			
			if (ingredients!=null && ingredients.length()>0) {
				
				ingredientsLayout.setVisibility(View.VISIBLE);
				
				
                // The stored text goes into the page unchanged inside a 20px div, so any markup it
                // contains is rendered as HTML.
                String html = "<div style=\"font-size: 20px\">" + ingredients + "</div>"; 
                ingredientsView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

			}

		}

	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2=this;

		if (resultCode==999) {		   
			activity.setResult(999);
			activity.finish(); 
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// Both layouts must provide every view id looked up below.
		if (GlobalDataStore.useAlternateLayout)
			setContentView(R.layout.st_activity_stockinginfo_2);
		else
			setContentView(R.layout.staff_option_details);
	
		activity=this;

		allergensLayout=findViewById(R.id.layout_allergens);
		allergensList=findViewById(R.id.list_allergens);
		allergensList.setScrollContainer(false);
		
		ingredientsLayout=findViewById(R.id.layout_ingredients);
		ingredientsView=findViewById(R.id.web_ingredients);
		
		// The loaders run after the views are bound, because they set the visibility of the
		// allergen and ingredient layouts.
		populateFields();
		loadAllergens();
		loadIngredients();
		
		GlobalDataStore.currentActivity2=this;
	}

	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event)   {

		   if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				// Sets the result but does not return early, so the save and finish below still
				// run.
				if (GlobalDataStore.pendingCount==999) {
						activity.setResult(999);
				}
				
				// Saves before finish; back is the only path shown that persists the reorder
				// level, and it always consumes the key.
				saveReorderLevel();
				finish();
				return true;
				
			}

		   return super.onKeyDown(keyCode, event);
	}
	
}
