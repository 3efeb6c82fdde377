/*
 * Shared base for printer links: holds the status object and event listener that subclasses report
 * through, plus link flags. The four flags are static, so every instance of every subclass reads
 * and writes the same values.
 */
package bluetooth;

import com.obvovan.ptouch.sdk.PrinterStatus;

import events.DeviceEvents;

public abstract class BaseConnection implements PrinterConnection {
    static boolean inputOpen;
    static boolean outputOpen;
    static boolean connected;
    static boolean closed;
    final PrinterStatus settings;
    final DeviceEvents listener;
    int state;

    BaseConnection(PrinterStatus settings, DeviceEvents listener) {
        this.settings = settings;
        this.listener = listener;
    }

    public void reset() {
        closed = false;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setConnected(boolean status) {
        connected = status;
    }

    public void setClosed(boolean status) {
        closed = status;
    }
}
