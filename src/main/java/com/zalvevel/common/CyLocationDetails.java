/*
 * Shows one location's record from GlobalDataStore.currentLocation across seven tabs and writes
 * edits back to it when the back key is pressed. onCreate builds the tabs and, when
 * LocationDetailStore.questions has entries, a single question group; it then wires the call
 * buttons and calls loadData, which fills every field and attaches a shared text watcher that sets
 * dataChanged. Contact, note and timing fields can always be edited after a touch. Address and
 * count fields can be edited only when GlobalDataStore.pinBypass and detailsEditable are both
 * true, and the same check is repeated in loadData, saveData, validateData and onCreate. onKeyDown
 * saves the question answers, validates the counts, calls saveData and finishes. onActivityResult
 * records a returned photo in LinkImages and marks the question group as changed.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import app.list.MonitorArrayAdapter;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.ExpandableListState;
import app.util2.Logger;

/**
 * Most state is read from and written to GlobalDataStore statics; the fields here keep the views
 * that loadData finds, so that saveData, validateData and the click listeners can read them later.
 */
public class CyLocationDetails extends CyBaseActivity
{
	private TabHost tabHost;

	/**
	 * Set by the shared watcher on any text change and by the two question results in
	 * onActivityResult; onKeyDown validates and saves only when it is true.
	 */
	private Boolean dataChanged = false;
	/**
	 * Set to this in onCreate just before loadData, because loadData gives it to
	 * MonitorArrayAdapter and validateData builds its dialog with it.
	 */
	private 	Activity activity; 
	/**
	 * editC, editD, editE, editF and editG are locals in loadData instead, since no other method
	 * reads them.
	 */
	private EditText editL = null;
	private EditText editM = null;
	private EditText editN = null;
	private EditText editO = null;
	private EditText editP = null;
	private EditText editQ = null;
	private EditText editR = null;
	private EditText editS = null;
	private EditText editT = null;
	private EditText editU = null;
	private EditText editV = null;
	private EditText editW = null;
	private EditText editX = null;
	private EditText editY = null;
	private EditText editZ = null;
	private EditText editAa = null;
	private EditText editAb = null;
	private EditText editAc = null;
	private EditText editAd = null;
	private EditText editAe = null;
	private EditText editAf = null;
	private EditText editAg = null;
	private EditText editAh = null;
	private EditText editAi = null;
	private EditText editAj = null;
	private EditText editAk = null;
	private EditText editAl = null;
	private EditText editAm = null;
	private EditText editK = null;
	private EditText editJ = null;
	private EditText editI = null;
	private EditText editH = null;
	private EditText editAn = null;
	private EditText editAo = null;
	private EditText editAp = null;
	private EditText editAq = null;
	private EditText editAr = null;
	private EditText editAs = null;
	private EditText editAt = null;
	private EditText editAu = null;
	private EditText editAv = null;

	/**
	 * Raw list that stays null unless onCreate found questions; it then holds exactly one
	 * ControlSection, so its elements are cast and only index 0 is ever read.
	 */
	private ArrayList questionGroups = null;
	/**
	 * Created only in loadData's question branch, which runs when questions exist and the details
	 * are not editable; onActivityResult calls notifyDataSetChanged on it to redraw the group.
	 */
	private MonitorArrayAdapter groupAdapter = null;

