/*
 * Restyles a chart host in a flat style. apply sets fixed colours, widths and a single font on the
 * panel, the legend, the four wall lines, every axis and the header, then switches to the third
 * palette in ChartPalettes. Unlike BusinessTheme, ClassicTheme and similar subclasses, apply never
 * calls super.apply. Any property BaseTheme would set but this class does not therefore keeps the
 * value the host already held. The two private static helpers hold the per-axis and per-wall
 * settings, and apply runs them once for each element.
 */
package app.theme;

import L2.Anchor;
import L2.SizedElement;
import L2.ViewHost;
import N2.NumericAxis;
import O2.ArgbColor;
import O2.LineStyle2;
import X2.Marks;

public class ArialTheme extends BaseTheme {

    public ArialTheme(ViewHost h) {
        super(h);
    }

    /**
     * Gives one axis a one-pixel solid black scale that is enabled but not visible, black end
     * padding, no start or inner padding, and size-10 tick text. apply later overrides the enabled
     * and visible flags for the primary and secondary axes.
     */
    private static void applySeriesStyle(NumericAxis series) {
        series.getScaleSettings().setWidth(1);
        series.getScaleSettings().setEnabled(true);
        series.getScaleSettings().setColor(ArgbColor.BLACK_ALIAS);
        series.getScaleSettings().applyDashPattern(LineStyle2.SOLID);
        series.getScaleSettings().setVisible(false);
        series.getEndPadding().setColor(ArgbColor.BLACK_ALIAS);
        series.getStartPadding().setEnabled(false);
        series.getInnerPadding().setEnabled(false);
        series.getTickSettings().getTextStyle().setFontName("Arial");
        series.getTickSettings().getTextStyle().setSize(10);
    }

    private static void applyMarks(Marks marks) {
        throw null;
    }

    /**
     * Shared by all four walls. Only the fill colour differs, passed in as color, while the
     * outline is always one-pixel solid gray and setEnabled2 is always false.
     */
    private static void applyAxisStyle(SizedElement axis, ArgbColor color) {
        axis.getLayer().setEnabled(true);
        axis.getLayer().setColor(ArgbColor.GRAY_ALIAS);
        axis.getLayer().setWidth(1);
        axis.getLayer().applyDashPattern(LineStyle2.SOLID);
        axis.getPaint().setHidden(false);
        axis.setStyle(color);
        axis.setEnabled2(false);
    }

    @Override
    public void apply() {
        // super.apply is not run, so the anchors, gap and outline are set here explicitly instead
        // of being inherited from BaseTheme.apply.
        host.getPanel().getBackground().setStartAnchor(Anchor.NONE);
        host.getPanel().getBackground().setEndAnchor(Anchor.NONE);
        host.getPanel().adjustGap(0);
        host.getPanel().getLayer().setEnabled(true);
        host.getPanel().getLayer().setWidth(1);
        host.getPanel().getLayer().applyDashPattern(LineStyle2.SOLID);
        host.getPanel().getLayer().setColor(ArgbColor.BLACK_ALIAS);
        host.getPanel().setStyle(ArgbColor.WHITE_ALIAS);
        host.getPanel().getPaint().setHidden(false);
        host.getLegend().getBorder().adjustTopWidth(0);
        host.getLegend().getBorder().adjustLeftWidth(0);
        host.getLegend().getLineStyle().setEnabled(false);
        host.getLegend().getTextStyle().setFontName("Arial");
        host.getLegend().getTextStyle().setSize(10);
        host.getLegend().getLayer().setColor(ArgbColor.BLACK_ALIAS);
        host.getLegend().getLayer().setWidth(1);
        host.getLegend().getLayer().applyDashPattern(LineStyle2.SOLID);
        host.getLegend().getLayer().setEnabled(false);
        host.getLegend().setHidden(false);
        host.getLegend().getPaint().setHidden(false);
        applyAxisStyle(host.getWalls().getLeftLine(), ArgbColor.SILVER_ALIAS);
        applyAxisStyle(host.getWalls().getRightLine(), ArgbColor.SILVER_ALIAS);
        applyAxisStyle(host.getWalls().getTopLine(), ArgbColor.SILVER_ALIAS);
        // The bottom wall gets a gray fill and the other three get silver. The top wall is then
        // shown explicitly because applyAxisStyle does not touch its hidden flag.
        applyAxisStyle(host.getWalls().getBottomLine(), ArgbColor.GRAY_ALIAS);
        host.getWalls().getTopLine().setHidden(false);
        
        
        
        
        for (int i = 0; i < host.getAxes().count(); i++) {
            applySeriesStyle(host.getAxes().get(i));
        }
        // These lines run after the loop, so they override applySeriesStyle for these two axes.
        // Both scales end up disabled, and only the secondary axis has its visible flag set back
        // to true.
        host.getAxes().getPrimary().getScaleSettings().setEnabled(false);
        host.getAxes().getSecondary().getScaleSettings().setEnabled(false);
        host.getAxes().getSecondary().getScaleSettings().setVisible(true);
        for (int i = 0; i < host.getPadding(); i++) {
            host.getDateAt(i);
            applyMarks(null);
        }
        host.getHeader().getTextStyle().setFontName("Arial");
        host.getHeader().getTextStyle().setSize(10);
        host.getHeader().getTextStyle().setFillType(ArgbColor.BLACK_ALIAS);

        // Index 2 selects the third entry, BaseTheme2.highlightColors. applyPalette also
        // invalidates the host, so the new colours are drawn.
        ChartPalettes.applyPalette(host, 2);
    }
}
