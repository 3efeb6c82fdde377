/*
 * Starts from the full BaseTheme style and then overrides a few settings. It sets a six-pixel navy
 * panel outline with a gap of 10, hides the panel and legend paint, gives the legend a border
 * width of 3, changes the wall fills, and installs BaseTheme2.borderColors as the palette.
 */
package app.theme;

import L2.Anchor;
import L2.ViewHost;
import O2.ArgbColor;
import T2.Texts;
import X2.Marks;

public class BusinessTheme extends BaseTheme {

    public BusinessTheme(ViewHost host) {
        super(host);
    }
    private void applyMarks(Marks marks) {
        throw null;
    }
    @Override
    public void apply() {
        // Must run first: the lines below overwrite only part of what it sets, and everything else
        // keeps the base values.
        super.apply();
        
        host.getPanel().getBackground().setEndAnchor(Anchor.NONE);
        host.getPanel().adjustGap(10);
        
        host.getPanel().getLayer().setEnabled(true);
        host.getPanel().getLayer().setWidth(6);
        host.getPanel().getLayer().setColor(ArgbColor.NAVY_ALIAS);
        host.getPanel().getPaint().setHidden(true);
        
        host.getPanel().getPaint().setTextColor(ArgbColor.GRAY_ALIAS);
        host.getLegend().getBorder().setBorderWidth(3);
        host.getLegend().getPaint().setHidden(true);
        
        host.getWalls().getLeftLine().setStyle(ArgbColor.fromRgb(255, 255, 128));
        host.getWalls().getRightLine().setStyle(ArgbColor.SILVER_ALIAS);
        host.getWalls().getTopLine().setStyle(ArgbColor.SILVER_ALIAS);
        host.getWalls().getBottomLine().setStyle(ArgbColor.WHITE_ALIAS);
        
        for (int i = 0; i < host.getPadding(); i++){
            host.getDateAt(i);
            applyMarks(null);
        }
        
        
        // Replaces the sideColors palette that super.apply installed. applyColors invalidates the
        // host again so this palette is the one drawn.
        ChartPalettes.applyColors(host, BaseTheme2.borderColors);

        
    }
    @Override
    public String toString() {
        
        return Texts.localize("BusinessTheme");
    }

}
