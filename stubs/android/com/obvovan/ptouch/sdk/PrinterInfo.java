/*
 * Stand-in for the label printer vendor's printer settings class (the vendor's SDK is not served):
 * the settings and codes that the app, PrinterStatus and the SPP link use, nothing more.
 */
package com.obvovan.ptouch.sdk;

public class PrinterInfo {
    public enum ErrorCode {
        ERROR_NONE, ERROR_CANCEL, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_WORKPATH_NOT_SET, ERROR_INVALID_PARAMETER,
        ERROR_INTERNAL_ERROR, ERROR_FILE_NOT_FOUND, ERROR_FILE_NOT_SUPPORTED, ERROR_OS_VERSION_NOT_SUPPORTED,
        ERROR_CLOSE_SOCKET_FAILED, ERROR_GET_OUTPUT_STREAM_FAILED, ERROR_GET_INPUT_STREAM_FAILED,
        ERROR_CREATE_SOCKET_FAILED, ERROR_CONNECT_SOCKET_FAILED
    }

    public enum Model { QL_820NWB, PT_P300BT, PT_P710BT, PT_P715eBT }

    public enum PaperSize { CUSTOM }

    public enum Port { BLUETOOTH }

    /** Progress messages handed to MessageSender. */
    public enum Status {
        MESSAGE_START_COMMUNICATION, MESSAGE_START_CONNECT, MESSAGE_END_CONNECTED, MESSAGE_START_SOCKET_CLOSE,
        MESSAGE_END_SOCKET_CLOSE
    }

    public Model printerModel = Model.QL_820NWB;
    public PaperSize paperSize = PaperSize.CUSTOM;
    public int labelNameIndex;
    public Port port = Port.BLUETOOTH;
    public String macAddress = "";
    public String workPath = "";
}
