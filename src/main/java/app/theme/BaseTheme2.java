/*
 * Holds the color tables the themes share and the abstract base for a theme that styles a
 * ViewHost. A theme is built around a host, which the constructor hands to BaseElement, and does
 * all its work in apply. ThemeSelector accepts any BaseTheme2, calls apply, and may then apply a
 * numbered palette. The tables are public static arrays that themes read by index or pass whole to
 * ChartPalettes.applyColors, as WebTheme does with selectionColors and XpTheme with xpColors.
 */
package app.theme;

import app.chart.BaseElement;
import app.chart.ViewHost;
import app.chart3d.ArgbColor;

/**
 * Adds no instance fields of its own; every table below is static, so all themes and all hosts
 * read the same arrays.
 */
public abstract class BaseTheme2 extends BaseElement {
	
	/**
	 * Twenty colors taken from named ArgbColor constants rather than built from numbers. Only the
	 * array reference is final, so replacing an element here changes it for every theme that reads
	 * this table.
	 */
	public static final ArgbColor[] accentColors = new ArgbColor[] {
		ArgbColor.RED_ALIAS, ArgbColor.GREEN_ALIAS, ArgbColor.YELLOW_ALIAS,
		ArgbColor.BLUE_ALIAS, ArgbColor.WHITE_ALIAS, ArgbColor.DARK_GRAY_ALIAS,
		ArgbColor.MAGENTA_ALIAS, ArgbColor.TEAL_ALIAS, ArgbColor.NAVY_ALIAS,
		ArgbColor.MAROON_ALIAS, ArgbColor.LIME_ALIAS, ArgbColor.OLIVE_ALIAS,
		ArgbColor.PURPLE_ALIAS, ArgbColor.SILVER_ALIAS, ArgbColor.AQUA_ALIAS,
		ArgbColor.BLACK_ALIAS, ArgbColor.GREEN_YELLOW_ALIAS, ArgbColor.SKY_BLUE_ALIAS,
		ArgbColor.BISQUE_ALIAS, ArgbColor.INDIGO_ALIAS
	};

	/**
	 * Twelve colors built with fromArgb from packed ints; Java ints are signed, so a packed value
	 * with its highest bit set is written as a negative number. Nine of these twelve values also
	 * appear in gridColors or toolbarColors, four in the first and five in the second.
	 */
	public static final ArgbColor[] sideColors = new ArgbColor[] {
		ArgbColor.fromArgb(-12425565), ArgbColor.fromArgb(-811979),
		ArgbColor.fromArgb(-963564), ArgbColor.fromArgb(-11626584),
		ArgbColor.fromArgb(-13942677), ArgbColor.fromArgb(-14845085),
		ArgbColor.fromArgb(-5044210), ArgbColor.fromArgb(-868259),
		ArgbColor.fromArgb(-10635362), ArgbColor.fromArgb(-9408400),
		ArgbColor.fromArgb(-791923), ArgbColor.fromArgb(-4934476)
	};

	/**
	 * Only four entries, and the only table built with fromRgb from separate red, green and blue
	 * parts, so any index above 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static final ArgbColor[] chartColors = new ArgbColor[] {
		ArgbColor.fromRgb(200, 230, 90), ArgbColor.fromRgb(90, 150, 220),
		ArgbColor.fromRgb(230, 90, 40), ArgbColor.fromRgb(230, 160, 15)
	};

	/**
	 * Ten entries, so valid indexes run 0 to 9.
	 */
	public static final ArgbColor[] treeColors = new ArgbColor[] {
		ArgbColor.fromArgb(-6160129), ArgbColor.fromArgb(-65385),
		ArgbColor.fromArgb(-16733271), ArgbColor.fromArgb(-7553242),
		ArgbColor.fromArgb(-6270976), ArgbColor.fromArgb(-1674824),
		ArgbColor.fromArgb(-1010167), ArgbColor.fromArgb(-14966302),
		ArgbColor.fromArgb(-1764352), ArgbColor.fromArgb(-13395661)
	};

	/**
	 * Twelve entries, indexes 0 to 11.
	 */
	public static final ArgbColor[] tabColors = new ArgbColor[] {
		ArgbColor.fromArgb(-12006147), ArgbColor.fromArgb(-7942835),
		ArgbColor.fromArgb(-6645094), ArgbColor.fromArgb(-535932),
		ArgbColor.fromArgb(-12165224), ArgbColor.fromArgb(-5873855),
		ArgbColor.fromArgb(-6522040), ArgbColor.fromArgb(-7577134),
		ArgbColor.fromArgb(-9072980), ArgbColor.fromArgb(-30460),
		ArgbColor.fromArgb(-1951426), ArgbColor.fromArgb(-4861545)
	};

