/*
 * Lets a staff member replace their PIN, checks the entry, and writes the new PIN to the Staff row
 * for the staff GUID passed in the intent. Tapping any of the three PIN fields opens a keypad
 * dialog through showPinPad, which writes the entered value back into that field. The OK button
 * runs validatePin over the three fields before the update is written. onCreate must run first,
 * because it sets activity, the field references and the expected old PIN that the dialogs and
 * listeners read. A successful change finishes with result 113; the back key finishes with 999
 * when GlobalDataStore.pendingCount is 999.
 */
package com.zalvevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import app.util2.CyBaseActivity;

public class CyChangePin extends CyBaseActivity {

	/**
	 * Keypad dialog currently open; replaced on every showPinPad call and cancelled by that
	 * dialog's OK or Cancel button.
	 */
	private Dialog pinDialog;
	/**
	 * Trimmed new PIN, set by validatePin and read later by the OK handler's UPDATE, so
	 * validatePin must run before the update is built.
	 */
	private String newPin = "";
	/**
	 * Expected current PIN from the OldPin extra, compared against the old-PIN field in
	 * validatePin.
	 */
	private String oldPin = "";
	private String staffGuid = "";
	private TextView oldPinField;
	private TextView newPinField;
	private TextView confirmPinField;
	/**
	 * Field the open keypad writes into; showPinPad sets it so the one OK handler knows its target
	 * and which tag rules apply.
	 */
	private TextView selectedPinField;
	private TextView pinLabel;
	private Activity activity;

	private void showPinPad(TextView v) {

		selectedPinField = v;
		LayoutInflater factory = LayoutInflater.from(activity);
		final View puview = factory.inflate(R.layout.cy_popup_pin, null);
		final CyNumberPicker picker = (CyNumberPicker) puview
				.findViewById(R.id.keys);
		Button btnOk = (Button) puview.findViewById(R.id.ok);
		Button btnCancel = (Button) puview.findViewById(R.id.cancel);

		pinDialog = new Dialog(activity);
		pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView cmdText = (TextView) puview.findViewById(R.id.textBox);
		cmdText.setText("");
		pinDialog.setContentView(puview);

		picker.setPasswordMode();
		// Passes the configured PIN length with ",2" appended, for example a length of 5 gives
		// "5,2".
		picker.setLength(String.valueOf(GlobalDataStore.staffPinLength) + ",2");
		picker.setType(false);
		picker.setValue("");

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pinSelected = picker.getValue();
				boolean proceed = true;
				// An empty entry skips both checks and is written back, which clears the field.
				if (pinSelected.length() > 0) {

					// A too-short entry shows its alert, but the tag check below still runs;
					// proceed stays false, so nothing is written.
					if (pinSelected.length() < 4) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								activity);

						// Setting Dialog Title
						alertDialog.setTitle(
								getResources().getString(R.string.pin_invalid))
								.setMessage(
										getResources().getString(
												R.string.pin_Longer));

						alertDialog.setPositiveButton(getResources()
								.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});

