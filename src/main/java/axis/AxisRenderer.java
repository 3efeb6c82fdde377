/*
 * Computes where the ticks of a numeric axis fall, draws their labels, and passes the collected
 * tick pixels to an inner painter that draws the axis line, major tick marks, padding segments and
 * minor ticks. render is the entry point. It resets the pixel count, picks a step and a format
 * index, and then chooses a tick generator by label alignment. Every generator moves the shared
 * position field and records pixels through addTick, drawTickLabel or addPixel.
 * TickPainter.paintAxis then reads the pixels array and pointCount, so render must fill both
 * before it is called.
 */
package axis;

import app.chart.BaseElement;
import app.chart.CalendarDate;
import app.chart.Dimensions;
import app.chart.LabelElement;
import app.chart.Rect2;
import app.chart.StyleConfig;
import app.chart.TimeScales;
import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.LineStyle;
import app.util.MathUtil;
import java.util.Arrays;

/**
 * Holds render state in fields: the pixel buffer, pointCount, position, step and formatIndex are
 * rewritten on each render call and read by the inner painter.
 */
public class AxisRenderer extends BaseElement {

  /**
   * Supplies every range, pixel mapping and tick setting used here, and the label and line drawing
   * calls.
   */
  protected NumericAxis axis;
  public transient TickPainter painter;

  /**
   * Holds the current tick value that the generators advance. After render it holds the last value
   * reached, and that value is passed to paintAxis.
   */
  protected double position;

  private ViewHost context;

  /**
   * Only the first pointCount entries are valid. The buffer starts at 2000 slots and doubles when
   * full.
   */
  public int[] pixels = new int[2000];

  /**
   * Indexes TimeScales.MILLIS_PER_UNIT for date-time axes. It is 26 whenever the axis is not an
   * auto-scaled date axis with a major unit.
   */
  private int formatIndex;

  private int pointCount;

  /**
   * Linear tick spacing, taken from axis.computeAxisLength in render.
   */
  private double step;
  /**
   * Flipped by drawTickLabel on each label when alternate rows are on, so labels switch between
   * two offsets. render resets it to axis.reversed.
   */
  public boolean alternate;
  private LabelFormat tickMode;

  /**
   * A label read from the text cache. valid stays false when there is no entry, and drawLabels
   * then skips that index.
   */
  final class TickLabel {
    boolean valid;
    double value;
    String text;

  }

  /**
   * An inclusive index range of labels. A first value of Integer.MAX_VALUE marks an empty range.
   */
  final class TickRange {
    int first;
    int last;

    public TickRange(int first, int last) {
      this.first = first;
      this.last = last;
    }

  }

  /**
   * setHost runs while painter is still null, so it only stores the host. The painter built
   * afterwards takes axis.chart as its own context.
   */
  public AxisRenderer(NumericAxis axis) {
    super(axis.getHost());
    this.axis = axis;
    setHost(axis.getHost());
    painter = new TickPainter(this.axis);
  }

  /**
   * Walks position upward to maxValue, either multiplying by factor or adding base^(exponent -
   * beforeAfterSide). The exponent is computed once, from the starting position. It returns how
   * many ticks fell inside [minValue, maxValue]. For example, with base 10, a start of 100 and
   * side 1, the exponent is 2 and the offset is 10, giving 100, 110, 120 and so on. When factor is
   * not above 1 the loop is skipped and 0 is returned. addTick(false) is used so that position
   * moves only here.
   */
  private int addTicksInRange(boolean multiply, int beforeAfterSide, double factor) {
    double base = axis.getTickUnitBase();
    double log10value = computeExponent(axis.getTickUnitBase(), position);
    double offset = Math.pow(base, log10value - beforeAfterSide);

    int count = 0;
    if (factor > 1.0) {
      for (; position <= axis.maxValue; ) {
        if (position >= axis.minValue) {
          addTick(false);
          count++;
        }
        if (multiply)
          position *= factor;
        else
          position += offset;
      }
    }
    return count;
  }

  /**
   * Doubles the buffer when it is full, so the 2001st pixel grows it from 2000 to 4000 slots.
   */
  private void addPixel(int pixel) {
    if (pointCount == pixels.length)
      pixels = Arrays.copyOf(pixels, pixels.length * 2);
    pixels[pointCount] = pixel;
    pointCount++;
  }

