package com.zalvevel.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.util2.RequestParams;
import app.util2.Row;
import app.util2.WebService;
import syncserver.SyncServer;

/**
 * The tablet as the staff and asset tiles find it: Anna signed in at North School and a full sync
 * brought the sync stand-in's tables (stubs/server/data/seed.sql) through the app's own download.
 */
public final class StaffAssetData {
    public static final String SCHOOL = "22222222-2222-2222-2222-222222222222";
    public static final String DEPOT = "55555555-5555-5555-5555-555555555555";

    private StaffAssetData() {
    }

    /** Robolectric's own TabHost shadow keeps added tabs to itself; with these the real TabHost and TabSpec run (the asset screen's tabs). */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    public static void open() throws Exception {
        SyncServer.start(0);
        GlobalDataStore.webService = new WebService();
        GlobalDataStore.webService.url = "http://127.0.0.1:" + SyncServer.port() + "/demo/service.asmx";
        GlobalDataStore.userGuid = "11111111-1111-1111-1111-111111111111";
        GlobalDataStore.deviceUuid = "test-device";
        GlobalDataStore.isCancelled = false;
        GlobalDataStore.stopSyncRequested = false;
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        GlobalDataStore.downloadSyncTables(null, null, null);
        GlobalDataStore.loadAppParameters(RuntimeEnvironment.getApplication());
        GlobalDataStore.currentLocationGuid = SCHOOL;
        GlobalDataStore.pendingCount = 0;
        GlobalDataStore.isAutoSync = false;
        GlobalDataStore.isRelocating = false;
        GlobalDataStore.locationTypes = null;
        GlobalDataStore.storagePath = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        GlobalDataStore.backupPath = RuntimeEnvironment.getApplication().getDir("images", android.content.Context.MODE_PRIVATE).getAbsolutePath();
        // FileProvider keeps the folders of the first app it served; each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static void close() {
        SyncServer.stop();
    }

    /** The service's rows of a table, as the next sync would download them. */
    public static ArrayList serverRows(String table) {
        RequestParams params = new RequestParams();
        params.add("TableName", table);
        return GlobalDataStore.webService.callForRows("DownloadTable", params);
    }

    public static Row row(String sql) {
        ArrayList rows = GlobalDataStore.database.executeQuery(sql);
        return rows.isEmpty() ? null : (Row) rows.get(0);
    }

    /** Taps row i of a list screen's adapter, laid out in the screen as the list would show it. */
    public static void tapRow(Activity screen, android.widget.BaseAdapter adapter, int i) {
        android.view.View row = adapter.getView(i, null, null);
        ((ViewGroup) screen.getWindow().getDecorView()).addView(row);
        row.performClick();
        idle();
    }

    /** Taps the item of the action popup shown last that has the given label. */
    public static void tapPopupItem(String label) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tracks = popup.getContentView().findViewById(com.zalvevel.sqm.R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            TextView title = tracks.getChildAt(i).findViewById(com.zalvevel.sqm.R.id.title);
            if (label.equals(title.getText().toString())) {
                tracks.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + label);
    }

    /** Starts the screen that the given one asked for last, with the intent it was given. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        Intent intent = started != null ? shadow.getNextStartedActivityForResult().intent : shadow.getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to be started, got " + intent);
        }
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(Activity from, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(from).receiveResult(new Intent(finished, finished.getClass()), done.getResultCode(), done.getResultIntent());
        idle();
    }

    /** Runs the main looper until the condition holds (the screens' worker threads post back to it). */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(50);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
