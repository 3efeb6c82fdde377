/*
 * Mutable holder for three ints, all zero until assigned.
 */
package app.chart;

public class IntTriple
{
  public int first;
  public int second;
  public int third;
}
