/*
 * Draws a chart on a plain Android View with Canvas calls. onDraw fits each automatic axis to the
 * series, then lays out from the view's edges inward: the header, the legend, the left axis labels
 * and the bottom axis labels. What is left becomes the plot rectangle, where grid lines, ticks and
 * each series' lines, bars or areas are drawn.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import app.layout.Align;
import app.layout.LegendPosition;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the chart library's view that the chart screen (CyTeeChartGraph) was written
 * against: no registry serves that library and its copy in the tree (app/chart, axis, ...) can't
 * be built (see README). A plain Android View: a header, a legend, a left value axis, a bottom axis
 * of values or dates, and the series' points, drawn on the view's Canvas.
 */
public class ChartView extends View {

    /** Series kinds: points joined by a line, bars from the axis minimum, or a filled area. */
    public static final int LINE = 0;
    public static final int BAR = 1;
    public static final int AREA = 2;

    /** One series: its title, colour, kind and points (x, y). */
    public static class Series {
        public final String title;
        public final int color;
        public final int kind;
        public final List<double[]> points = new ArrayList<double[]>();

        public Series(String title, int color, int kind) {
            this.title = title;
            this.color = color;
            this.kind = kind;
        }

        public void add(double x, double y) {
            points.add(new double[]{x, y});
        }
    }

    /** A text line (header or axis title) with its font. */
    public static class Title {
        private final Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String text = "";

        public Paint getFont() { return font; }

        public String getText() { return text; }

        public void setText(String text) { this.text = text == null ? "" : text; }
    }

    public static class Legend {
        private final Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
        private LegendPosition position = LegendPosition.RIGHT;
        private Align alignment = Align.CENTER;
        private boolean inverted;
        private int style;

        public Paint getFont() { return font; }

        public void setPosition(LegendPosition position) { this.position = position; }

        /** Where the legend sits along its side. */
        public void setAlignment(Align alignment) { this.alignment = alignment; }

        /** Inverted lists the series last to first. */
        public void setInverted(boolean inverted) { this.inverted = inverted; }

        public void setStyle(int style) { this.style = style; }
    }

    /**
     * A value axis. The range is taken from the series until setMinMax fixes it; labels run from
     * the minimum by the increment (date labels back from the maximum), or by a step that gives
     * about five labels when none is set.
     */
    public static class Axis {
        private final boolean horizontal;
        private final Title title = new Title();
        private final Paint labelFont = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean automatic = true;
        private double minimum;
        private double maximum;
        private double increment;
        private boolean dateTime;
        private String valueFormat = "#,##0.###";
        private String dateTimeFormat = "dd MMM";
        private int tickLength = 4;

        Axis(boolean horizontal) {
            this.horizontal = horizontal;
        }

        public Title getTitle() { return title; }

        public Paint getLabelFont() { return labelFont; }

        /** Fixes the range; the bounds may come in either order. */
        public void setMinMax(double a, double b) {
            automatic = false;
            minimum = Math.min(a, b);
            maximum = Math.max(a, b);
        }

        public void setIncrement(double increment) { this.increment = increment; }

        /** Labels show dates (milliseconds, in GMT) in the date-time format. */
        public void setDateTime(boolean dateTime) { this.dateTime = dateTime; }

        public void setValueFormat(String format) { this.valueFormat = format; }

        public void setDateTimeFormat(String format) { this.dateTimeFormat = format; }

        public void setTickLength(int tickLength) { this.tickLength = tickLength; }

        public double getMinimum() { return minimum; }

        public double getMaximum() { return maximum; }

        /** An automatic axis spans the series' values on its side (x for the bottom axis). */
        void adjust(List<Series> series) {
            if (!automatic) return;
            int k = horizontal ? 0 : 1;
            boolean any = false;
            for (Series s : series) {
                for (double[] p : s.points) {
                    if (!any || p[k] < minimum) minimum = p[k];
                    if (!any || p[k] > maximum) maximum = p[k];
                    any = true;
                }
            }
            if (!any) {
                minimum = 0;
                maximum = 0;
            }
        }

        /** Pixel of a value between the start and end pixels of the axis. */
        public float valueToPixel(double value, float start, float end) {
            if (maximum == minimum) return (start + end) / 2;
            return (float) (start + (value - minimum) * (end - start) / (maximum - minimum));
        }

