/*
 * Stand-in for the status type of the label printer vendor's native library wrapper (the native
 * library cannot load on a JVM): only the print state that PrinterStatus starts from.
 */
package com.obvovan.ptouch.sdk;

public class JNIStatus {
    public enum PrintState { Unknown }
}
