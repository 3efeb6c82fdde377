/*
 * Lists banking entries that are not marked Rec_Status 5, with the latest DurationStartDate first,
 * and starts a new entry through a four-choice type dialog. The dialog's OK button calls
 * openBankingDetail. That method maps the chosen position to GlobalDataStore.bankingType, clears
 * currentRecordGuid and opens CyKitBankingDetail with request code 1011. Result codes from that
 * screen reload the list, close this screen, or close it while passing 10 or 999 to its caller.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.list2.BankingListAdapter;
import app.list2.BaseActivity;

import com.zalvevel.common.GlobalDataStore;

@SuppressWarnings("unchecked")
public class CyKitBankingList extends BaseActivity {
	private ListView listView;
	private Activity activity;
	private ArrayList bankingRows = null;
	private BankingListAdapter adapter = null;
	private Button openButton;
	private Button hideButton;
	/**
	 * Position chosen in the type dialog. It is reset to -1 each time the dialog opens, so
	 * pressing OK without a choice opens nothing.
	 */
	private int selectedIndex = 0;
	/**
	 * Kept in a field so openBankingDetail can close the dialog that showCurrencyDialog opened.
	 */
	private Dialog dialog = null; 
	
	private void loadBankingList(){
		String sql = "SELECT Lnk_BankingCash.BankingGuid, BankingData.AssignedDate, BankingData.BagNo, BankingData.ReceiptNo, Lnk_BankingCash.TypeId, Lnk_BankingCash.BankingStatusId, Lnk_BankingCash.Total, BankingData.LeftInSafe FROM Lnk_BankingCash INNER JOIN BankingData ON BankingData.BankingGuid = Lnk_BankingCash.BankingGuid WHERE Lnk_BankingCash.Rec_Status <> 5 ORDER BY DurationStartDate DESC";
		bankingRows = GlobalDataStore.database.query(sql);
		// On an empty result the list is cleared.
		if(!bankingRows.isEmpty()){
			adapter = new BankingListAdapter(activity, bankingRows);
			listView.setAdapter(adapter);
		}else{
			adapter = null;
			listView.setAdapter(null);
		}
	}
	
	private void showCurrencyDialog(){
		LayoutInflater li = LayoutInflater.from(activity);
		View promptsView = li.inflate(R.layout.dialog_banking_currency, null);
		ListView currencyList = (ListView) promptsView.findViewById(R.id.dialog_list);
		Button bOK = (Button) promptsView.findViewById(R.id.btnOK);
		
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView pinLabel = (TextView) promptsView.findViewById(R.id.lblPinTitle);

		pinLabel.setText(R.string.lab_Lab168);
		dialog.setContentView(promptsView);
		
		// Positions map to bankingType in openBankingDetail, so reordering these strings
		// changes the stored type.
		String[] values = new String[] {
		    "Coins",
		    "Notes",
		    "Cheques",
		    "Left in Safe"
		  };

		currencyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A local adapter for the type choices; the adapter field that holds banking rows is left
		// unchanged.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, values);
		
		currencyList.setAdapter(adapter);
		currencyList.setBackgroundColor(Color.WHITE);
		 
		selectedIndex = -1;
		currencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view,int position, long id) {
				selectedIndex = position;
			}
		});
		
		bOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				openBankingDetail();
			}
		});

		dialog.show();
	}
	
	private void openBankingDetail(){
		if(selectedIndex > -1){
			// Positions 0, 1 and 2 are stored as they are, and "Left in Safe" at position 3 is
			// stored as 4. This method therefore never sets bankingType to 3.
			if(selectedIndex == 3){
				GlobalDataStore.bankingType = 4;
			}else{  
				GlobalDataStore.bankingType = selectedIndex;
			}
			
			// Cleared so that no earlier record's guid reaches the detail screen.
			GlobalDataStore.currentRecordGuid = "";
			Bundle bundle = new Bundle();
			// The detail screen receives OnlyMixed as false from this entry point.
			bundle.putBoolean("OnlyMixed", false);
			
			Intent intent = new Intent(activity, CyKitBankingDetail.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 1011);
		}
		// Reached whether or not a type was chosen, so OK always closes the dialog.
		dialog.cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		GlobalDataStore.currentActivity2 = this;
		// 999 sets the same result and finishes, 13 reloads, 14 finishes without setting a result,
		// and 10 sets result 10 before finishing.
		switch(resultCode){
			case 999:
				activity.setResult(999);
				activity.finish();
				break;
			case 13:
				loadBankingList();
				break;
			case 14:
				finish();
			break;
			case 10:
				setResult(10);
				finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_2_buttons);
		
		activity = this;
		listView = (ListView) findViewById(R.id.banking_list);
		openButton = (Button) findViewById(R.id.btnOpen);
		openButton.setText(R.string.lab_Lab169);
		hideButton = (Button) findViewById(R.id.btnHide);
		// This screen uses only the open button from the two-button layout.
		hideButton.setVisibility(View.GONE);
		
		openButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				showCurrencyDialog();
			}
		});
		loadBankingList();
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When pendingCount equals 999, back sets result 999 before finishing.
			if(GlobalDataStore.pendingCount == 999){
				activity.setResult(999);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
