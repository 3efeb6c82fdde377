/*
 * Keeps one label printer reachable over Bluetooth and prints queued click-and-collect orders on
 * it, one label per call. `init` reloads the saved printer address and starts a chain of
 * main-thread handlers: `connectHandler` applies the printer settings on a worker thread,
 * `templateHandler` may send the label template, and `connectedHandler` saves the address and sets
 * `printerState` to 2; any failure goes to `updateHandler` instead. `printNextOrder` fills the
 * label's named fields through `printCommandList`, and `sendCommands` carries them out. When
 * started as an activity, the class lists printers for the user to pick, bonds with the chosen one
 * and joins the same handler chain. All of these parts share static state, so `init` (or
 * `unpairPrinter`) must set `activity` before any handler runs.
 */
package com.zalvevel.kit.clickandcollect;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.ParseError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import labels.Channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.PrinterInfo.PaperSize;
import com.obvovan.ptouch.sdk.PrinterInfo.Port;
import com.obvovan.ptouch.sdk.PrinterStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

public class BTPrinter extends Activity {

    public static int printerState = 0; // 0 - not connected, 1 - connecting, 2 -> connected, 3 -> no printer paired

    public static String deviceAddressKey = "device_address";
    public static String prefsName = "CyCC_LabelPrinter";

    /**
     * One printer object for the whole process, shared by the connect, template and print steps.
     */
    public static Printer printer = new Printer();

    private static BluetoothAdapter bluetoothAdapter;
    public static BluetoothDevice selectedDevice;

    public static String filesDir = "";

    public static String doubleLineBreak = "^CR^CR";
    public static String lineBreak = "^CR";

    /**
     * Set by `executePrintCommands` just before `sendCommands` reads it.
     */
    public static ArrayList pendingCommands;
    public static Activity activity;
    /**
     * Queue of order `JSONObject`s. Only index 0 is printed, and it is removed only on success or
     * when its label cannot be built.
     */
    public static ArrayList pendingOrders = new ArrayList();
    /**
     * Reused for each label: `printNextOrder` clears it and fills it with maps whose "Type" value
     * picks a branch in `sendCommands`.
     */
    public static ArrayList printCommandList = new ArrayList();

    static private Map printJobParams;
    /**
     * Set only by a selection in the picker activity. Once the connection succeeds,
     * `connectedHandler` uses it to return `RESULT_OK` and close the picker.
     */
    private static Boolean finishAfterPrint = false;

    /*** Print Results ***/
    static PrinterStatus lastResult = null;
    static private ProgressDialog progressDialog = null;
    public static String lastError = "";

    /**
     * The picker activity instance, set in `onCreate`; `connectedHandler` finishes it when
     * `finishAfterPrint` is set.
     */
    private static Activity hostActivity = null;

    private ArrayAdapter deviceListAdapter;
    private Button scanButton;
    private Button cancelButton;
    /**
     * Blocks further list taps once a device has been chosen; it is cleared only when a bond state
     * changes to `BOND_NONE`.
     */
    boolean selectionInProgress = false;

    // Connects to the selected printer on a background thread
    static final Handler connectHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The state is set to connecting before the worker starts, so the menu can show
            // progress while the connect call blocks.
            printerState = 1;
            activity.invalidateOptionsMenu();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // `connectPrinter` may block, so it runs off the main thread. When it returns
                    // false, the reason is read from the SDK's last result.
                    if (!connectPrinter(BTPrinter.selectedDevice.getAddress())) {
                        lastError = Printer.getResult().errorCode.toString();
                        Log.d("ZalvevelSQM", lastError);
                        printerState = 0;
                        updateHandler.sendEmptyMessage(0);
                    } else {
                        BTPrinter.lastResult = new PrinterStatus();
                        BTPrinter.printJobParams = new HashMap();
                        // A status query checks that the printer actually answers before the
                        // template step runs.
                        BTPrinter.lastResult = BTPrinter.printer.getPrinterStatus();
                        if (BTPrinter.lastResult.errorCode == ErrorCode.ERROR_NONE) {
                            templateHandler.sendEmptyMessage(0);
                        } else {
                            BTPrinter.lastError = BTPrinter.lastResult.errorCode.toString();
                            printerState = 0;
                            // This error code is mapped to state 3, the same state as having no
                            // printer saved, instead of 0.
                            if (lastError.equalsIgnoreCase("ERROR_BROTHER_PRINTER_NOT_FOUND"))
                                printerState = 3;
                            updateHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    // Dismisses the progress dialog and refreshes the options menu
    static final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && true == progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            activity.invalidateOptionsMenu();
        }
    };

