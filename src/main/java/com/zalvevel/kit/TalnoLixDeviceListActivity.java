/*
 * Lists the devices known to the device manager held in static fields of CyKitTemperatureCheck,
 * and returns the position of the tapped entry as its result. On creation it fills a shared name
 * adapter with the names of devices already known, then registers itself in
 * CyKitTemperatureCheck.deviceListActivity so other code can reach it. The rescan button clears
 * the list and starts a new scan, and onDiscoveryFinished shows the button again. onDestroy
 * cancels any scan and unregisters, but only if this instance is still the registered one.
 */
package com.zalvevel.kit;

import talnolix.Device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import app.util2.Logger;

public class TalnoLixDeviceListActivity extends Activity
{
    /**
     * Filled from getDevices in onCreate and cleared when a rescan starts.
     */
    public List devices;

    private Button scanButton;

    private Button backButton;

    /**
     * Key for the result extra; the value stored under it is the clicked row's position as an int.
     */
    public static String DEVICE_ADDRESS_EXTRA = "device_address";

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView adapterView, View view, int position, long id)
        {
            Intent resultIntent = new Intent();
            // The position indexes the name adapter, so the caller must map it back to the
            // matching device.
            resultIntent.putExtra(DEVICE_ADDRESS_EXTRA, position);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    private void startDiscovery()
    {
        Logger.log("BTDeviceListActivity doDiscovery ");
        Log.v("ZalvevelSQM", "doDiscovery()");

        setProgressBarIndeterminateVisibility(true);
        setTitle("Scanning");

        // Any running scan is cancelled before the adapter and the list are cleared.
        CyKitTemperatureCheck.deviceManager.cancelScan();
        CyKitTemperatureCheck.deviceNameAdapter.clear();
        devices.clear();
        findViewById(R.id.scanning).setVisibility(View.VISIBLE);
        CyKitTemperatureCheck.deviceManager.startScan(1, 5);
    }

    /**
     * Public so that code outside the activity can call it when a scan ends. While selectingDevice
     * is set, the title and the rescan button are left unchanged.
     */
    public void onDiscoveryFinished()
    {
        if (!CyKitTemperatureCheck.selectingDevice)
        {
            setProgressBarIndeterminateVisibility(false);
            setTitle("Select device");
            scanButton.setVisibility(View.VISIBLE); //Show rescan button
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The progress feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_cy_kit_thermometer_list);
        // Touching outside the window does not close the activity, so the only exits are the back
        // button and picking a device.
        setFinishOnTouchOutside(false);

        // The result defaults to cancelled, so leaving without picking a device returns
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        backButton = (Button)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        scanButton = (Button)findViewById(R.id.rescan);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startDiscovery();
                // The rescan button stays hidden until onDiscoveryFinished shows it again.
                v.setVisibility(View.GONE);
            }
        });

        // The name adapter lives in a static field shared with CyKitTemperatureCheck, and each
        // onCreate replaces it.
        CyKitTemperatureCheck.deviceNameAdapter = new ArrayAdapter(this, R.layout.device_name);

        ListView pairedListView = (ListView)findViewById(R.id.paired_devices);
        pairedListView.setAdapter(CyKitTemperatureCheck.deviceNameAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        devices = CyKitTemperatureCheck.deviceManager.getDevices();
        // Names are added in list order, so at first each row position matches the same index in
        // devices.
        if (devices.size() > 0)
        {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (Object d : devices) {
                CyKitTemperatureCheck.deviceNameAdapter.add(((Device) d).getName());
            }
        }
        else
        {
            setTitle("Scan for devices");
        }
        // Registers this instance so the shared scanning code can reach it.
        CyKitTemperatureCheck.deviceListActivity = this;
    }

    protected void onDestroy()
    {
        // The identity check stops an older instance from clearing a newer one's registration.
        if (CyKitTemperatureCheck.deviceListActivity == this)
        {
            CyKitTemperatureCheck.deviceManager.cancelScan();
            CyKitTemperatureCheck.deviceListActivity = null;
        }
        super.onDestroy();
    }
}
