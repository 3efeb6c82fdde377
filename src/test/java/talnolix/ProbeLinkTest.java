package talnolix;

import static org.junit.Assert.assertEquals;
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

/** The probe library on its own: scan, connect as the app does (disconnect() opens the link), read. */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest {
    private BluetoothAdapter adapter;
    private final List<String> events = new ArrayList<>();
    private Device last;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private DeviceManager.DeviceListener listener() {
        return new DeviceManager.DeviceListenerAdapter() {
            @Override public void onNewDevice(Device device, long t) { events.add("new " + device.getName()); last = device; }
            @Override public void onNewReading(Device device, long t) { events.add("reading"); }
            @Override public void onConnectionStateChanged(Device device, Device.ConnectionState s, long t) { events.add(s.name()); }
            @Override public void onNotificationReceived(Device device, int id, byte[] p, long t) { events.add("notify " + id); }
            @Override public void onScanComplete(int error, int count) { events.add("scan " + error + " " + count); }
        };
    }

    @Test
    public void scanConnectAndReadTheProbe() throws Exception {
        ProbeStandIn probe = new ProbeStandIn(adapter, "00:11:22:33:44:55", "Probe 1", "1.0", 21.5f);
        DeviceManager manager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.saveDevices(Arrays.asList(1));
        Object session = manager.requestService(listener(), "test");

        assertTrue(manager.startScan(1, 5));
        probe.advertise(adapter);
        ShadowLooper.idleMainLooper();
        assertEquals("new Probe 1", events.get(0));

        last.disconnect();
        ShadowLooper.idleMainLooper();
        assertTrue(last.isConnected());
        assertEquals(100, last.getBatteryLevel());
        assertEquals(21.5f, last.getSensor(0).getTemperature(), 0.001f);

        probe.measure(63.2f);
        ShadowLooper.idleMainLooper();
        assertEquals(63.2f, last.getSensor(0).getTemperature(), 0.001f);
        assertTrue(events.contains("reading"));

        probe.press(1);
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("notify 1"));

        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(events.toString(), events.contains("scan 0 1"));
        manager.attachCallback(session);
    }
}