        /** The values that get a label and a grid line. */
        public List<Double> labelValues() {
            List<Double> values = new ArrayList<Double>();
            double step = increment;
            if (step <= 0) step = (maximum - minimum) / 5;
            if (step <= 0) {
                values.add(minimum);
                return values;
            }
            // Date labels are counted back from the axis end, so they fall on the periods' dates.
            if (dateTime) {
                for (double v = maximum; v >= minimum - step * 1e-9; v -= step) {
                    values.add(0, v);
                }
                return values;
            }
            for (double v = minimum; v <= maximum + step * 1e-9; v += step) {
                values.add(v);
            }
            return values;
        }

        public String format(double value) {
            if (dateTime) {
                SimpleDateFormat f = new SimpleDateFormat(dateTimeFormat);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                return f.format(new Date((long) value));
            }
            return new DecimalFormat(valueFormat.length() > 0 ? valueFormat : "#,##0.###").format(value);
        }
    }

    private final Title header = new Title();
    private final Legend legend = new Legend();
    private final Axis leftAxis = new Axis(false);
    private final Axis bottomAxis = new Axis(true);
    private final List<Series> series = new ArrayList<Series>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plot = new RectF();
    private int panelMargin;
    private boolean view3D = true;
    private boolean zoomEnabled = true;
    private int backColor = Color.rgb(240, 240, 240);
    private int textColor = Color.BLACK;
    private int axisColor = Color.GRAY;

    public ChartView(Context context) {
        super(context);
        header.setText("TeeChart");
    }

    public Title getHeader() { return header; }

    public Legend getLegend() { return legend; }

    public Axis getLeftAxis() { return leftAxis; }

    public Axis getBottomAxis() { return bottomAxis; }

    public List<Series> getSeries() { return series; }

    /** The plot rectangle of the last drawing. */
    public RectF getPlotRect() { return plot; }

    public void setPanelMargin(int margin) { this.panelMargin = margin; }

    /**
     * The flag is only stored: onDraw never reads it, so the chart is always drawn flat here,
     * unlike the library's own view, which draws in 3D while this is on.
     */
    public void setView3D(boolean view3D) { this.view3D = view3D; }

    public void setZoomEnabled(boolean enabled) { this.zoomEnabled = enabled; }

    /** Theme 1 is the plain one: dark panel, white header and legend text, grey axes. */
    public void applyTheme(int theme) {
        if (theme == 1) {
            backColor = 0xFF464646;
            textColor = Color.WHITE;
            axisColor = 0xFF828282;
        }
    }

