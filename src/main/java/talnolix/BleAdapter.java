/*
 * Starts and stops the system LE scan and reports each address at most once per scan, taking over
 * a device object the DeviceManager already holds. The scanning flag gates results, so callbacks
 * arriving after cancelScan or a failure are ignored.
 */
package talnolix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transport 1: scans for Bluetooth LE thermometers and hands each one found to the device
 * manager as a BleDevice (the same one again when its address is already known).
 */
class BleAdapter extends TransportAdapter
{
    private boolean           scanning = false;
    /**
     * Addresses reported in the current scan.
     */
    private final Set<String> seen     = new HashSet<String>();

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            found(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult result : results) found(result);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            // Cleared before the report, so isScanning already reads false when the failure is
            // handled and later results are dropped.
            scanning = false;
            handleScanComplete(DeviceManager.ScanError.FAILURE_UNSPECIFIED);
        }
    };

    BleAdapter(Context context, ScanCallback2 callback)
    {
        super(context, 1, "Bluetooth LE", callback);
    }

    private BluetoothAdapter bluetoothAdapter()
    {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void found(ScanResult result)
    {
        BluetoothDevice bluetoothDevice = result.getDevice();
        // seen.add is false for an address already reported, so repeat advertisements of one
        // device are dropped.
        if (!scanning || !seen.add(bluetoothDevice.getAddress())) return;

        Device known = DeviceManager.getInstance(getContext()).getDevice(bluetoothDevice.getAddress());
        // Reusing the known object keeps its state; only an address new to the manager gets a
        // BleDevice built from this scan record.
        BleDevice device = (known instanceof BleDevice) ? (BleDevice) known
                : new BleDevice(getContext(), bluetoothDevice, result.getScanRecord());
        // Set before addDevice, so the manager receives this result's reading.
        device.setRssi(result.getRssi());
        addDevice(device);
    }

    @Override
    void performScan()
    {
        BluetoothLeScanner scanner = bluetoothAdapter().getBluetoothLeScanner();
        // Cleared before the scan starts, so devices found in an earlier scan are reported again.
        seen.clear();
        scanning = true;
        scanner.startScan(scanCallback);
    }

    @Override
    boolean cancelScan()
    {
        if (!scanning) return false;
        scanning = false;
        BluetoothAdapter adapter = bluetoothAdapter();
        // stopScan is only called while the adapter is on; the scan is reported complete with
        // SUCCESS either way.
        if (adapter != null && adapter.isEnabled()) adapter.getBluetoothLeScanner().stopScan(scanCallback);
        handleScanComplete(DeviceManager.ScanError.SUCCESS);
        return true;
    }

    @Override
    boolean isServiceConnected()
    {
        BluetoothAdapter adapter = bluetoothAdapter();
        // False when there is no Bluetooth service or the adapter is turned off.
        return adapter != null && adapter.isEnabled();
    }

    @Override
    protected boolean isScanning()
    {
        return scanning;
    }
}
