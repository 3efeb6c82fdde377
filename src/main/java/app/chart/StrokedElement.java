package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;

/** Element that draws anchor frames inside a rectangle. */
public class StrokedElement extends BaseElement {
    /**
     * LabelElement.paint reads these fields directly, growing its rectangle by 1 per anchor that
     * is not NONE.
     */
    protected Anchor startAnchor = Anchor.NONE;
    protected Anchor endAnchor = Anchor.NONE;
    private int width = 1;
    private boolean drawn = true;
    private ArgbColor startStyle = ArgbColor.WHITE_ALIAS;
    private ArgbColor endStyle = ArgbColor.DARK_GRAY_ALIAS;
    protected transient Anchor cachedAnchor;

    /**
     * The cached anchor starts as NONE.
     */
    public StrokedElement(ViewHost host) { super(host); resetAnchor(); }

    /** Draws the anchor glyphs inside the given rectangle. */
    public void drawEnds(Canvas2 g, Rect2 bounds) {
        // When drawn is false, neither frame is drawn.
        if (!drawn) return;
        Rect2 box = bounds.copy();
        if (startAnchor != Anchor.NONE) {
            g.drawFrame(startAnchor, box, width, startStyle, endStyle);
            // The end frame is drawn inside the start frame; the box shrinks by the frame width
            // first.
            box.inflate(-width, -width);
        }
        if (endAnchor != Anchor.NONE) {
            g.drawFrame(endAnchor, box, width, startStyle, endStyle);
        }
    }
    /** Returns the start anchor. */
    public Anchor getStartAnchor() { return startAnchor; }
    /** Resets the cached anchor. */
    protected Object resetAnchor() { cachedAnchor = Anchor.NONE; return this; }
    /** Sets the start anchor. */
    public void setStartAnchor(Anchor start) {
        // The element is invalidated only when the anchor actually changes.
        if (startAnchor != start) { startAnchor = start; invalidate(); }
    }

    /** Sets the end anchor. */
    public void setEndAnchor(Anchor end) {
        if (endAnchor != end) { endAnchor = end; invalidate(); }
    }

    /** Sets the width. */
    public void setWidth(int newWidth) {
        width = changeValue(width, newWidth);
    }

    /** Returns the width. */
    public int getWidth() { return width; }
}
