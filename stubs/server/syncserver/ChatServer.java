/*
 * The chat server here: Debian's prosody (a real XMPP server, package "prosody"), started for the app's
 * chat on 127.0.0.1:5222. It serves the domain the app names (im.example, with its group chats on
 * conference.im.example), lets new users register in-band, and requires TLS with the stand-in
 * certificate of SyncServer (whose names cover stubs/server/hosts, where chat.example leads here).
 * Its configuration is stubs/server/chat/prosody.cfg.lua; it and the data go to a fresh temporary folder at
 * each start.
 */
package syncserver;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

public class ChatServer {
    private static Process prosody;

    /** Starts prosody unless it runs already; returns when it takes connections. */
    public static synchronized void start() throws Exception {
        if (prosody != null && prosody.isAlive()) return;
        File dir = Files.createTempDirectory("chatserver").toFile();
        new File(dir, "data").mkdirs();
        KeyStore keys = SyncServer.loadKeystore();
        String alias = keys.aliases().nextElement();
        Key key = keys.getKey(alias, SyncServer.PASSWORD.toCharArray());
        Certificate cert = keys.getCertificate(alias);
        write(new File(dir, "key.pem"), "PRIVATE KEY", key.getEncoded());
        write(new File(dir, "cert.pem"), "CERTIFICATE", cert.getEncoded());
        File source = new File(System.getProperty("chatserver.config", "stubs/server/chat/prosody.cfg.lua")).getAbsoluteFile();
        String config = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).replace("@DIR@", dir.getPath())
                .replace("@CHAT@", source.getParent());
        File cfg = new File(dir, "prosody.cfg.lua");
        Files.write(cfg.toPath(), config.getBytes(StandardCharsets.UTF_8));
        prosody = new ProcessBuilder("prosody", "-F", "--config", cfg.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(ChatServer::stop));
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", 5222)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("prosody did not start; see " + dir);
    }

    public static synchronized void stop() {
        if (prosody != null) prosody.destroy();
        prosody = null;
    }

    private static void write(File file, String kind, byte[] der) throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        Files.write(file.toPath(), ("-----BEGIN " + kind + "-----\n" + body + "\n-----END " + kind + "-----\n").getBytes(StandardCharsets.US_ASCII));
    }
}
