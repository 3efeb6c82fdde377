/*
 * Runs the probe library's DeviceManager against probes built by ProbeStandIn and advertised on
 * Robolectric's shadow Bluetooth adapter. Each test selects transport 1, requests the service with
 * a listener that records every callback as a string in events, starts a scan, advertises, and
 * idles the main looper so the queued callbacks run. onNewDevice keeps the device most recently
 * reported in last. The tests then connect to that device: one probe is refused, and the other
 * connects and passes on a button press before being disconnected.
 */
package talnolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import probe.ProbeStandIn;

/** The probe library's branches: a probe it cannot serve, the remote probe's button, closing the link (disconnect()). */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest {
    private BluetoothAdapter adapter;
    private final List<String> events = new ArrayList<>();
    /**
     * last stays null until onNewDevice runs, so it is read only after the looper has been idled
     * following advertise().
     */
    private Device last;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is switched on through the shadow before any scan starts.
        shadowOf(adapter).setEnabled(true);
    }

    private DeviceManager.DeviceListener listener() {
        return new DeviceManager.DeviceListenerAdapter() {
            // Each callback adds a short string, such as "notify 1" or "scan 0 1", so the
            // assertions can search the list and print it when they fail.
            @Override public void onNewDevice(Device device, long t) { events.add("new " + device.getName()); last = device; }
            @Override public void onNewReading(Device device, long t) { events.add("reading"); }
            @Override public void onConnectionStateChanged(Device device, Device.ConnectionState s, long t) { events.add(s.name()); }
            @Override public void onNotificationReceived(Device device, int id, byte[] p, long t) { events.add("notify " + id); }
            @Override public void onScanComplete(int error, int count) { events.add("scan " + error + " " + count); }
        };
    }

    @Test
    public void aProbeOfAnotherHardwareIsRefused() throws Exception {
        // This probe differs from the accepted one in its version string, "2.0" against "1.1", and
        // the test expects the connection to end UNSUPPORTED.
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:66", "Probe 2", "2.0", 21.5f);
        DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.selectTransports(Arrays.asList(1));
        Object session = manager.requestService(listener(), "test");
        assertTrue(manager.startScan(1, 5));
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();

        last.connect();
        ShadowLooper.idleMainLooper();
        assertEquals(Device.ConnectionState.UNSUPPORTED, last.getState());
        assertFalse(last.isConnected());

        // Moving the looper's clock on six seconds lets the scan end; the test then expects
        // onScanComplete with error 0 and one device.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(events.toString(), events.contains("scan 0 1"));
        manager.releaseService(session);
    }

    @Test
    public void theProbeButtonIsPassedOn() throws Exception {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:55", "Probe 1", "1.1", 21.5f);
        DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.selectTransports(Arrays.asList(1));
        manager.requestService(listener(), "test");
        manager.startScan(1, 5);
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        last.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(last.isConnected());
        // Right after connecting, the test expects a battery level of 100.
        assertEquals(100, last.getBatteryLevel());

        // Pressing button 1 on the probe should reach the listener as a notification with id 1.
        probe.press(1);
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("notify 1"));
        last.disconnect();
        // isConnected is already false without idling the looper, so the test expects disconnect()
        // to take effect at once.
        assertFalse(last.isConnected());
    }
}
