/*
 * LineStyle with default host settings whose current and source colors are set to gray, plus a bar
 * width set through updateInt.
 */
package axis;

import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.LineStyle;

public class Histogram extends LineStyle {
    protected transient int offset;
    protected int barWidth;

    public Histogram(ViewHost host) {
        super(host);
        this.setFixedColor(ArgbColor.GRAY_ALIAS);
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = this.updateInt(this.barWidth, barWidth);
    }
}
