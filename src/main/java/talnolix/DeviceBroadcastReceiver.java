/*
 * Turns broadcasts from the library into calls on one DeviceManager.DeviceListener, choosing the
 * callback by the intent's action string. onReceive handles the device-removal action first. It
 * then resolves the address extra to a Device through the DeviceManager singleton and hands it to
 * dispatchDeviceBroadcast. Broadcasts without an address are handled only for scan completion and
 * service-request completion. Each dispatch branch reads its own extras and uses defaults when an
 * extra is absent, and most pass a timestamp that falls back to the current time.
 */
package talnolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives library broadcasts and forwards them to a {@link DeviceManager.DeviceListener} */

class DeviceBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Single target for every forwarded callback, set in the constructor and not replaced anywhere
     * in this class.
     */
    private DeviceManager.DeviceListener                listener;
    private final String                                tag;

    // ===========================================================================================================

    DeviceBroadcastReceiver(DeviceManager.DeviceListener listener, String tag)
    {
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Compares the action with each known action string in turn, and the first match picks the
     * callback. An unmatched action is only logged at debug level. A null device skips everything,
     * because onReceive has already logged the unknown address.
     */
    private void dispatchDeviceBroadcast(Device device, Intent intent)
    {
        // if device is null then the problem has already been logged
        if (device != null)
        {
            String action = intent.getAction();

            // Taken from the intent when present; otherwise the time of handling is used, which
            // can be later than the event itself.
            long    timestamp   = intent.getLongExtra("uk.co.etiltd.talnolix.tmstmp", System.currentTimeMillis());

            if (action.equals("uk.co.etiltd.talnolix.dnew"))
            {
                listener.onDeviceNew(device, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dcnxchng"))
            {
                // The new state is read from the Device object at dispatch time, not from the
                // intent.
                listener.onConnectionStateChanged(device, device.getState( ), timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dmsg"))
            {
                String msg = intent.getStringExtra("uk.co.etiltd.talnolix.dmsgcontent");
                listener.onMessage(device, msg, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dupd"))
            {
                listener.onDeviceUpdated(device, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.drfrcmplt"))
            {
                // A missing flag counts as false.
                boolean userRequested = intent.getBooleanExtra("uk.co.etiltd.talnolix.usrref", false);
                listener.onReadingComplete(device, userRequested, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.drdy"))
            {
                listener.onReadingReady(device, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dscncmplt"))
            {
                // A scan-complete broadcast that carries an address arrives here and passes a
                // plain error number (0 when absent). The ScanError object that
                // handleScanCompletedBroadcast reads under the same key is not used on this path.
                int errNo = intent.getIntExtra("uk.co.etiltd.talnolix.dscnerrnum", 0);
                int count = intent.getIntExtra("uk.co.etiltd.talnolix.dcount", 0);

                listener.onScanCompleted(errNo, count);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dnot"))
            {
                int     id      = intent.getIntExtra("uk.co.etiltd.talnolix.dnotid", 0);
                byte[]  payload = intent.getByteArrayExtra("uk.co.etiltd.talnolix.dnotpyld");

                listener.onNotification(device, id, payload, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.drssi"))
            {
                // Integer.MIN_VALUE marks a missing signal strength, so listeners can tell it
                // apart from a real reading.
                int rssi = intent.getIntExtra("uk.co.etiltd.talnolix.drssival", Integer.MIN_VALUE);
                listener.onRssiChanged(device, rssi);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dbat"))
            {
                int level = intent.getIntExtra("uk.co.etiltd.talnolix.dbatlev", 0);
                listener.onBatteryLevelChanged(device, level, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.unxdscn"))
            {
                String                          address = intent.getStringExtra("uk.co.etiltd.talnolix.sysmsg");
                // The cast expects the extra to hold a DisconnectReason; if the extra is missing,
                // null is passed on unchanged.
                DeviceManager.DeviceListener.DisconnectReason reason = (DeviceManager.DeviceListener.DisconnectReason)intent.getSerializableExtra("uk.co.etiltd.talnolix.ddr");

                // onDisconnected always runs before onUnexpectedDisconnect, so a listener sees the
                // generic disconnect first.
                listener.onDisconnected(device, timestamp);
                listener.onUnexpectedDisconnect(device, address, reason, timestamp);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dvrqaccmpl"))
            {
                // Request completion and verify completion read the same ok-flag and
                // failure-message keys, and a missing flag counts as a failure.
                boolean result  = intent.getBooleanExtra("uk.co.etiltd.talnolix.rqok", false);
                String  msg     = intent.getStringExtra("uk.co.etiltd.talnolix.rqfailmsg");

                listener.onRequestComplete(device, result, msg);
            }
            else if (action.equals("uk.co.etiltd.talnolix.dvrvaccmpl"))
            {
                boolean result  = intent.getBooleanExtra("uk.co.etiltd.talnolix.rqok", false);
                String  msg     = intent.getStringExtra("uk.co.etiltd.talnolix.rqfailmsg");

                listener.onVerifyComplete(device, result, msg);
            }
            else if (action.equals("uk.co.etiltd.talnolix.remotesc"))
            {
                listener.onRemoteScanStarted(device);
            }
            else if (action.equals("uk.co.etiltd.talnolix.cacheup"))
            {
                int sensIdx = intent.getIntExtra("uk.co.etiltd.talnolix.sensindex", 0);
                Sensor  s   = device.getSensor(sensIdx);

                byte    upType  = intent.getByteExtra("uk.co.etiltd.talnolix.uptype", (byte) 0);
                int     count   = intent.getIntExtra("uk.co.etiltd.talnolix.upcount", 0);
            }
            else if (action.equals("uk.co.etiltd.talnolix.cachefull"))
            {

            }
            else
            {
                Log.d(tag, "Unrecognised broadcast ignored: action="+ action);
            }
        }
    }

    /**
     * Reports removal without looking up a Device, so it still works once the device is no longer
     * known; a missing transport extra arrives as -100.
     */
    private void handleDeviceRemoved(Intent intent)
    {
        String              address     = intent.getStringExtra("uk.co.etiltd.talnolix.daddr");
        int                 deviceNo    = intent.getIntExtra("uk.co.etiltd.talnolix.dtrntyp", -100);

        listener.onDeviceRemoved(address, deviceNo);
    }

    /**
     * Reports one scan-complete broadcast through two callbacks. onScanCompleted gets 0 for
     * SUCCESS and -1 for any other value, including a missing ScanError. onScanFinished then gets
     * the transport type (0 if absent), the ScanError itself, the count and a message.
     */
    private void handleScanCompletedBroadcast(Intent intent)
    {
        DeviceManager.ScanError scanError = (DeviceManager.ScanError)intent.getSerializableExtra("uk.co.etiltd.talnolix.dscnerrnum");

        listener.onScanCompleted(scanError == DeviceManager.ScanError.SUCCESS ? 0 : -1, intent.getIntExtra("uk.co.etiltd.talnolix.dcount", 0));

        listener.onScanFinished(
            intent.getIntExtra("uk.co.etiltd.talnolix.dtrntyp", 0),
            scanError,
            intent.getIntExtra("uk.co.etiltd.talnolix.dcount", 0),
            intent.getStringExtra("uk.co.etiltd.talnolix.dmsg")
        );
    }

    /**
     * Order matters: the removal action is tested before the address, so a removal broadcast never
     * reaches dispatchDeviceBroadcast even though it carries an address. Any other broadcast with
     * an address goes to dispatch. Without an address, only scan completion and service-request
     * completion are handled and the rest are dropped silently.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        /*---------------------------------------------------------------------------------------------
            Retrieve device address from intent.
         */
        String action  = intent.getAction();
        String address = intent.getStringExtra("uk.co.etiltd.talnolix.daddr");

        if (action.equals("uk.co.etiltd.talnolix.ddel"))
        {
            handleDeviceRemoved(intent);
        }
        else if (address != null)
        {
            /*-----------------------------------------------------------------------------------------
                Retrieve device instance from address.
             */
            Device device = DeviceManager.getInstance(context).getDevice(address);

            // An unknown address is logged here but still passed on, and dispatchDeviceBroadcast
            // then ignores the null device.
            if (device == null)
            {
                Log.e(tag, String.format("Received broadcast for unknown device: %s", address));
            }

            dispatchDeviceBroadcast(device, intent);
        }
        else if (action.equals("uk.co.etiltd.talnolix.dscncmplt"))
        {
            handleScanCompletedBroadcast(intent);
        }
        else if (action.equals("uk.co.etiltd.talnolix.svrqcmpl"))
        {
            int     transportType   = intent.getIntExtra("uk.co.etiltd.talnolix.dtrntyp", -1);
            // The ok flag is stored as userRequested and given to the listener in that position; a
            // false value is first logged as a failed service request.
            boolean userRequested   = intent.getBooleanExtra("uk.co.etiltd.talnolix.rqok", false);
            String  failMsg         = intent.getStringExtra("uk.co.etiltd.talnolix.rqfailmsg");
            String  appKey          = intent.getStringExtra("uk.co.etiltd.talnolix.apky");

            if (!userRequested)
            {
                Log.e(tag, String.format("Service request failed, service %d, error: %s", transportType, failMsg));
            }

            listener.onServiceRequestComplete(transportType, userRequested, failMsg, appKey);
        }
    }
}
