/*
 * Talks to a cloud SOAP service and decodes what it sends back. Each request comes from the
 * subclass hook newRequest and is signed with a Base64 SHA-512 token built from the shared static
 * cloudKey's two UUIDs plus a payload specific to the call, then sent through executeRequest.
 * getCachedInstrument passes the response to readSettings. There, typed SettingReader subclasses
 * pull named fields through extractField and decode them, and all of them share one ErrorCollector
 * whose count becomes a single ParseException at the end. getPackets Base64-decodes each packet,
 * finds the device by the hex of the packet's first four bytes, and hands type-3 packets on.
 */
package talnolix;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base for the cloud SOAP client: builds authenticated requests and decodes
 * instrument settings and packets returned by the service.
 */
abstract class PacketParser {
    static final SharingMode sharingMode = SharingMode.NONE;
    /**
     * Static, so every instance shares it. Its isValid gates getCachedInstrument and getPackets,
     * and its two UUIDs feed every authentication token.
     */
    static CloudKey cloudKey = new CloudKey();
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    boolean isEnabled = true;

    PacketParser() {
    }

    private static String formatFirmwareVersion(byte[] bytes) {
        return (bytes[0] & 255) + "." + (bytes[1] & 255) + "." + (bytes[2] & 255) + "." + (bytes[3] & 255);
    }

    /**
     * Index 0 with offset 1 selects bytes 0-6, the first 7-byte record.
     */
    private static BaseReading.ReadingValue decodeFirstReading(byte[] bytes) {
        return decodeReading(bytes, 0, 1);
    }

    /**
     * Clears the high nibble of byte 1 in the caller's array, leaving a 12-bit value from 0 to
     * 4095, so the result ranges from -6.0 to 7.65. Example: {0x2C, 0x01} gives 300, and 300 / 300
     * - 6 = -5.0.
     */
    private static float decodeTrim(byte[] bytes) {
        bytes[1] = (byte) (bytes[1] & 15);
        return (float) ((((double) (((bytes[1] & 255) * 256) | (bytes[0] & 255))) / 300.0d) - 6.0d);
    }

    /**
     * Characters outside ASCII become the charset's replacement byte, '?'.
     */
    private byte[] asciiBytes(String text) {
        return text.getBytes(Charset.forName("ASCII"));
    }