	/**
	 * Copies each currentLocation value into its field and makes every field non-focusable in
	 * touch mode. Each setText runs before that field gets the watcher, so loading the values
	 * never sets dataChanged. Contact and timing fields always get the watcher and the touch
	 * listener. Address and count fields get them only in editable mode; otherwise the question
	 * list is built.
	 */
	private void loadData()
	{
		Logger.log("CyLocationDetails LoadData ");
		// One watcher instance is shared by every editable field, and only onTextChanged acts. Any
		// keystroke in any of them marks the whole screen as changed.
		TextWatcher watcher = new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				dataChanged = true;
			}
		};

		// Fields start read-only and become editable once touched
		View.OnTouchListener listener = new View.OnTouchListener()
		{
			// Returning false leaves the event unconsumed, so the EditText still handles this same
			// touch and can take focus now that focusable-in-touch-mode is on.
			public boolean onTouch(View v, MotionEvent event)
			{
				 v.setFocusableInTouchMode(true);
				 return false;
			}			
		};
	
		// These display-only fields get neither watcher nor touch listener, so they can never gain
		// focus by touch.
		EditText editC = (EditText)findViewById(R.id.editC);
		editC.setText(GlobalDataStore.currentLocation.address1);
		editC.setFocusableInTouchMode(false);

		editK = (EditText)findViewById(R.id.editK);
		editK.setText(GlobalDataStore.currentLocation.postCode);
		editK.setFocusableInTouchMode(false);

		EditText editF = (EditText)findViewById(R.id.editF);
		editF.setText(GlobalDataStore.currentLocation.locationType);
		editF.setFocusableInTouchMode(false);

		EditText editD = (EditText)findViewById(R.id.editD);
		editD.setText(GlobalDataStore.currentLocation.identifier);
		editD.setFocusableInTouchMode(false);

		EditText editE = (EditText)findViewById(R.id.editE);
		editE.setText(GlobalDataStore.currentLocation.areaDescription);
		editE.setFocusableInTouchMode(false);

		editJ = (EditText)findViewById(R.id.editJ);
		editJ.setText(GlobalDataStore.currentLocation.city);
		editJ.setFocusableInTouchMode(false);

		editI = (EditText)findViewById(R.id.editI);
		editI.setText(GlobalDataStore.currentLocation.addressLine2);
		editI.setFocusableInTouchMode(false);

		editH = (EditText)findViewById(R.id.editH);
		editH.setText(GlobalDataStore.currentLocation.addressLine3);		
		editH.setFocusableInTouchMode(false);

		EditText editG = (EditText)findViewById(R.id.editG);
		editG.setText(GlobalDataStore.locationUserFullName);
		editG.setFocusableInTouchMode(false);
		
		// The four address fields become editable only in this mode; saveData writes them back
		// only under the same condition, so the two checks must stay identical.
		if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
		{
			editI.addTextChangedListener(watcher);
			editH.addTextChangedListener(watcher);
			editJ.addTextChangedListener(watcher);
			editK.addTextChangedListener(watcher);
			editI.setOnTouchListener(listener);
			editH.setOnTouchListener(listener);
			editJ.setOnTouchListener(listener);
			editK.setOnTouchListener(listener);
		}

		// From here to editAd, contact and note fields are editable in every mode, and saveData
		// writes all of them on every save.
		editL = (EditText)findViewById(R.id.editL);
		editL.setText(GlobalDataStore.currentLocation.contact);
		editL.addTextChangedListener(watcher);
		editL.setFocusableInTouchMode(false);
		editL.setOnTouchListener(listener);
		
		editM = (EditText)findViewById(R.id.editM);
		editM.setText(GlobalDataStore.currentLocation.contactPosition);
		editM.addTextChangedListener(watcher);
		editM.setFocusableInTouchMode(false);
		editM.setOnTouchListener(listener);

		editN = (EditText)findViewById(R.id.editN);
		editN.setText(GlobalDataStore.currentLocation.contactEmail);
		editN.addTextChangedListener(watcher);
		editN.setFocusableInTouchMode(false);
		editN.setOnTouchListener(listener);
		
		editO = (EditText)findViewById(R.id.editO);
		editO.setText(GlobalDataStore.currentLocation.contactPhone);
		editO.addTextChangedListener(watcher);
		editO.setFocusableInTouchMode(false);
		editO.setOnTouchListener(listener);

		editP = (EditText)findViewById(R.id.editP);
		editP.setText(GlobalDataStore.currentLocation.contactMobile);
		editP.addTextChangedListener(watcher);
		editP.setFocusableInTouchMode(false);
		editP.setOnTouchListener(listener);

		editQ = (EditText)findViewById(R.id.editQ);
		editQ.setText(GlobalDataStore.currentLocation.contactNote);
		editQ.addTextChangedListener(watcher);
		editQ.setFocusableInTouchMode(false);
		editQ.setOnTouchListener(listener);

		editR = (EditText)findViewById(R.id.editR);
		editR.setText(GlobalDataStore.currentLocation.contact2);
		editR.addTextChangedListener(watcher);
		editR.setFocusableInTouchMode(false);
		editR.setOnTouchListener(listener);

		editS = (EditText)findViewById(R.id.editS);
		editS.setText(GlobalDataStore.currentLocation.contactPosition2);
		editS.addTextChangedListener(watcher);
		editS.setFocusableInTouchMode(false);
		editS.setOnTouchListener(listener);

		editT = (EditText)findViewById(R.id.editT);
		editT.setText(GlobalDataStore.currentLocation.contactEmail2);
		editT.addTextChangedListener(watcher);
		editT.setFocusableInTouchMode(false);
		editT.setOnTouchListener(listener);

		editU = (EditText)findViewById(R.id.editU);
		editU.setText(GlobalDataStore.currentLocation.contactPhone2);
		editU.addTextChangedListener(watcher);
		editU.setFocusableInTouchMode(false);
		editU.setOnTouchListener(listener);

		editV = (EditText)findViewById(R.id.editV);
		editV.setText(GlobalDataStore.currentLocation.contactMobile2);
		editV.addTextChangedListener(watcher);
		editV.setFocusableInTouchMode(false);
		editV.setOnTouchListener(listener);

		editW = (EditText)findViewById(R.id.editW);
		editW.setText(GlobalDataStore.currentLocation.contactNote2);
		editW.addTextChangedListener(watcher);
		editW.setFocusableInTouchMode(false);
		editW.setOnTouchListener(listener);

		editX = (EditText)findViewById(R.id.editX);
		editX.setText(GlobalDataStore.currentLocation.contact3);
		editX.addTextChangedListener(watcher);
		editX.setFocusableInTouchMode(false);
		editX.setOnTouchListener(listener);

		editY = (EditText)findViewById(R.id.editY);
		editY.setText(GlobalDataStore.currentLocation.contactPosition3);
		editY.addTextChangedListener(watcher);
		editY.setFocusableInTouchMode(false);
		editY.setOnTouchListener(listener);

		editZ = (EditText)findViewById(R.id.editZ);
		editZ.setText(GlobalDataStore.currentLocation.contactEmail3);
		editZ.addTextChangedListener(watcher);
		editZ.setFocusableInTouchMode(false);
		editZ.setOnTouchListener(listener);

		editAa = (EditText)findViewById(R.id.editAa);
		editAa.setText(GlobalDataStore.currentLocation.contactPhone3);
		editAa.addTextChangedListener(watcher);
		editAa.setFocusableInTouchMode(false);
		editAa.setOnTouchListener(listener);

		editAb = (EditText)findViewById(R.id.editAb);
		editAb.setText(GlobalDataStore.currentLocation.contactMobile3);
		editAb.addTextChangedListener(watcher);
		editAb.setFocusableInTouchMode(false);
		editAb.setOnTouchListener(listener);

		editAc = (EditText)findViewById(R.id.editAc);
		editAc.setText(GlobalDataStore.currentLocation.contactNote3);
		editAc.addTextChangedListener(watcher);
		editAc.setFocusableInTouchMode(false);
		editAc.setOnTouchListener(listener);

		editAd = (EditText)findViewById(R.id.editAd);
		editAd.setText(GlobalDataStore.currentLocation.note);
		editAd.addTextChangedListener(watcher);
		editAd.setFocusableInTouchMode(false);
		editAd.setOnTouchListener(listener);

		// Count fields: validateData parses these as integers and checks the sums between them,
		// and saveData stores them, both only in editable mode.
		editAe = (EditText)findViewById(R.id.editAe);
		editAe.setText(GlobalDataStore.currentLocation.ks1PupilPremium);
		editAe.setFocusableInTouchMode(false);

		editAf = (EditText)findViewById(R.id.editAf);
		editAf.setText(GlobalDataStore.currentLocation.uifsmEligibility);
		editAf.setFocusableInTouchMode(false);

		editAg = (EditText)findViewById(R.id.editAg);
		editAg.setText(GlobalDataStore.currentLocation.totalKs1);
		editAg.setFocusableInTouchMode(false);

		editAh = (EditText)findViewById(R.id.editAh);
		editAh.setText(GlobalDataStore.currentLocation.ks2PupilPremium);
		editAh.setFocusableInTouchMode(false);

		editAi = (EditText)findViewById(R.id.editAi);
		editAi.setText(GlobalDataStore.currentLocation.ks2Paid);
		editAi.setFocusableInTouchMode(false);

		editAj = (EditText)findViewById(R.id.editAj);
		editAj.setText(GlobalDataStore.currentLocation.freeSchoolMealEligibility);
		editAj.setFocusableInTouchMode(false);

		editAk = (EditText)findViewById(R.id.editAk);
		editAk.setText(GlobalDataStore.currentLocation.pupilPremiumEligibility);
		editAk.setFocusableInTouchMode(false);

		editAl = (EditText)findViewById(R.id.editAl);
		editAl.setText(GlobalDataStore.currentLocation.totalKs2);
		editAl.setFocusableInTouchMode(false);

		editAm = (EditText)findViewById(R.id.editAm);
		editAm.setText(GlobalDataStore.currentLocation.numberOnSchoolRole);
		editAm.setFocusableInTouchMode(false);

		// In editable mode the count fields get listeners and the question list is skipped, so
		// groupAdapter stays null; onCreate also hides the questionnaire tab in this mode.
		if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
		{
			editAe.addTextChangedListener(watcher);
			editAf.addTextChangedListener(watcher);
			editAg.addTextChangedListener(watcher);
			editAh.addTextChangedListener(watcher);
			editAi.addTextChangedListener(watcher);
			editAj.addTextChangedListener(watcher);
			editAk.addTextChangedListener(watcher);
			editAl.addTextChangedListener(watcher);
			editAm.addTextChangedListener(watcher);
			editAe.setOnTouchListener(listener);
			editAf.setOnTouchListener(listener);
			editAg.setOnTouchListener(listener);
			editAh.setOnTouchListener(listener);
			editAi.setOnTouchListener(listener);
			editAj.setOnTouchListener(listener);
			editAk.setOnTouchListener(listener);
			editAl.setOnTouchListener(listener);
			editAm.setOnTouchListener(listener);
		}
		else if (LocationDetailStore.questions != null && LocationDetailStore.questions.size() > 0)
		{
			// onCreate built questionGroups under this same questions check, so it holds the
			// single group here. A fresh ExpandableListState replaces monitorTab on each load, and
			// expandGroup(0) opens that group.
			GlobalDataStore.monitorTab = new ExpandableListState();
			ExpandableListView view = (ExpandableListView)findViewById(R.id.expandableListView);
			groupAdapter = new MonitorArrayAdapter(activity, questionGroups, false);
			view.setAdapter(groupAdapter);
			view.expandGroup(0);
		}

		// editAn, editAo and editAu get no listener, so they stay read-only, and saveData does not
		// write them back.
		editAn = (EditText)findViewById(R.id.editAn);
		editAn.setText(GlobalDataStore.currentLocation.productionSite);
		editAn.setFocusableInTouchMode(false);

		editAo = (EditText)findViewById(R.id.editAo);
		editAo.setText(GlobalDataStore.currentLocation.kitType);
		editAo.setFocusableInTouchMode(false);

		// editAp through editAt and editAv can be edited by touch in any mode and are saved
		// unconditionally.
		editAp = (EditText)findViewById(R.id.editAp);
		editAp.setText(GlobalDataStore.currentLocation.agesRange);
		editAp.addTextChangedListener(watcher);
		editAp.setFocusableInTouchMode(false);
		editAp.setOnTouchListener(listener);

		editAq = (EditText)findViewById(R.id.editAq);
		editAq.setText(GlobalDataStore.currentLocation.lunchStartTime);
		editAq.addTextChangedListener(watcher);
		editAq.setFocusableInTouchMode(false);
		editAq.setOnTouchListener(listener);

		editAr = (EditText)findViewById(R.id.editAr);
		editAr.setText(GlobalDataStore.currentLocation.amBreakTime);
		editAr.addTextChangedListener(watcher);
		editAr.setFocusableInTouchMode(false);
		editAr.setOnTouchListener(listener);

		editAs = (EditText)findViewById(R.id.editAs);
		editAs.setText(GlobalDataStore.currentLocation.pmBreakTime);
		editAs.addTextChangedListener(watcher);
		editAs.setFocusableInTouchMode(false);
		editAs.setOnTouchListener(listener);

		editAt = (EditText)findViewById(R.id.editAt);
		editAt.setText(GlobalDataStore.currentLocation.contractStaffHours);
		editAt.addTextChangedListener(watcher);
		editAt.setFocusableInTouchMode(false);
		editAt.setOnTouchListener(listener);

		editAu = (EditText)findViewById(R.id.editAu);
		editAu.setText(GlobalDataStore.currentLocation.furnitureHours);
		editAu.setFocusableInTouchMode(false);

		editAv = (EditText)findViewById(R.id.editAv);
		editAv.setText(GlobalDataStore.currentLocation.cateringStaff);
		editAv.addTextChangedListener(watcher);
		editAv.setFocusableInTouchMode(false);
		editAv.setOnTouchListener(listener);
	}

	/**
	 * Flags the record as changed, copies the trimmed text of each editable field into
	 * currentLocation and then calls saveLocation. The field groups mirror loadData's conditions.
	 * A DatabaseException is caught here, so onKeyDown still goes on to finish the screen.
	 */
	private void saveData()
	{
		Logger.log("CyLocationDetails SaveData ");
		try
		{
			String s;

			// Set before any field is copied, so the in-memory record is already flagged even if
			// saveLocation later fails.
			GlobalDataStore.currentLocation.changed = true;
			
			if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
			{
				// Each value is trimmed before storing, for example "  12 " becomes "12"; an empty
				// field stores an empty string.
				s = editI.getText().toString().trim();
				GlobalDataStore.currentLocation.addressLine2 = s;
				s = editH.getText().toString().trim();
				GlobalDataStore.currentLocation.addressLine3 = s;
				s = editJ.getText().toString().trim();
				GlobalDataStore.currentLocation.city = s;
				s = editK.getText().toString().trim();
				GlobalDataStore.currentLocation.postCode = s;

				s = editAe.getText().toString().trim();
				GlobalDataStore.currentLocation.ks1PupilPremium = s;

				s = editAf.getText().toString().trim();
				GlobalDataStore.currentLocation.uifsmEligibility = s;

				s = editAg.getText().toString().trim();
				GlobalDataStore.currentLocation.totalKs1 = s;

				s = editAh.getText().toString().trim();
				GlobalDataStore.currentLocation.ks2PupilPremium = s;
				
				s = editAi.getText().toString().trim();
				GlobalDataStore.currentLocation.ks2Paid = s;
		
				s = editAj.getText().toString().trim();
				GlobalDataStore.currentLocation.freeSchoolMealEligibility = s;
	
				s = editAk.getText().toString().trim();
				GlobalDataStore.currentLocation.pupilPremiumEligibility = s;
					
				s = editAl.getText().toString().trim();
				GlobalDataStore.currentLocation.totalKs2 = s;
	
				s = editAm.getText().toString().trim();
				GlobalDataStore.currentLocation.numberOnSchoolRole = s;
			}

			// Written whether or not this particular field was edited, since a single dataChanged
			// flag covers every field.
			s = editL.getText().toString().trim();
			GlobalDataStore.currentLocation.contact = s;

			s = editM.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPosition = s;

			s = editN.getText().toString().trim();
			GlobalDataStore.currentLocation.contactEmail = s;

			s = editO.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPhone = s;
	
			s = editP.getText().toString().trim();
			GlobalDataStore.currentLocation.contactMobile = s;
	
			s = editQ.getText().toString().trim();
			GlobalDataStore.currentLocation.contactNote = s;
	
			s = editR.getText().toString().trim();
			GlobalDataStore.currentLocation.contact2 = s;
			
			s = editS.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPosition2 = s;
	
			s = editT.getText().toString().trim();
			GlobalDataStore.currentLocation.contactEmail2 = s;
	
			s = editU.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPhone2 = s;
	
			s = editV.getText().toString().trim();
			GlobalDataStore.currentLocation.contactMobile2 = s;
	
			s = editW.getText().toString().trim();
			GlobalDataStore.currentLocation.contactNote2 = s;
	
			s = editX.getText().toString().trim();
			GlobalDataStore.currentLocation.contact3 = s;
	
			s = editY.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPosition3 = s;
	
			s = editZ.getText().toString().trim();
			GlobalDataStore.currentLocation.contactEmail3 = s;
	
			s = editAa.getText().toString().trim();
			GlobalDataStore.currentLocation.contactPhone3 = s;
			
			s = editAb.getText().toString().trim();
			GlobalDataStore.currentLocation.contactMobile3 = s;
	
			s = editAc.getText().toString().trim();
			GlobalDataStore.currentLocation.contactNote3 = s;
	
			s = editAd.getText().toString().trim();
			GlobalDataStore.currentLocation.note = s;
	
			s = editAp.getText().toString().trim();
			GlobalDataStore.currentLocation.agesRange = s;

			s = editAq.getText().toString().trim();
			GlobalDataStore.currentLocation.lunchStartTime = s;

			s = editAr.getText().toString().trim();
			GlobalDataStore.currentLocation.amBreakTime = s;
	
			s = editAs.getText().toString().trim();
			GlobalDataStore.currentLocation.pmBreakTime = s;

			s = editAt.getText().toString().trim();
			GlobalDataStore.currentLocation.contractStaffHours = s;
	
			s = editAv.getText().toString().trim();
			GlobalDataStore.currentLocation.cateringStaff = s;

			// Runs only after every field has been assigned, so one call persists the whole set of
			// edits.
			GlobalDataStore.currentLocation.saveLocation();
		}
		catch (CypDatabase.DatabaseException e)
		{
		}
	}

	/**
	 * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
	 * Numbers of five characters or fewer are ignored: "12345" does nothing, while "123456" opens
	 * the dialer. Callers pass trimmed field text.
	 */
	private void startCall(final String number)
	{
		Logger.log("CyLocationDetails StartCall " + number);

		if (number.length() > 5)
		{
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
			startActivity(intent);
		}
	}

	// Checks that the entered counts add up to their totals
	private boolean validateData()
	{
		// Outside editable mode nothing is checked, ok stays true and no dialog appears.
		Logger.log("CyLocationDetails ValidataData ");
		boolean ok = true; 
		String msg = "";

		if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
		{
			try
			{
			String s = editAe.getText().toString().trim();
			// An empty field counts as 0. Text that is not an integer, such as "3a", throws
			// NumberFormatException, and the catch below reports cy_invalid_value.
			int oneDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAf.getText().toString().trim();
			int twoDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAg.getText().toString().trim();
			int threeDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAh.getText().toString().trim();
			int fourDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAj.getText().toString().trim();
			int sixDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAk.getText().toString().trim();
			int sevenDays = s.length() > 0 ? Integer.parseInt(s) : 0;

			s = editAi.getText().toString().trim();
			int totalDays = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAl.getText().toString().trim();
			int totalWeeks = s.length() > 0 ? Integer.parseInt(s) : 0;
			s = editAm.getText().toString().trim();
			int xTotal = s.length() > 0 ? Integer.parseInt(s) : 0;

			// The rules are tried in order and only the first failing one sets msg. Example:
			// editAe 2 and editAf 3 require editAg 5; editAh 4 then requires editAj 9 and editAk
			// 6; editAi 1 requires editAl 4; and editAm must equal 6 + 4 = 10.
			if (oneDays + twoDays != threeDays)
			{
				ok = false;
				msg = getString(R.string.daysWrong1);
			}
			else if (threeDays + fourDays != sixDays)
			{
				ok = false;
				msg = getString(R.string.daysWrong2);
			}
			else if (oneDays + fourDays != sevenDays)
			{
				ok = false;
				msg = getString(R.string.daysWrong3);
			}
			else if (twoDays + totalDays != totalWeeks)
			{
				ok = false;
				msg = getString(R.string.daysWrong4);
			}
			else if (sevenDays + totalWeeks != xTotal)
			{
				ok = false;
				msg = getString(R.string.daysWrong5);
			}
			}
			catch (NumberFormatException e)
			{
				ok = false;
				msg = getString(R.string.cy_invalid_value);
			}
		}
		// The OK button only dismisses the dialog; onKeyDown returns early on false, so the screen
		// stays open for correction.
		if (!ok)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.validation);
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.show();
		}
		return ok;
	}

	/**
	 * Inflates the tab indicator layout without a parent, sets its label and returns it; it is
	 * static, so it uses only the given context.
	 */
	private static View createTabView(final Context context, final String text)
	{
		Logger.log("CyLocationDetails createTabView ");
		View view = LayoutInflater.from(context).inflate(R.layout.tabsbg, null);
		TextView tv = (TextView)view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * The tab's content is chosen by matching the tag against string resources, ignoring case. A
	 * tag that matches none keeps the content set on the first line. Because the checks are
	 * independent ifs, the last match wins, so a questionnaire tab name equal to another label
	 * gets the expandable view.
	 */
	private void setupTab(final View view, final String tag)
	{
		Logger.log("CyLocationDetails setupTab ");
		View tabview = createTabView(tabHost.getContext(), tag);
		TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.details);

		if (tag.equalsIgnoreCase(getString(R.string.locations)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.details);
		}
		if (tag.equalsIgnoreCase(getString(R.string.notes)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.notes);
		}
		if (tag.equalsIgnoreCase(getString(R.string.attach)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.attach);
		}
		if (tag.equalsIgnoreCase(getString(R.string.search)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.search);
		}
		if (tag.equalsIgnoreCase(getString(R.string.contacts)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.contacts);
		}
		if (tag.equalsIgnoreCase(getString(R.string.residents)))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.gridview);
		}
		if (tag.equalsIgnoreCase(GlobalDataStore.questionnaireTabName))
		{
			setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.expandableView);
		}
		tabHost.addTab(setContent);
	}

	/**
	 * A result of 999 from any request is checked first; it ends this screen and hands 999 to its
	 * own caller. Request 7 acts only on RESULT_OK, and request 8 only on result 15.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String answer;
		Logger.log("CyLocationDetails onActivityResult " + requestCode);

		if (resultCode == 999)
		{
			activity.setResult(999);
			activity.finish();
		}
		else if (requestCode == 7)
		{
			// Request 7 returns an image saved as photoGuid + ".png". It is resized at that path
			// and then recorded in LinkImages under the same file name, so the path and the
			// inserted name must change together.
			if (resultCode == Activity.RESULT_OK)
			{
				// The image is resized at the same path that the insert below records as its file
				// name.
				GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
				try
				{
					// Sixteen columns are matched by position to sixteen values, so a column added
					// or removed needs its value added or removed at the same place. photoGuid
					// fills Data and MediaFileName with ".png" added, and fills Rec_Id and
					// ImageGuid without it; ZOrder and DownloadToPDA are unquoted numbers, while
					// Rec_Status is quoted.
					answer =
					"INSERT INTO LinkImages " +
					"(PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES(" +								
					"'" + GlobalDataStore.currentRecordGuid + "', " +
					"'" + GlobalDataStore.currentLocationGuid + "', " +
					"'" + GlobalDataStore.selectedQuestionGuid + "', " +
					"'" + GlobalDataStore.userGuid + "', " +
					"'" + GlobalDataStore.photoGuid + ".png" + "', " +
					"'" + GlobalDataStore.photoGuid + ".png" + "', " +
					"'" + "00000000-0000-0000-0000-000000000000" + "', " +
					"'" + "00000000-0000-0000-0000-000000000000" + "', " +
					"'" + "00000000-0000-0000-0000-000000000000" + "', " +
					0 + ", " +
					"'" +  GlobalDataStore.photoGuid + "', " +
					"'" + 3 + "', " +
					1 + ", " +
					"'" + DateUtils.getNowIso() + "', " +
					"'" + DateUtils.getNowIso() + "', " +
					"'" + GlobalDataStore.photoGuid + "')"; 
					// If this insert throws, the error is logged and the group-state and adapter
					// steps below are skipped, because they share the try.
					GlobalDataStore.database.executeNonQuery(answer);

					((ControlSection)questionGroups.get(0)).state = 1;
					// Marks the screen as changed even though no text was edited, so the back key
					// validates and saves.
					dataChanged = true;
					GlobalDataStore.selectedMonitorItem.isActive = true;
					// The count is passed through CommonUtils.normalizeType after isActive is
					// switched on; request 8 does the same with isActive switched off.
					GlobalDataStore.selectedMonitorItem.count = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.count);
					groupAdapter.notifyDataSetChanged();
				}
				catch (CypDatabase.DatabaseException e1)
				{
					Logger.log("CyLocationDetails onActivityResult " + e1.message);
				}
			}
		}
		else if (requestCode == 8)
		{
			// Same steps as request 7, but they clear isActive; any exception here, including a
			// null list or adapter, is caught and ignored.
			if (resultCode == 15)
			{
				try
				{
					((ControlSection)questionGroups.get(0)).state = 1;
					dataChanged = true;
					GlobalDataStore.selectedMonitorItem.isActive = false;
					GlobalDataStore.selectedMonitorItem.count = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.count);
					groupAdapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Order matters: the layout and tabs come first, then the question group and tab hiding, then
	 * the call buttons. activity is set before loadData, and the title is set only after loadData.
	 */
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("CyLocationDetails onCreate ");
		setContentView(R.layout.cylocdetails);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// TabHost.setup must run before addTab when the host is found with findViewById.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tabs_near_divider);
		// Seven tabs are added in this order, so the questionnaire tab is child index 6 of the tab
		// widget.
		setupTab(new TextView(this), getString(R.string.locations));
		setupTab(new TextView(this), getString(R.string.notes));
		setupTab(new TextView(this), getString(R.string.attach));
		setupTab(new TextView(this), getString(R.string.search));
		setupTab(new TextView(this), getString(R.string.contacts));
		setupTab(new TextView(this), getString(R.string.residents));
		setupTab(new TextView(this), GlobalDataStore.questionnaireTabName);

		if (LocationDetailStore.questions != null && LocationDetailStore.questions.size() > 0)
		{
			// The group holds the same list object as LocationDetailStore.questions, not a copy.
			questionGroups = new ArrayList();
			ControlSection group = new ControlSection();
			group.entries = LocationDetailStore.questions;
			group.name = "Questions";
			group.name = "Questions";
			questionGroups.add(group);
		}
		else
		{
			// No questions: hide the questionnaire tab
			try
			{
				// With seven tabs, getChildAt(12) returns null, so setVisibility throws
				// NullPointerException, and the catch then hides index 6, the questionnaire tab.
				tabHost.getTabWidget().getChildAt(12).setVisibility(View.GONE);
			}
			catch (Exception e)
			{
				tabHost.getTabWidget().getChildAt(6).setVisibility(View.GONE);
			}
		}
		
		// The questionnaire tab is also hidden while the details are editable
		if (GlobalDataStore.pinBypass && GlobalDataStore.detailsEditable)
		{
			try
			{ 
				// With exactly seven children index 6 is hidden, otherwise index 12; any error is
				// ignored and leaves every tab visible.
				if (tabHost.getTabWidget().getChildCount() == 7)
				{
					tabHost.getTabWidget().getChildAt(6).setVisibility(View.GONE);
				}
				else
				{
					tabHost.getTabWidget().getChildAt(12).setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
			}
		}		

		// Each button reads its phone field at click time, so it dials the current edited text.
		// The fields are assigned later in loadData, which is fine because clicks come only after
		// onCreate. The pairs are btnCall1 to editO, btnCall2 to editP, btnCall3 to editU,
		// btnCall4 to editV, btnCall5 to editAa and btnCall6 to editAb.
		ImageButton btnCall1 = (ImageButton)findViewById(R.id.btnCall1);
		btnCall1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editO.getText().toString().trim();
				startCall(number);
			}
		});
		ImageButton btnCall2 = (ImageButton)findViewById(R.id.btnCall2);
		btnCall2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editP.getText().toString().trim();
				startCall(number);
			}
		});
		ImageButton btnCall3 = (ImageButton)findViewById(R.id.btnCall3);
		btnCall3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editU.getText().toString().trim();
				startCall(number);
			}
		});
		ImageButton btnCall4 = (ImageButton)findViewById(R.id.btnCall4);
		btnCall4.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editV.getText().toString().trim();
				startCall(number);
			}
		});
		ImageButton btnCall5 = (ImageButton)findViewById(R.id.btnCall5);
		btnCall5.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editAa.getText().toString().trim();
				startCall(number);
			}
		});
		ImageButton btnCall6 = (ImageButton)findViewById(R.id.btnCall6);
		btnCall6.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String number = editAb.getText().toString().trim();
				startCall(number);
			}
		});
		// Cleared before loadData fills the fields; since loadData attaches watchers after setting
		// text, the flag is still false when the screen opens.
		dataChanged = false;
		activity = this;
		loadData();
		tabHost.setCurrentTab(1);
		// The screen opens on the first tab, after a switch to the second one.
		tabHost.setCurrentTab(0);
		setTitle(getString(R.string.selectedLocation) + " " + GlobalDataStore.currentLocation.address1);
		GlobalDataStore.currentActivity2 = this;
	}

	/**
	 * Only the back key is handled here, and it is always consumed; every other key goes to the
	 * superclass.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		Logger.log("CyLocationDetails onKeyDown " + dataChanged);
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Questions are saved before the details are validated. They are saved even when
			// validation fails and the screen stays open. A save the database refused keeps the
			// screen open with the answers, so the next back key saves them again.
			if (questionGroups != null)
			{
				// Only group 0 exists; its state is 1 only after onActivityResult handled a photo
				// or a request 8 result.
				ControlSection section = (ControlSection)questionGroups.get(0);
				if (section.state == 1)
				{
					if (!GlobalDataStore.currentLocation.saveQuestionData())
					{
						return true;
					}
				}
			}
			
			if (dataChanged)
			{
				// A failed check shows the dialog and keeps the screen open without saving the
				// field edits; question answers saved above stay saved.
				if (!validateData())
				{
					return true;
				}
				saveData();
			}
			// A pendingCount of 999 passes 999 to the caller, the same code this screen's
			// onActivityResult answers by finishing.
			if (GlobalDataStore.pendingCount == 999)
			{
				this.setResult(999);
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
