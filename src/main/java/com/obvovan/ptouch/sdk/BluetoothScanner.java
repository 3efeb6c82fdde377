/*
 * Runs a one-shot BLE scan that waits for the first advertiser carrying a fixed service UUID and,
 * optionally, an exact name. scanForDevice starts the scan on a helper thread via startScan, which
 * stores the name and listener in fields that scanCallback reads for every result. A latch
 * released by the first match, or the timeout, ends the wait. The helper thread is then joined and
 * the scan is stopped. The first collected match, or null, is returned.
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class BluetoothScanner {
    private final BluetoothAdapter adapter;
    /**
     * Set by startScan and read by scanCallback; a later startScan replaces both this and
     * deviceName for the same registered callback.
     */
    private DeviceFoundListener callback;
    private String deviceName;

    public BluetoothScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // Only results with an advertised name are reported: a null deviceName accepts any name,
        // otherwise the name must match exactly. This can fire more than once per scan.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null && scanRecord.getDeviceName() != null &&
                    (deviceName == null || scanRecord.getDeviceName().equals(deviceName))) {
                DiscoveredDevice discoveredDevice = new DiscoveredDevice(device,  scanRecord);
                callback.onDeviceFound(discoveredDevice);
            }
        }
    };

    /**
     * The platform reports only devices advertising this one service UUID; the name check happens
     * afterwards in scanCallback.
     */
    private List createScanFilters() {
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("A76EB9E0-F3AC-4990-84CF-3A94D2426B2B"))
                .build();
        return Arrays.asList(filter);
    }

    private ScanSettings createScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    public DiscoveredDevice scanForDevice(final String deviceName, final long timeout) {
        final ArrayList<DiscoveredDevice> devices = new ArrayList<>();
        // The first match counts this down to zero; later matches still add to devices but leave
        // the wait unchanged.
        final CountDownLatch latch = new CountDownLatch(1);
        Thread scanThread = new Thread() {
            @Override
            public void run() {
                super.run();
                startScan(deviceName, new DeviceFoundListener() {
                    @Override
                    void onDeviceFound(DiscoveredDevice d) {
                        devices.add(d);
                        latch.countDown();
                    }
                });
            }
        };

        scanThread.start();

        // Interrupts are recorded rather than thrown so the scan is always stopped; the flag is
        // restored on the current thread at the end.
        boolean interrupted = false;
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            interrupted = true;
        }
        // The scan must be registered before it can be stopped.
        while (scanThread.isAlive()) {
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        stopScan();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // The earliest match wins; null when nothing matched before the timeout, including when no
        // LE scanner was available.
        return devices.isEmpty() ? null : devices.get(0);
    }

    public void startScan(final String deviceName, final DeviceFoundListener callback) {
        this.deviceName = deviceName;
        this.callback = callback;

        // This is null when BLE scanning is unavailable, for example with Bluetooth off; no scan
        // then starts and scanForDevice simply waits out its timeout.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(createScanFilters(), createScanSettings(), scanCallback);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
