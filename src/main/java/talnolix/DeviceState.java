/*
 * Holds mutable settings and the latest reading: name, enabled flag, high and low alarm switches
 * and limits, alarm delay, trim, date, input type and a ReadingValue, all set through the setters
 * below.
 */
package talnolix;

import java.util.Date;

class DeviceState
{
    private String                  name;
    private boolean                 highAlarmEnabled, lowAlarmEnabled, enabled;
    private long                    alarmDelaySec;
    private float                   trim, highLimit, lowLimit;
    private Date                    date;
    private Sensor.InputType        inputType;
    private BaseReading.ReadingValue reading;

    /**
     * Starts as a blank state: empty name, alarms and enabled off, zero limits, trim and delay,
     * the epoch date and an unknown input type. The reading points at the shared
     * ReadingValue.EMPTY rather than a new object.
     */
    DeviceState(
    )
    {
        highAlarmEnabled = false;
        lowAlarmEnabled = false;
        enabled     = false;
        name        = "";
        alarmDelaySec = 0;
        trim        = 0.0f;
        highLimit   = 0.0f;
        lowLimit    = 0.0f;
        date        = new Date(0);
        inputType   = Sensor.InputType.INPUT_TYPE_UNKNOWN;
        reading     = BaseReading.ReadingValue.EMPTY;
    }

    /**
     * Creates a state that duplicates other.
     */

    DeviceState( DeviceState other )
    {
        highAlarmEnabled = other.highAlarmEnabled;
        lowAlarmEnabled = other.lowAlarmEnabled;
        enabled     = other.enabled;
        // Name, date and reading are duplicated, so later changes to the source's date or reading
        // do not show through the copy. This requires the source's name, date and reading to be
        // non-null.
        name        = new String(other.name);
        alarmDelaySec = other.alarmDelaySec;
        trim        = other.trim;
        highLimit   = other.highLimit;
        lowLimit    = other.lowLimit;
        date        = (Date)other.date.clone();
        inputType   = other.inputType;
        reading     = new BaseReading.ReadingValue(other.reading);
    }

    void setHighLimit( float highLimit )
    {
        this.highLimit = highLimit;
    }

    void setAlarmDelaySec( long alarmDelaySec )
    {
        this.alarmDelaySec = alarmDelaySec;
    }

    void setInputType( Sensor.InputType inputType )
    {
        this.inputType = inputType;
    }

    /**
     * Stores the reference as given, so the caller and this state share one ReadingValue.
     */
    void setReading( BaseReading.ReadingValue reading )
    {
        this.reading = reading;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    void setDate( Date date )
    {
        // Not copied, so later changes to the caller's Date object show up here.
        this.date = date;
    }

    void setHighAlarmEnabled( boolean highAlarmEnabled )
    {
        this.highAlarmEnabled = highAlarmEnabled;
    }

    void setLowLimit( float lowLimit )
    {
        this.lowLimit = lowLimit;
    }

    void setLowAlarmEnabled( boolean lowAlarmEnabled )
    {
        this.lowAlarmEnabled = lowAlarmEnabled;
    }

    void setTrim( float trim )
    {
        this.trim = trim;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    BaseReading.ReadingValue getReading( )
    {
        return reading;
    }
}
