package com.zalvevel.mealreg;

import android.os.Looper;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The meal-register tables and rows of the sync stand-in's data (the "mealreg" block of
 * stubs/server/data/seed.sql) in the app's database, and the state CyMRegMain leaves for the
 * register after a user logged in at North School.
 */
final class MealRegSeed {
    static final String SCHOOL = "22222222-2222-2222-2222-222222222222";

    static void load() throws Exception {
        if (GlobalDataStore.database != null) GlobalDataStore.database.close();
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data/seed.sql")), "UTF-8");
        String block = seed.substring(seed.indexOf("-- --- mealreg ---"));
        int end = block.indexOf("\n-- --- ", 10);
        if (end > 0) block = block.substring(0, end);
        // The register's own tables and their rows (what a full sync brings); not the server's lists.
        java.util.Set<String> tables = new java.util.HashSet<String>();
        for (String statement : block.split(";\\s*\\n")) {
            String sql = statement.replaceAll("(?m)^--.*$", "").trim();
            String[] words = sql.split("[ (]+");
            if (sql.startsWith("CREATE TABLE") && !words[2].equals("MealRegPages")) tables.add(words[2]);
            if (sql.startsWith("CREATE TABLE") ? tables.contains(words[2]) : sql.startsWith("INSERT INTO") && tables.contains(words[2])) {
                GlobalDataStore.database.database.execSQL(sql);
            }
        }
        // The user's row as login's sync leaves it, and the school's address CyMRegMain reads.
        GlobalDataStore.database.database.execSQL("CREATE TABLE IF NOT EXISTS Users (UserGuid TEXT, LocationGuid TEXT, LastSynchronised TEXT)");
        GlobalDataStore.database.database.execSQL("INSERT INTO Users VALUES ('11111111-1111-1111-1111-111111111111', '" + SCHOOL + "', '" + app.util2.DateUtils.getNowIso() + "')");
        GlobalDataStore.locationAddress = "1 High Street";
        GlobalDataStore.areaGuid = "area-n";
        GlobalDataStore.userGuid = "11111111-1111-1111-1111-111111111111";
        GlobalDataStore.currentLocationGuid = SCHOOL;
        GlobalDataStore.locationGuid = SCHOOL;
        GlobalDataStore.loadDefaultSiteMealPrices();
        // The meal register tile of the dashboard (200): plain register, no tablet link yet.
        GlobalDataStore.cashCollectionMode = false;
        GlobalDataStore.transactionsMode = false;
        GlobalDataStore.showAllergens = false;
        CyMRegStdYear.btConnected = false;
        CyMRegStdYear.btDeviceStatus = 0;
        CyMRegStdYear.btConnection = null;
    }

    /** Lets the screens' worker threads finish and runs what they posted to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
