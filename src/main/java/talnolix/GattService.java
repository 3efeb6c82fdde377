/*
 * Forms the base for a BLE GATT service definition bound to one BleDevice host. In the
 * constructor, and later in subclasses through registerUuid, UUIDs are recorded with readable
 * names. Subclasses declare sensor attributes with addSensor and hand the definitions and names to
 * the host with publishSensors. findCharacteristic asks the host to resolve an attribute and keeps
 * each hit in a list. enableNotifications later sets the configuration bits on the host's notify
 * and extra characteristic sets. GATT descriptor writes and characteristic lookups go through the
 * host.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

abstract class GattService {
    /**
     * GattAttribute definitions added by addSensor, handed to the host in publishSensors.
     */
    private List sensors;

    interface GattHost {
        void attach(BluetoothGatt bluetoothGatt);
        UUID[] getServiceUuids();
    }

    /**
     * Replaced by a fresh list in the constructor; it collects every characteristic
     * findCharacteristic resolves, and the same one is added again if it is found twice.
     */
    private List characteristics = new ArrayList();
    abstract interface ThermoHost extends GattHost {
        boolean isEnabled(int index);
        boolean isReadable(BluetoothGattCharacteristic bgc);
         int getCount();
        boolean checkBit(BluetoothGattCharacteristic bgc, int bit);
        int getSensorType(BluetoothGattCharacteristic bgc);
        byte[] getRawBytes(BluetoothGattCharacteristic bgc);
        float getScaledValue(int flags);
    }

    interface SensorHost extends GattHost {
        boolean isFlagSet(BluetoothGattCharacteristic bgc);
        int getBatteryLevel();
        int getIndex(BluetoothGattCharacteristic abtc);
    }

    BleDevice host;
    /**
     * Maps each registered UUID to a readable name; it has no initializer, so it is null until the
     * first registerUuid call.
     */
    private HashMap uuidNames;
    
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Identifies the configuration descriptor that applyNotifyFlags looks up on each
     * characteristic.
     */
    private final UUID clientConfigUuid;

    protected final UUID serviceUuid;

    GattService(BleDevice device) {
        // registerUuid creates uuidNames on demand; the names registered here are kept
        clientConfigUuid = registerUuid("CCCD", "00002902-0000-1000-8000-00805f9b34fb");
        serviceUuid = registerUuid("Vendor Private Service", "45544942-4c55-4554-4845-524db87ad700");
        sensors = new ArrayList();
        characteristics = new ArrayList();
        host = device;
    }

    /**
     * Matches the exact firmware string only, for example "1.1" gives 4 and any other text gives
     * -2; a null argument throws NullPointerException.
     */
    static int firmwareCode(String fw) {
        if (fw.equals("Dev10")) {
            return 2;
        } else if (fw.equals("1.0")) {
            return 3;
        } else if (fw.equals("1.1")) {
            return 4;
        } else if (fw.equals("Dev9")) {
            return 1;
        } else {
            return -2;
        }
    }

    private void writeDescriptor(BluetoothGattDescriptor bgd) {
        host.getGattWrapper().writeDescriptor(bgd);
    }

    private void applyNotifyFlags(Set characteristics, int flag) {

        for (Iterator iterator = characteristics.iterator(); iterator.hasNext(); ) {

            BluetoothGattCharacteristic bgc = (BluetoothGattCharacteristic) iterator.next();
            // Characteristics without this descriptor are skipped without any write.
            BluetoothGattDescriptor bgd = bgc.getDescriptor(clientConfigUuid);
            if (bgd != null) {
                byte[] oldValue = bgd.getValue();
                // An existing value keeps its second byte and ORs the flag into its first:
                // [0x01,0x00] with flag 2 becomes [0x03,0x00]. With no value the result is
                // [flag,0]. A stored value shorter than two bytes throws
                // ArrayIndexOutOfBoundsException.
                byte[] newValue = (oldValue != null) ? new byte[] { (byte)(oldValue[0] | flag), oldValue[1] } : new byte[] { (byte)flag, (byte)0 };
                bgd.setValue(newValue);
                writeDescriptor(bgd);
            }
        }
    }

    /**
     * uuidLow must be a full UUID string, or UUID.fromString throws IllegalArgumentException; the
     * definition is also returned so the subclass can keep it.
     */
    protected GattAttribute addSensor(String name, UUID type, String uuidLow, int toBeReplaced) {

        GattAttribute def = new GattAttribute(name, type, UUID.fromString(uuidLow), toBeReplaced);
        sensors.add(def);

        return def;
    }

    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gattHost, GattAttribute def) {

        // Lookup is delegated to the host, and only non-null results are recorded in
        // characteristics.
        BluetoothGattCharacteristic result = host.findCharacteristic(gattHost, def);

        if (result != null) {
            List characteristicList = characteristics;
            characteristicList.add(result);
        }

        return result;
    }

    protected String readString(BluetoothGattCharacteristic bgc) {
        String result = "";
        // Returns an empty string when the characteristic is null or the host's length check with
        // size -1 fails.
        if (bgc != null && checkCharacteristic(bgc, -1)) {
            result = bgc.getStringValue(0);
        }
        return result;
    }

    protected UUID registerUuid(String name, String uuidString) {
        
        UUID uuid = UUID.fromString(uuidString);
        
        if(uuidNames == null){
            uuidNames = new HashMap();
        }
        uuidNames.put(uuid, name);

        return uuid;
    }

    protected void publishSensors() {
        // The host receives every sensor added so far, so call this after all addSensor calls.
        host.registerCharacteristics(sensors, uuidNames);
    }

    protected boolean checkCharacteristic(BluetoothGattCharacteristic bgc, int size) {
        return host.checkMinLength(bgc, size);
    }

    protected float readFloat(BluetoothGattCharacteristic bgc, int pos) {
        // FORMAT_UINT32: four little-endian bytes at pos are reinterpreted as an IEEE float.
        // If fewer than four bytes remain, getIntValue returns null and unboxing throws.
        return Float.intBitsToFloat(bgc.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, pos));
    }

    void enableNotifications() {
        // Flag 1 is the notification bit and flag 2 the indication bit of the standard Client
        // Characteristic Configuration value.
        applyNotifyFlags(host.getNotifyCharacteristics(), 1);
        applyNotifyFlags(host.getExtraCharacteristics(), 2);
    }

    Collection getCharacteristics() {
        // Returns the live list itself, so later findCharacteristic hits show up in it.
        return characteristics;
    }
}
