/*
 * Holds the shared state of one device (address, device number, connection state, sensor list,
 * signal strength and a ready flag) and reports changes to it as local broadcasts inside the app.
 * Subclasses supply the sensor count and build each sensor, and refreshSensors fits the list to
 * that count. Every broadcast carries the device's address, added by each broadcast method, and a
 * timestamp added by sendBroadcast. A device counts as ready only after its state is CONNECTED and
 * setConnected(true) is then called.
 */
package talnolix;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

abstract class BaseDevice implements Device {

    private String address;
    private int deviceNumber;
    private ConnectionState state;
    private List sensorList;
    private int rssi;
    private boolean connectedFlag;
    private final Context context;

    protected BaseDevice(Context context, String address, int deviceNumber, ConnectionState state) {
        this.state = ConnectionState.UNKNOWN;
        sensorList = new ArrayList();
        // 0x80000000 is Integer.MIN_VALUE; getRssi returns it until setRssi stores a reading.
        rssi = 0x80000000;
        connectedFlag = false;
        this.context = context;
        this.deviceNumber = deviceNumber;
        this.address = address;
        this.state = state;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process, and every
     * broadcast path ends here, so each one gets the timestamp extra.
     */
    private void sendBroadcast(Intent intent, long timestamp) {
        intent.putExtra("uk.co.etiltd.talnolix.tmstmp", timestamp);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastWithDaddr(String action, String extra, String extraValue, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra(extra, extraValue);
        sendBroadcast(intent, timestamp);
    }

    private void broadcastWithAddress(String action, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        sendBroadcast(intent, timestamp);
    }

    public abstract int getSensorCount();

    protected BaseDevice(Context context, String address, int deviceNumber) {
        this(context, address, deviceNumber, ConnectionState.UNKNOWN);
    }

    public int getRssi() {
        return rssi;
    }

    public final List getSensors() {
        return sensorList;
    }

    protected abstract Sensor createSensor(int device);

    protected Context getContext() {
        return context;
    }

    /**
     * Ready needs both a CONNECTED state and the flag. A state other than CONNECTED also clears
     * the flag, so after a reconnect setConnected(true) must be called again before this returns
     * true.
     */
    public boolean isConnectionReady() {
        boolean result = true;
        if (state != ConnectionState.CONNECTED) {
            connectedFlag = false;
            result = false;
        } else if (!connectedFlag) {
            result = false;
        }
        return result;
    }

    /**
     * Grows the list by appending createSensor(index) for each index the list lacks, then trims
     * from the end. For example, with a count of 3 and one sensor held, sensors 1 and 2 are
     * created; with a count of 1 and three held, indices 2 and then 1 are removed.
     */
    protected final void refreshSensors() {
        List sensors = getSensors();
        int sensorCount = getSensorCount();
        // Each append raises the size by one, so the sensor appended for a given index lands at
        // that index.
        for (int index = 0; index < sensorCount; index++) {
            if (index >= sensors.size()) {
                addSensor(createSensor(index));
            }
        }
        int count = sensors.size();
        while (count > sensorCount) {
            sensors.remove(--count);
        }
    }

    protected void notifyReady() {
        broadcastWithAddress("uk.co.etiltd.talnolix.drdy", System.currentTimeMillis());
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device{");
        appendInfo(sb);
        sb.append("\n}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the same concrete class with the same device number and address. hashCode
        // uses the address alone, so equal devices always share a hash.
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj.getClass() == getClass()) {
            Device other = (Device) obj;
            result = (getDeviceNumber() == other.getDeviceNumber()) && getAddress().equals(other.getAddress());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public final Sensor getSensor(int sensorNumber) {
        Sensor result = null;
        // Also checking getSensorCount hides sensors the list still holds beyond the current count
        // until refreshSensors trims them; such an index returns null.
        if (sensorNumber < 0 || sensorNumber >= sensorList.size() || sensorNumber >= getSensorCount()) {
            result = null;
        } else {
            result = (Sensor) sensorList.get(sensorNumber);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    protected void broadcastRssi(int value, long timestamp) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.drssi");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.drssival", value);
        sendBroadcast(intent, timestamp);
    }

    protected void broadcastNotification(int id, byte[] payload, long timestamp) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.dnot");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.dnotid", id);
        intent.putExtra("uk.co.etiltd.talnolix.dnotpyld", payload);
        sendBroadcast(intent, timestamp);
    }

    protected void broadcastUpdate(long timestamp) {
        broadcastWithAddress("uk.co.etiltd.talnolix.dupd", timestamp);
    }

    /**
     * Broadcasts only on a real change, so setting the same state again is silent. The ready flag
     * is not touched here.
     */
    void setState(ConnectionState state, long timestamp) {
        ConnectionState oldState = this.state;
        this.state = state;
        if (oldState != state) {
            broadcastWithAddress("uk.co.etiltd.talnolix.dcnxchng", timestamp);
        }
    }

    protected final void addSensor(Sensor sensor) {
        sensorList.add(sensor);
    }

    protected void broadcastCacheUpdate(Sensor sensor, byte type, int sizeInfo, long timestamp) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.cacheup");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.sensindex", sensor.getIndex());
        intent.putExtra("uk.co.etiltd.talnolix.uptype", type);
        intent.putExtra("uk.co.etiltd.talnolix.upcount", sizeInfo);
        sendBroadcast(intent, timestamp);
    }

    protected void broadcastMessage(String msgContent, long timestamp) {
        // The state becomes UNSUPPORTED first, so any state-change broadcast goes out before the
        // message broadcast.
        setState(ConnectionState.UNSUPPORTED, timestamp);
        broadcastWithDaddr("uk.co.etiltd.talnolix.dmsg", "uk.co.etiltd.talnolix.dmsgcontent", msgContent, timestamp);
    }

    protected void broadcastUnlinked(String deviceName, DeviceManager.DeviceListener.DisconnectReason reason) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.unxdscn");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.ddr", reason);
        // The name extra is present only when a name is given; receivers must allow for it being
        // absent.
        if (deviceName != null) {
            intent.putExtra("uk.co.etiltd.talnolix.sysmsg", deviceName);
        }
        // Unlike most broadcast methods, this one and broadcastRefreshComplete stamp the current
        // time rather than taking a caller's timestamp.
        sendBroadcast(intent, System.currentTimeMillis());
    }

    protected void appendInfo(StringBuilder builder) {
        builder.append("\n\tNAME: " + getName());
        builder.append("\n\tADDRESS: " + getAddress());
        builder.append("\n\tCONNECTION STATE: " + getState().toString());
        builder.append("\n\tBATTERY LEVEL:" + getBatteryLevel());
        builder.append("\n\tRSSI:" + getRssi());
    }

    /**
     * Passing true sets the flag and sends the ready broadcast only when the state is CONNECTED
     * and the flag was not yet set, so notifyReady fires once per ready period. Passing false
     * clears the flag without any broadcast.
     */
    void setConnected(boolean flag) {
        if (flag) {
            if (!(connectedFlag || state != ConnectionState.CONNECTED)) {
                connectedFlag = true;
                notifyReady();
                return;
            }
            return;
        }
        connectedFlag = false;
    }

    protected void broadcastBattery(int batteryLevel, long timestamp) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.dbat");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.dbatlev", batteryLevel);
        sendBroadcast(intent, timestamp);
    }

    protected void broadcastRefreshComplete(boolean success) {
        Intent intent = new Intent("uk.co.etiltd.talnolix.drfrcmplt");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.usrref", success);
        sendBroadcast(intent, System.currentTimeMillis());
    }

    protected void setRssi(int rssiValue) {
        rssi = rssiValue;
    }
}