    /**
     * Starts true, so a normal connect skips the template transfer; only `unpairPrinter` sets it
     * to false, which makes the next connect send the file again.
     */
    static boolean templateCopied = true;
    static final Handler templateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BTPrinter.lastResult = new PrinterStatus();
                    // When no transfer runs, `lastResult` is the fresh empty status created just
                    // above, and the success branch is taken only if its error code is
                    // `ERROR_NONE`.
                    if (!templateCopied) {
                        BTPrinter.lastResult = BTPrinter.printer.transfer(BTPrinter.filesDir + "/cyorderlabel.blf");
                        Log.d("ZalvevelSQM", "Template copied to printer");
                    }
                    if (BTPrinter.lastResult.errorCode == ErrorCode.ERROR_NONE) {
                        connectedHandler.sendEmptyMessage(0);
                        // Set only after a successful step, so a failed transfer is tried again on
                        // the next connect.
                        templateCopied = true;
                    } else {
                        BTPrinter.lastError = BTPrinter.lastResult.errorCode.toString();
                        printerState = 0;
                        updateHandler.sendEmptyMessage(0);
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    };

    // Called when connected to printer
    static final Handler connectedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Saving the address here means `init` reconnects to the same printer on the next
            // start.
            SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LastLabelPrinterAddress", selectedDevice.getAddress());
            editor.apply();

