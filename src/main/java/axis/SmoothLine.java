/*
 * NumericAxis subtype whose constructor passes its arguments on, then turns smoothing and preview
 * on and tick drawing off.
 */
package axis;

import app.chart.ViewHost;

public class SmoothLine extends NumericAxis {
    private boolean smooth;

    public boolean isSmooth() {
        return this.smooth;
    }

    public SmoothLine(boolean firstFlag, boolean secondFlag, ViewHost host) {
        super(firstFlag, secondFlag, host);
        this.smooth = true;
        this.isPreview = true;
        this.drawTicks = false;
    }
}
