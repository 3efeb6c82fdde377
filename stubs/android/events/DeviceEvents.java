/*
 * Stand-in for the label printer vendor SDK's connection timing settings: how long the SPP link
 * (bluetooth/BluetoothSppConnection) waits after connecting and before reporting a close, in ms.
 */
package events;

public class DeviceEvents {
    public long connectionTimeout = 200;
    public long closeWaitTime = 200;
}
