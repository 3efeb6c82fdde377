package talnolix;

import android.util.Log;

/** Small helpers of the probe code: device log lines, null-safe text, byte comparison, transport names. */
class ByteUtils
{
    static void log(Device device, String message)
    {
        Log.d("BLEDevice", device.getAddress() + ": " + message);
    }

    static String str(Object value)
    {
        return String.valueOf(value);
    }

    /** True when len bytes of a from aOffset equal those of b from bOffset; false when either is too short. */
    static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int len)
    {
        if (a == null || b == null || aOffset + len > a.length || bOffset + len > b.length)
        {
            return false;
        }
        for (int i = 0; i < len; i++)
        {
            if (a[aOffset + i] != b[bOffset + i])
            {
                return false;
            }
        }
        return true;
    }

    /** Transport 1 is Bluetooth LE (BleDevice), 2 the cloud link (CloudDevice). */
    static String transportName(int transportType)
    {
        switch (transportType)
        {
            case 1:  return "Bluetooth LE";
            case 2:  return "Cloud";
            default: return "Transport " + transportType;
        }
    }
}
