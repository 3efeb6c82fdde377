/*
 * Layers overrides on the BaseTheme style. After super.apply it repaints the panel paint, sets the
 * legend and header font, enables the legend axis layer, shows and repaints the top wall, changes
 * the right wall fill, and gives every axis a dotted scale. No palette is set, so the sideColors
 * palette installed by super.apply stays. PlainTheme extends this class but its apply does not
 * call this one.
 */
package app.theme;

import L2.ViewHost;
import N2.NumericAxis;
import O2.ArgbColor;
import O2.LineStyle2;
import O2.Position;
import T2.Texts;
import X2.Marks;

public class OperaTheme extends BaseTheme {

    public OperaTheme(ViewHost host) {
        super(host);

    }

    /**
     * Changes only colours, the dash style, fonts and the end padding length. Every other axis
     * property stays as BaseTheme.applySeries set it during super.apply.
     */
    private void applySeriesStyle(NumericAxis series) {
        series.getTitleStyle().setColor(ArgbColor.fromArgb(-5658199));
        series.getScaleSettings().setColor(ArgbColor.fromArgb(-12566464));
        series.getScaleSettings().applyDashPattern(LineStyle2.DOTTED);
        series.getTickSettings().getTextStyle().setFontName("Verdana");
        series.getInnerPadding().setColor(ArgbColor.fromArgb(-5658199));
        series.getEndPadding().setLength(4);
        series.getTickLabelStyle().getTextStyle().setFontName("Verdana");
    }

    private void applyMarks(Marks marks) {
        throw null;
    }

    @Override
    public void apply() {
        super.apply();

        // The panel paint is set field by field rather than through applyTextStyle, so an override
        // of that hook does not affect these values.
        host.getPanel().getPaint().setHidden(true);
        host.getPanel().getPaint().setTextColor(ArgbColor.fromArgb(-1));
        host.getPanel().getPaint().setBorderColor(ArgbColor.fromArgb(-1381654));
        host.getPanel().getPaint().setFillColor(ArgbColor.fromArgb(-1381654));
        host.getLegend().getTextStyle().setFontName("Verdana");
        host.getLegend().getAxis().getLayer().setEnabled(true);
        // super.apply hid the top wall; this shows it and then rewrites its paint field by field.
        host.getWalls().getTopLine().setHidden(false);
        host.getWalls().getTopLine().getPaint().setPosition(Position.FIRST);
        host.getWalls().getTopLine().getPaint().setTextColor(ArgbColor.fromArgb(-1));
        host.getWalls().getTopLine().getPaint().setBorderColor(ArgbColor.TRANSPARENT);
        host.getWalls().getTopLine().getPaint().setFillColor(ArgbColor.fromArgb(-1381654));
        host.getWalls().getTopLine().getPaint().setHidden(true);
        host.getWalls().getRightLine().setStyle(ArgbColor.fromArgb(-4144960));
        for (int i = 0; i < host.getAxes().count(); i++) {
            applySeriesStyle(host.getAxes().get(i));
        }
        for (int i = 0; i < host.getPadding(); i++) {
            host.getDateAt(i);
            applyMarks(null);
        }
        host.getHeader().getTextStyle().setFontName("Verdana");
        // Overrides the blue header text fill and the disabled header outline that BaseTheme.apply
        // set.
        host.getHeader().getTextStyle().setFillType(ArgbColor.fromArgb(-16777088));
        host.getHeader().getLayer().setEnabled(true);
        host.getContext().setAnimated(true);
    }

    @Override
    public String toString() {

        return Texts.localize("OperaTheme");
    }

}
