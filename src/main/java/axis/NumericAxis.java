/*
 * Maps data values on a chart axis to pixel positions and back, picks tick step sizes, and lays
 * out and draws the axis title and tick labels. Bounds come from fillBounds, either fixed or
 * computed by the host, and flow through updateBounds into minValue and maxValue. recalcScale
 * combines those with pixelStart and pixelEnd into the cached span, pixels-per-unit and log fields
 * that the mapping methods read, so it must run again after either side changes. Callers reach the
 * linear, logarithmic or preview mapping through the scale strategy. Layout methods shrink one
 * Rect2 in place while placing the title and labels, and record the results in currentOffset,
 * axisPosition and tickSettings.gap3.
 */
package axis;

import app.chart.BaseElement;
import app.chart.CalendarDate;
import app.chart.Dimensions;
import app.chart.DoubleRange;
import app.chart.LabelElement;
import app.chart.Rect2;
import app.chart.TimeScales;
import app.chart.Toggle;
import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.Canvas2;
import app.chart3d.IntPoint;
import app.chart3d.LabelStyle;
import app.chart3d.LineStyle;
import app.chart3d.LineStyle2;
import app.chart3d.TextStyle;
import app.render.RenderCache;
import app.text.TextSymbols;
import app.util.MathUtil;

import java.math.BigDecimal;
import java.text.DateFormat;

public class NumericAxis extends BaseElement {
   /**
    * Shared initial strategy; each constructor replaces it through initScaleStrategy with one
    * bound to the new instance.
    */
   private static final transient ScaleStrategy DEFAULT_SCALE_STRATEGY = new DefaultScaleStrategy();
   /**
    * Pixel coordinate of the axis line across the axis, set by layoutLabels when ticks are not
    * drawn and used by buildRect for hit testing.
    */
   transient int axisPosition;
   private int lowerPadding;
   private int upperPadding;
   protected TickLabelStyle tickLabelStyle;
   /**
    * Pixel offset across the axis where the title is placed; layoutLabels sets it and then applies
    * applyOffset to it.
    */
   transient int currentOffset;
   protected Marker scaleSettings;
   public transient boolean layoutPending;
   public transient boolean paintPending;
   protected LineStyle ruleSettings;
   private PaddingStyle startPadding;
   private PaddingStyle endPadding;
   private PaddingStyle innerPadding;
   protected boolean inverted;
   /**
    * Acts as the percentage of the host extent at which pixelStart begins, as used by
    * computePadding.
    */
   private double tickSpacing;
   /**
    * Axis offset, applied by applyOffset as a percentage of the plot extent when offsetMode is OFF
    * and as pixels otherwise.
    */
   private double offsetRatio;
   protected double percentOfSize;
   protected transient boolean autoScale;
   /**
    * Pixels per natural-log unit on a log scale; zero when logSpan is zero.
    */
   private transient double scaleFactor;
   /**
    * Pixels per data unit on a linear scale; zero when the span is zero, so zero-span mappings
    * return midPoint instead.
    */
   private transient double pixelsPerUnit;
   /**
    * Centre pixel of the axis, returned by the mappings when there is no span to spread values
    * over.
    */
   transient int midPoint;
   private transient double logMax;
   private transient double logMin;
   transient double maxValue;
   transient double minValue;
   transient double span;
   transient double logSpan;
   /**
    * Cached by recalcScale so the mapping methods can short-circuit without comparing doubles
    * again.
    */
   public transient boolean isZeroSpan;
   public int axisIndex;
   transient RenderCache textCache;
   public transient int pixelStart;
   private NumericAxis parentAxis;
   public transient int pixelEnd;
   public transient int pixelLength;
   public transient boolean isPreview;
   /**
    * Pixel padding derived from percentOfSize by computeGap and passed to label drawing as the
    * justification height.
    */
   public transient int gapPixels;
   /**
    * Smallest step computeMajorUnit will return, set to 1e-12 by initMinPositive.
    */
   transient double minPositive;
   private double majorUnit;
   private double upperBound;
   private double lowerBound;
   private boolean logScale;
   private boolean drawGrid = false;
   protected boolean drawLine = true;
   private boolean minAutomatic = true;
   private boolean maxAutomatic = true;
   private boolean labelAutomatic = true;
   /**
    * Divisor applied to auto-hidden step sizes on log axes, in place of 2 on linear axes.
    */
   private double tickUnitBase = 10.0D;
   private boolean markerVisible = false;
   private boolean autoSpan = false;
   private int minorTickCount = 3;
   private boolean labelsVisible = true;
   protected boolean drawTicks = true;
   /**
    * Percentage of the host extent at which pixelEnd is placed; 100 makes the axis span the full
    * extent.
    */
   private double maxPercent = 100.0D;
   private Toggle offsetMode = Toggle.OFF;
   protected transient ScaleStrategy scaleStrategy = NumericAxis.DEFAULT_SCALE_STRATEGY;
   private ValueLabel tickSettings = new ValueLabel(this);
   public transient AxisRenderer lineSettings = new AxisRenderer(this);
   protected GridLine titleStyle;
   protected boolean reversed;
   private boolean opposite;

   /**
    * The order here matters: the title style needs the host, and the scale strategy is installed
    * last so the instance is fully set up.
    */
   public NumericAxis(ViewHost host) {
      super(host);
      this.titleStyle = new GridLine(host);
      this.initMinPositive();
      this.initScaleStrategy();
   }

   public NumericAxis(boolean reversed, boolean opposite, ViewHost host) {
      this(host);
      this.reversed = reversed;
      this.opposite = opposite;
      this.initScaleStrategy();
   }

   /**
    * Gives the label format used when the tick settings ask for DECIMAL: SCIENTIFIC normally and
    * CUSTOM in preview mode.
    */
   private LabelFormat resolveAlignment() {
      LabelFormat resolvedAlignment = LabelFormat.SCIENTIFIC;
      if (this.isPreview) {
         resolvedAlignment = LabelFormat.CUSTOM;
         if (this.host.pendingErrors() > 0) {
            this.host.reportError(0);
            throw new NullPointerException();
         }
      } else if (this.host.pendingErrors() > 0) {
         this.host.reportError(0);
         throw new NullPointerException();
      }

      return resolvedAlignment;
   }

   /**
    * Picks a step that fits no more than yDivisions ticks over the span. Example: with majorUnit
    * unset, span 100 and 4 divisions, the first try is 100/5 = 20, which gives 5 ticks; niceStep
    * raises it to 50, which gives 2 ticks, and 50 is returned.
    */
   private double computeMajorUnit(int yDivisions) {
      double newTick;
      if ((newTick = this.majorUnit) <= 0.0D) {
         if (this.span == 0.0D) {
            newTick = 1.0D;
         } else {
            newTick = Math.abs(this.span) / (double)(yDivisions + 1);
            if (this.isTickVisible(yDivisions)) {
               newTick = Math.max(1.0D, newTick);
            }
         }
      }

      // Starts one above the limit so that, if the loop body never rounds a count, the guard still
      // sees too many ticks.
      int ticks = yDivisions + 1;
      if (Double.isInfinite(this.span)) {
         return 1.0D;
      }

      boolean isInf;
      if (this.tickSettings.size >= 0) {
         // grow the step until the tick count fits the requested divisions
         do {
            double tmpAutoTick = this.span / newTick;
            // Ratios beyond int range cannot be rounded to a count, so the step is simply enlarged
            // again.
            if (Math.abs(tmpAutoTick) < 2.147483647E9D) {
               ticks = MathUtil.round(tmpAutoTick);
               if (ticks > yDivisions) {
                  newTick = this.niceStep(newTick);
               }
            } else {
               newTick = this.niceStep(newTick);
            }

            isInf = Double.isInfinite(newTick);
         } while (ticks > yDivisions && newTick <= this.span && !isInf);
      } else {
         isInf = false;
      }

      // An infinite step collapses to a single step covering the whole span; otherwise the step
      // never drops below minPositive.
      return isInf ? this.span : Math.max(newTick, this.minPositive);
   }

