/*
 * Maps a numeric theme choice to a fresh theme instance for a host and applies it, optionally
 * followed by a numbered chart palette.
 */
package app.theme;

import app.chart.ViewHost;

/**
 * Applies one of the built-in themes, chosen by index.
 */
public abstract class ThemeSelector {

	/**
	 * Indexes 0 to 9 each build a new theme for the host; any other index matches no case and
	 * returns without changing anything.
	 */
	public static void applyThemeByIndex(ViewHost host, int index) {
		switch (index) {
		case 0:
			applyTheme(host, new OperaTheme(host));
			break;
		case 1:
			applyTheme(host, new PlainTheme(host));
			break;
		case 2:
			applyTheme(host, new BaseTheme(host));
			break;
		case 3:
			applyTheme(host, new ArialTheme(host));
			break;
		case 4:
			applyTheme(host, new ClassicTheme(host));
			break;
		case 5:
			applyTheme(host, new XpTheme(host));
			break;
		case 6:
			applyTheme(host, new WebTheme(host));
			break;
		case 7:
			applyTheme(host, new BusinessTheme(host));
			break;
		case 8:
			applyTheme(host, new TahomaTheme(host));
			break;
		case 9:
			applyTheme(host, new GrayscaleTheme(host));
			break;
		}
	}
	
	public static void applyTheme(ViewHost host, BaseTheme2 theme) {
		applyThemeStyled(host, theme, -1);
	}
	
	/**
	 * A style of -1 applies only the theme; any other value goes to ChartPalettes.applyPalette
	 * after apply, so the palette is set last.
	 */
	public static void applyThemeStyled(ViewHost host, BaseTheme2 theme, int style) {
		theme.apply();
		if (style != -1) {
			ChartPalettes.applyPalette(host, style);
		}
	}
	
}
