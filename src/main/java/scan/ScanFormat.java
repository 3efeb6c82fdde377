/*
 * Builds "{key=hex, ...}" strings with each byte as two uppercase hex digits; an empty collection
 * gives "{}" and a null one the text "null".
 */
package scan;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Map;

/** Text forms of a Bluetooth LE scan record's manufacturer and service data, for a device's description. */
public final class ScanFormat
{
    private ScanFormat() { }

    /** "id=hex" for each manufacturer, e.g. "0x004C=0215" ; "null" when there is none. */
    public static String formatBytes(SparseArray<byte[]> data)
    {
        if (data == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < data.size(); i++)
        {
            if (i > 0) sb.append(", ");
            // The width is a minimum, so an id above 0xFFFF prints with more digits.
            sb.append(String.format("0x%04X", data.keyAt(i))).append('=').append(hex(data.valueAt(i)));
        }
        return sb.append('}').toString();
    }

    public static String formatServiceData(Map<ParcelUuid, byte[]> data)
    {
        if (data == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<ParcelUuid, byte[]> entry : data.entrySet())
        {
            // With no index to test, a length above 1 means an entry already follows the opening
            // brace.
            if (sb.length() > 1) sb.append(", ");
            // The key prints in ParcelUuid's string form; entries follow the map's own iteration
            // order.
            sb.append(entry.getKey()).append('=').append(hex(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        if (bytes != null)
        {
            // Formatter adds 256 to a negative byte, so -1 prints "FF" and each byte takes exactly
            // two digits; null bytes give "".
            for (byte b : bytes) sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
