/*
 * Insets a chart area. When the host is dirty, it trims the bounds for a decorated border and
 * paints into them. It then always shrinks the rectangle by four margins, each read as a percent
 * of the size or as pixels. Both methods change the passed Rect2 in place and return that same
 * object, so a caller that needs the original must copy it first.
 */
package app.chart;

import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.Colors;
import app.util.MathUtil;

public class PaddedLayout extends Widget
{
  public final static ArgbColor DEFAULT_STYLE = Colors.defaultColor();

  private double marginLeft;
  private double marginTop;
  private double marginRight;
  private double marginBottom;
  private MarginUnit marginUnit;

  /**
   * Defaults are 3 on the left and right and 4 on the top and bottom, read as percent.
   */
  public PaddedLayout(ViewHost chart)
  {
    super(chart);
    marginLeft = marginRight = 3;
    marginTop = marginBottom = 4;
    marginUnit = MarginUnit.PERCENT;
    getLayer().setDefaultEnabled(false);
    getContent().setFixedType(DEFAULT_STYLE);
    getBackground().anchorStart = getBackground().anchorEnd = Anchor.LAST;
  }

  public Rect2 applyLayout(Canvas2 cfg, Rect2 bounds)
  {
    // Border trimming and painting happen only when the host is dirty, but the margins are applied
    // on every call.
    if(host.isDirty())
    {
      if(getBorder().isDecorated())
      {
        int ringGap = getBorder().getGap();
        // A positive gap narrows the width; zero or a negative gap moves x by that amount instead,
        // so a gap of -2 shifts x left by 2 and keeps the width.
        if(ringGap > 0)
          bounds.width -= ringGap;
        else
          bounds.x += ringGap;

        int spacing = getBorder().getSize();
        if(spacing > 0)
          bounds.height -= spacing;
        else
          bounds.y += spacing;
      }
      paint(cfg, bounds);
    }
    return applyMargins(bounds);
  }

  public Rect2 applyMargins(Rect2 bnd)
  {
    // Height is read before the top margin changes it, so both percents use the original height:
    // with height 200 and 4 percent on each side, the top moves y by 8 and leaves 192, and the
    // bottom takes another 8, leaving 184.
    int h = bnd.height;
    double margin;
    int shift;

    if(marginTop != 0)
    {
      margin = marginTop;
      // In pixel mode the margin is cast toward zero, so 3.7 gives 3; a zero margin skips its
      // side.
      if(marginUnit == MarginUnit.PERCENT)
        shift = MathUtil.round(h * margin * 0.01);
      else
        shift = (int)margin;
      bnd.y += shift;
      bnd.height -= shift;
    }

    if(marginBottom != 0)
    {
      margin = marginBottom;
      if(marginUnit == MarginUnit.PERCENT)
        shift = MathUtil.round(h * margin * 0.01);
      else
        shift = (int)margin;
      bnd.height -= shift;
    }

    // Width is read once here, so the left and right percents both use the width from before the
    // left shift.
    int w = bnd.width;

    if(marginLeft != 0)
    {
      margin = marginLeft;
      if(marginUnit == MarginUnit.PERCENT)
        shift = MathUtil.round(w * margin * 0.01);
      else
        shift = (int)margin;
      bnd.x += shift;
      bnd.width -= shift;
    }

    if(marginRight != 0)
    {
      margin = marginRight;
      if(marginUnit == MarginUnit.PERCENT)
        shift = MathUtil.round(w * margin * 0.01);
      else
        shift = (int)margin;
      bnd.width -= shift;
    }

    return bnd;
  }
}
