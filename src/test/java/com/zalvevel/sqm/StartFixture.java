package com.zalvevel.sqm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zalvevel.common.CyAutoConfig;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import syncserver.ChatServer;
import syncserver.SyncServer;

/**
 * Starts the program as the README's start does: the sync stand-in, then cyMain under Robolectric with
 * the permissions it asks for granted; and takes the screens a user goes through (configuration, login).
 */
public final class StartFixture {
    private StartFixture() {
    }

    /** The sync stand-in, the chat server and the click and collect stand-in, reached by the app's own host names (stubs/server/hosts) and trusted. */
    public static void startServers() throws Exception {
        SyncServer.start(0);
        SyncServer.trustAndResolve();
        ChatServer.start();
        ccserver.CCServer.start();
    }

    /** Grants every permission the manifest asks for, as a user answering yes would. */
    public static void grantPermissions() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The launcher activity, created, started and resumed. */
    public static cyMain startApp() throws Exception {
        // a start is a new process: FileProvider's roots, kept per authority, are found anew in this test's folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        startServers();
        grantPermissions();
        ActivityController<cyMain> controller = Robolectric.buildActivity(cyMain.class).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that the given one asked for last, and hands it the intent. */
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
    public static void returnResult(Activity from, Activity finished, int requestCode) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(from).receiveResult(new Intent(finished, finished.getClass()), done.getResultCode(), done.getResultIntent());
        idle();
    }

    /** First-time configuration through CyAutoConfig with an organisation code; the login screen follows. */
    public static cyMain configure(String organisationCode) throws Exception {
        cyMain main = startApp();
        CyAutoConfig config = next(main, CyAutoConfig.class);
        ((EditText) config.findViewById(R.id.etAccessCode)).setText(organisationCode);
        ((Button) config.findViewById(R.id.btnOK)).performClick();
        idle();
        returnResult(main, config, 1);
        return main;
    }

    /** Types the user name and password on the login screen and presses Login. */
    public static void login(cyMain main, String user, String password) {
        ((EditText) main.findViewById(R.id.userName)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        ((Button) main.findViewById(R.id.btnLogin2)).performClick();
        idle();
    }

    /** Presses OK on the sync screen and closes its report when the sync ends. */
    public static void runSync(CySync sync) throws Exception {
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Sync time"), 120000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A first login on the login screen: the full sync it opens is run, then the dashboard that follows (once the files it downloads are in). */
    public static CyMainDashboard firstLogin(cyMain main, String user, String password) throws Exception {
        login(main, user, password);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 60000);
        CySync sync = next(main, CySync.class);
        runSync(sync);
        returnResult(main, sync, 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        waitFor(() -> !com.zalvevel.common.GlobalDataStore.isAnyThreadRunning(), 60000);
        return next(main, CyMainDashboard.class);
    }

    /** Taps the dashboard tile whose label starts with the given text (a count may follow it). */
    public static void tapTile(Activity dashboard, String label) {
        GridView tiles = dashboard.findViewById(R.id.idGrid);
        shadowOf(tiles).populateItems();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            android.view.View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.Label)).getText().toString().startsWith(label)) {
                tile.findViewById(R.id.Layout).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Sets the tablet's clock to about noon (login forces a sync before 05:00); the zone it replaced. */
    public static TimeZone clockAtNoon() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((12 - utcHour + 36) % 24) - 12)));
        return zone;
    }

    /** Runs the main looper until the condition holds (the app's worker threads post back to it). */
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
