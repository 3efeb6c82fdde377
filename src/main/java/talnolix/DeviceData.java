package talnolix;

import java.util.Date;

// Holds the data received for a device
class DeviceData {

    private Date timestamp;
    private int quality;
    private int sensorCount;
    private Date startTime;
    private int flags;
    private int validitySec; // time for which the info is valid
    private Date broadcastDate; // Time settings are broadcast
    private Device.TemperatureUnit unit;
    private long receivedAt;
    private int interval;
    private String label;
    private String model;
    private DeviceState sensors[];
    private boolean dirty;

    private void checkIndex(int channel) {
        // A negative index is not checked here, but the array access still throws.
        if (sensors == null || sensors.length == 0) {
            throw new IllegalStateException("Sensor access requested before sensor info has been initialised");
        } else if (channel >= sensors.length) {
            throw new IndexOutOfBoundsException(
                    String.format("Sensor access requested for index %d. Max index is %d",
                            channel,
                            sensors.length - 1));
        }
    }

    public synchronized void setSensorDate(int index, Date date) {
        checkIndex(index);
        sensors[index].setDate(date);
    }
    public synchronized void setSensorTrim(int index, float trim) {
        checkIndex(index);
        sensors[index].setTrim(trim);
    }
    public synchronized void setSensorInputType(int index, Sensor.InputType inputType) {
        checkIndex(index);
        sensors[index].setInputType(inputType);
    }
    public synchronized void setBroadcastDate(Date date) {
        broadcastDate = date;
    }
    public synchronized void setStartTime(Date tm) {
        startTime = tm;
    }
    public synchronized void setUnit(Device.TemperatureUnit tu) {
        unit = tu;
    }
    public synchronized void setValiditySec(int sec) {
        validitySec = sec;
    }
    // Resizes the sensor array to the current sensor count, keeping the existing slots.
    void trimSensors() {
        // Keeps the first getSensorCount slots. A count larger than the current array throws. A
        // count of 0 leaves an empty array, so later sensor access throws IllegalStateException.
        DeviceState[] n = new DeviceState[getSensorCount()];
        for (int i = 0; i < getSensorCount(); i++)
            n[i] = sensors[i];
        sensors = n;
    }
    protected void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Get the timestamp of the data.
     * @return datetime in milliseconds of the timestamp, or 0 if it is not set.
     */
    public long getTimestamp() {
        // The default Date(0) also gives 0.
        return timestamp != null ? timestamp.getTime() : 0;
    }

    /**
     * Returns a reading of the given sensor.
     * The channel index is zero based, that is, the channel 1 on the device is index 0.
     * Throws an IndexOutOfBoundsException if channel is outside bounds of the available channels.
     * @param index the sensor, 0 indexed
     * @return the reading of the sensor
     */
    public BaseReading.ReadingValue getSensorReading(int index) {
        checkIndex(index);
        return sensors[index].getReading();
    }

    /**
     * Returns the Number of Sensors/Channels Provided by the Probe.
     *
     * @return the number of sensors
     */
    public int getSensorCount() { return sensorCount; }
    /**
     * @return datetime in milliseconds that the data is valid until
     *
     */
    public long getExpiryTime() {
        // validitySec 30 with timestamp 10000 gives 40000. With no timestamp it returns 0, so the
        // data counts as long expired.
        return timestamp != null ? timestamp.getTime()+validitySec*1000 : 0;
    }
    public int getQuality() { return quality; }

    /**
     * @return datetime in milliseconds of the broadcast date, or 0 if it is not set
     */
    public long getBroadcastTime() {return broadcastDate!=null ? broadcastDate.getTime():0;}

    public synchronized DeviceData copy(){
        return new DeviceData(this);
    }

    /**
     * Requires non-null startTime, timestamp, broadcastDate, label and model. The default
     * constructor sets all of them. Slots and dates are copied, so the copy does not share them
     * with the source.
     */
    private DeviceData(DeviceData other) {
        sensorCount=0;
        sensors = new DeviceState[other.sensors.length];

        for (int i = 0; i < other.sensors.length; i++)
            sensors[i] = new DeviceState(other.sensors[i]);

        dirty = other.dirty;
        unit = other.unit;
        flags = other.flags;
        receivedAt = other.receivedAt;
        startTime = (Date) other.startTime.clone();
        validitySec = other.validitySec;
        label = new String(other.label);
        model = new String(other.model);
        quality = other.quality;
        timestamp = (Date) other.timestamp.clone();
        broadcastDate = (Date) other.broadcastDate.clone();
        sensorCount = other.sensorCount;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    /**
     * Set the timestamp of the data received
     * @param timestamp
     */
    public synchronized void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public synchronized void setModel(String model) {
        this.model = model;
    }

    public synchronized void setSensorReading(int index, BaseReading.ReadingValue reading) {
        checkIndex(index);
        sensors[index].setReading(reading);
    }

    /**
     * Set the label
     * @param label the label
     */
    public synchronized void setLabel(String label) {
        this.label = label;
    }

    public void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }
    /**
     * @param flags flags for the the device's logging state
     */
    public synchronized void setFlags(int flags) {
        this.flags = flags;
    }
    public synchronized void setQuality(int quality) {
        this.quality = quality;
    }
    public synchronized void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }
    public synchronized void setSensorAlarmDelaySec(int index, long alarmDelaySec) {
        checkIndex(index);
        sensors[index].setAlarmDelaySec(alarmDelaySec);
    }
    public synchronized void setSensorEnabled(int index, boolean enabled) {
        checkIndex(index);
        sensors[index].setEnabled(enabled);
    }
    public synchronized void setSensorHighAlarmEnabled(int index, boolean enabled) {
        checkIndex(index);
        sensors[index].setHighAlarmEnabled(enabled);
    }
    public synchronized void setSensorHighLimit(int index, float highLimit) {
        checkIndex(index);
        sensors[index].setHighLimit(highLimit);
    }
    public synchronized void setSensorLowAlarmEnabled(int index, boolean enabled) {
        checkIndex(index);
        sensors[index].setLowAlarmEnabled(enabled);
    }
    public synchronized void setSensorLowLimit(int index, float lowLimit) {
        checkIndex(index);
        sensors[index].setLowLimit(lowLimit);
    }
    public synchronized void setSensorName(int index, String name) {
        checkIndex(index);
        // name must not be null. An empty name becomes "Sensor n", counted from 1, so index 0
        // gives "Sensor 1".
        if (name.equals("")) sensors[index].setName("Sensor " + (index + 1));
        else sensors[index].setName(name);
    }
    // constructor to initialise default fields

    DeviceData() {
        sensorCount = 0;
        // Two slots exist even though sensorCount starts at 0.
        sensors=new DeviceState[2]; // 2 sensor slots by default
        for (int i = 0; i < sensors.length; i++) {
            sensors[i]=new DeviceState();
        }
        dirty = false;
        unit=Device.TemperatureUnit.CELSIUS;
        flags = 0;
        quality = 0;
        receivedAt = 0;
        validitySec=0;
        startTime=new Date(0);
        timestamp=new Date(0);
        broadcastDate=new Date(0);
        label = "";
        model = "";
    }
}