  /**
   * Draws cached labels inside the range from getLabelRange, and only when that range is not
   * empty.
   */
  private void drawLabels(Rect2 outer) {
    axis.initTextCache();
    TickRange range = getLabelRange(outer);
    if (range.first != Integer.MAX_VALUE) {
      // This local shadows the field. It is flipped for 90 or 270 degree labels and decides
      // whether a label's extent along the axis is its measured width.
      boolean alternate = axis.reversed;
      int orientation = axis.getTickSettings().angle;
      if ((orientation == 90) || (orientation == 270))
        alternate = !alternate;
      int gap = 0;
      int last = -1;
      for (int i = range.first; i <= range.last; i++) {
        TickLabel tickLabel = getLabelAt(i);
        if (tickLabel.valid) {
          double value = tickLabel.value;
          String text = tickLabel.text;
          if (value >= axis.minValue && value <= axis.maxValue) {
            int pixel = axis.valueToPixel(value);
            if (!axis.isDrawGrid())
              addPixel(pixel);
            if (axis.getTickSettings().isVisible() && text.length() != 0) {
              Dimensions field = axis.chart.findField(text);
              int textWidth = field.width;
              int textHeight = field.height;
              // When the flag is false, the extent becomes the font height times the field height.
              if (!alternate)
                textWidth = context.getFormatSettings().getFontHeight() * textHeight;
              // Overlap suppression: absGap is half of the width widened by separation percent
              // times 0.02. With width 40 and separation 50, 40*0.02*50 = 40, so absGap =
              // (40+40)*0.5 = 40. With last = 100, gap = 40 and pixel = 170, the test 170-40 <
              // 100+40 holds and the label is skipped.
              if (axis.getTickSettings().separation != 0 && last != -1) {
                int absGap = (int) ((textWidth + (int) (textWidth * 0.02 * axis.getTickSettings().separation)) * 0.5);
                // Pixels can move up or down the axis, so the clearance is tested on whichever
                // side of the last label the new one lies.
                if (pixel >= last) {
                  if (pixel - absGap < last + gap)
                    continue;  // too close
                } else if (pixel + absGap > last - gap)
                  continue;
                drawTickLabel(pixel, text, null);
                gap = absGap;
              } else {
                drawTickLabel(pixel, text, null);
                // Without separation, gap still records half the width in case later labels are
                // checked, but no label is skipped.
                gap = textWidth / 2;
              }
              // Reached only for drawn labels, because skipped labels continue earlier, so last
              // always refers to a visible label.
              last = pixel;
            }
          }
        }
      }

      // The cache is reset only when a range was drawn.
      axis.textCache.reset(false);
    }
  }

  /**
   * Starts as the empty range that drawLabels tests for.
   */
  private TickRange getLabelRange(Rect2 outer) {
    TickRange range = new TickRange(Integer.MAX_VALUE, -1);
    if (axis.textCache.size() > 0) {
      // entries in the text cache are not supported here
      axis.textCache.itemAt(0);
      throw null;
    }
    return range;
  }

  /**
   * Draws one label per integer from minValue to maxValue. The pixel comes from the mirrored value
   * maxValue - val - 0.5, which places labels half a unit from the integers. With min 0 and max 3,
   * val 0 maps to 2.5 and val 3 maps to -0.5. A parent's resolver may replace the formatted text.
   */
  private void addTickLabels() {
    if (axis.chart.getColumnCount() > 0) {
      int val = (int) axis.minValue;
      for (; val <= axis.maxValue; val++) {
        int pixel = axis.toPixelMin(axis.maxValue - val - 0.5);
        if (!axis.isDrawGrid())
          addPixel(pixel);
        if (axis.getTickSettings().isVisible()) {
          String text = axis.chart.formatValue(val, true);
          if (axis.chart.getParent() != null) {
            text = axis.chart.getParent().getAxisLabelResolver().resolveLabel(axis, null, val, text);
          }
          drawTickLabel(pixel, text, null);
        }
      }
    }
  }

  /**
   * Snaps a date to the precision of a format index and returns non-positive dates unchanged.
   * Format 19 moves days on or after the 15th to the 15th and the rest to the 1st, so the 23rd
   * becomes the 15th. Formats 20 to 24 go to the 1st of the month, and 25 goes to January 1. Other
   * formats keep year, month and day.
   */
  private static CalendarDate adjustFormatPrecision(CalendarDate dt, int format) {
    if (dt.toMillis() <= 0.0)
      return dt;

    int year = dt.getYear();
    int month = dt.getMonth();
    int day = dt.getDayOfMonth();
    switch (format) {
      case 19:
        if (day >= 15)
          day = 15;
        else
          day = 1;
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        day = 1;
        break;
      case 25:
        month = 1;
        day = 1;
        break;
    }
    return new CalendarDate(year, month, day);
  }

  @Override
  public void setHost(ViewHost context) {
    this.context = context;
    if (painter != null)
      painter.setContext(context);
  }