    /**
     * Builds a 20-bit little-endian value from the low nibble of byte 2 and all of bytes 1 and 0,
     * so the high nibble of byte 2 (read by decodeFlag) is ignored. The three largest raw values
     * map to the fixed results -9999, 8888 and 11111. Any other value gives raw / 300 - 400: for
     * example {0x30, 0xEC, 0x01} is 126000, which gives 420 - 400 = 20.0.
     */
    private static float decodeTemperature(byte[] bytes) {
        int raw = ((bytes[2] & 15) << 16) + ((bytes[1] & 255) << 8) + (bytes[0] & 255);
        return ((float) (raw == 1048575 ? -9999.0d : raw == 1048574 ? 8888.0d : raw == 1048573 ? 11111.0d : (raw / 300.0f) - 400.0f));
    }

    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which readSetting
     * catches and records when the call comes through a reader.
     */
    private static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /**
     * Unpacks a little-endian int from record bytes 3-6. Bits 0-4 hold the day, 5-8 the month,
     * 9-14 the year minus 2015, 15-20 the seconds, 21-26 the minutes and 27-31 the hour. One is
     * subtracted from the month because Calendar months start at 0, so month field 1 becomes
     * January. Calendar is lenient by default, so an out-of-range field such as day 0 rolls into
     * the neighbouring month instead of throwing. The result is epoch milliseconds in UTC.
     */
    private static long decodeDate(byte[] bytes) {
        int packed = readInt32(bytes, 3);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set((((packed & 32256) >> 9) & 255) + 2015, ((((packed & 480) >> 5) & 255) - 1), packed & 31, (((packed & -134217728) >> 27) & 31), (((packed & 132120576) >> 21) & 255), (((packed & 2064384) >> 15) & 255));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Returns 1 exactly when bit 7 is set (bytes 0x80-0xFF) and 0 otherwise.
     */
    private static int decodeFlag(byte b) {
        return (b & 240) < 128 ? 0 : 1;
    }

    static int readUnsignedShort(byte[] bytes, int offset) {
        // Little-endian: byte offset is the low half, and the result is 0..65535.
        return ((bytes[offset + 1] & 255) << 8) | (bytes[offset] & 255);
    }

    /**
     * The cast fails with ClassCastException if the manager holds a different device type under
     * that serial. getPackets treats a null result as no match.
     */
    private static CloudDevice findDevice(String serial, CloudAdapter cloudAdapter) {
        return (CloudDevice) talnolix.DeviceManager.getInstance(cloudAdapter.getContext()).getDevice(serial);
    }

    static BaseReading.ReadingValue decodeReading(byte[] bytes, int index, int offset) {
        BaseReading.ReadingValue reading;
        // Records are 7 bytes: temperature and flag in bytes 0-2, packed date in bytes 3-6. With
        // offset 1, record index starts at byte index*7. A source too short for the record makes put
        // throw IndexOutOfBoundsException.
        byte[] record = ByteBuffer.allocate(7).put(bytes, ((index * 7) + offset) - 1, 7).array();
        // Bytes 0-2 are copied out so decodeTemperature never sees the date bytes.
        byte[] temperatureBytes = ByteBuffer.allocate(3).put(record, 0, 3).array();
        float temperature = decodeTemperature(temperatureBytes);
        // Only the 11111 sentinel yields a null reading, because the formula cannot reach that
        // value for any 20-bit input. The -9999 and 8888 sentinels still produce readings.
        if (temperature != 11111.0f) {
            reading = new BaseReading.ReadingValue(temperature, decodeDate(record));
            reading.setStatus(decodeFlag(temperatureBytes[2]));
        } else {
            reading = null;
        }
        return reading;
    }

    private String buildAuthToken(CloudKey key) {
        // With NO_WRAP the 64-byte digest encodes to one 88-character line.
        return Base64.encodeToString(generateAuthenticationKey(key, new byte[0]), Base64.NO_WRAP);
    }

    /**
     * The int is signed as 4 little-endian bytes, so 30 becomes {30, 0, 0, 0}.
     */
    private String buildAuthTokenForInt(CloudKey key, int value) {
        return Base64.encodeToString(generateAuthenticationKey(key, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()), Base64.NO_WRAP);
    }

    private String buildAuthTokenForString(CloudKey key, String text) {
        return Base64.encodeToString(generateAuthenticationKey(key, asciiBytes(text)), Base64.NO_WRAP);
    }

    /**
     * toHexString includes both ends, so this reads bytes 0-3 and returns 8 lower-case hex
     * characters, for example "0a1b2c3d". A packet shorter than 4 bytes throws.
     */
    static String extractSerialHex(byte[] packet) {
        return toHexString(packet, 0, 3);
    }

    /**
     * Every field is read before errors are checked. A failed field leaves its reader's default in
     * deviceData, so the object is fully filled even when the method then throws.
     */
    private void readSettings(DeviceData deviceData, Object source) throws ParseException {
        ErrorCollector errorCollector = new ErrorCollector();
        IntReader intReader = new IntReader(errorCollector, source, 0);
        LongReader longReader = new LongReader(errorCollector, source, 0L);
        BoolReader boolReader = new BoolReader(errorCollector, source, false);
        DateReader dateReader = new DateReader(errorCollector, source, new Date(0L));
        FloatReader floatReader = new FloatReader(errorCollector, source, 0.0f);
        ReadingReader readingReader = new ReadingReader(errorCollector, source, null);
        InputTypeReader inputTypeReader = new InputTypeReader(errorCollector, source, Sensor.InputType.INPUT_TYPE_UNKNOWN);
        StringReader stringReader = new StringReader(errorCollector, source, "");
        TrimReader trimReader = new TrimReader(errorCollector, source, 0.0f);

        deviceData.setSensorHighLimit(0, (Float) floatReader.getSetting("XmlSerializiseSensor1HighLimit"));
        deviceData.setSensorHighLimit(1, (Float) floatReader.getSetting("XmlSerializiseSensor2HighLimit"));
        deviceData.setSensorLowLimit(0, (Float) floatReader.getSetting("XmlSerializiseSensor1LowLimit"));
        deviceData.setSensorLowLimit(1, (Float) floatReader.getSetting("XmlSerializiseSensor2LowLimit"));

        deviceData.setSensorReading(0, (BaseReading.ReadingValue) readingReader.getSetting("XmlSerializiseSensor1LastReading"));
        deviceData.setSensorReading(1, (BaseReading.ReadingValue) readingReader.getSetting("XmlSerializiseSensor2LastReading"));

        // BatteryLevel falls back to 200 both when it is empty and when it fails to parse, unlike
        // the other integers, which fall back to 0.
        deviceData.setBatteryLevel((Integer) intReader.readSetting("BatteryLevel", 200));

        // Unboxing is safe here because BoolReader never yields null. Any text other than "true"
        // (ignoring case) selects Celsius.
        deviceData.setUnit(((Boolean) boolReader.getSetting("DisplayUnitsIsF")) ? Device.TemperatureUnit.FAHRENHEIT : Device.TemperatureUnit.CELSIUS);

        deviceData.setManufacturer((String) stringReader.getSetting("InstrumentManufacturer"));
        deviceData.setSensorEnabled(0, (Boolean) boolReader.getSetting("Sensor1Enabled"));
        deviceData.setSensorEnabled(1, (Boolean) boolReader.getSetting("Sensor2Enabled"));
        deviceData.setSensorHighAlarmEnabled(0, (Boolean) boolReader.getSetting("Sensor1HighAlarmEnabled"));
        deviceData.setSensorHighAlarmEnabled(1, (Boolean) boolReader.getSetting("Sensor2HighAlarmEnabled"));
        deviceData.setSensorLowAlarmEnabled(0, (Boolean) boolReader.getSetting("Sensor1LowAlarmEnabled"));
        deviceData.setSensorLowAlarmEnabled(1, (Boolean) boolReader.getSetting("Sensor2LowAlarmEnabled"));
        deviceData.setAuditEnabled((Boolean) boolReader.getSetting("AuditEnable"));

        deviceData.setSensorName(0, (String) stringReader.readSetting("Sensor1Name", "Sensor 1"));
        deviceData.setSensorName(1, (String) stringReader.readSetting("Sensor2Name", "Sensor 2"));
        deviceData.setSensorInputType(0, (Sensor.InputType) inputTypeReader.getSetting("Sensor1Type"));
        // A "NotPresent" value parses to null and gives one sensor. An empty field returns the
        // default INPUT_TYPE_UNKNOWN, which is not null, so it still counts two sensors.
        Sensor.InputType setting = (Sensor.InputType) inputTypeReader.getSetting("Sensor2Type");
        if (setting == null) {
            deviceData.setSensorCount(1);
        } else {
            deviceData.setSensorCount(2);
            deviceData.setSensorInputType(1, setting);
        }

        deviceData.setSensorTrim(0, (Float) trimReader.getSetting("Sensor1Trim"));
        deviceData.setSensorTrim(1, (Float) trimReader.getSetting("Sensor2Trim"));
        deviceData.setSensorDate(0, (Date) dateReader.getSetting("Sensor1TrimSetAt"));
        deviceData.setSensorDate(1, (Date) dateReader.getSetting("Sensor2TrimSetAt"));
        deviceData.setStartTime((Date) dateReader.getSetting("RecordingStartedAt"));
        deviceData.setReadingsStored((Long) longReader.getSetting("TotalNumberOfReadingsStored"));
        deviceData.setTimestamp((Date) dateReader.getSetting("UpdatedFromBroadcast"));

        deviceData.setSettingsDate((Date) dateReader.getSetting("UpdatedFromSettings"));
        deviceData.setValiditySec((Integer) intReader.getSetting("TransmitIntervalInSeconds"));
        deviceData.setRecordIntervalSec((Integer) intReader.getSetting("RecordIntervalInSeconds"));

        // This field is read outside the readers. A null or malformed value, or one shorter than 4
        // bytes, throws straight out of readSettings and is not counted in errorCount.
        String firmwareVersion = formatFirmwareVersion(base64Decode(extractField(source, "FirmwareVersion")));
        deviceData.setFirmwareVersion(firmwareVersion);

        // Shifts the stored value down by 100: 40 becomes -60, and an empty field (default 0)
        // becomes -100.
        deviceData.setSignalStrength(((Integer) intReader.getSetting("SignalStrength")) - 100);

        deviceData.setSensorAlarmDelaySec(0, (Long) longReader.getSetting("Sensor1AlarmDelayInSeconds"));
        deviceData.setSensorAlarmDelaySec(1, (Long) longReader.getSetting("Sensor2AlarmDelayInSeconds"));

        // The collector is keyed by field name, and each field is read once, so this counts failed
        // fields.
        int errorCount = errorCollector.errorCount();
        if (errorCount > 0) {
            String message = String.format("%d Errors decoding incoming settings XML", errorCount);
            Log.e("PacketParser", message);
            throw new ParseException(message, 0);
        }
    }

    private static void dispatchPacket(byte[] packet, CloudDevice cloudDevice) {
        // Only packets of type 3 are handed on
        if (packet[4] == 3) {
            BroadcastHandler.handleBroadcast(packet, cloudDevice);
        }
    }

    /**
     * Each UUID becomes 16 big-endian bytes, most significant half first, and is permuted in
     * place. The digest input is service bytes, then characteristic bytes, then payload, for a
     * length of 32 plus the payload length. The result is a 64-byte digest, or null if SHA-512 is
     * unavailable.
     */
    private byte[] generateAuthenticationKey(CloudKey key, byte[] payload) {
        byte[] digest = null;
        Log.d("PacketParser", String.format("generateAuthenticationKey(%s, (data))", key.toString()));
        byte[] serviceBytes = ByteBuffer.allocate(16).putLong(key.serviceUuid.getMostSignificantBits()).putLong(key.serviceUuid.getLeastSignificantBits()).array();
        byte[] characteristicBytes = ByteBuffer.allocate(16).putLong(key.characteristicUuid.getMostSignificantBits()).putLong(key.characteristicUuid.getLeastSignificantBits()).array();
        NameCodec.permuteBytes(serviceBytes);
        NameCodec.permuteBytes(characteristicBytes);
        byte[] input = new byte[(serviceBytes.length + characteristicBytes.length + payload.length)];
        System.arraycopy(serviceBytes, 0, input, 0, serviceBytes.length);
        System.arraycopy(characteristicBytes, 0, input, serviceBytes.length, characteristicBytes.length);
        System.arraycopy(payload, 0, input, serviceBytes.length + characteristicBytes.length, payload.length);
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.reset();
            digest = sha512.digest(input);
            return digest;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PacketParser", "NoSuchAlgorithmException in getCachedInstrument", e);
            return digest;
        }
    }

