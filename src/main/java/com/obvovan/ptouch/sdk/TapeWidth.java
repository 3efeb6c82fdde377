/*
 * Printer codes for supported tape widths, with UNSUPPORT for anything else.
 */
package com.obvovan.ptouch.sdk;

public enum TapeWidth {
    W3_5(18),
    W6(19),
    W9(20),
    W12(11),
    UNSUPPORT(0xff);

    int code;

    TapeWidth(int code) {
        this.code = code;
    }

    /**
     * Indexes by declaration order, so position 1 gives 19; out-of-range positions give
     * UNSUPPORT's code.
     */
    public static int getCodeAt(int position) {
        TapeWidth[] values = values();
        if (position < 0 || values.length <= position) {
            return UNSUPPORT.getCode();
        }
        return values[position].getCode();
    }

    int getCode() {
        return code;
    }
}
