/*
 * Restyles a chart host without calling super.apply. apply sets the panel background and border,
 * three walls, the legend and its border, the header and every axis, then installs
 * BaseTheme2.menuColors. It overrides all three BaseTheme hooks. apply calls applyAxis and
 * applySeries, but uses applyTextStyle only for the panel paint and sets the legend and header
 * paint field by field. The right wall is not styled, so it keeps whatever the host held.
 */
package app.theme;

import L2.Anchor;
import L2.SizedElement;
import L2.ViewHost;
import N2.NumericAxis;
import O2.ArgbColor;
import O2.ElementStyle;
import O2.LineStyle2;
import O2.Position;
import O2.TextStyle;

public class TahomaTheme extends BaseTheme{

    public TahomaTheme(ViewHost host){
        super(host);
    }
    /**
     * Hidden paint with a fixed ARGB fill and border and white text. The position is not set.
     */
    @Override
    public void applyTextStyle(ElementStyle paint) {
        paint.setHidden(true);
        paint.setFillColor(ArgbColor.fromArgb(-14679131));
        paint.setTextColor(ArgbColor.WHITE_ALIAS);
        paint.setBorderColor(ArgbColor.fromArgb(-8323073));
    }
    /**
     * Disables the outline and does not call applyTextStyle, so the wall paint stays as it was.
     * Only the fill, the setEnabled2 flag and a size of 5 are set.
     */
    @Override
    public void applyAxis(SizedElement axis, ArgbColor color) {
        axis.getLayer().setEnabled(false);
        axis.setStyle(color);
        axis.setEnabled2(true);
        axis.setSize(5);
    }
    @Override
    public void apply() {
        // The legend border is made visible and the panel border black. The panel background gets
        // a FIRST start anchor and width 2, where BaseTheme uses NONE and width 1.
        host.getLegend().getBorder().applyVisible(true);
        host.getPanel().getBorder().setStyle(ArgbColor.BLACK_ALIAS);
        host.getPanel().getBackground().setStartAnchor(Anchor.FIRST);
        host.getPanel().getBackground().setEndAnchor(Anchor.NONE);
        host.getPanel().getBackground().setWidth(2);

        applyAxis(host.getWalls().getTopLine(), ArgbColor.fromArgb(-201521));
        applyAxis(host.getWalls().getBottomLine(), ArgbColor.fromArgb(-16544516));
        applyAxis(host.getWalls().getLeftLine(), ArgbColor.fromArgb(-8355585));
        applyTextStyle(host.getPanel().getPaint());

        host.getLegend().getLineStyle().setColor(ArgbColor.SILVER_ALIAS);
        host.getLegend().getLineStyle().setEnabled(true);
        host.getLegend().getTextStyle().setFillType(ArgbColor.fromArgb(-16777116));
        host.getLegend().getPaint().setPosition(Position.SECOND);
        host.getLegend().getPaint().setTextColor(ArgbColor.fromArgb(-9266));
        host.getLegend().getPaint().setBorderColor(ArgbColor.fromArgb(-1448224));
        host.getLegend().getPaint().setFillColor(ArgbColor.fromArgb(-1379329));
        // The legend paint is given position SECOND and three colours but stays hidden, because
        // the paint is set here rather than through applyTextStyle.
        host.getLegend().getPaint().setHidden(true);
        host.getLegend().getBorder().adjustTopWidth(5);
        host.getLegend().getBorder().adjustLeftWidth(4);
        // Content alpha is 50 here and 70 on the header border, where BaseTheme uses 0 for both.
        host.getLegend().getBorder().setContentAlpha(50);
        host.getLegend().getAxis().setAutoMax(true);

        host.getHeader().setStyle(ArgbColor.BLACK_ALIAS);
        // Header spacing of 70 and a two-pixel outline, where BaseTheme uses 0 spacing and leaves
        // the outline disabled.
        host.getHeader().setContentSpacing(70);
        host.getHeader().getTextStyle().setFillType(ArgbColor.NAVY_ALIAS);
        host.getHeader().getTextStyle().setSize(12);
        host.getHeader().getLayer().setEnabled(true);
        host.getHeader().getLayer().setWidth(2);
        host.getHeader().getLayer().setColor(ArgbColor.fromArgb(-270951));
        host.getHeader().getPaint().setTextColor(ArgbColor.BLACK_ALIAS);
        host.getHeader().getPaint().setBorderColor(ArgbColor.fromArgb(-12582784));
        host.getHeader().getPaint().setFillColor(ArgbColor.WHITE_ALIAS);
        host.getHeader().getPaint().setHidden(true);
        host.getHeader().getBorder().setBorderWidth(4);
        host.getHeader().getBorder().setContentAlpha(70);

        for (int k = 0; k < host.getAxes().count(); k++) {
            applySeries(host.getAxes().get(k));
        }


        ChartPalettes.applyColors(host, BaseTheme2.menuColors);
    }

    /**
     * The scale colour is set twice, first to a fixed ARGB value and then to blue, and the second
     * call is the one that stays. Scale visibility and enabled state are not set, so they keep
     * their prior values.
     */
    @Override
    public void applySeries(NumericAxis series) {
        series.getTitleStyle().setWidth(1);
        series.getTitleStyle().setColor(ArgbColor.NAVY_ALIAS);
        series.getScaleSettings().setColor(ArgbColor.fromArgb(-4605441));
        series.getScaleSettings().applyDashPattern(LineStyle2.DASHED);
        TextStyle tick = series.getTickSettings().getTextStyle();
        tick.setFontName("Tahoma");
        tick.setBold(true);
        tick.setFillType(ArgbColor.NAVY_ALIAS);
        series.getRuleSettings().setEnabled(false);
        series.getRuleSettings().setColor(ArgbColor.fromArgb(-1710619));
        // Seven minor ticks where BaseTheme.applySeries uses three, and end padding length 5 where
        // it uses 2.
        series.setMinorTickCount(7);
        series.getEndPadding().setLength(5);
        series.getScaleSettings().setColor(ArgbColor.BLUE_ALIAS);
        series.getScaleSettings().applyDashPattern(LineStyle2.DASHED);
    }

}
