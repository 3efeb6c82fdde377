/*
 * Stand-in for a Bluetooth LE food-thermometer probe, which cannot be had here. It plays the
 * device over Robolectric's Bluetooth shadows (the radio): it advertises itself to the app's
 * scan, and on each GATT connection it offers the services the app's probe code looks for
 * (Generic Access/Attribute, Battery, Device Information, the vendor thermometer service)
 * holding the bytes that code decodes: battery % as one byte, the revision strings, the reading
 * as an IEEE float (little-endian), the instrument settings (byte 6 = input type). A new reading
 * or a button notification is sent as a characteristic change.
 */
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class ProbeStandIn {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final String VENDOR = "45544942-4c55-4554-4845-524db87ad7";
    private static final UUID CCCD = UUID.fromString("00002902" + BASE);

    public final BluetoothDevice device;
    private final String hardwareRevision;
    private float temperature;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic reading;
    private BluetoothGattCharacteristic commands;

    /** hardwareRevision chooses the protocol: "1.0" a compact two-sensor probe. */
    public ProbeStandIn(BluetoothAdapter adapter, String address, String name, String hardwareRevision, float temperature) {
        this(adapter, address, name, hardwareRevision, temperature, true);
    }

    /** newRadio: the first probe of a test; the app's device manager (a process singleton) starts empty. */
    public ProbeStandIn(BluetoothAdapter adapter, String address, String name, String hardwareRevision, float temperature, boolean newRadio) {
        this.device = adapter.getRemoteDevice(address);
        this.hardwareRevision = hardwareRevision;
        this.temperature = temperature;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        if (newRadio) forgetKnownDevices();
    }

    private static void forgetKnownDevices() {
        try {
            java.lang.reflect.Field instance = Class.forName("talnolix.DeviceManagerImpl").getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // the local broadcasts it sends go through a process singleton too, with the last test's listeners
            instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows the probe to every scan the app runs. */
    public void advertise(BluetoothAdapter adapter) {
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService deviceInfo = service("0000180a" + BASE);
        characteristic(deviceInfo, "00002a27" + BASE, hardwareRevision.getBytes(StandardCharsets.UTF_8));
        characteristic(deviceInfo, "00002a28" + BASE, "2.3".getBytes(StandardCharsets.UTF_8));
        characteristic(deviceInfo, "00002a29" + BASE, "Probe maker".getBytes(StandardCharsets.UTF_8));
        BluetoothGattService battery = service("0000180f" + BASE);
        characteristic(battery, "00002a19" + BASE, new byte[]{100});
        BluetoothGattService vendor = service(VENDOR + "00");
        reading = characteristic(vendor, VENDOR + "01", floatBytes(temperature));
        commands = characteristic(vendor, VENDOR + "05", new byte[]{0, 0});
        characteristic(vendor, VENDOR + "07", new byte[4]);
        characteristic(vendor, VENDOR + "09", new byte[]{0, 0, 0, 0, 0, 0, 0x01});
        for (BluetoothGattService s : new BluetoothGattService[]{service("00001800" + BASE), service("00001801" + BASE), deviceInfo, battery, vendor}) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The probe measures a new temperature and notifies it. */
    public void measure(float celsius) {
        temperature = celsius;
        reading.setValue(floatBytes(celsius));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
    }

    /** The probe goes out of range: the link drops. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The probe's button: command notification (1 = the reading is taken). */
    public void press(int code) {
        commands.setValue(new byte[]{(byte) code, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, commands);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private static byte[] floatBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }
}
