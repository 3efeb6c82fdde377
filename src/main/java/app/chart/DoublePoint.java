/*
 * Mutable point with double coordinates; the no-argument constructor starts it at the origin.
 */
package app.chart;

public class DoublePoint
{
  public double x, y;

  public DoublePoint()
  {
    this(0.0, 0.0);
  }

  public DoublePoint(double a, double b)
  {
    x = a;
    y = b;
  }
}
