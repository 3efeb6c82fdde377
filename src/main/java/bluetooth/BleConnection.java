/*
 * Opens a Bluetooth Low Energy GATT link to the device at a configured address and waits until it
 * is usable. connect() makes up to three attempts. Each attempt calls connectGatt, and the
 * callback chain then requests a 512-byte MTU, records the granted size (or 23 on failure), starts
 * service discovery, and on discovery releases the latch the caller is blocked on. An attempt
 * succeeds only if the GATT then exposes the expected service. GATT calls made off the main
 * looper's thread are posted to it, and read and write callbacks store their status in GattState.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.obvovan.ptouch.sdk.MessageSender;
import com.obvovan.ptouch.sdk.PrinterStatus;

import events.DeviceEvents;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BleConnection extends BaseConnection {
    /**
     * Service whose presence after discovery makes hasService() true and so decides whether a
     * connect attempt succeeded.
     */
    private static final UUID serviceUuid = UUID.fromString("A76EB9E0-F3AC-4990-84CF-3A94D2426B2B");
    private static final UUID characteristicUuid = UUID.fromString("A76EB9E1-F3AC-4990-84CF-3A94D2426B2B");
    private static final UUID notifyUuid = UUID.fromString("A76EB9E2-F3AC-4990-84CF-3A94D2426B2B");
    private final DeviceConfig config;
    private BluetoothDevice device;
    /**
     * Latest MTU and read/write statuses written by the callbacks; the MTU starts at 23 until
     * onMtuChanged reports.
     */
    private GattState gattState;
    private BluetoothGatt gatt;
    /**
     * Created for each connect attempt and set back to null after the wait, so a discovery
     * callback arriving after a timeout has nothing to release.
     */
    private CountDownLatch connectLatch;
    private CountDownLatch writeLatch;
    private CountDownLatch readLatch;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // status 128: try the read once more before reporting
            boolean again = false;
            if (status == 128) {
                again = BleConnection.this.gatt.readCharacteristic(characteristic);
            }
            // The status is stored and the read latch released only when no retry was started; a
            // started retry leaves the waiter blocked until the retry's own callback arrives.
            if (status != 128 || (status == 128 && !again)) {
                gattState.readStatus = status;
                if (readLatch != null) readLatch.countDown();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Write status is recorded before the latch is released, so a thread woken by the
            // latch sees it.
            gattState.writeStatus = status;
            if (writeLatch != null) writeLatch.countDown();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only a transition to connected continues the chain; a disconnect leaves connectLatch
            // unreleased, so the waiting thread runs out its timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                requestMtu(gatt);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // A failed MTU request falls back to 23, the default BLE ATT MTU; service discovery
            // starts either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattState.mtu = mtu;
            } else {
                gattState.mtu = 23;
            }
            discoverServices(gatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Released whatever the status; connectWithTimeout then checks hasService() to decide
            // the outcome.
            if (connectLatch != null) connectLatch.countDown();
        }
    };

    public BleConnection(DeviceConfig config, PrinterStatus settings, DeviceEvents listener) {
        super(settings, listener);
        this.config = config;
        gattState = new GattState();
    }

    /**
     * Starts the GATT connection on the main thread and blocks up to the timeout for the callback
     * chain. The await result is ignored, so both release and timeout fall through to
     * hasService(). Interruption restores the interrupt flag and returns false, which lets
     * connect() stop retrying.
     */
    private boolean connectWithTimeout(Context context, final BluetoothDevice device, long timeout, TimeUnit unit) {
        connectLatch = new CountDownLatch(1);
        if (isMainThread(context)) {
            gatt = device.connectGatt(context, false, gattCallback);
        } else {
            runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    // When posted, gatt is assigned later on the main thread, after this thread
                    // has started waiting.
                    gatt = device.connectGatt(context, false, gattCallback);
                }
            });
        }
        try {
            connectLatch.await(timeout, unit);
            return hasService();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            connectLatch = null;
        }
        return false;
    }

    /**
     * Disconnects and closes the client, then nulls gatt so hasService() reports false afterwards.
     */
    private void disconnectGatt() {
        if (gatt == null) return;
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    private void discoverServices(BluetoothGatt gatt) {
        Context context = getContext();
        if (isMainThread(context)) {
            gatt.discoverServices();
        } else {
            runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    gatt.discoverServices();
                }
            });
        }
    }

    private BluetoothDevice getRemoteDevice() {
        return config.adapter.getRemoteDevice(config.address);
    }

    private Context getContext() {
        return config.context;
    }

    private boolean hasService() {
        return gatt != null && gatt.getService(serviceUuid) != null;
    }

    private boolean isMainThread(Context context) {
        Thread c = Thread.currentThread();
        return c.equals(context.getMainLooper().getThread());
    }

    /**
     * The first call resolves the device from config and fails at once if none is found. A kept
     * device whose service is already present is reused without reconnecting; any other case runs
     * a fresh connect.
     */
    private boolean connectDevice() {
        if (device == null) {
            device = getRemoteDevice();
            if (device == null) return false;
        } else if (hasService()) {
            return true;
        }
        int defaultTimeout = listener.connectionTimeout;
        int settingsTimeout = 5000;
        // The timeout is at least 5000 ms: a listener timeout of 3000 gives 5000, and 8000 gives
        // 8000.
        int timeout = Math.max(settingsTimeout, defaultTimeout);
        return connectWithTimeout(getContext(), device, timeout, TimeUnit.MILLISECONDS);
    }

    private void requestMtu(BluetoothGatt gatt) {
        Context context = getContext();
        if (isMainThread(context)) {
            // 512 is only requested; the size actually granted arrives in onMtuChanged.
            gatt.requestMtu(512);
        } else {
            runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    gatt.requestMtu(512);
                }
            });
        }
    }

    private void runOnMainThread(Context context, Runnable task) {
        // Posting returns immediately; the task runs later on the main thread.
        new Handler(context.getMainLooper()).post(task);
    }

    @Override
    public boolean connect() {
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_START_CONNECT);
        boolean connected = false;
        // Up to three attempts. Each failure calls close(), which clears device so the next
        // attempt resolves it again from config.
        for (int i = 0; i < 3; i++) {
            connected = connectDevice();
            if (connected) break;
            close();
            // An interrupted thread stops retrying rather than spending more attempts.
            if (Thread.currentThread().isInterrupted()) break;
        }
        // The end-connected status is sent whether or not any attempt succeeded.
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_END_CONNECTED);
        return connected;
    }

    @Override
    public boolean close() {
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_START_SOCKET_CLOSE);
        // With no device there is nothing to release; returns true without sending the end-close
        // status.
        if (device == null) return true;
        disconnectGatt();
        device = null;
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_END_SOCKET_CLOSE);
        return true;
    }

    /**
     * Mutable holder shared between the GATT callbacks and the connecting thread.
     */
    static class GattState {
        int mtu;
        int flags;
        int writeStatus;
        int readStatus;

        GattState() {
            this.mtu = 23;
            this.flags = 0;
            this.writeStatus = 0;
            this.readStatus = 0;
        }
    }
}
