/*
 * Extends the parent theme, but its apply never calls super.apply, so only the properties written
 * here change and every other host property keeps its prior value. It overrides applyTextStyle and
 * applySeries and calls them itself for the panel, three walls, the legend and each axis. The
 * right wall is never touched. The palette becomes BaseTheme2.chartColors.
 */
package app.theme;

import L2.SizedElement;
import L2.ViewHost;
import N2.NumericAxis;
import O2.ArgbColor;
import O2.ElementStyle;
import O2.LineStyle2;
import X2.Marks;

public class PlainTheme extends OperaTheme {

    public PlainTheme(ViewHost host) {
        super(host);
        
    }
    /**
     * Replaces the BaseTheme paint with a hidden paint that has fixed ARGB fill, text and border
     * colours. The position is left unchanged.
     */
    @Override
    public void applyTextStyle(ElementStyle paint) {
        paint.setHidden(true);
        paint.setFillColor(ArgbColor.fromArgb(-12171706));
        paint.setTextColor(ArgbColor.fromArgb(-8882056));
        paint.setBorderColor(ArgbColor.fromArgb(4605510));
        
    }
    private void applyMarks(Marks marks) {
        throw null;
    }
    /**
     * Not an override, because BaseTheme.applyAxis takes an extra colour parameter. It disables
     * the outline and restyles the paint through applyTextStyle.
     */
    public void applyAxisStyle(SizedElement axis) {

        axis.getLayer().setEnabled(false);
        applyTextStyle(axis.getPaint());
    }
    
    @Override
    public void apply() {
        
        applyTextStyle(host.getPanel().getPaint());
        // Overwrites the text colour that applyTextStyle just set, so the panel text uses the same
        // ARGB value as the fill set there.
        host.getPanel().getPaint().setTextColor(ArgbColor.fromArgb(-12171706));
        applyAxisStyle(host.getWalls().getTopLine());
        applyAxisStyle(host.getWalls().getBottomLine());
        applyAxisStyle(host.getWalls().getLeftLine());
        host.getLegend().getTextStyle().setFillType(ArgbColor.fromArgb(-1));
        applyTextStyle(host.getLegend().getPaint());
        host.getLegend().getBorder().adjustLeftWidth(0);
        host.getLegend().getLayer().setEnabled(false);
        host.getHeader().getTextStyle().setFillType(ArgbColor.fromArgb(-1));
        
        for (int k = 0; k < host.getAxes().count(); k++) {
            applySeries(host.getAxes().get(k));
        }
        
        for (int i = 0; i < host.getPadding(); i++) {
            host.getDateAt(i);
            applyMarks(null);
        }
        ChartPalettes.applyColors(host, BaseTheme2.chartColors);
    }

    /**
     * Changes only the title, scale and end padding colours, the scale dash style, the tick text
     * fill and the start padding. Because apply does not run super.apply, every other axis
     * property keeps whatever value it already had.
     */
    @Override
    public void applySeries(NumericAxis series) {
        series.getTitleStyle().setColor(ArgbColor.fromArgb(-8224126));
        series.getScaleSettings().setColor(ArgbColor.fromArgb(-8224126));
        series.getScaleSettings().applyDashPattern(LineStyle2.SOLID);
        series.getTickSettings().getTextStyle().setFillType(ArgbColor.fromArgb(-1));
        series.getEndPadding().setColor(ArgbColor.fromArgb(-8224126));
        series.getStartPadding().setEnabled(false);
    }

}
