package talnolix;

import android.util.Log;

abstract class BroadcastHandler {
    static void handleBroadcast(byte[] bytes, CloudDevice device) {
        // The reading count is an unsigned short at byte offset 5.
        int numReadings = PacketParser.readUnsignedShort(bytes, 5);
        // Count the number of readings each sensor takes during this packet of data
        int sensorCount = device.getSensors().size();
        int[] readingCount = new int[sensorCount];
        for (int i = 0; i < numReadings; i++) {
            try {
                BaseReading.ReadingValue reading = PacketParser.decodeReading(bytes, i, 61);

                if (reading != null) {
                    // Notify the device that a checkpoint has been included
                    if (reading.getValue() == 8888 && reading.getStatus() == 0) {
                        device.broadcastNotification(7, null, reading.getTimestamp());
                        Log.e("handleBroadcast()", "Checkpoint added for " + reading.getTimestamp());
                    } else if (device.getSensor(reading.getStatus()) != null) {
                        readingCount[reading.getStatus()]++;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // A reading that fails to decode (a record cut short) is skipped; the rest are still counted.
                e.printStackTrace();
            }

        }
        // Only sensors that received at least one reading get a cache update.
        for (int i = 0; i<sensorCount; i++) {
            // Report how many readings arrived for each sensor
            if (readingCount[i] > 0)
                device.broadcastCacheUpdate(device.getSensor(i), (byte) 4, readingCount[i], System.currentTimeMillis());
        }
    }
}
