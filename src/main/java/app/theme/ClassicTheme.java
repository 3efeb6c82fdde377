/*
 * Builds a black-on-white style with one serif font on top of BaseTheme. apply runs super.apply,
 * then overwrites the panel, legend, walls, axes and header, hides the legend, shows the top wall,
 * and ends with palette index 6. The per-axis and per-wall settings live in two private helpers
 * that apply calls once per element. The helpers have different names or parameters from
 * applySeries and applyAxis, so they do not override them. super.apply therefore still uses the
 * BaseTheme versions before these helpers run.
 */
package app.theme;

import L2.Anchor;
import L2.SizedElement;
import L2.ViewHost;
import N2.NumericAxis;
import O2.ArgbColor;
import O2.LineStyle2;
import T2.Texts;
import X2.Marks;

public class ClassicTheme extends BaseTheme{

    public ClassicTheme(ViewHost host){
        super(host);
    }
    /**
     * Sets a one-pixel title, an enabled solid black scale, black end padding and no start or
     * inner padding. It also sets the tick and tick-label font and a tick size of 10. Scale
     * visibility is not touched, so the not-visible setting from BaseTheme.applySeries stays.
     */
    private void applySeriesStyle(NumericAxis series) {
        series.getTitleStyle().setWidth(1);
        series.getScaleSettings().setEnabled(true);
        series.getScaleSettings().setColor(ArgbColor.BLACK_ALIAS);
        series.getScaleSettings().applyDashPattern(LineStyle2.SOLID);
        series.getEndPadding().setColor(ArgbColor.BLACK_ALIAS);
        series.getStartPadding().setEnabled(false);
        series.getInnerPadding().setEnabled(false);
        series.getTickSettings().getTextStyle().setFontName("Times New Roman");
        series.getTickSettings().getTextStyle().setSize(10);
        series.getTickLabelStyle().getTextStyle().setFontName("Times New Roman");
    }
    private void applyMarks(Marks marks) {
        throw null;
    }
    /**
     * Unlike BaseTheme.applyAxis, this gives every wall the same white fill and size 8, a solid
     * black outline, visible paint, and setEnabled2 false.
     */
    private void applyAxisStyle(SizedElement axis) {
        axis.getLayer().setEnabled(true);
        axis.getLayer().setColor(ArgbColor.BLACK_ALIAS);
        axis.getLayer().setWidth(1);
        axis.getLayer().applyDashPattern(LineStyle2.SOLID);
        axis.getPaint().setHidden(false);
        axis.setStyle(ArgbColor.WHITE_ALIAS);
        axis.setEnabled2(false);
        axis.setSize(8);
    }
    @Override
    public void apply() {
        super.apply();
        // Repeats some values super.apply set, such as start anchor NONE and gap 0. It also
        // changes the end anchor from LAST to NONE and turns on the one-pixel panel outline that
        // the base left disabled.
        host.getPanel().getBackground().setStartAnchor(Anchor.NONE);
        host.getPanel().getBackground().setEndAnchor(Anchor.NONE);
        host.getPanel().adjustGap(0);
        host.getPanel().getLayer().setEnabled(true);
        host.getPanel().getLayer().setWidth(1);
        host.getPanel().getLayer().applyDashPattern(LineStyle2.SOLID);
        host.getPanel().getLayer().setColor(ArgbColor.BLACK_ALIAS);
        host.getPanel().setStyle(ArgbColor.WHITE_ALIAS);
        host.getPanel().getPaint().setHidden(false);
        host.getLegend().getBorder().setBorderWidth(0);
        host.getLegend().getLineStyle().setEnabled(false);
        host.getLegend().getTextStyle().setFontName("Times New Roman");
        host.getLegend().getTextStyle().setSize(10);
        host.getLegend().setHidden(true);
        host.getLegend().getLayer().setEnabled(false);
        host.getLegend().getPaint().setHidden(false);
        host.getLegend().getAxis().setAutoLabel(false);
        host.getLegend().getAxis().getLayer().setEnabled(false);
        applyAxisStyle(host.getWalls().getLeftLine());
        applyAxisStyle(host.getWalls().getRightLine());
        applyAxisStyle(host.getWalls().getTopLine());
        applyAxisStyle(host.getWalls().getBottomLine());
        host.getWalls().getTopLine().setHidden(false);
        for (int i = 0; i < host.getAxes().count(); i++){
            applySeriesStyle(host.getAxes().get(i));
        }
        // Only the secondary axis gets its scale made visible. Every other axis keeps the
        // not-visible flag from BaseTheme.applySeries.
        host.getAxes().getSecondary().getScaleSettings().setVisible(true);
        for (int i = 0; i < host.getPadding(); i++){
            host.getDateAt(i);
            applyMarks(null);
        }
        host.getHeader().getTextStyle().setFontName("Times New Roman");
        host.getHeader().getTextStyle().setSize(12);
        host.getHeader().getTextStyle().setFillType(ArgbColor.BLACK_ALIAS);
        host.getHeader().getTextStyle().setBold(false);
        // Index 6 selects BaseTheme2.tabBarColors and replaces the sideColors palette set by
        // super.apply.
        ChartPalettes.applyPalette(host, 6);
    }

    @Override
    public String toString() {
        
        return Texts.localize("ClassicTheme");
    }
}
