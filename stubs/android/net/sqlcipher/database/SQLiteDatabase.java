/*
 * Stand-in for SQLCipher (net.sqlcipher), whose native library does not load on a JVM. It runs
 * the same database through android.database.sqlite, without encryption: every call is handed on
 * to an android.database.sqlite.SQLiteDatabase, and keys are not used.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
    }

    /** The password is not used: encryption is not available here. */
    public static SQLiteDatabase openDatabase(String path, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    /**
     * Runs SQL as execSQL does. The SQLCipher key statements (PRAGMA key / rekey) are skipped:
     * encryption is not available here, so the database stays as it is.
     */
    public void rawExecSQL(String sql) {
        String s = sql.trim().toLowerCase();
        if (s.startsWith("pragma key") || s.startsWith("pragma rekey")) return;
        db.execSQL(sql);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
