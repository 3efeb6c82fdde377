package talnolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A {@link Device} whose data is polled from the cloud.
 */
class CloudDevice extends BaseDevice {
    private static String TAG = "CloudDevice";
    // Grace period, in ms, after the data's expiry time before an error disconnects the device
    static long mStaleThresholdMs = 1000;
    /**
     * In WAIT_NO_UPDATES, this much quiet time (15 s) ends the wait and publishes the data.
     */
    private final int mNoUpdateTimeoutMs = 15000;

    private PacketParser mParser;
    private CloudAdapter mOwner;
    private int mSensorCount;
    private boolean mRefreshPending;

    private String mDisplayName;
    private String mDeviceKey = "";
    private boolean mAutoReconnect;
    // The latest data received
    private DeviceData mCurrentData;
    // Snapshot of the data last published
    private DeviceData mReportedData;
    // Whether data has been published since connecting
    private boolean mDataPublished = false;
    private long mLastRequestTime = 0;
    /**
     * NORMAL polls at the normal interval and publishes on settings changes. WAIT_INSTRUMENT waits
     * for a broadcast newer than mLastRequestTime. WAIT_NO_UPDATES polls every 2 s until the
     * updates stop.
     */
    private final int STATE_NORMAL = 0;
    private final int STATE_WAIT_INSTRUMENT = 1;
    private final int STATE_WAIT_NO_UPDATES = 2;

    private int mState = STATE_NORMAL;

    // Last time an update was seen while waiting for updates
    private long mLastUpdateTime = 0;
    private BroadcastReceiver mNetworkReceiver;
    private int mPollIntervalMs = 10000;
    private int mNormalPollIntervalMs = 10000;
    // Broadcast/Settings timestamps
    private long mSettingsTime = 0;
    private long mBroadcastTime = 0;

    /**
     * DateFormat used for timestamp logging
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    CloudDevice(Context context, String id, CloudAdapter owner) {
        super(context, id, 2, Device.ConnectionState.UNREGISTERED);
        mDeviceKey = NameCodec.removePrefix(id);
        mDisplayName = NameCodec.addPrefix(mDeviceKey) + " Therma WiFi";
        mOwner = owner;
        mParser = owner.getCloudClient();
        mReportedData = new DeviceData();
        mCurrentData = new DeviceData();
        mAutoReconnect = false;
        // While not connected, each connectivity change calls refresh.
        registerNetworkReceiver(getContext());
    }

    private void logUpdate(long broadcastTime, boolean broadcastChanged, long settingsTime, boolean settingsChanged) {
        String broadcastOut = TIME_FORMAT.format(new Date(broadcastTime));
        String settingsOut = TIME_FORMAT.format(new Date(settingsTime));
        String requestTime = TIME_FORMAT.format(new Date(mLastRequestTime));
        Log.d(TAG, String.format("UPDATED SETTINGS: Request@%s Broadcast@%s%s Settings@%s%s",
                requestTime,
                broadcastOut, broadcastChanged ? "*" : " ",
                settingsOut, settingsChanged ? "*" : " "));
    }

    /**
     * 'Apply' the data passed in:
     * Mark device as Connected if it is not already
     * Set current data to the new data
     * Broadcast the latest timestamp
     * @param data the received data
     */
    private void applyData(DeviceData data) {
        // The channel count is updated before setConnected and the broadcast, so listeners see a
        // sensor list that matches the new data.
        if (getState() != Device.ConnectionState.CONNECTED) {
            setState(Device.ConnectionState.CONNECTED, System.currentTimeMillis());
        }
        mCurrentData = data;
        // updates the number of channels available
        setSensorCount(data.getSensorCount());
        if (!isConnectionReady()) {
            setConnected(true);
        }
        // Broadcasts the newer of the two timestamps. For example, broadcast 1000 and settings
        // 1500 broadcasts 1500.
        broadcastUpdate(Math.max(mBroadcastTime, mSettingsTime));
    }

