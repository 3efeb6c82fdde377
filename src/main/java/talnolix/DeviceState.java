package talnolix;

import java.util.Date;

/**
 * Holds one device's state. The copy constructor gives a copy whose date and reading are separate
 * objects.
 */
class DeviceState
{
    private String                  name;
    private boolean                 connected, active, valid;
    private long                    timestamp;
    private float                   minTemp, maxTemp, offset;
    private Date                    date;
    private Sensor.InputType        inputType;
    private BaseReading.ReadingValue reading;

    DeviceState(
    )
    {
        connected   = false;
        active      = false;
        valid       = false;
        name        = "";
        timestamp   = 0;
        minTemp     = 0.0f;
        maxTemp     = 0.0f;
        offset      = 0.0f;
        // The date starts at the epoch rather than null, because the copy constructor clones it
        // without a null check.
        date        = new Date(0);
        inputType   = Sensor.InputType.INPUT_TYPE_UNKNOWN;
        // The reading starts as the shared EMPTY instance. Copies get their own ReadingValue.
        reading     = BaseReading.ReadingValue.EMPTY;
    }

    /**
     * Creates a state that duplicates other.
     */

    DeviceState( DeviceState other )
    {
        connected   = other.connected;
        active      = other.active;
        valid       = other.valid;
        // Fields are copied so that later changes to other do not show in this copy. The reading
        // copy loses its status, as in ReadingValue's copy constructor.
        name        = new String(other.name);
        timestamp   = other.timestamp;
        minTemp     = other.minTemp;
        maxTemp     = other.maxTemp;
        offset      = other.offset;
        date        = (Date)other.date.clone();
        inputType   = other.inputType;
        reading     = new BaseReading.ReadingValue(other.reading);
    }

    void setMaxTemp( float maxTemp )
    {
        this.maxTemp = maxTemp;
    }

    void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
    }

    void setInputType( Sensor.InputType inputType )
    {
        this.inputType = inputType;
    }

    /**
     * The caller's ReadingValue is stored by reference, not copied.
     */
    void setReading( BaseReading.ReadingValue reading )
    {
        this.reading = reading;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * The caller's Date is stored by reference, so changes made to it later show here. A null date
     * makes the copy constructor throw.
     */
    void setDate( Date date )
    {
        this.date = date;
    }

    void setConnected( boolean connected )
    {
        this.connected = connected;
    }

    void setOffset( float offset )
    {
        this.offset = offset;
    }

    void setActive( boolean active )
    {
        this.active = active;
    }

    void setMinTemp( float minTemp )
    {
        this.minTemp = minTemp;
    }

    public void setValid( boolean valid )
    {
        this.valid = valid;
    }

    BaseReading.ReadingValue getReading( )
    {
        return reading;
    }
}
