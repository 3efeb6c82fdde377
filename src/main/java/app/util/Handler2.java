/*
 * Holds one static handle method, taking a Canvas2 and a Rect2, whose body is empty.
 */
package app.util;

import app.chart.Rect2;
import app.chart3d.Canvas2;

public abstract class Handler2
{
  public static void handle(Canvas2 canvas, Rect2 pr)
  {
  }
}
