/*
 * Stand-in for the click and collect orders service (REST/JSON), which cannot be had here. It keeps
 * its own users, pickup locations, menu and orders, loaded at each start from the plain file
 * stubs/server/data/cc.json, and changes them as the calls ask:
 *   POST /auth/token                      form grant_type=password (username, password) or
 *                                         refresh_token (refresh_token) -> {access_token, refresh_token, expires_in}
 *   POST /kitchen/getorders               {statusId, recordCount, collectionLocations:[{collectionLocationGuid}]}
 *                                         (no locations = all) -> [{count, refundTypeId, orders}]
 *   POST /kitchen/updateorderstatus       {orderGuid, statusId, userGuid} -> {orderId}; 410 when the order
 *                                         can't move to that status
 *   GET  /kitchen/verify/{pin}            -> {userGuid}; 404 with no body for an unknown PIN
 *   GET  /kitchen/getcollectiontimeslots  -> [{collectionLocationGuid, collectionLocation, timeSlots}]
 *   GET  /kitchen/getmenu                 today's menu: {isMenuForToday, date, menuTypes:[{menuType, menuItems}]}
 *   GET  /kitchen/getmenuportions         {menuTypes:[{menuType, menuItems:[{menuItemGuid, name, portions}]}]}
 *   POST /kitchen/updatemenuportions      [{menuItemGuid, portions[, isEnabled, date]}]
 *   PUT  /kitchen/updateLabelStatus/{g}   marks the order's label printed
 * /kitchen calls need "Authorization: Bearer <access token>" (401 otherwise). Errors are {message}.
 * It listens on 127.0.0.1 (plain HTTP, port 80 or the system property ccserver.port); the app reaches
 * it by the name orders.vendorsoft.example (stubs/server/hosts), which the sync service hands it in the
 * AppParameters setting ClickAndCollectURL. One server a machine holds the port: a run in another
 * checkout waits for its turn.
 *
 * Run on its own: java ccserver.CCServer [port] (needs org.json on the class path).
 */
package ccserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CCServer {
    public static final String HOST = "orders.vendorsoft.example";

    private static HttpServer http;
    private static JSONObject data;
    /** access token -> user, and refresh token -> user. */
    private static final Map<String, JSONObject> accessTokens = new HashMap<String, JSONObject>();
    private static final Map<String, JSONObject> refreshTokens = new HashMap<String, JSONObject>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ccserver.port", 80));
        System.out.println("click and collect stand-in on " + baseUrl());
    }

    static File dataFile() {
        return new File(System.getProperty("syncserver.data", "stubs/server/data"), "cc.json");
    }

    /** Starts the server on its port (80, or the system property ccserver.port). */
    public static void start() throws Exception {
        start(Integer.getInteger("ccserver.port", 80));
    }

    public static synchronized void start(int port) throws Exception {
        if (http != null) return;
        syncserver.MachineLock.acquire();
        data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date());
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            order.put("transactionDate", today + "T" + order.remove("time") + ":00.000+0000");
        }
        accessTokens.clear();
        refreshTokens.clear();
        http = syncserver.MachineLock.bind(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        http.createContext("/", CCServer::handle);
        http.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            syncserver.MachineLock.release();
        }
        http = null;
    }

    /** The address the app's setting holds: the service's host name and this server's port. */
    public static String baseUrl() {
        int port = http.getAddress().getPort();
        return "http://" + HOST + (port == 80 ? "" : ":" + port);
    }

    /** An order as the service holds it (null if unknown). */
    public static synchronized JSONObject order(String orderGuid) {
        return find(data.optJSONArray("orders"), "orderGuid", orderGuid);
    }

    /** A menu item as the service holds it (null if unknown). */
    public static synchronized JSONObject menuItem(String menuItemGuid) {
        return find(data.optJSONArray("menu"), "menuItemGuid", menuItemGuid);
    }

    /** A customer orders quantity of a menu item for a pickup location; returns the new order's guid. */
    public static synchronized String placeOrder(String orderedBy, String locationGuid, String menuItemGuid, int quantity) throws JSONException {
        String guid = UUID.randomUUID().toString();
        JSONObject location = find(data.getJSONArray("locations"), "collectionLocationGuid", locationGuid);
        data.getJSONArray("orders").put(new JSONObject().put("orderGuid", guid).put("statusId", 1).put("orderedBy", orderedBy)
                .put("transactionDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).format(new Date()))
                .put("collectionLocationGuid", locationGuid).put("collectionTimeSlot", location.getJSONArray("timeSlots").getString(0))
                .put("studentStatusId", "1")
                .put("menuItems", new JSONArray().put(new JSONObject().put("menuItemGuid", menuItemGuid).put("quantity", quantity))));
        return guid;
    }

    /** Ends every access token, as their lifetime running out would; refresh tokens stay good. */
    public static synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(key).equalsIgnoreCase(value)) return item;
        }
        return null;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Object[] reply;
            synchronized (CCServer.class) {
                if (path.equals("/auth/token") && method.equals("POST")) {
                    reply = token(form(body));
                } else if (!path.startsWith("/kitchen/")) {
                    reply = error(404, "Not found");
                } else if (!accessTokens.containsKey(bearer(exchange))) {
                    reply = error(401, "Authorization has been denied for this request.");
                } else {
                    reply = kitchen(method, path.substring("/kitchen/".length()), body);
                }
            }
            byte[] bytes = reply[1] == null ? new byte[0] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // An empty reply goes with length 0, i.e. chunked: on an error with Content-Length 0 the JDK's
            // HttpURLConnection (unlike Android's) gives no error stream, and Volley then no response at all.
            exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ex) {
            try {
                byte[] bytes = new JSONObject().put("message", String.valueOf(ex)).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer") ? header.substring("Bearer".length()).trim() : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Object[] error(int status, String message) throws JSONException {
        return new Object[]{status, new JSONObject().put("message", message)};
    }

    private static Object[] token(Map<String, String> params) throws JSONException {
        JSONObject user = null;
        if ("password".equals(params.get("grant_type"))) {
            JSONObject candidate = find(data.getJSONArray("users"), "userName", params.get("username"));
            if (candidate != null && candidate.getString("password").equals(params.get("password"))) user = candidate;
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            user = refreshTokens.remove(params.get("refresh_token"));
        }
        if (user == null) return error(400, "The user name, password or refresh token is not valid.");
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return new Object[]{200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", data.getInt("tokenSeconds"))};
    }

    private static Object[] kitchen(String method, String call, String body) throws JSONException {
        if (call.equals("getorders") && method.equals("POST")) return getOrders(new JSONObject(body));
        if (call.equals("updateorderstatus") && method.equals("POST")) return updateStatus(new JSONObject(body));
        if (call.startsWith("verify/") && method.equals("GET")) {
            JSONObject user = find(data.getJSONArray("users"), "pin", call.substring("verify/".length()));
            return user == null ? new Object[]{404, null} : new Object[]{200, new JSONObject().put("userGuid", user.getString("userGuid"))};
        }
        if (call.equals("getcollectiontimeslots") && method.equals("GET")) return new Object[]{200, data.getJSONArray("locations")};
        if (call.equals("getmenu") && method.equals("GET")) return new Object[]{200, menu(true)};
        if (call.equals("getmenuportions") && method.equals("GET")) return new Object[]{200, menu(false)};
        if (call.equals("updatemenuportions") && method.equals("POST")) return updatePortions(new JSONArray(body));
        if (call.startsWith("updateLabelStatus/") && method.equals("PUT")) {
            JSONObject order = order(call.substring("updateLabelStatus/".length()));
            if (order == null) return error(404, "Unknown order");
            order.put("isLabelPrinted", true);
            return new Object[]{200, new JSONObject().put("orderGuid", order.getString("orderGuid")).put("isLabelPrinted", true)};
        }
        return error(404, "Not found");
    }

    private static Object[] getOrders(JSONObject query) throws JSONException {
        int statusId = Integer.parseInt(query.get("statusId").toString());
        int recordCount = Integer.parseInt(query.opt("recordCount") == null ? "50" : query.get("recordCount").toString());
        JSONArray wanted = query.optJSONArray("collectionLocations");
        JSONArray all = data.getJSONArray("orders");
        JSONArray orders = new JSONArray();
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (order.getInt("statusId") != statusId) continue;
            if (wanted != null && wanted.length() > 0 && find(wanted, "collectionLocationGuid", order.getString("collectionLocationGuid")) == null) continue;
            count++;
            if (orders.length() < recordCount) orders.put(view(order));
        }
        return new Object[]{200, new JSONArray().put(new JSONObject().put("count", count)
                .put("refundTypeId", data.getInt("refundTypeId")).put("orders", orders))};
    }

    /** An order as the app reads it: location and item names filled in. */
    private static JSONObject view(JSONObject order) throws JSONException {
        JSONObject copy = new JSONObject(order.toString());
        copy.put("isLabelPrinted", order.optBoolean("isLabelPrinted", false));
        copy.put("collectionLocation", find(data.getJSONArray("locations"), "collectionLocationGuid",
                order.getString("collectionLocationGuid")).getString("collectionLocation"));
        JSONArray items = copy.getJSONArray("menuItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("name", menuItem(item.getString("menuItemGuid")).getString("name"));
        }
        return copy;
    }

    private static Object[] updateStatus(JSONObject change) throws JSONException {
        JSONObject order = order(change.optString("orderGuid"));
        if (order == null) return error(404, "Unknown order");
        int from = order.getInt("statusId");
        int to = change.getInt("statusId");
        boolean allowed = (from == 1 && (to == 2 || to == 4)) || (from == 2 && (to == 3 || to == 5)) || (from == 3 && to == 5);
        if (!allowed) return error(410, "The order has already been " + new String[]{"", "placed", "accepted", "fulfilled", "rejected", "refunded"}[from] + ".");
        if (to == 2) {
            int last = 1000;
            JSONArray all = data.getJSONArray("orders");
            for (int i = 0; i < all.length(); i++) last = Math.max(last, all.getJSONObject(i).optInt("id", 0));
            order.put("id", String.valueOf(last + 1));
        }
        order.put("statusId", to);
        order.put("changedBy", change.optString("userGuid"));
        return new Object[]{200, new JSONObject().put("orderId", order.optString("id"))};
    }

    /** Today's menu (portions left after the live orders) or the standing portions, by menu type. */
    private static JSONObject menu(boolean today) throws JSONException {
        JSONArray types = new JSONArray();
        JSONArray menu = data.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            JSONObject item = menu.getJSONObject(i);
            JSONObject type = find(types, "menuType", item.getString("menuType"));
            if (type == null) types.put(type = new JSONObject().put("menuType", item.getString("menuType")).put("menuItems", new JSONArray()));
            JSONObject row = new JSONObject().put("menuItemGuid", item.getString("menuItemGuid")).put("name", item.getString("name"));
            Object portions = item.opt("portions");
            row.put("portions", portions == null ? JSONObject.NULL : portions);
            if (today) {
                row.put("isEnabled", item.getBoolean("isEnabled"));
                row.put("availablePortions", item.isNull("portions") ? JSONObject.NULL : item.getInt("portions") - ordered(item.getString("menuItemGuid")));
            }
            type.getJSONArray("menuItems").put(row);
        }
        JSONObject reply = new JSONObject().put("menuTypes", types);
        if (today) reply.put("isMenuForToday", true).put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(new Date()));
        return reply;
    }

    /** Portions taken by orders that are not rejected or refunded. */
    private static int ordered(String menuItemGuid) throws JSONException {
        int total = 0;
        JSONArray all = data.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (order.getInt("statusId") > 3) continue;
            JSONObject line = find(order.getJSONArray("menuItems"), "menuItemGuid", menuItemGuid);
            if (line != null) total += line.getInt("quantity");
        }
        return total;
    }

    private static Object[] updatePortions(JSONArray changes) throws JSONException {
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            JSONObject item = menuItem(change.getString("menuItemGuid"));
            if (item == null) return error(404, "Unknown menu item " + change.getString("menuItemGuid"));
            if (change.has("isEnabled")) item.put("isEnabled", change.getBoolean("isEnabled"));
            String portions = change.has("portions") ? change.get("portions").toString() : "null";
            item.put("portions", portions.equals("null") || portions.isEmpty() ? JSONObject.NULL : Integer.valueOf(portions));
        }
        return new Object[]{200, new JSONObject().put("updated", changes.length())};
    }
}
