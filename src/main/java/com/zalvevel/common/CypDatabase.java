/*
 * Opens one encrypted SQLite database and gives the app raw SQL access. The constructor sets the
 * shared file name and opens the file through DatabaseOpenHelper; if that throws, it converts the
 * file with encryptDatabase and retries once. Reads go through executeQuery, which turns each row
 * into a Row of string TextPairs, or through executeCursorQuery. Writes go through the
 * executeNonQuery variants, which differ in whether they mark UPDATEs as DataDirty and whether
 * they throw errors. backupDatabase copies the file to external app storage only when a saved
 * BackupDB preference asks for it.
 */
package com.zalvevel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.util2.Logger;
import app.util2.Row;
import app.util2.TextPair;

/**
 * Wrapper over a SQLCipher database keyed with GlobalDataStore.deviceUuid. The file is named from
 * the script checksum.
 */
public class CypDatabase {
    /**
     * Fixed directory used only when encryptDatabase opens the existing file; the helper and the
     * replace step find the file through the Context instead.
     */
    private static String databasePath = "/data/data/com.zalvevel.sqm/databases/";
    /**
     * Static and overwritten by each constructor, so the helper, backupDatabase and
     * encryptDatabase all use the most recently named file; checksum abc gives abc.sqlite.
     */
    private static String dbName;
    /**
     * Raising this makes the helper run onUpgrade, which drops AppData and Users.
     */
    private static int databaseVersion = 1;
    private static String configTable = "AppData";
    /**
     * Stays null if both open attempts in the constructor fail.
     */
    public SQLiteDatabase database = null;
    private Context context;

    public CypDatabase(Context context, String script_checksum) {
        Logger.log("CypDataBase CypDataBase");
        this.context = context;

        dbName = script_checksum + ".sqlite";

        SQLiteDatabase.loadLibs(context);

        SQLiteOpenHelper dbHelper = new DatabaseOpenHelper(this.context);
        try {
            database = dbHelper.getWritableDatabase(GlobalDataStore.deviceUuid);
        } catch (SQLException ex) {
            try {
                // Rewrites the existing file into an encrypted copy under the same key, then
                // retries the open once; a failure in either step is only logged.
                encryptDatabase(GlobalDataStore.deviceUuid);

                database = dbHelper.getWritableDatabase(GlobalDataStore.deviceUuid);

            } catch (Exception ex2) {
                Log.v("AuditApp", "EX2: " + ex2.getMessage());
            }
        }
    }

    public void backupDatabase() {
        Logger.log("CypDataBase BackupDB");

        // The saved BackupDB preference is read only while the in-memory flag is false; once the
        // flag is true, the preference is not read again.
        if (!GlobalDataStore.adbWarningShown) {
            SharedPreferences settings = this.context.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
            GlobalDataStore.adbWarningShown = settings.getBoolean("BackupDB", false);
        }

        if (!GlobalDataStore.adbWarningShown) return;

        String sd = Environment.getExternalStorageState();

        if (sd.equals(Environment.MEDIA_MOUNTED)) {
            try {
                File externalPath = GlobalDataStore.currentActivity2.getExternalFilesDir("/ZalvevelData");
                File data = Environment.getDataDirectory();

                if (externalPath.canWrite()) {
                    // With checksum abc, the source is <data
                    // dir>/data/com.zalvevel.sqm/databases/abc.sqlite and the copy is abc.sqlite
                    // in the ZalvevelData external files folder.
                    String currentDBPath = "/data/com.zalvevel.sqm/databases/" + dbName;
                    String backupDBPath = dbName;
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(externalPath, backupDBPath);

                    if (currentDB.exists()) {
                        FileInputStream fis = new FileInputStream(currentDB);
                        try {
                            FileChannel src = fis.getChannel();

                            FileOutputStream fos = new FileOutputStream(backupDB);
                            try {
                                FileChannel dst = fos.getChannel();
                                // Copies the whole file in one transfer, replacing any earlier
                                // backup of the same name.
                                dst.transferFrom(src, 0, src.size());

                                src.close();
                                dst.close();
                            } finally {
                                fos.close();
                            }
                        } finally {
                            fis.close();
                        }
                    }
                }
                // Reached even when the folder is not writable or the file is missing, so the
                // request is cleared without a copy; only an exception skips this step.
                GlobalDataStore.backupPending = false;
                SharedPreferences settings = this.context.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putBoolean("BackupDB", false);
                prefsEditor.commit();

            } catch (Exception ex) {
                Log.v("AuditApp", "BackupDB - " + ex.getMessage());
            }
        }
    }

