/*
 * Paints a border beside a rectangle using a fill style, separate top and left widths and a corner
 * radius. When drawn is true, paintBorder fills a copy of the bounds translated by (leftWidth,
 * topWidth). Otherwise it builds one strip along the bottom edge and one along the right edge.
 * paint always passes zero mask values and no height coloring.
 */
package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.FillStyle;

public class Border extends BaseElement {
    public boolean visible;

    protected transient boolean selected;

    private int topWidth = 3;

    private int leftWidth = 3;
    /**
     * Defaults set spacing, radius and both widths to 3 and choose the filled mode. The fill
     * starts with the STROKE color, and visible stays false.
     */
    public Border(ViewHost host) {
        super(host);
        spacing = 3;
        radius = 3;
        drawn = true;

        content = new FillStyle(host, ArgbColor.STROKE);
    }

    @Override
    public void setOwner(ViewHost host) {
        super.setOwner(host);
        if (content != null)
            content.setOwner(owner);
    }

    /**
     * Copies the widths, visibility, mode and radius. The source fill is copied into this border's
     * own fill object rather than shared; spacing and selected are left unchanged.
     */
    public void copyFrom(Border source) {
        topWidth = source.topWidth;
        leftWidth = source.leftWidth;
        this.visible = source.visible;
        content.copyFrom(source.content);

        this.drawn = source.drawn;
        this.radius = source.radius;
    }

    public FillStyle getContent() {
        return content;
    }

    private int radius;
    protected boolean drawn;
    protected transient int spacing;

    protected FillStyle content;

    public void paint(Canvas2 canvas, Rect2 bounds) {
        paintBorder(canvas, bounds, 0, 0, false);
    }

    public void paintBorder(Canvas2 canvas, Rect2 bounds, int maskHeight, int maskValue, boolean colorHeights) {
        // With both widths zero, nothing is drawn and the canvas effect is left untouched.
        if (topWidth != 0 || leftWidth != 0) {
            canvas.getEffect().setEnabled(false);
            canvas.setFill(getContent());
            if (drawn) {
                bounds = bounds.copy();
                bounds.translate(leftWidth, topWidth);
                if (colorHeights)
                    bounds = canvas.transformRect(bounds, maskValue);
                canvas.fillRect(bounds, radius,
                        false);
            } else {
                // Example: bounds with left 10, top 20, right 110 and bottom 70, with both widths
                // 3, give the bottom strip the arguments (13, 70, 100, 3) and the right strip
                // (110, 23, 3, 47).
                Rect2 top = new Rect2(bounds.getLeft() + leftWidth, bounds.getBottom(),
                        bounds.getRight() - bounds
                                .getLeft(),
                        topWidth);
                Rect2 side = new Rect2(bounds.getRight(), bounds.getTop() + topWidth, leftWidth,
                        bounds
                                .getBottom() - bounds
                                .getTop() - topWidth);
                // A positive maskHeight turns each strip into a shape filled with maskValue;
                // otherwise the strips are drawn as plain rectangles.
                if (maskHeight > 0) {
                    canvas.fillShape(maskValue, canvas.toShape(top, maskHeight));
                    canvas.fillShape(maskValue, canvas.toShape(side, maskHeight));
                } else {
                    canvas.drawRect(top);
                    canvas.drawRect(side);
                }
            }
        }
    }

    public boolean getVisible() {
        return visible;
    }

    public void setStyle(ArgbColor style) {
        content.setColorType(style);
    }

    /**
     * Sets spacing and both widths together without invalidating, unlike setBorderWidth.
     */
    public void setPadding(int value) {
        this.spacing = value;
        this.topWidth = value;
        this.leftWidth = value;
    }

    /**
     * Selecting also sets visible, so getVisible follows the selection.
     */
    public void setSelected(boolean value) {
        this.selected = value;
        this.visible = value;
    }

    public void adjustTopWidth(int adjust) {
        topWidth = setIntProperty(topWidth, adjust);
    }

    public void setBorderWidth(int value) {
        this.topWidth = value;
        this.leftWidth = value;
        invalidate();
    }

    public void setContentAlpha(int value) {
        content.setGradientAlpha(value);
    }

    public int getLeftWidth() {
        return leftWidth;
    }

    public void applyVisible(boolean value) {
        this.visible = setBooleanProperty(this.visible, value);
    }

    public void adjustLeftWidth(int adjust) {
        leftWidth = setIntProperty(leftWidth, adjust);
    }

    public int getTopWidth (){
        return topWidth;
    }

    /**
     * Runs the default constructor first and then replaces spacing and both widths; the radius
     * stays 3.
     */
    public Border(ViewHost host, int value) {
        this(host);
        spacing = value;
        leftWidth = value;
        topWidth = value;
    }
}
