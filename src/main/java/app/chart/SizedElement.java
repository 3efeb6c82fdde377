package app.chart;

import app.chart3d.Canvas2;

/** Base for edge strips drawn with a configurable size. */
public abstract class SizedElement extends Widget {
    protected int size;
    private boolean suppressed;
    protected boolean enabled2 = true;

    public SizedElement(ViewHost host) { super(host); }

    /** Returns the stored size. */
    public int getSize() { return size; }

    /** Applies the fill style and layer for this strip. */
    protected void prepareDraw(Canvas2 g) {
        // A hidden strip loses only its fill; the pen is still set, so outlines still draw.
        if (hidden) g.getFill().setVisible(false);
        else g.setFill(getContent());
        g.setPen(getLayer());
    }

    /** Enables or disables this element. */
    public void setEnabled2(boolean newEnabled) { enabled2 = changeFlag(enabled2, newEnabled); }
    /** Sets the stored size. */
    public void setSize(int newSize) { size = changeValue(size, newSize); }
    /** Returns true when the host and this element allow drawing. */
    protected boolean canDraw() { return host.getDataModel().isEnabled() && enabled && !suppressed; }
    /** Returns true when this element has a visible fill. */
    protected boolean isDrawable() { return enabled2 && fill != null && getContent().isVisible(); }
}
