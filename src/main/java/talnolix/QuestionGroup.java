package talnolix;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import operations.OperationQueue;

/**
 * The operation queue of one GATT connection: a GATT allows one request at a time, so reads and
 * descriptor writes wait here until BleDevice's callback completes the one before.
 */
class QuestionGroup extends OperationQueue implements DescriptorCallback
{
    private final BluetoothGatt gatt;
    private final BleDevice     device;
    private final Handler       handler = new Handler(Looper.getMainLooper());

    QuestionGroup(BluetoothGatt gatt, BleDevice device)
    {
        this.gatt   = gatt;
        this.device = device;
    }

    /** Requests go out from the main thread, never inside the caller that queued them. */
    @Override
    protected void schedule()
    {
        handler.post(this::runNext);
    }

    void queueRead(final BluetoothGattCharacteristic characteristic)
    {
        enqueueWaiting(new Callback()
        {
            @Override
            public boolean execute()
            {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            public void onComplete(Result result) { }
        });
    }

    @Override
    public void writeDescriptor(final BluetoothGattDescriptor descriptor)
    {
        enqueueWaiting(new Callback()
        {
            @Override
            public boolean execute()
            {
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            public void onComplete(Result result)
            {
                if (result == Result.SUCCESS)
                {
                    onDescriptorWritten(descriptor);
                }
            }
        });
    }

    @Override
    public void onDescriptorWritten(BluetoothGattDescriptor descriptor)
    {
        ByteUtils.log(device, "Descriptor written " + device.describeDescriptor(descriptor));
    }
}