	/**
	 * Fifteen entries, indexes 0 to 14.
	 */
	public static final ArgbColor[] buttonColors = new ArgbColor[] {
		ArgbColor.fromArgb(-13388315), ArgbColor.fromArgb(-5609780),
		ArgbColor.fromArgb(-6697984), ArgbColor.fromArgb(-17613),
		ArgbColor.fromArgb(-48060), ArgbColor.fromArgb(-16737844),
		ArgbColor.fromArgb(-6736948), ArgbColor.fromArgb(-10053376),
		ArgbColor.fromArgb(-30720), ArgbColor.fromArgb(-3407872),
		ArgbColor.fromArgb(-7813915), ArgbColor.fromArgb(-3165730),
		ArgbColor.fromArgb(-3342592), ArgbColor.fromArgb(-4975),
		ArgbColor.fromArgb(-17477)
	};

	/**
	 * Eight entries; four of them are the same values as entries of sideColors.
	 */
	public static final ArgbColor[] gridColors = new ArgbColor[] {
		ArgbColor.fromArgb(-13942677), ArgbColor.fromArgb(-12888948),
		ArgbColor.fromArgb(-12294493), ArgbColor.fromArgb(-11626584),
		ArgbColor.fromArgb(-10635362), ArgbColor.fromArgb(-12476278),
		ArgbColor.fromArgb(-13921667), ArgbColor.fromArgb(-14845085)
	};

	/**
	 * Eight entries; five of them are the same values as entries of sideColors.
	 */
	public static final ArgbColor[] toolbarColors = new ArgbColor[] {
		ArgbColor.fromArgb(-791923), ArgbColor.fromArgb(-868259),
		ArgbColor.fromArgb(-811979), ArgbColor.fromArgb(-687844),
		ArgbColor.fromArgb(-627947), ArgbColor.fromArgb(-963564),
		ArgbColor.fromArgb(-1697782), ArgbColor.fromArgb(-5044210)
	};

	/**
	 * Sixteen entries, indexes 0 to 15.
	 */
	public static final ArgbColor[] backgroundColors = new ArgbColor[] {
		ArgbColor.fromArgb(-1), ArgbColor.fromArgb(-199931),
		ArgbColor.fromArgb(-39934), ArgbColor.fromArgb(-2291706),
		ArgbColor.fromArgb(-915324), ArgbColor.fromArgb(-12189531),
		ArgbColor.fromArgb(-16777004), ArgbColor.fromArgb(-16602134),
		ArgbColor.fromArgb(-14698732), ArgbColor.fromArgb(-16751599),
		ArgbColor.fromArgb(-11129851), ArgbColor.fromArgb(-7311046),
		ArgbColor.fromArgb(-4144960), ArgbColor.fromArgb(-8355712),
		ArgbColor.fromArgb(-12566464), ArgbColor.fromArgb(-16777216)
	};

	/**
	 * Fifteen entries, indexes 0 to 14.
	 */
	public static final ArgbColor[] textColors = new ArgbColor[] {
		ArgbColor.fromArgb(-16769070), ArgbColor.fromArgb(-2096639),
		ArgbColor.fromArgb(-14785022), ArgbColor.fromArgb(-1520258),
		ArgbColor.fromArgb(-5264468), ArgbColor.fromArgb(-5975847),
		ArgbColor.fromArgb(-12764356), ArgbColor.fromArgb(-6955727),
		ArgbColor.fromArgb(-6422527), ArgbColor.fromArgb(-2295948),
		ArgbColor.fromArgb(-12190211), ArgbColor.fromArgb(-3043724),
		ArgbColor.fromArgb(-6236015), ArgbColor.fromArgb(-2786715),
		ArgbColor.fromArgb(-6908455)
	};

