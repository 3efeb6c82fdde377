/*
 * Stand-in for the label printer vendor SDK's connection timing settings: how long the SPP link
 * (bluetooth/BluetoothSppConnection) waits after connecting and before reporting a close, in ms.
 */
package events;

public class DeviceEvents {
    public int connectionTimeout = 200;
    public int closeWaitTime = 200;
}
