/*
 * Wraps one packed ARGB int, with a set of named color constants and flags that mark the two
 * special values TRANSPARENT and OPAQUE. The channel getters unpack that int with the platform's
 * Color helpers. darken and withTransparency build new instances instead of changing this one.
 * Each _ALIAS constant points at the same object as its base constant, so comparing them with ==
 * holds.
 */
package app.chart3d;

import android.graphics.Color;

import java.io.Serializable;
import app.util.MathUtil;

public class ArgbColor extends Color implements Serializable
{
	/**
	 * Packed alpha, red, green and blue. The int, three-int and four-int constructors set it; the
	 * flag constructor never assigns it.
	 */
	private int argb;
	/**
	 * Only the flag constructor sets this, so isTransparent returns true only for TRANSPARENT.
	 * Colors made by darken or withTransparency report false even when their alpha is 0.
	 */
	private boolean transparent;
	private boolean opaque;

	public static final ArgbColor TRANSPARENT = new ArgbColor(true, false);
	public static final ArgbColor OPAQUE = new ArgbColor(false, true);
	public static final ArgbColor OPAQUE_ALIAS = OPAQUE;
	public static final ArgbColor BLACK = new ArgbColor(Color.BLACK);
	public static final ArgbColor BLACK_ALIAS = BLACK;
	public static final ArgbColor GRAY = new ArgbColor(169, 169, 169);
	public static final ArgbColor GRAY_ALIAS = GRAY;
	public static final ArgbColor YELLOW = new ArgbColor(Color.YELLOW);
	public static final ArgbColor YELLOW_ALIAS = YELLOW;
	public static final ArgbColor RED = new ArgbColor(Color.RED);
	public static final ArgbColor RED_ALIAS = RED;
	public static final ArgbColor GREEN = new ArgbColor(Color.GREEN);
	public static final ArgbColor GREEN_ALIAS = GREEN;
	public static final ArgbColor BLUE = new ArgbColor(Color.BLUE);
	public static final ArgbColor BLUE_ALIAS = BLUE;

	public static final ArgbColor SILVER = new ArgbColor(192, 192, 192);
	public static final ArgbColor SILVER_ALIAS = SILVER;
	public static final ArgbColor DARK_GRAY = new ArgbColor(Color.GRAY);
	public static final ArgbColor DARK_GRAY_ALIAS = DARK_GRAY;
	public static final ArgbColor WHITE = new ArgbColor(Color.WHITE);
	public static final ArgbColor WHITE_ALIAS = WHITE;
	public static final ArgbColor WHITE_SMOKE = new ArgbColor(245, 245, 245);
	public static final ArgbColor WHITE_SMOKE_ALIAS = WHITE_SMOKE;

	public static final ArgbColor NAVY = new ArgbColor(0, 0, 128);
	public static final ArgbColor NAVY_ALIAS = NAVY;
	public static final ArgbColor GOLD = new ArgbColor(255, 215, 0);
	public static final ArgbColor GOLD_ALIAS = GOLD;
	public static final ArgbColor LIGHT_YELLOW = new ArgbColor(255, 255, 224);
	public static final ArgbColor LIGHT_YELLOW_ALIAS = LIGHT_YELLOW;
	public static final ArgbColor MAGENTA = new ArgbColor(255, 0, 255);
	public static final ArgbColor MAGENTA_ALIAS = MAGENTA;
	public static final ArgbColor TEAL = new ArgbColor(0, 128, 128);
	public static final ArgbColor TEAL_ALIAS = TEAL;
	public static final ArgbColor MAROON = new ArgbColor(128, 0, 0);
	public static final ArgbColor MAROON_ALIAS = MAROON;
	public static final ArgbColor LIME = new ArgbColor(0, 255, 0);
	public static final ArgbColor LIME_ALIAS = LIME;
	public static final ArgbColor OLIVE = new ArgbColor(128, 128, 0);
	public static final ArgbColor OLIVE_ALIAS = OLIVE;
	public static final ArgbColor PURPLE = new ArgbColor(128, 0, 128);
	public static final ArgbColor PURPLE_ALIAS = PURPLE;
	public static final ArgbColor AQUA = new ArgbColor(0, 255, 255);
	public static final ArgbColor AQUA_ALIAS = AQUA;
	public static final ArgbColor GREEN_YELLOW = new ArgbColor(173, 255, 47);
	public static final ArgbColor GREEN_YELLOW_ALIAS = GREEN_YELLOW;
	public static final ArgbColor SKY_BLUE = new ArgbColor(135, 206, 235);
	public static final ArgbColor SKY_BLUE_ALIAS = SKY_BLUE;
	public static final ArgbColor BISQUE = new ArgbColor(255, 228, 196);
	public static final ArgbColor BISQUE_ALIAS = BISQUE;
	public static final ArgbColor INDIGO = new ArgbColor(75, 0, 130);
	public static final ArgbColor INDIGO_ALIAS = INDIGO;

