/*
 * Part of the stand-in servers (not the app): the one lock a machine has for the stand-ins' fixed ports
 * (443 of the sync service, 80 of the click and collect service). A run in another checkout or test JVM
 * waits for it; it is held while any stand-in of this JVM runs. One lock for both, so that two JVMs
 * never each hold one and wait for the other.
 */
package syncserver;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class MachineLock {
    private static FileLock lock;
    private static int holders;

    private MachineLock() {
    }

    public static synchronized void acquire() throws java.io.IOException {
        if (holders++ == 0) {
            lock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "syncserver.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        }
    }

    /**
     * Binds a stand-in's fixed port. A JVM that held the lock before may still be closing its sockets as it
     * exits (its lock goes first), so a port in use is tried again for a few seconds.
     */
    public static <T> T bind(java.util.concurrent.Callable<T> server) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return server.call();
            } catch (java.net.BindException ex) {
                if (attempt == 50) throw ex;
                Thread.sleep(200);
            }
        }
    }

    public static synchronized void release() {
        if (holders == 0 || --holders > 0) return;
        try {
            lock.channel().close();
        } catch (Exception ignored) {
        }
        lock = null;
    }
}
