/*
 * Backs a filterable list of FormState entries for cash collection. Each row shows the entry's
 * phone text and, for signed entries, a Cash or Cheque label with the amount. A tap does one of
 * three things depending on global mode flags: it opens a transactions web view fetched on a
 * background thread, toggles a highlighted selection that updates the selected/total count in the
 * activity title, or saves list state and opens the cash collection screen for that entry. items
 * is the displayed list and allItems the full one; a filter replaces items with a new list, or
 * with allItems itself when the filter text is empty.
 */
package adapter.student;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Logger;
import app.util2.RequestParams;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegCshStudentList;
import com.zalvevel.mealreg.CyMRegStudentCashCollection;
import com.zalvevel.mealreg.R;

import java.util.ArrayList;

public class CashListAdapter extends BaseAdapter implements Filterable {

  /**
   * This starts as the same list object as allItems, so reordering it in toggleSelection also
   * reorders allItems until a filter publishes a different list.
   */
  public ArrayList items;
  /**
   * selectedCount and totalCount form the "(selected/total)" part of the title; only
   * toggleSelection changes selectedCount.
   */
  public int selectedCount = 0;
  public int totalCount = 0;
  /**
   * When true, a toggle moves the entry: a deselected entry goes to the start of items and a
   * selected one to the end.
   */
  public boolean moveSelectedToTop = false;
  public ArrayList allItems;
  private final Activity activity;
  private LayoutInflater inflater;
  private CashListFilter filter;
  private String titleBase = "";
  private ProgressDialog progressDialog = null;
  /**
   * This is the row painted blue while transactions load; the handler in uiHandler clears it
   * again.
   */
  private RelativeLayout highlightRow = null;

  public static class CashRowHolder {

    public TextView nameText;
    public TextView arrowText;
    public TextView detailText;
    public RelativeLayout rowLayout;
    public RelativeLayout statusLayout;
    public TextView amountText;
    public TextView payLabel;
  }

  /**
   * The title base is chosen in order, so transactions mode overrides cash collection mode. For
   * example, with 3 of 10 selected the title reads base, selectedTitle, " (3/10)"; in transactions
   * mode the title is then reset without the count.
   */
  @SuppressWarnings("deprecation")
  public CashListAdapter(Activity activity, ArrayList items, int cashCount, int cashTotal, int studentTotal) {

    Logger.log("CshListViewArrayAdapter CshListViewArrayAdapter ");
    this.activity = activity;
    progressDialog = new ProgressDialog(activity);
    this.items = items;
    this.allItems = items;
    inflater = activity.getLayoutInflater();
    selectedCount = cashCount;
    totalCount = cashTotal;
    titleBase = activity.getString(R.string.ViewCshDefaultTitle);
    if (GlobalDataStore.cashCollectionMode) titleBase = activity.getString(R.string.ViewCshFoodAccsTitle);
    if  (GlobalDataStore.transactionsMode) titleBase = activity.getString(R.string.ViewTransAloneTitle); 
    activity.setTitle(titleBase + GlobalDataStore.selectedTitle  + " ("  + selectedCount + "/" + totalCount + ")");
    if (GlobalDataStore.transactionsMode) activity.setTitle(titleBase + GlobalDataStore.selectedTitle);
  }

  @Override
  public long getItemId(int position) {

    return position;
  }


