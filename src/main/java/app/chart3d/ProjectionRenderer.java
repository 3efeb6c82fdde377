/*
 * Projects 3D chart coordinates onto 2D screen points and builds boxes, planes, edges and labels
 * from them, leaving the pixel work to subclasses through the abstract fillCorners,
 * drawLineSegment, addQuad, drawTextInternal, drawRotatedTextRaw and queryIndex. prepare attaches
 * a StyleConfig, reads the mode flags and zoom, and computes the rotation sines and cosines.
 * layoutItem then fixes the rotation center, the screen origin and the perspective factor; it must
 * follow prepare, because updateRotation switches perspective off. The 3D drawing methods all map
 * their points through transformPoint. Preallocated point buffers are overwritten by each call, so
 * a result must be used before the next draw.
 */
package app.chart3d;

import app.chart.Anchor;
import app.chart.BaseElement;
import app.chart.Border;
import app.chart.DoublePoint;
import app.chart.IntPair;
import app.chart.IntTriple;
import app.chart.Rect2;
import app.chart.StyleConfig;
import app.chart.ViewHost;
import app.theme.BaseTheme2;

/**
 * Implements Canvas2 by turning each 3D call into calls on the abstract 2D primitives, so a
 * subclass must supply all of them.
 */
public abstract class ProjectionRenderer extends BaseElement implements Canvas2  {
  /**
   * Set by prepare to the rect it is given.
   */
  protected Rect2 currentItem;
  protected FaceData faceData;
  protected boolean visibleFront;
  protected transient boolean visibleBack;
  protected StyleConfig context;
  /**
   * Copied from context.isShowGrid by attachDrawContext; when true, transformPoint uses the
   * oblique skew formula and updateRotation leaves all three angles at zero.
   */
  private boolean orthographic;
  /**
   * Copied from context.isAnimated; when false, prepare keeps scale at 1 and sets no skew, and
   * outside oblique mode transformPoint passes x and y through and drops z.
   */
  protected boolean hasPosition;
  /**
   * Filled by updateRotation: the X pair tilts about the horizontal axis, the Y pair turns about
   * the vertical axis, and the Z pair rolls in the screen plane when rollEnabled is set.
   */
  private double sinX;
  private double cosX;
  private double sinY;
  private double cosY;
  private double sinZ;
  private double cosZ;
  private double matrixE;
  private double matrixF;
  private double matrixG;
  private double matrixH;
  private double matrixI;
  private double matrixJ;
  /**
   * Screen point that the rotation center lands on; layoutItem sets it to the center offset plus
   * context.getMinValue and context.getOffset.
   */
  private int originX;
  private int originY;
  private boolean perspectiveOn;
  private double perspectiveFactor;
  /**
   * Rotation center in chart space, subtracted from each input coordinate before projection.
   */
  private int offsetX;
  private int offsetY;
  private int offsetZ;
  private boolean rollEnabled;
  /**
   * Zoom factor, 1.0 unless hasPosition is set; a zoom percent of 150 gives 1.5.
   */
  private double scale;
  /**
   * In oblique mode each unit of z moves the point sideSign in x and minus tanSkew in y before
   * scaling; both keep their earlier values when prepare skips the oblique branch.
   */
  private double sideSign;
  private double tanSkew;
  private boolean smoothingOn;

  protected LineStyle fillStyle;
  protected FillStyle drawContext;
  protected TextStyle dataModel;
  private boolean needsRedraw;
  private IntTriple rotation;

  /**
   * Filled in the constructor so the quad methods write in place without allocating; flushCorners
   * hands exactly these four points to fillCorners.
   */
  private IntPoint[] transformedCorners;
  public IntPoint[] quadCorners;
  public DoublePoint[] faces;

  /**
   * Starts as the theme's array itself; setPatterns replaces it with a private copy.
   */
  private ArgbColor[] patterns;
 
  /**
   * Scratch buffers reused across calls: scratchPoint by drawLabel and scratchPoints by drawPrism
   * for its four reference corners.
   */
  private transient IntPoint scratchPoint;
  private transient IntPoint[] scratchPoints;
  /**
   * scratchResult receives each index query; edgeStart and edgeEnd are shared by drawLine,
   * drawSpan and drawHorizontal.
   */
  private final IntPair scratchResult;
  private final IntPoint edgeStart;
  private final IntPoint edgeEnd;