	public static final ArgbColor OLIVE_DRAB = new ArgbColor(200, 200, 0, 255);
	public static final ArgbColor OLIVE_DRAB_ALIAS = OLIVE_DRAB;
	public static final ArgbColor DARK_RED = new ArgbColor(200, 0, 0, 255);
	public static final ArgbColor DARK_RED_ALIAS = DARK_RED;

	/**
	 * These come from platform constants through the int constructor, which keeps only the color
	 * channels and sets alpha to 255.
	 */
	public static final ArgbColor FUCHSIA = new ArgbColor(Color.MAGENTA);
	public static final ArgbColor FUCHSIA_ALIAS = FUCHSIA;
	public static final ArgbColor CYAN = new ArgbColor(Color.CYAN);
	public static final ArgbColor CYAN_ALIAS = CYAN;
	public static final ArgbColor DIM_GRAY = new ArgbColor(Color.LTGRAY);
	public static final ArgbColor DIM_GRAY_ALIAS = DIM_GRAY;

	/**
	 * Used only for TRANSPARENT and OPAQUE. argb is left unassigned, so their channel getters read
	 * the field's default.
	 */
	private ArgbColor(boolean transparent, boolean opaque)
	{
		this.transparent = transparent;
		this.opaque = opaque;
	}

	/**
	 * The alpha byte of argb is dropped, so fromArgb(0x80FF0000) gives fully opaque red.
	 */
	public static ArgbColor fromArgb(int argb)
	{
		return new ArgbColor(argb);
	}

	public static ArgbColor fromRgb(int red, int green, int blue)
	{
		return new ArgbColor(red, green, blue);
	}

	/**
	 * Subtracts amount from each color channel, stops at 0 and keeps alpha. With amount 50, red
	 * 200 becomes 150 and green 30 becomes 0. A channel exactly equal to amount also becomes 0.
	 */
	public ArgbColor darken(int amount)
	{
		int red = getRed();
		int newRed = (red > amount) ? red - amount : 0;
		int green = getGreen();
		int newGreen = (green > amount) ? green - amount : 0;
		int blue = getBlue();
		int newBlue = (blue > amount) ? blue - amount : 0;
		return new ArgbColor(newRed, newGreen, newBlue, getAlpha());
	}

	public int getAlpha()
	{
		return alpha(argb);
	}

	public int getBlue()
	{
		return blue(argb);
	}

	public int getGreen()
	{
		return green(argb);
	}

	public int getArgb()
	{
		return argb;
	}

	public int getRed()
	{
		return red(argb);
	}

	public boolean isTransparent()
	{
		return transparent;
	}

	/**
	 * transparency 0 gives alpha 255 and 100 gives 0. For 40, (100 - 40) × 2.55 ≈ 153. Red, green
	 * and blue carry over unchanged.
	 */
	public ArgbColor withTransparency(int transparency)
	{
		int red = getRed();
		int green = getGreen();
		int blue = getBlue();
		// transparency is a percentage; map the remaining opacity to 0..255
		int alpha = MathUtil.round((100 - transparency) * 2.55);
		return new ArgbColor(red, green, blue, alpha);
	}

	/**
	 * The fourth argument is passed to Color.argb as the alpha channel, so 255 means fully opaque,
	 * as the three-int constructor uses it.
	 */
	public ArgbColor(int red, int green, int blue, int transparency)
	{
		this.argb = Color.argb(transparency, red, green, blue);
	}

	public ArgbColor(int red, int green, int blue)
	{
		this(red, green, blue, 255);
	}

	/**
	 * Takes red, green and blue from argb and replaces its alpha with 255.
	 */
	public ArgbColor(int argb)
	{
		this.argb = Color.argb(255, Color.red(argb), Color.green(argb), Color.blue(argb));
	}
}
