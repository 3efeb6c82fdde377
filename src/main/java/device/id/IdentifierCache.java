/*
 * Reads the device identifier once through IdentifierReader and returns that value on every later
 * call. A null result is cached too and is not retried.
 */
package device.id;

import util.IdentifierReader;

import android.content.Context;

public class IdentifierCache implements IdentifierSource {
    private final Context context;
    private boolean loaded = false;
    private String cachedId;

    public IdentifierCache(Context context) {
        this.context = context;
    }

    @Override
    public String getIdentifier() {
        if (!loaded) {
            this.cachedId = IdentifierReader.read(context);
            loaded = true;
        }
        return cachedId != null ? cachedId : null;
    }
}
