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
     * All instances share this key, and every request is authenticated with it.
     */
    static CloudKey cloudKey = new CloudKey();
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    boolean isEnabled = true;

    PacketParser() {
    }

    private static String formatIpAddress(byte[] bArr) {
        String str;
        str = (bArr[0] & 255) + "." + (bArr[1] & 255) + "." + (bArr[2] & 255) + "." + (bArr[3] & 255);
        return str;
    }

    private static BaseReading.ReadingValue decodeFirstReading(byte[] bArr) {
        return decodeReading(bArr, 0, 1);
    }

    private static float decodeTrim(byte[] bArr) {
        // This clears the high nibble of byte 1 in the caller's array itself.
        bArr[1] = (byte) (bArr[1] & 15);
        // The value has 12 bits, little-endian, and the result is raw/300 - 6. So bytes 08 07 (raw
        // 1800) give 0.0.
        return (float) ((((double) (((bArr[1] & 255) * 256) | (bArr[0] & 255))) / 300.0d) - 6.0d);
    }

    private byte[] asciiBytes(String str) {
        return str.getBytes(Charset.forName("ASCII"));
    }

    private static float decodeTemperature(byte[] bArr) {
        // The raw value has 20 bits, little-endian, made from the low nibble of byte 2 plus bytes
        // 1 and 0. The high nibble of byte 2 carries the status flag instead.
        int i = ((bArr[2] & 15) << 16) + ((bArr[1] & 255) << 8) + (bArr[0] & 255);
        // The three highest raw codes map to fixed sentinel values. Anything else is raw/300 -
        // 400, so bytes C0 D4 01 (raw 120000) give 0.0.
        return ((float) (i == 1048575 ? -9999.0d : i == 1048574 ? 8888.0d : i == 1048573 ? 11111.0d : (i / 300.0f) - 400.0f));
    }

    private static byte[] base64Decode(String str) {
        return Base64.decode(str, 2);
    }

    private static long decodeDate(byte[] bArr) {
        int readInt32 = readInt32(bArr, 3);
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Packed little-endian word at offset 3: day in bits 0-4, month in bits 5-8 (1-based,
        // hence the minus one for Calendar), year minus 2015 in bits 9-14, seconds in bits 15-20,
        // minutes in bits 21-26, hours in bits 27-31. The fields are set in UTC.
        instance.set((((readInt32 & 32256) >> 9) & 255) + 2015, ((((readInt32 & 480) >> 5) & 255) - 1), readInt32 & 31, (((readInt32 & -134217728) >> 27) & 31), (((readInt32 & 132120576) >> 21) & 255), (((readInt32 & 2064384) >> 15) & 255));
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime().getTime();
    }

    private static int decodeFlag(byte b) {
        // Returns bit 7 of the byte, since the low nibble belongs to the temperature value.
        return (b & 240) < 128 ? 0 : 1;
    }

    static int readUnsignedShort(byte[] bArr, int i) {
        // Little-endian: byte i is the low half, and the result is 0..65535.
        return ((bArr[i + 1] & 255) << 8) | (bArr[i] & 255);
    }

    private static CloudDevice findDevice(String str, CloudAdapter cloudAdapter) {
        return (CloudDevice) talnolix.DeviceManager.getInstance(cloudAdapter.getContext()).getDevice(str);
    }

    static BaseReading.ReadingValue decodeReading(byte[] bArr, int i, int i2) {
        BaseReading.ReadingValue sensorReading;
        // Records are 7 bytes: temperature and flag in bytes 0-2, packed date in bytes 3-6. With
        // i2 of 1, record i starts at byte i*7. A source too short for the record makes put throw
        // IndexOutOfBoundsException.
        byte[] array = ByteBuffer.allocate(7).put(bArr, ((i * 7) + i2) - 1, 7).array();
        byte[] array2 = ByteBuffer.allocate(3).put(array, 0, 3).array();
        float decodeTemperature = decodeTemperature(array2);
        // A raw code of 0xFFFFD yields null instead of a SensorReading.
        if (decodeTemperature != 11111.0f) {
            sensorReading = new BaseReading.ReadingValue(decodeTemperature, decodeDate(array));
            sensorReading.setStatus(decodeFlag(array2[2]));
        } else {
            sensorReading = null;
        }
        return sensorReading;
    }

    private String buildAuthToken(CloudKey cloudKey2) {
        // Flag 2 is Base64.NO_WRAP, so the 64-byte digest encodes to one 88-character line.
        return Base64.encodeToString(generateAuthenticationKey(cloudKey2, new byte[0]), 2);
    }

    private String buildAuthTokenForInt(CloudKey cloudKey2, int i) {
        // The integer is hashed as 4 little-endian bytes, so it must equal the value sent in the
        // matching request parameter.
        return Base64.encodeToString(generateAuthenticationKey(cloudKey2, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array()), 2);
    }

    private String buildAuthTokenForString(CloudKey cloudKey2, String str) {
        return Base64.encodeToString(generateAuthenticationKey(cloudKey2, asciiBytes(str)), 2);
    }

    static String extractSerialHex(byte[] bArr) {
        // Takes bytes 0 to 3 inclusive, giving eight lowercase hex digits. getPackets looks
        // devices up by this string.
        return toHexString(bArr, 0, 3);
    }

    /**
     * All readers share one ErrorCollector, so the final count covers failures of every field
     * type.
     */
    private void readSettings(DeviceData deviceData, Object obj) throws ParseException {
        ErrorCollector errorCollector = new ErrorCollector();
        IntReader intReader = new IntReader(errorCollector, obj, 0);
        LongReader longReader = new LongReader(errorCollector, obj, 0L);
        BoolReader boolReader = new BoolReader(errorCollector, obj, false);
        DateReader dateReader = new DateReader(errorCollector, obj, new Date(0L));
        FloatReader floatReader = new FloatReader(errorCollector, obj, 0.0f);
        ReadingReader readingReader = new ReadingReader(errorCollector, obj, null);
        InputTypeReader inputTypeReader = new InputTypeReader(errorCollector, obj, Sensor.InputType.INPUT_TYPE_UNKNOWN);
        StringReader stringReader = new StringReader(errorCollector, obj, "");
        TrimReader trimReader = new TrimReader(errorCollector, obj, 0.0f);

        deviceData.setSensorOffset(0, (Float) floatReader.getSetting("XmlSerializiseSensor1HighLimit"));
        deviceData.setSensorOffset(1, (Float) floatReader.getSetting("XmlSerializiseSensor2HighLimit"));
        deviceData.setSensorRange(0, (Float) floatReader.getSetting("XmlSerializiseSensor1LowLimit"));
        deviceData.setSensorRange(1, (Float) floatReader.getSetting("XmlSerializiseSensor2LowLimit"));

        deviceData.setSensorReading(0, (BaseReading.ReadingValue) readingReader.getSetting("XmlSerializiseSensor1LastReading"));
        deviceData.setSensorReading(1, (BaseReading.ReadingValue) readingReader.getSetting("XmlSerializiseSensor2LastReading"));

        // An empty field gives 200 here rather than the reader default of 0.
        deviceData.setQuality((Integer) intReader.readSetting("BatteryLevel", 200));

        deviceData.setUnit(((Boolean) boolReader.getSetting("DisplayUnitsIsF")) ? Device.TemperatureUnit.FAHRENHEIT : Device.TemperatureUnit.CELSIUS);

        deviceData.setLabel((String) stringReader.getSetting("InstrumentManufacturer"));
        deviceData.setSensorDirty(0, (Boolean) boolReader.getSetting("Sensor1Enabled"));
        deviceData.setSensorDirty(1, (Boolean) boolReader.getSetting("Sensor2Enabled"));
        deviceData.setSensorEnabled(0, (Boolean) boolReader.getSetting("Sensor1HighAlarmEnabled"));
        deviceData.setSensorEnabled(1, (Boolean) boolReader.getSetting("Sensor2HighAlarmEnabled"));
        deviceData.setSensorActive(0, (Boolean) boolReader.getSetting("Sensor1LowAlarmEnabled"));
        deviceData.setSensorActive(1, (Boolean) boolReader.getSetting("Sensor2LowAlarmEnabled"));
        deviceData.setDirty((Boolean) boolReader.getSetting("AuditEnable"));

        deviceData.setSensorName(0, (String) stringReader.readSetting("Sensor1Name", "Sensor 1"));
        deviceData.setSensorName(1, (String) stringReader.readSetting("Sensor2Name", "Sensor 2"));
        deviceData.setSensorSubscriber(0, (Sensor.InputType) inputTypeReader.getSetting("Sensor1Type"));
        // Only the literal NotPresent maps to null. An empty field yields INPUT_TYPE_UNKNOWN and
        // still counts as a second sensor.
        Sensor.InputType setting = (Sensor.InputType) inputTypeReader.getSetting("Sensor2Type");
        if (setting == null) {
            deviceData.setSensorCount(1);
        } else {
            deviceData.setSensorCount(2);
            deviceData.setSensorSubscriber(1, setting);
        }

        deviceData.setSensorValue(0, (Float) trimReader.getSetting("Sensor1Trim"));
        deviceData.setSensorValue(1, (Float) trimReader.getSetting("Sensor2Trim"));
        deviceData.setSensorDate(0, (Date) dateReader.getSetting("Sensor1TrimSetAt"));
        deviceData.setSensorDate(1, (Date) dateReader.getSetting("Sensor2TrimSetAt"));
        deviceData.setStartTime((Date) dateReader.getSetting("RecordingStartedAt"));
        deviceData.setReceivedAt((Long) longReader.getSetting("TotalNumberOfReadingsStored"));
        deviceData.setTimestamp((Date) dateReader.getSetting("UpdatedFromBroadcast"));

        deviceData.setBroadcastDate((Date) dateReader.getSetting("UpdatedFromSettings"));
        deviceData.setValiditySec((Integer) intReader.getSetting("TransmitIntervalInSeconds"));
        deviceData.setFlags((Integer) intReader.getSetting("RecordIntervalInSeconds"));

        // Decoded bytes 0-3 are shown as dotted unsigned decimals. This field is read outside the
        // setting readers, so a failure here throws straight out of readSettings instead of being
        // counted.
        String model = formatIpAddress(base64Decode(extractField(obj, "FirmwareVersion")));
        deviceData.setModel(model);

        // Signal strength is stored less 100, so 60 becomes -40. A missing or unparsable field
        // gives -100.
        deviceData.setInterval(((Integer) intReader.getSetting("SignalStrength")) - 100);

        deviceData.setSensorTimestamp(0, (Long) longReader.getSetting("Sensor1AlarmDelayInSeconds"));
        deviceData.setSensorTimestamp(1, (Long) longReader.getSetting("Sensor2AlarmDelayInSeconds"));

        // Every field is attempted first, with each failure logged and replaced by its default.
        // Only then does one ParseException report the count.
        int errorCount = errorCollector.errorCount();
        if (errorCount > 0) {
            String str = String.format("%d Errors decoding incoming settings XML", errorCount);
            Log.e("PacketParser", str);
            throw new ParseException(str, 0);
        }
    }

    /**
     * Byte 4 is the packet type, the same byte getPackets logs as the packet id.
     */
    private static void dispatchPacket(byte[] bArr, CloudDevice cloudDevice) {
        // Only packets of type 3 are handed on
        if (bArr[4] == 3) {
            BroadcastHandler.handleBroadcast(bArr, cloudDevice);
        }
    }

    /**
     * The result is the SHA-512 of both key UUIDs followed by the request payload. Each UUID is 16
     * big-endian bytes, most significant half first, passed through permuteBytes. Returns null if
     * SHA-512 is unavailable.
     */
    private byte[] generateAuthenticationKey(CloudKey cloudKey2, byte[] bArr) {
        byte[] bArr2 = null;
        Log.d("PacketParser", String.format("generateAuthenticationKey(%s, (data))", cloudKey2.toString()));
        byte[] array = ByteBuffer.allocate(16).putLong(cloudKey2.serviceUuid.getMostSignificantBits()).putLong(cloudKey2.serviceUuid.getLeastSignificantBits()).array();
        byte[] array2 = ByteBuffer.allocate(16).putLong(cloudKey2.characteristicUuid.getMostSignificantBits()).putLong(cloudKey2.characteristicUuid.getLeastSignificantBits()).array();
        NameCodec.permuteBytes(array);
        NameCodec.permuteBytes(array2);
        byte[] bArr3 = new byte[(array.length + array2.length + bArr.length)];
        System.arraycopy(array, 0, bArr3, 0, array.length);
        System.arraycopy(array2, 0, bArr3, array.length, array2.length);
        System.arraycopy(bArr, 0, bArr3, array.length + array2.length, bArr.length);
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-512");
            instance.reset();
            bArr2 = instance.digest(bArr3);
            return bArr2;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PacketParser", "NoSuchAlgorithmException in getCachedInstrument", e);
            return bArr2;
        }
    }

    private static int readInt32(byte[] bArr, int i) {
        // Little-endian. Byte i+3 keeps its sign, so the result is a full signed int.
        return (bArr[i + 3] << 24) | (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16);
    }

    private static String toHexString(byte[] bArr, int i, int i2) {
        StringBuilder sb = new StringBuilder();
        // The end index is inclusive.
        while (i <= i2) {
            sb.append(String.format("%02x", bArr[i]));
            i++;
        }
        return sb.toString();
    }

    /**
     * Unrecognised names map to INPUT_TYPE_UNKNOWN. NotPresent maps to null, which readSettings
     * takes as an absent second sensor.
     */
    static Sensor.InputType parseInputType(String str) {
        switch (str) {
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

    DeviceData getCachedInstrument(CloudDevice CloudDevice) throws CloudException, ParseException {
        Object obj;
        Log.d("PacketParser", String.format("getCachedInstrument(%s)", CloudDevice.getDeviceKey()));
        // Returns null, not an exception, when the cloud key is not ready.
        if (!cloudKey.isValid()) {
            Log.d("PacketParser", "getCachedInstrument, Cloud Key Not Initialised");
            return null;
        }
        String deviceKey = CloudDevice.getDeviceKey();
        SoapRequest request = newRequest("GetCachedInstrumentInfo", "GetCachedInstrumentInfoResult")
                .addParameter("serialNumber", deviceKey)
                .addParameter("authenticate", buildAuthTokenForString(cloudKey, deviceKey));
        obj = executeRequest(request);
        // An empty result is an error here, unlike getPackets, which just iterates over what it
        // gets.
        if (countItems(obj) == 0) {
            throw new CloudException(0, "No items in service status response");
        }
        DeviceData deviceData = new DeviceData();
        readSettings(deviceData, obj);
        // This runs only when readSettings finished without recorded errors.
        deviceData.trimSensors();
        return deviceData;
    }

    void getPackets(CloudAdapter CloudAdapter, List list) throws CloudException {
        if (!cloudKey.isValid()) {
            Log.d("PacketParser", "GetPackets, Cloud Key Not Initialised");
            return;
        }

        // The same 30 goes into the parameter and into the token. If one changes without the
        // other, the token no longer covers the value sent.
        SoapRequest request = newRequest("GetPackets", "GetPacketsResponse")
                .addParameter("maxConnection", 30)
                .addParameter("authenticate", buildAuthTokenForInt(cloudKey, 30));
        List packets = parseStringList(request.execute(), "base64Binary");
        Log.d("PacketParser", "We have " + packets.size() + " new packets.");
        for (int i = 0; i < packets.size(); i++) {
            byte[] decode = Base64.decode((String) packets.get(i), 2);
            // Packets whose serial DeviceManager does not know are dropped.
            CloudDevice findDevice = findDevice(extractSerialHex(decode), CloudAdapter);
            if (findDevice != null) {
                Log.d("PacketParser", "packet id : " + (decode[4] & 0XFF));
                dispatchPacket(decode, findDevice);
            }
        }
    }

    List discoverDevices() throws CloudException {
        Log.d("PacketParser", "discoverDevices()");
        Object execute = executeRequest(newRequest("GetMyConnectionsEx2", "GetMyConnectionsEx2Response").addParameter("authentication", buildAuthToken(cloudKey)));
        List<CloudDevice> list = parseDeviceList(execute);
        Log.d("PacketParser", "discoverDevices() Device List : " + list);
        return list;
    }

    abstract Object executeRequest(SoapRequest soapRequest) throws CloudException;

    abstract List parseDeviceList(Object obj);

    abstract int countItems(Object obj);

    abstract SoapRequest newRequest(String str, String str2);

    abstract String extractField(Object obj, String str);

    abstract List parseStringList(Object obj, String str);

    enum SharingMode {
        NONE, SELECTIVE, ALL
    }

    private class TrimReader extends SettingReader {
        TrimReader(ErrorCollector errorCollector, Object obj, Float f) {
            super(errorCollector, obj, f);
        }

        Float parseTrim(String str) {
            return decodeTrim(base64Decode(str));
        }

        @Override
        Object parseValue(String str) {
            return parseTrim(str);
        }
    }

    private class StringReader extends SettingReader {
        StringReader(ErrorCollector errorCollector, Object obj, String str) {
            super(errorCollector, obj, str);
        }

        String asString(String str) {
            return str;
        }

        @Override
        Object parseValue(String str) {
            return asString(str);
        }
    }

    private class InputTypeReader extends SettingReader {
        InputTypeReader(ErrorCollector errorCollector, Object obj, Sensor.InputType inputType) {
            super(errorCollector, obj, inputType);
        }

        Sensor.InputType toInputType(String str) {
            return parseInputType(str);
        }

        @Override
        Object parseValue(String str) {
            return toInputType(str);
        }
    }

    private class ReadingReader extends SettingReader {
        private ReadingReader(ErrorCollector errorCollector, Object obj, BaseReading.ReadingValue sensorReading) {
            super(errorCollector, obj, sensorReading);
        }

        BaseReading.ReadingValue toReading(String str) {
            return decodeFirstReading(base64Decode(str));
        }

        @Override
        Object parseValue(String str) {
            return toReading(str);
        }
    }

    private class FloatReader extends SettingReader {
        private FloatReader(ErrorCollector errorCollector, Object obj, float f) {
            super(errorCollector, obj, Float.valueOf(f));
        }

        Float parseFloat(String str) {
            return decodeTemperature(base64Decode(str));
        }

        @Override
        Object parseValue(String str) {
            return parseFloat(str);
        }
    }

    private class DateReader extends SettingReader {
        /**
         * Each reader has its own formatter. SimpleDateFormat is not thread-safe, and readSettings
         * builds fresh readers on each call.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        private Date parseDate(String str) throws ParseException {
            // Keeps the first 19 characters, dropping fractional seconds and any zone suffix, and
            // reads the text as UTC. Shorter input throws, and readSetting counts it as an error.
            return dateFormat.parse(str.substring(0, 19));
        }

        Date parseDateValue(String str) throws ParseException {
            return parseDate(str);
        }

        private DateReader(ErrorCollector errorCollector, Object obj, Date date) {
            super(errorCollector, obj, date);
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        Object parseValue(String str) throws ParseException {
            return parseDateValue(str);
        }
    }

    static class KeyValue {
        private String value;
        private String key;

        /**
         * Takes the key first, then the value.
         */
        KeyValue(String str, String str2) {
            this.value = str2;
            this.key = str;
        }

        String getValue() {
            return value;
        }

        String getKey() {
            return key;
        }
    }

    private class LongReader extends SettingReader {
        private LongReader(ErrorCollector errorCollector, Object obj, long j) {
            super(errorCollector, obj, Long.valueOf(j));
        }

        Long parseLong(String str) {
            return Long.parseLong(str);
        }

        @Override
        Object parseValue(String str) {
            return parseLong(str);
        }
    }

    private class IntReader extends SettingReader {
        private IntReader(ErrorCollector errorCollector, Object obj, int i) {
            super(errorCollector, obj, Integer.valueOf(i));
        }

        Integer parseInt(String str) {
            return Integer.parseInt(str);
        }

        @Override
        Object parseValue(String str) {
            return parseInt(str);
        }
    }

    private class BoolReader extends SettingReader {
        private BoolReader(ErrorCollector errorCollector, Object obj, boolean z) {
            super(errorCollector, obj, Boolean.valueOf(z));
        }

        Boolean parseBool(String str) {
            // This never throws: anything other than "true", ignoring case, gives false.
            return Boolean.parseBoolean(str);
        }

        @Override
        Object parseValue(String str) {
            return parseBool(str);
        }
    }

    private static class ErrorCollector {
        private Map errors;

        private ErrorCollector() {
            this.errors = new HashMap();
        }

        private int errorCount() {
            return this.errors.size();
        }

        /**
         * Errors are keyed by field name, so repeated failures of one field count once. Only the
         * exception class is kept.
         */
        private void recordError(String str, Exception exc) {
            this.errors.put(str, exc.getClass());
        }
    }

    private abstract class SettingReader {
        private final Object source;
        private final Object defaultValue;
        private final ErrorCollector errors;

        SettingReader(ErrorCollector errorCollector, Object obj, Object obj2) {
            this.source = obj;
            this.defaultValue = obj2;
            this.errors = errorCollector;
        }

        /**
         * A field that fails StringUtil.isNotEmpty gives the fallback without an error. A parse
         * exception gives the fallback and is recorded under the field name.
         */
        final Object readSetting(String str, Object obj) {
            String extractField;
            Object value;
            try {
                extractField = extractField(this.source, str);
                if (!android.text.TextUtils.isEmpty(extractField)) {
                    value = parseValue(extractField);
                    return value;
                }
                value = obj;
                return value;
            } catch (Exception reading_exception) {
                Log.e("SETTINGS", String.format("Error reading settings from incoming XML: field %s", str), reading_exception);
                this.errors.recordError(str, reading_exception);
                return obj;
            }
        }

        final Object getSetting(String str) {
            return readSetting(str, this.defaultValue);
        }

        abstract Object parseValue(String str) throws ParseException;
    }

    abstract class SoapRequest {
        private final String methodName;
        private final String resultName;

        SoapRequest(String str, String str2) {
            this.methodName = str;
            this.resultName = str2;
        }

        final String getMethodName() {
            return methodName;
        }

        final String getResultName() {
            return resultName;
        }

        /**
         * Sends through the enclosing parser's executeRequest.
         */
        Object execute() throws CloudException {
            return executeRequest(this);
        }

        abstract SoapRequest addParameter(String str, Object obj);

        abstract Object readResult();
    }
}
