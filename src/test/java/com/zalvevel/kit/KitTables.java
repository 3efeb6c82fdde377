package com.zalvevel.kit;

import com.zalvevel.common.GlobalDataStore;

/** Makes the tables a kitchen screen reads, as sync would have left them. */
final class KitTables {
    private KitTables() { }

    static void create(String... statements) {
        for (String sql : statements) {
            GlobalDataStore.database.database.execSQL(sql);
        }
    }
}
