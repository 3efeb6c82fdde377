/*
 * Declares what a plot renderer offers its callers: rendering a series against an axis, attach,
 * detach and select callbacks, styling and per-item painting with a RenderContext, and resolvers
 * for axis labels and legend cells. It also declares batch passes to measure, lay out, paint and
 * flush, plus queries for hover, active and pending-change state. Any ordering of these calls is
 * left to the implementations.
 */
package app.chart;

import calendar.CalendarDate;
import render.RenderContext;
import app.chart3d.Canvas2;
import app.chart3d.ProjectionRenderer;
import app.layout.CellFormatter;
import app.layout.LegendLayout;
import axis.LabelResolver;
import axis.NumericAxis;

public interface PlotRenderer
{
    void renderSeries(NumericAxis axisType, double anchor, ListPresenter seg);

    void reset();

    ProjectionRenderer getCursorStyle();

    void onAttach();

    void onDetach();

    void onSelect(Object widget);

    void setLocale(Canvas2 locale);

    LabelResolver getAxisLabelResolver();

    CellFormatter getLegendResolver();

    LineDash getTeeCursor();

    boolean isHovered();

    void bindStyle(LegendLayout mdl, RenderContext ctx);

    boolean isActive();

    void applyStyle(NumericAxis axisType, RenderContext ctx);

    void paintItem(Object hit, CalendarDate txtBounds, int direction, RenderContext overall);

    void attachComponent(MultiLineLabel ann, RenderContext bounds, MarkerShape compiledSeries);

    void flush();

    void layoutAll();

    void measure();

    void paintAll();

    void paintOverlay(Object view, RenderContext box);

    void addItem(Object comp);

    void removeItem(Object comp);

    boolean hasChanges();
}
