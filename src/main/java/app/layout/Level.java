/*
 * Ten fixed level constants, LEVEL_0 through LEVEL_9, each passing its own digit as the integer
 * key; the private constructor prevents any others from being created.
 */
package app.layout;

import app.util.IndexedObject;

public final class Level extends IndexedObject
{

    private Level(int key)
    {
        super(key);
    }

    public static final Level LEVEL_0 = new Level(0);
    public static final Level LEVEL_1 = new Level(1);
    public static final Level LEVEL_2 = new Level(2);
    public static final Level LEVEL_3 = new Level(3);
    public static final Level LEVEL_4 = new Level(4);
    public static final Level LEVEL_5 = new Level(5);
    public static final Level LEVEL_6 = new Level(6);
    public static final Level LEVEL_7 = new Level(7);
    public static final Level LEVEL_8 = new Level(8);
    public static final Level LEVEL_9 = new Level(9);
}
