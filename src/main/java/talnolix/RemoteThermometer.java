/*
 * Maps a two-sensor remote thermometer GATT service onto ThermoHost. It caches only the instrument
 * settings, commands, settings and reading characteristics when attached to a connected
 * BluetoothGatt. It then decodes enable state, three command codes and raw float readings from
 * them. Readings are not range-checked against any input type; the only absent value it recognises
 * is an all-0xFF reading, which becomes -9999.0f. assignCharacteristics has to run through attach
 * before the getters have anything to read.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class RemoteThermometer extends GattService implements GattService.ThermoHost
{
    private static final byte invalidValue[] = { (byte)0xFF, (byte)0xFF,(byte)0xFF, (byte)0xFF };
    /**
     * getScaledValue compares readings against this all-0xFF pattern.
     */
    private static final byte invalidValueAlt[] = {(byte)0xFF, (byte)0xFF,(byte)0xFF, (byte)0xFF };

    // collection of service UUIDs published by this device
    private final UUID serviceUuids[] = new UUID[] { serviceUuid };

    // list of characteristic objects for later use (created from the definitions below)
    private List readingCharacteristics = new ArrayList();
    /**
     * Kept index-aligned with readingCharacteristics by assignCharacteristics; its size is the
     * sensor count from getCount.
     */
    private List settingsCharacteristics = new ArrayList();

    // characteristic definitions
    private final GattAttribute sensor1ReadingDef = addSensor("Sensor 1 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad701", GattAttribute.READ|GattAttribute.NOTIFY);
    private final GattAttribute sensor2ReadingDef = addSensor("Sensor 2 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad703", GattAttribute.READ|GattAttribute.NOTIFY);
    private final GattAttribute commandsDef = addSensor("Commands+Notifications", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad705", GattAttribute.READ|GattAttribute.WRITE|GattAttribute.NOTIFY);
    /**
     * Same characteristic UUIDs as the other thermometer classes; only the display names differ.
     */
    private final GattAttribute sensor1SettingsDef = addSensor("Sensor 1 User RemoteSettings",
            serviceUuid,"45544942-4c55-4554-4845-524db87ad707",
            GattAttribute.READ|GattAttribute.WRITE);
    private final GattAttribute sensor2SettingsDef = addSensor("Sensor 2 User RemoteSettings",
            serviceUuid,"45544942-4c55-4554-4845-524db87ad708",
            GattAttribute.READ|GattAttribute.WRITE);
    private final GattAttribute instrumentSettingsDef = addSensor("Instrument RemoteSettings",
            serviceUuid,"45544942-4c55-4554-4845-524db87ad709",
            GattAttribute.READ|GattAttribute.WRITE);

    /**
     * Paired by position with readingDefs, one entry per sensor.
     */
    private final GattAttribute settingsDefs[] = new GattAttribute[] { sensor1SettingsDef,
            sensor2SettingsDef };
    private final GattAttribute readingDefs[] = new GattAttribute[] { sensor1ReadingDef,
            sensor2ReadingDef };

    // cached copies of important characteristics
    private BluetoothGattCharacteristic commandsChar, instrumentSettingsChar;

    //region constructor

    RemoteThermometer(BleDevice device)
    {
        super(device);

        // Java has run the field initializers, and so every addSensor call above, before this
        // line.
        publishSensors();
    }

    //endregion

    //region implementation for SensorHost

    @Override
    public UUID[] getServiceUuids() { return serviceUuids; }

    @Override
    public void attach(BluetoothGatt gatt)
    {
        // Characteristics are cached before notifications are enabled.
        assignCharacteristics(gatt);
        enableNotifications();
    }

    //endregion

    //region implementation for ThermoHost

    @Override
    public int getCount() { return settingsCharacteristics.size(); }

    @Override
    public boolean checkBit(BluetoothGattCharacteristic characteristic, int index)
    {
        // Position in readingCharacteristics is the sensor index. A characteristic not found gives
        // -1, which matches neither sensor 0 nor sensor 1.
        return (readingCharacteristics.indexOf(characteristic) == index);
    }

    @Override
    public int getSensorType(BluetoothGattCharacteristic characteristic)
    {
        int sensorType = 0;

        if (characteristic == commandsChar)
        {
            // Read little-endian as an unsigned 16-bit value, so bytes 02 00 give 0x0002 and map
            // to 2.
            int commandValue = characteristic.getIntValue(BluetoothGattCharacteristic
                    .FORMAT_UINT16, 0);

            // map the command notification code to a message type
            switch (commandValue)
            {
                case 0x0001:
                    sensorType = 1;
                    break;

                case 0x0002:
                    sensorType = 2;
                    break;

                case 0x0003:
                    sensorType = 3;
                    break;

                default:
                    // Every other code, including 0x0000 and anything above 0x0003, maps to 0. A
                    // characteristic that is not commandsChar also gives 0.
                    sensorType = 0;
                    break;
            }
        }

        return sensorType;
    }

    @Override
    public byte[] getRawBytes(BluetoothGattCharacteristic characteristic)
    {
        // No raw bytes are exposed; the same empty array is returned for any characteristic.
        return ByteArrays.EMPTY;
    }

    @Override
    public boolean isEnabled(int sensorIndex)
    {
        // Index 0 needs no settings. Index 1 and negative indexes need byte 5 of the instrument
        // settings to be exactly 1, and indexes above 1 are false.
        return ((sensorIndex == 0) // sensor 0 is always enabled
                || ((sensorIndex <= 1)
                && checkCharacteristic(instrumentSettingsChar, 6)
                && (instrumentSettingsChar.getValue()[5] == 1)
        ));
    }

    @Override
    public boolean isReadable(BluetoothGattCharacteristic characteristic)
    {
        // Only the commands characteristic is reported readable.
        return (characteristic == commandsChar);
    }

    @Override
    public float getScaledValue(int sensorIndex)
    {
        // The sensor index is used directly as the list position set by assignCharacteristics;
        // neither the index nor the enable state is checked first.
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)
                readingCharacteristics.get(sensorIndex);

        if (checkCharacteristic(characteristic, 4))
        {
            byte[] value = characteristic.getValue();

            // A value whose first four bytes are all 0xFF is treated as no reading.
            if (!ByteUtils.regionMatches(value, 0, invalidValueAlt, 0, invalidValueAlt.length))
            {
                // The decoded float is returned as is, with no input-type range check.
                return readFloat(characteristic, 0);
            }
        }

        return -9999.0f;
    }

    public void assignCharacteristics(BluetoothGatt gatt)
    {
        // Only instrument settings and commands are cached on their own; no trim or input-type
        // characteristic is used by this class.
        instrumentSettingsChar = findCharacteristic(gatt, instrumentSettingsDef);
        commandsChar = findCharacteristic(gatt, commandsDef);

        // A sensor enters both lists only when its settings characteristic is present.
        for (int i = 0; i < settingsDefs.length; i++)
        {
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, settingsDefs[i]);

            if (characteristic != null)
            {
                settingsCharacteristics.add(characteristic);

                // Appended even when null, so readings stay aligned with settings by index.
                characteristic = findCharacteristic(gatt, readingDefs[i]);
                readingCharacteristics.add(characteristic);
            }
        }
    }
}
