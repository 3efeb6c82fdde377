package app.chart;

import calendar.CalendarDate;
import calendar.DateSpan;
import render.Component;
import app.chart3d.Canvas2;
import app.chart3d.FillStyle;
import app.chart3d.LineStyle;
import app.chart3d.TextStyle;
import app.layout.LegendLayout;
import axis.AxisStyle;
import axis.NumericAxis;

/**
 * Host contract for chart views: ResettableView, AltView and PaddedLayout take one in their
 * constructors.
 */
public interface ViewHost
{
    /** Return the alternate view component. */
    AltView getAltComponent();

    void addListener(FillStyle entry);

    CalendarDate getCurrentDate();

    LegendLayout getStyleModel();

    Canvas2 getFormatSettings();

    /**
     * The returned layout's applyMargins shrinks a Rect2 in place.
     */
    PaddedLayout getDefaultLayout();

    /** Set the rendering mode. */
    void setRenderMode(LineStyle mode);

    /** Format a date value. */
    String formatDate(CalendarDate date, int fieldType);

    CalendarDate getDateAt(int idx);

    Component resolveMarker(CalendarDate date, DateSpan dateRange);

    AxisStyle getStyle();

    boolean isSupported(NumericAxis axis);

    /** Format a numeric value. */
    String formatValue(int value, boolean mode);

    /** Trigger a view refresh. */
    void refresh();

    CalendarDate getDateOffset(int days, boolean neg);

    boolean hasItemAt(int idx);

    Rect2 clipToBounds(Rect2 axisBound);

    int getDirection();

    void applyOption(TextStyle option);

    String getLabelAt(int idx);

    double measureWidth(NumericAxis axis, boolean mode, boolean useNative);

    StyleConfig getContext();

    /** Check whether the widget is interactive. */
    boolean isInteractive();

    /** Get the parent container. */
    PlotRenderer getParent();

    /** Get the row count. */
    int getRowCount();

    /** Get the column count. */
    int getColumnCount();

    SeriesOptions getSeriesOptions();

    /** Get the bounding rectangle. */
    Rect2 getBounds();

    /**
     * PaddedLayout.applyLayout trims for the border and paints only while this returns true;
     * margins are applied either way.
     */
    boolean isDirty();

    Dimensions findField(String name);

    int getSpacing();

    CalendarDate getDateForIndex(int idx);

    void addComponent(Component comp);

    boolean hasData();

    int getSize();

    int getMinimum();

    int getMaximum();

    void invalidate();

    /** Get the data model. */
    Borders getDataModel();

    void updateLayout();

    int getPadding();

    /**
     * All eight parameters are doubles, so the compiler cannot catch a swapped argument; keep the
     * order.
     */
    void setBounds(double metric, double start, double cursor, double pos1, double dimension, double maxPx, double extent, double viewRange);
}
