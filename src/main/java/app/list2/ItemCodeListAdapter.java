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

/**
 * Shows Row records with Item, MayContain and Code values. Mode 1 shows "code - item" with a text
 * label; any other mode shows only the item with a chip.
 */
public class ItemCodeListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	public ArrayList items;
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
	
	/**
	 * The row is inflated without a parent, so its root layout params are not taken from the list.
	 */
	public View getView(int pos, View cv, ViewGroup parent) {
	    View v = cv;
	    ViewHolder holder;
	    
	    if (v == null) {
	    	v = inflater.inflate(2131492976, null, false);
	         
	         holder = new ViewHolder();
	         holder.container = (RelativeLayout)v.findViewById(2131297041);
	         holder.nameView = (TextView)v.findViewById(2131297633);
	         holder.mayContainChip = (TextView)v.findViewById(2131297470);
	         holder.mayContainLabel = (TextView)v.findViewById(2131297554);
	         v.setTag(holder);
	    } else
	         holder = (ViewHolder) v.getTag();
	    
	    Row r = (Row)items.get(pos);
	    String item = r.getValue("Item");
	    // MayContain must be non-null. Only the exact string "true" gets the first style; anything
	    // else gets the second.
	    String mayContain = r.getValue("MayContain");
	    String code = r.getValue("Code");
	    
	    // Each mode hides the view the other mode uses. mode is fixed per adapter, so a recycled
	    // row never needs the hidden view restored.
	    if (mode == 1) {
	    	holder.mayContainChip.setVisibility(View.GONE);
	    	holder.nameView.setText(code + " - " + item);
	    	
	    	if (mayContain.equals("true")) {
	    		holder.mayContainLabel.setBackgroundResource(2131230888);
	    		holder.mayContainLabel.setTextColor(holder.mayContainLabel.getResources().getColor(2131099740));
	    		holder.mayContainLabel.setText(2131820587);
	    	}
	    	else {
	    		holder.mayContainLabel.setBackgroundResource(2131230887);
	    		holder.mayContainLabel.setTextColor(holder.mayContainLabel.getResources().getColor(2131099738));
	    		holder.mayContainLabel.setText(2131820586);
	    	}
	    }
	    else {
	    	holder.nameView.setText(item);
	    	holder.mayContainLabel.setVisibility(View.GONE);
	    	if (mayContain.equals("true")) {
	    		holder.mayContainChip.setBackgroundResource(2131230888);
	    		holder.mayContainChip.setTextColor(holder.mayContainChip.getResources().getColor(2131099740));
	    	}
	    	else {
	    		holder.mayContainChip.setBackgroundResource(2131230887);
	    		holder.mayContainChip.setTextColor(holder.mayContainChip.getResources().getColor(2131099738));
	    	}
	    		
	    	holder.mayContainChip.setText((mayContain.equals("true") ? 2131820587 : 2131820586));
	    	// Padding is in pixels.
	    	holder.nameView.setPadding(0, 10, 10, 10);
	    }
	    
	    return v;
	}
}
