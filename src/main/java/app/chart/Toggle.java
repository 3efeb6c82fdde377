/*
 * Two-state constant, with OFF built on ordinal 0 and ON on 1.
 */
package app.chart;

import app.util.IndexedObject;

public final class Toggle extends IndexedObject
{
  private Toggle(int ordinal)
  {
    super(ordinal);
  }

  public final static Toggle OFF = new Toggle(0);
  public final static Toggle ON = new Toggle(1);
}
