/*
 * Base class for one transport's device scan. startScanForDevices checks the service, arms a
 * timeout and calls the subclass's performScan, which reports each find through addDevice. The
 * scan ends when the subclass calls handleScanComplete, which cancels the timeout, lets
 * adjustResults post-process and tells the ScanCallback2. It can also end when the timeout fires
 * and calls cancelScan. One devices list is reused across scans and handed to the callback
 * directly.
 */
package talnolix;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

abstract class TransportAdapter
{
    /**
     * onScanFinished gets a null list when a scan is refused before it starts.
     */
    interface ScanCallback2
    {
        void    onDeviceFound(TransportAdapter adapter, Device device );
        void    onScanFinished(TransportAdapter adapter, DeviceManager.ScanError error, List devices);
        void    onDeviceLost( TransportAdapter adapter, Device device );
    }

    private final Context         context;
    private final String          name;
    private final int             transportType;
    private final ScanCallback2   callback;
    /**
     * Non-null only while a timeout is pending; onTimeout and handleScanComplete both clear it
     * after removing the posted task.
     */
    private       Handler         timeoutHandler;
    /**
     * Filled by addDevice and cleared at the start of each scan. The callback receives this same
     * object, so a listener that keeps it will see it emptied by the next scan.
     */
    private       List            devices;
    /**
     * Created once per adapter so that removeCallbacks can find the exact task posted for the
     * timeout.
     */
    private final Runnable        stopRunnable = new Runnable( )
    {
        @Override
        public void run()
        {
            onTimeout( );
        }
    };

    TransportAdapter(Context context, int transportType, String name, ScanCallback2 callback)
    {
        this.context           = context;
        this.name              = name;
        this.callback          = callback;
        this.transportType     = transportType;
        this.devices           = new ArrayList();
    }

    /**
     * Runs when the timeout elapses: it drops the pending task and asks the subclass to stop,
     * leaving any completion report to the subclass.
     */
    private void onTimeout( )
    {
        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacks(stopRunnable);
            timeoutHandler = null;
        }

        cancelScan( );
    }

    abstract void       performScan( );
    abstract boolean    cancelScan( );
    abstract boolean    isServiceConnected();
    protected abstract boolean  isScanning( );

    private String getServiceName()
    {
        return ByteUtils.transportName(getType());
    }

    /**
     * Reports the current list without running adjustResults or cancelling the timeout, unlike
     * handleScanComplete.
     */
    final void  notifyCompleted(DeviceManager.ScanError error)
    {
        getCallback( ).onScanFinished(this, error, devices);
    }

    /**
     * Subclass hook that runs before results are reported; it is called with a null list when the
     * service is not connected.
     */
    protected void adjustResults(DeviceManager.ScanError error, List devices)
    {
        DefaultSampler.logger.debug("TransportAdapter","No post-scan adjustments");
    }

    boolean  startScanForDevices(int timeoutSec)
    {
        boolean result = true;

        DefaultSampler.logger.debug("TransportAdapter","startScanForDevices: " + getServiceName());

        // Cleared before the checks, so even a refused scan empties the previous results.
        devices.clear();

        if (!isServiceConnected())
        {
            DefaultSampler.logger.error("TransportAdapter", String.format("Scan error, service (%s) not connected.", getServiceName()));
            DeviceManager.ScanError error = DeviceManager.ScanError.FAILURE_SERVICE_NOT_CONNECTED;
            // Only this refusal runs adjustResults; the scan-in-progress refusal below skips it.
            adjustResults(error, null);
            getCallback().onScanFinished(this, error, null);
            result = false;
        }
        else if (isScanning())
        {
            DefaultSampler.logger.error("TransportAdapter", String.format("Scan error, Already scanning for service: %s", getServiceName()));
            getCallback().onScanFinished(this, DeviceManager.ScanError.FAILURE_SCAN_IN_PROGRESS, null);
            result = false;
        }
        else
        {
            DefaultSampler.logger.debug("TransportAdapter", "Scan started for " + getServiceName());

            // Handler() binds to the calling thread's Looper, so this method must run on a thread
            // that has one. The delay is in milliseconds; for example, timeoutSec 30 posts the
            // stop after 30000 ms.
            timeoutHandler = new Handler( );
            timeoutHandler.postDelayed( stopRunnable, timeoutSec * 1000 );
            // The timeout is armed before performScan, so a scan that never reports completion is
            // still stopped.
            performScan();
        }

        return result;
    }

    void addDevice( Device device )
    {
        // Added before the callback runs, so the callback already finds the device in the list.
        devices.add(device);                                // update list of devices found during scan
        getCallback( ).onDeviceFound( this, device );
    }

    void handleScanComplete( DeviceManager.ScanError error )
    {
        Log.d("TransportAdapter", "ScanCompleted: "+ getName() +": "+ error.getMessage());
        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacks(stopRunnable);
            timeoutHandler = null;
        }
        adjustResults(error, devices);
        callback.onScanFinished(this, error, devices);
    }

    protected final Context getContext()
    {
        return context;
    }

    protected final ScanCallback2 getCallback( )
    {
        return callback;
    }

    protected final String getName()
    {
        return name;
    }

    int    getType( )
    {
        return transportType;
    }

    /**
     * Asks the manager for all known devices and keeps those whose device number equals this
     * adapter's transport type. The unchecked cast relies on getDevices holding only Device
     * objects.
     */
    List getDevicesOfType( )
    {
        int   transportType = getType( );
        List    result        = new ArrayList();

        for (Device device : (List<Device>) DeviceManager.getInstance(getContext()).getDevices())
        {
            if (device.getDeviceNumber() == transportType)
            {
                result.add(device);
            }
        }

        return result;
    }

}
