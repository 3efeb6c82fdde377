/*
 * Mutable status record shared through PrinterConnector; the error code starts at none, the
 * 32-byte buffer at zeros, the numeric fields at -1 and both print states at Unknown until a
 * status read fills them.
 */
package com.obvovan.ptouch.sdk;

import java.util.Arrays;

public class PrinterStatus
{
    public PrinterInfo.ErrorCode errorCode;
    /**
     * The reference is final, but its 32 bytes can still be overwritten in place.
     */
    public final byte[] data;
    public int phase;
    public int sequence;
    public JNIStatus.PrintState printStatus;
    public JNIStatus.PrintState lastStatus;
    public int errorCount;
    public int printStatusCode;
    public int mediaWidth;

    public PrinterStatus()
    {
        this.errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        this.data = new byte[32];
        Arrays.fill(data, (byte) 0);

        this.errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        this.phase = -1;
        this.sequence = -1;
        this.printStatus = JNIStatus.PrintState.Unknown;
        this.lastStatus = JNIStatus.PrintState.Unknown;
        this.errorCount = -1;
        this.printStatusCode = -1;
        this.mediaWidth = -1;
    }
}
