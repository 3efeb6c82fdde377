package app.chart3d;

import app.util.IndexedObject;

/**
 * A fixed set of three instances, told apart by index 0 to 2.
 */
public final class Alignment extends IndexedObject
{
	// Indicates alignment to the left.
	public static final Alignment LEFT = new Alignment(0);

	// Indicates alignment to the center.
	public static final Alignment CENTER = new Alignment(1);

	// Indicates alignment to the right.
	public static final Alignment RIGHT = new Alignment(2);

	private Alignment(int index)
	{
		super(index);
	}
}
