/*
 * Pass-through CellFormatter: each of its three hooks returns its input unchanged, so legend text,
 * entry placements and cell bounds stay exactly as LegendLayout computed them.
 */
package app.layout;

import app.chart.Rect2;

public class DefaultLegendResolver implements CellFormatter {
    @Override
    public String formatText(LegendLayout legend, Align mode, int index, String text) {
        return text;
    }

    @Override
    public EntryPlacement adjustBounds(LegendLayout legend, EntryPlacement placement) {
        return placement;
    }

    @Override
    public Rect2 layoutCell(LegendLayout legend, Rect2 rect) {
        return rect;
    }
}
