package com.zalvevel.common;


import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.util2.Row;

/** The tablet's database as sync leaves it for the common screens (test data: common/screens.sql), and a signed-in user. */
final class ScreensData {
    private ScreensData() {
    }

    static void open() throws Exception {
        GlobalDataStore.deviceUuid = "test-device";
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        String text = new String(ScreensData.class.getResourceAsStream("/common/screens.sql").readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder statement = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.startsWith("--")) continue;
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                GlobalDataStore.database.executeNonQuery(statement.toString());
                statement.setLength(0);
            }
        }
        GlobalDataStore.userGuid = "U1";
        GlobalDataStore.userFullName = "Sam Reed";
        GlobalDataStore.pendingCount = 0;
        GlobalDataStore.pinChangeAllowed = false;
        GlobalDataStore.storagePath = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        new java.io.File(GlobalDataStore.storagePath, "ZalvevelImages").mkdirs();
        // FileProvider keeps the folders of the first app it served; each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The first row of a query, as column values. */
    static Row row(String sql) {
        ArrayList rows = GlobalDataStore.database.executeQuery(sql);
        return rows.isEmpty() ? null : (Row) rows.get(0);
    }

    /** Starts the screen that the given one asked for last, with the intent it was given. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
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
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        shadowOf(from).receiveResult(new Intent(finished, finished.getClass()), done.getResultCode(), done.getResultIntent());
        idle();
    }

    /** Runs the main looper until the condition holds (the screens' worker threads post back to it). */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(50);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