    private static int readInt32(byte[] bytes, int offset) {
        // Little-endian. Byte offset+3 keeps its sign, so the result is a full signed int.
        return (bytes[offset + 3] << 24) | (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16);
    }

    /**
     * Both ends are inclusive, and from greater than to gives "". Formatting a Byte with %02x
     * prints its unsigned value, so (byte) -1 becomes "ff".
     */
    private static String toHexString(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        while (from <= to) {
            sb.append(String.format("%02x", bytes[from]));
            from++;
        }
        return sb.toString();
    }

    /**
     * Matching is exact and case-sensitive. "NotPresent" is the only name that maps to null, and
     * any unlisted name gives INPUT_TYPE_UNKNOWN. Readers never pass null, because readSetting
     * filters empty text first.
     */
    static Sensor.InputType parseInputType(String name) {
        switch (name) {
            case "ExternalThermistorFixed":
                return Sensor.InputType.INPUT_TYPE_EXTERNAL_THERMISTOR;
            case "ExternalThermistorConnector":
                return Sensor.InputType.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR;
            case "InternalThermistor":
                return Sensor.InputType.INPUT_TYPE_INTERNAL_THERMISTOR;
            case "NotPresent":
                return null;
            case "HumidtyHumidity":
                return Sensor.InputType.INPUT_TYPE_HUMIDITY;
            case "ThermocoupleK":
                return Sensor.InputType.INPUT_TYPE_K_THERMOCOUPLE;
            case "ThermocoupleT":
                return Sensor.InputType.INPUT_TYPE_T_THERMOCOUPLE;
            case "HumidityTemperature":
                return Sensor.InputType.INPUT_TYPE_HUMIDITY_TEMPERATURE;
            default:
                return Sensor.InputType.INPUT_TYPE_UNKNOWN;
        }
    }

