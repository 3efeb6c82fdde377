/*
 * A fixed set of five line patterns. Each one turns its index and a thickness into an array of
 * dash lengths.
 */
package app.chart3d;

import app.util.IndexedObject;

public final class LineStyle2 extends IndexedObject
{
	// Indicates a solid line.
	public static final LineStyle2 SOLID = new LineStyle2(0);

	// Indicates a dashed line.
	public static final LineStyle2 DASHED = new LineStyle2(1);

	// Indicates a dotted line.
	public static final LineStyle2 DOTTED = new LineStyle2(2);

	// Indicates an alternating dash-dot line.
	public static final LineStyle2 DASH_DOT = new LineStyle2(3);

	// Indicates an alternating dash-dot-dot line.
	public static final LineStyle2 DASH_DOT_DOT = new LineStyle2(4);

	/**
	 * This is instance state on shared static constants. Calling setThickness on DASHED changes
	 * the pattern for every user of DASHED.
	 */
	private int thickness = 1;

	private LineStyle2(int index)
	{
		super(index);
	}

	/**
	 * Switches on the index given at construction. Every length scales with thickness except in
	 * the default case, which returns {1}. For example, DASH_DOT at thickness 2 yields {6, 2, 2,
	 * 2}.
	 */
	public float[] getDashPattern()
	{
		switch (getIndex())
		{
			default:
			return new float[] { 1 };

			case 1:
			return new float[] { 3 * thickness, 1 * thickness };

			case 2:
			return new float[] { 1 * thickness, 1 * thickness };

			case 3:
			return new float[] { 3 * thickness, 1 * thickness, 1 * thickness, 1 * thickness };

			case 4:
			return new float[] { 3 * thickness, 1 * thickness, 1 * thickness, 1 * thickness, 1 * thickness, 1 * thickness };
		}
	}

	public int getThickness()
	{
		return thickness;
	}

	public void setThickness(int value)
	{
		thickness = value;
	}
}