  /**
   * Returns MathUtil.pow(v, digits). computeLogTicks uses it to raise the tick base to an integer
   * exponent.
   */
  private static double roundToPrecision(double v, int digits) {
    return MathUtil.pow(v, digits);
  }

  /**
   * Logarithm of value in the given base, so base 10 and value 1000 give 3.
   */
  private static double computeExponent(double base, double value) {
    return MathUtil.logBase(value, base);
  }

  /**
   * Draws a line only when the tick label style is enabled and has text. The end points depend on
   * preview mode and on reversed.
   */
  private void drawAxisTitle() {
    if (axis.tickLabelStyle != null) {
      if (axis.tickLabelStyle.getEnabled() && axis.tickLabelStyle.getText().length() != 0) {

        Rect2 bounds = axis.getHost().getBounds();
        if (axis.isPreview)
          axis.drawAxisLine(axis.currentOffset, bounds.getBottom());
        else if (axis.reversed)
          axis.drawAxisLine(axis.midPoint, axis.currentOffset);
        else
          axis.drawAxisLine(axis.currentOffset, axis.midPoint);
      }
    }
  }

  private void applyLabelRules() {
    if (axis.getTickSettings().getCustomLabels().size() > 0) {
      // custom labels are not supported here
      axis.getTickSettings().getCustomLabels().get(0);
      throw null;
    }
  }

  /**
   * Records the pixel here only when grid drawing is on. Callers record it when grid drawing is
   * off, so each drawn tick's pixel is stored once either way.
   */
  private void drawTickLabel(int xPixel, String text, LabelElement rule) {
    if (axis.isDrawGrid())
      addPixel(xPixel);

    ViewHost state = axis.chart;
    Canvas2 graphics = state.getFormatSettings();
    // A rule's outline font overrides the tick font.
    graphics.setFont(rule == null ? axis.getTickSettings().getFont() : rule.getOutline());
    graphics.getBrush().setVisible(false);

    // Preview mode draws 3D text. The position is raised by half the font height when the arc ends
    // at 360 or the grid is shown. On the non-opposite side, the offset also subtracts 2 plus half
    // the width of "W".
    if (axis.isPreview) {
      graphics.setDirection(axis.getDirection());
      int curveMod = 0;
      if (state.getContext().getArcEnd() == 360 || state.getContext().isShowGrid())
        curveMod = graphics.getFontHeight() / 2;
      int offset = axis.isOpposite() ? axis.getTickSettings().labelOffset : axis.getTickSettings().labelOffset - 2 - this.context.getFormatSettings().textWidth("W") / 2;
      graphics.textOut3D(offset, getLabelBaseline(), xPixel + curveMod, text);

    } else {
      int yPixel;
      // Alternating rows: with labelOffset 10, font height 12, reversed and not opposite,
      // successive labels go to 10, 22, 10 and so on, since the field starts equal to reversed and
      // flips each call.
      if (axis.getTickSettings().isAlternate()) {
        if (alternate)
          yPixel = axis.getTickSettings().labelOffset;
        else {
          if (axis.reversed) {
            if (axis.isOpposite())
              yPixel = axis.getTickSettings().labelOffset - graphics.getFontHeight();
            else
              yPixel = axis.getTickSettings().labelOffset + graphics.getFontHeight();
          } else {
            if (axis.isOpposite())
              yPixel = axis.getTickSettings().labelOffset + axis.computeLabelSpacing();
            else
              yPixel = axis.getTickSettings().labelOffset - axis.computeLabelSpacing();
          }
        }
        alternate = !alternate;
      } else
        yPixel = axis.getTickSettings().labelOffset;
      // reversed swaps which coordinate gets the tick pixel and which gets the label offset.
      if (axis.reversed)
        axis.drawLabel(xPixel, yPixel, axis.getTickSettings().angle, text, rule);
      else
        axis.drawLabel(yPixel, xPixel, axis.getTickSettings().angle, text, rule);
    }
  }

  /**
   * Returns an invalid label when the cache is empty.
   */
  private TickLabel getLabelAt(int index) {
    TickLabel tickLabel = new TickLabel();
    tickLabel.valid = false;
    if (axis.textCache.size() > 0) {
      // entries in the text cache are not supported here
      axis.textCache.itemAt(0);
      throw null;
    }
    return tickLabel;
  }

  /**
   * Measures the gap inward from the bottom edge on the opposite side and from the top edge
   * otherwise.
   */
  private int getLabelBaseline() {
    if (axis.isOpposite()) {
      return this.context.getBounds().getBottom() - axis.computeGap();
    }
    return this.context.getBounds().getTop() + axis.computeGap();
  }

