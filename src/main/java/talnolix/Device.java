package talnolix;

public interface Device {

    /**
     * toString returns the label, for example CONNECTED prints "Connected", which appendInfo
     * relies on.
     */
    enum ConnectionState {
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported"),
        UNREGISTERED("Unregistered");
        private String label;

        private ConnectionState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    enum TemperatureUnit {
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C"),
        RELATIVEHUMIDITY("Relative Humidity", "%rh"),
        UNKNOWN("Unknown", "(Unknown unit)"),
        PH("Acidity", "pH");
        private final String symbol;
        private final String unit;

        /**
         * symbol receives the first argument and unit the second; for example, CELSIUS has symbol
         * "Celsius" and unit "°C".
         */
        TemperatureUnit(String symbolName, String unitName) {
            this.symbol = symbolName;
            this.unit = unitName;
        }
    }

    String getName();

    String getAddress();

    int getDeviceNumber();

    String describe();

    ConnectionState getState();

    Sensor getSensor(int index);

    int getBatteryLevel();

    void connect() throws DeviceException;

    void disconnect();

    boolean isConnected();
}