    boolean isCloudKeyReady() {
        return cloudKey.isValid();
    }

    /**
     * Returns null rather than throwing when the cloud key is not valid. The token signs the ASCII
     * bytes of the same serial sent as serialNumber. An empty response throws CloudException, a
     * settings failure throws ParseException, and trimSensors runs only after every field is set.
     */
    DeviceData getCachedInstrument(CloudDevice device) throws CloudException, ParseException {
        Object result;
        Log.d("PacketParser", String.format("getCachedInstrument(%s)", device.getDeviceKey()));
        if (!cloudKey.isValid()) {
            Log.d("PacketParser", "getCachedInstrument, Cloud Key Not Initialised");
            return null;
        }
        String deviceKey = device.getDeviceKey();
        SoapRequest request = newRequest("GetCachedInstrumentInfo", "GetCachedInstrumentInfoResult")
                .addParameter("serialNumber", deviceKey)
                .addParameter("authenticate", buildAuthTokenForString(cloudKey, deviceKey));
        result = executeRequest(request);
        if (countItems(result) == 0) {
            throw new CloudException(0, "No items in service status response");
        }
        DeviceData deviceData = new DeviceData();
        readSettings(deviceData, result);
        deviceData.trimSensors();
        return deviceData;
    }

    /**
     * Returns silently when the key is not valid.
     */
    void getPackets(CloudAdapter adapter, List list) throws CloudException {
        if (!cloudKey.isValid()) {
            Log.d("PacketParser", "GetPackets, Cloud Key Not Initialised");
            return;
        }

        // The token signs the value 30 passed as maxConnection, so both must change together or
        // the signature will not match the request.
        SoapRequest request = newRequest("GetPackets", "GetPacketsResponse")
                .addParameter("maxConnection", 30)
                .addParameter("authenticate", buildAuthTokenForInt(cloudKey, 30));
        List packets = parseStringList(request.execute(), "base64Binary");
        Log.d("PacketParser", "We have " + packets.size() + " new packets.");
        for (int i = 0; i < packets.size(); i++) {
            byte[] packet = Base64.decode((String) packets.get(i), Base64.NO_WRAP);
            // Packets whose first four bytes match no known device are skipped.
            CloudDevice device = findDevice(extractSerialHex(packet), adapter);
            if (device != null) {
                // Masking prints the type byte as 0-255.
                Log.d("PacketParser", "packet id : " + (packet[4] & 0XFF));
                dispatchPacket(packet, device);
            }
        }
    }

