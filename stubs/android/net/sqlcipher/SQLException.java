/*
 * Stand-in for SQLCipher (net.sqlcipher), whose native library does not load on a JVM. It runs
 * the same database through android.database.sqlite, without encryption.
 *
 * This is the error the stand-in raises when the database cannot be opened.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