  /**
   * The point slots are filled before use because transformPoint and set write into existing
   * objects and would throw on a null slot; quadCorners and faces keep null slots. With a null
   * host no StyleConfig is attached, so context stays null until prepare runs.
   */
  public ProjectionRenderer(ViewHost host) {
    super(host);
    this.quadCorners = new IntPoint[4];
    this.visibleFront = true;
    this.visibleBack = true;
    this.faceData = new FaceData();
    this.fillStyle = new LineStyle(ArgbColor.BLACK_ALIAS);
    this.drawContext = new FillStyle((ArgbColor) null);
    this.dataModel = new TextStyle((String) null);
    this.needsRedraw = true;
    this.rotation = new IntTriple();
    this.transformedCorners = new IntPoint[4];
    this.faces = new DoublePoint[4];
    this.patterns = BaseTheme2.sideColors;
    this.scratchPoint = new IntPoint(0, 0);
    this.scratchPoints = new IntPoint[4];
    this.scratchResult = new IntPair(0, 0);
    this.edgeStart = new IntPoint();
    this.edgeEnd = new IntPoint();
    this.transformedCorners[0] = new IntPoint(0, 0);
    this.transformedCorners[1] = new IntPoint(0, 0);
    this.transformedCorners[2] = new IntPoint(0, 0);
    this.transformedCorners[3] = new IntPoint(0, 0);
    this.scratchPoints[0] = new IntPoint(0, 0);
    this.scratchPoints[1] = new IntPoint(0, 0);
    this.scratchPoints[2] = new IntPoint(0, 0);
    this.scratchPoints[3] = new IntPoint(0, 0);
    if (this.host != null) {
      this.attachDrawContext(this.host.getContext());
    }

  }

  /**
   * Calls withTransparency on color with index as the argument; a null color throws
   * NullPointerException.
   */
  public static ArgbColor pickPattern(int index, ArgbColor color) {
    return color.withTransparency(index);
  }

  /**
   * Tests the sign of the int cross product of a minus b and c minus b and returns true only for a
   * strictly negative value, so collinear points give false. With b at (0,0), a at (1,0) and c at
   * (0,1) the product is 1 and the result false; swapping a and c gives -1 and true.
   */
  public static boolean isCounterClockwise(IntPoint a, IntPoint b, IntPoint c) {
    return (a.x - b.x) * (c.y - b.y) - (c.x - b.x) * (a.y - b.y) < 0;
  }

  /**
   * Reads only the first three corners, so the array needs at least three entries.
   */
  public static boolean isTriangleCounterClockwise(IntPoint[] corners) {
    return isCounterClockwise(corners[0], corners[1], corners[2]);
  }

  /**
   * The same cross product as isCounterClockwise with corner 2 as the pivot, corner 3 as the first
   * point and corner 1 as the third; it is computed in int and then widened, and drawPrism uses
   * its sign to choose which faces to fill.
   */
  private double crossOfCorners() {
    return (this.transformedCorners[3].x - this.transformedCorners[2].x) * (this.transformedCorners[1].y - this.transformedCorners[2].y) - (this.transformedCorners[1].x - this.transformedCorners[2].x) * (this.transformedCorners[3].y - this.transformedCorners[2].y);
  }

  /**
   * Draws a one-pixel frame one pixel in from getRight and getBottom: style a for the top and left
   * edges starting at the top-left, style b for the bottom and right edges meeting at the
   * bottom-right corner.
   */
  private void addEdgeQuads(Rect2 rect, LineStyle a, LineStyle b) {
    IntPoint w = new IntPoint(rect.getRight() - 1, rect.y) ;
    IntPoint x = new IntPoint(rect.x, rect.getBottom() - 1);
    IntPoint y = new IntPoint(rect.getRight() - 1, rect.getBottom() - 1);
    this.addQuad(a, rect.getTopLeft(), w);
    this.addQuad(a, rect.getTopLeft(), x);
    this.addQuad(b, x, y);
    this.addQuad(b, y, w);
  }

