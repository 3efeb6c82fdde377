package talnolix;

import android.bluetooth.BluetoothGattDescriptor;

interface DescriptorCallback {
    /**
     * Receives the BluetoothGattDescriptor that was written.
     */
    void onDescriptorWritten(BluetoothGattDescriptor descriptor);

    /** Queues a write of the descriptor's value. */
    void writeDescriptor(BluetoothGattDescriptor descriptor);
}
