/*
 * Dashed dark-gray LineStyle whose count starts at 1, with a flag set through updateFlag and a
 * size that calls invalidate only on change.
 */
package axis;

import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.LineStyle;
import app.chart3d.LineStyle2;

public class Marker extends LineStyle {
    protected boolean flag;
    private int count;
    private double size;

    public int getCount() {
        return this.count;
    }

    public Marker(ViewHost host) {
        super(host, ArgbColor.DARK_GRAY_ALIAS, LineStyle2.DASHED);
        this.count = 1;
    }

    public double getSize() {
        return this.size;
    }

    public void setFlag(boolean flag) {
        this.flag = this.updateFlag(this.flag, flag);
    }

    public void setSize(double size) {
        // Compared with !=, so a NaN size counts as a change and invalidates on every call.
        if (this.size != size) {
            this.size = size;
            this.invalidate();
        }
    }
}
