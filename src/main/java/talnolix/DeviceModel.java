/*
 * Lists the known device models, each with a display name, a type code and a flags value; toString
 * gives the display name.
 */
package talnolix;

/** Model meta-data */

public enum DeviceModel
{
    /**
     * Constructor order is name, type code, then flags; for example SIMULATED stores typeCode 128
     * and flags 0.
     */
    UNKNOWN("Unknown", 255, 0),
    BT_ONE("BlueTherm\u00ae One", 1, 9),
    Q_BLUE("ThermaQ\u00ae Blue", 1, 41),
    PEN_BLUE("Thermapen\u00ae Blue", 1, 1),
    WIFI_Q("ThermaQ\u00ae WiFi", 2, 58),
    WIFI_TD("ThermaData\u00ae WiFi", 2, 58),
    RT_BLUE("RayTemp Blue", 1, 13),
    SIMULATED("Simulated", 128, 0);

    private final String    displayName;
    private final int       flags;
    private final int       typeCode;

    // ===========================================================================================================

    DeviceModel(String displayName, int deviceTypeNumber, int flags)
    {
        this.displayName = displayName;
        this.typeCode    = deviceTypeNumber;
        this.flags       = flags;
    }

    @Override
    public String toString( )
    {
        return displayName;
    }
}