						alertDialog.show();
						proceed = false;
					}

					// Tag "1" marks the new and confirm fields (set in onCreate), so the
					// 1234/12345 check applies only to them and never to the old PIN.
					String oldPass = selectedPinField.getTag().toString();
					if (oldPass.equalsIgnoreCase("1")) {
						if (pinSelected.equalsIgnoreCase("1234")
								|| pinSelected.equalsIgnoreCase("12345")) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(
									activity);

							// Setting Dialog Title
							alertDialog
									.setTitle(
											getResources().getString(
													R.string.pin_invalid))
									.setMessage(
											getResources().getString(
													R.string.pin_Easy));

							alertDialog.setPositiveButton(getResources()
									.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});

							alertDialog.show();
							proceed = false;
						}
					}
				}

				// Only an accepted value closes the keypad; after a rejection the dialog stays
				// open for another try.
				if (proceed) {
					selectedPinField.setText(pinSelected);
					pinDialog.cancel();
				}
			}

		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pinDialog.cancel();
			}
		});

		pinDialog.show();
	}

	/**
	 * Each failing check overwrites reason, so only the last one in this order is reported. An
	 * empty old PIN outranks an empty new PIN, then a PIN in use, an empty confirmation, a
	 * mismatch, a wrong old PIN, and finally old equal to confirmation. For example, a correct old
	 * "1111" with new "2222" and an empty confirmation reports the empty confirmation, not the
	 * mismatch. Returns false whenever any reason was set.
	 */
	private boolean validatePin() {
		boolean valid = true;
		String reason = "";
		String oldPinNo = oldPinField.getText().toString().trim();
		newPin = newPinField.getText().toString().trim();
		String conPin = confirmPinField.getText().toString().trim();

		// Compares the old PIN case-insensitively with the confirmation; since the confirmation
		// must also equal the new PIN, this rejects keeping the old PIN.
		if (oldPinNo.equalsIgnoreCase(conPin)) {
			reason = getString(R.string.pin_same);
		}

		if (!oldPin.equals(oldPinNo)) {
			reason = getString(R.string.pin_old_incorrect);
		}

		if (!conPin.equals(newPin)) {
			reason = getString(R.string.pin_mismatch);
		}

		if (conPin.length() == 0) {
			reason = getString(R.string.pin_Re_empty);
		}

		// Only when PIN changes are allowed does it look for any Staff row already holding the new
		// PIN; single quotes are doubled so the value stays inside the SQL literal.
		if (GlobalDataStore.pinChangeAllowed) {
			String dupPinQuery = "SELECT StaffGuid FROM Staff WHERE PinCode = '"
					+ newPin.replace("'", "''") + "'";
			ArrayList dupPin = GlobalDataStore.database.select(dupPinQuery);
			if (!dupPin.isEmpty()) {
				reason = getString(R.string.pin_in_use);
			}
		}

		if (newPin.length() == 0) {
			reason = getString(R.string.pin_new_empty);
		}

		if (oldPinNo.length() == 0) {
			reason = getString(R.string.pin_old_empty);
		}

		if (reason.length() > 0) {
			valid = false;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

			// Setting Dialog Title
			alertDialog.setTitle(getResources()
					.getString(R.string.pin_change_title)).setMessage(reason);

			alertDialog.setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.show();
		}

		return valid;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cy_change_pin);
		activity = this;

		Bundle extras = getIntent().getExtras();
		oldPin = extras.getString("OldPin");
		staffGuid = extras.getString("Guid");
		// ShowOld defaults to true when absent, so the old-PIN field is shown unless the caller
		// turns it off.
		boolean showOldPin = extras.getBoolean("ShowOld", true);
		pinLabel = (TextView) this.findViewById(R.id.pinLabel);
		oldPinField = (TextView) this.findViewById(R.id.oldPin);
		newPinField = (TextView) this.findViewById(R.id.newPin);
		confirmPinField = (TextView) this.findViewById(R.id.confirmPin);

		oldPinField.setText("");

		if (!showOldPin) {
			pinLabel.setVisibility(View.GONE);
			oldPinField.setVisibility(View.GONE);
			// With the old field hidden, it is prefilled with the expected PIN, so validatePin's
			// old-PIN comparison passes without user entry.
			oldPinField.setText(oldPin);
		}

		// Tags select the keypad rules in showPinPad: "0" for the old PIN, "1" for the new and
		// confirmation fields.
		oldPinField.setTag("0");
		newPinField.setText("");
		newPinField.setTag("1");
		confirmPinField.setText("");
		confirmPinField.setTag("1");

		oldPinField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPinPad(oldPinField);
			}
		});

		newPinField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPinPad(newPinField);
			}
		});

		confirmPinField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPinPad(confirmPinField);
			}
		});

		Button okBtn = (Button) this.findViewById(R.id.btnOk);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validatePin()) {

					try {
						// A Rec_Status of -1 becomes '4' and any other status is kept, while
						// PinCode is replaced; quotes in both values are doubled for the SQL
						// literals.
						String sql = "UPDATE Staff SET Rec_Status = CASE WHEN Rec_Status = -1 THEN '4' ELSE Rec_Status END, PinCode = '"
								+ newPin.replace("'", "''")
								+ "' WHERE StaffGuid = '"
								+ String.valueOf(staffGuid).replace("'", "''")
								+ "'";
						GlobalDataStore.database.execute(sql);

					} catch (Exception e) {
						// Database errors show their own message field and other exceptions their
						// toString; the return skips the success dialog, so the screen stays open.
						new AlertDialog.Builder(activity)
								.setTitle(getResources().getString(R.string.pin_change_title))
								.setMessage(e instanceof CypDatabase.DatabaseException ? ((CypDatabase.DatabaseException) e).message : e.toString())
								.setPositiveButton(getResources().getString(R.string.ok), null)
								.show();
						return;
					}

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							activity);

					// Setting Dialog Title
					alertDialog
							.setTitle(
									getResources().getString(
											R.string.pin_change_title))
							.setMessage(
									getResources().getString(
											R.string.pin_change_success));

					alertDialog.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Result 113 is set only after the user dismisses the success
									// dialog.
									activity.setResult(113);
									activity.finish();
								}
							});

					alertDialog.show();
				}
			}
		});

		Button cancelBtn = (Button) this.findViewById(R.id.btnCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});

		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always finishes, but result 999 is passed up only when pendingCount is 999;
			// otherwise no result is set.
			if (GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				activity.finish();
			} else {
				activity.finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
