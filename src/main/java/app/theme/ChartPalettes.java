/*
 * Holds the table of palettes that themes pick from and two helpers that install one on a host.
 * applyPalette looks up an index in palettes and passes that array to applyColors. applyColors
 * sets the array on the host's format settings and then invalidates the host so it redraws.
 */
package app.theme;

import L2.ViewHost;
import O2.ArgbColor;

public abstract class ChartPalettes {
    
    public static final ArgbColor [][] palettes = {
        BaseTheme2.accentColors,
        BaseTheme2.sideColors,
        BaseTheme2.highlightColors,
        BaseTheme2.borderColors,
        BaseTheme2.menuColors,
        BaseTheme2.iconColors,
        BaseTheme2.tabBarColors,
        BaseTheme2.selectionColors,
        BaseTheme2.scrollColors,
        BaseTheme2.paletteColors,
        BaseTheme2.xpColors,
        BaseTheme2.backgroundColors,
        BaseTheme2.textColors,
        BaseTheme2.gridColors,
        BaseTheme2.toolbarColors,
        BaseTheme2.stepColors,
        BaseTheme2.chartColors,
        BaseTheme2.treeColors,
        BaseTheme2.tabColors,
        BaseTheme2.buttonColors
    };
    
    // names of the palettes above, in the same order
    public static final String [] paletteNames = {
        "TeeChart",
        "Opera", 
        "Excel",
        "Victorian",
        "Pastels",
        "Solid",
        "Classic",
        "Web",
        "Modern",
        "Rainbow",
        "Windows XP",
        "MacOS",
        "Windows Vista",
        "Cool",
        "Warm",
        "Grayscale", 
        "OnBlack",
        "Metro",
        "iOS",
        "Android"
    };
    
    /**
     * intValue must be 0 to 19, since palettes has twenty entries; any other value makes the array
     * access throw ArrayIndexOutOfBoundsException. For example, 6 selects tabBarColors, which
     * ClassicTheme uses.
     */
    public static void applyPalette(ViewHost viewer, int intValue){
        
        applyColors(viewer, palettes[intValue]);
    }
    
    public static void applyColors(ViewHost viewer, ArgbColor [] colors){
        // The palette is set before invalidate, so the redraw requested next already uses the new
        // colours.
        viewer.getFormatSettings().setPalette(colors);
        viewer.invalidate();
    }
                    
}
