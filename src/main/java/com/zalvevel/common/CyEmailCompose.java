/*
 * Lets the user write an email whose recipients are picked from the list of area addresses, then
 * queues it as a row in the local SendEmails table rather than sending it directly. The To field
 * cannot be typed into: touching it opens a multi-choice dialog, and OK writes the checked
 * addresses into it joined by semicolons. OK also remembers their positions for the next opening.
 * Send closes the screen whether or not a row was written. A 999 result from a child screen, or a
 * back press while pendingCount is 999, is passed back to the caller.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.CommonUtils;
import app.util2.CyBaseActivity;
import app.util2.Logger;

public class CyEmailCompose extends CyBaseActivity
{
	private Activity activity;
	private EditText toField, subjectField, bodyField;
	private Button sendButton, cancelButton;
	private Dialog recipientDialog = null;
	/**
	 * Integer positions in areaEmailAddresses that were checked at the last OK. It is null until
	 * OK is first pressed and is used to re-check the boxes when the dialog reopens.
	 */
	private ArrayList selectedRecipients = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Logger.log("CyEmailCompose onActivityResult " + resultCode);
		
        super.onActivityResult(requestCode, resultCode, data);
        
        GlobalDataStore.currentActivity2 = this;
        // A 999 from a child screen becomes this screen's result and closes it, so the code is
        // carried up to the caller.
        if (resultCode == 999)
        {
        	activity.setResult(999);
        	activity.finish();
        }
    }

	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

	    Logger.log("CyEmailCompose onCreate ");
	    
		setContentView(R.layout.activity_email_compose);
		
		activity = this;
		
		// Returning false leaves the touch unconsumed. The isShowing check stops a second touch
		// from opening another dialog on top of one already showing.
		final View.OnTouchListener onClick = new View.OnTouchListener()
		{
			@Override
	        public boolean onTouch(final View view, final MotionEvent event) 
			{
				if (recipientDialog == null || !recipientDialog.isShowing())
		    		showToAddressDialog();
				
				return false;
			}
		};
		
		toField = (EditText)findViewById(R.id.email_send_to);
		// With touch focus off, the soft keyboard does not open on this field, so its text comes
		// only from the address dialog.
		toField.setFocusableInTouchMode(false);
		toField.setOnTouchListener(onClick);
		subjectField = (EditText)findViewById(R.id.email_subject);
		subjectField.setText((GlobalDataStore.locationAddress + ": "));
		// The cursor goes after the prefix. For example, an address of "Main St" gives "Main St: "
		// with the cursor at 9.
		subjectField.setSelection((GlobalDataStore.locationAddress + ": ").length());
		bodyField = (EditText)findViewById(R.id.email_body);
		sendButton = (Button)findViewById(R.id.btnSend);
		sendButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger.log("CyEmailCompose onCreate btnSend");
				String toAddress = toField.getText().toString().trim();
				// A blank To field skips the insert, but the screen closes either way, and the
				// subject and body are discarded.
				if (toAddress.length() > 0)
					sendEmail();
				
				activity.finish();
			}
		});
		
		cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger.log("CyEmailCompose onCreate btnCancel");
				activity.finish();
			}
		});
		
		GlobalDataStore.currentActivity2 = this;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		Logger.log("CyEmailCompose onKeyDown ");
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) 
	    {
	    	// A pendingCount of 999 is treated like a 999 result and passed back before closing.
	    	if (GlobalDataStore.pendingCount == 999)
	        	activity.setResult(999);
	    	
			finish();

			return true;
	    }

	    return super.onKeyDown(keyCode, event);
    }
    
    private void sendEmail()
    {
    	Logger.log("CyEmailCompose SendEmail ");
		String to = toField.getText().toString();
		String subject = subjectField.getText().toString();
		String message = bodyField.getText().toString();
		
        // The insert is built by concatenation. Each value goes through escapeSql and is then
        // placed between single quotes.
        String sqlComm = "INSERT INTO SendEmails (FromAddress, ToAddress, Subject, Body) VALUES('" + CommonUtils.escapeSql("info@mail.example") + "', '" + CommonUtils.escapeSql(to) + "', '" + CommonUtils.escapeSql(subject) + "', '" + CommonUtils.escapeSql(message) + "')";
		try {
	        GlobalDataStore.database.executeNonQuery(sqlComm);
		} catch (CypDatabase.DatabaseException e) {
			// A failed insert is only logged. The caller finishes the screen regardless, so the
			// user is not told.
			Log.v("AppSQM", "Send Email save - " + e.message);
		}
    }
    
    private void showToAddressDialog()
    {
    	Logger.log("CyEmailCompose ShowToAddress ");
    	
		LayoutInflater inflater = LayoutInflater.from(activity);
        View controlsView = inflater.inflate(R.layout.dialog_email_addresses, null);
		final ListView listView = (ListView)controlsView.findViewById(R.id.addressList);
	
		Button btnOk = (Button)controlsView.findViewById(R.id.btnOk);
		
		// A new dialog and adapter are built on each opening, and only the remembered positions
		// carry over.
		recipientDialog = new Dialog(activity);
		recipientDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView title = (TextView)controlsView.findViewById(R.id.dlgTitle);
		title.setText("To");
		
		recipientDialog.setContentView(controlsView);

		final String[] emailAddresses = GlobalDataStore.areaEmailAddresses;
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, emailAddresses);
		listView.setAdapter(listAdapter);
		
		// Positions are reapplied as indexes, so they only line up while the address array keeps
		// the same order and length.
		if (selectedRecipients != null)
		{
			Iterator iter = selectedRecipients.iterator();
			while (iter.hasNext())
				listView.setItemChecked(((Integer)iter.next()).intValue(), true);
		}

		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Logger.log("CyEmailCompose ShowToAddress btnOk");
				String toAddress = "";
				// The checked array can hold positions whose value is false after a box is
				// unchecked, hence the valueAt test.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				if (checked != null)
				{
					int size = checked.size();
					selectedRecipients = null;
					selectedRecipients = new ArrayList();
					for (int i = 0; i < size; i++)
					{
						if (checked.valueAt(i))
						{
		            		int pos = checked.keyAt(i);
		            		selectedRecipients.add(Integer.valueOf(pos));
		            		// Addresses are joined with ';' in ascending position order. Checking
		            		// 0 and 2 of [a, b, c] gives "a;c", and with none checked the To field
		            		// is emptied.
		            		if (toAddress.length() == 0)
		            			toAddress = emailAddresses[pos];
		            		else
		            			toAddress = toAddress + ";" + emailAddresses[pos];
						}
					}

	    			toField.setText(toAddress);
				}
				
				recipientDialog.cancel();
			}
		});
		
		recipientDialog.show();
    }
}
