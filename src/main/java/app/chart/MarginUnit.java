/*
 * Two margin units, PERCENT with ordinal 0 and PIXELS with 1; the constructor also counts each
 * instance and adds it to a static list.
 */
package app.chart;

import app.util.IndexedObject;
import java.util.ArrayList;

public final class MarginUnit extends IndexedObject
{
  /**
   * These statics are declared above the constants so they already exist when the constructors
   * run; declared below, the list would still be null then.
   */
  private static int instanceCount = 0;

  private static ArrayList instances = new ArrayList();

  private MarginUnit(int ordinal)
  {
    super(ordinal);
    instanceCount++;
    instances.add(this);
  }

  public final static MarginUnit PERCENT = new MarginUnit(0);
  public final static MarginUnit PIXELS = new MarginUnit(1);
}
