/*
 * Three scale-mode constants with ordinals 0 to 2. The private constructor blocks any further
 * instances.
 */
package app.chart;

import app.util.IndexedObject;

/** Scale mode options. */
public final class ScaleMode extends IndexedObject {
    public static final ScaleMode LINEAR      = new ScaleMode(0);
    public static final ScaleMode LOGARITHMIC = new ScaleMode(1);
    public static final ScaleMode CATEGORY    = new ScaleMode(2);
    private ScaleMode(int ordinal) { super(ordinal); }
}
