package app.chart;

import app.chart3d.IntPoint;

/** Base for elements spanning a start and an end point. */
public abstract class BoundedElement extends BaseElement {
    public transient int startX;
    public transient int startY;
    public transient int endX;
    public transient int endY;
    private transient boolean dirty;

    public BoundedElement(ViewHost host) { super(host); }

    /** Sets the origin for a new gesture. */
    public void setOrigin(int x, int y) { startX = x; startY = y; endX = x; endY = y; dirty = true; }
    /** Sets the origin from an event point. */
    public final void setOriginFromEvent(IntPoint pt) { setOrigin(pt.x, pt.y); }
    /** Swaps endpoints when the end is before the start. */
    public void normalize() {
        // Afterwards start <= end on each axis. For example, startX 50 and endX 20 become 20 and
        // 50.
        if (startX > endX) { int x = startX; startX = endX; endX = x; }
        if (startY > endY) { int y = startY; startY = endY; endY = y; }
    }
    /** Returns whether the element needs to be recomputed. */
    public boolean isDirty() { return dirty; }
    /** Marks the element as dirty or clean. */
    public void setDirty(boolean newDirty) { dirty = newDirty; }

    /**
     * This inner class is non-static, so each instance needs an enclosing element.
     */
    public class PointData {
        public double[] values;
        public int count;
        public double[][] segments;
    }
}
