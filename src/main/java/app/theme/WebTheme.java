/*
 * Restyles a host on top of BaseTheme's settings. apply runs the parent's apply, then sets the
 * default layout and style model, gives the toolbar, status bar, legend and title a WHITE_ALIAS
 * layer through styleHeader, styles each axis through styleAxis, sets Lucida Console label fonts,
 * and ends by handing selectionColors to ChartPalettes.applyColors.
 */
package app.theme;

import app.chart.Anchor;
import app.chart.SizedElement;
import app.chart.ViewHost;
import app.marks.ChartMarks;
import app.chart3d.ArgbColor;
import app.chart3d.LineStyle2;
import axis.NumericAxis;
import app.text.Strings;

public class WebTheme extends BaseTheme {
	
	/**
	 * Shared by the axis scale lines and the default layout style, so changing it recolors both.
	 */
	private ArgbColor lineColor = ArgbColor.fromRgb(196, 196, 196);

	public WebTheme(ViewHost host) {
		super(host);
	}

	/**
	 * Every axis gets identical settings: a visible solid scale in lineColor, start padding -3,
	 * end padding 0, inner padding 6 and 10-point tick labels.
	 */
	private void styleAxis(NumericAxis axis) {
		axis.getScaleSettings().setVisible(true);
		axis.getScaleSettings().setColor(lineColor);
		axis.getScaleSettings().setLineStyle(LineStyle2.SOLID);
		axis.getEndPadding().setColor(ArgbColor.BLACK_ALIAS);
		axis.getStartPadding().setSize(-3);
		axis.getEndPadding().setSize(0);
		axis.getInnerPadding().setSize(6);
		axis.getTickSettings().getFont().setFontName("Lucida Console");
		axis.getTickSettings().getFont().setFontSize(10);
	}

	private void styleLayout(ChartMarks marks) {
		// Uses the marks directly, so a null argument fails here.
		throw null;
	}

	/**
	 * Only the layer color changes, so each bar keeps whatever visibility and other styling it
	 * already had.
	 */
	private void styleHeader(SizedElement header) {
		header.getLayer().setColor(ArgbColor.WHITE_ALIAS);
	}
	
	@Override
	public void apply() {
		// Runs first so the settings below come after the parent's and replace them wherever both
		// touch the same property.
		super.apply();		
		host.getDefaultLayout().getBackground().setAnchor(Anchor.NONE);
		host.getDefaultLayout().getLayer().setVisible(true);
		host.getDefaultLayout().setStyle(lineColor);
		host.getStyleModel().getFont().setColor(ArgbColor.GRAY_ALIAS);
		host.getStyleModel().getLabelFont().setFontName("Lucida Console");
		host.getStyleModel().getLabelFont().setFontSize(9);
		host.getStyleModel().setHidden(true);
		styleHeader(host.getDataModel().getToolbar());
		styleHeader(host.getDataModel().getStatusBar());
		styleHeader(host.getDataModel().getLegend());
		styleHeader(host.getDataModel().getTitle());
		// Of the four bars colored above, only the legend is explicitly made visible here.
		host.getDataModel().getLegend().setHidden(false);
		// Visits indexes 0 through getAxisCount minus 1; with no axes the body never runs.
		for (int a = 0; a < host.getStyle().getAxisCount(); a++) {
			styleAxis(host.getStyle().getAxis(a));
		}
		for (int barNum = 0; barNum < host.getPadding(); barNum++) {
			host.getDateAt(barNum);
			ChartMarks marks = null;
			styleLayout(marks);
		}
		host.getAltComponent().getLabelFont().setFontName("Lucida Console");
		host.getAltComponent().getLabelFont().setFontSize(10);
		host.getAltComponent().getLabelFont().setColor(ArgbColor.BLACK_ALIAS);
		host.getAltComponent().getLabelFont().setBold(true);
		// Last step, so the nine selectionColors are applied after every font and layout setting
		// above.
		ChartPalettes.applyColors(host, BaseTheme2.selectionColors);
	}
	
	@Override
	public String toString() {
		return Strings.localize("WebTheme");
	}

}
