package talnolix;

import android.content.Context;

import java.util.List;

public abstract class DeviceManager
{
    /**
     * This plain static flag is shared process-wide, and nothing synchronises access to it.
     */
    public static boolean       bluetoothEnabled = false;

    /**
     * Delegates to DeviceManagerImpl. The broadcast receiver calls this for every device-addressed
     * broadcast.
     */
    public static DeviceManager getInstance( Context context )
    {
        return DeviceManagerImpl.getInstance(context);
    }

    public interface DeviceListener
    {
        void    onDeviceNew(Thermometer device, long timestamp);
        void    onDeviceUpdated(Thermometer device, long timestamp);
        /**
         * transport is -100 when the removal broadcast carried no transport extra.
         */
        void    onDeviceRemoved(String address, int transport);
        void    onConnectionStateChanged(Thermometer device, Thermometer.ConnectionState state, long timestamp);
        void    onMessage(Thermometer device, String msg, long timestamp);
        /**
         * nError is 0 or -1 for address-less scan broadcasts, but the raw error number for ones
         * tied to a device.
         */
        void    onScanCompleted(int nError, int count);
        /**
         * reason is null when the broadcast did not include one.
         */
        void    onUnexpectedDisconnect(Thermometer device, String address, DisconnectReason reason, long timestamp);
        void    onRequestComplete(Thermometer device, boolean result, String msg);
        void    onServiceRequestComplete(int transport, boolean userRequested, String msg, String appKey);
        void    onRemoteScanStarted(Thermometer device);
        void    onVerifyComplete(Thermometer deviceNo, boolean result, String msg);
        /**
         * rssi is Integer.MIN_VALUE when the broadcast had no value.
         */
        void    onRssiChanged(Thermometer device, int rssi);
        void    onNotification(Thermometer device, int id, byte[] payload, long timestamp);
        /**
         * deviceNo carries the transport type taken from the intent, not a device number.
         */
        void    onScanFinished( int deviceNo, ScanError errNo, int count, String msg );
        void    onReadingReady( Thermometer device, long timestamp );
        void    onReadingComplete( Thermometer device, boolean userReq, long timestamp );
        void    onDisconnected( Thermometer device,  long timestamp );
        void    onBatteryLevelChanged( Thermometer device, int level, long timestamp );

        /**
         * Sent as a serialized intent extra, and enums serialize by name, so renaming a constant
         * breaks decoding between builds.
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
     * Sent by name as a serialized extra. FAILURE_UNSPECIFIED comes first, so ordinal 0 does not
     * mean success.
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
        /**
         * onDeviceNew, onDeviceUpdated, onConnectionStateChanged, onScanCompleted,
         * onUnexpectedDisconnect, onRemoteScanStarted and onVerifyComplete have no default here,
         * so subclasses must implement them.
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
        public void onReadingComplete(Thermometer device, boolean userReq, long timestamp)
        {

        }

        @Override
        public void onReadingReady(Thermometer device, long timestamp)
        {

        }

        @Override
        public void onNotification(Thermometer device, int id, byte[] payload, long timestamp)
        {

        }

        @Override
        public void onDisconnected(Thermometer device,  long timestamp)
        {

        }

        @Override
        public void onBatteryLevelChanged(Thermometer device, int level, long timestamp)
        {

        }

        @Override
        public void onRssiChanged(Thermometer device, int rssi)
        {

        }

        @Override
        public void onMessage(Thermometer device, String msg, long timestamp)
        {

        }

        @Override
        public void onServiceRequestComplete(int transport, boolean userRequested, java.lang.String msg, String appKey)
        {

        }

        @Override public void onRequestComplete(Thermometer device, boolean result, String msg)
        {

        }
    }

    /**
     * Disconnect from all known devices
     */

    public abstract void                        disconnectAll( );

    /**
     * The callback is typed as Object, so the compiler does not check it.
     */
    public abstract void                        attachCallback( Object callback );

    public abstract Object                      requestService(DeviceManager.DeviceListener listener, String appKey );

    public abstract void                        saveDevices( List devices );

    public abstract Thermometer               getDeviceOfType( java.lang.String address, int deviceType );

    /**
     * Get collection of known devices.
     *
     * @return List of devices
     */

    public abstract List                       getDevices( );

    /**
     * The timeout is in milliseconds, unlike the seconds used by startScanForDevices.
     */
    public abstract boolean                     isAvailable( int transportType, int timeoutMSec );

    /**
     * The receiver treats a null result as an unknown device and logs it.
     */
    public abstract Thermometer               getDevice( String address);
}
