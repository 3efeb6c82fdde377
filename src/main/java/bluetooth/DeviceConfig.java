/*
 * Immutable bundle of the context, adapter and address that the BLE connection uses to find the
 * device and reach the main thread.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class DeviceConfig {
    public final Context context;
    public final BluetoothAdapter adapter;
    public final String address;

    public DeviceConfig(Context context, BluetoothAdapter adapter, String address) {
        this.context = context;
        this.adapter = adapter;
        this.address = address;
    }
}
