/*
 * Defines what every device exposes: identity (name, address, number), a description, connection
 * state, indexed sensors, battery level, and connect and disconnect. ConnectionState gives each
 * state a display label, and TemperatureUnit pairs a display label with a unit symbol.
 */
package talnolix;

public interface Device {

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

        /**
         * Prints the display label rather than the constant name; for example CONNECTED prints as
         * "Connected".
         */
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
        private final String label;
        private final String symbol;

        /**
         * label receives the first argument and symbol the second; for example, CELSIUS has label
         * "Celsius" and symbol "°C".
         */
        TemperatureUnit(String label, String symbol) {
            this.label = label;
            this.symbol = symbol;
        }
    }

    String getName();

    String getAddress();

    int getDeviceNumber();

    String describe();

    ConnectionState getState();

    Sensor getSensor(int index);

    int getBatteryLevel();

    /**
     * Connection failures are reported through DeviceException; disconnect declares no checked
     * exception.
     */
    void connect() throws DeviceException;

    void disconnect();

    boolean isConnected();
}
