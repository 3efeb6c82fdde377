package app.chart;

import app.util.IndexedObject;

/** Selects how a label's frame is drawn. */
public final class Alignment extends IndexedObject {
    public static final Alignment LEFT  = new Alignment(0);
    public static final Alignment RIGHT = new Alignment(1);
    /**
     * The constructor is private, so LEFT and RIGHT are the only instances and == compares them.
     */
    private Alignment(int ordinal) { super(ordinal); }
}
