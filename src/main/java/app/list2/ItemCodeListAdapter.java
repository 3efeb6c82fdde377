/*
 * Lists allergen item rows, each marked either may contain or contains. The mark depends on
 * whether the row's MayContain value is exactly the text true. The mode given at construction
 * picks the row style. Mode 1 shows code and item name with a side label, and any other mode shows
 * the item name with a chip.
 */
package app.list2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Row;

import java.util.ArrayList;

public class ItemCodeListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public ArrayList items;
	/**
	 * Mode 1 selects the code-plus-label style; any other value selects the chip style.
	 */
	int mode;
	
	public static class ViewHolder {
	    public RelativeLayout container;
	    public TextView nameView;
	    public TextView mayContainChip;
	    public TextView mayContainLabel;
	}
	
	public ItemCodeListAdapter(Activity a, ArrayList items, int mode) {
		this.items = items;
		this.mode = mode;
		inflater = LayoutInflater.from(a);
	}
	public int getCount() {
		return items.size();
	}
	public Object getItem(int pos) {
		return items.get(pos);
	}
	
	public long getItemId(int pos) {
		return 0;
	}
	
	public View getView(int pos, View cv, ViewGroup parent) {
	    View v = cv;
	    ViewHolder holder;
	    
	    if (v == null) {
	    	v = inflater.inflate(R.layout.item_code_row, null, false);
	         
	         holder = new ViewHolder();
	         holder.container = (RelativeLayout)v.findViewById(R.id.item_code_container);
	         holder.nameView = (TextView)v.findViewById(R.id.item_code_name);
	         holder.mayContainChip = (TextView)v.findViewById(R.id.may_contain_chip);
	         holder.mayContainLabel = (TextView)v.findViewById(R.id.may_contain_label);
	         v.setTag(holder);
	    } else
	         holder = (ViewHolder) v.getTag();
	    
	    // MayContain must be non-null, since equals is called on it directly; any value other than
	    // the exact text true, including TRUE, is treated as contains.
	    Row r = (Row)items.get(pos);
	    String item = r.getValue("Item");
	    String mayContain = r.getValue("MayContain");
	    String code = r.getValue("Code");
	    
	    if (mode == 1) {
	    	// Each style hides the other style's view and never sets it visible again, so a row
	    	// shows only one of chip or label.
	    	holder.mayContainChip.setVisibility(View.GONE);
	    	// Code E1 with item Milk is shown as E1 - Milk.
	    	holder.nameView.setText(code + " - " + item);
	    	
	    	if (mayContain.equals("true")) {
	    		holder.mayContainLabel.setBackgroundResource(R.drawable.chip_allergen_may_contain);
	    		holder.mayContainLabel.setTextColor(holder.mayContainLabel.getResources().getColor(R.color.allergen_may_contain_text));
	    		holder.mayContainLabel.setText(R.string.allergen_may_contain);
	    	}
	    	else {
	    		holder.mayContainLabel.setBackgroundResource(R.drawable.chip_allergen_contains);
	    		holder.mayContainLabel.setTextColor(holder.mayContainLabel.getResources().getColor(R.color.allergen_contains_text));
	    		holder.mayContainLabel.setText(R.string.allergen_contains);
	    	}
	    }
	    else {
	    	holder.nameView.setText(item);
	    	holder.mayContainLabel.setVisibility(View.GONE);
	    	if (mayContain.equals("true")) {
	    		holder.mayContainChip.setBackgroundResource(R.drawable.chip_allergen_may_contain);
	    		holder.mayContainChip.setTextColor(holder.mayContainChip.getResources().getColor(R.color.allergen_may_contain_text));
	    	}
	    	else {
	    		holder.mayContainChip.setBackgroundResource(R.drawable.chip_allergen_contains);
	    		holder.mayContainChip.setTextColor(holder.mayContainChip.getResources().getColor(R.color.allergen_contains_text));
	    	}
	    		
	    	// The chip text follows the same true test as its colours, so text and colour always
	    	// agree.
	    	holder.mayContainChip.setText((mayContain.equals("true") ? R.string.allergen_may_contain : R.string.allergen_contains));
	    	// Only the chip style sets this padding on the name.
	    	holder.nameView.setPadding(0, 10, 10, 10);
	    }
	    
	    return v;
	}
}
