/*
 * Shows one row per YearGroup with its name and counts, and in cash collection mode also its cash
 * and cheque totals. Row height and text size follow the global text scale. A tap stores the group
 * name in GlobalDataStore as both the class filter and the selected title, may send a Bluetooth
 * message, and starts either the cash student list or the standard student list.
 */
package adapter.student;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegCshStudentList;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentListFA;
import com.zalvevel.mealreg.R;

import java.util.ArrayList;

public class StudentListAdapter extends BaseAdapter {

  private Activity activity;
  private ArrayList items;
  private LayoutInflater inflater;

  /**
   * The list is held as given, and getCount reads its size directly.
   */
  public StudentListAdapter(ArrayList items, Activity activity) {
    this.items = items;
    this.activity = activity;
    inflater = this.activity.getLayoutInflater();
  }

  @SuppressWarnings("null")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    View row = null;
    StudentRowHolder rowHolder = null;

    if (convertView == null) {
      row = inflater.inflate(R.layout.studentlist_row, parent, false);
      rowHolder = new StudentRowHolder();
      rowHolder.nameText = (TextView) row.findViewById(R.id.studentname);
      // Text size scales with textScale; for example a scale of 2 gives 44.
      rowHolder.nameText.setTextSize(GlobalDataStore.textScale * 22);
      rowHolder.countText = (TextView) row.findViewById(R.id.studentcount);
      rowHolder.countText.setTextSize(GlobalDataStore.textScale * 22);
      rowHolder.rowLayout = (RelativeLayout) row.findViewById(R.id.studentrow);
      rowHolder.balanceLayout = (RelativeLayout) row.findViewById(R.id.studentbalance);
      rowHolder.cashChequeRow = (LinearLayout) row.findViewById(R.id.cshcloext); 
      rowHolder.cashLayout = (RelativeLayout) row.findViewById(R.id.cshlayout);
      rowHolder.amountText = (TextView) row.findViewById(R.id.cashamount);
      rowHolder.chequeLayout = (RelativeLayout) row.findViewById(R.id.looplayout);
      rowHolder.totalText = (TextView) row.findViewById(R.id.chequeamount);
      rowHolder.flagIcon = (ImageView) row.findViewById(R.id.stduserflg);
      rowHolder.cashText = (TextView) row.findViewById(R.id.cashlabel);
      rowHolder.chequeText = (TextView) row.findViewById(R.id.chequelabel);

      // Row height depends on the scale: at the default scale it is set to 170 pixels only in cash
      // mode and otherwise kept from the layout; extra large uses the xxtra dimension, and any
      // other scale uses the xtra one.
      if (GlobalDataStore.textScale == GlobalDataStore.defaultTextScale) {
        if (GlobalDataStore.cashCollectionMode) rowHolder.rowLayout.getLayoutParams().height = 170;  
      }
      else if (GlobalDataStore.textScale == GlobalDataStore.textScaleExtraLarge)
        rowHolder.rowLayout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.studentlistheight_xxtra);
      else
        rowHolder.rowLayout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.studentlistheight_xtra);

      row.setTag(rowHolder);
    } else {
      rowHolder = (StudentRowHolder) convertView.getTag();
      row = convertView;
    }
    // If the entry is missing or is not a YearGroup, the row is returned without being filled.
    final YearGroup yearGroup;
    try {
      yearGroup = (YearGroup) items.get(position);
    } catch (Exception e) {
      e.printStackTrace();
      return row;
    }

    rowHolder.nameText.setText(yearGroup.name);
    // The count reads, for example, "(12/30)" for 12 students out of 30.
    rowHolder.countText.setText("(" + yearGroup.studentCount + "/" + yearGroup.totalCount + ")");
    // Extras are hidden first so a recycled row does not keep another group's totals or flag.
    rowHolder.cashChequeRow.setVisibility(View.GONE);
    rowHolder.flagIcon.setVisibility(View.GONE);

    // In cash mode the count shows only the total. The totals row appears when either total is
    // above zero, and each part hides when its total is exactly zero; for example cash 15.0 and
    // cheques 0 shows only "£15.00".
    if (GlobalDataStore.cashCollectionMode) {
      rowHolder.nameText.setText(yearGroup.name);
      rowHolder.countText.setText("(" + yearGroup.totalCount + ")");
      if (!GlobalDataStore.transactionsMode)  { 
        if (yearGroup.cashTotal > 0.0 || yearGroup.chequeTotal > 0.0) {
          rowHolder.cashChequeRow.setVisibility(View.VISIBLE);
          rowHolder.amountText.setText("\u00A3" + String.format("%1.2f", (Double) yearGroup.cashTotal));
          rowHolder.totalText.setText("\u00A3" + String.format("%1.2f", (Double) yearGroup.chequeTotal));
          rowHolder.cashText.setText("Cash (" + String.valueOf(yearGroup.cashCount) + ")");
          rowHolder.chequeText.setText("Cheques (" +  String.valueOf(yearGroup.chequeCount) + ")");
          rowHolder.cashLayout.setVisibility(yearGroup.cashTotal == (double) 0 ? View.GONE : View.VISIBLE);
          rowHolder.chequeLayout.setVisibility(yearGroup.chequeTotal == (double) 0 ? View.GONE : View.VISIBLE);
        }
        // The flag shows only when at least one meal is marked and every meal is marked.
        if (yearGroup.markedCount > 0) if (yearGroup.markedCount == yearGroup.mealCount)  rowHolder.flagIcon.setVisibility(View.VISIBLE);  
      }
    }
    
   rowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
       // Taps are ignored while CyMRegStdYear reports a connected peer with device status 2.
       if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) return;
        // Restricted users get through only in transactions mode.
        if (!GlobalDataStore.restricted || GlobalDataStore.transactionsMode) {
          GlobalDataStore.classFilter = GlobalDataStore.selectedTitle = yearGroup.name;
          Intent intent = null;
          if (GlobalDataStore.cashCollectionMode) intent = new Intent(activity, CyMRegCshStudentList.class);  
          else intent = new Intent(activity, CyMRegStudentListFA.class);
         // With device status 1, the position is sent first; for example, the row at position 3
         // sends "11:3,0".
         if (CyMRegStdYear.btDeviceStatus == 1) CyMRegStdYear.sendBtMessage("11:" + position + ",0"); 
          activity.startActivityForResult(intent, 0);
        }
      }
    });

    return row;
  }

  @Override
  public final int getCount() {

    return items.size();
  }

  /**
   * getView reads row data from items itself, not through this method.
   */
  @Override
  public Object getItem(int position) {

    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  public static class StudentRowHolder {

    public TextView nameText;
    public TextView countText;
    public TextView cashText;
    public TextView chequeText;
    public TextView totalText;
    public TextView amountText;
    RelativeLayout rowLayout;
    RelativeLayout chequeLayout;
    RelativeLayout cashLayout;
    RelativeLayout balanceLayout;
    LinearLayout cashChequeRow;
    ImageView flagIcon; 
  }
}
