/*
 * Link contract: connect opens, close tears down; each reports success as boolean.
 */
package bluetooth;

public interface PrinterConnection {
    boolean connect();

    boolean close();
}
