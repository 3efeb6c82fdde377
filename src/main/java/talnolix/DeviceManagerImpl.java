/*
 * Keeps one process-wide device manager that owns the transport adapters the app selected and a
 * map of the devices they found, keyed by address. Adapters report back through the ScanCallback2
 * methods. Those methods update the map and post local broadcasts, which reach each listener
 * through the receiver that requestService registered for it. The device map is read and written
 * under this object's monitor. selectTransports must run before requestService, startScan or
 * isAvailable can find an adapter, since all three look only in the adapter list.
 */
package talnolix;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one DeviceManager of the process: keeps the transports the app asked for (selectTransports),
 * the devices they found (by address) and hands their events to the app's listeners as local
 * broadcasts, which DeviceBroadcastReceiver turns back into DeviceListener calls.
 */
class DeviceManagerImpl extends DeviceManager implements TransportAdapter.ScanCallback2
{
    /**
     * Created lazily by getInstance under the class lock and then kept for the life of the
     * process.
     */
    private static DeviceManagerImpl instance;

    private final Context                 context;
    /**
     * Insertion-ordered, so getDevices lists devices in the order they were first found.
     */
    private final Map<String, Device>     devices  = new LinkedHashMap<String, Device>();
    /**
     * Holds at most one adapter per transport type, as selectTransports checks before adding.
     */
    private final List<TransportAdapter>  adapters = new ArrayList<TransportAdapter>();

    private DeviceManagerImpl(Context context)
    {
        this.context = context;
    }

    public static synchronized DeviceManager getInstance(Context context)
    {
        // Only the first caller's context is used; later calls return the same instance whatever
        // context they pass.
        if (instance == null)
        {
            // The application context is kept rather than the caller's own, and the given context
            // is used only when getApplicationContext returns null.
            Context app = context.getApplicationContext();
            instance = new DeviceManagerImpl(app == null ? context : app);
        }
        return instance;
    }