  /**
   * Overwrites the draw color, which is why drawPrism saves the color before its first call and
   * restores it at the end.
   */
  private void applyPattern(ArgbColor color, int alpha) {
    this.drawContext.setType(color, alpha);
  }

  private void flushCorners() {
    this.fillCorners(this.transformedCorners);
  }

  protected abstract void drawTextInternal(int x, int y, String text, FillStyle fill);

  public abstract void drawLineSegment(int x1, int y1, int x2, int y2);

  /**
   * Rotates the offset (x, y) by the angle whose cosine and sine are given, then adds center; the
   * int casts truncate toward zero. At 90 degrees (-5, -3) becomes (-3, 5) before the center is
   * added.
   */
  private static IntPoint rotatePoint(int x, int y, IntPoint center, double cosA, double sinA) {
    IntPoint result = new IntPoint();
    result.x = center.x + (int)((double)x * cosA + (double)y * sinA);
    result.y = center.y + (int)((double)(-x) * sinA + (double)y * cosA);
    return result;
  }

  protected abstract void addQuad(LineStyle style, IntPoint from, IntPoint to);

  public abstract void queryIndex(IntPair result, TextStyle style, String text);

  public abstract void drawRotatedTextRaw(int x, int y, String text, double angle);

  public abstract void fillCorners(IntPoint[] corners);

  /**
   * Called from the constructor and from prepare; it reads both mode flags from the config and
   * pushes both visibility flags into it, so a config swapped in later receives the current flags.
   */
  private void attachDrawContext(StyleConfig config) {
    this.context = config;
    this.hasPosition = config.isAnimated();
    this.orthographic = this.context.isShowGrid();
    this.context.propagateVisible(this.visibleFront);
    this.context.propagateEnabled(this.visibleBack);
  }

  @Override
  public void drawAngledText(int x, int y, int z, String text, double angle) {
    // Only the projected 2D position and the angle reach the subclass; z affects placement only.
    this.drawRotatedTextAt(this.computePoint(x, y, z), text, angle);
  }

  public void drawLabelAt(IntPoint point, String text) {
    this.drawText(point.x, point.y, text);
  }

  @Override
  public void drawText(int x, int y, String text) {
    // The border copy is drawn first at its offset and the main text last, so the main fill ends
    // up on top.
    TextStyle style = this.getDataModel();
    if (style.hasBorder()) {
      Border border = style.getBorder();
      this.drawTextInternal(border.getOffsetX() + x, border.getOffsetY() + y, text, border.getFill());
    }
    this.drawTextInternal(x, y, text, style.getFill());
  }

  @Override
  public void drawQuad(int left, int y, int right, int nearZ, int farZ) {
    // Corners run left-near, right-near, right-far, left-far on the plane at height y, giving
    // fillCorners one closed outline.
    this.transformPoint(this.transformedCorners[0], left, y, nearZ);
    this.transformPoint(this.transformedCorners[1], right, y, nearZ);
    this.transformPoint(this.transformedCorners[2], right, y, farZ);
    this.transformPoint(this.transformedCorners[3], left, y, farZ);
    this.flushCorners();
  }

  @Override
  public int findIndexInSource(String text) {
    // Queries with the renderer's own text style and keeps the first value of the result pair.
    int index = this.findIndexOf(this.dataModel, text);
    return index;
  }

  @Override
  public void layoutItem(int depth, Rect2 rect) {
    // The rect's center plus the rotation triple becomes the rotation center, with z at half the
    // depth; with zero rotation a rect at (10, 20) sized 100 by 60 and depth 40 gives offsets 60,
    // 50 and 20, and casts truncate, so width 101 also gives offsetX 60.
    double value = (double)rect.x + 0.5D * (double)rect.width + this.getRotation().first;
    this.offsetX = (int)value;
    value = (double)rect.y + 0.5D * (double)rect.height + this.getRotation().second;
    this.offsetY = (int)value;
    value = 0.5D * (double)depth + this.getRotation().third;
    this.offsetZ = (int)value;
    this.originX = this.offsetX + this.context.getMinValue();
    this.originY = this.offsetY + this.context.getOffset();
    // Needs scale from prepare, and turns perspective back on after updateRotation switched it
    // off.
    this.updateLightingFactor(rect);
  }

