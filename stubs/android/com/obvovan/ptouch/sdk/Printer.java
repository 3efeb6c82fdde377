/*
 * Stand-in for the label printer vendor's SDK core (Printer), whose real code drives a native
 * library that is neither served nor loadable on a JVM. It keeps the printer settings, opens the
 * app's own Bluetooth SPP link (bluetooth/BluetoothSppConnection) to the bonded printer and speaks
 * the printer's template commands on it:
 *   status request  ESC i S                       -> the printer answers a 32-byte status block
 *                                                    (byte 0 0x80, byte 1 0x20, bytes 8-9 errors)
 *   template print  ESC i a 3, "^TS" + 3-digit key, per object "^ON" name NUL and "^DI" +
 *                   length (2 bytes, little endian) + text, then "^FF" -> a status block when the
 *                   label is out
 *   template upload the file's bytes                -> a status block
 * The link stays open between jobs (an error closes it).
 */
package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;

import bluetooth.BluetoothSettings;
import bluetooth.BluetoothSppConnection;
import events.DeviceEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Printer {
    private static final byte[] STATUS_REQUEST = {0x1B, 0x69, 0x53};
    private static final byte[] TEMPLATE_MODE = {0x1B, 0x69, 0x61, 0x33};

    private static PrinterStatus result = new PrinterStatus();
    private static PrinterInfo info;
    private static volatile boolean cancelled;

    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private Charset charset = StandardCharsets.UTF_8;

    /** The result of the last call that checked settings or reached the printer. */
    public static PrinterStatus getResult() {
        return result;
    }

    /** The settings of the printer in use. */
    public static PrinterInfo currentInfo() {
        return info;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public PrinterInfo getPrinterInfo() {
        if (info == null) info = new PrinterInfo();
        return info;
    }

    public void setBluetooth(BluetoothAdapter adapter) {
        BluetoothSettings.setAdapter(adapter);
    }

    /** Checks and keeps the settings; false (with the reason in getResult()) when they can't be used. */
    public boolean setPrinterInfo(PrinterInfo settings) {
        result = new PrinterStatus();
        if (settings.workPath == null || !new File(settings.workPath).isDirectory()) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_WORKPATH_NOT_SET;
        } else if (settings.port != PrinterInfo.Port.BLUETOOTH || settings.macAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(settings.macAddress) || BluetoothSettings.getAdapter() == null) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
        }
        if (result.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) return false;
        info = settings;
        return true;
    }

    public PrinterStatus getPrinterStatus() {
        PrinterStatus status = new PrinterStatus();
        if (open(status)) exchange(STATUS_REQUEST, status);
        return result = status;
    }

    public boolean startCommunication() {
        job.reset();
        MessageSender.sendStatus(PrinterInfo.Status.MESSAGE_START_COMMUNICATION);
        result = new PrinterStatus();
        return open(result);
    }

    public void endCommunication() {
        job.reset();
    }

    public boolean startPTTPrint(int templateKey, String encoding) {
        job.reset();
        charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        job.write(TEMPLATE_MODE, 0, TEMPLATE_MODE.length);
        ascii(String.format("^TS%03d", templateKey));
        return true;
    }

    /** Fills the next object of the template. */
    public boolean replaceText(String text) {
        data(text);
        return true;
    }

    /** Fills the template object at index (1 = first). */
    public boolean replaceTextIndex(String text, int index) {
        ascii(String.format("^OS%03d", index));
        data(text);
        return true;
    }

    /** Fills the template object of that name. */
    public boolean replaceTextName(String text, String objectName) {
        ascii("^ON" + objectName);
        job.write(0);
        data(text);
        return true;
    }

    /** Prints the template job and waits for the printer's status. */
    public PrinterStatus flushPTTPrint() {
        ascii("^FF");
        PrinterStatus status = new PrinterStatus();
        if (open(status)) exchange(job.toByteArray(), status);
        job.reset();
        return result = status;
    }

    /** Uploads a template file to the printer. */
    public PrinterStatus transfer(String path) {
        PrinterStatus status = new PrinterStatus();
        File file = new File(path);
        if (!file.isFile()) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
        } else if (open(status)) {
            try {
                exchange(Files.readAllBytes(file.toPath()), status);
            } catch (IOException e) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            }
        }
        return result = status;
    }

    private void ascii(String command) {
        byte[] bytes = command.getBytes(StandardCharsets.US_ASCII);
        job.write(bytes, 0, bytes.length);
    }

    private void data(String text) {
        byte[] bytes = text.getBytes(charset);
        ascii("^DI");
        job.write(bytes.length & 0xFF);
        job.write((bytes.length >> 8) & 0xFF);
        job.write(bytes, 0, bytes.length);
    }

    /** Opens the SPP link to the printer of the settings unless it is open. */
    private boolean open(PrinterStatus status) {
        if (info == null) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return false;
        }
        if (BluetoothSppConnection.getOutputStream() != null) return true;
        BluetoothSettings settings = new BluetoothSettings();
        settings.address = info.macAddress;
        return new BluetoothSppConnection(settings, status, new DeviceEvents()).connect();
    }

    /** Sends bytes and reads the printer's 32-byte status block into status. */
    private void exchange(byte[] bytes, PrinterStatus status) {
        try {
            OutputStream out = BluetoothSppConnection.getOutputStream();
            out.write(bytes);
            out.flush();
            InputStream in = BluetoothSppConnection.getInputStream();
            int read = 0;
            while (read < status.data.length) {
                int n = in.read(status.data, read, status.data.length - read);
                if (n < 0) throw new IOException("printer closed the link");
                read += n;
            }
            if ((status.data[0] & 0xFF) != 0x80 || status.data[1] != 0x20) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
            } else if (status.data[8] != 0 || status.data[9] != 0) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
            }
        } catch (IOException e) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_GET_INPUT_STREAM_FAILED;
            new BluetoothSppConnection(new BluetoothSettings(), status, new DeviceEvents()).close();
        }
    }
}