   // moves the date back by the given number of months, to the first day of that month
   private DateTriple addMonths(int day, int year, int month, int numMonth) {
      if (month > day) {
         month -= day;
      } else {
         --numMonth;
         month = 12 - (day - month);
      }

      return new DateTriple(numMonth, month, 1);
   }

   private DateTriple addMonthsToDate(int offset, DateTriple date) {
      return this.addMonths(offset, date.day, date.month, date.year);
   }

   /**
    * The end argument is the host extent, not an end pixel. Example: start 10, extent 500,
    * tickSpacing 0 and maxPercent 100 give pixelStart 10 and pixelEnd 510.
    */
   private void computePadding(int start, int end) {
      double scale = (double)end * 0.01D;
      this.pixelStart = MathUtil.round(this.tickSpacing * scale) + start;
      this.pixelEnd = start + MathUtil.round(scale * this.maxPercent);
   }

   /**
    * Returns a when reversed and inverted agree and b when they differ, so the two flags cancel
    * each other when both are set.
    */
   private double selectByInversion(double a, double b) {
      return this.reversed && this.inverted || !this.reversed && !this.inverted?a:b;
   }

   // draws values in E notation as mantissa plus a smaller, raised exponent
   private String drawRotatedLabel(int x, int y, int style, String text) {
      // Character code 69 is 'E'; upper-casing the text first also catches a lower-case exponent
      // marker.
      Canvas2 canvas = this.host.getFormatSettings();
      int exIndex;
      if ((exIndex = text.toUpperCase().indexOf(69)) == -1) {
         canvas.drawText(x, y, style, text);
      } else {
         int mantissaEnd;
         String preEx;
         String postEx;
         // A text that starts with the marker keeps its first character as the mantissa, so
         // neither part is empty.
         if ((mantissaEnd = exIndex - 1) < 0) {
            preEx = text.substring(0, 1);
            postEx = text.substring(1);
         } else {
            preEx = text.substring(0, exIndex);
            postEx = text.substring(exIndex + 1);
         }

         // The exponent is drawn at a quarter smaller than the original size and raised by about
         // half a line. The original size is restored after each branch so later text is
         // unaffected.
         int origFontSize = canvas.getTextStyle().getSize();
         int shiftBase = origFontSize - 1;
         if (canvas.getAlignment() == LabelStyle.START) {
            canvas.drawText(x, y, style, preEx);
            float width = canvas.measureText(preEx) + 1;
            canvas.getTextStyle().setSize(canvas.getTextStyle().getSize() - (int)((double)origFontSize * 0.25D));
            canvas.drawText((int)(x + width), (int)((double)y - 0.5D * (double)shiftBase) + 2, style, postEx);
            canvas.getTextStyle().setSize(origFontSize);
         } else {
            canvas.getTextStyle().setSize(canvas.getTextStyle().getSize() - (int)((double)origFontSize * 0.25D));
            canvas.drawText(x, y - (int)(0.5D * (double)shiftBase) + 2, style, postEx);
            float width = canvas.measureText(postEx) + 1;
            canvas.getTextStyle().setSize(origFontSize);
            canvas.drawText((int)(x - width), y, style, preEx);
         }
      }

      return text;
   }

   /**
    * A nonzero width is a fixed size and is returned unchanged. Otherwise the label's extent is
    * measured: on a reversed axis, text at 0 or 180 degrees contributes its line height and other
    * angles its width; on other axes, 90 or 270 degrees gives the height. Empty text falls back to
    * computeLabelSpacing with the style applied first.
    */
   private int computeLabelWidth(TextStyle textStyle, int rotation, String textToSize, int width) {
      if (width != 0) {
         return width;
      } else {
         Canvas2 canvas = this.host.getFormatSettings();
         int textWidth;
         if (this.reversed) {
            if (rotation != 0 && rotation != 180) {
               if (textToSize.length() == 0) {
                  canvas.setTextStyle(textStyle);
                  textWidth = this.computeLabelSpacing();
               } else {
                  textWidth = canvas.getStyledTextWidth(textStyle, textToSize);
               }
            } else {
               textWidth = canvas.getStyleHeight(textStyle);
            }
         } else if (rotation != 90 && rotation != 270) {
            if (textToSize.length() == 0) {
               canvas.setTextStyle(textStyle);
               textWidth = this.computeLabelSpacing();
            } else {
               textWidth = canvas.getStyledTextWidth(textStyle, textToSize);
            }
         } else {
            textWidth = canvas.getStyleHeight(textStyle);
         }

         return textWidth;
      }
   }

   /**
    * Finds the highest unit index at or below 24 whose table entry lies within the first entry of
    * timeDiff. It returns 26, an index past every scanned entry, when none matches.
    */
   public static int findBaseUnitIndex(double timeDiff) {
      for(int idx = 24; idx >= 0; --idx) {
         if (Math.abs(TimeScales.MILLIS_PER_UNIT[idx] - timeDiff) < TimeScales.MILLIS_PER_UNIT[0]) {
            return idx;
         }
      }

      return 26;
   }

   private void updateUpperBound(double newUpperBound) {
      this.upperBound = this.mergeValue(this.upperBound, newUpperBound);
   }

   private void updateLowerBound(double newLowerBound) {
      this.lowerBound = this.mergeValue(this.lowerBound, newLowerBound);
   }

   private int computeLabelExtent() {
      double low;
      double high;
      if (this.isLogAllowed() && this.tickSettings.isSpaced() || this.tickSettings.isShowAxis()) {
         double step = this.computeAxisLength();
         low = this.minValue / step * step;
         high = step * (this.maxValue / step);
      } else {
         low = this.minValue;
         high = this.maxValue;
      }

      // The wider of the formatted low and high labels, plus the width of one space as separation.
      return this.host.getFormatSettings().measureText(" ") + Math.max(this.host.findField(this.tickSettings.formatValue(low)).width, this.host.findField(this.tickSettings.formatValue(high)).width);
   }

   /**
    * Returns the table entry one above the largest entry not exceeding the value, so the result is
    * always strictly larger. Values below every scanned entry get entry 25.
    */
   private static double nextNiceValue(double smartValue) {
      for(int idx = 24; idx >= 0; --idx) {
         if (smartValue >= TimeScales.MILLIS_PER_UNIT[idx]) {
            return TimeScales.MILLIS_PER_UNIT[idx + 1];
         }
      }

      return TimeScales.MILLIS_PER_UNIT[25];
   }

   /**
    * Moves a step to the next 1-2-5 value by scaling into the range [1, 10) and back. Example: 1.5
    * gives 2, 2 gives 5, 5 gives 10, and 20 becomes niceStep(2) × 10 = 50. Every result is larger
    * than its input, so the loops that call it make progress.
    */
   private double niceStep(double value) {
      if (value >= 10.0D) {
         return this.niceStep(value * 0.1D) * 10.0D;
      } else if (value < 1.0D) {
         return this.niceStep(value * 10.0D) * 0.1D;
      } else if (value < 2.0D) {
         return 2.0D;
      } else {
         return value < 5.0D?5.0D:10.0D;
      }
   }

   /**
    * Counts lines, not breaks: "a" gives 1, "a" + break + "b" gives 2, and a trailing break adds
    * no line, so "a" + break gives 1. An empty string gives 1.
    */
   private static int countLineBreaks(String text) {
      int lineBreaks = text.indexOf(TextSymbols.LINE_BREAK);
      if (lineBreaks == -1) {
         return 1;
      } else {
         int lines;
         for(lines = 0; lineBreaks != -1; lineBreaks = text.indexOf(TextSymbols.LINE_BREAK)) {
            ++lines;
            text = text.substring(lineBreaks + 1);
         }

         if (text.length() != 0) {
            ++lines;
         }

         return lines;
      }
   }

