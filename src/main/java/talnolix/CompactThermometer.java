/*
 * Maps a two-sensor thermometer GATT service onto ThermoHost. It declares its characteristics by
 * UUID and caches the matching BluetoothGattCharacteristic objects when attached to a connected
 * BluetoothGatt. It then decodes input types, enable flags, command notifications and readings
 * from the cached values. attach has to run before the getters see real data; until then the
 * cached characteristics are null and the lists are empty. A reading comes back as -9999.0f when
 * the sensor is invalid or disabled, the value is short, the value is all 0xFF, or the value is
 * outside the range of the sensor's input type.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class CompactThermometer extends GattService implements GattService.ThermoHost
{
    private static final byte invalidValueAlt[] = {(byte)0xFF, (byte)0xFF,(byte)0xFF, (byte)0xFF };
    /**
     * getScaledValue treats a reading whose first four bytes equal this all-0xFF pattern as no
     * reading.
     */
    private static final byte invalidValue[] = {(byte)0xFF, (byte)0xFF,(byte)0xFF, (byte)0xFF };
    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    // collection of service UUIDs published by this device
    private final UUID serviceUuids[] = new UUID[] { serviceUuid };

    // list of characteristic objects for later use (created from the definitions below)
    private List readingCharacteristics = new ArrayList();
    /**
     * Filled in step with readingCharacteristics, so entry i of each list belongs to sensor i. A
     * sensor whose settings characteristic is missing is left out of both lists, and getCount
     * reports this list's size.
     */
    private List settingsCharacteristics = new ArrayList();

    // characteristic definitions
    final GattAttribute sensor1ReadingDef = addSensor("Sensor 1 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad701", GattAttribute.READ|GattAttribute.NOTIFY);
    final GattAttribute sensor2ReadingDef = addSensor("Sensor 2 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad703", GattAttribute.READ|GattAttribute.NOTIFY);
    /**
     * This is the only definition here that is both writable and notifying. Its notification codes
     * are decoded by getSensorType.
     */
    final GattAttribute commandsDef = addSensor("Commands+Notifications", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad705", GattAttribute.READ|GattAttribute.WRITE|GattAttribute.NOTIFY);
    final GattAttribute sensor1SettingsDef = addSensor("Sensor 1 User Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad707", GattAttribute.READ|GattAttribute.WRITE);
    final GattAttribute sensor2SettingsDef = addSensor("Sensor 2 User Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad708", GattAttribute.READ|GattAttribute.WRITE);
    final GattAttribute instrumentSettingsDef = addSensor("Instrument Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad709", GattAttribute.READ|GattAttribute.WRITE);
    final GattAttribute trimSettingsDef = addSensor("TrimSettings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad70a", GattAttribute.READ|GattAttribute.WRITE);
    /**
     * Paired by index with readingDefs, so assignCharacteristics can look up the settings and
     * reading characteristics of the same sensor in one loop.
     */
    final GattAttribute settingsDefs[] = new GattAttribute[] { sensor1SettingsDef,
            sensor2SettingsDef };
    final GattAttribute readingDefs[] = new GattAttribute[] { sensor1ReadingDef,
            sensor2ReadingDef };

    // cached copies of important characteristics
    private BluetoothGattCharacteristic instrumentSettingsChar, trimSettingsChar, commandsChar;

    //region constructor

    CompactThermometer(BleDevice device)
    {
        super(device);

        // Java runs field initializers after super returns and before this line, so every
        // definition built by addSensor above already exists when publishSensors runs.
        publishSensors();
    }

    //endregion

    //region private methods

    private float clampToRange(float value, String caller, int sensorIndex)
    {
        // The range comes from the sensor's current input type, so it follows byte 6 of the
        // instrument settings. A value outside min..max is replaced by -9999.0f rather than being
        // pinned to the nearest bound.
        Sensor.Range range = getInputType(sensorIndex).getRange();

        return ((value < range.min) || (value > range.max))
                ? -9999.0f
                : value;
    }

    private boolean isValidSensor(int sensorIndex)
    {
        // Only 0 and 1 are accepted, matching the two reading and two settings definitions.
        return ((sensorIndex >= 0) && (sensorIndex < 2));
    }

    //endregion

    //region other public methods

    public Sensor.InputType getInputType(int sensorIndex)
    {
        // Unknown is the result for a bad index, a value too short for offset 6, or a nibble that
        // matches no case.
        Sensor.InputType inputType = Sensor.InputType.INPUT_TYPE_UNKNOWN;

        if (isValidSensor(sensorIndex))
        {
            // 1st nibble is sensor 1 type, 2nd nibble is sensor 2 type
            if (checkCharacteristic(instrumentSettingsChar, 7))
            {
                // The 7 checked above is one more than the offset 6 read here. One byte carries
                // both types: for byte 0x21, index 0 takes the low nibble 1 (K thermocouple), and
                // index 1 shifts right to get 2 (fixed K thermocouple).
                int value = instrumentSettingsChar.getIntValue(BluetoothGattCharacteristic
                        .FORMAT_UINT8, 6);

                if (sensorIndex == 1)
                {
                    value >>= 4;
                }

                // Nibble values 3 to 15 match no case and leave the type unknown.
                switch (value & 0x0F)
                {
                    case 0:
                        inputType = Sensor.InputType.INPUT_TYPE_UNKNOWN;
                        break;

                    case 1:
                        inputType = Sensor.InputType.INPUT_TYPE_K_THERMOCOUPLE;
                        break;

                    case 2:
                        inputType = Sensor.InputType.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                        break;
                }
            }
        }

        return inputType;
    }

    public void assignCharacteristics(BluetoothGatt gatt)
    {
        // characteristics belonging to our published definitions
        instrumentSettingsChar = findCharacteristic(gatt, instrumentSettingsDef);
        trimSettingsChar = findCharacteristic(gatt, trimSettingsDef);
        commandsChar = findCharacteristic(gatt, commandsDef);

        // Settings definitions drive the loop, so a sensor is added only when its settings
        // characteristic is found on the connected device.
        for (int i = 0; i < settingsDefs.length; i++)
        {
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, settingsDefs[i]);

            if (characteristic != null)
            {
                settingsCharacteristics.add(characteristic);

                // Added even when findCharacteristic returns null, which keeps both lists the same
                // length and aligned by index.
                characteristic = findCharacteristic(gatt, readingDefs[i]);
                readingCharacteristics.add(characteristic);
            }
        }
    }

    //endregion

    //region implementation for SensorHost

    @Override
    public void attach(BluetoothGatt gatt)
    {
        // The characteristics are cached first, so the getters find them once notifications start
        // arriving.
        assignCharacteristics(gatt);
        enableNotifications();
    }

    @Override
    public UUID[] getServiceUuids() { return serviceUuids; }

    //endregion

    //region implementation for ThermoHost

    @Override
    public int getCount() { return settingsCharacteristics.size(); }

    @Override
    public boolean checkBit(BluetoothGattCharacteristic characteristic, int index)
    {
        // Position in readingCharacteristics is the sensor index. An unknown characteristic gives
        // indexOf -1, which never equals sensor index 0 or 1.
        return (readingCharacteristics.indexOf(characteristic) == index);
    }

    @Override
    public int getSensorType(BluetoothGattCharacteristic characteristic)
    {
        // Any characteristic other than commandsChar yields 0.
        int sensorType = 0;

        if (characteristic == commandsChar)
        {
            // Android's getIntValue reads little-endian, so value bytes 05 00 give code 0x0005.
            int commandValue = characteristic.getIntValue(BluetoothGattCharacteristic
                    .FORMAT_UINT16, 0);

            // map the command notification code to a message type
            switch (commandValue)
            {
                case 0x0000:
                    sensorType = 0;
                    break;

                case 0x0001:
                    sensorType = 1;
                    break;

                case 0x0002:
                    sensorType = 2;
                    break;

                case 0x0003:
                    sensorType = 3;
                    break;

                case 0x0004:
                    sensorType = 4;
                    break;

                case 0x0005:
                    // This side effect runs every time code 0x0005 is decoded, before 8 is
                    // returned.
                    host.handleStatusNotification();
                    sensorType = 8;
                    break;

                default:
                    // Unrecognised codes, 0x0006 and above, map to 6.
                    sensorType = 6;
                    break;
            }
        }

        return sensorType;
    }

    @Override
    public byte[] getRawBytes(BluetoothGattCharacteristic characteristic)
    {
        // No raw bytes are exposed; every characteristic gets the same empty array.
        return ByteArrays.EMPTY;
    }

    // reading values

    @Override
    public boolean isEnabled(int sensorIndex)
    {
        // Any index other than 0 depends on byte 5 of the instrument settings being exactly 1; the
        // 6 checked is one more than that offset. Negative indexes also pass the <= 1 test and
        // reach this check, while indexes above 1 are always false.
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
        // isValidSensor runs first, so the list is only indexed with 0 or 1.
        if (isValidSensor(sensorIndex) && isEnabled(sensorIndex))
        {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)
                    readingCharacteristics.get(sensorIndex);

            if (checkCharacteristic(characteristic, 4))
            {
                byte[] value = characteristic.getValue();

                if (!ByteUtils.regionMatches(value, 0, invalidValue, 0, invalidValue.length))
                {
                    // The float decoded from offset 0 is then range-checked against the input
                    // type. For example, a reading above range.max also comes back as -9999.0f.
                    return clampToRange(readFloat(characteristic, 0), "Reading", sensorIndex);
                }
            }
        }

        // -9999.0f is the single no-value result that callers see for every failure path above.
        return -9999.0f;
    }

    //endregion
}
