package com.zalvevel.common;

import androidx.test.core.app.ApplicationProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.util2.Row;

/** The tablet's database as sync leaves it for the common screens (test data: common/screens.sql), and a signed-in user. */
final class ScreensData {
    private ScreensData() {
    }

    static void open() throws Exception {
        GlobalDataStore.deviceId2 = "test-device";
        GlobalDataStore.database = new CypDatabase(ApplicationProvider.getApplicationContext(), "ZalvevelSQM");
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
        GlobalDataStore.storagePath = ApplicationProvider.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        new java.io.File(GlobalDataStore.storagePath, "ZalvevelImages").mkdirs();
    }

    /** The first row of a query, as column values. */
    static Row row(String sql) {
        ArrayList rows = GlobalDataStore.database.executeQuery(sql);
        return rows.isEmpty() ? null : (Row) rows.get(0);
    }
}