   /**
    * The pixel fields are narrowed before valueAtPixel runs, so the old end pixels map through the
    * narrowed scale and produce a wider value range. Example: non-reversed, non-inverted, pixels
    * 0..100, values 0..100, insets 10 and 10; the new length is 80, so pixel 0 maps to 112.5 and
    * pixel 100 to -12.5. Once setRange restores the full pixel band, the former values fill the
    * inset band.
    */
   private DoubleRange computeRange(int startx, int endx) {
      int oldPixelStart = this.pixelStart;
      int oldPixelEnd = this.pixelEnd;
      this.pixelStart = startx + oldPixelStart;
      this.pixelEnd = oldPixelEnd - endx;
      this.pixelLength = this.pixelEnd - this.pixelStart;
      return new DoubleRange(this.valueAtPixel(oldPixelStart), this.valueAtPixel(oldPixelEnd));
   }

   /**
    * Derives the length and centre from the endpoints, then refreshes the cached scale; call after
    * any change to pixelStart or pixelEnd.
    */
   private void updateSpan() {
      this.pixelLength = this.pixelEnd - this.pixelStart;
      this.midPoint = (this.pixelStart + this.pixelEnd) / 2;
      this.recalcScale();
   }

   /**
    * The result is applyFlag's value for the flag being set, while minAutomatic follows it.
    * Switching auto off clears minAutomatic. Switching it on sets minAutomatic only when the
    * partner flag in needRecompute is already on.
    */
   private boolean updateAutoFlag(boolean autoFlag, boolean needRecompute, boolean newFlag) {
      boolean result = this.applyFlag(autoFlag, newFlag);
      if (newFlag) {
         if (needRecompute) {
            this.minAutomatic = true;
         }
      } else {
         this.minAutomatic = false;
      }

      return result;
   }

   private boolean isTickVisible(int divisions) {
      if (this.host.pendingErrors() > 0) {
         this.host.reportError(0);
         throw new NullPointerException();
      } else {
         return false;
      }
   }

   /**
    * Hit-test area: the pixel range runs along the axis, and across it the area runs from the
    * tick-label position gap3 to axisPosition, widened by 3 pixels on the axis side. Bounds are
    * sorted so the rectangle never has a negative size.
    */
   private Rect2 buildRect() {
      int low = this.pixelStart;
      int high = this.pixelEnd;
      if (low > high) {
         int tmp = high;
         high = low;
         low = tmp;
      }

      int outer = this.axisPosition;
      int inner = this.tickSettings.gap3;
      if (outer > inner) {
         outer += 3;
      } else {
         outer -= 3;
         int tmp = inner;
         inner = outer;
         outer = tmp;
      }

      // A reversed axis runs along x, so the pixel range becomes the horizontal extent.
      return this.reversed?Rect2.fromCorners(low, inner, high, outer):Rect2.fromCorners(inner, low, outer, high);
   }

   /**
    * Puts minValue at pixelStart, or at pixelEnd when inverted. Example: min 0, 2 pixels per unit,
    * pixelStart 10 and value 5 give pixel 20.
    */
   private int toPixelMaxValue(double value) {
      double pix1 = (value - this.minValue) * this.pixelsPerUnit;
      if (this.inverted) {
         pix1 = (double)this.pixelEnd - pix1;
      } else {
         pix1 += (double)this.pixelStart;
      }

      // Clamped to the 16-bit signed range so far off-scale values still give drawable
      // coordinates.
      if (pix1 > 32767.0D) {
         pix1 = 32767.0D;
      } else if (pix1 < -32767.0D) {
         pix1 = -32767.0D;
      }

      return (int)pix1;
   }

   /**
    * Mirror of toPixelMaxValue: minValue lands at pixelEnd unless inverted, which matches
    * valueAtPixel on a non-reversed axis.
    */
   private int toPixelMinValue(double value) {
      if (this.isZeroSpan) {
         return this.midPoint;
      } else {
         double pix1 = (value - this.minValue) * this.pixelsPerUnit;
         if (this.inverted) {
            pix1 += (double)this.pixelStart;
         } else {
            pix1 = (double)this.pixelEnd - pix1;
         }

         if (pix1 > 32767.0D) {
            pix1 = 32767.0D;
         } else if (pix1 < -32767.0D) {
            pix1 = -32767.0D;
         }

         return (int)pix1;
      }
   }

   /**
    * Time-unit step search: it starts at the larger of majorUnit and the smallest table entry, and
    * steps up through the table until no more than labelRequest ticks fit. Beyond entry 25 it
    * doubles instead.
    */
   private double computeStepSize(int labelRequest) {
      double autoTick = Math.max(this.majorUnit, TimeScales.MILLIS_PER_UNIT[0]);
      if (autoTick > 0.0D && labelRequest > 0) {
         // Caps the number of tries: a step giving more than a million ticks is raised at once to
         // span / 1e6.
         if (this.span / autoTick > 1000000.0D) {
            autoTick = this.span / 1000000.0D;
         }

         int nTicks;
         do {
            nTicks = MathUtil.round(this.span / autoTick);
            if (nTicks > labelRequest) {
               if (autoTick < TimeScales.MILLIS_PER_UNIT[25]) {
                  autoTick = nextNiceValue(autoTick);
               } else {
                  autoTick *= 2.0D;
               }
            }
         } while(nTicks > labelRequest);
      }

      autoTick = Math.max(autoTick, TimeScales.MILLIS_PER_UNIT[0]);
      return autoTick;
   }

   /**
    * Uses the time-unit search in autoScale mode and the numeric search otherwise. A non-positive
    * count falls back to the smallest allowed step for the mode.
    */
   private double stepForCount(int count) {
      return count > 0?(this.autoScale?this.computeStepSize(count):this.computeMajorUnit(count)):(this.autoScale?TimeScales.MILLIS_PER_UNIT[0]:this.minPositive);
   }

   /**
    * Shifts the bounds inward by gap in place, so the caller's rectangle is changed too, then
    * reads the pixel of the new axis-side edge.
    */
   private LabelPlacement createLabelPlacement(int gap, Rect2 bounds) {
      LabelPlacement placement = new LabelPlacement();
      bounds = this.shiftRect(gap, bounds);
      placement.bounds = bounds;
      int position = this.getPixelPosition(bounds);
      placement.position = position;
      return placement;
   }

   /**
    * Forward moves the date later by offset months and otherwise earlier; both helpers reset the
    * day to 1.
    */
   private DateTriple shiftDateBy(int offset, DateTriple date, boolean forward) {
      return forward?this.addMonthsDate(offset, date):this.addMonthsToDate(offset, date);
   }

   /**
    * Adds offset months with a single year wrap. Example: month 11 plus 3 gives month 2 of the
    * next year.
    */
   private DateTriple addMonthsRaw(int offset, int day, int month, int year) {
      if ((month += offset) > 12) {
         ++year;
         month -= 12;
      }

      return new DateTriple(year, month, 1);
   }

   private DateTriple addMonthsDate(int years, DateTriple date) {
      return this.addMonthsRaw(years, date.day, date.month, date.year);
   }

   /**
    * Shrinks the rectangle in place on the side where the axis sits: the top or bottom on a
    * reversed axis, the right or left otherwise, as chosen by opposite. The same object is
    * returned.
    */
   private Rect2 shiftRect(int offset, Rect2 inputRect) {
      int x1 = inputRect.x;
      int y1 = inputRect.y;
      int x2 = inputRect.getRight();
      int y2 = inputRect.getBottom();
      if (this.reversed) {
         if (this.opposite) {
            y1 += offset;
         } else {
            y2 -= offset;
         }
      } else if (this.opposite) {
         x2 -= offset;
      } else {
         x1 += offset;
      }

      inputRect.x = x1;
      inputRect.y = y1;
      inputRect.width = x2 - x1;
      inputRect.height = y2 - y1;
      return inputRect;
   }

   public DateFormat getTickFormat(double tick) {
      // The constant 3 is DateFormat.SHORT: ticks of at most 1 are shown as short times and larger
      // ticks as short dates.
      return tick <= 1.0D ? DateFormat.getTimeInstance(3) : DateFormat.getDateInstance(3);
   }