    public void close() {
        Logger.log("CypDataBase Close");

        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns null when the database is closed or the query throws; otherwise the caller gets an
     * open cursor and must close it.
     */
    public Cursor executeCursorQuery(String query) {
        Logger.log("CypDataBase CursorExecuteQuery");
        Cursor c = null;

        try {
            if (database.isOpen()) {
                c = database.rawQuery(query, null);
            }
        } catch (Exception ex) {
            Log.v("AuditApp", "CursorExecuteQuery - " + ex.getMessage());
        }
        return c;
    }

    public void dropTable(String tableName) {
        Logger.log("CypDataBase DropTable");

        try {
            if (database.isOpen()) database.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (android.database.SQLException ex) {
            Log.v("AuditApp", "DropTable - " + ex.getMessage());
        }
    }

    /**
     * Runs one statement and throws DatabaseException with the SQL error text on failure; when the
     * database is closed it silently does nothing.
     */
    public void executeNonQuery(String SQL) throws DatabaseException {
        try {
            if (database.isOpen()) {

                // updates mark the row as dirty for syncing
                if (SQL.startsWith("UPDATE ")) {
                    // Only statements that start with upper-case "UPDATE " are changed, and every
                    // " SET " in them is rewritten: UPDATE T SET A = 1 WHERE B = 2 becomes UPDATE
                    // T SET DataDirty = '1', A = 1 WHERE B = 2.
                    SQL = SQL.replace(" SET ", " SET DataDirty = '1', ");
                }

                database.execSQL(SQL);

                GlobalDataStore.debugEnabled = true;
            }//close if
        } catch (Exception ex) {
            String errorString = "ExecuteNonQuery - " + ex.getMessage();
            // Duplicate-column errors are not logged, but they are still thrown to the caller.
            if (!errorString.contains("duplicate column name")) {
                Log.v("AuditApp", errorString);
            }
            throw new DatabaseException(ex.getMessage());

        }
    }

    /**
     * Runs the SQL as given, with no DataDirty rewrite and no debugEnabled change, but logs and
     * throws errors the same way executeNonQuery does.
     */
    public void executeNonQueryAutoSync(String SQL) throws DatabaseException {
        try {
            if (database.isOpen()) {

                database.execSQL(SQL);

            }//close if
        } catch (Exception ex) {
            Log.v("AuditApp", "ExecuteNonQueryAutoSync - " + ex.getMessage());
            throw new DatabaseException(ex.getMessage());

        }
    }

    /**
     * Applies the same rewrite and flag as executeNonQuery, but errors are only logged, so the
     * caller cannot tell that a statement failed.
     */
    public void executeNonQueryContinue(String SQL) {
        Logger.log("CypDataBase ExecuteNonQueryContinue");

        try {
            if (database.isOpen()) {

                if (SQL.startsWith("UPDATE ")) {
                    SQL = SQL.replace(" SET ", " SET DataDirty = '1', ");
                }

                database.execSQL(SQL);

                GlobalDataStore.debugEnabled = true;
            }//close if
        } catch (Exception ex) {
            Log.v("AuditApp", "ExecuteNonQuery Continue - " + ex.getMessage());
        }
    }

    /**
     * Returns an empty list when the database is closed, when the query has no rows, or when it
     * throws at once; rows read before a later exception stay in the list.
     */
    public ArrayList executeQuery(String query) {
        //each row is returned as a Row of column name/value pairs
        ArrayList output = new ArrayList();
        Cursor c = null;
        try {

            if (database.isOpen()) {
                c = database.rawQuery(query, null);
            }

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Row dr = new Row();
                        String[] columnNames = c.getColumnNames();

                        for (String columnName : columnNames) {
                            TextPair tp = new TextPair();
                            tp.label = columnName;
                            // Every column is read with getString, whatever type it is stored as.
                            tp.value = c.getString(c.getColumnIndex(columnName));

                            dr.addField(tp);
                        }
                        output.add(dr);
                    } while (c.moveToNext());
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }//if output
        } catch (Exception ex) {
            Log.v("AuditApp", "ExecuteQuery - " + ex.getMessage());
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return output;
    }

    // Other names the callers use for executeQuery and executeNonQuery.
    public ArrayList query(String query) { return executeQuery(query); }
    public ArrayList getRows(String query) { return executeQuery(query); }
    public ArrayList runQuery(String query) { return executeQuery(query); }
    public ArrayList queryList(String query) { return executeQuery(query); }
    public ArrayList select(String query) { return executeQuery(query); }
    public ArrayList selectRows(String query) { return executeQuery(query); }
    public ArrayList getRecordList(String query) { return executeQuery(query); }
    /**
     * Each alias passes the string on unchanged, so it keeps executeNonQuery's DataDirty rewrite
     * and its throwing, just as the query aliases keep executeQuery's empty-list result.
     */
    public void execute(String SQL) throws DatabaseException { executeNonQuery(SQL); }
    public void execSql(String SQL) throws DatabaseException { executeNonQuery(SQL); }
    public void executeSql(String SQL) throws DatabaseException { executeNonQuery(SQL); }
    public void executeUpdate(String SQL) throws DatabaseException { executeNonQuery(SQL); }
    public void execSqlUpdate(String SQL) throws DatabaseException { executeNonQuery(SQL); }
    public void executeStatement(String SQL) throws DatabaseException { executeNonQuery(SQL); }

    public void encryptDatabase(String newPassword) throws IOException {//encrypts the unencrypted DB with the given key
        File databasePath = context.getDatabasePath(dbName);
        File cacheFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

        // Opens the existing file from the fixed databasePath directory, not from the Context path
        // used below.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CypDatabase.databasePath + dbName, "", null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // export database encrypted using new password
            db.rawExecSQL("ATTACH DATABASE '" + cacheFile.getPath() + "' AS encrypted KEY '"
                    + String.valueOf(newPassword).replace("'", "''") + "';");
            // Copies the schema and data of the opened database into the attached file, which is
            // keyed with newPassword after its single quotes are doubled.
            db.rawExecSQL("SELECT sqlcipher_export('encrypted');");
            db.rawExecSQL("DETACH DATABASE encrypted;");
        } finally {
            db.close();
        }
        //all data will be encrypted encrypted copy is located in temporary location - Replace origional file
        databasePath.delete();
        // The original is deleted and the encrypted temporary file takes its name at
        // context.getDatabasePath(dbName), where the helper opens it on the retry.
        cacheFile.renameTo(databasePath);
    }

    /**
     * Built in the constructor just after dbName is set, and it reads that static name.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context) {
            super(context, dbName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.log("CypDataBase OpenHelper onCreate");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + configTable + " (ConfigName TEXT, ConfigValue TEXT);");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Logger.log("CypDataBase OpenHelper onUpgrade");

            Log.w("Example", "Upgrading database, this will drop tables and"
                    + " recreate.");
            // Users is dropped as well, but onCreate recreates only AppData.
            db.execSQL("DROP TABLE IF EXISTS " + configTable);
            db.execSQL("DROP TABLE IF EXISTS Users");

            onCreate(db);
        }
    }//class databaseOpenHelper

    /**
     * An exception that carries the SQL error text in message.
     */
    public class DatabaseException extends RuntimeException {
        public String message;

        public DatabaseException(String sqlMessageText) {
            message = sqlMessageText;
        }
    }
}
