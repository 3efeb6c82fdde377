/*
 * Mutable integer rectangle stored as an origin plus a size, with helpers that read edges, test
 * points, grow, move and intersect. getRight and getBottom return x+width and y+height, contains
 * treats those edges as inside, and fromCorners counts its corners inclusively, so the two edge
 * conventions differ by one.
 */
package app.chart;

import app.chart3d.IntPoint;
import java.io.Serializable;

public final class Rect2 implements Serializable
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect2()
  {
  }

  public Rect2(int a, int b, int c, int d)
  {
    x = a;
    y = b;
    width = c;
    height = d;
  }

  public static Rect2 fromCorners(int left, int top, int right, int bottom)
  {
    // Corners are inclusive: fromCorners(0, 0, 9, 4) gives width 10 and height 5.
    return new Rect2(left, top, right - left + 1, bottom - top + 1);
  }

  public static void intersectInto(Rect2 a, Rect2 b, Rect2 result)
  {
    // edges are read before result is written, since result may be a or b
    int right1 = a.x + a.width;
    int other1 = b.x + b.width;
    int bottom = Math.min(a.y + a.height, b.y + b.height);
    result.x = Math.max(a.x, b.x);
    result.y = Math.max(a.y, b.y);
    // Nothing checks for overlap, so disjoint inputs give a negative size: (0,0,10,10) with
    // (20,0,5,5) gives x 20 and width -10.
    result.width = Math.min(right1, other1) - result.x;
    result.height = bottom - result.y;
  }

  public IntPoint getCenter()
  {
    // Halves use integer division, so (0,0,5,5) has its center at (2,2).
    return new IntPoint(x + width / 2, y + height / 2);
  }

  public boolean contains(int a, int b)
  {
    // Both edges are inclusive, so the point (x+width, y+height) counts as inside.
    if(a >= x && b >= y && a <= x + width && b <= y + height)
      return true;
    return false;
  }

  public boolean contains(IntPoint p)
  {
    return contains(p.x, p.y);
  }

  public Rect2 copy()
  {
    return new Rect2(x, y, width, height);
  }

  public int getBottom()
  {
    return y + height;
  }

  public int getLeft()
  {
    return x;
  }

  public IntPoint getTopLeft()
  {
    return new IntPoint(x, y);
  }

  public int getRight()
  {
    return x + width;
  }

  public int getTop()
  {
    return y;
  }

  public double getWidth()
  {
    return width;
  }

  public void inflate(int dx, int dy)
  {
    x -= dx;
    y -= dy;
    // Each side moves out by dx or dy, so the size grows by twice each amount; negative values
    // shrink it.
    width += 2 * dx;
    height += 2 * dy;
  }

  public void intersect(Rect2 other)
  {
    intersectInto(this, other, this);
  }

  public void translate(int dx, int dy)
  {
    x += dx;
    y += dy;
  }

  public void setHeight(int bottom)
  {
    // Takes a bottom coordinate, not a size, and keeps y: with y 10, setHeight(30) gives height
    // 20.
    height = bottom - y;
  }

  public void setLeft(int left)
  {
    // Moves the left edge while the right edge stays put: x 10 and width 20, then setLeft(15),
    // gives x 15 and width 15.
    width -= left - x;
    x = left;
  }

  public void setWidth(int width)
  {
    // Takes a right coordinate, not a size: with x 10, setWidth(30) gives width 20.
    this.width = width - x;
  }

  public void setTop(int top)
  {
    this.height -= top - y;
    y = top;
  }

  public static final Rect2 EMPTY = new Rect2();
}
