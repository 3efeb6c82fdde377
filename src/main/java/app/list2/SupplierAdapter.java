/*
 * Lists suppliers with their counted and total stock lines and their old and current stock value,
 * and opens the stocktake screen for a supplier when its row is tapped. Each supplier is a Row
 * read by field name.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util2.Row;

import com.zalvevel.kit.CyKitStockTake;
import com.zalvevel.kit.CyKitSuppliers;

import java.util.ArrayList;
import java.util.HashMap;

public class SupplierAdapter extends BaseAdapter {
	public ArrayList suppliers;
    private LayoutInflater inflater;
	private Activity activity;
	/**
	 * A copy of the supplier stock counts taken when the adapter is built; later changes to the
	 * shared map are not seen here.
	 */
	private final HashMap stockCounts = new HashMap(CyKitSuppliers.supplierStockCounts);
	public SupplierAdapter(Activity activity, ArrayList suppliers) {
		this.activity = activity;
		this.suppliers = suppliers;
        this.inflater = LayoutInflater.from(activity);
	}
	@Override
	public Row getItem(int position) {
		return (Row) suppliers.get(position);
	}
	@Override
	public int getCount() {
		return suppliers.size();
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SupplierViewHolder holder;
		View v;
        if (convertView == null) {
	        v = inflater.inflate(R.layout.adapter_supplier, null, false);
			holder = new SupplierViewHolder();
            holder.nameText = (TextView) v.findViewById(R.id.supplierNameText);
            holder.valueText = (TextView) v.findViewById(R.id.supplierValueText);
			v.setTag(holder);
        } else {
			v = convertView;
			holder = (SupplierViewHolder) v.getTag();
        }
        final Row row = (Row) suppliers.get(position);
    	String name = row.getValue("Description"), 
    		guid = row.getValue("ManufacturerGuid"), count = row.getValue("StocktakeCount");
    	// For suppliers in copyFilter, the shown count becomes StockCount minus the stored count.
    	// StockCount 40 with a stored 15 shows "(25/40)"; with no stored count it shows "(40/40)".
    	if (CyKitStockTake.copyFilter.contains(guid)) {
        	int tCount = Integer.parseInt(row.getValue("StockCount"));
        	if (stockCounts.containsKey(guid))
        		count = String.valueOf(tCount - ((Integer) stockCounts.get(guid)).intValue());
        	else
        		count = String.valueOf(tCount);
    	}
        holder.nameText.setText(name + " - (" + count + "/" + row.getValue("StockCount") + ")");
        
        // Missing values default to "0.00", so OldValue 12.5 with no CurrentValue shows "£12.50
        // (£0.00)".
        String value = row.getValue("OldValue");
        if (value == null)
        	value = "0.00";
        double old = Double.parseDouble(value);
        value = row.getValue("CurrentValue");
        if (value == null)
        	value = "0.00";
        double current = Double.parseDouble(value);
        holder.valueText.setText("£" + String.format("%1.2f", old) + " (£" + String.format("%1.2f", current) + ")");
        v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString("SupplierGuid", row.getValue("ManufacturerGuid"));
				Intent i = new Intent(activity, CyKitStockTake.class);
				i.putExtras(b);
				// Request code 99 marks the result as coming back from the supplier's stocktake
				// screen.
				activity.startActivityForResult(i, 99);
			}
		});
        return v;
	}
    public static class SupplierViewHolder {
        public TextView nameText;
        public TextView valueText;
    }
}
