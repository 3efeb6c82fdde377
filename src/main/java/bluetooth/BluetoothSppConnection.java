/*
 * Manages a classic Bluetooth Serial Port Profile RFCOMM link to a printer and exposes its
 * streams. connect() finds the bonded device whose address matches the settings, creates a socket,
 * connects it, then opens the output and input streams, checking for cancellation between steps.
 * connectTo() runs the same sequence from a given device. A failed step records an error code in
 * settings and returns false. The socket, streams, device and settings are static, as are the
 * inherited flags, so all instances share one link.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.obvovan.ptouch.sdk.MessageSender;
import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterStatus;

import events.DeviceEvents;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothSppConnection extends BaseConnection {
    /**
     * Standard Serial Port Profile UUID, used to look up the RFCOMM service record.
     */
    private final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static OutputStream outStream;
    private static InputStream inStream;
    private static BluetoothDevice device;
    private static BluetoothSocket socket;
    private static BluetoothSettings bluetoothSettings;

    public BluetoothSppConnection(BluetoothSettings bluetoothSettings, PrinterStatus settings, DeviceEvents listener) {
        super(settings, listener);
        // Stored in a static field, so the most recently constructed instance's settings are used
        // by all instances.
        BluetoothSppConnection.bluetoothSettings = bluetoothSettings;
        state = 0;
    }

    /**
     * Closes input, output, then socket, each in its own try so one failure does not skip the
     * rest. Any failure makes the result false. An error already held in settings.errorCode is kept.
     */
    private boolean closeConnection() {
        Logger.debug("Brother Print SDK", "closeConnection start");
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_START_SOCKET_CLOSE);
        boolean result = true;
        try {
            // The open flag, not the stream reference, guards the close; a close that throws
            // leaves both the reference and the flag set.
            if (inputOpen) {
                Logger.debug("Brother Print SDK", "mInStream close");
                inStream.close();
                inStream = null;
                inputOpen = false;
            }

        } catch (IOException e) {
            if (this.settings.errorCode == com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_NONE) {
                this.settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            }
            result = false;
            Log.e("Brother Print SDK", "InputStream is caught in close method.");
        }
        try {
            if (outputOpen) {
                Logger.debug("Brother Print SDK", "mOutStream close");
                outStream.close();
                outputOpen = false;
                outStream = null;
            }
        } catch (IOException e) {
            if (this.settings.errorCode == com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_NONE) {
                this.settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            }
            result = false;
            Log.e("Brother Print SDK", "OutputStream is caught in close method.");
        }
        try {
            if (socket != null) {
                Logger.debug("Brother Print SDK", "mBluetoothSocket close");
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            if (this.settings.errorCode == com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_NONE) {
                this.settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CLOSE_SOCKET_FAILED;
            }
            result = false;
            Log.e("Brother Print SDK", "IOException is caught in close method.");
        }
        // connected is cleared even when a close failed.
        connected = false;
        try {
            // Pause after closing: listener.closeWaitTime ms normally, 3000 ms when any error code
            // is held, including one set before this call.
            if (this.settings.errorCode == com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_NONE) {
                Thread.sleep(listener.closeWaitTime);
            } else {
                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
            // An interrupted pause is printed and the close still finishes and reports.
            e.printStackTrace();
        }
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_END_SOCKET_CLOSE);
        return result;
    }

    /**
     * Searches bonded devices only, matching the address exactly and case-sensitively; a match is
     * stored in the static device.
     */
    private boolean findDevice() {
        Set<BluetoothDevice> list = BluetoothSettings.getAdapter().getBondedDevices();
        if (list.size() > 0) {
            if (!bluetoothSettings.address.equalsIgnoreCase("")) {
                for (BluetoothDevice i : list) {
                    if (i.getAddress().equals(bluetoothSettings.address)) {
                        device = i;
                        return true;
                    }
                }

                // A non-empty address with no bonded match records the not-found error,
                // overwriting any earlier code.
                this.settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
            } else if (!bluetoothSettings.address.equalsIgnoreCase("")) {
                for (BluetoothDevice i : list) {
                    if (i.getAddress().equals(bluetoothSettings.address)) {
                        device = i;
                        return true;
                    }
                }
            }
        }

        // Also reached when there are no bonded devices or no address is set; not-found is
        // recorded only if no error is already held.
        if (this.settings.errorCode == com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_NONE) {
            this.settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        }
        return false;
    }

    /**
     * An optional pause, then the output stream, then the input stream. Either failure records its
     * own error code and returns false; a failure on the input stream leaves the output stream and
     * its flag set for closeConnection to release.
     */
    private boolean openStreams() {
        try {
            // Devices whose name contains none of the three listed substrings wait
            // listener.connectionTimeout ms before the streams are fetched; the listed ones skip
            // the wait.
            if (isAllowedName()) {
                Thread.sleep(listener.connectionTimeout);
            }
        } catch (InterruptedException e) {
            // Interruption only logs, and stream setup goes ahead.
            Log.e("Brother Print SDK", "IOException is caught in getOutputStream method method.");
        }

        try {
            outStream = socket.getOutputStream();
            outputOpen = true;
        } catch (IOException e) {
            settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_GET_OUTPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is caught in getOutputStream method method.");
            return false;
        }
        try {
            inStream = socket.getInputStream();
            inputOpen = true;
        } catch (IOException e) {
            settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
            Log.e("Brother Print SDK", "IOException is caught in getInputStream method method.");
            return false;
        }
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_END_CONNECTED);
        connected = true;
        return true;
    }

    /**
     * Clears the stream references and flags first, so a new socket never appears to have open
     * streams.
     */
    private boolean createSocket() {
        inStream = null;
        outStream = null;
        inputOpen = false;
        outputOpen = false;
        try {
            // Three printer models get an insecure RFCOMM socket, which needs no authenticated
            // link key; all other models get the secure variant.
            if (Printer.currentInfo().printerModel != com.obvovan.ptouch.sdk.PrinterInfo.Model.PT_P300BT
                    && Printer.currentInfo().printerModel != com.obvovan.ptouch.sdk.PrinterInfo.Model.PT_P710BT
                    && Printer.currentInfo().printerModel != com.obvovan.ptouch.sdk.PrinterInfo.Model.PT_P715eBT) {
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
            } else {
                socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            }
        } catch (IOException e) {
            settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CREATE_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is caught in createRfcommSocketToServiceRecord method.");
            return false;
        }

        // Discovery is cancelled before the blocking connect, because an active scan slows RFCOMM
        // connections.
        BluetoothSettings.getAdapter().cancelDiscovery();
        return true;
    }

    /**
     * True when the device name contains none of the three substrings; a true result makes
     * openStreams pause.
     */
    private boolean isAllowedName() {
        String name = device.getName();
        return
                !name.contains("MW-170")
                        && !name.contains("MW-270")
                        && !name.contains("PT-P910BT");
    }

    /**
     * Sends the start-connect status, then blocks in connect. On failure the socket stays in the
     * static field until closeConnection releases it.
     */
    private boolean connectSocket() {
        MessageSender.sendStatus(com.obvovan.ptouch.sdk.PrinterInfo.Status.MESSAGE_START_CONNECT);
        try {
            socket.connect();
            return true;
        } catch (IOException e) {
            settings.errorCode = com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode.ERROR_CONNECT_SOCKET_FAILED;
            Log.e("Brother Print SDK", "IOException is caught in connect method.");
            Log.e("Brother Print SDK", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean connect() {
        // Returns at once based on the static flag, which is shared by all instances.
        if (connected)
            return true;

        if (!findDevice())
            return false;

        // A true Printer.isCancelled() returns false here without recording an error or closing what was
        // created.
        if (Printer.isCancelled())
            return false;

        if (!createSocket())
            return false;

        if (Printer.isCancelled())
            return false;

        if (!connectSocket())
            return false;

        // Reached only after device lookup, socket creation and the socket connect have all
        // succeeded.
        boolean result = openStreams();
        if (result) connected = true;
        return result;
    }

    @Override
    public boolean close() {
        // Skips teardown only when both closed and connected are set; closed changes only through
        // reset and setClosed.
        if (closed && connected)
            return true;

        return closeConnection();
    }

    /**
     * Runs the same sequence as connect() but uses the given device instead of searching bonds,
     * and checks cancellation only once, after socket creation.
     */
    public boolean connectTo(BluetoothDevice device) {
        if (connected)
            return true;

        // Replaces the static device shared by all instances.
        BluetoothSppConnection.device = device;

        if (!createSocket())
            return false;

        if (Printer.isCancelled())
            return false;

        if (!connectSocket())
            return false;

        boolean result = openStreams();
        if (result) connected = true;
        return result;
    }

    /** The open link's output stream (null when not connected); the printer core writes its jobs here. */
    public static OutputStream getOutputStream() {
        return outStream;
    }

    /** The open link's input stream (null when not connected); the printer's answers arrive here. */
    public static InputStream getInputStream() {
        return inStream;
    }
}
