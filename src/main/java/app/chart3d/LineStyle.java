/*
 * Describes a line stroke: color, width, cap, join, dash pattern and a transparency amount.
 * createPaint turns these into one reused STROKE Paint. The dash pattern is converted into a
 * DashPathEffect when it is set, in the constructor, applyDashPattern and setWidth, so createPaint
 * only attaches the cached effect. Every constructor delegates to the six-argument one, which also
 * stores the starting color, enabled flag, cap and dash in the transient default fields.
 */
package app.chart3d;

import app.chart.BaseElement;
import app.chart.ViewHost;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class LineStyle extends BaseElement {
    public boolean enabled;
    public int width;
    public Alignment joinStyle = Alignment.LEFT;
    public ArgbColor color;
    public LineStyle2 dashPattern;
    public CapStyle capStyle;
    protected transient boolean visible = true;
    /**
     * Holds the color given at construction or to setFixedColor. setColor leaves it unchanged.
     */
    protected transient ArgbColor colorSource;
    protected transient boolean defaultEnabled;
    protected transient LineStyle2 defaultDash;
    protected transient CapStyle defaultCap;
    /**
     * Transparency amount, 0 by default. createPaint uses 255 minus this value as the paint's
     * alpha.
     */
    private int alpha;
    private transient Paint paint;
    /**
     * Null for a SOLID pattern. copyFields shares this instance with the source style.
     */
    private transient DashPathEffect dashEffect;

    public LineStyle(ViewHost viewHost) {
        this(viewHost, ArgbColor.TRANSPARENT, true, 1, CapStyle.BUTT, LineStyle2.SOLID);
    }

    /**
     * Builds a style with no host.
     */
    public LineStyle(ArgbColor argbColor) {
        this(null, argbColor);
    }

    public LineStyle(ViewHost viewHost, boolean enabled) {
        this(viewHost, ArgbColor.TRANSPARENT, enabled, 1, CapStyle.BUTT, LineStyle2.SOLID);
    }

    public LineStyle(ViewHost viewHost, ArgbColor argbColor, LineStyle2 lineStyle2) {
        this(viewHost, argbColor, true, 1, CapStyle.BUTT, lineStyle2);
    }

    public LineStyle(ViewHost viewHost, ArgbColor argbColor, boolean enabled) {
        this(viewHost, argbColor, enabled, 1, CapStyle.BUTT, LineStyle2.SOLID);
    }

    public LineStyle(ViewHost viewHost, ArgbColor argbColor, int n) {
        this(viewHost, argbColor, true, n, CapStyle.BUTT, LineStyle2.SOLID);
    }

    public LineStyle(ViewHost viewHost, ArgbColor argbColor) {
        this(viewHost, argbColor, true, 1, CapStyle.BUTT, LineStyle2.SOLID);
    }

    public LineStyle(ViewHost viewHost, ArgbColor argbColor, boolean enabled, int n, CapStyle capStyle, LineStyle2 lineStyle2) {
        super(viewHost);
        this.colorSource = argbColor;
        this.color = argbColor;
        this.defaultEnabled = enabled;
        this.enabled = enabled;
        this.width = n;
        this.capStyle = capStyle;
        this.defaultCap = capStyle;
        this.dashPattern = lineStyle2;
        this.defaultDash = lineStyle2;
        this.updateDashEffect();
    }

    private void notifyChanged() {
    }

    private void updateDashEffect() {
        if (this.dashPattern == LineStyle2.SOLID) {
            this.dashEffect = null;
        } else {
            // The pattern's getDashPattern supplies the on/off intervals, and the phase is 1.
            this.dashEffect = new DashPathEffect(this.dashPattern.getDashPattern(), 1.0f);
        }
    }

    public void copyFrom(LineStyle lineStyle) {
        this.copyFields(lineStyle);
        this.notifyChanged();
    }

    public ArgbColor getColor() {
        // At 0 the stored color is returned as it is. Any other value goes through
        // withTransparency.
        if (this.alpha == 0) {
            return this.color;
        }
        return this.color.withTransparency(this.alpha);
    }

    public Paint createPaint() {
        if (this.paint == null) {
            this.paint = new Paint(1);
            this.paint.setAntiAlias(true);
            this.paint.setFilterBitmap(true);
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(this.color.getArgb());
        // Paint.setAlpha replaces the alpha the color brought. alpha 0 gives 255 (opaque), and
        // alpha 64 gives 191.
        this.paint.setAlpha(0xFF - this.alpha);
        this.paint.setStrokeWidth((float) this.width);
        // Any cap other than BUTT or SQUARE becomes ROUND.
        Paint.Cap cap = this.capStyle == CapStyle.BUTT ? Paint.Cap.BUTT : (this.capStyle == CapStyle.SQUARE ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
        this.paint.setStrokeCap(cap);
        // LEFT maps to BEVEL, CENTER to ROUND, and any other alignment to MITER.
        Paint.Join join = this.joinStyle == Alignment.LEFT ? Paint.Join.BEVEL : (this.joinStyle == Alignment.CENTER ? Paint.Join.ROUND : Paint.Join.MITER);
        this.paint.setStrokeJoin(join);
        this.paint.setPathEffect(this.dashEffect);
        return this.paint;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public void copyFields(LineStyle lineStyle) {
        // Copies the drawable settings only. The transient defaults and colorSource are not
        // copied, and invalidate is not called here.
        this.dashPattern = lineStyle.dashPattern;
        this.width = lineStyle.width;
        this.color = lineStyle.color;
        this.capStyle = lineStyle.capStyle;
        this.joinStyle = lineStyle.joinStyle;
        this.enabled = lineStyle.enabled;
        this.alpha = lineStyle.alpha;
        this.dashEffect = lineStyle.dashEffect;
    }

    public void setColor(ArgbColor argbColor) {
        // Colors are compared by reference, and invalidate runs only when the reference changes.
        if (this.color != argbColor) {
            this.color = argbColor;
            this.invalidate();
        }
    }

    public void setFixedColor(ArgbColor argbColor) {
        this.colorSource = argbColor;
        // Changes both the current and the source color without invalidating.
        this.color = argbColor;
    }

    public void setDashPattern(LineStyle2 lineStyle2) {
        this.defaultDash = lineStyle2;
        this.applyDashPattern(lineStyle2);
    }

    public int getWidth() {
        return this.width;
    }

    public void setDefaultEnabled(boolean enabled) {
        this.defaultEnabled = enabled;
        this.enabled = enabled;
    }

    public void applyDashPattern(LineStyle2 lineStyle2) {
        // Nothing happens if the same pattern object is passed again. lineStyle2 must be non-null,
        // because getThickness is called on it.
        if (this.dashPattern != lineStyle2) {
            // Works out which thickness to carry over. It starts at 1, takes the old pattern's
            // thickness if there is one, and takes the new pattern's own thickness when that is
            // not 1. For example, going from a pattern of thickness 3 to one of thickness 1 gives
            // n = 3.
            int n = 1;
            if (this.dashPattern != null) {
                n = this.dashPattern.getThickness();
            }
            if (lineStyle2.getThickness() != 1) {
                n = lineStyle2.getThickness();
            }
            this.dashPattern = lineStyle2;
            // A SOLID pattern takes the line width instead of the carried-over thickness.
            if (lineStyle2 == LineStyle2.SOLID) {
                lineStyle2.setThickness(this.getWidth());
            } else {
                lineStyle2.setThickness(n);
            }
            this.updateDashEffect();
            this.invalidate();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = this.updateFlag(this.enabled, enabled);
    }

    /**
     * Updates through updateInt only when the width differs, then rebuilds the dash effect.
     */
    public void setWidth(int n) {
        if (this.width != n) {
            this.width = this.updateInt(this.width, n);
            this.updateDashEffect();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        this.notifyChanged();
    }
}
