/*
 * Declares the entry point for device handling. It offers a singleton reached through getInstance,
 * which delegates to DeviceManagerImpl, and abstract operations to scan, request and release a
 * service, and look up devices. DeviceListener is the callback contract that
 * DeviceBroadcastReceiver drives from broadcasts. DeviceListenerAdapter gives empty defaults and
 * forwards several of those callbacks to differently named methods that an app can override.
 * ScanError and DisconnectReason travel as serializable intent extras and each keeps a readable
 * message.
 */
package talnolix;

import android.content.Context;

import java.util.List;

public abstract class DeviceManager
{
    /**
     * Global flag that starts false; nothing in this class reads or writes it.
     */
    public static boolean       bluetoothEnabled = false;

    /**
     * Returns whatever DeviceManagerImpl.getInstance gives for the context.
     * DeviceBroadcastReceiver and TransportAdapter both reach the manager this way on each use
     * instead of keeping a reference.
     */
    public static DeviceManager getInstance( Context context )
    {
        return DeviceManagerImpl.getInstance(context);
    }

    /**
     * Called by DeviceBroadcastReceiver. onDisconnected and onUnexpectedDisconnect arrive as a
     * pair for one broadcast, and onScanCompleted and onScanFinished arrive as a pair when a
     * scan-complete broadcast has no device address.
     */
    public interface DeviceListener
    {
        void    onDeviceNew(Device device, long timestamp);
        void    onDeviceUpdated(Device device, long timestamp);
        void    onDeviceRemoved(String address, int transport);
        void    onConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp);
        void    onMessage(Device device, String msg, long timestamp);
        void    onScanCompleted(int nError, int count);
        void    onUnexpectedDisconnect(Device device, String address, DisconnectReason reason, long timestamp);
        void    onRequestComplete(Device device, boolean result, String msg);
        void    onServiceRequestComplete(int transport, boolean userRequested, String msg, String appKey);
        void    onRemoteScanStarted(Device device);
        void    onVerifyComplete(Device deviceNo, boolean result, String msg);
        void    onRssiChanged(Device device, int rssi);
        void    onNotification(Device device, int id, byte[] payload, long timestamp);
        void    onScanFinished( int deviceNo, ScanError errNo, int count, String msg );
        void    onReadingReady( Device device, long timestamp );
        void    onReadingComplete( Device device, boolean userReq, long timestamp );
        void    onDisconnected( Device device,  long timestamp );
        void    onBatteryLevelChanged( Device device, int level, long timestamp );

        /**
         * Read back from an intent extra by a cast, so the sender has to store one of these
         * constants or nothing, which gives null.
         */
        enum DisconnectReason
        {
            UNKNOWN(                "Unknown Reason"),
            USER(                   "User Disconnection"),
            NO_INTERNET(            "No Internet"),
            NO_BLUETOOTH(           "No Bluetooth"),
            AUTHENTICATION_FAIL(    "Authentication Failed"),
            UNEXPECTED(             "Unexpected Disconnection"),
            SHUTDOWN(               "Device Shutdown");

            private String message;

            // ======================================================

