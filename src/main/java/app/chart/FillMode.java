/*
 * A fixed set of four fill-mode constants; the private constructor means these are the only
 * instances.
 */
package app.chart;

import app.util.IndexedObject;

public final class FillMode extends IndexedObject
{
  private FillMode() { }

  public final static FillMode SOLID = new FillMode();
  public final static FillMode HATCHED = new FillMode();
  public final static FillMode DASHED = new FillMode();
  public final static FillMode DOTTED = new FillMode();
}
