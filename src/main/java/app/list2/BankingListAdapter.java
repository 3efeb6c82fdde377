/*
 * Binds a list of Row records to row_banking views, one per banking bag. Each bind fills in the
 * bag number, receipt number, status label, type label, total and assigned date from the Row's
 * named values. A recycled view reuses the BankingRowHolder stored in its tag. Tapping a row
 * writes its BankingGuid and TypeId into static GlobalDataStore fields, then starts
 * CyKitBankingDetail for a result with request code 1000, so that shared state is set before the
 * activity starts.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitBankingDetail;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BankingListAdapter extends BaseAdapter {
    /**
     * A raw list whose elements are cast to Row in getItem and getView; the adapter reads it
     * directly, so changes made to it show up when the list next binds.
     */
    public ArrayList rows;
    private LayoutInflater inflater;

    private Activity activity;

    public BankingListAdapter(Activity a, ArrayList rows) {
        activity = a;
        this.rows = rows;
        inflater = LayoutInflater.from(a);
    }

    public int getCount() {
        return rows.size();
    }

    public Row getItem(int position) {
        return (Row) rows.get(position);
    }

    /**
     * Every row reports id 0, so item ids do not tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BankingRowHolder holder;
        // A view inflated here gets its holder as its tag, so a recycled convertView skips the
        // findViewById lookups and reads the holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_banking, parent, false);
            holder = new BankingRowHolder();
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.bankingLayout);
            holder.bagNoText = (TextView) convertView.findViewById(R.id.bankingBagNoText);
            holder.receiptNoText = (TextView) convertView.findViewById(R.id.bankingReceiptNoText);
            holder.totalText = (TextView) convertView.findViewById(R.id.bankingTotalText);
            holder.typeText = (TextView) convertView.findViewById(R.id.bankingBagTypeText);
            holder.dateText = (TextView) convertView.findViewById(R.id.bankingDateText);
            holder.statusText = (TextView) convertView.findViewById(R.id.bankingTitleText);
            convertView.setTag(holder);
        } else {
            holder = (BankingRowHolder) convertView.getTag();
        }
        final Row row = (Row) rows.get(position);
        holder.bagNoText.setText(row.getValue("BagNo"));
        holder.receiptNoText.setText(row.getValue("ReceiptNo"));
        // Both ids start at 0 and keep it when parsing fails. The two parses share one try, so a
        // bad status also skips the type: BankingStatusId "x" with TypeId "3" shows an empty
        // status and the Cash label.
        int statusId = 0;
        int bankingTypeId = 0;
        try {
            statusId = Integer.parseInt(row.getValue("BankingStatusId"));
            bankingTypeId = Integer.parseInt(row.getValue("TypeId"));
        } catch (Exception ex) {
        }
        // The colour and status text are set on every bind because a recycled view still holds
        // whatever the previous row left in it.
        holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.skin_appcolor));
        // Only statuses 2 and 4 show text. Any other status clears the text.
        switch (statusId) {
            case 2:
                holder.statusText.setText("In progress");
                break;
            case 4:
                holder.statusText.setText("Signed off");
                break;
            default:
                holder.statusText.setText("");
                break;
        }
        // The total is written before the type switch so that type 4 can replace it with the
        // LeftInSafe amount.
        holder.totalText.setText("£" + row.getValue("Total"));
        switch (bankingTypeId) {
            case 0:
                holder.typeText.setText("Cash");
                break;
            case 1:
                holder.typeText.setText("Notes");
                break;
            case 2:
                holder.typeText.setText("Cheques");
                break;
            case 3:
                holder.typeText.setText("Mixed");
                break;
            case 4:
                holder.typeText.setText("Left in Safe");
                holder.totalText.setText("£" + row.getValue("LeftInSafe"));
                break;
        }

        try {
            // Shows the date as day, short month name and two-digit year. An unparseable date
            // clears the text.
            DateFormat df = new SimpleDateFormat("dd-MMM-yy");
            Date date = DateUtils.parseDate(row.getValue("AssignedDate"));

            holder.dateText.setText(df.format(date));
        } catch (Exception ex) {
            holder.dateText.setText("");
        }
        // A new listener is attached on each bind and captures this position's row, so a recycled
        // view opens the record it now shows. TypeId is parsed here without a catch, so a
        // non-numeric TypeId throws NumberFormatException when the row is tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalDataStore.currentRecordGuid = row.getValue("BankingGuid");
                GlobalDataStore.bankingType = Integer.parseInt(row.getValue("TypeId"));

                // OnlyMixed is passed as false in the extras, and 1000 is the request code the
                // calling activity receives in onActivityResult.
                Bundle b = new Bundle();
                b.putBoolean("OnlyMixed", false);
                Intent i = new Intent(activity, CyKitBankingDetail.class);
                i.putExtras(b);
                activity.startActivityForResult(i, 1000);
            }
        });
        return convertView;
    }

    public static class BankingRowHolder {
        public RelativeLayout rowLayout;
        public TextView bagNoText, receiptNoText, dateText, statusText, totalText, typeText;
    }
}
