package app.chart;

import app.chart3d.Canvas2;
import app.chart3d.LabelStyle;
import app.chart3d.TextStyle;
import app.util.StringSplitter;
import text.TextResources;

/** A positionable text element with optional background, borders, and shadow. */
public abstract class LabelElement extends Widget {
    public transient boolean visible = true;
    private boolean selectable = true;
    protected transient String text = "";
    private LabelStyle verticalAlign = LabelStyle.LEFT;
    private Alignment horizontalAlign = Alignment.LEFT;
    private Style2 style = Style2.DEFAULT;
    private boolean active = true;
    private String[] lines;
    private TextStyle outline;

    public LabelElement() { this(null); }
    public LabelElement(ViewHost host) { super(host); reset(); }

    /** Returns whether this element is active. */
    public boolean isActive() { return active; }
    /** Returns the underlying split lines. */
    public String[] getLines() { return lines; }
    /** Returns the number of lines, treating null as zero. */
    protected int lineCount() { return (lines == null) ? 0 : lines.length; }
    /** Returns the text value. */
    public String getText() { return (lineCount() == 0) ? "" : joinLines(TextResources.NEWLINE, lines); }
    /** Returns the style describing this element. */
    public Style2 getStyle2() { return style; }
    /** Restores default text state. */
    protected Object reset() { visible = true; text = ""; return this; }
    /** Sets the text, normalizing line endings and splitting into lines. */
    public void setText(String newText) {
        // The text is rebuilt only when it differs from getText(), so repeating the same value
        // does not split the text again or invalidate.
        if (!getText().equals(newText)) {
            lines = null;
            // Line endings are normalized before splitting so that each break yields exactly one
            // line. replaceAll treats the "crlf" resource as a regular expression.
            String normalized = newText.replaceAll(TextResources.get("crlf"), TextResources.NEWLINE);
            lines = StringSplitter.split(normalized, TextResources.NEWLINE);
            invalidate();
        }
    }

    /** Attaches to the host and assigns it to the outline. */
    @Override
    public void attach(ViewHost newHost) {
        super.attach(newHost);
        // The outline exists only after getOutline() has created it; a created outline follows
        // this element to the new host.
        if (outline != null) {
            outline.attach(host);
        }
    }

    /** Paints the label text. */
    @Override
    public void paint(Canvas2 g, Rect2 innerRect) {
        String s = getText();
        // The rectangle is sized to the text only when there are lines to draw.
        if (visible && lines != null) {
            g.setFont(outline);
            int textW = g.textWidth(s);
            // The right edge is read before width is overwritten, because getRight() depends on
            // width.
            int cx = innerRect.getRight();
            innerRect.width = textW;
            innerRect.height = g.textHeight(s);
            // Example: x=10, right edge 110 and text width 30 give (10+110)/2 - 30/2 = 45.
            innerRect.x = (innerRect.x + cx) / 2 - textW / 2;
        }
        if (background != null) {
            // Each anchor that is not NONE grows the rectangle by one on each side, which leaves
            // room for its frame.
            if (background.startAnchor != Anchor.NONE) innerRect.inflate(1, 1);
            if (background.endAnchor != Anchor.NONE) innerRect.inflate(1, 1);
        }
        if (horizontalAlign == Alignment.LEFT) adjustGap(0); else if (horizontalAlign == Alignment.RIGHT) adjustGap(8);
        layoutContent(g, innerRect, 0, 0);
        // The text is drawn after layoutContent so that it sits on top of the fill and the frames.
        if (visible && lines != null) g.drawText(innerRect.x, innerRect.y + 2, s);
    }

    /** Returns the outline style. */
    public TextStyle getOutline() {
        if (outline == null) outline = new TextStyle(host);
        return outline;
    }

    /** Lays out and paints this label. */
    public void layoutContent(Canvas2 g, Rect2 innerRect, int index, int count) {
        // A hidden element skips its border, fill and shape, but the background end frames are
        // still drawn.
        if (!hidden) {
            // The border is drawn only on a 2D canvas, and only when the content is visible.
            if (getBorder().isVisible() && getContent().isVisible() && !g.is3D()) {
                border.draw(g, innerRect, index, count, false);
            }
            // A gradient applies only to index 0. The canvas fill is then hidden so the shape does
            // not paint over the gradient.
            if (getContent().hasGradient() && index == 0) {
                getPaint().applyTo(g, innerRect);
                g.getFill().setVisible(false);
            } else {
                g.setFill(getContent());
            }
            g.setPen(getLayer());
            layoutText(g, innerRect, 16, index, count);
        }
        if (background != null) background.drawEnds(g, innerRect);
    }

    /**
     * The shape depends on the index and canvas. A positive index fills a rounded shape, a 3D
     * canvas draws a box, LEFT alignment draws a plain rectangle, and otherwise a rounded
     * rectangle with yOffset radii is drawn.
     */
    private void layoutText(Canvas2 g, Rect2 innerRect, int yOffset, int index, int count) {
        if (index > 0) {
            g.fillShape(count, g.roundedShape(innerRect, index));
        } else if (g.is3D()) {
            g.drawBox(innerRect, count);
        } else if (horizontalAlign == Alignment.LEFT) {
            g.drawRect(innerRect);
        } else {
            g.drawRoundRect(innerRect, yOffset, yOffset);
        }
    }

    /**
     * The separator is placed between parts, with none after the last. For example, {"a","b"}
     * joined with "\n" gives "a\nb".
     */
    private static String joinLines(String separator, String[] parts) {
        String result = "";
        for (int i = 0; i < parts.length; ++i) result = result + (i > 0 ? separator : "") + parts[i];
        return result;
    }

}
