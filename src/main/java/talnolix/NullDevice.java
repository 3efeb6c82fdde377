/*
 * Gives a do-nothing SensorHost and ThermoHost. Every query answers 0, false or an empty array,
 * and attach ignores the connection, so code holding this object gets neutral results instead of a
 * null reference.
 */
package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

// implements the ThermoHost and SensorHost interfaces with empty defaults
class NullDevice implements GattService.SensorHost, GattService.ThermoHost
{
    @Override
    public UUID[] getServiceUuids() { return new UUID[0]; }

    @Override
    public boolean isFlagSet(BluetoothGattCharacteristic characteristic) { return false; }

    @Override
    public int getIndex(BluetoothGattCharacteristic characteristic) { return 0; }

    /**
     * A count of 0 reports no sensors at all.
     */
    @Override
    public int getCount() { return 0; }

    @Override
    public int getBatteryLevel() { return 0; }

    @Override
    public boolean checkBit(BluetoothGattCharacteristic characteristic, int index)
    {
        return false;
    }

    @Override
    public int getSensorType(BluetoothGattCharacteristic characteristic) { return 0; }

    @Override
    public byte[] getRawBytes(BluetoothGattCharacteristic characteristic) { return new byte[0]; }

    /**
     * Returns 0.0f, not the -9999.0f no-value marker that the thermometer classes return.
     */
    @Override
    public float getScaledValue(int sensorIndex) { return 0.0f; }

    @Override
    public boolean isEnabled(int sensorIndex) { return false; }

    @Override
    public boolean isReadable(BluetoothGattCharacteristic characteristic) { return false; }

    @Override
    public void attach(BluetoothGatt gatt) { }
}
