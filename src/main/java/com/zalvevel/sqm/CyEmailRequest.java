/*
 * Lets the user compose an email request for the current package location and store it in that
 * location's lnk_packagelocations row. On creation it fills the recipients from the location's
 * contact addresses, based on global flags. It then loads any request already saved in that row
 * over those defaults. Send checks the semicolon-separated addresses, writes the request with
 * status 1 and asks the user to confirm before closing. The four option checkboxes are saved as a
 * four-character flag string in SpareString1 and read back from it.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.CommonUtils;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

/**
 * Holds no data of its own beyond its views; everything it reads and writes is shared through
 * GlobalDataStore fields and the database.
 */
public class CyEmailRequest extends CyBaseActivity
{

	//	UI BUTTONS AND EDIT FIELDS
	private Button					sendButton;
	private Button					cancelButton;
	private EditText				emailTo;
	private EditText				subject;
	private EditText				body;
	private EditText				emailBcc;
	private TextView				status;
	private TextView				bccLabel;
	private CheckBox				scoresCheck;
	private CheckBox				scoreDetailsCheck;
	private CheckBox				option3Check;
	private CheckBox				option4Check;
	//  ACTIVITY
	private Activity				activity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("CyEmailRequest onCreate ");

		setContentView(R.layout.email_send);

		// Kept so the anonymous listeners below can build dialogs on this activity and finish it.
		activity = this;

		setTitle(GlobalDataStore.locationAddress + getString(R.string.lblEmailToShop));

		scoresCheck = (CheckBox) findViewById(R.id.chkScores);
		scoreDetailsCheck = (CheckBox) findViewById(R.id.chkScoreDetails);
		option3Check = (CheckBox) findViewById(R.id.chkAttachments);
		option4Check = (CheckBox) findViewById(R.id.chkEntryDates);

		// Any change first clears and disables the details box, then enables it again only if
		// scores is checked. So unchecking scores forces details off, and checking scores again
		// leaves details unchecked until the user ticks it.
		scoresCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Logger.log("CyEmailRequest onCreate chkScores");

