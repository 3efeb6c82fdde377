/*
 * Closed set of eleven marker shapes, each a shared constant that carries an ordinal from 0 to 10
 * through IndexedObject. The private constructor stops callers from making more.
 */
package app.chart;

import app.util.IndexedObject;

public final class MarkerShape extends IndexedObject {
    public static final MarkerShape CIRCLE   = new MarkerShape(0);
    public static final MarkerShape SQUARE   = new MarkerShape(1);
    public static final MarkerShape DIAMOND  = new MarkerShape(2);
    public static final MarkerShape TRIANGLE = new MarkerShape(3);
    public static final MarkerShape CROSS    = new MarkerShape(4);
    public static final MarkerShape PLUS     = new MarkerShape(5);
    public static final MarkerShape STAR     = new MarkerShape(6);
    public static final MarkerShape DASH     = new MarkerShape(7);
    public static final MarkerShape DOT      = new MarkerShape(8);
    public static final MarkerShape BAR      = new MarkerShape(9);
    /**
     * NONE takes the last ordinal, 10, not 0.
     */
    public static final MarkerShape NONE     = new MarkerShape(10);
    private MarkerShape(int ordinal) { super(ordinal); }
}
