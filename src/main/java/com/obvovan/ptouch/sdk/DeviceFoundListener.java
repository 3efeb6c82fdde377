/*
 * BluetoothScanner hands each matching scan result to its caller through this callback.
 */
package com.obvovan.ptouch.sdk;

abstract class DeviceFoundListener {
    abstract void onDeviceFound(DiscoveredDevice device);
}