  /**
   * Draws a tick at position when its pixel lies strictly between pixelStart and pixelEnd, or
   * always when ignoreBounds is set. With update set, position is advanced through roundFor, which
   * the descending loop in computeLinearTicks depends on to end.
   */
  private void addTick(boolean update) {
    int pixel = axis.valueToPixel(position);
    if (axis.getTickSettings().ignoreBounds || pixel > axis.pixelStart && pixel < axis.pixelEnd) {
      if (!axis.isDrawGrid())
        addPixel(pixel);
      if (axis.getTickSettings().isVisible())
        drawTickLabel(pixel, axis.getTickSettings().getLabelText(position), null);
    }
    if (update)
      position = axis.roundFor(false, position, step, formatIndex);
  }

  /**
   * Generates ticks from maxValue downward. position first holds maxValue divided by step, and the
   * 10000 bound on span/step caps the work.
   */
  private void computeLinearTicks() {
    position = axis.maxValue / step;
    if (Math.abs(axis.span / step) < 10000) {
      int firstPosition;
      // Auto-scaled date axes with a format index above 15, other than 26, start from maxValue
      // snapped by adjustFormatPrecision.
      if (axis.autoScale && axis.getTickSettings().isDateTime() && (firstPosition = formatIndex) != 26 && firstPosition > 15) {
        CalendarDate date = new CalendarDate(axis.maxValue);
        date = adjustFormatPrecision(date, formatIndex);
        position = date.toMillis();
      } else {
        // With round-first and a non-zero range, the start becomes step times the truncated
        // quotient: max 97 and step 10 give 9.7, then 9, then 90.
        if (Double.compare(axis.minValue, axis.maxValue) != 0 && axis.getTickSettings().isRoundFirst()) {
          position = step * (int) position;
        } else
          position = axis.maxValue;
      }
      // Brings a start above maxValue back into range.
      while (position > axis.maxValue)
        position = axis.roundFor(false, position, step, formatIndex);

      // A zero-span axis gets exactly one tick.
      if (axis.isZeroSpan) {
        addTick(false);
        return;
      }

      // When a resolver exists, position is shifted by the value it returns, and then by the value
      // it returns for the shifted point.
      if (axis.getHost().getParent() != null && axis.getHost().getParent().getAxisLabelResolver() != null) {
        Sample sample = new Sample(-1, position, false);
        axis.getHost().getParent().getAxisLabelResolver().resolveValue(axis, -1, sample);
        double next = position + sample.getValue();
        sample = new Sample(-1, next, false);
        axis.getHost().getParent().getAxisLabelResolver().resolveValue(axis, -1, sample);
        position += sample.getValue();
      }

      // A range below minPositive, or a step too small to change position in double precision (for
      // example 1e20 minus 1), yields one tick and avoids an endless loop.
      if (Math.abs(axis.maxValue - axis.minValue) < axis.minPositive ||
          Double.compare(position, position - step) == 0) {
        addTick(false);
        return;
      }

      // Lower stopping point just under minValue: with min 0 and minPositive 0.001 it is
      // -0.001/1.001, about -0.000999.
      double adjust = (axis.minValue - axis.minPositive) / (1 + axis.minPositive);

      // A scale strategy may move position before each tick, so the bound is checked again before
      // adding.
      for (; position >= adjust; ) {
        if (axis.getScaleStrategy() != null) {
          Model container = new Model(position);
          axis.getScaleStrategy().adjust(axis, container);
          position = container.getValue();

          if (position >= adjust)
            addTick(true);

        } else
          addTick(true);
      }
    }
  }

  /**
   * Asks the parent's resolver for a value for each index in turn, starting from minValue. Without
   * a parent, prior stays valid and the method falls back to computeTicks at once. Otherwise the
   * loop ends when the resolver returns a valid sample (falling back only at index 0) or after
   * 2000 indices. Values within 1e-7 of the range get a tick.
   */
  private void computeResolverTicks() {
    position = axis.minValue;
    Sample prior = new Sample();
    prior.setValid(true);
    int idx = 0;
    boolean good;
    do {
      if (axis.chart.getParent() != null) {
        prior = axis.chart.getParent().getAxisLabelResolver().resolveValue(axis, idx, prior);
        position = prior.getValue();
      }
      if (prior.isValid()) {
        if (idx == 0)
          computeTicks();
        return;
      }
      good = position >= axis.minValue - 0.0000001 && position <= axis.maxValue + 0.0000001;
      if (good)
        addTick(false);
      idx++;
    } while ((good || !prior.isValid()) && idx < 2000);
  }

  /**
   * The logarithmic path is used only for a log-scale axis whose major unit is 0.
   */
  private void computeTicks() {
    if (!(axis.isLogScale() && axis.getMajorUnit() == 0)) {
      computeLinearTicks();
      return;
    }
    computeLogTicks();
  }

