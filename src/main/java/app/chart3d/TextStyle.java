/*
 * Describes text appearance: font name, bold, italic, underline, strike-through and size, plus a
 * fill, shadow and border that are created on first request. getPaint starts from the fill's solid
 * Paint and adds the text settings. The Typeface is rebuilt whenever bold or the font name is set,
 * or copyFrom sees a font change. Changes are reported through the host's applyOption.
 */
package app.chart3d;

import app.chart.Border;
import app.chart.BaseElement;
import app.chart.ViewHost;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextStyle extends BaseElement {
    private String fontName = "Default";
    private boolean bold;
    private boolean strike;
    private boolean underline;
    private boolean italic;
    private int size = 10;
    private FillStyle fill;
    private transient Paint paint = null;
    private Border shadow;
    /**
     * Null until updateTypeface first runs. While it is null, getPaint sets no typeface, so the
     * platform default is used.
     */
    private transient Typeface typeface = null;
    private LineStyle border;

    public TextStyle(ViewHost host) {
        super(host);
    }

    private void notifyChanged() {
        if (this.host != null) {
            this.host.applyOption(this);
        }
    }

    private void updateTypeface() {
        // Chooses the Typeface style from the two flags. Bold and italic together give
        // BOLD_ITALIC.
        int c = this.bold && this.italic ? Typeface.BOLD_ITALIC : (this.bold ? Typeface.BOLD : (this.italic ? Typeface.ITALIC : Typeface.NORMAL));
        this.typeface = Typeface.create(this.fontName, c);
    }

    @Override
    public void attach(ViewHost host) {
        super.attach(host);
        if (this.shadow != null) {
            this.shadow.attach(this.host);
        }
        if (this.fill != null) {
            this.fill.attach(this.host);
        }
        if (this.border != null) {
            this.border.attach(this.host);
        }
    }

    public void copyFrom(TextStyle textStyle) {
        boolean changed = false;
        // Each sub-object is copied into this style's own instance, created if needed, or cleared
        // when the source has none.
        if (textStyle.fill == null) {
            this.fill = null;
        } else {
            this.getFill().copyFrom(textStyle.fill);
        }
        if (textStyle.shadow == null) {
            this.shadow = null;
        } else {
            this.getShadow().copyFrom(textStyle.shadow);
        }
        if (textStyle.border == null) {
            this.border = null;
        } else {
            this.getBorder().copyFrom(textStyle.border);
        }
        // The font name is compared by reference. The typeface is rebuilt only when it or any of
        // the four style flags differs, and size alone never triggers a rebuild.
        if (this.fontName != textStyle.fontName || this.bold != textStyle.bold || this.strike != textStyle.strike || this.underline != textStyle.underline || this.italic != textStyle.italic) {
            changed = true;
        }
        this.bold = textStyle.bold;
        this.strike = textStyle.strike;
        this.underline = textStyle.underline;
        this.italic = textStyle.italic;
        this.fontName = textStyle.fontName;
        this.size = textStyle.size;
        if (changed) {
            this.updateTypeface();
        }
        this.notifyChanged();
    }

    public FillStyle getFill() {
        if (this.fill == null) {
            // A new fill defaults to black.
            this.fill = new FillStyle(this.host, ArgbColor.BLACK_ALIAS);
        }
        return this.fill;
    }

    public double getSizeF() {
        return this.size;
    }

    public LineStyle getBorder() {
        if (this.border == null) {
            // A new border starts disabled.
            this.border = new LineStyle(this.host, false);
        }
        return this.border;
    }

    public Paint getPaint(float f) {
        // Reuses the fill's cached Paint, so the text settings below stay on that object for the
        // fill's next caller.
        this.paint = this.getFill().getPaint();
        // The size is scaled by the factor. Size 10 with f = 1.5 gives a text size of 15.
        this.paint.setTextSize((float)this.size * f);
        this.paint.setTypeface(this.typeface);
        this.paint.setUnderlineText(this.underline);
        this.paint.setStrikeThruText(this.strike);
        return this.paint;
    }

    public Border getShadow() {
        if (this.shadow == null) {
            this.shadow = new Border(this.host, 1);
        }
        return this.shadow;
    }

    public int getSize() {
        return this.size;
    }

    public void setBold(boolean bold) {
        this.bold = this.updateFlag(this.bold, bold);
        this.updateTypeface();
    }

    public void setFillType(ArgbColor argbColor) {
        this.getFill().setColorType(argbColor);
    }

    public void setFontName(String name) {
        this.fontName = this.updateText(this.fontName, name);
        this.updateTypeface();
    }

    public void setSize(int n) {
        this.size = this.updateInt(this.size, n);
    }

    public boolean hasShadow() {
        // True only for a visible shadow with a non-zero left or top width.
        return this.shadow != null && this.shadow.getVisible() && (this.shadow.getLeftWidth() != 0 || this.shadow.getTopWidth() != 0);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        this.notifyChanged();
    }
}