    /**
     * Does not check cloudKey first. The token is the digest of the two UUIDs with an empty
     * payload.
     */
    List discoverDevices() throws CloudException {
        Log.d("PacketParser", "discoverDevices()");
        Object result = executeRequest(newRequest("GetMyConnectionsEx2", "GetMyConnectionsEx2Response").addParameter("authentication", buildAuthToken(cloudKey)));
        List<CloudDevice> list = parseDeviceList(result);
        Log.d("PacketParser", "discoverDevices() Device List : " + list);
        return list;
    }

    /**
     * Performs the network call. SoapRequest.execute delegates here.
     */
    abstract Object executeRequest(SoapRequest soapRequest) throws CloudException;

    abstract List parseDeviceList(Object result);

    /**
     * getCachedInstrument treats 0 as a failed lookup.
     */
    abstract int countItems(Object result);

    abstract SoapRequest newRequest(String methodName, String resultName);

    /**
     * Used by every SettingReader and for FirmwareVersion. readSetting treats a null or empty
     * result as absent.
     */
    abstract String extractField(Object source, String field);

    abstract List parseStringList(Object result, String itemTag);

    enum SharingMode {
        NONE, SELECTIVE, ALL
    }

    /**
     * Decodes the Base64 text through decodeTrim, so results lie between -6.0 and 7.65.
     */
    private class TrimReader extends SettingReader {
        TrimReader(ErrorCollector errorCollector, Object source, Float defaultValue) {
            super(errorCollector, source, defaultValue);
        }