  /**
   * Generates log ticks starting from base raised to the rounded exponent of minValue. A
   * non-positive minimum is replaced (0 by 0.1, a negative value by 1e-10) and the log scale is
   * refreshed before use. Equal bounds produce no ticks.
   */
  private void computeLogTicks() {
    if (axis.minValue == axis.maxValue)
      return;
    if (axis.minValue <= 0) {
      if (axis.minValue == 0)
        axis.minValue = 0.1;
      else
        axis.minValue = 0.0000000001;
      axis.updateLogScale();
      position = axis.minValue;
    } else {
      double log10value = computeExponent(axis.getTickUnitBase(), axis.minValue);
      log10value = MathUtil.round(log10value);
      // With base 10 and min 35 the exponent is about 1.54, which MathUtil.round turns into an
      // integer n, and position becomes 10^n.
      position = roundToPrecision(axis.getTickUnitBase(), (int) log10value);
    }

    boolean drawSubMinorTicks = axis.ruleSettings != null && axis.ruleSettings.isEnabled();

    if (drawSubMinorTicks) {

      // go one actual log value below either the first computed position or
      // the minValue.
      double minP = position;

      // With min 35 and base 10, minP becomes 10^(1.54-1), about 3.5. It lies below min, so a
      // leading pixel is recorded for the painter's minor ticks.
      if (position >= axis.minValue) {
        double log10value = computeExponent(axis.getTickUnitBase(), axis.minValue);
        minP = Math.pow(axis.getTickUnitBase(), log10value - 1);
      }

      if (minP < axis.minValue)
        addPixel(axis.valueToPixel(minP));
    }

    double start = position;
    // Tries whole powers first. If none lands in range, it restarts and steps by
    // base^(exponent-1). With min 200 and max 800 in base 10, a start of 100 gives 100 then 1000,
    // so no tick. The retry adds 200, 210 and onward to 800.
    if (addTicksInRange(true, 0, axis.getTickUnitBase()) == 0) {
      position = start;
      addTicksInRange(false, 1, axis.getTickUnitBase());
    }

    // position now lies just past maxValue, so one trailing pixel closes the last minor-tick
    // interval.
    if (drawSubMinorTicks) {
      if (position > axis.maxValue)
        addPixel(axis.valueToPixel(position));
    }
  }

  /**
   * Runs one full pass: it positions the axis if asked, draws the title line, generates ticks and
   * labels into the pixel buffer, and then paints.
   */
  public void render(boolean needsPosition) {
    axis.autoScale = axis.isLogAllowed();

    if (needsPosition) {
      int pos = axis.getPixelPosition(axis.chart.getBounds());
      axis.axisPosition = axis.applyOffset(pos, axis.chart.getBounds());
    }

    drawAxisTitle();
    // Resetting the count discards pixels from the previous render while keeping the grown buffer.
    pointCount = 0;

    alternate = axis.reversed;
    if (axis.getTickSettings().getCustomLabels().size() != 0) {
      applyLabelRules();
    } else if ((tickMode = axis.getLabelAlignment()) != LabelFormat.SCIENTIFIC) {

      context.getFormatSettings().setFont(axis.getTickSettings().getFont());
      step = axis.computeAxisLength();
      if (axis.autoScale && axis.getTickSettings().isDateTime() && axis.getMajorUnit() != 0) {
        // Starting from the major unit's index, the format index climbs until that unit's
        // milliseconds cover the step, stopping at 25. Index 26 is left unchanged.
        formatIndex = NumericAxis.findBaseUnitIndex(axis.getMajorUnit());

        if (formatIndex != 26) {
          while (step > TimeScales.MILLIS_PER_UNIT[formatIndex] && formatIndex != 25)
            formatIndex++;
        }
      } else
        formatIndex = 26;

      // Date formats 19 to 25 proceed even when step is not positive.
      if ((step > 0.0)
          || (formatIndex >= 19 && formatIndex <= 25)) {
        if (axis.maxValue >= axis.minValue) {
          // PERCENT uses resolver ticks, CURRENCY uses cached labels, and CUSTOM uses per-integer
          // labels for a smooth preview line or cached labels otherwise. Any other alignment
          // records no ticks.
          if (tickMode == LabelFormat.PERCENT)
            computeResolverTicks();
          else if (tickMode == LabelFormat.CURRENCY)
            drawLabels(axis.chart.getBounds());
          else if (tickMode == LabelFormat.CUSTOM) {
            if (axis.isPreview && ((SmoothLine) axis).isSmooth())
              addTickLabels();
            else
              drawLabels(axis.chart.getBounds());
          }
        }
      }
    }
    // Called on every render, even with pointCount 0, so the axis line and paddings still draw.
    painter.paintAxis(pixels, pointCount, position);
  }

