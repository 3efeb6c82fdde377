/*
 * Paints the axis strips around the plot and reports how far the left and bottom strips reach. The
 * constructor makes four strip elements on one host, and attach passes a new host on to each of
 * them. drawBorders paints nothing unless decorated is set. Apart from the top strip, each strip
 * is painted only when the context's animated flag is on. The strips are painted in the order
 * right, top, left, bottom. The left and right strips call getOffset to extend below the plot, and
 * they read the top strip's size to set their depth.
 */
package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.ElementStyle;
import axis.NumericAxis;

/** Axis strips around the plot: top, bottom, left, and right. */
public class Borders extends BaseElement {
    /**
     * Gates both drawBorders and getOffset; when it is false, every offset is 0 and no strip is
     * painted.
     */
    private boolean decorated = true;
    /**
     * Nothing in this class reads this flag except its getter.
     */
    private boolean markersOn = true;
    private LeftLine leftLine;
    private RightLine rightLine;
    private BottomLine bottomLine;
    private TopLine topLine;

    public Borders(ViewHost host) {
        super(host);
        // Each strip also receives this object as owner, but the strips reach back through
        // Borders.this instead.
        leftLine = new LeftLine(host, this);
        rightLine = new RightLine(host, this);
        bottomLine = new BottomLine(host, this);
        topLine = new TopLine(host, this);
    }

    /** Attaches to the host and attaches all subelements. */
    @Override
    public void attach(ViewHost host) {
        super.attach(host);
        if (leftLine != null) leftLine.attach(host);
        if (rightLine != null) rightLine.attach(host);
        if (bottomLine != null) bottomLine.attach(host);
        if (topLine != null) topLine.attach(host);
    }

    /** Returns the extra size for an axis. */
    public int getOffset(NumericAxis axis) {
        // Only the left and bottom axes get an offset, and only when both the animated flag and
        // the decorated flag are set; right, top and any other axis give 0.
        if (host.getContext().isAnimated() && decorated) {
            // For example, a left strip of size 5 gives getOffset(leftAxis) = 5.
            if (axis == host.getStyle().getLeftAxis()) return leftLine.getSize();
            if (axis == host.getStyle().getBottomAxis()) return bottomLine.getSize();
        }
        return 0;
    }
    /** Returns the top strip. */
    public TopLine getTopLine() { return topLine; }
    /** Returns the bottom strip. */
    public BottomLine getBottomLine() { return bottomLine; }
    /** Returns the left strip. */
    public LeftLine getLeftLine() { return leftLine; }
    /** Returns the right strip. */
    public RightLine getRightLine() { return rightLine; }
    /** Returns whether markers ride on the axis lines. */
    public boolean isMarkersOn() { return markersOn; }
    /** Returns whether edge strips are drawn. */
    public boolean isDecorated() { return decorated; }

    /** Paints the enabled edge strips within the given rectangle. */
    public void drawBorders(Canvas2 g, Rect2 bounds) {
        // Only the top strip ignores this flag; the other three strips need it to be set.
        boolean cartesian = host.getContext().isAnimated();
        if (decorated) {
            // The right strip starts disabled, so it appears only after it is enabled and the host
            // does not hide its right wall.
            if (cartesian && rightLine.getEnabled() && !host.hidesRightWall()) rightLine.paint(g, bounds);
            if (topLine.getEnabled() && !host.isHidden(host.getContext().scratchB)) topLine.paint(g, bounds);
            // The left strip is skipped whenever host.hasData() returns true.
            if (cartesian && leftLine.getEnabled() && !host.hasData()) leftLine.paint(g, bounds);
            if (cartesian && bottomLine.getEnabled()) bottomLine.paint(g, bounds);
        }
    }

    /** Top strip. */
    public class TopLine extends SizedElement {
        public TopLine(ViewHost host, Borders owner) {
            super(host);
            ArgbColor silver = ArgbColor.SILVER_ALIAS;
            setStyle(silver);
            getContent().setFixedType(silver);
            getContent().setVisible(true);
            setHidden(false);
            // The gradient is hidden but still set up with fill, text and border colours.
            ElementStyle gradient = getContent().getGradient();
            gradient.setHidden(true);
            gradient.setTextColor(ArgbColor.fromRgb(255, 255, 255));
            gradient.setBorderColor(ArgbColor.TRANSPARENT);
            gradient.setFillColor(ArgbColor.fromRgb(234, 234, 234));
            gradient.setStrokeVisible(false);
        }

