package talnolix;

import java.util.Date;

// Holds the data received for a device
class DeviceData {

    private Date timestamp;
    private int batteryLevel;
    private int sensorCount;
    private Date startTime;
    private int recordIntervalSec;
    private int validitySec; // time for which the info is valid
    private Date settingsDate; // Time settings are broadcast
    private Device.TemperatureUnit unit;
    private long readingsStored;
    private int signalStrength;
    private String manufacturer;
    private String firmwareVersion;
    private DeviceState sensors[];
    private boolean auditEnabled;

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
    public synchronized void setSettingsDate(Date date) {
        settingsDate = date;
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
    protected void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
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
    public int getBatteryLevel() { return batteryLevel; }

    /**
     * @return datetime in milliseconds of the settings date, or 0 if it is not set
     */
    public long getSettingsTime() {return settingsDate!=null ? settingsDate.getTime():0;}

    public synchronized DeviceData copy(){
        return new DeviceData(this);
    }

    /**
     * Requires non-null startTime, timestamp, settingsDate, manufacturer and firmwareVersion. The default
     * constructor sets all of them. Slots and dates are copied, so the copy does not share them
     * with the source.
     */
    private DeviceData(DeviceData other) {
        sensorCount=0;
        sensors = new DeviceState[other.sensors.length];

        for (int i = 0; i < other.sensors.length; i++)
            sensors[i] = new DeviceState(other.sensors[i]);

        auditEnabled = other.auditEnabled;
        unit = other.unit;
        recordIntervalSec = other.recordIntervalSec;
        readingsStored = other.readingsStored;
        startTime = (Date) other.startTime.clone();
        validitySec = other.validitySec;
        manufacturer = new String(other.manufacturer);
        firmwareVersion = new String(other.firmwareVersion);
        batteryLevel = other.batteryLevel;
        timestamp = (Date) other.timestamp.clone();
        settingsDate = (Date) other.settingsDate.clone();
        sensorCount = other.sensorCount;
    }

    public synchronized void setAuditEnabled(boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }
    /**
     * Set the timestamp of the data received
     * @param timestamp
     */
    public synchronized void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public synchronized void setSensorReading(int index, BaseReading.ReadingValue reading) {
        checkIndex(index);
        sensors[index].setReading(reading);
    }

    /**
     * Set the manufacturer
     * @param manufacturer the manufacturer
     */
    public synchronized void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }
    /**
     * @param recordIntervalSec seconds between the readings the device records
     */
    public synchronized void setRecordIntervalSec(int recordIntervalSec) {
        this.recordIntervalSec = recordIntervalSec;
    }
    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    public synchronized void setReadingsStored(long readingsStored) {
        this.readingsStored = readingsStored;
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
        auditEnabled = false;
        unit=Device.TemperatureUnit.CELSIUS;
        recordIntervalSec = 0;
        batteryLevel = 0;
        readingsStored = 0;
        validitySec=0;
        startTime=new Date(0);
        timestamp=new Date(0);
        settingsDate=new Date(0);
        manufacturer = "";
        firmwareVersion = "";
    }
}