   /**
    * Steps currentValue by baseScale in either direction. Without calendar mode the sum is rounded
    * half-up to 14 decimal places to remove floating drift, so 0.1 + 0.2 returns 0.3. In calendar
    * mode, units 20 to 25 move to the first of the month 1, 2, 3, 4 or 6 months away, or change
    * the year. Other units fall back to plain addition.
    */
   public double roundValue(boolean calendarMode, boolean forward, double currentValue, double baseScale, int unit) {
      if (!calendarMode) {
         if (forward) {
            baseScale = currentValue + baseScale;
         } else {
            baseScale = baseScale * -1.0D + currentValue;
         }

         BigDecimal big = new BigDecimal(baseScale);
         BigDecimal bigRounded = big.setScale(14, 4);
         return bigRounded.doubleValue();
      } else {
         CalendarDate target = new CalendarDate(currentValue);
         DateTriple nextDate = new DateTriple(target.getYear(), target.getMonth(), target.getDayOfMonth());
         switch(unit) {
         // Snaps the day to 15 or 1 whichever lies before it, regardless of forward; day 1 moves
         // one month in the given direction and lands on the 15th.
         case 19:
            if (nextDate.day > 15) {
               nextDate.day = 15;
            } else if (nextDate.day > 1) {
               nextDate.day = 1;
            } else {
               nextDate = this.shiftDateBy(1, nextDate, forward);
               nextDate.day = 15;
            }
            break;
         case 20:
            nextDate = this.shiftDateBy(1, nextDate, forward);
            break;
         case 21:
            nextDate = this.shiftDateBy(2, nextDate, forward);
            break;
         case 22:
            nextDate = this.shiftDateBy(3, nextDate, forward);
            break;
         case 23:
            nextDate = this.shiftDateBy(4, nextDate, forward);
            break;
         case 24:
            nextDate = this.shiftDateBy(6, nextDate, forward);
            break;
         case 25:
            // Moves only the year and keeps the month and day.
            if (forward) {
               ++nextDate.year;
            } else {
               --nextDate.year;
            }
            break;
         default:
            return forward ? currentValue + baseScale : currentValue - baseScale;
         }

         return nextDate.toMillis();
      }
   }

   /**
    * Log mapping measured from pixelStart when forward and from pixelEnd otherwise. Example: range
    * 1 to 100 over 200 pixels gives scaleFactor 200 / ln 100; value 10 lands 100 pixels from the
    * chosen end. Non-positive values pin to an end chosen by forward and inverted.
    */
   public int pixelForValueLog(boolean forward, double value) {
      int totalPixels = 0;
      if (this.logSpan == 0.0D) {
         totalPixels = this.midPoint;
      } else if (value <= 0.0D) {
         totalPixels = forward && this.inverted || !forward && !this.inverted?this.pixelEnd:this.pixelStart;
      } else {
         double offset;
         if (this.inverted) {
            offset = (this.logMax - MathUtil.ln(value)) * this.scaleFactor;
         } else {
            offset = (MathUtil.ln(value) - this.logMin) * this.scaleFactor;
         }

         int pixels = MathUtil.round(offset);
         totalPixels = forward?this.pixelStart + pixels:this.pixelEnd - pixels;
      }

      return totalPixels;
   }

   /**
    * Refreshes only the log fields, without touching the linear span; a non-positive bound is
    * treated as log 0.
    */
   void updateLogScale() {
      if (this.logScale) {
         this.logMin = this.minValue <= 0.0D?0.0D:Math.log(this.minValue);
         this.logMax = this.maxValue <= 0.0D?0.0D:Math.log(this.maxValue);
         this.logSpan = this.logMax - this.logMin;
         this.scaleFactor = this.logSpan == 0.0D?0.0D:(double)this.pixelLength / this.logSpan;
      }

   }

   public void setGridVisible(boolean visible) {
      // Recreates the renderer first because the field is transient and may be null after
      // deserialization.
      if (this.lineSettings == null) {
         this.lineSettings = new AxisRenderer(this);
      }

      this.lineSettings.render(visible);
   }

   /**
    * Inverse of the pixel mappings. On a linear axis the offset from pixelStart, or from pixelEnd
    * when inverted, is scaled by span/pixelLength and taken down from maxValue, or added to
    * minValue when reversed. Example: pixels 0..200 and values 0..100, not reversed and not
    * inverted: pixel 50 gives 100 - 25 = 75.
    */
   public double valueAtPixel(int pixelValue) {
      double divisor;
      double computedValue;
      if (this.logScale) {
         // The exact end pixels return the bounds directly, avoiding exp/log rounding at the ends.
         if (pixelValue == this.pixelStart) {
            return this.selectByInversion(this.maxValue, this.minValue);
         }

         if (pixelValue == this.pixelEnd) {
            return this.selectByInversion(this.minValue, this.maxValue);
         }

         if (this.logSpan == 0.0D) {
            return this.minValue;
         }

         if (this.inverted) {
            computedValue = (double)(this.pixelEnd - pixelValue) * this.logSpan;
            divisor = (double)this.pixelLength;
         } else {
            computedValue = (double)(pixelValue - this.pixelStart) * this.logSpan;
            divisor = (double)this.pixelLength;
         }

         double offset = computedValue / divisor;
         computedValue = MathUtil.exp(this.reversed?this.logMin + offset:this.logMax - offset);
      } else if (this.pixelLength > 0) {
         computedValue = this.inverted?(double)(this.pixelEnd - pixelValue):(double)(pixelValue - this.pixelStart);
         computedValue *= this.span / (double)this.pixelLength;
         computedValue = this.reversed?this.minValue + computedValue:this.maxValue - computedValue;
      } else {
         computedValue = 0.0D;
      }

      return computedValue;
   }

   public void drawLabel(int xValue, int yValue, int rotation, String text, LabelElement labelInfo) {
      this.drawTickLabels(this.tickSettings.getOutline(), xValue, yValue, rotation, text, labelInfo);
   }

   /**
    * Preview axes use the host context height from zero; otherwise a reversed axis takes the
    * host's x and width, and a non-reversed axis its y and height.
    */
   protected void updateDimensions() {
      if (this.isPreview) {
         this.computePadding(0, this.host.getContext().getHeight());
      } else {
         Rect2 bounds = this.host.getBounds();
         if (this.reversed) {
            this.computePadding(bounds.x, this.host.getBounds().width);
         } else {
            this.computePadding(bounds.y, this.host.getBounds().height);
         }
      }

      this.updateSpan();
   }

