/*
 * Static helpers that reorder the first eight bytes of a buffer in place and add or remove a
 * leading "D" in device names.
 */
package talnolix;

abstract class NameCodec {

    /**
     * Needs at least eight bytes. Bytes 0 to 7 become 3,2,1,0,5,4,7,6, and applying it twice
     * restores the original.
     */
    static void permuteBytes(byte[] bytes) {
        swapBytes(bytes, 0, 3);
        swapBytes(bytes, 1, 2);
        swapBytes(bytes, 4, 5);
        swapBytes(bytes, 6, 7);
    }
    
    private static void swapBytes(byte[] buffer, int start, int end) {
        byte temp = buffer[end];
        buffer[end] = buffer[start];
        buffer[start] = temp;
    }

    static String removePrefix(String deviceName) {
        // replace removes every "D", not only the leading one; for example "DAD1" becomes "A1".
        return deviceName.startsWith("D") ? deviceName.replace("D", "") : deviceName;
    }

    static String addPrefix(String deviceName) {
        return (deviceName.startsWith("D") ? deviceName : ("D" + deviceName));
    }
}