        @Override public void paint(Canvas2 g, Rect2 bounds) {
            prepareDraw(g);
            if (host.getContext().isAnimated()) {
                // The context's scratch value serves as the front depth for the plane.
                int radius = host.getContext().getScratchB();
                if (size > 0) {
                    Rect2 rect = bounds.copy();
                    // The height is set to the bounds' bottom coordinate plus the bottom offset;
                    // for example, y=20, height=100 and offset 6 give a height of 126.
                    rect.setHeight(rect.getBottom() + Borders.this.getOffset(host.getStyle().getBottomAxis()));
                    // The depth runs from radius to radius + size, so a positive size gives the
                    // top strip its thickness.
                    g.fillPlane(rect, radius, radius + size, isDrawable());
                } else {
                    // With size 0 or less, a box outline is drawn at the scratch depth instead of
                    // a filled plane.
                    g.drawBox(bounds, radius);
                }
            } else {
                g.drawRect(bounds);
            }
        }
    }

    /** Bottom strip. */
    public class BottomLine extends SizedElement {
        public BottomLine(ViewHost host, Borders owner) {
            super(host);
            setStyle(ArgbColor.WHITE_ALIAS);
        }

        @Override public void paint(Canvas2 g, Rect2 bounds) {
            prepareDraw(g);
            int radius = host.getContext().getScratchB();
            if (size > 0) {
                Rect2 rect = bounds.copy();
                // The strip starts at the plot's bottom edge and is size tall; for example, y=20,
                // height=100 and size 6 give y=120 and height=6.
                rect.y = rect.getBottom();
                rect.height = size;
                g.fillPlane(rect, 0, radius, isDrawable());
            } else {
                // Subtracting a size of 0 or less leaves the line on the bottom edge or moves it
                // down.
                g.drawHorizontalLine(bounds.x, bounds.getBottom() - size, bounds.getRight(), 0, radius);
            }
        }
    }

    /** Left strip. */
    public class LeftLine extends SizedElement {
        public LeftLine(ViewHost host, Borders owner) {
            super(host);
            getContent().setFixedType(ArgbColor.LIGHT_YELLOW_ALIAS);
        }

        @Override public void paint(Canvas2 g, Rect2 bounds) {
            prepareDraw(g);
            // The strip reaches below the plot by the bottom strip's offset, so the side and
            // bottom strips meet.
            int y = bounds.getBottom() + Borders.this.getOffset(host.getStyle().getBottomAxis());
            int radius = host.getContext().getScratchB();
            if (size > 0) {
                // The cube sits just left of the plot, from x - size to x, with depth 0 to radius
                // plus the top strip's size.
                g.fillCube(bounds.x - size, bounds.y, bounds.x, y, 0, radius + Borders.this.getTopLine().getSize(), isDrawable());
            } else {
                g.drawVerticalLine(bounds.x, bounds.y, y, 0, radius);
            }
        }

        @Override public void setStyle(ArgbColor color) { super.setStyle(color); }
    }

    /** Right strip (disabled by default). */
    public class RightLine extends SizedElement {
        public RightLine(ViewHost host, Borders owner) {
            super(host);
            // Starts disabled; drawBorders checks getEnabled before painting this strip.
            enabled = false;
            getContent().setFixedType(ArgbColor.LIGHT_YELLOW_ALIAS);
        }

        @Override public boolean getEnabled() { return super.getEnabled(); }

        @Override public void paint(Canvas2 g, Rect2 bounds) {
            prepareDraw(g);
            int y = bounds.getBottom() + Borders.this.getOffset(host.getStyle().getBottomAxis());
            int radius = host.getContext().getScratchB();
            if (size > 0) {
                // This mirrors the left strip, placed to the right of the plot's right edge.
                g.fillCube(bounds.getRight(), bounds.y, bounds.getRight() + size, y, 0, radius + Borders.this.getTopLine().getSize(), isDrawable());
            } else {
                // The line's depth ends one unit past the scratch value, where the left strip's
                // line ends at the value itself.
                g.drawVerticalLine(bounds.getRight(), bounds.y, y, 0, radius + 1);
            }
        }
    }
}
