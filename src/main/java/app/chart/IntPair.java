package app.chart;

/**
 * Mutable pair of ints.
 */
public class IntPair
{
  /**
   * Both fields are public and mutable; callers change them directly.
   */
  public int first;
  public int second;

  public IntPair(int a, int b)
  {
    first = a;
    second = b;
  }
}
