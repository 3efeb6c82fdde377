/*
 * Base for chart elements that own a bounds rectangle and four optional styling parts: a line
 * style, a stroked background, a fill and a border. Each part is created lazily by its getter with
 * the current owner. setOwner forwards a new owner only to parts that already exist. paint skips
 * hidden widgets, draws a visible border first, then the body with the fill and line, with rounded
 * corners when gap is positive.
 */
package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.ElementStyle;
import app.chart3d.FillStyle;
import app.chart3d.Layout;
import app.chart3d.LineStyle;

public abstract class Widget extends BaseElement {
    public Widget(ViewHost host) {
        super(host);
    }

    /**
     * Parts that are still null are skipped here; their getters later create them with the updated
     * owner.
     */
    @Override
    public void setOwner(ViewHost host) {
        super.setOwner(host);
        if (layer != null)
            layer.setOwner(owner);
        if (border != null)
            border.setOwner(owner);
        if (content != null)
            content.setOwner(owner);
        if (background != null)
            background.setOwner(owner);
    }

    protected LineStyle layer;

    public LineStyle getLayer() {
        if (layer == null)
            layer = new LineStyle(owner, ArgbColor.BLACK);
        return layer;
    }

    protected StrokedElement background;

    public StrokedElement getBackground() {
        if (background == null)
            background = new StrokedElement(owner);
        return background;
    }

    protected FillStyle content;

    public FillStyle getContent() {
        if (content == null)
            content = new FillStyle(owner);
        return content;
    }

    public ArgbColor getStyle() {
        return getContent().getType();
    }

    public ElementStyle getPaint() {
        return getContent().getGradient();
    }

    public int getBoundsWidth() {
        return bounds.getRight();
    }

    public Layout clearLayout() {
        getContent().getTexture();
        return null;
    }

    protected Border border;

    public Border getBorder() {
        if (border == null)
            border = new Border(owner);
        return border;
    }

    protected Rect2 bounds;

    public Rect2 getBounds() {
        return bounds;
    }

    public int getBoundsTop() {
        return bounds.y;
    }

    protected boolean hidden;

    public boolean getHidden() {
        return hidden;
    }

    protected boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    protected int gap;

    protected transient boolean dirty;

    {
        // Runs before every constructor body, so each widget starts enabled and dirty, with its
        // own Rect2.
        enabled = true;
        bounds = new Rect2();
        dirty = true;
    }

    public void paint(Canvas2 canvas, Rect2 rect) {
        if (hidden)
            return;
        // A Border created by getBorder starts with visible false, so it is painted only after it
        // is made visible, for example by setSelected(true).
        if (border != null && border.getVisible()) {
            border.paint(canvas, rect);
        }
        // These getters create a default fill and a black line style on the first paint if none
        // exist yet.
        canvas.setFill(getContent());
        canvas.setLine(getLayer());
        // gap is passed as both corner arguments; background ends are drawn only in the
        // square-cornered branch.
        if (gap > 0)
            canvas.drawRoundRect(rect, gap, gap);
        else {
            canvas.drawRect(rect);
            if (background != null)
                background.drawEnds(canvas, rect);
        }
    }

    public void adjustGap(int value) {
        gap = setIntProperty(gap, value);
    }

    public void setBoundsWidth(int value) {
        // Invalidates only when the value differs from bounds.getBottom(); an equal value leaves
        // everything as it is.
        if (bounds.getBottom() != value) {
            bounds.setHeight(value);
            invalidate();
        }
    }

    public void setStyle(ArgbColor value) {
        getContent().setColorType(value);
    }

    /**
     * Writes the height field directly and, unlike setBoundsWidth and setBoundsLeft, does not
     * invalidate.
     */
    public void setBoundsHeight(int value) {
        bounds.height = value;
    }

    public int getBoundsLeft() {
        return bounds.x;
    }

    public void adjustBoundsLeft(int value) {
        bounds.x = setIntProperty(bounds.x, value);
    }

    public void setBoundsLeft(int value) {
        if (bounds.getRight() != value) {
            bounds.setWidth(value);
            invalidate();
        }
    }

    public int getBoundsHeight() {
        return bounds.height;
    }

    /**
     * Copies field by field into the existing Rect2, so a reference obtained from getBounds sees
     * the new values; nothing is invalidated.
     */
    public void copyBounds(Rect2 value) {
        bounds.x = value.x;
        bounds.y = value.y;
        bounds.width = value.width;
        bounds.height = value.height;
    }

    public void adjustBoundsTop(int value) {
        bounds.y = setIntProperty(bounds.y, value);
    }

    public void setContentSpacing(int value) {
        getContent().setGradientAlpha(value);
    }

    public void setHidden(boolean value) {
        hidden = setBooleanProperty(hidden, value);
    }

    public void setEnabled(boolean value) {
        enabled = setBooleanProperty(enabled, value);
    }
}
