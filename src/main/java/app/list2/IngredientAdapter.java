/*
 * Binds rows of `Row` records to one list layout, laying out and wiring each row according to the
 * `mode` passed at construction. `getView` reuses an inflated row through its `ViewHolder` tag,
 * reads the record's string fields by key, and one branch of the `mode` switch shapes the row. It
 * then attaches a click listener that, for modes 1 and 2, opens the allergen/ingredient activity
 * with extras built from the same record. `GlobalDataStore.enterAllergenManually` is read on every
 * bind and click and turns off the badges, underlines and navigation. In mode 1 the hosting
 * activity must be a `CyKitRecipeDetails`, whose portion fields scale each amount.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitAllergenIngredients;
import com.zalvevel.kit.CyKitRecipeDetails;

import java.util.ArrayList;

public class IngredientAdapter extends BaseAdapter {

	private Activity activity;
	public ArrayList items;
	private LayoutInflater inflater;
	public int itemHeight=0;
	private String menuItemGuid;
	/**
	 * Mode 1 is ingredient lines with scaled amounts, 3 is name/value/units, and any other value
	 * (2 included) is the stock layout with an allergen badge. Only modes 1 and 2 react to clicks.
	 */
	int mode;

	/**
	 * Holds the child views found once per inflated row, stored as the row's tag so a recycled row
	 * skips the `findViewById` lookups.
	 */
	public static class ViewHolder {
		public RelativeLayout row;
		public TextView titleView; 
		public TextView valueView; 
		public TextView amountView; 
		public TextView badgeView;
		public TextView allergenView;
	}

	public IngredientAdapter(Activity activity, ArrayList items, int mode, String menuItemGuid) {
		this.activity=activity;
		this.items=items;
		this.menuItemGuid = menuItemGuid;
		this.mode = mode;
		inflater=LayoutInflater.from(activity);
	}

	@Override
	public Row getItem(int position) {
		return (Row)items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps the visibility, text and colours of the position it last showed, so
		// every branch below must set each view it relies on.
		if(row==null) {	
			row = inflater.inflate(R.layout.list_item_frag3,null,false);
			holder = new ViewHolder();
			holder.row = (RelativeLayout)row.findViewById(R.id.rowLayout); 
			holder.titleView=(TextView)row.findViewById(R.id.juiceName);
			holder.valueView=(TextView)row.findViewById(R.id.quantity);
			holder.amountView=(TextView)row.findViewById(R.id.amount);
			holder.badgeView=(TextView)row.findViewById(R.id.badge);
			holder.allergenView=(TextView)row.findViewById(R.id.allergens);
			row.setTag(holder);
			itemHeight = row.getHeight();
		}
		else holder = (ViewHolder)row.getTag();
		final Row item = (Row)items.get(position);
		final String itemName = item.getValue("Item");
		final String sectionGuId = item.getValue("ItemId");
		final String section=item.getValue("Section");
		final String sectionColour=item.getValue("SectionColour");


		switch(mode) {
		case 1:
			holder.valueView.setVisibility(View.GONE);
			holder.badgeView.setVisibility(View.GONE);
			// Reset before the item check so a recycled row never shows a stale badge; `INVISIBLE`
			// still keeps the badge's space in the layout.
			holder.allergenView.setVisibility(View.INVISIBLE);
			// A record with no item name is a section header: its background is built from
			// `SectionColour` as hex digits, e.g. "FF8800" becomes "#FF8800".
			if (itemName==null || itemName.isEmpty()) {
				holder.titleView.setText(section);
				holder.row.setBackgroundColor(Color.parseColor("#"+sectionColour));
			} else {
				holder.titleView.setText(sectionGuId+" - "+itemName);
				holder.row.setBackgroundColor(Color.TRANSPARENT);
				String allergenId = item.getValue("Allergens");
				// The click handler navigates under the same non-empty allergen condition, so the
				// underlined title matches the rows that respond to a tap.
				if (!(allergenId==null || allergenId.isEmpty()) && !GlobalDataStore.enterAllergenManually) {
					holder.allergenView.setVisibility(View.VISIBLE);
					SpannableString content = new SpannableString(holder.titleView.getText());
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					holder.titleView.setText(content);
					// Only the exact value "1" gives the red "yes" badge; any other non-empty
					// value gives the green "no" badge.
					if (allergenId.equals("1")) {
						holder.allergenView.setBackgroundResource(R.drawable.rounded_rectangle_red);
						holder.allergenView.setTextColor(holder.allergenView.getResources().getColor(R.color.flat_red));
						holder.allergenView.setText(R.string.allergen_yes);
					} else {
						holder.allergenView.setBackgroundResource(R.drawable.rounded_rectangle_green);
						holder.allergenView.setTextColor(holder.allergenView.getResources().getColor(R.color.flat_green));
						holder.allergenView.setText(R.string.allergen_no);
					}
				}
			}
			// Manual entry overrides the visibility set above, removing the badge from header and
			// item rows alike.
			if (GlobalDataStore.enterAllergenManually) holder.allergenView.setVisibility(View.GONE);

			holder.amountView.setVisibility(View.VISIBLE);
			// An amount of -1.0 hides the field. Otherwise it is scaled by
			// portions/defaultPortions, e.g. 200 with portions 6 and defaultPortions 4 gives 200 ×
			// 1.5 = "300.00 g", formatted with the default locale's decimal separator.
			try {
				double amount = Double.parseDouble(item.getValue("Amount"));
				if (amount==-1.0) {
					holder.amountView.setVisibility(View.GONE);
				}
				else {
					double portions = ((CyKitRecipeDetails)activity).portions; 
					int defaultPortions = ((CyKitRecipeDetails)activity).defaultPortions;
					double multiplyer = portions/(double)defaultPortions;
					double newAmount = amount*multiplyer;
					String value = String.format("%1.2f", newAmount)+" "+item.getValue("UOM");
					holder.amountView.setText(value);
				}
			} catch (Exception ex) {
				holder.amountView.setVisibility(View.GONE);
			}
			break;
		case 3:
			holder.titleView.setText(itemName);
			holder.amountView.setVisibility(View.VISIBLE);
			holder.valueView.setVisibility(View.VISIBLE);
			holder.allergenView.setVisibility(View.GONE);
			holder.badgeView.setVisibility(View.GONE);

			String value = item.getValue("Value");
			// A missing Value shows as empty text instead of failing.
			value = value==null?"":value;
			holder.valueView.setText(value);

			holder.amountView.setText(item.getValue("Units"));
			break;
		default:				
			// A missing or non-numeric StockCount stays 0, which leaves the title plain with no
			// count.
			int stockCount=0;
			try {
				stockCount = Integer.parseInt(item.getValue("StockCount"));
			} catch (Exception ex) { }
			holder.titleView.setText(itemName);
			if (!GlobalDataStore.enterAllergenManually && stockCount>0) {

				holder.titleView.setText(itemName+" ("+stockCount+")");
				SpannableString content = new SpannableString(holder.titleView.getText());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				holder.titleView.setText(content);
			}
			holder.amountView.setVisibility(View.GONE);
			holder.valueView.setVisibility(View.GONE);

			//there may be allergens
			String containsAllergenStr = item.getValue("MayContain");
			boolean containsAllergen = false;
			// `Boolean.parseBoolean` is true only for "true" in any letter case, so every other
			// value shows the green "no" badge.
			if (containsAllergenStr!=null) containsAllergen = Boolean.parseBoolean(containsAllergenStr);
			holder.allergenView.setVisibility(View.GONE);
			if (containsAllergen) {
				holder.badgeView.setBackgroundResource(R.drawable.rounded_rectangle_red);
				holder.badgeView.setTextColor(holder.badgeView.getResources().getColor(R.color.flat_red));
			} else {
				holder.badgeView.setBackgroundResource(R.drawable.rounded_rectangle_green);
				holder.badgeView.setTextColor(holder.badgeView.getResources().getColor(R.color.flat_green));
			}
			holder.badgeView.setText(containsAllergen?R.string.allergen_yes:R.string.allergen_no);
			holder.titleView.setPadding(0, 10, 10, 10);
			break;
		}

		// A new listener is set on every bind so the captured item and name belong to the current
		// position, not the one a recycled row last held.
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Manual entry disables navigation in every mode.
				if (GlobalDataStore.enterAllergenManually) return;
				switch (mode) {
				case 1:
					String allergenId = item.getValue("Allergens");
					// Header rows and items without an allergen id do nothing when tapped.
					if (!(itemName==null ||itemName.isEmpty() || allergenId==null || allergenId.isEmpty())) {	
						Bundle allergenBundle = new Bundle();
						allergenBundle.putString("HeaderText", sectionGuId+" - "+itemName);
						allergenBundle.putString("SubHeaderText", "Allergens");
						allergenBundle.putString("MenuItemGuid", menuItemGuid);
						allergenBundle.putString("StockGuid", item.getValue("StockGuid"));
						Intent intent = new Intent(activity, CyKitAllergenIngredients.class);
						intent.putExtras(allergenBundle);
						activity.startActivityForResult(intent, 1101);
					}
					break;
				case 2:
					int stockCount=0;
					try {
						stockCount = Integer.parseInt(item.getValue("StockCount"));
					}
					catch (Exception ex) { }
					// Mode 2 opens the ingredient list only for stock with a positive count,
					// passing `AllergenId` where mode 1 passes `StockGuid`.
					if (stockCount>0) {
						//there are ingredients for this stock, display these
						Bundle allergenBundle = new Bundle();
						allergenBundle.putString("HeaderText", itemName);	
						allergenBundle.putString("SubHeaderText", "Ingredients");
						allergenBundle.putString("MenuItemGuid", menuItemGuid);
						allergenBundle.putString("AllergenId", item.getValue("AllergenId"));
						Intent intent = new Intent(activity, CyKitAllergenIngredients.class);
						intent.putExtras(allergenBundle);
						activity.startActivityForResult(intent, 1101);
					}
					break;
				}
			}});

		return row;
	}
}