  @Override
  public int getCount() {

    return items.size();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    final  CashRowHolder rowHolder;

    // Views are looked up once and cached in the tag, so recycled rows skip findViewById.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.cshlist_row, null,false);
      rowHolder = new CashRowHolder();
      rowHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.cshcashrow);
      rowHolder.nameText = (TextView) convertView.findViewById(R.id.cshnametext);
      rowHolder.detailText = (TextView) convertView.findViewById(R.id.cshdetailtext);
      rowHolder.arrowText = (TextView) convertView.findViewById(R.id.cshstatus);
      rowHolder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.cshpaylayout);
      rowHolder.payLabel = (TextView) convertView.findViewById(R.id.cshpaylabel);
      rowHolder.amountText = (TextView) convertView.findViewById(R.id.cshamount);
      convertView.setTag(rowHolder);
    } else {
      rowHolder = (CashRowHolder) convertView.getTag();
    }

    // A position past the current list, possible after filtering, returns the view as it is.
    if (items.size() < 1) return convertView;
    if (items.size() <= position) return convertView;
    rowHolder.arrowText.setText(">");
    final FormState item = (FormState) items.get(position);
    // Background and status are reset first because the view may be recycled from another entry.
    rowHolder.rowLayout.setBackgroundResource(android.R.color.transparent);
    rowHolder.statusLayout.setVisibility(View.GONE);

    // Later checks override earlier ones: an entry with count 1, ready false, a negative longitude
    // and dirty false ends with meal_savenow.
    if (item.count == 1) {

      rowHolder.nameText.setBackgroundResource(R.drawable.circle_txtbutton_green);
      if (!item.ready) {
        rowHolder.nameText.setBackgroundResource(R.drawable.circle_txtbutton_amber);
      }
      if (item.longitude < 0 && item.dirty != true) {
        rowHolder.nameText.setBackgroundResource(R.drawable.meal_savenow);
      }
    } else {
      rowHolder.nameText.setBackgroundResource(R.drawable.circle_txtbutton_amber);
    }

    rowHolder.detailText.setText(item.phone);
    rowHolder.nameText.setVisibility(View.GONE);

    // The loading flag marks a selected entry, shown in orange while highlighting is enabled.
    if (GlobalDataStore.highlightEnabled) {
      if (item.loading) rowHolder.rowLayout.setBackgroundResource(R.drawable.listitem_backorange);
    }

    // Signed entries show the amount from latitude, for example 12.5 shown as "£12.50"; retries
    // equal to 2 switches the label to Cheque followed by the tag.
    if (item.signature.length() > 0) { 
      if (!GlobalDataStore.transactionsMode) {
        rowHolder.statusLayout.setVisibility(View.VISIBLE);
        rowHolder.payLabel.setText("Cash");
        if (item.retries == 2) rowHolder.payLabel.setText("Cheque " + item.tag);
        rowHolder.amountText.setText("\u00A3" + String.format("%1.2f", (Double) item.latitude));
      }
    }

    convertView.setOnClickListener(new View.OnClickListener()
    {
      private int index;
      { index = position; }

      @Override
      public void onClick(View view)
      {
        if (GlobalDataStore.transactionsMode) {
          openTransactions(item.name, rowHolder.rowLayout);
          return;
        }

        // If signed, mark line as highlighted
        if (item.signature.length() > 0 && GlobalDataStore.highlightEnabled)  {
          toggleSelection(this.index, rowHolder.rowLayout, rowHolder.detailText);
        } else {

          // Any exception from saving list state is ignored, so navigation to the collection
          // screen still happens.
          try {
            ((CyMRegCshStudentList) activity).saveListState();                        
          } catch (Exception e) {
          } 
          // The chosen entry reaches the next screen through the shared
          // GlobalDataStore.currentForm.
          GlobalDataStore.currentForm = item;
          Intent i = new Intent(activity, CyMRegStudentCashCollection.class);
          activity.startActivityForResult(i, 0);
        }

      }

    });

    return convertView;
  }

  @Override
  public FormState getItem(int position) {
    return (FormState) items.get(position);
  }

  /**
   * Shows a non-cancellable spinner and paints the row blue, then asks the web service for a
   * transactions URL on a new thread. A web view opens only for a real URL, and in every case the
   * thread sends message 0 to uiHandler so the spinner and highlight are cleared on the main
   * thread.
   */
  private void openTransactions(final String guid, RelativeLayout row) {

    highlightRow = row;
    highlightRow.setBackgroundResource(R.drawable.listitem_backblue);
    final String message = activity.getString(R.string.OpeningStudentTransactions);
    progressDialog.setMessage(message);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();

    final Thread transThread  = new Thread(new Runnable() {
      @Override
      public void run() {
        RequestParams params = new RequestParams();
        params.add("StudentGuid", guid);
        String webUrl = GlobalDataStore.webService.request("GetStudentTransactionsURL", params);
        // Null and empty results are both turned into "Fail", so one case-insensitive check covers
        // all three cases.
        if (webUrl == null || webUrl.length() == 0) webUrl = "Fail";
        if (!webUrl.equalsIgnoreCase("Fail")) {
          Bundle b = new Bundle();
          b.putString("URL", webUrl);
          Intent intent = new Intent(activity, CyWebView.class);
          intent.putExtras(b);
          // The web view's result returns to the activity with request code 4123.
          activity.startActivityForResult(intent, 4123);

        }

        uiHandler.sendEmptyMessage(0);
      }
    });

    transThread.setPriority(Thread.MAX_PRIORITY);
    transThread.start();
  }

  /**
   * Bound to the main looper, so the UI changes requested by the worker thread run on the UI
   * thread; the dismiss call is skipped if the activity is finishing.
   */
  final Handler uiHandler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message message) {
      if (!activity.isFinishing()) progressDialog.dismiss();
      highlightRow.setBackgroundResource(android.R.color.transparent);
    }
  };

  /**
   * Flips the entry's loading flag, always sets hasPhoto, adjusts selectedCount and refreshes the
   * title, so selecting one entry at 3/10 gives 4/10.
   */
  private void toggleSelection(int index, RelativeLayout row, TextView phoneText) {

    FormState item = (FormState) items.get(index);
    item.hasPhoto = true;
    if (item.loading) { 
      row.setBackgroundResource(android.R.color.transparent);
      item.loading = false;
      selectedCount--;
      if (moveSelectedToTop) {
        items.remove(item);
        items.add(0, item); 
        notifyDataSetChanged(); 
      }
    } else {
      row.setBackgroundResource(R.drawable.listitem_backorange);
      item.loading = true;
      selectedCount++;
      if (moveSelectedToTop) { 
        items.remove(item);
        items.add(item); 
        notifyDataSetChanged(); 
      }
    }

    activity.setTitle(titleBase + GlobalDataStore.selectedTitle  + " (" + selectedCount + "/" + totalCount + ")");
  }

  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new CashListFilter();
    }
    return filter;
  }

  /**
   * Matching is a case-insensitive substring test on each entry's phone text, run over allItems.
   * The framework runs performFiltering off the UI thread and publishResults on it.
   */
  private class CashListFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence filterString) {

      FilterResults results = new FilterResults();
      ArrayList<FormState> filtered = new ArrayList<FormState>();

      if (filterString != null && filterString.toString().length() > 0) {
        for(int i = 0; i < allItems.size(); i++) {
          FormState item = (FormState) allItems.get(i);
          if (item.phone.toLowerCase().contains(filterString.toString().toLowerCase())) filtered.add(item);
        }
        results.values = filtered;
        results.count = filtered.size();
      }
      else {
        synchronized (allItems) {
          results.values = allItems;
          results.count = allItems.size();
        }
      }
      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence filterString, FilterResults results) {

      // The displayed list becomes the filter result, either a new list or allItems itself.
      items = (ArrayList) results.values;
      notifyDataSetChanged();
    }
  }
}
