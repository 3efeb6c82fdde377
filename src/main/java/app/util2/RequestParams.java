package app.util2;

import java.util.LinkedHashMap;

/**
 * The named parameters of one web-service call, in the order they are added. Values are text, or
 * bytes (sent as base64).
 */
public class RequestParams {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public void add(String name, String value) {
        values.put(name, value);
    }

    public void addBytes(String name, byte[] value) {
        values.put(name, value);
    }

    // Other names the callers use for the same calls.
    public void put(String name, String value) { add(name, value); }
    public void putBytes(String name, byte[] value) { addBytes(name, value); }
}
