/*
 * Writes a staff member's tag text onto an NFC tag as a single NDEF text record, and lists the
 * staff assigned to the current location today with their timesheet times. Control runs through
 * the two main-thread handlers and onNewIntent. showDialogHandler stores the text from its
 * message, shows a waiting dialog and turns on foreground dispatch. The next tag arrives in
 * onNewIntent, which builds the record from tagMessage, writes it and turns dispatch off through
 * stopDispatchHandler. A failed write offers a retry that re-enables dispatch with the same
 * tagMessage.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.list2.BaseActivity;
import app.util2.DateUtils;
import app.util2.NfcTimesheetHelper;

import com.zalvevel.common.GlobalDataStore;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class CyNFCStaffTagCreator extends BaseActivity {
    private Activity activity;
    private ListView staffList;
    private ArrayList staffRows = null;
    private StaffTagAdapter staffAdapter = null;

    /**
     * Null on devices without NFC hardware, as getDefaultAdapter returns.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    /**
     * Dispatch filters for NDEF and tech discovery; techLists limits tech matches to tags offering
     * Ndef or NdefFormatable.
     */
    private IntentFilter[] intentFilters;
    private String[][] techLists;
    private AlertDialog writeDialog;
    /**
     * Text written to the next tag; set by showDialogHandler and read by onNewIntent, including on
     * retry.
     */
    private String tagMessage = "";

    //// these handlers deactivate the foreground dispatch and show the tag writing dialog
    final Handler stopDispatchHandler = new Handler( Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    };
    
    final Handler showDialogHandler = new Handler( Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The sender must put the tag text under the key Message in the message's Bundle.
            tagMessage = msg.getData().getString("Message");
            Log.v("ZalvevelSQM", tagMessage);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.msg_nfc_tag_enable_title);
            builder.setMessage(R.string.msg_nfc_tag_enable);
            // Cancel only stops dispatch; tagMessage keeps its value until the next message.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    stopDispatchHandler.sendEmptyMessage(0);
                }
            });
            writeDialog = builder.create();
            writeDialog.show();
            //// once the dialogue for Tag writing is pop up, enable the nfc adapter. disabled upon tag detection
            //// or cancel
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
        }
    };

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Lists only staff whose StaffLocationTrace at currentLocationGuid covers today: start date on or
     * before today, and end date unset or on or after today. YYYY-MM-DD strings sort in date
     * order, so comparing them as text works. The timesheet join is outer, so staff with no
     * timesheet created for today still appear with null time columns.
     */
    public void loadStaff() {
        // First ten characters of the ISO timestamp, the YYYY-MM-DD date compared against the date
        // columns below.
        String today = DateUtils.getNowIso().substring(0, 10);
        // The day abbreviation from DateUtils is spliced unquoted into the select list, so it is
        // read as a column or expression whose value comes back as ContractedHrsForToday.
        String sql = "SELECT Staff.StaffGuid, Staff.Name, Staff.PinCode, StaffTimeSheet.StartTime, "
                + DateUtils.getDayAbbrev() + " AS ContractedHrsForToday, "
                + "StaffTimeSheet.EndTime, StaffTimeSheet.TimeSheetGuid, StaffTimeSheet.Rec_Status "
                + "FROM Staff INNER JOIN StaffLocationTrace ON StaffLocationTrace.StaffGuid = Staff.StaffGuid AND StaffLocationTrace.LocationGuid = " + sqlLiteral(GlobalDataStore.currentLocationGuid) + " AND SUBSTR(DurationStart,0,11) <= '" + today + "' AND (DurationEnd IS NULL OR SUBSTR(DurationEnd,0,11) >= '" + today + "')"
                + "LEFT OUTER JOIN StaffTimeSheet ON StaffTimeSheet.StaffGuid = Staff.StaffGuid AND StaffTimeSheet.LocationGuid = " + sqlLiteral(GlobalDataStore.currentLocationGuid) + " AND SUBSTR(StaffTimeSheet.CreatedFor,0,11) = '" + today + "' "
                + "WHERE Staff.Rec_Status <> '5' ORDER BY LOWER(Staff.Name)";
        try {
            staffRows = GlobalDataStore.database.executeQuery(sql);
            // With no rows the adapter is not replaced, so after a reload the list keeps what it
            // showed before; failures are only logged.
            if (staffRows.isEmpty() == false) {
                staffAdapter = new StaffTagAdapter(this, staffRows);
                staffList.setAdapter(staffAdapter);
            }
        } catch (Exception e) {
            Log.v("ZalvevelSQM", "LoadNFCStaffList() - " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        switch (resultCode) {
            // Result 13 from a child screen reloads the staff list; 999 is passed on and this
            // screen closes.
            case 13:
                loadStaff();
                break;
            case 999:
                activity.setResult(999);
                activity.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_single_list); // TODO rename layout to indicate what it is for?
        setTitle(getString(R.string.title_nfc_create_employee_tag));
        activity = this;
        staffList = (ListView) findViewById(R.id.list_view);
        loadStaff();
        GlobalDataStore.currentActivity2 = this;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a PendingIntent must state its mutability; it is mutable so the system
        // can add the tag extras when dispatching. SINGLE_TOP sends the tag intent to this running
        // instance through onNewIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
        };
        techLists = new String[][]{new String[]{Ndef.class.getName()}, new String[]{NdefFormatable.class.getName()}};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String date;
        try {
            // The current time becomes a day-month-year label; if parsing fails the label is
            // empty.
            date = DateUtils.formatDayMonthYear(DateUtils.parseDate(DateUtils.getNowIso()));

        } catch (ParseException e) {
            e.printStackTrace();
            date = "";
        }
        // Item id 7 is a disabled, always-visible date label, not a selectable action.
        MenuItem dateItem = menu.add(0, 7, 0, date);
        dateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        dateItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A pending 999 is passed back to the caller before finishing.
            if (GlobalDataStore.pendingCount == 999) {
                activity.setResult(999);
            }
            finish();
            return (true);
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);

        // EXTRA_TAG carries the Tag object the dispatch delivered.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] lang_bytes = new Locale("en", "US").getLanguage().getBytes(Charset.forName("US-ASCII"));
        Charset utf_set = Charset.forName("UTF-8");
        // Status byte of the text record: the language code length plus 128; for "en" that is 2 +
        // 128 = 130.
        char lang_size = (char) (lang_bytes.length + 128);
        byte[] message_bytes = tagMessage.getBytes(utf_set);
        // Payload layout is the status byte, then the language code bytes, then the message bytes;
        // e.g. "en" and a 10-byte message give 1 + 2 + 10 = 13 bytes.
        byte[] payload = new byte[1 + lang_bytes.length + message_bytes.length];
        payload[0] = (byte) lang_size;

        System.arraycopy(lang_bytes, 0, payload, 1, lang_bytes.length);
        System.arraycopy(message_bytes, 0, payload, 1 + lang_bytes.length, message_bytes.length);

        // A well-known text record with an empty id, wrapped as the only record of the message.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
        NdefMessage message = new NdefMessage(new NdefRecord[]{record});
        boolean success = NfcTimesheetHelper.writeTag(message, tag);

        // Dispatch is turned off after each write attempt, success or failure; only the retry
        // button turns it on again.
        stopDispatchHandler.sendEmptyMessage(0);

        // On success the waiting dialog closes and a confirmation is shown; on failure the waiting
        // dialog stays open behind the retry prompt.
        if (success) {
            writeDialog.dismiss();

            //If the write was successful show a confirmation to the user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.nfc_confirmation_title);
            builder.setMessage(R.string.nfc_write_successful);
            builder.setPositiveButton(R.string.ok_button_caption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            //If the write was unsuccessful show a dialog to confirm retry
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.nfc_confirmation_title);
            builder.setMessage(R.string.nfc_retry_message);
            builder.setPositiveButton(R.string.retry_caption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Retry re-enables dispatch with the same pendingIntent, filters and
                    // tagMessage, so the next tag tapped gets the same text.
                    nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
                }
            });
            builder.setNegativeButton(R.string.cancel_caption, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancel closes the waiting dialog; dispatch is already off.
                    writeDialog.dismiss();
                }
            });
            builder.show();
        }

    }
}
