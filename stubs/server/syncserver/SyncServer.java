/*
 * Stand-in for the app's sync web service (SOAP 1.1 over HTTP, ".../service.asmx"), which cannot be
 * had here. It keeps its own data in an SQLite database, filled at each start from the plain files
 * in stubs/server/data (seed.sql), and answers each method from that data.
 *
 * It listens on 127.0.0.1: plain HTTP on the port given to start(), and HTTPS on port 443 (or the
 * system property syncserver.httpsPort) for the fixed https addresses the app's code names. Those
 * names reach this machine through stubs/server/hosts (-Djdk.net.hosts.file); the HTTPS
 * certificate is made at the first start with the JDK's keytool and covers every name of that
 * file, and trustAndResolve() has this JVM trust it.
 *
 * Calls: POST of <soap:Envelope><soap:Body><Method xmlns="http://tempuri.org/"><Param>value</Param>
 * ...; the answer is <MethodResponse><MethodResult> holding text, or rows:
 * <Row><Column>value</Column>...</Row> (a NULL column has xsi:nil="true"). An unknown method gets
 * a SOAP fault (HTTP 500). Each method is a small function below, chosen in answer().
 *
 * Run on its own: java syncserver.SyncServer [httpPort] (needs org.xerial:sqlite-jdbc).
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

public class SyncServer {
    static final String NAMESPACE = "http://tempuri.org/";
    static final String PASSWORD = "syncserver";

    private static File keystore;
    private static HttpServer http;
    private static HttpsServer https;
    private static Connection db;
    private static final Object ANSWER_LOCK = new Object();

    /** The folder of the server's data files (seed.sql). */
    static File dataDir() {
        return new File(System.getProperty("syncserver.data", "stubs/server/data"));
    }

    /** The hosts file that leads the app's host names to this machine. */
    static File hostsFile() {
        return new File(System.getProperty("syncserver.hosts", "stubs/server/hosts"));
    }

    /** Starts the server: HTTP on 127.0.0.1:port, HTTPS on 127.0.0.1:443 (syncserver.httpsPort). */
    public static synchronized void start(int port) throws Exception {
        if (http != null) return;
        // SSL contexts made with the default trust managers (the chat's XMPP connection, and this
        // server's own) take the JDK's SunX509 ones, which read javax.net.ssl.trustStore (set by
        // trustAndResolve), rather than the Android host's store. Set before the first SSL context.
        java.security.Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        loadKeystore();
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // One server a machine holds port 443: a run in another checkout waits here for its turn.
        MachineLock.acquire();
        db = DriverManager.getConnection("jdbc:sqlite::memory:");
        org.sqlite.Function.create(db, "gz", new org.sqlite.Function() {
            protected void xFunc() throws SQLException {
                try {
                    String value = value_text(0);
                    result(value == null || value.isEmpty() ? "" : gzip(value));
                } catch (java.io.IOException ex) {
                    throw new SQLException(ex);
                }
            }
        });
        org.sqlite.Function.create(db, "nowiso", new org.sqlite.Function() {
            protected void xFunc() throws SQLException {
                result(java.time.OffsetDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx")));
            }
        });
        seed(db, new File(dataDir(), "seed.sql"));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", SyncServer::handle);
        // Each exchange on its own thread: a client that connects and sends nothing (CommonUtils.isOnline)
        // would otherwise hold the one dispatcher thread, and every later call with it.
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeystore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = MachineLock.bind(() -> HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("syncserver.httpsPort", 443)), 0));
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", SyncServer::handle);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
    }

    public static synchronized void stop() {
        boolean wasRunning = http != null;
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
        try {
            if (db != null) db.close();
        } catch (SQLException ignored) {
        }
        db = null;
        if (wasRunning) MachineLock.release();
    }

    /** The HTTP port the server listens on (useful when started on port 0). */
    public static int port() {
        return http.getAddress().getPort();
    }

    /**
     * Makes this JVM reach and trust the server: sets jdk.net.hosts.file to stubs/server/hosts
     * unless it is set already (the JVM reads it only before its first name lookup, so a test run
     * sets it on the command line), and has HTTPS connections trust the server's certificate
     * (javax.net.ssl.trustStore for SSL contexts made later, and the default socket factory of
     * HttpsURLConnection for the ones already made).
     */
    public static synchronized void trustAndResolve() throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            System.setProperty("jdk.net.hosts.file", hostsFile().getAbsolutePath());
        }
        KeyStore trusted = loadKeystore();
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The server's key and certificate, made once with keytool for every name of the hosts file. */
    static KeyStore loadKeystore() throws Exception {
        if (keystore == null) {
            StringBuilder san = new StringBuilder("ip:127.0.0.1");
            for (String line : Files.readAllLines(hostsFile().toPath())) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < words.length; i++) san.append(",dns:").append(words[i]);
            }
            File file = new File(Files.createTempDirectory("syncserver").toFile(), "syncserver.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "syncserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=sync.vendorsoft.example", "-ext", "SAN=" + san,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
            file.deleteOnExit();
            file.getParentFile().deleteOnExit();
            keystore = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** Runs the statements of a seed file (each ends with ";" at the end of a line; "--" lines are comments). */
    private static void seed(Connection db, File file) throws Exception {
        StringBuilder sql = new StringBuilder();
        try (Statement statement = db.createStatement()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().startsWith("--")) continue;
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    statement.executeUpdate(sql.toString());
                    sql.setLength(0);
                }
            }
        }
    }

    private static synchronized void handle(HttpExchange exchange) {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/androidsync/ExternalApps/")) {   // --- common --- an app file GetExternalApps names (CyExternalApps installs it)
                    String data = value("SELECT F.Data FROM ExternalApps E JOIN Files F ON F.Folder = 'ExternalApps/' AND F.FileName = E.Name WHERE E.Name = ?",
                            path.substring("/androidsync/ExternalApps/".length()));
                    if (data == null) send(exchange, 404, "text/plain", "Not found");
                    else send(exchange, 200, "application/vnd.android.package-archive", java.util.Base64.getDecoder().decode(data));
                    return;
                }
                send(exchange, 200, "text/plain", "online");
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            Element call = null;
            for (Node n = request.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("Body".equals(n.getLocalName())) call = firstElement(n);
            }
            if (call == null) throw new IllegalArgumentException("not a SOAP call");
            String method = call.getLocalName();
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) params.put(n.getLocalName(), n.getTextContent());
            }
            String result;
            // Not the class lock that stop() holds: stop() waits for the calls in progress to end.
            synchronized (ANSWER_LOCK) {
                result = answer(method, params);
            }
            if (result == null) {
                send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                        + escape("Unknown method " + method) + "</faultstring></soap:Fault>"));
            } else {
                send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + NAMESPACE + "\"><"
                        + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"));
            }
        } catch (Exception ex) {
            try {
                send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + escape(String.valueOf(ex)) + "</faultstring></soap:Fault>"));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The content of <MethodResult> for a call (text from text(), rows from rows()), or null for a
     * method the server does not know.
     */
    static String answer(String method, Map<String, String> params) throws Exception {
        switch (method) {
            case "AutoConfig":
                return autoConfig(params);
            // --- login/sync ---
            case "AuthenticateUser":
                return rows(user("UserName = ? AND Password = ?", params.get("UserName"), params.get("Password")));
            case "GetPassword":
                return rows(user("UserGuid = ?", params.get("UserId"), null));
            case "ChangePassword":
                return text(update("UPDATE Users SET Password = ?, PasswordExpiresOn = '' WHERE UserGuid = ?",
                        params.get("NewPassword"), params.get("UserId")) == 1 ? "OK" : "Fail");
            case "DownloadZippedTable":
                return text(String.valueOf(count(params.get("TableName"), params.get("UserId"))));
            case "DownloadTable":
                return downloadTable(params.get("TableName"), params.get("UserId"));
            case "UploadDataZippedJSON":
                return text(upload(params));
            case "UploadImageRawN":
                return text(uploadImage(params));
            case "CheckVersionForUser":
                return text(setting("Version." + params.get("Module"), "0"));
            case "IsDeviceNeedsResetting":
                return text(takeCommand(params.get("DeviceId"), "Reset") != null ? "YES" : "NO");
            case "IsDeviceNeedsASync":
                return text(takeCommand(params.get("DeviceId"), "Sync") != null ? "Yes" : "No");
            case "HandleTabletRemotely":
                return remoteCommand(params.get("DeviceId"));
            case "GetNewMessagesForSite":
                return newMessages(params.get("UserId"), params.get("BlockId"));
            case "SendEmail":
                return text(update("INSERT INTO SentEmails (FromAddress, ToAddress, Subject, Body) VALUES (?, ?, ?, ?)",
                        params.get("From"), params.get("To"), params.get("Subject"), params.get("Body")) == 1 ? "OK" : "Fail");
            case "UpdateLastSynchronisedN2":
                update("INSERT INTO SyncLog (UserId, DeviceId, LastSynchronised, Usage, Version, Duration) VALUES (?, ?, ?, ?, ?, ?)",
                        params.get("UserId"), params.get("DeviceId"), params.get("LastSynchronised"), params.get("Usage"),
                        params.get("Version"), params.get("Duration"));
                return text("OK");
            case "DownloadFile":
                return text(file(params.getOrDefault("FileName", "")));
            case "EmailInspectionReportSSP7":
            case "EmailInspectionReportStandard":
                return text(emailInspectionReports(params.get("UserId")));
            // --- common ---
            case "GetExternalApps":
                try (PreparedStatement query = db.prepareStatement("SELECT Name FROM ExternalApps ORDER BY Name")) {
                    return rows(query);
                }
            // --- mealreg ---
            case "GetMealSelectionURL":
            case "GetStudentTransactionsURL":
                return mealRegPage(method, params);
            case "TotalMealsPreSelected":
                return totalMealsPreSelected(params);
            case "CheckCashSessionTotal":
                return checkCashSessionTotal(params.get("RecordId"));
            default:
                return null;
        }
    }

    /** The organisation's value of the attribute (ServiceURL: its sync service); empty for an unknown code. */
    private static String autoConfig(Map<String, String> params) throws SQLException {
        try (PreparedStatement query = db.prepareStatement(
                "SELECT Value FROM Organisations WHERE lower(AccessCode) = lower(?) AND Attribute = ?")) {
            query.setString(1, params.getOrDefault("Client", ""));
            query.setString(2, params.getOrDefault("Attribute", ""));
            try (ResultSet rs = query.executeQuery()) {
                return text(rs.next() ? rs.getString(1) : "");
            }
        }
    }

    // --- login/sync ---

    /** The user that matches (one row, or none), with its passwords gzip+base64 as the app reads them. */
    private static PreparedStatement user(String where, String a, String b) throws SQLException {
        PreparedStatement query = db.prepareStatement("SELECT UserGuid, UserName, Name, Email, SecurityLevel, DefaultSiteGuid,"
                + " DefaultSiteGuid AS LocationGuid, gz(Password) AS Password, gz(Password2) AS Password2, PasswordExpiresOn,"
                + " UserStatusId, DeviceLocked, nowiso() AS ServerDateTime FROM Users WHERE " + where);
        query.setString(1, a);
        if (b != null) query.setString(2, b);
        return query;
    }

    /** The first column of the first row of a query with text parameters, or null: what the service holds. */
    public static String value(String sql, String... values) throws SQLException {
        synchronized (ANSWER_LOCK) {
            return first(sql, values);
        }
    }

    private static String first(String sql, String... values) throws SQLException {
        try (PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) query.setString(i + 1, values[i]);
            try (ResultSet rs = query.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Runs a statement with text parameters; the number of rows it changed. */
    public static int update(String sql, String... values) throws SQLException {
        synchronized (ANSWER_LOCK) {
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) statement.setString(i + 1, values[i]);
                return statement.executeUpdate();
            }
        }
    }

    /** Whether the server holds a table of that name that the app may download. */
    private static boolean known(String table) throws SQLException {
        try (PreparedStatement query = db.prepareStatement("SELECT 1 FROM SyncTables WHERE TableName = ? UNION SELECT 1 WHERE ? = 'SyncTables'")) {
            query.setString(1, table);
            query.setString(2, table);
            try (ResultSet rs = query.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** What a device downloads of a table: every row, but of Users only the signed-in user's (plain password, as the tablet keeps it), of UserModules the user's own. */
    private static PreparedStatement download(String table, String userId) throws SQLException {
        if (table.equals("UserModules")) { // --- kit --- the user's own modules: rows UserModuleUsers gives to no one or to this user
            PreparedStatement query = db.prepareStatement("SELECT * FROM UserModules WHERE Rec_Id NOT IN (SELECT Rec_Id FROM UserModuleUsers)"
                    + " OR Rec_Id IN (SELECT Rec_Id FROM UserModuleUsers WHERE UserGuid = ?)");
            query.setString(1, userId);
            return query;
        }
        if (!table.equals("Users")) return db.prepareStatement("SELECT * FROM \"" + table + "\"");
        PreparedStatement query = db.prepareStatement("SELECT UserGuid AS Rec_Id, UserGuid, UserName, Password, Password2, Name, Email,"
                + " SecurityLevel, DefaultSiteGuid AS LocationGuid, PasswordExpiresOn, DeviceLocked, -1 AS Rec_Status FROM Users WHERE UserGuid = ?");
        query.setString(1, userId);
        return query;
    }

    private static int count(String table, String userId) throws SQLException {
        if (!known(table)) return 0;
        try (PreparedStatement query = download(table, userId); ResultSet rs = query.executeQuery()) {
            int n = 0;
            while (rs.next()) n++;
            return n;
        }
    }

    /** The rows of a table listed in SyncTables (or SyncTables itself) that the device downloads. */
    private static String downloadTable(String table, String userId) throws SQLException {
        if (!known(table)) return "";
        return rows(download(table, userId));
    }

    /**
     * Stores what a device sends: the JSON rows (gzip+base64) go into the table (Rec_Status 3 and 4
     * kept with Rec_Status -1, 5 deleted), and the call is kept in Uploads.
     */
    private static String upload(Map<String, String> params) throws Exception {
        String table = params.get("tableName");
        if (!known(table)) return "Unknown table";
        org.json.JSONArray rows = new org.json.JSONArray(gunzip(params.get("data")));
        for (int i = 0; i < rows.length(); i++) {
            if (rows.isNull(i)) continue;   // a row that went up on its own (UploadImageRawN) is sent as null
            org.json.JSONObject row = rows.getJSONObject(i);
            String id = row.getString("Rec_Id");
            if (row.getInt("Rec_Status") == 5) {
                update("DELETE FROM \"" + table + "\" WHERE Rec_Id = ?", id);
                continue;
            }
            // An insert sends every column, an update its UploadColumns: the row is updated when
            // the server holds it, else inserted.
            row.put("Rec_Status", -1);
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            StringBuilder sets = new StringBuilder();
            String[] values = new String[row.length() + 1];
            int n = 0;
            for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String name = keys.next();
                names.append(n == 0 ? "" : ", ").append('"').append(name).append('"');
                marks.append(n == 0 ? "?" : ", ?");
                sets.append(n == 0 ? "" : ", ").append('"').append(name).append("\" = ?");
                values[n++] = row.isNull(name) ? null : row.get(name).toString();
            }
            values[n] = id;
            if (update("UPDATE \"" + table + "\" SET " + sets + " WHERE Rec_Id = ?", values) == 0) {
                update("INSERT INTO \"" + table + "\" (" + names + ") VALUES (" + marks + ")", java.util.Arrays.copyOf(values, n));
            }
        }
        update("INSERT INTO Uploads (TableName, UserId, DeviceId, Data) VALUES (?, ?, ?, ?)", table, params.get("userId"),
                params.get("deviceId"), rows.toString());
        return "OK";
    }

    /**
     * Stores one row a device sends by itself with its image (SurveyResults/KitResults: the
     * document): Data is Rec_Id, Rec_Status and the values of the table's DownloadColumns (insert)
     * or UploadColumns (update) without Rec_Id, Rec_Status and DataDirty, split by \u00df; the
     * image (ImageData, base64) goes into Doc. Stored as upload() stores a row.
     */
    private static String uploadImage(Map<String, String> params) throws Exception {
        String[] data = params.getOrDefault("Data", "").split("\u00df", -1);
        String table = first("SELECT TableName FROM SyncTables WHERE TableId = ?", params.get("TableId"));
        if (table == null || data.length < 2) return "Unknown table";
        String columns = first("SELECT " + (data[1].equals("3") ? "DownloadColumns" : "UploadColumns") + " FROM SyncTables WHERE TableId = ?",
                params.get("TableId"));
        org.json.JSONObject row = new org.json.JSONObject().put("Rec_Id", data[0]).put("Rec_Status", Integer.parseInt(data[1]));
        int n = 2;
        for (String column : data[1].equals("5") ? new String[0] : columns.split(",")) {
            String name = column.trim().split("\\s+")[0];
            if (name.equalsIgnoreCase("Rec_Id") || name.equalsIgnoreCase("Rec_Status") || name.equalsIgnoreCase("DataDirty")) continue;
            String value = n < data.length ? data[n] : null;
            n++;
            row.put(name, value == null || value.equals("null") ? org.json.JSONObject.NULL : value);
        }
        if (row.has("Doc") && params.get("ImageData") != null) row.put("Doc", params.get("ImageData"));
        // An inspection's photo (LinkImages): its file, named by MediaFileName, is kept in Files as
        // DownloadFile serves it; the row's Data names it, as on the device.
        if (table.equals("LinkImages") && !row.isNull("MediaFileName") && !params.getOrDefault("ImageData", "").isEmpty()) {
            row.put("Data", row.getString("MediaFileName"));
            update("DELETE FROM Files WHERE Folder = '' AND FileName = ?", row.getString("MediaFileName"));
            update("INSERT INTO Files (Folder, FileName, Data) VALUES ('', ?, ?)", row.getString("MediaFileName"), params.get("ImageData"));
        }
        Map<String, String> rows = new LinkedHashMap<String, String>();
        rows.put("tableName", table);
        rows.put("userId", params.get("UserId"));
        rows.put("deviceId", params.get("DeviceId"));
        rows.put("data", gzip(new org.json.JSONArray().put(row).toString()));
        return upload(rows);
    }

    /**
     * The bytes of a file the service holds, by name, base64; empty for none: one it received (Files,
     * e.g. an inspection's photo) or one of the data folder's files/.
     */
    private static String file(String name) throws Exception {
        String received = value("SELECT Data FROM Files WHERE FileName = ?", name);
        if (received != null) return received;
        File file = new File(dataDir(), "files/" + name);
        return file.isFile() ? java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) : "";
    }

    /**
     * Sends the inspection reports the user asked for (Lnk_PackageLocations with EmailStatus 1,
     * queued by CyEmailRequest from the user's address): each is recorded in SentEmails and marked
     * sent (EmailStatus 2, EmailSentStatus the time), which the next sync brings back.
     */
    private static String emailInspectionReports(String userId) throws SQLException {
        update("INSERT INTO SentEmails (FromAddress, ToAddress, Subject, Body) SELECT EmailFrom, EmailTo, EmailSubject, EmailBody"
                + " FROM Lnk_PackageLocations WHERE EmailStatus = 1 AND EmailFrom = (SELECT Email FROM Users WHERE UserGuid = ?)", userId);
        update("UPDATE Lnk_PackageLocations SET EmailStatus = 2, EmailSentStatus = nowiso() WHERE EmailStatus = 1"
                + " AND EmailFrom = (SELECT Email FROM Users WHERE UserGuid = ?)", userId);
        return "OK";
    }

    /** A value of the Settings table, or the default. */
    private static String setting(String name, String otherwise) throws SQLException {
        try (PreparedStatement query = db.prepareStatement("SELECT Value FROM Settings WHERE Name = ?")) {
            query.setString(1, name);
            try (ResultSet rs = query.executeQuery()) {
                return rs.next() ? rs.getString(1) : otherwise;
            }
        }
    }

    /** Takes (removes) the oldest command of that kind held for the device; its Data, or null. */
    private static String takeCommand(String device, String kind) throws SQLException {
        try (PreparedStatement query = db.prepareStatement(
                "SELECT CommandId, Data FROM Commands WHERE DeviceId = ? AND Kind = ? ORDER BY CommandId LIMIT 1")) {
            query.setString(1, device);
            query.setString(2, kind);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) return null;
                String data = rs.getString(2);
                update("DELETE FROM Commands WHERE CommandId = ?", rs.getString(1));
                return data == null ? "" : data;
            }
        }
    }

    /** The device's next remote command (Status = the command number, Data), taken once. */
    private static String remoteCommand(String device) throws SQLException {
        try (PreparedStatement query = db.prepareStatement(
                "SELECT CommandId, Status, Data FROM Commands WHERE DeviceId = ? AND Kind = 'Remote' ORDER BY CommandId LIMIT 1")) {
            query.setString(1, device);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) return "";
                String row = "<Row><Status>" + rs.getInt(2) + "</Status><Data>" + text(rs.getString(3)) + "</Data></Row>";
                update("DELETE FROM Commands WHERE CommandId = ?", rs.getString(1));
                return row;
            }
        }
    }

    /**
     * New site documents for the user's site: without a BlockId a row naming the block (the site)
     * when there are any; with it, the DocumentsForSite rows of that site.
     */
    private static String newMessages(String userId, String blockId) throws SQLException {
        if (blockId == null || blockId.isEmpty()) {
            PreparedStatement query = db.prepareStatement("SELECT DISTINCT D.LocationGuid AS BlockId FROM DocumentsForSite D"
                    + " JOIN Users U ON U.DefaultSiteGuid = D.LocationGuid WHERE U.UserGuid = ?");
            query.setString(1, userId);
            return rows(query);
        }
        PreparedStatement query = db.prepareStatement("SELECT * FROM DocumentsForSite WHERE LocationGuid = ?");
        query.setString(1, blockId);
        return rows(query);
    }

    /** gzip then base64, as the app's CommonUtils.decompressString reads. */
    static String gzip(String text) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static String gunzip(String data) throws java.io.IOException {
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(data);
        try (InputStream in = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // --- mealreg ---
    /** The address of a meal-register web page (MealRegPages) for the location or student the call names. */
    private static String mealRegPage(String method, Map<String, String> params) throws SQLException {
        try (PreparedStatement query = db.prepareStatement("SELECT Url FROM MealRegPages WHERE Method = ?")) {
            query.setString(1, method);
            try (ResultSet rs = query.executeQuery()) {
                if (!rs.next()) return text("Fail");
                StringBuilder url = new StringBuilder(rs.getString(1));
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                            .append(java.net.URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                }
                return text(url.toString());
            }
        }
    }

    /** How many meals parents pre-selected for the location's pupils on the day of Date. */
    private static String totalMealsPreSelected(Map<String, String> params) throws SQLException {
        try (PreparedStatement query = db.prepareStatement("SELECT COALESCE(SUM(Quantity), 0) FROM MealsPreOrdered WHERE SUBSTR(RequiredDate, 1, 10) = SUBSTR(?, 1, 10)"
                + " AND StudentGuid IN (SELECT StudentGuid FROM Students WHERE LocationGuid = ?)")) {
            query.setString(1, params.getOrDefault("Date", ""));
            query.setString(2, params.getOrDefault("LocationId", ""));
            try (ResultSet rs = query.executeQuery()) {
                return text(rs.next() ? rs.getString(1) : "0");
            }
        }
    }

    /**
     * Whether a cash collection session's totals (CashCollectSessions: TransactionCount, CashTotal,
     * ChequeTotal) match the payments received for it, the MealsAndPayments rows of its location
     * stamped with its SessionDateTime (cash: PaymentTypeId 1, Amount; cheque: 2, ChequeTotal): "OK", the session
     * closed here (StatusId 1), else "Fail".
     */
    private static String checkCashSessionTotal(String recordId) throws SQLException {
        String match = first("SELECT CAST(S.TransactionCount AS INT) = COUNT(M.Rec_Id)"
                + " AND ABS(CAST(S.CashTotal AS REAL) - TOTAL(CASE WHEN M.PaymentTypeId = 1 THEN CAST(M.Amount AS REAL) END)) < 0.005"
                + " AND ABS(CAST(S.ChequeTotal AS REAL) - TOTAL(CASE WHEN M.PaymentTypeId = 2 THEN CAST(M.ChequeTotal AS REAL) END)) < 0.005"
                + " FROM CashCollectSessions S LEFT JOIN MealsAndPayments M ON M.LocationGuid = S.LocationGuid AND M.TransactionDate = S.SessionDateTime"
                + " WHERE S.Rec_Id = ? GROUP BY S.Rec_Id", recordId);
        if (!"1".equals(match)) return text("Fail");
        update("UPDATE CashCollectSessions SET StatusId = 1 WHERE Rec_Id = ?", recordId);
        return text("OK");
    }

    /** A text result. */
    static String text(String value) {
        return value == null ? "" : escape(value);
    }

    /** A rows result: every row of the query, one element per column. */
    static String rows(PreparedStatement query) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (ResultSet rs = query.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                out.append("<Row>");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String name = meta.getColumnLabel(i);
                    String value = rs.getString(i);
                    if (value == null) out.append('<').append(name).append(" xsi:nil=\"true\"/>");
                    else out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
                }
                out.append("</Row>");
            }
        }
        return out.toString();
    }

    /** The server's database, for the method functions. */
    static Connection db() {
        return db;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws Exception {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(SyncServer::stop));
        System.out.println("Sync web service stand-in: http://127.0.0.1:" + port() + "/ and https on port "
                + Integer.getInteger("syncserver.httpsPort", 443));
    }
}