  /**
   * Draws everything from the pixel list and writes the count back into the outer pointCount.
   */
  public final class TickPainter {

    /**
     * Aliases the outer pixels array, so valid entries are bounded by pointCount, not by the array
     * length.
     */
    private int[] positions;
    private Rect2 bounds;
    private Canvas2 graphics;
    private StyleConfig stroke;

    /**
     * The axis size from the data model. It shifts lines on the non-opposite side.
     */
    private int offset;
    /**
     * Copied from the context's animated flag. It selects the 3D line variants.
     */
    private boolean inverted;
    private ViewHost context;
    private NumericAxis axis;

    public TickPainter(NumericAxis ax) {
      if (ax != null) {
        this.axis = ax;
        setContext(axis.chart);
      }
    }

    /**
     * Draws only strictly inside the axis pixel range. autoTicks chooses a full tick mark over a
     * segment the length of the start padding.
     */
    private void drawTickAt(int xPosition, boolean autoTicks) {
      if (xPosition > axis.pixelStart && xPosition < axis.pixelEnd) {
        if (autoTicks) {
          axis.getRuleSettings();
          drawTickMark(xPosition);
        } else
          drawSegment(xPosition, 1, axis.getStartPadding().length);
      }
    }

    /**
     * Places the line along the back wall in preview, horizontally when reversed, and vertically
     * otherwise, each shifted by offset or wall size depending on the side.
     */
    private void drawAxisLine() {
      if (axis.isPreview) {
        int y;
        if (axis.isOpposite())
          y = bounds.getBottom() + context.getDataModel().sizeOf(context.getStyle().getBackWall())
              - axis.gapPixels;
        else
          y = bounds.getTop() - axis.gapPixels;
        graphics.line3D(axis.axisPosition, y, axis.pixelStart, axis.axisPosition, y,
            axis.pixelEnd);
      } else {
        if (axis.reversed) {
          if (axis.isOpposite())
            graphics.horizontalLine3D(axis.pixelStart, axis.pixelEnd, axis.axisPosition,
                axis.gapPixels);
          else {
            graphics.horizontalLine3D(axis.pixelStart - context.getDataModel().sizeOf(context.getStyle().getLeftWall()),
                axis.pixelEnd, axis.axisPosition + offset, axis.gapPixels);
          }
        } else {
          int dir = axis.isOpposite() ? offset : -offset;
          graphics.verticalLine3D(axis.axisPosition + dir, axis.pixelStart,
              axis.pixelEnd + context.getDataModel().sizeOf(context.getStyle().getBackWall()),
              axis.gapPixels);
        }
      }
    }

    private void drawTickMark(int pixel) {
      // Defaults to the top of the bounds. When the style has axes, it becomes the pixel of the
      // first axis's upper bound, which is used only for reversed 3D ticks on the non-opposite
      // side.
      int bottom = bounds.getTop();

      if (AxisRenderer.this.context.getStyle().getAxes().size() > 0) {
        bottom = AxisRenderer.this.context.getStyle().getAxes().get(0).valueToPixel(
            AxisRenderer.this.context.getStyle().getAxes().get(0).getUpperBound());
      }

      if (pixel > axis.pixelStart && pixel < axis.pixelEnd) {

        if (axis.isPreview) {
          graphics.verticalLine3D(bounds.getLeft(), bounds.getTop(), bounds.getBottom(),
              pixel);
          graphics.horizontalLine3D(bounds.getLeft(), bounds.getRight(),
              bounds.getBottom(), pixel);
        } else if (axis.reversed) {
          if (inverted) {
            if (axis.isOpposite()) {
              graphics.verticalLine3D(pixel, bounds.getTop(), bounds.getBottom(),
                  stroke.getScratchB());
            } else {
              if (context.getStyle().is3D()) {
                graphics.zLine(pixel, axis.axisPosition, 0, stroke.getScratchB());
                if (axis.reversed && !axis.isOpposite()) {
                  graphics.verticalLine3D(pixel, bottom, bounds.getBottom(), stroke.getScratchB());
                } else
                  graphics.verticalLine3D(pixel, bounds.getTop(), bounds.getBottom(),
                      stroke.getScratchB());
              } else {
                graphics.verticalLine3D(pixel, bounds.getTop(), bounds.getBottom(), 0);
              }
            }
          } else {
            graphics.verticalLine(pixel, getLabelEdge(true), getLabelEdge(false));

          }
        } else {
          if (inverted) {
            if (axis.isOpposite())
              graphics.horizontalLine3D(bounds.getLeft(), bounds.getRight(), pixel,
                  stroke.getScratchB());
            else {
              if (context.getStyle().is3D()) {
                graphics.zLine(axis.axisPosition, pixel, 0, stroke.getScratchB());
                // In 3D, hidden ticks add a full-span line, and a hidden line adds a shortened
                // depth line scaled by size percent: 100 at 40% gives 40. It is skipped when the
                // size is unchanged.
                if (!axis.showTicks) {
                  if (axis.reversed) {
                    graphics.verticalLine3D(pixel, bounds.getTop(), bounds.getBottom(),
                        stroke.getScratchB());
                  } else
                    graphics.horizontalLine3D(bounds.getLeft(), bounds.getRight(), pixel,
                        stroke.getScratchB());
                }
                if (!axis.showLine) {
                  int size = MathUtil.round(stroke.getScratchB() * axis.scaleSettings.getSizePercent() * 0.01);
                  if (size != stroke.getScratchB()) {
                    if (axis.reversed) {
                      graphics.zLine(pixel, axis.axisPosition, size, stroke.getScratchB());
                    } else
                      graphics.zLine(axis.axisPosition, pixel, size, stroke.getScratchB());
                  }
                }
              } else
                graphics.horizontalLine3D(bounds.getLeft(), bounds.getRight(), pixel, 0);
            }
          } else {
            graphics.horizontalLine(getLabelEdge(false), getLabelEdge(true), pixel);
          }
        }
      }
    }