        Float parseTrim(String text) {
            return decodeTrim(base64Decode(text));
        }

        @Override
        Object parseValue(String text) {
            return parseTrim(text);
        }
    }

    /**
     * Passes the text through unchanged. Empty text never reaches it, because readSetting returns
     * the fallback first.
     */
    private class StringReader extends SettingReader {
        StringReader(ErrorCollector errorCollector, Object source, String defaultValue) {
            super(errorCollector, source, defaultValue);
        }

        String asString(String text) {
            return text;
        }

        @Override
        Object parseValue(String text) {
            return asString(text);
        }
    }

    /**
     * parseValue can return null for "NotPresent". readSetting returns that null as it is rather
     * than the fallback, which is how readSettings detects a missing second sensor.
     */
    private class InputTypeReader extends SettingReader {
        InputTypeReader(ErrorCollector errorCollector, Object source, Sensor.InputType inputType) {
            super(errorCollector, source, inputType);
        }

        Sensor.InputType toInputType(String text) {
            return parseInputType(text);
        }

        @Override
        Object parseValue(String text) {
            return toInputType(text);
        }
    }

    /**
     * Decodes only the first 7-byte record. A decoded array shorter than 7 bytes throws
     * IndexOutOfBoundsException, which is recorded. The 11111 sentinel gives null even though no
     * error occurred.
     */
    private class ReadingReader extends SettingReader {
        private ReadingReader(ErrorCollector errorCollector, Object source, BaseReading.ReadingValue sensorReading) {
            super(errorCollector, source, sensorReading);
        }

        BaseReading.ReadingValue toReading(String text) {
            return decodeFirstReading(base64Decode(text));
        }

        @Override
        Object parseValue(String text) {
            return toReading(text);
        }
    }

    /**
     * Limits use the same 3-byte temperature encoding and sentinels as readings.
     */
    private class FloatReader extends SettingReader {
        private FloatReader(ErrorCollector errorCollector, Object source, float defaultValue) {
            super(errorCollector, source, Float.valueOf(defaultValue));
        }

        Float parseFloat(String text) {
            return decodeTemperature(base64Decode(text));
        }

        @Override
        Object parseValue(String text) {
            return parseFloat(text);
        }
    }

    /**
     * Keeps only the first 19 characters, so fractional seconds and any zone suffix are dropped
     * and the time is read as UTC. Text shorter than 19 characters throws
     * StringIndexOutOfBoundsException, which is recorded.
     */
    private class DateReader extends SettingReader {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        private Date parseDate(String text) throws ParseException {
            return dateFormat.parse(text.substring(0, 19));
        }

        Date parseDateValue(String text) throws ParseException {
            return parseDate(text);
        }

        private DateReader(ErrorCollector errorCollector, Object source, Date date) {
            super(errorCollector, source, date);
            // Without this, parsing would use the device's default time zone.
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        Object parseValue(String text) throws ParseException {
            return parseDateValue(text);
        }
    }