				scoreDetailsCheck.setEnabled(false);
				scoreDetailsCheck.setChecked(false);
				if (scoresCheck.isChecked())
				{
					scoreDetailsCheck.setEnabled(true);
				}
			}
		});

		emailTo = (EditText) findViewById(R.id.email_to);
		subject = (EditText) findViewById(R.id.email_subject);
		body = (EditText) findViewById(R.id.email_body);
		status = (TextView) findViewById(R.id.emailStatus);

		//	BCC
		emailBcc = (EditText) findViewById(R.id.email_bcc);
		bccLabel = (TextView) findViewById(R.id.lblEmailSettings3);
		emailBcc.setText("");
		// The BCC field and its label start hidden and empty, and are shown only when
		// GlobalDataStore.showBcc is set.
		emailBcc.setVisibility(View.GONE);
		bccLabel.setVisibility(View.GONE);
		if (GlobalDataStore.showBcc)
		{
			emailBcc.setVisibility(View.VISIBLE);
			bccLabel.setVisibility(View.VISIBLE);
		}

		sendButton = (Button) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing is saved when validation fails, since validateData shows its own dialog.
				// On success the request is saved before the confirmation appears, and the
				// activity closes only when OK is pressed.
				if (validateData())
				{
					requestEmail();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.lblEmailShopTitle)
							.setMessage(R.string.lblEmailShopInfo)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									activity.finish();
								}
							}).show();
				}
			}
		});

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Scores must be set before details, because the scores listener clears details whenever
		// it fires. In the reverse order details could end up unchecked.
		scoresCheck.setChecked(true);
		scoreDetailsCheck.setChecked(true);
		option3Check.setChecked(true);
		option4Check.setChecked(true);
		
		// Called after the defaults above so that flags and text saved in the row can override
		// them.
		loadData();
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GlobalDataStore.currentActivity2 = this;
		// A 999 result from a child activity is passed on to this activity's caller, and this
		// activity closes as well.
		if (resultCode == 999)
		{
			activity.setResult(999);
			activity.finish();
		}
	}

	private void loadData()
	{
		Logger.log("CyEmailRequest LoadData");

		String emailList = "";
		String sql = "";

		emailTo.setText("");
		subject.setText(GlobalDataStore.pdaEmailReportSubject);
		body.setText(GlobalDataStore.emailGlobalBody);
		status.setText("");

		// Each contact is added only when its flag is on and its address is non-empty. A ";"
		// separator is added only when the list already has an entry. The third address depends on
		// isAutoSyncOn. For example, contact 1 "a@x" and contact 2 "b@x" with auto sync off give
		// "a@x;b@x".
		emailList = (GlobalDataStore.pdaEmailContact1 && GlobalDataStore.currentLocation.contactEmail != null && GlobalDataStore.currentLocation.contactEmail.length() > 0 ? GlobalDataStore.currentLocation.contactEmail : "");
		emailList += (emailList.length() > 0 && GlobalDataStore.pdaEmailContact2 && GlobalDataStore.currentLocation.contactEmail2 != null && GlobalDataStore.currentLocation.contactEmail2.length() > 0 ? ";" + GlobalDataStore.currentLocation.contactEmail2 : GlobalDataStore.pdaEmailContact2 && GlobalDataStore.currentLocation.contactEmail2 != null && GlobalDataStore.currentLocation.contactEmail2.length() > 0 ? GlobalDataStore.currentLocation.contactEmail2 : "");
		emailList += (emailList.length() > 0 && GlobalDataStore.isAutoSyncOn && GlobalDataStore.currentLocation.contactEmail3 != null && GlobalDataStore.currentLocation.contactEmail3.length() > 0 ? ";" + GlobalDataStore.currentLocation.contactEmail3 : GlobalDataStore.isAutoSyncOn && GlobalDataStore.currentLocation.contactEmail3 != null && GlobalDataStore.currentLocation.contactEmail3.length() > 0 ? GlobalDataStore.currentLocation.contactEmail3 : "");
		emailTo.setText(emailList);

		// Looks up the row for the current record guid; only the first returned row is used.
		sql = "SELECT EmailFrom, EmailTo, EmailBcc, EmailSubject, EmailBody, EmailStatus, EmailSentStatus, SpareString1 FROM lnk_packagelocations WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";
		ArrayList<Row> dt = GlobalDataStore.database.executeQuery(sql);
		Logger.log("CyEmailRequest LoadData data" + GlobalDataStore.pdaEmailContact1 + " / " + GlobalDataStore.pdaEmailContact2 + " / " + GlobalDataStore.isAutoSyncOn + " / " + dt.isEmpty());

		if (!dt.isEmpty())
		{
			Row dr = dt.get(0);

			//	SHOULD ASSUME IF EMAIL IS SENT THEN ALL THE DATA IS THERE
			String savedEmailTo = dr.getValue("EmailTo");

			String emailResult = "";
			// The saved values replace the prefilled recipients, subject and body only when the
			// row has a non-empty EmailTo.
			if (savedEmailTo != null && savedEmailTo.length() > 0)
			{
				//  IF THIS HAS BEEN SENT ALREADY DISPLAY ALL DATA
				emailTo.setText(savedEmailTo);
				subject.setText(dr.getValue("EmailSubject"));
				body.setText(dr.getValue("EmailBody"));
				emailBcc.setText(dr.getValue("EmailBcc"));

				String spare = dr.getValue("SpareString1");
				// Needs at least four characters; each position that is "1" checks its box. For
				// example "1011" gives scores on, details off, option 3 on and option 4 on. Scores
				// is applied first because its listener clears details.
				if (spare != null && spare.length() > 3)
				{
					scoresCheck.setChecked(spare.substring(0, 1).equalsIgnoreCase("1"));
					scoreDetailsCheck.setChecked(spare.substring(1, 2).equalsIgnoreCase("1"));
					option3Check.setChecked(spare.substring(2, 3).equalsIgnoreCase("1"));
					option4Check.setChecked(spare.substring(3, 4).equalsIgnoreCase("1"));
				}

				try
				{
					String sent = dr.getValue("EmailSentStatus");

					// A null or non-numeric status makes parseInt throw, which skips to the empty
					// catch and leaves the status text blank.
					int sentValue = Integer.parseInt(dr.getValue("EmailStatus"));

					// Status 1, 2 and 3 select the queued, sent and failed labels; any other value
					// gives an empty label.
					switch (sentValue)
					{
						case 1:
							emailResult = getString(R.string.lblEmailRequestStatusQueue);
							break;
						case 2:
							emailResult = getString(R.string.lblEmailRequestStatusSent);
							break;
						case 3:
							emailResult = getString(R.string.lblEmailRequestStatusFailed);
							break;
						default:
							emailResult = "";
							break;
					}

					// The status line is shown only when a timestamp is stored; it is the label
					// followed by the short date.
					if (sent != null && sent.length() > 0)
					{
						emailResult += DateUtils.formatDateShort(DateUtils.parseDate(sent), true);
						status.setText(emailResult);
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Saves the request to the current package location's lnk_packagelocations row with status 1 (queued) and the
	 * current time.
	 */
	private void requestEmail()
	{
		Logger.log("CyEmailRequest RequestEmail");

		String sql = "";

		String emailListTo = emailTo.getText().toString().trim();
		// Escaped because each value is placed inside a quoted SQL literal below.
		emailListTo = CommonUtils.escapeSql(emailListTo);

		String emailSubject = subject.getText().toString().trim();
		emailSubject = CommonUtils.escapeSql(emailSubject);

		String emailBody = body.getText().toString().trim();

		// The 1000-character cap applies to the typed text, so no doubled quote is cut in half.
		if (emailBody.length() > 1000)
		{
			emailBody = emailBody.substring(0, 1000);
		}
		emailBody = CommonUtils.escapeSql(emailBody);

		String emailListBcc = emailBcc.getText().toString().trim();
		emailListBcc = CommonUtils.escapeSql(emailListBcc);

		// The flags are written in the same order that loadData reads them back: scores, details,
		// option 3, option 4.
		String spare = "";
		spare += (scoresCheck.isChecked() ? "1" : "0");
		spare += (scoreDetailsCheck.isChecked() ? "1" : "0");
		spare += (option3Check.isChecked() ? "1" : "0");
		spare += (option4Check.isChecked() ? "1" : "0");

		CommonUtils.normalizeType(GlobalDataStore.selectedRecStatus);

		// SAVE THE MESSAGE THAT IS TO BE SENT
		sql = "UPDATE lnk_packagelocations SET ";
		sql += "EmailFrom = '" + CommonUtils.escapeSql(GlobalDataStore.userEmail) + "', ";
		sql += "EmailTo = '" + emailListTo + "', ";
		sql += "EmailBcc = '" + emailListBcc + "', ";
		sql += "EmailSubject = '" + emailSubject + "', ";
		sql += "EmailBody = '" + emailBody + "', ";
		// Status 1 and the current time are what loadData later shows as the queued label followed
		// by this date.
		sql += "EmailStatus = 1, ";
		sql += "EmailSentStatus = '" + DateUtils.getNowIso() + "', ";
		sql += "SpareString1 = '" + spare + "', ";
		// A Rec_Status of '-1' becomes '4'; any other value is left unchanged.
		sql += "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END ";
		sql += " WHERE PackageLocationGuid = '" + GlobalDataStore.currentRecordGuid + "'";

		try
		{
			GlobalDataStore.database.executeNonQuery(sql);
		}
		catch (CypDatabase.DatabaseException ex)
		{
		}
	}

	private boolean validateData()
	{
		Logger.log("CyEmailRequest ValidateData");

		boolean isCleanData = true;
		String allEmails = emailTo.getText().toString().trim();
		String bccEmails = emailBcc.getText().toString().trim();
		String errorList = "";

		// At least one To address is required. The text is split on ";" and each part is checked,
		// and invalid parts are joined with spaces into the message. For example "a@x;bad" reports
		// "bad".
		if (allEmails.length() > 0)
		{

			String[] emailSplit = allEmails.split(";");
			for (String email : emailSplit)
			{
				if (!GlobalDataStore.isValidEmail(email))
				{
					errorList = errorList + (errorList.length() > 0 ? " " : "") + email;
				}
			}

			if (errorList.length() > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.lblEmsHeadr)
						.setMessage(getString(R.string.lblEmsDescrp) + errorList)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

							}
						}).show();
				return false;
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.text_emailaddressPrompt)
					.setMessage(R.string.text_emailaddressRequired)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

						}
					}).show();
			return false;
		}

		// BCC is optional and checked in the same way. Unlike the To branch, it sets the flag and
		// falls through to the final return instead of returning at once.
		if (bccEmails.length() > 0)
		{
			String[] emailSplit = bccEmails.split(";");
			errorList = "";
			for (String email : emailSplit)
			{
				if (!GlobalDataStore.isValidEmail(email))
				{
					errorList = errorList + (errorList.length() > 0 ? " " : "") + email;
				}
			}

			if (errorList.length() > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.lblEmsHeadr)
						.setMessage(getString(R.string.lblEmsDescrp) + errorList)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

							}
						}).show();
				isCleanData = false;
			}
		}
		return isCleanData;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.log("CyEmailRequest onKeyDown");

		// On back, a pendingCount of 999 is passed to the caller as the result before finishing.
		// Returning true stops the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			if (GlobalDataStore.pendingCount == 999)
			{
				activity.setResult(999);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