    /**
     * Ties the span to the parent axis's bounds when the tick unit is automatic. The inverted flag
     * swaps which bound maps to which edge. Otherwise it uses the bounds edges.
     */
    private int getLabelEdge(boolean bottom) {
      if (axis.isAutoTickUnit() && axis.getParentAxis() != null) {
        if (bottom && !axis.getParentAxis().isInverted() || !bottom && axis.getParentAxis().isInverted())
          return axis.getParentAxis().valueToPixel(axis.getParentAxis().getUpperBound());
        else
          return axis.getParentAxis().valueToPixel(axis.getParentAxis().getLowerBound());
      }
      if (axis.reversed) {
        if (bottom)
          return bounds.getTop();
        else
          return bounds.getBottom();
      } else {
        if (bottom)
          return bounds.getRight() - 1;
        else
          return bounds.getLeft();
      }
    }

    /**
     * Draws a short segment of the given length starting offset pixels from the axis line. The
     * side and orientation follow preview, opposite and reversed. drawLineSet passes negative
     * values for inner padding, which flips the segment to the other side.
     */
    private void drawSegment(int xPosition, int offset, int length) {
      if (axis.isPreview) {
        int y = axis.axisPosition;
        if (axis.isOpposite()) {
          if (inverted)
            graphics.horizontalLine3D(y + offset, y + offset + length,
                AxisRenderer.this.getLabelBaseline(), xPosition);
          else {
            graphics.horizontalLine(y + offset, y + offset + length,
                AxisRenderer.this.getLabelBaseline());
          }
        } else {
          if (inverted)
            graphics.horizontalLine3D(y - offset, y - offset - length,
                AxisRenderer.this.getLabelBaseline(), xPosition);
          else
            graphics.horizontalLine(y - offset, y - offset - length,
                AxisRenderer.this.getLabelBaseline());
        }
      } else if (axis.isOpposite()) {
        int basec = axis.axisPosition;
        if (axis.reversed) {
          if (inverted)
            graphics.verticalLine3D(xPosition, basec - offset, basec - offset
                - length, axis.gapPixels);
          else
            graphics.verticalLine(xPosition, basec - offset, basec - offset - length);
        } else {
          if (inverted)
            graphics.horizontalLine3D(basec + offset, basec + offset + length, xPosition, axis.gapPixels);
          else {
            graphics.horizontalLine(basec + offset, basec + offset + length, xPosition);
          }
        }
      } else {
        // Non-opposite segments also clear the painter's axis-size offset.
        int yoffset = offset + this.offset;
        int bases = axis.axisPosition;
        if (axis.reversed) {
          if (inverted)
            graphics.verticalLine3D(xPosition, bases + yoffset, bases + yoffset + length, axis.gapPixels);
          else {
            graphics.verticalLine(xPosition, bases + yoffset, bases + yoffset + length);
          }
        } else {
          if (inverted)
            graphics.horizontalLine3D(bases - yoffset, bases - yoffset - length, xPosition, axis.gapPixels);
          else {
            graphics.horizontalLine(bases - yoffset, bases - yoffset - length, xPosition);
          }
        }
      }
    }