  @Override
  public void prepare(StyleConfig config, Rect2 currentItem, int depth) {
    this.currentItem = currentItem;
    this.attachDrawContext(config);
    this.scale = 1.0D;
    // Without hasPosition, scale stays 1 and neither the skew values nor smoothingOn are updated.
    if (this.hasPosition) {
      if (this.orthographic) {
        if (this.context.getSkewAngle() > 90.0D) {
          this.sideSign = -1.0D;
        } else {
          this.sideSign = 1.0D;
        }
        // A skew of 30 degrees gives tanSkew near 0.577 and 45 degrees near 1. Because the cosine
        // turns negative past 90 degrees, every skew from about 89.4 to about 270.6 takes the
        // fallback of 1.
        double radians = 0.017453292519943295D * this.context.getSkewAngle();
        double cos = Math.cos(radians);
        // near-vertical skew falls back to a slope of one
        this.tanSkew = !(cos < 0.01D) ? Math.sin(radians) / cos : 1.0D;
      }
      this.scale = this.context.getZoomPercent() * 0.01D;
      this.smoothingOn = this.context.isScaleText();
    }
    // Recomputes the angles on every prepare call and also clears perspective until layoutItem
    // runs.
    this.updateRotation();
  }

  @Override
  public void transformPoint(IntPoint point, int x, int y, int z) {
    // Starting from the raw x and y means that with neither mode active the point passes through
    // unchanged and z is dropped.
    point.x = x;
    point.y = y;
    if(this.orthographic) {
      double factor = this.scale;
      // With scale 1, offset (100, 50), origin (110, 60) and tanSkew near 1, the point (120, 70,
      // 10) maps to (140, 70).
      point.x = (int)(factor * ((double)(x - this.offsetX) + this.sideSign * (double)z)) + this.originX;
      point.y = (int)(factor * ((double)(y - this.offsetY) - this.tanSkew * (double)z)) + this.originY;
    } else if(this.hasPosition) {
      int dz = z - this.offsetZ ;
      int dx = x - this.offsetX;
      int dy = y - this.offsetY;
      // depth and rotatedX are the point turned about the vertical axis by the Y angle; the X
      // angle then tilts dy and depth into screen y. At scale 1 without perspective, an arc end of
      // 90 gives sinY -1, so a point with dx 0 and dz 10 lands ten pixels left of originX.
      double depth = (double)dz * this.cosY - (double)dx * this.sinY;
      double factor = this.scale;
      if(this.perspectiveOn) {
        // The divisor grows with the tilted depth, so farther points shrink: perspectiveFactor
        // 0.001 and a tilted depth of 100 divide the scale by 1.1.
        factor /= this.perspectiveFactor * (depth * this.cosX + (double)dy * this.sinX) + 1.0D;
      }

      double rotatedX;
      // Both branches compute the same rotatedX and pre-roll y; with a roll angle of zero they
      // would agree, and rollEnabled selects the branch that rotates the pair by the Z angle.
      if(this.rollEnabled) {
        rotatedX = (double)dx * this.cosY + (double)dz * this.sinY;
        double rotatedY = (double)dy * this.cosX - depth * this.sinX;
        point.x = (int)(factor * (rotatedX * this.cosZ - rotatedY * this.sinZ)) + this.originX;
        point.y = (int)(factor * (rotatedX * this.sinZ + rotatedY * this.cosZ)) + this.originY;
      } else {
        rotatedX = (double)dx * this.cosY + (double)dz * this.sinY;
        point.x = (int)(factor * rotatedX) + this.originX;
        point.y = (int)(factor * ((double)dy * this.cosX - depth * this.sinX)) + this.originY;
      }
    }

  }

  @Override
  public void setDrawContext(FillStyle fill) {
    // A null fill is ignored; otherwise copyFrom is called on the existing drawContext, so the
    // reference held here does not change.
    if(fill != null) {
      this.drawContext.copyFrom(fill);
    }

  }

  @Override
  public IntPoint getPoint(int x, int y, int z) {
    return this.computePoint(x, y, z);
  }

