package talnolix;

import java.util.UUID;

/**
 * One known characteristic: its name, service and characteristic UUIDs and what the code does
 * with it. The definitions combine READ, WRITE and NOTIFY; BleDevice sorts a found characteristic
 * into its sets by the FLAG_ masks: the FLAG_NOTIFY set is the one read at start, the
 * FLAG_READABLE set gets notifications switched on and the FLAG_WRITABLE set indications.
 */
class GattAttribute
{
    static final int READ     = 1;
    static final int WRITE    = 2;
    static final int NOTIFY   = 4;
    static final int INDICATE = 8;

    static final int FLAG_NOTIFY   = READ;
    static final int FLAG_INDICATE = INDICATE;
    static final int FLAG_READABLE = NOTIFY;
    static final int FLAG_WRITABLE = INDICATE;

    private final String name;
    private final UUID   serviceUuid;
    private final UUID   characteristicUuid;
    private final int    flags;

    GattAttribute(String name, UUID serviceUuid, UUID characteristicUuid, int flags)
    {
        this.name               = name;
        this.serviceUuid        = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.flags              = flags;
    }

    String getName() { return name; }

    UUID getServiceUuid() { return serviceUuid; }

    UUID getCharacteristicUuid() { return characteristicUuid; }

    int getFlags() { return flags; }
}
