/*
 * Plot settings that start at granularity LEVEL_3 and precision 3; no setters are declared here.
 */
package app.chart;

public class PlotSettings extends BoundedElement
{
  private Granularity granularity;
  private int precision;

  public PlotSettings(ViewHost chart)
  {
    super(chart);
    granularity = Granularity.LEVEL_3;
    precision = 3;
  }

  public Granularity getGranularity()
  {
    return granularity;
  }

  public int getPrecision()
  {
    return precision;
  }
}
