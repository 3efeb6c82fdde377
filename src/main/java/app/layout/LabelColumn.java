/*
 * Draws a block of label text inside a rectangle. measure and measureWidth size the block from the
 * height and width of "W" and of each line, applyBounds places it 2 units inside the given
 * rectangle, and drawLabels writes the text either line by line or as one string. drawLabels sets
 * labelX, emWidth, rowGap and lineHeight, and drawLabel reads them, so drawLabels must run first.
 * The constructor defaults to centered, bold black text with the layer disabled.
 */
package app.layout;

import app.chart.LabelElement;
import app.chart.Rect2;
import app.chart.TextMode;
import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.LabelStyle;
import app.chart3d.TextStyle;
import app.util.MathUtil;

public class LabelColumn extends LabelElement
{
    private int labelX;
    private int emWidth;
    private int rowGap;
    private int lineHeight;
    private LabelStyle labelAlign;

    public LabelColumn(ViewHost viewHost)
    {
        labelAlign = LabelStyle.CENTER;
        super.attach(viewHost);
        TextStyle outline = getOutline();
        ArgbColor color = ArgbColor.BLACK_ALIAS;
        outline.setFillType(color);
        getOutline().setBold(true);
        getOutline().getFill().setFixedType(color);
        getLayer().setEnabled(false);
    }

    private void applyBounds(Rect2 r)
    {
        // The top edge is inset by 2 and the bottom sits 4 below the top plus the current height,
        // so measure should run first; with top 10 and height 30 the new box spans 12 to 44.
        copyBounds(Rect2.fromCorners(r.getLeft() + 2, r.getTop() + 2, r.getRight() - 2, r.getTop() + 4 + getBoundsHeight()));
        // Border offsets change the placement only when the label is shown and its border is
        // visible.
        if (!getHidden() && getBorder().isVisible())
        {
            if (getBorder().getHorizontalOffset() > 0)
                setBoundsLeft(getBoundsWidth() - getBorder().getHorizontalOffset());
            else
                bounds.x -= getBorder().getHorizontalOffset();
            // Only a negative vertical offset moves y, and it moves it down by the offset's
            // magnitude.
            if (getBorder().getVerticalOffset() < 0)
                bounds.y -= getBorder().getVerticalOffset();
        }
    }

    public void measure()
    {
        getChart().getFormatSettings().getFont().assign(getOutline());
        // Every line is taken to be as tall as "W", so 3 lines at 12 each give 36.
        setBoundsHeight(MathUtil.round(getChart().getFormatSettings().textHeight("W") * getLines().length));
        if (!getHidden())
        {
            // A shown label adds 2, and an enabled layer adds its width on both sides, so 36
            // becomes 38, then 44 with a layer width of 3.
            setBoundsHeight(getBoundsHeight() + 2);
            if (getLayer().isEnabled())
                setBoundsHeight(getBoundsHeight() + 2 * getLayer().getWidth());
        }
    }

    public void drawLabel(int index)
    {
        String s = getLines()[index];
        // The line's y is the bounds top plus index times lineHeight plus rowGap; top 10, index 2,
        // lineHeight 12 and gap 1 give 35.
        int i = getBounds().getTop() + index * lineHeight + rowGap;
        // For LEFT alignment, labelX keeps the value drawLabels set.
        if (labelAlign == LabelStyle.RIGHT)
            labelX = getBounds().getRight() - MathUtil.round(getChart().getFormatSettings().textWidth(s)) - emWidth / 2;
        else
        if (labelAlign == LabelStyle.CENTER)
            labelX = MathUtil.round((getBounds().getLeft() + getBounds().getRight()) / 2) - MathUtil.round(getChart().getFormatSettings().textWidth(s) / 2);
        getChart().getFormatSettings().textOut(labelX, i, s);
    }

    public void drawLabels()
    {
        if (getLayer().isEnabled())
            rowGap = getLayer().getWidth();
        else
            rowGap = 1;
        emWidth = MathUtil.round(getChart().getFormatSettings().textWidth("W"));
        lineHeight = MathUtil.round(getChart().getFormatSettings().textHeight("W"));
        // Only LEFT fixes labelX once here. RIGHT and CENTER recompute it for each line in
        // drawLabel, or below for a single line.
        if (labelAlign == LabelStyle.LEFT)
            labelX = getBounds().getLeft() + emWidth / 2;
        if (getStyle2() == TextMode.MULTI_LINE)
        {
            for (int i = 0; i < getLines().length; i++)
                drawLabel(i);

        } else
        {
            // A single string is anchored at the right inset or the center and passed through
            // setTextAlign, so the canvas aligns it at that point instead of the offset being
            // computed from the text width.
            if (labelAlign == LabelStyle.RIGHT)
                labelX = getBounds().getRight() - emWidth / 2;
            else
            if (labelAlign == LabelStyle.CENTER)
                labelX = MathUtil.round((getBounds().getLeft() + getBounds().getRight()) / 2);
            getChart().getFormatSettings().setTextAlign(labelAlign);
            getChart().getFormatSettings().textOut(labelX, rowGap + getBounds().getTop(), getText());
        }
    }

    /**
     * Width is the widest line plus one "W" width of padding, so 80 and 10 give 90. A shown label
     * then adds twice the layer width if the layer is enabled, plus the border's horizontal offset
     * if the border is visible.
     */
    public int measureWidth()
    {
        getChart().getFormatSettings().getFont().assign(getOutline());
        int i = 0;
        for (int j = 0; j < getLines().length; j++)
            i = Math.max(i, MathUtil.round(getChart().getFormatSettings().textWidth(getLines()[j])));

        i += MathUtil.round(getChart().getFormatSettings().textWidth("W"));
        if (!getHidden())
        {
            if (getLayer().isEnabled())
                i += 2 * getLayer().getWidth();
            if (getBorder().isVisible())
                i += getBorder().getHorizontalOffset();
        }
        return i;
    }

    /**
     * Bounds are placed and laid out before the labels are drawn, because drawLabels reads
     * getBounds.
     */
    public void drawContent(Canvas2 g, Rect2 r)
    {
        applyBounds(r);
        layoutContent(g, getBounds(), 0, 0);
        drawLabels();
    }
}
