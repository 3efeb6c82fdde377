/*
 * Five positions, numbered 0 to 4 in declaration order by a shared counter. Each one is also
 * appended to values when it is created.
 */
package app.chart3d;

import app.util.IndexedObject;

import java.util.ArrayList;

public final class Position extends IndexedObject
{
	private static int nextOrdinal;

	/**
	 * Initialized before the constants so that their constructors find a list to add to.
	 */
	private static ArrayList values = new ArrayList();

	public static final Position FIRST = new Position();

	public static final Position SECOND = new Position();

	public static final Position THIRD = new Position();

	public static final Position FOURTH = new Position();

	public static final Position FIFTH = new Position();

	private Position()
	{
		super(nextOrdinal++);
		values.add(this);
	}
}
