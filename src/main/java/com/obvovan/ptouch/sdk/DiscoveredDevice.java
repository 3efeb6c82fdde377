/*
 * Pairs a scanned device with the scan record it came from; equality and hashing use only the
 * advertised name.
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

class DiscoveredDevice {
    public final BluetoothDevice device;
    public final ScanRecord scanRecord;

    public DiscoveredDevice(BluetoothDevice device,  ScanRecord scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    private String getDeviceName() {
        return scanRecord.getDeviceName();
    }

    /**
     * Devices sharing an advertised name compare equal. BluetoothScanner only builds instances
     * whose scan record has a non-null name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiscoveredDevice d = (DiscoveredDevice) o;
        return getDeviceName().equals(d.getDeviceName());
    }

    @Override
    public int hashCode() {
        return getDeviceName().hashCode();
    }
}
