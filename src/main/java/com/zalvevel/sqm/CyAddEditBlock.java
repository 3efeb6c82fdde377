/*
 * Screen for naming a new block or renaming an existing one. The caller passes BlockGuid and
 * BlockName extras, and an empty BlockGuid marks a new block, which gets a random UUID. OK rejects
 * a blank trimmed name, then writes the CLBlocks row and returns the name and guid with result 17
 * for an insert or 18 for a rename. Cancel and Back return 19, and a forced logout passes 999 back
 * up the activity chain.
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
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import app.list.BaseQuestionTask;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

public class CyAddEditBlock extends BaseQuestionTask
{

	/**
	 * Empty on entry for a new block, then replaced in onCreate by a fresh UUID that is both
	 * BlockGuid and Rec_Id.
	 */
	private String blockGuid = "";
	private String blockName = "";
	private Boolean isNewBlock = false;
	private TextView newBlockHint;
	private EditText nameInput;
	/**
	 * Set to this in onCreate, before any listener can run; onActivityResult and onKeyDown also
	 * depend on it.
	 */
	private Activity activity;

	/**
	 * On return from a child screen, this screen becomes the tracked activity again. If the child
	 * ended with 999, the same code is passed to this screen's caller and the screen closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    GlobalDataStore.currentActivity2 = this;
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
		Logger.log("CyAddEditBlock onCreate ");
		setContentView(R.layout.cy_add_edit_block);

		nameInput = (EditText) findViewById(R.id.inputBlock);
		newBlockHint = (TextView) findViewById(R.id.textNewBlockHint);
		newBlockHint.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();

		// Both extras are required; a missing BlockGuid makes the length check below throw.
		blockGuid = extras.getString("BlockGuid");
		blockName = extras.getString("BlockName");

		if (blockGuid.length() == 0)
		{
			this.isNewBlock = true;
			newBlockHint.setVisibility(View.VISIBLE);
			this.blockGuid = UUID.randomUUID().toString();
		}
		activity = this;

		nameInput.setText(blockName);

		Button btnOk = (Button) findViewById(R.id.btnClBlockOk);

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.log("CyAddEditBlock onCreate btnClBlockOk");
				// The name is trimmed first, so input of only spaces counts as blank.
				String name = nameInput.getText().toString().trim();

				if (name.length() == 0)
				{
					AlertDialog.Builder saveAlert = new AlertDialog.Builder(activity);
					saveAlert.setTitle(R.string.text_invalid_block_name);
					saveAlert.setMessage(R.string.text_block_name_blank);

					saveAlert.setPositiveButton(R.string.text_btnOk, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// allow the user to change the block name
						}
					});

					saveAlert.show();
					// Returning here keeps the screen open so the user can correct the name.
					return;
				}

				// OK save or insert the changes then finish
				Intent intent = new Intent();
				intent.putExtra("BlockName", name);
				intent.putExtra("BlockGuid", blockGuid);

				try
				{
					
					if (isNewBlock)
					{
						// The result is set before the statement runs. A DatabaseException from
						// either branch is ignored, and the screen still finishes with that
						// result.
						setResult(17, intent);

						// The GUID doubles as Rec_Id, and ZOrder places the block last: a
						// selectedChildIndex (last block ZOrder) of 4 stores '5'.
						String sql = "INSERT INTO CLBlocks (PackageLocationGuid, LocationGuid, BlockGuid, BlockName, ZOrder, Rec_Id, Rec_Status, ModifiedOn) VALUES('"
								+ CommonUtils.escapeSql(GlobalDataStore.currentRecordGuid)
								+ "', '"
								+ CommonUtils.escapeSql(GlobalDataStore.currentLocationGuid)
								+ "', '"
								+ CommonUtils.escapeSql(blockGuid)
								+ "', '"
								+ CommonUtils.escapeSql(name.toString())
								+ "', '"
								+ (GlobalDataStore.selectedChildIndex + 1)
								+ "', '"
								+ CommonUtils.escapeSql(blockGuid)
								+ "', '3', '" + DateUtils.getNowIso() + "')";

						GlobalDataStore.database.executeNonQuery(sql);
					}
					else
					{
						setResult(18, intent);

						// Copies the new name into the shared monitorTab entry as well as into the
						// database.
						GlobalDataStore.monitorTab.code = name.toString();
						GlobalDataStore.monitorTab.subtitle = name.toString();
						GlobalDataStore.monitorTab.selectedGroup = CommonUtils.normalizeType(GlobalDataStore.monitorTab.selectedGroup);

						String sql = "UPDATE CLBlocks "
								+ "SET BlockName = '"
								+ CommonUtils.escapeSql(name.toString())
								+ "', "
								+ "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END "
								+ "WHERE (BlockGuid = '" + CommonUtils.escapeSql(blockGuid) + "')";
						GlobalDataStore.database.executeNonQuery(sql);
					}
				}
				catch (CypDatabase.DatabaseException e)
				{}
				activity.finish();
			}
		});

		Button btnCancel= (Button) findViewById(R.id.btnClBlockCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.log("CyAddEditBlock onCreate btnClBlockCancel");
				setResult(19);
				activity.finish();
			}
		});
		// Registering here lets AutoLogoutReceiver send this screen a Back key.
		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.log("CyAddEditBlock onKeyDown");
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			// pendingCount 999 comes from AutoLogoutReceiver. In that case 999 is returned instead
			// of the cancel code 19.
			if (GlobalDataStore.pendingCount == 999)
			{
				activity.setResult(999);
			}
			else
			{
			this.setResult(19);
			}
			activity.finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

}