  @Override
  public void drawPrism(int left, int top, int right, int bottom, int nearZ, int farZ, boolean patterned)  {
    // Saved before any face is drawn because applyPattern overwrites the draw color; it is
    // restored after the last face.
    ArgbColor drawColor = this.drawContext.getType();  // Color is stored here
    // scratchPoints keep four projected corners for the whole method, front top-left, front
    // top-right, front bottom-right and back top-right, and the face steps below copy from them
    // instead of projecting again.
    this.transformPoint(this.scratchPoints[0], left, top, nearZ);
    this.transformPoint(this.scratchPoints[1], right, top, nearZ);
    this.transformPoint(this.scratchPoints[2], right, bottom, nearZ);
    this.transformPoint(this.scratchPoints[3], right, top, farZ);
    this.transformedCorners[0].set(this.scratchPoints[0]);
    this.transformedCorners[1].set(this.scratchPoints[1]);
    this.transformedCorners[2].set(this.scratchPoints[2]);
    this.transformPoint(this.transformedCorners[3], left, bottom, nearZ);
    // face: front
    if(this.crossOfCorners() > 0.0D) {
      this.flushCorners();
    } else { // face: back
      // back face is just front face projected to +farZ
      this.transformPoint(this.transformedCorners[0], left , top, farZ);
      this.transformPoint(this.transformedCorners[1], right, top, farZ);
      this.transformPoint(this.transformedCorners[2], right, bottom,  farZ);
      this.transformPoint(this.transformedCorners[3], left ,  bottom, farZ);
      this.flushCorners();
    }
    // face: right
    this.transformPoint(this.transformedCorners[2], right, bottom, farZ);
    this.transformedCorners[0].set(this.scratchPoints[1]);
    this.transformedCorners[1].set(this.scratchPoints[3]);
    this.transformedCorners[3].set(this.scratchPoints[2]);
    if(this.crossOfCorners() > 0.0D) {
      if(patterned) {
        this.applyPattern(drawColor, 128);
      }
      this.flushCorners();
    }
    // face: left
    this.transformedCorners[0].set(this.scratchPoints[0]);
    this.transformPoint(this.transformedCorners[1], left, top , farZ);
    this.transformPoint(this.transformedCorners[2], left, bottom, farZ);
    this.transformPoint(this.transformedCorners[3], left, bottom, nearZ);
    if(isCounterClockwise(this.transformedCorners[1], this.scratchPoints[0], this.transformedCorners[3])) {
      if(patterned) {
        this.applyPattern(drawColor, 128);
      }
      this.flushCorners();
    }
    // face: top
    this.transformPoint(this.transformedCorners[3], left, top , farZ);
    if(isCounterClockwise(this.scratchPoints[3], this.scratchPoints[1],  this.scratchPoints[0])) {
      this.transformedCorners[0].set(this.scratchPoints[0]);
      this.transformedCorners[1].set(this.scratchPoints[1]);
      this.transformedCorners[2].set(this.scratchPoints[3]);
      if(patterned) {
        this.applyPattern(drawColor, 64);
      }
      this.flushCorners();
    }
    //  face: bottom
    this.transformPoint(this.transformedCorners[0], left, bottom,  nearZ);
    this.transformPoint(this.transformedCorners[2], right, bottom, farZ);
    this.transformPoint(this.transformedCorners[1], left, bottom, farZ);
    this.transformedCorners[3].set(this.scratchPoints[2]);
    // The bottom corners are listed in the reverse order of the top face, so this face is drawn on
    // a negative cross product.
    if(this.crossOfCorners() < 0.0D) {
      if(patterned) {
        this.applyPattern(drawColor, 64);
      }
      this.flushCorners();
    }
    // Restores the color saved at the start, undoing any alpha applied to the side, top and bottom
    // faces.
    this.drawContext.setColorType(drawColor);
  }

  @Override
  public void setPatterns(ArgbColor[] colors) {
    // Copies element references into a fresh array, so later changes to the caller's array do not
    // reach this renderer; a null array throws NullPointerException.
    this.patterns = new ArgbColor[colors.length];

    for(int i = 0; i < colors.length; ++i) {
      this.patterns[i] = colors[i];
    }

  }

  @Override
  public int findWIndex(TextStyle style) {
    // Queries the string "W" with the given style and keeps the first value of the pair.
    int index = this.findIndexOf(style, "W");
    return index;
  }

