/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. On creation it
 * lists bonded devices and registers a receiver. Pressing scan starts discovery; the receiver adds
 * each found device and, when discovery ends, restores the title and the scan button. Both lists
 * share one click listener that cuts the address from the end of the row text and finishes with
 * RESULT_OK; otherwise the result stays RESULT_CANCELED. onDestroy stops discovery and unregisters
 * the receiver.
 */
package com.zalvevel.mealreg;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.util2.Logger;

import java.util.Set;

public class BTDeviceListActivity extends Activity {
    /**
     * Intent extra key under which the chosen address is returned.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds devices found by discovery; bonded devices go into a separate local adapter created in
     * onCreate.
     */
    private ArrayAdapter deviceAdapter;

    private Button scanButton;
    private Button cancelButton;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View v, int arg2,
                                long arg3) {
            // Any running scan is stopped before the tapped row is handled.
            bluetoothAdapter.cancelDiscovery();
            String deviceString = ((TextView) v).getText().toString();
            // Rows are name, newline, address, and a Bluetooth address is 17 characters, so the
            // last 17 characters are the address. Placeholder rows such as None found (10
            // characters) or None paired (11) are too short and are ignored, leaving the screen
            // open.
            if (deviceString.length() > 17) {
                String info = deviceString.substring(deviceString.length() - 17);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("BTDeviceListActivity mReceiver");
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices already appear in the paired list, and devices without a name are
                // skipped.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && device.getName() != null) {
                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle("Select device");
                // A placeholder row is added only when the scan found nothing; tapping it does
                // nothing because it is shorter than an address.
                if (deviceAdapter.getCount() == 0) {
                    deviceAdapter.add("None found");
                }
                // The scan button, hidden when pressed, comes back so the user can scan again.
                scanButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private void doDiscovery2() {
        Logger.log("BTDeviceListActivity doDiscovery ");
        Log.v("ZalvevelSQM", "doDiscovery()");
        setProgressBarIndeterminateVisibility(true);
        setTitle("Scanning");

        findViewById(R.id.txtScanning).setVisibility(View.VISIBLE);

        // A running discovery is cancelled first so startDiscovery begins a fresh scan.
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        setFinishOnTouchOutside(false);
        // The default result is cancelled, so leaving by back or the cancel button returns no
        // address.
        setResult(Activity.RESULT_CANCELED);


        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery2();
                v.setVisibility(View.GONE);
            }
        });

        // The paired-list adapter exists only in this method; it is filled once here and never
        // refreshed.
        ArrayAdapter allPairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        deviceAdapter = new ArrayAdapter<String>(this, R.layout.device_name);


        ListView coupledlv = (ListView) findViewById(R.id.paired_devices);
        coupledlv.setAdapter(allPairedDevices);
        coupledlv.setOnItemClickListener(itemClickListener);

        ListView lv = (ListView) findViewById(R.id.new_devices);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(itemClickListener);

        // The same receiver is registered twice, once for each action, each time with its own
        // filter.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {

            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);

            for (BluetoothDevice device : pairedDevices) {
                allPairedDevices.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            allPairedDevices.add("None paired");
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Logger.log("BTDeviceListActivity onDestroy ");
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Undoes the receiver registration made in onCreate.
        this.unregisterReceiver(discoveryReceiver);
    }
}
