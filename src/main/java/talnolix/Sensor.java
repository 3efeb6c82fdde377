/*
 * Defines the sensor contract (index, temperature, owning device) and the fixed data behind input
 * types. Each InputType carries a label, a Range built once when the enum is loaded, and a
 * Category. The Category in turn ties the input type to a Device.TemperatureUnit.
 */
package talnolix;

/**
 * A Sensor represents a single value captured by a device and has an input type associated with it.
 */

public interface Sensor
{
    public enum Category
    {
        /**
         * Each category carries its default unit; for example, temperature is paired with CELSIUS.
         */
        UNKNOWN         (Device.TemperatureUnit.UNKNOWN),
        TEMPERATURE     (Device.TemperatureUnit.CELSIUS),
        HUMIDITY        (Device.TemperatureUnit.RELATIVEHUMIDITY),
        ACIDITY         (Device.TemperatureUnit.PH),
        ;

        Device.TemperatureUnit unit;

        Category(Device.TemperatureUnit unit)
        {
            this.unit = unit;
        }
    }

    /**
     * The fields are public and mutable, and each InputType holds one instance for its whole life.
     */
    public class Range
    {
        public float    min, max;

        // ====================================================================

        Range(float low, float high)
        {
            min = low;
            max = high;
        }
    }

    /** Input types with human readable label, valid range and category */
    public enum InputType
    {
        /**
         * Arguments are label, minimum, maximum and category; for example, the detachable type-K
         * entry spans -200 to 1372. Two entries share the label External Thermistor and the same
         * range, so toString cannot tell them apart.
         */
        INPUT_TYPE_UNKNOWN(                 "(Unknown type)",               -273.0f,    500.0f,     Category.UNKNOWN),
        INPUT_TYPE_K_THERMOCOUPLE(          "Detachable type-K Thermocouple",  -200.0f,  1372.0f,     Category.TEMPERATURE),
        INPUT_TYPE_K_THERMOCOUPLE_FIXED(    "Fixed type-K Thermocouple",     -50.0f,  300.0f,    Category.TEMPERATURE),
        INPUT_TYPE_INFRARED_TYPE_1(         "Infrared (Type 1)",         -50.0f,  350.0f,    Category.TEMPERATURE),
        INPUT_TYPE_SIMULATED(               "Simulated",                        -200.0f,  1372.0f,  Category.TEMPERATURE),
        INPUT_TYPE_INTERNAL_THERMISTOR(     "Internal Thermistor",       0.0f,   50.0f,      Category.TEMPERATURE),
        INPUT_TYPE_EXTERNAL_THERMISTOR(     "External Thermistor",          -40.0f,  125.0f,    Category.TEMPERATURE),
        INPUT_TYPE_T_THERMOCOUPLE(          "T Thermocouple",               -100.0f,  400.0f,   Category.TEMPERATURE),
        INPUT_TYPE_HUMIDITY_TEMPERATURE(    "Humidity Temperature",         -20.0f,   85.0f,    Category.TEMPERATURE),
        INPUT_TYPE_HUMIDITY(                "Humidity",                  0.0f,  100.0f,      Category.HUMIDITY),
        INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR(       "External Thermistor",          -40.0f,  125.0f,    Category.TEMPERATURE),
        ;

        private String      label;
        private Range       range;
        private Category    category;

        /**
         * Constructs and initialises an input type from its label, range and category.
         */
        InputType(String label, float rangeMin, float rangeMax, Category category)
        {
            this.label    = label;
            range       = new Range(rangeMin, rangeMax);
            this.category = category;
        }

        /**
         * Returns the held Range itself, so writing min or max changes the range for every user of
         * this input type.
         */
        public Range    getRange()
        {
            return range;
        }

        @Override
        public java.lang.String toString()
        {
            return label;
        }
    }

    /**
     * BaseReading bases equals and hashCode on this index together with the device, so changing it
     * for a live sensor changes its equality.
     */
    int         getIndex( );
    float       getTemperature( );
    Device getDevice( );
}
