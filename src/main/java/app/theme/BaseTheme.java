/*
 * Provides the default chart style that most themes build on. apply styles the panel, the legend,
 * the walls, every axis and the header, then installs BaseTheme2.sideColors as the palette. The
 * work is split into overridable hooks: applyTextStyle for an element's paint, applyAxis for a
 * wall line and applySeries for one axis. apply calls these hooks virtually, so a subclass that
 * overrides one changes how this method styles those parts. Subclasses such as BusinessTheme,
 * ClassicTheme and GrayscaleTheme call super.apply first and then overwrite selected properties,
 * so their later assignments win.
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
import O2.Shadow;
import O2.TextStyle;
import X2.Marks;

public class BaseTheme extends BaseTheme2 {

    public BaseTheme(ViewHost host) {
        super(host);
    }
    /**
     * Default paint, used for the panel, the legend, the header and each wall through applyAxis:
     * shown, first position, white fill, yellow text and a transparent border. TahomaTheme and
     * PlainTheme override it, and an override takes effect wherever this class calls it.
     */
    public void applyTextStyle(ElementStyle paint) {
        paint.setHidden(false);
        paint.setPosition(Position.FIRST);
        paint.setFillColor(ArgbColor.WHITE_ALIAS);
        paint.setTextColor(ArgbColor.YELLOW_ALIAS);
        paint.setBorderColor(ArgbColor.TRANSPARENT);
    }

    @Override
    public void apply() {
        
        host.getPanel().getBackground().setStartAnchor(Anchor.NONE);
        host.getPanel().getBackground().setEndAnchor(Anchor.LAST);
        host.getPanel().getBackground().setWidth(1);
        host.getPanel().adjustGap(0);
        host.getPanel().setStyle(Shadow.defaultShadow());
        host.getPanel().getLayer().setEnabled(false);
        host.getPanel().getLayer().setColor(ArgbColor.BLACK_ALIAS);
        host.getPanel().getLayer().applyDashPattern(LineStyle2.SOLID);
        host.getPanel().getLayer().setWidth(1);
        host.getPanel().getBorder().setBorderWidth(0);
        host.getPanel().getBorder().applyVisible(false);
        host.getPanel().getBorder().setStyle(ArgbColor.GRAY_ALIAS);
        
        // The panel paint goes through the virtual hook rather than direct setters, so a subclass
        // override of applyTextStyle restyles it here.
        applyTextStyle(host.getPanel().getPaint());
        host.getLegend().getLineStyle().setEnabled(false);
        host.getLegend().getLineStyle().setColor(ArgbColor.BLACK_ALIAS);
        host.getLegend().getTextStyle().setFontName("Arial");
        host.getLegend().getTextStyle().setFillType(ArgbColor.BLACK_ALIAS);
        host.getLegend().getTextStyle().setSize(8);
        host.getLegend().getLayer().setEnabled(true);
        host.getLegend().getLayer().setWidth(1);
        host.getLegend().getLayer().applyDashPattern(LineStyle2.SOLID);
        host.getLegend().getBorder().adjustTopWidth(3);
        host.getLegend().getBorder().adjustLeftWidth(3);
        host.getLegend().getBorder().setContentAlpha(0);
        host.getLegend().getBorder().setStyle(ArgbColor.BLACK_ALIAS);
        host.getLegend().getAxis().setAutoLabel(true);
        host.getLegend().getAxis().getLayer().setEnabled(false);
        host.getLegend().getAxis().setAutoMax(false);
        host.getLegend().setHidden(false);
        
        
        applyTextStyle(host.getLegend().getPaint());
        // Only the left wall gets light yellow and only the bottom wall gets white. The top wall
        // is styled like the others but is hidden right after.
        applyAxis(host.getWalls().getLeftLine(), ArgbColor.LIGHT_YELLOW_ALIAS);
        applyAxis(host.getWalls().getRightLine(), ArgbColor.SILVER_ALIAS);
        applyAxis(host.getWalls().getTopLine(), ArgbColor.SILVER_ALIAS);
        applyAxis(host.getWalls().getBottomLine(), ArgbColor.WHITE_ALIAS);
        host.getWalls().getTopLine().setHidden(true);

        
        // Each axis, by index, is passed to applySeries, so a subclass override of that hook
        // styles every axis in this loop.
        for (int i = 0; i < host.getAxes().count(); i++){
            applySeries(host.getAxes().get(i));
        }

        for (int i = 0; i < host.getPadding(); i++){
            host.getDateAt(i);
            applyLabels(null);
        }
        
        host.getHeader().setStyle(ArgbColor.SILVER_ALIAS);
        host.getHeader().setContentSpacing(0);
        host.getHeader().getTextStyle().setBold(false);
        host.getHeader().getTextStyle().setFillType(ArgbColor.BLUE_ALIAS);
        host.getHeader().getTextStyle().setFontName("Arial");
        host.getHeader().getTextStyle().setSize(8);
        applyTextStyle(host.getHeader().getPaint());
        host.getHeader().getLayer().setColor(ArgbColor.BLACK_ALIAS);
        host.getHeader().getLayer().setEnabled(false);
        host.getHeader().getLayer().setWidth(1);
        host.getHeader().getBorder().setBorderWidth(0);
        host.getHeader().getBorder().setContentAlpha(0);

        // The palette is set last. applyColors also invalidates the host, so the restyled chart is
        // redrawn after all the settings above are in place.
        host.getContext().setAnimated(true);
        ChartPalettes.applyColors(host, BaseTheme2.sideColors);
        
    }


    /**
     * Default per-axis style: a two-pixel black title line, a dashed dark-gray scale that is
     * enabled but not visible, size-8 black non-bold tick text, a disabled rule, start and end
     * padding of length 2, inner padding of length 0, and three minor ticks. The annotation shows
     * the parent BaseTheme2 declares this method. TahomaTheme and PlainTheme replace it.
     */
    @Override
    public void applySeries(NumericAxis series) {
        series.getTitleStyle().setWidth(2);
        series.getTitleStyle().setColor(ArgbColor.BLACK_ALIAS);
        series.getScaleSettings().setEnabled(true);
        series.getScaleSettings().setColor(ArgbColor.DARK_GRAY_ALIAS);
        series.getScaleSettings().applyDashPattern(LineStyle2.DASHED);
        series.getScaleSettings().setVisible(false);
        series.getScaleSettings().setWidth(1);
        TextStyle tick = series.getTickSettings().getTextStyle();
        tick.setFontName("Arial");
        tick.setSize(8);
        tick.setFillType(ArgbColor.BLACK_ALIAS);
        tick.setBold(false);
        series.getRuleSettings().setEnabled(false);
        series.getRuleSettings().setColor(ArgbColor.BLACK_ALIAS);
        series.getEndPadding().setColor(ArgbColor.GRAY_ALIAS);
        series.getEndPadding().setLength(2);
        series.setMinorTickCount(3);
        series.getStartPadding().setLength(2);
        series.getStartPadding().setEnabled(true);
        
        series.getInnerPadding().setEnabled(true);
        series.getInnerPadding().setLength(0);
        series.getInnerPadding().setColor(ArgbColor.BLACK_ALIAS);
        series.getTickLabelStyle().getTextStyle().setFontName("Arial");
        series.getTickLabelStyle().getTextStyle().setFillType(ArgbColor.BLACK_ALIAS);
    }
    public void applyLabels(Marks labels){
        throw null;
    }
    
    /**
     * Styles one wall line. It enables the line, sets its fill to color and its size to 0,
     * restyles its paint through applyTextStyle, and draws a one-pixel solid black outline.
     * Because applyTextStyle is virtual, a subclass override of it also changes the wall paint.
     */
    public void applyAxis(SizedElement axis, ArgbColor color) {
        axis.setEnabled2(true);
        axis.setStyle(color);
        axis.setSize(0);
        applyTextStyle(axis.getPaint());
        axis.getLayer().setEnabled(true);
        axis.getLayer().setColor(ArgbColor.BLACK_ALIAS);
        axis.getLayer().setWidth(1);
        axis.getLayer().applyDashPattern(LineStyle2.SOLID);
    }
}