  @Override
  public int getIndexByName(String text) {
    // Reads the second value of the pair, unlike findIndexInSource, which reads the first.
    int index = this.findIndexOfSource(this.dataModel, text);
    return index;
  }

  @Override
  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  @Override
  public void drawItem(Rect2 rect, int nearZ, int farZ, boolean patterned) {
    // The rect's extent becomes the box's front and back faces at nearZ and farZ.
    this.drawPrism(rect.x, rect.y, rect.getRight(), rect.getBottom(), nearZ, farZ, patterned);
  }

  @Override
  public int getFieldCount() {
    // Adds 2 to the first value queried for "W" with the renderer's text style, so a result of 8
    // gives 10.
    int count = this.findIndexInSource("W") + 2;
    return count;
  }

  @Override
  public void setVisibleBack(boolean visible) {
    this.visibleBack = updateFlag(this.visibleBack, visible);
  }

  @Override
  public void drawLine(int x, int y, int fromX, int toX)  {
    // fromX and toX are passed as z, so the segment runs along depth at a fixed x and y.
    this.transformPoint(this.edgeStart, x, y, fromX);
    this.transformPoint(this.edgeEnd, x, y, toX);
    this.drawEdge(this.edgeStart, this.edgeEnd);
  }

  @Override
  public void setFillStyle(LineStyle style) {
    if (style != null) {
      this.fillStyle.copyFrom(style);
    }

  }

  @Override
  public void drawSpan(int left, int right, int y, int z)  {
    // Both ends share y and z, giving a line across x.
    this.transformPoint(this.edgeStart, left, y, z);
    this.transformPoint(this.edgeEnd, right, y, z);
    this.drawEdge(this.edgeStart, this.edgeEnd);
  }

  @Override
  public int getOffsetX() {
    return this.offsetX;
  }

  @Override
  public void drawLabel(int x, int y, int z, String text) {
    this.transformPoint(this.scratchPoint, x, y, z);
    // Font size follows the projection scale and is never below 1. Size 10 at 100 percent with a
    // scale of 1.5 becomes 15. setSize changes the shared data model, so the size is restored
    // after the label is drawn.
    int savedSize = this.dataModel.getSize();
    // The size only changes when smoothingOn is set, and setSize is skipped when the scaled size
    // equals the unscaled one, as for size 10 at 100 percent with scale 1.
    if(this.smoothingOn && this.scale != -1.0D) {
      double size = this.dataModel.getSizeF() * (double)this.context.getScalePercent() * 0.01D;
      int scaledSize = (int)Math.max(1.0D, this.scale * size);
      if(size != (double)scaledSize) {
        this.dataModel.setSize(scaledSize);
      }
    }

    this.drawLabelAt(this.scratchPoint, text);
    // Runs even when no setSize happened, leaving the shared style as it was before the call.
    this.dataModel.setSize(savedSize);
  }

  @Override
  public void drawSegment(int x1, int y1, int z1, int x2, int y2, int z2)  {
    // Allocates two fresh points through computePoint instead of reusing edgeStart and edgeEnd.
    this.drawEdge(this.computePoint(x1, y1, z1), this.computePoint(x2, y2, z2));
  }

  @Override
  public LineStyle getFillStyle() {
    return this.fillStyle;
  }

  @Override
  public void drawHorizontal(int x, int top, int bottom, int z) {
    // Both ends share x and z, so the projected segment runs from top to bottom.
    this.transformPoint(this.edgeStart, x, top, z);
    this.transformPoint(this.edgeEnd, x, bottom, z);
    this.drawEdge(this.edgeStart, this.edgeEnd);
  }

  @Override
  public LabelStyle getLabelStyle() {
    return this.faceData.labelStyle;
  }

  @Override
  public boolean isSelectable() {
    // Fixed at false; setSelected below has no effect.
    return false;
  }

  @Override
  public void setSelected(boolean selected) {
  }

  public int findIndexOf(TextStyle style, String text) {
    // scratchResult is overwritten by each query, so its first value is read right away.
    this.queryIndex(this.scratchResult, style, text);
    return this.scratchResult.first;
  }

  public IntPoint offsetPoint(IntPoint point, int z) {
    return this.computePoint(point.x, point.y, z);
  }

