/*
 * Mutable min and max pair; nothing keeps min at or below max.
 */
package app.chart;

public class DoubleRange
{
  public double min;
  public double max;

  public DoubleRange()
  {
  }

  public DoubleRange(double lo, double hi)
  {
    min = lo;
    max = hi;
  }
}
