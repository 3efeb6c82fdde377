/*
 * Holds service, characteristic and connection UUIDs, each null until assigned.
 */
package talnolix;

import android.util.Log;

import java.util.UUID;

// Key made of two UUIDs
class CloudKey {

    UUID serviceUuid = null;
    UUID characteristicUuid = null;
    UUID connectionId = null;

    CloudKey() {
        Log.d("CloudKey","Cloud Key Created");
    }

    /**
     * connectionId is not required for validity.
     */
    boolean isValid() {
        return serviceUuid != null && characteristicUuid != null;
    }
}
