/*
 * Records a cash or cheque payment for the student held in GlobalDataStore.currentForm, and can
 * split one payment across that student's siblings who share the same parent. onCreate wires the
 * views and a shared number-picker dialog, then loadData fills the form and checkSiblings queries
 * the Students table and any child payments already stored, building one editable row per student
 * in siblingList. Pressing back runs validateData and then saveData, which writes each record
 * through saveTransaction as an insert (page 3) or an update (page 4) in PDAMealsAndPayments. The
 * caller receives result code 113 for a single payment or 13 for a sibling split, a failed save or
 * a cleared transaction. The dirty, saveFailed, paymentType and hasSiblings fields carry state
 * between the listeners and these steps.
 */
package com.zalvevel.mealreg;

import adapter.student.DateSyncActivity;
import adapter.student.FormState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.common.GlobalDataStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.DateUtils;
import app.util2.DecimalInputFilter;
import app.util2.Logger;
import app.util2.Row;

public class CyMRegStudentCashCollection extends DateSyncActivity {
	private Activity activity = null;
	private TextView studentNameView;
	private RadioButton cashRadio;
	private RadioButton chequeRadio;
	private EditText chequeNoEdit;
	private EditText amountEdit;
	private Dialog pickerDialog;
	private InputMethodManager inputMethodManager;
	/**
	 * Set by the text watchers on any change to the amount, the cheque number or a sibling input.
	 * onCreate clears it after loadData so the initial fill does not count as an edit, and
	 * onKeyDown uses it to decide whether to validate and save.
	 */
	private boolean dirty = false;
	/**
	 * Reset at the start of saveData and set by saveTransaction or by a failed sibling delete;
	 * onKeyDown reads it after saveData returns.
	 */
	private boolean saveFailed = false;
	/**
	 * Shared by the cheque number field and every sibling input, so an edit in any of them marks
	 * the form dirty.
	 */
	private TextWatcher amountWatcher;
	private String sizeTag = "";
	/**
	 * Size in sp for the sibling rows, derived in onCreate from the amount field so the rows match
	 * it.
	 */
	private float textSize = 0;
    private View siblingsSection;
    private TextView siblingsTotalView;
    private ScrollView siblingsScroll;
    private LinearLayout siblingsContainer;
    /**
     * Becomes true only after checkSiblings finds at least one sibling. siblingList stays null
     * until then, so every loop over the list is guarded by this flag.
     */
    private boolean hasSiblings = false;
    /**
     * 1 for cash and 2 for cheque, set by the radio listeners and by loadData. It is saved as
     * PaymentTypeId and in each record's retries.
     */
    private int paymentType = 1;
    /**
     * Raw list of FormState. The current form is added first, then one record per sibling in query
     * order.
     */
    private ArrayList siblingList = null;
    /**
     * Static, so ids keep increasing across every instance of this screen; it starts at 1.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1); 
        
    /**
     * Builds one RelativeLayout row with a warning strip on the left, the name and balance as
     * title, and an amount input on the right. It links the title and input back into the record,
     * appends the record to siblingList and the row to siblingsContainer. siblingList must already
     * exist, and amountWatcher and textSize must be set, which onCreate does before loadData runs.
     */
    private void addSiblingRow(final FormState studentRecord) {
      	Logger.log("CyMRegStudentCashCollection AddSiblings ");

		RelativeLayout row = new RelativeLayout(activity);

		TextView titleView = new TextView(activity);
		// Shows the balance in the default locale, for example amount 12.5 gives "Tom Smith
		// (£12.50)".
		titleView.setText(studentRecord.phone + String.format(" (£%1.2f)", studentRecord.amount));
		titleView.setTextSize(textSize); 
		titleView.setTextColor(activity.getResources().getColor(R.color.primary_text));
		
		// The views are kept on the record so later steps can reach them; saveData reads inputView
		// to get each allocated amount.
		studentRecord.titleView = titleView; 
	    final EditText inputView = new EditText(activity);
	    // A generated id is needed because the title's LEFT_OF rule below refers to this input by
	    // id.
	    inputView.setId(generateViewId());
	    // Locale.US keeps '.' as the decimal separator, which Double.parseDouble in saveData and
	    // in the picker handlers needs; latitude 7.5 is shown as "7.50".
	    inputView.setText(String.format(Locale.US, "%1.2f", studentRecord.latitude)); 

	    inputView.setTextSize(textSize); 

	    inputView.setGravity(Gravity.RIGHT);
		inputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    // The length filter caps the text at six characters, enough for "500.00", the most
	    // validateData accepts.
	    inputView.setFilters(new InputFilter[] {new DecimalInputFilter(2), new InputFilter.LengthFilter(6)});
	    inputView.setSelectAllOnFocus(true); 

		inputView.addTextChangedListener(amountWatcher);
	
		// Not focusable, so no keyboard opens. A click opens the picker dialog instead, and the
		// typed and picked value both end up in this input.
		inputView.setFocusable(false);
		
		// Each click inflates a fresh picker layout into the single shared pickerDialog.
		inputView.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {  	
	      	   	View pickerLayout = LayoutInflater.from(activity).inflate(R.layout.cy_number_picker, null);

	      	   	final CyNumberPicker picker = (CyNumberPicker) pickerLayout.findViewById(R.id.cyNumberPicker);
	      	   	final Button okButton = (Button) pickerLayout.findViewById(R.id.cyButtonOK);
	      	   	final Button exitButton = (Button) pickerLayout.findViewById(R.id.cyButtonExit);
	      	   	// initViews reports whether the preset pad is shown. Only then are the five
	      	   	// presets filled with one to five times the meal price.
	      	   	boolean pad = picker.initViews(true);
	      	   	if (pad) {
	    			double price = 0;
	    			try {
	    				// The price comes from the current form's step and email, not from this
	    				// sibling's record. A parse failure leaves 0, so the presets read £0.00,
	    				// £0.00 and so on.
	    				price = Double.parseDouble(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, "", GlobalDataStore.currentForm.email));
	    			} catch(Exception ee) {}
	    		    picker.presetButton1.setText("£" + String.format(Locale.US, "%1.2f", price));
	    		    picker.presetButton2.setText("£" + String.format(Locale.US, "%1.2f", price * 2d));
	    		    picker.presetButton3.setText("£" + String.format(Locale.US, "%1.2f", price * 3d));
	    		    picker.presetButton4.setText("£" + String.format(Locale.US, "%1.2f", price * 4d));
	    		    picker.presetButton5.setText("£" + String.format(Locale.US, "%1.2f", price * 5d));
	    	    
	               	View.OnClickListener listener = new View.OnClickListener() {
	            		@Override
	            		public void onClick(View button) {
	            			// Strips the currency sign so "£7.50" becomes "7.50". Any exception
	            			// below is swallowed, which leaves the dialog open.
	            			String value = ((Button) button).getText().toString().replace("£", ""); 
	            			try  {
	            				inputView.setText(value);

	                 			// Reads back the text rather than the button value, so the record
	                 			// holds what the input's filters actually kept.
	                 			studentRecord.latitude = Double.parseDouble(inputView.getText().toString());
	            				// The header total is recalculated from every record's latitude
	            				// after each change.
	            				siblingsTotalView.setText(getSiblingsTotalText());	            				

	            				pickerDialog.cancel();	
	            			} catch(Exception ee) {}
	       		    	}
	             	};
	
		            picker.presetButton1.setOnClickListener(listener);
		            picker.presetButton1.setVisibility(View.VISIBLE);
		            picker.presetButton2.setOnClickListener(listener);
		            picker.presetButton2.setVisibility(View.VISIBLE);
		            picker.presetButton3.setOnClickListener(listener);
		            picker.presetButton3.setVisibility(View.VISIBLE);
		            picker.presetButton4.setOnClickListener(listener);
		            picker.presetButton4.setVisibility(View.VISIBLE);
		            picker.presetButton5.setOnClickListener(listener);
		            picker.presetButton5.setVisibility(View.VISIBLE);
	      	   	}
	      	   	
	      	   	// Replacing the content of the reused dialog discards the layout from any earlier
	      	   	// click.
	      	   	pickerDialog.setContentView(pickerLayout);
	      	   	((TextView) pickerLayout.findViewById(R.id.cyTitle)).setText("Amount");
	      	   	picker.setHeader("");
	      	   	String value = "";
	      	   	try {
	      	   		value = inputView.getText().toString();
	      	   	} catch(Exception e) {}
	      	   	picker.setValue(value);
	      	   	picker.setLength("3,2");
	      	   	picker.setType(true);
			   		
			    okButton.setOnClickListener(new View.OnClickListener() {
			   		public void onClick(View v) {			  
			   			// Writes the picker's decimal with Locale.US and then parses it back into
			   			// latitude, so the input and the record agree.
			   			inputView.setText(String.format(Locale.US, "%1.2f", picker.getDecimal()));
            			studentRecord.latitude = Double.parseDouble(inputView.getText().toString());

            			siblingsTotalView.setText(getSiblingsTotalText());	            				
                        pickerDialog.cancel();
			    	}
      	   		});

			   	exitButton.setOnClickListener(new View.OnClickListener() {
			   			public void onClick(View v) {			  
			   		 		pickerDialog.cancel();		
			   			}
			   	});

				pickerDialog.show();
	    	} 
	    });

		studentRecord.inputView = inputView;

		// Rule for an existing transaction (currency set): the input is editable only when this is
		// the parent payment (source empty), or when the stored payment is cash (retries 1) and
		// this row is the transaction being edited. For a new transaction, where currency is
		// empty, every row stays enabled.
		if (GlobalDataStore.currentForm.currency.length() > 0) {
	        inputView.setEnabled(false);
	        if (GlobalDataStore.currentForm.source.length() == 0) {
	        	inputView.setEnabled(true);
	        } else if (GlobalDataStore.currentForm.retries == 1 && studentRecord.signature.equalsIgnoreCase(GlobalDataStore.currentForm.currency)) {
	        	inputView.setEnabled(true);
	        }
		}
	    // A fixed 150 px wide input, pinned to the right edge of the row.
	    RelativeLayout.LayoutParams rowRel = new RelativeLayout.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rowRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		row.addView(inputView, rowRel);
		
		TextView warnView = new TextView(activity);
		warnView.setId(generateViewId());
		warnView.setText(" ");
		warnView.setTextSize(textSize); 
		warnView.setBackgroundResource(R.color.transparent);
		
    	// The strip colour reflects the balance. 0 or less shows grey, 0.01 to 2.99 such as 2.40
    	// shows red, and 3 or more stays transparent.
    	double amount = studentRecord.amount;
    	
    	if (amount <= 0) {
    		warnView.setBackgroundResource(R.color.grey);
    	} else if (amount < 3) {
    		warnView.setBackgroundResource(R.color.red);
    	}

		RelativeLayout.LayoutParams warnRel = new RelativeLayout.LayoutParams(10, 35);
		warnRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		warnRel.setMargins(0,8,0,0);
		row.addView(warnView, warnRel);
		
	    RelativeLayout.LayoutParams titleRel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The title sits between the input and the strip, so both ids must be set before these
	    // rules are added.
	    titleRel.addRule(RelativeLayout.LEFT_OF, inputView.getId());
	    titleRel.addRule(RelativeLayout.RIGHT_OF, warnView.getId());

	    titleRel.setMargins(10 + 5, 8, 0, 0);
		titleView.setLayoutParams(titleRel);

		row.addView(titleView);
		// Rows are appended in call order, so the current form, added first by checkSiblings, is
		// always the first element.
		siblingList.add(studentRecord);
		
        siblingsContainer.addView(row);        
	}	

    /**
     * Returns without changes when the form has no key or no other student shares that parent.
     * Otherwise it decides whether the current transaction is new or stored, adds its row, then
     * adds one row per sibling and preloads any child payment already stored under the parent
     * transaction. The resulting total goes into the main amount.
     */
    private void checkSiblings() {
       Logger.log("CyMRegStudentCashCollection CheckSiblings ");
 
       if (GlobalDataStore.currentForm.key.length() == 0) return;
       
       // Selects the other students with the same ParentGuid, excluding the current student. Every
       // value passes through sqlText, which doubles single quotes.
       String query = "SELECT StudentGuid, FirstNames, LastName, YearGuid, Class, CurrentBalance FROM Students WHERE ParentGuid = '" + sqlText(GlobalDataStore.currentForm.key) + "' AND ParentGuid <> '00000000-0000-0000-0000-000000000000' AND StudentGuid <> '" + sqlText(GlobalDataStore.currentForm.name) + "'";
       ArrayList siblings = GlobalDataStore.database.executeQuery(query);

       // Returning here leaves siblingList null and hasSiblings false, so saveData takes its
       // single-student path.
       if (siblings.isEmpty() || siblings.size() <= 0) return;
	
       siblingList = new ArrayList();
       
       // A stored transaction is marked for update (page 4), and currency copies its guid for the
       // enabling rule in addSiblingRow. A new one gets a fresh guid and page 3 for insert. This
       // must happen before the loop, because each sibling's source is read from this signature.
       if (GlobalDataStore.currentForm.signature.length() > 0) {
	    	   GlobalDataStore.currentForm.page = 4;
		       GlobalDataStore.currentForm.currency = GlobalDataStore.currentForm.signature;
       }
	   else {
		       // With siblings present the signature is now non-empty even before any save, which
		       // also makes the clear menu item visible.
		       GlobalDataStore.currentForm.signature = UUID.randomUUID().toString();
		       GlobalDataStore.currentForm.page = 3;
	   }
       addSiblingRow(GlobalDataStore.currentForm);
       
       // Editing a stored cheque payment (retries 2) from a child record locks the main amount and
       // the cheque number.
       if (GlobalDataStore.currentForm.currency.length() > 0 && GlobalDataStore.currentForm.source.length() != 0 && GlobalDataStore.currentForm.retries == 2) {
           amountEdit.setEnabled(false);
           chequeNoEdit.setEnabled(false);	   
       }
       
       hasSiblings = true;
       siblingsSection.setVisibility(View.VISIBLE);
       siblingsTotalView.setVisibility(View.VISIBLE);
       siblingsScroll.setVisibility(View.VISIBLE);
       
       // Starts from the current form's own amount and adds each sibling's stored child amount.
       // For example 5.00 plus one child of 3.50 puts "8.50" in the main amount.
       double total = GlobalDataStore.currentForm.latitude;
       String source; 
       FormState studentRecord; 
       Iterator siblingIterator = siblings.iterator();
       while (siblingIterator.hasNext()) {
    	   Row siblingRow = (Row) siblingIterator.next();
	       studentRecord = new FormState();
	       studentRecord.name = siblingRow.getValue("StudentGuid");
	       // The parent's guid becomes each sibling's source. saveTransaction writes it as
	       // ParentTransactionGuid, and that link lets the clear action delete all the rows
	       // together.
	       source = GlobalDataStore.currentForm.signature;
	       studentRecord.source = source;
	       studentRecord.token = GlobalDataStore.currentForm.token;
	       studentRecord.phone = siblingRow.getValue("FirstNames") + " " + siblingRow.getValue("LastName");
	       // Each sibling defaults to a new guid with page 3 (insert). Both are replaced below
	       // when a child payment is already stored.
	       studentRecord.signature = UUID.randomUUID().toString();
	       studentRecord.page = 3;

	       String val = siblingRow.getValue("YearGuid"); 
	       if ((val != null) && (val.length() > 0)) {
	    	   studentRecord.email = val; 
	       }
	       val = siblingRow.getValue("Class"); 
	       if ((val != null) && (val.length() > 0)) {
	    	   studentRecord.city = val; 
	       }
	       val = siblingRow.getValue("CurrentBalance"); 
	       try {
	    	   // Setting 0 first means a null or non-numeric balance leaves 0, because valueOf
	    	   // throws before the second assignment.
	    	   studentRecord.amount = 0;
	    	   studentRecord.amount = Double.valueOf(val);
	       } catch(Exception e) {}
	       
	       if (studentRecord.source.length() > 0) {
	           // Looks up a payment already saved for this sibling under this parent transaction.
	           // For a freshly generated parent guid it finds nothing.
	           query = "SELECT TransactionGuid, Amount, PaymentTypeId, RefNumber, RateLow FROM PDAMealsAndPayments WHERE LocationGuid = '" + sqlText(GlobalDataStore.currentLocationGuid) + "' AND StudentGuid = '" + sqlText(studentRecord.name) + "' AND ParentTransactionGuid = '" + sqlText(studentRecord.source) + "'";
	           ArrayList childPayments = GlobalDataStore.database.executeQuery(query);
	           
	           if (!childPayments.isEmpty()) {
	        	   // Only the first matching row is used. Its guid and page 4 make the later save
	        	   // update that row rather than insert a new one.
	        	   Row childPayment = (Row) childPayments.get(0);
	        	   studentRecord.signature = childPayment.getValue("TransactionGuid");
	        	   studentRecord.page = 4;
	        	   val = childPayment.getValue("Amount"); 
	        	   try {
	        		   studentRecord.latitude = Double.parseDouble(val);
	        		   total += studentRecord.latitude;
		    	   } catch(Exception e) {}
	           }
	       }
	       
	       addSiblingRow(studentRecord);
	    }	
       amountEdit.setText(String.format(Locale.US, "%1.2f", total));
    
       // When the total is 0 the header keeps its layout text.
       if (total > 0) {
		       	siblingsTotalView.setText(getSiblingsTotalText());	            				
       }

       Toast.makeText(this, R.string.cy_parent_has_sibing, Toast.LENGTH_SHORT).show();
    }
    
	/**
	 * Builds the sibling header text. With siblings it sums every record's latitude and rounds the
	 * sum through "#.##". For example 0.1 + 0.2 = 0.30000000000000004 becomes 0.3, shown as
	 * "Siblings (£0.30)". Without siblings it returns just "Siblings", so the main picker can call
	 * it safely.
	 */
	private String getSiblingsTotalText() {
		Logger.log("CyMRegStudentCashCollection GetSiblingTot ");
	   	String title = "Siblings";
	   	
		if (hasSiblings) {
	   	  double total = 0;
	      for (Iterator i = siblingList.iterator(); i.hasNext();) {
	       	       total += ((FormState) i.next()).latitude;
	      }
	   	  DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
	   	  double formatted = Double.parseDouble(df.format(total));
	
	   	  // This String.format uses the default locale, unlike the Locale.US formats used for the
	   	  // inputs.
	   	  title = title + " (£" + String.format("%1.2f", formatted) + ")";
		}
		return title;
	}
	
    /**
     * Shows the student name. For a stored transaction (signature set) it restores the payment
     * type: a cheque (retries 2) gets its number from tag and its amount from longitude, and cash
     * takes latitude. In each case the other radio is disabled. checkSiblings runs last and may
     * overwrite the amount with the sibling total.
     */
    private void loadData() {
		Logger.log("CyMRegStudentCashCollection LoadData ");
    	   
        studentNameView.setText(GlobalDataStore.currentForm.phone);

        if (GlobalDataStore.currentForm.signature.length() > 0) {
        	if (GlobalDataStore.currentForm.retries == 2) {
            	paymentType = 2;
            	// Checking the radio also fires its listener, which sets paymentType and enables
            	// the cheque number field.
            	chequeRadio.setChecked(true);
            	chequeNoEdit.setText(GlobalDataStore.currentForm.tag);
            	// Places the cursor after the restored cheque number.
            	chequeNoEdit.setSelection(GlobalDataStore.currentForm.tag.length());
            	cashRadio.setEnabled(false);
        		amountEdit.setText(String.format(Locale.US, "%1.2f",  GlobalDataStore.currentForm.longitude));
	        } else {
            	paymentType = 1;
        		cashRadio.setChecked(true);
        		chequeRadio.setEnabled(false);
	        	amountEdit.setText(String.format(Locale.US, "%1.2f",  GlobalDataStore.currentForm.latitude));
            }
        }
        
		checkSiblings();
    }
	   
    /**
     * Expects validateData to have passed, so the amount text parses. With siblings, each record
     * takes its input's amount, the cheque number and the payment type. The current student's
     * record is always saved, other siblings are saved only when above 0, and a sibling at 0 has
     * its row deleted. This path returns 13. Otherwise the current form alone is saved, with both
     * latitude and longitude set to the main amount, and the path returns 113.
     */
    private int saveData() {
  	   Logger.log("CyMRegStudentCashCollection SaveData ");  	   
  	   
  	   int returnCode;
  	   saveFailed = false;
    	   
      if (hasSiblings) {
    	   for (Iterator i = siblingList.iterator(); i.hasNext();) { 
    	       FormState studentRecord = (FormState) i.next();
    	       
    		   // Sibling inputs always hold "%1.2f" text from addSiblingRow or a picker, which is
    		   // what this parse relies on.
    		   studentRecord.latitude = Double.parseDouble(studentRecord.inputView.getText().toString());
    		   // Every sibling row gets the same cheque number and payment type as the main
    		   // payment.
    		   studentRecord.tag = chequeNoEdit.getText().toString();
    		   studentRecord.retries = paymentType;
    		   
    		   if (studentRecord.name == GlobalDataStore.currentForm.name){
    			   studentRecord.longitude = Double.parseDouble(amountEdit.getText().toString());
    			   saveTransaction(studentRecord);
    		   }
    		   else {
	    		   if (studentRecord.latitude > 0) { 
	    			   saveTransaction(studentRecord);
	    		   }
	    		   else {
	    	    	     try {
	    	    	    	 // Removes a sibling allocation that was set back to 0. For a row with
	    	    	    	 // page 3 that was never inserted, the delete matches nothing.
	    	    	    	 String sql = "DELETE FROM PDAMealsAndPayments WHERE TransactionGuid = '" + sqlText(studentRecord.signature) + "'";
	    						GlobalDataStore.database.executeNonQuery(sql);
	    					}
	    					catch (DatabaseException e) {
	    						e.printStackTrace();
	    						saveFailed = true;
	    					}	    			  
	    	       }
    		   }
    	   }
    	   // onKeyDown hands this code to setResult, and it is the same code used after a failed
    	   // save or a clear.
    	   returnCode = 13;
       }
      else {
    	   if (GlobalDataStore.currentForm.signature.length() > 0) {
    		   GlobalDataStore.currentForm.page = 4;
	       } else {
    		   // A new single payment gets its guid here, and page 3 makes saveTransaction insert
    		   // it.
    		   GlobalDataStore.currentForm.signature = UUID.randomUUID().toString();
    		   GlobalDataStore.currentForm.page = 3;
	        }
    	   GlobalDataStore.currentForm.longitude = Double.parseDouble(amountEdit.getText().toString());
    	   GlobalDataStore.currentForm.latitude = Double.parseDouble(amountEdit.getText().toString());
    	   GlobalDataStore.currentForm.tag = chequeNoEdit.getText().toString();
    	   GlobalDataStore.currentForm.retries = paymentType;
    	   saveTransaction(GlobalDataStore.currentForm);
    	   returnCode = 113;
       }
       return returnCode;
    }

    /**
     * Writes one PDAMealsAndPayments row from the record, and only when it has a guid and page
     * above 1. Page 3 inserts with insertOrThrow. Page 4 adds DataDirty = 1 and updates the row
     * whose TransactionGuid equals the record's signature. Any exception is logged and sets
     * saveFailed instead of propagating, so saveData goes on with the other records.
     */
    private void saveTransaction(FormState studentRecord) {
          	Logger.log("CyMRegStudentCashCollection SaveTransaction ");
           	
        try {
			if (studentRecord.signature.length() > 0 && studentRecord.page > 1) {
			   	ContentValues saveValuesCom = new ContentValues();
			   	saveValuesCom.put("Rec_Status", "3");
				saveValuesCom.put("ModifiedDateTime", DateUtils.getNowIso());
				saveValuesCom.put("ModifiedOn", DateUtils.getNowIso());
			   	// Rec_Id and TransactionGuid both take the record's guid, the key the update and
			   	// the deletes match on.
			   	saveValuesCom.put("Rec_Id", String.valueOf(studentRecord.signature));
			   	saveValuesCom.put("TransactionGuid", String.valueOf(studentRecord.signature)); 
			   	saveValuesCom.put("LocationGuid", GlobalDataStore.currentLocationGuid);
			   	saveValuesCom.put("StudentGuid", studentRecord.name); 
			   	saveValuesCom.put("TransactionDate", studentRecord.token);  
			   	saveValuesCom.put("UserGuid", GlobalDataStore.userGuid);  
			   	saveValuesCom.put("TransactionTypeId", "1"); 
			   	saveValuesCom.put("EntitledtoFreeSchoolLunch", String.valueOf(studentRecord.dirty)); 
			   	saveValuesCom.put("Description", "Payment received"); 
			   	saveValuesCom.put("YearGuid", studentRecord.email);
			   	saveValuesCom.put("Class", studentRecord.city);
			   	
        		// The meal price uses this record's own step and email. The same text fills
        		// MealPrice, RateLow and RateHigh.
        		String priceText = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, studentRecord.step, "", studentRecord.email);
			   	saveValuesCom.put("MealPrice", priceText);
			   	saveValuesCom.put("RateLow", priceText);
			   	saveValuesCom.put("RateHigh", priceText);
			   		
			   	saveValuesCom.put("Auto", "false"); 
			   	saveValuesCom.put("Void", "false"); 
			   	saveValuesCom.put("RateType", "0"); 
			   	saveValuesCom.put("MenuItemTypeId", "-1"); 
			   	saveValuesCom.put("MenuItemCategoryId", "0"); 
			   	saveValuesCom.put("CreatedDateTime", DateUtils.getNowIso()); 
		        saveValuesCom.put("RefNumber", studentRecord.tag);
		        saveValuesCom.put("Amount", String.valueOf(studentRecord.latitude));
		        // A parent row (no source) paid by cheque also stores the whole cheque amount from
		        // longitude. A sibling row stores ParentTransactionGuid instead. For example, a
		        // cheque of 20.00 split 12/8 gives a parent row with Amount 12.0 and ChequeTotal
		        // 20.0, and a sibling row with Amount 8.0 linked to the parent guid.
		        if (studentRecord.source.length() == 0) {
		        	if (studentRecord.retries == 2) {
		        		saveValuesCom.put("ChequeTotal", String.valueOf(studentRecord.longitude));
 		        	}        	
		        } else {
		        	saveValuesCom.put("ParentTransactionGuid", studentRecord.source);
		        }        	
		        saveValuesCom.put("PaymentTypeId", String.valueOf(studentRecord.retries));

				if (studentRecord.page == 3) {	
			   		// insertOrThrow throws on a failed insert, so the catch below sees the failure
			   		// and sets saveFailed.
			   		GlobalDataStore.database.database.insertOrThrow("PDAMealsAndPayments", null, saveValuesCom);			        	 					        
			   		// The GlobalDataStore flag is set only after a write call returns without an
			   		// exception.
			   		GlobalDataStore.debugEnabled = true;
				}
				if (studentRecord.page == 4) {	
		        	saveValuesCom.put("DataDirty", "1");
	   		        GlobalDataStore.database.database.update("PDAMealsAndPayments", saveValuesCom, "TransactionGuid = ?", new String[] { studentRecord.signature });
			   		GlobalDataStore.debugEnabled = true;
				   }
			}
		} catch (Exception ex) {
			Log.v("ZalvevelSQM", "Save PDAMealsAndPayments - " + ex.getMessage()); 
			saveFailed = true;
        }
    }

    /**
     * Checks run in order and a later failure overwrites an earlier message, so only the last
     * failing check is shown. The checks are: empty amount, more than 500, a cheque without a
     * number, and sibling allocations that differ from the amount. On failure an OK-only dialog is
     * shown and false is returned; the screen stays open because onKeyDown then does nothing.
     */
    private boolean validateData() {
    	Logger.log("CyMRegStudentCashCollection ValidateData ");  	   
    	
    	boolean result = false; 
        String title = "";
        String message = "";
        
         String amountEditText = amountEdit.getText().toString();

        // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
        inputMethodManager.showSoftInput(amountEdit, 1);
        
		if (amountEditText.length() > 0) {
			double total = Double.parseDouble(amountEditText);
			if (total > 500) {
	  			title = "Amount";
				message = "Amount cannot be greater than £500.00"; 
			}
			if ((paymentType == 2) && (chequeNoEdit.getText().toString().length() == 0)) {
	  			title = "Cheque";
	  			message = "Enter cheque no"; 
			}

			if (hasSiblings) {
		      	   // Calculate Sibling amounts
		      	   double allocatedTotal = 0;
		      	   for (Iterator i = siblingList.iterator(); i.hasNext();) {
		      		   allocatedTotal += ((FormState) i.next()).latitude;
		      	   }
		          // Rounding to two places lets float sums compare equal to the typed value: 4.10
		          // + 3.20 = 7.300000000000001 becomes 7.3, which matches "7.30".
		          allocatedTotal = Double.parseDouble(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(allocatedTotal)); 
		   	      if (allocatedTotal != total) {
		      		   title = "Sibling amounts do not match";
		   			   message = "Cash/Cheque amount £" + String.format("%1.2f", total) + " \nAmount allocated £" + String.format("%1.2f", allocatedTotal);
		   			}
			}
		} else {
            // The title stays empty here, so the dialog shows only the message.
            message = "Enter amount"; 
		}
        	
		if (message.length() == 0) {
			result = true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setTitle(title);
			builder.setMessage(message);
			
			builder.setPositiveButton(R.string.cy_ok, new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		         }
			});
			
			builder.show();
		}       

		return result;
    }
    
	/**
	 * String.valueOf turns null into the text "null", and each single quote is doubled, so
	 * "O'Neil" becomes "O''Neil".
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Lock-free id source. It reads the counter, computes the next value and retries if another
	 * thread changed the counter between the get and the compareAndSet. It returns the value read,
	 * so 0x00FFFFFF is handed out once and the next call returns 1.
	 */
	public static int generateViewId() {
		Logger.log("CyMRegStudentCashCollection generateViewId ");  	   

		for (;;) {
			final int result = viewIdCounter.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (viewIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Result codes 10 and 999 from a child screen are passed on unchanged and close this screen
	 * too; any other code leaves it open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
       Logger.log("CyMRegStudentCashCollection onActivityResult " + resultCode);

		// Re-registers this screen as the current one after the child screen returns.
		GlobalDataStore.currentActivity2 = this;
		
		switch(resultCode) {
			case 10 :
				setResult(10);
		       	finish();
				break;
			case 999 : 
				setResult(999);
				finish();
				break; 
		}
	}  	
		
    /**
     * Order matters: views are found and listeners installed before loadData, because loadData
     * checks radios (firing their listeners) and builds sibling rows that attach amountWatcher and
     * use textSize.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyMRegStudentCashCollection onCreate ");  	   

        setContentView(R.layout.cy_mreg_student_cash_collection);

        GlobalDataStore.currentActivity2 = this;
        activity = this;
        // One title-less dialog serves every picker on this screen; each click swaps in new
        // content.
        pickerDialog = new Dialog(activity);
		pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        studentNameView = (TextView) findViewById(R.id.cyStudentName);
        
		cashRadio = (RadioButton) findViewById(R.id.cyRadioCash);
		chequeRadio = (RadioButton) findViewById(R.id.cyRadioCheque);
		chequeNoEdit = (EditText) findViewById(R.id.cyCheckNo);
	    amountEdit = (EditText) findViewById(R.id.cyAmount);
		// The layout must give the amount field a String tag, because it is compared on the next
		// lines.
		sizeTag = (String) amountEdit.getTag();
		// Converts pixels to sp. For example 48 px at scaledDensity 3 gives 16, halved to 8 for
		// the "Small" tag.
		textSize = amountEdit.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
		if (sizeTag.equalsIgnoreCase("Small")) {
			textSize = textSize / 2;
		}
		   	      
        siblingsSection = findViewById(R.id.cySiblings);
		siblingsTotalView = (TextView) findViewById(R.id.cySiblingsTotal);
		siblingsScroll = (ScrollView) findViewById(R.id.cyScrollSiblings);
		siblingsContainer = (LinearLayout) findViewById(R.id.cySiblingsContainer);

	    amountEdit.setFilters(new InputFilter[] {new DecimalInputFilter(2), new InputFilter.LengthFilter(6)});
		   
		// Defaults to cash with the cheque number disabled; loadData may change both for a stored
		// transaction.
		cashRadio.setChecked(true);
		chequeNoEdit.setEnabled(false); 

		siblingsSection.setVisibility(View.GONE);
		siblingsTotalView.setVisibility(View.GONE);
		siblingsScroll.setVisibility(View.GONE);
		   	    
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Used only on the main amount and, like amountWatcher, only marks the form dirty.
		final TextWatcher amountDirtyWatcher = new TextWatcher() {
	        @Override
            public void afterTextChanged(Editable s) {
	        }
	        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	dirty = true;
	        }    
		};
	
		amountWatcher = new TextWatcher() {
	        @Override
            public void afterTextChanged(Editable s) {}
	        @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {           
		       	dirty = true;
	        }      
   	     };

   	     // The radios are kept exclusive by each listener unchecking the other. Switching to cash
   	     // also clears and disables the cheque number, and clearing it fires amountWatcher, which
   	     // marks the form dirty.
   	     cashRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	   	    	@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	   	    		if (isChecked) {  
	   	    			paymentType = 1;
			        	chequeRadio.setChecked(false);
			        	if (chequeNoEdit.getText().toString().length() > 0) {
			        		chequeNoEdit.setText("");		        	
			        	}
			        	chequeNoEdit.setEnabled(false);		
			        	inputMethodManager.showSoftInput(amountEdit, 1);	
	        		}
	        	}
	    });	        

   	    // Switching to cheque enables the number field but keeps any text already there.
   	    chequeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) {  
	    			paymentType = 2;
	        		cashRadio.setChecked(false);
	        		chequeNoEdit.setEnabled(true);
	        	}
       	}
   	    });
	     
	    amountEdit.addTextChangedListener(amountDirtyWatcher);
	    chequeNoEdit.addTextChangedListener(amountWatcher);

		// As with the sibling inputs, the amount is entered only through the picker dialog opened
		// on click.
		amountEdit.setFocusable(false);

		amountEdit.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {  	
	      	   	View pickerLayout = LayoutInflater.from(activity).inflate(R.layout.cy_number_picker, null);

	      	   	final CyNumberPicker picker = (CyNumberPicker) pickerLayout.findViewById(R.id.cyNumberPicker);

	      	   	boolean pad = picker.initViews(true);
	      	   	if (pad) {

	      	   		double price = 0;
	      	   		
	      	   		try {
	      	   			// Presets are multiples of the current form's meal price; an unreadable
	      	   			// price gives £0.00 presets.
	      	   			price = Double.parseDouble(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, "", GlobalDataStore.currentForm.email));
	      	   		} catch(Exception ee) {}
	    			
	    			picker.presetButton1.setText("£" + String.format(Locale.US, "%1.2f", price));
	    			picker.presetButton2.setText("£" + String.format(Locale.US, "%1.2f", price * 2d));
	    			picker.presetButton3.setText("£" + String.format(Locale.US, "%1.2f", price * 3d));
	    			picker.presetButton4.setText("£" + String.format(Locale.US, "%1.2f", price * 4d));
	    			picker.presetButton5.setText("£" + String.format(Locale.US, "%1.2f", price * 5d));
		    	    
	               	View.OnClickListener listener = new View.OnClickListener() {
	            		@Override
	            		public void onClick(View button) {
	            			String value = ((Button) button).getText().toString().replace("£", ""); 

	            			try  {
	            		    	amountEdit.setText(value);
	            				// Refreshing the header after a change to the main amount keeps
	            				// the sibling total visible next to it; the total itself depends
	            				// only on the sibling inputs.
	            				siblingsTotalView.setText(getSiblingsTotalText());

			            		pickerDialog.cancel();		
	            			} catch(Exception ee) {}
	       		    	}
	             	};
		            picker.presetButton1.setOnClickListener(listener);
		            picker.presetButton1.setVisibility(View.VISIBLE);
		            picker.presetButton2.setOnClickListener(listener);
		            picker.presetButton2.setVisibility(View.VISIBLE);
		            picker.presetButton3.setOnClickListener(listener);
		            picker.presetButton3.setVisibility(View.VISIBLE);
		            picker.presetButton4.setOnClickListener(listener);
		            picker.presetButton4.setVisibility(View.VISIBLE);
		            picker.presetButton5.setOnClickListener(listener);
		            picker.presetButton5.setVisibility(View.VISIBLE);
	      	   	}

	      	   	final Button okButton = (Button) pickerLayout.findViewById(R.id.cyButtonOK);
	      	   	final Button exitButton = (Button) pickerLayout.findViewById(R.id.cyButtonExit);
	      	   	
	      	   	pickerDialog.setContentView(pickerLayout);
	      	   	((TextView) pickerLayout.findViewById(R.id.cyTitle)).setText("Amount");
	      	   	picker.setHeader("");
	      	   	String value = "";
	      	   	try {
	      	   		value = amountEdit.getText().toString();
	      	   	} catch(Exception e) {}
	      	   	picker.setValue(value);
	      	   	picker.setLength("3,2");
	      	   	picker.setType(true);
			   		
			    okButton.setOnClickListener(new View.OnClickListener() {
			   		public void onClick(View v) {			  

			   			// The picker's value is written with Locale.US so validateData and
			   			// saveData can parse it.
			   			amountEdit.setText(String.format(Locale.US, "%1.2f", picker.getDecimal()));
             			
             			siblingsTotalView.setText(getSiblingsTotalText());
             			
            			pickerDialog.cancel();		
				    	
			    	}
					});

				   	exitButton.setOnClickListener(new View.OnClickListener() {
				   		public void onClick(View v) {			  
		            		pickerDialog.cancel();		
				   		}
				   	});
				   	
				pickerDialog.show();
	    	} 
	    });

	    // Runs last so that the radio checks and sibling rows made by loadData find their
	    // listeners and watchers in place.
	    loadData();    
		dirty = false; // override amount set in loadData()
    }

    /**
     * Adds the clear action as item id 1, the id that onPrepareOptionsMenu and
     * onOptionsItemSelected look for.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Logger.log("CyMRegStudentCashCollection onCreateOptionsMenu ");  	   

    	MenuItem mi = menu.add(0, 1, 0, R.string.cy_clear_paypal_order);
    	mi.setIcon(R.drawable.ic_delete_forever_24dp); 
    	
        return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Handles only the back key. A pendingCount of 999 exits at once with result 999 and no save.
	 * An amount of "" or "0.00" counts as unchanged, so the screen closes without saving or
	 * setting a result. A dirty form is validated and saved; if validation fails the key is still
	 * consumed and the screen stays open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       	Logger.log("CyMRegStudentCashCollection onKeyDown ");  	   

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				finish();			
				return true;				 			
			}
			
	   	   	if (amountEdit.getText().toString().length() == 0 || amountEdit.getText().toString().equalsIgnoreCase("0.00")) dirty = false;
	   	  
		   	if (dirty) {
		   		if (validateData()) {
					int saveResult = saveData();
					// After a failed save the list re-reads what is stored (13), as the form's
					// guid and page already point at a row that may not exist.
					if (saveFailed) {
						Toast.makeText(this, "Transaction could not be saved", Toast.LENGTH_SHORT).show();
						saveResult = 13;
					} else {
						Toast.makeText(this, R.string.cy_transaction_updated, Toast.LENGTH_SHORT).show();
					}
					// 113 for a single payment, 13 for a sibling split or after a failed save.
					activity.setResult(saveResult);
					finish();
		        }        
		   	} else {
	    		finish();
			}
	   	  return true;
      }

      return super.onKeyDown(keyCode, event);
	}  
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
       	Logger.log("CyMRegStudentCashCollection onOptionsItemSelected " + item.getItemId());  	
		// Asks for confirmation, then deletes the transaction and every child row linked to it
		// through ParentTransactionGuid in one statement. On a database error it shows a message
		// and stays open; on success it returns 13 and closes.
		if (item.getItemId() == 1) { 
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        	builder.setTitle(R.string.cy_dialog_delete);
        	builder.setMessage(R.string.cy_dialog_clear_cash_amount);
        	
        	builder.setPositiveButton(R.string.cy_dialog_yes, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                	try {
            	    	     String sql = "DELETE FROM PDAMealsAndPayments WHERE TransactionGuid = '" + sqlText(GlobalDataStore.currentForm.signature) + "' OR ParentTransactionGuid = '" + sqlText(GlobalDataStore.currentForm.signature) + "'";
    	            	   		 GlobalDataStore.database.executeNonQuery(sql);
    					}
    					catch (DatabaseException e) {
    						e.printStackTrace();
    						Toast.makeText(activity, "Transaction could not be cleared", Toast.LENGTH_SHORT).show();
    						return;
    					}	    			  
                	    activity.setResult(13); // Clear
                	    activity.finish();
                   }
	        });

        	builder.setNegativeButton(R.string.cy_dialog_no, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {             
	            }
            });

        	builder.show();			            
        }	
		return super.onOptionsItemSelected(item);
	}

    /**
     * Hides the clear item while the form has no guid. checkSiblings assigns one when siblings
     * exist, so in that case the item shows even for an unsaved payment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      	Logger.log("CyMRegStudentCashCollection onPrepareOptionsMenu ");  	   
       	
      	super.onPrepareOptionsMenu(menu);
        MenuItem mi = menu.findItem(1);
        
		if (GlobalDataStore.currentForm.signature.length() == 0) {
			mi.setVisible(false);
		}
        return true; 
	}
    
}
