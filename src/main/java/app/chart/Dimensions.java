/*
 * Mutable integer width and height, both zero until assigned.
 */
package app.chart;

public class Dimensions
{
  public int width;
  public int height;
}
