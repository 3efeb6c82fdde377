/*
 * Fixed set of the four legend sides, each an IndexedObject with its own index; the private
 * constructor prevents instances other than these four constants from being created outside the
 * class.
 */
package app.layout;

import app.util.IndexedObject;

public final class LegendPosition extends IndexedObject {
    public static final LegendPosition LEFT = new LegendPosition(0);
    public static final LegendPosition RIGHT = new LegendPosition(1);
    public static final LegendPosition TOP = new LegendPosition(2);
    public static final LegendPosition BOTTOM = new LegendPosition(3);

    private LegendPosition(int index) {
        super(index);
    }
}
