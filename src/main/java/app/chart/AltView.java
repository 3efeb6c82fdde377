package app.chart;

import app.chart3d.ArgbColor;

/**
 * Label drawn with the blue fill.
 */
public class AltView extends MultiLineLabel
{
  public AltView(ViewHost ctx)
  {
    super(ctx);
    // Runs after super(ctx), so it overrides any fill the base constructor set.
    getOutline().getFill().setFixedType(ArgbColor.BLUE_ALIAS);
  }
}
