/*
 * Maps a two-sensor infrared-capable thermometer GATT service onto ThermoHost. Its characteristics
 * are declared by UUID and resolved against a connected BluetoothGatt in attach. After that, input
 * type, enable state, command codes and float readings are decoded from the cached characteristic
 * values. attach has to come first: before it, every cached characteristic is null and both lists
 * are empty, so the getters fall back to unknown, false or -9999.0f. Its input-type decoding adds
 * a fourth code, 3, for the infrared type.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class InfraredThermometer extends GattService implements GattService.ThermoHost
{
    private static final byte invalidValueAlt[] = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * A reading whose first four bytes match this all-0xFF pattern counts as absent in
     * getScaledValue.
     */
    private static final byte invalidValue[] = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    // collection of service UUIDs published by this device
    private final UUID serviceUuids[] = new UUID[]{serviceUuid};

    // list of characteristic objects for later use (created from the definitions below)
    private List readingCharacteristics = new ArrayList();
    /**
     * Grows alongside readingCharacteristics in assignCharacteristics, so the two lists share
     * indexes per sensor. Its size is what getCount returns.
     */
    private List settingsCharacteristics = new ArrayList();

    // characteristic definitions
    final GattAttribute sensor1ReadingDef = addSensor("Sensor 1 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad701", GattAttribute.READ | GattAttribute.NOTIFY);
    final GattAttribute sensor2ReadingDef = addSensor("Sensor 2 Reading", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad703", GattAttribute.READ | GattAttribute.NOTIFY);
    /**
     * Commands and notifications share one characteristic that is readable, writable and
     * notifying; getSensorType decodes what it sends.
     */
    final GattAttribute commandsDef = addSensor("Commands+Notifications", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad705", GattAttribute.READ | GattAttribute.WRITE | GattAttribute.NOTIFY);
    final GattAttribute sensor1SettingsDef = addSensor("Sensor 1 User Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad707", GattAttribute.READ | GattAttribute.WRITE);
    final GattAttribute sensor2SettingsDef = addSensor("Sensor 2 User Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad708", GattAttribute.READ | GattAttribute.WRITE);
    final GattAttribute instrumentSettingsDef = addSensor("Instrument Settings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad709", GattAttribute.READ | GattAttribute.WRITE);
    final GattAttribute trimSettingsDef = addSensor("TrimSettings", serviceUuid,
            "45544942-4c55-4554-4845-524db87ad70a", GattAttribute.READ | GattAttribute.WRITE);
    /**
     * Index i here and in readingDefs describe the same sensor, which lets assignCharacteristics
     * fetch both in one pass.
     */
    final GattAttribute settingsDefs[] = new GattAttribute[]{sensor1SettingsDef,
            sensor2SettingsDef};
    final GattAttribute readingDefs[] = new GattAttribute[]{sensor1ReadingDef,
            sensor2ReadingDef};

    // cached copies of important characteristics
    private BluetoothGattCharacteristic instrumentSettingsChar, trimSettingsChar, commandsChar;

    //region constructor

    InfraredThermometer(BleDevice device) {
        super(device);

        // Field initializers, including every addSensor call above, have finished by the time this
        // runs, because Java runs them right after super returns.
        publishSensors();
    }

    //endregion

    //region private methods

    private float clampToRange(float value, String caller, int sensorIndex)
    {
        // The bounds come from the input type decoded from the instrument settings. An
        // out-of-range value becomes -9999.0f, not the nearest bound.
        Sensor.Range range = getInputType(sensorIndex).getRange();

        return ((value < range.min) || (value > range.max))
                ? -9999.0f
                : value;
    }

    private boolean isValidSensor(int sensorIndex)
    {
        // Two sensors are supported, indexes 0 and 1.
        return ((sensorIndex >= 0) && (sensorIndex < 2));
    }

    //endregion

    //region other public methods

    public Sensor.InputType getInputType(int sensorIndex)
    {
        // Stays unknown for an invalid index, a settings value too short for offset 6, or a nibble
        // value above 3.
        Sensor.InputType inputType = Sensor.InputType.INPUT_TYPE_UNKNOWN;

        if (isValidSensor(sensorIndex))
        {
            // 1st nibble is sensor 1 type, 2nd nibble is sensor 2 type
            if (checkCharacteristic(instrumentSettingsChar, 7))
            {
                // Offset 6 needs at least 7 bytes, hence the 7 above. For byte 0x30, index 0 reads
                // nibble 0 (unknown), and index 1 shifts to 3 (infrared type 1).
                int value = instrumentSettingsChar.getIntValue(BluetoothGattCharacteristic
                        .FORMAT_UINT8, 6);

                if (sensorIndex == 1)
                {
                    value >>= 4;
                }

                // Nibble values 4 to 15 fall through with no match and keep the unknown type.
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

                    case 3:
                        inputType = Sensor.InputType.INPUT_TYPE_INFRARED_TYPE_1;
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

        // A sensor is recorded only if its settings characteristic exists on the device.
        for (int i = 0; i < settingsDefs.length; i++)
        {
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, settingsDefs[i]);

            if (characteristic != null)
            {
                settingsCharacteristics.add(characteristic);

                // The reading characteristic is appended even when null, so both lists stay equal
                // in length and aligned.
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
        // Caching happens before notifications are enabled, so later notifications can be matched
        // against the cached objects.
        assignCharacteristics(gatt);
        enableNotifications();
    }

    @Override
    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    //endregion

    //region implementation for ThermoHost

    @Override
    public int getCount() {
        return settingsCharacteristics.size();
    }

    @Override
    public boolean checkBit(BluetoothGattCharacteristic characteristic, int index)
    {
        // Uses list position as the sensor index. A characteristic not in the list yields -1,
        // which is not sensor index 0 or 1.
        return (readingCharacteristics.indexOf(characteristic) == index);
    }

    @Override
    public int getSensorType(BluetoothGattCharacteristic characteristic)
    {
        // Only commandsChar is decoded; every other characteristic gives 0.
        int sensorType = 0;

        if (characteristic == commandsChar)
        {
            // Android reads FORMAT_UINT16 little-endian, so bytes 03 00 decode to 0x0003 and map
            // to 3.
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
                    // Code 0x0005 also notifies the host of a status change on every occurrence,
                    // then maps to 8.
                    host.handleStatusNotification();
                    sensorType = 8;
                    break;

                default:
                    // Any code outside 0x0000 to 0x0005 maps to 6.
                    sensorType = 6;
                    break;
            }
        }

        return sensorType;
    }

    @Override
    public byte[] getRawBytes(BluetoothGattCharacteristic characteristic)
    {
        // Every characteristic gets the same empty array; no raw bytes are exposed here.
        return ByteArrays.EMPTY;
    }

    // reading values

    @Override
    public boolean isEnabled(int sensorIndex)
    {
        // Sensor 1 is on only if byte 5 of the instrument settings equals 1, with 6 being one more
        // than that offset. Negative indexes also reach this check, and indexes above 1 are false.
        return ((sensorIndex == 0) // sensor 0 is always enabled
                || ((sensorIndex <= 1)
                    && checkCharacteristic(instrumentSettingsChar, 6)
                    && (instrumentSettingsChar.getValue()[5] == 1)
        ));
    }

    @Override
    public boolean isReadable(BluetoothGattCharacteristic characteristic)
    {
        // Reports only the commands characteristic as readable.
        return (characteristic == commandsChar);
    }

    @Override
    public float getScaledValue(int sensorIndex)
    {
        // Validation precedes the list lookup, so get is called only with 0 or 1.
        if (isValidSensor(sensorIndex) && isEnabled(sensorIndex))
        {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)
                    readingCharacteristics.get(sensorIndex);

            if (checkCharacteristic(characteristic, 4))
            {
                byte[] value = characteristic.getValue();

                if (!ByteUtils.regionMatches(value, 0, invalidValue, 0, invalidValue.length))
                {
                    // The float decoded at offset 0 is still subject to the input-type range,
                    // which can turn it into -9999.0f.
                    return clampToRange(readFloat(characteristic, 0),
                            "Reading", sensorIndex);
                }
            }
        }

        // The one value returned for any invalid index, disabled sensor, short value, invalid
        // marker or out-of-range reading.
        return -9999.0f;
    }

    //endregion
}