    private void send(Intent intent)
    {
        // Every broadcast carries its send time in milliseconds.
        intent.putExtra("uk.co.etiltd.talnolix.tmstmp", System.currentTimeMillis());
        // Local broadcasts stay inside the process and reach the receivers registered through
        // BroadcastHelper.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private TransportAdapter adapterOfType(int transportType)
    {
        for (TransportAdapter adapter : adapters)
        {
            // Returns null when the type was never selected.
            if (adapter.getType() == transportType) return adapter;
        }
        return null;
    }

    /** Only transport 1, Bluetooth LE, is served here. */
    @Override
    public synchronized void selectTransports(List transports)
    {
        for (Object transport : transports)
        {
            // Entries are compared as Integer values. A list holding 1 adds the Bluetooth LE
            // adapter once, even when 1 is repeated or the method is called again, and every other
            // value is ignored.
            if (Integer.valueOf(1).equals(transport) && adapterOfType(1) == null)
            {
                adapters.add(new BleAdapter(context, this));
            }
        }
    }

    @Override
    public Object requestService(DeviceManager.DeviceListener listener, String appKey)
    {
        // Each call registers its own receiver bound to this listener and app key, and that
        // receiver is the session object releaseService later unregisters.
        DeviceBroadcastReceiver receiver = new DeviceBroadcastReceiver(listener, appKey);
        BroadcastHelper.register(context, receiver);
        // Each selected adapter's availability goes to listeners at once. With no adapters
        // selected, no completion broadcast is sent.
        for (TransportAdapter adapter : adapters)
        {
            Intent intent = new Intent("uk.co.etiltd.talnolix.svrqcmpl");
            intent.putExtra("uk.co.etiltd.talnolix.dtrntyp", adapter.getType());
            intent.putExtra("uk.co.etiltd.talnolix.rqok", adapter.isServiceConnected());
            if (!adapter.isServiceConnected())
            {
                intent.putExtra("uk.co.etiltd.talnolix.rqfailmsg", "Bluetooth is not available");
            }
            intent.putExtra("uk.co.etiltd.talnolix.apky", appKey);
            send(intent);
        }
        return receiver;
    }

    /** Releases the session that requestService returned. */
    @Override
    public void releaseService(Object session)
    {
        BroadcastHelper.unregister(context, session);
    }

    @Override
    public synchronized Device getDevice(String address)
    {
        return devices.get(address);
    }

    @Override
    public synchronized Device getDeviceOfType(String address, int deviceType)
    {
        Device device = devices.get(address);
        // For example, a stored device with device number 3 is returned for deviceType 3 and null
        // for deviceType 2.
        return (device != null && device.getDeviceNumber() == deviceType) ? device : null;
    }

    @Override
    public synchronized List getDevices()
    {
        // Returns a copy, so callers can iterate it while scans add or remove entries.
        return new ArrayList<Device>(devices.values());
    }

    /** Closes every open link. */
    @Override
    public void disconnectAll()
    {
        // Iterates the snapshot from getDevices, so the map can change during the loop without
        // affecting it.
        for (Object device : getDevices())
        {
            if (((Device) device).isConnected()) ((Device) device).disconnect();
        }
    }

    @Override
    public boolean isAvailable(int transportType, int timeoutMSec)
    {
        TransportAdapter adapter = adapterOfType(transportType);
        return adapter != null && adapter.isServiceConnected();
    }

    @Override
    public boolean startScan(int transportType, int timeoutSec)
    {
        TransportAdapter adapter = adapterOfType(transportType);
        // An unselected transport fails at once with the same completion broadcast a finished scan
        // sends, carrying FAILURE_DEVICE_TYPE_NOT_SUPPORTED.
        if (adapter == null)
        {
            Intent intent = new Intent("uk.co.etiltd.talnolix.dscncmplt");
            intent.putExtra("uk.co.etiltd.talnolix.dscnerrnum", DeviceManager.ScanError.FAILURE_DEVICE_TYPE_NOT_SUPPORTED);
            intent.putExtra("uk.co.etiltd.talnolix.dtrntyp", transportType);
            send(intent);
            return false;
        }
        return adapter.startScanForDevices(timeoutSec);
    }

    @Override
    public void cancelScan()
    {
        for (TransportAdapter adapter : adapters)
        {
            adapter.cancelScan();
        }
    }

    // ScanCallback2

    @Override
    public void onDeviceFound(TransportAdapter adapter, Device device)
    {
        // Only the map update holds the lock, and the broadcast is sent after it is released.
        synchronized (this)
        {
            // A repeat sighting keeps the first stored device, but the new-device broadcast is
            // still sent each time.
            if (!devices.containsKey(device.getAddress())) devices.put(device.getAddress(), device);
        }
        Intent intent = new Intent("uk.co.etiltd.talnolix.dnew");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", device.getAddress());
        send(intent);
    }

    @Override
    public void onScanFinished(TransportAdapter adapter, DeviceManager.ScanError error, List found)
    {
        Intent intent = new Intent("uk.co.etiltd.talnolix.dscncmplt");
        intent.putExtra("uk.co.etiltd.talnolix.dscnerrnum", error);
        // A null list is reported as zero devices found.
        intent.putExtra("uk.co.etiltd.talnolix.dcount", found == null ? 0 : found.size());
        intent.putExtra("uk.co.etiltd.talnolix.dtrntyp", adapter.getType());
        intent.putExtra("uk.co.etiltd.talnolix.dmsg", error.getMessage());
        send(intent);
    }

    @Override
    public void onDeviceLost(TransportAdapter adapter, Device device)
    {
        synchronized (this)
        {
            // Removing an address that is not stored leaves the map unchanged, and the broadcast
            // still goes out.
            devices.remove(device.getAddress());
        }
        Intent intent = new Intent("uk.co.etiltd.talnolix.ddel");
        intent.putExtra("uk.co.etiltd.talnolix.daddr", device.getAddress());
        intent.putExtra("uk.co.etiltd.talnolix.dtrntyp", adapter.getType());
        send(intent);
    }
}
