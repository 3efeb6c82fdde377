/*
 * Serializable dash-pattern values, each identified by an integer code.
 */
package app.chart;

import java.io.Serializable;

public final class LineDash implements Serializable {
    private final int code;
    /**
     * The constructor is public, so callers can make instances with any code. This class declares
     * no equals, so new LineDash(1) and DASHED are not equal.
     */
    public LineDash(int code) { this.code = code; }

    public static final LineDash SOLID       = new LineDash(0);
    public static final LineDash DASHED      = new LineDash(1);
    public static final LineDash DOTTED      = new LineDash(2);
    public static final LineDash DASH_DOT    = new LineDash(3);
    public static final LineDash LONG_DASH   = new LineDash(4);
    public static final LineDash SHORT_DASH  = new LineDash(5);
    public static final LineDash SHORT_DOT   = new LineDash(6);
    public static final LineDash DASH_DOT_DOT = new LineDash(7);
    public static final LineDash LONG_DASH_DOT = new LineDash(8);
    public static final LineDash ROUND_DOT   = new LineDash(9);
    public static final LineDash SPARSE      = new LineDash(10);
    public static final LineDash DENSE       = new LineDash(11);
    public static final LineDash STRIPED     = new LineDash(12);
    public static final LineDash HATCHED     = new LineDash(13);
}