    /**
     * Registers a receiver that refreshes the device on connectivity changes while it is not connected
     * @param context context to register the receiver with
     */
    private void registerNetworkReceiver(final Context context) {
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("NETWORK",
                        String.format("NETWORK CHANGE -> %s, mAutoReconnect is %s",
                                isNetworkAvailable() ? "AVAILABLE" : "NOT AVAILABLE,",
                                mAutoReconnect ? "true" : "false"));

                // if the device is NOT connected, or connecting to the device
                if (!isConnected()) {
                    // refresh only cancels the pending fetch when auto reconnect is off.
                    refresh();

                }
            }
        };

        // registerReceiver with a networkChangeListener
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Handle exceptions thrown while polling
     * @param e Exception
     */
    private void handleFetchError(Exception e) {
        Log.e(TAG, "FETCH ERROR", e);

        // Determine status code of the Exception to generate appropriate error message
        if (e instanceof CloudException) {
            CloudException exception = (CloudException) e;
            int status = exception.getErrorCode();

            ConnectivityManager connectivityManager = (ConnectivityManager) mOwner.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            // No active network gives NO_INTERNET. A connected network passes the exception
            // message through. Otherwise a status-specific text is used with the status appended,
            // for example text + "504".
            if (info == null) {
                reportError(this.getContext().getString(ResourceIds.messageId), DeviceManager.DeviceListener.DisconnectReason.NO_INTERNET);
            }
            // We have internet
            else if (info.isConnectedOrConnecting()) {
                reportError(exception.getMessage(),DeviceManager.DeviceListener.DisconnectReason.UNEXPECTED);
            }
            // No internet
            else if (status == 408 || status == 504) {
                reportError(this.getContext().getString(ResourceIds.iconId) + status, DeviceManager.DeviceListener.DisconnectReason.UNEXPECTED);
            }
            // 0 or other status code; display generic message to alert user there is no internet
            else {
                reportError(this.getContext().getString(ResourceIds.bannerId) + status, DeviceManager.DeviceListener.DisconnectReason.UNEXPECTED);
            }
        }
        // There was an error parsing the data from the cloud server
        else if ( e instanceof ParseException) {
            reportError("Unexpected Error|invalid data received from cloud", DeviceManager.DeviceListener.DisconnectReason.UNEXPECTED);
        }
        // Error not in our control
        else {
            reportError("Unexpected Error|" +e.getLocalizedMessage(), DeviceManager.DeviceListener.DisconnectReason.UNEXPECTED);
        }
    }

    /**
     * Report an error to the user, disconnecting if there is no fresh data
     * @param message error message
     * @param errorKind kind of error
     */
    private void reportError(String message, DeviceManager.DeviceListener.DisconnectReason errorKind) {
        // - Error, no data
        if (mCurrentData == null) {
            setState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            broadcastUnlinked(message, errorKind);
            cancelPendingFetch();
        }
        // - Data exists
        else {
            // Data is stale; disconnect
            if (mCurrentData.getExpiryTime() + mStaleThresholdMs < System.currentTimeMillis()) {
                setState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
                broadcastUnlinked(message, errorKind);
                cancelPendingFetch();
            }
        }
    }

    /** Whether we are currently Connected or trying to Connect */
    private boolean isConnectingOrConnected() {
        Device.ConnectionState state = getState();
        return state == Device.ConnectionState.CONNECTED || state == Device.ConnectionState.CONNECTING;
    }

    /**
     * Disconnect (or stop trying to connect) from the device.
     * Leave with state "disconnected".
     * Resets mAutoReconnect to autoReconnect
     * @param autoReconnect whether to automatically initiate another connection when we get back online
     */
    private void disconnect(boolean autoReconnect) {
        // Does nothing when not connected, so mAutoReconnect is left unchanged in that case.
        if (isConnected()) {
            cancelPendingFetch();

            mAutoReconnect = autoReconnect;
            setConnected(false);

            // Reset data
            mCurrentData = new DeviceData();
            mReportedData = mCurrentData.copy();
            mDataPublished = false;
            mSettingsTime = 0;
            mBroadcastTime = 0;

            setState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
        }
    }

    private String stateName(int state) {
        switch (state) {
            case STATE_NORMAL:
                return "NORMAL";
            case STATE_WAIT_INSTRUMENT:
                return "WAIT_FOR_INSTRUMENT";
            case STATE_WAIT_NO_UPDATES:
                return "WAIT_FOR_NO_FURTHER_UPDATES";
            default:
                return "???";
        }
    }

    /**
     * Connect to a device
     */
    private void initiateConnection() {
        Log.d(TAG, mDeviceKey + "initiateConnection");
        setState(Device.ConnectionState.CONNECTING, new Date().getTime());
        //set previous current data to zero
        mCurrentData = new DeviceData();
        mBroadcastTime = 0;
        mSettingsTime = 0;
        // Poll for any outstanding packets
        initiateFetch();
    }

    private void initiateFetch() {
        Log.d(TAG, mDeviceKey + " initiateFetch");
        runFetchNow();
    }

    private void resetCaches() {
        refreshSensors();
        for (Sensor c : (List<Sensor>) getSensors()) {
            ((SensorChannel) c).clearCache();
        }
    }

    private void cancelPendingFetch() {
        Log.d(TAG, mDeviceKey + " cancelPendingFetch");
        if (mOwner.getWorkerHandler() != null) {
            mOwner.getWorkerHandler().removeCallbacks(mFetchTask);
        }
    }

    private void scheduleFetch() {
        // Attempt to cancel any existent pending fetches then schedule a fetch
        // with the pollinterval
        cancelPendingFetch();
        // If we have a nonzero pollinterval
        if (mPollIntervalMs > 0) {
            // Schedule a pending packet fetch to run after the pollInterval
            mOwner.getWorkerHandler().postDelayed(mFetchTask, mPollIntervalMs);
        }
    }

    private void runFetchNow() {
        Log.d(TAG, mDeviceKey + " runFetchNow()");
        // Run the packet fetch right now in the background
        mOwner.getWorkerHandler().post(mFetchTask);
    }


    /**
     * Runs on the worker handler. The second state check matters because poll may set DISCONNECTED
     * through reportError, and then the task is not rescheduled.
     */
    Runnable mFetchTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, mDeviceKey + " mFetchTask run()");
            // Attempt to fetch packets
            if (isConnectingOrConnected()) {
                poll();
                fetchPackets();
            }
            // If we are connecting or connected, reschedule the fetchpackets
            if (isConnectingOrConnected())
                scheduleFetch();
        }
    };

    private void poll() {

        Log.d(TAG, getDeviceKey() + ": POLLING, STATE=" + stateName(mState));
        try {
            DeviceData data = mParser.getCachedInstrument(this);
            // -- Data was found
            if (data != null) {

                // Changed means strictly newer. The stored times take the received values even
                // when they are older.
                long broadcastTime = data.getTimestamp();
                long settingsTime = data.getSettingsTime();

                // Check if broadcast or settings timestamp has changed
                boolean broadcastChanged = mBroadcastTime < broadcastTime;
                boolean settingsChanged = mSettingsTime < settingsTime;

                // Set timestamps to timestamps received from the instrument
                mBroadcastTime = broadcastTime;
                mSettingsTime = settingsTime;

                // Apply and log the data if it has changed
                if (broadcastChanged || settingsChanged) {
                    applyData(data);
                    logUpdate(mBroadcastTime, broadcastChanged, mSettingsTime, settingsChanged);
                }

                // - Check for 'WAIT_FOR_INSTRUMENT' state
                if (mState == STATE_WAIT_INSTRUMENT) {
                    // Broadcast timestamp has been updated
                    if (mLastRequestTime < mBroadcastTime) {
                        transitionState(STATE_WAIT_NO_UPDATES, "Broadcast timestamp updated");
                        mLastUpdateTime = System.currentTimeMillis();
                    }
                }

                // Wait for no further updates state
                else if (mState == STATE_WAIT_NO_UPDATES) {
                    // Reset counter if we got a settings change
                    if (settingsChanged) {
                        mLastUpdateTime = System.currentTimeMillis();
                    }
                    // Further broadcast received
                    else if (broadcastChanged) {
                        publishData();
                        transitionState(STATE_NORMAL, "Further broadcast from unit");
                    }
                    // 15 seconds without an update
                    else if (System.currentTimeMillis() - mLastUpdateTime > mNoUpdateTimeoutMs) {
                        publishData();
                        transitionState(STATE_NORMAL, String.format("%.2f seconds without an update",
                                (System.currentTimeMillis() - mLastUpdateTime) / 1000f));
                    }
                }

                // Normal state
                else if (mState == STATE_NORMAL) {
                    // Updating settings, or nothing published yet
                    if (settingsChanged || !mDataPublished) {
                        publishData();
                    }
                }

                // If the data has expired, apply it again
                if (data.getExpiryTime() < System.currentTimeMillis()) {
                    applyData(data);
                }
            }
        } catch (Exception e) {
            // Any exception, including a failure in applyData, ends the poll here. The refresh is
            // still reported complete below.
            handleFetchError(e);
        }

        // If a refresh is pending, broadcast that it has finished
        if (mRefreshPending) {
            broadcastRefreshComplete(true);
            mRefreshPending = false;
        }
    }

    private void publishData() {
        // Publishes a copy, so later replacement of mCurrentData does not change what listeners
        // read from the snapshot.
        mReportedData = mCurrentData.copy();
        mDataPublished = true;
        mOwner.getDataListener().onDataPublished(mOwner, this);
    }

    private void fetchPackets() {
        Log.d(TAG, getDeviceKey() + ": fetchPackets()");
        try {
            // get the pending packet times
            List<Long> packetTimes = new ArrayList<>();
            // Each pending packet time is sent as notification 7. Failures are only logged and
            // never disconnect.
            mParser.getPackets(mOwner, packetTimes);
            for (int i = 0; i < packetTimes.size(); i++) {
                // Send each offline packet time as a notification
                broadcastNotification(7, null, packetTimes.get(i));
            }
        } catch (Exception exception) {
            Log.e(TAG, "fetchPackets() threw an exception", exception);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Number of Channels available on device
     */
    @Override
    public int getSensorCount() {
        return mSensorCount;
    }

    /**
     * Set the number of channels for the device, clear the cache if the number has changed
     * @param sensorCount: new number of channels
     */
    void setSensorCount(int sensorCount) {
        int oldSensorCount = mSensorCount;
        mSensorCount = sensorCount;
        // Caches are cleared only when the count changes, so the same count keeps the last valid
        // readings.
        if (sensorCount != oldSensorCount) {
            resetCaches();
        }
    }

    void transitionState(int newState, String message) {
        Log.d(TAG, mDeviceKey + " STATE TRANSITION -> " +
                stateName(newState) + " : " + message);

        mState = newState;
        // If we are waiting for no further updates, have a temporary shorter pollinterval
        if (newState == STATE_WAIT_NO_UPDATES) {
            mPollIntervalMs = 2000;
        }
        // Non wait state, seto to normal polltransition
        else {
            // If the pollinterval is filled then update it
            if (mNormalPollIntervalMs >= 1000) {
                mPollIntervalMs = mNormalPollIntervalMs;
            }
            // Pollinterval is too short so set to 10 seconds
            else {
                mPollIntervalMs = 10000;
            }
        }

    }
    /**
     * Set the display name of the device
     * @param name
     */
    void setDisplayName( String name) {
        mDisplayName = name;
    }


    /**********************************************************************************************
     *                                         Getters
     **********************************************************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBatteryLevel() {
        // raw battery level reported by the device
        float rawLevel = mCurrentData.getBatteryLevel();
        // A raw level of 200 gives 100%
        float highestLevel = 200;
        // A raw level of 140 gives 0%
        float lowestLevel = 140;
        float range = highestLevel - lowestLevel;
        // For example, raw level 170 gives (170 - 140) * 100 / 60 = 50. Values of 200 or above give
        // 100, and values of 140 or below give 0.
        float batteryLevel = (rawLevel - lowestLevel) * 100f / range;
        // Clamp the battery level to be between 0 and 100
        if (batteryLevel > 100) {
            batteryLevel = 100;
        }
        if (batteryLevel < 0) {
            batteryLevel = 0;
        }
        return (int) batteryLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mDisplayName;
    }

    public String getDeviceKey() {
        return mDeviceKey;
    }

    /**********************************************************************************************
     *                                         Setters
     **********************************************************************************************/

    /**
     * Starts a connection to the device and enables automatic reconnection.
     * @throws DeviceException if the service is not connected or the device is not available
     */
    @Override
    public void connect() throws DeviceException {
        // Throws before changing any state. Auto reconnect is set only when the connection is
        // started.
        if (!mOwner.isServiceConnected()) {
            throw new DeviceException("Service is not connected");
        }
        if (getState() == Device.ConnectionState.UNAVAILABLE) {
            throw new DeviceException("Device is not available");
        }
        mAutoReconnect = true;
        // Attempt to connect to the device
        initiateConnection();
    }

    /**
     * Disconnects from the device and disables automatic reconnection.
     * See disconnect(boolean) method
     */
    @Override
    public void disconnect() {
        // Passes false, so a network change will not reconnect afterwards.
        disconnect(false);
    }

    /**
     * Generic refresh method.
     * If the device is connected, fetches again, or disconnects if the network is gone.
     * If the device is disconnected and auto reconnect is set, connects when the network is available.
     */
    public void refresh() {
        Log.d(TAG, mDeviceKey + " refresh()");
        // Cancel any fetch since we are reseting the connection
        cancelPendingFetch();

        // Currently connected to the device
        if (isConnected()) {
            // Not connected to the network anymore so disconnect from the instrument
            if (!isNetworkAvailable()) {
                Log.d(TAG, mDeviceKey + ": refresh(): no longer reachable => disconnect");
                // Keep the current auto reconnect setting
                disconnect(mAutoReconnect);
                broadcastRefreshComplete(true);
            }
            // Still connected to the device
            else {
                Log.d(TAG, mDeviceKey + ": refresh(): still connected : Initiate Fetch");
                initiateFetch();
                mRefreshPending = true;
            }
        }
        // Disconnected from the device
        else if (mAutoReconnect) {
            if (isNetworkAvailable()) {
                Log.d(TAG, mDeviceKey + ": refresh(): autoReconnect flag set : Initiate Connection");
                // Attempt to connect to the device
                initiateConnection();
                mRefreshPending = true;
            }
            // Attempted to connect but no internet
            else {
                Log.d(TAG, mDeviceKey + ": refresh(): autoReconnect flag not set : no internet so not initating connection");
                // Broadcast that the refresh is now complete since we cannot connect
                broadcastRefreshComplete(true);
            }
        }
    }


    @Override
    protected Sensor createSensor(int index) {
        return new SensorChannel(index);
    }

    class SensorChannel extends BaseReading {

        private BaseReading.ReadingValue cachedValue = null;

        private SensorChannel(int _index) {
            super(_index);
        }

        private void clearCache() {
            cachedValue = null;
        }


        /**
         * Returns the latest valid reading value for this channel.
         * Readings with a value of 8888 are ignored.
         *
         * @return the last valid value, or -9999 if none has been seen
         */
        @Override
        public float getTemperature() {
            // Throws if the index is beyond the data's sensor slots. Readings of 8888 never
            // replace the cache. -9999 is returned until a valid reading arrives or after the
            // channel count changes.
            BaseReading.ReadingValue reading = mCurrentData.getSensorReading(getIndex());
            if (reading != null && reading.getValue() != 8888f) {
                cachedValue = reading;
            }
            return cachedValue != null ? cachedValue.getValue() : -9999;
        }

        @Override
        public Device getDevice() {
            return CloudDevice.this;
        }
    }


}
