/*
 * Builds a DeviceConfig for a printer from a BLE scan for the given name, falling back to the
 * caller's address when the scan finds nothing in time.
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import bluetooth.DeviceConfig;

abstract class BluetoothConnector {
    public static DeviceConfig connect(Context context, BluetoothAdapter adapter, String searchName, String address, long timeout) {
        BluetoothScanner scanner = new BluetoothScanner(adapter);
        DiscoveredDevice discoveredDevice = scanner.scanForDevice(searchName, timeout);
        // Returns null only when the scan found nothing and no usable address was passed.
        if (discoveredDevice == null && (address == null || address.length() <= 0)) {
            return null;
        }
        DeviceConfig config = new DeviceConfig(
                context,
                adapter,
                discoveredDevice != null ? discoveredDevice.device.getAddress() : address
        );
        return config;
    }

}