   /**
    * Anchors a possibly multi-line label at the tick point. Each combination of reversed and
    * opposite with the rotation quadrant moves the anchor by line heights and picks a text
    * alignment. A box sized to the text is then laid out behind it unless the style is hidden, and
    * finally each line is drawn. labelInfo overrides the default tick settings and outline.
    */
   public void drawTickLabels(TextStyle textStyle, int startx, int starty, int rotation, String textToDraw, LabelElement labelInfo) {
      Canvas2 canvas = this.host.getFormatSettings();
      LabelStyle origalign = canvas.getAlignment();
      LabelElement labelStyle;
      TextStyle outline;
      if (labelInfo == null) {
         labelStyle = this.tickSettings;
         outline = textStyle;
      } else {
         outline = labelInfo.getOutline();
         labelStyle = labelInfo;
      }

      canvas.setTextStyle(outline);
      int lineHeight = canvas.getLineHeight();
      int justifyHeight = this.gapPixels;
      int breaks = countLineBreaks(textToDraw);
      LabelStyle labelPos;
      // Rotations are sorted into the ranges (0, 90], (90, 180], (180, 270] and the rest,
      // including 0 and 360. Multi-line text is centred by half its extra lines.
      if (this.reversed && this.opposite) {
         if (rotation > 90 && rotation <= 180) {
            starty += lineHeight;
            labelPos = LabelStyle.CENTER;
         } else if (rotation > 0 && rotation <= 90) {
            startx = startx - lineHeight - lineHeight * breaks / 2;
            // AUTO position keeps the anchor at the tick; other positions move it by the label
            // spacing and flip the alignment to the other end.
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.START;
            } else {
               starty -= this.computeLabelSpacing();
               labelPos = LabelStyle.END;
            }
         } else if (rotation > 180 && rotation <= 270) {
            startx = startx + lineHeight + lineHeight * breaks / 2;
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.END;
            } else {
               starty -= this.computeLabelSpacing();
               labelPos = LabelStyle.START;
            }
         } else {
            starty -= (breaks + 1) * lineHeight;
            labelPos = LabelStyle.CENTER;
         }
      } else if (this.reversed) {
         if (rotation > 90 && rotation <= 180) {
            starty = starty + lineHeight + lineHeight * breaks;
            labelPos = LabelStyle.CENTER;
         } else if (rotation > 0 && rotation <= 90) {
            startx = startx - lineHeight - lineHeight * breaks / 2;
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.END;
            } else {
               starty += this.computeLabelSpacing();
               labelPos = LabelStyle.START;
            }
         } else if (rotation > 180 && rotation <= 270) {
            startx += lineHeight * breaks / 2 + lineHeight;
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.START;
            } else {
               starty += this.computeLabelSpacing();
               labelPos = LabelStyle.END;
            }
         } else {
            starty -= lineHeight;
            labelPos = LabelStyle.CENTER;
         }
      } else if (this.opposite) {
         if (rotation > 270 && rotation <= 360 || rotation == 0) {
            starty = starty - lineHeight - lineHeight * breaks / 2;
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.START;
            } else {
               startx += this.computeLabelSpacing();
               labelPos = LabelStyle.END;
            }
         } else if (rotation > 90 && rotation <= 180) {
            starty = starty + lineHeight + lineHeight * breaks / 2;
            if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
               labelPos = LabelStyle.END;
            } else {
               startx += this.computeLabelSpacing();
               labelPos = LabelStyle.START;
            }
         } else if (rotation > 0 && rotation <= 90) {
            startx -= lineHeight;
            labelPos = LabelStyle.CENTER;
         } else {
            startx += (breaks + 1) * lineHeight;
            labelPos = LabelStyle.CENTER;
         }
      } else if (rotation > 270 && rotation <= 360 || rotation == 0) {
         starty = starty - lineHeight - lineHeight * breaks / 2;
         if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
            labelPos = LabelStyle.END;
         } else {
            startx -= this.computeLabelSpacing();
            labelPos = LabelStyle.START;
         }
      } else if (rotation > 90 && rotation <= 180) {
         starty = starty + lineHeight + lineHeight * breaks / 2;
         if (this.tickSettings.getPosition() == LabelPosition.AUTO) {
            labelPos = LabelStyle.START;
         } else {
            startx -= this.computeLabelSpacing();
            labelPos = LabelStyle.END;
         }
      } else if (rotation > 0 && rotation <= 90) {
         startx -= (breaks + 1) * lineHeight;
         labelPos = LabelStyle.CENTER;
      } else {
         startx += lineHeight;
         labelPos = LabelStyle.CENTER;
      }

      // Builds the background box from the anchor and the text size, moves it to match END or
      // CENTER alignment, and pads it by a quarter of a "W" width on each side, growing it by the
      // justify height when that is nonzero.
      if (!labelStyle.getHidden()) {
         int lineMetrics = canvas.measureText("W") / 4;
         labelStyle.adjustBoundsLeft(startx);
         labelStyle.adjustBoundsTop(starty + lineHeight);
         Dimensions textDims = this.host.findField(textToDraw);
         int w = textDims.width;
         int h = textDims.height * lineHeight;
         labelStyle.setBoundsWidth(labelStyle.getBoundsTop() + h);
         labelStyle.setBoundsLeft(labelStyle.getBoundsLeft() + w);
         if (labelPos == LabelStyle.END) {
            int a = labelStyle.getBoundsWidth() - labelStyle.getBoundsLeft();
            labelStyle.adjustBoundsLeft(labelStyle.getBoundsLeft() - a);
            labelStyle.setBoundsLeft(labelStyle.getBoundsLeft() + a);
         } else if (labelPos == LabelStyle.CENTER) {
            int a = (labelStyle.getBoundsWidth() - labelStyle.getBoundsLeft()) / 2;
            labelStyle.adjustBoundsLeft(labelStyle.getBoundsLeft() - a);
            labelStyle.setBoundsLeft(labelStyle.getBoundsWidth() + a);
         }

         labelStyle.adjustBoundsLeft(labelStyle.getBoundsLeft() - lineMetrics);
         labelStyle.setBoundsLeft(labelStyle.getBoundsWidth() + lineMetrics);
         if (justifyHeight != 0) {
            labelStyle.copyBounds(canvas.expandBounds(labelStyle.getBounds(), justifyHeight));
         }

         labelStyle.layoutContent(canvas, labelStyle.getBounds(), this.tickSettings.getRotation(), justifyHeight);
         // Turns the line style invisible after the box is laid out, so the text drawn next
         // carries no outline.
         canvas.getLineStyle().setVisible(false);
      }

      canvas.setAlignment(labelPos);
      boolean drawText = this.host.getContext().isTextEnabled();

      // Draws one line per pass, taking text up to the next break and dropping it afterwards.
      // Upright text moves down a line before each draw. Rotated text moves sideways by a line in
      // a direction set by its quadrant.
      for(int tokenIndex = 1; tokenIndex <= breaks; ++tokenIndex) {
         int breakIndex = textToDraw.indexOf(TextSymbols.LINE_BREAK);
         String line;
         if (breakIndex != -1) {
            line = textToDraw.substring(0, breakIndex);
         } else {
            line = textToDraw;
         }

         if (rotation == 0) {
            starty += lineHeight;
            canvas.setTextStyle(outline);
            // Auto-fit labels go through drawRotatedLabel so E-notation values get a raised
            // exponent.
            if (this.tickSettings.isAutoFit()) {
               line = this.drawRotatedLabel(startx, starty, justifyHeight, line);
            } else if (drawText) {
               canvas.drawText(startx, starty, justifyHeight, line);
            } else {
               canvas.drawPlainText(startx, starty, line);
            }
         } else {
            if (rotation >= 0 && rotation <= 90) {
               startx += lineHeight;
            } else if (rotation > 90 && rotation <= 180) {
               starty -= lineHeight;
            } else if (rotation > 180 && rotation <= 270) {
               startx -= lineHeight;
            } else if (rotation > 270 && rotation < 360) {
               starty += lineHeight;
            }

            canvas.drawRotatedText(startx, starty, justifyHeight, line, rotation);
         }

         if (breakIndex >= 0) {
            textToDraw = textToDraw.substring(breakIndex + 1);
         }
      }

      // Restores the caller's alignment, which the label drawing changed.
      canvas.setAlignment(origalign);
   }

   /**
    * Rebuilds every cached scale value from minValue, maxValue and pixelLength. Example: 400
    * pixels over 0..200 gives 2 pixels per unit. Log fields are refreshed only on log axes, and
    * the gap is recomputed last because it depends on the host size.
    */
   public void recalcScale() {
      this.span = this.maxValue - this.minValue;
      this.isZeroSpan = this.span == 0.0D;
      this.pixelsPerUnit = this.isZeroSpan?0.0D:(double)this.pixelLength / this.span;
      if (this.logScale) {
         this.logMin = this.minValue <= 0.0D?0.0D:MathUtil.ln(this.minValue);
         this.logMax = this.maxValue <= 0.0D?0.0D:MathUtil.ln(this.maxValue);
         this.logSpan = this.logMax - this.logMin;
         this.scaleFactor = this.logSpan == 0.0D?0.0D:(double)this.pixelLength / this.logSpan;
      }

      this.gapPixels = this.computeGap();
   }

   public void drawAxisLine(int xValue, int yValue) {
      // Preview draws the title directly, centred on half the context height. Otherwise the title
      // goes through the tick-label path with visible2 cleared for the call and restored
      // afterwards.
      if (this.isPreview) {
         Canvas2 canvas = this.host.getFormatSettings();
         canvas.setAlignment(this.getDirection());
         canvas.setTextStyle(this.tickLabelStyle.getTextStyle());
         canvas.drawText(xValue, yValue, this.host.getContext().getHeight() / 2, this.tickLabelStyle.getText2());
      } else {
         boolean wasVisible = this.tickSettings.visible2;
         this.tickSettings.visible2 = false;
         this.drawTickLabels(this.tickLabelStyle.getTextStyle(), xValue, yValue, this.tickLabelStyle.getPosition(), this.tickLabelStyle.getText2(), (LabelElement)null);
         this.tickSettings.visible2 = wasVisible;
      }
   }

   /**
    * Measures the formatted value across the axis: its width, or line height times the line count
    * when the rotation puts the text's height in that direction.
    */
   int computeTickSize(double axisValue, boolean isHorizontal) {
      Dimensions fieldSize = this.host.findField(this.tickSettings.formatValue(axisValue));
      int axisSize = fieldSize.width;
      if (isHorizontal?this.tickSettings.getRotation() == 90 || this.tickSettings.getRotation() == 270:this.tickSettings.getRotation() == 0 || this.tickSettings.getRotation() == 180) {
         axisSize = this.host.getFormatSettings().getLineHeight() * fieldSize.height;
      }

      return axisSize;
   }

   public boolean isMinAutomatic() {
      return this.minAutomatic;
   }

   public boolean isMaxAutomatic() {
      return this.maxAutomatic;
   }

   public boolean isLogAllowed() {
      if (this.host.pendingErrors() > 0) {
         this.host.reportError(0);
         throw new NullPointerException();
      } else {
         return false;
      }
   }

   public boolean isLabelAutomatic() {
      return this.labelAutomatic;
   }

   public ScaleStrategy getScaleStrategy() {
      // Rebuilds the strategy when the transient field is null, as it is after deserialization.
      if (this.scaleStrategy == null) {
         this.initScaleStrategy();
      }

      return this.scaleStrategy;
   }

   /**
    * With no explicit labels, the spacing depends on the label format: PERCENT measures the widest
    * end label, CURRENCY and CUSTOM take host values, and any other format gives 0.
    */
   public int computeLabelSpacing() {
      if (this.getTickSettings().getLabels().size() == 0) {
         LabelFormat labPosition = this.getLabelAlignment();
         return labPosition == LabelFormat.PERCENT?this.computeLabelExtent():(labPosition == LabelFormat.CURRENCY?this.host.getDirection():(labPosition == LabelFormat.CUSTOM?this.host.getMaximum():0));
      } else if (this.getTickSettings().getLabels().size() > 0) {
         this.host.getFormatSettings();
         this.getTickSettings().getLabels().get(0);
         throw new NullPointerException();
      } else {
         return 0;
      }
   }

   public GridLine getTitleStyle() {
      return this.titleStyle;
   }

   /**
    * Estimates the step needed to keep labels from overlapping. It measures the widest label among
    * low, high and a middle sample (plus low + unit and high - unit when a major unit is set) and
    * turns that size into a step with stepSizeFor.
    */
   public double computeAxisLength() {
      double low;
      double high;
      if (this.getTickSettings().isShowAxis() && this.getMajorUnit() != 0.0D) {
         low = this.getMajorUnit() * (double)Math.round(this.minValue);
         high = this.getMajorUnit() * Math.floor(this.maxValue);
      } else {
         low = this.minValue;
         high = this.maxValue;
      }

      // halve the sum until it is no longer a whole number
      double mid = high + low;
      do {
         mid *= 0.5D;
      } while (mid % 1.0D == 0.0D && mid != 0.0D);

      int midSize = this.computeTickSize(mid, this.reversed);
      int maxSize = Math.max(Math.max(this.computeTickSize(low, this.reversed), midSize), this.computeTickSize(high, this.reversed));
      double step = this.stepSizeFor(this.getMajorUnit() == 0.0D ? Math.max(maxSize, midSize) : Math.max(Math.max(maxSize, this.computeTickSize(low + this.getMajorUnit(), this.reversed)), this.computeTickSize(high - this.getMajorUnit(), this.reversed)));
      // Auto-hidden labels allow a smaller step: halved, or divided by tickUnitBase on log axes.
      return this.tickSettings.isAutoHide() ? step / (this.isLogScale() ? this.tickUnitBase : 2.0D) : step;
   }

   protected LabelStyle getDirection() {
      return this.opposite?LabelStyle.START:LabelStyle.END;
   }

   public Marker getScaleSettings() {
      Marker settings;
      // Created lazily and cached, so every caller sees the same marker settings.
      if ((settings = this.scaleSettings) == null) {
         settings = new Marker(this.host);
         this.scaleSettings = settings;
      }

      return settings;
   }

   public boolean isReversed() {
      return this.reversed;
   }

   public double getMajorUnit() {
      return this.majorUnit;
   }

   /**
    * Returns this so the call can be chained.
    */
   protected Object initMinPositive() {
      this.minPositive = 1.0E-12D;
      return this;
   }

   public boolean isInverted() {
      return this.inverted;
   }

   public boolean isPreview() {
      return this.isPreview;
   }

   /**
    * Applies one flag to all three automatic settings, with the min flag passing through
    * applyFlag.
    */
   public void setAutoRange(boolean rangeFlag) {
      this.minAutomatic = this.applyFlag(this.minAutomatic, rangeFlag);
      this.labelAutomatic = rangeFlag;
      this.maxAutomatic = rangeFlag;
   }

   public ValueLabel getTickSettings() {
      return this.tickSettings;
   }

   public void setAutoMax(boolean isAuto) {
      this.maxAutomatic = this.updateAutoFlag(this.maxAutomatic, this.labelAutomatic, isAuto);
   }

   public boolean isLogScale() {
      return this.logScale;
   }

   public void setAutoLabel(boolean autoFlag) {
      this.labelAutomatic = this.updateAutoFlag(this.labelAutomatic, this.maxAutomatic, autoFlag);
   }

   @Override
   public void attach(ViewHost newHost) {
      // The base attach switches host first, so the children attach to the new host; the tick
      // settings are also pointed back at this axis.
      super.attach(newHost);
      if (this.tickSettings != null) {
         this.tickSettings.attach(this.host);
      }

      if (this.tickSettings != null) {
         this.tickSettings.context = this;
      }

      if (this.lineSettings != null) {
         this.lineSettings.attach(this.host);
      }

   }

   public double getTickUnitBase() {
      return this.tickUnitBase;
   }

   public void setScaleStrategy(ScaleStrategy scaleStrategy) {
      this.scaleStrategy = scaleStrategy;
   }

   public double getUpperBound() {
      return this.upperBound;
   }

   /**
    * Forward mapping with minValue at the start side. Preview axes use the linear offset, log axes
    * the log mapping, and others the clamped linear mapping, or midPoint when the span is zero.
    */
   public int pixelForValue(double val) {
      if (this.isPreview()) {
         return this.pixelForValueLinear(val);
      } else if (this.isLogScale()) {
         return this.pixelForValueLog(true, val);
      } else {
         return this.isZeroSpan?this.midPoint:this.toPixelMaxValue(val);
      }
   }

   public int getLowerPadding() {
      return this.lowerPadding;
   }

   /**
    * Same selection as pixelForValue, but with minValue at the end side.
    */
   public int pixelForValueInverse(double val) {
      if (this.isPreview()) {
         return this.pixelForValueLinear(val);
      } else if (this.isLogScale()) {
         return this.pixelForValueLog(false, val);
      } else {
         return this.isZeroSpan?this.midPoint:this.toPixelMinValue(val);
      }
   }

   public double getLowerBound() {
      return this.lowerBound;
   }

   /**
    * The strategy only forwards to this axis's own mappings; configure does nothing, so attaching
    * it needs no series data.
    */
   public void initScaleStrategy() {
      this.setScaleStrategy(new ScaleStrategy() {
         @Override
         public int pixelFor(double v) {
            return NumericAxis.this.pixelForValue(v);
         }

         @Override
         public int pixelForInverse(double value) {
            return NumericAxis.this.pixelForValueInverse(value);
         }

         @Override
         public void configure(NumericAxis axis, ConstantValue seriesCollection) {
         }

         @Override
         public double valueAt(int value) {
            return NumericAxis.this.valueAtPixel(value);
         }
      });
   }

   public int getUpperPadding() {
      return this.upperPadding;
   }

   public void setMajorUnit(double tickSpacing) {
      this.majorUnit = this.mergeValue(this.majorUnit, tickSpacing);
   }

   /**
    * Fetches fixed or host-computed bounds, then lets the parent's label resolver adjust the
    * maximum by subtracting the value it resolves. recalcScale must run before updateLayout, which
    * reads pixelLength and isZeroSpan and may round the bounds.
    */
   public void updateBounds() {
      DoubleRange range = new DoubleRange();
      this.fillBounds(range);
      this.lowerBound = range.min;
      this.maxValue = this.upperBound = range.max;
      this.minValue = this.lowerBound;
      if (this.getWidget().getParent().getAxisLabelResolver() != null) {
         Sample point = new Sample(-1, this.maxValue, false);
         this.getWidget().getParent().getAxisLabelResolver().resolve(this, -1, point);
         this.maxValue -= point.getValue();
      }

      this.recalcScale();
      this.updateLayout();
   }

   public LineStyle getRuleSettings() {
      if (this.ruleSettings == null) {
         // Created lazily as a dashed black line.
         this.ruleSettings = new LineStyle(this.host, ArgbColor.BLACK_ALIAS, false);
         this.ruleSettings.setDashPattern(LineStyle2.DASHED);
      }

      return this.ruleSettings;
   }

   /**
    * Fixing the bounds turns off all automatic limits. The values are sorted, and a span below
    * 1e-10 is widened, so 5 and 5 end up as 5 and 5 + 1e-10, which keeps the scale from dividing
    * by zero.
    */
   public void setBounds(double lower, double upper) {
      this.minAutomatic = false;
      this.labelAutomatic = false;
      this.maxAutomatic = false;
      if (lower > upper) {
         double swap = lower;
         lower = upper;
         upper = swap;
      }

      this.updateLowerBound(lower);
      this.updateUpperBound(upper);
      if (this.upperBound - this.lowerBound < 1.0E-10D) {
         this.updateUpperBound(this.lowerBound + 1.0E-10D);
      }

   }

   /**
    * A reversed axis takes its insets from the x values and others from the y values. After
    * updateDimensions restores the pixel band, the widened range is sorted and the scale rebuilt.
    */
   public void setRange(int x1, int y1, int x2, int y2) {
      DoubleRange range;
      if (this.reversed) {
         range = this.computeRange(x1, x2);
      } else {
         range = this.computeRange(y1, y2);
      }

      this.updateDimensions();
      this.maxValue = range.max;
      this.minValue = range.min;
      if (this.minValue > this.maxValue) {
         this.minValue = range.max;
         this.maxValue = range.min;
      }

      this.recalcScale();
   }

   public int getMinorTickCount() {
      return this.minorTickCount;
   }

   public void setRangeFromValues(CalendarDate lowerDate, CalendarDate upperDate) {
      this.setBounds(lowerDate.toMillis(), upperDate.toMillis());
   }

   public PaddingStyle getStartPadding() {
      if (this.startPadding == null) {
         // Created lazily with 2-pixel bars; getEndPadding uses 4.
         PaddingStyle padding = new PaddingStyle(this.host);
         this.startPadding = padding;
         padding.barWidth = 2;
         padding.barHeight = 2;
      }

      return this.startPadding;
   }

   public void setMinorTickCount(int value) {
      this.minorTickCount = this.mergeCount(this.minorTickCount, value);
   }

   /**
    * Example: ratio 10 on a 300-pixel-wide area gives 30 pixels when offsetMode is OFF; opposite
    * negates it, and a reversed axis subtracts rather than adds.
    */
   int applyOffset(int val, Rect2 axisDim) {
      if (this.offsetRatio != 0.0D) {
         int offsetDelta;
         if (this.offsetMode == Toggle.OFF) {
            offsetDelta = this.reversed?axisDim.height:axisDim.width;
            offsetDelta = MathUtil.round(this.offsetRatio * 0.01D * (double)offsetDelta);
         } else {
            offsetDelta = MathUtil.round(this.offsetRatio);
         }

         if (this.opposite) {
            offsetDelta = -offsetDelta;
         }

         val += this.reversed?-offsetDelta:offsetDelta;
      }

      return val;
   }

   public boolean isOpposite() {
      return this.opposite;
   }

   public void setCurrentOffset(int newOffset) {
      this.currentOffset = newOffset;
   }

   public NumericAxis getParentAxis() {
      return this.parentAxis;
   }

   protected void initTextCache() {
      if (this.textCache == null) {
         this.textCache = new RenderCache(this.host);
      }

      if (this.host.pendingErrors() > 0) {
         this.host.reportError(0);
         throw new NullPointerException();
      }
   }

   public double getSpan() {
      return this.span;
   }

   /**
    * Edge of the bounds where the axis sits: the top or bottom on a reversed axis, the right or
    * left otherwise, as chosen by opposite.
    */
   int getPixelPosition(Rect2 bounds) {
      int result;
      if (this.opposite) {
         result = this.reversed?bounds.y:bounds.getRight();
      } else {
         result = this.reversed?bounds.getBottom():bounds.x;
      }

      return result;
   }

   /**
    * Like computeAxisLength, but measures sample labels through the tick settings' width
    * (reversed) or height at min, max and the midpoint, or at min + unit and max - unit when a
    * major unit is set.
    */
   public double computeAutoMajorUnit() {
      int maxLabelDimension = this.reversed?Math.max(this.tickSettings.getWidth(this.minValue), this.tickSettings.getWidth(this.maxValue)):Math.max(this.tickSettings.getHeight(this.minValue), this.tickSettings.getHeight(this.maxValue));
      int labelSize = this.getMajorUnit() == 0.0D?(this.reversed?Math.max(maxLabelDimension, this.tickSettings.getWidth((this.maxValue + this.minValue) * 0.5D)):Math.max(maxLabelDimension, this.tickSettings.getHeight((this.maxValue + this.minValue) * 0.5D))):(this.reversed?Math.max(Math.max(maxLabelDimension, this.tickSettings.getWidth(this.minValue + this.getMajorUnit())), this.tickSettings.getWidth(this.maxValue - this.getMajorUnit())):Math.max(Math.max(maxLabelDimension, this.tickSettings.getHeight(this.minValue + this.getMajorUnit())), this.tickSettings.getHeight(this.maxValue - this.getMajorUnit())));
      double base = this.stepSizeFor(labelSize);
      if (this.tickSettings.isAutoHide()) {
         base /= this.logScale?this.tickUnitBase:2.0D;
      }

      return base;
   }

   public int computeLabelLength() {
      // Empty text, so a nonzero digit count is used as a fixed width; auto-hide doubles the space
      // reserved.
      int maxWidth = this.computeLabelWidth(this.tickSettings.getOutline(), this.tickSettings.getRotation(), "", this.tickSettings.getDigits());
      return this.tickSettings.isAutoHide()?maxWidth * 2:maxWidth;
   }

   public LabelFormat getLabelAlignment() {
      return this.getTickSettings().style2 == LabelFormat.DECIMAL?this.resolveAlignment():this.tickSettings.style2;
   }

   /**
    * Example: tick gap 5 gives 6, a bordered end padding with 4-pixel bars adds 4 to make 10, and
    * a bordered start padding only raises the result if its bar is wider.
    */
   public int computeMargin() {
      int margin = 0;
      if (this.isDrawTicks()) {
         margin = this.titleStyle.getGap() + 1;
      }

      if (this.getEndPadding().getBorder()) {
         margin += this.endPadding.barWidth;
      }

      if (this.getStartPadding().getBorder()) {
         margin = Math.max(margin, this.startPadding.barWidth);
      }

      return margin;
   }

   public boolean isLabelsVisible() {
      return this.labelsVisible;
   }

   public PaddingStyle getEndPadding() {
      if (this.endPadding == null) {
         PaddingStyle padding = new PaddingStyle(this.host);
         this.endPadding = padding;
         padding.barWidth = 4;
         padding.barHeight = 4;
      }

      return this.endPadding;
   }

   public void fillBounds(DoubleRange range) {
      // The maximum is fixed only when both min and max are manual; the minimum likewise pairs
      // minAutomatic with labelAutomatic. Otherwise the host computes the limit.
      if (!this.minAutomatic && !this.maxAutomatic) {
         range.max = this.upperBound;
      } else {
         range.max = this.host.computeAxisLimit(this, false, this.reversed);
      }

      if (!this.minAutomatic && !this.labelAutomatic) {
         range.min = this.lowerBound;
      } else {
         range.min = this.host.computeAxisLimit(this, true, this.reversed);
      }
   }

   public PaddingStyle getInnerPadding() {
      if (this.innerPadding == null) {
         this.innerPadding = new PaddingStyle(this.host);
      }

      return this.innerPadding;
   }

   public double toValue(int pixel) {
      return this.getScaleStrategy().valueAt(pixel);
   }

   public TickLabelStyle getTickLabelStyle() {
      if (this.tickLabelStyle == null) {
         this.tickLabelStyle = new TickLabelStyle(this.host);
      }

      return this.tickLabelStyle;
   }

   public int toPixel(double value) {
      return this.reversed ? this.toPixelMax(value) : this.toPixelMin(value);
   }

   /**
    * labelRequest is a label size in pixels, enlarged by tickSettings.size percent. Example: 400
    * pixels, 40-pixel labels and size 25 give 40 + 10 = 50 and round(400 / 50) = 8 ticks, which
    * stepForCount turns into a step.
    */
   public double stepSizeFor(int labelRequest) {
      int count;
      if (labelRequest > 0) {
         if (this.tickSettings.size > 0) {
            labelRequest += MathUtil.round((double)this.tickSettings.size * 0.01D * (double)labelRequest);
         }

         count = MathUtil.round((double)this.pixelLength * 1.0D / (double)labelRequest);
      } else {
         count = 1;
      }

      return this.stepForCount(count);
   }

   public int toPixelMin(double value) {
      return this.getScaleStrategy().pixelForInverse(value);
   }

   /**
    * Example: 5 percent of a 600-pixel context height gives a 30-pixel gap; preview axes use the
    * host minimum instead.
    */
   public int computeGap() {
      double size = this.isPreview?(double)this.host.getMinimum():(double)this.host.getContext().getHeight();
      return MathUtil.round(size * this.percentOfSize * 0.01D);
   }

   public boolean isDrawGrid() {
      return this.drawGrid;
   }

   /**
    * With ticks drawn, the title and then the tick labels each shrink axisDim in place, and their
    * positions go to currentOffset and gap3. Margin and label offset shrink it further, and the
    * axis offset is applied to both positions. Without ticks, the axis line sits at the edge, with
    * labels and title stepped outward by shiftBy. The shrunk rectangle is returned for the plot
    * area.
    */
   public Rect2 layoutLabels(Rect2 axisDim, boolean drawTicks) {
      this.autoScale = this.isLogAllowed();
      if (drawTicks) {
         if (this.isPreview) {
            if (this.opposite) {
               this.currentOffset = axisDim.getRight();
            } else {
               this.currentOffset = axisDim.getLeft();
            }
         } else if (this.tickLabelStyle != null && this.tickLabelStyle.getEnabled() && this.tickLabelStyle.getText2().length() != 0) {
            LabelPlacement labelOffset = this.createLabelPlacement(this.computeLabelWidth(this.tickLabelStyle.getTextStyle(), this.tickLabelStyle.getPosition(), this.tickLabelStyle.getText2(), this.tickLabelStyle.getCount()), axisDim);
            this.currentOffset = labelOffset.position;
         }

         int endBuffer;
         if (this.tickSettings.getEnabled()) {
            endBuffer = this.createLabelPlacement(this.computeLabelLength(), axisDim).position;
            this.tickSettings.gap3 = endBuffer;
         }

         endBuffer = this.computeMargin() + this.host.getDataModel().getLabelOffset(this);
         if (endBuffer > 0) {
            axisDim = this.shiftRect(endBuffer, axisDim);
         }

         this.currentOffset = this.applyOffset(this.currentOffset, axisDim);
         this.tickSettings.gap3 = this.applyOffset(this.tickSettings.gap3, axisDim);
      } else {
         int pixel = this.applyOffset(this.getPixelPosition(axisDim), axisDim);
         this.axisPosition = pixel;
         this.tickSettings.gap3 = this.shiftBy(pixel, this.computeMargin());
         this.currentOffset = this.shiftBy(this.tickSettings.gap3, this.computeLabelLength());
      }

      return axisDim;
   }

   public boolean isDrawTicks() {
      return this.drawTicks;
   }

   public void updateLayout() {
      // Skipped when there are no pixels or no span, because the unit estimate divides by these.
      if (this.pixelLength != 0 && !this.isZeroSpan) {
         boolean roundMax = this.markerVisible && (this.minAutomatic || this.maxAutomatic);
         double recompute = 0.0D;
         if (roundMax) {
            recompute = this.computeAutoMajorUnit();
            if (recompute != 0.0D) {
               // Rounds the maximum up to a whole unit: 97 with unit 20 becomes ceil(4.85) × 20 =
               // 100.
               this.maxValue = Math.ceil(this.maxValue / recompute) * recompute;
            }
         }

         boolean roundMin = this.autoSpan && (this.minAutomatic || this.labelAutomatic);
         if (roundMin) {
            if (recompute == 0.0D) {
               recompute = this.computeAutoMajorUnit();
            }

            if (recompute != 0.0D) {
               // Rounds the minimum down to a whole unit, reusing the unit already found: 3 with
               // unit 20 becomes 0.
               this.minValue = recompute * Math.floor(this.minValue / recompute);
            }
         }

         if (roundMax || roundMin) {
            this.recalcScale();
         }
      }
   }

   protected double roundFor(boolean forward, double value, double amount, int unit) {
      // Calendar stepping is used only for spaced labels on an auto-scaled axis with unit 19 or
      // higher, the units roundValue handles by date.
      boolean useRounding = this.tickSettings.isSpaced() && this.autoScale && unit >= 19;
      return this.roundValue(useRounding, forward, value, amount, unit);
   }

   public int toPixelMax(double value) {
      return this.getScaleStrategy().pixelFor(value);
   }

   public int shiftBy(int val, int seed) {
      // Adds when exactly one of reversed and opposite is set and subtracts otherwise, so labels
      // step away from the plot on every side.
      return (this.reversed?!this.opposite:this.opposite)?val + seed:val - seed;
   }

   public boolean isVisibleAt(int ptx, int pty) {
      return this.host.isSupported(this) && this.buildRect().contains(ptx, pty);
   }

   public boolean isVisibleFor(IntPoint inPt) {
      return this.isVisibleAt(inPt.x, inPt.y);
   }

   /**
    * Offset from minValue, or from maxValue when inverted, without adding pixelStart. Example: 2
    * pixels per unit, min 10 and value 15 give 10.
    */
   public int pixelForValueLinear(double val) {
      if (this.isZeroSpan) {
         return this.midPoint;
      } else {
         return (int)(this.pixelsPerUnit * (this.inverted?this.maxValue - val:val - this.minValue));
      }
   }

   private class LabelPlacement {
      Rect2 bounds;
      int position;
   }

   /**
    * Fields are mutable so calendar rounding can adjust the day in place before toMillis.
    */
   final class DateTriple {
      int month;
      int day;
      int year;

      public DateTriple(int year, int month, int day) {
         this.day = day;
         this.month = month;
         this.year = year;
      }

      public double toMillis() {
         return (new CalendarDate(this.year, this.month, this.day)).toMillis();
      }
   }
}