    static class KeyValue {
        private String value;
        private String key;

        KeyValue(String key, String value) {
            this.value = value;
            this.key = key;
        }

        String getValue() {
            return value;
        }

        String getKey() {
            return key;
        }
    }

    /**
     * Non-numeric text throws NumberFormatException, which readSetting records before returning
     * the fallback.
     */
    private class LongReader extends SettingReader {
        private LongReader(ErrorCollector errorCollector, Object source, long defaultValue) {
            super(errorCollector, source, Long.valueOf(defaultValue));
        }

        Long parseLong(String text) {
            return Long.parseLong(text);
        }

        @Override
        Object parseValue(String text) {
            return parseLong(text);
        }
    }

    /**
     * Same as LongReader, but values beyond int range also fail with NumberFormatException.
     */
    private class IntReader extends SettingReader {
        private IntReader(ErrorCollector errorCollector, Object source, int defaultValue) {
            super(errorCollector, source, Integer.valueOf(defaultValue));
        }

        Integer parseInt(String text) {
            return Integer.parseInt(text);
        }

        @Override
        Object parseValue(String text) {
            return parseInt(text);
        }
    }

    /**
     * Boolean.parseBoolean never throws, so this reader never records errors and unknown text
     * reads as false.
     */
    private class BoolReader extends SettingReader {
        private BoolReader(ErrorCollector errorCollector, Object source, boolean defaultValue) {
            super(errorCollector, source, Boolean.valueOf(defaultValue));
        }

        Boolean parseBool(String text) {
            return Boolean.parseBoolean(text);
        }

        @Override
        Object parseValue(String text) {
            return parseBool(text);
        }
    }

    /**
     * Maps each failed field name to its exception's class. A field failing twice would count
     * once.
     */
    private static class ErrorCollector {
        private Map errors;

        private ErrorCollector() {
            this.errors = new HashMap();
        }

        private int errorCount() {
            return this.errors.size();
        }

        private void recordError(String field, Exception exception) {
            this.errors.put(field, exception.getClass());
        }
    }

    /**
     * Declared as an inner class so readSetting can call the enclosing instance's extractField on
     * its source.
     */
    private abstract class SettingReader {
        private final Object source;
        private final Object defaultValue;
        private final ErrorCollector errors;

        SettingReader(ErrorCollector errorCollector, Object source, Object defaultValue) {
            this.source = source;
            this.defaultValue = defaultValue;
            this.errors = errorCollector;
        }

        /**
         * An empty field (TextUtils.isEmpty) gives the fallback without an error. A parse
         * exception gives the fallback and is recorded under the field name.
         */
        final Object readSetting(String field, Object fallback) {
            String text;
            try {
                text = extractField(this.source, field);
                if (!android.text.TextUtils.isEmpty(text)) {
                    return parseValue(text);
                }
                return fallback;
            } catch (Exception reading_exception) {
                Log.e("SETTINGS", String.format("Error reading settings from incoming XML: field %s", field), reading_exception);
                this.errors.recordError(field, reading_exception);
                return fallback;
            }
        }

        /**
         * Uses the default given to the constructor, whereas readSetting lets a caller override it
         * for one field.
         */
        final Object getSetting(String field) {
            return readSetting(field, this.defaultValue);
        }

        abstract Object parseValue(String text) throws ParseException;
    }

    /**
     * Inner class, so execute runs through the enclosing parser's executeRequest.
     */
    abstract class SoapRequest {
        private final String methodName;
        private final String resultName;

        SoapRequest(String methodName, String resultName) {
            this.methodName = methodName;
            this.resultName = resultName;
        }

        final String getMethodName() {
            return methodName;
        }

        final String getResultName() {
            return resultName;
        }

        Object execute() throws CloudException {
            return executeRequest(this);
        }

        /**
         * Returns a SoapRequest so that calls can be chained, as the request builders do.
         */
        abstract SoapRequest addParameter(String name, Object value);

        abstract Object readResult();
    }
}
