/*
 * Drives a printer job from configuration to transport. The static PrinterInfo, PrinterStatus and
 * cancel flag are shared by every instance and by the watchdog thread, so each public operation
 * resets the status error code and then checks it after each step to decide whether to go on.
 * applyPrinterSettings copies PrinterInfo into the JNIRasterParam. initConnection then prepares
 * the temp directory, opens a Bluetooth, BLE or network connection chosen by the port, hands
 * rasterParam to the native wrapper, connects and starts a watchdog. printFile, printTemplate and
 * getPrinterStatus each run initConnection, make a native call with a ConnectionObserver, and end
 * with closeConnection, which also deletes temp files and stops the watchdog.
 */
package com.obvovan.ptouch.sdk;

import util.Logger;

import bluetooth.BaseConnection;
import bluetooth.BleConnection;
import bluetooth.BluetoothSettings;
import bluetooth.BluetoothSppConnection;
import bluetooth.DeviceConfig;
import bluetooth.NetConnection;
import bluetooth.NetSettings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PrinterConnector
{
    /**
     * Path of temp.dat inside the temp directory. prepareTempPath sets it, and deleteWorkFile
     * clears it only after finding and deleting that file.
     */
    private static String workTempFile;
    /**
     * Set by prepareTempDir to the same path that prepareTempPath gives workTempFile.
     */
    private static String tempDataFile;
    /**
     * These fields are static, so every PrinterConnector and the watchdog thread see one
     * configuration, one status and one cancel flag.
     */
    private static PrinterInfo printerInfo;
    private static PrinterStatus printerStatus;
    /**
     * Set by cancel and cleared at the start of each print, status and encoding call; the watchdog
     * polls it every half second.
     */
    private static boolean cancelled;
    /**
     * Non-null from a successful openConnection until closeConnection; initConnection reuses it
     * instead of opening another.
     */
    private BaseConnection connection;
    /**
     * Started at most once per connection by initConnection and waited for in closeConnection.
     */
    private ConnectTimeoutThread timeoutThread;
    /**
     * Charset name used by encodeText; null selects the platform default.
     */
    private String encoding;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Passed to BluetoothConnector.connect as its timeout when opening a BLE link.
     */
    private long bleTimeout = 10000; // 10秒
    /**
     * Filled from PrinterInfo by applyPrinterInfo and loadMediaParams, and handed to the native
     * wrapper before each connect.
     */
    private final JNIRasterParam rasterParam;

    /**
     * Creates a shared status only when none exists yet, so a later instance keeps the error code
     * left by an earlier one.
     */
    public PrinterConnector()
    {
        if (getStatus() == null)
        {
            setPrinterStatus(new PrinterStatus());
        }
        this.rasterParam = new JNIRasterParam();
    }

    public static void setCancelled(boolean cancelled)
    {
        PrinterConnector.cancelled = cancelled;
    }

    /**
     * Takes the paper id at index when the media has paper ids, otherwise the media source value;
     * applyPrinterInfo ignores the boolean result.
     */
    private boolean loadMediaParams(int index)
    {
        if (getPrinterInfo().mediaInfo.hasPaperIds())
        {
            this.rasterParam.b = getPrinterInfo().mediaInfo.getPaperId(index);
            // A paper id of 255 ends the method with false before the remaining five fields are
            // copied, so they keep their earlier values.
            if (this.rasterParam.b == 255)
            {
                return false;
            }
        }
        else
        {
            this.rasterParam.b = getPrinterInfo().mediaSource.a();
        }

        this.rasterParam.t = getPrinterInfo().M;
        this.rasterParam.u = getPrinterInfo().N;
        this.rasterParam.w = getPrinterInfo().P;
        this.rasterParam.x = getPrinterInfo().O;
        this.rasterParam.I = getPrinterInfo().W;
        return true;
    }

    private boolean selectPaper(int index)
    {
        Paper[] paperArr = JNIWrapper.getPaperList();
        if (paperArr.length > 0)
        {
            Paper selectedPaper = paperArr[0];
            throw new NullPointerException();
        }
        Logger.log("Brother Print SDK", "setPaper paper error");
        return false;
    }

    public static void setPrinterStatus(PrinterStatus status)
    {
        printerStatus = status;
    }

    public static void setPrinterSpec(PrinterSpec spec)
    {
    }

    public static void setPrinterInfo(PrinterInfo info)
    {
        printerInfo = info;
    }

    /**
     * Removes only regular files directly inside the temp directory, then the directory itself.
     * With no work path the path is empty, exists() is false and nothing is touched.
     */
    private void deleteTempFiles()
    {
        String path = getTempDirPath();
        File dir = new File(path);
        if (dir.exists())
        {
            File[] files = new File(path).listFiles();
            // listFiles gives null when the path is not a directory or cannot be read; the
            // directory is then left in place.
            if (files == null)
            {
                return;
            }
            for (File f : files)
            {
                if (f.isFile())
                {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * Chooses by the last three characters, ignoring case: a pdz archive is unpacked into the temp
     * directory and its extracted paths returned, and a blf or pd3 file becomes a one-element
     * array. Any other ending, or an archive that yields no files, gives null, which printFile
     * reports as an unsupported file. Example: "label.PD3" gives {"label.PD3"}.
     */
    private String[] getPrintFiles(String filePath)
    {
        String extension = filePath.substring(filePath.length() - 3);
        ArrayList<String> fileList = null;
        if (extension.equalsIgnoreCase("pdz"))
        {
            fileList = unzipToTemp(filePath);
        }
        else if (extension.equalsIgnoreCase("blf") || extension.equalsIgnoreCase("pd3"))
        {
            fileList = new ArrayList<>();
            fileList.add(filePath);
        }
        if (fileList == null || fileList.size() == 0)
        {
            return null;
        }
        return fileList.toArray(new String[fileList.size()]);
    }

    /**
     * Opens an SPP link to one bonded device, then passes rasterParam to the native side, reads
     * the spec and queries the printer through that link. The link is kept only if the shared
     * error code is still none; otherwise it is closed, so connectBondedDevice can try the next
     * device.
     */
    private boolean connectDevice(BluetoothDevice device)
    {
        BluetoothSettings settings = new BluetoothSettings();
        BluetoothSppConnection btConn = new BluetoothSppConnection(settings, getStatus(), getPrinterInfo().connectionSettings);
        if (btConn.connectTo(device))
        {
            JNIWrapper.b(this.rasterParam);
            getPrinterSpec();
            JNIWrapper.a(new ConnectionObserver(btConn, getPrinterInfo()));
            if (getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
            {
                connection = btConn;
                return true;
            }
        }
        btConn.setConnected(false);
        btConn.close();
        return false;
    }

    /**
     * Copies PrinterInfo into rasterParam field by field, taking enum fields through their a()
     * value. Fails only when the temp directory cannot be created, setting the work-path error.
     */
    private boolean applyPrinterInfo()
    {
        this.rasterParam.a = getPrinterInfo().port.a();
        this.rasterParam.c = getPrinterInfo().mediaInfo.b();
        this.rasterParam.y = getPrinterInfo().U;
        this.rasterParam.d = getPrinterInfo().g.a();
        this.rasterParam.e = getPrinterInfo().h;
        this.rasterParam.f = getPrinterInfo().k.a();
        this.rasterParam.h = getPrinterInfo().i.a();
        this.rasterParam.i = getPrinterInfo().m.a();
        this.rasterParam.j = getPrinterInfo().n.a();
        this.rasterParam.k = getPrinterInfo().E.a();
        this.rasterParam.l = getPrinterInfo().A;
        this.rasterParam.m = getPrinterInfo().C.a();
        this.rasterParam.n = getPrinterInfo().F;
        this.rasterParam.o = getPrinterInfo().G;
        this.rasterParam.p = getPrinterInfo().H;
        this.rasterParam.q = getPrinterInfo().K;
        this.rasterParam.r = getPrinterInfo().L;
        this.rasterParam.s = getPrinterInfo().S;
        this.rasterParam.v = getPrinterInfo().Q;
        this.rasterParam.z = getPrinterInfo().o.a;
        this.rasterParam.A = getPrinterInfo().o.b;
        this.rasterParam.D = getPrinterInfo().D;
        this.rasterParam.E = getPrinterInfo().I.a();

        // Clamps l into 0..256 before it goes into g; for example 300 becomes 256 and -5 becomes
        // 0.
        if (getPrinterInfo().l > 256)
        {
            this.rasterParam.g = 256;
        }
        else if (getPrinterInfo().l < 0)
        {
            this.rasterParam.g = 0;
        }
        else
        {
            this.rasterParam.g = getPrinterInfo().l;
        }
        this.rasterParam.C = getPrinterInfo().j;
        this.rasterParam.F = getPrinterInfo().p;
        this.rasterParam.G = getPrinterInfo().q.a();
        this.rasterParam.y = getPrinterInfo().U;
        this.rasterParam.M = getPrinterInfo().r;
        this.rasterParam.N = getPrinterInfo().s;
        this.rasterParam.H = getPrinterInfo().V;
        this.rasterParam.J = getPrinterInfo().R_3.a();
        this.rasterParam.K = getPrinterInfo().Z.a();
        this.rasterParam.I = getPrinterInfo().W;
        this.rasterParam.L = getPrinterInfo().X;
        this.rasterParam.B = getPrinterInfo().B;
        // An empty string leaves O at its earlier value rather than overwriting it.
        if (!"".equals(getPrinterInfo().y))
        {
            this.rasterParam.O = getPrinterInfo().y;
        }
        this.rasterParam.P = getPrinterInfo().a();
        // Custom media overrides B with J and forces the media source to CUSTOM before
        // loadMediaParams runs, so without paper ids that call reads the forced source.
        if (getPrinterInfo().mediaInfo.isCustom())
        {
            this.rasterParam.B = getPrinterInfo().J;
            getPrinterInfo().mediaSource = PrinterInfo.MediaSource.CUSTOM;
        }
        loadMediaParams(getPrinterInfo().paperIndex);
        this.rasterParam.Q = getPrinterInfo().v;
        this.rasterParam.R = getPrinterInfo().w;
        this.rasterParam.S = getPrinterInfo().connectionSettings.f;
        this.rasterParam.T = getPrinterInfo().a0;
        this.rasterParam.U = getPrinterInfo().b0;

        // With no work path, getTempDirPath returns an empty string, mkdirs on it fails, and this
        // reports the work-path error.
        if (!prepareTempPath())
        {
            printerStatus.errorCode = PrinterInfo.ErrorCode.ERROR_WORKPATH_NOT_SET;
            return false;
        }
        return true;
    }

    /**
     * True when the path already exists, even as a plain file, or when mkdirs creates it together
     * with its parents.
     */
    private boolean ensureDir(String path)
    {
        File newDir = new File(path);
        if (!newDir.exists())
        {
            if (!newDir.mkdirs())
            {
                return false;
            }
        }
        return true;
    }

    private void deleteWorkFile()
    {
        if (workTempFile != null)
        {
            File file = new File(workTempFile);
            if (file.exists())
            {
                file.delete();
                workTempFile = null;
            }
        }
    }

    /**
     * Teardown shared by every path. The connection is closed only while its isClosed flag is
     * false: startPrinting sets the flag true to keep the link open across per-job closeConnection
     * calls, and an error or finishPrint clears it so the link is closed here.
     */
    private boolean closeConnection()
    {
        if (getStatus().errorCode != PrinterInfo.ErrorCode.ERROR_NONE && this.connection != null)
        {
            this.connection.setClosed(false);
        }
        if (this.connection != null && !this.connection.isClosed())
        {
            this.connection.close();
            this.connection = null;
        }
        deleteTempFiles();
        deleteWorkFile();
        // Asks the watchdog to stop and polls every 100 ms until it ends, which it notices after
        // its current half-second sleep; interrupts are swallowed so the wait goes on.
        if (this.timeoutThread != null)
        {
            this.timeoutThread.requestStop();
            while (this.timeoutThread.isAlive())
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            this.timeoutThread = null;
        }
        return true;
    }

    /**
     * Calls prepareTempDir first, so tempDataFile is set as well, then sets workTempFile only once
     * the directory exists.
     */
    private boolean prepareTempPath()
    {
        prepareTempDir();
        String tempDirPath = getTempDirPath();
        if (!ensureDir(tempDirPath))
        {
            return false;
        }
        workTempFile = tempDirPath + "/temp.dat";
        return true;
    }

    /**
     * Its callers ignore the result; on failure tempDataFile keeps its previous value.
     */
    private boolean prepareTempDir()
    {
        String path = getTempDirPath();
        File newDir = new File(path);
        if (!newDir.exists() && !newDir.mkdirs())
        {
            return false;
        }
        tempDataFile = path + "/temp.dat";
        return true;
    }

    /**
     * A null encoding uses the platform default charset; an unsupported name returns null, which
     * the senders report as an invalid parameter.
     */
    private byte[] encodeText(String text)
    {
        if (this.encoding == null)
        {
            return text.getBytes();
        }
        ByteArrayOutputStream byteOut = null;
        OutputStreamWriter outWriter = null;
        PrintWriter printWriter = null;
        try
        {
            byteOut = new ByteArrayOutputStream();
            outWriter = new OutputStreamWriter(byteOut, this.encoding);
            printWriter = new PrintWriter(outWriter);
            printWriter.write(text);
            // The flush is needed before toByteArray, otherwise characters still buffered in the
            // writers would be missing from the result.
            printWriter.flush();
            return byteOut.toByteArray();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (printWriter != null)
            {
                printWriter.close();
            }
            if (outWriter != null)
            {
                try
                {
                    outWriter.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (byteOut != null)
            {
                try
                {
                    byteOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a connection object for the port type without connecting it. The exception is
     * Bluetooth with an empty MAC address, where connectBondedDevice connects to the first bonded
     * device that accepts. USB sets an internal error and returns false; FILE and unknown ports
     * return false and leave the code for initConnection to turn into invalid parameter.
     */
    private boolean openConnection(PrinterInfo.ConnectionType connType)
    {
        Logger.log("Brother Print SDK", "getCom start");
        MessageSender.sendStatus(PrinterInfo.Status.MESSAGE_START_COMMUNICATION);
        switch (connType)
        {
            case BLUETOOTH:
                BluetoothSettings btSettings = new BluetoothSettings();
                btSettings.address = getPrinterInfo().macAddress;
                if ("".equalsIgnoreCase(getPrinterInfo().macAddress))
                {
                    return connectBondedDevice();
                }
                this.connection = new BluetoothSppConnection(btSettings, getStatus(), getPrinterInfo().connectionSettings);
                return true;
            case BLE:
                // BLE is only attempted on API level 21 or higher.
                if (Build.VERSION.SDK_INT < 21)
                {
                    getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_OS_VERSION_NOT_SUPPORTED;
                    return false;
                }
                // Fails here; initConnection sets the error code.
                if (this.context == null || this.bluetoothAdapter == null)
                {
                    return false;
                }
                PrinterInfo info = getPrinterInfo();
                // A null config fails the open. Otherwise info is updated from bleConfig.c and
                // stored back before the BleConnection is built from it.
                DeviceConfig bleConfig = BluetoothConnector.connect(this.context, this.bluetoothAdapter,
                                                                    info.c(), info.b(), this.bleTimeout);
                if (bleConfig == null)
                {
                    return false;
                }
                info.d(bleConfig.c);
                setPrinterInfo(info);
                this.connection = new BleConnection(bleConfig, getStatus(), info.connectionSettings);
                return true;
            case NET:
                NetSettings netSettings = new NetSettings();
                netSettings.ipAddress = getPrinterInfo().ipAddress;
                netSettings.macAddress = getPrinterInfo().macAddress;
                netSettings.c = getPrinterInfo().t;
                this.connection = new NetConnection(netSettings, getStatus(), getPrinterInfo().connectionSettings);
                return true;
            case USB:
                loadSpec();
                getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
                return false;
            case FILE:
                this.connection = null;
                return false;
            default:
                this.connection = null;
                return false;
        }
    }

    public static PrinterStatus getStatus()
    {
        return printerStatus;
    }

    public static PrinterSpec loadSpec()
    {
        return null;
    }

    public static PrinterInfo getPrinterInfo()
    {
        return printerInfo;
    }

    /**
     * Example: work path "/data/x" gives "/data/x/com.obvovan.ptouch.sdk.temporary.dir". Returns
     * an empty string when no work path is set.
     */
    private String getTempDirPath()
    {
        String workPath = getPrinterInfo().workPath;
        if (workPath != null && !workPath.equals(""))
        {
            return new File(workPath, "com.obvovan.ptouch.sdk.temporary.dir").getPath();
        }
        return "";
    }

    /**
     * Shared connect step. It fails with invalid parameter when no PrinterInfo is set and reuses
     * an existing connection, otherwise opening one for the configured port. After rasterParam
     * goes to the native side and the spec is read, connect() runs and the watchdog starts once.
     * Any failure after the PrinterInfo check calls closeConnection. printFile, printTemplate and
     * getPrinterStatus ignore the return value and check the shared error code instead.
     */
    private boolean initConnection()
    {
        Logger.log("Brother Print SDK", "init start");
        if (getPrinterInfo() == null)
        {
            Logger.log("Brother Print SDK", "mPrinterInfo == null");
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return false;
        }
        prepareTempPath();
        if (this.connection == null && !openConnection(getPrinterInfo().port))
        {
            Logger.log("Brother Print SDK", "getCom == null");
            // Keeps a more specific code already set by openConnection, such as the OS-version
            // error for BLE.
            if (getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
            {
                getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            }
            closeConnection();
            return false;
        }
        if (getPrinterInfo() != null)
        {
            JNIWrapper.b(this.rasterParam);
            getPrinterSpec();
            if (!this.connection.connect())
            {
                closeConnection();
                return false;
            }
            if (this.timeoutThread == null)
            {
                // Example: timeoutSeconds 30 gives 30000 ms, that is 60 half-second checks before
                // the watchdog cancels.
                this.timeoutThread = new ConnectTimeoutThread(getPrinterInfo().connectionSettings.timeoutSeconds * 1000);
                this.timeoutThread.start();
            }
            return true;
        }
        Logger.log("Brother Print SDK", "mConnect == null");
        if (getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
        }
        return false;
    }

    public static boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Stores the adapter statically in BluetoothSettings, where connectBondedDevice reads it.
     */
    public void setBluetoothAdapter(BluetoothAdapter adapter)
    {
        BluetoothSettings.setAdapter(adapter);
    }

    /**
     * Replaces the shared PrinterInfo, recomputes rasterParam and pushes it to the native side. It
     * then selects paper by the id already in rasterParam.b for custom media or media with paper
     * ids, and by the media source value otherwise.
     */
    public boolean applyPrinterSettings(PrinterInfo info)
    {
        setPrinterInfo(info);
        if (!applyPrinterInfo())
        {
            return false;
        }
        JNIWrapper.b(this.rasterParam);
        Logger.log("Brother Print SDK", "setPrinterInfo start");
        boolean customMedia = getPrinterInfo().mediaInfo.isCustom();
        if (customMedia || getPrinterInfo().mediaInfo.hasPaperIds())
        {
            selectPaper(this.rasterParam.b);
        }
        else
        {
            selectPaper(getPrinterInfo().mediaSource.a());
        }
        getPrinterSpec();
        return true;
    }

    /**
     * Marks the new connection so that closeConnection calls made by later jobs leave it open;
     * finishPrint clears the mark and closes it.
     */
    public boolean startPrinting()
    {
        setCancelled(false);
        if (initConnection())
        {
            this.connection.setClosed(true);
            return true;
        }
        return false;
    }

    /**
     * Resets the error code before the native call so the result reflects only that call; the
     * charset name is kept for encodeText.
     */
    public boolean setEncoding(int codePage, String encoding)
    {
        this.encoding = encoding;
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        setCancelled(false);
        JNIWrapper.c(codePage);
        return getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE;
    }

    /**
     * Order matters: connect first, then make sure the temp directory exists because pdz archives
     * are unpacked there, then check the file and expand it into paths. Each failure sets its own
     * error code and closes. The native job reports through the ConnectionObserver, and the shared
     * status is returned after teardown.
     */
    public PrinterStatus printFile(String path)
    {
        if (path == null)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return getStatus();
        }
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        setCancelled(false);
        initConnection();
        if (getStatus().errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
        {
            return getStatus();
        }
        prepareTempDir();
        String tempDirPath = getTempDirPath();
        if (!ensureDir(tempDirPath))
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INTERNAL_ERROR;
            closeConnection();
            return getStatus();
        }
        File printFile = new File(path);
        if (!printFile.exists())
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
            closeConnection();
            return getStatus();
        }
        String[] fileArr = getPrintFiles(path);
        if (fileArr == null)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
            closeConnection();
            return getStatus();
        }
        JNIWrapper.j(fileArr, new ConnectionObserver(this.connection, getPrinterInfo()));
        closeConnection();
        return getStatus();
    }

    /**
     * Copies each archive entry byte by byte into the temp directory and returns the written paths
     * in archive order. An entry whose canonical path falls outside that directory, such as
     * "../x", stops extraction with an IOException. That, or any read error, sets the
     * unsupported-file error and returns the files extracted so far.
     */
    public ArrayList unzipToTemp(String zipPath)
    {
        ArrayList<String> extractedFiles = new ArrayList<>();
        ZipInputStream zipIn = null;
        BufferedOutputStream bufOut = null;
        try
        {
            File baseDir = new File(getTempDirPath() + "/");
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            while (true)
            {
                ZipEntry entry = zipIn.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                String outPath = getTempDirPath() + "/" + entry.getName();
                if (!isInsideDir(baseDir, new File(outPath)))
                {
                    zipIn.close();
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                bufOut = new BufferedOutputStream(new FileOutputStream(outPath));
                while (true)
                {
                    int b = zipIn.read();
                    if (b == -1)
                    {
                        break;
                    }
                    bufOut.write(b);
                }
                zipIn.closeEntry();
                // Closing here flushes the buffered bytes before the path is recorded; the finally
                // block closes only the stream of an entry that an exception interrupted.
                bufOut.close();
                extractedFiles.add(outPath);
            }
            zipIn.close();
        }
        catch (IOException e)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_SUPPORTED;
        }
        finally
        {
            closeQuietly(bufOut);
            closeQuietly(zipIn);
        }
        return extractedFiles;
    }

    private void closeQuietly(Closeable stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Compares canonical paths so ".." segments and symbolic links are resolved first. The added
     * trailing separator stops "/tmp/dir2/f" from matching base "/tmp/dir", and the base directory
     * itself gives false.
     */
    private boolean isInsideDir(File baseDir, File target) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sets the cancel code and flag before anything else so the watchdog and connectBondedDevice
     * see them. It then resets the link, if there is one, and calls the native cancel.
     */
    public boolean cancel()
    {
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
        setCancelled(true);
        if (this.connection != null)
        {
            this.connection.reset();
        }
        JNIWrapper.cancelJNI();
        return true;
    }

    /**
     * Clears the keep-open mark set by startPrinting so closeConnection really closes the link;
     * with no connection it only clears the cancel flag.
     */
    public boolean finishPrint()
    {
        setCancelled(false);
        if (this.connection == null)
        {
            return true;
        }
        this.connection.setClosed(false);
        closeConnection();
        return true;
    }

    /**
     * Same connect, call and close pattern as printFile. The template options are built from the
     * shared printerInfo and sent before the observer call.
     */
    public PrinterStatus printTemplate()
    {
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        setCancelled(false);
        initConnection();
        if (getStatus().errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
        {
            return getStatus();
        }
        ConnectionObserver observer = new ConnectionObserver(this.connection, getPrinterInfo());
        JNITemplatePrintOption templateOption = new JNITemplatePrintOption(printerInfo);
        JNIWrapper.i(templateOption);
        JNIWrapper.d(observer);
        closeConnection();
        return getStatus();
    }

    /**
     * Creates a default PrinterInfo on first use so callers can fill it in before
     * applyPrinterSettings.
     */
    public PrinterInfo ensurePrinterInfo()
    {
        if (getPrinterInfo() == null)
        {
            setPrinterInfo(new PrinterInfo());
        }
        return getPrinterInfo();
    }

    public PrinterSpec getPrinterSpec()
    {
        Logger.log("Brother Print SDK", "getPrinterSpec start");
        JNIWrapper.getPrinterSpec();
        setPrinterSpec(null);
        StringBuilder sb = new StringBuilder();
        sb.append("Headpin=");
        loadSpec();
        throw new NullPointerException();
    }

    /**
     * Returns the shared status object itself rather than a copy, so later calls change what the
     * caller holds.
     */
    public PrinterStatus getPrinterStatus()
    {
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        setCancelled(false);
        Logger.log("Brother Print SDK", "getPrinterStatus");
        initConnection();
        if (getStatus().errorCode != PrinterInfo.ErrorCode.ERROR_NONE)
        {
            return getStatus();
        }
        JNIWrapper.a(new ConnectionObserver(this.connection, getPrinterInfo()));
        closeConnection();
        return getStatus();
    }

    /**
     * Tries the bonded devices in set iteration order and keeps the first one that connectDevice
     * accepts. Before each attempt the error code is reset unless it is the cancel code, so a
     * failure on one device does not block the next, and a set cancel flag stops the scan. Ends
     * with the printer-not-found code when no device is bonded or none connects.
     */
    public boolean connectBondedDevice()
    {
        Set<BluetoothDevice> devices = BluetoothSettings.getAdapter().getBondedDevices();
        if (devices.size() <= 0)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
            return false;
        }
        BluetoothSettings btSettings = new BluetoothSettings();
        for (BluetoothDevice device : devices)
        {
            btSettings.address = device.getAddress();
            this.connection = new BluetoothSppConnection(btSettings, getStatus(), getPrinterInfo().connectionSettings);
            if (isCancelled())
            {
                this.connection = null;
                return false;
            }
            if (getStatus().errorCode != PrinterInfo.ErrorCode.ERROR_CANCEL)
            {
                getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
            }
            if (connectDevice(device))
            {
                return true;
            }
        }
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
        this.connection = null;
        return false;
    }

    /**
     * Resets the error code only after encoding succeeds, so the result reflects just the native
     * call.
     */
    public boolean sendText(String text)
    {
        byte[] data = encodeText(text);
        if (data == null)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return false;
        }
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        JNIWrapper.e(data);
        return getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE;
    }

    /**
     * Unlike sendText, returns true whenever encoding succeeds, without rechecking the error code
     * after the native call.
     */
    public boolean sendTextWithMode(String text, int flags)
    {
        byte[] data = encodeText(text);
        if (data == null)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return false;
        }
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        JNIWrapper.f(data, flags);
        return true;
    }

    public boolean sendEncodedPair(String firstText, String secondText)
    {
        // Both strings are encoded before either is checked, and the native call receives the
        // second text first.
        byte[] secondData = encodeText(secondText);
        byte[] firstData = encodeText(firstText);
        if (secondData == null || firstData == null)
        {
            getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_INVALID_PARAMETER;
            return false;
        }
        getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        JNIWrapper.g(secondData, firstData);
        return getStatus().errorCode == PrinterInfo.ErrorCode.ERROR_NONE;
    }

    /**
     * Watchdog that sleeps in 500 ms steps for the connection timeout. If neither the cancel flag
     * nor requestStop ends it first, it clears the connection's keep-open mark, sets the cancel
     * code and calls the outer cancel. A timeout of 1 to 499 ms gives zero steps and cancels at
     * once, while zero or less turns the watchdog off.
     */
    private class ConnectTimeoutThread extends Thread
    {
        /**
         * volatile because requestStop runs on another thread while run polls the flag.
         */
        private volatile boolean stopRequested;
        private int timeoutMs;

        public ConnectTimeoutThread(int timeoutMs)
        {
            this.timeoutMs = timeoutMs;
        }

        public void requestStop()
        {
            this.stopRequested = true;
        }

        @Override
        public void run()
        {
            if (this.timeoutMs <= 0)
            {
                return;
            }
            // Example: 5000 ms gives 10 steps, and a stop request is noticed after the current
            // sleep.
            for(int i = 0; i < this.timeoutMs / 500; ++i)
            {
                if (PrinterConnector.isCancelled())
                {
                    return;
                }
                try
                {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ignored)
                {
                }
                if (this.stopRequested)
                {
                    return;
                }
            }
            if (PrinterConnector.this.connection != null)
            {
                PrinterConnector.this.connection.setClosed(false);
            }
            PrinterConnector.getStatus().errorCode = PrinterInfo.ErrorCode.ERROR_CANCEL;
            PrinterConnector.this.cancel();
        }
    }
}
