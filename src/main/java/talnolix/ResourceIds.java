/*
 * Exposes resource ids as constants: two fixed integers and three string ids from the generated R
 * class.
 */
package talnolix;

public abstract class ResourceIds
{
    public final static int bannerId = 2131820625;
    public final static int iconId = 2131820626;
    public final static int messageId = R.string.local_notification_connection_consentMessage;
    public final static int titleId = R.string.local_notification_connection_consentTitle;
    public final static int missingServicesMessage = R.string.probe_missing_services;
}