            DisconnectReason(String message)
            {
                this.message = message;
            }
        }
    }

    /**
     * In DeviceBroadcastReceiver only SUCCESS maps to error number 0; every other constant, and a
     * missing value, becomes -1.
     */
    static public enum ScanError
    {
          FAILURE_UNSPECIFIED(      "unspecified scan failure")
        , SUCCESS(                  "success")
        , FAILURE_SERVICE_NOT_CONNECTED( "service not connected")
        , FAILURE_DEVICE_TYPE_NOT_SUPPORTED(      "device type not supported")
        , FAILURE_SCAN_IN_PROGRESS(       "scan already in progress")
        , FAILURE_AUTHORIZATION(    "authorization failure")
        ;

        private final String message;

        ScanError(String msg)
        {
            message = msg;
        }

        public String getMessage( )
        {
            return message;
        }
    }

    /**
     * DeviceListenerAdapter adapts DeviceListener interface by providing empty implementations of some of its methods.
     */

    public static abstract class DeviceListenerAdapter implements DeviceListener
    {
        /*
         * The app's listeners override these names; the library's callbacks hand on to them.
         */
        public void onNewDevice(Device device, long timestamp) { }
        /**
         * These hooks are reached from the overrides below: onNewReading from onDeviceUpdated,
         * onDeviceReady from onReadingReady, and onAvailabilityChanged from onRequestComplete,
         * which passes the result flag as availability.
         */
        public void onNewReading(Device device, long timestamp) { }
        public void onDeviceReady(Device device) { }
        public void onNotificationReceived(Device device, int id, byte[] payload, long timestamp) { }
        public void onUnexpectedDisconnection(Device device, String address, DisconnectReason reason, long timestamp) { }
        public void onScanComplete(int nError, int count) { }
        public void onAvailabilityChanged(Device device, boolean available, String msg) { }

        /**
         * Passes straight to onNewDevice with the same arguments.
         */
        @Override
        public void onDeviceNew(Device device, long timestamp) { onNewDevice(device, timestamp); }

        @Override
        public void onDeviceUpdated(Device device, long timestamp) { onNewReading(device, timestamp); }

        @Override
        public void onConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) { }

        @Override
        public void onScanCompleted(int nError, int count) { onScanComplete(nError, count); }

        @Override
        public void onUnexpectedDisconnect(Device device, String address, DisconnectReason reason, long timestamp)
        {
            onUnexpectedDisconnection(device, address, reason, timestamp);
        }

        @Override
        public void onRemoteScanStarted(Device device) { }

        /**
         * Verify results stop here unless a subclass overrides this method, since no hook receives
         * them.
         */
        @Override
        public void onVerifyComplete(Device device, boolean result, String msg) { }

        /**
         * Left empty, so a subclass that wants the ScanError or the message must override this
         * itself; onScanComplete only sees the number form.
         */
        @Override
        public void onScanFinished(int deviceNo, ScanError errNo, int count, String msg)
        {

        }

        @Override
        public void onDeviceRemoved(java.lang.String address, int deviceNo)
        {

        }

        @Override
        public void onReadingComplete(Device device, boolean userReq, long timestamp)
        {

        }

        /**
         * The timestamp is dropped here, and onDeviceReady receives only the device.
         */
        @Override
        public void onReadingReady(Device device, long timestamp)
        {
            onDeviceReady(device);
        }

        @Override
        public void onNotification(Device device, int id, byte[] payload, long timestamp)
        {
            onNotificationReceived(device, id, payload, timestamp);
        }

        @Override
        public void onDisconnected(Device device,  long timestamp)
        {

        }

        @Override
        public void onBatteryLevelChanged(Device device, int level, long timestamp)
        {

        }

        @Override
        public void onRssiChanged(Device device, int rssi)
        {

        }

        @Override
        public void onMessage(Device device, String msg, long timestamp)
        {

        }

        @Override
        public void onServiceRequestComplete(int transport, boolean userRequested, java.lang.String msg, String appKey)
        {

        }

        /**
         * For example, result false with a failure message arrives as
         * onAvailabilityChanged(device, false, msg).
         */
        @Override public void onRequestComplete(Device device, boolean result, String msg)
        {
            onAvailabilityChanged(device, result, msg);
        }
    }

    /**
     * Disconnect from all known devices
     */

    public abstract void                        disconnectAll( );

    /**
     * The session is typed as Object, so the compiler does not check it.
     */
    public abstract void                        releaseService( Object session );

    /**
     * Returns an opaque session object, which is the value to hand back to releaseService.
     */
    public abstract Object                      requestService(DeviceManager.DeviceListener listener, String appKey );

    public abstract void                        selectTransports( List transports );

    public abstract Device               getDeviceOfType( java.lang.String address, int deviceType );

    /**
     * Get collection of known devices.
     *
     * @return List of devices
     */

    public abstract List                       getDevices( );

    public abstract boolean                     isAvailable( int transportType, int timeoutMSec );

    /**
     * DeviceBroadcastReceiver resolves each broadcast address here and treats a null result as an
     * unknown device.
     */
    public abstract Device               getDevice( String address);

    /**
     * Scans for timeoutSec seconds on one transport (1 = Bluetooth LE); each device found is
     * broadcast as new, and the end of the scan as scan complete.
     */
    public abstract boolean                     startScan( int transportType, int timeoutSec );

    /** Stops any scan that is running (its end is still broadcast). */
    public abstract void                        cancelScan( );
}