    /**
     * Draws minor ticks between recorded positions and needs at least two. Linear axes split each
     * gap evenly: positions 100 and 200 with 4 minor ticks give subinterval 0.2 and ticks at 180,
     * 160, 140 and 120. The same spacing is also extended before the first and after the last
     * position. Log axes step in values: x = 10 and base 10 give an offset of (100-10)*0.2 = 18,
     * so ticks at 28, 46, 64 and 82, stopping past maxValue.
     */
    private void drawGrid(LineStyle guideStyle, boolean autoTicks) {
      if (AxisRenderer.this.pointCount > 0) {
        if (guideStyle.isEnabled()) {
          graphics.setPen(guideStyle);
          double subinterval = 1.0 / (axis.getMinorTickCount() + 1);
          if (AxisRenderer.this.pointCount > 1) {
            if (!axis.isLogScale()) {
              // draw before first and after last
              double offset = (positions[1] - positions[0]) * 1.0 * subinterval;
              for (int i = 1; i <= axis.getMinorTickCount(); i++) {
                int iOffset = (int) (i * offset);
                // draw tick before the first
                drawTickAt(positions[0] - iOffset, autoTicks);
                // draw tick after the last
                drawTickAt(positions[AxisRenderer.this.pointCount - 1] + iOffset, autoTicks);
              }
            }

            for (int i = 1; i <= AxisRenderer.this.pointCount - 1; i++) {
              if (axis.isLogScale()) {
                double exponent = axis.pixelToValue(positions[i - 1]);
                double offset = (axis.getTickUnitBase() * exponent - exponent) * subinterval;
                for (int minor = 1; minor <= axis.getMinorTickCount(); minor++) {
                  exponent += offset;
                  if (exponent <= axis.maxValue) {
                    drawTickAt(axis.valueToPixel(exponent), autoTicks);
                  } else
                    break;
                }
              } else {
                double delta = 1.0 * (positions[i] - positions[i - 1]);
                double baseDelta = delta * subinterval;
                for (int period = 1; period <= axis.getMinorTickCount(); period++) {
                  int position = this.positions[i] - (int) (period * baseDelta);
                  drawTickAt(position, autoTicks);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Draws one segment per recorded pixel and does nothing when the length is zero.
     */
    private void drawLineSet(LineStyle borderLine, int multiplier, int gap) {
      if (borderLine.isEnabled() && gap != 0) {
        graphics.setPen(borderLine);
        for (int i = 0; i < AxisRenderer.this.pointCount; i++) {
          int iOffset = positions[i];
          drawSegment(iOffset, multiplier, gap);
        }
      }
    }

    public void drawMajorTicks(int end) {
      graphics.setPen(axis.getScaleSettings());
      // An empty pen color falls back to a fixed default so the marks stay visible.
      if (graphics.getPen().getColor().isEmpty()) {
        graphics.getPen().setColor(ArgbColor.WHITE_SMOKE_ALIAS);
      }
      for (int i = 0; i < AxisRenderer.this.pointCount; i++) {
        // Marks every frequency-th position. Centered marks sit midway between a position and the
        // one before, so 100 and 140 give 120, and index 0 gets none.
        if (i % axis.getScaleSettings().getFrequency() == 0) {
          if (axis.getScaleSettings().centered) {
            if (i > 0) {
              int pos = this.positions[i] + this.positions[i - 1];
              drawTickMark((int) (pos * 0.5));
            }
          } else {
            drawTickMark(this.positions[i]);
          }
        }
      }
    }

    /**
     * Refreshes the context, canvas and stroke from axis.chart on each call before drawing. The
     * order is: axis line, end padding, major ticks, inner padding on the opposite side,
     * start-padding minor ticks, and then rule minor ticks when rules exist.
     */
    public void paintAxis(int[] pixels, int end, double position) {
      this.context = axis.chart;
      graphics = this.context.getFormatSettings();
      stroke = this.context.getContext();
      inverted = stroke.isAnimated();
      positions = pixels;

      AxisRenderer.this.pointCount = end;
      bounds = this.context.getBounds();

      graphics.getBrush().setVisible(false);

      offset = this.context.getDataModel().sizeOf(axis);

      if (axis.getTitleStyle().isEnabled()) {
        graphics.setPen(axis.titleStyle);
        drawAxisLine();
      }

      drawLineSet(axis.getEndPadding(), 1, axis.getEndPadding().length);

      if (axis.getScaleSettings().isEnabled())
        drawMajorTicks(AxisRenderer.this.pixels.length);

      drawLineSet(axis.getInnerPadding(), -1, -axis.getInnerPadding().length);

      drawGrid(axis.getStartPadding(), false);
      if (axis.ruleSettings != null)
        drawGrid(axis.getRuleSettings(), true);
    }

    /**
     * Only stores the host. paintAxis overwrites it with axis.chart anyway.
     */
    public void setContext(ViewHost context) {
      this.context = context;
    }
  }

}
