/*
 * Turns axis values into label text and measures that text. formatValue formats a date when the
 * owning axis has autoScale set, and a DecimalFormat number otherwise. The host parent's label
 * resolver may then replace the string, and spaces are swapped out when spaced is set. getWidth
 * and getHeight format the value, measure it through the host, and choose width or scaled height
 * depending on the rotation.
 */
package axis;

import app.chart.CalendarDate;
import app.chart.Dimensions;
import app.chart.LabelElement;
import app.text.Texts;

import java.text.DecimalFormat;

public class ValueLabel extends LabelElement {
    protected boolean visible2;
    protected boolean shadow = true;
    protected int size = 10;
    public LabelFormat style2 = LabelFormat.DECIMAL;
    protected String format = Texts.get("DefValueFormat");
    protected String prefix = "";
    protected int rotation;
    protected int gap3;
    protected transient NumericAxis context;
    private LabelPosition position = LabelPosition.AUTO;
    private boolean autoHide;
    private boolean autoFit = true;
    private boolean showAxis = true;
    private int digits;
    private boolean spaced;
    protected transient DecimalFormat decimalFormat;
    private LabelList labels;

    public String replaceAllChars(String source, String target) {
        // target is a regular expression, because replaceAll is used.
        return source.replaceAll(target, Texts.SPACE_REPLACEMENT);
    }

    private int computeLabelSize(double value, boolean vertical) {
        int width;
        String text = this.formatValue(value);
        Dimensions size = this.host.findField(text);
        width = size.width;
        int height = size.height;
        // Worked example: text measuring 40 by 12 at scale 1. At rotation 0, getWidth gives 40 and
        // getHeight gives 12. At 90, getWidth gives 12 and getHeight gives 40. Any other angle,
        // such as 45, gives 40 for both.
        if (vertical) {
            if (this.rotation != 90 && this.rotation != 270) {
                return width;
            }
            return height * this.host.getFormatSettings().getScale();
        }
        if (this.rotation != 0 && this.rotation != 180) {
            return width;
        }
        return height * this.host.getFormatSettings().getScale();
    }

    @Override
    protected Object reset() {
        // Resets the cached formatter to the default pattern and returns this object.
        this.decimalFormat = new DecimalFormat(Texts.get("DefValueFormat"));
        return this;
    }

    public ValueLabel(NumericAxis numericAxis) {
        super(numericAxis.host);
        this.context = numericAxis;
        this.dirty = true;
        this.labels = new LabelList(numericAxis);
        this.reset();
    }

    public LabelPosition getPosition() {
        return this.position;
    }

    public boolean isAutoHide() {
        return this.autoHide;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getDigits() {
        return this.digits;
    }

    public boolean isAutoFit() {
        return this.autoFit;
    }

    public boolean isVisible2() {
        return this.visible2;
    }

    public LabelList getLabels() {
        return this.labels;
    }

    public int getGap() {
        return this.gap3;
    }

    public boolean isShowAxis() {
        return this.showAxis;
    }

    public String getFormat() {
        return this.format;
    }

    public int getHeight(double y) {
        return this.computeLabelSize(y, false);
    }

    public String formatValue(double v) {
        String result = "";
        // On the date path, a non-empty prefix is used as the pattern. If formatting with it
        // throws, the axis tick format for the current span is used instead.
        if (this.context.autoScale) {
            try {
                if (this.prefix.length() == 0) {
                    CalendarDate date = new CalendarDate(v);
                    NumericAxis numericAxis = this.context;
                    result = date.formatUsing(numericAxis.getTickFormat(numericAxis.span));
                } else {
                    result = new CalendarDate(v).formatWith(this.prefix);
                }
            }
            catch (Exception ex) {
                CalendarDate date = new CalendarDate(v);
                NumericAxis numericAxis = this.context;
                result = date.formatUsing(numericAxis.getTickFormat(numericAxis.span));
            }
        } else {
            try {
                // A bad format pattern throws here, and the default pattern is then used instead.
                result = new DecimalFormat(this.getFormat()).format(v);
            }
            catch (Exception ex) {
                result = new DecimalFormat(Texts.get("DefValueFormat")).format(v);
            }
        }
        // The resolver gets a null group and index -1, and may replace the string.
        if (this.host.getParent() != null) {
            result = this.host.getParent().getAxisLabelResolver().resolveLabel(this.context, null, -1, result);
        }
        if (this.spaced) {
            result = this.replaceAllChars(result, " ");
        }
        return result;
    }

    public int getWidth(double y) {
        return this.computeLabelSize(y, true);
    }

    public void setPrefix(String prefix) {
        this.prefix = this.updateText(this.prefix, prefix);
    }

    public void setShadow(boolean shadow) {
        this.shadow = this.updateFlag(this.shadow, shadow);
    }

    public void setFormat(String value) {
        // Compared by reference. The cached DecimalFormat is rebuilt at once, so an invalid
        // pattern throws IllegalArgumentException from this setter.
        if (this.format != value) {
            this.format = this.updateText(this.format, value);
            this.decimalFormat = new DecimalFormat(this.format);
        }
    }
}
