/*
 * Identity-compared anchor values; frame drawing skips NONE and draws a frame for FIRST or LAST.
 */
package app.chart;

import app.util.IndexedObject;

public final class Anchor extends IndexedObject {
    public static final Anchor NONE  = new Anchor(0);
    public static final Anchor FIRST = new Anchor(1);
    public static final Anchor LAST  = new Anchor(2);
    private Anchor(int ordinal) { super(ordinal); }
}