    public Series addSeries(int kind, String title, int color) {
        Series s = new Series(title, color, kind);
        series.add(s);
        invalidate();
        return s;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no fixed size the chart takes the room it is offered.
        setMeasuredDimension(resolveSize(800, widthSpec), resolveSize(600, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backColor);
        leftAxis.adjust(series);
        bottomAxis.adjust(series);
        for (Paint p : new Paint[]{header.font, legend.font, leftAxis.labelFont, leftAxis.title.font, bottomAxis.labelFont}) {
            p.setColor(textColor);
        }
        float left = panelMargin, top = panelMargin, right = getWidth() - panelMargin, bottom = getHeight() - panelMargin;

        if (header.text.length() > 0) {
            header.font.setTextAlign(Paint.Align.CENTER);
            top += header.font.getFontSpacing();
            canvas.drawText(header.text, (left + right) / 2, top - header.font.descent(), header.font);
        }

        List<Series> entries = new ArrayList<Series>(series);
        if (legend.inverted) java.util.Collections.reverse(entries);
        float line = legend.font.getFontSpacing(), symbol = line * 0.6f, legendWidth = 0;
        for (Series s : entries) legendWidth = Math.max(legendWidth, symbol * 2 + legend.font.measureText(s.title));
        float lx, ly;
        boolean side = legend.position == LegendPosition.LEFT || legend.position == LegendPosition.RIGHT;
        float blockWidth = side ? legendWidth : entries.size() * (legendWidth + symbol);
        float blockHeight = side ? entries.size() * line : line;
        if (legend.position == LegendPosition.LEFT) {
            lx = left; left += legendWidth + symbol;
        } else if (legend.position == LegendPosition.RIGHT) {
            lx = right - legendWidth; right -= legendWidth + symbol;
        } else {
            lx = legend.alignment == Align.LEFT ? left : legend.alignment == Align.RIGHT ? right - blockWidth : (left + right - blockWidth) / 2;
        }
        if (legend.position == LegendPosition.TOP) {
            ly = top; top += line;
        } else if (legend.position == LegendPosition.BOTTOM) {
            ly = bottom - line; bottom -= line;
        } else {
            ly = legend.alignment == Align.LEFT ? top : legend.alignment == Align.RIGHT ? bottom - blockHeight : (top + bottom - blockHeight) / 2;
        }
        legend.font.setTextAlign(Paint.Align.LEFT);
        for (Series s : entries) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(s.color);
            canvas.drawRect(lx, ly + (line - symbol) / 2, lx + symbol, ly + (line + symbol) / 2, paint);
            canvas.drawText(s.title, lx + symbol * 1.5f, ly + line - legend.font.descent(), legend.font);
            if (side) ly += line; else lx += legendWidth + symbol;
        }

        List<Double> yLabels = leftAxis.labelValues();
        float labelWidth = 0;
        for (double v : yLabels) labelWidth = Math.max(labelWidth, leftAxis.labelFont.measureText(leftAxis.format(v)));
        float titleHeight = leftAxis.title.text.length() > 0 ? leftAxis.title.font.getFontSpacing() : 0;
        bottom -= bottomAxis.labelFont.getFontSpacing() + bottomAxis.tickLength;
        left += titleHeight + labelWidth + leftAxis.tickLength + 4;
        top += leftAxis.labelFont.getFontSpacing() / 2;
        right -= bottomAxis.labelFont.measureText(bottomAxis.format(bottomAxis.maximum)) / 2 + 4;
        plot.set(left, top, right, bottom);

        paint.setColor(axisColor);
        paint.setStrokeWidth(1);
        leftAxis.labelFont.setTextAlign(Paint.Align.RIGHT);
        for (double v : yLabels) {
            float y = leftAxis.valueToPixel(v, bottom, top);
            canvas.drawLine(left - leftAxis.tickLength, y, right, y, paint);
            canvas.drawText(leftAxis.format(v), left - leftAxis.tickLength - 2, y + leftAxis.labelFont.getTextSize() / 3, leftAxis.labelFont);
        }
        if (titleHeight > 0) {
            leftAxis.title.font.setTextAlign(Paint.Align.CENTER);
            canvas.save();
            canvas.rotate(-90, left - labelWidth - leftAxis.tickLength - 4, (top + bottom) / 2);
            canvas.drawText(leftAxis.title.text, left - labelWidth - leftAxis.tickLength - 4, (top + bottom) / 2 - leftAxis.title.font.descent(), leftAxis.title.font);
            canvas.restore();
        }
        bottomAxis.labelFont.setTextAlign(Paint.Align.CENTER);
        float lastEnd = Float.NEGATIVE_INFINITY;
        for (double v : bottomAxis.labelValues()) {
            float x = bottomAxis.valueToPixel(v, left, right);
            canvas.drawLine(x, bottom, x, bottom + bottomAxis.tickLength, paint);
            String text = bottomAxis.format(v);
            float w = bottomAxis.labelFont.measureText(text);
            // A label that would overlap the one before it is left out.
            if (x - w / 2 > lastEnd) {
                canvas.drawText(text, x, bottom + bottomAxis.tickLength + bottomAxis.labelFont.getTextSize(), bottomAxis.labelFont);
                lastEnd = x + w / 2 + 4;
            }
        }
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        for (Series s : series) {
            paint.setColor(s.color);
            paint.setStrokeWidth(3);
            Path path = new Path();
            float barWidth = Math.max(2, (right - left) / Math.max(1, s.points.size()) / 3);
            for (int i = 0; i < s.points.size(); i++) {
                float x = bottomAxis.valueToPixel(s.points.get(i)[0], left, right);
                float y = leftAxis.valueToPixel(s.points.get(i)[1], bottom, top);
                if (s.kind == BAR) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(Math.max(left, x - barWidth / 2), Math.min(y, bottom), Math.min(right, x + barWidth / 2), bottom, paint);
                    continue;
                }
                if (i == 0) {
                    if (s.kind == AREA) {
                        path.moveTo(x, bottom);
                        path.lineTo(x, y);
                    } else {
                        path.moveTo(x, y);
                    }
                } else {
                    path.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, 5, paint);
                if (s.kind == AREA && i == s.points.size() - 1) {
                    path.lineTo(x, bottom);
                    path.close();
                }
            }
            paint.setStyle(s.kind == AREA ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }
}
