/*
 * Callbacks that format a cell's text by alignment and index and adjust or lay out its bounds;
 * adjustBounds uses this package's Rect2, while layoutCell uses the chart package's Rect2.
 */
package app.layout;

public interface CellFormatter
{
    public abstract String formatText(LegendLayout log, Align align, int index, String s);

    public abstract Rect2 adjustBounds(LegendLayout log, Rect2 r);

    public abstract app.chart.Rect2 layoutCell(LegendLayout log, app.chart.Rect2 r);
}