	/**
	 * Twenty-two entries, with repeats: the value at index 3 comes again at 17 and the one at 10
	 * again at 19, so those positions give equal colors.
	 */
	public static final ArgbColor[] highlightColors = new ArgbColor[] {
		ArgbColor.fromArgb(-26215), ArgbColor.fromArgb(-10079335),
		ArgbColor.fromArgb(-3342337), ArgbColor.fromArgb(-52),
		ArgbColor.fromArgb(-10092442), ArgbColor.fromArgb(-8355585),
		ArgbColor.fromArgb(-3381760), ArgbColor.fromArgb(-13108),
		ArgbColor.fromArgb(-8388608), ArgbColor.fromArgb(-65281),
		ArgbColor.fromArgb(-16711681), ArgbColor.fromArgb(-256),
		ArgbColor.fromArgb(-8388480), ArgbColor.fromArgb(-16777088),
		ArgbColor.fromArgb(-8355840), ArgbColor.fromArgb(-65536),
		ArgbColor.fromArgb(-13312), ArgbColor.fromArgb(-52),
		ArgbColor.fromArgb(-3342388), ArgbColor.fromArgb(-16711681),
		ArgbColor.fromArgb(-13159), ArgbColor.fromArgb(-3368449)
	};

	/**
	 * Eleven entries, indexes 0 to 10.
	 */
	public static final ArgbColor[] borderColors = new ArgbColor[] {
		ArgbColor.fromArgb(-6183587), ArgbColor.fromArgb(-13544508),
		ArgbColor.fromArgb(-16148761), ArgbColor.fromArgb(-11867914),
		ArgbColor.fromArgb(-5791055), ArgbColor.fromArgb(-8083511),
		ArgbColor.fromArgb(-11437684), ArgbColor.fromArgb(-4731432),
		ArgbColor.fromArgb(-11311864), ArgbColor.fromArgb(-8660745),
		ArgbColor.fromArgb(-8100863)
	};

	/**
	 * Fourteen entries; the value at index 2 is repeated at index 9.
	 */
	public static final ArgbColor[] menuColors = new ArgbColor[] {
		ArgbColor.fromArgb(-52), ArgbColor.fromArgb(-3342337),
		ArgbColor.fromArgb(-13108), ArgbColor.fromArgb(-3355648),
		ArgbColor.fromArgb(-3355444), ArgbColor.fromArgb(-6711040),
		ArgbColor.fromArgb(-6710887), ArgbColor.fromArgb(-3355393),
		ArgbColor.fromArgb(-10040065), ArgbColor.fromArgb(-13108),
		ArgbColor.fromArgb(-6710785), ArgbColor.fromArgb(-6684673),
		ArgbColor.fromArgb(-13159), ArgbColor.fromArgb(-3342388)
	};

	/**
	 * Eight entries, indexes 0 to 7.
	 */
	public static final ArgbColor[] iconColors = new ArgbColor[] {
		ArgbColor.fromArgb(-65536), ArgbColor.fromArgb(-16776961),
		ArgbColor.fromArgb(-16711936), ArgbColor.fromArgb(-16724737),
		ArgbColor.fromArgb(-12566464), ArgbColor.fromArgb(-16711681),
		ArgbColor.fromArgb(-4194049), ArgbColor.fromArgb(-1)
	};

	/**
	 * Twelve entries, indexes 0 to 11.
	 */
	public static final ArgbColor[] tabBarColors = new ArgbColor[] {
		ArgbColor.fromArgb(-65536), ArgbColor.fromArgb(-16711936),
		ArgbColor.fromArgb(-256), ArgbColor.fromArgb(-16776961),
		ArgbColor.fromArgb(-65281), ArgbColor.fromArgb(-16711681),
		ArgbColor.fromArgb(-8388608), ArgbColor.fromArgb(-16744448),
		ArgbColor.fromArgb(-8355840), ArgbColor.fromArgb(-16777088),
		ArgbColor.fromArgb(-8388480), ArgbColor.fromArgb(-16744320)
	};

	/**
	 * Nine entries; WebTheme passes the whole array to ChartPalettes.applyColors as the last step
	 * of its apply.
	 */
	public static final ArgbColor[] selectionColors = new ArgbColor[] {
		ArgbColor.fromArgb(-16734721), ArgbColor.fromArgb(-3276800),
		ArgbColor.fromArgb(-16724480), ArgbColor.fromArgb(-12517377),
		ArgbColor.fromArgb(-192), ArgbColor.fromArgb(-48897),
		ArgbColor.fromArgb(-16760577), ArgbColor.fromArgb(-5930880),
		ArgbColor.fromArgb(-12550016)
	};

