/*
 * Moves the BaseTheme style toward black, white and gray. After super.apply it turns on a white
 * panel outline, hides the legend but enables its line style, and gives every wall a white fill of
 * size 8. It also makes every axis scale solid black, hides the header paint and installs
 * BaseTheme2.stepColors. The private helpers set only the few properties that differ, so all
 * others keep the values super.apply gave them.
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

public class GrayscaleTheme extends BaseTheme{

    public GrayscaleTheme(ViewHost host){
        super(host);
    }
    /**
     * Sets a one-pixel title and a solid black scale. Scale visibility, the enabled state and the
     * tick text stay as BaseTheme.applySeries left them.
     */
    private void applySeriesStyle(NumericAxis series) {
        series.getTitleStyle().setWidth(1);
        series.getScaleSettings().setColor(ArgbColor.BLACK_ALIAS);
        series.getScaleSettings().applyDashPattern(LineStyle2.SOLID);
        series.getStartPadding().setEnabled(false);
        series.getInnerPadding().setEnabled(false);
    }
    private void applyMarks(Marks marks) {
        throw null;
    }
    /**
     * Keeps the black outline and the paint from BaseTheme.applyAxis. Only the fill, the
     * setEnabled2 flag and the size change, and the size goes from 0 to 8.
     */
    private void applyAxisStyle(SizedElement axis) {
        axis.setStyle(ArgbColor.WHITE_ALIAS);
        axis.setEnabled2(false);
        axis.setSize(8);
    }
    @Override
    public void apply() {
        super.apply();
        host.getPanel().getBackground().setEndAnchor(Anchor.NONE);
        host.getPanel().getLayer().setEnabled(true);
        host.getPanel().getLayer().setColor(ArgbColor.WHITE_ALIAS);
        host.getLegend().getBorder().setBorderWidth(0);
        host.getLegend().getLineStyle().setEnabled(true);
        host.getLegend().getTextStyle().setSize(10);
        host.getLegend().setHidden(true);
        applyAxisStyle(host.getWalls().getLeftLine());
        applyAxisStyle(host.getWalls().getRightLine());
        applyAxisStyle(host.getWalls().getTopLine());
        applyAxisStyle(host.getWalls().getBottomLine());
        // BaseTheme.apply hid the top wall; this line shows it again.
        host.getWalls().getTopLine().setHidden(false);
        for (int k = 0; k < host.getAxes().count();k++){
            applySeriesStyle(host.getAxes().get(k));
        }
        for (int i = 0; i < host.getPadding(); i++){
            host.getDateAt(i);
            applyMarks(null);
        }
        host.getHeader().getPaint().setHidden(true);
        host.getHeader().getPaint().setTextColor(ArgbColor.DARK_GRAY_ALIAS);
        host.getHeader().getTextStyle().setSize(12);
        host.getHeader().getTextStyle().setFillType(ArgbColor.BLACK_ALIAS);
        host.getHeader().setStyle(ArgbColor.WHITE_ALIAS);
        ChartPalettes.applyColors(host, BaseTheme2.stepColors);
    }

    @Override
    public String toString() {
        
        return Texts.localize("GrayscaleTheme");
    }

}
