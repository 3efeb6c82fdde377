package app.chart;

import app.chart3d.ArgbColor;

/** Label drawn with the red fill that clears {@code topDown} on creation and on reset. */
public class ResettableView extends MultiLineLabel
{
  public ResettableView(ViewHost ctx)
  {
    super(ctx);
    getOutline().getFill().setFixedType(ArgbColor.RED_ALIAS);
    topDown = false;
  }

  @Override
  protected Object reset()
  {
    topDown = false;
    // Returns the same instance, because reset changes this label in place.
    return this;
  }
}
