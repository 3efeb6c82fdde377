package com.zalvevel.kit.clickandcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import bluetooth.BluetoothSettings;
import bluetooth.BluetoothSppConnection;
import ccserver.CCServer;
import events.DeviceEvents;

import com.obvovan.ptouch.sdk.PrinterStatus;
import com.zalvevel.common.CyFirebaseMessagingService;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.menu.OrderListAdapter;

/**
 * The click and collect jobs against the REST stand-in (stubs/server/ccserver), reached by its host
 * name through stubs/server/hosts, with the state that the dashboard tile leaves (a signed-in user).
 */
@RunWith(RobolectricTestRunner.class)
public class CyCCJobsTest {
    static final String ANNA = "11111111-1111-1111-1111-111111111111";
    static final String PENDING_1 = "o0000000-0000-0000-0000-000000000001";
    static final String ACCEPTED_3 = "o0000000-0000-0000-0000-000000000003";
    static final String FULFILLED_4 = "o0000000-0000-0000-0000-000000000004";
    static final String RECEPTION = "c0000000-0000-0000-0000-000000000001";
    static final String POTATO = "m0000000-0000-0000-0000-000000000001";

    Context context;
    ServiceController<PrinterService> printerService;

    @Before
    public void setUp() throws Exception {
        CCServer.start();
        context = RuntimeEnvironment.getApplication();
        GlobalDataStore.database = new CypDatabase(context, "ZalvevelSQM");
        GlobalDataStore.clickAndCollectURL = CCServer.baseUrl();
        GlobalDataStore.userGuid = ANNA;
        GlobalDataStore.userName = "anna";
        GlobalDataStore.userPassword = "Secret1!";
        GlobalDataStore.userFullName = "Anna Baker";
        GlobalDataStore.orderLabelPrintingEnabled = false;
        GlobalDataStore.pinChangeAllowed = false;
        CyCCMainForm.requestQueue = null;
        CyCCMainForm.accessToken = "";
        CyCCMainForm.newOrderCount = 0;
        BTPrinter.pendingOrders.clear();
        BTPrinter.printerState = 0;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (printerService != null) printerService.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof PrinterService.PrinterThread) thread.join(10000); // its last job still uses the link
        }
        if (BluetoothSppConnection.getOutputStream() != null) {
            new BluetoothSppConnection(new BluetoothSettings(), new PrinterStatus(), new DeviceEvents()).close();
        }
        if (CyCCMainForm.requestQueue != null) CyCCMainForm.requestQueue.stop();
        CCServer.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    CyCCMainForm signedInMainForm() throws Exception {
        CyCCMainForm form = Robolectric.buildActivity(CyCCMainForm.class).setup().get();
        waitFor("the counters", () -> text(form, R.id.btnAccepted).equals("Accepted (1)") && text(form, R.id.btnPending).equals("Pending (2)"));
        return form;
    }

    /** The screen the main form opened with that button, created. */
    static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The last child row of an order (the one with the buttons). */
    static View lastChild(OrderListAdapter adapter, int group) {
        return adapter.getChildView(group, adapter.getChildrenCount(group) - 1, true, null, new FrameLayout(adapter.activity));
    }

    static String status(String orderGuid) {
        return String.valueOf(CCServer.order(orderGuid).optInt("statusId"));
    }

    @Test
    public void signInLoadsTheCountersOfTheService() throws Exception {
        CyCCMainForm form = signedInMainForm();
        assertTrue(CyCCMainForm.accessToken.length() > 0);
        assertEquals("Fulfilled (1)", text(form, R.id.btnFulfilled));
        assertEquals(2, CyCCMainForm.refundMode);
        assertEquals(2, CyCCMainForm.collectionLocations.length());
    }

    @Test
    public void theScheduledRefreshSwapsTheTokens() throws Exception {
        signedInMainForm();
        String access = CyCCMainForm.accessToken;
        String refresh = CyCCMainForm.refreshToken;
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor("the new tokens", () -> !CyCCMainForm.refreshToken.equals(refresh));
        assertNotEquals(access, CyCCMainForm.accessToken);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        GlobalDataStore.userPassword = "wrong";
        CyCCMainForm form = Robolectric.buildActivity(CyCCMainForm.class).setup().get();
        waitFor("the refusal", () -> text(form, R.id.txtStatus).equals("Sign in failed"));
        assertEquals("", CyCCMainForm.accessToken);
    }

    @Test
    public void theDashboardAcceptsRejectsAndFulfilsOrders() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCDashboard dashboard = open(form, R.id.btnDashboard, CyCCDashboard.class);
        ExpandableListView pending = dashboard.findViewById(R.id.pendingList);
        ExpandableListView accepted = dashboard.findViewById(R.id.acceptedList);
        waitFor("both lists", () -> pending.getExpandableListAdapter() != null && accepted.getExpandableListAdapter() != null);
        OrderListAdapter pendingAdapter = (OrderListAdapter) pending.getExpandableListAdapter();
        OrderListAdapter acceptedAdapter = (OrderListAdapter) accepted.getExpandableListAdapter();

        lastChild(pendingAdapter, 0).findViewById(R.id.acceptButton).performClick();
        waitFor("the accept", () -> status(PENDING_1).equals("2"));
        waitFor("the moved order", () -> acceptedAdapter.orders.length() == 2);
        assertEquals("1002", CCServer.order(PENDING_1).getString("id"));
        assertEquals(ANNA, CCServer.order(PENDING_1).getString("changedBy"));
        assertEquals(1, CyCCMainForm.pendingOrderCount);
        assertEquals("Accepted Orders (2)", text(dashboard, R.id.acceptedCount));

        lastChild(pendingAdapter, 0).findViewById(R.id.printActionButton).performClick();
        waitFor("the reject", () -> status("o0000000-0000-0000-0000-000000000002").equals("4"));

        lastChild(acceptedAdapter, 0).findViewById(R.id.rejectButton).performClick();
        waitFor("the fulfil", () -> status(ACCEPTED_3).equals("3"));
        waitFor("the accepted list", () -> acceptedAdapter.orders.length() == 1);
    }

    @Test
    public void aChangeTheServiceRefusesShowsItsMessage() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCOrders orders = open(form, R.id.btnPending, CyCCOrders.class);
        ExpandableListView list = orders.findViewById(R.id.ordersListView);
        waitFor("the list", () -> list.getExpandableListAdapter() != null);
        CCServer.order(PENDING_1).put("statusId", 4);
        lastChild((OrderListAdapter) list.getExpandableListAdapter(), 0).findViewById(R.id.acceptButton).performClick();
        waitFor("the message", () -> shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) != null
                && "The order has already been rejected.".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("4", status(PENDING_1));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheChangeSentAgain() throws Exception {
        CyCCMainForm form = signedInMainForm();
        String oldToken = CyCCMainForm.accessToken;
        CyCCOrders orders = open(form, R.id.btnPending, CyCCOrders.class);
        ExpandableListView list = orders.findViewById(R.id.ordersListView);
        waitFor("the list", () -> list.getExpandableListAdapter() != null);
        CCServer.expireAccessTokens();
        lastChild((OrderListAdapter) list.getExpandableListAdapter(), 0).findViewById(R.id.acceptButton).performClick();
        waitFor("the accept after the refresh", () -> status(PENDING_1).equals("2"));
        assertNotEquals(oldToken, CyCCMainForm.accessToken);

        CCServer.expireAccessTokens();   // the list itself is loaded after a refresh
        ExpandableListView accepted = open(form, R.id.btnAccepted, CyCCOrders.class).findViewById(R.id.ordersListView);
        waitFor("the accepted orders", () -> accepted.getExpandableListAdapter() != null);
        assertEquals(2, ((OrderListAdapter) accepted.getExpandableListAdapter()).orders.length());
    }

    @Test
    public void printingAfterAFailedLoadOffersNothing() throws Exception {
        GlobalDataStore.orderLabelPrintingEnabled = true;
        CyCCMainForm form = signedInMainForm();
        CyCCMainForm.apiBaseUrl = "http://127.0.0.1:9";   // the service cannot be reached
        CyCCOrders orders = open(form, R.id.btnAccepted, CyCCOrders.class);
        waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(orders).clickMenuItem(2);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** Opens the fulfilled list and enters the PIN for the refund of its order. */
    void refundWithPin(String pin) throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCOrders orders = open(form, R.id.btnFulfilled, CyCCOrders.class);
        ExpandableListView list = orders.findViewById(R.id.ordersListView);
        waitFor("the list", () -> list.getExpandableListAdapter() != null);
        Button refund = lastChild((OrderListAdapter) list.getExpandableListAdapter(), 0).findViewById(R.id.rejectButton);
        assertEquals(View.VISIBLE, refund.getVisibility());
        refund.performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((CyNumberPicker) pinDialog.findViewById(R.id.pinPadView)).setValue(pin);
        pinDialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void aRefundNeedsThePinOfTheSignedInUser() throws Exception {
        refundWithPin("1357");
        waitFor("the refund", () -> status(FULFILLED_4).equals("5"));
        assertEquals(ANNA, CCServer.order(FULFILLED_4).getString("changedBy"));
    }

    @Test
    public void thePinOfAnotherUserIsRefused() throws Exception {
        refundWithPin("2468");
        waitFor("the refusal", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid Pin Code".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("3", status(FULFILLED_4));
    }

    @Test
    public void todaysMenuEnablesItemsAndSetsPortions() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCTodayMenu menu = open(form, R.id.btnTodayMenu, CyCCTodayMenu.class);
        ExpandableListView list = menu.findViewById(R.id.expMenus);
        waitFor("the menu", () -> list.getExpandableListAdapter() != null);
        View potato = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("17", ((TextView) potato.findViewById(R.id.availableText)).getText().toString());
        potato.findViewById(R.id.incrementButton).performClick();
        potato.findViewById(R.id.incrementButton).performClick();
        View sandwich = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        ((SwitchCompat) sandwich.findViewById(R.id.enabledSwitch)).performClick();
        menu.findViewById(R.id.button2).performClick();
        waitFor("the save", menu::isFinishing);
        assertEquals(22, CCServer.menuItem(POTATO).getInt("portions"));
        assertTrue(CCServer.menuItem("m0000000-0000-0000-0000-000000000003").getBoolean("isEnabled"));
    }

    @Test
    public void menuPortionsAreSaved() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCMenuPortions portions = open(form, R.id.btnMenuPortions, CyCCMenuPortions.class);
        ExpandableListView list = portions.findViewById(R.id.menuList);
        waitFor("the portions", () -> list.getExpandableListAdapter() != null);
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.portionsText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CyNumberPicker) dialog.findViewById(R.id.layoutNumberPicker)).setValue("30");
        dialog.findViewById(R.id.saveButton).performClick();
        portions.findViewById(R.id.btnSave).performClick();
        waitFor("the save", portions::isFinishing);
        assertEquals(30, CCServer.menuItem("m0000000-0000-0000-0000-000000000002").getInt("portions"));
    }

    @Test
    public void chosenPickupLocationsAreKeptAndFilterTheOrders() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CyCCPickupLocations locations = open(form, R.id.btnPickupLocations, CyCCPickupLocations.class);
        ListView list = locations.findViewById(R.id.locationsListView);
        waitFor("the locations", () -> list.getAdapter() != null);
        View reception = list.getAdapter().getView(0, null, list);
        assertTrue(((SwitchCompat) reception.findViewById(R.id.enabledSwitch)).isChecked());   // none saved means all
        ((SwitchCompat) list.getAdapter().getView(1, null, list).findViewById(R.id.enabledSwitch)).performClick();
        locations.findViewById(R.id.buttonBack).performClick();
        assertTrue(locations.isFinishing());
        JSONArray kept = new JSONArray(context.getSharedPreferences("CyCCPrefsFile", 0).getString("SelectedPickupLocations", ""));
        assertEquals(1, kept.length());
        assertEquals(RECEPTION, kept.getJSONObject(0).getString("collectionLocationGuid"));

        CyCCOrders orders = open(form, R.id.btnPending, CyCCOrders.class);
        waitFor("the pending orders of the reception", () -> CyCCMainForm.pendingOrders != null && CyCCMainForm.pendingOrderCount == 1);
        assertEquals(PENDING_1, CyCCMainForm.pendingOrders.getJSONObject(0).getString("orderGuid"));
        assertTrue(orders.getTitle().toString().endsWith("Pending Orders (1)"));
    }

    /** Hands a push message to the app's messaging service as Android does. */
    static void push(String type, String app, String locationGuid) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "orders")
                .putExtra("type", type).putExtra("app", app).putExtra("collectionLocationGuid", locationGuid);
        Robolectric.buildService(CyFirebaseMessagingService.class, message).create().startCommand(0, 1).destroy();
    }

    @Test
    public void aPushForANewOrderUpdatesTheCounters() throws Exception {
        CyCCMainForm form = signedInMainForm();
        CCServer.placeOrder("Gina Hall", RECEPTION, POTATO, 1);
        push("1", "181", RECEPTION);
        waitFor("the new counters", () -> text(form, R.id.btnPending).equals("Pending (3)"));
        assertEquals("New orders: 1  Updated orders: 0", text(form, R.id.txtPush));

        push("1", "181", "c0000000-0000-0000-0000-0000000000ff");
        push("1", "190", RECEPTION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CyCCMainForm.newOrderCount);
    }

    /**
     * The label printer's side of the SPP link: answers each status request and each printed
     * label with a 32-byte status block and keeps what it was sent.
     */
    static class FakeLabelPrinter extends Thread {
        final InputStream fromApp;
        final OutputStream toApp;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        volatile int labels;
        volatile byte error;

        FakeLabelPrinter(BluetoothSocket socket) {
            fromApp = shadowOf(socket).getOutputStreamSink();
            toApp = shadowOf(socket).getInputStreamFeeder();
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                int b;
                while ((b = read()) >= 0) {
                    received.write(b);
                    String seen = received.toString("ISO-8859-1");
                    if (seen.endsWith("\u001biS") || seen.endsWith("^FF")) {
                        if (seen.endsWith("^FF")) labels++;
                        byte[] status = new byte[32];
                        status[0] = (byte) 0x80;
                        status[1] = 0x20;
                        status[8] = error;
                        answer(status);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /** A pipe also reports a pause of its last writer thread (ended) as broken: read on. */
        int read() throws Exception {
            while (true) {
                try {
                    return fromApp.read();
                } catch (java.io.IOException writerThreadEnded) {
                    if ("Pipe closed".equals(writerThreadEnded.getMessage())) return -1;
                    Thread.sleep(20);
                }
            }
        }

        /** A pipe refuses the write while its last reader thread has ended: wait for the app to read. */
        void answer(byte[] status) throws InterruptedException {
            for (int tries = 0; tries < 250; tries++) {
                try {
                    toApp.write(status);
                    toApp.flush();
                    return;
                } catch (java.io.IOException readerNotYetWaiting) {
                    Thread.sleep(20);
                }
            }
        }
    }

    static final String PRINTER = "00:80:77:31:01:07";

    /** A label printer paired with the tablet, its side of the link played by a FakeLabelPrinter. */
    FakeLabelPrinter pairedPrinter() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("QL-820NWB");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(printer));
        FakeLabelPrinter fake = new FakeLabelPrinter(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
        fake.start();
        GlobalDataStore.orderLabelPrintingEnabled = true;
        return fake;
    }

    @Test
    public void theLabelPrinterIsChosenAmongThePairedDevices() throws Exception {
        FakeLabelPrinter fake = pairedPrinter();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setBondedDevices(new java.util.LinkedHashSet<>(java.util.Arrays.asList(adapter.getRemoteDevice(PRINTER), adapter.getRemoteDevice("00:1A:7D:DA:71:13"))));   // and one with no name
        CyCCMainForm form = signedInMainForm();
        assertEquals(3, BTPrinter.printerState);
        shadowOf(form).clickMenuItem(3);
        Intent intent = shadowOf(form).getNextStartedActivity();
        BTPrinter picker = Robolectric.buildActivity(BTPrinter.class, intent).setup().get();
        ListView paired = picker.findViewById(R.id.bt_paired_devices);
        View row = paired.getAdapter().getView(0, null, paired);
        assertEquals("QL-820NWB\n" + PRINTER, ((TextView) row).getText().toString());
        paired.performItemClick(row, 0, 0);
        waitFor("the printer", () -> BTPrinter.printerState == 2);
        assertEquals(PRINTER, context.getSharedPreferences(BTPrinter.prefsName, 0).getString("LastLabelPrinterAddress", ""));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(fake.received.toString("ISO-8859-1").endsWith("\u001biS"));
    }

    @Test
    public void anAcceptedOrderIsPrintedOnTheLabelPrinterAndReported() throws Exception {
        FakeLabelPrinter fake = pairedPrinter();
        context.getSharedPreferences(BTPrinter.prefsName, 0).edit().putString("LastLabelPrinterAddress", PRINTER).commit();

        CyCCMainForm form = signedInMainForm();
        waitFor("the printer", () -> BTPrinter.printerState == 2);
        printerService = Robolectric.buildService(PrinterService.class).create();
        CyCCOrders orders = open(form, R.id.btnPending, CyCCOrders.class);
        ExpandableListView list = orders.findViewById(R.id.ordersListView);
        waitFor("the list", () -> list.getExpandableListAdapter() != null);
        lastChild((OrderListAdapter) list.getExpandableListAdapter(), 0).findViewById(R.id.acceptButton).performClick();

        waitFor("the label status", () -> CCServer.order(PENDING_1).optBoolean("isLabelPrinted"));
        String job = fake.received.toString("UTF-8");
        assertTrue(job, job.contains("^TS028"));
        assertTrue(job, job.contains("^ONorderid\u0000^DI\u0004\u00001002"));
        assertTrue(job, job.contains("2 X Jacket potato"));
        assertEquals(1, fake.labels);
        assertTrue(BTPrinter.pendingOrders.isEmpty());

        fake.error = 1;
        JSONObject accepted = CCServer.order(ACCEPTED_3).put("collectionLocation", "Main reception");   // as the service lists it
        accepted.getJSONArray("menuItems").getJSONObject(0).put("name", "Jacket potato");
        accepted.getJSONArray("menuItems").getJSONObject(1).put("name", "Vegetable curry");
        CyCCMainForm.printLabels(new JSONArray().put(accepted));
        waitFor("the failed label", () -> fake.labels >= 2);
        Thread.sleep(200);
        assertEquals(1, BTPrinter.pendingOrders.size());
        assertFalse(CCServer.order(ACCEPTED_3).optBoolean("isLabelPrinted"));
    }

    @Test
    public void anOrderWithoutItsTimeSlotIsNeitherPrintedNorReported() throws Exception {
        FakeLabelPrinter fake = pairedPrinter();
        context.getSharedPreferences(BTPrinter.prefsName, 0).edit().putString("LastLabelPrinterAddress", PRINTER).commit();
        CCServer.order(ACCEPTED_3).remove("collectionTimeSlot");

        CyCCMainForm form = signedInMainForm();
        waitFor("the printer", () -> BTPrinter.printerState == 2);
        printerService = Robolectric.buildService(PrinterService.class).create();
        CyCCOrders orders = open(form, R.id.btnAccepted, CyCCOrders.class);
        ExpandableListView list = orders.findViewById(R.id.ordersListView);
        waitFor("the list", () -> list.getExpandableListAdapter() != null);
        shadowOf(orders).clickMenuItem(2);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the queue", () -> BTPrinter.pendingOrders.isEmpty());
        Thread.sleep(200);
        assertEquals(0, fake.labels);
        assertFalse(CCServer.order(ACCEPTED_3).optBoolean("isLabelPrinted"));
    }
}
