package axis;

import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.LineStyle;

/**
 * A line style with the RGB color (64, 64, 64) and a width of 2.
 */
public final class GridLine extends LineStyle {
    /**
     * The LineStyle constructor used here also makes it enabled, with butt caps and a solid
     * pattern.
     */
    public GridLine(ViewHost vghost) {
        super(vghost, ArgbColor.fromRgb(64, 64, 64), 2);
    }
}
