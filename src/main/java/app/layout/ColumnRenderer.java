/*
 * Draws a legend column's cell outline with a lazily created text pen and computes the column's
 * width from its sizing flags. The constructor sets the defaults (top anchor, 20 percent width,
 * percent mode, auto-size on), then calls initialize to mark the column active, and only then
 * stores the layout context.
 */
package app.layout;

import app.chart.BaseElement;
import app.chart.Rect2;
import app.chart3d.Canvas2;
import app.chart3d.FillStyle;
import app.chart3d.LineStyle;
import app.util.MathUtil;

public class ColumnRenderer extends BaseElement
{
    protected transient LegendLayout context;
    private transient boolean active;
    protected Anchor anchor;
    protected boolean visible;
    private LineStyle textStyle;
    private int percentWidth;
    private WidthMode widthMode;
    private boolean autoSize;
    private boolean fullWidth;

    public ColumnRenderer(LegendLayout log)
    {
        super(log.chart);
        anchor = Anchor.TOP;
        percentWidth = 20;
        widthMode = WidthMode.PERCENT;
        autoSize = true;
        initialize();
        context = log;
    }

    public LineStyle getTextStyle()
    {
        if (textStyle == null)
            textStyle = new LineStyle(context.chart);
        return textStyle;
    }

    /**
     * With auto-size off the width is 0. Full width takes precedence and uses the layout's row
     * height minus 5. Otherwise percent mode gives percentWidth percent of size, so 20 and 250
     * give 50, and fixed mode returns percentWidth unchanged.
     */
    protected int computeWidth(int size)
    {
        if (autoSize)
            if (fullWidth)
                return context.computeRowHeight() - 5;
            else
            if (widthMode == WidthMode.PERCENT)
                return MathUtil.round((double)(percentWidth * size) * 0.01D);
            else
                return percentWidth;
        else
            return 0;
    }

    protected void drawCell(Rect2 r)
    {
        Canvas2 g = context.chart.getFormatSettings();
        drawCellWith(r, g);
    }

    protected void drawCellWith(Rect2 r, Canvas2 g)
    {
        new FillStyle(context.chart);
        // keep the current brush while the text style pen is set
        FillStyle fillStyle = g.getBrush();
        g.setPen(getTextStyle());
        g.setBrush(fillStyle);
        // The pen and brush are set either way, but the outline is drawn only when the text style
        // is enabled.
        if (getTextStyle().isEnabled())
            g.rectangle(r);
    }

    public boolean isActive()
    {
        return active;
    }

    protected Object initialize()
    {
        active = true;
        return this;
    }

    public void setActive(boolean value)
    {
        active = setBooleanProperty(active, value);
    }

    public void setFullWidth(boolean value)
    {
        fullWidth = setBooleanProperty(fullWidth, value);
    }

}
