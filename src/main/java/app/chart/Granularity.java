/*
 * Four granularity levels, each passing its ordinal 0 to 3 to IndexedObject; the private
 * constructor keeps these four as the only instances.
 */
package app.chart;

import app.util.IndexedObject;

public final class Granularity extends IndexedObject
{
  private Granularity(int ordinal)
  {
    super(ordinal);
  }

  public final static Granularity LEVEL_0 = new Granularity(0);
  public final static Granularity LEVEL_1 = new Granularity(1);
  public final static Granularity LEVEL_2 = new Granularity(2);
  public final static Granularity LEVEL_3 = new Granularity(3);
}