            if (progressDialog != null && true == progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            printerState = 2;
            activity.invalidateOptionsMenu();
            // The flag is cleared before finishing, so a later reconnect made from `init` does not
            // try to finish the picker again.
            if (finishAfterPrint)
            {
                finishAfterPrint = false;
                hostActivity.setResult(RESULT_OK);
                hostActivity.finish();
            }
        }
    };

    /**
     * Adds a type 10024 command; `sendCommands` turns it into `replaceTextName`, with `key` as the
     * template object name and `printvalue` as its text.
     */
    private static void addCommand(String key, String printvalue) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Type", 10024);
        data.put("Index", key);
        data.put("Text", printvalue);
        printCommandList.add(data);

    }

    /**
     * Call this before any other static method: it sets `activity`, which every handler uses, and
     * writes the template file before a connect can send it.
     */
    public static void init(Activity mainActivity) {
        finishAfterPrint = false;
        activity = mainActivity;
        filesDir = activity.getApplicationInfo().dataDir + "/files";
        File file = new File(filesDir);
        if (!file.exists()) {
            file.mkdir();
        }
        // The file is copied on every call, so the template on disk always matches the packaged
        // resource.
        copyRawResourceToFile("cyorderlabel.blf", R.raw.cyorderlabel);
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String address = prefs.getString("LastLabelPrinterAddress", "");
        // An empty stored address means nothing was saved or `unpairPrinter` cleared it; state 3
        // then tells the menu that no printer is set up.
        if (address.length() > 0) {
            if (bluetoothAdapter == null)
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            selectedDevice = bluetoothAdapter.getRemoteDevice(address);
            connectHandler.sendEmptyMessage(0);
        } else {
            printerState = 3;
            mainActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Prints only the head of pendingOrders, one order per call, and does nothing unless the state
     * is 2 (connected). The order is removed and reported only when the print succeeds, so a
     * failed label stays first and is retried on the next call. An order whose label cannot be
     * built (a missing field or a date that does not parse) is removed unprinted and unreported.
     */
    public static void printNextOrder() {
        if (pendingOrders.size() == 0)
            return;
        // Only print if a printer is available
        if (printerState != 2)
            return;
        JSONObject order = (JSONObject) pendingOrders.get(0);

        // The command list is shared and static, so clearing it stops commands from an earlier
        // label from being sent again.
        printCommandList.clear();

        // The label starts with a type 10020 command carrying key "28", which `sendCommands`
        // passes to `startPTTPrint`.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Type", 10020);
        data.put("key", "28");
        printCommandList.add(data);

        try {
            String name = order.getString("orderedBy");
            // Names longer than 10 characters that contain a space are split over two lines. Words
            // go into the first half until it reaches half of the full length. For example, "aaaa
            // bbbbbb ccc" has length 15, so the half is 7: "aaaa" (4) and then "aaaa bbbbbb" (11)
            // fill the first half, and "ccc" becomes the second.
            if (name.length() > 10) {
                String[] nameArray = name.split(" ");
                if (nameArray.length > 1) {
                    int halfLength = name.length() / 2;
                    String firstHalf = "";
                    String secondHalf = "";
                    for (String part : nameArray) {
                        if (firstHalf.length() >= halfLength) {
                            if (!secondHalf.isEmpty()) {
                                secondHalf += " " + part;
                            } else {
                                secondHalf += part;
                            }
                        } else {
                            if (!firstHalf.isEmpty()) {
                                firstHalf += " " + part;
                            } else {
                                firstHalf += part;
                            }
                        }
                    }
                    name = firstHalf + lineBreak + secondHalf;
                }
            }
            addCommand("name", name);
            addCommand("orderid", order.getString("id"));
            // The date must parse here; any exception from parsing or formatting lands in the
            // catch below and drops the order.
            addCommand("date", DateUtils.formatDateShort(DateUtils.parseDate(order.getString("transactionDate")), false));
            addCommand("location", order.getString("collectionLocation"));
            addCommand("timeslot", order.getString("collectionTimeSlot"));
            JSONArray items = order.getJSONArray("menuItems");
            String itemNames = "";
            // Items are joined as "quantity X name" with a blank line between them, for example "2
            // X Tea^CR^CR1 X Cake". An empty array gives an empty string.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String itemData = "";
                itemData = item.getString("quantity") + " X " + item.getString("name");
                if (itemNames.length() == 0)
                    itemNames = itemData;
                else
                    itemNames += doubleLineBreak + itemData;
            }
            addCommand("orderitems", itemNames);
            Log.d("ZalvevelSQM","Printing label: "+order.getString("id"));
        } catch (Exception exc) {
            lastError = exc.toString();
            pendingOrders.remove(0);
            return;
        }

        // Type 10021 makes `sendCommands` call `flushPTTPrint`, which is the step that reports
        // whether the label printed.
        data = new HashMap<String, Object>();
        data.put("Type", 10021);
        printCommandList.add(data);

        // `executePrintCommands` returns true when an error occurred, so this branch runs only
        // after a good print.
        if (!executePrintCommands(printCommandList)) {
            pendingOrders.remove(0);
            try {
                // The server update is fire-and-forget; a missing "orderGuid" is ignored, and the
                // order stays removed.
                updateLabelStatus(order.getString("orderGuid"));
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Communication is opened and closed around the whole batch. The return value is true on
     * error, not on success.
     */
    public static boolean executePrintCommands(ArrayList printCommands) {
        pendingCommands = printCommands;
        printer.startCommunication();
        boolean errorOccurred = sendCommands();
        printer.endCommunication();

        return errorOccurred;
    }

    /**
     * Settings are read, changed and written back in one step. The return value of
     * `setPrinterInfo` is the connect result that `connectHandler` checks.
     */
    public static Boolean connectPrinter(String macAddress) {
        PrinterInfo printSettings = printer.getPrinterInfo();
        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
        printSettings.printerModel = Model.QL_820NWB;
        printSettings.paperSize = PaperSize.CUSTOM;
        printSettings.labelNameIndex = Channel.valueOf("W29").ordinal();

        printSettings.port = Port.BLUETOOTH;
        printSettings.macAddress = macAddress;
        // Folder holding the label template
        printSettings.workPath = filesDir;

        return printer.setPrinterInfo(printSettings);
    }

    /**
     * Removes the stored printer's bond and clears the saved address. It also resets
     * `templateCopied` so the template is resent on the next connect.
     */
    public static void unpairPrinter(Activity mainActivity) {
        try {
            activity = mainActivity;
            SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            String address = prefs.getString("LastLabelPrinterAddress", "");
            if (address.length() > 0) {
                if (bluetoothAdapter == null)
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                selectedDevice = bluetoothAdapter.getRemoteDevice(address);
                // `removeBond` is called by reflection, by name; any failure goes to the catch
                // below, and the saved address is then left in place.
                Method m = selectedDevice.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(selectedDevice, (Object[]) null);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LastLabelPrinterAddress", "");
                editor.apply();
            }
            // These two lines also run when no address was stored, so the menu shows no printer
            // either way.
            printerState = 3;
            templateCopied = false;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sends a PUT with no body, via `ApiJsonRequest` so that an empty reply still counts as
     * success, using the token held in `CyCCMainForm`.
     */
    public static void updateLabelStatus(String orderGuid) {
        String url = CyCCMainForm.apiBaseUrl + "/kitchen/updateLabelStatus/" + orderGuid;
        ApiJsonRequest jsonRequest = new ApiJsonRequest(Request.Method.PUT, url, null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject json) {
                        try {
                            Log.v("ZalvevelSQM", "Response: " + json.toString());
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // `networkResponse` is null when no reply arrived; the resulting exception is
                    // caught, and the menu refresh below still runs.
                    String result = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonResult = new JSONObject(result);
                    Log.v("ZalvevelSQM", "Error updateLabel - " + String.valueOf(error.networkResponse.statusCode)
                            + " - " + jsonResult.get("message"));
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                updateHandler.sendEmptyMessage(0);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                String bearerToken = "Bearer  " + CyCCMainForm.accessToken;
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", bearerToken);
                return headers;
            }
        };
        CyCCMainForm.requestQueue.add(jsonRequest);
    }

    /**
     * Any discovery already running is cancelled first, so a new scan starts from the beginning;
     * results arrive through `discoveryReceiver`.
     */
    private void startScan() {
        setProgressBarIndeterminateVisibility(true);
        setTitle("Scanning");
        findViewById(R.id.bt_bt_progress).setVisibility(View.VISIBLE);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

    }

    /**
     * Runs `pendingCommands` in order and stops at the first flush that reports an error. Only
     * type 10021 can set the error flag; the other types do not check what the SDK calls return.
     */
    private static boolean sendCommands() {
        boolean bError = false;
        for (int n = 0, moP = pendingCommands.size(); n < moP; n++) {
            final Map command = (Map) pendingCommands.get(n);

            // "Type" is read through `toString`, so it may be stored as an Integer or a String.
            switch (Integer.parseInt(command.get("Type").toString())) {
                case 10022:
                    printer.replaceText(command.get("Text").toString());
                    break;
                case 10023:
                    printer.replaceTextIndex(command.get("Text").toString(), Integer.parseInt(command.get("Index").toString()));
                    break;
                case 10024:
                    printer.replaceTextName(command.get("Text").toString(), command.get("Index").toString());
                    break;
                case 10020:
                    int key = Integer.parseInt(command.get("key").toString());
                    printer.startPTTPrint(key, null);
                    break;
                case 10021:
                    // `lastResult` holds the flush status; the check after the loop reads it, so
                    // the list needs a type 10021 command.
                    lastResult = printer.flushPTTPrint();
                    if (lastResult.errorCode != ErrorCode.ERROR_NONE) {
                        bError = true;
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
            if (bError)
                break;
        }
        // After a run with no error, the stored code becomes `ERROR_CANCEL`, so callers that read
        // `lastResult` afterwards see that code, not `ERROR_NONE`.
        if (ErrorCode.ERROR_NONE == lastResult.errorCode) {
            lastResult.errorCode = ErrorCode.ERROR_CANCEL;
        }
        return bError;
    }

    /**
     * Copies a raw resource into `filesDir`, overwriting any older copy, in blocks of 4096 bytes.
     * `activity` must already be set.
     */
    private static void copyRawResourceToFile(String strOutFileName, int resourceId) {
        File of = new File(filesDir);
        if (false == of.exists()) {
            of.mkdir();
        }

        File file = new File(filesDir + "/" + strOutFileName);
        try {
            InputStream is = activity.getResources().openRawResource(resourceId);
            OutputStream os = new FileOutputStream(file);
            byte[] data = new byte[4096];
            // `read` returns -1 at the end of the stream; any other count, even a short one, is
            // written out in full.
            for (; ; ) {
                int readSize = is.read(data);
                if (-1 == readSize) {
                    break;
                }
                os.write(data, 0, readSize);
            }
            is.close();
            os.close();
        } catch (IOException e) {
        }
    }

    // Start Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `filesDir` is set here as well, so the picker can run before `init` has been called.
        filesDir = getApplicationInfo().dataDir + "/files";
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.label_printer_layout);

        hostActivity = this;
        setFinishOnTouchOutside(false);
        // The default result stays `RESULT_CANCELED` unless `connectedHandler` replaces it after a
        // successful connection.
        setResult(Activity.RESULT_CANCELED);

        cancelButton = (Button) findViewById(R.id.bt_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scanButton = (Button) findViewById(R.id.bt_select_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
                v.setVisibility(View.GONE);
            }
        });

        // Paired devices use a local adapter; devices found by a scan go into the field, so
        // `discoveryReceiver` can add to it later.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.device_name);
        deviceListAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
        pairedListView.setAdapter(adapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        ListView nonPairedListView = (ListView) findViewById(R.id.bt_non_paired_devices);
        nonPairedListView.setAdapter(deviceListAdapter);
        nonPairedListView.setOnItemClickListener(itemClickListener);

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles device found, discovery finished and bond state changed;
        // `onDestroy` unregisters it.
        registerReceiver(discoveryReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only bonded devices whose name contains "QL" are listed. If some devices are bonded but
        // none match, the list stays empty without a message.
        Set<BluetoothDevice> pariedDevices = bluetoothAdapter.getBondedDevices();

        if (pariedDevices.size() > 0) {
            findViewById(R.id.bt_pdtitle).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pariedDevices) {
                // Add the name and address to an array adapter to show in a ListView
                if (device.getName() != null && device.getName().contains("QL"))
                    adapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // This row is only 11 characters long, so the tap handler, which needs more than 17
            // characters, ignores it.
            String message = "None paired";
            adapter.add(message);
        }

        File file = new File(filesDir);
        if (!file.exists()) {
            file.mkdir();
        }
        // The template is copied here too, so it exists before the picker's connect might transfer
        // it.
        copyRawResourceToFile("cyorderlabel.blf", R.raw.cyorderlabel);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregistered here because `onCreate` always registers the receiver.
        this.unregisterReceiver(discoveryReceiver);

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
            // Discovery is cancelled on every tap, even one that is then ignored.
            bluetoothAdapter.cancelDiscovery();

            if (selectionInProgress)
                return;

            String info = ((TextView) v).getText().toString();
            // Rows are "name\naddress", and a Bluetooth address string is 17 characters long, so
            // the address is the last 17. Shorter rows such as "None found" are ignored.
            if (info.length() > 17) {
                selectionInProgress = true;
                String address = info.substring(info.length() - 17);

                Intent intent = new Intent();
                intent.putExtra(deviceAddressKey, address);

                // Set before bonding, so the picker closes once the later connect succeeds.
                finishAfterPrint = true;
                selectedDevice = BTPrinter.bluetoothAdapter.getRemoteDevice(address);

                // For a device that is not yet bonded, the connection starts from
                // `discoveryReceiver` when the bond state becomes `BOND_BONDED`.
                if (selectedDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // `createBond` is called only above API level 18; on older versions this
                    // branch does nothing.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.d("ZalvevelSQM", "Trying to pair with " + selectedDevice.getName());
                        selectedDevice.createBond();
                    }
                } else {
                    connectHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only unbonded devices are added here, because bonded ones already appear in the
                // paired list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (device.getName() != null && device.getName().contains("QL"))
                        deviceListAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
            // When discovery is finished, change the Activity title
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                setProgressBarIndeterminateVisibility(false);
                setTitle("Select device");
                // A placeholder is added when nothing was found; being too short, it cannot be
                // picked.
                if (deviceListAdapter.getCount() == 0)
                {
                    String noDevices = "None found";
                    deviceListAdapter.add(noDevices);
                }
                scanButton.setVisibility(View.VISIBLE);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                //3 cases:
                //case1: bonded already
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.d("ZalvevelSQM", "BroadcastReceiver: BOND_BONDED.");
                    Log.d("ZalvevelSQM","Connect to this printer");
                    finishAfterPrint = true;
                    connectHandler.sendEmptyMessage(0);
                }
                //case2: creating a bond
                if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Log.d("ZalvevelSQM", "BroadcastReceiver: BOND_BONDING.");
                }
                //case3: breaking a bond
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    Log.d("ZalvevelSQM", "BroadcastReceiver: BOND_NONE.");
                    // Allows another selection after a bond fails or is removed.
                    selectionInProgress = false;
                }
            }
        }
    };

    /**
     * Accepts an empty response body as success with a null object, which plain JSON parsing would
     * reject. Callers must override the headers themselves.
     */
    public static abstract class ApiJsonRequest extends JsonObjectRequest {

        public ApiJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        protected Response parseNetworkResponse(NetworkResponse raw) {
            try {
                String jsonString = new String(raw.data, HttpHeaderParser.parseCharset(raw.headers));
                JSONObject object;
                // A body of length 0 becomes null, and any other text must be a JSON object,
                // otherwise a `ParseError` is returned.
                object = jsonString.length() > 0 ? new JSONObject(jsonString) : null;
                return Response.success(object, HttpHeaderParser.parseCacheHeaders(raw));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }
}
