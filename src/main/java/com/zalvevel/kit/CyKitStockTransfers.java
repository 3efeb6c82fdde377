/*
 * Lists stock transfers for the current location and creates new outgoing ones. loadTransfers
 * queries StockTransfers, splits the rows into an In group and an Out group by whether the current
 * location is the sender, and binds them to the expandable list with every group expanded. The New
 * button opens a dialog where the receiving location ID is typed or picked from locations used
 * before. Confirming inserts a StockTransfers row and opens CyKitOutTransfer for it. The list
 * reloads when a child activity returns or when refresh posts a reload to the UI thread, while
 * result code 999 closes the screen and is passed upward.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.SpinnerOption;

import app.list2.BaseActivity;
import app.list2.TransferAdapter;
import app.list2.TransferGroup;

import com.zalvevel.common.GlobalDataStore;

/**
 * Lists stock transfers where the location in GlobalDataStore.currentLocationGuid is sender or receiver,
 * split into In and Out groups, and creates new outgoing transfers.
 */
public class CyKitStockTransfers extends BaseActivity implements Refreshable {

    private Activity activity;
    private ExpandableListView transferList;
    /**
     * Every row returned by the last load, before it is split into groups.
     */
    private ArrayList transfers = null;
    private TransferAdapter transferAdapter = null;
    private ArrayList locationOptions = null;
    private String[] names = null;
    private Dialog newTransferDialog = null;
    private Button newButton;
    /**
     * TransferGroup objects in display order, In first and then Out, each present only when it has
     * rows.
     */
    private ArrayList groupItems = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cykit_stock_transfers);
        this.activity = this;
        this.transferList = (ExpandableListView) findViewById(R.id.transfer_list);
        this.newButton = (Button) findViewById(R.id.new_button);
        newButton.setText(R.string.button_new);
        newButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showNewTransferDialog();
            }
        });
        loadTransfers();
        GlobalDataStore.currentActivity2 = this;
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            // Result 999 takes precedence. Otherwise 13 is returned when a download finished, and
            // downloadDone is cleared so it is reported only once.
            if (GlobalDataStore.pendingCount == 999) {
                this.activity.setResult(999);
            } else {

                if (GlobalDataStore.downloadDone) {
                    this.activity.setResult(13);
                    GlobalDataStore.downloadDone = false;
                }
            }

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;

        // Any result other than 999, including 13 and the return from CyKitOutTransfer, reloads
        // the list.
        if (resultCode != 13) {
            if (resultCode == 999) {
                this.activity.setResult(999);
                finish();
            } else {
                loadTransfers();
            }
        } else {
            loadTransfers();
        }
    }

    private void loadTransfers() {
        // Matches transfers where the current location is either sender or receiver, drops rows
        // with Rec_Status '5', and puts the most recently updated first. The location guid is
        // escaped with sqlEscapeString.
        String sql = "SELECT StockTransferGuid, LocationOutGuid, LocationInGuid, DateTransfer, StatusId, UpdatedOn, " +
                "LocationOutAddress, LocationInAddress, ConfirmedOn, Note, LocationOutID, LocationInID FROM StockTransfers " +
                "WHERE (LocationOutGuid = " + DatabaseUtils.sqlEscapeString(GlobalDataStore.currentLocationGuid) + " OR LocationInGuid = " + DatabaseUtils.sqlEscapeString(GlobalDataStore.currentLocationGuid) + ") AND Rec_Status <> '5' ORDER BY UpdatedOn DESC";

        try {
            this.transfers = GlobalDataStore.database.query(sql);
            this.groupItems = new ArrayList();

            if (!this.transfers.isEmpty()) {

                ArrayList inArray = new ArrayList();
                ArrayList outArray = new ArrayList();

                for (Object o : this.transfers) {
                    Row r = (Row) o;

                    // A row whose sender is the current location is outgoing. Every other row has
                    // it as receiver because of the WHERE clause, so it goes to In.
                    if (r.getValue("LocationOutGuid").equalsIgnoreCase(GlobalDataStore.currentLocationGuid)) {
                        outArray.add(r);
                    } else {
                        inArray.add(r);
                    }
                }

                // In is added before Out, so when both exist In is group 0 and Out is group 1.
                if (!inArray.isEmpty()) {
                    TransferGroup group = new TransferGroup("In");
                    group.items = inArray;
                    this.groupItems.add(group);
                }

                if (!outArray.isEmpty()) {
                    TransferGroup group = new TransferGroup("Out");
                    group.items = outArray;
                    this.groupItems.add(group);
                }

                this.transferAdapter = new TransferAdapter(this.activity, this.groupItems);
                this.transferList.setAdapter(this.transferAdapter);

                // Counts along with the loop so that each group index from 0 upward is expanded.
                int i = -1;

                // Expand all
                for (Object g : groupItems) {
                    TransferGroup grp = (TransferGroup) g;
                    i++;
                    transferList.expandGroup(i);
                }
            } else {

                // With no rows, an existing list is cleared by binding an empty adapter. On a
                // first load with no rows, no adapter is set at all.
                if (this.transferAdapter != null) {
                    this.transferAdapter = new TransferAdapter(this.activity, this.groupItems);
                    this.transferList.setAdapter(transferAdapter);
                }
            }
        } catch (Exception ex) {
            // Query or binding errors are only logged.
            Log.v("ZalvevelSQM", "Load Stock Transfers - " + ex.getMessage());
        }
    }

    /**
     * Builds the new-transfer dialog: a spinner of known receiving locations, a text box for the
     * receiver ID, and OK and Cancel buttons.
     */
    private void showNewTransferDialog() {

        LayoutInflater factory = LayoutInflater.from(this.activity);
        final View dialogView = factory.inflate(R.layout.transfer_dialog, null);

        final EditText idInput = (EditText) dialogView.findViewById(R.id.transfer_id_input);
        final Spinner optionSelect = (Spinner) dialogView.findViewById(R.id.transfer_options);
        final Button okButton = (Button) dialogView.findViewById(R.id.button_ok);
        final Button cancelButton = (Button) dialogView.findViewById(R.id.button_cancel);

        final ArrayList options = loadLocationOptions();
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(this,
                R.layout.spinner_list_item, options);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        optionSelect.setAdapter(adapter);

        optionSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The first option has an empty value and leaves the box editable for typing. Any
                // other option writes its location ID into the box and locks it.
                SpinnerOption option = (SpinnerOption) options.get(i);

                if (option.getValue().equals("")) {
                    idInput.setEnabled(true);
                } else {
                    idInput.setEnabled(false);
                }

                idInput.setText(option.getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        newTransferDialog = new Dialog(this.activity);
        newTransferDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.prompt_new_transfer);
        newTransferDialog.setContentView(dialogView);

        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String id = idInput.getText().toString().trim();

                // An ID that is empty after trimming does nothing, and the dialog stays open.
                if (id.length() > 0) {

                    // Entering this device's own ID (deviceSeed) shows an error and creates
                    // nothing.
                    if (id.equalsIgnoreCase(GlobalDataStore.deviceSeed)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.title_invalid_transfer_id);
                        builder.setMessage(R.string.msg_invalid_transfer_id);
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dialog = builder.show();
                    } else {

                        // IDs longer than 50 characters are cut, so a 60-character entry keeps its
                        // first 50.
                        if (id.length() > 50) {
                            id = id.substring(0, 50);
                        }

                        // The same random UUID serves as both StockTransferGuid and Rec_Id.
                        String guid = UUID.randomUUID().toString();
                        ContentValues cv = new ContentValues();
                        cv.put("StockTransferGuid", guid);
                        cv.put("LocationOutGuid", GlobalDataStore.currentLocationGuid);
                        cv.put("DateTransfer", DateUtils.getNowIso());
                        cv.put("StatusId", "1");
                        cv.put("UpdatedOn", DateUtils.getNowIso());
                        cv.put("LocationOutAddress", GlobalDataStore.locationAddress);
                        // When pinChangeAllowed is set, the alternate user's guid and staffName
                        // are recorded as the requester; otherwise the signed-in user's guid and
                        // full name are used.
                        cv.put("RequestedUserGuid", GlobalDataStore.pinChangeAllowed ? GlobalDataStore.alternateUserGuid : GlobalDataStore.userGuid);
                        cv.put("RequestedUserName", GlobalDataStore.pinChangeAllowed ? GlobalDataStore.staffName : GlobalDataStore.userFullName);
                        cv.put("AddedFrom", "1");
                        cv.put("LocationOutId", GlobalDataStore.deviceSeed);
                        cv.put("LocationInId", id);
                        cv.put("Rec_Status", "3");
                        cv.put("Rec_Id", guid);
                        cv.put("ModifiedOn", DateUtils.getNowIso());
                        // insertOrThrow throws on failure, in which case the dialog stays open and
                        // CyKitOutTransfer is not started.
                        GlobalDataStore.database.database.insertOrThrow("StockTransfers", null, cv);
                        newTransferDialog.cancel();
                        // The bundle gives CyKitOutTransfer the new transfer's keys and status 1.
                        // Its result comes back through onActivityResult.
                        Bundle bundle = new Bundle();
                        bundle.putString("StockTransferGuid", guid);
                        bundle.putString("LocationInId", id);
                        bundle.putString("LocationInAddress", "");
                        bundle.putString("LocationOutId", GlobalDataStore.deviceSeed);
                        bundle.putString("LocationOutAddress", CommonUtils.escapeSql(GlobalDataStore.locationAddress));
                        bundle.putString("NoteOut", "");
                        bundle.putInt("StatusId", 1);
                        Intent intent = new Intent(activity, CyKitOutTransfer.class);
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, 550);
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTransferDialog.cancel();
            }
        });

        newTransferDialog.show();
    }

    /**
     * Returns spinner options: an empty first entry for typing an ID, then one entry per distinct
     * receiving address and ID from past transfers that did not go to the current location. Each
     * entry's value is the LocationInID, and its label is the address followed by the ID in
     * brackets, for example "Depot (D7)".
     */
    private ArrayList loadLocationOptions() {

        String sql = "SELECT DISTINCT LocationInAddress, LocationInID FROM StockTransfers " +
                "WHERE LocationInGuid NOT NULL AND LocationInGuid != '' " +
                "AND LocationInGuid != " + DatabaseUtils.sqlEscapeString(GlobalDataStore.currentLocationGuid) + " ";
        ArrayList locations = GlobalDataStore.database.query(sql);
        ArrayList spinnerData = new ArrayList<SpinnerOption>();
        SpinnerOption option = new SpinnerOption("", "");
        spinnerData.add(option);

        for (Object obj : locations) {
            Row r = (Row) obj;
            String label = r.getValue("LocationInAddress") + " (" + r.getValue("LocationInID") + ")";
            SpinnerOption item = new SpinnerOption(r.getValue("LocationInID"), label);
            spinnerData.add(item);
        }

        return spinnerData;
    }

    @Override
    public void refresh() {

        // loadTransfers touches the list view, so it is posted to the UI thread rather than run on
        // the caller's thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadTransfers();
            }
        });
    }
}
