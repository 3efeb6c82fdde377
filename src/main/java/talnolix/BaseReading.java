package talnolix;

/**
 * Base for the readable values of a Sensor, identified by the sensor index.
 */

abstract class BaseReading implements Sensor
{
    static class ReadingValue
    {
        /**
         * -9999.0f marks "no value". The timestamp is fixed when the class loads, and this one
         * instance is shared by reference, for example by every new DeviceState.
         */
        static ReadingValue EMPTY = new ReadingValue( -9999.0f, System.currentTimeMillis( ));

        ReadingValue(float value, long timestamp)
        {
            this.value     = value;
            this.timestamp = timestamp;
        }

        /**
         * Creates a copy of other and now contains its value.
         *
         * @param other     ReadingValue to copy
         */
        ReadingValue(ReadingValue other)
        {
            // Status is not copied, so a copy always starts with status 0.
            this.value     = other.value;
            this.timestamp = other.timestamp;
        }

        private int     status;
        private float   value;
        private long    timestamp;

        // ============================================================

        int getStatus( )
        {
            return status;
        }

        void setStatus(int status)
        {
            this.status = status;
        }

        public long getTimestamp( )
        {
            return timestamp;
        }

        public float getValue( )
        {
            return value;
        }

        @Override
        public String toString( )
        {
            return String.format("{v=%.1f,t=%d}", value, timestamp);
        }
    }

    private int     index;
    private Sampler sampler;

    // ===========================================================================================================

    BaseReading( int index )
    {
        this.index   = index;

        // Each reading gets its own sampler instance.
        sampler        = new DefaultSampler();
    }

    @Override
    public int getIndex( )
    {
        return index;
    }

    /**
     * If o is of the same class then this method will determine equality based on device and index only.
     *
     * @param o     the other object to test
     * @return      true if o has the same class as this, the same device and the same index also.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = (this == o);

        // Classes must match exactly, so a subclass is never equal to its parent even with the
        // same device and index.
        if (!result  && o != null && o.getClass( ) == this.getClass( ))
        {
            Sensor other = (Sensor) o;

            // Only device and index decide equality. Value, status and timestamp are ignored.
            result = (getDevice( ).equals(other.getDevice( ))) && (this.getIndex( ) == other.getIndex( ));
        }

        return result;
    }

    @Override
    public int hashCode( )
    {
        return 31 * getDevice( ).hashCode( ) + getIndex( );
    }
}
