/*
 * Per-series options: scale starts at 1, offset at 0, visible true and locked false.
 */
package app.chart;

import render.Painter;

public class SeriesOptions extends BaseElement
{
  private int scale;
  private int offset;
  private boolean locked;
  private boolean visible;
  protected transient Painter painter;

  public SeriesOptions(Chart view)
  {
    super(view);
    scale = 1;
    offset = 0;
    visible = true;
    // initPainter can be overridden and runs from this constructor, so an override runs before the
    // subclass's own field initializers.
    initPainter();
  }

  public boolean isLocked()
  {
    return locked;
  }

  public int getScale()
  {
    return scale;
  }

  public int getOffset()
  {
    return offset;
  }

  protected Object initPainter()
  {
    painter = new Painter();
    return this;
  }
}