	/**
	 * Fourteen entries, indexes 0 to 13.
	 */
	public static final ArgbColor[] scrollColors = new ArgbColor[] {
		ArgbColor.fromArgb(-10053121), ArgbColor.fromArgb(-10066177),
		ArgbColor.fromArgb(-13159), ArgbColor.fromArgb(-10053274),
		ArgbColor.fromArgb(-6697780), ArgbColor.fromArgb(-3381607),
		ArgbColor.fromArgb(-10066228), ArgbColor.fromArgb(-6697729),
		ArgbColor.fromArgb(-39271), ArgbColor.fromArgb(-3355444),
		ArgbColor.fromArgb(-3342490), ArgbColor.fromArgb(-26266),
		ArgbColor.fromArgb(-6723943), ArgbColor.fromArgb(-13108)
	};

	/**
	 * Twenty-three entries, the longest numeric table here.
	 */
	public static final ArgbColor[] paletteColors = new ArgbColor[] {
		ArgbColor.fromArgb(-16777063), ArgbColor.fromArgb(-16777021),
		ArgbColor.fromArgb(-16776978), ArgbColor.fromArgb(-16770305),
		ArgbColor.fromArgb(-16759041), ArgbColor.fromArgb(-16747521),
		ArgbColor.fromArgb(-16736257), ArgbColor.fromArgb(-16724993),
		ArgbColor.fromArgb(-16713729), ArgbColor.fromArgb(-16190237),
		ArgbColor.fromArgb(-15603773), ArgbColor.fromArgb(-14951773),
		ArgbColor.fromArgb(-14299773), ArgbColor.fromArgb(-13713309),
		ArgbColor.fromArgb(-13061310), ArgbColor.fromArgb(-12409310),
		ArgbColor.fromArgb(-11822590), ArgbColor.fromArgb(-9795828),
		ArgbColor.fromArgb(-7703270), ArgbColor.fromArgb(-5610712),
		ArgbColor.fromArgb(-3452874), ArgbColor.fromArgb(-1360316),
		ArgbColor.fromArgb(-54687), ArgbColor.fromArgb(-60010),
		ArgbColor.fromArgb(-65332)
	};

	/**
	 * Thirteen entries; XpTheme reads index 2 as fill and index 1 as border for each bar, then
	 * passes the whole array as its palette.
	 */
	public static final ArgbColor[] xpColors = new ArgbColor[] {
		ArgbColor.fromArgb(-91262), ArgbColor.fromArgb(-14364164),
		ArgbColor.fromArgb(-15876996), ArgbColor.fromArgb(-13662723),
		ArgbColor.fromArgb(-196867), ArgbColor.fromArgb(-14594334),
		ArgbColor.fromArgb(-2738135), ArgbColor.fromArgb(-16739145),
		ArgbColor.fromArgb(-16742822), ArgbColor.fromArgb(-16759086),
		ArgbColor.fromArgb(-334381), ArgbColor.fromArgb(-2565928),
		ArgbColor.fromArgb(-8687265)
	};

	/**
	 * Fifteen entries, each exactly 1052688 below the one before: -986896 - 1052688 = -2039584,
	 * and after fourteen steps -986896 - 14737632 = -15724528, the last entry.
	 */
	public static final ArgbColor[] stepColors = new ArgbColor[] {
		ArgbColor.fromArgb(-986896), ArgbColor.fromArgb(-2039584),
		ArgbColor.fromArgb(-3092272), ArgbColor.fromArgb(-4144960),
		ArgbColor.fromArgb(-5197648), ArgbColor.fromArgb(-6250336),
		ArgbColor.fromArgb(-7303024), ArgbColor.fromArgb(-8355712),
		ArgbColor.fromArgb(-9408400), ArgbColor.fromArgb(-10461088),
		ArgbColor.fromArgb(-11513776), ArgbColor.fromArgb(-12566464),
		ArgbColor.fromArgb(-13619152), ArgbColor.fromArgb(-14671840),
		ArgbColor.fromArgb(-15724528)
	};

	/**
	 * The host given here is what subclasses style; WebTheme and XpTheme reach it through an
	 * inherited host field inside apply.
	 */
	public BaseTheme2(ViewHost host) {
		super(host);
	}
	
	/**
	 * ThemeSelector.applyThemeStyled calls this before any numbered palette, so a palette chosen
	 * there is set after the theme's own colors.
	 */
	public abstract void apply();

}
