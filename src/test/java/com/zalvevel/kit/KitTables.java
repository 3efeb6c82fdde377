package com.zalvevel.kit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util2.Row;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

/** Makes the tables a kitchen screen reads, as sync would have left them; reads rows and waits for the screens' workers. */
final class KitTables {
    private KitTables() { }

    static void create(String... statements) {
        for (String sql : statements) {
            GlobalDataStore.database.database.execSQL(sql);
        }
    }

    static ArrayList<Row> rows(String query) {
        return GlobalDataStore.database.executeQuery(query);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's worker threads finish and their messages run, until done holds. */
    static void settle(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        idle();
        assertTrue(done.getAsBoolean());
    }
}
