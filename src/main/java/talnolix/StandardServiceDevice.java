/*
 * Covers the standard Generic Access, Generic Attribute, Battery and Device Information services.
 * It registers their service UUIDs, declares the Device Information string characteristics and the
 * battery level characteristic, and caches them when attached to a connected BluetoothGatt.
 * getIndex collects the hardware and software revision strings as their characteristics are
 * reported, and gives -1 until it has both. getBatteryLevel reads the cached battery value. All
 * lookups depend on attach having run; before that every cached characteristic is null.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

// covers the Generic Access, Generic Attribute, Device Information and Battery services
class StandardServiceDevice extends GattService implements GattService.SensorHost, GattService.GattHost
{
    /**
     * Both start null and are set only by getIndex; getIndex answers -1 while either is still
     * null.
     */
    private String softwareRevision = null, hardwareRevision = null;

    // service UUIDs

    private final UUID genericAccessUuid = registerUuid("Generic Access Service",
            "00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Each UUID is a 16-bit assigned number written in the Bluetooth base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private final UUID genericAttributeUuid = registerUuid("Generic Attribute Service",
            "00001801-0000-1000-8000-00805f9b34fb");

    private final UUID batteryServiceUuid = registerUuid("Battery Service",
            "0000180f-0000-1000-8000-00805f9b34fb");

    private final UUID deviceInfoServiceUuid = registerUuid("Device Information Service",
            "0000180a-0000-1000-8000-00805f9b34fb");

    // characteristic definitions
    private final GattAttribute serialNumberDef = addSensor(
            "Serial Number", deviceInfoServiceUuid,
            "00002a25-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    private final GattAttribute modelNumberDef = addSensor(
            "Model Number", deviceInfoServiceUuid,
            "00002a24-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    private final GattAttribute manufacturerDef = addSensor(
            "Manufacturer name", deviceInfoServiceUuid,
            "00002a29-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    private final GattAttribute hardwareRevisionDef = addSensor(
            "Hardware Revision", deviceInfoServiceUuid,
            "00002a27-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    private final GattAttribute firmwareRevisionDef = addSensor(
            "Firmware Revision", deviceInfoServiceUuid,
            "00002a26-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    private final GattAttribute softwareRevisionDef = addSensor(
            "Software Revision", deviceInfoServiceUuid,
            "00002a28-0000-1000-8000-00805f9b34fb", GattAttribute.READ);

    /**
     * Battery level is the only characteristic here declared with NOTIFY as well as READ.
     */
    private final GattAttribute batteryLevelDef = addSensor(
            "Battery Level", batteryServiceUuid,
            "00002a19-0000-1000-8000-00805f9b34fb", GattAttribute.READ|GattAttribute.NOTIFY);

    // collection of service UUIDs published by this device
    private final UUID serviceUuids[] = new UUID[] { genericAccessUuid, genericAttributeUuid,
     batteryServiceUuid, deviceInfoServiceUuid };

    // cached copies of characteristics
    private BluetoothGattCharacteristic serialNumberChar;
    private BluetoothGattCharacteristic modelNumberChar;
    private BluetoothGattCharacteristic manufacturerChar;
    private BluetoothGattCharacteristic hardwareRevisionChar;
    private BluetoothGattCharacteristic firmwareRevisionChar;
    private BluetoothGattCharacteristic softwareRevisionChar;
    /**
     * Each field is set by assignCharacteristics and stays null when the device lacks that
     * characteristic.
     */
    private BluetoothGattCharacteristic batteryLevelChar;

    //region constructor

    StandardServiceDevice(BleDevice device)
    {
        super(device);

        // Runs after Java's field initializers, so every UUID and definition above has already
        // been registered.
        publishSensors();
    }

    //endregion

    //region implementation for SensorHost

    @Override
    public UUID[] getServiceUuids() { return serviceUuids; }

    @Override
    public Collection getCharacteristics()
    {
        // Delegates unchanged to GattService.
        return super.getCharacteristics();
    }

    @Override
    public boolean isFlagSet(BluetoothGattCharacteristic characteristic)
    {
        // Compares by reference with the cached object. While batteryLevelChar is still null, a
        // null argument also compares equal.
        return characteristic == batteryLevelChar;
    }

    @Override
    public int getIndex(BluetoothGattCharacteristic characteristic)
    {
        // cache the revision strings when their characteristics are reported
        if (characteristic == hardwareRevisionChar)
        {
            // The revision string is re-read each time its characteristic is reported, and stored
            // for later calls.
            hardwareRevision = readHardwareRevision();
        }
        else if (characteristic == softwareRevisionChar)
        {
            softwareRevision = readSoftwareRevision();
        }

        // The two revisions may arrive in either order. For example, hardware first gives -1; a
        // later software report then returns the code computed from the stored hardware string.
        if ((hardwareRevision == null) || (softwareRevision == null))
        {
            return -1;
        }

        // The result depends only on the hardware revision; the software revision only controls
        // whether a code is returned yet.
        return GattService.firmwareCode(hardwareRevision);
    }

    @Override
    public int getBatteryLevel()
    {
        // Reads one unsigned byte at offset 0, so a value byte 0x5A gives 90. A missing
        // characteristic or a failed check gives 0.
        return ((batteryLevelChar != null) && checkCharacteristic(batteryLevelChar, 1))
                ? batteryLevelChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                : 0;
    }

    @Override
    public void attach(BluetoothGatt gatt)
    {
        // The characteristics are cached before notifications, including battery level, are
        // enabled.
        assignCharacteristics(gatt);
        enableNotifications();
    }

    //endregion

    //region other public methods

    public void assignCharacteristics(BluetoothGatt gatt)
    {
        // characteristics belonging to our published definitions
        serialNumberChar = findCharacteristic(gatt, serialNumberDef);
        modelNumberChar = findCharacteristic(gatt, modelNumberDef);
        manufacturerChar = findCharacteristic(gatt, manufacturerDef);
        hardwareRevisionChar = findCharacteristic(gatt, hardwareRevisionDef);
        firmwareRevisionChar = findCharacteristic(gatt, firmwareRevisionDef);
        softwareRevisionChar = findCharacteristic(gatt, softwareRevisionDef);
        // Each lookup is independent, so a device missing some of these characteristics leaves
        // just those fields null.
        batteryLevelChar = findCharacteristic(gatt, batteryLevelDef);
    }

    // read methods
    public String readSoftwareRevision()
    {
        // Reads from the cached characteristic, so it depends on assignCharacteristics having run
        // first.
        return readString(softwareRevisionChar);
    }

    public String readHardwareRevision()
    {
        return readString(hardwareRevisionChar);
    }

    //endregion
}
