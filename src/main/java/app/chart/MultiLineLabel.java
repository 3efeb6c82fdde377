/*
 * Lays out and draws a label's split lines as stacked rows. layoutRows measures the font height
 * and the widest line to size the bounds, then paints the frame through the superclass. It then
 * calls drawRow for each line and returns the caller's rectangle shrunk past the label, clipped by
 * the host. rowHeight, gap2, charWidth and labelX are set inside layoutRows before drawRow reads
 * them, so drawRow depends on that pass. The topDown flag decides whether rows stack from the top
 * edge or grow upward from the bottom.
 */
package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.IntPoint;
import app.chart3d.LabelStyle;
import app.util.MathUtil;

/** Label that lays out and draws its text as stacked rows. */
public abstract class MultiLineLabel extends FramedElement {
    private transient int rowHeight;
    private transient int labelX;
    /**
     * The layer width when the layer is enabled and not transparent, plus the background width
     * when a start anchor is set.
     */
    private transient int gap2;
    private transient int charWidth;
    private LabelStyle labelAlign = LabelStyle.CENTER;

    private boolean measureLabels = true;
    protected transient boolean topDown = true;

    public MultiLineLabel(ViewHost host) {
        super(host);
        getContent().setFixedType(ArgbColor.SILVER_ALIAS);
        // Starts invisible and hidden, so the base paint skips its text, border and fill until
        // these are changed.
        visible = false;
        hidden = true;
    }

    /** Draw a single label row. */
    private void drawRow(int lineIndex, Canvas2 g) {
        String s = getLines()[lineIndex];
        if (s == null) return;
        int y = gap2 / 2 + lineIndex * rowHeight;
        int absY = topDown ? y + getBounds().getTop() : getBounds().getBottom() - (rowHeight + y);
        // LEFT alignment is not handled here; layoutRows sets labelX for it before the row loop.
        if (labelAlign == LabelStyle.RIGHT) {
            labelX = this.bounds.getRight() - MathUtil.round(g.textWidth(s)) - charWidth / 2;
        } else if (labelAlign == LabelStyle.CENTER) {
            labelX = MathUtil.round((this.bounds.x + this.bounds.getRight()) / 2 - g.textWidth(s) / 2);
        }
        g.drawText(labelX, absY, s);
    }

    /** Clears multi-line state. */
    @Override
    protected Object reset() { topDown = true; return this; }
    /** Returns true if the point lies within the current bounds. */
    public boolean containsPoint(IntPoint p) {
        return enabled && getBounds().contains(p.x, p.y);
    }

    /** Lays out the rows only when the flag matches the given value. */
    protected Rect2 layoutFor(Canvas2 g, Rect2 rect, boolean newFlag) {
        // When the flag does not match, the rectangle comes back unchanged and nothing is drawn.
        return (flagged == newFlag) ? layoutRows(g, rect) : rect;
    }

    /** Layout rows and return the clipped rectangle. */
    protected Rect2 layoutRows(Canvas2 g, Rect2 rect) {
        int rows = lineCount();
        if (enabled && rows > 0) {
            boolean layerOn = getLayer().isEnabled() && !getLayer().getColor().isTransparent();
            gap2 = layerOn ? getLayer().getWidth() : 0;
            if (getBackground().getStartAnchor() != Anchor.NONE) gap2 += getBackground().getWidth();
            // Unflagged labels take their bounds from the caller's rectangle; flagged labels keep
            // the bounds they already have.
            if (!flagged) {
                copyBounds(rect);
                if (topDown) this.bounds.y += gap2;
            }
            g.setFont(getOutline());
            g.setTextAlign(LabelStyle.LEFT);
            rowHeight = g.fontHeight();
            if (topDown || flagged) {
                this.bounds.height = rowHeight * rows + gap2;
            } else {
                int bottom = this.bounds.getBottom();
                this.bounds.height = rowHeight * rows + gap2;
                this.bounds.y = bottom - this.bounds.height;
            }
            charWidth = MathUtil.round(g.textWidth("W"));
            if (measureLabels) {
                int sizeW = 0;
                for (int y = 0; y < rows; ++y) {
                    int labelW = MathUtil.round(g.textWidth(getLines()[y]));
                    if (labelW > sizeW) sizeW = labelW;
                }
                // For example, a widest line of 40, a "W" width of 8 and gap2 = 4 give a width of
                // 52.
                sizeW += charWidth + gap2;
                if (labelAlign == LabelStyle.LEFT) {
                    this.bounds.width = sizeW;
                } else if (labelAlign == LabelStyle.RIGHT) {
                    this.bounds.x = this.bounds.getRight() - sizeW;
                    this.bounds.width = sizeW;
                } else {
                    if (flagged) this.bounds.width = sizeW;
                    // The midpoint is kept; for example, x=0, right=100 and width 52 give x = 50 -
                    // 26 = 24.
                    int temp = (this.bounds.x + this.bounds.getRight()) / 2;
                    this.bounds.x = temp - sizeW / 2;
                    this.bounds.width = sizeW;
                }
            }
            super.paint(g, getBounds());
            if (labelAlign == LabelStyle.LEFT) labelX = getBounds().getLeft() + charWidth / 2;
            for (int i = 0; i < rows; ++i) drawRow(i, g);
            if (!flagged) {
                // The space taken is the frame gap plus 5, plus the border size when the border is
                // shown.
                int extend = gap2 + 5;
                if (!getHidden() && getBorder().isVisible()) extend += getBorder().getSize();
                if (topDown) {
                    int top = rect.y;
                    // The rectangle's top moves below the label, and its height drops by the same
                    // amount, so its bottom edge stays put.
                    rect.y = this.bounds.getBottom() + extend;
                    rect.height -= (rect.y - top);
                } else {
                    // Bottom-up, only the height shrinks, by the rows' height plus the gap.
                    rect.height -= (extend + rows * rowHeight);
                }
            }
        }
        // This is also reached when the label is disabled or has no lines; in that case the
        // rectangle is only clipped.
        return host.clipToBounds(rect);
    }

}