  @Override
  public FillStyle getDrawContext() {
    // Rebuilds a colorless style if the field has been cleared, so callers always receive an
    // object.
    if (this.drawContext == null) {
      this.drawContext = new FillStyle((ArgbColor) null);
    }
    return this.drawContext;
  }

  public IntPoint computePoint(int x, int y, int z) {
    // Returns a new point on each call, so callers may keep it.
    IntPoint point = new IntPoint();
    this.transformPoint(point, x, y, z);
    return point;
  }

  @Override
  public void setLabelStyle(LabelStyle labelStyle) {
    this.faceData.labelStyle = labelStyle;
  }

  public void updateLightingFactor(Rect2 rect) {
    int length = this.context.getMaxWidth();
    // Perspective is on only for a positive getMaxWidth; the factor is scale times that length
    // times 6.67E-3 over the rect width, with widths below 1 treated as 1. Scale 1, length 30 and
    // width 200 give 0.001.
    this.perspectiveOn = length > 0;
    if(this.perspectiveOn) {
      int width = rect.width;
      int divisor = width >= 1 ? width : 1;
      this.perspectiveFactor = this.scale * (double)length * 6.666666666666667E-3D / (double)divisor;
    }

  }

  @Override
  public boolean isLabelVisible() {
    return false;
  }

  @Override
  public void setVisibleFront(boolean visible) {
    this.visibleFront = updateFlag(this.visibleFront, visible);
  }

  public void updateRotation() {
    double angleZ = 0.0D;
    double angleY = 0.0D;
    double angleX = 0.0D;
    // When isShowGrid is true all three angles stay 0, so sines are 0, cosines 1 and roll is off;
    // otherwise the rotation angle and arc end are negated before use.
    if(!this.context.isShowGrid()) {
      angleZ = -this.context.getRotationAngle();
      angleY = -this.context.getArcEnd();
      angleX = this.context.getMaxValue();
    }

    // The angle named Z feeds the X pair and the angle named X feeds the Z pair; transformPoint
    // uses the X pair for tilt and the Z pair for roll.
    double radianZ = 0.017453292519943295D * angleZ;
    this.sinX = Math.sin(radianZ);
    this.cosX = Math.cos(radianZ);
    double radianY = 0.017453292519943295D * angleY;
    this.sinY = Math.sin(radianY);
    this.cosY = Math.cos(radianY);
    double radianX = 0.017453292519943295D * angleX;
    this.sinZ = Math.sin(radianX);
    this.cosZ = Math.cos(radianX);
    this.matrixE = this.cosY * this.sinZ;
    // matrixF and matrixG are floored at 1.0E-5, so they stay positive.
    this.matrixF = Math.max(1.0E-5D, this.cosY * this.cosZ);
    this.matrixG = Math.max(1.0E-5D, this.cosX * this.cosZ + this.sinX * this.sinY * this.sinZ);
    this.matrixH = this.cosZ * this.sinX * this.sinY - this.cosX * this.sinZ;
    this.matrixI = -this.cosZ * this.sinX + this.cosX * this.sinY * this.sinZ;
    this.matrixJ = this.cosX * this.cosZ * this.sinY + this.sinX * this.sinZ;
    // Clearing perspective here means layoutItem must run afterwards, through
    // updateLightingFactor, to switch it back on.
    this.perspectiveOn = false;
    this.perspectiveFactor = 0.0D;
    // Only a nonzero getMaxValue enables roll; an exact 0 skips the roll step in transformPoint.
    this.rollEnabled = angleX != 0.0D;
  }

  @Override
  public void setDataModel(TextStyle style) {
    this.dataModel.copyFrom(style);
  }

  @Override
  public IntPoint[] getRotatedCorners(Rect2 rect, double degrees) {
    // The rect is translated so its center sits at the origin, then each corner is rotated and
    // shifted back by the center; the result lists top-left, top-right, bottom-right and
    // bottom-left.
    IntPoint center = rect.getCenter();
    double radians = 0.017453292519943295D * degrees;
    double cosA = Math.cos(radians);
    double sinA = Math.sin(radians);
    rect.translate(-center.x, -center.y);
    return new IntPoint[]{
            rotatePoint(rect.x, rect.y, center, cosA, sinA),
            rotatePoint(rect.getRight(), rect.y, center, cosA, sinA),
            rotatePoint(rect.getRight(), rect.getBottom(), center, cosA, sinA),
            rotatePoint(rect.x, rect.getBottom(), center, cosA, sinA)
    };
  }

