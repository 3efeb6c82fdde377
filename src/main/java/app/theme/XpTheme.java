/*
 * Restyles a host on top of BaseTheme's settings: apply gives the default layout a border width of
 * 3, its own border color and zero gap, makes the style-model font bold, black and spaced by 5,
 * sets a WHITE_ALIAS layout style, styles the four bars through styleSection, and ends by passing
 * xpColors to ChartPalettes.applyColors.
 */
package app.theme;

import app.chart.SizedElement;
import app.chart.ViewHost;
import app.chart3d.ArgbColor;
import app.chart3d.Position;
import app.text.Strings;

public class XpTheme extends BaseTheme {

	public XpTheme(ViewHost host) {
		super(host);
	}
	
	/**
	 * Reads xpColors by position, index 2 for fill and 1 for border, so that table needs at least
	 * three entries; it has thirteen.
	 */
	private void styleSection(SizedElement panel) {
		panel.getStyle().setHidden(true);
		panel.getStyle().setFillColor(BaseTheme2.xpColors[2]);
		panel.getStyle().setBorderColor(BaseTheme2.xpColors[1]);
	}

	@Override
	public void apply() {
		super.apply();
		host.getDefaultLayout().getLayer().setBorderWidth(3);
		host.getDefaultLayout().getLayer().setColor(ArgbColor.fromRgb(41, 122, 223));
		host.getDefaultLayout().adjustGap(0);
		host.getStyleModel().getFont().setBold(true);
		host.getStyleModel().getFont().setSpacing(5);
		host.getStyleModel().getFont().setColor(ArgbColor.BLACK_ALIAS);
		host.getDefaultLayout().setStyle(ArgbColor.WHITE_ALIAS);
		host.getDefaultLayout().getStyle().setBorderColor(ArgbColor.fromRgb(177, 177, 177));
		host.getDefaultLayout().getStyle().setPosition(Position.FOURTH);
		styleSection(host.getDataModel().getToolbar());
		styleSection(host.getDataModel().getStatusBar());
		styleSection(host.getDataModel().getLegend());
		styleSection(host.getDataModel().getTitle());
		// styleSection hides each bar's style object, not the bar itself; this call makes the
		// legend element visible.
		host.getDataModel().getLegend().setHidden(false);
		ChartPalettes.applyColors(host, BaseTheme2.xpColors);
 	}
	
	@Override
	public String toString() {
		return Strings.localize("XPTheme");
	}

}
