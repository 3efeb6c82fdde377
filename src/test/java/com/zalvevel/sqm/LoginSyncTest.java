/*
 * Drives the app under Robolectric from cyMain's start against the local SyncServer, and checks
 * the app's SQLite database through local() against the server's tables through
 * SyncServer.value(). Each test begins with configured(), which starts the servers and writes the
 * configuration file before cyMain is created. Most tests then run firstLogin(), so the downloaded
 * tables and a local password are present before the case under test. clockAtNoon() and stop()
 * bracket every test: they set and restore the default time zone and clear GlobalDataStore fields
 * that would otherwise carry over between tests in one JVM. restart() builds a fresh cyMain over
 * the same database, as a reopened app.
 */
package com.zalvevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.common.CyChangePassword;
import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.MessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import syncserver.SyncServer;

/** Login, sync and dashboard jobs, from the program's start against the sync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {
    /**
     * The default zone in force before setLocalHour changed it; stop() puts it back so later tests
     * in the same JVM see the real zone.
     */
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00; background sync runs 06:00-20:00). */
    @Before
    public void clockAtNoon() {
        zone = TimeZone.getDefault();
        setLocalHour(12);
        // The app's shared state outlives a test in this JVM: a new start begins without an exit under way.
        GlobalDataStore.pendingCount = 0;
        GlobalDataStore.forceFullSync = false;
        GlobalDataStore.passwordExpiry = null;
    }

    @After
    public void stop() {
        // Restores the zone and stops SyncServer after every test, so the next test's start(0)
        // gets a new port and an empty server state.
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }

    /**
     * Chooses a whole-hour GMT offset that makes the local hour equal to hour while minutes stay
     * as in UTC. The +36, modulo 24 and -12 keep the offset within -12..+11: for hour 12 at 03
     * UTC, (12-3+36)%24-12 = 9, giving GMT+09:00; at 20 UTC, (12-20+36)%24-12 = -8, giving
     * GMT-08:00.
     */
    private static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour + 36) % 24) - 12;
        // %+03d always writes a sign and two digits, for example "GMT+09:00" or "GMT-12:00", which
        // is the custom-ID form TimeZone.getTimeZone parses.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows. That is why COUNT(*) results are compared with strings such as "1". The cursor is
     * closed by try-with-resources.
     */
    private static String local(String sql) {
        try (Cursor cursor = GlobalDataStore.database.database.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The sync screen's closing dialog ("Sync time: ..."), once the sync ended. */
    private static AlertDialog syncReport() throws Exception {
        // Earlier dialogs do not match because their message does not begin with "Sync time", so
        // this returns only once the sync has ended. It polls the main looper for up to 60 s.
        StartFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Sync time"), 60000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Configures the app, logs in for the first time and runs the first full sync; the dashboard it opens. */
    private static CyMainDashboard firstLogin(cyMain main, String user, String password) throws Exception {
        // The first login has nothing to check against locally, so cyMain must start CySync for a
        // result. Pressing OK runs the sync, and closing its report lets CySync finish.
        StartFixture.login(main, user, password);
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000);
        CySync sync = StartFixture.next(main, CySync.class);
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        syncReport().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartFixture.idle();
        // Hands CySync's result code and intent to cyMain's onActivityResult. Without this cyMain
        // never moves on to start the dashboard awaited next.
        StartFixture.returnResult(main, sync, 1);
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        StartFixture.waitFor(() -> !GlobalDataStore.isAnyThreadRunning(), 60000);   // a background sync waits for the downloads
        return StartFixture.next(main, CyMainDashboard.class);
    }

    /**
     * The app started with a configuration file that names the sync stand-in (its plain HTTP port,
     * under the service's own host name), at its login screen.
     */
    private static cyMain configured() throws Exception {
        // The servers must be running before the file is written, because the port is only known
        // once start(0) has picked a free one.
        StartFixture.startServers();
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), GlobalDataStore.configFileName);
        file.getParentFile().mkdirs();
        // The URL keeps the service's own host name on plain HTTP. startServers() makes that name
        // resolve to SyncServer, so the app's requests reach the local server.
        Files.write(file.toPath(), ("{\"WebServiceURL\":\"http://sync.vendorsoft.example:" + SyncServer.port()
                + "/demo/service.asmx\",\"DBName\":\"Demo\"}").getBytes(StandardCharsets.UTF_8));
        return StartFixture.startApp();
    }

    /**
     * Keeps the database and GlobalDataStore from the earlier start and does not restart any
     * server. The new cyMain therefore sees an already configured app.
     */
    private static cyMain restart() {
        cyMain main = Robolectric.buildActivity(cyMain.class).setup().get();
        StartFixture.idle();
        return main;
    }

    @Test
    public void firstLoginDownloadsTheSyncTablesAndOpensTheDashboard() throws Exception {
        cyMain main = configured();
        CyMainDashboard dashboard = firstLogin(main, "anna", "Secret1!");

        assertNotNull(dashboard);
        // Expected count: the server's module rows minus every Rec_Id that UserModuleUsers links
        // to a guid other than the logged-in user's. Any row also assigned to another user is
        // therefore expected to stay off the tablet.
        assertEquals(SyncServer.value("SELECT COUNT(*) FROM UserModules WHERE Rec_Id NOT IN (SELECT Rec_Id FROM UserModuleUsers"
                + " WHERE UserGuid <> '11111111-1111-1111-1111-111111111111')"), local("SELECT COUNT(*) FROM UserModules"));
        assertEquals("Demo Catering", local("SELECT CompanyName FROM AppInfo"));
        // The password is kept locally exactly as typed; the next test relies on it to log in
        // while the service is stopped.
        assertEquals("Secret1!", local("SELECT Password FROM Users WHERE UserName = 'anna'"));
        assertNotNull(local("SELECT LastSynchronised FROM Users"));
        assertNotNull(SyncServer.value("SELECT Usage FROM SyncLog WHERE UserId = '11111111-1111-1111-1111-111111111111'"));
    }

    @Test
    public void laterLoginIsCheckedAgainstTheLocalUsersWithoutTheService() throws Exception {
        firstLogin(configured(), "anna", "Secret1!");
        // With SyncServer stopped, the dashboard can only be reached through the password and user
        // row saved by the first sync.
        SyncServer.stop();

        cyMain main = restart();
        StartFixture.login(main, "anna", "Secret1!");
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        assertNotNull(StartFixture.next(main, CyMainDashboard.class));
        assertEquals("1", local("SELECT COUNT(*) FROM TabletLogins WHERE UserGuid = '11111111-1111-1111-1111-111111111111'"));   // the login is recorded
    }

    @Test
    public void wrongPasswordsAreCountedAndTheFifthLocksLoginForFiveMinutes() throws Exception {
        firstLogin(configured(), "anna", "Secret1!");
        cyMain main = restart();
        // The login button's enabled state shows whether an attempt is still being checked or
        // login is locked.
        Button login = main.findViewById(R.id.btnLogin2);

        // Five wrong passwords in a row; each waitFor lets the attempt finish before the next is
        // typed.
        for (int i = 1; i <= 5; i++) {
            StartFixture.login(main, "anna", "wrong" + i);
            StartFixture.waitFor(login::isEnabled, 10000);
            if (i == 4) assertTrue(login.isEnabled());
        }
        // The lock is kept in the "CyInvalidLoginAttempt" preferences as an absolute end time in
        // epoch milliseconds. It must lie about 300000 ms (5 × 60000) after now, within 30 s to
        // allow for the time the loop took.
        long lockedUntil = main.getSharedPreferences("CyInvalidLoginAttempt", 0).getLong("LoginWaitingTimer", 0);
        assertEquals(5, main.getSharedPreferences("CyInvalidLoginAttempt", 0).getInt("LoginFailedCount", 0));
        assertTrue(Math.abs(lockedUntil - System.currentTimeMillis() - 5 * 60000) < 30000);

        restart();
        // A freshly created cyMain reads the stored end time, so the lock holds across starts and
        // shows the wait timer.
        cyMain locked = restart();
        assertFalse(((Button) locked.findViewById(R.id.btnLogin2)).isEnabled());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.wait_timer).getVisibility());
        // Advances the main looper's clock by five minutes and runs the timer callbacks due in
        // that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertTrue(((Button) locked.findViewById(R.id.btnLogin2)).isEnabled());
        // Default -1 tells a stored 0 from a missing key: the expired lock must be reset to 0, not
        // removed.
        assertEquals(0, main.getSharedPreferences("CyInvalidLoginAttempt", 0).getLong("LoginWaitingTimer", -1));
    }

    @Test
    public void expiredPasswordLeadsToChangePasswordAndTheServiceStoresTheNewOne() throws Exception {
        cyMain main = configured();
        // This user has no local row yet, so login goes through CySync. The server holds details
        // for the user that differ, and the sync report mentions msgSyncUserDetailsChanged.
        StartFixture.login(main, "ben", "OldPass1!");
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000);
        CySync sync = StartFixture.next(main, CySync.class);
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        AlertDialog changed = syncReport();
        assertTrue(String.valueOf(shadowOf(changed).getMessage()).contains(sync.getString(R.string.msgSyncUserDetailsChanged)));

        // On the second login the local check finds the password expired and shows
        // password_expire_message; its positive button opens CyChangePassword.
        cyMain again = restart();
        StartFixture.login(again, "ben", "OldPass1!");
        String expired = again.getString(R.string.password_expire_message);
        // The message must match the string resource exactly, not merely contain it.
        StartFixture.waitFor(() -> expired.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartFixture.idle();
        CyChangePassword change = StartFixture.next(again, CyChangePassword.class);
        ((EditText) change.findViewById(R.id.oldPassword)).setText("OldPass1!");
        ((EditText) change.findViewById(R.id.newPassword)).setText("NewPass2!");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("NewPass2!");
        ((Button) change.findViewById(R.id.btnChangePwdOk)).performClick();
        StartFixture.idle();

        // The new password must reach both the service and the local Users table.
        assertEquals("NewPass2!", SyncServer.value("SELECT Password FROM Users WHERE UserName = 'ben'"));
        assertEquals("NewPass2!", local("SELECT Password FROM Users WHERE UserName = 'ben'"));
    }

    @Test
    public void fullSyncFromTheDashboardMenuSendsLocalChangesAndBringsTheServiceChanges() throws Exception {
        CyMainDashboard dashboard = firstLogin(configured(), "anna", "Secret1!");
        // Every existing location is renamed and given Rec_Status 4; after the sync the rows must
        // read -1 locally and the name must be on the server.
        GlobalDataStore.database.executeNonQuery("UPDATE Locations SET Name = 'North Academy', Rec_Status = 4");
        // The recursive CTE counts i from 1 until i = 50, so exactly 50 rows 'new-1' to 'new-50'
        // are inserted with Rec_Status 3.
        GlobalDataStore.database.executeNonQuery("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 50)"
                + " INSERT INTO Locations (Rec_Id, Name, Rec_Status) SELECT 'new-' || i, 'Site ' || i, 3 FROM n");   // more than a block of 50
        // a kitchen form's answer with its photo (sent on its own) and a payment changed after it went up
        GlobalDataStore.database.executeNonQuery("INSERT INTO KitResults (Rec_Id, ItemData, Doc, Rec_Status) VALUES ('k1', 'Yes', 'U2lnbmVk', 3)");
        // A payment row with DataDirty '1' and Rec_Status 4, whose Amount must arrive at the
        // server unchanged.
        GlobalDataStore.database.executeNonQuery("INSERT INTO PDAMealsAndPayments (Rec_Id, Amount, DataDirty, Rec_Status) VALUES ('p1', '2.30', '1', 4)");
        // A change made only on the server, which the download part of the same sync must bring
        // back.
        SyncServer.update("UPDATE AppInfo SET CompanyName = 'Demo Catering Ltd'");

        // The dashboard's sync menu item opens CySync; pressing OK runs the full sync.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        CySync sync = StartFixture.next(dashboard, CySync.class);
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        syncReport();

        assertEquals("North Academy", SyncServer.value("SELECT Name FROM Locations"));
        assertEquals("-1", local("SELECT Rec_Status FROM Locations"));
        assertEquals("Demo Catering Ltd", local("SELECT CompanyName FROM AppInfo"));
        assertNotNull(SyncServer.value("SELECT Data FROM Uploads WHERE TableName = 'Locations'"));
        // Counts the occurrences of 'Rec_Id' across the Locations upload bodies: the length lost
        // by removing the six-letter word, divided by 6. Three rows remove 18 characters and count
        // 3. The total must equal the local row count, so no row is sent twice or skipped across
        // blocks.
        assertEquals(local("SELECT COUNT(*) FROM Locations"), SyncServer.value("SELECT SUM(length(Data) - length(replace(Data, 'Rec_Id', ''))) / 6 FROM Uploads WHERE TableName = 'Locations'"));   // each row sent once
        assertEquals("U2lnbmVk", SyncServer.value("SELECT Doc FROM KitResults WHERE Rec_Id = 'k1'"));
        assertEquals("2.30", SyncServer.value("SELECT Amount FROM PDAMealsAndPayments WHERE Rec_Id = 'p1'"));
    }

    @Test
    public void backgroundSyncCarriesOutTheServicesCommandAndSyncsWhenAsked() throws Exception {
        firstLogin(configured(), "anna", "Secret1!");
        // The commands are inserted under this tablet's device id, so the service hands them to
        // this device.
        String device = GlobalDataStore.deviceUuid;
        SyncServer.update("INSERT INTO Commands (DeviceId, Kind, Status, Data) VALUES (?, 'Remote', 3, ?)", device,
                "INSERT INTO AppData (ConfigName, ConfigValue) VALUES ('Remote', 'done')");
        SyncServer.update("INSERT INTO Commands (DeviceId, Kind) VALUES (?, 'Sync')", device);
        SyncServer.update("UPDATE AppInfo SET CompanyName = 'Demo Catering Ltd'");
        GlobalDataStore.database.executeNonQuery("UPDATE Locations SET Name = 'North Academy', Rec_Status = 4");

        // The receiver only schedules job 1000; Robolectric does not run scheduled jobs, so the
        // test calls the sync service's onHandleWork itself. The noon clock keeps this within the
        // 06:00–20:00 window.
        new BackgroundSyncReceiver().onReceive(GlobalDataStore.currentActivity2, new Intent());
        JobScheduler jobs = (JobScheduler) GlobalDataStore.currentActivity2.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1000));
        Robolectric.buildService(AutoSyncIntentServiceOrio.class).create().get().onHandleWork(new Intent());
        StartFixture.idle();

        assertEquals("done", local("SELECT ConfigValue FROM AppData WHERE ConfigName = 'Remote'"));
        assertEquals("North Academy", SyncServer.value("SELECT Name FROM Locations"));
        assertEquals("Demo Catering Ltd", local("SELECT CompanyName FROM AppInfo"));
        // Both commands must be removed from the server once carried out.
        assertEquals("0", SyncServer.value("SELECT COUNT(*) FROM Commands"));
    }

    @Test
    public void messageServiceBringsNewDocumentsAndSendsQueuedEmails() throws Exception {
        firstLogin(configured(), "anna", "Secret1!");
        // A second, local login opens a dashboard session before the message service starts.
        cyMain main = restart();
        StartFixture.login(main, "anna", "Secret1!");
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        StartFixture.next(main, CyMainDashboard.class);
        // A document present only on the server, with Rec_Status -1, which the service must
        // download.
        SyncServer.update("INSERT INTO Documents (Rec_Id, DocumentGuid, Title, Note, Priority, Category, Rec_Status)"
                + " VALUES ('d2', 'd2', 'Kitchen closed', 'Friday', '1', 0, -1)");
        GlobalDataStore.database.executeNonQuery("INSERT INTO SendEmails (FromAddress, ToAddress, Subject, Body) VALUES ('a@site.example', 'b@site.example', 'Order', 'Milk')");

        // create() runs the service's onCreate; its work runs on other threads. The wait ends when
        // the queued email has been sent and removed from SendEmails, and the service is destroyed
        // only afterwards.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        StartFixture.waitFor(() -> "0".equals(local("SELECT COUNT(*) FROM SendEmails")), 30000);
        service.destroy();

        assertEquals("Kitchen closed", local("SELECT Title FROM Documents WHERE Rec_Id = 'd2'"));
        assertEquals("Milk", SyncServer.value("SELECT Body FROM SentEmails WHERE Subject = 'Order'"));
    }

    @Test
    public void dashboardShowsTheUsersModulesAndATileOpensItsModule() throws Exception {
        CyMainDashboard dashboard = firstLogin(configured(), "anna", "Secret1!");
        GridView grid = dashboard.findViewById(R.id.idGrid);
        // Robolectric does not lay out the grid, so populateItems() makes it create a child view
        // for each adapter item.
        shadowOf(grid).populateItems();

        View inspections = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.Label);
            // The label must equal "Inspections" exactly.
            if (label.getText().toString().equals("Inspections")) inspections = grid.getChildAt(i);
        }
        inspections.findViewById(R.id.Layout).performClick();
        StartFixture.next(dashboard, CyPackageList.class);
        assertEquals("9", local("SELECT ModuleId FROM ModuleUsage WHERE StartTime IS NOT NULL AND EndTime IS NULL"));   // the module's use is recorded
    }

    @Test
    public void autoLogoutAndTheNightlyExitCloseTheSession() throws Exception {
        cyMain first = configured();
        CyMainDashboard dashboard = firstLogin(first, "anna", "Secret1!");
        // The auto-logout broadcast must close the dashboard with result code 999.
        new AutoLogoutReceiver().onReceive(dashboard, new Intent());
        StartFixture.idle();
        assertTrue(dashboard.isFinishing());
        assertEquals(999, shadowOf(dashboard).getResultCode());
        StartFixture.returnResult(first, dashboard, 1);   // the forced sync, then the logout and back to the login screen
        CySync forced = StartFixture.next(first, CySync.class);
        // The forced CySync runs without OK being pressed and finishes on its own.
        StartFixture.waitFor(forced::isFinishing, 60000);
        StartFixture.returnResult(first, forced, 2);
        // cyMain ends the session by starting the next screen with the "Exit me" extra set.
        assertTrue(shadowOf(first).getNextStartedActivity().getBooleanExtra("Exit me", false));

        // Cleared again, as in clockAtNoon(), so the new start does not see the ended session's
        // exit still under way.
        GlobalDataStore.pendingCount = 0;
        cyMain main = restart();
        StartFixture.login(main, "anna", "Secret1!");
        Intent[] dashboardRequest = new Intent[1];
        StartFixture.waitFor(() -> {   // a restart that the closed session's screens asked for is passed over (no process ends here)
            // Takes started intents off the queue until one targets CyMainDashboard; the intents
            // before it are discarded.
            for (Intent i; dashboardRequest[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(CyMainDashboard.class.getName())) dashboardRequest[0] = i;
            }
            return dashboardRequest[0] != null;
        }, 10000);
        CyMainDashboard next = Robolectric.buildActivity(CyMainDashboard.class, dashboardRequest[0]).setup().get();
        // The auto logout earlier in this test is recorded as a login row with that reason.
        assertEquals("1", local("SELECT COUNT(*) FROM TabletLogins WHERE Reason = 'Auto logout'"));
        // Moves the local clock to midnight so that RestartReceiver acts, closing the dashboard
        // with the same 999 result as the auto logout.
        setLocalHour(0);
        new RestartReceiver().onReceive(next, new Intent());
        StartFixture.idle();
        assertTrue(next.isFinishing());
        assertEquals(999, shadowOf(next).getResultCode());
    }
}