  @Override
  public void drawQuadrilateral(int x, int top, int bottom, int nearZ, int farZ) {
    // Fills a vertical plane at x spanning top to bottom and near to far.
    this.transformPoint(this.transformedCorners[0], x, top, nearZ);
    this.transformPoint(this.transformedCorners[1], x, top, farZ);
    this.transformPoint(this.transformedCorners[2], x, bottom, farZ);
    this.transformPoint(this.transformedCorners[3], x, bottom, nearZ);
    this.flushCorners();
  }

  public IntTriple getRotation() {
    return this.rotation;
  }

  @Override
  public void setExtra(Object extra) {
  }

  @Override
  public void drawPolygon(Rect2 rect, int z) {
    // Fills the rect's outline at the single depth z.
    this.transformPoint(this.transformedCorners[0], rect.x, rect.y, z);
    this.transformPoint(this.transformedCorners[1], rect.getRight(), rect.y, z);
    this.transformPoint(this.transformedCorners[2], rect.getRight(), rect.getBottom(), z);
    this.transformPoint(this.transformedCorners[3], rect.x, rect.getBottom(), z);
    this.flushCorners();
  }

  @Override
  public Rect2 scaleRect(Rect2 src, int z) {
    // Writes the projected top-left and the distance to the projected bottom-right back into src
    // and returns that same object; width or height comes out negative when the projection flips
    // the rect.
    IntPoint topLeft = this.computePoint(src.x, src.y, z);
    IntPoint bottomRight = this.computePoint(src.getRight(), src.getBottom(), z);
    src.x = topLeft.x;
    src.y = topLeft.y;
    src.width = bottomRight.x - topLeft.x;
    src.height = bottomRight.y - topLeft.y;
    return src;
  }

  public void drawRotatedTextAt(IntPoint point, String text, double tilt) {
    this.drawRotatedTextRaw(point.x, point.y, text, tilt);
  }

  public void drawEdge(IntPoint start, IntPoint end) {
    this.drawLineSegment(start.x, start.y, end.x, end.y);
  }

  /**
   * Draws {@code count} nested edge frames inside the rectangle, shrinking it by one
   * each time. The anchor decides which color goes to the top-left edges.
   */
  @Override
  public void drawFaces(Anchor anchor, Rect2 rect, int count, ArgbColor a, ArgbColor b) {
    // Anchor.LAST gives a to the top and left edges and b to the bottom and right; any other
    // anchor swaps them, and a count of zero or less draws nothing.
    LineStyle left = anchor == Anchor.LAST ? new LineStyle(a) : new LineStyle(b);
    LineStyle right = anchor == Anchor.LAST ? new LineStyle(b) : new LineStyle(a);
    while (count-- > 0) {
      this.addEdgeQuads(rect, left, right);
      rect.inflate(-1, -1);
    }
  }

  @Override
  public TextStyle getDataModel() {
    return this.dataModel;
  }

  @Override
  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  @Override
  public void transformCorners(int z, IntPoint[] cornerPts) {
    // Each slot of the caller's array is replaced with a newly projected point before filling, so
    // the array holds screen points afterwards.
    for (int i = 0; i < cornerPts.length; ++i) {
      cornerPts[i] = this.offsetPoint(cornerPts[i], z);
    }
    fillCorners(cornerPts);
  }

  @Override
  public IntPoint[] getCorners(Rect2 rect, int z) {
    // Order is top-left, top-right, bottom-right, bottom-left, all at depth z.
    return new IntPoint[] {
        this.offsetPoint(rect.getTopLeft(), z),
        this.getPoint(rect.getRight(), rect.getTop(), z),
        this.getPoint(rect.getRight(), rect.getBottom(), z),
        this.getPoint(rect.getLeft(), rect.getBottom(), z)
      };
  }

  @Override
  public int findIndexOfSource(TextStyle source, String name) {
    // Returns the second value of the query, the same one getIndexByName reads.
    queryIndex(this.scratchResult, source, name);
    return this.scratchResult.second;
  }
}
