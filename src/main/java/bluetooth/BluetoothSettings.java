/*
 * Holds the target device's address and name; the adapter is static, shared by every instance and
 * by the SPP connection.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;

public class BluetoothSettings {
    private static BluetoothAdapter adapter;
    public String address = "";
    public String name = "";

    public static BluetoothAdapter getAdapter() {
        return adapter;
    }

    public static void setAdapter(BluetoothAdapter adapter) {
        BluetoothSettings.adapter = adapter;
    }
}
