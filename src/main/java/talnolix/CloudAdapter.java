package talnolix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Singleton transport adapter for cloud-listed devices. Scans run on its own handler thread, and
 * completion is reported on the main thread.
 */
class CloudAdapter extends TransportAdapter
{
    private static CloudAdapter instance;

    private ConnectivityManager connectivityManager;

    private volatile boolean scanning = false;

    private final Handler mainHandler, workerHandler;

    private PacketParser cloudClient = new CloudSoapService();

    //region constructor

    private CloudAdapter(Context context, TransportAdapter.ScanCallback2 scanCallback)
    {
        // The same 2 is passed to getDeviceOfType in getRealDevice.
        super(context, 2, "CloudAdapter", scanCallback);

        // This thread is started once per instance. Its looper backs workerHandler, so the cloud
        // calls stay off the main thread.
        HandlerThread requestThread = new HandlerThread("TalnoLix WiFi Device Handler ");
        requestThread.start();

        mainHandler = new Handler(context.getMainLooper());
        workerHandler = new Handler(requestThread.getLooper());

        connectivityManager = (ConnectivityManager)context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
    }

    //endregion

    //region static methods

    static synchronized CloudAdapter getInstance(Context context,
            TransportAdapter.ScanCallback2 scanCallback)
    {
        // Only the first call's context and callback are used; arguments on later calls are
        // ignored.
        if (instance == null)
        {
            instance = new CloudAdapter(context, scanCallback);
        }

        return instance;
    }

    //endregion

    //region private methods

    boolean isNetworkAvailable()
    {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as available.
        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }

    Handler getWorkerHandler() { return workerHandler; }

    /** Receives the data a cloud device publishes; it goes to the app as a device update. */
    interface DataListener
    {
        void onDataPublished(CloudAdapter host, CloudDevice device);
    }

    private final DataListener dataListener = new DataListener()
    {
        @Override
        public void onDataPublished(CloudAdapter host, CloudDevice device)
        {
            device.broadcastUpdate(System.currentTimeMillis());
        }
    };

    DataListener getDataListener() { return dataListener; }

    PacketParser getCloudClient() { return cloudClient; }

    //endregion

    //region overridden public methods

    @Override
    protected void adjustResults(DeviceManager.ScanError status, List scanResults)
    {
        // Only a successful scan with the service connected may mark devices. A failed scan leaves
        // all states unchanged.
        if ((status == DeviceManager.ScanError.SUCCESS) && isServiceConnected())
        {
            // if any devices exist but weren't found in this scan, they are 'unregistered' as far
            // as we're concerned.

            List<Device> allDevices = getDevicesOfType();

            for (Device device : allDevices)
            {
                // getRealDevice returns the existing object for a known key, so known devices
                // found in this scan match here.
                if (!scanResults.contains(device))
                {
                    Log.e("CloudAdapter",
                        String.format("%s: marking as unregistered because not found in device scan", device));

                    ((BaseDevice)device).setState(
                        Device.ConnectionState.UNREGISTERED, System.currentTimeMillis());
                }
            }
        }
    }

    //endregion

    //region implementation for TransportAdapter

    @Override
    void performScan()
    {

        final PacketParser cloudClient = this.cloudClient;

        if (cloudClient.isCloudKeyReady())
        {
            // Set before posting, so isScanning reports true while the task waits in the queue.
            scanning = true;

            Runnable scanTask = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // get the instruments from the cloud
                        List devices = cloudClient.discoverDevices();

                        // A null list ends the scan without a completion callback.
                        if (devices != null)
                        {
                            // add a Device for every item returned
                            Iterator i = devices.iterator();

                            while (i.hasNext())
                            {
                                PacketParser.KeyValue keyValue = (PacketParser.KeyValue)i.next();

                                // returns actual Device object, so it is added to the scan
                                // result list
                                addDevice(getRealDevice(keyValue));
                            }

                            final int deviceCount = devices.size();

                            // Results are added on the worker thread, but completion is delivered
                            // on the main thread.
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyCompleted(DeviceManager.ScanError.SUCCESS);
                                }
                            });
                        }
                    }
                    catch (CloudException e)
                    {
                        // On a cloud error the error is logged and the failure is reported to the
                        // scan callback on the main thread.
                        Log.e("CloudAdapter", "Cloud Exception during scan for devices: status "
                                + e.getErrorCode(), e.getCause());

                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyCompleted(DeviceManager.ScanError.FAILURE_UNSPECIFIED);
                            }
                        });
                    }

                    finally
                    {
                        // Runs on every exit path, so scanning is cleared even after a null list
                        // or an exception.
                        scanning = false;
                    }
                }
            };

            workerHandler.post(scanTask);
        }
        else
        {
            Log.e("Scan Error","AppKey Not Initialized");

            // Without a cloud key, the failure is reported at once on the calling thread.
            notifyCompleted(DeviceManager.ScanError.FAILURE_UNSPECIFIED);
        }
    }

    @Override
    boolean cancelScan() { return false; }

    @Override
    protected boolean isScanning() { return scanning; }

    @Override
    boolean isServiceConnected()
    {
        // Needs both a ready cloud key and an available network.
        return cloudClient.isCloudKeyReady() && isNetworkAvailable();
    }

    public Device getRealDevice(PacketParser.KeyValue keyValue)
    {
        CloudDevice retVal;

        // Check if the device already exists

        retVal = (CloudDevice)
                DeviceManager.getInstance(getContext()).getDeviceOfType(
                        keyValue.getKey(), 2);

        // A new device starts DISCONNECTED, with the cloud-supplied value as its display name.
        if (retVal == null)
        {
            Log.d("CloudAdapter",
                "getRealDevice() creating device : " + keyValue.getKey());

            retVal = new CloudDevice(getContext(), keyValue.getKey(),
                CloudAdapter.this);

            retVal.setState(
                    Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            retVal.setDisplayName(keyValue.getValue());

        }
        else
        {
            Log.d("CloudAdapter",
                "getRealDevice() not creating device (already exists) : " + keyValue.getKey());

            // it does exist, transition device from UNAVAILABLE or UNREGISTERED to DISCONNECTED

            if ((retVal.getState() == Device.ConnectionState.UNAVAILABLE)
                    || (retVal.getState() == Device.ConnectionState.UNREGISTERED))
            {
                // Any other state is left as is.
                retVal.setState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            }
        }

        return retVal;
    }

    //endregion
}
